/*
 * Stand-in for the report designer's output: the executor of the sample report. It writes a short
 * page from what it is given and from the server calls a report makes. The tests and the README
 * compile it with its report class and zip both into sample.clsz; not part of the WAR.
 */
package aiuser;

import valtator.report.ReportClassLoader;
import valtator.report.ReportExecutor;
import valtator.report.renderer.MetaReport;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportExecutor_sample extends ReportExecutor {

	public ReportExecutor_sample(String reportID, Class reportClass, ReportClassLoader loader) {
		super(reportID, reportClass, loader);
	}

	@Override
	public void execute(AIServer server, HttpParameterDecoder parameter, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println(new Report_sample.Line("report", reportID + " " + Report_sample.TITLE).text);
		out.println(new Report_sample.Line("reportMode", parameter.getParameter("reportMode")).text);
		out.println(new Report_sample.Line("p", parameter.getParameter("p")).text);
		try {
			String file = parameter.getParameter("file");
			if (file != null) {
				out.println("fileURL=" + server.imageManager.getFileSourceURL(file, request));
				out.println("fileData=" + new String(server.imageManager.getFileSourceData(file), "UTF-8"));
			}
			String web = parameter.getParameter("web");
			if (web != null) {
				Properties props = new Properties();
				out.println("webURL=" + server.imageManager.getWebSourceURL(web, props, request));
				out.println("webData=" + new String(server.imageManager.getWebSourceData(web, props, request), "UTF-8"));
			}
			String ds = parameter.getParameter("ds");
			if (ds != null) {
				try (Connection conn = server.dbmsDataSourceManager.getDBMSDataSource(ds, 0)
						.getConnection(server.context, request)) {
					out.println("ds=" + conn.getMetaData().getDatabaseProductName());
				}
			}
			String verify = parameter.getParameter("verify");
			if (verify != null) {
				try {
					out.println("verify=" + HttpParameterDecoder.verifyParameter(verify));
				} catch (IllegalArgumentException e) {
					out.println("verify=refused");
				}
			}
			String metaID = parameter.getParameter("MetaReportId");
			if (metaID != null) {
				MetaReport meta = (MetaReport) server.context.getAttribute(metaID);
				out.println("meta=" + meta.reportMode + "," + meta.jobContinue);
			}
			String close = parameter.getParameter("close");
			if (close != null) {
				server.onPreviewClose(reportID, "history".equals(close));
			}
		} catch (Exception e) {
			out.println("error=" + e);
		}
		out.flush();
	}
}
