package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.feeds.PublicFeedFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J16: the public feed: the user picks the PublicModule sources and the
 * feed shows their items.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicFeedTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void publicFeedShowsPickedSources() {
        app.startHome();
        // The app shows this fragment as a notifications tab only while Util.isDisabled() says so
        // (always false here), so it is hosted on its own.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PublicFeedFragment feed = new PublicFeedFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        app.runTasks();
        View root = feed.getView();

        app.findText(root, host.getString(R.string.feed_not_configured));
        app.findText(root, host.getString(R.string.feed_view_filters_screen)).performClick();
        View filters = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        filters.findViewById(R.id.feed_main_switch).performClick();
        app.findText(filters, host.getString(R.string.feed_on_boarding_apply_button_text)).performClick();

        // the sources load on RxJava's threads after a one-second delay
        long deadline = System.currentTimeMillis() + 20_000;
        while (!app.texts(root).contains("Food trucks on the quad at noon") && System.currentTimeMillis() < deadline) {
            app.runTasks();
        }
        assertTrue(app.texts(root).toString(), app.texts(root).contains("Food trucks on the quad at noon"));
    }
}
