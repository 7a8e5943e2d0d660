/*
 * Listening thread that accepts incoming connections and hands each permitted one to a new
 * JavaAgentCommunicator thread. run waits until a port is known, then loops forever: it rebuilds
 * the server socket when the port-changed flag is set, refreshes the accept timeout when the
 * measure-period flag is set, and accepts with that timeout. When the designated-agent option is
 * on, clients are filtered by address; rejected sockets are closed. serverSocket and numTimeouts
 * are shared by run and the helper methods.
 */
package com.eg.jtm;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class JTMServer extends Thread {

	ServerSocket serverSocket = null;
	int numTimeouts = 0;

	public void run() {

		int port = UPDManager.getJTMPort();
		// getJTMPort reports -1 until the port is initialized, so poll once a second until it
		// changes.
		while (port == -1) {

			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException ie)
			{}

			port = UPDManager.getJTMPort();
			JTMLog.logger.info("Port not yet initialized. Waiting for 1 more second ....");
		}

		JTMLog.logger.debug("port is " + port + " and useDesigAgtOnly is " + UPDManager.isUseDesigAgtOnly() + " and desigAgtInetAddr is " + UPDManager.getDesigAgtInetAddr());

		while (true) {
			Socket sckt = null;
	        // The flag is cleared only after a successful rebuild, so a failed rebuild is retried
	        // on the next pass.
	        if (UPDManager.getPortChanged()) {
				if (!createSrvrSock()) {
					JTMLog.logger.info("Unable to recreate server socket with new port. Retrying...");
					continue;
				} else {
					UPDManager.resetPortChanged();
				}
			}
	        if (UPDManager.getMeasPeriodChanged()) {
				if (resetWaitTimeout()) {
					UPDManager.resetMeasPeriodChanged();
				}
			}
			try {
				sckt = serverSocket.accept();
				numTimeouts = 0; // reset number of repeated time-outs
			} catch (SocketTimeoutException ste) {
				JTMLog.logger
				.debug("JTM Server timed-out. Waiting again....");
				numTimeouts++;
				// On the fifth timeout in a row (count 5 > 4), a timeout of 0 makes accept block
				// with no limit until a measure-period change or socket rebuild sets it again.
				if (numTimeouts > 4) {
					JTMLog.logger.debug("JTM Server timed-out 5 "
							+ "times in a row. Will now wait indefinitely");
					resetWaitTimeout(0);
				}
				closeCliSock(sckt);
				continue;
			} catch (Exception e) {
				JTMLog.logger
				.error("Exception while accepting connection from Test. "
						+ "Ignoring connection request..", e);
				closeCliSock(sckt);
				continue;
			}

			InetAddress currAgtInetAddr = sckt.getInetAddress();

			ArrayList allAgtInetAddr = new ArrayList();
			allAgtInetAddr.add(currAgtInetAddr);

			try {
				InetAddress[] allAgentIps = InetAddress
				.getAllByName(currAgtInetAddr
						.getCanonicalHostName());
				if (allAgentIps != null && allAgentIps.length > 1) {
					for (int i = 0; i < allAgentIps.length; i++) {
						InetAddress thisIp = allAgentIps[i];
						if (thisIp != null
								&& (thisIp instanceof Inet6Address || thisIp instanceof Inet4Address)) {
							allAgtInetAddr.add("/"
									+ allAgentIps[i].getHostAddress());
						}
					}
				}
			} catch (UnknownHostException ex) {
				// ignore this error
			} catch (SecurityException se) {
				// ignore this error
			}

			boolean clientIPMatchesDesignatedIP = false;

			try {
				// With the option off every client is accepted; with it on, only a client whose
				// address equals the designated one is, and a null designated address rejects all
				// clients.
				if (UPDManager.isUseDesigAgtOnly()) {
					InetAddress designatedAgentIpAddress = UPDManager.getDesigAgtInetAddr();
					InetAddress clientIpAddress = sckt.getInetAddress();

					if (designatedAgentIpAddress != null) {
						if (designatedAgentIpAddress.equals(clientIpAddress)) {
							clientIPMatchesDesignatedIP = true;
						} else {
							JTMLog.logger.warn("Client IPAddress :" + clientIpAddress + " doesn't match with Designated Agent IPAddress:" + designatedAgentIpAddress);
							JTMLog.logger.warn("So,Rejecting Request from Client IPAddress : " + clientIpAddress);
						}
					}
				} else {
					clientIPMatchesDesignatedIP = true;
				}
			} catch (Exception e) {
				JTMLog.logger.warn("Exception Occured during Designated IPAddress validation");
				clientIPMatchesDesignatedIP = false;
			}

			if (clientIPMatchesDesignatedIP) {
				// Each accepted connection is served on its own thread, so the loop returns to
				// accept at once.
				JavaAgentCommunicator javaAgentCommunicator = new JavaAgentCommunicator();
				javaAgentCommunicator.assignClientSock(sckt);
				(new Thread(javaAgentCommunicator, "JTM Test Handler")).start();
			} else {
				closeCliSock(sckt);
			}
		}
	}

	/**
	 * Close failures are logged, not rethrown, so the accept loop keeps running.
	 */
	private void closeCliSock(Socket cliSock) {
		try {
			if (cliSock != null) {
				cliSock.close();
			}
		} catch (IOException ioe) {
			JTMLog.logger.warn(
					"Error closing client socket " + cliSock.toString(), ioe);
		}
	}

	/**
	 * Closes any previous socket before binding the new port; prevPort only labels the log
	 * message. On a bind failure it returns false and leaves serverSocket unchanged.
	 */
	public boolean createSrvrSock() {

		int prevPort = UPDManager.getPrevJTMPort();
		int port = UPDManager.getJTMPort();
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ioe1) {
				JTMLog.logger.warn("Exception while closing server on port "
						+ prevPort, ioe1);
			}
		}

		try {
			serverSocket = new ServerSocket(port);
		} catch (Exception e) {
			if (e instanceof BindException) {
				JTMLog.logger.error("Unable to start JTM Server on port "
						+ port + ". Port may already " + "be in use.", e);
			} else {
				JTMLog.logger.error("Unable to start JTM Server due "
						+ "to Exception.", e);
			}
			return false;
		}

		resetWaitTimeout();

		JTMLog.logger.info("JTM listening to eG agents on port " + port);
		return true;
	}

	public boolean resetWaitTimeout() {
		try {
			// Timeout is twice the measure period, taken as milliseconds and cast to int, e.g. a
			// period of 60000 gives a 120000 ms accept timeout.
			serverSocket.setSoTimeout((int) (2 * UPDManager
					.getEgMeasPeriod()));
		} catch (SocketException se) {
			JTMLog.logger.error("Unable to set timeout for JTM Server "
					+ "socket due to Exception.", se);
			return false;
		}
		return true;
	}

	/**
	 * A value of 0 makes accept wait with no limit, as run uses after repeated timeouts.
	 */
	public boolean resetWaitTimeout(int timeoutVal) {
		try {
			serverSocket.setSoTimeout(timeoutVal);
		} catch (SocketException se) {
			JTMLog.logger.error("Unable to set timeout for JTM Server "
					+ "socket due to Exception.", se);
			return false;
		}
		return true;
	}
}
