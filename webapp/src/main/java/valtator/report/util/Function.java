package valtator.report.util;

/**
 * Text functions for reports.
 */
public final class Function
{
	private Function() {}

	/**
	 * The leading integer of the text, after leading white space and an optional sign; 0 where
	 * there is none. "12 cores" gives 12.
	 */
	public static int atoi(String s)
	{
		if (s == null)
			return 0;
		s = s.trim();
		int i = 0, n = s.length();
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
			i++;
		int start = i;
		while (i < n && Character.isDigit(s.charAt(i)))
			i++;
		if (i == start)
			return 0;
		try {
			return Integer.parseInt(s.substring(0, i));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
