package valtator.server;

import java.util.Map;

import javax.servlet.ServletContext;

/** A user schedule task (userScheduleTasks): logs that it ran, and in which thread. */
public class LoggingTask extends AIScheduleTask {
	public LoggingTask(ServletContext context, Map<String, Object> config) {
		super(context, config);
	}

	@Override
	public void run() {
		AIServer.serverLogger().info("LoggingTask ran in " + Thread.currentThread().getName());
	}
}
