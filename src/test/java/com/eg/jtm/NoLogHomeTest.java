/*
 * Sets EG_LOG_HOME to none, starts the main logger and logs an error. It then checks that
 * JTMLog.isNone is set and that no logs folder was created under the JTM home or in a folder
 * literally named none.
 */
package com.eg.jtm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 10: EG_LOG_HOME=none builds no JTMLog.log appender.
 */
public class NoLogHomeTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void noneWritesNoLogFolder() throws Exception {
		System.setProperty(JTMConstants.EG_JTM_HOME, home.getRoot().getPath());
		System.setProperty(JTMConstants.EG_LOG_HOME, "none");
		JTMLog.initJTMLogger();
		JTMLog.logger.error("not written");
		// The 200 ms pause gives an appender time to create files before the checks run.
		Thread.sleep(200);

		assertTrue(JTMLog.isNone);
		assertFalse(new File(home.getRoot(), "logs").exists());
		// Checks that none is not used as a relative path for the logs folder.
		assertFalse(new File("none", "logs").exists());
	}
}
