/*
 * Runs named jobs on one daemon Timer, either at fixed clock times each day in a configured time
 * zone or every N minutes after a three-minute start delay. registerUserSchedules reads the
 * "userScheduleTasks" config property line by line, and parseAndRegisterOne builds each task by
 * reflection and hands it to scheduleDailyTask or schedulePeriodicTask. Each run executes either
 * on the shared timer thread or on a new thread when useOwnThread is set. After stop cancels the
 * timer, further scheduling calls throw IllegalStateException, as java.util.Timer does.
 */
package valtator.server.admin;

import valtator.server.AIScheduleTask;
import valtator.server.AIServer;
import valtator.server.logging.AILogger;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;

public class TaskScheduler {
	
	/**
	 * Daemon timer (second constructor argument true), so it does not keep the JVM alive; every
	 * task shares its single thread unless it runs on its own thread.
	 */
	private final Timer timer;
	private final String timeZone;
	private final AIServer server;
	
	/**
	 * 86,400,000 ms between daily runs; initDelay below is 180,000 ms before the first periodic
	 * run.
	 */
	private static final long oneDay = 1000L * 60 * 60 * 24;
	private static final long initDelay = 1000L * 60 * 3;
	
	public TaskScheduler(AIServer server) {
		this.server = server;
		String tz = server.serverConfig.getProperty("schedulerTimeZone");
		if(tz == null) {
			tz = "GMT+09:00";
		}
		this.timeZone = tz;
		this.timer = new Timer("AIServer-Scheduler", true);
	}
	
	public void stop() {
		this.timer.cancel();
	}
	
	public void scheduleDailyTask(final String taskName, final Runnable task, String timeText, final boolean useOwnThread) {
		
		// The calendar starts at the current instant, so each time below lands on today's date
		// with milliseconds left as read from the clock; a time already past today gives a start
		// in the past, which Timer treats as a missed run and executes at once.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
		
		// Times are separated by ';', e.g. "3:05; 14:30" gives {3,5} and {14,30}; a token with no
		// colon, an empty part or an out-of-range value is skipped, while a non-numeric part
		// throws NumberFormatException out of the method.
		StringTokenizer st = new StringTokenizer(timeText, ";");
		List<int[]> list = new ArrayList(st.countTokens());
		
		String taskTime;
		int colonPos;
		String hour;
		int h;
		String minute;
		int m;
		
		while(st.hasMoreTokens()) {
			
			taskTime = st.nextToken();
			colonPos = taskTime.indexOf(':', 0);
			if(colonPos == -1)  continue;
			
			hour = taskTime.substring(0, colonPos).trim();
			if(hour.length() == 0)  continue;
			// Strips one leading zero, so "07" becomes "7" while "0" stays as is.
			if(hour.length() > 1 && hour.charAt(0) == '0') {
				hour = hour.substring(1);
			}
			h = Integer.parseInt(hour, 10);
			if(h < 0 || h > 23)  continue;
			
			minute = taskTime.substring(colonPos + 1).trim();
			if(minute.length() == 0)  continue;
			if(minute.length() > 1 && minute.charAt(0) == '0') {
				minute = minute.substring(1);
			}
			m = Integer.parseInt(minute, 10);
			if(m < 0 || m > 59)  continue;
			
			list.add(new int[]{h, m});
		}
		
		int timesCount = list.size();
		int[] hours = new int[timesCount], minutes = new int[timesCount];
		int[] time;
		for(int i = 0; i < timesCount; i++) {
			time = list.get(i);
			hours[i] = time[0];
			minutes[i] = time[1];
		}
		
		final AILogger logger = AIServer.serverLogger();
		
		String times = "";
		Date startTime;
		TimerTask schedule;
		
		for(int i = 0; i < timesCount; i++) {
			
			calendar.set(Calendar.HOUR_OF_DAY, hours[i]);
			calendar.set(Calendar.MINUTE, minutes[i]);
			calendar.set(Calendar.SECOND, 0);
			startTime = new Date(calendar.getTimeInMillis());
			
			if(i > 0) {
				times += ", ";
			}
			// The log text is unpadded, so 9:05 appears as "9:5".
			times += hours[i] + ":" + minutes[i];
			
			// A new TimerTask is needed for each time because a TimerTask can be scheduled only
			// once.
			schedule = new ScheduleTask(taskName, task, useOwnThread, logger);
			timer.scheduleAtFixedRate(schedule, startTime, oneDay);
		}
		
		// Nothing is logged when no token gave a valid time, and then nothing was scheduled.
		if(logger != null && ! times.isEmpty()) {
			logger.info("TaskScheduler.scheduleDailyTask", -1,
						"Scheduled["+ taskName +"] at {"+ times +"}");
		}
		
	}
	
	public void schedulePeriodicTask(final String taskName, final Runnable task, final int periodMinutes, final boolean useOwnThread) {
		
		// Periods outside 1 to 1440 minutes are dropped without any log or error.
		if(periodMinutes < 1 || periodMinutes > 24*60)  return;
		
		final AILogger logger = AIServer.serverLogger();
		if(logger != null) {
			logger.info("TaskScheduler.schedulePeriodicTask", -1,
						"Scheduled["+ taskName +"] by "+ periodMinutes +" minutes");
		}
		
		// Fixed-delay scheduling: a slow inline run pushes later runs back, whereas with
		// useOwnThread the timer thread returns at once, so runs can overlap.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(useOwnThread) {
					new Thread(new Runnable() {
						public void run() {
							// Catching Throwable keeps one failing job from ending the thread; the
							// inline branch relies on this too, since an exception escaping a
							// TimerTask cancels the whole Timer.
							try {
								task.run();
							}
							catch(Throwable t) {
								if(logger != null) {
									logger.error("TaskScheduler.run", 1,
											"Task["+ taskName +"] failed", t);
								}
							}
						}
					}).start();
				}
				else {
					try {
						task.run();
					}
					catch(Throwable t) {
						if(logger != null) {
							logger.error("TaskScheduler.run", 2,
									"Task["+ taskName +"] failed", t);
						}
					}
				}
			}
		}, initDelay, (periodMinutes * 60) * 1000L);
		
	}
	
	public void registerUserSchedules() {
		
		String strRegisters = server.serverConfig.getProperty("userScheduleTasks");
		if(strRegisters == null)  return;
		strRegisters = strRegisters.trim();
		if(strRegisters.length() == 0)  return;
		
		final AILogger logger = AIServer.serverLogger();
		
		BufferedReader br = new BufferedReader(new StringReader(strRegisters));
		String line = null;
		while(true) {
			try {
				// Resetting line tells a readLine failure (line still null, stop) apart from a bad line
				// (line set, log and continue).
				line = null;
				line = br.readLine();
				if(line == null)  break;
				line = line.trim();
				if(line.length() == 0)  continue;
				if(line.charAt(0) == '#')  continue;
				parseAndRegisterOne(line);
			} catch(Throwable t) {
				// a failure while reading ends the registration, a bad line is skipped
				if(line == null)  break;
				if(logger != null) {
					logger.error("TaskScheduler.parseAndRegisterOne",
							-1, "Illegal format", t);
				}
			}
		}
		
	}
	
	/**
	 * A line is comma-separated key=value pairs, e.g. class=..., name='Backup', type=daily,
	 * times='3:00;15:30', useOwnThread=true; values therefore cannot contain commas, and a token
	 * without '=' drops the whole line without logging. A missing key fails with an exception that
	 * the caller logs.
	 */
	private void parseAndRegisterOne(String line) throws Exception {
		
		Map<String, String> map = new HashMap(8, 1F);
		
		StringTokenizer stLine = new StringTokenizer(line, ",");
		String tmpToken;
		int ePos;
		while(stLine.hasMoreTokens()) {
			tmpToken = stLine.nextToken();
			ePos = tmpToken.indexOf('=', 0);
			if(ePos == -1) {
				map = null;
				break;
			}
			map.put(tmpToken.substring(0, ePos).trim(),
					tmpToken.substring(ePos + 1).trim());
		}
		if(map == null)  return;
		
		// The class must have a public (ServletContext, Map) constructor and be an AIScheduleTask;
		// it receives the server config under "ai.serverConfig", and it is built before name and
		// type are checked.
		Class taskClass = Class.forName(map.get("class"));
		
		Map taskConfig = new HashMap(8, 1F);
		taskConfig.put("ai.serverConfig", this.server.serverConfig);
		
		AIScheduleTask task = (AIScheduleTask) taskClass.getConstructor(ServletContext.class, Map.class)
												.newInstance(this.server.context, taskConfig);
		
		// the name and times values are wrapped in one enclosing character on each side
		String taskName = map.get("name");
		taskName = taskName.substring(1, taskName.length() - 1);
		boolean useOwnThread = Boolean.parseBoolean(map.get("useOwnThread"));
		
		// Any type other than "daily" is taken as periodic and must supply periodMinutes.
		String type = map.get("type");
		
		if(type.equals("daily")) {
			
			String times = map.get("times");
			times = times.substring(1, times.length() - 1);
			scheduleDailyTask(taskName, task, times, useOwnThread);
		}
		else {
			int periodMinutes = Integer.parseInt(map.get("periodMinutes"), 10);
			schedulePeriodicTask(taskName, task, periodMinutes, useOwnThread);
		}
	}
	
}
