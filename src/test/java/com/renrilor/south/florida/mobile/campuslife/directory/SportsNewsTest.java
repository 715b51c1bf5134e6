/*
 * Tests the Athletics module on a tall phone and on a landscape xlarge tablet, all through the
 * AppTestSupport rule. The phone tests start the home and open the module's row, which gives the
 * intent for SportsNewsScreen. They then check its story texts, and one taps a story to check that
 * it starts WebScreenNew with the server's page URL. The tablet tests open the module from the
 * side bar. One serves a 28-story feed and scrolls the grid to its end, then compares each visible
 * cell's description text with the feed entry in its tag.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import campusserver.CampusServer;

import com.c.a.courses.Feed;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SportsNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSportsNewsScreen;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sports module lists its athletics feed; a story opens its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-normal") // a tall phone: the home list shows every module row
public class SportsNewsTest {

    /**
     * JUnit makes a new instance of the test class for each test, so each test gets its own rule.
     */
    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void sportsListsFeedAndOpensStory() {
        HomeScreen home = (HomeScreen) app.startHome();
        // The test checks the returned intent's target before it starts the screen with it.
        Intent open = app.openModule(home, "Athletics");
        assertEquals(SportsNewsScreen.class.getName(), open.getComponent().getClassName());
        SportsNewsScreen sports = app.start(open);

        View screen = sports.getWindow().getDecorView();
        List<String> texts = app.texts(screen);
        assertTrue(texts.toString(), texts.contains("Owls win the conference opener 3-1"));
        // This catches the empty-list message showing next to stories that did load.
        assertFalse("empty message under the stories: " + texts, texts.contains("No news"));

        // the row (image, texts, arrow) holds the click listener
        ((View) app.findText(screen, "Owls win the conference opener 3-1").getParent().getParent()).performClick();
        Intent story = app.nextStarted(sports);
        assertEquals(WebScreenNew.class.getName(), story.getComponent().getClassName());
        // The expected URL is built with the test server's url(), so it matches the address the
        // server uses for this run.
        assertEquals(app.server().url("/web/index.html"), story.getStringExtra("com.dub.app.web_url"));
    }

    /** A sports feed the config lists without a "private" entry loads as a public one. */
    @Test
    public void feedWithoutPrivateEntryShowsStories() throws Exception {
        // This runs before the home starts, so the home and the module opened next use the feed
        // config without the "private" entry.
        app.serveFeedWithoutPrivateEntry("athletics.rss");
        SportsNewsScreen sports = app.start(app.openModule((HomeScreen) app.startHome(), "Athletics"));
        // No assertion follows: the test passes only if findText does not fail for this title.
        app.findText(sports.getWindow().getDecorView(), "Owls win the conference opener 3-1");
    }

    /** Tablet: the side bar's Athletics row opens the tablet sports grid with the feed's stories. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletOpensFromSideBar() {
        // The cast holds only because xlarge-land gives an ActivityGroup home, and
        // openSideBarModule needs one.
        TabletSportsNewsScreen sports = app.openSideBarModule((ActivityGroup) app.startHome(), "Athletics");
        List<String> texts = app.texts(sports.getWindow().getDecorView());
        // The tablet grid is checked by a story's description, not only by its title.
        assertTrue(texts.toString(), texts.contains("A second-half surge gave the Owls their first conference win."));
    }

    /**
     * Tablet: a long feed, every other story without a description; scrolled to its end, each cell
     * the grid reuses shows its own story's description or none.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletScrolledCellsShowTheirOwnDescriptions() {
        // Even days get a description and odd days get none; day 1's pubDate formats as "Fri, 1
        // Nov 2024 18:00:00 GMT".
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Athletics</title>");
        for (int day = 1; day <= 28; day++) {
            feed.append("<item><title>Match day ").append(day).append("</title><link>@BASE_URL@/web/index.html</link>")
                    .append(day % 2 == 0 ? "<description>Recap of match day " + day + ".</description>" : "")
                    .append("<pubDate>").append(RFC_1123_DATE_TIME.format(ZonedDateTime.of(2024, 11, day, 18, 0, 0, 0, ZoneOffset.UTC)))
                    .append("</pubDate></item>");
        }
        // This feed is set as the answer for paths under /sports/ before the home starts.
        app.server().failUnder("/sports/", CampusServer.Answer.ok(feed + "</channel></rss>"));
        TabletSportsNewsScreen sports = app.openSideBarModule((ActivityGroup) app.startHome(), "Athletics");
        GridView grid = sports.findViewById(R.id.news_grid_id);
        // With 28 entries the positions run from 0 to 27, so 27 selects the last story.
        grid.setSelection(27);
        app.runTasks();
        // Without a scroll the loop would only check cells from the first layout.
        assertTrue(grid.getFirstVisiblePosition() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A null description is expected to show as "", so the cell for Match day 27 expects
            // "" and the one for day 28 expects "Recap of match day 28.".
            String description = ((Feed.FeedEntry) grid.getChildAt(i).getTag()).getDescription();
            assertEquals(description == null ? "" : description,
                    ((TextView) grid.getChildAt(i).findViewById(R.id.lblTitleDes)).getText().toString());
        }
    }
}
