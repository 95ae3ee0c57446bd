/*
 * Stand-in for the old com.sun.net.ssl API (gone from Java 17). Compile-only; never in the WAR.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {
	boolean isClientTrusted(X509Certificate[] chain);

	boolean isServerTrusted(X509Certificate[] chain);

	X509Certificate[] getAcceptedIssuers();
}
