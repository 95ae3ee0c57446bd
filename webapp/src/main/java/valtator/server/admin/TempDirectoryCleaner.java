/*
 * Deletes files under a temp directory whose last-modified time is older than a timeout, judged
 * from the moment the run started, and is a Runnable so a scheduler can run it. Subdirectories are
 * walked recursively, but directories themselves are never deleted. The thread yields on large
 * folders and slow entries, and a debug line reports the count when anything was deleted.
 */
package valtator.server.admin;

import valtator.server.logging.AILogger;

import java.io.File;

public class TempDirectoryCleaner implements Runnable {
	
	private final File tempDir;
	private final long surviveTimeout;
	private final AILogger logger;
	
	public TempDirectoryCleaner(File tmpDir, int tmpDirSurviveTimeout, AILogger logger) {
		this.tempDir = tmpDir;
		this.logger = logger;
		// Minutes to milliseconds, e.g. 60 gives 3,600,000.
		this.surviveTimeout = tmpDirSurviveTimeout * 60 * 1000L;
	}
	
	@Override
	public void run() {
		
		// One start timestamp serves every age check, so file ages are measured as of the run
		// start, not as of the moment each file is visited.
		long startMillis = System.currentTimeMillis();
		
		int deletedFiles = handleDirectory(tempDir, startMillis);
		
		long elapsed;
		if(deletedFiles > 0 && logger != null) {
			elapsed = (System.currentTimeMillis() - startMillis);
			logger.debug("TempDirectoryCleaner.run", -1,
					"Deleted files: "+ deletedFiles +", Elapsed time(millis): "+ elapsed);
		}
	}
	
	private int handleDirectory(File directory, long startMillis) {
		
		File[] children = directory.listFiles();
		if(children == null || children.length == 0)  return 0;
		
		int deletedFiles = 0;
		
		File child;
		
		long elapsed;
		final int yieldInterval = 300;
		int elapsedFiles;
		boolean yield;
		
		for(int i = 0, len = children.length; i < len; i++) {
			
			elapsed = System.currentTimeMillis();
			
			child = children[i];
			
			if(child.isFile()) {
				// Age must exceed the timeout strictly; a file whose delete fails stays and is not
				// counted.
				if((startMillis - child.lastModified()) > surviveTimeout) {
					if(child.delete()) {
						deletedFiles++;
					}
				}
			}
			else if(child.isDirectory()) {
				// Files one level down are checked in this loop; deeper directories go through
				// recursion.
				File[] files = child.listFiles();
				if(files == null || files.length == 0)  continue;
				// Yielding applies only to folders with more than 300 entries, and elapsedFiles
				// counts expired files whether or not their deletion succeeded, so the thread
				// yields after every 300 of them.
				yield = files.length > yieldInterval;
				elapsedFiles = 0;
				for(int j = 0, flen = files.length; j < flen; j++) {
					if(files[j].isFile()) {
						if((startMillis - files[j].lastModified()) > surviveTimeout) {
							if(files[j].delete()) {
								deletedFiles++;
							}
							elapsedFiles++;
						}
						if(yield && elapsedFiles >= yieldInterval) {
							Thread.yield();
							elapsedFiles = 0;
						}
					}
					else if(files[j].isDirectory()) {
						deletedFiles += handleDirectory(files[j], startMillis);
					}
				}
			}
			
			// Here elapsed holds the timestamp taken before this entry, so any top-level entry
			// that took over 300 ms yields the thread.
			if((System.currentTimeMillis() - elapsed) > 300) {
				Thread.yield();
			}
		}
		
		return deletedFiles;
	}
	
}
