/*
 * Adapts log4j 1.x loggers to AILogger, caching one wrapper per name and mapping an empty or null
 * name to the root logger. Messages are built with composeMessage and passed on, and log4j's own
 * configuration decides levels and destinations. stop() leaves log4j untouched. getLogFile()
 * reports where the root logger writes, if it writes to a file.
 */
package valtator.server.logging;

import valtator.org.slf4j.helpers.FormattingTuple;
import valtator.org.slf4j.helpers.MessageFormatter;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Log4jIntegrator implements LoggerFactory {
	
    private final Map<String, Log4jWrapLogger> loggerMap;
    public Log4jIntegrator() {
    	loggerMap = new ConcurrentHashMap<String, Log4jWrapLogger>(128, 0.75f, 2);
    }
    
    @Override
	public AILogger getAILogger(String name) {
    	if(name == null) name = "";
    	Log4jWrapLogger logger = loggerMap.get(name);
	    if(logger == null) {
	    	logger = new Log4jWrapLogger(name);
	    	loggerMap.put(name, logger);
	    }
	    return logger;
	}
    
    public File getLogFile() {    	
		@SuppressWarnings("unchecked")
		Enumeration<Appender> appenderEnums = Logger.getRootLogger().getAllAppenders();
        while(appenderEnums.hasMoreElements()) {
            Appender append = appenderEnums.nextElement();
            // Only the first FileAppender on the root logger counts; appenders on named loggers
            // are not searched, and null comes back when the root has no FileAppender.
            if(append instanceof FileAppender) {
                return new File(((FileAppender) append).getFile());
            }
        }
        return null;
	}

    @Override
	public void stop() {
	}
    
    private static class Log4jWrapLogger implements AILogger {
        // The wrapper's own class, which log4j skips to find the call site.
        private static final String FQCN = Log4jWrapLogger.class.getName();
        private final String name;
        private final Logger logger;
        private Log4jWrapLogger(String name) {
        	this.name = name;
        	if(name.equals("")) {
	    		logger = LogManager.getRootLogger();
	    	} else {
	    		logger = Logger.getLogger(name);
	    	}
	    }
	    
	    @Override
	    public void info(String message) {
	        // Passing FQCN lets log4j attribute the event to the caller of this wrapper;
	        // Logger.log applies the level threshold itself.
	        logger.log(FQCN, Level.INFO, message, null);
	    }
	    
	    @Override
	    public void info(String tag, int retCode, String message) {	        
	        logger.log(FQCN, Level.INFO, valtator.server.admin.LogManager.composeMessage(tag, retCode, message), null);
	    }
	    
	    @Override
	    public void debug(String tag, int retCode, String message) {	        
	        // Checked first so the composed or formatted message is built only when DEBUG is
	        // enabled.
	        if(!logger.isDebugEnabled()) {
	        	return;
	        }
	        logger.log(FQCN, Level.DEBUG, valtator.server.admin.LogManager.composeMessage(tag, retCode, message), null);
	    }
	
	    @Override
	    public void debug(String tag, int retCode, String format, Object arg1) {
	        if(!logger.isDebugEnabled()) {
	        	return;
	        }
	        FormattingTuple ft = MessageFormatter.format(format, arg1);
	        logger.log(FQCN, Level.DEBUG, valtator.server.admin.LogManager.composeMessage(tag, retCode, ft.getMessage()), null);	
	    }
	    
	    @Override
	    public void debug(String tag, int retCode, String format, Object... args) {
	        if(!logger.isDebugEnabled()) {
	        	return;
	        }
	        FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
	        logger.log(FQCN, Level.DEBUG, valtator.server.admin.LogManager.composeMessage(tag, retCode, ft.getMessage()), null);	
	    }
	    
	    @Override
	    public void error(String tag, int retCode, String message, Throwable ex) {	        
	        // Goes through Logger.error rather than log(FQCN, ...).
	        logger.error(valtator.server.admin.LogManager.composeMessage(tag, retCode, message), ex);
	    }   
    }
}
