/*
 * Static helpers that turn milliseconds or seconds into clock text, and byte counts into localized
 * size strings and progress-bar values; the private constructor means the class cannot be
 * instantiated.
 */
package cloud.torviria.tunaijitahfid;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * A position or length in milliseconds as "m:ss" ("h:mm:ss" from one hour on). Zero and
	 * negative values give "0:00".
	 */
	public static String formatPosition(int milliseconds) {
		// Integer division drops the partial second, so 59999 ms shows 0:59, not 1:00.
		return formatDuration(milliseconds / 1000);
	}

	/**
	 * A length in seconds as "m:ss" ("h:mm:ss" from one hour on).
	 */
	public static String formatDuration(int seconds) {
		if (seconds < 0)
			seconds = 0;
		// Example: 3725 s gives hours 1, minutes 62 % 60 = 2 and secs 5, so "1:02:05"; 125 s gives
		// "2:05".
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * Fills a pattern such as "Downloading %1$s of %2$s" with the two byte counts as sizes.
	 */
	public static String formatProgressBytes(Context context, long bytesDone, long bytesTotal, String pattern) {
		// The pattern needs two string slots; both counts go through Formatter.formatShortFileSize
		// before substitution, and the pattern itself is formatted in the default locale.
		return String.format(pattern, Formatter.formatShortFileSize(context, bytesDone),
				Formatter.formatShortFileSize(context, bytesTotal));
	}

	/**
	 * Fills a pattern such as "Downloading %1$s" with the byte count as a size.
	 */
	public static String formatProgress(Context context, long bytesDone, String pattern) {
		return String.format(pattern, Formatter.formatShortFileSize(context, bytesDone));
	}

	/**
	 * Scales a byte count to an int for a ProgressBar; scale both counts of one bar alike.
	 */
	public static int toKilobytes(long bytes) {
		// Integer division drops the remainder, so 1536 bytes gives 1 and anything under 1024
		// gives 0.
		return (int) (bytes / 1024);
	}
}
