/*
 * Drops report preview executors 17 minutes after they are queued. addExecutor adds them to a
 * queue in arrival order. run, when called periodically, removes stale ones from the front and has
 * RepositoryManager drop the report executor. Across a reload the queue lives on: prepareReload
 * stores it in the ServletContext, and the next constructor takes it and removes the attribute.
 */
package valtator.server.admin;

import valtator.report.ReportExecutor;
import valtator.server.admin.report.RepositoryManager;
import valtator.server.logging.AILogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.ServletContext;

/**
 * Clean：17min(1020000ms)
 */
public class PreviewCleaner implements Runnable {
	private final RepositoryManager repositoryManager;
	private final AILogger logger;
	private final Queue<PreviewExecutor> executorQue;
	private final long staleMillis = 1020000L;
	private static final String EXECUTOR_QUE = "valtator.ExecutorQUE";

	public PreviewCleaner(RepositoryManager repositoryManager, AILogger logger, ServletContext context) {
		this.repositoryManager = repositoryManager;
		this.logger = logger;
		if (context.getAttribute(EXECUTOR_QUE) == null) {
			this.executorQue = new ConcurrentLinkedQueue<PreviewExecutor>();
		} else {
			// The unchecked cast relies on prepareReload having stored this queue type under the
			// same key.
			this.executorQue = (Queue<PreviewExecutor>) context.getAttribute(EXECUTOR_QUE);
			context.removeAttribute(EXECUTOR_QUE);
		}
	}

	public void prepareReload(ServletContext context) {
		context.setAttribute(EXECUTOR_QUE, executorQue);
	}

	public void run() {
		int rem = 0;
		long curT = System.currentTimeMillis();
		PreviewExecutor exec;
		// Entries are queued in creation order, so the loop stops at the first entry younger than
		// staleMillis.
		while ((exec = executorQue.peek()) != null && (curT - exec.inTime) >= staleMillis) {
			repositoryManager.removeReportExecutor(exec.executor.reportID);
			executorQue.poll();
			rem++;
		}
		if (rem > 0 && logger != null) {
			logger.debug("PreviewCleaner.run", -1, "Cleaned previews: " + rem);
		}
		System.gc();
	}

	/**
	 * Queues the executor unless it is already queued.
	 */
	public synchronized void addExecutor(ReportExecutor executor) {
		PreviewExecutor pExec = new PreviewExecutor(executor);
		// contains compares wrapped executors by identity, so requeueing keeps the first entry and
		// its earlier time; synchronized makes the check and offer one step.
		if (executorQue.contains(pExec)) {
			return;
		}
		executorQue.offer(pExec);
	}

	private static class PreviewExecutor {
		private final long inTime;
		private final ReportExecutor executor;

		private PreviewExecutor(ReportExecutor executor) {
			this.inTime = System.currentTimeMillis();
			this.executor = executor;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality ignores inTime and compares only the wrapped executor by reference.
			return executor == ((PreviewExecutor) obj).executor;
		}
	}
}
