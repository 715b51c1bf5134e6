/*
 * Tests the Videos module on a tall phone and on a landscape xlarge tablet, all through the
 * AppTestSupport rule. On the phone it opens the module from the home list, checks that the target
 * is VideosNewsScreen and checks the listed video texts. It then taps a video's row and checks
 * that the next intent starts WebScreenNew with the server URL of the video's page. On the tablet
 * it opens the module through the side bar, which gives TabletVideosNewsScreen, and checks that
 * the same video is listed.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.VideosNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletVideosNewsScreen;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The videos module lists its video feed; a video opens its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-normal") // a tall phone: the home list shows every module row
public class VideosTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void videosListFeedAndOpenVideoPage() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Videos");
        assertEquals(VideosNewsScreen.class.getName(), open.getComponent().getClassName());
        VideosNewsScreen videos = app.start(open);

        View screen = videos.getWindow().getDecorView();
        List<String> texts = app.texts(screen);
        assertTrue(texts.toString(), texts.contains("A tour of the new science building"));
        // This catches the empty-list message showing next to videos that did load.
        assertFalse("empty message under the videos: " + texts, texts.contains("No videos"));

        // the row (image, texts, arrow) holds the click listener
        ((View) app.findText(screen, "A tour of the new science building").getParent().getParent()).performClick();
        Intent story = app.nextStarted(videos);
        assertEquals(WebScreenNew.class.getName(), story.getComponent().getClassName());
        // The expected URL is built with the test server's url(), so it matches the address the
        // server uses for this run.
        assertEquals(app.server().url("/videos/tour.html"), story.getStringExtra("com.dub.app.web_url"));
    }

    /** Tablet: the side bar's Videos row opens the tablet videos grid with the feed's videos. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletOpensFromSideBar() {
        // The cast to ActivityGroup holds only for the xlarge-land home.
        TabletVideosNewsScreen videos = app.openSideBarModule((ActivityGroup) app.startHome(), "Videos");
        List<String> texts = app.texts(videos.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("A tour of the new science building"));
    }
}
