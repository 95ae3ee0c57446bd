/*
 * Declares two shared string keys: a logger name and a redirect URL.
 */
package valtator;

/*
 * Define constant items
 */
public interface AIConstants {

	public static final String logger = "aireport.logger";
	public static final String redirectURL = "aireport.redirectURL";
	
	
}
