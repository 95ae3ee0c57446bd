/*
 * Hands out AILogger instances by name and shuts the logging backend down.
 */
package valtator.server.logging;

public interface LoggerFactory {
	public AILogger getAILogger(String name);
    
    public void stop();
}
