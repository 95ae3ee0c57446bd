/*
 * Drives admin and developer clients against a TestServer, either shared or freshly started,
 * through task requests, checking each answer's result code, headers and text. Codes seen here
 * include 444 before login, 999 for a failed login, 450 for a developer updating settings, 412 and
 * 413 for refused account ids, and 500 for a refused upload. Tests that need to prove what reached
 * disk close their server and start another on the same folder.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Login, accounts, settings, server info, fonts, licence, reload. */
class AdminTest {
	private static final String DEV = "app=core-db&task=dev&job=";

	@Test
	void loginLogoutAndAuthority() throws Exception {
		TestServer server = TestServer.shared();
		TestServer.Client c = server.client();
		// An unauthenticated request answers 444, and a wrong password answers result 999 rather
		// than an HTTP error.
		assertEquals(444, c.task("app=server&task=info&job=list", "").result());
		assertEquals(999, c.login("admin", null, "wrong").result());
		assertEquals(200, c.admin().result());
		assertTrue(c.task("app=server&task=info&job=list", "").text().contains("<InfoList>"));
		// After logout the same client gets 444 again, so the login was held by that client and
		// nothing else.
		assertEquals(200, c.task("app=server&task=auth&job=logout", "type=admin").result());
		assertEquals(444, c.task("app=server&task=info&job=list", "").result());

		TestServer.Client dev = server.client();
		assertEquals(200, dev.login("dev", null, "aireportDev").result());
		// A developer may read the current settings as JSON but is refused an update with 450.
		assertTrue(dev.task("app=server&task=environment&job=list", "mode=current").text().startsWith("{"));
		assertEquals(450, dev.task("app=server&task=environment&job=update", "localeLang=ko").result());
		TestServer.Client remote = server.client();
		// Sending a forwarded address and the host localhost does not lift the 450 on updates.
		remote.headers.put("X-Forwarded-For", "192.0.2.7");
		remote.host = "localhost";
		assertEquals(200, remote.login("dev", null, "aireportDev").result());
		assertEquals(450, remote.task("app=server&task=environment&job=update", "localeLang=ko").result());
	}

	@Test
	void accountsAreKeptEncryptedAndReused() throws Exception {
		TestServer server = TestServer.start(Map.of());
		TestServer.Client c = server.client();
		c.admin();
		// TestServer.form encodes each pair, so the newline in comment arrives intact; info
		// returns it as the character reference &#10;.
		assertEquals(200, c.task(DEV + "create", TestServer.form("id", "kim", "passwd", "pw1", "activ", "true",
				"admin", "false", "roles", "2,3", "name", "Kim", "tel", "010", "mail", "k@x", "comment", "a\nb")).result());
		// A second create of an existing id fails, and the reason comes back in the
		// AIServer-CoreDBFail header rather than the text.
		assertEquals("duplicated", c.task(DEV + "create", "id=kim&passwd=x&activ=true&admin=false").header("AIServer-CoreDBFail"));
		// An id holding '<', sent as %3C, is refused with 412.
		assertEquals(412, c.task(DEV + "create", "id=k%3Cm&passwd=x&activ=true&admin=false").result());
		String list = c.task(DEV + "list", "").text();
		assertTrue(list.contains("<Dev id='kim' activ='true' admin='false'") && list.contains("name='Kim'"), list);
		String info = c.task(DEV + "info", "id=kim").text();
		assertTrue(info.contains("passwd='pw1'") && info.contains("roles='2,3'") && info.contains("tel='010'")
				&& info.contains("comment='a&#10;b'"), info);

		TestServer.Client kim = server.client();
		assertEquals(200, kim.login("dev", "kim", "pw1").result());
		// After the password update the old password fails with 999 and the new one passes; corp,
		// sent only in the update, now appears in info.
		assertEquals(200, c.task(DEV + "update", "id=kim&passwd=pw2&corp=ACME").result());
		assertTrue(c.task(DEV + "info", "id=kim").text().contains("corp='ACME'"));
		assertEquals(999, server.client().login("dev", "kim", "pw1").result());
		assertEquals(200, server.client().login("dev", "kim", "pw2").result());
		// The built-in ai_admin account can't be deleted (413), but its password can be changed,
		// after which the client's usual admin login fails with 999.
		assertEquals(413, c.task(DEV + "delete", "id=ai_admin").result());
		assertEquals(200, c.task(DEV + "update", "id=ai_admin&passwd=newAdmin").result());
		assertEquals(999, server.client().admin().result());
		server.close();

		// The account file is read before the restart and must be unchanged after it; together
		// with no "DB created" in the log, this shows the database was reused rather than rebuilt.
		String adi = Files.readString(server.home.resolve("DB/core/core.adi"));
		try (TestServer again = TestServer.start(server.dir, Map.of())) {
			assertEquals(adi, Files.readString(again.home.resolve("DB/core/core.adi")));
			TestServer.Client admin = again.client();
			assertEquals(200, admin.login("admin", null, "newAdmin").result());
			assertFalse(again.log().contains("DB created"));
			assertEquals(200, admin.task(DEV + "delete", "id=kim").result());
			assertFalse(admin.task(DEV + "list", "").text().contains("kim"));
		}
	}

	@Test
	void settingsListUpdateAndCommTest() throws Exception {
		try (TestServer server = TestServer.start(Map.of())) {
			TestServer.Client c = server.client();
			c.admin();
			TestServer.Res none = c.task("app=server&task=environment&job=list", "");
			// With no saved settings, the plain list answers empty text and the header false,
			// while mode=current gives the settings in force as JSON.
			assertEquals("false", none.header("AIServer-HasSavedConfig"));
			assertEquals("", none.text());
			assertTrue(c.task("app=server&task=environment&job=list", "mode=current").text().contains("\"viewerPath\":\"/AIViewer/\""));
			assertEquals(200, c.task("app=server&task=environment&job=update", "localeLang=ko").result());
			assertTrue(c.task("app=server&task=environment&job=list", "").text().contains("\"localeLang\":\"ko\""));
			// An update writes the settings file as a Properties XML entry and leaves a .backup
			// file beside it.
			assertTrue(Files.readString(server.dir.resolve("AIReport_config.xml")).contains("<entry key=\"localeLang\">ko</entry>"));
			assertTrue(Files.exists(server.dir.resolve("AIReport_config.xml.backup")));

			assertEquals(200, c.task("app=server&task=comm&job=update", "useListeningAddr=false&staticLocalAddr=127.0.0.1").result());
			assertTrue(c.task("app=server&task=comm&job=list", "").text().startsWith("{\"acquireInServer\":false"));
			// The comm test answers 1 or -1 for whether a path exists. For a url it puts an error
			// status (404 here) in AIServer-CommTestRes and a connection failure in
			// AIServer-CommTestFail, and sets neither header on success.
			assertEquals("1", c.task("app=server&task=comm&job=test", "path=" + server.dir.resolve("AIReport_config.xml")).text());
			assertEquals("-1", c.task("app=server&task=comm&job=test", "path=/no/file").text());
			TestServer.Res ok = c.task("app=server&task=comm&job=test", TestServer.form("url", server.url("/test")));
			assertNull(ok.header("AIServer-CommTestRes"));
			assertNull(ok.header("AIServer-CommTestFail"));
			TestServer.Res missing = c.task("app=server&task=comm&job=test", TestServer.form("url", server.url("/none")));
			assertTrue(URLDecoder.decode(missing.header("AIServer-CommTestRes"), "UTF-8").contains("404"));
			assertTrue(c.task("app=server&task=comm&job=test", "url=http://127.0.0.1:1/x").header("AIServer-CommTestFail") != null);
			// A relative url with useListeningAddr=true is resolved and reached without a failure
			// header.
			TestServer.Res relative = c.task("app=server&task=comm&job=test", "url=test&useListeningAddr=true");
			assertNull(relative.header("AIServer-CommTestFail"));
		}
	}

	@Test
	void serverInfoLogsAndLicence() throws Exception {
		TestServer server = TestServer.shared();
		TestServer.Client c = server.client();
		c.admin();
		String info = c.task("app=server&task=info&job=list", "").text();
		assertTrue(info.contains("<Info k='Java'") && info.contains("<Info k='WAS.ServletVersion' v='3.1'/>"), info);
		TestServer.Res tail = c.task("app=server&task=info&job=logFile", "");
		assertTrue(tail.text().contains("Started successfully"));
		// The header starts with the log handler's name followed by ';'.
		assertTrue(URLDecoder.decode(tail.header("AIServer-LogTypePath"), "UTF-8").startsWith("FileLoggerHandler;"));
		Path logs = server.home.resolve("Var/logs");
		// With tailOnly=false, year, month and day pick the log file, which is served whole.
		Files.writeString(logs.resolve("AIReport.2020-01-02.log"), "old day");
		assertEquals("old day", c.task("app=server&task=info&job=logFile", "tailOnly=false&year=2020&month=01&day=02").text());
		// A file exists under the name the traversing year would reach, yet the answer is empty,
		// so those path parts do not lead out of Var/logs.
		Files.writeString(server.home.resolve("Var/AIReport.x-y-z.log"), "outside");
		assertEquals("", c.task("app=server&task=info&job=logFile", "tailOnly=false&year=/../../x&month=y&day=z").text());

		TestServer.Res licence = c.task("app=server&task=info&job=license", "");
		// Without a licence file the header carries #1105; the uploaded text below is refused with
		// #1150 and is not kept as AIViewer.txt.
		assertEquals("#1105 license file not found", URLDecoder.decode(licence.header("AIServer-License"), "UTF-8"));
		TestServer.Res upload = c.multipart("app=server&task=update&job=license", Map.of(),
				new Object[] {"licFile", "AIViewer.txt", "bm90IGEgbGljZW5jZQ==\r\n".getBytes(StandardCharsets.UTF_8)});
		assertEquals(500, upload.result());
		String msg = URLDecoder.decode(upload.header("AIServer-Result"), "UTF-8");
		assertTrue(msg.contains("#1150 license file version mismatch"), msg);
		assertFalse(Files.exists(server.dir.resolve("AIViewer.txt")));
	}

	@Test
	void uploadedFontIsListedAfterReload() throws Exception {
		try (TestServer server = TestServer.start(Map.of())) {
			TestServer.Client c = server.client();
			c.admin();
			assertFalse(c.task("app=server&task=fontlists", "").text().contains("DejaVu Sans"));
			// Reads the font from the system font folder, so the test needs that file on the host.
			byte[] ttf = Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
			// A file name of ".." is refused with 500, while a name with a drive and mixed
			// separators is stored under Fonts by its last part only.
			assertEquals(500, c.multipart("app=server&task=update&job=font", Map.of("target", "current"),
					new Object[] {"f1", "..", ttf}).result());
			assertEquals(200, c.multipart("app=server&task=update&job=font", Map.of("target", "current"),
					new Object[] {"f1", "C:\\fonts/DejaVuSans.ttf", ttf}).result());
			assertTrue(Files.exists(server.home.resolve("Fonts/DejaVuSans.ttf")));
			// The new font is listed only after the reload, which logs "Stopped!!!".
			assertEquals(200, c.task("app=server&task=reload", "").result());
			assertTrue(c.task("app=server&task=fontlists", "").text().contains("<font name='DejaVu Sans'/>"));
			assertTrue(server.log().contains("Stopped!!!"));
		}
	}
}
