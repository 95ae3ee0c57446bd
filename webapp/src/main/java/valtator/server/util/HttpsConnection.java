/*
 * Opens an HttpURLConnection for a URL string and, when it is HTTPS, sets it up so that any server
 * certificate and host name are accepted. A javax.net.ssl connection gets a socket factory built
 * once at class load and a verifier that always returns true. Any other connection is offered
 * first to HttpsSunHandler and, if that declines it, to HttpsWebLogicHandler. Each handler is
 * tried only when the static block found its vendor class. All static state is set during class
 * initialization and only read afterwards.
 */
package valtator.server.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * Logic class for handling HTTPS requests.
 */
class HttpsConnection {

  /**
   * Built once at class load. It is null when no TLS or SSL context can be created or initialized,
   * and then connections keep their default factory.
   */
  private static final SSLSocketFactory skipFactory = configSSLSocketFactory();

  /**
   * One instance shared by every connection; it accepts any host name for any session.
   */
  private static final HostnameVerifier skipVerifier = new HostnameVerifier() {
      public boolean verify(String hostname, SSLSession session) {
        return true;
      }
  };

  /**
   * Assigned only in the static block, which runs after the two initializers above because static
   * initializers run in textual order.
   */
  private static final boolean hasSunHandler;
  private static final boolean hasWebLogicHandler;

  /**
   * The connection is opened but not yet connected, so the caller can still set request
   * properties. A malformed URL string makes the URL constructor throw.
   */
  static HttpURLConnection configConnection(String httpUrl) throws Exception {

    URL url = new URL(httpUrl);
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();

    if (conn instanceof HttpsURLConnection)
    {
      HttpsURLConnection secConn = (HttpsURLConnection)conn;

      if (skipFactory != null)
        secConn.setSSLSocketFactory(skipFactory);

      secConn.setHostnameVerifier(skipVerifier);
    }
    else
    {
      // Becomes true only when the Sun handler recognised the connection, so the WebLogic handler
      // is tried only for connections the Sun handler declined.
      boolean doHandle = false;

      if (hasSunHandler)
        doHandle = HttpsSunHandler.configHandler(conn);

      // The result is ignored. A connection that neither handler recognises, such as a plain http
      // one, is returned unchanged.
      if (!doHandle && hasWebLogicHandler)
        HttpsWebLogicHandler.configHandler(conn);
    }

    return conn;
  }

  static {
    // Catching Throwable treats linkage errors as absence too. The handler classes import these
    // vendor types, so they are called only when the types could be loaded.
    boolean hasSun = true;
    try {
      Class.forName("com.sun.net.ssl.HttpsURLConnection");
    }
    catch (Throwable ex) {
      hasSun = false;
      System.out.println("HttpsConnection.init: No Sun-Handler");
    }
    hasSunHandler = hasSun;

    boolean hasWebLogic = true;
    try {
      Class.forName("weblogic.net.http.HttpsURLConnection");
      System.out.println("HttpsConnection.init: Has WebLogic-Handler");
    }
    catch (Throwable ex) {
      hasWebLogic = false;
    }
    hasWebLogicHandler = hasWebLogic;

    // Only logs the protocol handler packages property; it does not affect either flag.
    String protocolHandler = System.getProperty("java.protocol.handler.pkgs");
    if (protocolHandler != null)
      System.out.println("HttpsConnection.init: protocolHandler: " + protocolHandler);
  }

  /**
   * Tries the TLS context first and falls back to SSL. It returns null when neither algorithm is
   * available or init fails.
   */
  private static SSLSocketFactory configSSLSocketFactory() {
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

        public void checkClientTrusted(X509Certificate[] certs, String authType) {}

        public void checkServerTrusted(X509Certificate[] certs, String authType) {}
      }
    };

    // Install the all-trusting trust manager
    try {
      // Null key managers means no client certificate is offered, and a null SecureRandom means
      // the default source is used. Both check methods of the single trust manager return without
      // throwing, so every chain passes.
      context.init(null, trustAllCerts, null);
      return context.getSocketFactory();
    }
    catch(Exception ex) {
      return null;
    }
  }

}
