/*
 * Builds the logback appenders for two named loggers from settings held in static fields here, and
 * rebuilds them when those settings change. The settings come in through the static setters, which
 * LogbackManager calls. start(filePath) detaches any old async appender and builds a rolling file
 * appender wrapped in an async appender on the JTMLog logger. reInitializeJTMLogger repeats the
 * build in the remembered folder. startDebug builds a separate rolling appender with a fixed name,
 * count and size, and attaches it directly to the JTMDebug logger. The settings are read only
 * while a build runs, except the level, which setLogbackLevel also applies to the live logger.
 */
package com.eg.jtm;

import com.eg.ch.qos.logback.classic.AsyncAppender;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.org.slf4j.LoggerFactory;

/**
 * Configures the logback appenders of the JTM loggers from the logging properties.
 */
public class LogbackFileUtils
{
    
    /**
     * Logger name that initJTMLogger, stop and setLogbackLevel each pass to getLogger, so they all
     * act on the same logback logger.
     */
    public static final String JTMLogger      = "JTMLog";
    
    public static final String JTMDebugLogger = "JTMDebug";

    /**
     * Guards initJTMLogger so a second call does not attach a second appender;
     * start and reInitializeJTMLogger clear it before rebuilding.
     */
    private static boolean JTMLoggerInitialized = false;

    /**
     * Plays the same role for the debug logger; startDebug clears it before rebuilding.
     */
    private static boolean JTMDebugLoggerInitialized = false;

    /**
     * Kept after the build so stopDebug can stop and detach this exact appender before a new one
     * is attached.
     */
    private static RollingFileAppender<ILoggingEvent> jtmDebugRollingFileAppender = null;

    /**
     * Null until the first initJTMLogger call; stop() detaches it and printDetails reads its queue
     * figures.
     */
    private static AsyncAppender asyncAppender = null;

    
    //logger properties
    private static String  jtmLogFileName     = null;

    /**
     * Level given to both loggers at build time; setLogbackLevel also updates it so a later
     * rebuild keeps the live level.
     */
    private static Level   jtmLogLevel        = null;

    /**
     * Highest roll index given to setMaxIndex; with 5, rolled files are numbered 1 to 5 beside the
     * active file.
     */
    private static int     jtmLogFileMaxCount = 0;

    /**
     * File size in megabytes at which rolling happens; the build appends "MB", so 10 becomes
     * "10MB".
     */
    private static int     jtmLogFileLimit    = 0;
    
    /**
     * Folder from the last completed build, reused by reInitializeJTMLogger.
     */
    private static String  jtmlogHomeFolder = null;
    
    private static int asyncQueueSize;
    
    /**
     * Passed to setDiscardingThreshold; in logback, 0 means the async appender drops no events
     * when its queue runs low.
     */
    private static int discardThresholdLimit;
    
    private static final String jtmDebugLogFileName = "JTMDebug.log";

    
    
    /**
     * Wires encoder, fixed-window rolling policy and size trigger into a rolling file appender,
     * wraps it in an async appender and attaches that to JTMLog. All files sit under
     * filePath/logs.
     */
    private static void initJTMLogger( final String filePath )
    {
        if ( !JTMLoggerInitialized )
        {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            RollingFileAppender<ILoggingEvent> jtmRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
            jtmRollingFileAppender.setContext( loggerContext );
            // Example: filePath "/opt/app" and name "JTMLog.log" give "/opt/app/logs/JTMLog.log".
            jtmRollingFileAppender.setFile( filePath + "/logs/" + jtmLogFileName );

            FixedWindowRollingPolicy fwRollingPolicy = new FixedWindowRollingPolicy();
            fwRollingPolicy.setContext( loggerContext );
            // %i takes the roll index, so the rolled files are JTMLog.log-1.log, JTMLog.log-2.log
            // and so on.
            fwRollingPolicy.setFileNamePattern( filePath + "/logs/" + jtmLogFileName + "-%i.log" );
            fwRollingPolicy.setMinIndex( 1 );
            fwRollingPolicy.setMaxIndex( jtmLogFileMaxCount );
            // The parent link lets the policy find the active file it renames, so it is set before
            // start.
            fwRollingPolicy.setParent( jtmRollingFileAppender );
            fwRollingPolicy.start();

            SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
            triggeringPolicy.setMaxFileSize( jtmLogFileLimit + "MB" );
            triggeringPolicy.start();

            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext( loggerContext );
            encoder.setPattern( "%date %-5level - %msg%n" );
            encoder.start();

            jtmRollingFileAppender.setEncoder( encoder );
            jtmRollingFileAppender.setRollingPolicy( fwRollingPolicy );
            jtmRollingFileAppender.setTriggeringPolicy( triggeringPolicy );

            // Started only after the encoder and both policies are set, because the appender uses
            // them when it starts.
            jtmRollingFileAppender.start();
            
            // The async appender queues events and hands them to the file appender on its own
            // worker thread, so logging calls do not wait on file writes.
            asyncAppender = new AsyncAppender();
            asyncAppender.setContext( loggerContext );
            asyncAppender.setName( "JTMAsync" );
            asyncAppender.addAppender( jtmRollingFileAppender );  

            // Both values are set before start, because logback creates the queue and applies the
            // threshold when the appender starts.
            asyncAppender.setDiscardingThreshold( discardThresholdLimit );    
            asyncAppender.setQueueSize( asyncQueueSize );
            
            asyncAppender.start();
            
            Logger logbackLogger = loggerContext.getLogger( JTMLogger );
            logbackLogger.addAppender( asyncAppender );
            logbackLogger.setLevel( jtmLogLevel );
            // With additivity true, events also reach the appenders of ancestor loggers such as
            // root.
            logbackLogger.setAdditive( true ); /*
                                                * set to true if root should log too
                                                */

            JTMLoggerInitialized = true;
            // Stored only after a full build, so reInitializeJTMLogger rebuilds in the same
            // folder.
            jtmlogHomeFolder = filePath;

        } // !initialized
    } // initJTMLogger
    
    /**
     * Rebuilds the appenders with the current properties, only if the logger was built before. The
     * flag is cleared first so initJTMLogger does not return early. The old async appender is
     * stopped and detached from the logger.
     */
    public static void reInitializeJTMLogger()
    {
        // If the logger was never built, the new settings stay in the fields until the next start
        // call.
        if ( JTMLoggerInitialized )
        {
            JTMLoggerInitialized = false;
            stop();
            initJTMLogger(jtmlogHomeFolder);
        }
    }
    
    
    /**
     * Changes the live JTMLog level without rebuilding any appender. The JTMDebug logger's level
     * is not touched here.
     */
    public static void setLogbackLevel( Level level )
    {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger logbackLogger = loggerContext.getLogger( JTMLogger );
        setJtmLogLevel(level);
        logbackLogger.setLevel(level);
    }
    
    
    /**
     * Builds the debug appender like initJTMLogger but without an async wrapper: three rolled
     * files of 10MB each, and the level comes from jtmLogLevel.
     */
    private static void initJTMDebugLogger( final String filePath )
    {
        if ( !JTMDebugLoggerInitialized )
        {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            jtmDebugRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
            jtmDebugRollingFileAppender.setContext( loggerContext );
            jtmDebugRollingFileAppender.setFile( filePath + "/logs/" + jtmDebugLogFileName );

            FixedWindowRollingPolicy fwRollingPolicy = new FixedWindowRollingPolicy();
            fwRollingPolicy.setContext( loggerContext );
            fwRollingPolicy.setFileNamePattern( filePath + "/logs/" + jtmDebugLogFileName + "-%i.log" );
            fwRollingPolicy.setMinIndex( 1 );
            fwRollingPolicy.setMaxIndex( 3 );
            fwRollingPolicy.setParent( jtmDebugRollingFileAppender );
            fwRollingPolicy.start();

            SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
            triggeringPolicy.setMaxFileSize("10MB" );
            triggeringPolicy.start();

            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext( loggerContext );
            encoder.setPattern( "%date %-5level - %msg%n" );
            encoder.start();

            jtmDebugRollingFileAppender.setEncoder( encoder );
            jtmDebugRollingFileAppender.setRollingPolicy( fwRollingPolicy );
            jtmDebugRollingFileAppender.setTriggeringPolicy( triggeringPolicy );

            jtmDebugRollingFileAppender.start();

            Logger logbackLogger = loggerContext.getLogger( JTMDebugLogger );
            // Attached directly, so debug events are written on the calling thread.
            logbackLogger.addAppender( jtmDebugRollingFileAppender );
            logbackLogger.setLevel( jtmLogLevel );
            logbackLogger.setAdditive( true ); /*
                                                * set to true if root should log too
                                                */

            JTMDebugLoggerInitialized = true;
        } // !initialized
    } // initJTMDebugLogger
    
    
    
    /**
     * LoggerContext.reset stops and removes every appender in the whole context, not only the two
     * built here.
     */
    public static void reset()
    {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();
    }
    
    /**
     * Stops any running async appender and builds again, in filePath.
     */
    public static void start( String filePath )
    {
        // Detaching first keeps the logger from holding two async appenders that write the same
        // file.
        stop();
        JTMLoggerInitialized = false;
        initJTMLogger(filePath);
    }
    
    public static void startDebug( String filePath )
    {
        stopDebug();
        JTMDebugLoggerInitialized = false;
        initJTMDebugLogger(filePath);
    }
    
    /**
     * Does nothing before the first build, while asyncAppender is null. After a context reset the
     * appender is already stopped, so only the detach runs.
     */
    private static void stop()
    {
        if (asyncAppender != null && asyncAppender.isStarted() ) {
            asyncAppender.stop();
        }
        if (asyncAppender != null) {
            ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger( JTMLogger ).detachAppender( asyncAppender );
        }
    }

    private static void stopDebug()
    {
        if ( jtmDebugRollingFileAppender != null && jtmDebugRollingFileAppender.isStarted() )
        {
            jtmDebugRollingFileAppender.stop();
        }
        if ( jtmDebugRollingFileAppender != null )
        {
            ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger( JTMDebugLogger ).detachAppender( jtmDebugRollingFileAppender );
        }
    }
    

    /**
     * @return the jtmLogFileName
     */
    public static String getJtmLogFileName()
    {
        return jtmLogFileName;
    }



    /**
     * @param jtmLogFileName the jtmLogFileName to set
     */
    public static void setJtmLogFileName( String jtmLogFileName )
    {
        LogbackFileUtils.jtmLogFileName = jtmLogFileName;
    }



    /**
     * @return the jtmLogLevel
     */
    public static Level getJtmLogLevel()
    {
        return jtmLogLevel;
    }



    /**
     * @param jtmLogLevel the jtmLogLevel to set
     */
    public static void setJtmLogLevel( Level jtmLogLevel )
    {
        LogbackFileUtils.jtmLogLevel = jtmLogLevel;
    }



    /**
     * @return the jtmLogFileMaxCount
     */
    public static int getJtmLogFileMaxCount()
    {
        return jtmLogFileMaxCount;
    }



    /**
     * @param jtmLogFileMaxCount the jtmLogFileMaxCount to set
     */
    public static void setJtmLogFileMaxCount( int jtmLogFileMaxCount )
    {
        LogbackFileUtils.jtmLogFileMaxCount = jtmLogFileMaxCount;
    }



    /**
     * @return the jtmLogFileLimit
     */
    public static int getJtmLogFileLimit()
    {
        return jtmLogFileLimit;
    }



    /**
     * @param jtmLogFileLimit the jtmLogFileLimit to set
     */
    public static void setJtmLogFileLimit( int jtmLogFileLimit )
    {
        LogbackFileUtils.jtmLogFileLimit = jtmLogFileLimit;
    }
    
    
    /**
     * Package-private setters for LogbackManager; the values take effect only at the next
     * initJTMLogger.
     */
    static void setAsyncQueueSize( int queueSize ) {
        asyncQueueSize = queueSize;
    }
    
    static void setDiscardThreshold( int threshold ) {
        discardThresholdLimit = threshold;
    }
    static int getQsize()
    {
        return asyncQueueSize;
    }

    static int getThreshold()
    {
        return  discardThresholdLimit;
    }
    
    /**
     * Prints queue capacity, queued count and remaining capacity to stdout; for example, 500 3
     * 497.
     */
    public static void printDetails( ) {
        
        if ( asyncAppender != null ) {
            int noOfelements = asyncAppender.getNumberOfElementsInQueue() ;
            int remaining = asyncAppender.getRemainingCapacity();
            int qSize = asyncAppender.getQueueSize();
            
            System.out.println( " asyncAppender Details :"  +qSize + " " + noOfelements + "  " + remaining  );
            
        }else {
            System.out.println( " asyncAppender is NULL " );
        }
        
        
    }

}
