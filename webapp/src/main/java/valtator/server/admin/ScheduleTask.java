package valtator.server.admin;

import valtator.server.logging.AILogger;

import java.util.TimerTask;

/**
 * Runs a Runnable from a java.util.Timer, either on the timer thread or on a new thread. It skips
 * any run that starts more than maxDelay late. For example, a run scheduled at t that starts at
 * t+181000 ms does nothing.
 */
public class ScheduleTask extends TimerTask {

	private final String taskName;
	private final Runnable task;
	private final boolean useOwnThread;
	private final AILogger logger;
	
	private static final long maxDelay = 180000L; //3 minutes
	
	public ScheduleTask(String taskName, Runnable task, boolean useOwnThread, AILogger logger) {
		this.taskName = taskName;
		this.task = task;
		this.useOwnThread = useOwnThread;
		this.logger = logger;
	}
	
	@Override
	public void run() {
		long scTime = scheduledExecutionTime();
		if (System.currentTimeMillis() - scTime > maxDelay)
			return;
		
		// Catching Throwable on both paths keeps a failing task from killing the Timer thread,
		// since an uncaught exception there would cancel every task on it.
		if (useOwnThread) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					}
					catch (Throwable e) {
						if (logger != null)
							logger.error("ScheduleTask.run", 1, "Task[" + taskName + "] failed", e);
					}
				}
			}).start();
		}
		else {
			try {
				task.run();
			}
			catch (Throwable e) {
				if (logger != null)
					logger.error("ScheduleTask.run", 2, "Task[" + taskName + "] failed", e);
			}
		}
	}

}
