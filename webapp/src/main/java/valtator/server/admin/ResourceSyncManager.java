/*
 * Keeps a backup copy of report, category and data-source files under a configured directory,
 * mirroring each save or delete. The constructor builds and checks a fixed tree under
 * "resourceSync.dir". If that check fails, or the setting is missing, every sync method returns
 * without doing anything. syncAllOnce seeds an empty backup from a source directory, while
 * syncResource applies single changes afterwards. Copy errors are logged at debug level and never
 * thrown to the caller.
 */
package valtator.server.admin;

import valtator.server.logging.AILogger;
import valtator.server.util.IOUtils;

import java.io.File;

/**
 * Save or update resource in backup dir
 */

public class ResourceSyncManager {

	private final File syncDir, reportDir, homeDir, reportClassDir, dsClassDir;
	private final String clientSyncPath;
	
	private final AILogger logger;
	/**
	 * This is filled only as a side effect of initSyncDir, so the constructor must call
	 * initSyncDir before it reads any element.
	 */
	private File[] targets;
	
	public ResourceSyncManager(ServerConfig config, LogManager logManager) {
		logger = logManager.getAILogger("ResourceSyncManager");
		
		syncDir = initSyncDir(config.getProperty("resourceSync.dir"));
		
		if (syncDir == null) {
			homeDir = null;
			reportDir = null;
			reportClassDir = null;
			dsClassDir = null;
		}
		else {
			homeDir = targets[1];
			reportDir = targets[2];
			reportClassDir = targets[3];
			dsClassDir = targets[5];
		}
		
		String clientPath = config.getProperty("resourceSync.dir.client");
		// Values of three characters or fewer are treated as unset. Longer values are stored
		// URL-encoded in UTF-8.
		if (clientPath == null || clientPath.length() <= 3) {
			clientPath = null;
		}
		else {
			try {
				clientPath = java.net.URLEncoder.encode(clientPath, "UTF-8");
			}
			catch (java.io.UnsupportedEncodingException e) {
				//will not happen
			}
		}
		clientSyncPath = clientPath;
	}
	
	public void syncResource(File[] resource, byte type, byte op) {
		if (syncDir == null)
			return;
		
		// resource[0] is the file that goes into Reports, and resource[1] goes into
		// Reports/aiuser. Deletes remove files by name only from the backup. Other type and op
		// values are ignored.
		if (type == 2) { //report
			if (op == 2) { //save
				copyFile(resource[0], new File(reportDir, resource[0].getName()));
				copyFile(resource[1], new File(reportClassDir, resource[1].getName()));
			}
			else if (op == 3) { //delete
				new File(reportDir, resource[0].getName()).delete();
				new File(reportClassDir, resource[1].getName()).delete();
			}
		}
		else if (type == 1) { //data source
			if (op == 2) {
				copyFile(resource[0], new File(dsClassDir, resource[0].getName()));
				copyFile(resource[1], new File(dsClassDir, resource[1].getName()));
			}
			else if (op == 3) {
				new File(dsClassDir, resource[0].getName()).delete();
				new File(dsClassDir, resource[1].getName()).delete();
			}
		}
		else if (type == 3) { //category
			copyFile(resource[0], new File(reportDir, resource[0].getName()));
		}
	}
	
	private void copyFile(File src, File dst) {
		try {
			IOUtils.copyFile(src, dst);
			// Copying the source's modification time makes the backup match it.
			dst.setLastModified(src.lastModified());
		}
		catch (Exception e) {
			logger.debug("copyFile", -1, src.getName() + "; " + e.getMessage());
		}
	}

	private File initSyncDir(String dirPath) {
		if (dirPath == null) {
			return null;
		}
		
		// The layout is: index 0 is the sync directory, 1 is AIReport65 under it, 2 is its
		// Reports, 3 is Reports/aiuser, 4 is DataSource, and 5 is DataSource/aiuser.
		targets = new File[6];
		
		File syncDir = new File(dirPath);
		targets[0] = syncDir;
		
		File home = new File(syncDir, "AIReport65");
		targets[1] = home;
		File repDir = new File(home, "Reports");
		targets[2] = repDir;
		targets[3] = new File(repDir, "aiuser");
		File dsDir = new File(home, "DataSource");
		targets[4] = dsDir;
		targets[5] = new File(dsDir, "aiuser");
		
		// The checks run from parent to child. The first failure is logged and stops the setup, so
		// the caller gets null and sync stays turned off.
		for (File f : targets) {
			String emsg = testDirectory(f);
			if (emsg != null) {
				logger.error("initSyncDir", 0, emsg, null);
				return null;
			}
		}
		
		return syncDir;
	}
	
	private String testDirectory(File dir) {
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				return "Not a directory: " + dir.getPath();
			}
		}
		else {
			if (!dir.mkdirs())
				return "Failed to create Dir: " + dir.getPath();
		}
		
		try {
			// Creating and then deleting a temp file shows that the directory can really be
			// written, which checking existence alone does not.
			File tmp = File.createTempFile("test", ".tmp", dir);
			if (tmp.delete()) {
				return null;
			}
			else {
				return "Failed to delete temp-file in Dir: " + dir.getPath();
			}
		}
		catch (Exception e) {
			return "Not a writable Dir: " + dir.getPath() + "; " + e.getMessage();
		}
	}
	
	/**
	 * Seeds the backup only once. If Reports already has any .aml file or DataSource/aiuser has
	 * any .java file, nothing is copied.
	 */
	public synchronized void syncAllOnce(File srcDir) {
		if (syncDir == null) {
			return;
		}
		
		if (initedDir(reportDir, ".aml")) {
			return;
		}
		if (initedDir(dsClassDir, ".java")) {
			return;
		}
		
		File srcReportsDir = new File(srcDir, "Reports");
		copyResourceFiles(srcReportsDir, reportDir, ".aml");
		copyResourceFiles(new File(srcReportsDir, "aiuser"), reportClassDir, ".clsz");
		
		File srcDsDir = new File(new File(srcDir, "DataSource"), "aiuser");
		copyResourceFiles(srcDsDir, dsClassDir, ".java");
		copyResourceFiles(srcDsDir, dsClassDir, ".class");
		
		try {
			File srcFile = new File(srcReportsDir, "aireport-category.xml");
			File destFile = new File(reportDir, "aireport-category.xml");
			IOUtils.copyFile(srcFile, destFile);
			destFile.setLastModified(srcFile.lastModified());
		}
		catch (Exception e) {
			logger.debug("syncAllOnce", 0, "CategoryFile copy failed; " + e.getMessage());
		}
	}
	
	private boolean initedDir(File dir, String fileSuffix) {
		String[] fileNames = dir.list();
		// A missing or unreadable directory counts as not yet seeded.
		if (fileNames == null) {
			return false;
		}
		
		for (String fileName : fileNames) {
			if (fileName.endsWith(fileSuffix)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Copies only the regular files directly in srcDir whose names end with the suffix, without
	 * going into subdirectories. A file that fails is logged and skipped, and the rest are still
	 * copied.
	 */
	private void copyResourceFiles(File srcDir, File destDir, String fileSuffix) {
		File[] files = srcDir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		
		for (File f : files) {
			if (f.isFile()) {
				String fileName = f.getName();
				if (fileName.endsWith(fileSuffix)) {
					try {
						File destFile = new File(destDir, fileName);
						IOUtils.copyFile(f, destFile);
						destFile.setLastModified(f.lastModified());
					}
					catch (Exception e) {
						logger.debug("copyResourceFiles", -1, f.getName() + "; " + e.getMessage());
					}
				}
			}
		}
	}
	
	public boolean syncSetted() {
		return syncDir != null;
	}
	
	/**
	 * Return encoded URL
	 */
	String getClientSyncPath() {
		return clientSyncPath;
	}
	
}
