package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;


import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDashboardScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A logged-in user opens the dashboard; its course tiles count the courses' new items and open
 * the course lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void dashboardShowsCourseWidgets() {
        app.logIn("sstudent", "secret");
        HomeScreen home = (HomeScreen) app.startHome();
        View button = home.findViewById(R.id.home_dashboard_button_id);
        assertTrue(button.isShown());
        button.performClick();
        // The click's work runs before the started intent is read; without this, nextStarted would
        // find nothing.
        app.runTasks();
        Intent open = app.nextStarted(home);
        assertEquals(DashboardScreen.class.getName(), open.getComponent().getClassName());

        DashboardScreen dashboard = app.start(open);
        View root = dashboard.getWindow().getDecorView();
        // each course tile shows its count of new items over all the term's courses
        List<String> texts = app.texts(root);
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("Academics",
                "2", "Assignments", "2", "Grades", "1", "Discussions", "2", "Announcements")) >= 0);
        // and the campus widgets of the events and news modules follow
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("Campus", "Events", "News")) >= 0);

        // the screen drops taps within a second of the last one (of the clock's start here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tile(root, "Assignments").performClick();
        app.runTasks();
        CoursesAssignmentsScreen assignments = app.startNext(dashboard);
        texts = app.texts(assignments.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("BIO 101 - Introduction to Biology",
                "Cell structure worksheet", "Lab report 3")));
    }

    /**
     * Tablet: the side bar's Dashboard row opens the tablet dashboard, with the same course tiles; a
     * tile opens its list in the panel, and the Dashboard row shows the dashboard again.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletDashboardCountsNewCourseItems() {
        app.logIn("sstudent", "secret");
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletDashboardScreen dashboard = app.openSideBarModule(home, "Dashboard");
        List<String> texts = app.texts(dashboard.getWindow().getDecorView());
        // The tablet tiles are checked from the first count on, and no "Academics" heading is
        // required before them.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of(
                "2", "Assignments", "2", "Grades", "1", "Discussions", "2", "Announcements")) >= 0);

        // This is the same one-second wait as on the phone, so the tile's tap counts and isn't
        // dropped as a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tile(dashboard.getWindow().getDecorView(), "Assignments").performClick();
        app.runTasks();
        View panel = ((ViewGroup) home.findViewById(R.id.activityContainer)).getChildAt(0);
        // The panel's first child is no longer the dashboard's own view, so the tile swapped its
        // course list into the panel.
        assertNotSame(dashboard.getWindow().getDecorView(), panel);
        // The Dashboard row gives back the same screen object, not a new one.
        assertSame(dashboard, app.openSideBarModule(home, "Dashboard"));
    }

    /** A news feed of the config with no "private" value is public: the dashboard lists its articles. */
    @Test
    public void newsFeedWithoutPrivateValueIsListed() throws IOException {
        // The feed is served before logging in, so the dashboard's first load already gets the
        // feed without the "private" entry.
        app.serveFeedWithoutPrivateEntry("news/campus.rss");
        app.logIn("sstudent", "secret");
        HomeScreen home = (HomeScreen) app.startHome();
        home.findViewById(R.id.home_dashboard_button_id).performClick();
        app.runTasks();
        DashboardScreen dashboard = app.start(app.nextStarted(home));
        app.findText(dashboard.getWindow().getDecorView(), "Library opens late for exams");
    }

    /** The course tile with the label. */
    private View tile(View root, String label) {
        View tile = app.findText(root, label);
        // The label must sit inside a view with the grid item container id. Otherwise the climb
        // runs past the view tree's root and the cast or the next getId fails.
        while (tile.getId() != R.id.grid_item_container_id) {
            tile = (View) tile.getParent();
        }
        return tile;
    }
}
