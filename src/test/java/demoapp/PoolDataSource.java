package demoapp;

import java.sql.Connection;

import javax.sql.DataSource;

/** A DataSource outside the driver packages, e.g. a connection pool. */
public abstract class PoolDataSource implements DataSource {
	/**
	 * In demoapp, not a driver package, though it implements DataSource.
	 */
	@Override
	public Connection getConnection() {
		return null;
	}
}
