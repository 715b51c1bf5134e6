/*
 * Shows the visible RSS feeds of one module as pages of a ViewPager with a sliding tab strip, each
 * page being a child fragment built from one feed's config. onCreate reads the arguments and
 * builds an image loader with a memory cache. onCreateView captures the pager, and
 * onActivityCreated then runs populateTabs, which looks up the module's config, filters its feeds
 * and installs the adapter and tabs. Child fragments call back through loadImage and the task
 * methods, sharing the one loader and a string-keyed table of weak task references. The pause,
 * resume and destroy callbacks pause, resume and close that loader.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.PlistDict;
import com.campus.app.modules.RssFeedModuleConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * RSSFeeds Fragment
 * Shows the RSS feeds of a module as pager tabs.
 */
public class RssFeedFragment extends Fragment 
    implements RssFeedChildFragment.ImageLoader, RssFeedChildFragment.TaskCache 
{
    private String moduleName = null;
    private ViewPager viewPager = null;
    private boolean reload = false;
    /**
     * Defaults to 365 and is replaced only when the module config has rssWindowDays; each child
     * page receives the value current when it is created.
     */
    private int windowDays = 365;
    /**
     * findFeedConfig overwrites this from the entry's version. onCreate reads the default before
     * that happens, while getItem passes the later value to child pages.
     */
    private int iconResId = R.drawable.icon_rss_feed1_item;
    
    /**
     * Stays null when no module config is found, otherwise becomes the configured value or "true"
     * when blank; it is passed as-is to every child page.
     */
    private String displayDetailsPage;
    
    /**
     * Holds weak references, so an entry can outlive its task: getTask may return a reference
     * whose get() is null, or null when the key was never stored or was removed.
     */
    private Hashtable<String, WeakReference<ProgressTask>> fragmentRefs = 
        new Hashtable<String, WeakReference<ProgressTask>>();

    private ImageLoader imageLoader;
    
    /**
     * Arguments go in a Bundle so they survive the fragment being recreated; onCreate reads the
     * same two keys back.
     */
    public static RssFeedFragment newInstance(String modulename, boolean reload) {
        RssFeedFragment rssFeedsFragment = new RssFeedFragment();

        Bundle args = new Bundle();
        args.putString("modulename", modulename);
        args.putBoolean("reload", reload);
        rssFeedsFragment.setArguments(args);
        return rssFeedsFragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateTabs();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only non-null when the fragment was built through newInstance or
        // otherwise given arguments.
        moduleName = getArguments().getString("modulename");
        reload = getArguments().getBoolean("reload", false);
        
        // The memory cache is sized with 0.25f of the activity's memory budget and uses the
        // "thumbs" cache name.
        ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(getActivity(), 0.25f);
        
        // The loader is created before any child page exists, so loadImage can rely on it being
        // non-null.
        imageLoader = new ImageLoader(getActivity(), 100, 80);
        imageLoader.setLoadingImage(iconResId);
        imageLoader.setFadeIn(false);
        imageLoader.addImageCache(getActivity(), cacheParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        // Inflated without a parent, so the root gets no layout params from container.
        View root = inflater.inflate(R.layout.fragment_parent_news, null);
        
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        
        return root;
    }

    @Override
    public void onDestroy() {
        // Closing asynchronously lets cache cleanup finish off the main thread as the fragment
        // goes away.
        if (imageLoader != null)
        	imageLoader.closeCacheAsync();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paused work stops image loading while the fragment is not in the foreground; onResume
        // clears it again after super.onResume.
        if (imageLoader != null)
            imageLoader.setPauseWork(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (imageLoader != null)
            imageLoader.setPauseWork(false);
    }

    @Override
    public void loadImage(String imageUrl, ImageView imageView) {
        imageLoader.loadImage(imageUrl, imageView);
    }

    @Override
    public void putTask(String key, ProgressTask task) {
        // A second put with the same key replaces the earlier reference.
        fragmentRefs.put(key, new WeakReference<ProgressTask>(task));
    }

    @Override
    public void removeTask(String key) {
        fragmentRefs.remove(key);
    }

    @Override
    public WeakReference<ProgressTask> getTask(String key) {
        return fragmentRefs.get(key);
    }    
    
    private void populateTabs() {

        ArrayList<PlistDict> visibleFeeds = new ArrayList<PlistDict>();
        
        // Login state is read once, so private feeds are filtered by the state at the time the
        // tabs are built.
        boolean loggedIn = CommonUtil.isLoggedIn();
        
        String sortType = "descending";
        boolean showThumbnailCountExceeded = false;
        PlistDict config = findFeedConfig(moduleName);
        if (config != null) {
            // A blank or missing sortType falls back to "descending", as it does when there is no
            // config at all.
            sortType = config.getString("sortType");
            if (CommonUtils.isBlank(sortType))
                sortType = "descending";
            
            displayDetailsPage = config.getString("displayRSSDetailsPage");
            if (CommonUtils.isBlank(displayDetailsPage))
            	displayDetailsPage = "true";
            
            String rssWindowDays = config.getString("rssWindowDays");
            // Any non-null value is parsed directly, so a non-numeric string throws
            // NumberFormatException; null keeps the current window.
            if (rssWindowDays != null)
                windowDays = Integer.parseInt(rssWindowDays);
            
            PlistDict[] feeds = config.getDictArray("Items");
            if (feeds == null)
                feeds = new PlistDict[0];
            // Counts every configured feed, not just visible ones: five configured feeds give true
            // even if only two are shown.
            showThumbnailCountExceeded = (feeds.length > 4);
            
            // Keeps only digits of the module name, e.g. "rssfeed3" gives 3; a name without digits
            // uses the 0 fallback passed to parseIntOr.
            int moduleNumber = Util.parseIntOr(moduleName.replaceAll("[^0-9]", ""), 0);
            String directoryId = Analytics.MODULE_PREFIX + moduleNumber;
            DirectoryItem newsFeedModule = HomeModuleManager.findDirectoryModule(directoryId);
            
            for (int i = 0, n = feeds.length; i < n; i++) {
            	PlistDict feed = feeds[i];
                // A feed is shown only when its title tab is visible, its "visible" value is
                // exactly "true", the directory module exists and is visible, and it is not
                // private unless the user is logged in; a missing "visible" key excludes it.
                if (TabVisibility.isVisible(directoryId, feed.getString("title")) &&
                        "true".equals(feed.getString("visible")) &&
                        (newsFeedModule != null && newsFeedModule.isVisible()) && 
                        (!"true".equals(feed.getString("private")) || loggedIn))
                {
                    visibleFeeds.add(feed);
                }
            }
        }
        
        // The adapter is set even with no feeds, leaving an empty pager; child pages go through
        // the child fragment manager so they are nested in this fragment.
        RssFeedPagerAdapter adapter = new RssFeedPagerAdapter(
                getChildFragmentManager(), getActivity(), visibleFeeds, sortType, 
                showThumbnailCountExceeded);
        
        viewPager.setAdapter(adapter);
        
        // Declared final so the colorizer callback can capture it; tab text and indicator share
        // this colour.
        final int overflowColor = Style.getActionbarOverflowColor(getActivity());
        
        // getView is non-null here because onActivityCreated runs after onCreateView.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout)getView().findViewById(R.id.sliding_tabs);
        slidingTabLayout.setTextColor(overflowColor);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(getActivity()));
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return overflowColor;
            }
        });
        slidingTabLayout.setViewPager(viewPager);
        
        // Tabs are hidden when there are fewer than two feeds
        if (visibleFeeds.size() < 2) {
        	slidingTabLayout.setVisibility(View.GONE);
        	// Only the zero-feed case shows the empty message; a single feed shows its page with
        	// no tabs.
        	if (visibleFeeds.isEmpty()) {
        	    TextView emptyView = (TextView)getView().findViewById(android.R.id.empty);
        	    emptyView.setText(getActivity().getString(R.string.msg_no_rss_feeds));
                emptyView.setVisibility(View.VISIBLE);
        	}
        } else {
            slidingTabLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Scans the tab entries in order and returns the resource of the first entry whose non-blank
     * module name matches, or null if none does. As a side effect it sets iconResId from that
     * entry's version; versions outside 1 to 10 leave the icon unchanged.
     */
    private PlistDict findFeedConfig(String moduleName) {
        int tabEntriesCount = ModuleConfig.tabEntries.size();
        for (int i = 0; i < tabEntriesCount; i++) {
            RssFeedModuleConfig tabEntry = ModuleConfig.tabEntries.get(i);
            if (!CommonUtils.isBlank(tabEntry.getModuleName())) {
                if (tabEntry.getModuleName().equals(moduleName)) {
                    switch (tabEntry.getVersion()) {
                    case 1:
                        iconResId = R.drawable.icon_rss_feed1_item;
                        break;
                    case 2:
                        iconResId = R.drawable.icon_rss_feed2_item;
                        break;
                    case 3:
                        iconResId = R.drawable.icon_rss_feed3_item;
                        break;
                    case 4:
                        iconResId = R.drawable.icon_rss_feed4_item;
                        break;
                    case 5:
                        iconResId = R.drawable.icon_rss_feed5_item;
                        break;
                    case 6:
                        iconResId = R.drawable.icon_rss_feed6_item;
                        break;
                    case 7:
                        iconResId = R.drawable.icon_rss_feed7_item;
                        break;
                    case 8:
                        iconResId = R.drawable.icon_rss_feed8_item;
                        break;
                    case 9:
                        iconResId = R.drawable.icon_rss_feed9_item;
                        break;
                    case 10:
                        iconResId = R.drawable.icon_rss_feed10_item;
                        break;
                    }
                    return tabEntry.getResource();
                }
            }
        }
        return null;
    }
    
    /**
     * Inner class so getItem reads the outer fragment's reload, windowDays, displayDetailsPage and
     * iconResId at the moment a page is created.
     */
    private class RssFeedPagerAdapter extends FragmentPagerAdapter {

        private Context context;
        private ArrayList<PlistDict> feeds = new ArrayList<PlistDict>();
        private String sortType = null;
        private boolean showThumbnailCountExceeded = false;
        
        RssFeedPagerAdapter(FragmentManager fm, Context context, 
                ArrayList<PlistDict> configs, String sortType, boolean showThumbnailCountExceeded) 
        {
            super(fm);
            this.context = context;
            this.feeds = configs;
            this.sortType =  sortType;
            this.showThumbnailCountExceeded = showThumbnailCountExceeded;
        }

        @Override
        public int getCount() {
            return feeds.size();
        }

        /**
         * FragmentPagerAdapter only calls this when no fragment exists yet for the position, so
         * each feed's child fragment is built once and then reused.
         */
        @Override
        public Fragment getItem(int position) {
            return RssFeedChildFragment.newInstance(feeds.get(position), sortType, 
                    showThumbnailCountExceeded, reload, windowDays, displayDetailsPage, iconResId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // This title labels the feed's tab and matches the title used in the tab visibility
            // check above.
            return feeds.get(position).getString("title");
        }        
    }
}
