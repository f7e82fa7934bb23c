/*
 * Static helpers for the current time, date formatting and day arithmetic in the JVM's default
 * time zone.
 */
package com.mc.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static long nowInMillis() {
        return System.currentTimeMillis();
    }

    public static int nowInSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static Date getDate() {
        return new Date();
    }

    public static String format(Date date, String pattern) {
        // A new formatter is built for each call because SimpleDateFormat holds mutable state and
        // isn't thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date dateIncByDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to the day field rolls months and years over, so Jan 31 plus 1 day gives Feb 1;
        // negative days go back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
