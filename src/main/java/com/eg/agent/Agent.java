/*
 * Bootstraps the monitoring agent when the JVM calls premain for a -javaagent jar. The static
 * block runs first: it finds the folder holding eg_jtm.jar, either from the URLs of the loading
 * class loader or else from java.class.path, and while doing so sets EG_JTM_HOME and EG_LOG_HOME
 * as system properties. premain then checks the Java version and, on 6 and later, adds the jar to
 * the bootstrap search. It copies EG_JTM_HOME into PropsManager, starts the server thread, and
 * registers the class file transformer only if PropsManager reports monitoring enabled.
 */
package com.eg.agent;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.jtm.StartServer;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

public class Agent {
	/**
	 * Matched as a suffix of class loader URLs and as a substring of class path entries, and also
	 * used to cut the folder out of the jar path.
	 */
	private static String jtmJarName = "eg_jtm.jar";
	private static String jtmHome = null;
	private static String propsHome = null;
	private static String logHome = null;
	/**
	 * Set only by setEgSystemProperties, and stays null when EG_LOG_HOME is "none" or no home
	 * folder was found. Its null initializer runs before the static block, so the value set there
	 * survives.
	 */
	private static String logFolderHome = null;
	
	static {
		propsHome = System.getProperty("EG_PROPS_HOME");
		logHome = System.getProperty("EG_LOG_HOME");
		// Must follow the two reads above: propsHome is passed in and logHome is read during the
		// call, which may also overwrite propsHome and logFolderHome.
		jtmHome = getJtmHomeFolder(propsHome,logHome);
		
	}
	
	private Agent(final Instrumentation inst) {
		// Used to prevent this class being instantiated.
	}

	public static void premain(final String agentArgs, final Instrumentation inst){

		// A null home means no matching jar was found by either search; the agent then stays
		// inactive but the JVM keeps running.
		if(jtmHome==null || jtmHome.length() <= 0){
			System.out.println(" Cannot find the JTM Home Folder..");
			return;
		}
		
		String version = System.getProperty("java.version");
		System.out.println(new Date() + " [eG JTM  - Java version is  :" + version);
		System.out.println(new Date() + " [eG JTM  - HomeFolder is    :" + jtmHome);
		System.out.println(new Date() + " [eG JTM  - PropsFolder is   :" + propsHome);
		System.out.println(new Date() + " [eG JTM  - logFolderHome is :" + logFolderHome);

		// "1.8.0_202" names the version in its second token (8); "11.0.2", "17" and "17-ea" in
		// their first. Only an empty version takes the exit branch below.
		StringTokenizer st= new StringTokenizer(version,".-");
		int count =  st.countTokens();
		// A JVM whose version is below 5 gets no monitoring and no exit.
		if(count > 0){
			String majorVersionToken = st.nextToken();
			if(majorVersionToken.equals("1") && st.hasMoreTokens()){
				majorVersionToken = st.nextToken();
			}
			// Any Exception from the lines below, not just a bad version number, lands in this
			// catch and stops the JVM.
			try{
				//convert majorVersionToken to integer
				int mainVer = Integer.parseInt(majorVersionToken);  	
				if(mainVer >= 5){
					boolean isJDK6 = false;
			        // appendToBootstrapClassLoaderSearch exists only from Java 6, so Java 5 skips
			        // it; isJDK6 carries that outcome to the transformer.
			        if(mainVer >= 6){
			        	isJDK6 = true;
			        	// Trying to load the JTM jar file to BootstrapClassLoader
			    		boolean isAppend = Agent.appendJarToBootstrapClassLoader(jtmHome, inst, jtmJarName);
			    		if(isAppend){
							System.out.println(new Date() + " JTM jar file is added to BootstrapClassLoader successfully !!!");
						}		
			    	}
			        
			        // Reads the value setEgSystemProperties stored during class initialization:
			        // the props folder if EG_PROPS_HOME was given, otherwise the jar's folder.
			        PropsManager.EG_JTM_HOME = System.getProperty("EG_JTM_HOME");  
			        StartServer.startThread();
			        logSystemProperties();
			        // An aborted start-up (JTM_Error) leaves the application unmonitored.
			        if (PropsManager.getJTMEnabled()) {
						new EgClassFileTransformer(inst,isJDK6,true);
			        }
				}
			}catch (Exception e) {
				System.out.println(" eG Java Transaction Monitor supports from 1.5 onwards. Exiting..."+e);
				System.exit(0);
			}
		}else{
			System.out.println( "-javaagent:<< ...path of " +jtmJarName+ " >> is not configured properly. Exiting ...");
			System.exit(0);
		}		
	}
	
	/**
	 * Opens jtmHome/jarName and appends it to the bootstrap search path so bootstrap-loaded
	 * classes can resolve the agent's classes; if the jar cannot be opened, it prints the stack
	 * trace and returns false.
	 */
	private static boolean appendJarToBootstrapClassLoader(String jtmHome,Instrumentation instrumentation,String jarName ){
		boolean result = false;
		
		File egNewJtmFile = new File(jtmHome + "/" + jarName);
		JarFile newJtmJarFile = null;
		try {
			newJtmJarFile = new JarFile(egNewJtmFile);
			instrumentation.appendToBootstrapClassLoaderSearch(newJtmJarFile);
			result = true;
		} catch (IOException e) {
			System.out.println("Exception while adding jar file to bootstrap classloader ...");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the folder holding eg_jtm.jar, or null if none is found, and on success also calls
	 * setEgSystemProperties. Under a URLClassLoader the first URL whose path ends with the jar
	 * name and opens as a jar wins; a URL that fails to parse or open is skipped and the loop
	 * moves on.
	 */
	private static String getJtmHomeFolder(String propsfileHome,String logHome){
		String jtmFolder = null;
	   
		ClassLoader classLoader =  Agent.class.getClassLoader();
		
		// Other loaders, such as the application loader from Java 9 on, expose no URLs, so the
		// class path is searched instead.
		if(classLoader instanceof URLClassLoader){
			
			URL[] urls = ((URLClassLoader)classLoader).getURLs();
			JarFile agentJarFile = null;
			for(int i =0;i < urls.length;i++){
				String fileName = urls[i].getFile();
				if(fileName!=null && fileName.endsWith(jtmJarName)){
					try {
						// The URL's path is percent-encoded: "my%20dir" is the folder "my dir".
						agentJarFile = new  JarFile(new URI(fileName).getPath());
						String name = agentJarFile.getName();
						// Cuts at the separator just before the jar name: "/opt/eg/lib/eg_jtm.jar"
						// gives "/opt/eg/lib".
						jtmFolder = name.substring(0, (name.indexOf(jtmJarName)-1));	
						setEgSystemProperties(jtmFolder,propsfileHome);	
						return jtmFolder;
					} catch (IOException | URISyntaxException e) {
						// Try the next matching entry.
						e.printStackTrace();
					}finally{
						if (agentJarFile != null) {
							try {
								agentJarFile.close();
							} catch (IOException e) {
								// Cannot really do anything here.
							}
						}
					}
		    	}
			}
		}else{
			jtmFolder = getEGAgentInstallDirectory();
			setEgSystemProperties(jtmFolder,propsfileHome);	
		}
		
		return jtmFolder;
	}
	
	/**
	 * Sets EG_JTM_HOME and EG_LOG_HOME and fills propsHome and logFolderHome; a null folder does
	 * nothing. Without EG_PROPS_HOME the jar folder doubles as the props folder.
	 */
	private static void setEgSystemProperties(final String btmFolder,String propsfileHome){
		if(btmFolder !=null){
		
			if(propsfileHome !=null && propsfileHome.length() > 0){				
				System.setProperty("EG_JTM_HOME", propsfileHome);
			}else {			
				propsfileHome =btmFolder;  // MAKE PROPSFOLDER SAME as BTM folder
				propsHome = btmFolder;
				System.setProperty("EG_JTM_HOME", btmFolder);
			}
			
			// The log folder is named after the last path segment of the props folder: props
			// "/opt/eg/props" with EG_LOG_HOME "/var/log" gives "/var/log/props", and a trailing
			// separator on the log home is not doubled. With no log home, logs go to the props
			// folder itself; "none" in any letter case is stored as "none".
			if(propsfileHome !=null && propsfileHome.length() > 0){
				String sep = System.getProperty("file.separator");
				int lastIndex = propsfileHome.lastIndexOf(sep);
				String folderName = null;
				// Only a separator past position 0 splits the path, so "/props" keeps its leading
				// separator as the folder name.
				if(lastIndex >0){
					folderName = propsfileHome.substring(lastIndex + 1);
				}else{
					folderName = propsfileHome;
				}
				
				if(logHome !=null && logHome.length() > 0){
					if(logHome.equalsIgnoreCase("none")){
						System.setProperty("EG_LOG_HOME", "none");					
					}else{
						if(logHome.endsWith(sep)){
							logFolderHome =logHome + folderName;
						}else{
							logFolderHome =logHome + sep + folderName ;
						}				
						System.setProperty("EG_LOG_HOME", logFolderHome);
					}
				}else{
					logFolderHome = propsfileHome;
					System.setProperty("EG_LOG_HOME", logFolderHome);
				}		
			}
		}
	}
	
	/**
	 * Returns the canonical folder of a class path entry containing eg_jtm.jar, checking the last
	 * entry first and then the first match in order. It returns null if nothing matches, the entry
	 * does not exist, or any Exception occurs, for example when java.class.path is unset.
	 */
	private static String getEGAgentInstallDirectory() {
	    try {
	        String systemClassPath = System.getProperty("java.class.path");
	        
	        // First check whether the last entry of the system classpath holds the agent jar.
	        String agentInstallEntry = systemClassPath.substring(systemClassPath.lastIndexOf(File.pathSeparator) + 1);
	        if (!agentInstallEntry.contains(jtmJarName)) {
	            // Otherwise search the remaining entries of the system classpath.
	            StringTokenizer cpTokenizer = new StringTokenizer(systemClassPath, File.pathSeparator);
	            while (cpTokenizer.hasMoreTokens()) {
	                String cpEntry = cpTokenizer.nextToken();
	                if (cpEntry.contains(jtmJarName)) {
	                    return getInstallDirPath(cpEntry);
	                }
	            }
	        } else {
	            return getInstallDirPath(agentInstallEntry);
	        }
	    } catch(Exception e) {
	        e.printStackTrace(System.out);
	    }
	    return null;
	}
	
	/**
	 * Only an existing path yields a result; its parent, e.g. "lib" for "lib/eg_jtm.jar", is
	 * resolved to a canonical path. A bare "eg_jtm.jar" has no parent and gives null.
	 */
	private static String getInstallDirPath(String agentInstallEntry) {
	    if (new File(agentInstallEntry).exists()) {
	        File agentInstallDir = new File(agentInstallEntry).getParentFile();
	        if (agentInstallDir != null) {
	            try {
	                return agentInstallDir.getCanonicalPath();
	            } catch (IOException e) {
	                return null;
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Writes every system property, including the EG_ values set above, to the debug log, and does
	 * nothing unless debug is enabled.
	 */
	private static void logSystemProperties() {
		
		if(JTMLog.debugLogger.isDebugEnabled()){
				
			Properties jvmProperties = System.getProperties();
			Set keySet = jvmProperties.keySet();
			Iterator itr = keySet.iterator();
			JTMLog.debugLogger.debug(" **************** System Properties ********************");
			while (itr.hasNext()) {
				String propsKey = (String) itr.next();
				String propsValue = jvmProperties.getProperty(propsKey);
				JTMLog.debugLogger.debug(propsKey + " == " + propsValue);
	
			}
		}
	}
}
