package com.eg.jtm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 2 rule: a value of the collector's configuration that does not parse keeps the previous one.
 */
public class CollectorConfigTest {

	/**
	 * The segment count is the third value and the cut-off the sixth. The other values stay fixed
	 * and valid.
	 */
	private static void receive(String segments, String cutOff) {
		PropsManager.handlePropChangesFromTest(new ArrayList(Arrays.asList("Auto", "None", segments, "None", "3",
				cutOff, "10", "10", "300")));
	}

	@Test
	public void invalidValuesKeepThePreviousOnes() {
		PropsManager.initProps();
		PropsManager.applyJTMProps();
		receive("3", "0.2");

		// Neither value parses, so the values from the previous call, 3 and 0.2, must remain.
		receive("three", "fast");
		assertEquals(0.2, UPDManager.getMethExecCutOff(), 0);
		assertEquals(3, UPDManager.getURLlevel());
	}
}
