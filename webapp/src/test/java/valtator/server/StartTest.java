/*
 * Checks the shared server's start: system databases created, the default admin login, the test
 * servlet and the redirect of a bare /aiServer. A server with a nonexistent fontDir starts in
 * config-only mode, where a repository task gets result 555.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Start in the host, the test servlet, the redirect, config-only mode. */
class StartTest {

	@Test
	void startsWithSystemDBsAndDefaultAdmin() throws Exception {
		TestServer server = TestServer.shared();
		assertTrue(server.log().contains("Started successfully"));
		assertTrue(Files.exists(server.home.resolve("DB/core/core.adi")));
		assertTrue(Files.exists(server.home.resolve("DB/adm-history/history.adi")));
		// The default admin password logs in, and the admin id comes back in the AIServer-AID
		// header.
		TestServer.Res login = server.client().admin();
		assertEquals(200, login.result());
		assertNotNull(login.header("AIServer-AID"));
	}

	@Test
	void testServletAnswers() throws Exception {
		assertEquals("OKKKKKK-1555", TestServer.shared().client().get("/test").text());
	}

	@Test
	void noParameterRedirectsToConsole() throws Exception {
		TestServer.Res r = TestServer.shared().client().get("/aiServer");
		// The client does not follow redirects, so the 302 and its Location are seen as sent.
		assertEquals(302, r.status);
		assertTrue(r.header("Location").contains("/AIViewer/admin/console.html?sp=/aiServer"), r.header("Location"));
	}

	@Test
	void badFontDirGivesConfigOnlyMode() throws Exception {
		try (TestServer server = TestServer.start(Map.of("fontDir", "file:/no/such/folder"))) {
			TestServer.Res r = server.client().task("app=report&task=repository&job=list", "");
			assertEquals(555, r.result());
		}
	}
}
