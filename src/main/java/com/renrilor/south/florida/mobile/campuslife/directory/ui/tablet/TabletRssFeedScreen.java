/*
 * Shows the entries of one or more RSS feeds in a five-column grid on a tablet-sized screen. The
 * feeds come from the config whose module name arrives in the launching intent's web_url extra.
 * onCreate builds the grid, the header dropdown and the image loader, then calls loadFeeds.
 * loadFeeds filters the config's items by visibility and login, then either reuses entries stored
 * in PushNotificationStateStore.announcementArrayByUser or starts one fetch task per feed; each
 * task stores its result in that shared map under the feed title and appends it to
 * FeedGridAdapter. Dropdown picks arrive through onClick, which swaps the adapter's list, and
 * tapping a cell opens WebScreenNew for that entry.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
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
import com.campus.app.modules.RssFeedModuleConfig;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.RssFeedScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TwitterFeedTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Displays a grid of RSS feed items, optionally filtered into different feeds by a dropdown menu
 */
public class TabletRssFeedScreen extends AbstractScreen
    implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Fallback time for entries whose timestamp is 0. It is set once when the class loads, so
	 * every such entry shows the same date.
	 */
	static long classLoadTime = System.currentTimeMillis();
    /**
     * Assigned near the end of onCreate; the scroll listener uses it, and the lifecycle methods
     * check it for null first.
     */
    private ImageLoader imageLoader;

    private String bannerTitle;
    /**
     * Set from the config's displayRSSDetailsPage value, or "true" when that value is blank.
     */
    private String showDetailsPage;

    private GridView feedGrid;
    private FeedGridAdapter feedAdapter;

    /**
     * Placeholder image shown while thumbnails load. findFeedConfig swaps it for config versions 2
     * to 10; any other version keeps the current value.
     */
    private int iconResId = R.drawable.icon_rss_feed1_item;

    private boolean loading = false;
    private String pendingFeed = null;
    /**
     * Module name from the intent's web_url extra. findFeedConfig matches it against tab entries,
     * and its digits form the tab id.
     */
    private String feedUrl = null;
    /**
     * Day window passed to RssFeedTask. It stays 365 unless the config sets rssWindowDays, which
     * Integer.parseInt must be able to read as a number.
     */
    private int windowDays = 365;

    /**
     * Titles of the feeds that passed loadFeeds' filters, in config order. Its size decides
     * whether the dropdown is shown.
     */
    private ArrayList<String> feedTitles = new ArrayList<String>();
    private TextView feedSpinner = null;
    /**
     * Labels from the last showFeedDropdown call: "All" followed by feedTitles when there are
     * several feeds, otherwise just feedTitles. onClick maps a tapped label back to its index
     * through this array.
     */
    private String dropdownNames[];
    // The feed picked from the dropdown; null while "All" is shown.
    private String pickedFeed = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The same analytics constant is the prefix loadFeeds uses to build the tab id.
        pageTitle = Analytics.SCREEN_RSS_FEED;

        setContentView(R.layout.screen_grid_news);
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        // Falls back to the rss_feed string when the launching intent supplies no banner title.
        bannerTitle = (bannerTitle == null) ? getString(R.string.rss_feed) : bannerTitle;

        // grid view with container members
        feedGrid = (GridView) findViewById(R.id.news_grid_id);
        feedAdapter = new FeedGridAdapter(this);

        TextView emptyView = (TextView) findViewById(R.id.news_empty);
        emptyView.setText(getString(R.string.msg_no_rss_feeds));
        feedGrid.setEmptyView(emptyView);
        feedGrid.setNumColumns(5);

        // Get device display size
        Point mPoint = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(mPoint);
        
        // Each column is a fifth of the display width; for example, a display 1280 pixels wide
        // gives 256-pixel columns.
        feedGrid.setColumnWidth(mPoint.x / 5);
        feedGrid.setAdapter(feedAdapter);

        // set click listener
        feedGrid.setOnItemClickListener(this);

        // set scroll listeners
        feedGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image work pauses only during a fling and resumes on touch scrolling or idle.
                // imageLoader is assigned later in onCreate, but this only runs once the user
                // scrolls.
                imageLoader.setPauseWork(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // handled by state change
            }
        });

        setupHeader(bannerTitle, this);
        setHeaderButtonsVisible(false, true, false);

        // The spinner starts hidden; loadFeeds shows it only when at least two feed titles pass
        // its filters.
        feedSpinner = (TextView) findViewById(R.id.header_spinner_view_id);
        feedSpinner.setVisibility(View.GONE);
        feedSpinner.setOnClickListener(this);
        feedSpinner.setTextColor(Style.getTextBannerColor(this));
        // A LightingColorFilter with the overflow color as multiplier and 0 as addition tints the
        // dropdown arrow to that color.
        LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        Drawable colorDrawable = getResources().getDrawable(R.drawable.img_nav_ico_dropdown);
        colorDrawable.setColorFilter(filter);
        feedSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, colorDrawable, null);

        findViewById(R.id.news_feed_title).setVisibility(View.GONE);

        // initialize image loader
        ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, "thumbs");
        // Thumbnails use a cache config named "thumbs" with a memory-cache share of 0.25.
        config.setMemCacheSizePercent(this, 0.25f);
        imageLoader = new ImageLoader(this, 100, 80);
        imageLoader.setLoadingImage(iconResId);
        imageLoader.setFadeIn(false);
        imageLoader.addImageCache(this, config);

        // The first load does not force a refresh, so entries already in the shared store are
        // shown without fetching.
        loadFeeds(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // On compact layouts, focus starts on the left sidebar header button; the four-second
        // focus delay is set in either case.
        if (shouldUseCompactLayout()) {
	        focusViewId = R.id.sidebar_header_button_left_id;
	    }
        
        focusDelaySeconds = 4;

    }

    @Override
    public void onPause() {
        if (imageLoader != null) {
            // Makes the loader end pending work early while the screen is paused. onResume turns
            // this off and notifies the adapter so visible cells bind, and load their images,
            // again.
            imageLoader.setExitTasksEarly(true);
        }

        super.onPause();
    }

    /**
     * Reload images when the activity resumes
     */
    @Override
    public void onResume() {
        super.onResume();

        if (imageLoader != null) {
            imageLoader.setExitTasksEarly(false);
        }

        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Frees image cache memory
     */
    @Override
    public void onDestroy() {
        if (imageLoader != null) {
            imageLoader.closeCacheAsync();
        }

        super.onDestroy();
    }

    /**
     * Launches the detail view for the tapped item
     *
     * @param parent
     * @param view
     * @param i
     * @param l
     */
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        // The entry is read from the cell's tag that getView sets, not from position i, and is
        // published through the shared currentFeedEntry field.
        PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) view.getTag();
        String feedLink = PushNotificationStateStore.currentFeedEntry.getLink();
        String feedText = PushNotificationStateStore.currentFeedEntry.getDescription();
        Intent intent;

        // A link takes precedence over the description. A description alone is wrapped in a
        // minimal HTML page and sent as html_text. With neither, nothing opens and no screen is
        // tracked.
        if (!CommonUtils.isBlank(feedLink)) {
            intent = new Intent(this, WebScreenNew.class);
            intent.putExtra("com.dub.app.web_url", feedLink);
        } else if (!CommonUtils.isBlank(feedText)) {
            feedText = "<html><head></head><body>" + feedText + "</body></html>";
            intent = new Intent(this, WebScreenNew.class);
            intent.putExtra("com.dub.app.html_text", feedText);
        } else {
            return; // No content to display
        }

        intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
        intent.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Analytics.getInstance().trackScreen(Analytics.SCREEN_RSS_DETAIL);
    }

    /**
     * Loads the configured feeds, optionally clearing the cached items first
     */

    public void loadFeeds(boolean forceRefresh) {
        // A forced refresh empties both shared stores, the adapter, the picked feed and the image
        // cache, so every feed is fetched again and the grid returns to "All".
        if (forceRefresh) {
            // clear the old dictionary
            PushNotificationStateStore.announcementArrayByUser.clear();
            PushNotificationStateStore.stringListByKey.clear();

            feedAdapter.clearItems();
            pickedFeed = null;
            imageLoader.clearCacheAsync();
        }
        // Rebuilt on every call; without the clear, a refresh would repeat each title in the
        // dropdown.
        feedTitles.clear();

        boolean isUserLoggedIn = CommonUtil.isLoggedIn();
        feedUrl = getIntent().getStringExtra("com.dub.app.web_url");
        // findFeedConfig also sets iconResId as a side effect, which is why the loader's loading
        // image is set again further down.
        PlistDict feedConfig = findFeedConfig(feedUrl);
        // A URL with no readable feed config leaves the grid empty with its empty message, as the
        // phone's feed list does.
        if (feedConfig == null) {
            return;
        }

        PlistDict[] plistitems = feedConfig.getDictArray("Items");

        String defaultFeed = null;

        showDetailsPage = feedConfig.getString("displayRSSDetailsPage");
        if(CommonUtils.isBlank(showDetailsPage)){
        	showDetailsPage = "true";
        }
        String days = feedConfig.getString("rssWindowDays");
    	if(days != null)
    		windowDays = Integer.parseInt(days);

        imageLoader.setLoadingImage(iconResId);

        // A config without an "Items" array is treated as having no feeds, which leaves the grid
        // empty and the spinner hidden.
        PlistDict[] items = (plistitems == null) ? new PlistDict[0] : plistitems;
        PlistDict x;

        // The tab id is the URL's digits; for example, "news2" gives "2", so canonicalTabId is
        // SCREEN_RSS_FEED followed by 2. A URL with no digits gives an empty string, for which 0
        // is passed as the fallback.
        String tabId = feedUrl.replaceAll("[^0-9]", "");
        int tabValue = Util.parseIntOr(tabId, 0);
        String canonicalTabId = Analytics.SCREEN_RSS_FEED + tabValue;

        // If no module matches the tab id, the visibility check below fails for every item and no
        // feed is loaded.
        DirectoryItem canToDisplay = HomeModuleManager.findDirectoryModule(canonicalTabId);

        for (int index = 0; index < items.length; index++) {
            x = items[index];
            String title = x.getString("title");

            // An item is kept only if TabVisibility allows its title for this tab, its "visible"
            // value is "true", the module exists and is visible, and, when marked private, a user
            // is logged in.
            if (TabVisibility.isVisible(canonicalTabId, title)) {
                if ("true".equals(x.getString("visible")) && (canToDisplay != null) && canToDisplay.isVisible()) {
                    boolean isPrivate = "true".equals(x.getString("private"));
                    if (isPrivate && !isUserLoggedIn) {
                        continue;
                    }
                    feedTitles.add(title);

                    // Try to capture default
                    if (CommonUtils.isBlank(defaultFeed)) {
                        defaultFeed = title;
                    }

                    // Stored entries are appended at once. Otherwise a task appends them when it
                    // finishes, so the grid fills in completion order, and each append re-sorts
                    // the list.
                    Feed.FeedEntry[] cache = PushNotificationStateStore.announcementArrayByUser.get(title);

                    if (cache != null) {
                        feedAdapter.appendItems(cache);
                    } else {
                        // For URLs that isTwitterUrl accepts, RssFeedUrlTask runs only when
                        // isTwitterLoggedIn is true. Otherwise RssFeedScreen.AuthUrlTask is
                        // started, and this feed gets no fetch in this call.
                        if (isTwitterUrl(x.getString("url"))) {
                            if (isTwitterLoggedIn()) {
                                RssFeedUrlTask feedUrlTask = new RssFeedUrlTask(this, x.getString("url"), title,
                                    forceRefresh, isPrivate, null);
                                feedUrlTask.execute();
                            } else {
                                RssFeedScreen.AuthUrlTask task = new RssFeedScreen.AuthUrlTask(this);
                                task.execute();
                            }
                        } else {
                            RssFeedTask feedTask = new RssFeedTask(this, x.getString("url"), title,
                                forceRefresh, isPrivate, null, windowDays);
                            feedTask.execute();
                        }
                    }
                }
            }
        }
        
        if (feedTitles.size() > 1) {
            feedSpinner.setText(getString(R.string.all));
            if(accessibilityEnabled){
    		    	// In the resource text, every "?" and "*" becomes the menu length including
    		    	// "All", and "#" becomes 1, the position of "All". For example, three feeds
    		    	// give 4, 1 and 4.
    		    	String descString = getString(R.string.global_dropdown_selected_content_desc).replace(
    						"?", (feedTitles != null && feedTitles.size() > 0) ? (feedTitles.size()+1)+"" : 1+"")
                		.replace("#", " 1 ").replace("*", (feedTitles != null && feedTitles.size() > 0) ? (1+feedTitles.size())+"" : 1+"");
                
                feedSpinner.setContentDescription(descString +" ?  "+ getString(R.string.all)+" ? "+ getString(R.string.global_button_double_tap_open_rss_list_title));	
            }
            
            feedSpinner.setVisibility(View.VISIBLE);
        } else {
            feedSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the filter dropdown
     *
     * @param anchor
     */
    private void showFeedDropdown(View anchor) {

        // popupMenu is inherited from the base screen; onClick dismisses it when an item is
        // tapped.
        popupMenu = PopupMenu.create(this);

        String[] simpleArray = new String[feedTitles.size()];
        simpleArray = feedTitles.toArray(simpleArray);

        // For example, feeds A and B give the menu "All", "A", "B"; a single feed gives just that
        // feed's title.
        if(simpleArray.length > 1){
        	dropdownNames = new String[simpleArray.length+1];
        	dropdownNames[0] = "All";
        	System.arraycopy(simpleArray, 0, dropdownNames, 1, simpleArray.length);
        }
        else{
        	dropdownNames = simpleArray;
        }
        
        popupMenu.setItems(dropdownNames);
        
        final float scale = getResources().getDisplayMetrics().density;
		// Converts -36 and -40 density-independent units to pixels. At density 2.0 this gives
		// (int)(-71.5) = -71 and (int)(-79.5) = -79, because the cast truncates toward zero.
		int dropdownVerticalOffset = (int) (-36 * scale + 0.5f);
		int dropdownHorizontalOffset = (int) (-40 * scale + 0.5f);


		popupMenu.showAsDropDown(anchor, dropdownHorizontalOffset, dropdownVerticalOffset);
    }

    /**
     * Sorts the provided feed entries in place with the date comparator
     * @param arrayofFeeds
     */

    public void sortItems(Feed.FeedEntry[] arrayofFeeds) {
        // The array is sorted in place, so when it is an array held in the shared store, the
        // stored order changes too.
        Arrays.sort(arrayofFeeds, new SortUtils.DescendingDateComparator());
    }


    /**
     * Finds a config for a feed by URL
     *
     * @param path
     */
    private PlistDict findFeedConfig(String path) {

        String partialPath = path;

        RssFeedModuleConfig x;
        // Module names are compared without regard to case, and the first matching tab entry wins.
        // A null path matches nothing because equalsIgnoreCase returns false for null.
        for (int i = 0, len = ModuleConfig.tabEntries.size(); i < len; i++) {
            x = ModuleConfig.tabEntries.get(i);
            if (!CommonUtils.isBlank(x.getModuleName()) && x.getModuleName().equalsIgnoreCase(partialPath)) {
                switch (x.getVersion()) {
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

                // Returns the matched entry's resource as the feed config, after iconResId has
                // been chosen from its version.
                return x.getResource();
            }
        }

        // A null result (also for a null path) leaves loadFeeds with an empty grid.
        return null;
    }

    /**
     * Standard adapter that binds feed entries to the grid cells.
     */
    private class FeedGridAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater = null;

        /**
         * items is what the grid shows; allItems collects every appended entry. items becomes null
         * only when the picked feed has nothing stored, and getCount then reports 0.
         */
        private Feed.FeedEntry[] items = new Feed.FeedEntry[0];
        private Feed.FeedEntry[] allItems = new Feed.FeedEntry[0];

        public FeedGridAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Empties both lists at once so that neither the grid nor a later "All" pick shows stale
         * entries.
         */
        public void clearItems() {
            items = new Feed.FeedEntry[0];
            allItems = new Feed.FeedEntry[0];
            notifyDataSetChanged();
        }

        public void appendItems(Feed.FeedEntry[] arrayofFeeds) {
            // For example, 3 existing entries plus 2 appended make a new 5-entry array with the
            // old ones first.
            int oldLength = allItems.length;
            int appendedArrayLength = arrayofFeeds.length;
            Feed.FeedEntry[] newItems = new Feed.FeedEntry[oldLength + appendedArrayLength];
            System.arraycopy(allItems, 0, newItems, 0, oldLength);
            System.arraycopy(arrayofFeeds, 0, newItems, oldLength, appendedArrayLength);
            // allItems takes every append so that choosing "All" later can restore the combined
            // list; while one feed is picked the grid keeps to that feed's stored entries.
            allItems = newItems;
            items = (pickedFeed == null) ? allItems : PushNotificationStateStore.announcementArrayByUser.get(pickedFeed);

            // When the picked feed has no stored entries, items is null, so nothing is sorted or
            // notified.
            if (items != null) {
                sortItems(items);
                notifyDataSetChanged();
            }
        }

        public void setItems(Feed.FeedEntry[] arrayofFeeds) {
            // A null argument means "All" and restores the combined list. Any other array is shown
            // and sorted in place.
            items = (arrayofFeeds == null) ? allItems : arrayofFeeds;

            if (items != null) {
                sortItems(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }

            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Cells are recycled through convertView, so the icon is reset to the default image
            // before any entry image is requested.
            Feed.FeedEntry feeditem = items[i];
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = inflater;
                v = vi.inflate(R.layout.widget_news_grid_item, null);
            }

            // News Icon
            ImageView icon = (ImageView) v.findViewById(R.id.imgNewsItem);
            icon.setImageResource(R.drawable.icon_news_item);

            // Load the entry's image or thumbnail, if any
            if (!CommonUtils.isBlank(feeditem.getEnclosureUrl()) && !CommonUtils.isBlank(feeditem.getEnclosureType()) && (feeditem.getEnclosureType().indexOf("image") >= 0)) {
                imageLoader.loadImage(feeditem.getEnclosureUrl(), icon);
            } else if (!CommonUtils.isBlank(feeditem.getString("thumbnail"))) {
                imageLoader.loadImage(feeditem.getString("thumbnail"), icon);
            }

            TextView lblTitleDes = (TextView) v.findViewById(R.id.lblTitleDes);
            if (!CommonUtils.isBlank(feeditem.getTitle())) {
                lblTitleDes.setText(Html.fromHtml(feeditem.getTitle()));
            }

            // Date
            long date = feeditem.getTimestamp();
            TextView datefield = (TextView) v.findViewById(R.id.lblDateSince);
            // Seven days back from now; older entries show a full date and newer ones a relative time.
            long oneWeekAgo = System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 7);

            // For example, an entry from ten days ago shows as "MMM dd, yyyy" and one from two
            // hours ago as relative time. A timestamp of 0 is below the cutoff, so it shows
            // classLoadTime as a full date.
            if (date < oneWeekAgo) {
                datefield.setText(ItemListTask.formatDate("MMM dd, yyyy", (date == 0) ? classLoadTime : date));
            } else {
                datefield.setText(ItemListTask.formatRelativeTime(context, (date == 0) ? classLoadTime : date, System.currentTimeMillis()));
            }

            // Save feed item
            v.setTag(feeditem);
            return v;
        }

    }

    /**
     * Fetches an RSS feed and populates the Feed Grid if relevant
     */
    private class RssFeedTask extends ItemListTask {
        /**
         * The screen is held weakly; showItems does nothing once the screen has been collected.
         */
        private WeakReference<TabletRssFeedScreen> screenRef;
        private String feedTitle;

        public RssFeedTask(TabletRssFeedScreen screen, String url, String title, boolean shouldRefresh, boolean requireAuth, String salt, int windowDays) {
            // Unlike the other task, this one passes the screen and the day window to its base
            // class.
            super(screen, url, shouldRefresh, requireAuth, salt, windowDays);
            screenRef = new WeakReference<TabletRssFeedScreen>(screen);
            feedTitle = title;
        }

        @Override
        protected void onPreExecute() {
            TabletRssFeedScreen x = screenRef.get();
            x.setProgressVisible(true);
        }

        protected void showItems(Feed.FeedEntry[] arrayofFeeds) {
            if (screenRef.get() != null) {
                TabletRssFeedScreen screen = screenRef.get();
                screen.setProgressVisible(false);
                // A non-empty result is stored under the feed title and appended to the grid. A
                // null or empty result removes the title's stored entries, so the next loadFeeds
                // fetches that feed again.
                if ((arrayofFeeds != null) && (arrayofFeeds.length > 0)) {
                    PushNotificationStateStore.announcementArrayByUser.put(feedTitle, arrayofFeeds);
                    screen.feedAdapter.appendItems(arrayofFeeds);
                } else {
                    PushNotificationStateStore.announcementArrayByUser.remove(feedTitle);
                }
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            // The base task's result is cast to an entry array, and null is passed through to
            // showItems.
            showItems((Feed.FeedEntry[]) object);
        }
    }

    /**
     * Fetches an RSS feed and populates the Feed Grid if relevant
     */
    private class RssFeedUrlTask extends TwitterFeedTask {
        private WeakReference<TabletRssFeedScreen> screenRef;
        private String feedTitle;

        public RssFeedUrlTask(TabletRssFeedScreen screen, String url, String title, boolean shouldRefresh, boolean requireAuth, String salt) {
            // TwitterFeedTask takes neither the screen nor a day window; the screen is kept only
            // through the weak reference.
            super(url, shouldRefresh, requireAuth, salt);
            screenRef = new WeakReference<TabletRssFeedScreen>(screen);
            feedTitle = title;
        }

        @Override
        protected void onPreExecute() {
            TabletRssFeedScreen x = screenRef.get();
            x.setProgressVisible(true);
        }

        protected void showItems(Feed.FeedEntry[] arrayofFeeds) {
            if (screenRef.get() != null) {
                TabletRssFeedScreen screen = screenRef.get();
                screen.setProgressVisible(false);
                // Same store-or-remove rule as RssFeedTask, so the dropdown and later loads treat
                // both kinds of feed alike.
                if ((arrayofFeeds != null) && (arrayofFeeds.length > 0)) {
                    PushNotificationStateStore.announcementArrayByUser.put(feedTitle, arrayofFeeds);
                    screen.feedAdapter.appendItems(arrayofFeeds);
                } else {
                    PushNotificationStateStore.announcementArrayByUser.remove(feedTitle);
                }
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            showItems((Feed.FeedEntry[]) object);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_refresh_view_id:
                // A refresh is ignored while the progress indicator shows, so a reload cannot
                // start on top of running fetch tasks.
                if (!isProgressShowing()) {
                    loadFeeds(true);
                }
                break;
            case R.id.header_spinner_view_id:
                showFeedDropdown(v);
                break;
            case R.id.popup_list_item_id:
            	if (popupMenu.isShowing()) {
	                popupMenu.dismiss();
            	}
            	
            	// The tapped popup row carries its label as the tag, and the label is compared
            	// with the dropdown names.
            	String dropDownSelectedItem = (String) v.getTag();
            	int currentMenuSelection = 0;
            	
            	// Matching the all string clears pickedFeed, so later appends show the combined
            	// list again.
            	if(getString(R.string.all).equals(dropDownSelectedItem)){
            		pickedFeed = null;
            		feedAdapter.setItems(null);
                    feedSpinner.setText(getString(R.string.all));
                    
                    if(accessibilityEnabled){
                    	for(; currentMenuSelection <= dropdownNames.length; currentMenuSelection++){
                			if(dropdownNames[currentMenuSelection].equalsIgnoreCase(dropDownSelectedItem))
                				break;
                		}
                    	
                    	String descString = getString(R.string.global_dropdown_selected_content_desc).replace(
        						"?", (feedTitles != null && feedTitles.size() > 0) ? (feedTitles.size()+1)+"" : 1+"")
                    		.replace("#", (currentMenuSelection == 0) ? 1+"" : (currentMenuSelection+1)+"")
                    		.replace("*", (feedTitles != null && feedTitles.size() > 0) ? (1+feedTitles.size())+"" : 1+"");
                    
                    	feedSpinner.setContentDescription(descString +" ?  "+
                    			getString(R.string.all)+"  ? "+ getString(R.string.global_button_double_tap_open_rss_list_title));
                    }
                    
            	}
            	else{
            		// Finds the label's index in dropdownNames; index 0 is "All" whenever the menu
            		// lists several feeds.
            		for(; currentMenuSelection <= dropdownNames.length; currentMenuSelection++){
            			if(dropdownNames[currentMenuSelection].equalsIgnoreCase(dropDownSelectedItem))
            				break;
            		}
            		
            		// Uses the entries stored for that title, or an empty array if the feed has
            		// not arrived yet. A task finishing later still adds to allItems, and
            		// appendItems then shows this feed's stored entries.
            		Feed.FeedEntry[] items = PushNotificationStateStore.announcementArrayByUser.get(dropdownNames[currentMenuSelection]);

                	if (items == null) {
                		items = new Feed.FeedEntry[0];
                	}

                	pickedFeed = dropdownNames[currentMenuSelection];
                	feedAdapter.setItems(items);
                	feedSpinner.setText(dropdownNames[currentMenuSelection]);
                	
                	if(accessibilityEnabled){
                		// "#" becomes the index plus one, and index 0 becomes 1. For example, B in
                		// "All", "A", "B" sits at index 2 and is announced as position 3 of 3.
                		String descString = getString(R.string.global_dropdown_selected_content_desc).replace("?", dropdownNames.length+"")
                				.replace("#", (currentMenuSelection == 0) ? 1+"" : (currentMenuSelection+1)+"")
                				.replace("*", dropdownNames.length+"");
                		
                		feedSpinner.setContentDescription(descString +"  ? "+ dropdownNames[currentMenuSelection]+" ? "+
                			getString(R.string.global_button_double_tap_open_rss_list_title));
                	}
                	
                	((TextView) findViewById(R.id.news_empty)).setText(R.string.msg_no_news);
            	}
                break;
        }
    }
}
