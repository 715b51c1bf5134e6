package com.ralrazo.ical;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.c.a.courses.CalendarEntries;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcsParserTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    @Test
    public void weeklyRuleIsExpandedWithoutTheExcludedDate() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is set to UTC for this test and restored in the finally block, so later
        // tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Dividing by DAY floors to whole UTC days. At 1.5 days after the epoch this gives (1
            // + 1) * DAY + 10 h. Dates are taken from now so the test does not age.
            long start = (System.currentTimeMillis() / DAY + 1) * DAY + 10 * 3600000L; // tomorrow 10:00Z
            String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lab\r\n"
                    + "DTSTART:" + ical(start) + "\r\nDTEND:" + ical(start + 3600000L) + "\r\n"
                    + "RRULE:FREQ=WEEKLY;UNTIL=" + ical(start + 21 * DAY) + "\r\n"
                    + "EXDATE:" + ical(start + 14 * DAY) + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

            CalendarEntries.CalendarEntry[] entries = CalendarEntries.wrap(
                    new IcsParser().parse(new ByteArrayInputStream(ics.getBytes()))).getEntries();

            Set<Long> starts = new TreeSet<>();
            for (CalendarEntries.CalendarEntry entry : entries) {
                assertEquals("Lab", entry.getSummary());
                // Every occurrence keeps the one-hour length of the first.
                assertEquals(entry.getStart() + 3600000L, entry.getEnd());
                starts.add(entry.getStart());
            }
            assertEquals(new TreeSet<>(Arrays.asList(start, start + 7 * DAY, start + 21 * DAY)), starts);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** Device in New York: a weekly event at 02:00Z (the evening before there) stays on its UTC weekday. */
    @Test
    public void weeklyRuleKeepsItsDayInTheDeviceZone() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // This is three days ahead at 02:00Z, which is 21:00 or 22:00 the evening before in
            // New York. The occurrences must stay exactly 7 UTC days apart.
            long start = (System.currentTimeMillis() / DAY + 3) * DAY + 2 * 3600000L;
            assertEquals(new TreeSet<>(Arrays.asList(start, start + 7 * DAY, start + 14 * DAY)),
                    starts(start, "RRULE:FREQ=WEEKLY;COUNT=3"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** A daily rule's EXDATE drops that day alone, not the day before it. */
    @Test
    public void dailyRuleDropsOnlyTheExcludedDay() {
        // This runs in the JVM's own zone. UNTIL at +4 days is inclusive (five days), and EXDATE
        // drops +2 alone, leaving four starts.
        long start = (System.currentTimeMillis() / DAY + 1) * DAY + 18 * 3600000L;
        assertEquals(new TreeSet<>(Arrays.asList(start, start + DAY, start + 3 * DAY, start + 4 * DAY)),
                starts(start, "RRULE:FREQ=DAILY;UNTIL=" + ical(start + 4 * DAY) + "\r\nEXDATE:" + ical(start + 2 * DAY)));
    }

    /** A monthly rule on the second Saturday lands on each month's second Saturday, not a week late. */
    @Test
    public void monthlyRuleOnTheSecondSaturday() {
        // Starts from the first day of next month, so all three expected dates lie in the future.
        LocalDate month = LocalDate.now(ZoneOffset.UTC).plusMonths(1).withDayOfMonth(1);
        TreeSet<Long> expected = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            expected.add(month.plusMonths(i).with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.SATURDAY))
                    .atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
        }
        // The earliest expected date is the DTSTART, so the rule starts on a second Saturday
        // itself.
        assertEquals(expected, starts(expected.first(), "RRULE:FREQ=MONTHLY;COUNT=3;BYDAY=2SA"));
    }

    /** The starts of the occurrences of a half-hour event from the start, with the rule lines. */
    private static Set<Long> starts(long start, String rule) {
        // Every line ends with CRLF, and each event lasts half an hour.
        String ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Swim\r\nDTSTART:" + ical(start) + "\r\nDTEND:"
                + ical(start + 1800000L) + "\r\n" + rule + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        Set<Long> starts = new TreeSet<>();
        for (CalendarEntries.CalendarEntry entry : CalendarEntries.wrap(
                new IcsParser().parse(new ByteArrayInputStream(ics.getBytes()))).getEntries()) {
            starts.add(entry.getStart());
        }
        return starts;
    }

    private static String ical(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // Formatting in UTC with a literal Z keeps the text in UTC whatever the default zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
