/*
 * Shows video and news feeds as swipeable tabs, one child fragment per configured feed item that
 * passes the visibility and login checks. The fragment also serves its children through the two
 * interfaces it implements. It lends them a thumbnail image loader, which is created in onCreate,
 * paused and resumed with the fragment, and closed in onDestroy. It also keeps a tag-keyed
 * registry of weakly held progress tasks. Tabs are built in onActivityCreated, after onCreateView
 * has found the ViewPager, because setupTabs needs both that field and getView().
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class VideosNewsScreenParentFragment extends Fragment implements VideosNewsChildFragment.ImageLoader, VideosNewsChildFragment.TaskCache {

    private ViewPager viewPager = null;
    /**
     * Tasks are held only weakly, so a registered ProgressTask can be collected once nothing else
     * references it, and getTask then returns a reference whose get() is null. As a Hashtable it
     * rejects null keys, so a null tag throws a NullPointerException.
     */
    private Hashtable<String, WeakReference<ProgressTask>> callbackRefs = new Hashtable<>();
    private boolean reload = false;
    private com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader imageLoader;
    private SlidingTabLayout tabLayout;
    /**
     * Used when the settings have no rssWindowDays value; setupTabs overwrites it otherwise, and
     * each child fragment receives the value current when the adapter creates it.
     */
    private int rssWindowDays = 365;

    /**
     * The reload flag travels in the arguments Bundle, so it is still there when the system
     * re-creates the fragment; onCreate reads it back.
     */
    public static VideosNewsScreenParentFragment newInstance(boolean reload) {
        VideosNewsScreenParentFragment f = new VideosNewsScreenParentFragment();
        Bundle args = new Bundle();
        args.putBoolean("reload", reload);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        reload = getArguments().getBoolean("reload", false);

        ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");
        // The thumbnail cache may take a quarter of the memory cache budget.
        cacheConfig.setMemoryCachePercent(getActivity(), 0.25f);

        imageLoader = new com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader(getActivity(), 100, 80);
        // While a thumbnail loads, the view shows the videos icon with a play image centred over
        // it, and finished images appear without a fade.
        imageLoader.setLoadingImage(R.drawable.icon_videos_item);
        imageLoader.setLoadingDrawable(R.drawable.img_icon_play, Gravity.CENTER);
        imageLoader.setFadeIn(false);
        imageLoader.addImageCache(getActivity(), cacheConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parent_news, null);
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        return root;
    }

    @Override
    public void onDestroy() {
        if (imageLoader != null)
            imageLoader.closeCacheAsync();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Image work is held while the fragment is paused; onResume releases it after
        // super.onResume().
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

    /**
     * Reads the feed settings, filters the items, and wires the adapter, tab strip and empty
     * message; it must run after onCreateView, since it uses viewPager and getView().
     */
    private void setupTabs() {
        ArrayList<PlistDict> items = new ArrayList<>();
        boolean isLoggedIn = CommonUtil.isLoggedIn();
        PlistDict settings = ModuleConfig.libraryFeedSettings.getResource();

        String sortType = settings.getString("sortType");
        // A missing or blank sortType falls back to "descending" before it is handed to every
        // child.
        if (CommonUtils.isBlank(sortType))
            sortType = "descending";

        String rssWindowDaysString = settings.getString("rssWindowDays");
        if (rssWindowDaysString != null)
            rssWindowDays = Integer.parseInt(rssWindowDaysString);

        PlistDict[] settingsItems = settings.getDictArray("Items");
        // A missing Items array becomes empty, so no tabs are built and the no-videos message is
        // shown.
        if (settingsItems == null)
            settingsItems = new PlistDict[0];

        // Counted over all configured items before filtering; for example, 5 configured items with
        // only 2 visible still give true.
        boolean scrollable = (settingsItems.length > 4);

        DirectoryItem feedDirectoryItem = HomeModuleManager.findDirectoryModule(Analytics.SCREEN_VIDEOS_NEWS);

        for (PlistDict item : settingsItems) {
            // An item is kept only when all four tests pass. Its title must be visible for this
            // screen, its "visible" must be exactly "true" (a missing value drops it), and the
            // directory module must be visible. It must also be non-private or the user must be
            // logged in, so "private"="true" with a logged-out user drops it.
            if (TabVisibility.isVisible(Analytics.SCREEN_VIDEOS_NEWS, item.getString("title")) && "true".equals(item.getString("visible")) && feedDirectoryItem.isVisible() && (!"true".equals(item.getString("private")) || isLoggedIn))
                items.add(item);
        }

        VideosNewsPagerAdapter adapter = new VideosNewsPagerAdapter(getChildFragmentManager(), getActivity(), items, sortType, scrollable);
        viewPager.setAdapter(adapter);

        // One colour serves both the tab text and the selection indicator, whatever the position.
        final int color = Style.getActionbarOverflowColor(getActivity());
        tabLayout = (SlidingTabLayout) getView().findViewById(R.id.sliding_tabs);
        tabLayout.setTextColor(color);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(getActivity()));
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return color;
            }
        });
        tabLayout.setViewPager(viewPager);

        // With one item the strip is hidden and that single page fills the pager; with none the
        // strip is hidden and the empty TextView shows the no-videos message.
        if (items.size() < 2) {
            tabLayout.setVisibility(View.GONE);

            if (items.isEmpty()) {
                //no feeds, so show the empty TextView instead
                TextView tv = (TextView)getView().findViewById(android.R.id.empty);
                tv.setText(getActivity().getString(R.string.msg_no_videos));
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null when no task was ever registered under the tag, or after removeTask.
     */
    @Override
    public WeakReference<ProgressTask> getTask(String tag) {
        return callbackRefs.get(tag);
    }

    @Override
    public void loadImage(String url, ImageView iv) {
        imageLoader.loadImage(url, iv);
    }

    /**
     * Adapter for the ViewPager
     */
    private class VideosNewsPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        /**
         * Holds the filtered list from setupTabs, so page count, titles and children all come from
         * the same items in the same order.
         */
        private ArrayList<PlistDict> items = new ArrayList<>();
        private String sortType = null;
        private boolean includePrivate = false;

        public VideosNewsPagerAdapter(FragmentManager fm, Context context, ArrayList<PlistDict> items, String sortType, boolean includePrivate) {
            super(fm);
            this.context = context;
            this.items = items;
            this.sortType = sortType;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position already exists in
         * the child FragmentManager. A new child gets the outer reload and rssWindowDays values as
         * they stand at that moment.
         */
        @Override
        public Fragment getItem(int position) {
            PlistDict item = items.get(position);
            return VideosNewsChildFragment.newInstance(item, sortType, includePrivate, reload, rssWindowDays);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the same key that setupTabs checked against TabVisibility.
            PlistDict item = items.get(position);
            return item.getString("title");
        }
    }

    @Override
    public void putTask(String tag, ProgressTask callback) {
        // A second put with the same tag replaces the earlier reference.
        callbackRefs.put(tag, new WeakReference<ProgressTask>(callback));
    }

    @Override
    public void removeTask(String tag) {
        callbackRefs.remove(tag);
    }
}
