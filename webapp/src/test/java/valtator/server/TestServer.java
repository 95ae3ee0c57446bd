package valtator.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The exploded web app in an embedded Jetty, as a container deploys it (web.xml and annotations),
 * with aireport.configDir pointing at a temporary folder whose AIReport_config.xml sets homeDir and
 * tempDir inside it.
 */
public final class TestServer implements AutoCloseable {
	public final Path dir;
	public final Path home;
	private final Server jetty;
	public final int port;

	private static TestServer shared;
	static final String AES_KEY = "0123456789abcdef";

	/** One server for the tests that need no settings of their own. */
	public static synchronized TestServer shared() throws Exception {
		if (shared == null)
			shared = start(Map.of("AES128parameter", AES_KEY));
		return shared;
	}

	public static TestServer start(Map<String, String> settings) throws Exception {
		Path dir = Files.createTempDirectory("aiserver");
		return start(dir, settings);
	}

	/** hidden: class-name prefixes the web app must not see, as on a host that lacks them. */
	public static TestServer start(Path dir, Map<String, String> settings, String... hidden) throws Exception {
		Properties config = new Properties();
		config.setProperty("viewerPath", "/AIViewer/");
		config.setProperty("homeDir", "file:" + dir.resolve("home"));
		config.setProperty("tempDir", "file:" + dir.resolve("temp"));
		config.putAll(settings);
		try (OutputStream out = Files.newOutputStream(dir.resolve("AIReport_config.xml"))) {
			config.storeToXML(out, null, "UTF-8");
		}
		return new TestServer(dir, hidden);
	}

	private TestServer(Path dir, String... hidden) throws Exception {
		this.dir = dir;
		this.home = dir.resolve("home");
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		// X-Forwarded-* headers stand for a client behind a proxy: another address or host name
		jetty.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
				.addCustomizer(new ForwardedRequestCustomizer());
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setWar(System.getProperty("aiserver.webapp"));
		context.setInitParameter("aireport.configDir", dir.toString());
		context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", "^$");
		// user classes the settings name (access controls, schedule tasks) load as the web app's own
		context.setExtraClasspath(TestServer.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new FragmentConfiguration(), new AnnotationConfiguration(),
				new JettyWebXmlConfiguration()});
		for (String prefix : hidden)
			context.addServerClass(prefix);
		jetty.setHandler(context);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** The whole current log, as the admin console shows it (which flushes the file logger). */
	public String log() throws IOException {
		Client admin = client();
		admin.admin();
		return admin.log();
	}

	@Override
	public void close() throws Exception {
		jetty.stop();
	}

	public Client client() {
		return new Client();
	}

	public static String form(String... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public static final class Res {
		public final int status;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Res(int status, Map<String, List<String>> headers, byte[] body) {
			this.status = status;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (name.equalsIgnoreCase(e.getKey()))
					return e.getValue().get(0);
			}
			return null;
		}

		/** The AIServer-Result code: 200, or the error code of an AIException. */
		public int result() {
			String r = header("AIServer-Result");
			return r == null ? -1 : Integer.parseInt(r.split(";")[0].trim());
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** An HTTP client keeping the session and login cookies, as the admin console does. */
	public final class Client {
		public final Map<String, String> cookies = new LinkedHashMap<String, String>();
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		/** The host name the client connects to, and sends as Host. */
		public String host = "127.0.0.1";

		/** Logs in (type admin or dev) and keeps the returned id as its cookie. */
		public Res login(String type, String id, String passwd) throws IOException {
			String task = "app=server&task=auth&job=login";
			Res r = id == null ? task(task, form("type", type, "passwd", passwd))
					: task(task, form("type", type, "id", id, "passwd", passwd));
			String name = "dev".equals(type) ? "AIServer-DID" : "AIServer-AID";
			String value = r.header(name);
			if (value != null)
				cookies.put(name, value);
			return r;
		}

		/** The whole current log through this logged-in client. */
		public String log() throws IOException {
			return task("app=server&task=info&job=logFile", form("tailOnly", "false")).text();
		}

		public Res admin() throws IOException {
			return login("admin", null, "aireportAdmin");
		}

		/** A task in the AIServer-Task header, as the designer sends it, with a form body. */
		public Res task(String task, String form) throws IOException {
			return send("POST", "/aiServer.jsp", Map.of("AIServer-Task", task), form.getBytes(StandardCharsets.UTF_8),
					"application/x-www-form-urlencoded");
		}

		/** A task with multipart files; each file is {field, name, bytes}. */
		public Res multipart(String task, Map<String, String> fields, Object[]... files) throws IOException {
			String boundary = "----" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> f : fields.entrySet()) {
				body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey()
						+ "\"\r\n\r\n" + URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8) + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			for (Object[] file : files) {
				body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[0]
						+ "\"; filename=\"" + file[1] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				body.writeBytes((byte[]) file[2]);
				body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send("POST", "/aiServer.jsp", Map.of("AIServer-Task", task), body.toByteArray(),
					"multipart/form-data; boundary=" + boundary);
		}

		public Res get(String path) throws IOException {
			return send("GET", path, Map.of(), null, null);
		}

		public Res send(String method, String path, Map<String, String> extra, byte[] body, String contentType)
				throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + path).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			c.setRequestProperty("User-Agent", "AIDesigner/6.5 test");
			headers.forEach(c::setRequestProperty);
			extra.forEach(c::setRequestProperty);
			if (!cookies.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				cookies.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "; ").append(k).append('=').append(v));
				c.setRequestProperty("Cookie", sb.toString());
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
			if ("gzip".equals(c.getContentEncoding()) && bytes.length > 0)
				bytes = new GZIPInputStream(new java.io.ByteArrayInputStream(bytes)).readAllBytes();
			List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (String sc : setCookies) {
					String pair = sc.split(";")[0];
					int eq = pair.indexOf('=');
					if (eq > 0 && pair.startsWith("JSESSIONID"))
						cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			return new Res(status, c.getHeaderFields(), bytes);
		}
	}
}
