/*
 * Points EG_JTM_HOME and EG_LOG_HOME at a temporary folder holding jtmLogging.props, then starts
 * both loggers twice. It checks that JTMLog.log and JTMDebug.log under logs/ still receive lines
 * after the second start. It then changes LOG_FILE_COUNT through LogbackManager.updateLogProps and
 * checks that the main log is still written after the rebuild.
 */
package com.eg.jtm;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 10: JTMLog.log and JTMDebug.log in logs/ under the log folder, written after every start
 * of the loggers and after a rebuild for new logging properties.
 */
public class LogFilesTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Checks the file up to 50 times, 50 ms apart, so text has about 2.5 s to appear before the
	 * check gives up.
	 */
	private boolean logged(String file, String text) throws Exception {
		File log = new File(home.getRoot(), "logs/" + file);
		for (int i = 0; i < 50; i++) {
			if (log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void theLogsAreWrittenAfterEveryStartAndRebuild() throws Exception {
		FileWriter writer = new FileWriter(new File(home.getRoot(), "jtmLogging.props"));
		writer.write("LOG_LEVEL=INFO\n");
		writer.close();
		System.setProperty(JTMConstants.EG_JTM_HOME, home.getRoot().getPath());
		System.setProperty(JTMConstants.EG_LOG_HOME, home.getRoot().getPath());
		// The second pass re-initialises loggers that are already running; the lines logged
		// afterwards show they still reach their files.
		for (int start = 0; start < 2; start++) {
			JTMLog.initJTMLogger();
			JTMLog.initJTMDebugLogger();
		}
		JTMLog.logger.info("after the second start");
		JTMLog.debugLogger.info("debug after the second start");
		assertTrue(logged("JTMLog.log", "after the second start"));
		assertTrue(logged("JTMDebug.log", "debug after the second start"));

		Properties changed = new Properties();
		// A changed file count triggers the rebuild checked by the next log line.
		changed.setProperty("LOG_FILE_COUNT", "3");
		LogbackManager.updateLogProps(changed);
		JTMLog.logger.info("after the rebuild");
		assertTrue(logged("JTMLog.log", "after the rebuild"));
	}
}
