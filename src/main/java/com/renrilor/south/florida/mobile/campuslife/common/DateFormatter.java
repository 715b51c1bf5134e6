/*
 * Turns calendar event start and end properties into display text, using the device's default time
 * zone and the locale's short date and time patterns. format picks one of three layouts. A start
 * with no time gets a fixed label. When spansMultipleDays reports a long span, it shows one date
 * with a time range. Otherwise it writes separate start and end lines. Labels come from string
 * resources through the stored Context.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.content.Context;

import biweekly.component.VEvent;
import biweekly.property.DateEnd;
import biweekly.property.DateOrDateTimeProperty;
import biweekly.property.DateStart;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;

public class DateFormatter {

    private Context context;

    public DateFormatter(Context context) {
        this.context = context;
    }

    /**
     * Returns TRUE in the event a span is greater than a single day.
     *
     * @param start
     * @param end
     * @return
     */
    private boolean spansMultipleDays(DateStart start, DateEnd end) {
        Instant startDate = new Instant(start.getValue());
        Instant endDate = new Instant(end.getValue());
        Period period = new Period(startDate, endDate);

        // Compares only the period's days field with 1, so a span of exactly one day and some
        // hours has a days field of 1 and returns false.
        if ( period.getDays() > 1 ) {
            return true;
        } else {
            return false;
        }
    }

    public String format(VEvent event) {
        String beginDate = context.getString(R.string.date_string);
        String beginTime = context.getString(R.string.time_string);

        // A start value without a time part is treated as an all-day event. This check comes
        // first, so the end is never read for such events.
        if ( event.getDateStart().getValue().hasTime() == false ) {
            return "All Day";
        } else if ( spansMultipleDays(event.getDateStart(), event.getDateEnd()) ) {
            String date = beginDate + ": " + formatDate(event.getDateStart()) + "\n" + beginTime + ": " + formatTime(event.getDateStart()) + " - " + formatTime(event.getDateEnd());
            return date;
        } else {
            String dateStart = context.getString(R.string.start_string) + ": " + formatDate(event.getDateStart()) + " at " + formatTime(event.getDateStart());
            String dateEnd = context.getString(R.string.end_string) + ": " + formatDate(event.getDateEnd()) + " at " + formatTime(event.getDateEnd());
            return dateStart + "\n" + dateEnd;
        }
    }

    /**
     * Returns a formatted date based on the client's locale
     *
     * @param date
     * @return
     */
    public String formatDate(DateOrDateTimeProperty date) {
        Instant ins = new Instant(date.getValue());

        DateTime dt = ins.toDateTime(DateTimeZone.getDefault());

        LocalDate localDate = dt.toLocalDate();

        // Takes the locale's short date pattern from the JDK formatter and applies it through
        // Joda's LocalDate, so the output follows the device locale.
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);

        return localDate.toString(dateFormat.toPattern());
    }

    /**
     * Returns a formatted time based on the client's locale
     * @param time
     * @return
     */
    public String formatTime(DateOrDateTimeProperty time) {
        Instant ins = new Instant(time.getValue());
        DateTime dt = ins.toDateTime(DateTimeZone.getDefault());

        LocalTime localTime = dt.toLocalTime();

        SimpleDateFormat timeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

        return localTime.toString(timeFormat.toPattern());
    }
}
