package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.PendingItemQueue;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DiningHallScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FeedActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.RssFeedScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDiningHallScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home screen lists the config's modules, and tapping one opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void homeListsModulesAndOpensThem() {
        HomeScreen home = (HomeScreen) app.startHome();
        List<String> icons = app.homeIcons(home);
        assertTrue(icons.toString(), icons.containsAll(List.of("News", "Events", "Campus Web")));

        assertEquals(EventsActivity.class.getName(), app.openModule(home, "Events").getComponent().getClassName());
        Intent web = app.openModule(home, "Campus Web");
        assertEquals(WebScreen.class.getName(), web.getComponent().getClassName());
        assertEquals(app.server().url("/web/index.html"), web.getStringExtra("com.dub.app.web_url"));

        Intent news = app.openModule(home, "News");
        assertEquals(NewsScreen.class.getName(), news.getComponent().getClassName());
        assertFalse(app.<NewsScreen>start(news).isFinishing());
    }

    /** An orientation module whose config has no version this app reads still leaves the other modules listed. */
    @Test
    public void orientationModuleOfUnreadVersionKeepsTheHomeList() throws IOException {
        app.serveConfigReplacing("<key>OrientationModule1</key>\n<dict>\n  <key>versions</key>\n  <dict>\n    <key>1.0</key>",
                "<key>OrientationModule1</key>\n<dict>\n  <key>versions</key>\n  <dict>\n    <key>2.0</key>");
        List<String> icons = app.homeIcons((HomeScreen) app.startHome());
        assertTrue(icons.toString(), icons.containsAll(List.of("News", "Events", "Campus Web")));
    }

    @Test
    public void gridLayoutChoicePagesTheModules() {
        // the user's grid choice: the campus's 21 modules in pages of 9
        Util.setUserLayout(RuntimeEnvironment.getApplication(), "GridLayout");
        HomeScreen home = (HomeScreen) app.startHome();
        List<String> icons = app.homeIcons(home);
        assertEquals(icons.toString(), 21, icons.size());
        assertEquals(3, ((ViewPager) home.findViewById(R.id.home_pager_id)).getAdapter().getCount());
        assertEquals(RssFeedScreen.class.getName(), app.openModule(home, "Campus Blog").getComponent().getClassName());
        Util.setUserLayout(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void loggedInHomeStoresBadgeCounts() {
        // the badge service answers a count as a JSON array
        app.logIn("jlee42", "s3cret!");
        app.startHome();
        assertFalse(app.server().getRequests("/badges/auth/count/h").isEmpty());
        assertEquals(2, NotificationCounter.getWebModuleBadgeCount("WebModule107", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void badgeModulesShowTheCountsFetchedAfterTheHomeIsDrawn() {
        // a campus with the financial aid and holds web modules: the badge service counts them for
        // the logged-in user once the home has drawn its icons
        app.pointAt("/login/badge-config.plist");
        app.logIn("mpatel7", "Tr0ub4dor&3");
        HomeScreen home = (HomeScreen) app.startHome();
        List<String> icons = app.homeIcons(home);
        assertTrue(icons.toString(), icons.containsAll(List.of("Aid Alerts", "Hold Notices")));
        // each icon's badge shows its count
        List<String> badges = app.texts(home.getWindow().getDecorView());
        assertTrue(badges.toString(), badges.containsAll(List.of("3", "2")));
        // the list row's badge sits on its row's top right corner, not below the row (the harness's
        // stand-in font draws the badge's text taller than a device's, so only its corner is checked)
        TextView badge = app.findText(home.getWindow().getDecorView(), "3");
        Rect row = screenBounds(((ViewGroup) badge.getParent()).getChildAt(0));
        Rect shown = screenBounds(badge);
        assertTrue(row + " " + shown, row.contains(shown.right - 1, shown.top));
    }

    @Test
    public void moduleListIsReadWhileSortedElsewhere() {
        app.startHome();
        // the module loader walks the list while the screen reads (and so sorts) it
        int count = 0;
        for (LaunchConfig module : PendingItemQueue.getItems()) {
            PendingItemQueue.getItems();
            count++;
        }
        assertEquals(21, count);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSideBarHomesShowTheCampusModules() {
        // the splash screen builds the home modules of a config with a Feedback record, and of
        // one with a rate-app record, and opens the tablet sidebar home
        assertEquals(TabletSideBarActivity.class, app.startHome().getClass());

        app.pointAt("/search/lakeside%20config.plist");
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        assertTrue(app.texts(home.findViewById(R.id.sidebar_expandable_list)).contains("Rate Us"));
        Activity news = app.openSideBarModule(home, "Lakeside News");
        assertShown(news, TabletNewsScreen.class);
        app.findText(news.getWindow().getDecorView(), "The library stays open until midnight during exam week.");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSideBarStaysBesideTheModuleScreen() {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        Activity events = app.openSideBarModule(home, "Events");
        assertShown(events, TabletEventsActivity.class);
        app.scrollToText(events.findViewById(R.id.lvEvents), "Open study hall");
        // the first module screen after install takes a finger's first tap: a row shows its event beside the list
        app.tap(home, app.findText(events.getWindow().getDecorView(), "Open study hall"));
        app.findText(events.getWindow().getDecorView(), "Library, room 101");
        assertShown(app.openSideBarModule(home, "Dining"), TabletDiningHallScreen.class);
        // the side bar stays docked beside the module screen: a finger's tap on a row opens it
        app.tap(home, app.findText(home.findViewById(R.id.sidebar_expandable_list), "News"));
        assertShown(home.getLocalActivityManager().getCurrentActivity(), TabletNewsScreen.class);
    }

    @Test
    public void sidebarAndFeedLayoutHomesShowModuleScreens() {
        // the user's layout choice wins over the config's; both homes embed the module screens
        Util.setUserLayout(RuntimeEnvironment.getApplication(), "SidebarLayout");
        SideBarActivity sideBar = (SideBarActivity) app.startHome();
        // no home module opens: the side bar shows open, and a finger's tap on a row opens its module
        app.tap(sideBar, app.findText(sideBar.findViewById(R.id.sidebar_expandable_list), "Events"));
        assertShown(sideBar.getLocalActivityManager().getCurrentActivity(), EventsActivity.class);

        Util.setUserLayout(RuntimeEnvironment.getApplication(), "FeedLayout");
        FeedActivity feed = (FeedActivity) app.startHome();
        // the feed opens on its first module; its side menu opens the others
        assertShown(feed.getLocalActivityManager().getCurrentActivity(), NotificationsScreen.class);
        assertShown(app.openSideBarModule(feed, "Dining"), DiningHallScreen.class);
        Util.setUserLayout(RuntimeEnvironment.getApplication(), null);
    }

    /** Feed layout: the footer's module tiles show their titles. */
    @Test
    public void feedFooterShowsModuleTitles() {
        Util.setUserLayout(RuntimeEnvironment.getApplication(), "FeedLayout");
        FeedActivity feed = (FeedActivity) app.startHome();
        List<String> titles = app.texts(feed.findViewById(R.id.rvFeedFooter));
        assertTrue(titles.toString(), titles.containsAll(List.of("News", "Events")));
        Util.setUserLayout(RuntimeEnvironment.getApplication(), null);
    }

    private static Rect screenBounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static void assertShown(Activity screen, Class<?> expected) {
        assertEquals(expected, screen.getClass());
        assertTrue(screen.getWindow().getDecorView().isShown());
    }
}
