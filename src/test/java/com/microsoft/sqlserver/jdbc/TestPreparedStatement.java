package com.microsoft.sqlserver.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Only transformed by the tests, never run: stands for a SQL Server driver class. */
public abstract class TestPreparedStatement implements PreparedStatement {
	/**
	 * Both executeQuery forms have bodies: PreparedStatement's without SQL, Statement's with it.
	 */
	@Override
	public ResultSet executeQuery() {
		return null;
	}

	@Override
	public ResultSet executeQuery(String sql) {
		return null;
	}
}
