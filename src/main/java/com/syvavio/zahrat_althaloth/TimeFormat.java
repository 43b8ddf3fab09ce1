package com.syvavio.zahrat_althaloth;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // Negatives show as 0:00. For example, 59999 gives "0:59" and 3725000 gives "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                         : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
