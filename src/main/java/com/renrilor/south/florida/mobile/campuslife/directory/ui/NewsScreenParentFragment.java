/*
 * Builds a tabbed ViewPager of news feeds from the "Items" list in user settings, with one
 * NewsChildFragment per visible feed. It also serves as the children's image loader and task
 * cache: one shared ImageLoader, and a map of weakly held tasks keyed by string. onCreate reads
 * the reload flag and builds the loader, onCreateView finds the pager, and onActivityCreated runs
 * setupPages, which needs both. Pausing and resuming pause or resume image work, and destruction
 * closes the image cache.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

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

import com.campus.app.analytics.Analytics;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Style;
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
 * Fragment to display the News/Announcements.
 */
public class NewsScreenParentFragment extends Fragment implements NewsChildFragment.ImageLoadListener,
								   NewsChildFragment.TaskCache {

	private ViewPager viewPager = null;
	private SlidingTabLayout tabLayout;
	/**
	 * Read from the arguments in onCreate and passed to every child page.
	 */
	private boolean reload = false;
	/**
	 * Weak references keep the map from holding tasks alive; a collected task leaves an entry
	 * whose get() returns null.
	 */
	private Hashtable<String, WeakReference<ProgressTask>> fragmentRefs = new Hashtable<String, WeakReference<ProgressTask>>();
	private ImageLoader imageLoader;
	/**
	 * Default window of 365, replaced by a numeric "rssWindowDays" setting when one is present.
	 */
	private int rssWindowDays = 365;

	/**
	 * Stored in the arguments Bundle, which survives fragment recreation, unlike a constructor
	 * field.
	 */
	public static NewsScreenParentFragment newInstance(boolean reload){
		NewsScreenParentFragment fragment = new NewsScreenParentFragment();
		Bundle args = new Bundle();
		args.putBoolean("reload", reload);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Serves one page per settings dictionary, titled by its "title" string.
	 */
	private class NewsPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<PlistDict> items = new ArrayList<PlistDict>();
		private Context context;
		private String sortType = null;
		private boolean cacheEnabled = false;

		public NewsPagerAdapter(FragmentManager fm, Context context, ArrayList<PlistDict> items, String sortType, boolean cacheEnabled) {
			super(fm);
			this.context = context;
			this.items = items;
			this.sortType = sortType;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when the page's fragment is not already
			// present; each new child receives the shared sort, reload and window settings.
			return NewsChildFragment.newInstance(items.get(position), sortType, cacheEnabled, reload, rssWindowDays);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return items.get(position).getString("title");
		}
	}

	/**
	 * Determine the pages to show and load them into
	 * the slider.
	 */
	private void setupPages(){
		ArrayList<PlistDict> items = new ArrayList<PlistDict>();

		boolean isPrivate = com.renrilor.south.florida.mobile.campuslife.CommonUtil.isLoggedIn();
		
		PlistDict userSettings = ModuleConfig.userSettings.getResource();
		String sortType = userSettings.getString("sortType");
		// A blank or missing sort type becomes "descending".
		sortType = CommonUtils.isBlank(sortType) ? "descending" : sortType;

		String rssWindowDays = userSettings.getString("rssWindowDays");
		if(rssWindowDays != null) {
			try {
				// A non-numeric value keeps the previous window, which is 365 by default.
				this.rssWindowDays = Integer.parseInt(rssWindowDays);
			}
			catch(NumberFormatException ex) {}
		}

		PlistDict[] subFeeds = userSettings.getDictArray("Items");
		// Missing "Items" becomes an empty array, leading to the no-news message below.
		subFeeds = subFeeds == null ? new PlistDict[0] : subFeeds;

		// Counted before filtering, so five configured feeds with only two visible still turn
		// caching on.
		boolean isCacheEnabled = subFeeds.length > 4;

		DirectoryItem parentItem = HomeModuleManager.findDirectoryModule(Analytics.SECTION_NEWS);

		for(PlistDict item : subFeeds) {

			// For DISABLED module don't show the tabs
			if(!TabVisibility.isVisible(Analytics.SECTION_NEWS, item.getString("title"))) {
				continue;
			}

			// A feed is kept only if its "visible" is exactly "true" and the parent news module is
			// visible. A feed marked private additionally requires a logged-in user; for example,
			// private "true" while logged out drops it.
			if("true".equals(item.getString("visible")) && parentItem.isVisible() && (!"true".equals(item.getString("private")) || isPrivate)) {
				items.add(item);
			}
		}

		NewsPagerAdapter pagerAdapter = new NewsPagerAdapter(getChildFragmentManager(), getActivity(), items, sortType, isCacheEnabled);
		viewPager.setAdapter(pagerAdapter);

		final int actionbarColor = Style.getActionbarOverflowColor(getActivity());

		tabLayout = (SlidingTabLayout) getView().findViewById(R.id.sliding_tabs);
		tabLayout.setTextColor(actionbarColor);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(getActivity()));
    	tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			
    		@Override
    		public int getIndicatorColor(int position) {
    			return actionbarColor;
    		}
    	});
    	tabLayout.setViewPager(viewPager);
	    		    	
    	// With a single feed the tab strip is hidden; with none, the empty-state message is shown
    	// instead.
    	if(items.size() < 2) {
    		tabLayout.setVisibility(View.GONE);
    		if(items.isEmpty()){
    			TextView tv = (TextView) getView().findViewById(android.R.id.empty);
    			tv.setText(getActivity().getString(R.string.msg_no_news));
    			tv.setVisibility(View.VISIBLE);
    		}
    	}
    	else{
    		tabLayout.setVisibility(View.VISIBLE);
    	}
	}

	@Override
	public WeakReference<ProgressTask> getTask(String key) {
		// Returns null when no task was stored under the key.
		return fragmentRefs.get(key);
	}

	@Override
	public void loadImage(String imageUrl, ImageView imageView) {
		imageLoader.loadImage(imageUrl, imageView);
	}

	@Override
	public void putTask(String key, ProgressTask task) {
		// Storing under an existing key replaces the earlier reference.
		fragmentRefs.put(key, new WeakReference<ProgressTask>(task));
	}

	@Override
	public void removeTask(String key) {
		fragmentRefs.remove(key);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupPages();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to false when the argument is absent.
		reload = getArguments().getBoolean("reload", false);

		ImageCache.ImageCacheConfig clm = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");
		clm.setMemCacheSizePercent(getActivity(), .25f); // Set memory cache to 25% of app memory
		imageLoader = new ImageLoader(getActivity(), 100, 80);
		imageLoader.setLoadingImage(R.drawable.icon_news_item); // Set default bitmap that displays over all tasks for updates images
		imageLoader.setFadeIn(false);
		imageLoader.addImageCache(getActivity(), clm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the pager is kept for setupPages, which runs later in
		// onActivityCreated.
		View v = inflater.inflate(R.layout.fragment_parent_news, null);
		viewPager = (ViewPager) v.findViewById(R.id.viewpager);
		return v;
	}

	@Override
	public void onDestroy() {
		if(imageLoader != null){
			// The cache is closed asynchronously before the superclass teardown.
			imageLoader.closeCacheAsync();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(imageLoader != null){
			// Image work is paused while the fragment is not in the foreground, and onResume
			// resumes it.
			imageLoader.setPauseWork(true);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(imageLoader != null){
			imageLoader.setPauseWork(false);
		}
	}
}
