/*
 * Splits milliseconds into whole hours, minutes and seconds, and drops any part below a second.
 */
package com.mivorio.dev58853.app253616;

/**
 * Formats a player position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // For example, 3725000 ms is 3725 s: 1 hour, (62 % 60) = 2 minutes and 5 seconds, giving
        // "1:02:05".
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
