package com.mivorio.dev94720.app367480;

import android.content.Context;

/**
 * Texts for play times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public final class Formatter
{
    private Formatter()
    {
    }

    /**
     * Milliseconds as a play time; the part below a second is dropped and negative values count
     * as 0. Example: 61500 gives "1:01", 3723000 gives "1:02:03".
     */
    public static String formatMillis(int millis)
    {
        return formatTotalSeconds(millis / 1000L);
    }

    /**
     * Seconds as a play time, the same way as formatMillis. Example: 90 gives "1:30".
     */
    public static String formatSeconds(int seconds)
    {
        return formatTotalSeconds(seconds);
    }

    private static String formatTotalSeconds(long totalSeconds)
    {
        if (totalSeconds < 0)
        {
            totalSeconds = 0;
        }
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder text = new StringBuilder();
        if (hours > 0)
        {
            text.append(hours).append(':');
            if (minutes < 10)
            {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10)
        {
            text.append('0');
        }
        text.append(seconds);
        return text.toString();
    }

    /**
     * Fills the single %s (or %1$s) of format with the size of bytes, e.g. "1.2 MB".
     */
    public static String formatProgress(Context context, long bytes, String format)
    {
        return String.format(format, android.text.format.Formatter.formatFileSize(context, bytes));
    }

    /**
     * Fills the two %s (or %1$s and %2$s) of format with the sizes of bytes and total.
     */
    public static String formatProgressRange(Context context, long bytes, long total, String format)
    {
        return String.format(format, android.text.format.Formatter.formatFileSize(context, bytes),
                android.text.format.Formatter.formatFileSize(context, total));
    }

    /**
     * A byte count in whole kilobytes (1024 bytes), so that it fits a ProgressBar's int range.
     * Negative counts give 0; counts beyond the int range give Integer.MAX_VALUE.
     */
    public static int scaleBytes(long bytes)
    {
        if (bytes <= 0)
        {
            return 0;
        }
        return (int) Math.min(bytes / 1024L, Integer.MAX_VALUE);
    }
}
