/*
 * Base for Runnable tasks that give subclasses the servlet context and a configuration map, both
 * set at construction.
 */
package valtator.server;

import java.util.Map;

import javax.servlet.ServletContext;

public abstract class AIScheduleTask implements Runnable {
	protected final ServletContext context;
	protected final Map<String, Object> config;

	protected AIScheduleTask(ServletContext ctx, Map<String, Object> config){
		this.context = ctx;
		this.config = config;
	}
}
