/*
 * Stand-in for the WebLogic host's SSL trust callback. Compile-only; never in the WAR.
 */
package weblogic.security.SSL;

import java.security.cert.X509Certificate;

public interface TrustManager {
	boolean certificateCallback(X509Certificate[] chain, int validateErr);
}
