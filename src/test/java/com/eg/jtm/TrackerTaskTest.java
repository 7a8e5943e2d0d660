/*
 * Writes jtmConn.props, jtmLogging.props and jtmOther.props into a temporary home, runs one
 * TrackerTask, then rewrites the files with later modification times and runs the same task again.
 * The test checks that the new port, Designated_Agent, log level, log file count, Debug flag and
 * SQL query limit are all in effect after the next run. Two more runs check that removing
 * Designated_Agent clears the restriction, and that a name that does not resolve keeps it with no
 * address.
 */
package com.eg.jtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eg.ch.qos.logback.classic.Level;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 8: edits to the three property files take effect at the tracker's next run.
 */
public class TrackerTaskTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Each file gets an explicit modification time, so successive edits differ in time even when
	 * written within the same second.
	 */
	private void write(String name, String text, long modified) throws Exception {
		File file = new File(home.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		file.setLastModified(modified);
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void editedPropertiesAreAppliedAtTheNextRun() throws Exception {
		// Starting a minute back keeps the later timestamps, at most 15 s on, in the past.
		long start = System.currentTimeMillis() - 60000;
		int port = freePort();
		write("jtmConn.props", "JTM_Port=" + port + "\n", start);
		write("jtmLogging.props", "LOG_LEVEL=INFO\nLOG_FILE_COUNT=5\n", start);
		write("jtmOther.props", "Debug=false\nMAX_SQL_QUERY_COUNT=3000\n", start);
		PropsManager.EG_JTM_HOME = home.getRoot().getPath();
		// File names are set after EG_JTM_HOME changes, so the task reads the files in the
		// temporary folder.
		PropsManager.setPropFileNames();
		TrackerTask task = new TrackerTask();
		task.run();
		assertEquals(port, UPDManager.getJTMPort());
		assertFalse(UPDManager.isUseDesigAgtOnly());

		int newPort = freePort();
		write("jtmConn.props", "JTM_Port=" + newPort + "\nDesignated_Agent=127.0.0.1\n", start + 5000);
		write("jtmLogging.props", "LOG_LEVEL=DEBUG\nLOG_FILE_COUNT=3\n", start + 5000);
		write("jtmOther.props", "Debug=true\nMAX_SQL_QUERY_COUNT=5\n", start + 5000);
		task.run();

		assertEquals(newPort, UPDManager.getJTMPort());
		// A changed JTM_Port is also flagged through getPortChanged.
		assertTrue(UPDManager.getPortChanged());
		assertTrue(UPDManager.isUseDesigAgtOnly());
		assertEquals(Level.DEBUG, LogbackFileUtils.getJtmLogLevel());
		assertEquals(3, LogbackFileUtils.getJtmLogFileMaxCount());
		assertTrue(PropsManager.jtmDebugEnabled);
		assertEquals(5, PropsManager.getMaxSQLTraceCount());

		write("jtmConn.props", "JTM_Port=" + newPort + "\n", start + 10000);
		task.run();
		assertFalse(UPDManager.isUseDesigAgtOnly());
		// a Designated_Agent that does not resolve leaves no collector served
		write("jtmConn.props", "JTM_Port=" + newPort + "\nDesignated_Agent=no-such-host.invalid\n", start + 15000);
		task.run();
		assertTrue(UPDManager.isUseDesigAgtOnly());
		// The restriction stays on while getDesigAgtInetAddr is null.
		assertNull(UPDManager.getDesigAgtInetAddr());
	}
}
