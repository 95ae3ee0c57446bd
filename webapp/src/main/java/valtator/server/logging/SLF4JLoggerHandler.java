/*
 * Routes AILogger calls to SLF4J and, when a sub-factory is given, repeats each call on that
 * factory's logger for the same name. Unless useConfiguredSLF4J is "true", the constructor
 * reconfigures logback from AIReport_logback.xml and passes logDir to it as a property; stop()
 * later stops that logback context. stop() always stops the sub-factory too. Wrappers are cached
 * per name, and each one gets its sub-logger once, when it is created.
 */
package valtator.server.logging;

import valtator.org.slf4j.helpers.FormattingTuple;
import valtator.org.slf4j.helpers.MessageFormatter;
import valtator.server.AIServer;
import valtator.server.admin.LogManager;
import valtator.server.util.IOUtils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class SLF4JLoggerHandler implements LoggerFactory {
	
    private final Map<String, Slf4jWrapLogger> loggerMap;
    private final boolean useConfiguredSLF4J;
    private final LoggerFactory subFactory;
    private final boolean debugEnabled = true;
    public SLF4JLoggerHandler(AIServer aiServer, File logDir, LoggerFactory subFactory) throws Exception {
        // Only the exact string "true" keeps an existing SLF4J setup; anything else, including a
        // missing property, makes this class configure logback.
        this.useConfiguredSLF4J = "true".equals(aiServer.serverConfig.getProperty("useConfiguredSLF4J"));
        
        this.subFactory = subFactory;
	    if(!useConfiguredSLF4J) {
	    	this.configSLF4J(aiServer, logDir);
	    }
    	loggerMap = new ConcurrentHashMap<String, Slf4jWrapLogger>(128, 0.75f, 2);
    }

    private void configSLF4J(AIServer aiServer, File logDir) throws Exception {
        // assume SLF4J is bound to logback in the current environment
        LoggerContext defaultLogCtx = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(defaultLogCtx);
        // reset() drops the current configuration, so only what the XML file declares remains.
        defaultLogCtx.reset();

        InputStream is = null;
        // Without a configDir the file comes from the web application's /WEB-INF/; with one, a
        // missing file leaves is null and the check below throws.
        if(aiServer.configDir == null) {
        	is = IOUtils.findResourceStream("/WEB-INF/", "AIReport_logback.xml", aiServer.context, false);
        } else {
        	try {
        		is = new FileInputStream(new File(aiServer.configDir, "AIReport_logback.xml"));
        	} catch(FileNotFoundException fnfe) {
        		// do nothing here
        	}
        }
        
        if(is == null) {
        	throw new IllegalStateException("<AIReport_logback.xml> not found");
        }
        // Put after reset() and before doConfigure(is), so the XML can refer to
        // ${aiServer.log.dir}.
        defaultLogCtx.putProperty("aiServer.log.dir", logDir.getCanonicalPath());
        try {
            configurator.doConfigure(is);
        } finally {
            // Closed in finally so a configuration error does not leave the stream open.
            is.close();
        }
    }
    
    @Override
	public void stop() {
        // A logback context configured elsewhere is left running.
        if(!useConfiguredSLF4J) {
        	LoggerContext defaultLogCtx = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        	defaultLogCtx.stop();
        }
        if(subFactory != null) {
        	this.subFactory.stop();
        }
    }
    
    @Override
	public AILogger getAILogger(String name) {
    	if(name == null) name = "";
    	Slf4jWrapLogger logger = loggerMap.get(name);
	    if(logger == null) {
	    	logger = new Slf4jWrapLogger(name, this.debugEnabled, subFactory);
	    	loggerMap.put(name, logger);
	    }
	    return logger;
	}
    
    private static class Slf4jWrapLogger implements AILogger {
        private final boolean debugEnabled;
        private final Logger logger;
        private final AILogger subLogger;
        private Slf4jWrapLogger(String name, boolean debugEnabled, LoggerFactory subFactory) {
        	this.debugEnabled = debugEnabled;        	
	    	if(name.equals("")) {
	    		// "ROOT" is the name SLF4J uses for the root logger.
	    		this.logger = org.slf4j.LoggerFactory.getLogger("ROOT");
	    	} else {
	    		this.logger = org.slf4j.LoggerFactory.getLogger(name);
	    	}
	    	if(subFactory == null) {
	    	    subLogger = null;	    		
	    	} else {
	    	    subLogger = subFactory.getAILogger(name);
	    	}
	    }
	    
	    @Override
	    public void info(String message) {
	    	this.logger.info(message);
	        if(this.subLogger != null) this.subLogger.info(message);
	    }
	    
	    @Override
	    public void info(String tag, int retCode, String message) {	        
	        this.logger.info(LogManager.composeMessage(tag, retCode, message));
	        // The sub-logger gets the raw tag, code and text and composes them itself, so the
	        // message is not composed twice.
	        if(this.subLogger != null) this.subLogger.info(tag, retCode, message);
	    }
	    
	    @Override
	    public void debug(String tag, int retCode, String message) {	        
	        // debugEnabled is always true here, so this check never returns; filtering is left to
	        // SLF4J and to the sub-logger.
	        if(!this.debugEnabled) {
	        	return;
	        }
	        this.logger.debug(LogManager.composeMessage(tag, retCode, message));
	        if(this.subLogger != null) this.subLogger.debug(tag, retCode, message);
	    }
	
	    @Override
	    public void debug(String tag, int retCode, String format, Object arg1) {
	        if(!this.debugEnabled) {
	        	return;
	        }
	        FormattingTuple ft = MessageFormatter.format(format, arg1);
	        // The message is formatted and composed before SLF4J checks its debug level.
	        this.logger.debug(LogManager.composeMessage(tag, retCode, ft.getMessage()));
	        if(this.subLogger != null) this.subLogger.debug(tag, retCode, format, arg1);	
	    }
	    
	    @Override
	    public void debug(String tag, int retCode, String format, Object... args) {
	        if(!this.debugEnabled) {
	        	return;
	        }
	        FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
	        this.logger.debug(LogManager.composeMessage(tag, retCode, ft.getMessage()));
	        if(this.subLogger != null) this.subLogger.debug(tag, retCode, format, args);	
	    }
	    
	    @Override
	    public void error(String tag, int retCode, String message, Throwable ex) {	        
	        this.logger.error(LogManager.composeMessage(tag, retCode, message), ex);
	        if(this.subLogger != null) this.subLogger.error(tag, retCode, message, ex);
	    }   
    }
}
