package com.mysql.jdbc;

import java.sql.ResultSet;
import java.sql.Statement;

/** Only transformed by the tests, never run: stands for a MySQL driver class. */
public abstract class TestStatement implements Statement {
	/**
	 * Same simple name as the DB2 class; only the package differs.
	 */
	@Override
	public ResultSet executeQuery(String sql) {
		return null;
	}

	@Override
	public void close() {
	}
}
