/*
 * Builds and runs the report server kept in the servlet context. The constructor resolves the
 * home, temp, font and viewer locations from ServerConfig, then wires up the managers, scheduler,
 * license, compiler and access controls. When the home directory, temp directory or font manager
 * cannot be set up, it falls back to a config-only mode. process() routes each request by a task
 * string from the AIServer-Task header or cookie, or else by plain parameters, to report
 * execution, image download, broker tasks or the per-app managers. The reloading and stopped
 * flags, plus a user counter fed by userEntered/userExited, coordinate process(), doReload() and a
 * graceful stop().
 */
package valtator.server;

import valtator.AIConstants;
import valtator.compiler.Compiler;
import valtator.data.uds.AIReportNexacro;
import valtator.hsqldb.HSQLDBManager;
import valtator.report.BrokerJspTasker;
import valtator.report.ReportExecutor;
import valtator.report.impl.html.HtmlParserEnvironment;
import valtator.security.CookieAccessControl;
import valtator.security.RefererAccessControl;
import valtator.security.ReportAccessControl;
import valtator.security.SessionAccessControl;
import valtator.server.admin.DBMSDataSourceManager;
import valtator.server.admin.HistoryDBManager;
import valtator.server.admin.ImageManager;
import valtator.server.admin.LogManager;
import valtator.server.admin.PreviewCleaner;
import valtator.server.admin.ResourceCacheManager;
import valtator.server.admin.ResourceManager;
import valtator.server.admin.ResourceSyncManager;
import valtator.server.admin.ServerConfig;
import valtator.server.admin.ServerManager;
import valtator.server.admin.TaskScheduler;
import valtator.server.admin.TempDirectoryCleaner;
import valtator.server.admin.report.ReportFontManager;
import valtator.server.admin.report.ReportInfo;
import valtator.server.admin.report.ReportLicense;
import valtator.server.admin.report.RepositoryManager;
import valtator.server.logging.AILogger;
import valtator.server.util.IOUtils;
import valtator.server.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

/**
 * Contains components that offer ValtaTor strings and functionalities.
 */
public final class AIServer {
	/**
	 * The key string used to retrieve AIServer object from ServletContext.
	 */
	public final static String CONTEXT_KEY = "valtator.AIServer";
	/**
	 * The key string of the AIServer holder.
	 */
	public final static String HOLDER_KEY  = "valtator.AIServerHolder";
	/**
	 * The AIServer logger.
	 */
	private static AILogger serverLogger;
	/**
	 * The AIServer class loader.
	 */
	private final ClassLoader loader;
	/**
	 * The context for this application.
	 */
	public  final ServletContext context;
	/**
	 * The individual server configurations.
	 */
	public  final ServerConfig serverConfig;
	/**
	 * The task scheduler.
	 */
	private final TaskScheduler scheduler;
	/**
	 * The server manager.
	 */
	private final ServerManager serverManager;
	/**
	 * The AI image and resource file manager.
	 */
	public  final ResourceManager resourceManager;
	/**
	 * Temp-image file manager(export cache).
	 */
	public  final ImageManager imageManager;
	/**
	 * The AI log manager.
	 */
	public  final LogManager logManager;
	/**
	 * 자원동기화 처리 메니자(ResourceSyncManager)
	 */
	public  final ResourceSyncManager resSyncManager;
	/**
	 * The AI Database manager.
	 */
	private final HSQLDBManager dbManager;
	/**
	 * The AI DBMS Data-source manager.
	 */
	public final DBMSDataSourceManager dbmsDataSourceManager;
	/**
	 * The AI report repository manager.
	 */
	private final RepositoryManager repositoryManager;
	/**
	 * The history DB management module.
	 */
	private final HistoryDBManager historyDBManager;
	/**
	 * The cleaner for preview files.
	 */
	private final PreviewCleaner previewCleaner;
	/**
	 * The AI report resource-cache management module.
	 */
	public  ResourceCacheManager cacheManager;
	/**
	 * The report font manager.
	 */
	private static ReportFontManager reportFontManager;
	/**
	 * Information about the 'HTML parser' and BI report document structure.
	 */
	public  final HtmlParserEnvironment parserEnvironment;
	/**
	 * The user-defined access controls.
	 */
	private final ReportAccessControl[] accessControls;
	/**
	 * The report license.
	 */
	public volatile ReportLicense license;
	/**
	 * The report license error message.
	 */
	public volatile String licenseErrorMessage;
	/**
	 * The compiler for generating report code.
	 */
	private final Compiler compiler;
	/**
	 * The AI report home-directory.
	 */
	public  final File homeDir;
	/**
	 * The AIReport temp-directory.
	 */
	public  final File tempDir;
	/**
	 * The AIReport upload temp-directory.
	 */
	public  final File uploadDir;
	/**
	 * The context path to invoke the report viewer.
	 */
	public  final String viewerURI;
	/**
	 * The context path to invoke the JSP viewer.
	 */
	public  final String viewerJSPURI;
	/**
	 * The AIReport Reports directory.
	 */
	public  File reportDir;
	/**
	 * The AIReport Var directory.
	 */
	public  File varDir;
	/**
	 * A non-null value if exists.
	 */
	public  final File configDir;
	/**
	 * Whether in embed-mode or not.
	 */
	public  final boolean embedMode;
	/**
	 * The runtime Java version.
	 */
	public  final float javaVer;
	/**
	 * The servlet API version.
	 */
	public  final float servletVer;
	/**
	 * The WAS information.
	 */
	public  final String wasInfo;
	/**
	 * True in case of Resin-WAS.
	 */
	public  final boolean isResinWAS;
	/**
	 * Whether the admin-console is disabled or not.
	 */
	private final boolean adminConsoleDisabled;
	/**
	 * Whether the configuration is in config-only mode or not.
	 */
	private final boolean configOnlyMode;
	/**
	 * In case of config-only mode, mode-introducing exception message.
	 */
	private String configModeError;
	/**
	 * The AIServer version.
	 */
	public  final static String VERSION = "650104";
	/**
	 * The AIServer version in string.
	 */
	public  final String AIServerVersion = "6.5.1.4/20201202";
	/**
	 * If the AIServer is stopped or not.
	 */
	private volatile boolean stopped;
	/**
	 * The number of currently executing requests.
	 */
	private final AtomicLong users = new AtomicLong();
	/**
	 * If the server is in reloading phase or not.
	 */
	private volatile boolean reloading = false;

	/**
	 * Constructor
	 * @param context the ServletContext.
	 * @throws Throwable if any.
	 */
	public AIServer(ServletContext context) throws Throwable {
		// Construction order matters: configHomeDir sets reportDir and varDir as side effects,
		// LogManager needs homeDir, and the font manager's default directory lives under homeDir.
		// On any failure, stop(false) releases what was started before the Throwable is rethrown.
		this.context = context;
		boolean embedMode = false;
		if ("true".equals(context.getInitParameter("aireport.embed.was"))) {
			String serverInfo = context.getServerInfo();
			// Embed mode needs both the init parameter set to "true" and a container whose server
			// info begins with the checked Jetty prefix; any other combination leaves it false.
			if (serverInfo!=null && serverInfo.startsWith("jetty/9.2")) 
				embedMode = true;
		}
		this.embedMode = embedMode;

		this.loader = AIServer.class.getClassLoader();
		// The config directory is resolved first because ServerConfig reads its properties from
		// it; a null result is passed through when the init parameter is absent or unusable.
		this.configDir = checkConfigDir();
		this.serverConfig = new ServerConfig(configDir, context);
		//--------------------------------------------------------------------------
		homeDir = configHomeDir(serverConfig.getProperty("homeDir"));
		//--------------------------------------------------------------------------
		if (homeDir==null) {
			// With no usable home directory there is nowhere to write logs, so both the log
			// manager and the static logger stay null; later code checks serverLogger for null
			// before logging.
			logManager = null;
			serverLogger = null;
		} else {
			logManager = new LogManager(this);
			serverLogger = getAILogger("AIServer");
			serverLogger.info("Starting.....version("+ AIServerVersion +")");
			serverLogger.info("LogManager configed; "+ logManager.loggerType());
		}
		// Created before the try block and unconditionally, because stop() calls scheduler.stop()
		// without a null check, including from the constructor's own failure path.
		this.scheduler = new TaskScheduler(this);
		try {
			this.javaVer = getJavaVer();
			// Joins major and minor version as a decimal, e.g. 3 and 1 become "3.1" and parse to
			// 3.1f.
			this.servletVer = Float.parseFloat(context.getMajorVersion() +"." +context.getMinorVersion());
			this.wasInfo = context.getServerInfo();
			isResinWAS = wasInfo.indexOf("Resin", 0) >= 0;	//PDF 뷰어변환처리를 위해서
			// Only the exact value "false" disables the console; an absent or other value leaves
			// it enabled.
			this.adminConsoleDisabled = "false".equals(serverConfig.getProperty("enableAdminConsole"));
			//--------------------------------------------------------------------------
			tempDir = configTempDir(serverConfig.getProperty("tempDir"));
			if (tempDir != null) {
				uploadDir = new File(tempDir, "upload");
				// The temp cleaner is registered only when a temp directory was resolved;
				// uploadDir is always the "upload" subdirectory that configTempDir creates.
				scheduler.schedulePeriodicTask("TempDirectoryCleaner",
							  new TempDirectoryCleaner(tempDir, 31, serverLogger), 31, true);
			} else uploadDir = null;
			//--------------------------------------------------------------------------
			{
				// Normalizes the path to start and end with a slash before prefixing the context
				// path, e.g. "AIViewer" under context "/ctx" gives "/ctx/AIViewer/".
				String p = serverConfig.getProperty("viewerPath");
				if (p.charAt(0) != '/')
					p = '/' + p;
				if (p.charAt(p.length()-1) != '/')
					p += '/';
				this.viewerURI = context.getContextPath() + p;
			}
			{
				String p = serverConfig.getProperty("viewerJSPPath");
				// An unset or empty JSP viewer path falls back to "/AIViewerJSP/" under the
				// context path; otherwise the same slash normalization as viewerPath applies.
				if (p == null || p.isEmpty()) {
					this.viewerJSPURI = context.getContextPath() + "/AIViewerJSP/";
				} else {
					if (p.charAt(0) != '/')
						p = '/' + p;
					if (p.charAt(p.length()-1) != '/')
						p += '/';
					this.viewerJSPURI = context.getContextPath() + p;
				}
			}
			//--------------------------------------------------------------------------
			applyLicense(null, null);
			if (licenseErrorMessage != null)
				;

			//--------------------------------------------------------------------------
			HSQLDBManager hsqlDBManager = null;
			boolean hsqlNotUsable = false;
			// Must run after javaVer is assigned, because configCompiler compares it against 1.6;
			// the result may be null and is handed as-is to DBMSDataSourceManager.
			this.compiler = configCompiler();
			// Config-only mode: every manager that depends on the home directory stays null, and
			// HSQL is marked unusable for ServerManager.
			if (homeDir == null) {	//Config-only 모드
				resSyncManager = null;
				dbManager = null;
				dbmsDataSourceManager = null;
				repositoryManager = null;
				historyDBManager = null;
				previewCleaner = null;
				parserEnvironment = null;
				hsqlNotUsable = true;
			} else {
				resSyncManager = new ResourceSyncManager(serverConfig, logManager);
				try {
					// An embedded database failure is not fatal. It is logged, hsqlNotUsable is
					// set, and the history manager is then skipped, so getHistoryDBManager returns
					// null.
					hsqlDBManager = new HSQLDBManager(this);
				} catch (Throwable t) {
					serverLogger.info("AIServer.constructor", -1, "HSQLDB not usable: "+ t.toString());
					hsqlDBManager = null;
					hsqlNotUsable = true;
				}
				dbManager = hsqlDBManager;
				dbmsDataSourceManager = new DBMSDataSourceManager(this, homeDir, loader, compiler);
				repositoryManager = new RepositoryManager(this, loader);
				historyDBManager = hsqlNotUsable? null: new HistoryDBManager(this);
				// When resource sync is configured, one full sync of the home directory runs at
				// startup, before the preview cleaner and schedules start.
				if (resSyncManager.syncSetted()) {
					resSyncManager.syncAllOnce(homeDir);
				}
				previewCleaner = new PreviewCleaner(repositoryManager, serverLogger, context);
				scheduler.schedulePeriodicTask("PreviewCleaner", previewCleaner,17,false);
				logManager.scheduleTask(scheduler);
				parserEnvironment = testHtmlParserEnvironment();
				if (parserEnvironment != null)
					serverLogger.info("testHtmlParserEnvironment", -1, parserEnvironment.message);
			}
			//--------------------------------------------------------------------------
			ReportFontManager fontManager = configFontManager();
			reportFontManager = fontManager;
			//--------------------------------------------------------------------------
			if (homeDir == null) {
				resourceManager = null;
				imageManager = null;
			} else {
				resourceManager = new ResourceManager(this);
				imageManager = new ImageManager(this);
				// The resource manager supplies its own periodic task, registered under the name
				// "FileCacheManager".
				scheduler.schedulePeriodicTask("FileCacheManager",
								  resourceManager.scheduleTask(), 10, false);
			}
			//--------------------------------------------------------------------------
			this.configOnlyMode = homeDir==null 
							|| tempDir==null 
							|| fontManager == null;
			//--------------------------------------------------------------------------
			serverManager = new ServerManager(this, configOnlyMode, hsqlNotUsable);
			accessControls = configAccessControls();
			// The decoder is initialized here so that it is ready before process() or
			// executeReport() call newInstance.
			HttpParameterDecoder.init(this); 
			//--------------------------------------------------------------------------
			if (configModeError != null) {
				String m = "Config-only mode; "+ configModeError;
				if (serverLogger == null)	//serverLogger 를 사용할 수 없는 경우
					System.err.println("AIServer: "+ m);
				else serverLogger.info(m);
			}
			//--------------------------------------------------------------------------
			if (homeDir != null) {
				prepareNexacroInterface();
				scheduler.registerUserSchedules();
				serverLogger.info("Started successfully");
			}

		} catch (Throwable t) {
			if (serverLogger != null) {
				serverLogger.error("AIServer.constructor", -1, t.toString(), t);
			}
			// Tears down whatever was already started; fields not yet assigned are still null at
			// this point, which stop() tolerates for dbManager and logManager.
			stop(false);
			throw t;
		}
	}
	/**
	 * Synchronized and idempotent through the stopped flag. A graceful stop polls the user counter
	 * up to 20 times at 3000 ms intervals, so it waits at most about 60 seconds; an interrupt ends
	 * the wait early. The stop sequence runs regardless, and stopped is set even if teardown
	 * throws.
	 */
	public synchronized void stop(boolean graceful) {
		if (stopped) return;
		if (graceful) {
			for (int i = 0; i < 20; ++i) {
				if (users.get() <= 0L) break;
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		//--------------------------------------------------------------------------
		try {
			if (dbManager != null) {
				dbManager.stop(this);
			}
			scheduler.stop();
			if (logManager != null) {
				// The final message is logged before logManager.stop(), since the logger becomes
				// unusable afterwards; serverLogger is non-null whenever logManager is, as both
				// are set together.
				serverLogger.info("Stopped!!!\r\n");
				logManager.stop();
			}
			//--------------------------------------------------------------------------
			reportFontManager = null;
		} catch (Throwable t) {
			System.err.println(t.toString());
		}
		stopped = true;
	}
	/**
	 * Only non-null IDs are counted, so callers must pass the same ID to userExited for the
	 * counter that stop(true) waits on to return to zero.
	 */
	public void userEntered(String userPutDID) {
		if (userPutDID != null) users.incrementAndGet();
	}
	public void userExited(String userPutDID) {
		if (userPutDID != null) users.decrementAndGet();
	}
	/**
	 * Uploaded bytes take precedence over the server's own license source; a checkCode of zero
	 * clears the error message, and any other code stores the license's message.
	 */
	public void applyLicense(byte[] uploaded, HttpServletRequest request) {
		if (uploaded == null)
			this.license = new ReportLicense(this, request);
		else this.license = new ReportLicense(uploaded, request);

		if (this.license.checkCode == 0)
			this.licenseErrorMessage = null;
		else this.licenseErrorMessage = this.license.errorMessage();
	}
	/**
	 * @param minLevel the required authority level.
	 * @param request the HttpServletRequest.
	 */
	public void testAuthority(int minLevel, HttpServletRequest request) {
		//쿠키에서 DID 를 구하고, 없으면 AID 를 구한다.
		String DID = Utils.getCookie(ServerManager.devID, false, request);
		// The devID cookie is preferred and the adminID cookie is the fallback; with neither, or a
		// failed ServerManager check, error 444 is thrown, a code process() deliberately does not
		// log.
		if (DID == null) {
			DID = Utils.getCookie(ServerManager.adminID, false, request);
		}
		if (DID == null
				|| serverManager.checkAuthority(DID, minLevel, request) == false
		) {
			throw new AIException("Not authorized", 444, null);
		}
	}
	/**
	 * Handles an AIServer request.
	 * @param request
	 * @param response
	 * @param rl
	 */
	public void process(HttpServletRequest request,
						HttpServletResponse response,
						Reloader rl) {
		// While a reload is in progress every request is refused with an error response instead of
		// reaching managers that may be shutting down.
		if (this.reloading) {
			String msg = "AIServer is reloading. try later";
			Protocol.sendAIErrorResponse(new AIException(msg, 500, null), msg, response);
			return;
		}
		try {
			//--------------------------------------------------------------------------
			boolean fromAIDesigner = true;
			String pDataStr = request.getHeader("AIServer-Task");
			// A header marks a Designer call; otherwise the same task string may arrive as a
			// cookie. Without either, the request is dispatched on plain parameters in the order
			// reportID, imgTheURI, brokerTask, and anything else is redirected to the admin
			// console with its request URI as sp.
			if (pDataStr == null) {	//혹시 Designer 가 아닐까?
				fromAIDesigner = false;
			
				pDataStr = Utils.getCookie("AIServer-Task", true, request);
				if (pDataStr == null) {
					//... 이 때는 Report-executor 나 Report-image 나, BI-broker

					HttpParameterDecoder parameter = null;
					try {
						parameter = HttpParameterDecoder.newInstance(request,this);
					} catch (Exception e) {
						Protocol.sendErrorMessage("HttpParameterDecoder failed; "+ e.toString(), response);
						return;
					}
					if (parameter.getParameter("reportID") != null) {
						if (configOnlyMode) {
							respondOnConfigOnlyModeError(response);
							return;
						}
						executeReport(parameter, request, response);
						return;
					} else if (parameter.getParameter("imgTheURI") != null) {
						if (configOnlyMode) {
							respondOnConfigOnlyModeError(response);
							return;
						}
						imageManager.downloadImage(parameter.getParameter("imgTheURI"),
												   request, response);
						return;
					} else if (parameter.getParameter("brokerTask") != null) {
						new BrokerJspTasker(request, response, this, parameter).doService();
						return;
					}
					String sp = serverJspPath(request);
					response.sendRedirect(this.viewerURI +"admin/console.html?"+ "sp="+sp);
					return;
				}
				//Task 쿠키는 한 번만 사용한다.
				Cookie cook = new Cookie("AIServer-Task", "a");
				cook.setPath(configCookiePath(request));
				cook.setMaxAge(0);
				response.addCookie(cook);	//disposable
			}
			// With the console disabled, only clients whose User-Agent starts with "AIDesigner/"
			// may use task strings, whether the task came from the header or the cookie.
			if (adminConsoleDisabled) {
				String ua;
				if ((ua = request.getHeader("User-Agent")) == null
						|| !ua.startsWith("AIDesigner/")) {
					throw new AIException("AdminConsole disabled", 500, null);
				}
			}
			Map<String, String> pMap = new HashMap<String, String>(4, 1.0f);
			// The task string is decoded as UTF-8 key/value pairs, and only app, task and job are
			// read from it.
			Utils.divideParams(pDataStr, "UTF-8", pMap, false);
			String app = pMap.get("app");
			String task = pMap.get("task");
			String job = pMap.get("job");
			response.setHeader("Cache-Control", "no-store");
			boolean isServerApp = "server".equals(app);
			// In config-only mode the "server" app still works, so configuration can be fixed and
			// reloaded.
			if (configOnlyMode && !isServerApp) {
				respondOnConfigOnlyModeError(response);
				return;
			}
			//... app 별로 task 를 처리한다.
			HttpParameterDecoder parameter = HttpParameterDecoder.newInstance(request,this);
			if ("report".equals(app)) {
				repositoryManager.handleTask(task, job, parameter, request, response, fromAIDesigner);
				return;
			} else if ("data".equals(app)) {
				dbmsDataSourceManager.handleTask(task, job, parameter, request, response, fromAIDesigner);
				return;
			} else if (isServerApp) {
				if ("reload".equals(task)) {
					// Reload requires config authority only when a home directory exists; in
					// config-only mode there is no authority store to check against.
					if (homeDir != null) testAuthority(ServerManager.ROLE_SERVER_CONFIG, request);
					doReload(rl, response);
				} else {
					serverManager.handleTask(task, job, parameter, request, response, fromAIDesigner);
				}
				return;
			} else if ("core-db".equals(app)) {
				serverManager.handleCoreDBTask(task, job, parameter, request, response);
				return;
			} else if ("image".equals(app)) {
				imageManager.handleTask(task, job, parameter, request, response);
				return;
			} else if ("resource".equals(app)) {
				resourceManager.handleTask(task, job, parameter, request, response);
				return;
			}
		} catch (Throwable cause) {
			// AIException codes 444, 999 and 450 are not logged, other AIExceptions are logged
			// without a stack trace, and any other Throwable is logged with its stack.
			if (cause instanceof AIException) {
				AIException ex = (AIException)cause;
				if (ex.errCode != 444
						&& ex.errCode != 999
						&& ex.errCode != 450
						&& serverLogger != null) {
					serverLogger.error("process", -1, cause.toString(), null);
				}
			} else if (serverLogger != null) {
				serverLogger.error("process", -1, cause.toString(), cause);
			}
			// Once the response is committed no error body can be sent, so the stream is closed
			// instead; otherwise non-AIException failures are wrapped as code 500.
			if (response.isCommitted()) {
				try {
					response.getOutputStream().close();
				} catch (Exception ignore) {
				}
			} else {
				if (cause instanceof AIException) {
					Protocol.sendAIErrorResponse((AIException)cause, null, response);
				} else {
					Protocol.sendAIErrorResponse(new AIException(cause.toString(), 500, null), null, response);
				}
			}
		}
	}
	/**
	 * @param parameter	http-request 에서 디코드한 parameter 정보
	 */
	public void executeReport(HttpParameterDecoder parameter,
								HttpServletRequest request,
								HttpServletResponse response)
	throws IOException {
		// A preview must use an ID that is not registered, and a normal call must use a registered
		// one; either mismatch stops the request before any file is touched.
		boolean isPreview = "true".equals(parameter.getParameter("aiPreview"));
		String reportID = parameter.getParameter("reportID");
		ReportInfo reportInfo = repositoryManager.getReportInfo(reportID);
		if (!isPreview && reportInfo == null) {	//preview 호출은 reportInfo ==null
			Protocol.sendErrorMessage("Report(ID: "+ reportID +") not found", response);
			return;
		}	
		if (isPreview && reportInfo != null) {
			Protocol.sendErrorMessage("Abnormal Access", response);
			return;
		}
		//... Preview 로 호출되었을 때에는, 해당 aml/clsz 파일을 옮겨놓는다.
		String reportMode = parameter.getParameter("reportMode");
		// A missing reportMode counts as HTML; only HTML, PARTVIEW and XTAB modes go through
		// access controls and preview file staging.
		boolean isHTMLMode = reportMode==null || (
				reportMode.equals("HTML") 
				|| reportMode.equals("PARTVIEW") 
				|| reportMode.equals("XTAB"));
		// Controls are evaluated in configured order and the first denial ends the request. A
		// control may set the redirectURL attribute to redirect instead of the generic error, and
		// the logger is put on the request for the controls to use.
		if (!isPreview && isHTMLMode && accessControls != null) {	//Preview 는 접근제어를 거치지 않는다.
			if (serverLogger != null) {
				request.setAttribute(AIConstants.logger, serverLogger);
			}
			for (ReportAccessControl accessControl : accessControls) {
				if (!accessControl.accessPermitted(request, parameter)) {
					String redirect = (String)request.getAttribute(AIConstants.redirectURL);
					if (redirect == null) {
						Protocol.sendErrorMessage("Abnormal Access", response);
					} else {
						response.sendRedirect(redirect);
					}
					return;
				}
			}
		}
		if (isPreview) {	//Repository 에서 aml 을 검색하지 않구, file 을 읽는다.
			if (isHTMLMode) {
				// Uploaded preview files are moved from uploadDir into the report and class
				// directories under the report ID, replacing old files, and are then executed like
				// normal reports.
				File amlFile0 = new File(this.reportDir, reportID+ ".aml");
				File clsFile0 = new File(this.repositoryManager.getClassDir(), reportID+ ".clsz");
				File amlFile1 = new File(this.uploadDir, reportID+ ".aml");
				File clsFile1 = new File(this.uploadDir, reportID+ ".clsz");
				// The canonical-path checks reject IDs that would resolve outside the expected
				// directories.
				if (!isWithinDir(this.reportDir, amlFile0)
						|| !isWithinDir(this.uploadDir, amlFile1)
						|| !isWithinDir(this.uploadDir, clsFile1)) {
					Protocol.sendErrorMessage("Abnormal Access", response);
					return;
				}
				if (amlFile1.exists() && clsFile1.exists()){
					try {
						IOUtils.moveFile(amlFile1, amlFile0, true);	//To oldFile
						IOUtils.moveFile(clsFile1, clsFile0, true);	//To oldFile
					} finally {
						// Runs even when a move fails, so no half-staged upload remains in
						// uploadDir.
						if (amlFile1.exists()) amlFile1.delete();
						if (clsFile1.exists()) clsFile1.delete();
					}
				}
			} else isPreview = false;
		}
		//----------------------------------------------------------
		ReportExecutor reportExecutor;
		try {
			reportExecutor = repositoryManager.getReportExecutor(reportID);
		} catch (Throwable e) {	//ClassDef not found etc.
			if (serverLogger != null) serverLogger.error("executeReport", 0, "ReportExecutor failed", e);
			// Preview files are removed whether loading the executor fails or execution finishes,
			// so a preview never stays in the repository.
			if (isPreview) repositoryManager.deleteReportFile(reportID);
			Protocol.sendErrorMessage("ReportExecutor failed; "+e.toString(), response);
			return;
		}
		try {
			reportExecutor.execute(this, parameter, request, response);
		} finally {
			if (isPreview) repositoryManager.deleteReportFile(reportID);
		}
	}
	/**
	 * Appending the separator prevents prefix matches on sibling names: with dir "/h/Reports" the
	 * base becomes "/h/Reports/", so "/h/ReportsX/a.aml" fails while "/h/Reports/a.aml" passes.
	 * Canonical paths also resolve ".." segments first.
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	/**
	 * Synchronized with stop(). A stopped server means an earlier reload already shut it down, so
	 * a second reload is refused.
	 */
	private synchronized void doReload(Reloader reloader, HttpServletResponse response) {
		if (stopped) {
			String m = "AIServer is already reloading. connect later";
			Protocol.sendAIErrorResponse(new AIException(m, 500, null), m, response);
			return;
		}
		//... 중요한 변수가 변경된 경우에는 reload 되지 않는다.
		boolean isConfigModeChanged = false;
		// homeDir and viewerPath are compared with their saved values, treating null as "". A
		// change refuses the reload, except a homeDir change while in config-only mode, which is
		// how that mode is left.
		if (serverConfig.hasSavedConfig()) {
			String[] allTypes = {"homeDir", "viewerPath"};
			for (int i = 0; i < allTypes.length; ++i) {
				String type = allTypes[i];
				String curVal = serverConfig.getProperty(type);
				String oldVal = serverConfig.getSavedProperty(type);
				if (curVal == null) curVal = "";
				if (oldVal == null) oldVal = "";
				if (!curVal.equals(oldVal)) {
					if (configOnlyMode && "homeDir".equals(type)) {	//Config-only 모드탈출을 위한 경우
						isConfigModeChanged = true;
					} else {
						String msg = "AIServer Operation-path changed; "+ type;
						Protocol.sendAIErrorResponse(new AIException(msg, 500, null), msg, response);
						return;
					}
				}
			}
		}
		// Setting reloading makes process() reject new requests; repository and preview state are
		// prepared only when the current home directory stays in use.
		this.reloading = true;
		if (homeDir != null && !isConfigModeChanged) {
			repositoryManager.prepareReload();
			previewCleaner.prepareReload(context);
		}
		reloader.reload(context, response);
	}


	public AILogger getAILogger(String ownerName) {
		// Returns null when there is no log manager, i.e. in config-only mode without a home
		// directory.
		return logManager == null? null: logManager.getAILogger(ownerName);
	}
	/**
	 * Static and shared: it holds the logger set by the most recently constructed server and is
	 * null when that server had no home directory.
	 */
	public static AILogger serverLogger() {
		return serverLogger;
	}
	/**
	 * Returns the path of the given name under the home DB directory.
	 * @param logId
	 * @return 
	 * @throws java.io.IOException
	 */
	 public String configHqlPath(String logId) throws IOException {
		// Requires a non-null homeDir. A trailing separator is stripped before appending, e.g.
		// home "/h" and logId "log" give "/h/DB/log".
		String hqlPath = homeDir.getCanonicalPath();
		if (hqlPath.charAt(hqlPath.length()-1) == File.separatorChar) {
			hqlPath = hqlPath.substring(0, hqlPath.length()-1);
		}
		return hqlPath +File.separatorChar +"DB"+ File.separatorChar + logId;
	}
	/**
	 * With history needed, the executor is handed to the preview cleaner for later removal;
	 * otherwise the report is deleted at once. Any failure is swallowed.
	 */
	public void onPreviewClose(String reportID, boolean needHistory) {
		try {
			if (needHistory) {
				ReportExecutor executor = repositoryManager.getReportExecutor(reportID);
				previewCleaner.addExecutor(executor);
				return;
			} else repositoryManager.doDelete(reportID, false, true);
		} catch (Throwable t) {
		}
	}

	/**
	 * Keeps major.minor as a float. "1.8.0_292" has a second dot at index 3, giving "1.8" = 1.8;
	 * "11.0.2" gives "11.0" = 11.0; "17" has no dot and parses whole; "9-ea" stops at '-' and
	 * gives 9. With one dot, parsing stops at the first character Utils.isNumberChar rejects. Any
	 * exception falls back to 1.6.
	 */
	private float getJavaVer() {
		String ver = null;
		try {
			ver = System.getProperty("java.version");
			int idx = ver.indexOf('.', 0);
			if (idx != -1) {
				int idx2 = ver.indexOf('.', idx + 1);
				if (idx2 == -1) {
					for (int i = idx + 1, n = ver.length(); i < n; ++i) {
						if (!Utils.isNumberChar(ver.charAt(i))) {
							return Float.parseFloat(ver.substring(0, i) );
						}
					}
					return Float.parseFloat(ver);
				} else {
					return Float.parseFloat(ver.substring(0, idx2) );
				}
			} else {
				idx = ver.length();
				for (int i = 0, n = ver.length(); i<n; ++i) {
					if (!Character.isDigit(ver.charAt(i))) {
						idx = i;
						break;
					}
				}
				return Float.parseFloat(ver.substring(0, idx) );
			}
		} catch (Exception e) {
			if (ver != null && serverLogger != null)
				serverLogger.info("getJavaVer", -1, ver);
			return 1.6f;
		}
	}
	private Compiler configCompiler() {
		// Requires the javax.tools compiler API; getSystemJavaCompiler returns null on runtimes
		// without a compiler, and then no Compiler is built.
		if (this.javaVer >= 1.6f) {	// JSR-199
			try {
				if (ToolProvider.getSystemJavaCompiler() == null)
					return null;
			} catch (Throwable t) {
				return null;
			}
			File classesDir = null;
			File libDir = null;
			// getRealPath may return null, e.g. when the webapp is not expanded on disk, in which
			// case the Compiler receives a null directory.
			String lPath = context.getRealPath("/WEB-INF/classes");
			if (lPath != null) classesDir = new File(lPath);
			lPath = context.getRealPath("/WEB-INF/lib");
			if (lPath != null) libDir = new File(lPath);
			return new Compiler(classesDir, libDir);
		} else return null;
	}

	public static ReportFontManager getFontManager() {
		return reportFontManager;
	}
	/**
	 * A blank localeLang is treated as unset. If the font path cannot be resolved, its message
	 * becomes configModeError only if none was recorded yet, and the null result puts the server
	 * in config-only mode.
	 */
	private ReportFontManager configFontManager() {
		String fontDir				= serverConfig.getProperty("fontDir");
		String localeLang = serverConfig.getProperty("localeLang");
		if (localeLang !=null && localeLang.trim().length()==0) {
			localeLang = null;
		}
		if (serverLogger != null) {
			Locale loc = Locale.getDefault();
			serverLogger.info("configFontManager", 0, "Runtime locale: "+ loc);
			if (localeLang != null)
				serverLogger.info("configFontManager", 1, "Applying user locale-lang: "+ localeLang);
		}
		File fontDirectory;
		try {
			fontDirectory = resolveFontPath(fontDir);
		} catch (Exception e) {
			configModeError = configModeError==null? e.getMessage(): configModeError;
			return null;
		}
		ReportFontManager fontManager = new ReportFontManager(fontDirectory, javaVer, 
											serverConfig.getProperty("defaultFontName"),
											serverConfig.getProperty("unicodeFontName")
		);
		fontManager.prepareService(null, localeLang);
		if (serverLogger != null) {
			int errCode = fontManager.getErrorCode();
			// An error code other than -1 is logged as a font problem, followed by the available
			// font names.
			if (errCode != -1)
				serverLogger.info("configFontManager", 2, "Font errorCode: "+ errCode);
			serverLogger.info("configFontManager", 3, "Font list: "+ Arrays.toString(fontManager.getAvailableFontNames(null)));
		}
		return fontManager;
	}
	/**
	 * A blank fontDir defaults to homeDir/Fonts, which configHomeDir creates; an explicit path
	 * must resolve on disk and be an existing directory. Failures throw IllegalArgumentException.
	 */
	public File resolveFontPath(String fontDir) {
		File p;
		if (fontDir==null || fontDir.trim().length()==0) {
			if (homeDir == null)
				throw new IllegalArgumentException("HomeDir is null; fontDir");
			p = new File(homeDir, "Fonts");
		} else {
			String adjustedFontDir = resolvePath(fontDir);
			if (adjustedFontDir == null) 
				throw new IllegalArgumentException("Not in a fileSystem; fontDir");
			p = new File(adjustedFontDir);
			if (!p.isDirectory()) 
				throw new IllegalArgumentException("Illegal fontDir; "+ p.getPath());
		}
		return p;
	}
	/**
	 * Sends code 555 with the first recorded config error, or a generic message when none was
	 * recorded.
	 */
	public void respondOnConfigOnlyModeError(HttpServletResponse response) {
		String msg = configModeError==null? "Config-only mode": configModeError;
		Protocol.sendAIErrorResponse(new AIException(msg, 555, null), "AIServer Config-only mode: "+ msg, response);
	}
	/**
	 * No max age is set, so the result cookie lasts for the browser session, under the same path
	 * used for the task cookie.
	 */
	public void setSuccessCookie(HttpServletRequest request, HttpServletResponse response) {
		Cookie resultCook = new Cookie("AIServer-Result", "200");
		resultCook.setPath(configCookiePath(request));
		response.addCookie(resultCook);
	}
	public String serverJspPath(HttpServletRequest request) {
		String servletPath =  request.getRequestURI();
		if (servletPath.length() == 0) return "/";
		return servletPath;
	}
	/**
	 * Returns the first URI segment as the cookie path: "/app/AIServer" gives "/app", while
	 * "/AIServer", whose only slash is at index 0, gives "/".
	 */
	private String configCookiePath(HttpServletRequest request) {
		String servletPath =  request.getRequestURI();
		if (servletPath.length() == 0) return "/";
		else if (servletPath.lastIndexOf("/") > 0)
			return servletPath.substring(0, servletPath.indexOf("/", 1));
		else return "/";
	}
	/**
	 * Entries are comma-separated and each has the form Prefix[...]; the last character is dropped
	 * as the closing bracket. For example, "Referer[a.com|b.com], Session[user]" yields a referer
	 * control for a.com and b.com and a session control for key "user" with a null value.
	 */
	private ReportAccessControl[] configAccessControls() {
		//Referer[제한도메인1|제한도메인2|제한도메인3]
		//Session[Key|Value]
		//Cookie[CookieKey:value]
		//UserClass[user.util.AccessControl001]
		String controlsStr = serverConfig.getProperty("reportAccessControl");
		if (controlsStr == null || controlsStr.trim().isEmpty()) return null;
		String[] allControls = controlsStr.split(",", 0);
		List<ReportAccessControl> controls = new ArrayList<ReportAccessControl>(allControls.length);
		// A malformed entry is logged and skipped, an unknown prefix is ignored silently, and an
		// empty result returns null, which executeReport treats as having no controls.
		for (int i = 0; i < allControls.length; i++) {
			String control = null;
			try {
				control = allControls[i].trim();
				if (control.startsWith("Referer[")) {
					control = control.substring(8, control.length()-1).trim();
					if (control.isEmpty()) {
						// An empty Referer list passes null to the control.
						controls.add(new RefererAccessControl(null));
					} else {
						String[] s = control.split("\\|",0);
						for (int j = 0; j < s.length; ++j) s[j] = s[j].trim();
						controls.add(new RefererAccessControl(s));
					}
				} else if (control.startsWith("Session[")) {
					control = control.substring(8, control.length()-1).trim();
					String[] s = control.split("\\|",0);
					if (s.length == 1)
						controls.add(new SessionAccessControl(s[0], null));
					else controls.add(new SessionAccessControl(s[0].trim(), s[1].trim()));
				} else if (control.startsWith("Cookie[")) {
					control = control.substring(7, control.length()-1).trim();
					controls.add(new CookieAccessControl(control));
				} else if (control.startsWith("UserClass[")) {
					control = control.substring(10, control.length()-1).trim();
					// Loaded through the server's class loader and requires a public no-argument
					// constructor.
					ReportAccessControl userControl = (ReportAccessControl)loader.loadClass(control).getConstructor().newInstance();
					controls.add(userControl);
				}
			} catch (Throwable e) {
				if (serverLogger != null) serverLogger.error("configAccessControls", 1, "Illegal input: "+ control, null);
			}
		}
		if (controls.isEmpty()) return null;
		return controls.toArray(new ReportAccessControl[controls.size()]);
	}
	/**
	 * Probes for the bundled CSSBox class; without it the HTML parser environment is null and only
	 * a notice is logged.
	 */
	private HtmlParserEnvironment testHtmlParserEnvironment() {
		String cssBoxDOMSource = "aireport.org.fit.cssbox.io.DOMSource";
		try {
			Class.forName(cssBoxDOMSource);
			return new HtmlParserEnvironment(serverConfig);
		} catch (Throwable t) {
			if (serverLogger != null)
				serverLogger.info("testHtmlParserEnvironment", -1, "HTML library(aireport-cssbox-4.x.jar) not deployed");
			return null;
		}
	}
	/**
	 * Skipped unless a schedule expression is configured and the X-API library is present. varDir
	 * is non-null here because this runs only in full mode. The working directory must be
	 * creatable and writable before it is published as the static base directory and the daily
	 * cleanup is registered with the configured expression.
	 */
	private void prepareNexacroInterface() {
		final String cron = serverConfig.getProperty("nexacroScheduleTime");
		if (cron == null || cron.length()==0) {	//사용안함
			return;
		}
		try {
			Class.forName("com.nexacro.xapi.data.DataSet");
		} catch (Throwable t) {
			if (serverLogger != null)
				serverLogger.error("prepareNexacroInterface", -1, "Nexacro X-API library not found; "+ t.toString(), null);
			return;
		}
		File dataDir = new File(varDir, "nexacro");
		if ( !dataDir.exists()) {
			if (dataDir.mkdir()) {
				//정상
			} else {
				if (serverLogger != null)
					serverLogger.info("Failed to create Nexacro working-dir");
				return;
			}
		}
		try {
			File f = File.createTempFile("test", ".tmp", dataDir);
			if (!f.delete()) throw new IOException("Failed to delete temp-file");
			if (serverLogger != null)
				serverLogger.info("Nexacro workDir: "+ dataDir.getPath());
		} catch (IOException e) {
			if (serverLogger != null) 
				serverLogger.info("Failed to create Nexacro test-file");
			return;
		}
		AIReportNexacro.saveBaseDir = dataDir;
		scheduler.scheduleDailyTask("AIReportNexacro", new Runnable() {
			public void run() {
				AIReportNexacro.cleanupStaleDataFiles();
			}
		}, cron ,false);
	}
	/**
	 * A blank setting defaults to "/AIReport65", resolved through the context's real path unless
	 * it has a "file:" prefix. The directory must be writable, which is tested with a temp file,
	 * or creatable. Failures set configModeError and return null.
	 */
	private File configHomeDir(String homePath) {
		if (homePath == null || homePath.trim().length()==0) {
			homePath = "/AIReport65";
		}
		//필수 공간 체크
		String adjustedHomeDir;
		if ((adjustedHomeDir = resolvePath(homePath)) == null) {
			configModeError = "Not in a fileSystem; homeDir";
			return null;
		}
		File p = new File(adjustedHomeDir);
		try {
			if (p.exists()) {
				if (p.isDirectory()) {
					try {
						File f = File.createTempFile("test", ".tmp", p);
						if (!f.delete()) throw new IOException("Failed to delete temp-file; homeDir");
					} catch (IOException ioe) {
						throw new IllegalArgumentException("Not a writable homeDir; "+ ioe.getMessage());
					}
				} else {
					throw new IllegalArgumentException("Not a directory; homeDir");
				}
			} else {
				if (!p.mkdirs()) 
					throw new IllegalArgumentException("Failed to create homeDir");
			}
		} catch (Exception e) {
			configModeError = e.getMessage();
			return null;
		}
		//-------------- 3. 공간 마련
		File reportsDir = new File(p, "Reports");
		if ( !reportsDir.exists()) {
			reportsDir.mkdir();
		}
		this.reportDir = reportsDir;
		File userReportsDir = new File(reportsDir, "aiuser");	//aiuser 는 Admin 사용자
		if ( !userReportsDir.exists()) {
			userReportsDir.mkdir();
		}
		File dsDir = new File(p, "DataSource");
		if ( !dsDir.exists()) {
			dsDir.mkdir();
		}
		File userDSDir = new File(dsDir, "aiuser");	//aiuser 는 Admin 사용자
		if ( !userDSDir.exists()) {
			userDSDir.mkdir();
		}
		File varDir0 = new File(p, "Var");
		if ( !varDir0.exists()) {
			varDir0.mkdir();
		}
		this.varDir = varDir0;
		File fontDir = new File(p, "Fonts");
		if ( !fontDir.exists()) {
			fontDir.mkdir();
		}
		File dbDir		= new File(p, "DB");
		if ( !dbDir.exists()) {
			dbDir.mkdir();
		}
		return p;
	}
	/**
	 * A blank setting uses the container's temp directory (ServletContext.TEMPDIR) plus
	 * "AIReportTemp". It is validated the same way as homeDir, but records an error only if none
	 * was recorded earlier.
	 */
	private File configTempDir(String tempPath) {
		File p;
		if (tempPath == null || tempPath.trim().length()==0) {
			File tmpDir = (File)context.getAttribute(ServletContext.TEMPDIR);
			p = new File(tmpDir, "AIReportTemp");
		} else {
			String adjustedTempDir = resolvePath(tempPath);
			if (adjustedTempDir == null) {
				configModeError = configModeError==null? "Not in a fileSystem; tempDir": configModeError;
				return null;
			}
			p = new File(adjustedTempDir);
		}
		try {
			if (p.exists()) {
				if (p.isDirectory()) {
					//... writable 테스트
					try {
						File f = File.createTempFile("test", ".tmp", p);
						if (!f.delete()) throw new IOException("Failed to delete temp-file");
					} catch (IOException ioe) {
						throw new IllegalArgumentException("Not a writable tempDir; "+ ioe.getMessage());
					}
				} else throw new IllegalArgumentException("Not a directory");
			} else {
				if (!p.mkdirs()) 
					throw new IllegalArgumentException("Failed to create tempDir");
			}
		} catch (Exception e) {
			configModeError = configModeError==null? e.getMessage(): configModeError;
			return null;
		}
		//-------------- 3. 공간 마련
		File uploadDir = new File(p, "upload");
		if ( !uploadDir.exists()) {
			uploadDir.mkdir();
		}
		File imageDir = new File(p, "image");
		if ( !imageDir.exists()) {
			imageDir.mkdir();
		}
		File pdfTempDir = new File(p, "pdf");
		if ( !pdfTempDir.exists()) {
			pdfTempDir.mkdir();
		}
		return p;
	}
	/**
	 * Requires a non-empty path, which callers ensure. "file:/x" becomes "/x" as an absolute
	 * filesystem path; any other path is made context-relative with a leading slash and mapped
	 * through getRealPath, which returns null when it cannot be translated.
	 */
	private String resolvePath(String path) {
		if (path.startsWith("file:"))
			return path.substring(5);
		if (path.charAt(0) != '/')
			path = '/' + path;
		return context.getRealPath(path);
	}
	private File checkConfigDir() {
		String configDir = context.getInitParameter("aireport.configDir");
		// The directory is used only when the init parameter names a readable directory; otherwise
		// null is returned.
		if (configDir == null) return null;
		File f = new File(configDir);
		return f.isDirectory() && f.canRead()? f: null;
	}

	public HSQLDBManager getDBManager(Object caller) {
		// The database manager is returned only to callers whose class lies under the
		// valtator.server package prefix; any other caller gets null.
		if (caller.getClass().getName().startsWith("valtator.server.")) //protect
			return this.dbManager;
		else return null;
	}
	/**
	 * Uses the same package-prefix rule as getDBManager; the result is also null when HSQLDB was
	 * unusable.
	 */
	public HistoryDBManager getHistoryDBManager(Object caller) {
		if (caller.getClass().getName().startsWith("valtator.server.")) //protect
			return this.historyDBManager;
		else return null;
	}
	/**
	 * Shows the two scheduler calls: a daily task given semicolon-separated clock times, and a
	 * periodic task given an interval count.
	 */
	private void sampleCode() {
		scheduler.scheduleDailyTask("MyTask1",
									new Runnable() {
											public void run() {
													//do something
											}
									},
										"09:20; 14:00; 18:34",
										false
									);
		scheduler.schedulePeriodicTask("MyTask2",
									new Runnable() {
											public void run() {
													//do something
											}
									},
										30,
										true
									);
	}
}
