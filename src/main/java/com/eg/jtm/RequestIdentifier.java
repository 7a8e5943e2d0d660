package com.eg.jtm;

import com.eg.agent.trace.RootTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RequestIdentifier{
	private MethodInfo rootMinfo = null;
	private MethodInfo currentMinfo = null;
	private int pojoInvokeCount = 0;
	private int sqlInvokeCount = 0;
	private int otherPointcutCount  = 0; 
	/**
	 * Stays -1 until the root method starts; every later method measures its elapsed time from
	 * this value.
	 */
	private long reqStartTime = -1;
	private boolean isTracking = false;
	private static long maxAliveTime = 60 * 1000L;  //one min of alive time
	private LongRunningTrackerThread trackerThread = null;
	private ScheduledFuture<?> scheduledFuture = null;
	
	private boolean isPointcutLimitReached = false;
	private int recursiveCount = 0;
	
	/**
	 * Only the key matters here; every entry maps to the same shared Integer, so the map acts as a
	 * set.
	 */
	private HashMap<Object, Integer> entryAndSQLtrackerMap = new HashMap<Object,Integer>();
	private HashMap<Object, MethodInfo> POJOExceptionTracker = new HashMap<Object, MethodInfo>();
	private HashMap<MethodInfo, ArrayList> cutOffMethodTracker = new HashMap<MethodInfo, ArrayList>();
	private static final Integer dummyIntVal = new Integer(1);
	
	private String reqGUID = null;
	
	
	 public RequestIdentifier(MethodInfo Minfo){
		 rootMinfo = Minfo;
		 setCurrentMinfo(Minfo);
		 reqGUID = UUID.randomUUID().toString();
	}
	 
	 public MethodInfo getRootMinfo(){
		 // The constructor's MethodInfo is a holder node; the real root is its first child, added
		 // by the onMethodStart call with isRootMethodInfo set. Calling this before that child
		 // exists fails on the empty child list.
		 return (MethodInfo) rootMinfo.getChildMinfos().get(0);
	 }

	 public MethodInfo getCurrentMinfo(){
		 return currentMinfo;
	 }
	 
	 private void setCurrentMinfo(MethodInfo currMinfo){
		 currentMinfo = currMinfo;
	 }
	
	/*this method is called when a new method begins execution for a given request, so a new MethodInfo is created and its
	 * instance variables are set according to the parameters passed to this method.
	 * 
	 * This method returns boolean value. If the method has been executed successfully then it returns true; else it returns
	 * false (e.g. when the SQL trace limit has been reached).
	 */ 
	public boolean onMethodStart(String className, String methodName, String desc, long timeStamp, Map reqProps, String compType, List urlPatternsMatched, boolean isRootMethodInfo){
		MethodInfo Minfo = null;
		
		// The root method starts the request clock and skips every limit check below, so limits
		// only count methods nested under it.
		if(isRootMethodInfo){
			Minfo = new MethodInfo(className, methodName, desc, currentMinfo, urlPatternsMatched);
			reqStartTime = timeStamp;
		} else {
			Minfo = new MethodInfo(className, methodName, desc, currentMinfo);
			long diffTime = timeStamp - reqStartTime ;
			
			// Once the request outlives the trace period, POJO tracing stops for this thread. The
			// isTracking flag makes sure only one long-running tracker is ever scheduled per
			// request.
			if (diffTime >= PropsManager.getMaxTracePeriod()) {
				RootTracer.pojoBlockLocal.remove();  // stop tracing POJOs
				RootTracer.pojoBlockLocal.set(null);
				if (!isTracking) {
					isTracking = true;
					doTraceLongRunningRequest();
				}
			} 
			
			if (compType.equals("POJO")) {
				pojoInvokeCount++;  
				Minfo.setLineNo(pojoInvokeCount); 

				// The count is bumped before the check, so with a limit of 100 the 100th POJO is
				// still recorded and later ones are blocked.
				if (pojoInvokeCount >= PropsManager.getMaxPOJOTraceMethods()) {
					RootTracer.pojoBlockLocal.remove();  // stop tracing POJOs
					RootTracer.pojoBlockLocal.set(null);
				}
				
	      	} else if (compType.equals("SQL")) {

	      		// sqlInvokeCount rises only when a kept SQL ends in onMethodEnd, so this limit
	      		// counts kept statements, not started ones. Returning false here adds no node, so
	      		// currentMinfo stays on the parent.
	      		if (sqlInvokeCount >= PropsManager.getMaxSQLTraceCount()) {
					RootTracer.sqlBlockLocal.remove();  // stop tracing SQLs
					RootTracer.sqlBlockLocal.set(null);
					return false;
				}
	      		 
	      	} else { // an other pointcut

				if (!MethodInfo.isFrontEndComp(compType)) {

					otherPointcutCount++;

					if (otherPointcutCount >= PropsManager.getOtherPointcutMethodLimit()) {
						isPointcutLimitReached = true;
						JTMLog.logger.warn("Pointcut Limit is Reached for the URL : " + getRootMinfo().getRawURL());
					}
				}
			}
			// Tracks nesting depth, not true recursion: onMethodEnd decrements it for every
			// non-"unknown" method, so it equals the number of open traced methods below the root.
			recursiveCount = recursiveCount + 1; 
			
			if(recursiveCount >= PropsManager.getRecursionTraceLimit()){
				JTMLog.logger.warn("Afraid to trace this request " +getRootMinfo().getRawURL()+" So, removing the request from threadlocal"  );
				MethodEventProcessor.removeFromThreadLocal();
			}
		}
		Minfo.setStartTime(timeStamp);
		
		if(reqProps != null){
			Minfo.setProperties(reqProps);
		}
		
		//set the type of the method in MethodInfo
		Minfo.setType(compType);
		// Any failure to attach is only logged, and the node still becomes current, so the end
		// event can still pop back to the parent.
		try{
			currentMinfo.addChildMinfo(Minfo);   //add the created MethodInfo to the list of childMinfos of the parent
		} catch (Exception e) {
			if(PropsManager.jtmDebugEnabled){
				JTMLog.debugLogger.error("EXception onMethodStart...", e);
			}
		}
		setCurrentMinfo(Minfo);
		
		if(compType.equals("EXCEPTION")){
			MethodInfo rootMethodInfo = getRootMinfo();
			rootMethodInfo.setErrorURL(true);
		}else if(compType.equals("HTTP") || compType.equals("WEBSERVICE")) {
			MethodInfo rootMethodInfo = getRootMinfo();
			rootMethodInfo.setExtCallURL(true);
			Minfo.setDontRemove(true);
			// Marks the whole chain up to the root as dontRemove, so no ancestor is later dropped
			// by the execution-time cut-off and the external call stays reachable.
			MethodInfo nowInfo = currentMinfo;
			while(nowInfo != null) {
				nowInfo.setDontRemove(true);
				nowInfo = nowInfo.getParent();
			}
		}
		
		return true;
	}
	
	/*
	 *This method will simply set the parent of currentMinfo as currentMinfo
	 *	After doing this, it removes the current MethodInfo(corresponding to the method that ended } 
	 *  from the currentMinfo's parent.
	 */
	private void removeCurrentMinfo(boolean keepKeyMethods){
		if(currentMinfo.getParent() != null){
			MethodInfo tempMinfo = currentMinfo; 
			setCurrentMinfo(currentMinfo.getParent());
			currentMinfo.removeChildMinfo(tempMinfo);
			
		/*  this block is for removing POJO but do not want to remove the key methods ie SQL HTTP WEBSERVICE and internal children*/
			if(keepKeyMethods && tempMinfo.getChildMinfos().size() > 0) {
				Stack<MethodInfo> blocks = new Stack<MethodInfo>();
				blocks.push(tempMinfo);
				MethodInfo node = tempMinfo;
				while(!blocks.isEmpty()) {
					node = blocks.pop();
					String type = node.getType();
					if(type.equals("SQL") || type.equals("HTTP") || type.equals("WEBSERVICE") || type.equals("EXCEPTION")) {
						currentMinfo.addChildMinfo(node);
					} 

					ArrayList MIList = (ArrayList)node.getChildMinfos();
					if(MIList != null && MIList.size() > 0) {
						blocks.addAll(MIList);
					}
				}
				blocks = null;
			}
			tempMinfo = null;
		}
	}
	
	/*
	 * This method is called when a method ends (returns). Firstly, end time of the method are set in the corresponding MethodInfo.
	 */ 
	public boolean onMethodEnd(boolean hasMethodFailed, long timeStamp) {

		String thisType = currentMinfo.getType();
		// An "unknown" node is removed before the depth counter and end time are touched, so it
		// has no effect on recursiveCount.
		if(thisType != null && thisType.equalsIgnoreCase("unknown")) {
			removeCurrentMinfo(false);
			return true;
		}
		
		recursiveCount = recursiveCount - 1;

		if(hasMethodFailed) 
			currentMinfo.setEndTime(timeStamp,true);
		else
			currentMinfo.setEndTime(timeStamp,false);
		
		double thisExecutionTime = currentMinfo.getExecutionTime();
		// if it is a POJO or  JDBC or JNDI and it has executed in lesser time than the user defined property then remove it
		if((thisType.equals("POJO") || thisType.equals("JDBC") || thisType.equals("JNDI")) && !currentMinfo.isDontRemove() && (thisExecutionTime < UPDManager.getMethExecCutOff()) ) {
			removeCurrentMinfo(true);
		}else {
			
			boolean overLoadedMethod =false;
			if(currentMinfo.getParent()!= null && !thisType.equals("POJO")) {   // other than POJO chances of recurssion
				MethodInfo parentMethod = currentMinfo.getParent(); 
				String parentMethodType = parentMethod.getType();
				// A non-POJO node with the same type, class and method name as its parent is
				// treated as a duplicate nested call and dropped, keeping only the outer one.
				if(	thisType.equals(parentMethodType) &&  currentMinfo.getClassName().equals(parentMethod.getClassName()) && currentMinfo.getMethodName().equals(parentMethod.getMethodName()))	{
					overLoadedMethod = true;
				}
			}
			
			if(overLoadedMethod) {
				removeCurrentMinfo(false); 
			}else if(thisType.equals("HTTP") || thisType.equals("WEBSERVICE")) {
				setCurrentMinfo(currentMinfo.getParent());
			}else if(thisType.equals("SQL")){
				
				if(PropsManager.isCutOffSql &&  thisExecutionTime < UPDManager.getMethExecCutOff() ){ 
					removeCurrentMinfo(false);
				}else {
					boolean isWrapper = sqlWrapperClassCheck(currentMinfo); 
					if(isWrapper) {
						removeCurrentMinfo(false);
					}else {
						sqlInvokeCount++;  
						currentMinfo.setLineNo(sqlInvokeCount);
						setCurrentMinfo(currentMinfo.getParent());
					}
				}
				
			}else {  // if it is a POJO , JDBC , other or any other module 
				setCurrentMinfo(currentMinfo.getParent());
			}
			
		}
		return true;
	}
	
	private boolean sqlWrapperClassCheck(MethodInfo currentMethodInfo) {
		boolean result = false;
		Map currentProperties = currentMethodInfo.getProperties();
				
		if(currentProperties != null && currentProperties.containsKey("sqlStmt"))  {
			MethodInfo parentMInfo = currentMethodInfo.getParent();
			Map parentProperties = (parentMInfo != null) ? parentMInfo.getProperties() : null;
			
			if((parentMInfo != null) && (parentProperties != null) && parentProperties.containsKey("sqlStmt"))  {
				String currentQuery = (String)currentProperties.get("sqlStmt");
				String parentQuery = (String)parentProperties.get("sqlStmt");
				// A SQL node whose statement matches its parent's, ignoring case, is taken as a
				// wrapper around the same query and dropped, so one query is not counted twice.
				if(currentQuery.equalsIgnoreCase(parentQuery)) {
					result = true;
				}
			}
		}
		return result;
	}
	
	private void doTraceLongRunningRequest(){
		JTMPojoBoolean pojoBooleanObject = RootTracer.pojoBlockLocal.get();
		JTMSqlBoolean sqlBooleanObject = RootTracer.sqlBlockLocal.get();
		
		trackerThread = new LongRunningTrackerThread (this,pojoBooleanObject, sqlBooleanObject,Thread.currentThread()); 
		// The tracker runs maxAliveTime (60,000 ms) after the trace period was first exceeded,
		// unless removeFromScheduledThreadPoolExecutor cancels it first.
		scheduledFuture = EgScheduledThreadPoolExecutor.getExecutor().schedule(trackerThread, maxAliveTime,TimeUnit.MILLISECONDS);
	}

	public void removeFromScheduledThreadPoolExecutor(){
		if(scheduledFuture != null && trackerThread != null){
			boolean isDone = scheduledFuture.isDone();
			if(isDone){
				return;
			} else {
				// cancel(true) may interrupt a tracker that is already running; the thread-local
				// entry is cleared only when cancellation succeeds.
				boolean removeFromPool = scheduledFuture.cancel(true);
				long remainingTime = scheduledFuture.getDelay(TimeUnit.MILLISECONDS); 
				if(removeFromPool){
					MethodEventProcessor.removeObjectFromThreadLocal();
				}else{
					JTMLog.logger.warn("Could Not be Removed the RequestIdentifier Object from EgScheduledThreadPoolExecutor:"+this 
							+ ": removeFromPool :" + removeFromPool + "  " + remainingTime);
				}
			}
		}
	}
	
	public Object getObjectFromEntryAndSQLTracker(Object keyObject){
		return entryAndSQLtrackerMap.get(keyObject); 
	}

	public void addObjectToEntryAndSQLTracker(Object keyObject){
		try{
			entryAndSQLtrackerMap.put(keyObject, dummyIntVal);	
		} catch (NullPointerException e) {
			
		}
		
	}
	public MethodInfo getObjectFromPOJOExceptionTracker(Object keyObject){
		return POJOExceptionTracker.get(keyObject); 
	}

	public void removeObjectFromPOJOExceptionTracker(Object keyObject){
		POJOExceptionTracker.remove(keyObject);
	}
	
	public void addObjectToPOJOExceptionTracker(Object keyObject, MethodInfo methodInfo){
		try {
			POJOExceptionTracker.put(keyObject, methodInfo);
		} catch (NullPointerException e) {
		
		}
	}
	
	public ArrayList getObjectFromCutOffMethodTracker(MethodInfo keyObject){
		return cutOffMethodTracker.get(keyObject);
	}
	
	public void addObjectToCutOffMethodTracker(MethodInfo rootMethodInfo, ArrayList aList){
		try {
			cutOffMethodTracker.put(rootMethodInfo, aList);
		} catch (NullPointerException e) {
		}
	}
	
	public void removeObjectFromCutOffMethodTracker(MethodInfo keyObject){
		try {
			cutOffMethodTracker.remove(keyObject);
		} catch (NullPointerException e) {
		}
	}
	
	/**
	 * After this, every tracker add, get or remove call throws NullPointerException; only the add
	 * and remove catches on the POJO and cut-off trackers absorb it.
	 */
	public void freeMemory() {
		entryAndSQLtrackerMap = null;
		POJOExceptionTracker = null;
		cutOffMethodTracker = null;
	}
	
	public boolean  isPointcutLimitReached(){
		return isPointcutLimitReached;
	}
	
	public String getReqGUID() {
		return reqGUID;
	}
}
