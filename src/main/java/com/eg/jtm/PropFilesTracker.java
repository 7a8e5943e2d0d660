/*
 * Runs one shared TrackerTask on a daemon Timer immediately and then every 60 seconds, and cancels
 * both on stop.
 */
package com.eg.jtm;

import java.util.Timer;

/**
 * Runs the property files tracker task periodically on a daemon Timer thread.
 */
public class PropFilesTracker
{

	public static final long	trackingPeriod	= 60000L;

	/**
	 * The daemon thread does not keep the JVM alive.
	 */
	static Timer				PFTimer			= new Timer(
														"PropFilesTracker", true);

	static TrackerTask			TT				= new TrackerTask();

	/**
	 * The shared task can be scheduled only once; a second call throws IllegalStateException.
	 */
	public static void scheduleTracking()
	{
		PFTimer.schedule(TT, 0L, trackingPeriod);
		JTMLog.logger.info("Property files " + PropsManager.connPropsFileName
				+ " being tracked every " + trackingPeriod + " milliseconds.");
	}

	/**
	 * After this, neither the Timer nor the task can be scheduled again.
	 */
	public static void stop()
	{
		PFTimer.cancel();
		TT.cancel();
		JTMLog.logger.info("Stopping logging properties file tracker task");
	}

}
