/*
 * Exposes a FileLogger through LoggerFactory, handing out one cached wrapper per logger name that
 * formats each call into a single timestamped line. Every wrapper writes to the same FileLogger,
 * which the constructor starts at once. Callers drive its upkeep through checkOldLogFiles() and
 * flushBuffer(), and stop() closes it. Debug calls are dropped before any formatting when
 * debugging is disabled.
 */
package valtator.server.logging;

import valtator.org.slf4j.helpers.FormattingTuple;
import valtator.org.slf4j.helpers.MessageFormatter;
import valtator.server.admin.LogManager;
import valtator.server.admin.ServerConfig;
import valtator.server.util.Utils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileLoggerHandler implements LoggerFactory {
    private final FileLogger logger;
    private final boolean debugEnabled;
    public FileLoggerHandler(File logDir, ServerConfig serverConfig) {
		logger = new FileLogger(logDir, serverConfig.getProperty("logger.maxDays"));
	    logger.start();
	    // Any value except exactly "false", including a missing property or "False", leaves debug
	    // output on.
	    debugEnabled = !"false".equals(serverConfig.getProperty("logger.debugEnabled"));
	    loggerMap = new ConcurrentHashMap<String, NameWrapLogger>(128, 0.75f, 2);
	}
	
    /**
     * Any Throwable from rotation, flushing or the old-file sweep is swallowed, so it never
     * reaches the caller.
     */
    public void checkOldLogFiles() {
        try {
        	logger.backgroundProcess();
        } catch (Throwable e) {
        }
    }    

    public void flushBuffer() {
    	logger.flushBuffer();
    }
    
    @Override
    public void stop() {
        logger.stop();        
    }
    
    private final Map<String, NameWrapLogger> loggerMap;
    @Override
    public AILogger getAILogger(String name) {
    	if(name == null) name = "";
        // get and put are separate steps, so two threads may each create a wrapper for a new name
        // and the later put wins; both wrappers write to the same FileLogger.
        NameWrapLogger logger = loggerMap.get(name);
        if(logger == null) {
        	logger = new NameWrapLogger(name);
        	loggerMap.put(name, logger);
        }
        return logger;
    }
    
    private class NameWrapLogger implements AILogger {
        private final String name;
        
        private NameWrapLogger(String name) {
        	this.name = name;
        }
    	    
	    @Override
	    public void info(String message) {
	        StringBuilder buff = new StringBuilder(128);
	        // "  INFO" has two spaces so the level column lines up with " DEBUG" and " ERROR";
	        // lines read "<time>  INFO [name] - message".
	        buff.append(Utils.currDateMilliStr()).append("  INFO [").append(name).append("] - ").append(message);        
	        logger.log(buff.toString(), null);
	    }
	    
	    @Override
	    public void info(String tag, int retCode, String message) {
	        StringBuilder buff = new StringBuilder(128);
	        buff.append(Utils.currDateMilliStr()).append("  INFO [").append(name).append("] - ");
	        buff.append(LogManager.composeMessage(tag, retCode, message));
	        logger.log(buff.toString(), null);
	    }
	    
	    @Override
	    public void debug(String tag, int retCode, String message) {
	        if(!debugEnabled) {
	            return;
	        }
	        StringBuilder buff = new StringBuilder(128);
        	buff.append(Utils.currDateMilliStr()).append(" DEBUG [").append(name).append("] - ");	        
	        buff.append(LogManager.composeMessage(tag, retCode, message));
	        logger.log(buff.toString(), null);
	    }
	
	    @Override
	    public void debug(String tag, int retCode, String format, Object arg1) {
	        if(!debugEnabled) {
	            return;
	        }
	        // Formatting happens only after the debug check, so a disabled debug call costs only
	        // the flag test.
	        FormattingTuple ft = MessageFormatter.format(format, arg1);
	        StringBuilder buff = new StringBuilder(128);
	        buff.append(Utils.currDateMilliStr()).append(" DEBUG [").append(name).append("] - ");	        
	        buff.append(LogManager.composeMessage(tag, retCode, ft.getMessage()));
	        logger.log(buff.toString(), null);	
	    }
	    
	    @Override
	    public void debug(String tag, int retCode, String format, Object... args) {
	        if(!debugEnabled) {
	            return;
	        }
	        FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
	        StringBuilder buff = new StringBuilder(128);
	        buff.append(Utils.currDateMilliStr()).append(" DEBUG [").append(name).append("] - ");
            buff.append(LogManager.composeMessage(tag, retCode, ft.getMessage()));
            logger.log(buff.toString(), null);	
	    }
	    
	    @Override
	    public void error(String tag, int retCode, String message, Throwable ex) {
	        StringBuilder buff = new StringBuilder(128);
	        buff.append(Utils.currDateMilliStr()).append(" ERROR [").append(name).append("] - ");
	        buff.append(LogManager.composeMessage(tag, retCode, message));
	        // The exception goes to FileLogger.log, which prints its stack trace right after the
	        // line.
	        logger.log(buff.toString(), ex);
	    }   
    }
    
}
