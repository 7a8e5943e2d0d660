package com.eg.jtm;

import com.eg.agent.EgClassFileTransformer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TimerTask;

/**
 * 
 * Class for tracking changes in the eGuardian agent properties
 *
 */
public class TrackerTask extends TimerTask {

	// Timestamp for last effected modification to log properties
	private long lastModLogProps = -1;
	
	// Timestamp for last effected modification to connection properties
	private long lastModConnProps = -1;
	
	// Timestamp for last effected modification to other properties
	private long lastModOtherProps = -1;
	
	static PrintWriter pw = null;
	private String jtmHome = null;
	private boolean isJtmHomeOk;

	private boolean logPropsFileValid = false;
	private boolean connPropsFileValid = false;
	private boolean otherPropsFileValid = false;
	
	private String currPortStr;
	private String currDesigAgt;
		
	/**
	 * Default constructor
	 */
	
	public TrackerTask() {		
		try {
			if(PropsManager.connPropsFile==null||PropsManager.otherPropsFile==null||PropsManager.logPropsFile==null) {
				PropsManager.EG_JTM_HOME = System.getProperty("EG_JTM_HOME");
				jtmHome = PropsManager.EG_JTM_HOME;
				PropsManager.setPropFileNames();
			}
			logPropsFileValid 	= PropsManager.isPropsFileValid(PropsManager.logPropsFile);
			connPropsFileValid 	= PropsManager.isPropsFileValid(PropsManager.connPropsFile);
			otherPropsFileValid	= PropsManager.isPropsFileValid(PropsManager.otherPropsFile);
			if(otherPropsFileValid) {
				PropsManager.initProps();
				PropsManager.loadPropsFromFile();
				if(!(EgClassFileTransformer.getExcludeClassSize()>0&&EgClassFileTransformer.getExcludePojoSize()>0))
					EgClassFileTransformer.prepareExcludeList();
			}	
			jtmHome = PropsManager.EG_JTM_HOME;
			if(jtmHome!=null&&jtmHome.length()>0)
				isJtmHomeOk = true;
			else
				isJtmHomeOk = false;
		} catch(Exception e) {
			JTMLog.logger.error(" Exception Occured in  TrackerTask Contructor.....",e);
			isJtmHomeOk = false;
		}
	}

	@Override
	public void run() {		
		trackConnProps();
		trackLogProps();
		trackOtherProps();
	}
	
	/**
	 * Checks if other properties have been modified
	 */
	private void trackOtherProps() {
		try {
			// Other properties are reloaded only when EG_JTM_HOME was set and the file passed
			// validation at construction time. A file that becomes valid later is never picked up,
			// because validity is not re-checked.
			if(otherPropsFileValid && isJtmHomeOk) {
				long currLastMod = PropsManager.otherPropsFile.lastModified();
				// Unlike log props, the first run (-1) counts as a change, so the file is loaded
				// once at startup and again whenever its timestamp differs in either direction.
				if(lastModOtherProps != currLastMod) {
					Properties otherProps  = new Properties();
					try (InputStream in = new BufferedInputStream(new FileInputStream(PropsManager.otherPropsFile))) {
						otherProps.load(in);
					}
					
					String debugString = otherProps.getProperty("Debug");
					// Only a non-empty value equal to "true", ignoring case, enables debug. A
					// missing key or any other value turns debug off on every reload.
					if (debugString!=null&&debugString.length() > 0&&debugString.equalsIgnoreCase("true")) {
						if(!PropsManager.jtmDebugEnabled) {
							PropsManager.jtmDebugEnabled = true;
						}
					} else {
						PropsManager.jtmDebugEnabled = false;
					}
					PropsManager.loadPropsFromFile();
					PropsManager.updateOtherJTMProps();
					// The timestamp is recorded only after a successful reload. If loading throws,
					// the next run retries the same modification.
					lastModOtherProps = currLastMod;
				}
			}
		} catch (Exception e) {
			JTMLog.logger.error("Exception Occured in trackOtherProps ....",e);
		}
	}
	
	/**
	 * Checks if log properties have been modified
	 */
	private void trackLogProps() {
		if(!logPropsFileValid || JTMLog.isNone) {
			return;
		}
		long currLastMod = PropsManager.logPropsFile.lastModified();
		// The first run only records the timestamp without applying anything. The log
		// configuration in force at startup is treated as current, and only later edits trigger an
		// update.
		if(lastModLogProps==-1) {
			lastModLogProps = currLastMod;
			return;
		}
		if(lastModLogProps != currLastMod) {
			JTMLog.logger.info(new StringBuilder().append("Modification detected for file ").append(PropsManager.logPropsFileName).toString());
			modifyLogProperties();
			lastModLogProps = currLastMod;
		}
	}
	
	/**
	 * Loads and applies the new log props	
	 */
	private void modifyLogProperties() {
		Properties logProps = new Properties();
		try {
			// This reads by file name, while the timestamp comes from logPropsFile. Both must
			// refer to the same file or edits will be detected in one file and read from another.
			try (InputStream in = new BufferedInputStream(new FileInputStream(PropsManager.logPropsFileName))) {
				logProps.load(in);
			}
			LogbackManager.updateLogProps(logProps);
		} catch (IOException ioe) {		
			ioe.printStackTrace();
		}
		logProps = null;
	}
	
	/**
	 * Checks if connection properties have been modified
	 */
	private void trackConnProps() {
		if (!connPropsFileValid)
			return;
		long currLastMod = PropsManager.connPropsFile.lastModified();
		// The first run always counts as a change because lastModConnProps starts at -1, so the
		// port and designated agent get applied at startup.
		if(lastModConnProps != currLastMod) {
			JTMLog.logger.info(new StringBuilder().append("Modification detected for file ").append(PropsManager.connPropsFileName).toString());
			// A file that cannot be read is read again at the next run.
			if (checkAndSetConnProps()) {
				lastModConnProps = currLastMod;
			}
		}
	}
	
	/**
	 * If port and designated agent in connection properties match what is being used currently, IGNORE.
	 * If not, new values, check their acceptabilities and proceed accordingly	
	 * @return false when the file could not be read; the values in force are kept
	 */
	private boolean checkAndSetConnProps() {
		Properties connProps = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(PropsManager.connPropsFile))) {
			connProps.load(in);
		} catch(IOException ioe) {
			JTMLog.logger.error("Exception while reading " + PropsManager.connPropsFileName, ioe);
			return false;
		}
		
		/* First check change / addition of designated agent */
		String newDesigAgt = connProps.getProperty("Designated_Agent");
		// An empty or missing designated agent switches filtering off entirely. A changed value is
		// applied only if it resolves, and otherwise the previous agent stays in effect, or no
		// collector is served when there was none.
		if(newDesigAgt!=null&&newDesigAgt.length()>0) {
			if(currDesigAgt==null || (currDesigAgt!=null&&!currDesigAgt.equals(newDesigAgt))) {
				String DACheckStr = chkDesigAgtValidity(newDesigAgt);
				if(DACheckStr==null) {
					UPDManager.setDesigAgtInetAddr(newDesigAgt);
					currDesigAgt = newDesigAgt;
				} else {
					JTMLog.logger.warn(new StringBuilder().append("New Designated Agent in jtm connection properties file seems to be invalid : ").append(DACheckStr).append(". Please rectify.").toString());
					PropsManager.useDesigAgtOnly = true;
				}
			}
		} else {
			currDesigAgt = null;
			UPDManager.resetDesigAgtInetAddr();
		}
		
		/* Then check change / addition of port */
		String newPortStr = connProps.getProperty("JTM_Port");
		if(newPortStr!=null) {
			// Values are compared as raw strings, so "8080" and " 8080" count as different and
			// trigger a new availability check.
			if(currPortStr==null || (currPortStr!=null&&!currPortStr.equals(newPortStr))) {
				String portCheckStr = JTMUtils.checkPortAvailability(newPortStr);
				if(portCheckStr==null) {
					UPDManager.setJTMPort(newPortStr);				
					// currPortStr is updated even if setJTMPort's parse fails silently, so the
					// same bad value is not retried until the file changes again.
					currPortStr = newPortStr;
				} else {
					JTMLog.logger.warn(new StringBuilder().append("New port in jtm connection properties file is invalid/unavailable : ").append(portCheckStr).append(". Please rectify.").toString());
				}
			}
		} else {
			JTMLog.logger.warn("Please provide the JTM Port value in the JTM connection properties file.");
		}
		return true;
	}
	
	/**
	 * Checks validity of designated agent, if changed
	 * @param DesigAgtToChk The designated agent
	 */
	private String chkDesigAgtValidity(String DesigAgtToChk) {
		try {
			// Only resolvability is checked here. Returns null when valid, otherwise a message
			// that is appended to the warning.
			InetAddress.getByName(DesigAgtToChk);
			return null;
		} catch (UnknownHostException uhe) {
			return "Designated Agent cannot be resolved.";
		} catch (Exception e) {
			e.printStackTrace();
			return new StringBuilder().append("Cannot determine validity of designated agent.").append(e.toString()).toString();
		}
	}
}
