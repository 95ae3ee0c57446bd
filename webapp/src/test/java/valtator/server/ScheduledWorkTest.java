/*
 * Starts a server whose scheduler time zone makes it 14:34 now, so tasks set for 14:33 have just
 * come due, then checks files on disk and lines in the server log. A second server hides the
 * Nexacro classes to show that the Nexacro clean-up is skipped without them.
 */
package valtator.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The file log's days, and the work the scheduler runs at its daily times. */
class ScheduledWorkTest {
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** A time zone in which it is now 14:34, a minute after the log task's daily 14:33. */
	static String zoneAt1434() {
		LocalTime utc = LocalTime.now(ZoneOffset.UTC);
		// Minutes to add to UTC to reach 14:34; at 10:00 UTC this is 874 - 600 = 274.
		int offset = 14 * 60 + 34 - (utc.getHour() * 60 + utc.getMinute());
		// Wraps the offset into -720..719 minutes so the zone stays within twelve hours of UTC: at
		// 23:00 UTC, -506 stays -506, while at 01:00 UTC, 814 becomes -626.
		offset = Math.floorMod(offset + 720, 1440) - 720;
		// 274 gives GMT+04:34 and -506 gives GMT-08:26.
		return String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
	}

	private static Path file(Path path, String text, long age) throws Exception {
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
		path.toFile().setLastModified(System.currentTimeMillis() - age);
		return path;
	}

	/**
	 * Polls every 100 ms for about ten seconds at most, as the deletion may come after start
	 * returns.
	 */
	private static boolean gone(Path path) throws Exception {
		for (int i = 0; i < 100 && Files.exists(path); i++)
			Thread.sleep(100);
		return !Files.exists(path);
	}

	@Test
	void dailyWorkRunsAtItsTimesInTheSchedulerTimeZone() throws Exception {
		Path dir = Files.createTempDirectory("aiserver");
		Path logs = dir.resolve("home/Var/logs");
		// Ten days old, past logger.maxDays of 3, so it must go, while the one-day-old file must
		// stay.
		Path old = file(logs.resolve("AIReport.2001-01-01.log"), "old", 10 * DAY);
		Path recent = file(logs.resolve("AIReport.2001-01-02.log"), "recent", DAY);
		// The undated log, last written two days ago, must end up under that day's date.
		file(logs.resolve("AIReport.log"), "lines of two days ago", 2 * DAY);
		Path nexacro = dir.resolve("home/Var/nexacro");
		Path stale = file(nexacro.resolve("stale.dat"), "x", 2 * DAY);
		Path fresh = file(nexacro.resolve("fresh.dat"), "x", 0);
		// A daily task on its own thread, a periodic one, a line without pairs that is logged as
		// an illegal format, and a class that does not exist.
		String tasks = "class=valtator.server.LoggingTask, name='mine', type=daily, times='14:33', useOwnThread=true\n"
				+ "class=valtator.server.LoggingTask, name='every', type=periodic, periodMinutes=5\n"
				+ "no pairs here\n"
				+ "class=no.such.Task, name='x', type=daily, times='01:00'\n";
		try (TestServer server = TestServer.start(dir, Map.of("schedulerTimeZone", zoneAt1434(), "logger.maxDays", "3",
				"userScheduleTasks", tasks, "nexacroScheduleTime", "14:33"))) {
			assertTrue(gone(old));
			assertTrue(Files.exists(recent));
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 2 * DAY));
			assertTrue(Files.readString(logs.resolve("AIReport." + day + ".log")).contains("lines of two days ago"));
			assertTrue(gone(stale));
			assertTrue(Files.exists(fresh));
			Thread.sleep(300);
			String log = server.log();
			assertTrue(log.contains("LoggingTask ran in Thread-"), log);
			assertTrue(log.contains("Scheduled[every] by 5 minutes"));
			assertTrue(log.contains("(TaskScheduler.parseAndRegisterOne)Illegal format"));
			assertTrue(log.contains("Nexacro workDir: " + nexacro));
		}
	}

	@Test
	void nexacroCleanUpNeedsTheXApi() throws Exception {
		try (TestServer server = TestServer.start(Files.createTempDirectory("aiserver"),
				Map.of("nexacroScheduleTime", "14:33"), "com.nexacro.")) {
			String log = server.log();
			assertTrue(log.contains("Nexacro X-API library not found"), log);
			assertFalse(Files.exists(server.home.resolve("Var/nexacro")));
		}
	}
}
