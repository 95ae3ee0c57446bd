package valtator.server;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Reloader interface to implement.
 */
public interface Reloader {
	/**
	 * @param ctx servlet context
	 * @param res response that representes a status of operation
	 */
	public void reload(ServletContext ctx, HttpServletResponse res);
}
