/*
 * Sets up a connection of the com.sun.net.ssl HTTPS type to accept any server certificate and host
 * name, the same treatment HttpsConnection gives the javax.net.ssl type. The socket factory is
 * built lazily on the first matching connection under double-checked locking and then shared by
 * all later ones. configHandler reports whether it recognised the connection, which
 * HttpsConnection uses to decide whether to try the WebLogic handler.
 */
package valtator.server.util;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

/*
 * Logic class for handling Sun HTTPS requests.
 */
class HttpsSunHandler {
  /**
   * Volatile pair for double-checked initialization. The factory is written before the flag, so a
   * thread that sees the flag true also sees the factory, which may be null when creation failed.
   */
  private static volatile boolean sunFactoryChecked;
  private static volatile SSLSocketFactory skipFactorySun;

  static boolean configHandler(HttpURLConnection conn) {
    if (conn instanceof HttpsURLConnection)
    {
      HttpsURLConnection secConn = (HttpsURLConnection)conn;

      if (!sunFactoryChecked)
        synchronized (HttpsSunHandler.class)
        {
          // The second check inside the lock stops two threads that both saw false from building
          // the factory twice. A null result is cached as well, so a failed build is not retried.
          if (!sunFactoryChecked)
          {
            skipFactorySun = configSSLSocketFactorySun();
            sunFactoryChecked = true;
          }
        }

      if (skipFactorySun != null)
        secConn.setSSLSocketFactory(skipFactorySun);

      // A new verifier is made per call. This API passes two strings, and returning true accepts
      // any pair.
      secConn.setHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String name, String arg) {
          return true;
        }
      });
      // True tells HttpsConnection the connection was handled, so the WebLogic handler is skipped.
      return true;
    }
    else
      return false;
  }

  /**
   * Same TLS-then-SSL fallback as in HttpsConnection, but for the com.sun.net.ssl API. Its trust
   * manager reports trust as a boolean instead of by throwing.
   */
  private static SSLSocketFactory configSSLSocketFactorySun() {
    SSLContext context = null;
    try {
      context = SSLContext.getInstance("TLS");
    }
    catch(Exception ex) {
      try {
        context = SSLContext.getInstance("SSL");
      }
      catch(Exception ex2) {
        return null;
      }
    }

    // Create a trust manager that does not validate certificate
    // chains
    TrustManager[] trustAllCerts = new TrustManager[] {
      new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }

        // Both trust checks return true, so every chain is accepted.
        public boolean isClientTrusted(X509Certificate[] certs) {
          return true;
        }

        public boolean isServerTrusted(X509Certificate[] certs) {
          return true;
        }
      }
    };

    // Install the all-trusting trust manager
    try {
      context.init(null, trustAllCerts, null);
      return context.getSocketFactory();
    }
    catch(Exception ex) {
      return null;
    }
  }
}
