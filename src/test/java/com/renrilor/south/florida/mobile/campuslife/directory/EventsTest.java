package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventDetailActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the Events module loads its iCal calendar and lists the coming events; a tap opens the details. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void eventsListCalendarAndOpenDetails() {
        HomeScreen home = (HomeScreen) app.startHome();
        EventsActivity events = app.start(app.openModule(home, "Events"));

        // The past concert is dropped; the weekly study hall shows, once per coming week.
        ListView list = events.findViewById(R.id.lvEvents);
        assertTrue("no event rows", list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals("Open study hall", ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.tvTitle)).getText().toString());
        }

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = app.nextStarted(events);
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        EventDetailActivity screen = app.start(detail);
        assertEquals("Library, room 101",
                ((TextView) screen.findViewById(R.id.event_detail_location)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivAddToCalendar).getVisibility());
    }
}
