/*
 * Serves file bytes either from disk or from a small in-memory cache keyed by path. Both
 * getFileData and streamFileData call tryBatchData. It returns the cached entry while the file's
 * modification time is unchanged. Otherwise it reads the file into a new entry, which is stored
 * only while the map holds fewer than 25 entries. Files of 100 KB or more are never cached, so
 * callers read or stream them from disk instead. The Runnable from scheduleTask evicts the
 * least-used entries once the map reaches the limit, then resets every remaining use count to 1.
 */
package valtator.server.admin;

import valtator.server.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

final class FileCacheManager {
	private final int cacheLimit = 25;
	private static final long cacheFileSizeLimit = 100 * 1024L; // 100k
	private final ConcurrentHashMap<String, FileCache> cacheMap;
	private final ServletContext context;

	FileCacheManager(ServletContext context) {
		this.context = context;
		// Capacity 32 at load factor 1.0 holds the 25-entry limit without the map resizing.
		this.cacheMap = new ConcurrentHashMap<String, FileCache>(32, 1.0f, 3);
	}

	Runnable scheduleTask() {
		return new CacheScheduler();
	}

	byte[] getFileData(String file, boolean usedCache) throws IOException {
		FileCache cache = null;
		if (usedCache) {
			cache = tryBatchData(file);
		}
		if (cache == null) {
			return IOUtils.readFile(new File(file));
		}
		return cache.data;
	}

	void streamFileData(String file, boolean usedCache, String contType, HttpServletResponse response) throws Exception {
		FileCache cache = null;
		if (usedCache) {
			cache = tryBatchData(file);
		}
		String contTp;
		if (cache == null) {
			// An explicit contType wins, otherwise it is guessed from the extension, or taken
			// from the cached entry.
			contTp = contType == null ? configContentType(file) : contType;
		} else {
			contTp = contType == null ? cache.contentType : contType;
		}
		response.setContentType(contTp);
		InputStream in = null;
		try {
			OutputStream out = response.getOutputStream();
			if (cache == null) {
				// write binary data
				in = new BufferedInputStream(new FileInputStream(new File(file)), 8192);
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b, 0, b.length)) != -1) {
					out.write(b, 0, n);
				}
			} else {
				out.write(cache.data);
			}
			// Closing the response stream ends the reply; a close error is ignored because the
			// body has already been written.
			try {
				out.close();
			} catch (IOException e) {
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * @return null if no cache or outOfSize
	 */
	private FileCache tryBatchData(String path) throws IOException {
		FileCache cache = cacheMap.get(path);
		if (cache != null) {
			// A changed modification time drops the stale entry, and the code below rebuilds it
			// from disk.
			if (cache.file.lastModified() == cache.lastModifiedTime) {
				cache.usedCount.incrementAndGet();
				return cache;
			} else {
				cacheMap.remove(path);
			}
		}
		// The size is checked again under the lock because two threads can pass this test
		// together; the new entry is returned even when it is not stored, so the caller still gets
		// its data.
		if (cacheMap.size() < cacheLimit) {
			FileCache newCache = new FileCache(path);
			// Null data means the file is at or above cacheFileSizeLimit.
			if (newCache.data == null) {
				return null;
			}
			synchronized (this) {
				if (cacheMap.size() < cacheLimit) {
					cacheMap.put(path, newCache);
				}
			}
			return newCache;
		}
		return null;
	}

	private static String configContentType(String path) {
		int s = path.lastIndexOf('.');
		return s == -1 ? "image/*" : "image/" + (("jpg".equals(path.substring(s + 1).toLowerCase())) ? "jpeg" : (path.substring(s + 1).toLowerCase()));
	}

	private class CacheScheduler implements Runnable {
		public void run() {
			if (cacheMap.size() < cacheLimit) {
				return;
			}
			// Example: with 27 entries, ex is 27 - 25 + 1 = 3, so three removals leave 24 and a
			// new entry fits again; only the last pass resets counts.
			final int ex = cacheMap.size() - cacheLimit + 1;
			for (int i = 0; i < ex; i++) {
				removeLeastUsedCache(i == ex - 1);
			}
		}

		private void removeLeastUsedCache(boolean forceReset) {
			String leastUsed = null;
			long ls = Long.MAX_VALUE;

			for (Map.Entry<String, FileCache> cacheEntry : cacheMap.entrySet()) {
				long ct = cacheEntry.getValue().usedCount.longValue();
				// The strict comparison means that among equal counts the first entry iterated is
				// removed.
				if (ct < ls) {
					ls = ct;
					leastUsed = cacheEntry.getKey();
				}
			}
			if (leastUsed != null) {
				cacheMap.remove(leastUsed);
			}
			if (forceReset) {
				for (FileCache cache : cacheMap.values()) {
					cache.usedCount.set(1);
				}
			}
		}
	}

	private static final class FileCache {
		private final File file;
		private final long lastModifiedTime;
		private final byte[] data;
		private final String contentType;
		private final AtomicLong usedCount;

		/**
		 * Throws IllegalArgumentException for anything but a regular file, and that exception
		 * reaches the callers of tryBatchData.
		 */
		private FileCache(String path) throws IOException {
			this.file = new File(path);
			if (!file.isFile()) {
				throw new IllegalArgumentException("Not a file");
			}
			this.lastModifiedTime = file.lastModified();
			if (file.length() < cacheFileSizeLimit) {
				this.data = IOUtils.readFile(file);
				this.contentType = configContentType(path);
				this.usedCount = new AtomicLong(1);
			} else {
				this.data = null;
				this.contentType = null;
				this.usedCount = null;
			}
		}
	}
}
