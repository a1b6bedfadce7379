/*
 * Formats a duration in milliseconds as m:ss, or as h:mm:ss once it reaches an hour.
 */
package com.mivorio.dev781143.app1017844;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * 205000 gives "3:25", and 3723000 gives "1:02:03".
     */
    public static String formatMillis(int millis) {
        // Negative input counts as zero, and leftover milliseconds are dropped, so 999 gives
        // "0:00".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
