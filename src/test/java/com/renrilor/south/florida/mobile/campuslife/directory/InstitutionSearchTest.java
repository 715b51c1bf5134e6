package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.InstitutionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings' change-institution screen lists the institution list's campuses, its search
 * narrows them by name, and picking one switches the app to that campus's config; the first
 * start's list draws its rows and button in the list's colour.
 */
@RunWith(RobolectricTestRunner.class)
public class InstitutionSearchTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void searchNarrowsCampusesAndPickSwitches() {
        HomeScreen home = (HomeScreen) app.startHome();
        PropertyStore.getInstance().setProperty("com.dub.app.institution_url", app.server().url("/search/institutions.plist"));
        PushNotificationStateStore.pendingRequest = null;
        SettingsScreen settings = SettingsTest.openSettings(app, home);
        View root = settings.getWindow().getDecorView();

        // the first opening fetches the list; the list's "enabledSearch" shows the search field
        // from the next opening on
        openInstitutions(settings, root);
        settings.findViewById(R.id.action_header_navigation_id).performClick();
        app.runTasks();
        openInstitutions(settings, root);
        EditText search = settings.findViewById(R.id.text_input_edit_text);
        assertEquals(View.VISIBLE, search.getVisibility());
        // the rows' radio buttons are drawn in the campus theme colour
        assertEquals(0xff005a3c, android.support.v4.widget.CompoundButtonCompat.getButtonTintList(
                (android.widget.CompoundButton) settings.findViewById(R.id.radioButton)).getDefaultColor());

        search.setText("college");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.runTasks();
        List<String> texts = app.texts(settings.findViewById(R.id.fragment_container));
        assertTrue(texts.toString(), texts.contains("Lakeside Community College"));
        assertFalse(texts.toString(), texts.contains("North Bay State University"));
        assertFalse(texts.toString(), texts.contains("Stand-in Campus"));

        SettingsTest.clickRow(app.findText(root, "Lakeside Community College"));
        app.runTasks();
        assertEquals("Lakeside Community College", PropertyStore.getInstance().getProperty("com.dub.app.config_name"));
        // back closes the list, back again leaves settings for the picked campus
        settings.onBackPressed();
        settings.onBackPressed();
        app.runTasks();
        assertEquals(app.server().url("/search/lakeside%20config.plist"),
                PropertyStore.getInstance().getProperty("com.dub.app.config_url"));
        assertTrue(settings.isFinishing());
        assertEquals(3, shadowOf(settings).getResultCode());

        // the home restarts the app, which loads the picked campus's config (the splash screen
        // reads it while the institution list URL is the built-in one, as on a device): its home
        // lists that campus's modules, none of the first campus's
        PropertyStore.getInstance().setProperty("com.dub.app.institution_url", home.getString(R.string.URL_PROD));
        shadowOf(home).receiveResult(settings.getIntent(), 3, null);
        HomeScreen lakesideHome = app.startNext(app.startNext(home));
        assertEquals(List.of("Lakeside News", "Lakeside Guide"), app.homeIcons(lakesideHome));
    }

    @Test
    public void firstStartListShowsTheListColour() {
        // no campus chosen yet: the config URL answers the institution list
        app.pointAt("/search/institutions.plist");
        InstitutionsScreen list = app.startNext(app.startSplash());
        View root = list.getWindow().getDecorView();
        app.runTasksUntil(() -> app.texts(root).contains("North Bay State University"));

        // the rows' radio buttons and the Next button take the list's client colour (no campus
        // theme yet)
        assertEquals(0xff6a1b9a, android.support.v4.widget.CompoundButtonCompat.getButtonTintList(
                (CompoundButton) list.findViewById(R.id.radioButton)).getDefaultColor());
        Button next = list.findViewById(R.id.btnConfigure);
        assertEquals(list.getString(R.string.multi_campus_next_button_text), next.getText().toString());
        assertEquals(0xff6a1b9a, android.support.v4.view.ViewCompat.getBackgroundTintList(next).getDefaultColor());
    }

    private void openInstitutions(SettingsScreen settings, View root) {
        SettingsTest.clickRow(app.findText(root, "Institutions"));
        app.runTasksUntil(() -> app.texts(root).contains("North Bay State University"));
        assertTrue(app.texts(root).toString(), app.texts(root).containsAll(
                List.of("Stand-in Campus", "Lakeside Community College", "North Bay State University")));
    }
}
