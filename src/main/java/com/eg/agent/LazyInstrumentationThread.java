/*
 * Retransforms already loaded classes that match a configured lazy list, after a configured delay,
 * on a daemon thread. run first classifies each lazy-list name by where its slashes are, then
 * tests every modifiable loaded class with isRetransformRequired, which also drops classes covered
 * by EgClassFileTransformer's exclude lists. Chosen classes are retransformed one at a time
 * through a temporary EgClassFileTransformer that is registered before the loop and removed after
 * it. Nothing happens when the list is null or empty or retransformation is unsupported.
 */
package com.eg.agent;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Hashtable;

public class LazyInstrumentationThread extends Thread {
	
	private Instrumentation instrumentation;
	/**
	 * A is "/x/" (found after the start), B is "/x" (suffix), C is "x/" (prefix) and D is a bare
	 * name (exact match), all in slash-separated class name form.
	 */
	private enum Category {A,B,C,D};
	/**
	 * Holds slash-separated names. Each must be non-empty, since run reads its first and last
	 * characters and an exception there ends the whole run.
	 */
	private ArrayList lazyList = null;
	private boolean isRetransSupported;
	
	public LazyInstrumentationThread(Instrumentation instrumentation,boolean isRetransSupported,ArrayList lazyList){
		this.instrumentation  = instrumentation;
		this.lazyList = lazyList;	
		this.isRetransSupported = isRetransSupported;
		// Being a daemon, the thread does not keep the JVM from exiting during the delay.
		setName("eG JTM Lazy Retransform");
		setDaemon(true);
	}

	public void run() {
		
		if(lazyList == null || lazyList.size() == 0){
			return;
		}	
		
		// Check whether retransform is supported or not
		if(!isRetransSupported){
			return;
		}
		
		// Always false here; it is passed to the lazy transformer's constructor.
		boolean checkExcludeFlag = false;
		JTMLog.logger.info("PropsManager.lazyTimeInseconds :" + PropsManager.lazyTimeInseconds);
		try {			
			// sleep for configured lazy time.
			long sleepTime = PropsManager.lazyTimeInseconds * 1000;
			Thread.sleep(sleepTime);			
			JTMLog.debugLogger.info("R  E  T  R  A  N  S  F  O  R  M  Starting now !!!");
			JTMLog.debugLogger.info("lazyList :"+ lazyList);
			
			// Categorize each entry present in a lazy list and put it in Hashtable against its name.
            Hashtable categoryTable = new Hashtable();
			
			for (int k = 0; k < lazyList.size(); k++) {
				String thisName = (String)lazyList.get(k);
				int length = thisName.length();
				boolean firstSlash = false;
				boolean lastSlash  = false;
				
				Category category = Category.D; 
				char firstChar = thisName.charAt(0);
				char lastChar = thisName.charAt(length -1);
				if (firstChar == '/') firstSlash = true;
				if (lastChar == '/')  lastSlash = true;
				
				// For example "/util/" is A, "/Foo" is B, "com/acme/" is C and "com/acme/Foo" is
				// D; a lone "/" is A since it both starts and ends with a slash.
				if(firstSlash && lastSlash){
					category =  Category.A;
					
				}else if (firstSlash){
					category =  Category.B;
					
				}else if (lastSlash){
					category =  Category.C;
					
				}else{
					category =  Category.D;
					
				}
				
				if(category != null)categoryTable.put(thisName,category);
			}
			
			
			
			// get loaded classes  from instrumentation and add it to list if retransformation is required for it.
			Class[] classes = instrumentation.getAllLoadedClasses();
			ArrayList<Class<?>> classList = new ArrayList<Class<?>>();
			 
			for(int i = 0;i< classes.length; i++){
				
				// Classes the JVM reports unmodifiable, such as arrays and primitives, are never
				// considered.
				if(instrumentation.isModifiableClass(classes[i])){
					String className = classes[i].getName();
					
					if(isRetransformRequired(className,categoryTable)){
						JTMLog.debugLogger.info(" className  ==>" + className);
						classList.add(classes[i]);
					}
				}
			}
			
			JTMLog.debugLogger.info( " No.Of Classes :" + classList.size() + "  isRetransSupported :" + isRetransSupported);			
			JTMLog.debugLogger.info( " Retransform the Following classes only :" + classList);
			
			if(classList.size() > 0){
				EgClassFileTransformer lazyTransformer = new EgClassFileTransformer(checkExcludeFlag);
				// Registered as retransform-capable, since retransformClasses only invokes
				// transformers added that way.
				instrumentation.addTransformer(lazyTransformer,true);
				int success =0;
				ArrayList failList = new ArrayList();
				// Retransforms one class per call with a 20 ms pause, so a class the JVM rejects
				// fails alone and is recorded in failList instead of aborting the batch.
				for (int k = 0; k < classList.size();k++) {
					Class[] classesToRetransform = new Class[1];
					classesToRetransform[0] = classList.get(k);
					try{
						Thread.sleep(20);
						// retransform this class...
						JTMLog.debugLogger.info("Retranforming the Class - "+classesToRetransform[0].getName());
						instrumentation.retransformClasses(classesToRetransform);
						success = success + 1;
					}catch(Throwable t){
						JTMLog.debugLogger.error("Error while performing retransformation",t);
						failList.add(classesToRetransform[0].getName());
					}
				}	
				// Removed after the loop so the lazy transformer takes part only in this pass.
				instrumentation.removeTransformer(lazyTransformer);
				JTMLog.debugLogger.info("Transformer is successfully removed!");
				if(success > 0)JTMLog.debugLogger.info("Total no.of classes retransformed successfully :" + success );
				
				if(failList.size() > 0){
					JTMLog.debugLogger.info("Total no.of failed retransformed classes :" + failList.size());
					JTMLog.debugLogger.info("List of failed classes :" + failList);
				}	
			
			}
			
		} catch (Exception e) {
			JTMLog.debugLogger.error("Error in LazyInstrumentationThread",e);
		}
	}
	
	
	/**
	 * Walks the lazy list in order and stops at the first name that matches; that name's category
	 * decides which exclusion checks apply. A D match is dropped only if the class is in the
	 * exclude-class list, while other matches are also dropped by the exclude-package and
	 * exclude-pattern lists.
	 */
	private boolean isRetransformRequired(String className,Hashtable catTable){
		boolean result =false;
		
		if(className == null) return result; 
		// name will be in fully qualified name format separated by '.'. It should be separated by '/' to compare with 
		// names from lazy list.
		String fullyQualifiedClassName = className.replace('.','/');
		
		int k;
		boolean presentInLazyList = false;
		Category matchedCategory = null;
		String lazyName;
		Category category;
		
		for (k = 0; k < lazyList.size();k++) {
			lazyName = (String)lazyList.get(k);
			// get category from category table for this lazy name
			category = (Category)catTable.get(lazyName);
			
			
			switch(category) {
				case A :
					// The segment must appear after the start, so "/util/" matches
					// "com/acme/util/Foo".
					if(fullyQualifiedClassName.indexOf(lazyName)>0){
						presentInLazyList=true;
						matchedCategory = category;
					}
					break;
				case B :
					// "/Foo" matches "com/acme/Foo" but not "com/acme/BarFoo".
					if((fullyQualifiedClassName).endsWith(lazyName)){
						presentInLazyList=true;
						matchedCategory = category;
					}
					break;
				case C :
					// "com/acme/" matches every class in that package and its subpackages.
					if(fullyQualifiedClassName.startsWith(lazyName)){
						presentInLazyList=true;
						matchedCategory = category;
					}
					break;
				case D :
				    if (fullyQualifiedClassName.equals(lazyName)){
						presentInLazyList=true;
						matchedCategory = category;
					}
					break;
				default :
					break;
		  }
			if (presentInLazyList)break;
		} 	
		
		if(presentInLazyList){
			result = true;
			if (matchedCategory == Category.D){ 
				boolean isPresent = checkClasses(fullyQualifiedClassName);
				if(isPresent){
					result =false;
				}
			}else{
				boolean isPresentInClass = checkClasses( fullyQualifiedClassName);
				if(isPresentInClass){
					result =false;
				}
				
				if(result){
					boolean isPresentInPackage = checkPackages(fullyQualifiedClassName);
					if(isPresentInPackage){
						result =false;
					}
				}
				if(result){
					boolean isPresentInPattern = checkPatterns(fullyQualifiedClassName);
					if(isPresentInPattern){
						result =false;
					}
				}				
			}		
		}
		return result;
	}

	
	/**
	 * A pattern matches at the start of the name or right after any slash: "Proxy" excludes
	 * "com/acme/ProxyFoo" and "Proxy/X".
	 */
	private boolean checkPatterns(String className) {

		boolean isPresent = false;
		ArrayList excludeList = EgClassFileTransformer.getExcludePatternList();
		int len = excludeList.size();
		for (int k = 0 ; k < len ; k++) {
			String pkgname = (String) excludeList.get(k);
			if(className.startsWith(pkgname) || className.indexOf("/" + pkgname) > 0){
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}
	
	
	/**
	 * A plain prefix test against the slash-form name, so entries must use '/' separators to
	 * match.
	 */
	private boolean checkPackages(String className) {
		
		boolean isPresent = false;
		ArrayList excludeList = EgClassFileTransformer.getExcludePackageList();
		for (int i = 0; i < excludeList.size();i++) {
			String exPackageName = (String)excludeList.get(i);
			if (className.startsWith(exPackageName)) {
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}
	
	
	/**
	 * Exact lookup of the slash-form name in the exclude-class list.
	 */
	private boolean checkClasses(String className) {
		boolean isPresent = false;
		
		if(EgClassFileTransformer.GetExcludeClassList().contains(className)){
			isPresent = true;
		}
		return isPresent;
	}
	
}
