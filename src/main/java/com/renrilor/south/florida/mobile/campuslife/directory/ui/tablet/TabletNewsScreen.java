/*
 * Shows news entries from several configured feeds in a five-column grid, with a header dropdown
 * that filters by feed. loadNews reads the feed list from user settings and keeps each feed that
 * is visible and allowed for the current login state. For each kept feed it either reuses entries
 * already in the static map PushNotificationStateStore.announcementArrayByGroup or starts an RSS
 * or Twitter task. Those tasks store their results in that map and append them to NewsAdapter. The
 * adapter holds the merged list of every feed plus the list currently shown, and the dropdown
 * swaps between them. The image loader pauses while the grid flings, exits early while the screen
 * is paused, and closes on destroy.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.ArrayDeduplicator;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AuthenticationWebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TwitterFeedTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class TabletNewsScreen extends AbstractScreen implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set once, when the class is loaded; getView shows this time for entries whose timestamp is
	 * 0.
	 */
	static long startTime = System.currentTimeMillis();

	private GridView gridView;
	private NewsAdapter adapter;
	private String title;

	/** Spinner */
	private TextView spinnerView = null;
	private String[] menuItems;
	// How many days worth of content to display.
	private int windowDays = 365;
	/**
	 * Titles of the feeds that passed the filters in the last loadNews, in configuration order;
	 * the dropdown menu is built from them.
	 */
	private ArrayList<String> titles = new ArrayList<String>();

	private ImageLoader imageLoader;

	/**
	 * With feeds A, B and C the menu becomes All, A, B, C, so menu index 0 is All; with one feed
	 * the menu is just that title. The offsets are -40 and -36 dp converted to pixels: at density
	 * 2, -80 + 0.5 truncates to -79 and -72 + 0.5 to -71.
	 */
	private void showSpinnerMenu(View view) {
		popupMenu = PopupMenu.create(this);
		String[] menuItems = titles.toArray(new String[titles.size()]);
		if (menuItems.length > 1) {
			this.menuItems = new String[menuItems.length + 1];
			this.menuItems[0] = "All";
			System.arraycopy(menuItems, 0, this.menuItems, 1, menuItems.length);
		} else {
			this.menuItems = menuItems;
		}
		popupMenu.setItems(this.menuItems);

		final float density = getResources().getDisplayMetrics().density;
		final int offsetX = (int) ((float) (-40) * density + 0.5f);
		final int offsetY = (int) ((float) (-36) * density + 0.5f);
		popupMenu.showAsDropDown(view, offsetX, offsetY);
	}

	public void sortItems(Feed.FeedEntry[] entries) {
		// Sorts the given array in place, so every caller's array is reordered.
		Arrays.sort(entries, new SortUtils.DescendingDateComparator());
	}

	public void loadNews(boolean refresh) {

		if (refresh) {
			adapter.clearItems();
			PushNotificationStateStore.announcementArrayByGroup.clear();
			imageLoader.clearCacheAsync();
		}
		titles.clear();
		boolean isLoggedIn = CommonUtil.isLoggedIn();

		PlistDict feedData = ModuleConfig.userSettings.getResource();
		String rssWindowDays = feedData.getString("rssWindowDays");
		if (rssWindowDays != null) {
			// Integer.parseInt throws NumberFormatException on a value that is not a number.
			windowDays = Integer.parseInt(rssWindowDays);
		}

		PlistDict[] dictItems = feedData.getDictArray("Items");
		dictItems = dictItems == null ? new PlistDict[0] : dictItems;
		final DirectoryItem classListItem = HomeModuleManager.findDirectoryModule(Analytics.NEWS_MODULE);
		for (PlistDict item : dictItems) {
			// The news module's own visibility applies to every item, so if it is hidden, no feed
			// is loaded at all.
			if (TabVisibility.isVisible(Analytics.NEWS_MODULE, item.getString("title")) && "true".equals(item.getString("visible")) && classListItem.isVisible()) {
				boolean isPrivate = "true".equals(item.getString("private"));
				if (isPrivate && !isLoggedIn) {
					continue;
				}
				String itemTitle = item.getString("title");
				titles.add(itemTitle);

				Feed.FeedEntry[] items = PushNotificationStateStore.announcementArrayByGroup.get(itemTitle);

				// Only a non-empty cached array counts as a hit; null or empty starts a new fetch.
				if (items != null && items.length > 0) {
					// 2: get from the cache
					adapter.appendItems(items);
				} else {
					String url = item.getString("url");
					if (!CommonUtils.isBlank(url)) {
						// The title is recorded with a null value until a task stores its entries
						// under it.
						PushNotificationStateStore.announcementArrayByGroup.put(itemTitle, null);
						if (isTwitterUrl(url)) {
							// Without a Twitter login, this feed is not loaded on this pass; the
							// authentication screen is opened instead.
							if (this.isTwitterLoggedIn()) {
								// 3: try to load twitter news
								new TwitterNewsTask(this, url, itemTitle, refresh, isPrivate, null).execute();
							} else {
								// 4: try to login
								new AuthenticationTask(this).execute();
							}
						} else {
							// 5: get from the network
							new RssNewsTask(this, url, itemTitle, refresh, isPrivate, null, windowDays).execute();
						}
					}
				}
			}
		}

		// The dropdown appears only when there are two or more feeds, and it starts on All.
		if (titles.size() > 1) {
			spinnerView.setText(getString(R.string.all));
			// sets accessibility support
			if (accessibilityEnabled) {
				// retrieves global description
				String glHint = getString(R.string.global_dropdown_selected_content_desc);
				// adjusts values inside the global description
				glHint = glHint.replace("?", (titles != null && titles.size() > 0 ? titles.size() + 1 : 1) + "");
				// In the template, "?" and "*" become the menu size (feeds plus All, so 4 for
				// three feeds) and "#" becomes All's position, 1.
				glHint = glHint.replace("#", " " + 1 + " ");
				glHint = glHint.replace("*", (titles != null && titles.size() > 0 ? (1 + titles.size()) : 1) + "");
				// sets the content description on the item
				glHint += " ?  ";
				glHint += getString(R.string.all);
				glHint += " ? " + getString(R.string.global_button_double_tap_open_news_list_title);

				spinnerView.setContentDescription(glHint);
			}
			spinnerView.setVisibility(View.VISIBLE);
		} else {
			spinnerView.setVisibility(View.GONE);
		}
	}

	/**
	 * All click events from this screen.
	 */

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.header_spinner_view_id) {
			showSpinnerMenu(v);
		} else if (id == R.id.header_refresh_view_id) {
			// A refresh tap is ignored while a load is showing progress.
			if (!isProgressShowing()) {
				loadNews(true);
			}
		} else if (id == R.id.popup_list_item_id) {
			if (popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			// gets the selected item
			String tag = (String) v.getTag();
			// Display all the RSS Feeds' news in the GridView.
			if (getString(R.string.all).equals(tag)) {
				// Passing null brings back the merged list of every feed.
				adapter.replaceItems(null);
				spinnerView.setText(getString(R.string.all));
				// sets content description for the spinner
				if (accessibilityEnabled) {
					int i;
					// retrieves position for the selected item
					for (i = 0; i <= menuItems.length; i++) {
						if (menuItems[i].equalsIgnoreCase(tag)) {
							break;
						}
					}
					// retrieves global description
					String glHint = getString(R.string.global_dropdown_selected_content_desc);
					// adjusts values inside the global description
					glHint = glHint.replace("?", (titles != null && titles.size() > 0 ? titles.size() + 1 : 1) + "");
					glHint = glHint.replace("#", i == 0 ? "1" : (i + 1) + "");
					glHint = glHint.replace("*", (titles != null && titles.size() > 0 ? (1 + titles.size()) : 1) + "");
					// sets the content description on the item
					glHint += " ?  ";
					glHint += getString(R.string.all);
					glHint += " ? " + getString(R.string.global_button_double_tap_open_news_list_title);

					spinnerView.setContentDescription(glHint);
				}
			} else {
				// extract selected item position
				int i;
				// retrieves position for the selected item
				for (i = 0; i <= menuItems.length; i++) {
					if (menuItems[i].equalsIgnoreCase(tag)) {
						break;
					}
				}

				// Shows the entries cached for the chosen feed, or an empty array, which makes the
				// grid fall back to its empty view.
				Feed.FeedEntry[] list = PushNotificationStateStore.announcementArrayByGroup.get(menuItems[i]);
				adapter.replaceItems(list == null ? new Feed.FeedEntry[0] : list);

				spinnerView.setText(menuItems[i]);
				// sets accessibility support
				if (accessibilityEnabled) {
					// retrieves global description
					String glHint = getString(R.string.global_dropdown_selected_content_desc);
					// adjusts values inside the global description
					glHint = glHint.replace("?", menuItems.length + "");
					glHint = glHint.replace("#", i != 0 ? (i + 1) + "" : "1");
					glHint = glHint.replace("*", menuItems.length + "");
					// gets tab title
					String btnDesc = menuItems[i];

					// sets the content description on the item
					glHint += "  ? ";
					glHint += btnDesc;
					glHint += " ? " + getString(R.string.global_button_double_tap_open_news_list_title);

					spinnerView.setContentDescription(glHint);
				}
				((TextView) findViewById(R.id.news_empty)).setText(R.string.msg_no_news);
			}
		}
	}

	/* Lifecycle */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageTitle = Analytics.NEWS_SCREEN;
		setContentView(R.layout.screen_grid_news);

		// initializing top banner
		title = getIntent().getStringExtra("com.dub.app.banner_title");
		title = title == null ? getString(R.string.news) : title;

		// initializing grid view
		gridView = (GridView) findViewById(R.id.news_grid_id);
		adapter = new NewsAdapter(this);

		// initializing grid view
		TextView emptyView = (TextView) findViewById(R.id.news_empty);
		emptyView.setText(getString(R.string.msg_no_news));
		gridView.setEmptyView(emptyView);

		// initialize grid view
		gridView.setNumColumns(5);
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		// Each of the five columns is a fifth of the display width, for example 256 px on a
		// display 1280 px wide.
		gridView.setColumnWidth(point.x / 5);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		/** Set the onscroll event of the grid view. */
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				// Image work is paused only during a fling and resumes for any other scroll state.
				imageLoader.setPauseWork(state == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			}

			@Override
			public void onScroll(AbsListView view, int first, int start, int total) {
			}
		});

		// sets up the header
		setupHeader(title, this);
		setHeaderButtonsVisible(false, true, false);

		// resolves spinner menu
		spinnerView = (TextView) findViewById(R.id.header_spinner_view_id);
		spinnerView.setVisibility(View.GONE);
		spinnerView.setOnClickListener(this);
		spinnerView.setTextColor(Style.getTextBannerColor(this));

		// resolves the color for the icon
		LightingColorFilter cf = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
		Drawable drawable = getResources().getDrawable(R.drawable.img_nav_ico_dropdown);
		drawable.setColorFilter(cf);
		spinnerView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

		// remove old title
		findViewById(R.id.news_feed_title).setVisibility(View.GONE);

		/** The fatory which creates and initializes the image loader. */
		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, "thumbs");
		// The memory part of the thumbnail cache is set to a quarter of the app's memory.
		config.setMemCacheSizePercent(this, 0.25f);

		// The image loader is built before the closing loadNews call because both a refresh and
		// adapter binding use it.
		imageLoader = new ImageLoader(this, 100, 80);
		imageLoader.setLoadingImage(R.drawable.icon_news_item);
		imageLoader.setFadeIn(false);
		imageLoader.addImageCache(this, config);
		/** load the news feeds from the caches and the network. */
		loadNews(false);
	}

	@Override
	public void onDestroy() {

		// releases the image loader
		if (imageLoader != null) {
			imageLoader.closeCacheAsync();
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// getView puts the entry in the cell's tag; it is stored in the shared field before the
		// detail screen opens. An entry with a blank link opens nothing.
		PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) v.getTag();
		String webUrl = PushNotificationStateStore.currentFeedEntry.getLink();

		if (!CommonUtils.isBlank(webUrl)) {
			Intent newsIntent = new Intent(this, WebScreenNew.class);
			newsIntent.putExtra("com.dub.app.web_url", webUrl);
			newsIntent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
			newsIntent.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());

			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing WebScreenNew in the task and drops any
			// activities above it.
			newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newsIntent);

			// tracks the UI event
			Analytics.getInstance().trackEvent(Analytics.NEWS_ITEM_OPENED);
		}
	}

	@Override
	public void onPause() {

		// sets the lock for the image loader
		if (imageLoader != null) {
			// Pending image tasks end early while the screen is not visible.
			imageLoader.setExitTasksEarly(true);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// unsets the lock for the image loader
		if (imageLoader != null) {
			imageLoader.setExitTasksEarly(false);
		}

		if (adapter != null) {
			// Rebinding the grid on resume restarts image loads that ended early during the pause.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds allItems, the merged entries of every feed, and items, the array on screen, which is
	 * either allItems or one feed's entries.
	 */
	private class NewsAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private Context context;
		private Feed.FeedEntry[] items = new Feed.FeedEntry[0];
		private Feed.FeedEntry[] allItems = new Feed.FeedEntry[0];

		public NewsAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void clearItems() {
			items = new Feed.FeedEntry[0];
			allItems = new Feed.FeedEntry[0];
			notifyDataSetChanged();
		}

		public void appendItems(Feed.FeedEntry[] entries) {
			// Joins the merged list and the new entries, removes duplicates with ArrayDeduplicator
			// and points both arrays at the result, so appending always drops a single-feed filter
			// and shows every feed again.
			Feed.FeedEntry[] various = new Feed.FeedEntry[allItems.length + entries.length];
			System.arraycopy(allItems, 0, various, 0, allItems.length);
			System.arraycopy(entries, 0, various, allItems.length, entries.length);
			Feed.FeedEntry[] newItems = ArrayDeduplicator.removeDuplicates(various);
			items = newItems;
			allItems = newItems;
			if (items != null) {
				sortItems(items);
				notifyDataSetChanged();
			}
		}

		public void replaceItems(Feed.FeedEntry[] entries) {
			// A given array is sorted in place, and that array is the same one held in the shared
			// feed map.
			items = entries == null ? allItems : entries;
			if (items != null) {
				sortItems(items);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int p) {
			return items[p];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup root) {

			Feed.FeedEntry item = items[position];
			if (v == null) {
				v = inflater.inflate(R.layout.widget_news_grid_item, null);
			}

			ImageView img = (ImageView) v.findViewById(R.id.imgNewsItem);
			// The placeholder is set before each load, so a recycled cell does not show the last
			// cell's image. An image URL is tried first, then a thumbnail.
			img.setImageResource(R.drawable.icon_news_item);

			/** Load the news feed entry's image. */
			if (!CommonUtils.isBlank(item.getString("image"))) {
				imageLoader.loadImage(item.getString("image"), img);
			} else if (!CommonUtils.isBlank(item.getString("thumbnail"))) {
				imageLoader.loadImage(item.getString("thumbnail"), img);
			}

			/** Load the companion text. */
			TextView txtTitleDesc = (TextView) v.findViewById(R.id.lblTitleDes);

			// set on every bind: a recycled view would keep the previous cell's description
			txtTitleDesc.setText(CommonUtils.isBlank(item.getDescription()) ? "" : Html.fromHtml(item.getDescription()));

			/** Format the date. */
			long milis = item.getTimestamp();

			TextView txtDateSince = (TextView) v.findViewById(R.id.lblDateSince);

			// there is more than 1 week difference between now and the date item, so we need to show the extended date
			if (milis < System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7)) {
				txtDateSince.setText(ItemListTask.formatDate("MMM dd, yyyy", milis == 0 ? startTime : milis));
			} else {
				// we just need to show the relative time
				String d = ItemListTask.formatRelativeTime(context, milis == 0 ? startTime : milis, System.currentTimeMillis());
				txtDateSince.setText(d);
			}

			v.setTag(item);
			return v;
		}
	}

	/** Load twitter news in background. */
	private class TwitterNewsTask extends TwitterFeedTask {

		private String title;

		/**
		 * A weak reference lets the screen be collected while the task runs; showResult then does
		 * nothing.
		 */
		private WeakReference<TabletNewsScreen> screenRef;

		public TwitterNewsTask(TabletNewsScreen context, String url, String title, boolean reload, boolean isPrivate, String query) {
			super(url, reload, isPrivate, query);
			this.title = title;
			this.screenRef = new WeakReference<TabletNewsScreen>(context);
		}

		/**
		 * Progress is hidden even when there is no result; an empty result leaves the map's null
		 * entry and the adapter as they were.
		 */
		protected void showResult(Feed.FeedEntry[] result) {

			if (screenRef.get() == null) {
				return;
			}

			TabletNewsScreen screen = screenRef.get();
			screen.setProgressVisible(false);

			if (result == null || result.length == 0) {
				return;
			}
			PushNotificationStateStore.announcementArrayByGroup.put(title, result);
			screen.adapter.appendItems(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((Feed.FeedEntry[]) result);
		}

		@Override
		protected void onPreExecute() {
			screenRef.get().setProgressVisible(true);
		}
	}

	/** Convert rss xml url to rss items. */
	private class RssNewsTask extends ItemListTask {

		/**
		 * As in the Twitter task, the weak reference lets a finished task skip the screen once it
		 * is gone.
		 */
		private WeakReference<TabletNewsScreen> screenRef;
		private String title;

		public RssNewsTask(TabletNewsScreen context, String url, String title, boolean reload, boolean isPrivate, String query, int rssWindowDays) {
			super(context, url, reload, isPrivate, query, rssWindowDays);
			this.screenRef = new WeakReference<TabletNewsScreen>(context);
			this.title = title;
		}

		protected void showResult(Feed.FeedEntry[] result) {

			if (screenRef.get() == null) {
				return;
			}

			TabletNewsScreen screen = screenRef.get();
			screen.setProgressVisible(false);

			if (result == null || result.length == 0) {
				return;
			}
			PushNotificationStateStore.announcementArrayByGroup.put(title, result);
			screen.adapter.appendItems(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((Feed.FeedEntry[]) result);
		}

		@Override
		protected void onPreExecute() {
			screenRef.get().setProgressVisible(true);
		}
	}

	/**
	 * Fetches the Twitter authentication URL in the background and opens AuthenticationWebScreen
	 * for a result, using AbstractScreen.minApiLevel as the request code; a blank URL opens
	 * nothing.
	 */
	private class AuthenticationTask extends BaseNewsTask {

		public AuthenticationTask(Context context) {
			super();
		}

		protected void openAuthentication(String authUrl) {
			if (!CommonUtils.isBlank(authUrl)) {
				Intent authIntent = new Intent(TabletNewsScreen.this, AuthenticationWebScreen.class);
				authIntent.putExtra("com.dub.app.web_url", authUrl);
				TabletNewsScreen.this.startActivityForResult(authIntent, AbstractScreen.minApiLevel);
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			openAuthentication((String) result);
		}
	}

	/**
	 * doInBackground ignores its parameters and returns the screen's Twitter authentication URL
	 * through loadUrl.
	 */
	private class BaseNewsTask extends ProgressTask {
		public BaseNewsTask() {
		}

		protected String loadUrl(Object... params) {
			return TabletNewsScreen.this.getTwitterAuthUrl();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadUrl(params);
		}
	}

}
