/*
 * Formats milliseconds as minutes and seconds with no hour field: 61500 gives "1:01", 3725000
 * gives "62:05", and -1 truncates to "0:00".
 */
package com.mivorio.dev845013.app1028284;

import java.util.Locale;

public final class TimeFormat {

    /** A position or duration in ms as m:ss, such as "0:00". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
