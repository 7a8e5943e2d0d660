/*
 * Starts one daemon JTMServer on a free port, then talks to it as a collector would: over a
 * socket, sending a serialized list and reading a serialized reply. The tests check three things.
 * Designated_Agent restricts service to one address. Only a list beginning with the shared secret
 * gets measures. An object of an unexpected class inside a request is never deserialized, and the
 * secret never appears in JTMLog output. Both tests use the same server and change its
 * designated-agent setting through UPDManager.
 */
package com.eg.jtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.read.ListAppender;
import com.eg.org.slf4j.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: the server answers a list that starts with the shared secret, and with Designated_Agent
 * set, that host only; it closes other collectors' connections.
 */
public class DesignatedAgentTest {

	/**
	 * First element of every request the server should accept.
	 */
	private static final String SECRET = "<AGENT_SHARED_SECRET>";

	private static int port;

	/** Of a class that no collector sends. */
	static class Note implements Serializable {
		/**
		 * Set only if the server deserializes a Note, which lets the test detect a read it must
		 * not do.
		 */
		static boolean read;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			read = true;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		PropsManager.initProps();
		PropsManager.applyJTMProps();
		// Binding port 0 and closing again yields a port number for the server to bind.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		UPDManager.setJTMPort(String.valueOf(port));
		JTMServer server = new JTMServer();
		// As a daemon thread, the server does not keep the JVM alive after the tests finish.
		server.setDaemon(true);
		server.start();
	}

	private static Object poll(List request) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			// The 2 s read timeout turns a connection the server leaves open into a
			// SocketTimeoutException instead of a hang.
			socket.setSoTimeout(2000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			// The request is copied into an ArrayList, so the server always receives that class
			// whatever list the caller built.
			out.writeObject(new ArrayList(request));
			out.flush();
			return new ObjectInputStream(socket.getInputStream()).readObject();
		} finally {
			socket.close();
		}
	}

	private static Object poll() throws Exception {
		// The secret followed by the same mode, pattern and numeric configuration fields that
		// other tests pass to handlePropChangesFromTest.
		return poll(Arrays.asList(SECRET, "Auto", "None", "2", "None", "3", "0.05", "10", "10", "300"));
	}

	/**
	 * Retries for up to 10 s while the server socket is not yet open. A reply or a read timeout
	 * fails the test; an end of stream or a socket error counts as refused.
	 */
	private static void assertRefused() throws Exception {
		long until = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				poll();
				fail("a collector on 127.0.0.1 was served");
			} catch (SocketTimeoutException e) {
				fail("the refused connection was left open");
			} catch (java.net.ConnectException e) {
				// the server socket is not open yet
				assertTrue(System.currentTimeMillis() < until);
				Thread.sleep(100);
			} catch (EOFException | SocketException e) {
				// the agent closed the refused connection
				return;
			}
		}
	}

	@Test
	public void onlyTheDesignatedAgentIsServed() throws Exception {
		// a name that does not resolve leaves no collector served
		UPDManager.setDesigAgtInetAddr("no-such-host.invalid");
		assertRefused();
		UPDManager.setDesigAgtInetAddr("127.0.0.2");
		assertRefused();

		UPDManager.setDesigAgtInetAddr("127.0.0.1");
		// A served collector receives a Hashtable of measures.
		assertTrue(poll() instanceof Hashtable);
	}

	@Test
	public void onlyAListOfStringsWithTheSecretIsServedAndTheSecretIsNotLogged() throws Exception {
		// The ListAppender collects every JTMLog event at INFO and above, so the loop at the end
		// can search their text.
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		Logger jtmLog = (Logger) LoggerFactory.getLogger("JTMLog");
		jtmLog.setLevel(Level.INFO);
		jtmLog.addAppender(log);
		// Polls until the server accepts connections.
		while (true) {
			try {
				assertTrue(poll() instanceof Hashtable);
				break;
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}

		// An empty list, lacking the secret, gets the string reply instead of measures.
		assertEquals("Invalid Agent !!!!", poll(Collections.emptyList()));
		try {
			// The secret is followed by a Note. The server must close the connection without
			// reading the Note, so an end of stream or socket error is expected.
			poll(Arrays.asList(SECRET, new Note()));
		} catch (EOFException | SocketException e) {
			// refused
		}
		assertFalse("an object of another class was read", Note.read);
		for (ILoggingEvent event : log.list) {
			assertFalse(event.getFormattedMessage(), event.getFormattedMessage().contains(SECRET));
		}
	}
}
