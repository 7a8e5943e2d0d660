/*
 * Accumulates per-subcomponent timing totals for one URL pattern and keeps capped lists of slow
 * and error request trees. Each root MethodInfo counts its own time under ALL_URLS and each
 * child's exclusive time under the child's type. The totals live in parallel sumOf/numOf arrays
 * indexed by position in PropsManager.subCompNames. addURLInfo also files slow or error roots into
 * lists ordered by descending time.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//
// A class for storage and manipulation of processed data for an URL pattern
//
public class URLPatternData {
	
	String pName;
	String pStr;
	boolean modified = false;
	double[] sumOf;
	double[] numOf;
	
	private ArrayList SlowURLsList = new ArrayList();
	private ArrayList ErrorURLsList = new ArrayList();
	
	final static double defaultValue = 0.0d;
	final static double defaultMinusFive = -5.0d;
	
	/**
	 * Maps a type name to its array index through indexOf.
	 */
	private static List subcomList = Arrays.asList(PropsManager.subCompNames);
	
	URLPatternData(String pName) {
		this.pName = pName;
		int length = PropsManager.subCompNames.length;
		sumOf = new double[length];
		numOf = new double[length];
		resetHashtables();
	}
	
	public ArrayList getSlowURLsList() {
		return SlowURLsList;
	}
	
	public ArrayList getErrorURLsList() {
		return ErrorURLsList;
	}
	
	public void cleanSlowURLsList() {
		SlowURLsList = null;
	}
	
	public void cleanErrorURLsList() {
		ErrorURLsList = null;
	}
	
	/**
	 * Marks slots 11 to 13 and 15 to 17 with -5.0 in both arrays; the other slots keep Java's
	 * default of 0.0.
	 */
	private void resetHashtables() {
		for(int k=11;k<=13;k++) {
			sumOf[k] = defaultMinusFive;
			numOf[k] = defaultMinusFive;
		}
		for(int k=15;k<=17;k++) {
			sumOf[k] = defaultMinusFive;
			numOf[k] = defaultMinusFive;
		}
	}
	
	/**
	 * Negative times and names missing from subcomList are ignored; the add is synchronized on
	 * this so concurrent callers don't lose increments.
	 */
	private void updateHashtables(String subCompType, double time) {
		if(time >= 0) {
			int subCompIndex = subcomList.indexOf(subCompType);
			if( subCompIndex > -1) {
				try {
					synchronized(this) {
						sumOf[subCompIndex] = sumOf[subCompIndex] + time;
						numOf[subCompIndex] = numOf[subCompIndex] + 1;
					}
				} catch(Exception e) {
					JTMLog.logger.warn("Exception occured in the updateHashtables " + subCompType + "  " + time + " " + subCompIndex,e);
				}
			}
		}
	}
	
	/**
	 * Reads only the root's order map, one level deep; a null or empty map adds nothing.
	 */
	private void parseMinfoAndCalc(MethodInfo Minfo) {
		
		HashMap orderMap = Minfo.getOrderMap();
		if (orderMap != null && orderMap.size() > 0) {
			Set orderKeys = orderMap.keySet();
			Iterator itr = orderKeys.iterator();
			while (itr.hasNext()) {
				Object keyObj = itr.next();
				MethodInfo tmpInfo;
				tmpInfo = (MethodInfo) orderMap.get(keyObj);
				String subCompType = tmpInfo.getType();
				double exclTime = tmpInfo.getExclusiveTime();
				updateHashtables(subCompType, exclTime);
			}
		}
	}
	
	// Inserts the URL so the list stays sorted by descending execution time, then trims it to MaxURLs.
	void SortedAddToURLList(List URLsList,MethodInfo MI2Add,String URLSubcompName,int MaxURLs) {
		MethodInfo thisMinfo;
		double MI2Add_ExecTime = MI2Add.getExecutionTime();
		int i;
		// Example: with stored times 9, 5, 3 and a new time of 5, the loop stops at index 2, so
		// equal times keep arrival order.
		for(i=0;i<URLsList.size();i++) {
			thisMinfo = (MethodInfo)URLsList.get(i);
			if(thisMinfo.getExecutionTime() < MI2Add_ExecTime)
				break;
		}
		
		URLsList.add(i,MI2Add);
		updateHashtables(URLSubcompName,MI2Add_ExecTime);
		
		// Only the last entry is dropped, so the cap holds when each call adds one URL.
		if(URLsList.size()>MaxURLs) {
			URLsList.remove(URLsList.size()-1);
		}
	}
	
	/**
	 * A root that is both slow and error goes into both lists; true means it was stored, which
	 * needs a non-negative execution time.
	 */
	private boolean storeURLIfNeeded(MethodInfo MI2Add) {
		if(MI2Add.isSlowURL() || MI2Add.isErrorURL()) {
			if(MI2Add.getExecutionTime() >= 0) {
				if(MI2Add.isSlowURL()) {
					SortedAddToURLList(SlowURLsList,MI2Add,"SLOW_URLS",UPDManager.getMaxSlowURLs());
					JTMLog.logger.info("Added the following SLOW URL to slow urls list for pattern "+pName);
					JTMLog.logger.debug(MI2Add.printTree());
				}
				if(MI2Add.isErrorURL()) {
					SortedAddToURLList(ErrorURLsList,MI2Add,"ERROR_URLS",UPDManager.getMaxErrorURLs());
					JTMLog.logger.info("Added the following ERROR URL to error urls list for pattern "+pName);
					JTMLog.logger.debug(MI2Add.printTree());
				}
				return true;
			}
		}
		return false;
	}
	
	public void updateAllUrlCount(MethodInfo rootMI) {
		if(rootMI.getExecutionTime() >= 0)
			modified = true;
		updateHashtables("ALL_URLS", rootMI.getExecutionTime());
		
		parseMinfoAndCalc(rootMI);
	}
	
	/**
	 * Counts like updateAllUrlCount, then stores slow or error roots; the tree is logged here only
	 * when it was not stored, since storing logs it already.
	 */
	public void addURLInfo(MethodInfo rootMI) {
		
		if(rootMI.getExecutionTime() >= 0)
			modified = true;
		updateHashtables("ALL_URLS", rootMI.getExecutionTime());
		
		parseMinfoAndCalc(rootMI);
		
		boolean isStored = storeURLIfNeeded(rootMI);
		
		if(isStored == false) {
			JTMLog.logger.info("Added data from the following URL tree into data for pattern " + pName);
			JTMLog.logger.debug(rootMI.printTree());
		}
	}
}
