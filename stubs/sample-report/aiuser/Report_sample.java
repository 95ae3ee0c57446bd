/*
 * Stand-in for the report designer's output: the report class of the sample report. The tests and
 * the README compile it with its executor and zip both into sample.clsz; not part of the WAR.
 */
package aiuser;

public class Report_sample {
	public static final String TITLE = "Sample report";

	/** One line of the page; an inner class, as the designer's reports have. */
	public static class Line {
		final String text;

		public Line(String name, Object value) {
			text = name + "=" + value;
		}
	}
}
