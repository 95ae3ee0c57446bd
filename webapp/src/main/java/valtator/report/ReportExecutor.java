/*
 * Base class of each report's generated executor. It keeps the report ID, the report class and the
 * ReportClassLoader that defined them, and the subclass writes the response for a request in
 * execute.
 */
package valtator.report;

import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs one report. The report designer generates aiuser.ReportExecutor_&lt;id&gt; extending this
 * class, with this constructor.
 */
public abstract class ReportExecutor {
	public final String reportID;
	protected final Class reportClass;
	/**
	 * Asking this loader again for a report class it has already defined makes defineClass fail,
	 * so reach the report through reportClass instead.
	 */
	protected final ReportClassLoader loader;

	protected ReportExecutor(String reportID, Class reportClass, ReportClassLoader loader) {
		this.reportID = reportID;
		this.reportClass = reportClass;
		this.loader = loader;
	}

	public abstract void execute(AIServer server, HttpParameterDecoder parameter,
			HttpServletRequest request, HttpServletResponse response) throws IOException;
}
