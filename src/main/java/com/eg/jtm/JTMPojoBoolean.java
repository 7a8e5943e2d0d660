/*
 * Mutable holder for a single boolean flag, false until set.
 */
package com.eg.jtm;

public class JTMPojoBoolean {
	private boolean pojoFlag;

	public boolean isPojoFlag() {
		return pojoFlag;
	}

	public void setPojoFlag(boolean pojoFlag) {
		this.pojoFlag = pojoFlag;
	}
}
