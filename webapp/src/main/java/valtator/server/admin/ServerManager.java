/*
 * Dispatches server-administration HTTP requests, chosen by an action and a cmd, to handlers that
 * report or update configuration and communication options, list runtime info and fonts, send log
 * files, install license and font uploads, and log users in and out. The constructor either sets
 * up the embedded core database, its encryptor and a CoreDBManager, or leaves all three null so
 * that account-database tasks answer with error 505. Login checks a password against the two
 * built-in credentials read from that database, or against a developer row. It then stores an
 * Object[] of client address, User-Agent, roles and id in the HTTP session under a random UUID,
 * which is returned in a response header. checkAuthority later finds that array by the same key,
 * matches address and User-Agent, and tests the requested role.
 */
package valtator.server.admin;

import valtator.hsqldb.SystemDataSource;
import valtator.server.AIException;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;
import valtator.server.admin.report.ReportLicense;
import valtator.server.util.AIEncryptor;
import valtator.server.util.Base64;
import valtator.server.util.IOUtils;
import valtator.server.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Server Administration 사용자 행위에 적절히 대응하는 클래스.
 */
public final class ServerManager {

	/**
	 * The owning server: handlers read its serverConfig, delegate to its resource, log and license
	 * managers, and call its testAuthority before acting.
	 */
	private final AIServer server;

	// 서버의 Core 기능 수행을 위한 특정 Context가 없더라도 다른 로직에는 영향을 미치지 않도록 하기 위함.
	// 물론, 단, 라이선스 관련 처리는 제한적으로 동작함.
	private final boolean configOnlyMode;

	/**
	 * These three fields are all null together when the constructor gets hsqlNotUsable;
	 * verifyCredential checks coreDB for null before falling back to a database lookup.
	 */
	private final SystemDataSource coreDB;
	private final CoreDBManager coreDBManager;
	private final AIEncryptor encryptor;

	// Credential Roles
	public static final int ROLE_SERVER_CONFIG = 1;
	/**
	 * Role ids are compared with the ints in the session's roles array; checkAuthority treats -1
	 * as requiring no specific role.
	 */
	public static final int ROLE_DATASOURCE = 2;
	public static final int ROLE_CATEGORY = 3;
	public static final int ROLE_LICENSE = 4;

	/**
	 * Returned by configRolesArray for a null roles column, so such an account holds no role and
	 * passes role checks only through the localhost branch of checkAuthority.
	 */
	private final int[] noneRoles = new int[] {};
	/**
	 * Request attribute key that verifyCredential and verifyAccount use to pass the matched roles
	 * to handleAuthentication, which copies them into the session entry.
	 */
	private final String aiDevRoles = "aiDevRoles";

	/**
	 * These defaults stay in effect when the database is unusable or has no matching row or
	 * password; they are volatile so that values replaced by initDefDevCredential are visible to
	 * other request threads.
	 */
	private volatile String adminCredential = "aireportAdmin";
	private volatile String devCredential = "aireportDev";
	/**
	 * Stays null until a developer row is found, and a null roles entry makes checkAuthority grant
	 * every role.
	 */
	private volatile int[] devRoles;

	public ServerManager(AIServer server, boolean configOnlyMode, boolean hsqlNotUsable)
			throws Exception {
		this.server = server;
		this.configOnlyMode = configOnlyMode;

		if (hsqlNotUsable) {
			this.coreDB = null;
			this.coreDBManager = null;
			this.encryptor = null;
		} else {
			this.coreDB = configCoreDatabase();
			this.encryptor = this.coreDB.getEncryptor();
			// Must run after coreDB and encryptor are assigned, because it queries the database
			// and decrypts with that encryptor.
			initDefDevCredential();
			this.coreDBManager = new CoreDBManager(this, this.coreDB, server);
		}
	}

	public void handleCoreDBTask(String action, String cmd,
			HttpParameterDecoder decoder, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Null only in the hsqlNotUsable case, so every account-database task is then answered
		// with an error instead of being forwarded.
		if (coreDBManager == null) {
			Protocol.sendAIErrorResponse(new AIException(
					"Account-DB not usable", 505, null), null, response);
		} else {
			coreDBManager.handleTask(action, cmd, decoder, request, response);
		}
	}

	public void handleTask(String action, String cmd,
			HttpParameterDecoder decoder, HttpServletRequest request,
			HttpServletResponse response, boolean fromAIDesigner) throws Exception {
		// In config-only mode only environment, auth and info/list are allowed through; for
		// example, action "update" with cmd "font" gets the config-only error response.
		if (configOnlyMode && !"environment".equals(action)
				&& !"auth".equals(action)
				&& !("info".equals(action) && "list".equals(cmd))) {
			server.respondOnConfigOnlyModeError(response);
			return;
		}

		// Check cmd name
		if ("environment".equals(action)) {
			// Listing the environment needs only a logged-in user, while updating it needs
			// ROLE_SERVER_CONFIG.
			if ("list".equals(cmd)) {
				server.testAuthority(-1, request);
			} else if ("update".equals(cmd)) {
				server.testAuthority(ROLE_SERVER_CONFIG, request);
			}
			handleEnvironment(cmd, decoder, response);
		} else if ("comm".equals(action)) {
			server.testAuthority(-1, request);
			handleCommEnv(cmd, decoder, request, response);
		} else if ("info".equals(action)) {
			server.testAuthority(-1, request);
			if ("list".equals(cmd)) {
				doJobInfoList(request, response);
			} else if ("logFile".equals(cmd)) {
				doJobLogFile(decoder, response);
			} else if ("license".equals(cmd)) {
				doJobLicense(response);
			}
		} else if ("fontlists".equals(action)) {
			// The fontlists and auth actions call no authority test here; auth cannot require one
			// because it is what creates the session entry.
			getFontLists(decoder, response);
		} else if ("auth".equals(action)) {
			handleAuthentication(decoder, cmd, request, response);
		} else if ("update".equals(action)) {
			if ("license".equals(cmd)) {
				server.testAuthority(ROLE_LICENSE, request);
				uploadLicenseFile(decoder, request, response, fromAIDesigner);
			} else if ("font".equals(cmd)) {
				server.testAuthority(-1, request);
				uploadFontFiles(decoder, request, response, fromAIDesigner);
			}
		}
	}

	private void handleEnvironment(String cmd, HttpParameterDecoder decoder,
			HttpServletResponse response) throws IOException {
		if ("list".equals(cmd)) {
			// These keys are always written first, in this order, at the top level, even when they
			// have no value; every other config key goes under "others".
			String[] customExportProperties = { "homeDir", "tempDir",
					"viewerPath", "fontDir", "localeLang",
					"schedulerTimeZone", "enableAdminConsole",
					"parameterDecoder.defaultURIEncoding",
					"parameterDecoder.useRequest", "AES128parameter" };

			boolean hasSavedConfig = server.serverConfig.hasSavedConfig();
			response.setHeader("AIServer-HasSavedConfig",
					String.valueOf(hasSavedConfig));

			// mode=current reads the live properties; any other mode reads the saved configuration
			// file.
			boolean useCurrent = "current".equals(decoder.getParameter("mode"));

			// 설정파일이 없는 조건이라도 current 속성을 요청한다면 현황을 보여줌. (설정 완료하게 해야함)
			if (!useCurrent && !hasSavedConfig) {
				// Without a saved config and without mode=current, the body is empty, and the
				// HasSavedConfig header tells the client why.
				Protocol.sendAIResponse(null, response);
				return;
			}

			String configFilePath = server.serverConfig.getConfigFilePath();
			if (configFilePath != null) {
				response.setHeader("AIServer-ConfigPath",
						URLEncoder.encode(configFilePath, "UTF-8"));
			}

			// The keys are copied into a mutable set so that the fixed keys can be removed as they
			// are written, which keeps them from appearing again under "others".
			Set<String> properties = new HashSet<String>(
					server.serverConfig.getConfigKeys(useCurrent));

			boolean needDelim = false;
			StringBuilder buffer = new StringBuilder(2048);
			buffer.append('{');
			for (String key : customExportProperties) {
				if (needDelim) {
					buffer.append(',');
				}

				String value = escapeAsJsonValue(key, useCurrent);

				buffer.append('"').append(key).append("\":\"").append(value)
						.append('"');
				needDelim = true;

				properties.remove(key); // Remove processed key
			}
			// The finished text looks like
			// {"homeDir":"C:\\app",...,"AES128parameter":"","others":{"k":"v"}}; the order inside
			// "others" follows HashSet iteration.
			buffer.append(',');
			buffer.append("\"others\":{");
			needDelim = false;
			for (String key : properties) {
				if (needDelim) {
					buffer.append(',');
				}

				String value = escapeAsJsonValue(key, useCurrent);

				buffer.append('"').append(key).append("\":\"").append(value)
						.append('"');
				needDelim = true;
			}
			buffer.append('}');
			buffer.append('}');
			Protocol.sendAIResponse(buffer.toString(), response);
		} else if ("update".equals(cmd)) {
			server.serverConfig.updateSavedProperties(decoder.getParameterMap());
			Protocol.sendAIResponse(null, response);
		}
	}

	/**
	 * Reads the live or saved value and escapes it for a JSON string; null and empty both become
	 * "".
	 */
	private String escapeAsJsonValue(String key, boolean useCurrent) {
		String value = useCurrent ? server.serverConfig.getProperty(key)
				: server.serverConfig.getSavedProperty(key);
		if (value == null || value.isEmpty()) {
			value = "";
		} else {
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again: a"b\c becomes a"b\\c and then a\"b\\c.
			if (value.indexOf('\\', 0) != -1) {
				value = value.replace("\\", "\\\\");
			}

			if (value.indexOf('"', 0) != -1) {
				value = value.replace("\"", "\\\"");
			}

			if (value.indexOf('\t', 0) != -1) {
				value = value.replace("\t", "\\t");
			}
		}

		return value;
	}

	private void handleCommEnv(String cmd, HttpParameterDecoder decoder,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if ("list".equals(cmd)) {
			StringBuilder buffer = new StringBuilder(256);
			buffer.append('{');

			// acquireInServer and convertScheme are written as JSON booleans that are true only
			// for the exact text "true".
			boolean acquireInServer = "true".equals(server.serverConfig
					.getProperty("acquireInServer"));

			buffer.append('"').append("acquireInServer").append("\":")
					.append(acquireInServer);

			// useListeningAddr defaults to true unless the property is exactly "false", and it is
			// written as a string. That string is "true", the trimmed static address, or
			// "localhost" when that address is blank.
			boolean useListeningAddr = !"false".equals(server.serverConfig
					.getProperty("useListeningAddr"));

			buffer.append(",\"").append("useListeningAddr").append("\":\"");
			if (useListeningAddr) {
				buffer.append("true");
			} else {
				String addr = server.serverConfig
						.getProperty("staticLocalAddr");
				if (addr != null && addr.trim().length() != 0) {
					buffer.append(addr.trim());
				} else {
					buffer.append("localhost");
				}
			}

			boolean convertScheme = "true".equals(server.serverConfig
					.getProperty("convertScheme"));

			buffer.append("\",\"").append("convertScheme").append("\":")
					.append(convertScheme);

			buffer.append('}');
			Protocol.sendAIResponse(buffer.toString(), response);
		} else if ("update".equals(cmd)) {
			server.serverConfig.updateSavedProperties(decoder.getParameterMap());
			Protocol.sendAIResponse(null, response);
		} else if ("test".equals(cmd)) {
			// With no url parameter, the path parameter is tested as a file source; a url starting
			// with "http" is tested as an absolute web source. Any other url is tested as
			// relative, with options taken from the request parameters rather than from the saved
			// configuration.
			String source = decoder.getParameter("url");

			if (source == null) {
				source = decoder.getParameter("path");
				server.resourceManager.testFileSource(source, response);
			} else if (source.startsWith("http", 0)) {
				server.resourceManager
						.testWebSource(source, null, request, response);
			} else {
				boolean useListeningAddr = "true".equals(decoder
						.getParameter("useListeningAddr"));

				String staticLocalAddr = null;
				if (!useListeningAddr) {
					staticLocalAddr = decoder.getParameter("staticLocalAddr");
					// An empty static address is treated as none, the same as an absent parameter.
					if (staticLocalAddr != null && staticLocalAddr.length() == 0) {
						staticLocalAddr = null;
					}
				}

				boolean convertScheme = "true".equals(decoder
						.getParameter("convertScheme"));

				ResourceManager.RelativeOptions options = new ResourceManager.RelativeOptions(
						useListeningAddr, staticLocalAddr, convertScheme);

				server.resourceManager.testWebSource(source, options, request,
						response);
			}
		}
	}

	private void doJobInfoList(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Writes an XML list of Info elements with k/v attributes describing the OS, Java, servlet
		// container, context path, request host, and the IP and MAC addresses reported by the
		// license object. IOExceptions while writing are swallowed.
		Protocol.initTextResponse(true, response);
		// Send Content
		try {
			OutputStream os = response.getOutputStream();
			os.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
			os.write("<InfoList>\n".getBytes("UTF-8"));

			StringBuilder temp = new StringBuilder(2048);

			String os_Info = System.getProperty("os.name") + " / "
					+ System.getProperty("os.version");

			temp.append("<Info k='OS' v='").append(
					Utils.escapeToAttrValues(os_Info));
			temp.append("'/>\n");

			temp.append("<Info k='Java' v='")
					.append(System.getProperty("java.version")).append(" / ")
					.append(Utils.escapeToAttrValues(System
							.getProperty("java.vendor")));
			temp.append("'/>\n");

			temp.append("<Info k='Java.Home' v='")
					.append(System.getProperty("java.home"));
			temp.append("'/>\n");
			temp.append("<Info k='WAS' v='").append(
					Utils.escapeToAttrValues(server.wasInfo));
			temp.append("'/>\n");

			temp.append("<Info k='WAS.ServletVersion' v='").append(
					server.servletVer);
			temp.append("'/>\n");

			// getRealPath returns null when the container cannot map the context to a file-system
			// path, so a placeholder is shown instead.
			String contextHome = server.context.getRealPath("/");
			if (contextHome == null) {
				contextHome = "Not resolvable";
			}

			temp.append("<Info k='ContextHome' v='").append(contextHome);
			temp.append("'/>\n");

			String serverName = request.getServerName();

			temp.append("<Info k='Server.Domain' v='").append(serverName);
			temp.append("'/>\n");

			String[] serverAddrs = server.license.getServerAddresses(this);
			temp.append("<Info k='Server.IPs' v='");
			if (serverAddrs != null) {
				temp.append(Arrays.toString(serverAddrs));
			}
			temp.append("'/>\n");

			String[] serverMacAddrs = server.license.getServerMacAddresses(this);

			temp.append("<Info k='Server.MACs' v='");
			if (serverMacAddrs != null) {
				temp.append(Arrays.toString(serverMacAddrs));
			}
			temp.append("'/>\n");

			os.write(temp.toString().getBytes("UTF-8"));
			os.write("</InfoList>".getBytes("UTF-8"));
			os.close();
		} catch (IOException e) {
		}
	}

	private void doJobLogFile(HttpParameterDecoder decoder,
			HttpServletResponse response) throws IOException {
		// Without tailOnly, the current log is sent as a tail. With tailOnly present, "false"
		// selects the whole file, and a year parameter selects the dated file
		// AIReport.<year>-<month>-<day>.log from the log directory.
		boolean tailOnly = true;
		File logFile = null;
		String tailOnlyStr = decoder.getParameter("tailOnly");
		if (tailOnlyStr == null) {
			logFile = server.logManager.getLogFile(this);
		} else {
			if (tailOnlyStr.equals("false")) {
				tailOnly = false;
			}

			String year = decoder.getParameter("year");
			if (year == null) {
				logFile = server.logManager.getLogFile(this);
			} else {
				File logDir = server.logManager.getLogDir(this);
				if (logDir != null) {
					String mon = decoder.getParameter("month");
					String day = decoder.getParameter("day");
					String dst = '-' + mon + '-' + day;

					logFile = new File(logDir, "AIReport." + year + dst + ".log");
					// The canonical-path check rejects date parts that would lead the file name
					// out of the log directory, for example a year containing "../".
					if (!isInsideDir(logDir, logFile)) {
						logFile = null;
					}
				}
			}
		}

		String logType = server.logManager.loggerType();
		// A missing or unresolved file gives an empty body, and the header then carries only the
		// logger type.
		if (logFile == null || !logFile.exists()) {
			response.setHeader("AIServer-LogTypePath", logType);
			Protocol.sendAIResponse(null, response);
		} else {
			// On success the header carries "<loggerType>;<path>" URL-encoded.
			response.setHeader("AIServer-LogTypePath",
					URLEncoder.encode(logType + ';' + logFile.getPath(), "UTF-8"));

			// -1 is passed when the whole file should be sent. The tail is 20480 bytes (20 KiB),
			// and a full request is capped at 31457280 bytes (30 MiB) only when the file is longer
			// than that.
			int sendAmount = -1;
			if (tailOnly) {
				// Last 20k
				sendAmount = 20480;
			} else {
				int threshold = 31457280;

				// Is threshold size
				if (logFile.length() > threshold) {
					sendAmount = threshold;
				}
			}

			// Buffered log entries are flushed first so that the file being sent includes them.
			server.logManager.flushBuffer();

			// No compression
			Protocol.sendAIFileResponse(logFile, false, null, "text/plain; charset=UTF-8",
					response, true, false, sendAmount);
		}
	}

	private void doJobLicense(HttpServletResponse response)
			throws UnsupportedEncodingException {
		// The header is "0" when the server has no license error message, otherwise the
		// URL-encoded message.
		String errMessage = server.licenseErrorMessage;
		response.setHeader("AIServer-License",
				errMessage == null ? "0" : URLEncoder.encode(errMessage, "UTF-8"));
		Protocol.sendAIResponse(server.license.getContent(this), response);
	}

	private void getFontLists(HttpParameterDecoder decoder,
			HttpServletResponse response) throws UnsupportedEncodingException {
		Protocol.initTextResponse(true, response);

		// Each available font name becomes one <font name='...'/> element, with the name
		// attribute-escaped; IOExceptions while writing are swallowed.
		String[] fontNames = AIServer.getFontManager().getAvailableFontNames(
				null);
		// Send Content
		try {
			OutputStream os = response.getOutputStream();
			os.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
			os.write("<fontLists>\n".getBytes("UTF-8"));

			StringBuilder temp = new StringBuilder(2048);

			for (String fontName : fontNames) {
				temp.append(String.format("<font name='%s'",
						Utils.escapeToAttrValues(fontName)));
				temp.append("/>\n");
			}

			os.write(temp.toString().getBytes("UTF-8"));
			os.write("</fontLists>".getBytes("UTF-8"));
			os.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Developer ids are stored encrypted and Base64-encoded, so the lookup encrypts the account
	 * name and compares the stored text. This relies on encryptData giving the same string for the
	 * same name.
	 */
	void initDefDevCredential() throws Exception {
		String devAIAdmin = encryptData(CoreDBManager.adminAccnt, encryptor);
		String query = "SELECT dev_passwd FROM developer WHERE dev_id = '"
				+ devAIAdmin + "'";

		Connection con = null;
		Statement st = null;
		try {
			con = coreDB.getConnection();
			st = con.createStatement();

			ResultSet rs = st.executeQuery(query);
			if (rs.next()) {
				String content = rs.getString(1);
				if (content != null) {
					adminCredential = decryptData(content, encryptor);
				}
			}
			// Both queries share one Statement, so the first ResultSet is closed before the second
			// query runs.
			rs.close();

			String devAI = encryptData(CoreDBManager.devAccnt, encryptor);
			query = "SELECT dev_passwd, roles FROM developer WHERE dev_id = '"
					+ devAI + "'";
			rs = st.executeQuery(query);
			if (rs.next()) {
				String content = rs.getString(1);
				if (content != null) {
					devCredential = decryptData(content, encryptor);
				}
				// The developer row's roles column replaces devRoles even when its password column
				// is null.
				devRoles = configRolesArray(rs.getString(2));
			}
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Parses a comma-separated id list, for example "1,4" into [1, 4]. A null column gives
	 * noneRoles, and trailing empty items are dropped by the zero limit, so "1,2," gives [1, 2].
	 * An empty string or an item with spaces such as " 4" makes parseInt throw
	 * NumberFormatException.
	 */
	private int[] configRolesArray(String roleStr) {
		if (roleStr == null) {
			return noneRoles;
		}

		String[] roleNames = commaSplit.split(roleStr, 0);
		int[] roles = new int[roleNames.length];

		for (int i = 0; i < roleNames.length; i++) {
			roles[i] = Integer.parseInt(roleNames[i], 10);
		}

		return roles;
	}

	private boolean verifyCredential(String type,
			HttpParameterDecoder decoder, HttpServletRequest request,
			HttpServletResponse response) {
		String iden = decoder.getParameter("id");
		String password = decoder.getParameter("passwd");

		// A missing password fails at once, whatever the id or type.
		if (password == null) {
			return false;
		}

		// 이 서버의 표시 로그인이 아닌 경우에는 따라 분기
		if (iden == null) {
			if ("dev".equals(type)) {
				boolean matched = devCredential.equals(password);
				if (matched) {
					request.setAttribute(aiDevRoles, devRoles);
				}
				return matched;
			} else if ("admin".equals(type)) {
				return adminCredential.equals(password);
			} else {
				return false;
			}
		}

		// An id equal to a built-in account name is checked only against the in-memory credential,
		// never against the developer table.
		if (iden.equals(CoreDBManager.devAccnt)) {
			boolean matched = devCredential.equals(password);
			// Only a developer match sets the roles attribute; an admin match leaves it unset, so
			// the session stores null roles and checkAuthority grants every role.
			if (matched) {
				request.setAttribute(aiDevRoles, devRoles);
			}
			return matched;
		} else if (iden.equals(CoreDBManager.adminAccnt)) {
			return adminCredential.equals(password);
		} else {
			// Checks CoreDB
			if (coreDB == null) {
				return false;
			}

			return verifyAccount(iden, password, request);
		}
	}

	/**
	 * Succeeds only when the row exists, the decrypted password matches and the activ flag is
	 * true. An admin row leaves the roles attribute unset, which grants all roles; any other row
	 * gets the roles from its column. Any exception yields false, and early returns still close
	 * the statement and connection in finally.
	 */
	private boolean verifyAccount(String iden, String password,
			HttpServletRequest request) {
		Connection con = null;
		Statement st = null;
		try {
			String devID = encryptData(iden, encryptor);
			String query = "SELECT dev_passwd, activ, admin, roles FROM developer WHERE dev_id = '"
					+ devID + "'";

			con = coreDB.getConnection();
			st = con.createStatement();

			ResultSet rs = st.executeQuery(query);
			if (rs.next()) {
				if (!password.equals(decryptData(rs.getString(1), encryptor))) {
					return false;
				}

				if (!rs.getBoolean(2)) {
					return false;
				}

				if (rs.getBoolean(3)) {
					// Admin
				} else {
					request.setAttribute(aiDevRoles,
							configRolesArray(rs.getString(4)));
				}

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	private void handleAuthentication(HttpParameterDecoder decoder,
			String cmd, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String type = decoder.getParameter("type");

		// Call the logout first while login or logout
		if ("login".equals(cmd)) {
			if (verifyCredential(type, decoder, request, response)) {
				HttpSession httpSession = request.getSession();
				doLogout(type, request, httpSession);

				// The array is null for built-in or database admins, because verification set no
				// attribute for them.
				int[] roles = (int[]) request.getAttribute(this.aiDevRoles);

				String usrAgent = request.getHeader("User-Agent");
				String addr = getClientAddr(request);
				String authID = UUID.randomUUID().toString();

				// With no id parameter, the session records the built-in developer account name.
				String iden = decoder.getParameter("id");
				if (iden == null) {
					iden = CoreDBManager.devAccnt;
				}
				httpSession.setAttribute(authID, new Object[] { addr,
						usrAgent, roles, iden });

				// The header name is devID for type "dev" and adminID otherwise; doLogout looks
				// for a cookie under the same name.
				response.setHeader("dev".equals(type) ? devID : adminID, authID);
				response.setHeader("AIServer-VERSION", AIServer.VERSION);

				String syncPath = server.resSyncManager.getClientSyncPath();
				if (syncPath != null) {
					response.setHeader("AIServer-ResourceSyncDir", syncPath);
				}

				Protocol.sendAIResponse(null, response);
			} else {
				// A failed login throws error 999 without touching the session.
				throw new AIException("Not matched credential", 999, null);
			}
		} else if ("logout".equals(cmd)) {
			doLogout(type, request, null);

			Protocol.sendAIResponse(null, response);
		}
	}

	/**
	 * credentialName is the UUID key that login returned. An unknown key or a different client
	 * address returns false, while a matching identity that lacks the role throws error 450. Every
	 * true result also publishes the session array under sessData.
	 */
	public boolean checkAuthority(String credentialName, int role,
			HttpServletRequest request) {
		HttpSession httpSession = request.getSession();

		Object[] sessionDatas = (Object[]) httpSession
				.getAttribute(credentialName);
		if (sessionDatas == null) {
			return false;
		}

		String addr = getClientAddr(request);
		if (addr.equals(sessionDatas[0])) {
			String usrAgent = request.getHeader("User-Agent");

			boolean matched;
			if (usrAgent == null) {
				// When both the stored and the current User-Agent are absent, they count as
				// matching.
				matched = (sessionDatas[1] == null);
			} else {
				matched = usrAgent.equals(sessionDatas[1]);
			}

			if (matched == false) {
				return false;
			}

			if (role == -1) {
				return returnTrue(sessionDatas, request);
			}

			if (sessionDatas[2] == null) {
				// 전체 허용 권한을 가진 경우 항상 true 반환
				return returnTrue(sessionDatas, request);
			}

			int[] roles = (int[]) sessionDatas[2];

			for (int e : roles) {
				// 적절한 권한이 있는 경우
				if (e == role) {
					return returnTrue(sessionDatas, request);
				}
			}

			// 명백한 localhost 인 경우에는 통과: the Host header alone is the client's word, so the
			// connection must come from this machine too.
			String host = request.getHeader("Host");
			if (host != null && host.startsWith("localhost") && "127.0.0.1".equals(addr)) {
				return returnTrue(sessionDatas, request);
			}

			// 권한 부족 상태임
			throw new AIException("Role required", 450, null);
		} else {
			return false;
		}
	}

	private String getClientAddr(HttpServletRequest request) {
		String addr;
		{
			addr = request.getRemoteAddr();
			if (addr.equals("0:0:0:0:0:0:0:1")) {
				addr = "127.0.0.1";
			}
		}
		return addr;
	}

	private boolean returnTrue(Object[] sessionDatas,
			HttpServletRequest request) {
		// Later code handling the same request can read the caller's address, agent, roles and id
		// from this attribute.
		request.setAttribute(sessData, sessionDatas);
		return true;
	}

	/**
	 * Removes only the entry whose key the type's cookie names; other auth entries in the same
	 * session remain.
	 */
	private void doLogout(String type, HttpServletRequest request,
			HttpSession httpSession) {
		if (httpSession == null) {
			httpSession = request.getSession();
		}

		String credentialName = "dev".equals(type) ? devID : adminID;
		String authKey = Utils.getCookie(credentialName, false, request);
		if (authKey != null) {// Exists Cookie
			Object[] sessionDatas = (Object[]) httpSession
					.getAttribute(authKey);
			if (sessionDatas != null) {
				httpSession.removeAttribute(authKey);
			}
		}
	}

	/**
	 * Synchronized so that two uploads on this manager cannot interleave the backup and move of
	 * the same destination file. The upload is validated by ReportLicense, where checkCode 0 means
	 * valid, then installed, then applied in memory, and the license content is sent back.
	 */
	private synchronized void uploadLicenseFile(HttpParameterDecoder decoder,
			HttpServletRequest request, HttpServletResponse response,
			boolean fromAIDesigner) throws IOException {
		File tmpLicenseFile = File.createTempFile("lic", ".bin", server.tempDir);
		decoder.moveFile("licFile", tmpLicenseFile);

		byte[] licData = IOUtils.readFile(tmpLicenseFile);
		ReportLicense report = new ReportLicense(licData, request);

		// 성공되지 않는 경우 Exceptional 처리
		if (report.checkCode != 0) {
			throw new IllegalArgumentException(report.errorMessage());
		}

		// 지정된 위치에 license 파일 두기
		String licDstPath;
		// The destination is AIViewer.txt in configDir, or under WEB-INF when there is no
		// configDir; getRealPath can return null there.
		if (server.configDir == null) {
			licDstPath = server.context.getRealPath("/WEB-INF/AIViewer.txt");
		} else {
			licDstPath = new File(server.configDir, "AIViewer.txt")
					.getAbsolutePath();
		}

		if (licDstPath == null) {
			// 서버가 License Check에 실패하게 됨.
			throw new UnsupportedOperationException("UnTranslatable path");
		}

		File dstLic = new File(licDstPath);
		try {
			if (dstLic.exists()) {
				// Backup and remove
				File backup = new File(dstLic.getPath() + ".backup");

				if (backup.exists()) {
					backup.delete();
				}
				dstLic.renameTo(backup);
			} else {
				dstLic.createNewFile();
			}

			dstLic.delete();

			try {
				IOUtils.moveFile(tmpLicenseFile, dstLic, true);
			} catch (IOException e) {
				// A failed move is turned into SecurityException so that the outer catch reports
				// it as "Insufficient file permission".
				throw new SecurityException();
			}
		} catch (SecurityException e) {
			// License 갱신 실패, DEV 권한 에러
			throw new UnsupportedOperationException(
					"Insufficient file permission");
		}

		// 즉시 적용을 위해 내부적으로 Apply도 수행
		server.applyLicense(licData, request);

		// Requests that are not from the designer also receive the success cookie.
		if (!fromAIDesigner) {
			// DEV 페이지 접근을 위한 쿠키 부여
			server.setSuccessCookie(request, response);
		}

		// 성공된 경우 license content 값을 응답으로 줌:
		Protocol.sendAIResponse(report.getContent(this), response);
	}

	private synchronized void uploadFontFiles(HttpParameterDecoder decoder,
			HttpServletRequest request, HttpServletResponse response,
			boolean fromAIDesigner) throws IOException {
		File fontDir;

		// target=current installs into the live fontDir; otherwise the saved fontDir is used.
		if ("current".equals(decoder.getParameter("target"))) {
			String fontPath = server.serverConfig.getProperty("fontDir");
			fontDir = server.resolveFontPath(fontPath);
		} else {
			String fontPath = server.serverConfig.getSavedProperty("fontDir");
			fontDir = server.resolveFontPath(fontPath);
		}

		try {
			// Creating and deleting a temp file checks that the directory is writable before any
			// upload is moved.
			File tmp = File.createTempFile("test", ".txt", fontDir);
			tmp.delete();
		} catch (Exception e) {
			throw new UnsupportedOperationException(
					"Insufficient directory permission");
		}

		// Up to three uploaded parts, f1 to f3, are stored under their client-supplied file names.
		// An exception part-way through leaves the fonts already moved in place.
		for (String name : new String[] { "f1", "f2", "f3" }) {
			if (decoder.fileUploaded(name)) {
				String originName = decoder.getOriginFileName(name);
				if (originName != null) {
					// 파일을 지정된 위치에 두기
					File dstFont = new File(fontDir, originName);
					// Names that resolve outside the font directory, such as "../x.ttf", are
					// rejected before anything is written for that part.
					if (!isInsideDir(fontDir, dstFont)) {
						throw new IllegalArgumentException("Invalid file name");
					}
					if (dstFont.exists()) {
						// Backup and remove
						File backup = new File(dstFont.getPath() + ".backup");
						if (backup.exists()) {
							backup.delete();
						}
						dstFont.renameTo(backup);
					}
					decoder.moveFile(name, dstFont);
				}
			}
		}

		if (!fromAIDesigner) {
			// DEV 페이지 접근을 위한 쿠키 부여
			server.setSuccessCookie(request, response);
		}

		Protocol.sendAIResponse(null, response);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator keeps a sibling such
	 * as /fonts2/a from matching the base /fonts, and the base directory itself never counts as
	 * inside.
	 */
	private static boolean isInsideDir(File baseDir, File target)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	private SystemDataSource configCoreDatabase() throws Exception {
		// Opens the "core" data source from the configured path, with the bundled /ai-core.bin
		// resource passed as its URL.
		String configPath = server.configHqlPath("core");
		URL coreURL = SystemDataSource.class.getResource("/ai-core.bin");
		return server.getDBManager(this).getDataSource(configPath, "core",
				coreURL,
				3, this, this.server);
	}

	/**
	 * devID and adminID are the login response header names and the cookie names that doLogout
	 * reads; sessData is the request attribute set by returnTrue.
	 */
	public static final String devID = "AIServer-DID";
	public static final String adminID = "AIServer-AID";
	public static final String sessData = "valtator.ServerManager.sessionData";

	/**
	 * Returns the Base64 text of the encrypted UTF-8 bytes, and null for null. decryptData
	 * reverses these steps, and both must use the same encryptor for the round trip to hold.
	 */
	public static String encryptData(String value,
			AIEncryptor encryptor) throws UnsupportedEncodingException {
		if (value == null) {
			return null;
		}

		byte[] en;
		en = encryptor.encrypt(value.getBytes("UTF-8"));

		byte[] resultBuf = Base64.encode(en);
		return new String(resultBuf, "UTF-8");
	}

	public static String decryptData(String value,
			AIEncryptor encryptor) throws UnsupportedEncodingException {
		if (value == null) {
			return null;
		}

		byte[] origin = value.getBytes("UTF-8");
		origin = Base64.decode(origin);

		byte[] resultBuf;
		resultBuf = encryptor.decrypt(origin);
		return new String(resultBuf, "UTF-8");
	}

	/**
	 * Instance initializers run before the constructor body, so this pattern already exists when
	 * the constructor's initDefDevCredential call reaches configRolesArray.
	 */
	final Pattern commaSplit = Pattern.compile(",");
}
