/*
 * Formats milliseconds as clock text, truncated to whole seconds, e.g. 59999 gives "0:59" and
 * 3725000 gives "1:02:05".
 */
package com.zennerel.lagunatalpilihan;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
