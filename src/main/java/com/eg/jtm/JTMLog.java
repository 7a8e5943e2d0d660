/*
 * Holds two named shared loggers and sets up logging from system properties: each init method
 * reads a directory from a property and, if it is missing or empty, prints a notice to standard
 * output and returns without initializing anything.
 */
package com.eg.jtm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

public class JTMLog {

	public static Logger logger = LoggerFactory.getLogger("JTMLog");
	public static Logger debugLogger = LoggerFactory.getLogger("JTMDebug");
	public static boolean isNone = false;

	public static void initJTMLogger() {
		String jtmHome = System.getProperty(JTMConstants.EG_JTM_HOME);
		if(jtmHome == null || jtmHome.length() <= 0) {
			System.out.println("[JTMLog - initJTMLogger] EG_JTM_HOME is not set properly...");
			return ;
		}

		LogbackManager.initLogProperties(jtmHome);
	}

	public static void initJTMDebugLogger() {
		String logHome = System.getProperty(JTMConstants.EG_LOG_HOME);
		if(logHome == null || logHome.length() <= 0) {
			System.out.println("[JTMLog - initJTMDebugLogger] EG_LOG_HOME is not set properly...");
			return ;
		}

		LogbackFileUtils.startDebug(logHome);
	}

}
