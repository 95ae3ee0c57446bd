package valtator.server.admin;

import valtator.server.AIServer;
import valtator.server.logging.AILogger;
import valtator.server.logging.FileLoggerHandler;
import valtator.server.logging.LoggerFactory;
import valtator.server.logging.NullLoggerHandler;

import java.io.File;
import java.io.IOException;

public class LogManager {
	private final File logDir;
	private final LoggerFactory loggerFactory;

	public LogManager(AIServer server) {
		logDir = new File(server.varDir, "logs");
		// mkdir's result is ignored; the temp-file probe below decides whether the directory is
		// usable.
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		File logFile = null;
		try {
			// If the temp file cannot be created or deleted, logging falls back to
			// NullLoggerHandler for the life of this manager.
			logFile = File.createTempFile("test", ".tmp", logDir);
			if (!logFile.delete()) {
				throw new IOException("Failed to delete temp-file");
			}
		} catch (Throwable ex) {
			System.err.println("AIReport-LogManager: Can't use logDir; " + ex.toString());
			loggerFactory = new NullLoggerHandler();
			return;
		}
		loggerFactory = new FileLoggerHandler(logDir, server.serverConfig);
	}

	public void scheduleTask(TaskScheduler taskScheduler) {
		if (loggerFactory instanceof FileLoggerHandler) {
			final FileLoggerHandler fileLoggerHandler = ((FileLoggerHandler) loggerFactory);
			// Scheduled only for file logging, at the two daily times in the schedule string.
			taskScheduler.scheduleDailyTask("FileLoggerHandler", new Runnable() {
				@Override
				public void run() {
					fileLoggerHandler.checkOldLogFiles();
				}
			}, "14:33; 01:35", false);
		}
	}

	public void stop() {
		loggerFactory.stop();
	}

	public AILogger getAILogger(String tag) {
		return loggerFactory.getAILogger(tag);
	}

	public String loggerType() {
		return loggerFactory.getClass().getSimpleName();
	}

	/**
	 * Returns null unless the caller passes a ServerManager and file logging is active.
	 */
	File getLogFile(Object excuse) {
		if (!(excuse instanceof ServerManager)) {
			return null;
		}
		if (loggerFactory instanceof FileLoggerHandler) {
			return new File(logDir, "AIReport.log");
		} else {
			return null;
		}
	}

	File getLogDir(Object excuse) {
		if (!(excuse instanceof ServerManager)) {
			return null;
		}
		if (loggerFactory instanceof FileLoggerHandler) {
			return logDir;
		} else {
			return null;
		}
	}

	void flushBuffer() {
		if (loggerFactory instanceof FileLoggerHandler) {
			((FileLoggerHandler) loggerFactory).flushBuffer();
		}
	}

	/**
	 * Example: ("db", 2, "x") gives "(db:2)x", level -1 gives "(db)x", and a null tag returns msg
	 * unchanged.
	 */
	public static String composeMessage(String tag, int level, String msg) {
		if (tag == null) return msg;
		String prefix = '(' + tag;
		if (level >= 0) {
			prefix += ":" + level;
		}
		return prefix + ')' + msg;
	}
}
