/*
 * Chooses and owns the server's logging backend. The constructor makes a logs directory under
 * varDir and checks that it is writable; if it is not, logging goes to a NullLoggerHandler.
 * Otherwise logger.type picks log4j, or a file logger that may be wrapped by an SLF4J handler. If
 * SLF4J cannot start, the plain file logger stays in use. getLogFile and getLogDir answer only
 * ServerManager callers, and the daily cleanup task is scheduled only when a file logger exists.
 */
package valtator.server.admin;

import valtator.server.AIServer;
import valtator.server.logging.AILogger;
import valtator.server.logging.FileLoggerHandler;
import valtator.server.logging.Log4jIntegrator;
import valtator.server.logging.LoggerFactory;
import valtator.server.logging.NullLoggerHandler;
import valtator.server.logging.SLF4JLoggerHandler;

import java.io.File;
import java.io.IOException;

public class LogManager {
	private final File logDir;
	private final LoggerFactory loggerFactory;
	/** The file logger, alone or under SLF4J; null for log4j and the console. */
	private final FileLoggerHandler fileLogger;

	public LogManager(AIServer server) {
		logDir = new File(server.varDir, "logs");
		if (!logDir.exists()) {
			// The mkdir result is not checked; a failure shows up in the write test below.
			logDir.mkdir();
		}
		File logFile = null;
		try {
			// Creating and deleting a temp file proves that the directory can be written.
			logFile = File.createTempFile("test", ".tmp", logDir);
			if (!logFile.delete()) {
				throw new IOException("Failed to delete temp-file");
			}
		} catch (Throwable ex) {
			System.err.println("AIReport-LogManager: Can't use logDir; " + ex.toString());
			loggerFactory = new NullLoggerHandler();
			fileLogger = null;
			return;
		}
		// logger.type: "slf4j" or "log4j"; anything else keeps the file logger.
		String type = server.serverConfig.getProperty("logger.type");
		if ("log4j".equals(type)) {
			loggerFactory = new Log4jIntegrator();
			fileLogger = null;
			return;
		}
		fileLogger = new FileLoggerHandler(logDir, server.serverConfig);
		LoggerFactory factory = fileLogger;
		if ("slf4j".equals(type)) {
			try {
				// fileLogger stays set, so log file access, flushing and daily cleanup still work
				// under SLF4J.
				factory = new SLF4JLoggerHandler(server, logDir, fileLogger);
			} catch (Throwable ex) {
				System.err.println("AIReport-LogManager: SLF4J not usable; " + ex.toString());
			}
		}
		loggerFactory = factory;
	}

	public void scheduleTask(TaskScheduler taskScheduler) {
		if (fileLogger != null) {
			final FileLoggerHandler fileLoggerHandler = fileLogger;
			// The handler is captured in a final local and checkOldLogFiles runs at the listed
			// times.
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
		// This gives NullLoggerHandler, for example, when the log directory was unusable.
		return loggerFactory.getClass().getSimpleName();
	}

	/**
	 * Returns null unless the caller passes a ServerManager and file logging or log4j is active.
	 */
	File getLogFile(Object caller) {
		if (!(caller instanceof ServerManager)) {
			return null;
		}
		if (fileLogger != null) {
			return new File(logDir, "AIReport.log");
		} else if (loggerFactory instanceof Log4jIntegrator) {
			return ((Log4jIntegrator) loggerFactory).getLogFile();
		} else {
			return null;
		}
	}

	/**
	 * Gives the directory only when the file logger is in use, even when log4j is active.
	 */
	File getLogDir(Object caller) {
		if (!(caller instanceof ServerManager)) {
			return null;
		}
		if (fileLogger != null) {
			return logDir;
		} else {
			return null;
		}
	}

	void flushBuffer() {
		if (fileLogger != null) {
			fileLogger.flushBuffer();
		}
	}

	/**
	 * Example: ("Srv", 2, "x") gives "(Srv:2)x", a negative level gives "(Srv)x", and a null tag
	 * returns msg unchanged.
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
