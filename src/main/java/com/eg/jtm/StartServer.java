/*
 * Starts the transaction monitor at most once. It first sets up both loggers, then checks that the
 * home directory and connection properties file exist and that the configured JTM_Port is free. It
 * then loads and applies properties, schedules property-file tracking, enables monitoring and
 * launches a daemon JTMServer thread. The started flag is checked both before and inside a lock on
 * the class, so repeated calls return without doing any work. The flag is also set when a startup
 * check fails, so a failed start is not retried. Any exception during startup is printed to
 * standard output rather than passed to the caller.
 */
package com.eg.jtm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
 * Main JTM class. Jtm server will get started once this class is executed from the application's context.
 */
public class StartServer {

	static boolean started = false;

	public static void startThread() {
		try {
		 
			if (!started) {
				synchronized (StartServer.class) {
					if (!started) {
						
						JTMLog.initJTMLogger();
						JTMLog.initJTMDebugLogger();	
						PropsManager.resetJTMEnabled();
						
						if(PropsManager.EG_JTM_HOME == null) {
							JTMLog.logger.error("JTM_Error: EG_JTM_HOME property was not set!! Aborting JTM startup...");
							PropsManager.resetJTMEnabled();
							started = true;
							return;
						}
						
						// okToStart also sets the property file names, which the later validity
						// check and load of otherPropsFile depend on.
						if(!okToStart()) {
							JTMLog.logger.error("JTM_Error: Aborting JTM Startup");
							PropsManager.resetJTMEnabled();
							started = true;
							return;
						}
							
						JTMLog.logger.info(JTMUtils.sepStarLine);
						JTMLog.logger.info("************** eG Java Transaction Monitor Begins *************");
						JTMLog.logger.info(JTMUtils.sepStarLine);
						
						JTMLog.logger.info("Working in directory " + PropsManager.EG_JTM_HOME);
						PropsManager.initProps();
						// An invalid other-properties file does not stop startup; defaults are
						// used instead.
						if(PropsManager.isPropsFileValid(PropsManager.otherPropsFile)){
							PropsManager.loadPropsFromFile(); 	
						} else {
							JTMLog.logger.warn("Props file was not valid. Could not load props from file. Using default values instead");
						}
						
						PropsManager.applyJTMProps();
						PropFilesTracker.scheduleTracking();

						PropsManager.setJTMEnabled();

						JTMServer jtmSrv = new JTMServer();
						jtmSrv.setDaemon(true);
						jtmSrv.setName("JTM_Server");
						jtmSrv.start();

						started = true;
					}
				}
			}
			
					} catch (Exception e) {
						System.out.println("Exception While Starting Thread...");
						e.printStackTrace();
							
		}

		
		
	}
	
	private static boolean okToStart() {
		File JTM_HOME_DIR_File = new File(PropsManager.EG_JTM_HOME);
		if(!JTM_HOME_DIR_File.isDirectory()) {
			JTMLog.logger.error("JTM_Error: Cannot find EG_JTM_HOME directory : "+PropsManager.EG_JTM_HOME);
			return false;
		}
		PropsManager.setPropFileNames();
		if(!PropsManager.isPropsFileValid(PropsManager.connPropsFile)) {
			JTMLog.logger.error("JTM_Error: Could not find JTM connection properties file in "+PropsManager.EG_JTM_HOME + " or the file is empty.");
			return false;
		}
		
		Properties connProps =new Properties(); 
		// try-with-resources closes the stream, and a read failure aborts startup.
		try (InputStream in = new BufferedInputStream(new FileInputStream(PropsManager.connPropsFile))) {
			connProps.load(in);
		} catch (IOException ioe) {
			JTMLog.logger.error("JTM_Error: Exception while getting props from "+PropsManager.connPropsFileName, ioe);
			return false;
		}
		String JTMPortStr = connProps.getProperty("JTM_Port");
		if(JTMPortStr == null){
			JTMLog.logger.error("JTM_Error: Could not find JTM_Port entry in the connection properties file.");
			return false;
		} 
		
		// checkPortAvailability returns null when the port is usable and an error message
		// otherwise.
		String portCheckStr = JTMUtils.checkPortAvailability(JTMPortStr);
		if(portCheckStr != null) {
			JTMLog.logger.error("JTM_Error: "+portCheckStr);
			return false;
		}

		System.out.println("OK to start JTM");
		return true;
	}
	
}
