/*
 * Hosts RssFeedFragment in a container once the app's module list has been reloaded. onCreate
 * shows a progress view, registers with the event bus, starts a background refresh and disables
 * the refresh button. The first PlistReloadedEvent, delivered on the main thread, hides the
 * progress view, adds the fragment under a fixed tag and enables refresh. refresh clears the
 * grouped-entries cache, then removes the tagged fragment and adds a new one with the update flag
 * set. AuthUrlTask opens the authentication screen for a result.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.events.PlistReloadedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.RssFeedFragment;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RssFeedScreen extends FragmentActivity implements OnClickListener {

    /**
     * Set by addFragment and never reset, so later reload events only hide the progress view and
     * do not add another fragment.
     */
    private boolean fragmentAdded;

    private String webUrl;
    /**
     * Request code that AuthUrlTask passes to startActivityForResult.
     */
    public static int requestCode = 29;


    private void addFragment(boolean updateAnnouncementPref) {
        // Skipped while finishing; commitAllowingStateLoss lets the add go through even after the
        // activity state has been saved.
        if (!isFinishing()) {
            fragmentAdded = true;
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, RssFeedFragment.newInstance(webUrl, updateAnnouncementPref), "RssFeedScreenFragment")
                .commitAllowingStateLoss();

        }
    }

    private void removeFragment() {
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentByTag("RssFeedScreenFragment"))
                .commitAllowingStateLoss();
        }
    }

    /**
     * The shared grouped entries are cleared before the fragment is rebuilt, so the new fragment
     * does not reuse stale groups.
     */
    public void refresh() {
        PushNotificationStateStore.groupedRssEntriesByTitle.clear();

        removeFragment();
        addFragment(true);
    }

    @Override
    public void onClick(final View view) {
        final int resourceId = view.getId();

        switch (resourceId) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            case R.id.header_refresh_view_id:
                refresh();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_news_sidebar);

        webUrl = getIntent().getStringExtra("com.dub.app.web_url");

        findViewById(R.id.news_sidebar_progress).setVisibility(View.VISIBLE);

        // registered before the reload starts, so its end (onPlistReloadedEvent) is not missed
        EventBusHelper.registerEventBus(this);
        HomeModuleManager.refreshModulesInBackground();

        String titleValue =getIntent().getStringExtra("com.dub.app.banner_title");
        titleValue = titleValue != null ? titleValue : getString(R.string.rss_feed);
        if (shouldUseCompactLayout()) {
            setupHeader(titleValue, this);
        } else {
            setupActionHeader(titleValue, getString(R.string.home), this);
        }

        setHeaderButtonsVisible(false, true, false);
        // Refresh stays disabled until the first reload event adds a fragment, so removeFragment
        // has a tagged fragment to remove.
        findViewById(R.id.header_refresh_view_id).setClickable(false);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlistReloadedEvent(final PlistReloadedEvent plistReloadedEvent) {
        findViewById(R.id.news_sidebar_progress).setVisibility(View.GONE);
        if (!fragmentAdded) {
            // The tag check avoids a second fragment when one is already attached under the same
            // tag.
            if (getSupportFragmentManager().findFragmentByTag("RssFeedScreenFragment") == null)
                addFragment(false);
            findViewById(R.id.header_refresh_view_id).setClickable(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (shouldUseCompactLayout()) {
            focusViewId = R.id.sidebar_header_button_left_id;
        }

        focusDelaySeconds = 4;
    }

    public static class AuthUrlTask extends AbstractScreen.TwitterAuthTask {

        public AuthUrlTask(final AbstractScreen context) {
            super(context);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The task result is cast to a String URL; a null or blank URL opens nothing.
            final String authUrl = (String)result;

            openUrl(authUrl);
        }

        protected void openUrl(final String url) {
            if (!CommonUtils.isBlank(url)) {
                final Intent intent = new Intent(screen, AuthenticationWebScreen.class);
                intent.putExtra("com.dub.app.web_url", url);
                screen.startActivityForResult(intent, requestCode);
            }
        }
    }
}
