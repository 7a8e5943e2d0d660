/*
 * Tracks each thread's traced request. eventStarted creates a RequestIdentifier and stores it in a
 * thread local only when a front-end component starts with a matched-pattern list; otherwise it
 * forwards the start to the identifier it is given. The end methods forward method ends to an
 * identifier. When the root method completes, the four-argument eventEnded clears the thread
 * locals, computes timing and sends the root MethodInfo to URL pattern data. The thread-local
 * identifier and RootTracer's pojo and sql block locals are shared state, set at root start and
 * cleared at root end or by the remove methods.
 */
package com.eg.jtm;

import com.eg.agent.trace.RootTracer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MethodEventProcessor {
	
	/**
	 * Holds one identifier per thread, set only when a front-end root method starts.
	 */
	private static ThreadLocal<RequestIdentifier> reqIdTL = new ThreadLocal<RequestIdentifier>();

	public static RequestIdentifier getRequestIdentifier(){
		return reqIdTL.get();
	}
	/**
	 * Clears the thread locals without touching the identifier, unlike removeFromThreadLocal,
	 * which first releases it.
	 */
	static void removeObjectFromThreadLocal(){
		reqIdTL.remove(); 
	    reqIdTL.set(null);
	    RootTracer.pojoBlockLocal.set(null);
	    RootTracer.sqlBlockLocal.set(null);
	}
	
	/**
	 * When an identifier is set, drops its root MethodInfo from the cut-off tracker and frees its
	 * memory before clearing the thread locals.
	 */
	static void removeFromThreadLocal(){
		RequestIdentifier ReqId = reqIdTL.get();
		if(ReqId != null){
			MethodInfo Minfo = ReqId.getRootMinfo();
			ReqId.removeObjectFromCutOffMethodTracker(Minfo);
			ReqId.freeMemory();
			ReqId = null;
		}
		reqIdTL.remove(); 
	    reqIdTL.set(null);
	    RootTracer.pojoBlockLocal.set(null);
	    RootTracer.sqlBlockLocal.set(null);
	}
	
	public static boolean eventStarted(RequestIdentifier ReqId, Map reqProps,String compType, String className, 
			String methodName, String desc,long timeStamp,List urlPatternsMatched)
	{
		boolean rootSuccess = false;
		try
		{
			// A non-null ReqId means a request is already traced, so this start is recorded as a
			// nested method; exceptions from the call or log are ignored and whatever result was
			// assigned is returned.
			if(ReqId != null){
				boolean isRootMethodInfo = false;
				boolean result = false;
				try{
					result = ReqId.onMethodStart(className, methodName, desc, timeStamp, reqProps, compType,urlPatternsMatched,isRootMethodInfo);
					JTMLog.logger.debug(compType+"  EventStarted  "+ReqId.getReqGUID()+"    "+className+"."+methodName);
				}catch(Exception e){}
				return result;
			} 
			else{ 
				// A new root needs both a pattern list and a front-end component; otherwise
				// nothing is stored and false is returned.
				if(urlPatternsMatched != null){ 
					if(MethodInfo.isFrontEndComp(compType)) {
						ReqId = new RequestIdentifier(new MethodInfo(null, null, null, null, null));	    						
						// Stored before onMethodStart so later calls on this thread find the same
						// identifier.
						reqIdTL.set(ReqId);
						boolean isRootMethodInfo = true;
						// Each new request starts with its pojo and sql flags false on
						// RootTracer's thread locals.
						JTMPojoBoolean pojoBoolean = new JTMPojoBoolean();
						pojoBoolean.setPojoFlag(false);
						JTMSqlBoolean sqlBoolean = new JTMSqlBoolean();
						sqlBoolean.setSqlFlag(false);
	    				RootTracer.pojoBlockLocal.set(pojoBoolean);
	    				RootTracer.sqlBlockLocal.set(sqlBoolean);
						rootSuccess = ReqId.onMethodStart(className, methodName, desc, timeStamp, reqProps, compType,urlPatternsMatched,isRootMethodInfo);
						JTMLog.logger.debug(compType+"  EventStarted  "+ReqId.getReqGUID()+"    "+(String) reqProps.get("requestID")+"    "+className+"."+methodName);
					}
				}else{
					if(MethodInfo.isFrontEndComp(compType)){
						JTMLog.logger.debug("URL request "+className+"."+methodName+"."+desc+" did not match any patterns. Not monitoring it");						
					}
				}
				return rootSuccess;
			}
		}
		catch(Exception excpn)
		{
			JTMLog.logger.warn("[MethodEventProcessor - eventStarted ] Exception while recording an event start", excpn);
			rootSuccess = false;
			return rootSuccess;
		}	
	}
	
	public static void eventEnded(RequestIdentifier ReqId, boolean addToUPD, boolean hasMethodFailed, long timeStamp)
	{
		try
		{
			if(ReqId != null){
				JTMLog.logger.debug(ReqId.getCurrentMinfo().getType()+"   EventEnded   "+ReqId.getReqGUID()+"  "+ReqId.getCurrentMinfo().getClassName()+"."+ReqId.getCurrentMinfo().getMethodName());
				if( ReqId.onMethodEnd(hasMethodFailed,timeStamp) ){ //the returning method is the root method for this controller request
					if(addToUPD){
						MethodInfo Minfo = ReqId.getRootMinfo();
						// Only a completed root is processed; the thread locals are cleared before
						// the timing calculation.
						if(Minfo.isCompleted()){
							reqIdTL.remove(); 
					        reqIdTL.set(null);
					        RootTracer.pojoBlockLocal.remove();
					        RootTracer.sqlBlockLocal.remove();
					        Minfo.calculateMinfo(ReqId,true);
							// For example, with a cut-off of 500 and an execution time of 800 the
							// entry goes to addToUPD, while 300 with no error or external call
							// goes to updateAllUrlDetails.
							boolean isMoreThanCutOff = Minfo.getExecutionTime() > UPDManager.getMethExecCutOff();
							if(isMoreThanCutOff || Minfo.isErrorURL() ||  Minfo.isExtCallURL()){
								addToUPD(Minfo);						
							}
							else if(!isMoreThanCutOff){
								updateAllUrlDetails(Minfo);
							}						
							ReqId.removeObjectFromCutOffMethodTracker(Minfo); //in case the method execution time was more than Cutoff Time then delete entry
							ReqId.freeMemory();
							ReqId = null;
				        }
					}
				}
			}
		}
		catch(Exception excpn)
		{
			JTMLog.logger.warn("[MethodEventProcessor - eventEnded ] Exception ", excpn);
		}	
	}
	
	/**
	 * Looks up the thread's identifier and forwards the end, but never handles root completion or
	 * clears the thread locals.
	 */
	public static void eventEnded(boolean hasMethodFailed, long timeStamp){
		try{
			RequestIdentifier ReqId = reqIdTL.get();
			if(ReqId != null){
				JTMLog.logger.debug(ReqId.getCurrentMinfo().getType()+"    EventEnded    "+ReqId.getReqGUID()+"    "+ReqId.getCurrentMinfo().getClassName()+"."+ReqId.getCurrentMinfo().getMethodName());
				ReqId.onMethodEnd(hasMethodFailed,timeStamp);
			}
		}catch(Exception excpn){
			JTMLog.logger.warn("[MethodEventProcessor - eventEnded ] Exception ", excpn);
		}
	}
	
	/**
	 * Forwards the end only; no root completion handling happens here.
	 */
	public static void pojoEventEnded(RequestIdentifier ReqId, boolean addToUPD, boolean hasMethodFailed, long timeStamp){
		try{
			if(ReqId != null){
				ReqId.onMethodEnd(hasMethodFailed,timeStamp);
			}
		}catch(Exception excpn){
			JTMLog.logger.warn("[MethodEventProcessor - pojoEventEnded ] Exception ", excpn);
		}
	}

	/**
	 * Each matched pattern name found in UPDManager's table gets its all-URL count updated; if no
	 * name matches, the URL tree is cleared.
	 */
	static private void updateAllUrlDetails(MethodInfo Minfo){	
		JTMLog.logger.info("URL "+Minfo.getProperties().get("requestID")+" matched patterns "+ Minfo.getUrlPatternsMatched());
		Iterator itr = Minfo.getUrlPatternsMatched().iterator();
		boolean doNull = true;
		while(itr.hasNext()){
			String pName = (String) itr.next();
			URLPatternData matchingUPD = (URLPatternData) UPDManager.getUPDTblWC().get(pName);
			if(matchingUPD != null){				
				matchingUPD.updateAllUrlCount(Minfo);
				doNull = false;
			}
		}
		if(doNull){
			Minfo.clearURLTree();
		}
	}
	
	/**
	 * Same lookup as updateAllUrlDetails, but adds the full URL info to each matching pattern.
	 */
	static private void addToUPD(MethodInfo Minfo){	
		JTMLog.logger.info("URL "+Minfo.getProperties().get("requestID")+" matched patterns "+ Minfo.getUrlPatternsMatched());
		Iterator itr = Minfo.getUrlPatternsMatched().iterator();
		boolean doNull = true;
		while(itr.hasNext()){
			String pName = (String) itr.next();
			URLPatternData matchingUPD = (URLPatternData) UPDManager.getUPDTblWC().get(pName);
			if(matchingUPD != null){				
				matchingUPD.addURLInfo(Minfo);
				doNull = false;
			}
		}
		if(doNull){
			Minfo.clearURLTree();
		}
	}
	
	/**
	 * Logs the stalled URL with its execution time so far, then clears its URL tree.
	 */
	public static void addStalledURLDetails(MethodInfo Minfo,RequestIdentifier requestIdentifier){	
			JTMLog.logger.warn("Stalled URL "+Minfo.getProperties().get("requestID")+"  "+Minfo.getExecutionTime()+" matched patterns "+ Minfo.getUrlPatternsMatched());
			Minfo.clearURLTree();
	}	
}
