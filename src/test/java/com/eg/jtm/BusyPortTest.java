/*
 * Holds a socket open on a free port, writes that port as JTM_Port into jtmConn.props in a
 * temporary home, points PropsManager at the folder and starts the server thread. It then expects
 * JTM to stay disabled because the port is taken.
 */
package com.eg.jtm;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1 error path: a JTM_Port that is already in use aborts the start-up.
 */
public class BusyPortTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void aBusyPortLeavesJtmDisabled() throws Exception {
		// Port 0 lets the system choose a free port, which this socket then keeps busy.
		ServerSocket busy = new ServerSocket(0);
		try {
			FileWriter writer = new FileWriter(new File(home.getRoot(), "jtmConn.props"));
			writer.write("JTM_Port=" + busy.getLocalPort() + "\n");
			writer.close();
			PropsManager.EG_JTM_HOME = home.getRoot().getPath();
			StartServer.startThread();
			assertFalse(PropsManager.getJTMEnabled());
		} finally {
			// The socket is closed in finally, so the port is released even when the assertion
			// fails.
			busy.close();
		}
	}
}
