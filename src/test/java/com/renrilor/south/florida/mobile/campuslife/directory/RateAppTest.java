/*
 * Checks three prompts shown at home start, each against stored or faked state. The stored values
 * drive the like-the-app question, whose yes leads to a rate dialog and a store intent. A faked
 * installed version and a newer store version drive the upgrade dialog. Skipped onboarding leads
 * to the release note, which home opens while finishing itself. Store intents are read from the
 * next started activity.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import appstore.AppStore;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ReleaseNoteActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The review prompt chain, the update prompt and the once-per-version release note. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void reviewPromptChainOpensStore() {
        // two launches of this version counted before: this one is the third
        PropertyStore store = PropertyStore.getInstance();
        // The stored version is the installed version name, so the stored launch count applies to
        // this version.
        store.setProperty("app_version", CommonUtil.getAppVersionName(RuntimeEnvironment.getApplication()));
        store.setProperty("show_rate", "true");
        store.setProperty("launch_count", "2");
        store.setProperty("launch_dur", "3");
        Activity home = app.startHome();

        // home asks whether the user likes the app: yes, then rate now
        AlertDialog love = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(love != null && love.isShowing());
        // The dialog text is the resource with "{0}" replaced by the app name, so the test builds
        // the same string to find it. It is trimmed because the resource may carry surrounding
        // whitespace.
        app.findText(love.getWindow().getDecorView(), home.getString(R.string.ask_for_love_the_app).trim()
                .replace("{0}", home.getString(R.string.app_name)));
        love.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.runTasks();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Comparing with the first dialog proves a second dialog opened rather than the first one
        // still showing.
        assertTrue(rate != love && rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.runTasks();
        // Rating sends the user to the market page of this app's own package. Once rated, the
        // prompt is switched off.
        assertEquals("market://details?id=" + home.getPackageName(), app.nextStarted(home).getDataString());
        assertFalse(AppRater.isShowRate());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void sideBarRateRowOpensTheCampusStorePage() {
        // a campus config with a rate-app record: its side bar row opens the config's store page
        app.pointAt("/search/lakeside%20config.plist");
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        app.openSideBarModule(home, "Rate Us");
        assertEquals("market://details?id=edu.lakeside.campuslife", app.nextStarted(home).getDataString());
        // Opening the store through the side bar also switches the review prompt off.
        assertFalse(AppRater.isShowRate());
    }

    @Test
    public void newerStoreVersionPromptsUpgrade() {
        // the installed version (the manifest names none; this is the release note's version)
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The installed version is set to 3.4.79 and the store reports 3.5.0, so the store copy is
        // newer and home offers the upgrade.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "3.4.79";
        AppStore.setCurrentVersion(pkg, "3.5.0");
        try {
            Activity home = app.startHome();
            AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(upgrade != null && upgrade.isShowing());
            app.findText(upgrade.getWindow().getDecorView(), home.getString(R.string.upgrade_app_now));
            upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.runTasks();
            assertEquals("market://details?id=" + home.getPackageName(), app.nextStarted(home).getDataString());
        } finally {
            // This runs even when an assertion fails, so the faked store version does not carry
            // into later tests.
            AppStore.setCurrentVersion(RuntimeEnvironment.getApplication().getPackageName(), null);
        }
    }

    @Test
    public void releaseNoteShownOnceThenHome() {
        // With onboarding skipped, the splash goes straight to home, where the release note check
        // runs.
        app.skipOnboarding();
        Activity home = app.startNext(app.startSplash());
        Intent note = app.nextStarted(home);
        assertEquals(ReleaseNoteActivity.class.getName(), note.getComponent().getClassName());
        // Home finishes itself when it hands over to the release note.
        assertTrue(home.isFinishing());
        ReleaseNoteActivity release = app.start(note);
        release.findViewById(R.id.release_note_continue).performClick();
        Activity next = app.startNext(release);
        assertTrue(next instanceof HomeScreen);
        // The second home does not open the note again, because the note shows once per version.
        assertFalse(next.isFinishing());
    }
}
