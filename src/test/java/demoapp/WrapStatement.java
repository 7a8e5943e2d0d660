package demoapp;

import java.sql.ResultSet;
import java.sql.Statement;

/** A Statement outside the driver packages, e.g. a pool's wrapper. */
public abstract class WrapStatement implements Statement {
	/**
	 * Same Statement method as the MySQL class, but in demoapp.
	 */
	@Override
	public ResultSet executeQuery(String sql) {
		return null;
	}
}
