/*
 * Holds the monitoring configuration as static fields plus one Properties table. initProps seeds
 * that table with defaults, loadPropsFromFile overlays jtmOther.props from EG_JTM_HOME, and
 * applyJTMProps pushes the values to UPDManager and to the local profiling limits. At run time,
 * handlePropChangesFromTest takes a positional list of values from the agent, checks each against
 * the stored text, and forwards only changed, parseable values. JTMProps is null until initProps
 * runs, and setPropFileNames must run before loadPropsFromFile so the path is set. All state is
 * static and no method synchronizes.
 */
package com.eg.jtm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class PropsManager {

	public static final String requestIDSep = " @ ";
	// fields
	public static int Max_Slow_URLs = 10;
	public static int Max_Error_URLs = 10;
	/**
	 * Starts at 0.0, while the default text that initProps stores under Method_Exec_CutOff is
	 * 0.0500.
	 */
	public static double Meth_Exec_CutOff = 0.0;

	public static String EG_JTM_HOME = "";
	public static int JTM_Port = -1;
	public static int prev_JTM_Port = -1;
	public static InetAddress DesigAgtInetAddr = null;
	public static boolean useDesigAgtOnly = false;
	public static boolean portChanged = false;
	public static boolean measPeriodChanged = false;
	public static boolean desigAgtChanged = false;
	/**
	 * This class only reads this flag, in handlePropChangesFromTest and applyJTMProps, to choose
	 * whether explicit URL patterns or the segment count are applied.
	 */
	public static boolean isAutoURLPatternDiscovery = true;

	/**
	 * Read in seconds by setMaxTracePeriod, which multiplies it by 1000, so its value at the
	 * moment of that call decides the result.
	 */
	public static double Slow_URL_Threshold;
	public static long egMeasPeriod;
	public static long RASwitchOverCutoff;
	/**
	 * Rebuilt by updateOtherJTMProps from the comma-separated Chars_TO_Exclude value; entries pass
	 * through a HashSet first, so duplicates are dropped and the order is not kept.
	 */
	public static Vector excludeCharsList = new Vector();
	
	public static Hashtable patternTbl = new Hashtable();
	public static Vector FilteredPatternsList = new Vector();

	public static final String subCompNames[] = { "ALL_URLS", "SLOW_URLS",
			"ERROR_URLS", "FILTER", "JSP", "HTTPSERVLET", "GENERICSERVLET",
			"JDBC", "SQL", "EXCEPTION", "STRUTS", "NATIVE", "RMI", "JAXM",
			"EMAIL", "EJB", "JNDI", "JXTA", "POJO", "HTTP", "WEBSERVICE" };

	/**
	 * Index i names the property whose value arrives at position i of the list given to
	 * handlePropChangesFromTest, so reordering this array changes which stored key each incoming
	 * value is compared against.
	 */
	public static final String propsOrder[] = { "URL_Pattern_Discovery_Mode", "URL_Patterns",
		"Max_URL_Segments", "Filtered_URL_Patterns", "Slow_URL_Threshold",
		"Method_Exec_CutOff", "Max_Slow_URLs_Per_Test_Period",
		"Max_Error_URLs_Per_Test_Period", "egMeasPeriod"
		};// order is important...

	/**
	 * Null until initProps runs; the compare helpers write accepted values back here, so each
	 * later comparison is against the latest accepted text.
	 */
	private static Properties JTMProps;

	/**
	 * When false, isStringPropUpdated reports every non-blank string as changed even if it equals
	 * the stored one; numeric properties are not affected.
	 */
	public static boolean TalkingToAgent = true;
	/**
	 * Changed only through setJTMEnabled and resetJTMEnabled, which also print a timestamped line
	 * to standard output.
	 */
	private static boolean JTM_Enabled = false;
	public static boolean showUrlInStdOut = false;
	public static boolean isCutOffSql = true;
	public static boolean jtmDebugEnabled = false;
	public static int URLLevel = 2;
	public static String urlPatternMode = "Auto";
	/**
	 * Overwritten from LazyTimePeriod by updateOtherJTMProps; a missing or empty key keeps the
	 * current value and unparseable text resets it to 180.
	 */
	public static int lazyTimeInseconds = 180;
	/**
	 * Set by applyJTMProps to the stored discovery mode before that mode is applied.
	 */
	public static String prevURLPatternMode = "Auto";
	
	// POJO and SQL Profiling properties
	
	// Set default value to max POJO trace method count
	private static int maxPOJOTraceMethods = 200;
	
	/**
	 * Only values above 100 read from MAX_POINTCUT_LIMIT replace this; a parse failure resets it
	 * to 1000.
	 */
	private static int otherPointcutMethodLimit = 1000;
	
	/**
	 * Assigned straight from RECURSION_TRACE_LIMIT with no range check and no log line, unlike the
	 * other limits.
	 */
	private static int recursionTraceLimit = 1000;

	//set default value to POJOTrack flag
	private static boolean pojoTrack = false;

	//set default max POJO trace time to 10 seconds(10000)
	private static long pojoTracePeriod = 10000;
	
	//set default max trace time to the POJO trace time
	private static long maxTracePeriod = pojoTracePeriod;

	// Maximum Limit for SQL Query trace count
	private static long maxSQLTraceCount = 3000;
	
	//default value for exception stack line 
	private static int maxExceptionLineCount = 10;
	
	// profiling property key
	public static final String MAX_POJO_CALL_TRACE_COUNT = "MAX_POJO_CALL_TRACE_COUNT";
	public static final String MAX_POJO_CALL_TRACE_TIME = "MAX_POJO_CALL_TRACE_TIME";
	public static final String MAX_SQL_QUERY_COUNT = "MAX_SQL_QUERY_COUNT";
	/**
	 * The default stored under this key by initProps is a single backslash character.
	 */
	public static String Chars_TO_Exclude = "Chars_TO_Exclude";

	// Exception property key
	private static final String IGNORE_EXCEPTIONS = "IGNORE_EXCEPTIONS";
	/**
	 * Values read under this key are kept only if they are -1 or at least 10; other numbers become
	 * 10.
	 */
	private static final String MAX_EXCEPTION_TRACE_LINE_COUNT  = "MAX_EXCEPTION_TRACE_LINE_COUNT";
	
	private static final String MAX_POINTCUT_LIMIT = "MAX_POINTCUT_LIMIT";
	private static final String RECURSION_TRACE_LIMIT = "RECURSION_TRACE_LIMIT";
	/**
	 * Holds trimmed, unique exception names; lookups use exact string equality.
	 */
	private static ArrayList ignoreExceptionList = new ArrayList();
	
	/**
	 * The three File fields and the three name fields are filled by setPropFileNames and stay null
	 * before that call.
	 */
	public static File connPropsFile;
	public static File logPropsFile;
	public static File otherPropsFile;
	public static String connPropsFileName;
	public static String logPropsFileName;
	public static String otherPropsFileName;

	/**
	 * The -1 sentinels that JTMUtils returns for values that do not parse. They are compared by
	 * reference below.
	 */
	private static final Double invalidDouble = JTMUtils.invalidDouble;
	private static final Long invalidLong = JTMUtils.invalidLong;
	private static final Integer invalidInteger = JTMUtils.invalidInteger;

	//default initialization
	static{
		// Loading the class prints the disabled banner and leaves JTM_Enabled false until
		// setJTMEnabled is called.
		PropsManager.resetJTMEnabled();
	}
	
	/**
	 * Replaces the whole table, so values loaded or received earlier are lost; call it before
	 * loadPropsFromFile so file values override these defaults. MAX_POJO_CALL_TRACE_TIME is in
	 * seconds (10 here becomes 10000 ms). IGNORE_EXCEPTIONS, CutOffSQL and LazyTimePeriod get no
	 * default, so they come only from the file.
	 */
	public static void initProps() {

		JTMProps = new Properties();

		JTMProps.put("Slow_URL_Threshold", "3.0");
		JTMProps.put("egMeasPeriod", "300");
		JTMProps.put("URL_Pattern_Discovery_Mode", "Auto");
		JTMProps.put("URL_Patterns", "None");
		JTMProps.put("Max_URL_Segments", "2");
		JTMProps.put("Filtered_URL_Patterns", "None");
		JTMProps.put("Method_Exec_CutOff", "0.0500");
		JTMProps.put("Max_Slow_URLs_Per_Test_Period", "10");
		JTMProps.put("Max_Error_URLs_Per_Test_Period", "10");
		
		// POJO / SQL Profiling properties
		JTMProps.put(MAX_POJO_CALL_TRACE_COUNT, "200");
		JTMProps.put(MAX_POJO_CALL_TRACE_TIME, "10");
		JTMProps.put(MAX_SQL_QUERY_COUNT, "3000");
		JTMProps.put(Chars_TO_Exclude, "\\");
		
		// Exception properties
		JTMProps.put(MAX_EXCEPTION_TRACE_LINE_COUNT, "10");
		JTMProps.put(MAX_POINTCUT_LIMIT, "1000");
		JTMProps.put(RECURSION_TRACE_LIMIT, "1000");
	}

	/**
	 * Properties.load adds or overwrites only the keys present in the file, so keys it omits keep
	 * their initProps defaults. A missing file or a read error is logged and the defaults stay in
	 * place.
	 */
	public static void loadPropsFromFile() {

		try (InputStream in = new BufferedInputStream(new FileInputStream(
					otherPropsFileName))) {
			JTMProps.load(in);

			JTMLog.logger.info("Using the following parameters from file "
					+ otherPropsFileName);

			JTMLog.logger.info(JTMProps.toString());
		} catch (FileNotFoundException fnfe) {
			JTMLog.logger.warn(" JTM props file not found.", fnfe);
		} catch (IOException ioe) {
			JTMLog.logger.warn(" IOException while trying to read from JTM"
					+ " props file ", ioe);
		}
	}

	/**
	 * CliList must hold at least nine String entries in propsOrder order, or get throws before the
	 * list is cleared. Each entry goes through the compare helper for its type. A null entry means
	 * no update, except at position 3. UPDManager is called only when the helper stored a new
	 * value. The caller's list is emptied at the end.
	 */
	public static void handlePropChangesFromTest(ArrayList CliList) {
		
		String currPropVal = "";
		
		JTMLog.logger.info("Received props from agent: " + CliList);
		
		// This local shadows the static urlPatternMode field, which this method does not change.
		String urlPatternMode = (String)CliList.get(0);
		
		// Handle the URL pattern discovery mode
		if (isStringPropUpdated(propsOrder[0], urlPatternMode)) {
			// The mode is handled before the patterns, and the check below reads
			// isAutoURLPatternDiscovery after this call.
			UPDManager.setURLPatternDiscoveryMode(urlPatternMode);
		}
		
		
		
		currPropVal = (String) CliList.get(1);
		
		// In auto mode the incoming patterns are replaced by None, so explicit patterns from the
		// agent are not stored or applied.
		if(isAutoURLPatternDiscovery)
		{
			currPropVal = "None";
		}		
		// The cleaned string is compared and stored, but UPDManager receives the raw value. For
		// "a:b,c", "a:b" is stored while "a:b,c" is passed on. If no entry survives cleanup, the
		// empty result is rejected as blank.
		if (isStringPropUpdated(propsOrder[1], cleanupPatternStr(currPropVal,
				true))) {
			UPDManager.updatePatternData(currPropVal);

		}
		
		// Mark whether a usable pattern was received
		if (currPropVal != null && currPropVal.trim().length() > 0) {
			if (currPropVal.equalsIgnoreCase("none")) {
				UPDManager.setValidPattern(false);
			} else {
				UPDManager.setValidPattern(true);
			}
		}
		
		
		String urlLevel = (String) CliList.get(2);
		// Compared as integers rather than text, so only a different parsed number counts as a
		// change.
		if (isIntegerPropUpdated(propsOrder[2], urlLevel)) {
			UPDManager.setNoOfURLSegments(urlLevel);

		}
		
		currPropVal = (String) CliList.get(3);
		// Cleanup turns a null entry into None, so unlike the other positions a missing value is
		// compared against the stored one instead of being skipped.
		if (isStringPropUpdated(propsOrder[3],
				cleanupFilteredPatternStr(currPropVal))) {
			UPDManager.updateFilteredPatternsTbl(currPropVal);

		}

		currPropVal = (String) CliList.get(4);
		// Compared numerically, so "3" and the stored "3.0" are equal and nothing is forwarded.
		if (isDoublePropUpdated(propsOrder[4], currPropVal)) {
			UPDManager.setSlowURLThreshold(currPropVal);

		}

		currPropVal = (String) CliList.get(5);
		if (isDoublePropUpdated(propsOrder[5], currPropVal)) {
			UPDManager.setMethExecCutOff(currPropVal);

		}

		currPropVal = (String) CliList.get(6);
		if (isIntegerPropUpdated(propsOrder[6], currPropVal)) {
			UPDManager.setMaxSlowURLs(currPropVal);

		}

		currPropVal = (String) CliList.get(7);
		if (isIntegerPropUpdated(propsOrder[7], currPropVal)) {
			UPDManager.setMaxErrorURLs(currPropVal);

		}

		currPropVal = (String) CliList.get(8);
		if (isLongPropUpdated(propsOrder[8], currPropVal)) {
			UPDManager.setEgMeasPeriod(currPropVal);

		}

		// Emptied only when every step above completed without throwing.
		CliList.clear();
	}

	/**
	 * Pushes every stored value to UPDManager, with the threshold, period and mode first.
	 * isAutoURLPatternDiscovery is read after the mode call: manual mode applies URL_Patterns but
	 * not Max_URL_Segments, and auto mode does the reverse. updateOtherJTMProps runs last.
	 */
	public static void applyJTMProps() {

		UPDManager.setSlowURLThreshold(JTMProps.getProperty("Slow_URL_Threshold"));
		UPDManager.setEgMeasPeriod(JTMProps.getProperty("egMeasPeriod"));
		prevURLPatternMode = JTMProps.getProperty("URL_Pattern_Discovery_Mode");
		UPDManager.setURLPatternDiscoveryMode(prevURLPatternMode);
		
		if (!isAutoURLPatternDiscovery) {
			UPDManager.updatePatternData(JTMProps.getProperty("URL_Patterns"));
		} else
		{
		  UPDManager.setNoOfURLSegments(JTMProps.getProperty("Max_URL_Segments"));
		}
		
		UPDManager.setMethExecCutOff(JTMProps.getProperty("Method_Exec_CutOff"));
		UPDManager.updateFilteredPatternsTbl(JTMProps.getProperty("Filtered_URL_Patterns"));
		UPDManager.setMaxSlowURLs(JTMProps.getProperty("Max_Slow_URLs_Per_Test_Period"));
		UPDManager.setMaxErrorURLs(JTMProps.getProperty("Max_Error_URLs_Per_Test_Period"));
		
		//apply other properties
		updateOtherJTMProps();
	}

	/**
	 * Reads the keys that only this class uses. Each numeric key follows one pattern: an absent or
	 * empty key keeps the current value, a parse failure restores a fallback, and otherwise the
	 * setter is called only when the value differs, which avoids a redundant log line.
	 */
	public static void updateOtherJTMProps() {

		String sqlCutOffString = JTMProps.getProperty("CutOffSQL");
		// Only the text false, in any case, disables the SQL cutoff; an absent key, an empty value
		// or any other text enables it.
		if (sqlCutOffString != null && sqlCutOffString.length() > 0
				&& sqlCutOffString.equalsIgnoreCase("false")) {
			isCutOffSql = false;
		} else {
			isCutOffSql = true;
		}

		String lazyTimePeriod = JTMProps.getProperty("LazyTimePeriod");
		if (lazyTimePeriod != null && lazyTimePeriod.length() > 0) {
			try {
				lazyTimeInseconds = Integer.parseInt(lazyTimePeriod);
			} catch (Exception e) {
				lazyTimeInseconds = 180;
			}
		}

		// get the value of Max POJO call trace count
		String pojoTraceCount = JTMProps.getProperty(MAX_POJO_CALL_TRACE_COUNT);
		if (pojoTraceCount != null && pojoTraceCount.length() > 0) {
			try {
				int pojoCallCount = Integer.parseInt(pojoTraceCount);
				// Negative counts are made positive, so "-50" becomes 50.
				pojoCallCount = Math.abs(pojoCallCount);
				int currentValue = getMaxPOJOTraceMethods();
				if (currentValue != pojoCallCount) {
					setMaxPOJOTraceMethods(pojoCallCount);
				}
			} catch (Exception e) {
				// The fallback passes the current field value, not 200, so a bad value leaves the
				// count unchanged and only logs it.
				setMaxPOJOTraceMethods(maxPOJOTraceMethods);
			}
		}

		// get the value of Max POJO call trace time [period]
		String pojoTraceMaxTime = JTMProps
				.getProperty(MAX_POJO_CALL_TRACE_TIME);
		if (pojoTraceMaxTime != null && pojoTraceMaxTime.length() > 0) {
			try {
				// in seconds
				int pojoCallTime = Integer.parseInt(pojoTraceMaxTime);
				pojoCallTime = Math.abs(pojoCallTime);
				// Compared in milliseconds: "15" gives 15000, which differs from 10000, so
				// setPOJOTracePeriod(15) runs and also recomputes maxTracePeriod. When the values
				// match, maxTracePeriod is not recomputed here.
				long modifiedValue = pojoCallTime * 1000L;
				long currentValue = getPOJOTracePeriod();
				if (currentValue != modifiedValue) {
					setPOJOTracePeriod(pojoCallTime);
				}
			} catch (Exception e) {
				// Unparseable text resets the period to 10 seconds.
				setPOJOTracePeriod(10);

			}
		}

		// get the value of Max SQL trace count
		String sqlTraceCount = JTMProps.getProperty(MAX_SQL_QUERY_COUNT);
		if (sqlTraceCount != null && sqlTraceCount.length() > 0) {
			try {
				long sqlCallCount = Long.parseLong(sqlTraceCount);
				sqlCallCount = Math.abs(sqlCallCount);
				long currentValue = getMaxSQLTraceCount();
				if (currentValue != sqlCallCount) {
					setMaxSQLTraceCount(sqlCallCount);
				}
			} catch (Exception e) {
				setMaxSQLTraceCount(3000);
			}
		}
		
		// get the list of characters to exclude while checking the url patterns 
		String charToExclude = JTMProps.getProperty(Chars_TO_Exclude);
		HashSet tempCharExcludeList = new HashSet();
	
		if (charToExclude != null && charToExclude.length() > 0 )
		{
			// Entries are not trimmed, and an interior empty entry survives as "": "a,,b" yields
			// "a", "" and "b".
			String patterns[] = charToExclude.split(",");
			
			// The guard matters for input made only of commas: "," splits to an empty array, so
			// nothing is added or logged.
			if(patterns.length != 0){
				for (String pattern : patterns) {
				
					tempCharExcludeList.add(pattern);
				}

				JTMLog.logger.info("Exclude the URLs that contanis the "
						+ "chars from the list " + tempCharExcludeList);
			}
		}
		
		// clear the old and add the new values
		excludeCharsList.clear();
		excludeCharsList.addAll(tempCharExcludeList);
		tempCharExcludeList = null;
		
		// get the list of exceptions to ignore
		String ignoreExceptions = JTMProps.getProperty(IGNORE_EXCEPTIONS);
		if (ignoreExceptions != null && ignoreExceptions.length() > 0)
		{
			String [] exceptions = ignoreExceptions.split(",");
			ArrayList temporaryIgnoreExceptionList = new ArrayList();
			
			// Names are trimmed and duplicates dropped while order is kept: "a.X, a.X,b.Y" gives
			// a.X and b.Y.
			for(String exception:exceptions){
				if(!temporaryIgnoreExceptionList.contains(exception.trim())){
					temporaryIgnoreExceptionList.add(exception.trim());
				}
			}
			
			// replace the existing list with the new one
			ignoreExceptionList.clear();
			ignoreExceptionList.addAll(temporaryIgnoreExceptionList);
			
			temporaryIgnoreExceptionList = null;
		}else{
			// Removing the key or leaving it empty clears all ignored exceptions on the next call.
			ignoreExceptionList.clear();
		}
		
		String maxExceptionLines = JTMProps.getProperty(MAX_EXCEPTION_TRACE_LINE_COUNT);
		if(maxExceptionLines != null && maxExceptionLines.length() > 0)
		{
			try{
				int maxStackLineCount = Integer.parseInt(maxExceptionLines);
				int currentValue = getMaxExceptionLineCount();
				if(currentValue != maxStackLineCount)
				{
					// The raw value is compared first and then clamped: 5 becomes 10, 25 is kept
					// and -1 is kept. With the current value at 10, a stored 5 still triggers a
					// call that sets 10 again.
					if(maxStackLineCount == -1 || maxStackLineCount >= 10){
						setMaxExceptionLineCount(maxStackLineCount);
					}else{
						setMaxExceptionLineCount(10);
					}
				}
			}catch(Exception e)
			{
				setMaxExceptionLineCount(10);
				JTMLog.logger.warn("[PropsManager - updateOtherProps ] parsing Exception : " + e);
			}
		}
		
		//pick the maximum point-cut limit
		String maxPointcutlimit = JTMProps.getProperty(MAX_POINTCUT_LIMIT);
		if(maxPointcutlimit != null && maxPointcutlimit.length() > 0){
			try{
				int maxPCLimit = Integer.parseInt(maxPointcutlimit);
				int currentvalue = getOtherPointcutMethodLimit();
				// The limit must exceed 100: 100 is rejected and the current value is logged,
				// while 101 is accepted.
				if(maxPCLimit > 100){
					if(currentvalue != maxPCLimit){
						setOtherPointcutMethodLimit(maxPCLimit);
					}
				}else{
					JTMLog.logger.info("MAX_POINTCUT_LIMIT is too low, setting the current value :" + currentvalue);
				}
			}catch(Exception e)
			{
				setOtherPointcutMethodLimit(1000);
				JTMLog.logger.warn("Invalid  MAX_POINTCUT_LIMIT value : " + maxPointcutlimit+"  "+e);
			}
		}
		
		//get the maximum recursion limit 
		String maxRecursionTracelimit = JTMProps.getProperty(RECURSION_TRACE_LIMIT);
		if(maxRecursionTracelimit != null && maxRecursionTracelimit.length()> 0){
			try{
				int maxRecursionLimit = Integer.parseInt(maxRecursionTracelimit);
				int currentvalue = getRecursionTraceLimit();
				if(currentvalue != maxRecursionLimit ){
					// Any parsed integer is taken, including zero or negative numbers.
					recursionTraceLimit = maxRecursionLimit;
				}
			}catch(Exception e)
			{
				recursionTraceLimit  = 1000;
			}
		}
	}

	/**
	 * Builds the three paths from EG_JTM_HOME, so set that field first. With EG_JTM_HOME still "",
	 * the other file resolves to "/jtmOther.props" where the separator is '/'.
	 */
	public static void setPropFileNames() {

		connPropsFileName = EG_JTM_HOME + File.separatorChar
				+ "jtmConn.props";

		connPropsFile = new File(connPropsFileName);		
		
		logPropsFileName = EG_JTM_HOME + File.separatorChar
				+ "jtmLogging.props";

		logPropsFile = new File(logPropsFileName);
		
		otherPropsFileName = EG_JTM_HOME + File.separatorChar
				+ "jtmOther.props";

		otherPropsFile = new File(otherPropsFileName);
	}	


	/**
	 * Returns true only for an existing regular file with nonzero length; null or a directory
	 * gives false.
	 */
	public static boolean isPropsFileValid(File propsFile) {
		boolean retBool = false;

		if (propsFile != null) {
			retBool = propsFile.exists() && propsFile.isFile()
					&& propsFile.length() != 0;
		}

		return retBool;
	}

	/**
	 * Stores the value as a side effect whenever it returns true. The comparison is exact and
	 * case-sensitive, so "Auto" against a stored "auto" counts as a change. Blank values are
	 * refused and logged.
	 */
	private static boolean isStringPropUpdated(String propName, String currValStr) {

		// No parameter was received from manager - don't update anything.
		if (currValStr == null)
			return false;

		// StringProps cannot be set to empty strings. Ignore value from manager
		// and move on.
		if (currValStr.length() == 0) {
			JTMLog.logger.warn("Cannot update property " + propName
					+ " with blank value.");
			return false; // No update
		}

		String prevValStr = JTMProps.getProperty(propName);

		if (currValStr.equals(prevValStr) && TalkingToAgent)
			return false; // No update
		else {
			JTMProps.setProperty(propName, currValStr);
			JTMLog.logger.info("Updated param " + propName + " with "
					+ currValStr);
			return true; // Prop was updated
		}

	}

	/**
	 * Stores the raw text when it returns true, so the form kept is the one received. A stored
	 * "0.0500" and an incoming "0.05" parse equal, so false is returned and "0.0500" stays.
	 * Unparseable input is detected by identity with the invalidDouble sentinel.
	 */
	private static boolean isDoublePropUpdated(String propName, String currValStr) {

		// No parameter was received from manager - don't update anything.
		if (currValStr == null)
			return false;

		Double currVal, prevVal;

		currVal = JTMUtils.String2Double(currValStr);

		String prevValStr = JTMProps.getProperty(propName);
		prevVal = JTMUtils.String2Double(prevValStr);

		if (currVal != invalidDouble) // we got a valid value
		{
			if (!currVal.equals(prevVal)) {
				JTMProps.setProperty(propName, currValStr);

				JTMLog.logger.info("Updated prop " + propName + " with "
						+ currValStr);
				return true; // prop was updated
			} else
				return false; // No update
		} else // invalid value - keep the old one.
		{
			JTMLog.logger.warn("Value from manager for prop " + propName + "("
					+ currValStr + ") was invalid. " + "Using previous value ("
					+ prevValStr + ")");

			return false; // No update
		}
	}

	/**
	 * Same contract as isDoublePropUpdated, using Long values and the invalidLong sentinel.
	 */
	private static boolean isLongPropUpdated(String propName, String currValStr) {
		// No parameter was received from manager - don't update anything.
		if (currValStr == null)
			return false;

		Long currVal, prevVal;

		String prevValStr = JTMProps.getProperty(propName);
		prevVal = JTMUtils.String2Long(prevValStr);
		currVal = JTMUtils.String2Long(currValStr);

		if (currVal != invalidLong) // we got a valid value
		{
			if (!currVal.equals(prevVal)) {
				JTMProps.setProperty(propName, currValStr);

				JTMLog.logger.info("Updated prop " + propName + " with "
						+ currValStr);
				return true; // prop was updated
			} else
				return false; // No update
		} else // invalid value - keep the old one.
		{
			JTMLog.logger.warn("Value from manager for prop " + propName + "("
					+ currValStr + ") was invalid. " + "Using previous value ("
					+ prevValStr + ")");

			return false; // No update
		}

	}

	/**
	 * Same contract again, using Integer values and the invalidInteger sentinel.
	 */
	private static boolean isIntegerPropUpdated(String propName,
			String currValStr) {
		// No parameter was received from manager - don't update anything.
		if (currValStr == null)
			return false;

		Integer currVal, prevVal;

		String prevValStr = JTMProps.getProperty(propName);
		prevVal = JTMUtils.String2Integer(prevValStr);
		currVal = JTMUtils.String2Integer(currValStr);

		if (currVal != invalidInteger) // we got a valid value
		{
			if (!currVal.equals(prevVal)) {
				JTMProps.setProperty(propName, currValStr);

				JTMLog.logger.info("Updated prop " + propName + " with "
						+ currValStr);
				return true; // prop was updated
			} else
				return false; // No update
		} else // invalid value - keep the old one.
		{
			JTMLog.logger.warn("Value from manager for prop " + propName + "("
					+ currValStr + ") was invalid. " + "Using previous value ("
					+ prevValStr + ")");

			return false; // No update
		}
	}

	/**
	 * Null becomes "None", and "None" in any case is returned as given, untrimmed. Otherwise blank
	 * and repeated entries are dropped in order without trimming the kept ones: "a,,b,a" gives
	 * "a,b", while "a, a" keeps both because " a" differs from "a". Input with only blank entries
	 * returns "".
	 */
	private static String cleanupFilteredPatternStr(String patternsString) {

		if (patternsString == null)
			return "None";

		if (patternsString.trim().equalsIgnoreCase("None"))
			return patternsString;

		String[] patterns = patternsString.split(","); // should accept None
														// also..
		StringBuffer cleanedPatternsSB = new StringBuffer();
		ArrayList tmpList = new ArrayList();

		for (int i = 0; i < patterns.length; i++) {
			String tempPatternString = patterns[i];

			if (tempPatternString != null
					&& tempPatternString.trim().length() > 0) {
				if (!tmpList.contains(tempPatternString)) {
					tmpList.add(tempPatternString);

					if (cleanedPatternsSB.length() == 0)
						cleanedPatternsSB.append(tempPatternString);
					else
						cleanedPatternsSB.append(",").append(tempPatternString);

				}

			}
		}

		tmpList.clear();

		return cleanedPatternsSB.toString();
	}

	/**
	 * Keeps, in order, only the entries ValidateSyntax accepts; duplicates are not removed. For
	 * example "/app:App,/x,/a:b:c" gives "/app:App". Null returns null, and "None" passes only
	 * when acceptNone is true.
	 */
	private static String cleanupPatternStr(String patternsString,
			boolean acceptNone) {
		if (patternsString == null)
			return null;

		if (acceptNone && patternsString.trim().equalsIgnoreCase("None"))
			return patternsString;

		String[] patterns = patternsString.split(","); // should accept None
														// also..
		StringBuffer cleanedPatternsSB = new StringBuffer();

		if (patterns.length != 0) {
			for (int i = 0; i < patterns.length; i++) {
				if (ValidateSyntax(patterns[i])) {
					if (cleanedPatternsSB.length() == 0) {
						cleanedPatternsSB.append(patterns[i]);
					} else {
						cleanedPatternsSB.append(",").append(patterns[i]);
					}
				}

			}
		}

		return cleanedPatternsSB.toString();
	}

	/**
	 * True only when the string holds exactly one ':', wherever it sits: "a:", ":b" and ":" all
	 * pass, "ab" and "a:b:c" fail.
	 */
	private static boolean ValidateSyntax(String patternStr) {

		char delim = ':';

		int idx = patternStr.indexOf(delim);

		// valid only when the pattern contains exactly one delimiter
		if (idx != -1) {
			if (patternStr.substring(idx + 1).indexOf(delim) == -1) {
				return true;
			} else
				return false;
		} else
			return false;

	}

	public static void setJTMEnabled() {
		System.out.println(new Date() + " *** JTM is ENABLED ***");

		JTM_Enabled = true;
	}

	public static void resetJTMEnabled() {
		System.out.println(new Date() + " *** JTM is DISABLED ***");

		JTM_Enabled = false;
	}
	
	public static boolean getJTMEnabled() {
		return JTM_Enabled;
	}
	
	public static int getMaxPOJOTraceMethods() {
		return maxPOJOTraceMethods;
	}

	/**
	 * Logs on every call; updateOtherJTMProps compares before calling to avoid repeated log lines.
	 */
	public static void setMaxPOJOTraceMethods(int maxMethods) {
		maxPOJOTraceMethods = maxMethods;
		JTMLog.logger.info("Max POJO Trace count is changed to "
				+ getMaxPOJOTraceMethods());
	}

	public static boolean isPojoTrack() {
		return pojoTrack;
	}

	public static void setPojoTrack(boolean flag) {
		pojoTrack = flag;
		
		if (pojoTrack) {
			JTMLog.logger.info("POJO calls profiling is enabled ");
		} else {
			JTMLog.logger.info("POJO calls profiling is disabled");
		}
	}

	/**
	 * The long multiplication turns 10 seconds into 10000 ms without int overflow for large
	 * inputs, and maxTracePeriod is then recomputed from the new value.
	 */
	public static void setPOJOTracePeriod(int timeInSec) {
		
		pojoTracePeriod = timeInSec * 1000L;

		JTMLog.logger.info("Max. POJO call Trace Period is changed to "
						+ timeInSec + "  seconds");
		
		setMaxTracePeriod();

	}

	public static long getPOJOTracePeriod() {
		return pojoTracePeriod;
	}

	/**
	 * POJO period in ms plus the threshold in seconds times 1000, with fractional milliseconds
	 * truncated. A 10000 ms period with threshold 3.0 gives 13000; with threshold 2.5 it gives
	 * 12500.
	 */
	public static void setMaxTracePeriod() {

		// Call this again whenever Slow_URL_Threshold or the POJO period changes.
		maxTracePeriod = getPOJOTracePeriod() + (long) (Slow_URL_Threshold * 1000);
		JTMLog.logger.info("Max.Trace Period is changed to "
				+ getMaxTracePeriod() + "  milliseconds");
	}

	public static long getMaxTracePeriod() {
		return maxTracePeriod;
	}

	public static long getMaxSQLTraceCount() {
		return maxSQLTraceCount;
	}

	public static void setMaxSQLTraceCount(long sqlCount) {

		maxSQLTraceCount = sqlCount;
		JTMLog.logger.info("Max.SQL Trace count is changed to "
				+ getMaxSQLTraceCount());
	}
	
	/**
	 * Returns the maximum number of exception stack trace lines.
	 * @return the configured line count
	 */
	public static int getMaxExceptionLineCount(){
		
		return maxExceptionLineCount;
	}
	
	/**
	 * Private; only updateOtherJTMProps changes the line count.
	 */
	private static void setMaxExceptionLineCount(int exceptionLineCount){
		
		maxExceptionLineCount = exceptionLineCount;
		JTMLog.logger.info("Max Exception trace Line count is changed to : " + exceptionLineCount);
	}
	
	/**
	 * Checks whether the given exception name is in the ignore list.
	 * @param fullyQualifiedExceptionNames
	 * @return true if the exception is to be ignored
	 */
	public static boolean isExceptionMatchedIgnoreExceptionList(String fullyQualifiedExceptionNames){
		
		// Uses exact, case-sensitive equality against the trimmed names, so the name must match an
		// entry character for character; null returns false.
		return ignoreExceptionList.contains(fullyQualifiedExceptionNames);
	}
	
	public static int getOtherPointcutMethodLimit() {
		
		return otherPointcutMethodLimit;
	}
	/**
	 * Private; values come only from MAX_POINTCUT_LIMIT, through updateOtherJTMProps.
	 */
	private static void setOtherPointcutMethodLimit(int otherPointcutLimit){
		otherPointcutMethodLimit = otherPointcutLimit;
		
		JTMLog.logger.info("Other point-cut limit is changed to : "+ otherPointcutMethodLimit);
	}
	
	public static int getRecursionTraceLimit() {
		
		return recursionTraceLimit;
	}
	
}
