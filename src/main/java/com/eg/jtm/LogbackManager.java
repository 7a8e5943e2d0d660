/*
 * Reads logging settings from a properties file or a Properties object, checks each value and
 * stores it in LogbackFileUtils, then has that class build or rebuild the loggers.
 * initLogProperties acts only when the EG_LOG_HOME system property is set and non-empty. The value
 * "none", in any case, stores defaults without building any appender. Any other value reads
 * jtmHome/jtmLogging.props, resets the logback context and starts the JTM logger in the
 * EG_LOG_HOME folder. updateLogProps applies later changes: a new level takes effect on the live
 * logger, and other changes set isModified, which triggers one rebuild at the end.
 */
package com.eg.jtm;

import com.eg.ch.qos.logback.classic.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/*Log provider class for ch.qos.logback logger*/
public class LogbackManager
{

    private static final String defaultJtmLogFileName  = "JTMLog.log";

    /**
     * OFF means nothing is written until a level is set in the properties.
     */
    private static final Level   defaultJtmLogLevel    = Level.OFF;

    /**
     * Five rolled files kept beside the active file.
     */
    private static final int     defaultJtmLogFileMaxCount = 5;

    /**
     * In megabytes; files roll at 10MB.
     */
    private static final int     defaultJtmLogFileLimit = 10;
    
    /**
     * Async queue capacity, in events.
     */
    private static final int defaultQueueSize = 500;
    
    /**
     * 0 keeps every event when the async queue runs low.
     */
    private static final int defaultDiscardThresholdLimit = 0;
    

    /**
     * Property keys read by both initLogProperties and updateLogProps.
     */
    private static final String LOG_LEVEL     = "LOG_LEVEL";

    private static final String LOG_FILE_COUNT = "LOG_FILE_COUNT";

    private static final String LOG_FILE_SIZE  = "LOG_FILE_SIZE";

    private static final String LOG_FILE_NAME  = "LOG_FILE_NAME";
    
    private static final String QUEUE_SIZE = "QUEUE_SIZE";
    
    private static final String DISCARDING_THRESHOLD = "DISCARDING_THRESHOLD";

    /**
     * Set by the update helpers when a change needs an appender rebuild, and cleared in
     * updateLogProps after the rebuild. Level changes never set it, since they apply live.
     */
    private static boolean      isModified     = false;

  
    /**
     * If EG_LOG_HOME is unset or empty, the method neither stores settings nor starts any logger.
     */
    public static void initLogProperties( final String jtmHome )
    {
        // Check for EG_LOG_HOME and if is None set default Log properties
        String logFolderHome = System.getProperty( "EG_LOG_HOME" );
        if ( logFolderHome != null && logFolderHome.length() > 0 )
        {
            // In this branch the defaults are stored, but start is not called, so no JTM file
            // appender is built here.
            if ( logFolderHome.equalsIgnoreCase( "none" ) )
            {
                JTMLog.isNone = true;
                System.out.println( "EG_LOG_HOMEis None. Applying default logging properties" );
                setDefaultLogging();
            }
            else
            {
                try
                {
                    // Example: jtmHome "/opt/jtm" gives "/opt/jtm/jtmLogging.props".
                    final String logPropsFileName = jtmHome + File.separatorChar + "jtmLogging.props";
                    final File logPropsFile = new File( logPropsFileName );
                    final Properties logProps = new Properties();
                    // try-with-resources closes the stream even if load fails. A missing file
                    // throws FileNotFoundException, which leads to the default settings below.
                    try ( InputStream in = new BufferedInputStream( new FileInputStream( logPropsFile ) ) )
                    {
                        logProps.load( in );
                    }

                    final String logLevel = logProps.getProperty( LOG_LEVEL );
                    final String logFileCount = logProps.getProperty( LOG_FILE_COUNT );
                    final String logFileSize = logProps.getProperty( LOG_FILE_SIZE );
                    final String logFileName = logProps.getProperty( LOG_FILE_NAME );
                    
                    final String qSize = logProps.getProperty( QUEUE_SIZE );
                    // Non-numeric queue or threshold text makes parseInt throw, and the catch then
                    // applies defaults to all six settings, not only this one.
                    int queue_size = defaultQueueSize;
                    if ( qSize != null && qSize.length() >0 ) {
                        queue_size = Integer.parseInt( qSize );
                    }
                    
                    final String  discardThresholdString= logProps.getProperty( DISCARDING_THRESHOLD );
                    int threshold = defaultDiscardThresholdLimit;
                    if ( discardThresholdString != null && discardThresholdString.length() > 0 ) {
                        threshold = Integer.parseInt( discardThresholdString );
                    }
                    
                                        
                    // Each setter falls back to its own default on a missing or bad value instead
                    // of throwing; for example, LOG_FILE_SIZE "abc" stores 10.
                    setLogLevel( logLevel );
                    setLogFileCount( logFileCount );
                    setLogFileSize( logFileSize );
                    setLogFileName( logFileName );
                    setQueueSize( queue_size );
                    setDiscardThreshold( threshold );
                }
                catch ( Exception e )
                {
                    System.out.println( "Exception Occured while Reading logging properties from jtmLogging.props" );
                    System.out.println( "eG JTM proceeds with default logging properties " );
                    // Overwrites any values stored before the failure, so no settings from the
                    // file are mixed with defaults.
                    setDefaultLogging();
                }
                
                //Resetting Logger
                LogbackFileUtils.reset();
                //Calling Log re-initialization
                LogbackFileUtils.start( logFolderHome );
            }
        }
    } // initLogProperties


    /**
     * Unknown level names give null and are ignored, so the current level stays. A known level is
     * applied only when it differs from the stored one.
     */
    private static void updateLogLevel( final String logLevel )
    {
        Level resultLevel = getLevelFromProps( logLevel ); 
        if ( resultLevel != null) {
            Level nowLevel = LogbackFileUtils.getJtmLogLevel();
            if ( !resultLevel.equals( nowLevel ) )
            {   
                LogbackFileUtils.setLogbackLevel( resultLevel );
            }
        }
        
    } //updateLogLevel
    
   
    /**
     * Stores only a positive size that differs from the current one; "0", "-2" or "abc" leave the
     * current size unchanged.
     */
    private static void updateLogFileSize( final String logFileSize )
    {
        try{
            final int newSize = Integer.parseInt( logFileSize );
            final int nowSize = LogbackFileUtils.getJtmLogFileLimit();
            if ( newSize > 0 && newSize != nowSize )
            {
                isModified = true;
                LogbackFileUtils.setJtmLogFileLimit( newSize );
            }
        } catch( NumberFormatException e ){
            
        }
        
    }//updateLogFileSize
    
    /**
     * Applies the same rule as the size update: only a positive count that differs is stored, and
     * other input is ignored.
     */
    private static void updateLogFileCount( final String logFileCount )
    {
        try{
            final int newCount = Integer.parseInt( logFileCount );
            final int nowCount = LogbackFileUtils.getJtmLogFileMaxCount();
            if ( newCount > 0 && newCount != nowCount )
            {
                isModified = true;
                LogbackFileUtils.setJtmLogFileMaxCount( newCount );
            }
        } catch( NumberFormatException e ){
            
        }
        
    }//updateLogFileCount

    /**
     * The comparison ignores case, so "jtmlog.log" against "JTMLog.log" counts as no change. A
     * null current name always compares unequal, so the new name is stored.
     */
    public static void updateLogFileName( final String newFileName )
    {
        try
        {
            final String nowFileName = LogbackFileUtils.getJtmLogFileName();
            if ( !newFileName.equalsIgnoreCase( nowFileName ) )
            {   
                LogbackFileUtils.setJtmLogFileName( newFileName );
                isModified = true;
            }
        }
        catch ( Exception e )
        {
            
        }
        
    }// updateLogFileName
    
   

    /**
     * A rebuild is flagged only for a positive size that differs; e.g. current 500, new "1000"
     * stores 1000.
     */
    private static void updateQSize( String qSize ) {

        int queue_size = defaultQueueSize;
        queue_size = Integer.parseInt( qSize );
        
        int currentQSize = LogbackFileUtils.getQsize();
        if (  queue_size != currentQSize && queue_size > 0 )
        {
            isModified = true;
            setQueueSize( queue_size );
        }
        
    }//updateQSize
    
    /**
     * Zero is accepted and negatives are ignored; e.g. current 0 and "50" stores 50 and flags a
     * rebuild.
     */
    private static void updateThreshold ( String discardThresholdString ) {
        
        int threshold = defaultDiscardThresholdLimit;
        if ( discardThresholdString != null && discardThresholdString.length() > 0 ) {
            threshold = Integer.parseInt( discardThresholdString );
        }
        
        
        int currentThreshold = LogbackFileUtils.getThreshold();
        if (  currentThreshold != threshold && threshold >= 0 )
        {
            isModified = true;
            setDiscardThreshold( threshold );
        }
        
    }//updateThreshold

    
    /**
     * Applies only keys that are present and non-empty, and the rest keep their current values.
     * initLogProperties differs: it resets missing keys to their defaults.
     */
    public static void updateLogProps( final Properties logProps )
    {
        final String logLevel = logProps.getProperty( LOG_LEVEL );
        final String logFileCount = logProps.getProperty( LOG_FILE_COUNT );
        final String logFileSize = logProps.getProperty( LOG_FILE_SIZE );
        final String logFileName = logProps.getProperty( LOG_FILE_NAME );
        
        final String qSize = logProps.getProperty( QUEUE_SIZE );
        final String  discardThresholdString= logProps.getProperty( DISCARDING_THRESHOLD );
        
        if ( logLevel != null && logLevel.length() >0 ) {
            updateLogLevel( logLevel );
        }
        
        if ( logFileCount != null && logFileCount.length() >0 ) {
            updateLogFileCount( logFileCount );
        }
        
        if ( logFileSize != null && logFileSize.length() >0 ) {
            updateLogFileSize( logFileSize );
        }
        
        if ( logFileName != null && logFileName.length() >0 ) {
            updateLogFileName( logFileName );
        }
        
        
        if ( qSize != null && qSize.length() >0 ) {
            updateQSize( qSize );
        }
        
        if ( discardThresholdString != null  && discardThresholdString.length() >0 ) {
            updateThreshold( discardThresholdString );
        }
        
        
        // Any number of changed values leads to one rebuild. If the logger was never built,
        // reInitializeJTMLogger does nothing, the flag is still cleared, and the new values wait
        // for the next start.
        if ( isModified ) {
            LogbackFileUtils.reInitializeJTMLogger();
            isModified = false;
        }
    }//updateLogProps


    /**
     * Matches seven level names without regard to case and returns null for anything else.
     */
    private static Level getLevelFromProps( final String logLevel )
    {
        Level resultLevel = null;
        final String lowerCaseLevel = logLevel.toLowerCase();

         if ( lowerCaseLevel.equals( "all" ) )
        {
            resultLevel = Level.ALL;
        }
        else if ( lowerCaseLevel.equals( "off" ) )
        {
            resultLevel = Level.OFF;
        }
        else if ( lowerCaseLevel.equals( "info" ) )
        {
            resultLevel = Level.INFO;
        }
        else if ( lowerCaseLevel.equals( "warn" ) )
        {
            resultLevel = Level.WARN;
        }
        else if ( lowerCaseLevel.equals( "debug" ) )
        {
            resultLevel = Level.DEBUG;
        } 
        else  if ( lowerCaseLevel.equals( "trace" ) )
        {
            resultLevel = Level.TRACE;
        } 
        else if ( lowerCaseLevel.equals( "error" ) )
        {
            resultLevel = Level.ERROR;
        }
        return resultLevel;
    }
    
    /**
     * Stores all six default settings but builds no appender.
     */
    private static void setDefaultLogging()
    {
        LogbackFileUtils.setJtmLogFileName( defaultJtmLogFileName );
        LogbackFileUtils.setJtmLogFileLimit( defaultJtmLogFileLimit );
        LogbackFileUtils.setJtmLogLevel( defaultJtmLogLevel );
        LogbackFileUtils.setJtmLogFileMaxCount( defaultJtmLogFileMaxCount );
        setQueueSize( defaultQueueSize );
        setDiscardThreshold( defaultDiscardThresholdLimit );
        
    }
    
    /**
     * A null or empty name falls back to "JTMLog.log".
     */
    private static void setLogFileName( final String logFileName )
    {
        if ( logFileName != null && logFileName.length() > 0 )
        {
            LogbackFileUtils.setJtmLogFileName( logFileName );

        }
        else
        {
            LogbackFileUtils.setJtmLogFileName( getDefaultJtmLogFileName() );
        }
    }

    /**
     * Examples: "20" stores 20, while "-3", "0" and "abc" each store the default 10.
     */
    private static void setLogFileSize( final String logFileSize )
    {
        if ( logFileSize != null && logFileSize.length() > 0 )
        {
            int fileSize = 0;
            try
            {
                fileSize = Integer.parseInt( logFileSize );
                if ( fileSize <= 0 )
                {
                    fileSize = getDefaultJtmLogFileLimit();

                }
            }
            catch ( Exception e )
            {
                fileSize = getDefaultJtmLogFileLimit();
            }
            LogbackFileUtils.setJtmLogFileLimit( fileSize );
        }
        else
        {
            LogbackFileUtils.setJtmLogFileLimit( getDefaultJtmLogFileLimit() );
        }

    }

    /**
     * Only null is tested up front; an empty string fails parseInt and reaches the default through
     * the catch, which gives the same result.
     */
    private static void setLogFileCount( final String logFileCount )
    {
        if ( logFileCount != null )
        {
            int fileCount = 0;
            try
            {
                fileCount = Integer.parseInt( logFileCount );
                if ( fileCount <= 0 )
                {
                    fileCount = getDefaultJtmLogFileMaxCount();
                }
            }
            catch ( Exception e )
            {
                fileCount = getDefaultJtmLogFileMaxCount();
            }
            LogbackFileUtils.setJtmLogFileMaxCount( fileCount );
        }
        else
        {
            LogbackFileUtils.setJtmLogFileMaxCount( getDefaultJtmLogFileMaxCount() );
        }

    }// setLogFileCount

    /**
     * Unknown names such as "fatal" store the default OFF, unlike getLevelFromProps, which returns
     * null for them.
     */
    private static void setLogLevel( final String logLevel )
    {
        if ( logLevel != null && logLevel.length() > 0 )
        {
            final String lowerCaseLevel = logLevel.toLowerCase();

            if ( lowerCaseLevel.equals( "all" ) )
            {
                LogbackFileUtils.setJtmLogLevel( Level.ALL );
            }
            else if ( lowerCaseLevel.equals( "off" ) )
            {
                LogbackFileUtils.setJtmLogLevel( Level.OFF );
            }
            else if ( lowerCaseLevel.equals( "info" ) )
            {
                LogbackFileUtils.setJtmLogLevel( Level.INFO );
            }
            else if ( lowerCaseLevel.equals( "warn" ) )
            {
                LogbackFileUtils.setJtmLogLevel( Level.WARN );
            }
            else if ( lowerCaseLevel.equals( "debug" ) )
            {
                LogbackFileUtils.setJtmLogLevel( Level.DEBUG );
            } 
            else if ( lowerCaseLevel.equals( "trace" ) )
            {
                LogbackFileUtils.setJtmLogLevel( Level.TRACE );
            } 
            else if ( lowerCaseLevel.equals( "error" ) )
            {
                LogbackFileUtils.setJtmLogLevel( Level.ERROR );
            }
            else 
            {
                LogbackFileUtils.setJtmLogLevel( getDefaultJtmLogLevel() );
            }
            
        }//if
        
        else 
        {
            LogbackFileUtils.setJtmLogLevel( getDefaultJtmLogLevel() );
        }
        
    }//setLogLevel
    
    
    /**
     * Zero or negative sizes become 500.
     */
    private static void setQueueSize( int qSize ) {        
        
        if ( qSize > 0 ) {
            LogbackFileUtils.setAsyncQueueSize( qSize );
        }else {
            LogbackFileUtils.setAsyncQueueSize( defaultQueueSize );
        }
    }
    
    /**
     * Negative thresholds become 0; 0 itself is kept.
     */
    private static void setDiscardThreshold( int threshold ) {        
        
       if ( threshold >= 0 ) {
           LogbackFileUtils.setDiscardThreshold(  threshold );
           
       }else {
           LogbackFileUtils.setDiscardThreshold( defaultDiscardThresholdLimit );
       }
            
    }
    
    
    public static String getDefaultJtmLogFileName()
    {
        return defaultJtmLogFileName;
    }

    public static Level getDefaultJtmLogLevel()
    {
        return defaultJtmLogLevel;
    }

    public static int getDefaultJtmLogFileMaxCount()
    {
        return defaultJtmLogFileMaxCount;
    }

    public static int getDefaultJtmLogFileLimit()
    {
        return defaultJtmLogFileLimit;
    }


    
}// Manager
