package com.renrilor.south.florida.mobile.campuslife.common.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Day bounds in the device's zone, and formatting of "local millis": a wall-clock time stored as
 * if it were UTC (see toLocalMillis), which is why the formatters work in UTC.
 */
public class DayBounds {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DayBounds() {
    }

    /**
     * Midnight today in the device's zone.
     */
    public static long startOfDay() {
        return startOfDayFromNow(0);
    }

    /**
     * Midnight in the device's zone of the day that is dayOffset days from today (negative for
     * past days).
     */
    public static long startOfDayFromNow(int dayOffset) {
        // Uses the device's default zone and locale at the current time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The offset is added after zeroing the time, and by calendar day rather than 24 hours, so
        // the result stays at midnight across DST changes and year ends.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        return cal.getTimeInMillis();
    }

    /**
     * Midnight in the device's zone of the first day (the locale's first day of the week) of the
     * week that is weekOffset weeks from this one.
     */
    public static long startOfWeekFromNow(int weekOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startOfDayFromNow(0));
        // Moves back within the current week to the locale's first day; e.g. with Sunday first,
        // Wednesday the 10th becomes Sunday the 7th.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.add(Calendar.WEEK_OF_YEAR, weekOffset);
        return cal.getTimeInMillis();
    }

    /**
     * Midnight in the device's zone of the first day of the month that is monthOffset months from
     * this one.
     */
    public static long startOfMonthFromNow(int monthOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startOfDayFromNow(0));
        // Set to day 1 before adding months, so a 31st never clamps into the wrong month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, monthOffset);
        return cal.getTimeInMillis();
    }

    // Date buckets of the course lists' filters, in the device's zone.

    public static boolean isToday(long time) {
        // Buckets are half-open: the start is inclusive and the end exclusive, so a time exactly
        // at midnight belongs to the new day.
        return time >= startOfDayFromNow(0) && time < startOfDayFromNow(1);
    }

    public static boolean isTomorrow(long time) {
        return time >= startOfDayFromNow(1) && time < startOfDayFromNow(2);
    }

    public static boolean isThisWeek(long time) {
        return time >= startOfWeekFromNow(0) && time < startOfWeekFromNow(1);
    }

    public static boolean isNextWeek(long time) {
        return time >= startOfWeekFromNow(1) && time < startOfWeekFromNow(2);
    }

    public static boolean isLaterThanNextWeek(long time) {
        // Open-ended: any time from the start of the week after next onward.
        return time >= startOfWeekFromNow(2);
    }

    public static boolean isThisMonth(long time) {
        return time >= startOfMonthFromNow(0) && time < startOfMonthFromNow(1);
    }

    public static boolean isNextMonth(long time) {
        return time >= startOfMonthFromNow(1) && time < startOfMonthFromNow(2);
    }

    public static boolean isAfterNextMonth(long time) {
        return time >= startOfMonthFromNow(2);
    }

    /**
     * Shifts a UTC instant by the device zone's offset at that instant, giving the local wall-clock
     * time expressed as UTC millis.
     */
    public static long toLocalMillis(long utcMillis) {
        // Uses the offset in effect at that instant, so DST counts; e.g. 14:30 UTC at an offset of
        // -5 h (-18,000,000 ms) gives 09:30 stored as UTC millis.
        return utcMillis + TimeZone.getDefault().getOffset(utcMillis);
    }

    /**
     * The locale's short time, e.g. "9:30 AM".
     */
    public static String formatTime(long localMillis) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The value is already shifted to wall-clock time, so it is formatted in UTC; the device
        // zone would apply the offset a second time.
        format.setTimeZone(UTC);
        return format.format(new Date(localMillis));
    }

    /**
     * The locale's short date, e.g. "1/31/24".
     */
    public static String formatDate(long localMillis) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        // UTC for the same reason as in formatTime.
        format.setTimeZone(UTC);
        return format.format(new Date(localMillis));
    }
}
