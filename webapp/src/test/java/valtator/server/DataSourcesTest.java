/*
 * Exercises the server's data source task through one server started in start, closed in stop, and
 * one admin client shared by every test. Sources are uploaded as multipart forms by send or
 * createDriver, using Java text built by driverSource. They are then checked through the list
 * task's text, files under the server home, a report run, export and import zips, and the history
 * task. Each test uses its own data source id.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Data sources, compiled or sent with their class, and reached by a report. */
class DataSourcesTest {
	/**
	 * Query prefix for the data source task; callers append the job name, such as create, list,
	 * delete or export.
	 */
	private static final String DATA = "app=data&task=ds&job=";
	private static TestServer server;
	/**
	 * The client used by send and list; its User-Agent header and admin() call are set once in
	 * start.
	 */
	private static TestServer.Client admin;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(Map.of());
		admin = server.client();
		admin.headers.put("User-Agent", "Mozilla/5.0 console");
		admin.admin();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Builds the Java source of a DRIVER data source class in package aiuser, with the id as both
	 * class suffix and db field, and url placed as the jdbcURL literal as given. For example,
	 * driverSource("mem", "jdbc:hsqldb:mem:memds") declares DriverDataSource_mem with that URL.
	 */
	static String driverSource(String id, String url) {
		return "package aiuser;\npublic class DriverDataSource_" + id + " extends valtator.data.impl.DriverDataSource {\n"
				+ "  static String driverClass = \"aireport.hsqldb.jdbc.JDBCDriver\";\n"
				+ "  static String jdbcURL = \"" + url + "\";\n  static String user = \"SA\";\n  static String passwd = \"\";\n"
				+ "  static String host = \"localhost\";\n  static String port = \"\";\n  static String db = \"" + id + "\";\n}\n";
	}

	/** Creates a compiled DRIVER data source on an in-memory database, as the designer does. */
	static TestServer.Res createDriver(TestServer.Client client, String id) throws Exception {
		// The in-memory database is named after the id, so id "sds" gives file
		// DriverDataSource_sds.java and URL jdbc:hsqldb:mem:sds.
		return client.multipart(DATA + "create", Map.of("id", id, "subType", "DRIVER"), new Object[] {"source",
				"DriverDataSource_" + id + ".java", driverSource(id, "jdbc:hsqldb:mem:" + id).getBytes(StandardCharsets.UTF_8)});
	}

	/**
	 * Uploads source to the given job, with id and subType as form fields, followed by any extra
	 * parts in more. Each part is a {field, file name, bytes} array. For example, send("create",
	 * "jndi", "WAS", src, classPart) sends WASDataSource_jndi.java first and then classPart.
	 */
	static TestServer.Res send(String job, String id, String subType, String source, Object[]... more) throws Exception {
		Object[][] files = new Object[more.length + 1][];
		// Any subType other than DRIVER, null included, gets the WAS class prefix.
		String prefix = "DRIVER".equals(subType) ? "DriverDataSource_" : "WASDataSource_";
		files[0] = new Object[] {"source", prefix + id + ".java", source.getBytes(StandardCharsets.UTF_8)};
		// Extra parts are copied in after the source part, so the source is the first part.
		System.arraycopy(more, 0, files, 1, more.length);
		return admin.multipart(DATA + job, Map.of("id", id, "subType", subType), files);
	}

	/**
	 * Returns the list task's text, which the tests match against attribute fragments such as
	 * id='mem' status='on'.
	 */
	private static String list() throws Exception {
		return admin.task(DATA + "list", "").text();
	}

	@Test
	void compiledDriverSourceIsListedOnAndReachedByAReport() throws Exception {
		assertEquals(200, send("create", "mem", "DRIVER", driverSource("mem", "jdbc:hsqldb:mem:memds")).result());
		String list = list();
		assertTrue(list.contains("id='mem' status='on' subType='DRIVER'")
				&& list.contains("class='aireport.hsqldb.jdbc.JDBCDriver' url='jdbc:hsqldb:mem:memds'"), list);
		// The stored copy no longer holds the package line, so the upload is rewritten when saved;
		// reading it as ISO-8859-1 lets any byte decode.
		Path stored = server.home.resolve("DataSource/aiuser/DriverDataSource_mem.java");
		assertFalse(Files.readString(stored, StandardCharsets.ISO_8859_1).contains("package aiuser"));
		// A second create with an id that already exists is refused with 401, even though the URL
		// differs.
		assertEquals(401, send("create", "mem", "DRIVER", driverSource("mem", "x")).result());

		SampleReport.create(admin, "dsr", "Sample report");
		// The ds parameter runs the report on this data source, and the page must name the HSQLDB
		// engine reached through it.
		assertTrue(admin.get("/aiServer.jsp?reportID=dsr&ds=mem").text().contains("ds=HSQL Database Engine"));

		// A source that doesn't compile fails the update with 500, yet the earlier class file
		// stays and the data source is still listed as on.
		assertEquals(500, send("update", "mem", "DRIVER", "package aiuser; class Broken {").result());
		assertTrue(Files.exists(server.home.resolve("DataSource/aiuser/DriverDataSource_mem.class")));
		assertTrue(list().contains("id='mem' status='on'"));
	}

	@Test
	void unreachableDatabaseListsTheError() throws Exception {
		// The file URL with ifexists=true points at a database that doesn't exist, so the list
		// shows the SQLException in status instead of on.
		send("create", "gone", "DRIVER", driverSource("gone", "jdbc:hsqldb:file:/no/such/db;ifexists=true"));
		assertTrue(list().contains("id='gone' status='java.sql.SQLException"));
		// Delete removes both the listing entry and the compiled class.
		assertEquals(200, admin.task(DATA + "delete", "id=gone&subType=DRIVER").result());
		assertFalse(list().contains("id='gone'"));
		assertFalse(Files.exists(server.home.resolve("DataSource/aiuser/DriverDataSource_gone.class")));
	}

	@Test
	void wasSourceWithItsClassListsItsSource() throws Exception {
		String source = "package aiuser;\npublic class WASDataSource_jndi implements valtator.data.DBMSDataSource {\n"
				+ "  public java.sql.Connection getConnection(javax.servlet.ServletContext c, javax.servlet.http.HttpServletRequest r)"
				+ " throws Exception {\n    return ((javax.sql.DataSource) new javax.naming.InitialContext()"
				+ ".lookup(\"java:comp/env/jdbc/none\")).getConnection();\n  }\n}\n";
		// The WAS class is compiled here with the JDK compiler against the test classpath, and its
		// bytes are then sent as an extra class part next to the source.
		Path dir = Files.createTempDirectory("was");
		Path java = dir.resolve("WASDataSource_jndi.java");
		Files.writeString(java, source);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-classpath", System.getProperty("java.class.path"), "-d", dir.toString(), java.toString()));
		byte[] cls = Files.readAllBytes(dir.resolve("aiuser/WASDataSource_jndi.class"));
		assertEquals(200, send("create", "jndi", "WAS", source, new Object[] {"class", "x.class", cls}).result());
		// The listing embeds the full source verbatim in a CDATA Source element.
		assertTrue(list().contains("subType='WAS'") && list().contains("<Source><![CDATA[" + source + "]]></Source>"));
	}

	@Test
	void exportImportAndHistory() throws Exception {
		// The '&' in the URL checks escaping: the list later shows it as &#38;.
		send("create", "ex", "DRIVER", driverSource("ex", "jdbc:hsqldb:mem:ex&ds"));
		byte[] zip = admin.task(DATA + "export", "id=ex&subType=DRIVER").body;
		Set<String> names = new HashSet<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		// Export yields exactly the compiled class and its source.
		assertEquals(Set.of("DriverDataSource_ex.class", "DriverDataSource_ex.java"), names);
		Object[] dsZip = {"dsZip", "ex.zip", zip};
		// While the data source still exists, both skip and onNew leave it alone and answer
		// Skipped; after the delete with note bye, skip imports it and the answer is empty.
		assertEquals("Skipped", admin.multipart(DATA + "import", Map.of("opt", "skip"), dsZip).text());
		assertEquals("Skipped", admin.multipart(DATA + "import", Map.of("opt", "onNew"), dsZip).text());
		admin.task(DATA + "delete", "id=ex&subType=DRIVER&note=bye");
		assertEquals("", admin.multipart(DATA + "import", Map.of("opt", "skip"), dsZip).text());
		assertTrue(list().contains("id='ex' status='on'"));
		assertTrue(list().contains("url='jdbc:hsqldb:mem:ex&#38;ds'"));
		String history = admin.task(DATA + "history", "").text();
		// The history holds the delete's note and an Import entry for the same id.
		assertTrue(history.contains("ID='ex'") && history.contains("N='bye'") && history.contains("T='Import'"), history);
	}
}
