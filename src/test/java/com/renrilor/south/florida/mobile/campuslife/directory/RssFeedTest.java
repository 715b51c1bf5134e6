package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.RssFeedScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletRssFeedScreen;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** An RSS feed module lists its feed; a post without a link opens its description as a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-normal") // a tall phone: the home list shows every module row
public class RssFeedTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void rssModuleListsPostsAndOpensDescription() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Campus Blog");
        assertEquals(RssFeedScreen.class.getName(), open.getComponent().getClassName());
        RssFeedScreen rss = app.start(open);

        View screen = rss.getWindow().getDecorView();
        assertFalse("empty message under the posts: " + app.texts(screen), app.texts(screen).contains("No feed items"));
        // the row (image, texts, arrow) holds the click listener
        ((View) app.findText(screen, "Study abroad fair on Thursday").getParent().getParent()).performClick();
        Intent post = app.nextStarted(rss);
        assertEquals(WebScreenNew.class.getName(), post.getComponent().getClassName());
        String html = post.getStringExtra("com.dub.app.html_text");
        assertTrue(html, html.contains("Meet advisors for <b>twelve</b> partner universities"));
    }

    /** The module reload the screen starts may end before the screen shows: the posts show all the same. */
    @Test
    public void postsShowWhenReloadEndsFirst() {
        HomeScreen home = (HomeScreen) app.startHome();
        ActivityController<RssFeedScreen> rss =
                Robolectric.buildActivity(RssFeedScreen.class, app.openModule(home, "Campus Blog")).create();
        app.runTasks();
        rss.start().postCreate(null).resume().visible();
        app.runTasks();
        app.findText(rss.get().getWindow().getDecorView(), "Study abroad fair on Thursday");
    }

    /** Turning the phone keeps one list of the posts on the screen. */
    @Test
    public void postsShowOnceAfterRotation() {
        HomeScreen home = (HomeScreen) app.startHome();
        ActivityController<RssFeedScreen> rss =
                Robolectric.buildActivity(RssFeedScreen.class, app.openModule(home, "Campus Blog")).setup();
        app.runTasks();
        rss.recreate();
        ViewGroup container = rss.get().findViewById(R.id.container);
        app.runTasksUntil(() -> app.texts(container).contains("Study abroad fair on Thursday"));
        assertEquals(1, container.getChildCount());
        app.findText(container, "Study abroad fair on Thursday");
    }

    /** Tablet: the side bar's Campus Blog row opens the tablet RSS grid with the feed's posts. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletOpensFromSideBar() {
        TabletRssFeedScreen blog = app.openSideBarModule((ActivityGroup) app.startHome(), "Campus Blog");
        List<String> texts = app.texts(blog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Study abroad fair on Thursday"));
    }

    /** Tablet: a feed module whose config holds no version this app reads shows the empty grid, as the phone does. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsEmptyGridForUnreadModuleVersion() throws IOException {
        app.serveConfigReplacing("<key>RSSFeedModule1</key>\n<dict>\n  <key>versions</key>\n  <dict>\n    <key>1.0</key>",
                "<key>RSSFeedModule1</key>\n<dict>\n  <key>versions</key>\n  <dict>\n    <key>2.0</key>");
        TabletRssFeedScreen blog = app.openSideBarModule((ActivityGroup) app.startHome(), "Campus Blog");
        app.findText(blog.getWindow().getDecorView(), "No feed items");
    }

    /**
     * Tablet, two feeds: a feed picked while its posts still load shows only its own posts once
     * they come, and "All" then shows every feed's posts.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPickedFeedKeepsToItsOwnPosts() throws IOException {
        String blogFeed = "/rss/blog.rss</string><key>visible</key><string>true</string><key>private</key><string>false</string></dict>";
        app.serveConfigReplacing(blogFeed, blogFeed + "<dict><key>title</key><string>Campus News</string><key>url</key>"
                + "<string>@BASE_URL@/news/campus.rss</string><key>visible</key><string>true</string><key>private</key><string>false</string></dict>");
        ActivityGroup home = (ActivityGroup) app.startHome();
        Deque<Runnable> held = new ArrayDeque<>(); // the app's background work, run below one task at a time
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TabletRssFeedScreen rss = app.openSideBarModule(home, "Campus Blog");
        View grid = rss.findViewById(R.id.news_grid_id);
        while (!app.texts(grid).contains("Study abroad fair on Thursday")) {
            held.remove().run();
            app.runTasks();
        }
        app.pickFeed(rss, "Campus News"); // its posts have not come yet
        while (!held.isEmpty()) {
            held.remove().run();
            app.runTasks();
        }
        assertTrue(app.texts(grid).toString(), app.texts(grid).contains("Library opens late for exams"));
        assertFalse(app.texts(grid).toString(), app.texts(grid).contains("Study abroad fair on Thursday"));
        app.pickFeed(rss, "All");
        assertTrue(app.texts(grid).toString(), app.texts(grid).containsAll(
                Arrays.asList("Library opens late for exams", "Study abroad fair on Thursday")));
    }
}
