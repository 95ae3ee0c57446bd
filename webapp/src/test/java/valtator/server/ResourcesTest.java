/*
 * Exercises the image and resource download tasks, request parameter decoding, and fetching a web
 * source over HTTPS. download turns a form such as "file&path=..." into the job named before the
 * first '&', with the rest as the request body. Most checks use the shared server; parameter
 * decoding needs a server of its own with euc-kr as the default URI encoding.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Images and resources, request parameters, HTTPS web sources. */
class ResourcesTest {

	/**
	 * Splits form at its first '&': "web&url=test" calls job web with body "url=test". A form with
	 * no '&' makes indexOf return -1, and substring then throws.
	 */
	private static TestServer.Res download(TestServer.Client c, String app, String form) throws Exception {
		return c.task("app=" + app + "&task=download&job=" + form.substring(0, form.indexOf('&')),
				form.substring(form.indexOf('&') + 1));
	}

	@Test
	void fileAndWebResources() throws Exception {
		TestServer server = TestServer.shared();
		TestServer.Client c = server.client();
		Path file = server.dir.resolve("logo.gif");
		Files.writeString(file, "first");
		// Before admin(), both the image and the resource download answer 444.
		assertEquals(444, download(c, "image", "file&path=" + file).result());
		assertEquals(444, download(c, "resource", "web&url=test").result());
		c.admin();
		TestServer.Res image = download(c, "image", "file&path=" + file);
		assertEquals("first", image.text());
		assertEquals("image/gif", image.header("Content-Type"));
		Files.writeString(file, "second");
		// The modification time is set 5 s ahead so the rewritten file shows as newer; the next
		// download must return the new content.
		file.toFile().setLastModified(System.currentTimeMillis() + 5000);
		assertEquals("second", download(c, "image", "file&path=" + file).text());

		// A path starting with // names a file in the webapp, served with the given mime type.
		TestServer.Res xml = download(c, "resource", "file&path=//WEB-INF/web.xml&mime=text/xml");
		assertTrue(xml.text().contains("<web-app") && xml.header("Content-Type").startsWith("text/xml"));

		TestServer.Res web = download(c, "resource", "web&url=test&mime=text/plain&reqMethod=POST&emulateUserSession=true");
		assertEquals("OKKKKKK-1555", web.text());
		assertTrue(web.header("Content-Type").startsWith("text/plain"));
		SampleReport.create(c, "rs", "Sample report");
		// Fetches a report through the server's own URL with its parameters in params and
		// paramEncoding UTF-8; the space in "a b" must come through.
		String page = download(c, "resource", "web&url=" + server.url("/aiServer.jsp")
				+ "&params=" + TestServer.form("x", "reportID=rs&p=a b").substring(2) + "&paramEncoding=UTF-8").text();
		assertTrue(page.contains("report=rs") && page.contains("p=a b"), page);
	}

	@Test
	void requestParameterEncodings() throws Exception {
		// With euc-kr as the default and useRequest on, %C7%D1 decodes as euc-kr. Either
		// clientURIEncoding or the XMLHttpRequest header makes %ED%95%9C decode as UTF-8, and all
		// three give U+D55C.
		try (TestServer server = TestServer.start(Map.of("parameterDecoder.defaultURIEncoding", "euc-kr",
				"parameterDecoder.useRequest", "true"))) {
			TestServer.Client c = server.client();
			c.admin();
			SampleReport.create(c, "pe", "Sample report");
			String run = "/aiServer.jsp?reportID=pe&";
			assertTrue(c.get(run + "p=%C7%D1").text().contains("p=\uD55C"));
			assertTrue(c.get(run + "p=%ED%95%9C&clientURIEncoding=UTF-8").text().contains("p=\uD55C"));
			c.headers.put("X-Requested-With", "XMLHttpRequest");
			assertTrue(c.get(run + "p=%ED%95%9C").text().contains("p=\uD55C"));
			c.headers.remove("X-Requested-With");
			// With pageContentEncoding, %2B becomes '+', but under the MSIE 8 User-Agent it stays
			// %2B; that header is still set for the POST below.
			assertTrue(c.get(run + "p=a%2Bb&pageContentEncoding=UTF-8").text().contains("p=a+b"));
			c.headers.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0)");
			assertTrue(c.get(run + "p=a%2Bb&pageContentEncoding=UTF-8").text().contains("p=a%2Bb"));
			// A form POST body is decoded through the request, so '+' becomes a space.
			String posted = c.send("POST", "/aiServer.jsp", Map.of(), "reportID=pe&p=by+request".getBytes(StandardCharsets.UTF_8),
					"application/x-www-form-urlencoded").text();
			assertTrue(posted.contains("p=by request"), posted);
		}
	}

	@Test
	void httpsWebSourceWithSelfSignedCertificate() throws Exception {
		Path keys = Files.createTempDirectory("tls").resolve("keys.p12");
		// keytool makes a self-signed RSA key, valid for 2 days, in a PKCS12 store; the local
		// HTTPS server uses it, and the fetch over it must succeed.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "local", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys.toFile()), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes any free port, which is read back below to build the URL.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/secure", exchange -> {
			byte[] b = "over TLS".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			exchange.getResponseBody().write(b);
			exchange.close();
		});
		https.start();
		try {
			String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/secure";
			TestServer.Client c = TestServer.shared().client();
			c.admin();
			assertEquals("over TLS", download(c, "resource", "web&url=" + url + "&mime=text/plain").text());
		} finally {
			// Stopped in finally so a failed check doesn't leave the server running.
			https.stop(0);
		}
	}
}
