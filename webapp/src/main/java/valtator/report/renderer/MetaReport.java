package valtator.report.renderer;

/**
 * One chain of reports (/aiChainView). Each chained report's executor finds it in the servlet
 * context under the request's MetaReportId.
 */
public class MetaReport {
	public final String reportMode;
	public final String reportParams;
	/** True until the last report of the chain runs. */
	public boolean jobContinue;

	public MetaReport(Object owner, String reportMode, String reportParams, boolean jobContinue) {
		this.reportMode = reportMode;
		this.reportParams = reportParams;
		this.jobContinue = jobContinue;
	}
}
