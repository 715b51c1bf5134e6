package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SportsNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSportsNewsScreen;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13: the sports module lists its athletics feed; a story opens its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-normal") // a tall phone: the home list shows every module row
public class SportsNewsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void sportsListsFeedAndOpensStory() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Athletics");
        assertEquals(SportsNewsScreen.class.getName(), open.getComponent().getClassName());
        SportsNewsScreen sports = app.start(open);

        View screen = sports.getWindow().getDecorView();
        List<String> texts = app.texts(screen);
        assertTrue(texts.toString(), texts.contains("Owls win the conference opener 3-1"));
        assertFalse("empty message under the stories: " + texts, texts.contains("No news"));

        // the row (image, texts, arrow) holds the click listener
        ((View) app.findText(screen, "Owls win the conference opener 3-1").getParent().getParent()).performClick();
        Intent story = app.nextStarted(sports);
        assertEquals(WebScreenNew.class.getName(), story.getComponent().getClassName());
        assertEquals(app.server().url("/web/index.html"), story.getStringExtra("com.dub.app.web_url"));
    }

    /** Tablet: the side bar's Athletics row opens the tablet sports grid with the feed's stories. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletOpensFromSideBar() {
        TabletSportsNewsScreen sports = app.openSideBarModule((ActivityGroup) app.startHome(), "Athletics");
        List<String> texts = app.texts(sports.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("A second-half surge gave the Owls their first conference win."));
    }
}
