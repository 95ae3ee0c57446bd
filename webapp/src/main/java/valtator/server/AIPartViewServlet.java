/*
 * Runs each request through a PartViewReportImpl in partial-view mode, built on a ReportManager
 * for the request, the response and the context's AIServer. Any Throwable becomes a 500 error
 * response unless output was already committed.
 */
package valtator.server;

import valtator.report.ReportManager;
import valtator.report.impl.PartViewReportImpl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for partial report views.
 *
 */
public class AIPartViewServlet extends HttpServlet {

	protected void service(HttpServletRequest req, HttpServletResponse res) {
		ServletContext ctx = getServletConfig().getServletContext();
		AIServer server = (AIServer)ctx.getAttribute(AIServer.CONTEXT_KEY);
		// Without an AIServer in the context, the request ends with nothing written.
		if(server == null){
			return;
		}
		try {
			ReportManager reportManager = new ReportManager(null, null, req, res, server);
			PartViewReportImpl impl = new PartViewReportImpl(null, "partView", reportManager);
			impl.partView = true;
			impl.execute();
		} catch (Throwable e) {
			e.printStackTrace();
			if(!res.isCommitted()){
				Protocol.sendAIErrorResponse(new AIException(e.toString(), 500, null), null, res);
			}
		}
	}
}
