package com.eg.jtm;

import java.util.Date;
import java.util.Timer;

public class SnapshotManager {
	
	static Timer SSTimer;
	static SnapshotTaker ST;
	static int numUnreadSnapshots = 3;
	private static boolean AGENT_REACHABLE = false;
	private static Date lastContactDateTime= null;
	private static final int snapshotPeriod = 30*1000;
	private static boolean initialized = false;
	private static int MAX_UNREAD_LOSTCONN = 5; 
	private static int MAX_UNREAD_AGTNA = 10;
	
	static {
		// Logs "not reachable" and stamps a contact time, then the next two lines override both,
		// so the class starts reachable with no last-contact time.
		resetIsAgentReachable();
		AGENT_REACHABLE = true;
		lastContactDateTime = null;
	}
	public static void incrSnapshotCtr() {

		if(isAgentReachable()){	
			numUnreadSnapshots++;
			
			// Checked before the lost-connection warning, so reaching MAX_UNREAD_AGTNA switches
			// monitoring off instead of warning.
			if (numUnreadSnapshots >= MAX_UNREAD_AGTNA) {
								
				resetIsAgentReachable();
								//reset to fetch default data once the agent is reachable and TalkingToAgent is set to true. 
				PropsManager.TalkingToAgent = false;
				JTMLog.logger.warn("!!! AGENT NOT REACHABLE. SWITCHING OFF MONITORING !!!");		
				UPDManager.clearStoredData();				
			}
			
			else if (PropsManager.TalkingToAgent && numUnreadSnapshots >= MAX_UNREAD_LOSTCONN) { 
				// With the default 30,000 ms period and limits of 5 and 10, five unread snapshots
				// give 300,000 - 150,000 = 150,000 ms left before monitoring goes off.
				long totalSnapshotTime = numUnreadSnapshots*snapshotPeriod; 
				long maxActiveTime = MAX_UNREAD_AGTNA*snapshotPeriod; 
				long difference = maxActiveTime - totalSnapshotTime ; 
				JTMLog.logger.warn("*** Looks like the eG agent is running slow & if it continues , after " +
						difference +
						" millisecond JTM Monitoring is OFF !!!");
			}
			
		}else {
			JTMLog.logger.warn("eG Agent is not reachable from " + lastContactDateTime);
		}
		
	}
	
	private static void assignValues(long testperiod) {
		// The counter starts already offset by the measure period, measured in snapshots. For a
		// 300,000 ms period it starts at 10, with thresholds 15 and 20. Below one period, it
		// starts at 0, with thresholds 2 and 5.
		if(testperiod >= snapshotPeriod ) { 
			numUnreadSnapshots = (int)(testperiod / snapshotPeriod); 
			MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 5; 
			MAX_UNREAD_AGTNA = numUnreadSnapshots + 10; 
		}else {
			numUnreadSnapshots = 0;
			MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 2;
			MAX_UNREAD_AGTNA = numUnreadSnapshots + 5;
		}
		
		if(initialized) {
			JTMLog.logger.info(" Since measure period has changed , following shapshot attributes are reassigned!!!");
		}
		else {
			JTMLog.logger.info("Initialized the following shapshot attributes !!!");
			initialized = true;
		}
		
		JTMLog.logger.info(" numUnreadSnapshots   :" + numUnreadSnapshots);
		JTMLog.logger.info(" MAX_UNREAD_LOSTCONN  :" + MAX_UNREAD_LOSTCONN);
		JTMLog.logger.info(" MAX_UNREAD_AGTNA     :" + MAX_UNREAD_AGTNA);
		
	}


	public static void resetSnapshotCtr() {
		// set flag saying we are talking to agent
		PropsManager.TalkingToAgent = true;
		numUnreadSnapshots = 0;
		setIsAgentReachable();
	}

	// (re)schedules the snapshot taker timer
	public static void scheduleSnapshotTaker() {
		try {
			// Both the Timer and the task are cancelled before rescheduling, so a reschedule never
			// leaves two snapshot tasks running.
			if (SSTimer != null) {
				SSTimer.cancel();
				SSTimer = null;
			}
			if (ST != null) {
				ST.cancel();
				ST = null;
			}
			SSTimer = new Timer("SnapshotTaker", true);
			ST = new SnapshotTaker();
			// first run after an initial delay of 1 min,
			// subsequent runs are at the regular snapshotPeriod interval.
			SSTimer.schedule(ST, 1 * 60 * 1000, snapshotPeriod);

			JTMLog.logger.info("Scheduled snapshot timer with a period of "
					+ snapshotPeriod + " milliseconds.");
			
			assignValues(PropsManager.egMeasPeriod);
		} catch (Exception e) {
			JTMLog.logger.error("Exception in scheduleSnapshotTaker", e);
		}
	}

	public static void stopSnapshotTaker() {
		// Nothing to cancel if scheduleSnapshotTaker never succeeded.
		if (SSTimer != null) SSTimer.cancel();
		if (ST != null) ST.cancel();
		JTMLog.logger.info("Snapshot taker stopped.");
	}
	
	private static void setIsAgentReachable() {
		JTMLog.logger.info("*** Agent is Reachable ***");
		  AGENT_REACHABLE = true;
		  lastContactDateTime = null;
	}

	private static void resetIsAgentReachable() {
		JTMLog.logger.info("*** Agent is NOT reachable***");
		  AGENT_REACHABLE = false;
		  lastContactDateTime = new Date();
	}

	public static boolean isAgentReachable() {
		return AGENT_REACHABLE;
	}
	



}
