package net.sourceforge.jtds.jdbc;

import java.sql.CallableStatement;

/** Only transformed by the tests, never run: stands for a jTDS driver class. */
public abstract class TestCallableStatement implements CallableStatement {
	/**
	 * execute() comes from PreparedStatement, which CallableStatement extends.
	 */
	@Override
	public boolean execute() {
		return false;
	}
}
