/*
 * Mutable holder for one boolean flag, false until set.
 */
package com.eg.jtm;

public class JTMSqlBoolean {
	private boolean sqlFlag;

	public boolean isSqlFlag() {
		return sqlFlag;
	}

	public void setSqlFlag(boolean sqlFlag) {
		this.sqlFlag = sqlFlag;
	}
}
