package id.pritafen.bethariasonata;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as "m:ss" ("1:05"), or "h:mm:ss" ("1:02:03") from an hour on, and download
 * sizes for the progress texts.
 */
public class TimeFormatter {

    /**
     * A time in milliseconds, such as a player position or duration.
     */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * A time in seconds, such as an episode's duration from its feed.
     */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * A byte count in the download progress bar's unit, kilobytes, so files past 2 GB still fit.
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    /**
     * Fills a format with two sizes, e.g. "%1$s of %2$s": the bytes so far and the total.
     */
    public static String formatProgressOfTotal(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Fills a format with one size, the bytes so far, when the total is not known.
     */
    public static String formatProgress(Context context, long progressBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, progressBytes));
    }
}
