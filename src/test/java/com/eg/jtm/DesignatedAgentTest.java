package com.eg.jtm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Job 2: with Designated_Agent set, the server answers that host only and closes other
 * collectors' connections.
 */
public class DesignatedAgentTest {

	private static Object poll(int port) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.setSoTimeout(2000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ArrayList request = new ArrayList();
			request.add("<AGENT_SHARED_SECRET>");
			request.add("Auto");
			request.add("None");
			request.add("2");
			request.add("None");
			request.add("3");
			request.add("0.05");
			request.add("10");
			request.add("10");
			request.add("300");
			out.writeObject(request);
			out.flush();
			return new ObjectInputStream(socket.getInputStream()).readObject();
		} finally {
			socket.close();
		}
	}

	@Test
	public void onlyTheDesignatedAgentIsServed() throws Exception {
		PropsManager.initProps();
		PropsManager.applyJTMProps();
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		UPDManager.setJTMPort(String.valueOf(port));
		JTMServer server = new JTMServer();
		server.setDaemon(true);
		server.start();

		UPDManager.setDesigAgtInetAddr("127.0.0.2");
		long until = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				poll(port);
				fail("a collector on 127.0.0.1 was served");
			} catch (SocketTimeoutException e) {
				fail("the refused connection was left open");
			} catch (java.net.ConnectException e) {
				// the server socket is not open yet
				assertTrue(System.currentTimeMillis() < until);
				Thread.sleep(100);
			} catch (EOFException | SocketException e) {
				// the agent closed the refused connection
				break;
			}
		}

		UPDManager.setDesigAgtInetAddr("127.0.0.1");
		assertTrue(poll(port) instanceof Hashtable);
	}
}
