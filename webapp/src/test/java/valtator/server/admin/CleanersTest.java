/*
 * Runs the temp-folder cleaner and the file cache's scheduled task directly, without a server, on
 * files whose timestamps are set back in minutes.
 */
package valtator.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The rules of the temp-folder cleaner and the file cache that the scheduler runs. */
class CleanersTest {

	private static Path file(Path path, String text, long ageMinutes) throws Exception {
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
		path.toFile().setLastModified(System.currentTimeMillis() - ageMinutes * 60 * 1000);
		return path;
	}

	@Test
	void tempCleanerDeletesOldFilesAndKeepsFolders() throws Exception {
		Path temp = Files.createTempDirectory("temp");
		Path old = file(temp.resolve("old.tmp"), "x", 40);
		Path young = file(temp.resolve("young.tmp"), "x", 5);
		Path deepOld = file(temp.resolve("image/a/deep.png"), "x", 40);
		// With a limit of 31 minutes the 40-minute files go, nested ones included, the 5-minute
		// file stays, and folders stay even when emptied.
		new TempDirectoryCleaner(temp.toFile(), 31, null).run();
		assertFalse(Files.exists(old));
		assertFalse(Files.exists(deepOld));
		assertTrue(Files.exists(young));
		assertTrue(Files.isDirectory(temp.resolve("image/a")));
	}

	@Test
	void fileCacheKeepsAtMost25AndDropsTheLeastUsed() throws Exception {
		Path dir = Files.createTempDirectory("cache");
		FileCacheManager cache = new FileCacheManager(null);
		String[] paths = new String[26];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = file(dir.resolve("f" + i + ".png"), "old" + i, 10).toString();
			// File 7 is read once and every other file twice, so file 7 is the least used of the
			// 26.
			cache.getFileData(paths[i], true);
			if (i != 7)
				cache.getFileData(paths[i], true);
		}
		cache.scheduleTask().run();
		// Rewrites each file but puts its timestamp back, so an old text in an answer can only
		// have come from the cache.
		for (int i = 0; i < paths.length; i++) {
			File f = new File(paths[i]);
			long time = f.lastModified();
			Files.writeString(f.toPath(), "new" + i);
			f.setLastModified(time);
		}
		// Files 7 and 25 are read anew, file 0 still comes from the cache, and with false the new
		// text is read.
		assertEquals("new7", new String(cache.getFileData(paths[7], true), "UTF-8"));
		assertEquals("new25", new String(cache.getFileData(paths[25], true), "UTF-8"));
		assertEquals("old0", new String(cache.getFileData(paths[0], true), "UTF-8"));
		assertEquals("new0", new String(cache.getFileData(paths[0], false), "UTF-8"));
	}
}
