package com.eg.jtm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Runs on a separate thread for a request whose root method is still open. It forces the open
 * methods to end, records the request as stalled and releases its per-thread state.
 */
public class LongRunningTrackerThread implements Runnable {

	private RequestIdentifier requestIdentifier = null;
	private Thread parentThread = null;
	private JTMPojoBoolean booleanPojoObject = null;
    private JTMSqlBoolean booleanSqlObject = null;
	/**
	 * 
	 * @param requestIdentifier : root requestIdentifier
	 */
	public LongRunningTrackerThread( final RequestIdentifier requestIdentifier,final JTMPojoBoolean booleanPojoObject, final JTMSqlBoolean booleanSqlObject, final Thread parentThread) {
		this.requestIdentifier = requestIdentifier;
		this.parentThread = parentThread;
		this.booleanPojoObject = booleanPojoObject;
		this.booleanSqlObject = booleanSqlObject;
		
	}
	
	@Override
	public void run() {
				
		// With no request or parent thread there is nothing to close or clean.
		if ( requestIdentifier == null ||  parentThread == null )
		{
			return;
		}
		
		
		//Cleanup the thread local of the current thread
		MethodEventProcessor.removeObjectFromThreadLocal();
		
		//removing this request's thread local details from the parent thread
		clearParentThreadLocalDetails( );
		
		final MethodInfo rootMinfo = requestIdentifier.getRootMinfo();
		// Every forced end uses this single timestamp, so all methods still open are closed at the
		// same time.
		long timestamp = JTMUtils.getTimeStamp();
		
		//keep ending the method until the root method is completed
		while( !rootMinfo.isCompleted() )
		{
			// Each call ends the innermost open method. The loop repeats until the root is closed,
			// sleeping 1 ms between passes.
			requestIdentifier.onMethodEnd(false, timestamp);
			
			try
			{
				Thread.currentThread().sleep(1);
			}
			catch (Exception ignored)
			{
			}
			
		}//while
		
		//Method is not in progress and its completed. Safe to add to stalledURLDetails
		MethodEventProcessor.addStalledURLDetails( rootMinfo, requestIdentifier );
		requestIdentifier.removeObjectFromCutOffMethodTracker(rootMinfo);
	
        requestIdentifier.freeMemory();
        requestIdentifier = null;		
		
	}

	
	
	/**
	 * Clears the values of this request that the parent thread holds in its thread locals.
	 */
	private boolean clearParentThreadLocalDetails( )	{
		// Reads the parent thread's ThreadLocalMap by reflection and nulls only the entry values
		// that are this request's own objects. Returns true if any entry was cleared; every
		// reflection failure returns false or is skipped.
		boolean result = false;
		//some one specifically set the value to null
		if( parentThread == null )
			return result;
		
		
		/*
		 * Step 1: get a declared field and set it accessible
		 */
		Field threadLocalsField = null;
		try	{
			threadLocalsField = Thread.class.getDeclaredField("threadLocals");	
			threadLocalsField.setAccessible(true);
		}
		catch(RuntimeException e)	{
			//permission not available, or java.lang not opened to this agent
			return result;
		}
		catch( NoSuchFieldException e)	{
			//no such field for the given Jvm
			return result;
		}

		/*
		 * Step two: get the class name for threadLocals
		 */
		Class threadLocalMapKlazz = null;
		try {
			threadLocalMapKlazz = Class.forName( "java.lang.ThreadLocal$ThreadLocalMap" );
		} catch (ClassNotFoundException e) {
			//java.lang.ThreadLocal$ThreadLocalMap not found on specific JVM
			return result;
		}

		try	{
			/*
			 * Step three : get the declared field 'table' of class ThreadLocal$ThreadLocalMap
			 */
			Field tableField = threadLocalMapKlazz.getDeclaredField( "table" );

			// Step four : make it accessible
			tableField.setAccessible( true );

			Object threadLocalMap = threadLocalsField.get(parentThread);
			if( threadLocalMap == null )
				return result;

			//Step five : get the table 
			Object table = tableField.get(threadLocalMap);
			if( table == null )
				return result;

			//Step six: calculate the size of the table
			int threadLocalCount = Array.getLength( table );
			
			// Iterate over each index , get the subtables
			for(int i =0; i< threadLocalCount; i++) {

				Object entry = Array.get( table, i);
				if( entry == null )
					continue;

				Object value = null;
				try	{
					//value field for thread is available in entry object
					Field valueField = entry.getClass().getDeclaredField("value");
					//make it accessible
					valueField.setAccessible( true );
					//get the Object of type "value"
					// the object can be instance of  com.eg.jtm.xxx 
					value = valueField.get( entry );
					if( value == null )	{
						continue;
					}
					
					String className = value.getClass().getName();
					// Skips values of other packages before the identity checks, so other
					// libraries' thread locals are never touched.
					if( className.startsWith("com.eg.jtm." )== false)
						continue;
					
					if( value instanceof RequestIdentifier)	{
						// Matching is by identity (==), so an equal but different object held by
						// another request is left alone.
						if( requestIdentifier == value)	{
							valueField.set(entry,null);					
							result=true;
						}
					}
					else if (value instanceof JTMPojoBoolean) {
						if (booleanPojoObject == value) {
							valueField.set(entry,null);
							result=true;
						}
					}
					
					else if (value instanceof JTMSqlBoolean) {
						if (booleanSqlObject == value) {
							valueField.set(entry,null);
							result=true;
						}
					}
					
					else
						continue;
					
				}catch (Exception e) {
					//could not set this to null
				}
			}
		}
		catch(SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			//table object not present or not readable
		}
		catch(Throwable e) {
		}

		return result;
	}//clearParentThreadLocalDetails
	
	
	
}//LongRunningTrackerThread
