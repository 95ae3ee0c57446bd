/*
 * Starts TestServer instances with or without a reportAccessControl setting, logs in as admin and
 * sends sample reports. Each check reads the response text or status of a run: "report=<id>" when
 * the run goes through, "Abnormal Access" or a redirect when it is refused. The category test
 * closes its server and starts another on the same folder, so it can check what was written to
 * disk.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Report categories, and the access controls of a report run. */
class AccessAndCategoryTest {
	private static final String CAT = "app=report&task=category&job=";

	@Test
	void accessControlsLetMatchingRequestsRun() throws Exception {
		// Three controls are in force together; the refusals below show that a run passes only
		// when each of them lets it through.
		try (TestServer server = TestServer.start(Map.of("reportAccessControl",
				"Referer[], Cookie[ticket:1], UserClass[valtator.server.TokenAccessControl]"))) {
			TestServer.Client c = server.client();
			c.admin();
			SampleReport.create(c, "ac", "Sample report");
			String run = "/aiServer.jsp?reportID=ac&token=yes";
			c.headers.put("Referer", server.url("/page.html"));
			c.cookies.put("ticket", "1");
			assertTrue(c.get(run).text().contains("report=ac"));
			// Only the token value differs from the passing run above, so this refusal comes from
			// the user-class control.
			assertEquals("Abnormal Access", c.get("/aiServer.jsp?reportID=ac&token=no").text());
			c.cookies.put("ticket", "2");
			assertEquals("Abnormal Access", c.get(run).text());
			c.cookies.remove("ticket");
			assertEquals("Abnormal Access", c.get(run).text());
			// With no ticket cookie the plain run was refused, yet reportMode=PDF goes through, so
			// that mode bypasses at least the cookie check.
			assertTrue(c.get(run + "&reportMode=PDF").text().contains("report=ac"));
			c.cookies.put("ticket", "1");
			// With an empty Referer[] list, the server's own page passed above, while another host
			// or no Referer at all is refused.
			c.headers.put("Referer", "http://elsewhere.example/page.html");
			assertEquals("Abnormal Access", c.get(run).text());
			c.headers.remove("Referer");
			assertEquals("Abnormal Access", c.get(run).text());
		}
	}

	@Test
	void sessionControlRedirectsAndPreviewSkipsControls() throws Exception {
		try (TestServer server = TestServer.start(Map.of("reportAccessControl",
				"Referer[somehost|other], Session[loggedIn|/login.html]"))) {
			TestServer.Client c = server.client();
			c.admin();
			// The Referer names a listed host, which leaves the Session rule to refuse; it answers
			// 302 to the page given after '|'.
			c.headers.put("Referer", "http://somehost:8080/x");
			SampleReport.create(c, "ss", "Sample report");
			TestServer.Res r = c.get("/aiServer.jsp?reportID=ss");
			assertEquals(302, r.status);
			assertTrue(r.header("Location").endsWith("/login.html"));
			// The preview report runs with aiPreview=true under the same rules and session, so a
			// preview skips the access controls.
			SampleReport.send(c, "preview", "Sample report", Map.of("reportID", "sp"));
			assertTrue(c.get("/aiServer.jsp?reportID=sp&aiPreview=true").text().contains("report=sp"));
		}
	}

	@Test
	void categoriesAreKeptAcrossARestart() throws Exception {
		TestServer server = TestServer.start(Map.of());
		TestServer.Client c = server.client();
		c.admin();
		assertEquals("", c.task(CAT + "create", "name=Sales").text());
		// A duplicate name is not refused: the first create answers empty text and the second is
		// renamed Sales-1.
		assertEquals("Sales-1", c.task(CAT + "create", "name=Sales").text());
		// Category paths join names with '|', so East under Sales is Sales|East below.
		assertEquals(200, c.task(CAT + "create", "name=East&parentPath=Sales").result());
		assertEquals(200, c.task(CAT + "rename", "path=Sales-1&newName=Old").result());
		assertEquals(200, c.task(CAT + "delete", "path=Old").result());
		SampleReport.send(c, "create", "Sample report", Map.of("reportID", "cr", "category", "Sales|East"));
		// A category that still holds a report can't be deleted and answers 500.
		assertEquals(500, c.task(CAT + "delete", "path=Sales|East").result());
		String history = c.task(CAT + "dbHistory", "").text();
		assertTrue(history.contains("ID='Old'") && history.contains("ID='Sales'"), history);
		// Closed by hand rather than by try-with-resources, so server.dir can be reused for the
		// second server.
		server.close();

		// After the restart the tree and its report are back, and the renamed-then-deleted and the
		// duplicate categories stay gone.
		try (TestServer again = TestServer.start(server.dir, Map.of())) {
			TestServer.Client c2 = again.client();
			c2.admin();
			String list = c2.task(CAT + "list", "").text();
			assertTrue(list.contains("<Category name='Sales'>") && list.contains("<Category name='East'>")
					&& list.contains("<Report id='cr' title='Sample report'"), list);
			assertTrue(!list.contains("Old") && !list.contains("Sales-1"), list);
		}
	}
}
