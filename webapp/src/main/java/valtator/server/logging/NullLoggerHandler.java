/*
 * A LoggerFactory that writes no files: every name gets one shared logger that prints info to
 * standard output and errors to standard error, and drops debug calls.
 */
package valtator.server.logging;

import valtator.server.admin.LogManager;

public class NullLoggerHandler implements LoggerFactory {
	
    private final NullAILogger logger;
    public NullLoggerHandler() {
    	logger = new NullAILogger();
    }
    
    @Override
	public AILogger getAILogger(String name) {
    	// The name is ignored because the shared logger keeps no state.
    	return logger;
	}

    @Override
	public void stop() {
	}
    
    private static class NullAILogger implements AILogger {
	    
	    @Override
	    public void info(String message) {
	        System.out.println(message);
	    }
	    
	    @Override
	    public void info(String tag, int retCode, String message) {	        
	        System.out.println(LogManager.composeMessage(tag, retCode, message));
	    }
	    
	    @Override
	    public void debug(String tag, int retCode, String message) {	        
	    }

        @Override
        public void debug(String tag, int retCode, String format, Object arg1) {  
        }
	
        @Override
        public void debug(String tag, int retCode, String format, Object... argArray) {  
        }
	    
	    @Override
	    public void error(String tag, int retCode, String message, Throwable ex) {	        
	        String output = LogManager.composeMessage(tag, retCode, message);
	        if(ex == null) {
	        	System.err.println(output);
	        } else {
	        	// Only the exception's toString() is printed, giving a line such as "<message>;
	        	// java.io.IOException: disk full", and no stack trace.
	        	System.err.println(output + "; " + ex.toString());
	        }
	    }   
    }
}
