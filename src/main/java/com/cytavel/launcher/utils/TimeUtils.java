/*
 * Tells whether a millisecond timestamp falls on the current calendar day in the default time
 * zone.
 */
package com.cytavel.launcher.utils;

import java.util.Calendar;

public class TimeUtils {
    public static boolean isToday(long when) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(System.currentTimeMillis());

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(when);
        // Year must match too: day 40 of 2023 differs from day 40 of 2024.
        return start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)
                && start.get(Calendar.YEAR) == end.get(Calendar.YEAR);
    }
}
