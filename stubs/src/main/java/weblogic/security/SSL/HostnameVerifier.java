/*
 * Stand-in for the WebLogic host's host-name check. Compile-only; never in the WAR.
 */
package weblogic.security.SSL;

import javax.net.ssl.SSLSession;

public interface HostnameVerifier {
	boolean verify(String hostname, SSLSession session);
}
