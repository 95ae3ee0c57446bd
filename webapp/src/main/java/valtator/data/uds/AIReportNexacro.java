package valtator.data.uds;

import java.io.File;

/**
 * The working folder of the Nexacro interface, set by the server at start when the X-API is
 * present.
 */
public final class AIReportNexacro {
	public static File saveBaseDir;

	private static final long oneDay = 24L * 60 * 60 * 1000;

	private AIReportNexacro() {}

	/**
	 * Deletes the files in saveBaseDir that are older than one day.
	 */
	public static void cleanupStaleDataFiles() {
		File dir = saveBaseDir;
		File[] files = (dir == null) ? null : dir.listFiles();
		if (files == null)
			return;
		long cutoff = System.currentTimeMillis() - oneDay;
		for (File f : files) {
			if (f.isFile() && f.lastModified() < cutoff)
				f.delete();
		}
	}
}
