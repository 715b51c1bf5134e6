package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: News shows a tab per configured feed (RSS and Atom) with its stories; a story opens its link. */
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
}
