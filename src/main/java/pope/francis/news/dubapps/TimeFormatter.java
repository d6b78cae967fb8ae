/*
 * Formats durations and byte counts for the screens. Times use Locale.US, so digits and separators
 * do not change with the device language. Sizes use Android's Formatter with the context's locale
 * and are put into caller-given templates.
 */
package pope.francis.news.dubapps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as the screens show them, m:ss or h:mm:ss, and download sizes.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String formatMillis(int millis) {
        // Negative times show as 0:00 and fractions of a second are dropped, so 61999 ms gives
        // 1:01.
        int seconds = Math.max(millis, 0) / 1000;
        // From one hour up, minutes wrap at 60: 3725000 ms is 3725 s and shows as 1:02:05.
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    static String formatSeconds(int seconds) {
        // The int product wraps past Integer.MAX_VALUE: 2200000 s gives negative millis, which
        // show as 0:00.
        return formatMillis(seconds * 1000);
    }

    /** The template with the bytes done and the total, as sizes. */
    static String formatProgress(Context context, long bytes, long totalBytes, String template) {
        // The template needs two %s slots, the bytes done first and the total second.
        return String.format(template, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes in the kilobytes that a ProgressBar's int takes. */
    static int bytesToProgress(long bytes) {
        // Integer division drops the remainder, so 1500 bytes give 1.
        return (int) (bytes / 1024);
    }
}
