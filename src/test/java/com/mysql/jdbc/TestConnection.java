package com.mysql.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** Only transformed by the tests, never run: stands for a MySQL driver class. */
public abstract class TestConnection implements Connection {
	@Override
	public PreparedStatement prepareStatement(String sql) {
		return null;
	}

	public PreparedStatement clientPrepareStatement(String sql) {
		return null;
	}

	@Override
	public void commit() {
	}
}
