package com.mivorio.dev603083.app689611;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormat {
	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(int seconds) {
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/** A position in milliseconds, as formatDuration shows it. */
	public static String formatPosition(int milliseconds) {
		return formatDuration(milliseconds / 1000);
	}

	/** A byte count in kilobytes, an int scale for a ProgressBar. */
	public static int toKilobytes(long bytes) {
		return (int) (bytes / 1024);
	}

	public static String formatBytesRatio(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	public static String formatBytesProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}
}
