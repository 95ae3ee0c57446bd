/*
 * Stand-in for the old com.sun.net.ssl API (gone from Java 17). Compile-only; never in the WAR.
 */
package com.sun.net.ssl;

public interface TrustManager {
}
