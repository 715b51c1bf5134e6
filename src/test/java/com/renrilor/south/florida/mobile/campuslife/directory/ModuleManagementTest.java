/*
 * Tests the module management screens reached from settings. The first test checks that the layout
 * choices and the home modules are both listed, turns off News's visibility switch on its detail
 * screen, leaves through the header back button and starts home again to see that News is gone.
 * The second test opens the detail screen directly for NewsModule and switches off each of its two
 * categories, after which the Visible switch is off and can no longer be changed.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ModuleManagementDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ModuleManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Module management offers the home layouts (the config lets the user choose) and lists the
 * home modules; hiding one persists and home leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagementTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void hiddenModuleStaysHidden() {
        HomeScreen home = (HomeScreen) app.startHome();
        SettingsScreen settings = SettingsTest.openSettings(app, home);
        SettingsTest.clickRow(app.findText(settings.getWindow().getDecorView(), "Module Management"));
        // Starts the activity the row click asked for; the cast fails if the row opened something
        // else.
        ModuleManagementScreen modules = app.startNext(settings);
        View list = modules.getWindow().getDecorView();
        List<String> texts = app.texts(list);
        // Layout names and module names share one decor view, so a single text list covers both
        // checks.
        assertTrue(texts.toString(), texts.containsAll(List.of("Feed", "Grid", "List", "Side bar")));
        assertTrue(texts.toString(), texts.containsAll(List.of("News", "Events", "Campus Web")));

        SettingsTest.clickRow(app.findText(list, "News"));
        Intent detail = app.nextStarted(modules);
        // The target class is checked first, so a wrong screen fails with its name before start is
        // tried.
        assertEquals(ModuleManagementDetailScreen.class.getName(), detail.getComponent().getClassName());
        ModuleManagementDetailScreen screen = app.start(detail);
        SwitchCompat visible = screen.findViewById(R.id.detail_switch);
        assertTrue(visible.isChecked());
        visible.performClick();
        // Leaving through the header is what saves the change; runTasks lets the queued work
        // finish before the checks.
        screen.findViewById(R.id.action_header_navigation_id).performClick();
        app.runTasks();
        assertTrue(screen.isFinishing());

        // the next start of the app reads the stored module list
        HomeScreen again = (HomeScreen) app.startHome();
        List<String> icons = app.homeIcons(again);
        assertFalse(icons.toString(), icons.contains("News"));
        assertTrue(icons.toString(), icons.contains("Events"));
    }

    /** A module's details: with every category switched off, its visibility is off and locked. */
    @Test
    public void uncheckingEveryCategoryTurnsVisibilityOff() {
        HomeScreen home = (HomeScreen) app.startHome();
        // MODULE_DETAILS_KEY names the module's config key and TITLE_KEY the header title, so the
        // screen opens without going through the list.
        ModuleManagementDetailScreen screen = app.start(new Intent(home, ModuleManagementDetailScreen.class)
                .putExtra("MODULE_DETAILS_KEY", "NewsModule").putExtra(ModuleManagementDetailScreen.TITLE_KEY, "News"));
        for (String category : List.of("Campus News", "Announcements")) {
            // All rows reuse the same switch id, so each switch is found through its label's
            // parent row.
            SwitchCompat row = ((View) app.findText(screen.getWindow().getDecorView(), category).getParent()).findViewById(R.id.detail_switch);
            assertTrue(row.isChecked());
            row.performClick();
            app.runTasks();
        }
        // Both categories are now off, so the Visible row should be unchecked and disabled.
        SwitchCompat visible = ((View) app.findText(screen.getWindow().getDecorView(), "Visible").getParent()).findViewById(R.id.detail_switch);
        assertFalse(visible.isChecked());
        assertFalse(visible.isEnabled());
    }
}
