package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.Connection;

/** Only transformed by the tests, never run: stands for an Oracle driver class. */
public abstract class TestConnection implements Connection {
	/**
	 * Same simple name as the MySQL TestConnection; only the package tells them apart.
	 */
	@Override
	public CallableStatement prepareCall(String sql) {
		return null;
	}

	@Override
	public void rollback() {
	}
}
