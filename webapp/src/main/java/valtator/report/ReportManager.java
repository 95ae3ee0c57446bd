package valtator.report;

import valtator.server.AIServer;
import valtator.server.util.AIEncryptor;
import valtator.server.util.Utils;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The report handling of one request outside /aiServer.jsp (print, part view).
 */
public class ReportManager {
	public final AIServer server;
	public final ReportParams reportParams;
	public final HttpServletRequest request;
	public final HttpServletResponse response;

	public ReportManager(Object owner, Object report, HttpServletRequest request,
			HttpServletResponse response, AIServer server) {
		this.server = server;
		this.request = request;
		this.response = response;
		this.reportParams = new ReportParams();
	}

	/**
	 * Reads the values that AIEncryptor.encryptURLSafe made.
	 */
	public static class ReportParams {
		public String getDecryptString(String encrypted) {
			return AIEncryptor.decryptURLSafe(encrypted);
		}

		public String getReportUrl(String key) {
			return AIEncryptor.decryptURLSafe(key);
		}

		/** The query of the report URL, its values encoded, for the body of a POST. */
		public String getReportParameters(String key, String encoding) throws UnsupportedEncodingException {
			String url = getReportUrl(key);
			int q = url.indexOf('?');
			return q == -1 ? "" : Utils.encodeQueryString(url.substring(q + 1), encoding);
		}
	}
}
