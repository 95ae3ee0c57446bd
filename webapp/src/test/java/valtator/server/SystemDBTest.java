/*
 * Builds a core database as an older version left it, with core.adi at spec_ver=1, then starts a
 * server on it. When the developer table has the old layout, start migrates it to spec 101, keeps
 * logins and fields and deletes the core-old copy; when the table lacks columns, start fails and
 * the old files and version mark are put back.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A core DB of spec 1 is migrated to 101 at start, or restored when that fails. */
class SystemDBTest {

	/** A core DB as the old version left it: plain rows, the old default password and seed. */
	private static Path oldCoreDB(String... sql) throws Exception {
		Path dir = Files.createTempDirectory("aiserver");
		Path db = dir.resolve("home/DB/core");
		Files.createDirectories(db);
		// Loads the HSQLDB driver so DriverManager can open the file URL; the reopen in the second
		// test relies on this load too.
		Class.forName("aireport.hsqldb.jdbc.JDBCDriver");
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + db.resolve("core"), "aiserver",
				"OLD_DB_ADMIN_PASSWORD"); Statement st = conn.createStatement()) {
			for (String s : sql)
				st.executeUpdate(s);
			// SHUTDOWN writes the files and releases the database before the server opens it.
			st.execute("SHUTDOWN");
		}
		// spec_ver=1 marks the files as the old spec.
		Files.writeString(db.resolve("core.adi"), "spec_ver=1");
		return dir;
	}

	@Test
	void spec1IsMigratedAndEncrypted() throws Exception {
		Path dir = oldCoreDB("CREATE TABLE developer (dev_id VARCHAR(256) PRIMARY KEY, dev_passwd VARCHAR(256),"
				+ " activ BOOLEAN, admin BOOLEAN, mod_date BIGINT, roles VARCHAR(64), name VARCHAR(256), corp VARCHAR(256),"
				+ " title VARCHAR(256), tel VARCHAR(256), mail VARCHAR(256), comment VARCHAR(1024))",
				"INSERT INTO developer VALUES('ai_admin','oldAdmin',TRUE,TRUE,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL)",
				"INSERT INTO developer VALUES('lee','leepw',TRUE,FALSE,0,'2','Lee','Corp','T','011','l@x','c')");
		try (TestServer server = TestServer.start(dir, Map.of())) {
			TestServer.Client admin = server.client();
			// The ai_admin row's password becomes the admin password, and a developer row keeps
			// its own.
			assertEquals(200, admin.login("admin", null, "oldAdmin").result());
			assertEquals(200, server.client().login("dev", "lee", "leepw").result());
			String info = admin.task("app=core-db&task=dev&job=info", "id=lee").text();
			assertTrue(info.contains("name='Lee'") && info.contains("tel='011'") && info.contains("corp='Corp'"), info);
			assertTrue(Files.readString(server.home.resolve("DB/core/core.adi")).startsWith("spec_ver=101"));
			assertFalse(Files.exists(server.home.resolve("DB/core-old")));
			assertTrue(admin.log().contains("DB migrated: core; from version 1 to 101"));
			// After migration the script file no longer holds the id in plain text.
			assertFalse(Files.readString(server.home.resolve("DB/core/core.script")).contains("'lee'"));
		}
	}

	@Test
	void failedMigrationRestoresTheOldDB() throws Exception {
		// A developer table with only two columns, on which the migration fails.
		Path dir = oldCoreDB("CREATE TABLE developer (dev_id VARCHAR(256), dev_passwd VARCHAR(256))",
				"INSERT INTO developer VALUES('ai_admin','x')");
		try (TestServer server = TestServer.start(dir, Map.of())) {
			TestServer.Res r = server.client().get("/aiServer");
			assertEquals(500, r.result());
			assertTrue(r.text().contains("AIServer failed to start"), r.text());
			assertEquals("spec_ver=1", Files.readString(server.home.resolve("DB/core/core.adi")));
			assertFalse(Files.exists(server.home.resolve("DB/core-old")));
		}
		// Reopened after the server is closed, with the old credentials: the row is still there
		// unchanged.
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dir.resolve("home/DB/core/core"),
				"aiserver", "OLD_DB_ADMIN_PASSWORD"); Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT dev_passwd FROM developer");
			assertTrue(rs.next());
			assertEquals("x", rs.getString(1));
			st.execute("SHUTDOWN");
		}
	}
}
