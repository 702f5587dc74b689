/*
 * Wraps one log4j logger, configured once when the class loads, that writes to the console and to
 * a date-named file under QTMLogs in the working directory. debug and error prefix each message
 * with the calling frame's location, read from the current stack. info writes the message as
 * given.
 */
package com.ixvovia.importExportUtility.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class MyLogger {
    private static Logger logger;
    static {
        initLogger();
    }

    public static void debug(String msg)
    {
    	String prefix = "";
    	try {
			String currentThreadName =  Thread.currentThread().getName();
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Index 2 is the caller on the usual stack layout, where 0 is getStackTrace and 1 is
			// this method.
			final StackTraceElement stackTraceElement = stackTraceElements[2];

			prefix = stackTraceElement.getFileName() + " -> " + stackTraceElement.getMethodName() +  " -> " + stackTraceElement.getLineNumber()+
					" -> "+currentThreadName+" ->  :: ";
			
		} catch (Exception e) {
			// If the frame cannot be read, the message is still logged, just without a prefix.
			e.printStackTrace();
		} 
        // The extra newline plus the layout's %n leaves a blank line after each entry.
        logger.debug(prefix + msg+"\n");
    }

    public static void info(String msg)
    {
        logger.info(msg+"\n");
    }

    public static void error(String msg, Throwable t)
    {
    	String prefix = "";
    	try {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			final StackTraceElement stackTraceElement = stackTraceElements[2];
	
			prefix = stackTraceElement.getClassName() + " -> " + stackTraceElement.getMethodName() +  " -> " + stackTraceElement.getLineNumber()+
					" :: ";
		} catch (Exception e) {
			e.printStackTrace();
		} 
        logger.error(prefix+msg, t);
        // Writes a lone newline after the error and its stack trace to separate entries.
        logger.info("\n");
    }

    public static void initLogger()
    {	
    	try {
	        logger = Logger.getLogger(MyLogger.class);
	        // resetConfiguration removes appenders set up elsewhere in the log4j hierarchy, so
	        // calling initLogger again does not stack duplicate appenders.
	        Logger.getRootLogger().getLoggerRepository().resetConfiguration();
	        ConsoleAppender console = new ConsoleAppender(); //create appender
	        String PATTERN = "%d [%p] %m%n";
	        console.setLayout(new PatternLayout(PATTERN)); 
	        console.setThreshold(Level.DEBUG);
	        console.activateOptions();
	        logger.addAppender(console);
	
	        FileAppender fileAppender=new FileAppender();
	        fileAppender.setName("FileLogger");
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	            // The date is taken once at init, so a run that crosses midnight keeps writing to
	            // the file named for the day it started.
	            String logFileName = df.format(new Date()) + "_log.log";
				File logDir = new File("QTMLogs");
				File logFile = new File(logDir, logFileName);
				
	        fileAppender.setFile(logFile.getAbsolutePath());
	        fileAppender.setLayout(new PatternLayout("%d %-5p [%c{1}] %m%n"));
	        fileAppender.setThreshold(Level.DEBUG);
	        // Append mode keeps earlier runs from the same day in one file.
	        fileAppender.setAppend(true);
	        fileAppender.activateOptions();
	        logger.addAppender(fileAppender);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
}
