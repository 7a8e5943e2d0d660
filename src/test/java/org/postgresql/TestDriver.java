package org.postgresql;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/** Only transformed by the tests, never run: stands for a PostgreSQL driver class. */
public abstract class TestDriver implements Driver {
	/**
	 * Driver, not Connection: this connect is the one DriverManager calls with a URL.
	 */
	@Override
	public Connection connect(String url, Properties info) {
		return null;
	}
}
