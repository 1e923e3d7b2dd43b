/*
 * Formats a position or duration for display. Locale.US keeps the digits ASCII in every locale.
 */
package com.teldeto.Irinarimescelmaibundj;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour. Seconds are truncated and negative values
     * give "0:00". Examples: 65000 gives "1:05", 3725000 gives "1:02:05".
     */
    public static String format(int ms) {
        int seconds = ms > 0 ? ms / 1000 : 0;
        int hours = seconds / 3600;
        // 3725000 ms gives 3725 s, then 1 h, 62 % 60 = 2 min and 5 s. Hours never roll over into
        // days.
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
