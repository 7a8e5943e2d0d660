package com.eg.jtm;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * This class is called when there is any request from Agent has to be handled.,
 * This class will be called with Agents Socket
 * It will get the AgentData from input stream
 * Changes into properties if required will be done here
 * call UPDManager for sending Measures
 **/
class JavaAgentCommunicator implements Runnable {

	private Socket socket = null; 
	private static final String egAgentSharedSecretKey = "<AGENT_SHARED_SECRET>";
	// EG Agent IP address registered either dynamically or manually whichever is used
	private static InetAddress registeredAgentIpAddress = null;
	/**
	 * These fields are static, so the registration and last-contact time are shared by all
	 * connections. Zero together with a null address means no agent has been seen yet.
	 */
	private static long registeredAgentLastCommunicationTime = 0 ;
	// Set when no agent has been registered yet; the first empty data list received from the
	// registered agent then triggers sending the initial configuration data
	private static boolean isFirstTime = false;

	void assignClientSock(Socket s) { 
		socket = s;
	}

	/**
	 * Handles one accepted connection. Exceptions are logged and not rethrown.
	 */
	public void run() {
		try {
			if (registeredAgentLastCommunicationTime == 0 && registeredAgentIpAddress == null ) {
				isFirstTime = true;
			}
			agentCommunicationHandler();
		} catch (Exception e) {
			JTMLog.logger.error("Exception while handling request from Agent (Test)", e);
		}
	} // end of run method

	void agentCommunicationHandler() throws IOException {
		ArrayList agentDataList = null;
		socket.setTcpNoDelay(true);
		ObjectOutputStream objectOutputStream = null;
		ObjectInputStream objectInputStream = null;
		boolean rejectRequest = false;
		try {
			try {
				// The output stream must be created before the input stream. The ObjectInputStream
				// constructor blocks until it reads the peer's stream header, so if both sides
				// opened input first they would wait forever.
				objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
				objectInputStream = new ObjectInputStream(socket.getInputStream()) {
					// A collector sends a list of strings: any other class is refused before it is
					// created, and so before the shared secret is checked.
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(String.class.getName())) {
							throw new InvalidClassException(desc.getName(), "not sent by a collector");
						}
						return super.resolveClass(desc);
					}
				};
				Object received = objectInputStream.readObject();

				InetAddress clientAgentIpAddress = socket.getInetAddress();

				if (!(received instanceof ArrayList)) {
					JTMLog.logger.info(" Invalid Agent !!! " + clientAgentIpAddress + " Registered Agent is :" + registeredAgentIpAddress);
					objectOutputStream.writeObject(new String("Invalid Request !!!!"));
					objectOutputStream.flush();
					return;
				} else {
					agentDataList = (ArrayList)received; 
				}

				if (agentDataList != null) {
					// A list without the shared secret is refused like a wrong secret.
					String sharedSecretKey = agentDataList.isEmpty() ? null : (String) agentDataList.remove(0);
					JTMLog.logger.info("agentDataList :" +agentDataList);
					// Check for InvalidSecret Key			
					if (!egAgentSharedSecretKey.equals(sharedSecretKey)) {
						JTMLog.logger.info(" Invalid Agent !! "+ clientAgentIpAddress +  " Registered Agent is :"+ registeredAgentIpAddress);
						objectOutputStream.writeObject(new String("Invalid Agent !!!!"));
						objectOutputStream.flush();
						return;
					} else {
						// Only one agent is served at a time:
						// this either registers the agent or rejects the request
						if (registeredAgentIpAddress == null) {
							performAgentRegistration(clientAgentIpAddress);
						} else {
							rejectRequest = performAgentRejection();
							if (rejectRequest) {
								JTMLog.logger.info(" Invalid Agent ! "+ clientAgentIpAddress +  " Registered Agent is :"+ registeredAgentIpAddress);
								objectOutputStream.writeObject(new String("Invalid Agent !!!! "));
								objectOutputStream.flush();
								return;
							}
						}
					}
				}
			} catch (Exception exception){
				// A read failure, a refused class or a bad list ends the exchange here. The
				// finally block still closes the socket.
				JTMLog.logger.error("Error reading AgentData ArrayList from Test", exception);
				return;
			}

			JTMLog.logger.info("Received request for data from agent");

			// read timeout for the remaining exchange with the agent
			socket.setSoTimeout(1000);

			// This is the size after the secret was removed, so zero means the agent sent only the
			// secret.
			int remainSize = agentDataList.size();
			if (agentDataList.size() > 0 && registeredAgentIpAddress.equals(socket.getInetAddress())) {
				// these are properties send by agent
				// call PropsManager for making changes 
				PropsManager.handlePropChangesFromTest(agentDataList);	
				isFirstTime = false;	
			}

			// Means that received request is from registered Agent
			if (registeredAgentIpAddress.equals(socket.getInetAddress())) {
				// An empty list on first contact asks for the initial configuration (true).
				// Otherwise measures are sent normally.
				if (isFirstTime && (remainSize == 0)) {
					JTMLog.logger.warn("Web/Application server has rebooted, so it requires initial config data from eG Agent");
					UPDManager.sendMeasures(objectOutputStream, objectInputStream,true);
					isFirstTime = false;
					return;
				}
				UPDManager.sendMeasures(objectOutputStream, objectInputStream,false);
			} 			
		} finally {
			// This runs on every path, including the early returns after a refusal.
			try {
				if(agentDataList != null) {
					agentDataList.clear();
					agentDataList = null;
				}
				if(objectInputStream != null) {
					objectInputStream.close();
					objectInputStream = null;
				}
				if(objectOutputStream != null) {
					objectOutputStream.close();
					objectOutputStream = null;
				}
				if(socket != null) {
					socket.close();
					socket = null;
				}
			} catch (SocketException e) {
				// SocketException is thrown by socket.close method !!
				// so just ignore it.
			}			
		}
	}

	/**
	 * Returns true to reject. Another address takes over the registration only when TalkingToAgent
	 * is false and the registered agent has been silent longer than the switch-over cutoff. A
	 * request from the registered address only refreshes its last-contact time.
	 */
	private boolean performAgentRejection() {
		boolean reject = false;
		if (!registeredAgentIpAddress.equals(socket.getInetAddress())) {
			if (!PropsManager.TalkingToAgent) {
				//let the registered agent have chance for certain amount of time
				long timeDiff  = System.currentTimeMillis() - registeredAgentLastCommunicationTime;
				JTMLog.logger.info("Milliseconds since registered agent has contacted "+ timeDiff );
				if ( timeDiff > UPDManager.getRASwitchOverCutoff()) {
					registeredAgentIpAddress = socket.getInetAddress();
					JTMLog.logger.info("Since no designated agent was specified and"+ 
					" registered agent switched over cutoff has exceeded, registered agent is now" +   
					" the currently active agent at "+registeredAgentIpAddress);
				} else {
					JTMLog.logger.warn("Rejecting (1)request from unregistered agent at "+socket.getInetAddress().toString());
					reject = true;
				}
			} else {
				JTMLog.logger.warn("Rejecting Request from Invalid Client !!! " +socket.getInetAddress().toString());
				reject = true;
			}
		} else {
			//update last communication time
			registeredAgentLastCommunicationTime = System.currentTimeMillis();
		}
		return reject;
	}

	private void performAgentRegistration(InetAddress requestingAgentIPAddress) {
		// In designated mode the designated address is registered whatever address sent the
		// request, and the last-contact time is left unchanged.
		if (PropsManager.useDesigAgtOnly) {
			if (registeredAgentIpAddress == null || UPDManager.hasDesigAgtChanged()) {
				
				registeredAgentIpAddress = UPDManager.getDesigAgtInetAddr();
				JTMLog.logger.info("Registered the designated agent "+registeredAgentIpAddress.toString());
				UPDManager.resetDesigAgtChanged();
			}
		} else if (registeredAgentIpAddress == null) {
			registeredAgentIpAddress = requestingAgentIPAddress;
			registeredAgentLastCommunicationTime = System.currentTimeMillis();
			JTMLog.logger.info("Registering agent "+registeredAgentIpAddress.toString());
		}		
	}


} // end of JavaAgentCommunicator class
