/*
 * Stand-in for the old com.sun.net.ssl API (gone from Java 17), with only the members
 * HttpsSunHandler calls. Compile-only; never in the WAR.
 */
package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public abstract class HttpsURLConnection extends HttpURLConnection {
	protected HttpsURLConnection(URL url) {
		super(url);
	}

	public abstract void setSSLSocketFactory(SSLSocketFactory factory);

	public abstract void setHostnameVerifier(HostnameVerifier verifier);
}
