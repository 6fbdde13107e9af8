/*
 * Formats the current time and rewrites date strings from one fixed SimpleDateFormat pattern to
 * another. Every pattern uses Locale.US, so the digits stay ASCII whatever the device locale. All
 * conversions go through convert, which returns its input unchanged when the input cannot be
 * parsed.
 */
package com.main.modify.activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. A timestamp is "yyyy-MM-dd HH:mm:ss" (as getTodayDate gives it and the device
 * table stores it); a date is "yyyy-MM-dd"; a time is "HH:mm".
 */
public class CommonUtils {

	private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String TIME_PATTERN = "HH:mm";

	/**
	 * The current time as a timestamp.
	 */
	public static String getTodayDate() {
		// A formatter is created for each call; SimpleDateFormat instances are not thread-safe, so
		// none is shared.
		return new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(new Date());
	}

	/**
	 * The date part of a timestamp.
	 */
	public static String getDate(String timestamp) {
		return convert(timestamp, TIMESTAMP_PATTERN, DATE_PATTERN);
	}

	/**
	 * The hour and minute of a timestamp.
	 */
	public static String getTime(String timestamp) {
		// For example, a timestamp ending in 14:05:09 gives "14:05". The seconds are dropped, not
		// rounded.
		return convert(timestamp, TIMESTAMP_PATTERN, TIME_PATTERN);
	}

	/**
	 * The date of a value written in the given pattern (e.g. "yyyyMMddHHmm"), as "yyyy-MM-dd".
	 */
	public static String getPageDate(String value, String pattern) {
		return convert(value, pattern, DATE_PATTERN);
	}

	/**
	 * Rewrites a value from one pattern into another; a value that does not fit the pattern is
	 * returned as it is.
	 */
	private static String convert(String value, String fromPattern, String toPattern) {
		try {
			// DateFormat.parse reads from the start of the string and can stop before its end, so
			// text after a match is ignored.
			Date date = new SimpleDateFormat(fromPattern, Locale.US).parse(value);
			return new SimpleDateFormat(toPattern, Locale.US).format(date);
		} catch (ParseException e) {
			// A caller cannot tell a failed conversion from a successful one except by comparing
			// the result with its input.
			return value;
		}
	}
}
