package com.eg.jtm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * This class holds the collected URL pattern data in working and transmit copies
 * and synchronizes them with the snapshot taker
 *
 */
public class UPDManager {

	// Working copy one
	private static Hashtable<String, URLPatternData> UPDTblWC1 = new Hashtable<String, URLPatternData>();
	
	// Working copy two
	private static Hashtable<String, URLPatternData> UPDTblWC2 = new Hashtable<String, URLPatternData>();
	
	// Transmit copy
	private static Hashtable<String, URLPatternMeasure> UPMTblTC = new Hashtable<String, URLPatternMeasure>();

	// true if working copy1 is being processed, else it implies that working copy2 is being processed
	private static boolean workingCopy1_isProcessing=false;
	
	// Whether current patterns configuration is valid
	private static boolean isValidPattern = true;
	
	/**
	 * Updates the global patterns data
	 * @param patternsString The new patterns data
	 */
	public static void updatePatternData(String patternsString) {
		// Names seen in this update. Any name in patternTbl that is not in this list is purged
		// afterwards.
		ArrayList<String> currentPatternsList = new ArrayList<String>();
		if(patternsString!=null) {
			if(patternsString.equalsIgnoreCase("none")) {
				// "none" or a null string clears every table through setValidPattern(false). The
				// purge and updateTbls below then have nothing to act on.
				setValidPattern(false);
			} else {
				// A list after "none" makes the patterns valid again, so the purge below runs.
				setValidPattern(true);
				String[] patterns = patternsString.split(",");
				if (patterns.length != 0) {
					for (String pattern : patterns) {
						// Each entry must be "name:value". An entry without a colon throws
						// ArrayIndexOutOfBoundsException, which is not caught here. For example,
						// "a:/x, b:/y" yields names a and b.
						String patternNameAndStr[] = pattern.split(":");
						String patternName = patternNameAndStr[0].trim();
						String patternValue = patternNameAndStr[1].trim();
						currentPatternsList.add(patternName);
						PropsManager.patternTbl.put(patternName, patternValue);
					}
				}
			}
		}
		else {
			setValidPattern(false);
		}
		// Skipped when this call set isValidPattern to false: the tables are already cleared.
		if(isValidPattern) {
			// The loop runs over a clone so that removePatternData can delete from patternTbl
			// without disturbing the enumeration.
			Hashtable cloneTable = (Hashtable) PropsManager.patternTbl.clone();
			Enumeration patternEnum = cloneTable.keys();
			
			setValidPattern(true);
			String pName;
			/* Remove patterns that are no longer configured */
			while(patternEnum.hasMoreElements()) {
				pName = (String)patternEnum.nextElement();
				if(!currentPatternsList.contains(pName)) {
					removePatternData(pName);
				}		
			}
		}
		currentPatternsList.clear();
		currentPatternsList = null;
		
		// Creates WC1, WC2 and TC entries for any new pattern names. Existing entries keep their
		// accumulated data.
		updateTbls();
		JTMLog.logger.info(new StringBuilder().append("URL Pattern data updated with ").append(PropsManager.patternTbl.toString()).toString());
	}
	
	/*Indicates if the currently set of pattern are valid*/
	public static boolean isValidPattern() {
		return isValidPattern;
	}

	/**
	 * Set the currentValidPattern
	 * @param isValidPattern The current valid pattern or not
	 */
	public static void setValidPattern(boolean isValidPattern) {
		UPDManager.isValidPattern = isValidPattern;
		if(!isValidPattern) {
			PropsManager.patternTbl.clear();
			UPDTblWC1.clear();
			UPDTblWC2.clear();
			UPMTblTC.clear();
		}
	}

	/**
	 * Updates the global filtered patterns
	 * @param patternsString The new filtered patterns
	 */
	public static void updateFilteredPatternsTbl(String patternsString) {
		PropsManager.FilteredPatternsList.clear();
		if(!patternsString.equalsIgnoreCase("None")&&patternsString.trim().length()!=0) {
			String[] patterns = patternsString.split(",");
			for(String pattern:patterns) {
				PropsManager.FilteredPatternsList.add(pattern.trim());
			}
		}
	}
	
	/**
	 * Get the current working copy
	 * @return Current working copy
	 */
	public static Hashtable getUPDTblWC() {
		// The collector writes into whichever copy is not being processed. updateTC flips the
		// flag, so writers move to the other copy while the one just released is drained.
		if(workingCopy1_isProcessing) {
			return UPDTblWC2;
		}
		else {
			return UPDTblWC1;
		}
	}

	/**
	 * Get a pattern from transmit table and replace it there with a fresh one
	 * @param patternString The pattern to search for
	 * @return The URLPatternMeasure object corresponding to the pattern
	 */
	public static URLPatternMeasure getUPMTblTC(String patternString) {
		URLPatternMeasure urlPatternMeasure = UPMTblTC.get(patternString);
		// Every read swaps in a fresh measure, so each pattern's transmit data is handed out once
		// and then starts again from empty.
		UPMTblTC.put(patternString, new URLPatternMeasure(patternString));
		return urlPatternMeasure;
	}
	
	/**
	 * Updates the transmit copy by updating with latest snapshot
	 */
	public static void updateTC() {
		// The flag is flipped first, so new data goes to the other copy while this one is drained.
		// Each drained entry is replaced with a fresh URLPatternData before it is merged.
		if(workingCopy1_isProcessing) {
			// Just finished processing one. So next processing should be with two
			workingCopy1_isProcessing=false;
			JTMLog.logger.debug("Snapshot manager is going to update transmit copy using working copy two !!!");
			Set workingCopy2Keys = PropsManager.patternTbl.keySet();
			Iterator workingCopy2Itr = workingCopy2Keys.iterator(); 
			while(workingCopy2Itr.hasNext())
			{
				String workingCopy2Pattern = (String)workingCopy2Itr.next();
				URLPatternData UPD = UPDTblWC2.remove(workingCopy2Pattern);
				UPDTblWC2.put(workingCopy2Pattern, new URLPatternData(workingCopy2Pattern));
				// This assumes every key in patternTbl has entries in WC2 and TC, as created by
				// updateTbls. A pattern added to patternTbl without updateTbls would cause a
				// NullPointerException here.
				if(UPD.modified)
				{
					URLPatternMeasure UPM = UPMTblTC.get(workingCopy2Pattern);
					UPM.update(UPD);

					UPD = null;
				}
				else
				{
					UPD = null; 
				}
				JTMLog.logger.debug(new StringBuilder().append("Updated the transmit copy & purged old information for the pattern from WC2:").append(workingCopy2Pattern).toString());
			}
		}
		else {
			// Just finished processing two. So next processing should be with one
			workingCopy1_isProcessing=true;
			JTMLog.logger.debug("Snapshot manager is going to update transmit copy using working copy one !!!");
			Set workingCopy1Keys = PropsManager.patternTbl.keySet();
			Iterator workingCopy1Itr = workingCopy1Keys.iterator(); 
			while(workingCopy1Itr.hasNext())
			{
				String workingCopy1Pattern = (String)workingCopy1Itr.next();
				URLPatternData UPD = UPDTblWC1.remove(workingCopy1Pattern);
				UPDTblWC1.put(workingCopy1Pattern, new URLPatternData(workingCopy1Pattern));
				// The same assumption holds for WC1: both working copies and TC must hold every
				// name in patternTbl.
				if(UPD.modified)
				{
					URLPatternMeasure UPM = UPMTblTC.get(workingCopy1Pattern);
					UPM.update(UPD);
					UPD = null;
				}
				else
				{
					UPD = null; 
				}
				JTMLog.logger.debug(new StringBuilder().append("Updated the transmit copy & purged old information for the pattern from WC1:").append(workingCopy1Pattern).toString());
			}			
		}
	}

	/**
	 * Updates the entire URLPatternMeasure information based on the global patterns
	 */
	public static void updateTbls() {
			Enumeration patternEnum = PropsManager.patternTbl.keys();
			String pName, pStr;
			while(patternEnum.hasMoreElements()) {
				pName = (String)patternEnum.nextElement();
				// pStr is passed as null. Neither table updater reads it.
				pStr  = null;
				updateTblWC(pName, pStr);
				updateTblTC(pName, pStr);
			}
	}	

	/**
	 * Puts in a new URLPatternData value for the provided pattern
	 * @param pName The name of the pattern; pStr The pattern string description
	 */
	private static void updateTblWC(String pName, String pStr) {
		// Entries are created in both working copies so that either copy can be active whenever
		// updateTC flips.
		URLPatternData UPD = UPDTblWC1.get(pName);
		if(UPD==null) {
			UPD = new URLPatternData(pName);
			UPDTblWC1.put(pName, UPD);
		}
		UPD = UPDTblWC2.get(pName);
		if(UPD==null) {
			UPD = new URLPatternData(pName);
			UPDTblWC2.put(pName, UPD);
		}
	}

	/**
	 * Puts in a new URLPatternMeasure value for the provided pattern
	 * @param pName The name of the pattern; pStr The pattern string description
	 */
	private static void updateTblTC(String pName, String pStr) {
		URLPatternMeasure UPM = UPMTblTC.get(pName);
		if(UPM==null){
			UPM = new URLPatternMeasure(pName);
			UPMTblTC.put(pName, UPM);
		}
	}
	
	/**
	 * Remove the pattern and corresponding data from the tables
	 * @param pName The pattern name
	 */
	private static void removePatternData(String pName) {
		// The name is removed from all four tables together, which keeps the key sets aligned as
		// updateTC requires.
		PropsManager.patternTbl.remove(pName);
		UPDTblWC1.remove(pName);
		UPDTblWC2.remove(pName);
		UPMTblTC.remove(pName);
	}

	/**
	 * Set the currently detected Slow URL Threshold
	 * @param thresholdStr The currently detected Slow URL threshold
	 */
	public static void setSlowURLThreshold(String thresholdStr) {
		try {
			// An unparsable threshold leaves the old value in place, and setMaxTracePeriod is then
			// not called.
			PropsManager.Slow_URL_Threshold = Double.parseDouble(thresholdStr);
			PropsManager.setMaxTracePeriod();
			JTMLog.logger.info(new StringBuilder().append("Slow_URL_Threshold parsed and set to ").append(getSlowURLThreshold()).append(" seconds.").toString());
		}
		catch(NumberFormatException e) {
		}
	}
	
	/**
	 * Get the Slow URL Threshold currently in place
	 * @return Slow URL Threshold
	 */
	public static double getSlowURLThreshold() {
		return PropsManager.Slow_URL_Threshold;
	}

	/**
	 * Set the measurement period
	 * @param mpStr The specified new measurement period
	 */
	public static void setEgMeasPeriod(String mpStr) {
		try {
			// Input is in seconds and stored in milliseconds. The cutoff is ten periods, so an
			// input of "60" gives 60000 ms and a cutoff of 600000 ms.
			PropsManager.egMeasPeriod = Long.parseLong(mpStr)*1000;
			// The snapshot taker is rescheduled before the cutoff and the changed flag are
			// updated.
			SnapshotManager.scheduleSnapshotTaker();
			PropsManager.RASwitchOverCutoff = 10*(PropsManager.egMeasPeriod);
			JTMLog.logger.info(new StringBuilder().append("Registered Agent Switchover cut off is ").append(PropsManager.RASwitchOverCutoff).append("ms").toString());
			setMeasPeriodChanged();
		}
		catch(NumberFormatException e) {
		}
	}
	
	/**
	 * Get the measurement period currently in place
	 * @return egMeasPeriod
	 */
	public static long getEgMeasPeriod() {
		return PropsManager.egMeasPeriod;
	}
	
	/**
	 * Get the Registered Agent Switchover cut off period
	 * @return RASwitchOverCutoff
	 */
	public static long getRASwitchOverCutoff() {
		return PropsManager.RASwitchOverCutoff;
	}

	/**
	 * Set the port
	 * @param portStr The new port
	 */
	public static void setJTMPort(String portStr){
		try {
			// The previous port is saved before parsing. A failed parse still overwrites
			// prev_JTM_Port with the current port, leaving JTM_Port unchanged and portChanged
			// unset.
			savePrevJTMPort();
			PropsManager.JTM_Port = Integer.parseInt(portStr);
			JTMLog.logger.info(new StringBuilder().append("JTM_Port parsed and set to ").append(getJTMPort()).toString());
			setPortChanged();
		}
		catch(NumberFormatException e) {
		}
	}
	
	/**
	 * Get the port currently in place
	 * @return JTM port
	 */
	public static int getJTMPort() {
		return PropsManager.JTM_Port;
	}
		
	/**
	 * Save the previous port
	 */
	private static void savePrevJTMPort() {
		PropsManager.prev_JTM_Port = getJTMPort();
		JTMLog.logger.info(new StringBuilder().append("Previous JTM_Port set to ").append(getPrevJTMPort()).toString());
	}
	
	/**
	 * Get the previous port
	 * @return The previous port
	 */
	public static int getPrevJTMPort() {
		return PropsManager.prev_JTM_Port;		
	}
	
	/**
	 * Set the cutoff for classifying a method as SLOW METHOD
	 * @param cutOffStr The cutoff in string format
	 */
	public static void setMethExecCutOff(String cutOffStr){
		try{
			PropsManager.Meth_Exec_CutOff = Double.parseDouble(cutOffStr);
			JTMLog.logger.info(new StringBuilder().append("Method execution cutoff parsed and set to ").append(getMethExecCutOff()).toString());
		}
		catch(NumberFormatException nfe) {
			// Unlike the other setters, a parse failure here resets the cutoff to 0.05 instead of
			// keeping the old value.
			PropsManager.Meth_Exec_CutOff = 0.05;
		}
	}

	/**
	 * Get the method execution cutoff currently in place
	 * @return Method execution cutoff
	 */
	public static double getMethExecCutOff() {
		return PropsManager.Meth_Exec_CutOff;
	}
	
	/**
	 * Get the maximum number of slow URLs to collect
	 * @return Max_Slow_URLs
	 */
	public static int getMaxSlowURLs() {
		return PropsManager.Max_Slow_URLs;
	}
	
	/**
	 * Set the maximum number of slow urls to be collected
	 * @param numURLsStr The specified maximum number of slow urls
	 */
	public static void setMaxSlowURLs(String numURLsStr) {
		try {
			PropsManager.Max_Slow_URLs = Integer.parseInt(numURLsStr);
			JTMLog.logger.info(new StringBuilder().append("Maximum number of slow URLs  set to ").append(getMaxSlowURLs()).toString());
		}
		catch(NumberFormatException e) {
		}
	}
	
	/**
	 * Get the maximum number of Error URLs to collect
	 * @return Max_Error_URLs
	 */
	public static int getMaxErrorURLs() {
		return PropsManager.Max_Error_URLs;
	}
	
	/**
	 * Set the maximum number of Error urls to be collected
	 * @param numURLsStr The specified maximum number of Error urls
	 */
	public static void setMaxErrorURLs(String numURLsStr) {
		try {
			PropsManager.Max_Error_URLs = Integer.parseInt(numURLsStr);
			JTMLog.logger.info(new StringBuilder().append("Maximum number of Error URLs  set to ").append(getMaxErrorURLs()).toString());
		}
		catch(NumberFormatException e) {
		}
	}

	/**
	 * Find out if port is changed
	 * @return portChanged = true means changed, else no
	 */	
	public static boolean getPortChanged() {
		return PropsManager.portChanged;
	}
	/**
	 * Reset the port changed flag after it has been dealt with
	 */
	public static void resetPortChanged() {
		JTMLog.logger.info("Port change handled");
		PropsManager.portChanged = false;
	}
	/**
	 * Set portChanged variable
	 */
	public static void setPortChanged() {
		JTMLog.logger.info("Registered port change in properties");
		PropsManager.portChanged = true;
	}


	/**
	 * Find out if measure period is changed
	 * @return measurePeriodChanged = true means changed, else no
	 */	
	public static boolean getMeasPeriodChanged() {
		return PropsManager.measPeriodChanged;
	}
	/**
	 * Reset the measure period changed data after it has been dealt with
	 */
	public static void resetMeasPeriodChanged() {
		JTMLog.logger.info("Measure Period change handled");
		PropsManager.measPeriodChanged = false;
	}
	/**
	 * Set measPeriodChanged variable
	 */
	public static void setMeasPeriodChanged() {
		JTMLog.logger.info("Registered measure period change in properties");
		PropsManager.measPeriodChanged = true;
	}
	
	/**
	 * Sets the designated agent address from which requests are accepted
	 * @param DesigAgt The designated agent(as per properties)
	 */
	public static void setDesigAgtInetAddr(String DesigAgt) {
		try {
			// If resolution fails, the previous address stays and only designated agents are
			// served: with none, no collector is.
			PropsManager.DesigAgtInetAddr = InetAddress.getByName(DesigAgt);
			PropsManager.useDesigAgtOnly = true;
			PropsManager.desigAgtChanged = true;
			JTMLog.logger.info(new StringBuilder().append("Accepting requests from Designated Agents only. Designated agent is now ").append(DesigAgt).toString());
		}
		catch(Exception e) {
			PropsManager.useDesigAgtOnly = true;
			JTMLog.logger.error("Designated agent " + DesigAgt + " cannot be resolved", e);
		}
	}

	/**
	 * Resets the designated agent address
	 */
	public static void resetDesigAgtInetAddr() {
		// desigAgtChanged is not set here, so clearing the agent is reported only through
		// useDesigAgtOnly becoming false.
		PropsManager.DesigAgtInetAddr = null;
		PropsManager.useDesigAgtOnly = false;
		JTMLog.logger.info("Not using designated agents any more.");
	}
	
	/**
	 * Returns the designated agent address from which requests are accepted
	 * @return DesigAgtInetAddr The designated agent's InetAddress address
	 */
	public static InetAddress getDesigAgtInetAddr() {
		return PropsManager.DesigAgtInetAddr;
	}

	/**
	 * If use designated agent only is true, else not.
	 * @return useDesigAgtOnly : true/false
	 */
	public static boolean isUseDesigAgtOnly() {
		return PropsManager.useDesigAgtOnly;
	}
	
	/**
	 * Find out if designated agent has changed
	 * @return true/false : whether designate agent changed
	 */
	public static boolean hasDesigAgtChanged() {
		return PropsManager.desigAgtChanged;
	}
	
	/**
	 * Reset the desigAgtChanged flag after necessary action has been taken
	 */
	public static void resetDesigAgtChanged() {
		PropsManager.desigAgtChanged = false;
	}
	
	/**
	 * Sends captured data to eguardian agent
	 * @param oos ObjectOutputStream connecting to eguardian agent
	 * @param ois ObjectInputStream connected from the same
	 */
	public static void sendMeasures(ObjectOutputStream oos, ObjectInputStream ois, boolean discard) {
		try {
			URLPatternMeasure UPM;
			Enumeration patsEnum = PropsManager.patternTbl.keys();
			String pName;
			Hashtable mainMeasureHT = new Hashtable(), cloneCopy;
			while(patsEnum.hasMoreElements()) {
				pName = (String)patsEnum.nextElement();
				// This swaps in a fresh measure for each pattern even when discarding, so a
				// discard drops the data collected so far.
				UPM = UPDManager.getUPMTblTC(pName);
				if(UPM!=null) {
					if(discard) {
						cloneCopy = UPM.getMeasureTbl();
						UPM = null;
					} else {
						cloneCopy = UPM.getMeasureTbl();
						if(cloneCopy!=null) {
							mainMeasureHT.put(pName, cloneCopy);
							JTMLog.logger.debug(new StringBuilder().append(pName).append(" -> ").append(UPM.toString()).toString());
						} else {
							JTMLog.logger.debug(new StringBuilder().append(pName).append(" -> ").append("No data to transmit.......").toString());
						}
					}
				} else {
					JTMLog.logger.warn(new StringBuilder().append("Mismatch between current pattern list and pattern measure data. No data found for pattern : ").append(pName).toString());
				}
			}
			if (discard) {
				// In discard mode a request string is sent instead of the measures, and the
				// snapshot counter is still reset.
				oos.writeObject("Hi eG Agent, Please re-send config data");
			} else {
				oos.writeObject(mainMeasureHT);
			}
			oos.flush();
			mainMeasureHT = null;
			SnapshotManager.resetSnapshotCtr();
			JTMLog.logger.debug("Successfully sent data to agent");
		}
		catch(IOException e) {
			JTMLog.logger.warn("Exception sending data back to agent.",e);
		}
	}

	/**
	 * Change the URLPattern discovery mode
	 * @param patternMode The mode of pattern discovery
	 */
	public static void setURLPatternDiscoveryMode(String patternMode) {
		PropsManager.urlPatternMode = patternMode;
		PropsManager.isAutoURLPatternDiscovery = true;
		if (patternMode.equalsIgnoreCase("Manual")) {
			PropsManager.isAutoURLPatternDiscovery = false;
		}
		
		// prevURLPatternMode must not be null here. Any change of mode purges all patterns and
		// their data, since names from one mode do not carry over to another.
		if(!PropsManager.prevURLPatternMode.equalsIgnoreCase(patternMode)) {
			JTMLog.logger.info(new StringBuilder().append("Switching URL pattern discovery ").append(PropsManager.prevURLPatternMode).append(" to ").append(patternMode).toString());
                        PropsManager.prevURLPatternMode = patternMode;
			Hashtable cloneTable = (Hashtable) PropsManager.patternTbl.clone();
			Enumeration patternEnum = cloneTable.keys();
			String pName;
			/* Purging the table */
			while(patternEnum.hasMoreElements()) {
				pName = (String)patternEnum.nextElement();
				removePatternData(pName);
			}
		}
	}

	/**
	 * Change the urlLevel for the discovered patterns
	 * @param urlLevel The url level
	 */
	public static void setNoOfURLSegments(String urlLevel) {
		try {
			int level = Integer.parseInt(urlLevel);
			// Zero, negative and unparsable levels all fall back to 2.
			if(level<=0){
				level=2;
			}
			PropsManager.URLLevel = level;
		}
		catch(NumberFormatException nfe) {
			PropsManager.URLLevel = 2;
		}
		// Since current patterns become purged
		// URLLEvel needs to be set before calling
		// removePatternData
		if (PropsManager.isAutoURLPatternDiscovery) {
			// Purging happens only in auto discovery mode, because manually configured names do
			// not depend on the level. URLLevel is set first so that rediscovered patterns use the
			// new depth.
			removePatternData(PropsManager.URLLevel);
		}		
	}
	
	/* Returns the current url level */
	public static int getURLlevel(){
		return PropsManager.URLLevel; 
	}
	
	/**
	 * Removes all the patterns and their data
	 * @param urlLevel The urlLevel
	 */
	private static void removePatternData(int urlLevel){
		// The urlLevel argument is not used. Every pattern is removed, iterating over a clone for
		// the same reason as in updatePatternData.
		Hashtable cloneTable =(Hashtable) PropsManager.patternTbl.clone();
		Enumeration patternEnum = cloneTable.keys();
		String pName;
		/* Purging the table */
		while(patternEnum.hasMoreElements()) {
			pName = (String)patternEnum.nextElement();
			removePatternData(pName);
		}
	}
	/**
	 * Clears all the data stored
	 */
	public static void clearStoredData() {
		UPDTblWC1.clear();
		UPDTblWC2.clear();
		UPMTblTC.clear();
		// New table instances replace the old ones, so any reference obtained earlier from
		// getUPDTblWC keeps pointing at the discarded, emptied table.
		UPDTblWC1 = new Hashtable<String, URLPatternData>();
		UPDTblWC2 = new Hashtable<String, URLPatternData>();
		UPMTblTC = new Hashtable<String, URLPatternMeasure>();
		PropsManager.patternTbl.clear();
	}
}
