/*
 * Sets up a connection of the weblogic.net.http HTTPS type to accept any certificate chain and any
 * host name, and returns false, leaving the connection untouched, for any other type. Unlike the
 * other two handlers it installs a trust callback on each connection rather than a socket factory.
 */
package valtator.server.util;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

import weblogic.net.http.HttpsURLConnection;
import weblogic.security.SSL.HostnameVerifier;
import weblogic.security.SSL.TrustManager;

/*
 * Logic class for handling WebLogic HTTPS requests.
 */
class HttpsWebLogicHandler {

  static boolean configHandler(HttpURLConnection conn) {
    if (conn instanceof HttpsURLConnection)
    {
      HttpsURLConnection secConn = (HttpsURLConnection)conn;

      secConn.setTrustManager(new TrustManager() {
        // Returning true accepts the chain whatever the int argument is.
        public boolean certificateCallback(X509Certificate[] certs, int i) {
          return true;
        }
      });
      secConn.setHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String name, SSLSession session) {
          return true;
        }
      });
      return true;
    }
    else
      return false;
  }
}
