/*
 * Stand-in for the WebLogic host's HTTPS connection, with only the members HttpsWebLogicHandler
 * calls. Compile-only; never in the WAR.
 */
package weblogic.net.http;

import java.net.HttpURLConnection;
import java.net.URL;

import weblogic.security.SSL.HostnameVerifier;
import weblogic.security.SSL.TrustManager;

public abstract class HttpsURLConnection extends HttpURLConnection {
	protected HttpsURLConnection(URL url) {
		super(url);
	}

	public abstract void setTrustManager(TrustManager trustManager);

	public abstract void setHostnameVerifier(HostnameVerifier verifier);
}
