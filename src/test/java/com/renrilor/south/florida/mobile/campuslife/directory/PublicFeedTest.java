package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The public feed: the user picks the PublicModule sources and the
 * feed shows their items, again when the user comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicFeedTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void publicFeedShowsPickedSources() {
        app.startHome();
        // The app shows this fragment as a notifications tab only while Util.isDisabled() says so
        // (always false here), so it is hosted on its own.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        PublicFeedFragment feed = new PublicFeedFragment();
        // commitNow attaches the fragment at once, so its view exists for getView below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        app.runTasks();
        View root = feed.getView();

        app.findText(root, host.getString(R.string.feed_not_configured));
        app.findText(root, host.getString(R.string.feed_view_filters_screen)).performClick();
        View filters = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Lets the dialog lay out before its width and list height are read.
        app.runTasks();
        // the dialog spans the screen (its title, sources and buttons have room across), and the
        // sources' list has room between its title and buttons
        assertEquals(root.getWidth(), filters.getWidth());
        // A zero height would mean the title and buttons left the sources' list no room.
        assertTrue(filters.findViewById(R.id.main_scroll).getHeight() > 0);
        // The main switch is the only pick made; Apply then loads the chosen sources.
        filters.findViewById(R.id.feed_main_switch).performClick();
        app.findText(filters, host.getString(R.string.feed_on_boarding_apply_button_text)).performClick();

        // the sources load on RxJava's threads after a one-second delay
        long deadline = System.currentTimeMillis() + 20_000;
        // The loading runs on RxJava's threads, which runTasks alone does not finish, so this
        // polls under a 20 s wall-clock limit; the assert after reports the texts if time ran out.
        while (!app.texts(root).contains("Food trucks on the quad at noon") && System.currentTimeMillis() < deadline) {
            app.runTasks();
        }
        assertTrue(app.texts(root).toString(), app.texts(root).contains("Food trucks on the quad at noon"));

        // the user leaves the tab and comes back: the feed loads again and shows its items
        controller.pause().stop().restart().start().resume();
        String loading = host.getString(R.string.loading_items);
        // Waiting for the loading text first proves a new load began, not that the old list stayed
        // on screen.
        app.runTasksUntil(() -> app.texts(root).contains(loading));
        app.runTasksUntil(() -> !app.texts(root).contains(loading));
        assertTrue(app.texts(root).toString(), app.texts(root).contains("Food trucks on the quad at noon"));
    }
}
