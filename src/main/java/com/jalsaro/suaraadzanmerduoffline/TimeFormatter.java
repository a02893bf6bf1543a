/*
 * Turns a millisecond count into the short clock text shown for playback times, clamping negatives
 * to zero and using Locale.US digits.
 */
package com.jalsaro.suaraadzanmerduoffline;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        // Example: 3,725,000 ms is 3725 s, which gives 1:02:05.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
