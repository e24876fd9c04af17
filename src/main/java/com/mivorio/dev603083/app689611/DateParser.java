package com.mivorio.dev603083.app689611;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the feed's dates, RFC 822 as RSS writes them, with or without the day of the week. */
public final class DateParser {
	private static final String[] PATTERNS = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z" };

	private DateParser() {
	}

	/** The date, or null when the text is not such a date. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
