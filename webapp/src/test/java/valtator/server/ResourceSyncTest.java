/*
 * Starts a server in a fresh folder, creates a report and a DRIVER data source, and closes it. It
 * then restarts in the same folder with resourceSync.dir pointing at a backup folder. On that
 * start, existing reports, data sources and the category file must appear under backup/AIReport65.
 * Later creates, category changes and deletes must be mirrored there too.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reports, data sources and the category file copied to a backup folder. */
class ResourceSyncTest {

	@Test
	void resourcesAreCopiedOnceAtStartThenOnEachChange() throws Exception {
		Path dir = Files.createTempDirectory("aiserver");
		// The first server runs without sync, so these resources exist only in the home folder
		// until the restart.
		try (TestServer before = TestServer.start(dir, Map.of())) {
			TestServer.Client admin = before.client();
			admin.admin();
			SampleReport.create(admin, "sy1", "Sample report");
			DataSourcesTest.createDriver(admin, "sds");
		}
		Path sync = dir.resolve("backup");
		Path home = sync.resolve("AIReport65");
		try (TestServer server = TestServer.start(dir, Map.of("resourceSync.dir", sync.toString(),
				"resourceSync.dir.client", "C:\\backup"))) {
			assertTrue(Files.exists(home.resolve("Reports/sy1.aml")));
			assertTrue(Files.exists(home.resolve("Reports/aiuser/sy1.clsz")));
			assertTrue(Files.exists(home.resolve("Reports/aireport-category.xml")));
			assertTrue(Files.exists(home.resolve("DataSource/aiuser/DriverDataSource_sds.java")));
			assertTrue(Files.exists(home.resolve("DataSource/aiuser/DriverDataSource_sds.class")));

			TestServer.Client admin = server.client();
			TestServer.Res login = admin.admin();
			assertEquals("C:\\backup", URLDecoder.decode(login.header("AIServer-ResourceSyncDir"), "UTF-8"));
			SampleReport.create(admin, "sy2", "Sample report");
			assertTrue(Files.exists(home.resolve("Reports/aiuser/sy2.clsz")));
			admin.task("app=report&task=category&job=create", "name=Synced");
			assertTrue(Files.readString(home.resolve("Reports/aireport-category.xml")).contains("Synced"));
			// Deletes must remove the mirrored report and data source files too, not only add new
			// ones.
			admin.task("app=report&task=repository&job=delete", "reportID=sy1");
			assertFalse(Files.exists(home.resolve("Reports/sy1.aml")));
			assertFalse(Files.exists(home.resolve("Reports/aiuser/sy1.clsz")));
			admin.task("app=data&task=ds&job=delete", "id=sds&subType=DRIVER");
			assertFalse(Files.exists(home.resolve("DataSource/aiuser/DriverDataSource_sds.class")));
		}
	}
}
