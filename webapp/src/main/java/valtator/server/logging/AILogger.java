/*
 * Logging calls used across the server; most take a tag and return code that implementations
 * combine with the message.
 */
package valtator.server.logging;

public interface AILogger {
    void info(String tag, int retCode, String message);
    void info(String message);
    void debug(String tag, int retCode, String message);
    void debug(String tag, int retCode, String format, Object arg1);
    void debug(String tag, int retCode, String format, Object... args);
    void error(String tag, int retCode, String message, Throwable ex);
}
