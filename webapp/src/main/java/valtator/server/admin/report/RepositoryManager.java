/*
 * Keeps the server's catalogue of reports and serves the admin jobs on it. Each report is a pair
 * of files: a compiled .clsz in the aiuser class directory and an .aml in the report directory.
 * The constructor scans the class directory into reportMap and, unless JDOM use is skipped, files
 * each uncategorised report under the base category. handleTask runs every job under the instance
 * lock; create, update and import rename existing files to .backup, move the new ones in, replace
 * the ReportInfo and drop any cached executor. getReportExecutor builds executors lazily through
 * loadReportClass, which hands its class loader back through a servlet context attribute, and
 * prepareReload parks the shared loader and executor cache in the context for the next instance.
 */
package valtator.server.admin.report;

import valtator.report.ReportClassLoader;
import valtator.report.ReportExecutor;
import valtator.server.AIException;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;
import valtator.server.admin.HistoryDBManager;
import valtator.server.admin.ServerManager;
import valtator.server.logging.AILogger;
import valtator.server.util.Base64;
import valtator.server.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RepositoryManager {

	/**
	 * Maps report ID to ReportInfo; holds only IDs whose .clsz and .aml both existed at startup,
	 * or that were later created or imported. It is concurrent so getReportInfo and
	 * getReportExecutor can read it without the instance lock.
	 */
	private final Map<String, ReportInfo> reportMap;
	/**
	 * Cache of built executors by report ID; an entry is dropped whenever its report is updated,
	 * imported over or deleted, so the next getReportExecutor builds from the new class.
	 */
	private final Map<String, ReportExecutor> executorMap;
	private final CategoryManager categoryManager;

	private final AIServer server;
	private final ClassLoader contextLoader;
	/**
	 * Shared loader over classDir, used for every report not marked revised; it is carried across
	 * reloads together with executorMap.
	 */
	private final ReportClassLoader initLoader;
	private final File classDir;
	private final AILogger logger;

	public final static String categoryFileName = "aireport-category.xml";

	private final static int R_CREATE = 1;
	private final static int R_UPDATE = 2;
	private final static int R_PREVIEW = 3;

	/**
	 * 16<<10 = 16384 bytes, the buffer size used for every stream copy and buffered stream here.
	 */
	private final int capa = 16<<10;
	private final boolean skipJdomUse;

	private final static String INIT_LOADER = "valtator.InitClassLoader";
	private final static String EXECUTOR_MAP = "valtator.ExecutorMap";

	public RepositoryManager(AIServer server, ClassLoader pLoader) throws Exception {
		this.server = server;

		contextLoader = pLoader;
		classDir = new File(server.reportDir, "aiuser");
		logger = server.getAILogger("RepositoryManager");

		// If a previous instance called prepareReload, its loader and executor cache are adopted
		// and then removed from the context, so a later construction without prepareReload starts
		// with a fresh loader and an empty cache.
		if (server.context.getAttribute(INIT_LOADER) == null) {
			initLoader = new ReportClassLoader(classDir, pLoader);
			executorMap = new ConcurrentHashMap<String, ReportExecutor>(16, 1f, 2);
		} else {
			initLoader = (ReportClassLoader)server.context.getAttribute(INIT_LOADER);
			executorMap = (Map<String, ReportExecutor>)server.context.getAttribute(EXECUTOR_MAP);
			server.context.removeAttribute(INIT_LOADER);
			server.context.removeAttribute(EXECUTOR_MAP);
		}

		// skipJdomUse must be set before configReportMap runs, because that method reads it to
		// decide whether each ReportInfo gets its .aml file or null.
		skipJdomUse = "true".equals(server.serverConfig.getProperty("skipJdomUse"));
		reportMap = configReportMap();

		// Without JDOM no category file is read or written, categoryManager stays null and no
		// report has a category.
		if (skipJdomUse) {
			categoryManager = null;
			return;
		}

		File catFile = new File(server.reportDir, categoryFileName);
		categoryManager = new CategoryManager(server, catFile, reportMap);
		ReportInfo rInfo;
		boolean rebuild = false;
		Category baseCat = categoryManager.getBaseCategory();
		// Reports found on disk with no category are added to the base category; the category file
		// is written only if at least one such report was added.
		for (Map.Entry<String, ReportInfo> entry : reportMap.entrySet()) {
			rInfo = entry.getValue();
			if (rInfo.category == null) {
				baseCat.addReport(rInfo, true);
				rebuild = true;
			}
		}
		if (rebuild) {
			categoryManager.writeToFileAnyway();
		}
	}

	/**
	 * Must be called before the context is reused by a new RepositoryManager, or that instance
	 * builds a new loader and starts with no cached executors.
	 */
	public void prepareReload() {
		server.context.setAttribute(INIT_LOADER, initLoader);
		server.context.setAttribute(EXECUTOR_MAP, executorMap);
	}

	public ReportInfo getReportInfo(String reportID) {
		return reportMap.get(reportID);
	}

	public File getClassDir() {
		return classDir;
	}

	public synchronized void handleTask(String task, String job, HttpParameterDecoder data, HttpServletRequest req,
			HttpServletResponse response, boolean fromAIDesigner) throws Exception {
		// Category requests are handed to CategoryManager before the authority test below; an
		// unknown job sends no response.
		if ("category".equals(task)) {
			categoryManager.handleTask(job, data, req, response, fromAIDesigner);
			return;
		}

    	// Each non-category job is reached only after server.testAuthority returns for this
    	// request.
    	server.testAuthority(-1, req);

    	// A job matching none of the branches below returns without writing any response.
    	if ("list".equals(job)) {
			handleList(data, response);
		} else if ("create".equals(job)) {
			handleCreate(R_CREATE, data, response);
		} else if ("update".equals(job)) {
			handleCreate(R_UPDATE, data, response);
		} else if ("preview".equals(job)) {
			handleCreate(R_PREVIEW, data, response);
		} else if ("delete".equals(job)) {
			handleDelete(data, req, response);
		} else if ("open".equals(job)) {
			handleOpen(data, response);
		} else if ("history".equals(job)) {
			handleHistory(data, response);
		} else if ("export".equals(job)) {
			handleExport(data, response, fromAIDesigner);
		} else if ("import".equals(job)) {
			handleImport(data, req, response, fromAIDesigner);
		} else if ("store.export".equals(job)) {
			handleStoreExport(data, response, fromAIDesigner);
		} else if ("store.import".equals(job)) {
			handleStoreImport(data, req, response, fromAIDesigner);
		} else if ("dbHistory".equals(job)) {
			handleDBHistory(data, response);
		}
	}

	/**
	 * Create and preview reject an ID already in reportMap, while update of an unknown ID falls
	 * back to create. Preview writes both files into uploadDir and registers nothing, so previews
	 * never appear in the list.
	 */
	private void handleCreate(int action, HttpParameterDecoder data, HttpServletResponse response) throws Exception {
		String reportName = data.getParameter("reportID");

		if (action == R_CREATE || action == R_PREVIEW) {
			if (reportMap.get(reportName) != null) {
				throw new AIException("Duplicate report ID", 401, null);
			}
		} else if (action == R_UPDATE) {
			if (reportMap.get(reportName) == null) {
				// For example, an update of "sales" that is not yet registered proceeds exactly as
				// a create, including category placement through addReport rather than
				// updateReport.
				action = R_CREATE;
			}
		}

		File amlDir = server.reportDir;
		File clszDir = classDir;
		if (action == R_PREVIEW) {
			amlDir = server.uploadDir;
			clszDir = amlDir;
		}

		File aml = new File(amlDir, reportName + ".aml");
		File clsz = new File(clszDir, reportName + ".clsz");
		// Rejects IDs that would leave the target directory: "../x" resolves to the parent of
		// reportDir and "a/b" has reportDir/a as parent, so both fail.
		if (!isDirectChild(amlDir, aml) || !isDirectChild(clszDir, clsz)) {
			throw new AIException("Invalid report ID", 400, null);
		}
		File amlBack = null, clszBack = null;
		// Backups sit beside the originals. Any older backup is deleted first so the rename has a
		// free target, and preview makes no backups because it never touches registered files.
		if (action != R_PREVIEW) {
			if (clsz.exists()) {
				clszBack = new File(classDir, clsz.getName() + ".backup");
				if (clszBack.exists()) {
					clszBack.delete();
				}
				clsz.renameTo(clszBack);
			}
			if (aml.exists()) {
				amlBack = new File(server.reportDir, aml.getName() + ".backup");
				if (amlBack.exists()) {
					amlBack.delete();
				}
				aml.renameTo(amlBack);
			}
		}

		// If either upload fails to move, each backup is renamed back over whatever partial file
		// landed, then the exception is rethrown. A preview has no backups, so nothing is
		// restored.
		try {
			data.moveFile("class", clsz);
			data.moveFile("aml", aml);
		} catch (Exception ex) {
			if (clszBack != null && clszBack.exists()) {
				if (clsz.exists()) {
					clsz.delete();
				}
				clszBack.renameTo(clsz);
			}
			if (amlBack != null && amlBack.exists()) {
				if (aml.exists()) {
					aml.delete();
				}
				amlBack.renameTo(aml);
			}
			logger.debug("handleCreate", -1, "File move failed: " + ex.toString());
			throw ex;
		}

		// Only create and update go on to register the report; a preview stops here without
		// touching reportMap or categories.
		String categoryID = data.getParameter("category");
		if (action == R_CREATE) {
			ReportInfo rInfo = new ReportInfo(reportName, clsz.lastModified(), false, aml);
			if (categoryManager != null) categoryManager.addReport(rInfo, categoryID, false);
			reportMap.put(reportName, rInfo);
		} else if (action == R_UPDATE) {
			ReportInfo rInfo, oldInfo;
			// The new ReportInfo is marked revised when an executor was cached, so loadReportClass
			// uses a fresh loader, since initLoader may already have defined the old class under
			// that name.
			if (executorMap.get(reportName) == null) {
				rInfo = new ReportInfo(reportName, clsz.lastModified(), false, aml);
			} else {
				rInfo = new ReportInfo(reportName, clsz.lastModified(), true, aml);
				executorMap.remove(reportName);
			}
			oldInfo = reportMap.get(reportName);
			if (categoryManager != null) categoryManager.updateReport(rInfo, oldInfo, categoryID, false);
			reportMap.put(reportName, rInfo);
		}

		// Resource sync is skipped for previews because their files live in uploadDir.
		if (server.resSyncManager.syncSetted() && action != R_PREVIEW) {
			server.resSyncManager.syncResource(new File[]{aml, clsz}, (byte) 2, (byte) 2);
		}

		Protocol.sendAIResponse(null, response);
	}

	/**
	 * An unknown ID deletes nothing and writes no history, yet still gets a success response. A
	 * history row is written only when the request carries session data and a HistoryDBManager
	 * exists.
	 */
	private void handleDelete(HttpParameterDecoder data, HttpServletRequest req, HttpServletResponse response) {
		String reportID = data.getParameter("reportID");
		boolean existed = reportMap.get(reportID) != null;

		if (existed) {
			doDelete(reportID, true, true);

			if (server.resSyncManager.syncSetted()) {
				File aml = new File(server.reportDir, reportID + ".aml");
				File clsz = new File(classDir, reportID + ".clsz");
				server.resSyncManager.syncResource(new File[]{aml, clsz}, (byte) 2, (byte) 3);
			}
			Object[] sessionData = (Object[])req.getAttribute(ServerManager.sessData);
			if (sessionData != null) {
				HistoryDBManager hdbManager = server.getHistoryDBManager(this);
				if (hdbManager != null) {
					String note = data.getParameter("note");
					hdbManager.doInsert(new HistoryDBManager.History(HistoryDBManager.S_RPT, HistoryDBManager.T_DELETE, reportID, (String)sessionData[3], (String)sessionData[0], null, note));
				}
			}
		}

		Protocol.sendAIResponse(null, response);
	}

	/**
	 * delFile removes the files and their backups; delRef removes the map entry, the category link
	 * and the cached executor. With skipJdomUse no ReportInfo has a category, so the null
	 * categoryManager is never reached.
	 */
	public synchronized void doDelete(String reportID, boolean delFile, boolean delRef) {
		if (delFile) {
			deleteReportFile(reportID);
		}
		if (delRef) {
			ReportInfo rInfo = reportMap.remove(reportID);
			if (rInfo != null && rInfo.category != null) {
				// If the category's own removal returns true, the category file is rewritten here;
				// otherwise removal is left to categoryManager.deleteReport.
				if (rInfo.category.deleteReport(rInfo)) {
					categoryManager.writeToFileAnyway();
				} else {
					categoryManager.deleteReport(rInfo);
				}
			}
			executorMap.remove(reportID);
		}
	}

	/**
	 * Deletes both report files and both backups whether or not the ID is registered; a missing
	 * file is simply skipped.
	 */
	public synchronized void deleteReportFile(String reportID) {
		File aml = new File(server.reportDir, reportID + ".aml");
		File clsz = new File(classDir, reportID + ".clsz");
		File amlBack = new File(server.reportDir, aml.getName() + ".backup");
		File clszBack = new File(classDir, clsz.getName() + ".backup");
		if (aml.exists()) {
			aml.delete();
		}
		if (clsz.exists()) {
			clsz.delete();
		}
		if (amlBack.exists()) {
			amlBack.delete();
		}
		if (clszBack.exists()) {
			clszBack.delete();
		}
	}

	/**
	 * Writes one Report element per map entry, in ConcurrentHashMap iteration order rather than
	 * sorted. The title attribute appears only when non-null. An IOException is swallowed, so the
	 * client sees truncated output.
	 */
	private void handleList(HttpParameterDecoder data, HttpServletResponse response) {
		Protocol.initTextResponse(true, response);

		try {
			OutputStream out = response.getOutputStream();
			out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
			out.write("<ReportList>\n".getBytes("UTF-8"));

			StringBuilder sbuf = new StringBuilder(256);
			for (Map.Entry<String, ReportInfo> entry : reportMap.entrySet()) {
				String reportID = entry.getKey();
				ReportInfo rInfo = entry.getValue();
				sbuf.append("<Report id='").append(reportID);
				if (rInfo.title != null) {
					sbuf.append("' title='").append(rInfo.title);
				}
				sbuf.append("' modTime='").append(rInfo.modTime).append("'/>\n");
				out.write(sbuf.toString().getBytes("UTF-8"));
				sbuf.setLength(0);
			}

			out.write("</ReportList>".getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (IOException ex) {
		}
	}

	private void handleHistory(HttpParameterDecoder data, HttpServletResponse response) {
		String reportID = data.getParameter("reportID");
		ReportInfo rInfo = reportMap.get(reportID);

		if (rInfo == null) {
			throw new AIException("Report not found", 404, null);
		}

		Protocol.initTextResponse(true, response);
		try {
			StringBuilder sbuf = new StringBuilder(256);
			OutputStream out = response.getOutputStream();
			out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
			out.write("<ReportHistory>\n".getBytes("UTF-8"));

			// infos and prefix are parallel arrays and null fields are left out; for example, with
			// only ctime "x" set the element is <Meta id='ID' ctime='x'/>.
			String[] infos = new String[]{rInfo.title, rInfo.creator, rInfo.ctime, rInfo.dVersion, rInfo.dsIDs, rInfo.note};
			String[] prefix = new String[]{" title='", " creator='", " ctime='", " dVer='", " dsIDs='", " note='"};
			sbuf.append("<Meta id='").append(reportID).append('\'');
			for (int i = 0; i < infos.length; i ++) {
				if (infos[i] != null) {
					sbuf.append(prefix[i]).append(infos[i]).append('\'');
				}
			}
			sbuf.append("/>\n");
			out.write(sbuf.toString().getBytes("UTF-8"));
			sbuf.setLength(0);
			// The History section is left out entirely when updateList is null.
			if (rInfo.updateList != null) {
				out.write("<History>\n".getBytes("UTF-8"));
				for (ReportInfo.Update up : rInfo.updateList) {
					sbuf.append("<Up U='").append(up.updator);
					sbuf.append("' T='").append(up.utime).append('\'');
					if (up.comment != null) {
						sbuf.append(" C='").append(up.comment).append('\'');
					}
					sbuf.append("/>");
					out.write(sbuf.toString().getBytes("UTF-8"));
					sbuf.setLength(0);
				}
				out.write("\n</History>\n".getBytes("UTF-8"));
			}
			out.write("</ReportHistory>".getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * The query is fixed; when no HistoryDBManager is available the client gets an error response
	 * with code 505.
	 */
	private void handleDBHistory(HttpParameterDecoder data, HttpServletResponse response) {
		String query = "SELECT * FROM adm_history WHERE source = 2 ORDER BY t_date DESC";
		HistoryDBManager hdbManager = server.getHistoryDBManager(this);
		if (hdbManager != null) {
			hdbManager.writeHistory(query, response);
		} else {
			Protocol.sendAIErrorResponse(new AIException("History-DB not usable", 505, null), null, response);
		}
	}

	/**
	 * Streams the registered report's .aml as UTF-8 XML; an unknown ID throws a 404 AIException to
	 * the caller.
	 */
	private void handleOpen(HttpParameterDecoder data, HttpServletResponse response) {
		String reportID = data.getParameter("reportID");
		ReportInfo rInfo = reportMap.get(reportID);

		if (rInfo == null) {
			throw new AIException("Report not found", 404, null);
		} else {
			File aml = new File(server.reportDir, reportID + ".aml");
			Protocol.sendAIFileResponse(aml, true, null, "text/xml; charset=UTF-8", response, true, false, -1);
		}
	}

	/**
	 * Produces "time" or "time;" followed by the Base64 of the UTF-8 comment; time 1000 with a
	 * null comment gives "1000". The null return is not reached in practice, since every Java
	 * platform supports both charsets.
	 */
	private String encodeCommentData(long time, String comment) {
		String timeStr = Long.toString(time);

		if (comment == null) {
			return timeStr;
		}

		try {
			comment = new String(Base64.encode(comment.getBytes("UTF-8")), "US-ASCII");
			return timeStr + ';' + comment;
		} catch (UnsupportedEncodingException ex) {
		}

		return null;
	}

	/**
	 * Reverses encodeCommentData by splitting at the first ';', which Base64 text never contains.
	 * Without a ';' the whole string is the time and the comment stays null; "1000;" gives "1000"
	 * and the decoding of an empty string.
	 */
	private String[] decodeCommentData(String dataStr) {
		String[] data = new String[]{dataStr, null};
		int idx = dataStr.indexOf(';', 0);

		if (idx == -1) {
			return data;
		}

		data[0] = dataStr.substring(0, idx);
		data[1] = dataStr.substring(idx + 1);

		try {
			data[1] = new String(Base64.decode(data[1].getBytes("US-ASCII")), "UTF-8");
			return data;
		} catch (UnsupportedEncodingException ex) {
		}

		return null;
	}

	/**
	 * Zips the .clsz and .aml of one report; only the .clsz entry carries the file time and a
	 * comment holding the category path. Designer callers get exceptions for missing reports or
	 * files, others get a plain message response.
	 */
	private void handleExport(HttpParameterDecoder data, HttpServletResponse response, boolean fromAIDesigner) throws IOException {
		String reportID = data.getParameter("reportID");
		ReportInfo rInfo = reportMap.get(reportID);

		if (rInfo == null) {
			if (fromAIDesigner) {
				throw new AIException("Report not found", 404, null);
			}
			Protocol.sendAIResponse("Report not found", response);
			return;
		}

		File clsz = new File(classDir, reportID + ".clsz");
		File aml = new File(server.reportDir, reportID + ".aml");
		File [] files = new File[]{clsz, aml};

		for (File file : files) {
			if (!file.exists()) {
				if (fromAIDesigner) {
					throw new AIException("File [" + file.getName() + "] not found", 500, null);
				}
				Protocol.sendAIResponse("File [" + file.getName() + "] not found", response);
				return;
			}
		}

		File tmpFile = File.createTempFile("exp", ".zip", server.tempDir);
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile), capa));
		ZipEntry zEntry;
		BufferedInputStream is;
		byte [] buf = new byte[capa];
		long modTime;
		int len;

		for (File file : files) {
			zEntry = new ZipEntry(file.getName());
			if (file == clsz) {
				modTime = file.lastModified();
				zEntry.setTime(modTime);
				// With no categoryManager the comment holds just the time, so an importer still
				// recovers modTime but no category.
				zEntry.setComment(encodeCommentData(modTime, categoryManager == null ? null : categoryManager.getCategoryPath(rInfo)));
			}
			zipOut.putNextEntry(zEntry);

			is = new BufferedInputStream(new FileInputStream(file), capa);
			while ((len = is.read(buf, 0, capa)) != -1) {
				zipOut.write(buf, 0, len);
			}
			zipOut.closeEntry();
			is.close();
		}
		zipOut.close();
		Protocol.sendAIFileResponse(tmpFile, true, reportID + ".zip", "application/zip", response, true, true, -1);
	}

	/**
	 * Builds an outer zip in varDir holding one nested ID.zip per report, each laid out like
	 * handleExport's archive. Reports missing either file are skipped without notice.
	 */
	private void handleStoreExport(HttpParameterDecoder data, HttpServletResponse response, boolean fromAIDesigner) throws IOException {
		String opt = data.getParameter("opt");
		File tmpFile = IOUtils.createUniqueFile(server.varDir, "aireportExport", ".zip");
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile), capa));

		ByteArrayOutputStream bos = null;
		boolean elastic = true;
		// maxSize is 16<<10<<10 = 16 MiB. The in-memory buffer starts at half that; if even that
		// allocation fails, every report goes through a temp file.
		int maxSize = 16<<10<<10;

		try {
			bos = new ByteArrayOutputStream(maxSize>>1);
		} catch (Throwable t) {
			elastic = false;
		}

		ZipOutputStream innerZipOut;
		ZipEntry zEntry;
		BufferedInputStream is;
		File tmpWorkFile;
		OutputStream outputStream;
		byte [] buf = new byte[capa];
		File[] files = new File[2];
		long modTime;
		int len;
		long totalSize;

		for (Map.Entry<String, ReportInfo> entry : reportMap.entrySet()) {
			String reportID = entry.getKey();
			files[0] = new File(classDir, reportID + ".clsz");
			files[1] = new File(server.reportDir, reportID + ".aml");

			if (!files[0].exists() || !files[1].exists()) {
				continue;
			}

			tmpWorkFile = null;
			totalSize = files[0].length() + files[1].length();
			// The limit uses uncompressed input size; for example a 10 MiB .clsz plus a 7 MiB .aml
			// is 17 MiB, above 16 MiB, so that report is zipped to a temp file.
			if (!elastic || totalSize > maxSize) {
				tmpWorkFile = File.createTempFile("ait", ".zip", server.tempDir);
				outputStream = new BufferedOutputStream(new FileOutputStream(tmpWorkFile), capa);
			} else {
				bos.reset();
				outputStream =bos;
			}

			// innerZipOut is closed before copying so the nested zip is complete. Closing it over
			// bos has no effect on a ByteArrayOutputStream, which is reset and reused for the next
			// report.
			innerZipOut = new ZipOutputStream(outputStream);
			for (File file : files) {
				zEntry = new ZipEntry(file.getName());
				if (file == files[0]) {
					modTime = file.lastModified();
					zEntry.setTime(modTime);
					zEntry.setComment(encodeCommentData(modTime, categoryManager == null ? null : categoryManager.getCategoryPath(entry.getValue())));
				}
				innerZipOut.putNextEntry(zEntry);

				is = new BufferedInputStream(new FileInputStream(file), capa);
				while ((len = is.read(buf, 0, capa)) != -1) {
					innerZipOut.write(buf, 0, len);
				}
				innerZipOut.closeEntry();
				is.close();
			}
			innerZipOut.close();

			zEntry = new ZipEntry(reportID + ".zip");
			zEntry.setTime(System.currentTimeMillis());
			zipOut.putNextEntry(zEntry);

			if (tmpWorkFile == null) {
				bos.writeTo(zipOut);
			} else {
				is = new BufferedInputStream(new FileInputStream(tmpWorkFile), capa);
				while ((len = is.read(buf, 0, capa)) != -1) {
					zipOut.write(buf, 0, len);
				}
				is.close();
				tmpWorkFile.delete();
			}
			zipOut.closeEntry();
		}

		zipOut.close();

		// With "save" only the file name is returned and the zip stays in varDir; otherwise it is
		// streamed, as a download only when opt is "download".
		if ("save".equals(opt)) {
			Protocol.sendAIResponse(tmpFile.getName(), response);
		} else {
			boolean isDownload = "download".equals(opt);
			Protocol.sendAIFileResponse(tmpFile, true, tmpFile.getName(), "application/zip", response, true, isDownload, -1);
		}
	}

	/**
	 * Handles up to three uploads f1 to f3, each a single-report zip. The JSON maps a field name
	 * to its failure message, and successes are left out; a skipped f2 alone yields
	 * {"f2":"Skipped"}.
	 */
	private void handleImport(HttpParameterDecoder data, HttpServletRequest req, HttpServletResponse response, boolean fromAIDesigner) throws IOException {
		String opt = data.getParameter("opt");
		String[] names = new String[]{"f1", "f2", "f3"};
		String[] rets = new String[names.length];

		File tmpFile;
		for (int i = 0; i< names.length; i ++) {
			if (data.fileUploaded(names[i])) {
				tmpFile = File.createTempFile("imp", ".zip", server.uploadDir);
				data.moveFile(names[i], tmpFile);
				try {
					// The temp zip is deleted even if the import throws; doImportWrap has already
					// closed it by then.
					rets[i] = doImportWrap(new ZipFile(tmpFile), opt, false, req);
				} finally {
					tmpFile.delete();
				}
			}
		}

		StringBuilder sbuf = new StringBuilder("{");
		boolean wroteItem = false;
		for (int i = 0; i < rets.length; i ++) {
			if (rets[i] != null) {
				if (wroteItem) {
					sbuf.append(',');
				}
				sbuf.append('\"').append(names[i]).append("\":\"")
						.append(rets[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('\"');
				wroteItem = true;
			}
		}
		sbuf.append('}');
		if (!fromAIDesigner) {
			server.setSuccessCookie(req, response);
		}
		Protocol.sendAIResponse(sbuf.toString(), response);
	}

	/**
	 * Replies with two comma-separated counts, reports imported and reports not imported, from
	 * doStoreImport.
	 */
	private void handleStoreImport(HttpParameterDecoder data, HttpServletRequest req, HttpServletResponse response, boolean fromAIDesigner) throws IOException {
		String opt = data.getParameter("opt");
		File tmpFile = File.createTempFile("store", ".zip", server.uploadDir);
		data.moveFile("storeZip", tmpFile);

		int[] rets;
		try {
			rets = doStoreImport(tmpFile, opt, req);
		} finally {
			tmpFile.delete();
		}

		if (!fromAIDesigner) {
			server.setSuccessCookie(req, response);
		}
		Protocol.sendAIResponse(rets[0] + "," + rets[1], response);
	}

	/**
	 * Extracts each outer entry to a temp file and imports it as a single-report zip with isStore
	 * true, so no history rows are written. A copy failure aborts the whole run, and entries
	 * already imported stay imported.
	 */
	private int[] doStoreImport(File inFile, String opt, HttpServletRequest req) throws IOException {
		File tmpFile;

		int imported, notImported;
		imported = notImported = 0;
		byte [] buf = new byte[capa];
		int len;

		ZipFile zipFile = new ZipFile(inFile);
		try {
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry zEntry = zipEntries.nextElement();
				tmpFile = File.createTempFile("ait", ".zip", server.tempDir);
				try (InputStream is = zipFile.getInputStream(zEntry);
						OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), capa)) {
					while ((len = is.read(buf, 0, capa)) != -1) {
						os.write(buf, 0, len);
					}
				} catch (IOException e) {
					tmpFile.delete();
					throw e;
				}

				try {
					// Any non-null message, including "Skipped", counts as not imported.
					if (doImportWrap(new ZipFile(tmpFile), opt, true, req) == null) {
						imported += 1;
					} else {
						notImported += 1;
					}
				} finally {
					tmpFile.delete();
				}
			}
		} finally {
			zipFile.close();
		}
		return new int[]{imported, notImported};
	}

	/**
	 * Turns any Throwable into its message, or "IOException" when it has none, and always closes
	 * the zip, so callers get null only on success.
	 */
	private String doImportWrap(ZipFile zipFile, String opt, boolean isStore, HttpServletRequest req) {
		try {
			return doImport(zipFile, opt, isStore, req);
		} catch (Throwable t) {
			String msg = t.getMessage();
			return msg == null ? "IOException" : msg;
		} finally {
			try {
				zipFile.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * All entries must share one base name; .clsz and .aml go to temp files in uploadDir and other
	 * extensions are ignored. opt "skip" keeps existing reports, "onNew" replaces them only if the
	 * incoming time is newer, and any other value replaces them.
	 */
	private String doImport(ZipFile zipFile, String opt, boolean isStore, HttpServletRequest req) throws IOException {
		File tmpClsz = null, tmpAml = null;
		String reportID = null;
		String categoryID = null;
		long modTime = -1l;

		ZipEntry zEntry;
		String entryName, baseName, cmt;
		byte [] buf = new byte[capa];
		int len;

		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		while (zipEntries.hasMoreElements()) {
			zEntry = zipEntries.nextElement();
			if (zEntry.isDirectory()) {
				return cleanAndReturn("Directory not allowed", new File[]{tmpClsz, tmpAml});
			}
			entryName = zEntry.getName();
			// An entry name without '.' makes lastIndexOf return -1, so substring throws and
			// doImportWrap reports that exception's message.
			baseName = entryName.substring(0, entryName.lastIndexOf('.'));
			if (reportID != null && !reportID.equals(baseName)) {
				return cleanAndReturn("Mismatched file name", new File[]{tmpClsz, tmpAml});
			}
			reportID = baseName;

			File outFile;
			if (entryName.endsWith(".clsz")) {
				tmpClsz = File.createTempFile("clsz", null, server.uploadDir);
				outFile = tmpClsz;
				// The time in the entry comment is preferred; the entry's own time is the
				// fallback, and that can also be -1 when the entry has none.
				modTime = -1l;
				if ((cmt = zEntry.getComment()) != null) {
					String[] label = decodeCommentData(cmt);
					categoryID = label[1];
					try {
						modTime = Long.parseLong(label[0], 10);
					} catch (NumberFormatException nfe) {
					}
				}
				if (modTime == -1l) {
					modTime = zEntry.getTime();
				}
			} else if (entryName.endsWith(".aml")) {
				tmpAml = File.createTempFile("aml", null, server.uploadDir);
				outFile = tmpAml;
			} else {
				continue;
			}

			try (InputStream is = zipFile.getInputStream(zEntry);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile), capa)) {
				while ((len = is.read(buf, 0, capa)) != -1) {
					bos.write(buf, 0, len);
				}
			} catch (IOException e) {
				// cleanAndReturn is used here only to delete the temp files; its null result is
				// ignored and the exception is rethrown.
				cleanAndReturn(null, new File[]{tmpClsz, tmpAml});
				throw e;
			}
		}

		File[] tmpFiles = new File[]{tmpClsz, tmpAml};
		if (tmpClsz == null || tmpAml == null) {
			// Both files must be present, which also covers an archive with no usable entries.
			return cleanAndReturn("Not a zip or file missed", tmpFiles);
		}

		ReportInfo oldInfo = reportMap.get(reportID);
		if (oldInfo != null) {
			if ("skip".equals(opt)) {
				return cleanAndReturn("Skipped", tmpFiles);
			} else if ("onNew".equals(opt)) {
				// Equal times count as not newer: incoming 1000 against stored 1000 is skipped.
				if (modTime <= oldInfo.modTime) {
					return cleanAndReturn("Skipped", tmpFiles);
				}
			}
		}

		File clsz = new File(classDir, reportID + ".clsz");
		File aml = new File(server.reportDir, reportID + ".aml");
		// The ID comes from the zip entry names, so it is checked the same way as in handleCreate.
		if (!isDirectChild(classDir, clsz) || !isDirectChild(server.reportDir, aml)) {
			return cleanAndReturn("Invalid file name", tmpFiles);
		}
		File [] files = new File[]{clsz, aml};

		// tmpFiles and files are index-aligned, .clsz first, then .aml; each existing target is
		// renamed to .backup before its temp file is moved in.
		for (int i = 0; i < files.length; i ++) {
			if (files[i].exists()) {
				File backFile = new File(files[i].getParentFile(), files[i].getName() + ".backup");
				if (backFile.exists()) {
					backFile.delete();
				}
				files[i].renameTo(backFile);
			}
			try {
				IOUtils.moveFile(tmpFiles[i], files[i], true);
			} catch (IOException ex) {
				return cleanAndReturn("File reName failed: " + ex.getMessage(), tmpFiles);
			}
		}

		// Stamping both files with the exported time keeps later "onNew" comparisons meaningful,
		// since ReportInfo takes its time from clsz.lastModified().
		if (modTime != -1l) {
			clsz.setLastModified(modTime);
			aml.setLastModified(modTime);
		}

		// hasLabel is true whenever a time was found, from the comment or the entry, even when
		// categoryID is null.
		boolean hasLabel = modTime != -1l;
		ReportInfo rInfo;
		if (oldInfo == null) {
			rInfo = new ReportInfo(reportID, clsz.lastModified(), false, aml);
			if (categoryManager != null) categoryManager.addReport(rInfo, categoryID, hasLabel);
		} else {
			if (executorMap.get(reportID) == null) {
				rInfo = new ReportInfo(reportID, clsz.lastModified(), false, aml);
			} else {
				rInfo = new ReportInfo(reportID, clsz.lastModified(), true, aml);
				executorMap.remove(reportID);
			}
			if (categoryManager != null) categoryManager.updateReport(rInfo, oldInfo, categoryID, hasLabel);
		}
		reportMap.put(reportID, rInfo);

		if (server.resSyncManager.syncSetted()) {
			server.resSyncManager.syncResource(new File[]{aml, clsz}, (byte) 2, (byte) 2);
		}

		// Only single-report imports write history rows; store imports pass isStore true.
		Object[] sessionData = (Object[])req.getAttribute(ServerManager.sessData);
		if (!isStore && sessionData != null) {
			HistoryDBManager hdbManager = server.getHistoryDBManager(this);
			if (hdbManager != null) {
				hdbManager.doInsert(new HistoryDBManager.History(HistoryDBManager.S_RPT, HistoryDBManager.T_IMPORT, reportID, (String)sessionData[3], (String)sessionData[0], null, null));
			}
		}

		return null;
	}

	/**
	 * Compares the canonical parent of file with the canonical base, so ".." segments are resolved
	 * first; a null parent, as for a root path, fails the check.
	 */
	private static boolean isDirectChild(File base, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(base.getCanonicalFile());
	}

	/**
	 * Deletes each non-null file and returns msg, so callers can clean up and return in one
	 * statement.
	 */
	private String cleanAndReturn(String msg, File[] files) {
		for (File file : files) {
			if (file != null) {
				file.delete();
			}
		}
		return msg;
	}

	/**
	 * Registers each X.clsz in classDir that has an X.aml in reportDir; a .clsz without an .aml is
	 * ignored, and an .aml without a .clsz is never seen. Returns an empty map when classDir
	 * cannot be listed.
	 */
	private Map<String, ReportInfo> configReportMap() {
		Map<String, ReportInfo> map = new ConcurrentHashMap<String, ReportInfo>(16, 1f, 1);

		String[] fs = classDir.list();
		if (fs == null) {
			return map;
		}

		String clsName;

		for (String file : fs) {
			if (file.endsWith(".clsz")) {
				clsName = file.substring(0, file.length() - 5);
				File aml = new File(server.reportDir, clsName + ".aml");
				if (aml.exists()) {
					if (skipJdomUse) {
						aml = null;
					}
					File clsz = new File(classDir, file);
					map.put(clsName, new ReportInfo(clsName, clsz.lastModified(), false, aml));
				}
			}
		}

		return map;
	}

	/**
	 * The next getReportExecutor for this ID loads the class again and builds a new executor.
	 */
	public void removeReportExecutor(String reportID) {
		executorMap.remove(reportID);
	}

	/**
	 * Double-checked: a lock-free read first, then a lock on the ReportInfo and a re-check, so one
	 * thread builds per registered report. An unregistered ID locks a fresh ReportInfo on each
	 * call, so such calls do not exclude one another.
	 */
	public ReportExecutor getReportExecutor(String reportID) throws Exception {
		ReportExecutor reportExecutor = executorMap.get(reportID);

		if (reportExecutor != null) {
			return reportExecutor;
		}

		ReportInfo rInfo = reportMap.get(reportID);
		if (rInfo == null) {
			rInfo = new ReportInfo(reportID, 0, false, null);
		}

		synchronized (rInfo) {
			if ((reportExecutor = executorMap.get(reportID)) != null) {
				return reportExecutor;
			}

			Class reportCls =  loadReportClass(reportID);
			// loadReportClass left its loader under this key; it is read and removed at once so
			// the attribute does not outlive this call. The executor class is loaded through that
			// same loader and built from the ID, the report class and the loader.
			ReportClassLoader aiuserLoader = (ReportClassLoader)server.context.getAttribute("aiuser.Report_" + reportID);
			server.context.removeAttribute("aiuser.Report_" + reportID);
			reportExecutor = (ReportExecutor)Class.forName("aiuser.ReportExecutor_" + reportID, true, aiuserLoader)
					.getConstructor(String.class, Class.class, ReportClassLoader.class)
					.newInstance(reportID, reportCls, aiuserLoader);
			executorMap.put(reportID, reportExecutor);

			return reportExecutor;
		}
	}

	/**
	 * Revised reports get a new loader; any failure on the first loader triggers one retry with a
	 * fresh loader. A second failure propagates, and the first error is logged only after the
	 * retry succeeds.
	 */
	private Class loadReportClass(String reportID) throws ClassNotFoundException {
		ReportClassLoader rLoader = initLoader;
		ReportInfo rInfo = reportMap.get(reportID);
		if (rInfo != null && rInfo.revised) {
			rLoader =  new ReportClassLoader(classDir, contextLoader);
		}

		Class cls;
		try {
			cls = rLoader.loadClass("aiuser.Report_" + reportID);
		} catch (Throwable t) {
			rLoader =  new ReportClassLoader(classDir, contextLoader);
			cls = rLoader.loadClass("aiuser.Report_" + reportID);
			AIServer.serverLogger().error("RepositoryManager.loadReportClass", -1, t.getMessage(), null);
		}

		// hand the loader over to getReportExecutor
		server.context.setAttribute("aiuser.Report_" + reportID, rLoader);
		return cls;
	}
}
