/*
 * Wraps one immutable DateTimeFormatter, whose zone and locale are fixed when the instance is
 * built, so a single instance can format from many threads. Each getInstance call builds a new
 * instance; nothing is cached.
 */
package valtator.server.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting that is safe across threads. A null time zone or locale means the default one.
 */
public final class FastDateFormat
{
	private final DateTimeFormatter formatter;

	/**
	 * The pattern uses DateTimeFormatter letters, which differ from SimpleDateFormat's for some
	 * letters, and a bad pattern throws IllegalArgumentException here.
	 */
	private FastDateFormat(String pattern, TimeZone timeZone, Locale locale)
	{
		ZoneId zone = (timeZone == null) ? ZoneId.systemDefault() : timeZone.toZoneId();
		formatter = DateTimeFormatter.ofPattern(pattern, (locale == null) ? Locale.getDefault() : locale)
				.withZone(zone);
	}

	public static FastDateFormat getInstance(String pattern, Locale locale)
	{
		return new FastDateFormat(pattern, null, locale);
	}

	public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale)
	{
		return new FastDateFormat(pattern, timeZone, locale);
	}

	public String format(long millis)
	{
		// The zone set by withZone lets the formatter take year, hour and the like from a bare
		// Instant; without a zone, such fields would throw on format.
		return formatter.format(Instant.ofEpochMilli(millis));
	}

	public String format(Date date)
	{
		return format(date.getTime());
	}
}
