package valtator.report.impl;

import valtator.report.ReportManager;
import valtator.server.HttpParameterDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A part view: runs the report that the request's reportID names in PARTVIEW mode, as
 * /aiServer.jsp?reportID=... runs a report.
 */
public class PartViewReportImpl {
	public boolean partView;
	private final ReportManager manager;

	public PartViewReportImpl(Object owner, String name, ReportManager manager) {
		this.manager = manager;
	}

	public void execute() throws Exception {
		HttpServletRequest request = manager.request;
		HttpParameterDecoder parameter = HttpParameterDecoder.newInstance(request, manager.server);
		if (partView)
			parameter.setParameter("reportMode", "PARTVIEW");
		manager.server.executeReport(parameter, request, manager.response);
	}
}
