package com.ibm.db2.jcc;

import java.sql.Statement;

/** Only transformed by the tests, never run: stands for a DB2 driver class. */
public abstract class TestStatement implements Statement {
	/**
	 * Concrete override in the com.ibm.db2.jcc package; other Statement methods stay abstract.
	 */
	@Override
	public int executeUpdate(String sql) {
		return 0;
	}
}
