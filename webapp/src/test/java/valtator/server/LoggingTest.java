/*
 * Starts servers with different logger settings and reads their logs back through TestServer.log,
 * the admin client's log view, or files under the server home. logType reads the handler in use
 * from the server info task's AIServer-LogTypePath header. That header holds a handler name,
 * optionally followed by ';' and a log path. Tests that change logger settings or the folder start
 * their own server and close it with try-with-resources; the first test also uses the shared
 * server.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The logging backends, debug lines, and the HTML parser check at start. */
class LoggingTest {

	/**
	 * Returns the URL-decoded AIServer-LogTypePath header, e.g. "Log4jIntegrator;" plus the log
	 * file path, or just "NullLoggerHandler".
	 */
	private static String logType(TestServer.Client admin) throws Exception {
		String path = admin.task("app=server&task=info&job=logFile", "tailOnly=false").header("AIServer-LogTypePath");
		return URLDecoder.decode(path, "UTF-8");
	}

	@Test
	void startLogsTheHtmlParserAndDebugLinesFollowTheSetting() throws Exception {
		TestServer shared = TestServer.shared();
		TestServer.Client c = shared.client();
		c.admin();
		// A download from port 1 on loopback fails, which writes the DEBUG failure line checked
		// below when debug logging is on.
		c.task("app=resource&task=download&job=web", "url=http://127.0.0.1:1/x");
		String log = shared.log();
		assertTrue(log.contains("HTML parser: CSSBox(aireport.org.fit.cssbox.io.DOMSource) version 4.17"), log);
		assertTrue(log.contains("DEBUG [AIServer] - (HttpClient.doRequest)Failed: URL(http://127.0.0.1:1/x)"));
		// The same failing download with logger.debugEnabled false: the start line still appears,
		// but no DEBUG line does.
		try (TestServer quiet = TestServer.start(Map.of("logger.debugEnabled", "false"))) {
			TestServer.Client q = quiet.client();
			q.admin();
			q.task("app=resource&task=download&job=web", "url=http://127.0.0.1:1/x");
			String quietLog = quiet.log();
			assertTrue(quietLog.contains("Started successfully"));
			assertFalse(quietLog.contains("DEBUG"));
		}
	}

	@Test
	void slf4jLogsThroughLogbackAndKeepsTheFileLog() throws Exception {
		Path dir = Files.createTempDirectory("aiserver");
		// Copies the webapp's logback config into the server folder; the second server has no such
		// file and reports FileLoggerHandler instead.
		Files.copy(Paths.get(System.getProperty("aiserver.webapp"), "WEB-INF/AIReport_logback.xml"),
				dir.resolve("AIReport_logback.xml"));
		try (TestServer server = TestServer.start(dir, Map.of("logger.type", "slf4j"))) {
			String slf4jLog = Files.readString(server.home.resolve("Var/logs/AIReport-slf4j.log"));
			assertTrue(slf4jLog.contains("Started successfully"));
			// The file must start with a yyyy-MM-dd HH:mm:ss,SSS timestamp; (?s) lets .* run over
			// the remaining lines.
			assertTrue(slf4jLog.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} .*"), slf4jLog);
			TestServer.Client admin = server.client();
			admin.admin();
			// The admin log view still shows the start line while slf4j is in use.
			assertTrue(admin.log().contains("Started successfully"));
			assertTrue(logType(admin).startsWith("SLF4JLoggerHandler;"));
		}
		try (TestServer fallback = TestServer.start(Map.of("logger.type", "slf4j"))) {
			TestServer.Client admin = fallback.client();
			admin.admin();
			assertTrue(logType(admin).startsWith("FileLoggerHandler;"));
		}
	}

	@Test
	void log4jLogsToItsFileWhichTheAdminViewSends() throws Exception {
		Path dir = Files.createTempDirectory("aiserver");
		Path file = dir.resolve("log4j.log");
		Files.writeString(dir.resolve("log4j.properties"), "log4j.rootLogger=INFO, F\n"
				+ "log4j.appender.F=org.apache.log4j.FileAppender\nlog4j.appender.F.File=" + file + "\n"
				+ "log4j.appender.F.layout=org.apache.log4j.PatternLayout\nlog4j.appender.F.layout.ConversionPattern=%p %c - %m%n\n");
		// log4j.configuration is a JVM-wide property, so it is cleared in finally to keep it from
		// reaching servers started later.
		System.setProperty("log4j.configuration", dir.resolve("log4j.properties").toUri().toString());
		try (TestServer server = TestServer.start(dir, Map.of("logger.type", "log4j"))) {
			TestServer.Client admin = server.client();
			admin.admin();
			assertTrue(admin.log().contains("INFO AIServer - Started successfully"));
			assertEquals("Log4jIntegrator;" + file, logType(admin));
		} finally {
			System.clearProperty("log4j.configuration");
		}
	}

	@Test
	void unusableLogFolderFallsBackToTheConsole() throws Exception {
		Path dir = Files.createTempDirectory("aiserver");
		Files.createDirectories(dir.resolve("home/Var"));
		// A plain file named logs sits where the log folder belongs, so the server reports
		// NullLoggerHandler.
		Files.writeString(dir.resolve("home/Var/logs"), "a file, not a folder");
		try (TestServer server = TestServer.start(dir, Map.of())) {
			TestServer.Client admin = server.client();
			admin.admin();
			assertEquals("NullLoggerHandler", logType(admin));
		}
	}
}
