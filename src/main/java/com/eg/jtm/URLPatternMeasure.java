/*
 * Turns URLPatternData snapshots into a printable table for one pattern and merges successive
 * snapshots until the table is taken. update writes "patternData", a flat list holding a count and
 * an average per subcomponent. It then converts the data's slow and error MethodInfo roots into
 * measure lists under "SlowURLLists" and "ErrorURLLists". getMeasureTbl hands out a copy and
 * clears the internal table, so the next update starts a fresh period, and the modified flag
 * records whether update has run since the last take.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

//
//A class for translation of processed data into a printable form.
//
public class URLPatternMeasure {
	boolean modified = false;
	private String pName;
	private Hashtable pMeasureHT;
	/**
	 * Filler written as both count and average for the slots that update skips.
	 */
	private final static Double minusFive = new Double(-5.0);
	
	URLPatternMeasure(String patternName) {
		pName = patternName;
	}
	
	/**
	 * Hashtable.clone is shallow, so removing keys from pMeasureHT afterwards leaves the returned
	 * copy intact while the lists themselves are shared; returns null, and still clears modified,
	 * when nothing was recorded.
	 */
	public Hashtable getMeasureTbl() {
		if(pMeasureHT == null) {
			modified = false;
			return null;
		}
		Hashtable cloneTable;
		cloneTable = (Hashtable)pMeasureHT.clone();
		modified = false;
		pMeasureHT.remove("patternData");
		pMeasureHT.remove("SlowURLLists");
		pMeasureHT.remove("ErrorURLLists");
		pMeasureHT = null;
		return cloneTable;
	}
	
	public String getPName() {
		return pName;
	}
	
	// current URLPatternData objects' contents are added with the measures we have.
	public void update(URLPatternData UPD) {
		
		modified = true;
		if(pMeasureHT == null) {
			pMeasureHT = new Hashtable();
		}
		int length = PropsManager.subCompNames.length;
		
		// When a table remains from an earlier update, each slot's stored average is turned back
		// into a sum so the two periods merge by weight. Example: a stored count of 2 with average
		// 4 (sum 8), plus a current count of 3 with sum 7, gives count 5 and average 3.
		if(pMeasureHT.containsKey("patternData")) {
			ArrayList existingData =  (ArrayList)pMeasureHT.get("patternData");
			ArrayList syncDataList = new ArrayList(length);
			for(int j=0;j<length;j++) {
				// Slots 11 to 13 and 15 to 17 are skipped and get -5.0 for both values, matching
				// the slots URLPatternData marks.
				if(!(((j>10)&&(j<14))||((j>14)&&(j<18)))) {
					double currentNumOf = UPD.numOf[j];
					double currentSumOf = UPD.sumOf[j];
					double newAvgOf = 0.0d;
					
					double existingNumOf,existingSumOf,existingAvgOf;
					
					double newNumOf = currentNumOf;
					
					// If reading the stored pair fails, the slot falls back to the current count
					// with an average of 0.0.
					try {
						existingNumOf = ((Double) existingData.get(2*j)).doubleValue();
						existingAvgOf = ((Double) existingData.get(2*j+1)).doubleValue();
						existingSumOf = existingNumOf * existingAvgOf;
						
						newNumOf = currentNumOf + existingNumOf;
						double newSumOf = currentSumOf + existingSumOf;
						
						if(newNumOf > 0) {
							newAvgOf = newSumOf/newNumOf;
						}
					} catch(Exception e) {
						JTMLog.logger.warn("[URLPatternMeasure] - update method throws ", e);
					}
					syncDataList.add(new Double(newNumOf));
					syncDataList.add(new Double(newAvgOf));
				} else {
					syncDataList.add(minusFive); syncDataList.add(minusFive);
				}
			}
			pMeasureHT.put("patternData", syncDataList);
		} else {
			ArrayList syncDataList = new ArrayList(length);
			for(int j=0;j<length;j++) {
				if(!(((j>10)&&(j<14))||((j>14)&&(j<18)))) {
					double numOf = UPD.numOf[j];
					double sumOf = UPD.sumOf[j];
					double avgOf = 0.0d;
					// A zero count leaves the average at 0.0 rather than dividing by zero.
					if(numOf > 0) {
						avgOf = sumOf/numOf;						
					}
					syncDataList.add(new Double(numOf));
					syncDataList.add(new Double(avgOf));
				} else {
					syncDataList.add(minusFive); syncDataList.add(minusFive);
				}
			}
			pMeasureHT.put("patternData", syncDataList);
		}
		
		// Slow lists run before error lists because the slow pass keeps the tree of any root that
		// is also an error URL, so the error pass can still read it.
		calculateSlowURLDetails(UPD);
		calculateErrorURLDetails(UPD);
		
	}// method ends
	
	// add Slow URLs to Hashtable
	
	private void calculateSlowURLDetails(URLPatternData UPD) {
		
		ArrayList slowDataList = null;
		boolean existingData = false;
		
		if(pMeasureHT.containsKey("SlowURLLists")) {
			slowDataList =  (ArrayList)pMeasureHT.get("SlowURLLists");
			existingData = true;
		}
		if(slowDataList == null) {
			slowDataList = new ArrayList();
		}
		
		ArrayList slowUrlList = null;
		int initialSize = 0;
		
		if(UPD.getSlowURLsList() != null) {
			// Works on a copy of the data's list; each root is reduced to a copied measure list
			// from getURLMeasureList(true), and the first exception stops the loop while keeping
			// entries already added.
			slowUrlList = (ArrayList) UPD.getSlowURLsList().clone();
			initialSize = slowUrlList.size();
			
			for(int k=0;k<initialSize;k++) {
				try {
					MethodInfo rootMI = (MethodInfo)slowUrlList.get(k);
					List urlMeasureList  = rootMI.getURLMeasureList(true);
					if(urlMeasureList != null) {
						slowDataList.add(new ArrayList(urlMeasureList));
					}
					if(!rootMI.isErrorURL()) {
						rootMI.clearURLTree();
					}					
				} catch(Exception e) {
					JTMLog.logger.error("Exception while iterating slowUrlList "+e);
					break;
				}
			}
			// Only when merging with an earlier table is the combined list sorted with
			// JTMUrlComparator and cut to UPDManager.getMaxSlowURLs() from the end; a first pass
			// keeps the data's order and size.
			if(existingData) {
				Collections.sort(slowDataList, new JTMUrlComparator());
				int nowSize = slowDataList.size();
				int maxSlow = UPDManager.getMaxSlowURLs();
				if(nowSize > maxSlow) {
					for(int i=nowSize-1;i>=maxSlow;i--) {
						slowDataList.remove(i);
					}
				}
			}
			pMeasureHT.put("SlowURLLists", slowDataList);
		}
		slowUrlList = null;
		// The data's slow list is dropped even when it was already null.
		UPD.cleanSlowURLsList();
	}
	
	private void calculateErrorURLDetails(URLPatternData UPD) {
		ArrayList errorDataList = null;
		boolean existingData = false;
		
		if(pMeasureHT.containsKey("ErrorURLLists")) {
			errorDataList =  (ArrayList)pMeasureHT.get("ErrorURLLists");
			existingData = true;
		}
		
		if(errorDataList == null) {
			errorDataList = new ArrayList();
		}
		
		ArrayList errorUrlList = null;
		int initialSize = 0;
		
		if(UPD.getErrorURLsList() != null) {
			errorUrlList = (ArrayList) UPD.getErrorURLsList().clone();
			initialSize = errorUrlList.size();
			
			for(int k=0;k<initialSize;k++) {
				try {
					MethodInfo rootMI = (MethodInfo)errorUrlList.get(k);
					List urlMeasureList  = rootMI.getURLMeasureList(true);
					if(urlMeasureList != null) {
						errorDataList.add(new ArrayList(urlMeasureList));
					}					
					// Error roots are always cleared here, since no later pass in update reads
					// them.
					rootMI.clearURLTree();					
				} catch(Exception e) {
					JTMLog.logger.error("Exception while iterating slowUrlList "+e);
					break;
				}
			}
			
			// Same merge rule as the slow lists, capped by UPDManager.getMaxErrorURLs().
			if(existingData) {
				Collections.sort(errorDataList, new JTMUrlComparator());
				int nowSize = errorDataList.size();
				int maxError = UPDManager.getMaxErrorURLs();
				if(nowSize > maxError) {
					for(int i=nowSize-1;i>=maxError;i--) {
						errorDataList.remove(i);
					}
				}
			}
			
			pMeasureHT.put("ErrorURLLists", errorDataList);
		}
		errorUrlList = null;
		UPD.cleanErrorURLsList();
	}
	
	/**
	 * Prints the pattern and flag, then, when a table exists, its measures and each slow and error
	 * entry; a list section appears only when its key is present.
	 */
	public String toString() {
		StringBuilder outSB = new StringBuilder();
		outSB.append("URLPatternMeasure for pattern "+pName+"\n");
		outSB.append("'modified' flag is  "+modified+"\n");
		
		if(pMeasureHT == null)
			return outSB.toString();
		
		ArrayList pMeasuresList = (ArrayList) pMeasureHT.get("patternData");
		if(pMeasuresList != null) {
			outSB.append(pMeasuresList.toString()+"\n");
		} else {
			outSB.append("No measures\n");
		}
		
		ArrayList SlowURLLists = (ArrayList) pMeasureHT.get("SlowURLLists");
		
		if(SlowURLLists != null) {
			if(SlowURLLists.size()>0) {
				outSB.append("Slow URL List: \n");
				for(int i=0;i<SlowURLLists.size();i++) {
					ArrayList SlowURLList = (ArrayList)SlowURLLists.get(i);
					outSB.append("Slow URL "+ i + " : "+SlowURLList.toString());
				}
			} else {
				outSB.append("No Slow URLs for this pattern.\n");
			}
		}
		
		ArrayList ErrorURLLists = (ArrayList) pMeasureHT.get("ErrorURLLists");
		
		if(ErrorURLLists != null) {
			if(ErrorURLLists.size()>0) {
				outSB.append("Error URL List: \n");
				for(int i=0;i<ErrorURLLists.size();i++) {
					ArrayList ErrorURLList = (ArrayList)ErrorURLLists.get(i);
					outSB.append("Error URL "+ i + " : "+ErrorURLList.toString());
				}
			} else {
				outSB.append("No Error URLs for this pattern.\n");
			}
		}
		
		outSB.append(JTMUtils.sepStarLine);
		return outSB.toString();
	}
	
}
