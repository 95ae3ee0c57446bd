/*
 * Stand-in for the old com.sun.net.ssl API (gone from Java 17), with only the members
 * HttpsSunHandler calls. Compile-only; never in the WAR.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;

public abstract class SSLContext {
	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException(protocol);
	}

	public abstract void init(Object[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
			throws KeyManagementException;

	public abstract SSLSocketFactory getSocketFactory();
}
