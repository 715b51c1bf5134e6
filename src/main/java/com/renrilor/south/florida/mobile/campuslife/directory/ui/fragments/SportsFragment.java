/*
 * Hosts the sports tabs: reads the feed settings, filters their item list into visible tabs, and
 * pages through one SportsChildFragment per tab in a ViewPager with a sliding tab strip. It is the
 * parent of each child and serves both as the TaskCache, a table of weak task references keyed by
 * feed URL that lets a recreated child find a fetch still running, and as the ImageLoader, backed
 * by one ImageFetcher that every tab shares. The fetcher is created in onCreate, paused and
 * resumed with the fragment, and shut down in onDestroy, while populateTabs runs in
 * onActivityCreated after onCreateView has found the pager.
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
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageFetcher;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class SportsFragment extends Fragment implements SportsChildFragment.ImageLoader, SportsChildFragment.TaskCache {

	private ViewPager pager = null;
	/**
	 * Values are weak, so an entry can outlive its task and then give back a reference whose get()
	 * is null.
	 */
	private Hashtable<String, WeakReference<ProgressTask>> taskRefs = new Hashtable<String, WeakReference<ProgressTask>>();
	private ImageFetcher imageLoader;
	private boolean reload = false;
	/**
	 * Overwritten by populateTabs when the settings define a window, then passed to every child.
	 */
	private int rssWindowDays = 365;


	/**
	 * Static Factory Method
	 */
	public static SportsFragment newInstance(boolean reload) {
		SportsFragment fragment = new SportsFragment();
		Bundle args = new Bundle();
		args.putBoolean("reload", reload);
		fragment.setArguments(args);
		return fragment;
	}

	private void populateTabs() {
		ArrayList<PlistDict> items = new ArrayList<PlistDict>();
		boolean isSignedIn = CommonUtil.isLoggedIn();
		PlistDict tabSettings = ModuleConfig.feedSettings.getResource();
		String sortOrder = tabSettings.getString("sortType");
		// A missing or blank sort type falls back to descending.
		if (CommonUtils.isBlank(sortOrder)) sortOrder = "descending";
		String windows14Day = tabSettings.getString("rssWindowDays");
		// An absent value keeps 365; a non-numeric one makes parseInt throw NumberFormatException.
		if (windows14Day != null) rssWindowDays = Integer.parseInt(windows14Day);

		PlistDict[] listDictArray = tabSettings.getDictArray("Items");
		// A missing Items array leaves no tabs, which leads to the no-sports message below.
		if (listDictArray == null) listDictArray = new PlistDict[0];

		boolean hasTabs = listDictArray.length > 4;

		DirectoryItem forumModule = HomeModuleManager.findDirectoryModule(Analytics.SPORTS_CATEGORY);

		for (PlistDict item : listDictArray) {
			if (TabVisibility.isVisible(Analytics.SPORTS_CATEGORY, item.getString("title"))) {
				// Items are skipped when no sports module is found.
				if ("true".equals(item.getString("visible")) && forumModule != null && forumModule.isVisible()) {
					// Private items appear only for signed-in users; any private value other than
					// exactly true counts as public.
					if (!"true".equals(item.getString("private")) || isSignedIn) {
						items.add(item);
					}
				}
			}
		}

		// Using the child fragment manager makes this fragment each child's parent, which the
		// children's onAttach casts rely on.
		SportsPagerAdapter adapter = new SportsPagerAdapter(getChildFragmentManager(), getActivity(), items,
			sortOrder, hasTabs);

		pager.setAdapter(adapter);

		final int actionbarColor = Style.getActionbarOverflowColor(getActivity());

		SlidingTabLayout tabLayout = (SlidingTabLayout) getView().findViewById(R.id.sliding_tabs);
		tabLayout.setTextColor(actionbarColor);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(getActivity()));
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return actionbarColor;
			}
		});
		tabLayout.setViewPager(pager);
		// One tab hides the strip but still shows its page; zero tabs also shows the no-sports
		// label.
		if (items.size() < 2) {
			tabLayout.setVisibility(View.GONE);
			if (items.isEmpty()) {
				TextView lblMsg = (TextView) getView().findViewById(android.R.id.empty);
				lblMsg.setText(getActivity().getString(R.string.msg_no_sports));
				lblMsg.setVisibility(View.VISIBLE);
			}
		} else {
			tabLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public WeakReference<ProgressTask> getTask(String itemUrl) {
		return taskRefs.get(itemUrl);
	}

	@Override
	public void loadImage(String url, ImageView imageView) {
		imageLoader.loadImage(url, imageView);
	}

	@Override
	public void setTask(String itemUrl, ProgressTask task) {
		// Replaces any task stored for the same URL, so tabs sharing a feed URL share one entry.
		taskRefs.put(itemUrl, new WeakReference<ProgressTask>(task));
	}

	@Override
	public void removeTask(String itemUrl) {
		taskRefs.remove(itemUrl);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateTabs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reload = getArguments().getBoolean("reload", false);
		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");
		config.configure(getActivity(), 0.25f);

		imageLoader = new ImageFetcher(getActivity(), 100, 80);
		// Same drawable that bindImage sets before each load, so rows look alike before and after
		// loading.
		imageLoader.setPlaceholder(R.drawable.icon_sports_item);
		imageLoader.setCacheEnabled(false);
		imageLoader.init(getActivity(), config);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_parent_news, null);
		pager = (ViewPager) v.findViewById(R.id.viewpager);
		return v;
	}

	@Override
	public void onDestroy() {
		if (imageLoader != null) {
			// Shuts down the fetcher this fragment created before the fragment itself is
			// destroyed.
			imageLoader.shutdown();
		}
		super.onDestroy();
	}


	@Override
	public void onPause() {
		if (imageLoader != null) {
			// The fetcher's paused state follows the fragment's pause and resume.
			imageLoader.setPaused(true);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (imageLoader != null) {
			imageLoader.setPaused(false);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Adapter
	private class SportsPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<PlistDict> items = new ArrayList<PlistDict>();
		private String sortOrder = null;
		private boolean reload = false;

		SportsPagerAdapter(FragmentManager fm, Context appContext, ArrayList<PlistDict> _items, String sortOrder, boolean marqueeView) {
			super(fm);
			items = _items;
			this.sortOrder = sortOrder;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int index) {
			// FragmentPagerAdapter calls this only for positions that have no fragment in the
			// child manager yet, so each child's arguments are fixed when it is first created.
			return SportsChildFragment.newInstance(items.get(index), sortOrder, reload, SportsFragment.this.reload, SportsFragment.this.rssWindowDays);
		}

		@Override
		public CharSequence getPageTitle(int index) {
			// Tab labels come straight from each item's title, the same value children use as
			// their key in the shared grouped map.
			String labelStr = items.get(index).getString("title");

			return labelStr;
		}
	}

}
