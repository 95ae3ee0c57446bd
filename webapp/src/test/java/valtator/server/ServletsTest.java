/*
 * Runs the print, part view, chain view and broker servlets of one shared server against a sample
 * report sv, created once before all tests, plus servers of their own for settings that change
 * where calls are sent. Keys and name tags are encrypted with AIEncryptor, and each check reads
 * the answer text, the Content-Type or the AIServer-Result code.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valtator.server.util.AIEncryptor;

/** The broker, print, part view and chain view servlets. */
class ServletsTest {
	private static TestServer server;

	@BeforeAll
	static void sample() throws Exception {
		server = TestServer.shared();
		TestServer.Client admin = server.client();
		admin.admin();
		SampleReport.create(admin, "sv", "Sample report");
	}

	/**
	 * A POST from a fresh client without cookies, with the form as the request body.
	 */
	private static TestServer.Res post(String path, String form) throws Exception {
		return server.client().send("POST", path, Map.of(), form.getBytes(StandardCharsets.UTF_8),
				"application/x-www-form-urlencoded");
	}

	@Test
	void printSendsStoredPdf() throws Exception {
		// nameTag carries the encrypted file path, while a tag that was never encrypted, a.b, gets
		// an empty body.
		Path pdf = server.dir.resolve("out.pdf");
		Files.writeString(pdf, "%PDF-1.4 test");
		TestServer.Res r = server.client().get("/aiPrint?nameTag=" + AIEncryptor.encryptURLSafe(pdf.toString()));
		assertEquals("application/pdf", r.header("Content-Type"));
		assertEquals("%PDF-1.4 test", r.text());
		assertEquals("", server.client().get("/aiPrint?nameTag=a.b").text());
	}

	@Test
	void printRelaysTheReportOfTheKey() throws Exception {
		// The key hides a URL on another host, yet the page holds the sv report and its p
		// parameter, the same by GET, by POST and with reportFlag pdfserversave.
		String key = AIEncryptor.encryptURLSafe("https://reports.example/aiServer.jsp?reportID=sv&p=printed");
		TestServer.Client c = server.client();
		c.cookies.put("mine", "1");
		TestServer.Res get = c.get("/aiPrint?key=" + key);
		assertTrue(get.text().contains("report=sv") && get.text().contains("p=printed"), get.text());
		assertTrue(get.header("Content-Type").startsWith("text/html"));
		assertTrue(post("/aiPrint", "key=" + key).text().contains("p=printed"));
		assertTrue(c.get("/aiPrint?reportFlag=pdfserversave&key=" + key).text().contains("p=printed"));
		// A URL the server cannot find is answered with an error text starting #9060 that holds
		// the 404 code.
		String missing = c.get("/aiPrint?key=" + AIEncryptor.encryptURLSafe("http://x/none")).text();
		assertTrue(missing.startsWith("#9060") && missing.contains("error code : 404"), missing);
	}

	@Test
	void printCallsTheUrlItselfWhenAsked() throws Exception {
		// With domainNameToLocalIpAddress false the key's URL is called as written, here the
		// server's own address; a call that fails gives an empty body.
		try (TestServer own = TestServer.start(Map.of("domainNameToLocalIpAddress", "false"))) {
			TestServer.Client admin = own.client();
			admin.admin();
			SampleReport.create(admin, "own", "Sample report");
			String key = AIEncryptor.encryptURLSafe(own.url("/aiServer.jsp?reportID=own&p=direct"));
			assertTrue(own.client().get("/aiPrint?key=" + key).text().contains("p=direct"));
			String away = AIEncryptor.encryptURLSafe("http://127.0.0.1:1/aiServer.jsp?reportID=own");
			assertEquals("", own.client().get("/aiPrint?key=" + away).text());
		}
	}

	@Test
	void partViewRunsTheReportInPartViewMode() throws Exception {
		String page = server.client().get("/aiPartView?reportID=sv&p=part").text();
		assertTrue(page.contains("reportMode=PARTVIEW") && page.contains("p=part"), page);
		// An unknown reportID is answered with plain text, and an AICipher value the server cannot
		// use with result 500.
		assertEquals("Report(ID: nothing) not found", server.client().get("/aiPartView?reportID=nothing").text());
		assertEquals(500, server.client().get("/aiPartView?reportID=sv&AICipher=bm90IGEgY2lwaGVy").result());
	}

	@Test
	void chainViewRunsEachReportAndAnswersTheLast() throws Exception {
		// The key lists reports split by |, each with parameters after !@; only the last report's
		// page comes back, so sv!@p=3|sv!@p=4 answers p=4.
		String page = server.client().get("/aiChainView?key=sv|sv!@p=2&reportMode=HTML").text();
		assertTrue(page.contains("p=2") && page.contains("meta=HTML,false"), page);
		assertTrue(post("/aiChainView", "key=sv!@p=3|sv!@p=4&reportMode=HTML").text().contains("p=4"));
		TestServer.Client proxied = server.client();
		// X-Forwarded-Host makes the request look as if it came through a proxy under another host
		// name.
		proxied.headers.put("X-Forwarded-Host", "reports.example");
		assertTrue(proxied.get("/aiChainView?key=sv!@p=5").text().contains("p=5"));
		// An empty key answers an empty body with result 500, as does a chain on a server whose
		// host.localIpAddr points where no report can be fetched.
		TestServer.Res noKey = server.client().get("/aiChainView?key=&jspURL=");
		assertEquals("", noKey.text());
		assertEquals(500, noKey.result());
		try (TestServer away = TestServer.start(Map.of("host.localIpAddr", "http://127.0.0.1:1"))) {
			TestServer.Res failed = away.client().get("/aiChainView?key=sv");
			assertEquals("", failed.text());
			assertEquals(500, failed.result());
		}
	}

	@Test
	void brokerAnswersThePageItNames() throws Exception {
		// brokerTask=test answers the same fixed text as the test servlet.
		assertEquals("OKKKKKK-1555", server.client().get("/aiServer?brokerTask=test").text());
		// The named page, URL-encoded, is /aiServer.jsp?reportID=sv&reportMode=HTML; other
		// parameters are passed on decoded, so p=a%26b%3Dc arrives as a&b=c.
		String page = "brokerTask=%2FaiServer.jsp%3FreportID%3Dsv%26reportMode%3DHTML";
		String got = server.client().get("/aiServer?" + page + "&p=a%26b%3Dc").text();
		assertTrue(got.contains("reportMode=HTML") && got.contains("p=a&b=c"), got);
		// reqMethod=POST sends the page by POST, and an unknown page gives result 500.
		assertTrue(post("/aiServer", page + "&reqMethod=POST&p=x%26y").text().contains("p=x&y"));
		assertEquals(500, server.client().get("/aiServer?brokerTask=/none").result());
	}
}
