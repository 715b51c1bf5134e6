/*
 * Drives the settings screen as a user does. It reaches the screen from the home overflow menu on
 * a phone or the side bar on a tablet. It checks the screen's rows, the activities or fragments
 * its rows open, and the result the screen ends with after logout. openSettings and clickRow are
 * shared helpers. openSettings reaches the screen through the popup menu, and clickRow climbs from
 * a label to the view that takes the tap. Each test starts home first, because settings is only
 * reached from there.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ColorChooser;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FingerPrintActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, opened from the home menu (the side bar on a tablet), lists its rows for a
 * logged-in user, opens the fingerprint and notification settings and, on three taps of its title,
 * the colour chooser, and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void settingsListsRowsAndLogsOut() {
        HomeScreen home = (HomeScreen) app.startHome();
        // The fingerprint row and the logout row below need a logged-in user.
        app.logIn("jlee42", "s3cret!");

        SettingsScreen settings = openSettings(app, home);
        View root = settings.getWindow().getDecorView();
        List<String> top = app.texts(root);
        assertTrue(top.toString(), top.containsAll(List.of("Fingerprint Login", "Module Management", "Notifications", "Institutions")));
        clickRow(app.findText(root, "Fingerprint Login"));
        assertEquals(FingerPrintActivity.class.getName(), app.nextStarted(settings).getComponent().getClassName());
        clickRow(app.findText(root, "Notifications"));
        // Unlike fingerprint, the notification screen is started here so its source list can be
        // read.
        NotificationManagementScreen notifications = app.startNext(settings);
        List<String> sources = app.texts(notifications.getWindow().getDecorView());
        assertTrue(sources.toString(), sources.containsAll(List.of("Campus Notices", "Bulletins")));
        View title = settings.findViewById(R.id.header_title_id);
        // Three taps on the header title open the colour chooser.
        for (int tap = 0; tap < 3; tap++) {
            title.performClick();
        }
        assertEquals(ColorChooser.class.getName(), app.nextStarted(settings).getComponent().getClassName());
        RecyclerView rows = settings.findViewById(R.id.recyclerView);
        // The last rows are off the screen at first. Scrolling to the adapter's last position and
        // running tasks lets the list bind them before their texts are read.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        app.runTasks();
        List<String> bottom = app.texts(root);
        assertTrue(bottom.toString(), bottom.containsAll(List.of("Rate App", "Reset", "Logout")));

        assertTrue(CommonUtil.isLoggedIn());
        clickRow(app.findText(root, "Logout"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to log out?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        assertFalse(CommonUtil.isLoggedIn());
        assertTrue(settings.isFinishing());
        // Logging out finishes settings with result code 6 for the screen that started it.
        assertEquals(6, shadowOf(settings).getResultCode());
    }

    @Test
    public void institutionListCoversTheSettingsRows() {
        HomeScreen home = (HomeScreen) app.startHome();
        // The institution list is read from this URL, so it must point at the test server before
        // settings opens.
        PropertyStore.getInstance().setProperty("com.dub.app.institution_url", app.server().url("/search/institutions.plist"));
        SettingsScreen settings = openSettings(app, home);
        clickRow(app.findText(settings.getWindow().getDecorView(), "Institutions"));
        app.runTasks();
        View campuses = settings.findViewById(R.id.fragment_container);
        app.findText(campuses, "North Bay State University");
        // the campus list covers the whole settings list: no row shows or takes a tap beneath it
        assertEquals(settings.findViewById(R.id.recyclerView).getHeight(), campuses.getHeight());
        // back closes the list and its Apply button, and the rows show again
        settings.onBackPressed();
        app.runTasks();
        assertFalse(campuses.isShown());
        assertFalse(settings.findViewById(R.id.bottomButtons).isShown());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSettingsListsNotifications() {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        app.openSideBarModule(home, "Settings");
        // On a tablet the side bar row starts SettingsScreen as its own activity, which the test
        // then starts.
        SettingsScreen settings = app.startNext(home);
        List<String> rows = app.texts(settings.findViewById(R.id.recyclerView));
        assertTrue(rows.toString(), rows.containsAll(List.of("Module Management", "Notifications", "Rate App")));

        // the notification settings open beside the list, with the config's sources
        clickRow(app.findText(settings.findViewById(R.id.recyclerView), "Notifications"));
        app.runTasks();
        List<String> sources = app.texts(settings.findViewById(R.id.fragment_container));
        assertTrue(sources.toString(), sources.containsAll(List.of("Campus Notices", "Bulletins")));
    }

    /** Taps the home menu's "Settings" row, as a user does, and starts the screen it opens. */
    static SettingsScreen openSettings(AppTestSupport app, HomeScreen home) {
        home.findViewById(R.id.header_overflow_view_id).performClick();
        // The overflow click shows the menu as a PopupWindow, which Robolectric records as the
        // latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(android.R.id.list);
        // Row 0 is taken to be "Settings". getView builds a fresh row outside the list, so its
        // click works only if the adapter puts the listener on the row view itself.
        list.getAdapter().getView(0, null, list).performClick();
        return app.start(app.nextStarted(home));
    }

    /** Clicks the list row that holds the label. */
    static void clickRow(View label) {
        View row = label;
        // Labels sit inside rows, so the climb goes up until a view has a click listener. If none
        // has one, the climb reaches a parent that is not a View and the cast throws.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }
}
