package valtator.server.admin;

import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;
import valtator.server.util.AIEncryptor;
import valtator.server.util.HttpClient;
import valtator.server.util.IOUtils;
import valtator.server.util.Utils;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manages the third-party data sources of reports: web and file resources.
 */

public class ResourceManager {

	private final AIServer server;
	private final FileCacheManager fileCacheManager;
	
	/**
	 * Read once at construction. useListeningAddr is false only when the config value is exactly
	 * "false". Only then is staticLocalAddr read, and a blank or missing value becomes null.
	 */
	private final boolean useListeningAddr;
	private final String staticLocalAddr;
	private final boolean convertScheme;
	private final boolean useResourceStream = false;
	
	
	public ResourceManager(AIServer server) {
		this.server = server;
		this.fileCacheManager = new FileCacheManager(server.context);
		
		if ("false".equals(server.serverConfig.getProperty("useListeningAddr"))) {
			useListeningAddr = false;
			String addr = server.serverConfig.getProperty("staticLocalAddr");
			staticLocalAddr = (addr == null || addr.trim().length() == 0) ? null : addr.trim();
		}
		else {
			useListeningAddr = true;
			staticLocalAddr = null;
		}
		
		// Any value other than exactly "true", including a missing one, leaves the scheme
		// unchanged.
		if("true".equals(server.serverConfig.getProperty("convertScheme"))) {
			convertScheme = true;
		}
		else {
			convertScheme = false;
		}
	}
	
	public Runnable scheduleTask() {
		return fileCacheManager.scheduleTask();
	}
	
	public void handleTask(String task, String job, HttpParameterDecoder pdecoder, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Any task other than "download" does nothing. The job string becomes the source type,
		// where "web" selects a web source and every other value selects a file path.
		if ("download".equals(task)) {
			handleDownload(job, false, pdecoder, request ,response);
		}
		else if ("upload".equals(task)) {
		}
	}
	
	void handleDownload(String type, boolean forImage, HttpParameterDecoder pdecoder, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This runs before any parameter is read or any resource is fetched.
		server.testAuthority(-1, request);
		String imgURI;
		if ("web".equals(type)) {
			// Only parameters that are present are copied, so configWebSourceURI fills in its
			// defaults for the rest.
			Properties props = new Properties();
			String params = pdecoder.getParameter("params");
			if (params != null) {
				props.setProperty("params", params);
			}
			String paramEncoding = pdecoder.getParameter("paramEncoding");
			if (paramEncoding != null) {
				props.setProperty("paramEncoding", paramEncoding);
			}
			String reqMethod = pdecoder.getParameter("reqMethod");
			if (reqMethod != null) {
				props.setProperty("reqMethod", reqMethod);
			}
			String sessionEmulation = pdecoder.getParameter("emulateUserSession");
			if (sessionEmulation != null) {
				props.setProperty("emulateUserSession", sessionEmulation);
			}
			imgURI = configWebSourceURI(pdecoder.getParameter("url"), props);
		}
		else {
			imgURI = configFileSourceURI(pdecoder.getParameter("path"));
		}
		streamResourceData(imgURI, forImage, forImage ? null : pdecoder.getParameter("mime"), request, response);
	}
	
	void streamResourceData(String imgURI, boolean forImage, String contentType, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (imgURI.startsWith("file://")) {
			fileCacheManager.streamFileData(configFilePath(imgURI), forImage, contentType, response);
			return;
		}
		
		String nativeType = forImage ? "image/*" : contentType;
		HttpClient client = configHttpClient(imgURI, null, request);
		client.streamResponseContent(response, null, nativeType);
	}
	
	/**
	 * An absolute http(s) URL is returned directly when isAbsolute is false, with the params
	 * query-encoded in paramEncoding (default UTF-8) and appended after '?'. Any other case
	 * returns the current request URI with an imgTheURI parameter that holds the encrypted web
	 * descriptor.
	 */
	public String getWebSourceURL(String url, Properties otherData, boolean isAbsolute, HttpServletRequest request) throws java.io.UnsupportedEncodingException {
		if (absoluteURL(url) && !isAbsolute) {
			String params = otherData.getProperty("params");
			if (params != null) {
				String encoding = otherData.getProperty("paramEncoding");
				if (encoding == null)
					encoding = "UTF-8";
				
				String paramStr = Utils.encodeQueryString(params, encoding);
				// An empty encoded query leaves the URL without a trailing '?'.
				if (paramStr.length() > 0)
					url += '?' + paramStr;
			}
			return url;
		}
		
		String path = request.getRequestURI();
		if (path.length() == 0)
			path = "/";
		
		String imgURI = configWebSourceURI(url, otherData);
		return path + "?imgTheURI=" + AIEncryptor.encryptURLSafe(imgURI);
	}
	
	public byte[] getWebSourceData(String url, Properties otherData, HttpServletRequest request) throws Exception {
		String imgURI = configWebSourceURI(url, otherData);
		HttpClient client = configHttpClient(imgURI, null, request);
		return client.getResponseContent();
	}
	
	/**
	 * Builds the descriptor that configHttpClient parses. After the URL come char 8, the params,
	 * then the encoding, the method code and the session flag, each ended by char 12, the form
	 * feed that configHttpClient splits on. For example, url "data.jsp" with params "a=1" and no
	 * other settings gives "data.jsp", char 8, "a=1", then "UTF-8", "1" and "0", each ended by a
	 * form feed.
	 */
	public String configWebSourceURI(String url, Properties otherData) {
		final int SEPARATOR = 12;
		StringBuilder buf = new StringBuilder(128);
		buf.append(url).append((char) 8);
		String params = otherData.getProperty("params");
		if (params != null) {
			buf.append(params);
		}
		buf.append((char) SEPARATOR);
		String paramEncoding = otherData.getProperty("paramEncoding");
		if (paramEncoding == null) {
			buf.append("UTF-8").append((char) SEPARATOR);
		}
		else {
			buf.append(paramEncoding).append((char) SEPARATOR);
		}
		// Only the exact value "POST" gives code 2. Anything else, including null, gives GET.
		if ("POST".equals(otherData.getProperty("reqMethod"))) {
			buf.append('2').append((char) SEPARATOR);
		}
		else {
			buf.append('1').append((char) SEPARATOR);
		}
		if ("true".equals(otherData.getProperty("emulateUserSession"))) {
			buf.append('1').append((char) SEPARATOR);
		}
		else {
			buf.append('0').append((char) SEPARATOR);
		}
		
		return buf.toString();
	}
	
	//imgURI format:
	// <url><(char) 8><params><(char) SEPARATOR><paramEncoding><(char) SEPARATOR>
	// <reqMethod(1 GET|2 POST)><(char) SEPARATOR><emulateUserSession(1 YES|0 NO)><(char) SEPARATOR>
	public HttpClient configHttpClient(String imgURI, RelativeOptions rOpts, HttpServletRequest request) throws Exception {
		final boolean optInfoGot = (rOpts != null);
		
		// The URL is everything before the first char 8, so a URL that contains that character
		// would be cut short.
		int idx = imgURI.indexOf((char) 8, 0);
		// With limit 0 the trailing empty piece after the last separator is dropped. A leading
		// empty piece is kept, so index 0 is always the params, and 1, 2 and 3 are the encoding,
		// the method and the session flag.
		final String[] subURI = imgURI.substring(idx + 1).split("\f", 0);
		
		final String params = subURI[0].isEmpty() ? null : subURI[0];
		
		final String reqMethod = subURI[2].equals("1") ? "GET" : "POST";
		final boolean useJSessionId = subURI[3].equals("1");
		
		String path = imgURI.substring(0, idx);
		
		if (!absoluteURL(path)) {
			boolean secure = "https".equals(request.getScheme());
			final boolean convertScheme = optInfoGot ? rOpts.convertScheme : this.convertScheme;
			if (convertScheme) {
				secure = !secure;
			}
			// In embed mode the result is http even after the scheme flip.
			if (secure && server.embedMode) { //https is not used in embed mode
				secure = false;
			}
			
			String localPath, scheme, host;
			// A path that starts with '/' is taken as server-absolute. Any other path is put under
			// the current web application's context path.
			if (path.charAt(0) == '/') {
				localPath = path;
			}
			else {
				localPath = request.getContextPath() + '/' + path;
			}
			
			// A non-null RelativeOptions replaces all three settings together, never just some of
			// them.
			final boolean useListeningAddr = optInfoGot ? rOpts.useListeningAddr : this.useListeningAddr;
			final String staticLocalAddr = optInfoGot ? rOpts.staticLocalAddr : this.staticLocalAddr;
			
			scheme = secure ? "https://" : "http://";
			boolean specifiedPort = false;
			if (useListeningAddr) {
				host = request.getLocalAddr();
				// The IPv6 loopback form is swapped for "localhost", so the raw address is never
				// used as the host.
				if (host.equals("0:0:0:0:0:0:0:1")) {
					host = "localhost";
				}
				host = scheme + host;
			}
			else if (staticLocalAddr != null) {
				host = scheme + staticLocalAddr;
				// A colon in the static address is taken to mean it already has a port, so the
				// request's local port is not added.
				specifiedPort = (staticLocalAddr.indexOf(':', 0) != -1);
			}
			else {
				host = scheme + "localhost";
			}
			
			if (!specifiedPort) {
				host = host + ':' + request.getLocalPort();
			}
			
			path = host + localPath;
		}
		
		HttpClient client = new HttpClient(path, reqMethod);
		// The encoding from the descriptor is used only when there are params to send.
		if (params != null)
			client.setRequestParameters(params, subURI[1]);
		if (useJSessionId)
			client.emulateUserSession(request);
		return client;
	}
	
	public String getFileSourceURL(String path, HttpServletRequest request) {
		String reqPath = request.getRequestURI();
		if (reqPath.length() == 0)
			reqPath = "/";
		
		String imgURI = configFileSourceURI(path);
		return reqPath + "?imgTheURI=" + AIEncryptor.encryptURLSafe(imgURI);
	}
	
	public byte[] getFileSourceData(String fileURI, boolean cacheMode) throws java.io.IOException {
		String path = configFileSourceURI(fileURI);
		path = configFilePath(path);
		return fileCacheManager.getFileData(path, cacheMode);
	}
	
	private String configFileSourceURI(String path) {
		return "file://" + path;
	}
	
	private String configFilePath(String imgURI) {
		String path = imgURI.substring(7);
		if (path.startsWith("//")) {
			path = server.context.getRealPath(path.substring(1));
		}
		return path;
	}
	
	//imgURI format:
	// <url>[?<params>]
	void testWebSource(String imgURI, RelativeOptions rOpts, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Only the query part is carried over. The encoding, the method and the session flag keep
		// their defaults of UTF-8, GET and no session.
		Properties otherData = new Properties();
		int idx = imgURI.indexOf('?', 0);
		if (idx != -1) {
			otherData.setProperty("params", imgURI.substring(idx + 1));
			imgURI = imgURI.substring(0, idx);
		}
		String uri = configWebSourceURI(imgURI, otherData);
		HttpClient client = configHttpClient(uri, rOpts, req);
		try {
			// A null message adds no header. A thrown exception is reported in a separate header
			// instead, and in both cases a response is still sent.
			String msg = client.checkConnection();
			if (msg != null) {
				msg = java.net.URLEncoder.encode(msg, "UTF-8");
				resp.setHeader("AIServer-CommTestRes", msg);
			}
		}
		catch (Exception e) {
			resp.setHeader("AIServer-CommTestFail", 
					java.net.URLEncoder.encode(e.toString(), "UTF-8"));
		}
		Protocol.sendAIResponse(null, resp);
	}
	
	void testFileSource(String path, HttpServletResponse resp) {
		String uri = configFileSourceURI(path);
		uri = configFilePath(uri);
		// The readability code from IOUtils is sent as a decimal string.
		String readableState = Integer.toString(IOUtils.checkFileReadability(uri));
		Protocol.sendAIResponse(readableState, resp);
	}
	
	private boolean absoluteURL(String url) {
		if (!url.startsWith("http"))
			return false;
		
		if (url.length() < 8) 
			return false;
		
		int idx = -1;
		if (url.charAt(4) == ':') {
			idx = 5;
		}
		else if (url.charAt(4) == 's' && url.charAt(5) == ':') {
			idx = 6;
		}
		if (idx == -1)
			return false;
		if (url.charAt(idx) == '/' && url.charAt(idx + 1) == '/')
			return true;
		
		return false;
	}
	
	/**
	 * Per-call replacement for the three address and scheme settings that the constructor reads.
	 * configHttpClient uses it when a caller passes a non-null instance.
	 */
	static class RelativeOptions {
		private final boolean useListeningAddr;
		private final String staticLocalAddr;
		private final boolean convertScheme;
		
		RelativeOptions(boolean useListeningAddr, String staticLocalAddr, boolean convertScheme) {
			this.useListeningAddr = useListeningAddr;
			this.staticLocalAddr = staticLocalAddr;
			this.convertScheme = convertScheme;
		}
	}
	
}
