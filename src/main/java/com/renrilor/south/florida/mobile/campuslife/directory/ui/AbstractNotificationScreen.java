/*
 * Base for the notification screen: builds a tab pager of academic, public and email feeds
 * depending on app state, drives the sliding tab strip, and ties feed search into the activity
 * lifecycle. onCreate makes the FeedLoader, builds the search presenter and view from it and
 * registers both as lifecycle observers; onDestroy removes them. setupTabs builds the pager and
 * strip that the title, badge and selection methods rely on. onResume registers a local broadcast
 * receiver that updates tab badges by title, and onPause unregisters it. loadConfig reads a stored
 * configuration once and copies home screen values into secure storage and AppSettings, while
 * finish and the back press go to a stored sidebar activity when one exists.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.arch.lifecycle.LifecycleObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.c.a.courses.AppSettings;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.HomeModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.common.util.KeyboardHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationActionFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationsEmailFragment;
import com.renrilor.south.florida.mobile.campuslife.feeds.PublicFeedFragment;
import com.renrilor.south.florida.mobile.campuslife.feeds.delegates.TabConfigurationFactory;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.ActionLabelLookup;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedActionBuilder;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedLoader;
import com.renrilor.south.florida.mobile.campuslife.feedview.search.CommonFeedSearchPresenter;
import com.renrilor.south.florida.mobile.campuslife.feedview.search.CommonFeedSearchView;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;
import com.renrilor.south.florida.mobile.campuslife.widgets.EnablePagingViewPager;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractNotificationScreen extends Activity implements TabView {
    protected boolean active;
    public FeedLoader feedController;
    public CommonFeedSearchView searchView;

    private SlidingTabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    protected String currentTabTitle;
    /**
     * Position of the email tab, recorded only when that tab is selected while logged out; it
     * stays 0 until then.
     */
    private int emailTabIndex;
    /**
     * Filled by initSearch and handed to the lifecycle in onCreate; onDestroy removes the same
     * list.
     */
    private List<LifecycleObserver> lifecycleObservers = new ArrayList<>();

    private EnablePagingViewPager viewPager;
    private LocalBroadcastManager localBroadcastManager;

    protected void registerTabReceiver(){
        // The manager is kept so onPause can unregister the same receiver, which means onPause
        // relies on this having run first.
        localBroadcastManager = LocalBroadcastManager.getInstance(AbstractNotificationScreen.this);
        // Registered on every resume and unregistered on pause.
        localBroadcastManager.registerReceiver(tabReceiver, new IntentFilter("TAB_BROADCAST"));
    }

    private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored; otherwise the parcelled TabConfiguration
            // under CONFIGURATION_BUNDLE supplies the tab title, the icon resource and whether the
            // badge shows.
            if (intent == null) { return; }
            if (intent.getExtras() == null) { return; }

            final TabConfigurationFactory.TabConfiguration tabConfiguration =
                intent.getExtras().getParcelable("CONFIGURATION_BUNDLE");

            // Both updates find the tab by title, so a configuration naming no existing tab
            // changes nothing.
            setTabIcon(
                    tabConfiguration.getTabName(),
                    ContextCompat.getDrawable(AbstractNotificationScreen.this, tabConfiguration.getIconRes()));

            setTabEnabled(
                    tabConfiguration.getTabName(),
                    tabConfiguration.isActive());
        }
    };

    private void setupViewPager() {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = (EnablePagingViewPager) findViewById(R.id.viewpager);

        // Keeps up to two pages on each side alive, which covers all of the at most three tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        // Each added tab takes the next index up from -1, so keys run 0, 1, 2 with no gaps and
        // tabIndex ends as the tab count minus one; for example, with only an email account the
        // email tab gets index 0.
        int tabIndex = -1;

        if (CommonUtil.hasActiveDataSource()) {
            pagerAdapter.addFragment(
                new NotificationActionFragment(),
                getResources().getString(R.string.cat_academic),
                ++tabIndex);
        }

        // The public feed tab is added when Util.isDisabled() returns true.
        if (Util.isDisabled()) {
            pagerAdapter.addFragment(
                    new PublicFeedFragment(),
                    getResources().getString(R.string.cat_public),
                    ++tabIndex);
        }

        if (Util.hasEmailAccount()) {
            pagerAdapter.addFragment(
                    new NotificationsEmailFragment(),
                    getResources().getString(R.string.email),
                    ++tabIndex);
        }

        // a single tab needs no tab strip
        if (tabIndex <= 0) {
            // A tabIndex of 0 means one tab and -1 means none, and both hide the strip.
            View v = findViewById(R.id.tabs);
            v.setVisibility(View.GONE);
        }

        // Tabs are added after setAdapter, so the adapter is told its contents changed.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public CharSequence getSelectedTabTitle() {
        // Returns null until setupTabs has created both the tab strip and the adapter.
        if (tabLayout == null || pagerAdapter == null) {
            return null;
        }
        int selected = tabLayout.getSelected();
        CharSequence title = pagerAdapter.getPageTitle(selected);
        return title;
    }

    public void selectTab(String title){
        // An unknown title gives -1 and leaves the selection as it is.
        int index = pagerAdapter.indexOfTitle(title);
        if(index >= 0) {

            tabLayout.setSelected(index);
        }
    }

    @Override
    public void setTabIcon(String title, Drawable icon) {
        // With a theme color, the passed drawable itself is tinted with SRC_IN, which keeps its
        // shape and replaces its colors.
        if(Style.hasThemeColor()) {
            icon.setColorFilter(Style.getAppThemeColor(this), PorterDuff.Mode.SRC_IN);
        }

        int index = pagerAdapter.indexOfTitle(title);
        if (index >= 0) {
            tabLayout.setBadgeDrawable(index, icon);
        }
    }

    @Override
    public void setTabEnabled(String title, boolean enabled){
        int index = pagerAdapter.indexOfTitle(title);
        if(index >=0) {
            tabLayout.setBadgeVisibility(index, enabled);
        }
    }

    protected void addLifecycleObservers(List<LifecycleObserver> observers) {
        for (LifecycleObserver observer : observers){
            getLifecycle().addObserver(observer);
        }
    }

    @Override
    public void setPagingLocked(boolean locked){
        if(viewPager == null)
            return;

        // Passing true disables swiping between pages; before the pager exists the call does
        // nothing.
        viewPager.setPagingEnabled(locked==false);
    }

    protected void removeLifecycleObservers(List<LifecycleObserver> observers) {
        for (LifecycleObserver observer : observers){
            getLifecycle().removeObserver(observer);
        }
    }

    protected void initSearch() {
        KeyboardHelper keyboardHelper = KeyboardHelper.from(this);

        // The presenter takes feedController, so createFeedController must have run first, as
        // onCreate ensures.
        CommonFeedSearchPresenter searchPresenter = new CommonFeedSearchPresenter(
            keyboardHelper,
            feedController,
            this,
            EventBus.getDefault());

        searchView = new CommonFeedSearchView(this, searchPresenter);
        // Both are only collected here; addLifecycleObservers in onCreate registers them with the
        // lifecycle.
        lifecycleObservers.add(searchView);
        lifecycleObservers.add(searchPresenter);
    }

    protected FeedLoader createFeedController() {
        return new FeedLoader(
                this,
                new FeedActionBuilder(this,
                new ActionLabelLookup(this)));
    }

    protected void loadConfig() {
        // only when the module settings are not loaded yet
        if (ModuleConfig.moduleSettings == null) {
            // The stored configuration string is parsed; a null result skips everything below.
            String contentPackage = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");

            PlistDict pd = null;

            pd = ConfigLoadTask.parseConfig(contentPackage);

            if (pd != null) {
                try {
                    PlistDict module = pd.getDict(HomeModule.moduleName);

                    // A configuration without the home module dictionary is not applied, and the
                    // method returns before storing any value or loading colors.
                    if (module != null) {
                        ConfigLoadTask.applyConfig(pd);
                    } else {
                        return;
                    }

                    // After applyConfig, the home screen resource supplies the organization, which
                    // is stored without a blank check, and serviceTag, reportTracker and
                    // mobileAppId, each stored and copied to AppSettings only when not blank.
                    if (ModuleConfig.homeScreenSettings.getResource() != null) {
                        String orgId = ModuleConfig.homeScreenSettings.getResource().getString("organization");
                        PushNotificationStateStore.storeSecureValue("com.dub.app.info_organization", orgId);
                        AppSettings.getInstance().setJid(orgId);

                        String serviceTag = ModuleConfig.homeScreenSettings.getResource()
                                .getString("serviceTag");

                        String stage = ModuleConfig.homeScreenSettings.getResource()
                                .getString("reportTracker");
                        if (!CommonUtils.isBlank(serviceTag)) {
                            PushNotificationStateStore.storeSecureValue("com.dub.app.info_servicetag", serviceTag);
                            AppSettings.getInstance().setToken(serviceTag);
                        }
                        if (!CommonUtils.isBlank(stage)) {
                            PushNotificationStateStore.storeSecureValue("com.dub.app.info_stage", stage);
                            AppSettings.getInstance().setKey(stage);
                        }

                        String tracker = ModuleConfig.homeScreenSettings.getResource().getString("mobileAppId");
                        if (!CommonUtils.isBlank(tracker)) {
                            PushNotificationStateStore.storeSecureValue("com.dub.app.info_mobileappid", tracker);
                            AppSettings.getInstance().setSecret(tracker);
                        }
                    }

                    // Color overrides load whenever the home module was applied, even without a
                    // resource; any exception in this block is printed and swallowed.
                    Style.loadColorOverrides(this);
                }catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

        }
    }

    @Override
    public void finish() {
        // When a sidebar activity is present, it is finished instead of this one.
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
        } else {
            super.finish();
        }
    }

    protected void setupTabs() {
        setupViewPager();

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setTextSize(16);
        tabLayout.setTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tabLayout.setAllCapsDisabled(true);
        tabLayout.setBadgeEnabled(true);
        tabLayout.setDistributeEvenly(true);

        // One accent color is used for the tab text and for every tab indicator.
        final int accentColor = ThemeTint.accentColor(this);
        tabLayout.setTextColor(accentColor);

        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return accentColor;
            }
        });

        //Callback when the tab select.
        tabLayout.setTabSelectListener(new SlidingTabLayout.OnTabSelectListener(){
            @Override
            public void onTabSelected(int position) {
                CharSequence title = pagerAdapter.getPageTitle(position);
                // Only a selection of the email tab while logged out is remembered, for use in
                // onActivityResult.
                if ( title != null &&
                        getResources().getString(R.string.email).contentEquals(title) &&
                        !CommonUtil.isLoggedIn()) {
                    emailTabIndex = position;
                }
            }
        });

        tabLayout.setViewPager(viewPager);
        tabLayout.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving while the activity finishes are dropped, and the base handler is not
        // called for them.
        if (isFinishing()) {
            return;
        }

        // For request code 5 the strip selects the remembered email tab if the user is now logged
        // in, else the first tab; for example, email at position 2 chosen while logged out, then
        // logged in when the result arrives, returns to position 2.
        if (requestCode == 5 && tabLayout != null) {
            tabLayout.setSelected(CommonUtil.isLoggedIn() ? emailTabIndex : 0);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the back press so the open tab can react first (the email tab closes its popup and
     * selection), as FeedActivity does.
     */
    protected void beforeBackPressed() {
        // currentTabTitle is not assigned in this class; the event carries whatever value is
        // stored there.
        ToggleState event = new ToggleState();
        event.label = currentTabTitle;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onBackPressed() {
        beforeBackPressed();

        // When a sidebar activity is present, the back press is handed to it.
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.onBackPressed();
        } else {
            // super.finish is called directly, so the sidebar check in this class's finish
            // override is skipped here.
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initSearch needs feedController, and the observer list must be filled
        // before it is registered.
        feedController = createFeedController();
        initSearch();
        addLifecycleObservers(lifecycleObservers);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeLifecycleObservers(lifecycleObservers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so badge broadcasts are handled only
        // between resume and pause.
        registerTabReceiver();

        // When the pending push action is email, the email tab is selected, which needs setupTabs
        // to have built the adapter.
        if("email".equals(PushNotifications.getPushActionId())){
            selectTab(getString(R.string.email));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(tabReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Page adapter whose pages come from a map keyed by tab position rather than from a list.
     */
    private static class TabPagerAdapter extends FragmentPagerAdapter {
        private static class TabEntry {
            Fragment fragment;
            String title;

            TabEntry(Fragment fragment, String title) {
                this.fragment = fragment;
                this.title = title;
            }
        }

        /**
         * Keyed by tab position; getItem and getPageTitle expect a key for every position below
         * getCount, which the gap-free indices from setupViewPager provide.
         */
        private final Map<Integer, TabEntry> entries = new HashMap<>(3);

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        int indexOfTitle(String title){
            for (final Integer num : entries.keySet()) {
                // Linear scan comparing titles; the title must not be null, and with duplicate
                // titles the first match found in iteration wins.
                if(title.equals(entries.get(num).title)){
                    return num;
                }
            }
            return -1;
        }

        void addFragment(Fragment fragment, String title, int index) {
            // Fragments are retained across configuration changes, and adding at an index already
            // in use replaces that entry.
            fragment.setRetainInstance(true);
            entries.put(index, new TabEntry(fragment, title));
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return entries.get(pos).fragment;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return entries.get(pos).title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }
}
