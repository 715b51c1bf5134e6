package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the notifications module lists the alerts the campus server gives for the subscribed actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void inboxListsAlerts() {
        HomeScreen home = (HomeScreen) app.startHome();
        home.findViewById(R.id.home_trans_notification_icon_id).performClick();
        Intent open = app.nextStarted(home);
        assertEquals(NotificationsScreen.class.getName(), open.getComponent().getClassName());

        NotificationsScreen screen = app.start(open);
        List<String> texts = app.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Library hours extended"));
        // "bu" (bulletins) is a private action: its alert is left out without a login
        assertFalse(texts.toString(), texts.contains("Shuttle route change"));

        View row = app.findText(screen.getWindow().getDecorView(), "Library hours extended");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        NotificationDetailScreen detail = app.startNext(screen);
        assertTrue(app.texts(detail.getWindow().getDecorView()).contains("Library hours extended"));
        WebView body = detail.findViewById(R.id.notification_container_id);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data
                .contains("The main library stays open until midnight during finals week."));
    }

    @Test
    public void pushSettingChangeIsSentOnLeaving() throws Exception {
        Activity home = app.startHome();
        // as the settings screen's "Notifications" row opens it
        Intent settings = new Intent(home, NotificationManagementScreen.class)
                .putExtra("com.dub.app.selector_skip_all_option", true).putExtra("extra_tutorial", false);
        NotificationManagementScreen screen = app.start(settings);
        View row = (View) app.findText(screen.getWindow().getDecorView(), "Bulletins").getParent();
        row.performClick();
        screen.onPause();
        app.runTasks();

        List<String> bodies = app.server().getBodies("/notifications/registrations/manage");
        assertEquals(1, bodies.size());
        assertEquals("bu", new JSONObject(bodies.get(0)).getString("disablePushActions"));
    }
}
