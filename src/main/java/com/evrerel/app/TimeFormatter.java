package com.evrerel.app;

import java.util.Locale;

/**
 * Formats a time in milliseconds the way the control bar shows it: minutes and two-digit
 * seconds, "0:00", "3:07", "75:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
