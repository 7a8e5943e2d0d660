/*
 * Represents one traced method call as a node in a per-request call tree, with its timing, status,
 * type and properties. The start-component constructor creates the root, which alone gets a URL
 * measure list. setStartTime and setEndTime drive the status, and from it the execution and
 * exclusive times in seconds, both cached once final. prepareOrderMap walks the tree once and
 * stores every node in levelMap under a dotted position key. printTree, getTree and the time/count
 * totals all read that map. calculateMinfo runs once per root: it flags a slow request, builds the
 * measure list, adds a missing exception node, and clearURLTree later releases the tree.
 */
package com.eg.jtm;

import com.eg.agent.trace.utils.TraceUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Method information (Minfo) is one node of the call tree of a request. It
 * holds the timing, type and properties of a traced method, and the tree of
 * these nodes describes the complete request.
 */
public class MethodInfo
{

	/**
	 * Double.toString switches to exponent notation below 0.001 (0.0005 prints as 5.0E-4); this
	 * pattern prints it as 0.0005, keeping at most four decimals.
	 */
	private static final NumberFormat	NoSciFormat			= new DecimalFormat("0.####");

	private String					className			= null;

	private String					methodName			= null;

	private String					desc				= null;

	/**
	 * Built lazily by getMethodDisplayName and then reused.
	 */
	private StringBuffer			methodDisplayName	= null;

	private MethodInfo				parent				= null;

	private List					children			= null;

	private String					exceptionStr		= null;

	private long					startTime			= 0;

	private long					endTime				= 0;

	/**
	 * -1.0 marks a value not yet computed; calculateExclusiveTime caches its result here.
	 */
	private double					exclusiveTime		= -1.0d;

	/**
	 * -1.0 marks not yet cached; getExecutionTime fills it only once the node has completed.
	 */
	private double					executionTime		= -1.0d;

	private Map						properties			= null;

	/**
	 * 0 means started, 1 completed normally, 2 completed with a counted exception, as
	 * toSimpleString reports.
	 */
	private int						status				= 0;

	private int						lineNo				= -1;

	/**
	 * Set on the root by printNodes when the tree already holds an EXCEPTION node, so
	 * calculateMinfo does not add a second one.
	 */
	private boolean					isEXCEPTIONExits;

	private boolean					dontRemove;

	/**
	 * Maps a dotted position key to its node: "0" is this node and "0.1" is its second child.
	 * Built by prepareOrderMap and rebuilt whenever it is null or empty.
	 */
	private HashMap<String, MethodInfo>	levelMap;
	
	private String					type				= "Unknown";

	boolean							error				= false;

	private boolean					isStartComponent	= false;

	private boolean					slowURL				= false;
	private boolean					errorURL			= false;

	/**
	 * Makes calculateMinfo run its work only once per node.
	 */
	private boolean					MinfoCalcd			= false;

	private static final String		DDCellColSep		= "#=#";

	private static final String		DDCellRowSep		= "%*%";

	private static final String		dummyVal			= "-";

	/**
	 * Created only by the start-component constructor. Once filled it holds context name, URI,
	 * remote host, execution time, sub-component measures and tree text, in that order.
	 */
	private ArrayList				URLMeasureList		= null;

	/**
	 * Sub-component name to summed exclusive seconds; filled by initAndPopulateTimesAndCounts and
	 * cleared after each measure list is built.
	 */
	private Hashtable				times;

	private Hashtable				counts;

	private List					urlPatternsMatched	= null;

	private boolean					extCallURL			= false;

	/**
	 * Creates an inner node; its URL measure list stays null.
	 */
	public MethodInfo(String className, String methodName, String desc, MethodInfo parent)
	{
		super();
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
		this.parent = parent;
		this.children = new ArrayList();
		this.isStartComponent = false;
	}

	/**
	 * Creates a request root with an empty measure list, so calculateURLMeasureList and
	 * getURLMeasureList can fill it.
	 */
	public MethodInfo(String className, String methodName, String desc, MethodInfo parent, List urlPatternsMatched)
	{
		super();
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
		this.parent = parent;
		this.urlPatternsMatched = urlPatternsMatched;
		this.children = new ArrayList();
		this.URLMeasureList = new ArrayList();
		this.isStartComponent = true;
	}

	public List getUrlPatternsMatched()
	{
		return this.urlPatternsMatched;
	}

	/**
	 * Turns the slash-separated class name into dotted form, e.g. class com/x/Foo with method bar
	 * gives "com.x.Foo.bar(" + parameter names + ")". The same buffer is returned on every later
	 * call.
	 */
	public StringBuffer getMethodDisplayName()
	{
		if (methodDisplayName == null)
		{
			methodDisplayName = new StringBuffer();
			String paramNames = TraceUtils.getParamNames(desc);
			String dotClassName = this.className.replace("/", ".");
			methodDisplayName.append(dotClassName);
			methodDisplayName.append(".");
			methodDisplayName.append(methodName);
			methodDisplayName.append("(");
			methodDisplayName.append(paramNames);
			methodDisplayName.append(")");
		}
		return methodDisplayName;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public String getClassName()
	{
		return className;
	}

	public String getDesc()
	{
		return desc;
	}

	/**
	 * Only a start component answers with its requestID property, so its properties must already
	 * be set; other nodes return an empty string.
	 */
	public String getRawURL()
	{
		if (this.isStartComponent)
		{
			return (String) this.properties.get("requestID");
		}
		else
		{
			return "";
		}
	}

	public boolean isStartComponent()
	{
		return this.isStartComponent;
	}

	public List getChildMinfos()
	{
		return this.children;
	}

	void addChildMinfo(MethodInfo childMInfo)
	{
		if (!this.children.add(childMInfo))
		{
			JTMLog.logger.warn("Could not add child Minfo to list. Child Minfo " + childMInfo.toSimpleString());
		}
	}

	void removeChildMinfo(MethodInfo childMInfo)
	{
		if (!this.children.remove(childMInfo))
		{
			JTMLog.logger.warn("Could not remove child Minfo from list. Child Minfo " + childMInfo.toSimpleString());
		}
	}

	public MethodInfo getParent()
	{
		return this.parent;
	}

	public void setParent(MethodInfo parentMI)
	{
		this.parent = parentMI;
	}

	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Resetting status to 0 makes isCompleted false until setEndTime runs.
	 */
	void setStartTime(long time)
	{
		this.startTime = time;
		status = 0;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	/**
	 * An exception counts as an error only when its recorded class name is not in the ignore list. In
	 * that case it also marks the node as an error URL.
	 */
	void setEndTime(long time, boolean isException)
	{
		this.endTime = time;
		error = false;
		status = 1;
		// The class name recorded by setIgnoredException is checked against the ignore list, so it
		// must be set before this call to be exempted.
		if (isException && !PropsManager.isExceptionMatchedIgnoreExceptionList(getIgnoredException()))
		{
			error = true;
			status = 2;
			errorURL = true;
		}
	}

	public void setLineNo(int lineNo)
	{
		this.lineNo = lineNo;
	}

	private int getLineNo()
	{
		return lineNo;
	}

	public double getExclusiveTime()
	{
		return calculateExclusiveTime();
	}

	private String getIgnoredException()
	{
		return exceptionStr;
	}

	/**
	 * Records the exception class that setEndTime tests against the ignore list.
	 */
	public void setIgnoredException(String exceptionClassName)
	{
		exceptionStr = exceptionClassName;
		error = true;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * compName must be non-null; matching is exact and case-sensitive.
	 */
	public static boolean isFrontEndComp(String compName)
	{
		if (compName.equals("FILTER") || compName.equals("HTTPSERVLET") || compName.equals("JSP")
				|| compName.equals("STRUTS") || compName.equals("GENERICSERVLET"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Gives seconds through JTMUtils.measurize: start 1000 ms and end 3500 ms give 2.5 before
	 * measurize. A running node is measured against the current clock on every call and not
	 * cached.
	 */
	public double getExecutionTime()
	{
		if (executionTime == -1.0d)
		{
			if (this.isCompleted())
			{
				double diffInSecs = ((double) (endTime - startTime)) / 1000.0;
				executionTime = JTMUtils.measurize(diffInSecs);
				return executionTime;
			}
			else
			{
				double diffInSecs = ((double) (System.currentTimeMillis() - startTime)) / 1000.0;
				return JTMUtils.measurize(diffInSecs);
			}
		}
		return executionTime;
	}

	/**
	 * Fixes the time at 0.0, so getExecutionTime no longer computes it because the value is no
	 * longer -1.
	 */
	public void setExecutionTime()
	{
		this.executionTime = 0.0d;
	}

	public int getStatus()
	{
		return status;
	}

	public Map getProperties()
	{
		return properties;
	}

	public void setProperties(Map properties)
	{
		this.properties = properties;
	}

	public boolean isCompleted()
	{
		if (status != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Exclusive time is own time minus the children's execution times, clamped at zero. For
	 * example, 2.0 s with children of 0.5 and 0.7 s gives 0.8 s. Computed once, so later changes
	 * to the children are not reflected.
	 */
	private double calculateExclusiveTime()
	{
		if (exclusiveTime != -1.0d)
		{
			return exclusiveTime;
		}

		double childTimes = 0.0d;
		List children = getChildMinfos();
		int len = children.size();
		MethodInfo MI;
		for (int i = 0; i < len; i++)
		{
			MI = (MethodInfo) children.get(i);
			childTimes += MI.getExecutionTime();
		}
		exclusiveTime = JTMUtils.measurize(getExecutionTime() - childTimes);
		if (exclusiveTime < 0.0d)
		{
			exclusiveTime = 0.0d;
		}
		return exclusiveTime;
	}

	public String toSimpleString()
	{
		String statusStr;
		if (status == 0)
		{
			statusStr = "Starting.";
		}
		else if (status == 1)
		{
			statusStr = "Completed successfully.";
		}
		else if (status == 2)
		{
			statusStr = "Completed with Execption!.";
		}
		else
		{
			statusStr = "Completed with unknown status!!!!.";
		}
		// For a start component this also logs a request summary, which needs its properties to be
		// set.
		if (this.isStartComponent)
		{
			/*
			 * For the start component the summary of the whole request is
			 * logged as well. The execution time is a rough indicator.
			 */
			JTMLog.logger.info(this.getProperties().get("requestID") + " - " + getExecutionTime() + ". [ SLOW =  " + this.isSlowURL() + " ] " + "[ ERROR = " + this.isErrorURL() + " ] " + "[ Patterns = "
					+ ((this.getUrlPatternsMatched() != null) ? this.getUrlPatternsMatched().toString() : "none") + " ] " + "[ AT TREE TOP = " + this.isStartComponent + "]. " + statusStr);
			return getMethodDisplayName() + " - " + getExecutionTime();
		}
		else
		{
			return getMethodDisplayName() + " - " + getExecutionTime();
		}
	}

	/**
	 * Builds a readable indented dump between a dash line and a star line, using the level map of
	 * this node.
	 */
	public String printTree()
	{
		StringBuffer MISB = new StringBuffer();
		MISB.append("\n");
		MISB.append(JTMUtils.sepDashLine).append('\n');
		printRecursively(MISB, this, 0);
		MISB
				.append(
						JTMUtils.sepStarLine)
				.append('\n');
		return MISB.toString();
	}

	/**
	 * Walks this node's level map in sorted key order, which places each key's descendants before
	 * its next sibling. Key "0.2.1" has three tokens, so it gets two tabs and "Level 2".
	 */
	private void printRecursively(StringBuffer MISB, MethodInfo Minfo, int level)
	{
		StringTokenizer st;
		if ((this.levelMap == null) || this.levelMap.isEmpty()) this.prepareOrderMap();
		String keyString;
		MethodInfo tempInfo;
		Set<String> levelKeys = new TreeSet<String>(this.levelMap.keySet());
		Iterator<String> itr = levelKeys.iterator();
		while (itr.hasNext())
		{
			keyString = itr.next();
			tempInfo = this.levelMap.get(keyString);
			String methodType = tempInfo.getType();
			st = new StringTokenizer(keyString, ".");
			int tokens = st.countTokens();
			for (int numTabs = 0; numTabs < tokens - 1; numTabs++)
			{
				MISB.append('\t');
			}
			MISB.append("Level ").append(tokens - 1).append(" ( ").append(methodType).append(" ) => ");
			MISB.append(tempInfo.toSimpleString());
			MISB.append('\n');
		}
	}

	/**
	 * Produces the tree as cell-separated rows, one per node in the level map.
	 */
	private String getTree()
	{
		StringBuffer MISB = new StringBuffer();
		printNodes(MISB, this, this, "0");
		return MISB.toString();
	}

	/**
	 * Cells are: percent of this node's execution time, execution time, exclusive time, two
	 * type-specific cells, then the display name. A node of 0.5 s under a 2.0 s root gives 25.0.
	 */
	private StringBuffer getNodeLabelAndURLParam(MethodInfo nodeMinfo)
	{
		String subCompType = nodeMinfo.getType();
		double nodeExecTime = nodeMinfo.getExecutionTime();
		double nodeExclTime = nodeMinfo.getExclusiveTime();
		double pctExecTime = JTMUtils.measurize((nodeExecTime * 100.0d / getExecutionTime()), 2);
		
		StringBuffer detailsSB = new StringBuffer();
		detailsSB.append(pctExecTime);
		detailsSB.append(MethodInfo.DDCellColSep).append(nodeExecTime);
		detailsSB.append(MethodInfo.DDCellColSep).append(nodeExclTime);
		detailsSB.append(MethodInfo.DDCellColSep);

		if (subCompType.equals("SQL"))
		{
			String sqlStmt = (String) nodeMinfo.getProperties().get("sqlStmt");
			String sqlHeading = JTMUtils.getQueryHeading(sqlStmt);
			detailsSB.append(sqlHeading);
			detailsSB.append(MethodInfo.DDCellColSep).append(sqlStmt);
		}
		else if (subCompType.equals("EXCEPTION"))
		{
			/* Split */
			String excpnStr = (String) nodeMinfo.getProperties().get("EXCEPTION");
			if (excpnStr != null && excpnStr.length() > 0)
			{
				// The first cell is the text before the first "?^?" marker, and the second is the
				// full text.
				detailsSB.append(excpnStr.substring(0, excpnStr.indexOf("?^?")));
				detailsSB.append(MethodInfo.DDCellColSep).append(excpnStr);
			}
		}
		else if (subCompType.equals("HTTP"))
		{
			Map httpMap = nodeMinfo.getProperties();
			String extUrl = (String) httpMap.get("EXTURL");
			String requestMethod = (String) httpMap.get("METHOD");
			detailsSB.append(extUrl);
			detailsSB.append(MethodInfo.DDCellColSep).append(requestMethod);
		}
		else if (subCompType.equals("WEBSERVICE"))
		{
			Map webServiceMap = nodeMinfo.getProperties();
			String operationName = (String) webServiceMap.get("OperationName");
			String targetUrl = (String) webServiceMap.get("TargetUrl");
			detailsSB.append(targetUrl);
			detailsSB.append(MethodInfo.DDCellColSep).append(operationName);
		}
		else
		{
			detailsSB.append(nodeMinfo.getMethodDisplayName());
			detailsSB.append(MethodInfo.DDCellColSep).append(MethodInfo.dummyVal);
		}

		detailsSB.append(MethodInfo.DDCellColSep).append(nodeMinfo.getMethodDisplayName());
		return detailsSB;
	}

	/**
	 * Each row is key, label cells, type, start and end time. The row separator goes only between
	 * rows, so three nodes produce two separators. Meeting an EXCEPTION node marks the root as an
	 * error URL.
	 */
	private void printNodes(StringBuffer MISB, MethodInfo rootMinfo, MethodInfo Minfo, String idx)
	{
		String methodType;
		if ((this.levelMap == null) || this.levelMap.isEmpty()) this.prepareOrderMap();

		String keyString;
		MethodInfo tempInfo;
		Set<String> levelKeys = new TreeSet<String>(this.levelMap.keySet());
		int levelSize = levelKeys.size();
		Iterator<String> itr = levelKeys.iterator();
		int level = 1;
		while (itr.hasNext())
		{
			keyString = itr.next();
			tempInfo = this.levelMap.get(keyString);
			methodType = tempInfo.getType();
			if (methodType.equals("EXCEPTION"))
			{
				rootMinfo.isEXCEPTIONExits = true;
				rootMinfo.setErrorURL(true);
			}
			MISB.append(keyString);
			MISB.append(MethodInfo.DDCellColSep).append(getNodeLabelAndURLParam(tempInfo));
			MISB.append(MethodInfo.DDCellColSep).append(methodType);
			MISB.append(MethodInfo.DDCellColSep).append(tempInfo.getStartTime());
			MISB.append(MethodInfo.DDCellColSep).append(tempInfo.getEndTime());
			if (level < levelSize) MISB.append(MethodInfo.DDCellRowSep);
			level++;
		}
	}

	/**
	 * A request counts as slow when its execution time exceeds the configured threshold. The
	 * measure list is built only for slow, error or external-call requests. The order map is built
	 * first because each later step reads it. requestIdentifier must be non-null when
	 * cancelScheduledTask is true.
	 */
	public void calculateMinfo(RequestIdentifier requestIdentifier, boolean cancelScheduledTask)
	{
		if (!this.MinfoCalcd)
		{
			if ((this.levelMap == null) || this.levelMap.isEmpty()) this.prepareOrderMap();

			/*
			 * Decide whether the request is slow based on the threshold value
			 * set
			 */
			if (this.getExecutionTime() > UPDManager.getSlowURLThreshold()) this.slowURL = true;

			/*
			 * Calculate additional measure list if the URL is slow, excepted or
			 * time consumed by an external call
			 */

			if (isSlowURL() || isErrorURL() || isExtCallURL()) this.calculateURLMeasureList();

			/*
			 * Add the exception as a child node after clearing its children.
			 * Execution time and Exclusive time will be set as 0 (Zero)
			 */
			if (isErrorURL() && (isEXCEPTIONExits == false) && (requestIdentifier != null))
			{
				/* Turn the cut off method into an exception node and add it as a child node of this Minfo */
				// Get the cut off method and its Throwable
				ArrayList aList = requestIdentifier.getObjectFromCutOffMethodTracker(this);
				// Only the two-element form [MethodInfo, Throwable] is used; anything else leaves
				// the tree unchanged.
				if ((aList != null) && (aList.size() == 2))
				{
					MethodInfo expMethodInfo = (MethodInfo) aList.get(0);
					Throwable causeObj = (Throwable) aList.get(1);

					/*
					 * Get all the exception properties and add to the
					 * MethodInfo object that was created for the exception
					 */
					Map exceptionProperties = new HashMap();
					exceptionProperties.put("EXCEPTION", TraceUtils.partialSTEs2Str(causeObj, PropsManager.getMaxExceptionLineCount()));
					/*
					 * Remove the tree from the URL measure list to be updated
					 * with the exception node
					 */
					// Only a complete list (six entries) ends with the tree; a list that
					// calculateURLMeasureList left short has none to replace.
					int URLMeasureListSize = URLMeasureList.size();
					if (URLMeasureListSize == 6) URLMeasureList.remove(URLMeasureListSize - 1);
					// The cut-off method becomes a leaf EXCEPTION node whose cached times are
					// zero, so it shows 0 s in the tree.
					expMethodInfo.getChildMinfos().clear();
					expMethodInfo.setType("EXCEPTION");
					expMethodInfo.setProperties(exceptionProperties);
					expMethodInfo.exclusiveTime = 0.0d;
					expMethodInfo.executionTime = 0.0d;
					this.addChildMinfo(expMethodInfo);

					// Dropping the map forces getTree to rebuild it, so the new child appears in
					// the tree text.
					levelMap = null;
					String treeString = this.getTree();
					// A size of 5 means the old tree entry was removed, so the rebuilt tree takes
					// its place as the sixth entry.
					if (URLMeasureList.size() == 5) URLMeasureList.add(treeString);
				}
			}

			/*
			 * Remove the ScheduledFutureTask object of this request added to
			 * ScheduledThreadPoolExecutor
			 */
			if (cancelScheduledTask) requestIdentifier.removeFromScheduledThreadPoolExecutor();

			// Set even when no step above ran, so a second call does nothing.
			MinfoCalcd = true;
		}
	}

	public boolean isExtCallURL()
	{
		return extCallURL;
	}

	public void setExtCallURL(boolean extCallURL)
	{
		this.extCallURL = extCallURL;
	}

	public boolean isSlowURL()
	{
		return this.slowURL;
	}

	public boolean isErrorURL()
	{
		return this.errorURL;
	}

	public void setErrorURL(boolean errorURL)
	{
		this.errorURL = errorURL;
	}

	/**
	 * A non-start error node discards its list. Otherwise an empty list is built on demand when
	 * calculateIfEmpty is true, and null is returned when the list was never created.
	 */
	public List getURLMeasureList(boolean calculateIfEmpty)
	{
		if (this.isErrorURL() && !this.isStartComponent)
		{
			if (this.URLMeasureList != null)
			{
				this.URLMeasureList = null;
			}
			/*
			 * Only the start component keeps the measure list of an error
			 * tree.
			 */
		}
		else
		{
			if ((this.URLMeasureList != null) && (this.URLMeasureList.size() == 0) && calculateIfEmpty)
			{
				this.calculateURLMeasureList();
			}
		}
		return this.URLMeasureList;
	}

	/**
	 * Any exception is logged with the raw URL and stops the build, so the list may be left with
	 * fewer than six entries.
	 */
	private void calculateURLMeasureList()
	{
		try
		{
			this.initAndPopulateTimesAndCounts();

			// The raw URL is URI and context name joined by the separator. Without the separator,
			// index 1 fails and the failure is caught below.
			String splitRawURL[] = this.getRawURL().split(PropsManager.requestIDSep);

			this.URLMeasureList.add(splitRawURL[1]); // contextName
			this.URLMeasureList.add(splitRawURL[0]); // URI

			this.URLMeasureList.add(this.properties.get("remoteHost")); // remotehostIP

			this.URLMeasureList.add(this.getExecutionTime());

			StringBuffer subCompMeasuresSB = new StringBuffer();
			int count = 0;
			double timeVal = 0.0d;
			// No row separator comes before the first row, whichever sub-component it is.
			String subCompName = PropsManager.subCompNames[0];
			// These three names get no entries in times and counts, so they must be skipped before
			// the casts.
			if (!(subCompName.equals("ALL_URLS") || subCompName.equals("SLOW_URLS") || subCompName
					.equals("ERROR_URLS")))
			{
				count = ((Integer) this.counts.get(subCompName)).intValue();
				if (count > 0)
				{
					subCompMeasuresSB.append(subCompName).append(MethodInfo.DDCellColSep);
					timeVal = ((Double) this.times.get(subCompName)).doubleValue();
					// Very small values go through NoSciFormat to avoid exponent notation in the
					// cell.
					if (timeVal < 0.001)
					{
						subCompMeasuresSB.append(NoSciFormat.format(timeVal));
					}
					else
					{
						subCompMeasuresSB.append(timeVal);
					}
					subCompMeasuresSB.append(MethodInfo.DDCellColSep).append(count);
				}
			}

			for (int i = 1; i < PropsManager.subCompNames.length; i++)
			{
				subCompName = PropsManager.subCompNames[i];
				if (!(subCompName.equals("ALL_URLS") || subCompName.equals("SLOW_URLS") || subCompName
						.equals("ERROR_URLS")))
				{
					count = ((Integer) this.counts.get(subCompName)).intValue();
					if (count > 0)
					{
						// Adds a row separator only when an earlier row exists, whether or not the
						// first name produced one.
						if (subCompMeasuresSB.length() > 0) subCompMeasuresSB.append(MethodInfo.DDCellRowSep);
						subCompMeasuresSB.append(subCompName).append(MethodInfo.DDCellColSep);
						timeVal = ((Double) this.times.get(subCompName)).doubleValue();
						if (timeVal < 0.001)
						{
							subCompMeasuresSB.append(NoSciFormat.format(timeVal));
						}
						else
						{
							subCompMeasuresSB.append(timeVal);
						}
						subCompMeasuresSB.append(MethodInfo.DDCellColSep).append(count);
					}
				}
			}

			this.URLMeasureList.add(subCompMeasuresSB.toString());
			this.URLMeasureList.add(getTree());

			// Emptying times and counts lets the next initAndPopulateTimesAndCounts recompute
			// them.
			this.clearSupplementaryData();
		}
		catch (Exception e)
		{
			JTMLog.logger.error("Raw URL is " + this.getRawURL(), e);
		}
	}

	private void clearSupplementaryData()
	{
		this.times.clear();
		this.counts.clear();
	}

	/**
	 * Does nothing unless both tables are null or empty. Every sub-component name except the three
	 * list names starts at 0.0 s and count 0.
	 */
	private void initAndPopulateTimesAndCounts()
	{

		/* initialise times and counts */
		if (((this.times == null) || (this.times.size() == 0)) && ((this.counts == null) || (this.counts.size() == 0)))
		{
			this.times = new Hashtable();
			this.counts = new Hashtable();

			for (String subCompName : PropsManager.subCompNames)
			{
				if (subCompName.equals("ALL_URLS") || subCompName.equals("SLOW_URLS") || subCompName.equals("ERROR_URLS")) continue;

				this.times.put(subCompName, new Double(0.0d));
				this.counts.put(subCompName, new Integer(0));
			}

			if ((this.levelMap == null) || this.levelMap.isEmpty()) this.prepareOrderMap();
			String keyString;
			MethodInfo tempInfo;
			Set<String> levelKeys = this.levelMap.keySet();
			Iterator<String> itr = levelKeys.iterator();
			while (itr.hasNext())
			{
				keyString = itr.next();
				tempInfo = this.levelMap.get(keyString);
				// Every node in the map is added, including this one.
				parseMinfoAndCalc(this.times, this.counts, tempInfo);
			}
		}
	}

	/**
	 * Runs an iterative depth-first walk with a stack, giving each child the parent key plus "."
	 * plus its list index. A child list that holds its parent at an index above 0 has that entry
	 * removed. An SQL node whose only child is SQL with the same statement text loses that child
	 * before the children are numbered, so the child never enters the map. Errors are logged and
	 * leave the map partly built.
	 */
	@SuppressWarnings("unchecked")
	private void prepareOrderMap()
	{
		try
		{
			/*
			 * Creating a new stack. The methods are ordered using this stack.
			 * The method pushed first is the topmost call is the method stack.
			 */
			Stack blocks = new Stack();
			MethodInfo thisInfo = this;
			blocks.push(thisInfo);
			HashMap<MethodInfo, String> orderMap = new HashMap();
			this.levelMap = new HashMap();
			orderMap.put(thisInfo, "0");
			this.levelMap.put("0", thisInfo);
			ArrayList MIList;
			while (!blocks.isEmpty())
			{
				thisInfo = (MethodInfo) blocks.pop();
				String orderString = orderMap.get(thisInfo);
				MIList = (ArrayList) thisInfo.getChildMinfos();
				if ((MIList == null) || (MIList.size() <= 0))

				continue;

				// An entry of the node itself at index 0 is left in place but skipped by the
				// equals test below.
				int position = MIList.indexOf(thisInfo);
				if (position > 0) MIList.remove(position);

				/* Merging similar nodes */
				String thisType = thisInfo.getType();
				if (thisType.equals("SQL"))
				{
					boolean sameQuery;
					Map parentProps;
					Map childProps;
					int childSize = MIList.size();
					if (childSize == 1)
					{
						MethodInfo childInfo = (MethodInfo) MIList.get(0);
						String childType = childInfo.getType();
						if (childType.equals("SQL"))
						{
							childProps = childInfo.getProperties();
							parentProps = thisInfo.getProperties();
							sameQuery = false;
							if ((childProps != null) && (parentProps != null))
							{
								String childQry = (String) childProps.get("sqlStmt");
								String parentQry = (String) parentProps.get("sqlStmt");
								if (childQry.equals(parentQry)) sameQuery = true;
							}
							if (sameQuery) thisInfo.removeChildMinfo(childInfo);
						}
					}
				}

				MethodInfo tempInfo;
				for (int k = 0; k < MIList.size(); k++)
				{
					tempInfo = (MethodInfo) MIList.get(k);
					if (!tempInfo.equals(thisInfo))
					{
						blocks.push(tempInfo);
						orderMap.put(tempInfo, orderString + "." + k);
						this.levelMap.put(orderString + "." + k, tempInfo);
					}
				}
			}
			blocks = null;
		}
		catch (Exception e)
		{
			JTMLog.logger.error(" Error Occured in prepareOrderMap ", e);
		}
	}

	/**
	 * Adds the node's exclusive time and one count under its type. For example, two SQL nodes of
	 * 0.2 and 0.3 s give SQL 0.5 s and a count of 2. The type must already be a key in both
	 * tables.
	 */
	private void parseMinfoAndCalc(Hashtable times, Hashtable counts, MethodInfo Minfo)
	{
		double exclTime = Minfo.getExclusiveTime();
		String subCompName = Minfo.getType();
		if ((subCompName == null) || (times == null)) return;

		double subCompTime = ((Double) times.get(subCompName)).doubleValue();
		subCompTime += exclTime;
		times.put(subCompName, new Double(JTMUtils.measurize(subCompTime)));

		int subCompCount = ((Integer) counts.get(subCompName)).intValue();
		subCompCount++;
		counts.put(subCompName, new Integer(subCompCount));
	}

	/**
	 * Empties the node's measure list, properties and pattern list, and detaches it from its
	 * parent.
	 */
	void clearData(MethodInfo MI)
	{
		ArrayList MIURLsList = (ArrayList) MI.getURLMeasureList(false);
		if (MIURLsList != null)
		{
			MIURLsList.clear();
			MIURLsList = null;
		}
		Map props = MI.getProperties();
		if (props != null)
		{
			props.clear();
			props = null;
		}
		MI.parent = null;
		if (MI.urlPatternsMatched != null) MI.urlPatternsMatched.clear();
	}

	/**
	 * Iterative walk: children are pushed before the node's child list is cleared, so every
	 * descendant is still reached.
	 */
	void clearSubTree(MethodInfo MI)
	{
		Stack blocks = new Stack();
		blocks.push(MI);
		ArrayList MIList;
		while (!blocks.isEmpty())
		{
			MI = (MethodInfo) blocks.pop();
			MIList = (ArrayList) MI.getChildMinfos();

			if ((MIList != null) && (MIList.size() > 0)) blocks.addAll(MIList);
			clearData(MI);
			MIList.clear();
			MIList = null;
		}
		blocks = null;
	}

	/*
	 * Clears the whole subtree of this Minfo and its level map
	 */
	public void clearURLTree()
	{
		// A failure part-way is only logged as a warning; the level map is still released
		// afterwards.
		try
		{
			clearSubTree(this);
		}
		catch (Exception e)
		{
			JTMLog.logger.warn("Exception while clearing MethodInfo and its details");
		}
		if (this.levelMap != null)
		{
			this.levelMap.clear();
			this.levelMap = null;
		}
	}

	/**
	 * Returns null until prepareOrderMap runs and again after clearURLTree.
	 */
	public HashMap getOrderMap()
	{
		return this.levelMap;
	}

	public void setDontRemove(boolean dontRemove)
	{
		this.dontRemove = dontRemove;
	}

	public boolean isDontRemove()
	{
		return dontRemove;
	}
}
