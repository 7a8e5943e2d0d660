package com.eg.jtm;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * The one executor on which long running requests get their LongRunningTrackerThread scheduled.
 * Its thread is a daemon, so the monitored application can still exit.
 */
public class EgScheduledThreadPoolExecutor {

	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "JTM Long Running Request Tracker");
			thread.setDaemon(true);
			return thread;
		}
	});

	static {
		// Cancelled trackers leave the queue at once instead of waiting out their delay.
		executor.setRemoveOnCancelPolicy(true);
	}

	public static ScheduledThreadPoolExecutor getExecutor() {
		return executor;
	}
}
