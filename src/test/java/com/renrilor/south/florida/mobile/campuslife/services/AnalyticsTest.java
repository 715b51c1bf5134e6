/*
 * Checks that a screen opened before sign-in still reaches the analytics upload made for the
 * signed-in user. The test taps the home screen's notification icon, logs in, and then starts the
 * tracking service once itself. The single request posted to the page view path is taken from its
 * DTO collection. Its Data field is a JSON string, parsed a second time. It must carry the user id
 * and a Notifications page view among any others.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the user opens is queued, and the daily TrackService sends it to the config's reportTracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void dailyFlushSendsQueuedPageViews() throws Exception {
        app.startHome().findViewById(R.id.home_trans_notification_icon_id).performClick();
        app.logIn("jdoe", "secret");
        // startCommand runs the service's command handling directly, in place of its daily
        // trigger.
        Robolectric.buildService(TrackService.class).create().startCommand(0, 1);
        app.runTasks();

        List<String> bodies = app.server().getBodies("/analytics/pageviews");
        assertEquals(1, bodies.size());
        JSONObject request = new JSONObject(bodies.get(0)).getJSONArray("DTOCollection").getJSONObject(0);
        assertEquals("TrackingData", request.getString("Type"));
        JSONObject data = new JSONObject(request.getString("Data"));
        assertEquals("jdoe", data.getString("UserId"));
        JSONArray views = data.getJSONArray("PageViews");
        boolean opened = false;
        // Any matching entry passes; the order and count of the other page views are not checked.
        for (int i = 0; i < views.length(); i++) {
            opened |= Analytics.NOTIFICATIONS.equals(views.getJSONObject(i).getString("Name"));
        }
        assertTrue(views.toString(), opened);
    }
}
