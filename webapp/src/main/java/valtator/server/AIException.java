/*
 * Unchecked exception carrying a numeric error code, such as 500, with its message.
 */
package valtator.server;

@SuppressWarnings("serial")
public class AIException extends RuntimeException {
	public final int errCode;

	public AIException(String msg, int errCode, Throwable cause) {
		super(msg, cause);
		this.errCode = errCode;
	}
}
