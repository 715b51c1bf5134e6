package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import campusserver.CampusServer;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletNewsScreen;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** News shows a tab per configured feed (RSS and Atom) with its stories; a story opens its link. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void newsShowsFeedTabsAndOpensStory() {
        HomeScreen home = (HomeScreen) app.startHome();
        NewsScreen news = app.start(app.openModule(home, "News"));

        View screen = news.getWindow().getDecorView();
        List<String> texts = app.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Campus News", "Announcements",
                "Library opens late for exams", "Parking lot B closed for repaving")));
        assertFalse("empty message under the stories: " + texts, texts.contains("No news"));

        // the row (image, texts, arrow) holds the click listener
        ((View) app.findText(screen, "Library opens late for exams").getParent().getParent()).performClick();
        Intent story = app.nextStarted(news);
        assertEquals(WebScreenNew.class.getName(), story.getComponent().getClassName());
        assertEquals(app.server().url("/web/index.html"), story.getStringExtra("com.dub.app.web_url"));
    }

    /** Phone: the header's refresh button loads the feeds again, with the story the server has since changed. */
    @Test
    public void headerRefreshReloadsStories() throws Exception {
        NewsScreen news = app.start(app.openModule((HomeScreen) app.startHome(), "News"));
        String feed = AppTestSupport.servedText("news/campus.rss");
        app.server().failUnder("/news/campus.rss",
                CampusServer.Answer.ok(feed.replace("Library opens late for exams", "Pool reopens on Monday")));
        app.tap(news, news.findViewById(R.id.header_refresh_view_id));
        List<String> texts = app.texts(news.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Pool reopens on Monday"));
        assertFalse(texts.toString(), texts.contains("Library opens late for exams"));
    }

    /** A news feed the config lists without a "private" entry loads as a public one. */
    @Test
    public void feedWithoutPrivateEntryShowsStories() throws Exception {
        app.serveFeedWithoutPrivateEntry("news/campus.rss");
        NewsScreen news = app.start(app.openModule((HomeScreen) app.startHome(), "News"));
        app.findText(news.getWindow().getDecorView(), "Library opens late for exams");
    }

    /** Turning the phone keeps one set of the feed tabs on the screen, with the stories. */
    @Test
    public void newsShowsOnceAfterRotation() {
        ActivityController<NewsScreen> news = Robolectric.buildActivity(NewsScreen.class,
                app.openModule((HomeScreen) app.startHome(), "News")).setup();
        app.runTasks();
        news.recreate();
        app.runTasks();
        ViewGroup container = news.get().findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        app.findText(container, "Library opens late for exams");
    }

    /**
     * Tablet: the side bar's News row opens the grid of every feed's stories; picking a feed in the
     * header shows its stories alone, each cell with its own description (the announcement's
     * Atom summary, not the library story's text).
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletNewsGridShowsEachFeed() {
        TabletNewsScreen news = app.openSideBarModule((ActivityGroup) app.startHome(), "News");

        View screen = news.getWindow().getDecorView();
        String library = "The library stays open until midnight during exam week.";
        assertTrue(app.texts(screen).toString(), app.texts(screen).contains(library));

        app.pickFeed(news, "Campus News");
        app.pickFeed(news, "Announcements");
        assertTrue(app.texts(screen).toString(), app.texts(screen).contains("Nov 28, 2024"));
        assertFalse("the announcement shows the library story's text: " + app.texts(screen),
                app.texts(screen).contains(library));
        assertTrue(app.texts(screen).toString(), app.texts(screen).contains("Lot B is closed from December 2 to December 6."));
    }
}
