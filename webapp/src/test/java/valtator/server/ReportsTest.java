/*
 * Drives the report repository task and report runs through /aiServer.jsp, mostly on the shared
 * server with an admin client from admin(). Reports are uploaded by SampleReport. They are then
 * checked through the list, open, history and dbHistory texts, files under the server home or
 * upload folder, export zips, and the page text a run returns. Tests on the shared server each use
 * their own report id; tests needing other settings start and close a server of their own.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The report repository, running a report, encrypted parameters. */
class ReportsTest {
	/**
	 * Query prefix for the repository task; callers append the job name.
	 */
	private static final String REPO = "app=report&task=repository&job=";

	/**
	 * Each call makes a new client on the shared server and logs it in, so tests don't share
	 * header changes.
	 */
	private static TestServer.Client admin() throws Exception {
		TestServer.Client admin = TestServer.shared().client();
		admin.admin();
		return admin;
	}

	/**
	 * Runs a report by GET and returns the page text; query carries reportID and any report
	 * parameters.
	 */
	private static String run(TestServer.Client c, String query) throws Exception {
		return c.get("/aiServer.jsp?" + query).text();
	}

	@Test
	void createListOpenHistoryRun() throws Exception {
		TestServer.Client admin = admin();
		assertEquals(200, SampleReport.create(admin, "r1", "Sample report").result());
		assertTrue(admin.task(REPO + "list", "").text().contains("<Report id='r1' title='Sample report'"));
		// open answers with the same text SampleReport.text builds from its aml.
		assertEquals(SampleReport.text(SampleReport.aml()), admin.task(REPO + "open", "reportID=r1").text());
		String history = admin.task(REPO + "history", "reportID=r1").text();
		assertTrue(history.contains("creator='designer'") && history.contains("<Up U='designer'"), history);
		String page = run(admin, "reportID=r1&reportMode=HTML&p=hello");
		assertTrue(page.contains("report=r1 Sample report") && page.contains("reportMode=HTML") && page.contains("p=hello"), page);
		// Creating r1 a second time is refused with 401.
		assertEquals(401, SampleReport.create(admin, "r1", "again").result());
	}

	@Test
	void updateRunsTheNewClass() throws Exception {
		TestServer.Client admin = admin();
		SampleReport.create(admin, "r2", "First");
		assertTrue(run(admin, "reportID=r2").contains("r2 First"));
		for (String title : new String[] {"Second", "Third"}) {
			// After two updates in a row, the run must show the last title, so each update takes
			// effect on the next run.
			assertEquals(200, SampleReport.send(admin, "update", title, Map.of("reportID", "r2")).result());
		}
		assertTrue(run(admin, "reportID=r2").contains("r2 Third"));
	}

	@Test
	void deleteRemovesFilesListingAndIsInDBHistory() throws Exception {
		TestServer server = TestServer.shared();
		TestServer.Client admin = admin();
		SampleReport.create(admin, "r3", "Sample report");
		assertEquals(200, admin.task(REPO + "delete", "reportID=r3&note=gone").result());
		assertFalse(admin.task(REPO + "list", "").text().contains("id='r3'"));
		// Delete removes both the aml and the compiled clsz from the home folder.
		assertFalse(Files.exists(server.home.resolve("Reports/r3.aml")));
		assertFalse(Files.exists(server.home.resolve("Reports/aiuser/r3.clsz")));
		// Running a deleted report answers with exactly this message.
		assertEquals("Report(ID: r3) not found", run(admin, "reportID=r3"));
		String dbHistory = admin.task(REPO + "dbHistory", "").text();
		// dbHistory must record the deleted id with DI='ai_dev' and the note given to delete.
		assertTrue(dbHistory.contains("ID='r3' DI='ai_dev'") && dbHistory.contains("N='gone'"), dbHistory);
	}

	@Test
	void reportsWithoutJdomHaveNoCategory() throws Exception {
		// With skipJdomUse set to true, create, update, export, delete and import must still work,
		// and the run shows the updated title.
		try (TestServer server = TestServer.start(Map.of("skipJdomUse", "true"))) {
			TestServer.Client c = server.client();
			c.admin();
			assertEquals(200, SampleReport.create(c, "nj", "First").result());
			assertEquals(200, SampleReport.send(c, "update", "Second", Map.of("reportID", "nj")).result());
			byte[] zip = c.task(REPO + "export", "reportID=nj").body;
			assertEquals(200, c.task(REPO + "delete", "reportID=nj").result());
			// The import answer is a JSON map from form field to message; {} means no file was
			// skipped.
			assertEquals("{}", c.multipart(REPO + "import", Map.of("opt", "skip"), new Object[] {"f1", "nj.zip", zip}).text());
			assertTrue(run(c, "reportID=nj").contains("nj Second"));
		}
	}

	@Test
	void previewRunsOnceFromTheUploadFolder() throws Exception {
		TestServer server = TestServer.shared();
		TestServer.Client admin = admin();
		for (String title : new String[] {"Preview", "Again"}) {
			// Each preview stores the class under temp/upload, not under Reports. A run with
			// aiPreview=true and close=drop shows it and then removes the file. The second round
			// must show the new title.
			assertEquals(200, SampleReport.send(admin, "preview", title, Map.of("reportID", "pv")).result());
			assertTrue(Files.exists(server.dir.resolve("temp/upload/pv.clsz")));
			assertTrue(run(admin, "reportID=pv&aiPreview=true&close=drop").contains("pv " + title));
			assertFalse(Files.exists(server.dir.resolve("temp/upload/pv.clsz")));
		}
		// A preview never reaches the repository: there is no stored class and no list entry.
		assertFalse(Files.exists(server.home.resolve("Reports/aiuser/pv.clsz")));
		assertFalse(admin.task(REPO + "list", "").text().contains("id='pv'"));
	}

	@Test
	void idLeavingTheReportsFolderIsRefused() throws Exception {
		// An id containing ../ is refused with 400.
		TestServer.Res r = admin().multipart(REPO + "create", Map.of("reportID", "../evil"),
				new Object[] {"class", "x.clsz", new byte[] {1}}, new Object[] {"aml", "x.aml", new byte[] {1}});
		assertEquals(400, r.result());
	}

	@Test
	void exportImportAndStore() throws Exception {
		TestServer.Client admin = admin();
		admin.task("app=report&task=category&job=create", "name=Exp");
		SampleReport.send(admin, "create", "Sample report", Map.of("reportID", "r4", "category", "Exp"));
		byte[] zip = admin.task(REPO + "export", "reportID=r4").body;
		Path exported = Files.createTempFile("r4", ".zip");
		Files.write(exported, zip);
		try (ZipFile in = new ZipFile(exported.toFile())) {
			// Each clsz entry's zip comment is the class file's lastModified millis, then ';',
			// then the category name in Base64 of UTF-8.
			String[] comment = in.getEntry("r4.clsz").getComment().split(";");
			long modTime = TestServer.shared().home.resolve("Reports/aiuser/r4.clsz").toFile().lastModified();
			assertEquals(Long.toString(modTime), comment[0]);
			assertEquals("Exp", new String(Base64.getDecoder().decode(comment[1]), StandardCharsets.UTF_8));
		}
		Object[] f1 = {"f1", "r4.zip", zip};
		// skip and onNew keep the existing r4 and answer Skipped; overwrite answers {}; after the
		// delete, skip imports r4 again.
		assertEquals("{\"f1\":\"Skipped\"}", admin.multipart(REPO + "import", Map.of("opt", "skip"), f1).text());
		assertEquals("{\"f1\":\"Skipped\"}", admin.multipart(REPO + "import", Map.of("opt", "onNew"), f1).text());
		assertEquals("{}", admin.multipart(REPO + "import", Map.of("opt", "overwrite"), f1).text());
		admin.task(REPO + "delete", "reportID=r4");
		assertEquals("{}", admin.multipart(REPO + "import", Map.of("opt", "skip"), f1).text());
		assertTrue(run(admin, "reportID=r4").contains("r4 Sample report"));
		String categories = admin.task("app=report&task=category&job=list", "").text();
		// After the reimport, r4 is listed under Exp, so the category carried in the zip comment
		// is restored.
		assertTrue(categories.contains("<Category name='Exp'>\n<ReportList>\n<Report id='r4'"), categories);

		// store.export with opt=save writes a file under Var and returns its name; opt=download
		// returns the store as a zip whose .zip entries are counted below.
		String saved = admin.task(REPO + "store.export", "opt=save").text();
		assertTrue(Files.exists(TestServer.shared().home.resolve("Var/" + saved)), saved);
		byte[] store = admin.task(REPO + "store.export", "opt=download").body;
		int reports = 0;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(store))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				reports += e.getName().endsWith(".zip") ? 1 : 0;
		}
		assertTrue(reports >= 1);
		// Importing the store with skip must answer 0 followed by the counted .zip entries, e.g.
		// "0,7" for seven entries.
		assertEquals("0," + reports, admin.multipart(REPO + "store.import", Map.of("opt", "skip"),
				new Object[] {"storeZip", "store.zip", store}).text());
	}

	@Test
	void encryptedParametersRunTheReport() throws Exception {
		TestServer.Client c = admin();
		SampleReport.create(c, "r5", "Sample report");
		// Encrypts the whole query with AES under TestServer.AES_KEY, Base64-encodes it and sends
		// it URL-encoded as AICipher; the run must recover reportID and p from it.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TestServer.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		String enc = Base64.getEncoder().encodeToString(cipher.doFinal("reportID=r5&p=secret".getBytes(StandardCharsets.UTF_8)));
		String page = run(c, "AICipher=" + URLEncoder.encode(enc, StandardCharsets.UTF_8));
		assertTrue(page.contains("report=r5") && page.contains("p=secret"), page);
		// A value that doesn't decrypt makes the run answer start with the decoder's failure
		// message.
		assertTrue(run(c, "AICipher=bm90IGEgY2lwaGVy").startsWith("HttpParameterDecoder failed; "));
	}

	@Test
	void callsAReportMakesOnTheServer() throws Exception {
		TestServer server = TestServer.shared();
		TestServer.Client c = admin();
		SampleReport.create(c, "r6", "Sample report");
		Path img = server.dir.resolve("pic.png");
		Files.writeString(img, "PNGDATA");
		// file, web and verify are report parameters. The page must show the file bytes and the
		// web answer, and refuse a verify value holding ';' and drop.
		String page = run(c, "reportID=r6&file=" + img + "&web=/test&verify=" + URLEncoder.encode("1; drop", "UTF-8"));
		assertTrue(page.contains("fileData=PNGDATA") && page.contains("webData=OKKKKKK-1555") && page.contains("verify=refused"), page);
		// The page also prints URLs at which the server serves the file and web results; fetching
		// them must give the same content, with image/png for the .png file.
		String fileURL = line(page, "fileURL=");
		TestServer.Res image = c.get(fileURL);
		assertEquals("PNGDATA", image.text());
		assertEquals("image/png", image.header("Content-Type"));
		assertEquals("OKKKKKK-1555", c.get(line(page, "webURL=")).text());
		// A plain verify value passes through, while one containing "union all" is refused.
		assertTrue(run(c, "reportID=r6&verify=hello").contains("verify=hello"));
		assertTrue(run(c, "reportID=r6&verify=" + URLEncoder.encode("x union all", "UTF-8")).contains("verify=refused"));
		// close=history keeps r6 listed, while close=drop removes it from the repository.
		run(c, "reportID=r6&close=history");
		assertTrue(c.task(REPO + "list", "").text().contains("id='r6'"));
		run(c, "reportID=r6&close=drop");
		assertFalse(c.task(REPO + "list", "").text().contains("id='r6'"));
	}

	/**
	 * Returns the trimmed rest of the first line of page that starts with prefix, or fails the
	 * test with the whole page. E.g. "a\nfileURL= /x \n" with prefix "fileURL=" gives "/x".
	 */
	static String line(String page, String prefix) {
		for (String l : page.split("\n")) {
			if (l.startsWith(prefix))
				return l.substring(prefix.length()).trim();
		}
		throw new AssertionError(prefix + " not in " + page);
	}
}
