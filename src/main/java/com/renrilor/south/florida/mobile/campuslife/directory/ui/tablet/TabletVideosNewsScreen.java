/*
 * Shows video feed entries from the configured sections in a five-column grid, with a header
 * dropdown to filter by section. loadVideos reads the section list from ModuleConfig and keeps the
 * sections that pass the visibility and login checks. Entries already cached in
 * PushNotificationStateStore.announcementArrayByTerm under a section's title go straight into the
 * adapter; other sections each start a VideoLoadTask, whose result is cached and appended.
 * pendingLoads counts running tasks to drive the loading indicator. Choosing a dropdown entry
 * swaps the adapter's visible array for that section's cached array, and tapping a cell opens its
 * resolved link in WebScreenNew.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class TabletVideosNewsScreen extends AbstractScreen implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Captured once when the class loads; entries whose timestamp is 0 are dated with this value
	 * instead.
	 */
	static long launchTime = System.currentTimeMillis();
	/**
	 * Defaults to 365 and is overwritten by the config's "rssWindowDays" in loadVideos before any
	 * task is created, so each task gets the configured window.
	 */
	private int rssWindowDays = 365;
	/**
	 * Rebuilt each time the menu opens; onClick finds the selected name's index in this array, so
	 * a menu must have been shown before a popup item is handled.
	 */
	private String[] dropdownNames;
	/**
	 * Titles of the sections that passed the filters on the last loadVideos, in config order; the
	 * dropdown and its accessibility counts are built from it.
	 */
	private ArrayList<String> sectionTitles = new ArrayList<String>();
	private VideoGridAdapter gridAdapter;
	private GridView newsGrid;
	private ImageLoader imageLoader;
	private TextView spinnerText = null;
	private String bannerTitle;
	/**
	 * Incremented in onPreExecute and decremented in deliverResult, so the loading indicator stays
	 * on until the last outstanding section finishes.
	 */
	private int pendingLoads = 0;

	private String resolveVideoLink(Feed.FeedEntry item) {
		String link = item.getLink();
		String videoId = item.getString("videoId");
		Hashtable[] hlinks = item.getLinks();
		if (CommonUtils.isBlank(link) && hlinks != null
				&& hlinks.length > 0) {
			link = (String) hlinks[0].get("link");
		}
		if (CommonUtils.isBlank(link) && !CommonUtils.isBlank(videoId)) {
			link = "https://www.youtube.com/watch?v=" + videoId;
		}
	    item.parseData(link);
		return link;
	}

	/**
	 * Loads one section's feed; it keeps the section title so the result can be cached under it
	 * and later found again by the dropdown filter.
	 */
	private static class VideoLoadTask extends ItemListTask {

		private TabletVideosNewsScreen uiScreen;
		private String sectionTitle;

		public VideoLoadTask(TabletVideosNewsScreen uiScreen, String rssUrl,
				String sectionTitle, boolean reload, boolean isPrivate,
				String sortOrder, int rssWindowDays) {
			super(uiScreen, rssUrl, reload, isPrivate, sortOrder,
					rssWindowDays);
			this.uiScreen = uiScreen;
			this.sectionTitle = sectionTitle;
		}

		@Override
		protected void onPreExecute() {

			uiScreen.pendingLoads++;
			uiScreen.setLoading(true);
		}

		@Override
		protected void onPostExecute(Object items) {
			deliverResult((Feed.FeedEntry[]) items);
		}

		/**
		 * The counter is decremented before the result is checked, so an empty or failed load
		 * still clears the indicator. A non-empty result replaces the placeholder that loadVideos
		 * stored under the title and is merged into the grid. An empty result removes the title,
		 * so the next loadVideos finds nothing cached and fetches again.
		 */
		protected void deliverResult(Feed.FeedEntry[] items) {

			uiScreen.pendingLoads--;
			uiScreen.setLoading(uiScreen.pendingLoads > 0);

			if (items != null && items.length > 0) {
				PushNotificationStateStore.announcementArrayByTerm.put(
						sectionTitle, items);

				uiScreen.gridAdapter.appendItems(items);
			
			} else {
				PushNotificationStateStore.announcementArrayByTerm.remove(sectionTitle);
			}
		}
	}

	/**
	 * When there is more than one section, "All" is put at index 0, so dropdown index i maps to
	 * sectionTitles index i - 1. For example, sections [A, B] give ["All", "A", "B"].
	 */
	private void showSectionMenu(View v) {
		popupMenu = PopupMenu.create(this);
		popupMenu.setWidth(300);

		String[] itemNames = sectionTitles.toArray(new String[sectionTitles
				.size()]);
		if (itemNames.length > 1) {
			dropdownNames = new String[itemNames.length + 1];
			dropdownNames[0] = "All";
			System.arraycopy(itemNames, 0, dropdownNames, 1, itemNames.length);
		} else {
			dropdownNames = itemNames;
		}
		popupMenu.setItems(dropdownNames);
    popupMenu.showWithOffset(v);
	}


	/**
	 * allItems holds every loaded entry, and items is what the grid shows. Both fields hold the
	 * same array reference while "All" is shown; when a section is selected, items holds that
	 * section's cached array.
	 */
	private class VideoGridAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context;
		private Feed.FeedEntry[] items = new Feed.FeedEntry[0];
		private Feed.FeedEntry[] allItems = items;

		public VideoGridAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void clear() {
			items = new Feed.FeedEntry[0];
			allItems = items;
			notifyDataSetChanged();
		}

		public void appendItems(Feed.FeedEntry[] videos) {
			// "Showing all" is detected by reference identity. When a section filter is active,
			// new entries go into allItems only and the visible array stays as it is.
			boolean showingAll = items == allItems;
			Feed.FeedEntry[] combined = new Feed.FeedEntry[allItems.length
					+ videos.length];
			System.arraycopy(allItems, 0, combined, 0, allItems.length);
			System.arraycopy(videos, 0, combined, allItems.length, videos.length);
			allItems = combined;
			sortItems(allItems);
			if (showingAll) {
				items = allItems;
			}
			notifyDataSetChanged();
		}

		/**
		 * A null argument restores the full list. A non-null array is sorted in place, and because
		 * onClick passes the cached array from the store, the cached copy is reordered too.
		 */
		public void filterItems(Feed.FeedEntry[] videos) {

			items = videos == null ? allItems : videos;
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
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Feed.FeedEntry video = items[position];
			// A recycled cell is first reset to the default icon, so a stale thumbnail does not
			// stay if this entry has no image. An enclosure whose type contains "image" is
			// preferred over the "thumbnail" value.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.widget_news_grid_item,
						null);
			ImageView imgNewsItem = (ImageView) convertView
					.findViewById(R.id.imgNewsItem);
			imgNewsItem.setImageResource(R.drawable.icon_videos_item);

			if (!CommonUtils.isBlank(video.getEnclosureUrl())
					&& !CommonUtils.isBlank(video.getEnclosureType())
					&& video.getEnclosureType().indexOf("image") >= 0) {
				imageLoader.loadImage(video.getEnclosureUrl(),imgNewsItem);
			} else if (!CommonUtils.isBlank(video.getString("thumbnail"))) {
				imageLoader.loadImage(video.getString("thumbnail"),imgNewsItem);
			}
			final TextView lblTitleDes = (TextView) convertView
					.findViewById(R.id.lblTitleDes);
			if (!CommonUtils.isBlank(video.getContent())) {
				lblTitleDes.setText(Html.fromHtml(video.getContent()));
			}
			// Entries more than seven days old get an absolute date and newer ones get a relative
			// time. A timestamp of 0 is below the cutoff, so it takes the absolute branch and
			// shows launchTime's date. For example, an entry from 3 days ago reads relatively, and
			// one from 10 days ago shows as "MMM dd, yyyy".
			long itime = video.getTimestamp();
			long cutoffTime = System.currentTimeMillis()
					- (1000L * 60L * 60L * 24L * 7L); // one week ago
			TextView lblDateSince = (TextView) convertView
					.findViewById(R.id.lblDateSince);
			if (itime < cutoffTime) {
				if (itime == 0) {
					itime = launchTime;
				}
				lblDateSince.setText(ItemListTask.formatDate("MMM dd, yyyy",
						itime));
			} else {
				if (itime == 0) {
					itime = launchTime;
				}
				lblDateSince.setText(ItemListTask.formatRelativeTime(context,
						itime, System.currentTimeMillis()));
			}
		
			// onItemClick reads the entry back from this tag rather than from the adapter
			// position.
			convertView.setTag(video);
			return convertView;
		}
	}

	public void sortItems(Feed.FeedEntry[] items) {
		Arrays.sort(items, new SortUtils.DescendingDateComparator());
	}

	/**
	 * With force set, the cached sections, the adapter and the image cache are cleared, so every
	 * section is fetched again, and force is also passed to each task as its reload flag. Without
	 * force, sections that have cached entries are appended directly with no network load.
	 */
	public void loadVideos(boolean force) {
		if (force) {
			PushNotificationStateStore.announcementArrayByTerm.clear();
			gridAdapter.clear();
			imageLoader.clearCacheAsync();
		}
		sectionTitles.clear();
		boolean isLoggedIn = CommonUtil.isLoggedIn();
		PlistDict d = ModuleConfig.libraryFeedSettings.getResource();
		String rssWindow = d.getString("rssWindowDays");
		if (rssWindow != null) {
			// A non-numeric value would throw NumberFormatException here.
			rssWindowDays = Integer.parseInt(rssWindow);
		}

		PlistDict[] sections = d.getDictArray("Items");
		if (sections == null) {
			sections = new PlistDict[0];
		}

		DirectoryItem videoDirItem = ModuleLists
				.findModule(Analytics.MODULE_VIDEOS);
		for (PlistDict section : sections) {
			// A section is shown only if tab visibility allows its title, its "visible" value is
			// exactly "true" and the videos module is visible. Sections marked private also
			// require a logged-in user.
			boolean valid = TabVisibility.isVisible(Analytics.MODULE_VIDEOS, section.getString("title"))
					&& "true".equals(section.getString("visible")) && videoDirItem.isVisible();
			if (valid) {
				boolean isSecure = "true".equals(section.getString("private"));
				if (!isSecure || isLoggedIn) {

					String sectionTitle = section.getString("title");
					sectionTitles.add(sectionTitle);
					Feed.FeedEntry[] menuItems = PushNotificationStateStore.announcementArrayByTerm
							.get(sectionTitle);

					if (menuItems != null && menuItems.length > 0) {
						gridAdapter.appendItems(menuItems);
					} else {
                        if (!CommonUtils.isBlank(section.getString("url"))) {
                            // A null placeholder is stored under the title before the task starts;
                            // deliverResult later replaces it or removes it.
                            PushNotificationStateStore.announcementArrayByTerm.put(
                                    sectionTitle, null);
							new VideoLoadTask(this,
									section.getString("url"), sectionTitle,
									force, isSecure, null, rssWindowDays)
									.execute();
						}
					}
				}
			}
		}

		// The dropdown appears only for two or more sections. In the accessibility text, "?" and
		// "*" become the option count, which is the number of sections plus one for "All", and "#"
		// becomes position 1. For example, 3 sections turn both "?" and "*" into 4.
		if (sectionTitles.size() > 1) {
			spinnerText.setText(getString(R.string.all));
			if (accessibilityEnabled) {
				String str1 = getString(R.string.global_dropdown_selected_content_desc);
				String firstStr = str1.replace(
						"?",
						Integer.toString((sectionTitles != null && sectionTitles
								.size() > 0 ? sectionTitles.size() + 1 : 1)));
				String firstStr1 = firstStr
						.replace("#", " 1 ");
				String final_news = firstStr1.replace(
						"*",
						"" + (sectionTitles != null && sectionTitles.size() > 0 ? 1
								+ sectionTitles.size() : 1));

				spinnerText.setContentDescription(final_news + " ?  "
						+ getString(R.string.all) + "  ? "
						+ getString(R.string.global_button_double_tap_open_videos_list_title));
			}
			spinnerText.setVisibility(View.VISIBLE);
		} else {
			spinnerText.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A refresh is ignored while loads are still pending, so a forced reload never overlaps
		// running tasks.
		case R.id.header_refresh_view_id:
			if (!isLoading()) {
				loadVideos(true);
			}
			break;
		case R.id.header_spinner_view_id:
			showSectionMenu(v);
			break;
		case R.id.popup_list_item_id:
            if (popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
			// The popup item view's tag holds the name that was chosen.
			String selectedMenuName = (String) v.getTag();
			if (getString(R.string.all).equals(selectedMenuName)) {
				gridAdapter.filterItems(null);
				spinnerText.setText(getString(R.string.all));
				if (accessibilityEnabled) {
					int idx = 0;
					for (idx = 0; idx <= dropdownNames.length; idx++) {
						if (dropdownNames[idx]
								.equalsIgnoreCase(selectedMenuName)) {
							break;
						}
					}
					String str1 = getString(R.string.global_dropdown_selected_content_desc);
					String firstStr = str1.replace(
							"?",
							Integer.toString((sectionTitles != null && sectionTitles
									.size() > 0 ? sectionTitles.size() + 1 : 1)));
					// The 1-based position is idx + 1; idx 0, which is "All", gives 1.
					String firstStr1 = firstStr.replace("#",
							(idx == 0 ? 1 : idx + 1) + "");
					String final_news = firstStr1.replace(
							"*",
							"" + (sectionTitles != null && sectionTitles.size() > 0 ? 1
									+ sectionTitles.size() : 1));

					spinnerText.setContentDescription(final_news + " ?  "
							+ getString(R.string.all) + " ?"
							+ getString(R.string.global_button_double_tap_open_videos_list_title));
				}
			} else {
				int idx = 0;
				for (idx = 0; idx <= dropdownNames.length; idx++) {
					if (dropdownNames[idx].equalsIgnoreCase(selectedMenuName)) {
						break;
					}
				}
				// The entries come from the store by the matched dropdown name. A missing or
				// placeholder entry becomes an empty array, so the grid falls back to its empty
				// view. For example, choosing "B" in ["All", "A", "B"] gives idx 2 and position 3,
				// and "?" and "*" become 3.
				Feed.FeedEntry[] filteredItems = PushNotificationStateStore.announcementArrayByTerm
						.get(dropdownNames[idx]);
				if (filteredItems == null) {
					filteredItems = new Feed.FeedEntry[0];
				}

				gridAdapter.filterItems(filteredItems);
				spinnerText.setText(dropdownNames[idx]);
				if (accessibilityEnabled) {
					String str1 = getString(R.string.global_dropdown_selected_content_desc);
					String firstStr = str1.replace("?",
							dropdownNames.length + "");
					String firstStr1 = firstStr.replace("#", (idx == 0 ? 1
							: idx + 1)
							+ "");
					String final_news = firstStr1.replace(
							"*", dropdownNames.length + "");
					spinnerText.setContentDescription(final_news + "  ? "
							+ dropdownNames[idx] + " ? "
							+ getString(R.string.global_button_double_tap_open_videos_list_title));
				}
				TextView emptyView = (TextView) findViewById(R.id.news_empty);
				emptyView.setText(R.string.msg_no_videos);
			}
			break;
		}
	}


	/**
	 * The column width is the display width divided by five; a 1280 px wide display gives 256 px
	 * columns. loadVideos runs last because it fills gridAdapter and updates spinnerText, and both
	 * must already be set up.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageTitle = Analytics.SCREEN_VIDEOS;
		setContentView(R.layout.screen_grid_news);

		// The banner title comes from the launching intent and falls back to "Videos".
		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		bannerTitle = bannerTitle == null ? "Videos" : bannerTitle;

		final TextView emptyView = (TextView) findViewById(R.id.news_empty);
		emptyView.setText(getString(R.string.msg_no_videos));

		gridAdapter = new VideoGridAdapter(this);
		newsGrid = (GridView) findViewById(R.id.news_grid_id);
		newsGrid.setEmptyView(emptyView);

		newsGrid.setNumColumns(5);
		Point point = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(point);
		newsGrid.setColumnWidth(point.x / 5);
		newsGrid.setAdapter(gridAdapter);
		newsGrid.setOnItemClickListener(this);
		newsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// hold back image loading while the grid is flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageLoader.setPauseWork(true);

				} else {
					imageLoader.setPauseWork(false);
				}
			}
		});

		setupHeader(bannerTitle, this);
		setHeaderButtonsVisible(false, true, false);

		spinnerText = (TextView) findViewById(R.id.header_spinner_view_id);
		spinnerText.setVisibility(View.GONE);
		spinnerText.setOnClickListener(this);
		spinnerText.setTextColor(Style.getTextBannerColor(this));
		LightingColorFilter filter = new LightingColorFilter(
				Style.getActionbarOverflowColor(this), 0);
		Drawable drawable = getResources().getDrawable(
				R.drawable.img_nav_ico_dropdown);
		drawable.setColorFilter(filter);
		spinnerText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				drawable, null);

		findViewById(R.id.news_feed_title).setVisibility(View.GONE);

		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(
				this, "thumbs");
		// A quarter of the memory budget is given to the in-memory thumbnail cache.
		config.setMemoryCacheSizePercent(this, 0.25f);

		imageLoader = new ImageLoader(this, 100);
		imageLoader.setLoadingImage(R.drawable.icon_videos_item);
		imageLoader.setLoadingDrawable(R.drawable.img_icon_play, Gravity.CENTER);
		imageLoader.addImageCache(this, config);
		imageLoader.setFadeIn(false);

		loadVideos(false);
	}

	@Override
	public void onDestroy() {
		if (imageLoader != null) {
			imageLoader.closeCacheAsync();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped entry is kept in a shared static field. WebScreenNew is started only when a
		// non-blank link resolves, and CLEAR_TOP reuses an existing instance of it in the task.
		PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) view.getTag();
		String link = resolveVideoLink(PushNotificationStateStore.currentFeedEntry);
		if (!CommonUtils.isBlank(link)) {
			Intent videoIntent = new Intent(this, WebScreenNew.class);
            videoIntent.putExtra("com.dub.app.web_url", link);
            videoIntent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
            videoIntent.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());

            videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(videoIntent);
            Analytics.getInstance().trackEvent(Analytics.EVENT_VIDEO_OPENED);
        }
    }

    /**
     * Image work is paused while the screen is not in front. onResume lifts the pause and
     * refreshes the grid so relative times are recomputed.
     */
    @Override
    public void onPause() {
        if (imageLoader != null) {
            imageLoader.setPauseWork(true);
        }
        super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
		if (imageLoader != null) {
			imageLoader.setPauseWork(false);
		}
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
	}

}
