package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.c.a.util.CommonUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Inserts calendar events into the device calendar content provider.
 *
 * A single event is created with a full set of fields (title, description,
 * location, start/end, all-day, reminder alarm, recurrence rule, duration)
 * and inserted into the primary calendar.
 */
public class CalendarEventWriter {

    /** Numeric parameter, passed through but not used by the insert. */
    private long reservedValue;

    /** Event title. */
    private String title = "";
    /** Event location text. */
    private String location = "";
    /** Event description text. */
    private String description = "";
    /** Event start time in milliseconds since the epoch. */
    private long startTime;
    /** Event end time in milliseconds since the epoch. */
    private long endTime;
    /** Integer flag, passed through but not used by the insert. */
    private int reservedFlag;
    /** Integer count, passed through but not used by the insert. */
    private int reservedCount;

    /** RFC 5545 recurrence rule, or empty for a one-time event. */
    private String recurrenceRule = "";
    /** RFC 2445 duration, used instead of the end time when set. */
    private String duration = "";
    /** RFC 5545 dates excluded from the recurrence, comma separated, or empty for none. */
    private String exclusionDates = "";

    /** 1 when the event should be treated as an all-day event. */
    private int allDay;

    /**
     * Inserts a calendar event into the device calendar using the supplied
     * context and event parameters.
     *
     * @param activity      context used to access the content resolver.
     * @param title         event title.
     * @param description   event description text.
     * @param location      event location text.
     * @param startTime     event start time in milliseconds since the epoch.
     * @param endTime       event end time in milliseconds since the epoch.
     * @param allDay        1 to mark the event as all-day.
     * @param reminder      1 to enable a device reminder alarm.
     * @param reservedCount unused integer.
     * @param reservedFlag  unused flag.
     * @param recurrenceRule RFC 5545 recurrence rule, may be null/empty.
     * @param duration      RFC 2445 duration, may be null/empty.
     * @param reservedValue unused numeric value.
     * @return the content URI of the inserted event, or null if the insert failed.
     */
    private Uri insertEvent(final Activity activity,
                   final String title,
                   final String description,
                   final String location,
                   final long startTime,
                   final long endTime,
                   final int allDay,
                   final int reminder,
                   final int reservedCount,
                   final int reservedFlag,
                   final String recurrenceRule,
                   final String duration,
                   final long reservedValue) {

        try {
            ContentResolver contentResolver = activity.getContentResolver();
            ContentValues values = new ContentValues();

            Calendar calEvent = Calendar.getInstance();
            calEvent.setTimeInMillis(startTime);

            long startTimeMillis = startTime;
            long endTimeMillis = endTime;
            String durationString = duration;
            boolean allDayEvent = false;

            // An event is treated as all-day when it is flagged as such or when
            // its start time falls exactly on midnight; collapse it to a full
            // day and drop any duration.
            if (allDay == 1 || (calEvent.get(Calendar.HOUR_OF_DAY) == 0 && calEvent.get(Calendar.MINUTE) == 0)) {
                calEvent.set(Calendar.HOUR_OF_DAY, 0);
                calEvent.set(Calendar.MINUTE, 0);
                Calendar utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcDay.clear();
                utcDay.set(calEvent.get(Calendar.YEAR), calEvent.get(Calendar.MONTH), calEvent.get(Calendar.DAY_OF_MONTH));
                startTimeMillis = utcDay.getTimeInMillis();
                // 86,400,000 ms, a fixed 24 hours, which in UTC always reaches the next
                // midnight. The product fits in int.
                endTimeMillis = startTimeMillis + (1000 * 60 * 60 * 24);
                durationString = null;
                allDayEvent = true;
            }

            // Default to a one-hour event when no end time was provided.
            if (endTimeMillis <= 0) {
                endTimeMillis = startTimeMillis + (1000 * 60 * 60);
            }

            values.put(CalendarContract.Events.DTSTART, startTimeMillis);
            values.put(CalendarContract.Events.DTEND, endTimeMillis);

            if (!CommonUtils.isBlank(durationString)) {
                values.put(CalendarContract.Events.DURATION, durationString);
                // The calendar provider takes either DTEND or DURATION. A non-blank duration
                // replaces the end time.
                values.remove(CalendarContract.Events.DTEND);
            }

            if (!CommonUtils.isBlank(location)) {
                values.put(CalendarContract.Events.EVENT_LOCATION, location);
            }

            if (!CommonUtils.isBlank(recurrenceRule)) {
                values.put(CalendarContract.Events.RRULE, recurrenceRule);
            }

            if (!CommonUtils.isBlank(exclusionDates)) {
                values.put(CalendarContract.Events.EXDATE, exclusionDates);
            }

            if (reminder == 1) {
                values.put(CalendarContract.Events.HAS_ALARM, 1);
            }

            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            // Queried on every insert. If no primary calendar exists, the id falls back to 1,
            // whether or not a calendar with that id exists.
            values.put(CalendarContract.Events.CALENDAR_ID, queryPrimaryCalendarId(activity));
            // All-day events use UTC; other events use the device's default time zone, the same one
            // Calendar.getInstance() used above for the midnight test.
            values.put(CalendarContract.Events.ALL_DAY, allDayEvent ? 1 : 0);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, allDayEvent ? "UTC" : Calendar.getInstance().getTimeZone().getID());

            return contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Looks up the device's primary calendar id, defaulting to 1 when no
     * primary calendar can be found.
     *
     * @param activity context used to access the content resolver.
     * @return the primary calendar id, or 1 as a fallback.
     */
    private static int queryPrimaryCalendarId(Activity activity) {
        String[] calProjection = new String[] {
                CalendarContract.Calendars._ID
        };
        Cursor curCalendars = activity.getContentResolver()
                .query(Uri.parse("content://com.android.calendar/calendars"), calProjection,
                        CalendarContract.Calendars.IS_PRIMARY + "=?", new String[]{"1"}, null);
        int mostRecentCalendarId = 1;
        if (null != curCalendars) {
            if (curCalendars.moveToFirst()) {
                mostRecentCalendarId = curCalendars.getInt(0);
            }
            // The cursor is closed only on the normal path, so an exception from getInt leaves it
            // open.
            curCalendars.close();
        }
        return mostRecentCalendarId;
    }

    /**
     * Inserts the configured event into the device calendar.
     *
     * @param activity context used to access the content resolver.
     * @return the content URI of the inserted event, or null if the insert failed.
     */
    public Uri insert(Activity activity) {
        // The reminder is always passed as 1, so every event inserted through this method gets
        // HAS_ALARM set.
        return insertEvent(activity, title, description, location, startTime, endTime, allDay, 1, reservedCount, reservedFlag, recurrenceRule, duration, reservedValue);
    }

    /** @param reservedFlag unused flag. */
    public void setReservedFlag(int reservedFlag) { this.reservedFlag = reservedFlag; }

    /** @param startTime event start time in milliseconds since the epoch. */
    public void setStartTime(long startTime) { this.startTime = startTime; }

    /** @param title event title. */
    public void setTitle(String title) { this.title = title; }

    /** @param reservedCount unused count. */
    public void setReservedCount(int reservedCount) { this.reservedCount = reservedCount; }

    /** @param endTime event end time in milliseconds since the epoch. */
    public void setEndTime(long endTime) { this.endTime = endTime; }

    /** @param location event location text. */
    public void setLocation(String location) { this.location = location; }

    /** @param allDay 1 to mark the event as all-day. */
    public void setAllDay(int allDay) { this.allDay = allDay; }

    /** @param description event description text. */
    public void setDescription(String description) { this.description = description; }

    /** @param recurrenceRule RFC 5545 recurrence rule. */
    public void setRecurrenceRule(String recurrenceRule) { this.recurrenceRule = recurrenceRule; }

    /** @param duration RFC 2445 duration. */
    public void setDuration(String duration) { this.duration = duration; }

    /** @param exclusionDates RFC 5545 dates excluded from the recurrence, comma separated. */
    public void setExclusionDates(String exclusionDates) { this.exclusionDates = exclusionDates; }
}
