/*
 * Tests that drive the notifications inbox, its detail screen, the push settings screen and the
 * tablet side-bar inbox through the `app` rule, which starts screens, runs pending tasks and
 * exposes the campus server. Each test opens a screen from home or the side bar, clicks rows,
 * buttons and dialogs as a user would, and then checks either the shown texts or the JSON bodies
 * the server received. Server answers and the served config are changed before home starts, so the
 * screens load the changed data. The recursive `withDescription` helper finds floating-action-menu
 * items, which carry content descriptions but no text.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renrilor.south.florida.mobile.campuslife.courses.discussion.DiscussionReplyDialog;
import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationActionFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletActionNotificationScreen;

import java.time.Duration;

import java.util.List;

import campusserver.CampusServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The notifications module lists the alerts the campus server gives for the subscribed actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh rule
     * instance; screens, server bodies and task running are all reached through it.
     */
    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void inboxListsAlerts() {
        HomeScreen home = (HomeScreen) app.startHome();
        home.findViewById(R.id.home_trans_notification_icon_id).performClick();
        // The click only records the started intent; `app.start(open)` below is what builds the
        // inbox screen from it.
        Intent open = app.nextStarted(home);
        assertEquals(NotificationsScreen.class.getName(), open.getComponent().getClassName());

        NotificationsScreen screen = app.start(open);
        List<String> texts = app.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Library hours extended"));
        // "bu" (bulletins) is a private action: its alert is left out without a login
        assertFalse(texts.toString(), texts.contains("Shuttle route change"));

        // The matched view is the title text, which has no listener of its own; the loop climbs
        // parents until it reaches the row that handles the click.
        View row = app.findText(screen.getWindow().getDecorView(), "Library hours extended");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        NotificationDetailScreen detail = app.startNext(screen);
        assertTrue(app.texts(detail.getWindow().getDecorView()).contains("Library hours extended"));
        WebView body = detail.findViewById(R.id.notification_container_id);
        // Robolectric does not render web content, so the body is checked through the data the
        // shadow recorded from the last `loadDataWithBaseURL` call.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data
                .contains("The main library stays open until midnight during finals week."));
    }

    /**
     * A discussion post's alert offers Reply; the reply dialog it opens is shown again, for the
     * same post, when a rotation recreates the screen, and sends the reply.
     */
    @Test
    public void discussionReplyDialogSurvivesRotation() throws Exception {
        app.logIn("sstudent", "secret");
        // Inserting a `dr` entry right after the Bulletins entry adds a Discussions action to the
        // served config, so the one discussion alert served below belongs to a known action.
        app.serveConfigReplacing("<string>Bulletins</string></dict>",
                "<string>Bulletins</string></dict><dict><key>id</key><string>dr</string><key>title</key><string>Discussions</string></dict>");
        // The alert's `courseId` and `threadId` are what the reply must carry: the post is
        // expected at the BIO101-01 discussions path with `threadId` t-100.
        app.server().failUnder("/notifications/alerts", CampusServer.Answer.ok("{\"items\": [{\"action\": \"dr\", "
                + "\"unique\": \"dr-1\", \"title\": \"Light reactions\", \"courseId\": \"BIO101-01\", "
                + "\"threadId\": \"t-100\", \"messageId\": \"m-1\", \"updated\": 1765620000000}]}"));
        HomeScreen home = (HomeScreen) app.startHome();
        home.findViewById(R.id.home_trans_notification_icon_id).performClick();
        NotificationsScreen screen = app.start(app.nextStarted(home));
        View row = app.findText(screen.getWindow().getDecorView(), "Light reactions");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // A controller is built here instead of using `app.start`, because the test needs
        // `recreate()` later to simulate the rotation.
        ActivityController<NotificationDetailScreen> detail = Robolectric.buildActivity(NotificationDetailScreen.class, app.nextStarted(screen)).setup();
        app.runTasks();
        app.findText(detail.get().getWindow().getDecorView(), detail.get().getString(R.string.feed_view_action_discussion_reply)).performClick();
        app.runTasks();

        // Recreation destroys and rebuilds the activity; the dialog is then looked up by its
        // class's simple name as its tag, and it must still show the same post's title.
        detail.recreate();
        app.runTasks();
        View form = detail.get().getFragmentManager().findFragmentByTag(DiscussionReplyDialog.class.getSimpleName()).getView();
        assertEquals("Light reactions", ((TextView) form.findViewById(R.id.post_name)).getText().toString());
        ((EditText) form.findViewById(R.id.textInputLayout)).setText("From splitting water.");
        form.findViewById(R.id.post_button).performClick();
        // Sending the reply does not finish within this call, so tasks keep running until the
        // server has recorded a body at the course's discussions path; only then is the first body
        // read.
        app.runTasksUntil(() -> !app.server().getBodies("/courses/BIO101-01/discussions2").isEmpty());
        JSONObject sent = new JSONObject(app.server().getBodies("/courses/BIO101-01/discussions2").get(0));
        assertEquals("From splitting water.", sent.getString("body"));
        assertEquals("Light reactions", sent.getString("title"));
        assertEquals("t-100", sent.getString("threadId"));
    }

    /** The inbox is closed while a typed search waits out its half-second delay. */
    @Test
    public void inboxClosedWhileSearchWaits() {
        HomeScreen home = (HomeScreen) app.startHome();
        home.findViewById(R.id.home_trans_notification_icon_id).performClick();
        // A controller is used so that the test can destroy the inbox while the search is still
        // waiting.
        ActivityController<NotificationsScreen> inbox = Robolectric.buildActivity(NotificationsScreen.class, app.nextStarted(home)).setup();
        app.runTasks();
        inbox.get().findViewById(R.id.header_search_view_id).performClick();
        ((EditText) inbox.get().findViewById(R.id.input_view)).setText("library");
        // The screen is destroyed before the half-second delay runs out; idling the main looper
        // for a full second then runs the delayed search after destruction. The test has no
        // assertions and passes as long as nothing throws.
        inbox.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pushSettingChangeIsSentOnLeaving() throws Exception {
        Activity home = app.startHome();
        // as the settings screen's "Notifications" row opens it
        Intent settings = new Intent(home, NotificationManagementScreen.class)
                .putExtra("com.dub.app.selector_skip_all_option", true).putExtra("extra_tutorial", false);
        NotificationManagementScreen screen = app.start(settings);
        // The row that takes the click is the parent of the "Bulletins" text.
        View row = (View) app.findText(screen.getWindow().getDecorView(), "Bulletins").getParent();
        row.performClick();
        // The change is only sent when the screen is left, so `onPause` is called directly and the
        // tasks are run to let the request reach the server.
        screen.onPause();
        app.runTasks();

        List<String> bodies = app.server().getBodies("/notifications/registrations/manage");
        assertEquals(1, bodies.size());
        // Switching Bulletins once must produce exactly one request, and that request must list
        // the Bulletins action `bu` under `disablePushActions`.
        assertEquals("bu", new JSONObject(bodies.get(0)).getString("disablePushActions"));
    }

    /**
     * Tablet: the side bar's Notifications row shows the inbox with the first alert opened beside
     * the list; the user selects the alert and deletes it, opens the filter panel, leaves the app
     * and comes back: the screen's resume takes the panel down again.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletInboxSelectsDeletesAndClosesFilters() {
        ActivityGroup home = (ActivityGroup) app.startHome();
        TabletActionNotificationScreen screen = app.openSideBarModule(home, "Notifications");
        TextView header = screen.findViewById(R.id.header_title);
        assertEquals("New Notice", header.getText().toString());
        View list = screen.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof NotificationActionFragment).findFirst().get().getView();
        assertTrue(app.texts(list).contains("Library hours extended"));

        list.findViewById(R.id.floatingActionButton).performClick();
        // Idling for a second lets the menu work that the FAB click queued run, so its items are
        // visible; `withDescription` skips views that are not VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        withDescription(list, screen.getString(R.string.feed_accessibility_fab_edit_label)).performClick();
        View row = app.findText(list, "Library hours extended");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        list.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        assertTrue(app.texts(list).toString(), app.texts(list).contains(screen.getString(R.string.no_notifications_text)));

        withDescription(list, screen.getString(R.string.feed_accessibility_fab_filter_button)).performClick();
        app.runTasks();
        assertEquals(screen.getString(R.string.feed_view_filters_screen), header.getText().toString());
        app.findText(screen.getWindow().getDecorView(), "Campus Notices");
        // These calls go to the side-bar group that hosts the screen, in the order Android uses
        // when the user leaves the app and comes back.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
        app.runTasks();
        assertFalse(app.texts(screen.getWindow().getDecorView()).contains("Campus Notices"));
        // After the resume the filter panel is gone and the header title is cleared to an empty
        // string, not restored to "New Notice".
        assertEquals("", header.getText().toString());
    }

    /** Tablet: a filter switched in the filter panel and then cleared is as it was. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFilterClearUndoesTheSwitch() {
        ActivityGroup home = (ActivityGroup) app.startHome();
        TabletActionNotificationScreen screen = app.openSideBarModule(home, "Notifications");
        View list = screen.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof NotificationActionFragment).findFirst().get().getView();
        list.findViewById(R.id.floatingActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        withDescription(list, screen.getString(R.string.feed_accessibility_fab_filter_button)).performClick();
        app.runTasks();
        View row = (View) app.findText(screen.getWindow().getDecorView(), "Campus Notices").getParent();
        CompoundButton toggle = row.findViewById(R.id.detail_switch);
        // The switch's starting state is recorded so that the check holds whatever the filter was
        // set to at first.
        boolean before = toggle.isChecked();
        toggle.performClick();
        // The panel's `delete_action` clears the pending switch before it is saved, as the test's
        // description says.
        screen.findViewById(R.id.delete_action).performClick();
        app.runTasks();

        withDescription(list, screen.getString(R.string.feed_accessibility_fab_filter_button)).performClick();
        app.runTasks();
        // Reopening the panel rebuilds its rows, so the row is looked up again instead of reusing
        // the old view.
        row = (View) app.findText(screen.getWindow().getDecorView(), "Campus Notices").getParent();
        assertEquals(before, ((CompoundButton) row.findViewById(R.id.detail_switch)).isChecked());
    }

    /** The shown view under the view with the content description (the FAB menu's items have no text). */
    private static View withDescription(View view, String description) {
        // `String.valueOf` turns a missing description into the string "null", so a view without a
        // description never throws here. Only the view's own visibility is checked, so a visible
        // child under a hidden parent can still match.
        if (view.getVisibility() == View.VISIBLE && description.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        // The search is depth-first in child order, and the first match wins; if nothing matches,
        // null is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
