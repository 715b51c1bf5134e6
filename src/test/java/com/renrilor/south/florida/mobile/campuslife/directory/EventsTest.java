package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityGroup;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.c.a.courses.CalendarEntries;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventDetailActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEventsActivity;

import campusserver.CampusServer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Events module loads its iCal calendar and lists the coming events, a recurring one once
 * per occurrence; a tap opens the details, whose add-to-calendar writes the series to the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void eventsListCalendarAndOpenDetails() {
        HomeScreen home = (HomeScreen) app.startHome();
        EventsActivity events = app.start(app.openModule(home, "Events"));

        // The past concert is dropped; the weekly study hall shows once per coming week, the daily
        // run once per coming day.
        ListView list = events.findViewById(R.id.lvEvents);
        // Row titles, and the start times of the daily run in list order.
        List<String> titles = new ArrayList<>();
        List<Long> runs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle))
                    .getText().toString();
            titles.add(title);
            if (title.equals("Lunchtime run")) {
                runs.add(((CalendarEntries.CalendarEntry) list.getAdapter().getItem(i)).getStart());
            }
        }
        assertFalse(titles.toString(), titles.contains("Winter concert"));
        // A first index that differs from the last index means the title is listed at least twice.
        assertTrue(titles.toString(), titles.indexOf("Open study hall") != titles.lastIndexOf("Open study hall"));
        // More than seven runs means more than a week of daily occurrences.
        assertTrue(titles.toString(), runs.size() > 7);
        // 86400000 ms is 24 h. Adjacent runs in the list are one day apart, so the occurrences
        // come in order.
        assertEquals(86400000L, runs.get(1) - runs.get(0));

        int hall = titles.indexOf("Open study hall");
        list.performItemClick(list.getAdapter().getView(hall, null, list), hall, 0);
        Intent detail = app.nextStarted(events);
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        EventDetailActivity screen = app.start(detail);
        assertEquals("Library, room 101",
                ((TextView) screen.findViewById(R.id.event_detail_location)).getText().toString());

        // Add to calendar (permission granted): the series goes in as its rule, its excluded
        // date and its length, the calendar provider's columns for a recurring event.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR);
        View add = screen.findViewById(R.id.ivAddToCalendar);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        app.runTasks();
        // The first insert is the event row itself.
        ContentValues values = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Open study hall", values.getAsString(CalendarContract.Events.TITLE));
        assertEquals("FREQ=WEEKLY", values.getAsString(CalendarContract.Events.RRULE));
        // The excluded occurrence is kept as a UTC instant.
        assertEquals("20241223T140000Z", values.getAsString(CalendarContract.Events.EXDATE));
        // 7200 s is the two-hour length of each occurrence.
        assertEquals("P7200S", values.getAsString(CalendarContract.Events.DURATION));
        // For a recurring event the calendar provider takes DURATION, and DTEND must stay unset.
        assertFalse(values.toString(), values.containsKey(CalendarContract.Events.DTEND));
    }

    /**
     * Device in New York: add to calendar writes the event's own instant, not the time of day the
     * screen shows read as UTC.
     */
    @Test
    public void addToCalendarInTheDeviceZone() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is put back in finally for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            EventsActivity events = app.start(app.openModule((HomeScreen) app.startHome(), "Events"));
            ListView list = events.findViewById(R.id.lvEvents);
            int run = 0;
            // This takes the first "Lunchtime run" row. If there were none, the loop would run off
            // the end of the list.
            while (!"Lunchtime run".equals(((CalendarEntries.CalendarEntry) list.getAdapter().getItem(run)).getSummary())) {
                run++;
            }
            long start = ((CalendarEntries.CalendarEntry) list.getAdapter().getItem(run)).getStart();
            list.performItemClick(list.getAdapter().getView(run, null, list), run, 0);
            EventDetailActivity screen = app.start(app.nextStarted(events));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CALENDAR);
            screen.findViewById(R.id.ivAddToCalendar).performClick();
            app.runTasks();
            ContentValues values = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
            assertEquals("Lunchtime run", values.getAsString(CalendarContract.Events.TITLE));
            // DTSTART must be the entry's epoch millis. Reading the shown New York time of day as
            // UTC would put it 4 or 5 hours off.
            assertEquals(start, (long) values.getAsLong(CalendarContract.Events.DTSTART));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** Back from an event's details, the user's "This Week" filter leaves the list this week's events. */
    @Test
    public void filterAfterReturningFromDetails() {
        EventsActivity events = app.start(app.openModule((HomeScreen) app.startHome(), "Events"));
        ListView list = events.findViewById(R.id.lvEvents);
        // This needs at least two rows in the list.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        app.start(app.nextStarted(events));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // This takes the events screen through the callbacks it gets when the user comes back from
        // the details.
        instrumentation.callActivityOnPause(events);
        instrumentation.callActivityOnStop(events);
        instrumentation.callActivityOnRestart(events);
        instrumentation.callActivityOnStart(events);
        instrumentation.callActivityOnResume(events);
        app.runTasks();

        events.findViewById(R.id.header_filter_view_id).performClick();
        app.runTasks();
        View row = app.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "This Week");
        // The label itself may carry no listener, so the search climbs to the first ancestor that
        // has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        app.runTasks();
        list = events.findViewById(R.id.lvEvents);
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            long start = ((CalendarEntries.CalendarEntry) list.getAdapter().getItem(i)).getStart();
            // 7 × 86400000 ms is one week from now, the upper bound of "This Week".
            assertTrue(i + ": " + start, start < System.currentTimeMillis() + 7 * 86400000L);
        }
    }

    /**
     * Phone: the header's refresh (the options menu's refresh before the app drew its own action bar)
     * loads the calendars again from the server, so an event the campus added since shows; the
     * header's filter then still narrows the list the pager shows.
     */
    @Test
    public void headerRefreshThenFilter() throws Exception {
        EventsActivity events = app.start(app.openModule((HomeScreen) app.startHome(), "Events"));
        String campus = AppTestSupport.servedText("events/campus.ics");
        // From here, requests under /events/ are answered with the campus calendar plus a "Book
        // sale" one hour ahead.
        app.server().failUnder("/events/", CampusServer.Answer.ok(campus.replace("END:VCALENDAR",
                event("Book sale", System.currentTimeMillis() + 3600000L) + "END:VCALENDAR")));
        app.tap(events, events.findViewById(R.id.header_refresh_view_id));
        // Refresh and filter sit side by side in the header. A filter dialog would mean the tap
        // reached the wrong view.
        assertNull("the refresh tap opened the filter", ShadowDialog.getLatestDialog());
        ListView list = events.findViewById(R.id.lvEvents); // the pager lays its pages out again
        assertTrue(summaries(list).toString(), summaries(list).contains("Book sale"));
        int all = list.getAdapter().getCount();
        pickFilter(events, "This Week");
        int week = list.getAdapter().getCount();
        // The filter must narrow the list without emptying it. The campus calendar has events past
        // this week.
        assertTrue(week + " of " + all, week > 0 && week < all);
    }

    /** "Today" lists the event still to come today by the device's clock, not tomorrow's. */
    @Test
    public void todayFilterListsTodaysEvent() {
        ZoneId zone = ZoneId.systemDefault();
        long now = System.currentTimeMillis();
        // This is the start of tomorrow in the device zone. The career fair lies halfway between
        // now and then (now 20:00 gives 22:00), and the blood drive at noon tomorrow.
        long midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        app.server().failUnder("/events/", CampusServer.Answer.ok("BEGIN:VCALENDAR\nVERSION:2.0\n"
                + event("Career fair", now + (midnight - now) / 2) + event("Blood drive", midnight + 12 * 3600000L)
                + "END:VCALENDAR\n"));
        EventsActivity events = app.start(app.openModule((HomeScreen) app.startHome(), "Events"));
        pickFilter(events, "Today");
        assertEquals(List.of("Career fair"), summaries(events.findViewById(R.id.lvEvents)));
    }

    /** "Today" lists an event that began earlier today and is still under way once, not twice. */
    @Test
    public void todayListsEventUnderWayOnce() {
        ZoneId zone = ZoneId.systemDefault();
        long now = System.currentTimeMillis();
        // This is the start of today. The study group began 30 minutes ago, or at midnight if the
        // day is younger than that, so it stays within today.
        long midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
        app.server().failUnder("/events/", CampusServer.Answer.ok("BEGIN:VCALENDAR\nVERSION:2.0\n"
                + event("Study group", Math.max(midnight, now - 1800000L)) + "END:VCALENDAR\n"));
        EventsActivity events = app.start(app.openModule((HomeScreen) app.startHome(), "Events"));
        pickFilter(events, "Today");
        assertEquals(List.of("Study group"), summaries(events.findViewById(R.id.lvEvents)));
    }

    /** The titles of the list's events, in its order. */
    private static List<String> summaries(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((CalendarEntries.CalendarEntry) list.getAdapter().getItem(i)).getSummary());
        }
        return titles;
    }

    /** An iCal event of an hour from the start. */
    private static String event(String title, long start) {
        // UTC with a literal Z, as yyyyMMdd'T'HHmmss'Z'. The end is 3600000 ms (one hour) after
        // the start.
        DateTimeFormatter ics = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
        return "BEGIN:VEVENT\nUID:" + title + "@campus\nDTSTART:" + ics.format(Instant.ofEpochMilli(start))
                + "\nDTEND:" + ics.format(Instant.ofEpochMilli(start + 3600000L)) + "\nSUMMARY:" + title + "\nEND:VEVENT\n";
    }

    /** Taps the header's filter and the filter sheet's row with the label. */
    private void pickFilter(EventsActivity events, String label) {
        app.tap(events, events.findViewById(R.id.header_filter_view_id));
        RecyclerView filters = ShadowDialog.getLatestDialog().findViewById(R.id.filterRecyclerView);
        for (int i = 0; i < filters.getChildCount(); i++) {
            // Only rows already laid out are searched. Every row whose texts contain the label is
            // clicked.
            if (app.texts(filters.getChildAt(i)).contains(label)) filters.getChildAt(i).performClick();
        }
        app.runTasks();
    }

    /** Tablet: the side bar's Events row opens the tablet events screen with the calendar's events. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletOpensFromSideBar() {
        TabletEventsActivity events = app.openSideBarModule((ActivityGroup) app.startHome(), "Events");
        // On the tablet the row may lie below the visible part of the list until it is scrolled
        // to.
        app.scrollToText(events.findViewById(R.id.lvEvents), "Open study hall");
        List<String> texts = app.texts(events.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Open study hall"));
    }
}
