/*
 * Shows sports news feed entries as a five-column grid of cards on a tablet, with a header
 * dropdown that filters the grid to one feed section. loadNews reads the feed settings and keeps
 * each feed that passes the visibility, module and login checks. It either reuses that feed's
 * array cached in PushNotificationStateStore.announcementArrayByCourse or starts a NewsLoadTask
 * for it. Each task raises pendingLoads when it starts and lowers it when it delivers, caches its
 * entries under the section title and appends them to NewsGridAdapter, which keeps every delivered
 * entry sorted newest first. onCreate must build the adapter, image loader and header spinner
 * before its loadNews call, since loadNews uses all three.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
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

import com.c.a.courses.Feed.FeedEntry;
import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class TabletSportsNewsScreen extends AbstractScreen
      implements  View.OnClickListener,
                  AdapterView.OnItemClickListener{

   /**
    * Static, so it is set once when the class loads; getView shows it as the date of any entry
    * whose timestamp is 0.
    */
   static long launchTime = System.currentTimeMillis();

   private String bannerTitle;
   private GridView newsGrid;
   private NewsGridAdapter adapter;
   private ImageLoader imageLoader;
   /**
    * Defaults to 365; loadNews replaces it from the rssWindowDays setting and passes it to every
    * NewsLoadTask.
    */
   private int windowDays = 365;
   /**
    * Number of NewsLoadTasks started but not yet delivered; the loading state stays on while this
    * is above zero.
    */
   private int pendingLoads = 0;
   private String displayDetailsPage;

   /**
    * Labels of the open popup, rebuilt on each open; onClick finds the selected label's index in
    * this array.
    */
   private String[] dropdownItems;
   private TextView headerSpinner = null; // Selector spinner for the header
   /**
    * Titles of the feeds accepted by the last loadNews pass, in the order of the settings' Items
    * array.
    */
   private ArrayList<String> sectionTitles = new ArrayList<String>();

   /**
    * With two or more sections, "All" is put in front, so titles [A, B] give [All, A, B]; with one
    * or none the titles are shown as they are.
    */
   private void showSpinnerPopup(View anchor){
       popupMenu = PopupMenu.create(this);

       String dropdownItem[] = sectionTitles.toArray(new String[sectionTitles.size()]);
       if (dropdownItem.length > 1 ){
          dropdownItems = new String[dropdownItem.length + 1];
           dropdownItems[0] = "All";
          System.arraycopy(dropdownItem, 0, dropdownItems, 1, dropdownItem.length);
       }else{
           dropdownItems = dropdownItem;
       }
       popupMenu.setItems(dropdownItems);
       // The dp offsets become pixels by adding .5 and truncating; at density 2, -80 + .5
       // truncates to -79 and -72 + .5 to -71.
       float density = getResources().getDisplayMetrics().density;
       int magicOffset = (int)(.5f + (-40 * density));
       int captionHeight = (int)(.5f+(-36 * density));
       popupMenu.showAsDropDown(anchor, magicOffset, captionHeight);
    }

    /**
     * Sorts the news items in place with SortUtils.DescendingDateComparator.
     *
     * @param items the array of news feed items
     */
   public void sortItems(FeedEntry[] items){
       // Sorts the given array in place, so a cached section array passed in by showItems is
       // reordered inside the store as well.
       Comparator<FeedEntry> diffrence = new SortUtils.DescendingDateComparator();
       Arrays.sort(items, (Comparator<? super FeedEntry>) diffrence);
   }

    /**
     * A fresh load empties both store maps, the adapter and the image cache, so every feed is
     * requested again; otherwise cached arrays are appended without a request.
     */
    public void loadNews(boolean fresh) {
        if (fresh) {
            PushNotificationStateStore.groupedSportsNewsByTitle.clear();
            PushNotificationStateStore.announcementArrayByCourse.clear();
            adapter.clear();
            imageLoader.clearCacheAsync();
        }

        // Cleared on every pass so the dropdown lists only the feeds accepted this time.
        sectionTitles.clear();
        boolean loggedIn = CommonUtil.isLoggedIn();

       /*
        * Get list of RSS feed URL's from the plist.
        * Firstly check the time configuration for the RSS feeds
        * and execute.
        */
        PlistDict sportsFeedsSetting = ModuleConfig.feedSettings.getResource();
        displayDetailsPage = sportsFeedsSetting.getString("displayRSSDetailsPage");

        // A blank displayRSSDetailsPage setting is treated as the string "true".
        if (CommonUtils.isBlank(displayDetailsPage)) {
            displayDetailsPage = "true";
        }

        String rssWindow = sportsFeedsSetting.getString("rssWindowDays");
        if (rssWindow != null) {
            // Integer.parseInt throws NumberFormatException if the setting is not a whole number.
            windowDays = Integer.parseInt(rssWindow);
        }

        PlistDict[] feedItems = sportsFeedsSetting.getDictArray("Items");
        // A missing Items array behaves as empty: no feeds are loaded and the spinner is hidden.
        if (feedItems == null) {
            feedItems = new PlistDict[0];
        }

       // Check if sports item exists in List of module items
       // Check if conditional visibility criteria is met
       String firstActive = null;
       // Looked up once; if no sports module is found, every feed fails the enabled check below.
       DirectoryItem item = HomeModuleManager.findDirectoryModule(Analytics.SPORTS);

       for (PlistDict gridItem : feedItems){
           String title = gridItem.getString("title");
           boolean visible = TabVisibility.isVisible(Analytics.SPORTS, title);
           if (!visible) continue;

           // Check if the feed item is marked visible and the module is enabled.
           boolean visibleFor =  "true".equals(gridItem.getString("visible"));
           // A feed passes only when its visible flag is the string "true" and the sports module
           // exists and is visible.
           boolean enabled = visibleFor && item != null && item.isVisible();
           if (!visibleFor || !enabled) continue;

           boolean isPrivate = "true".equals(gridItem.getString("private"));
           // Private feeds are added only for a logged-in user; public ones always are.
           if(!isPrivate || loggedIn){

               sectionTitles.add(title);
               // Keeps the first accepted title; later titles never replace it.
               firstActive = (CommonUtils.isBlank(firstActive) ? title : firstActive);

               // If the articles of this title are already cached, use them rather than
               // making a new request for the same feed
               FeedEntry[] array =  PushNotificationStateStore.announcementArrayByCourse.get(title);
               // Only a non-empty cached array is reused; a missing or empty one starts a request,
               // whose entries reach the adapter later through deliverResults.
               if (array != null && array.length > 0) {
                    adapter.append(array);
               }else {
                   NewsLoadTask feedLoadTask = new NewsLoadTask(this, gridItem.getString("url"), title, fresh, isPrivate, null, windowDays);
                   feedLoadTask.execute();
               }

           }
       }

       // The spinner appears only for two or more sections, the same case in which the popup gets
       // an "All" entry.
       if (sectionTitles.size() > 1) {
           headerSpinner.setText(getString(R.string.all));
           if (accessibilityEnabled){
              // The placeholders are filled from the section count, so with three sections "?" and
              // "*" become 4 and "#" becomes 1.
              String text = getString(R.string.global_dropdown_selected_content_desc)
                     .replace("?", sectionTitles != null && sectionTitles.size() > 0 ? sectionTitles.size()+1+"" : "1"+"")
                     .replace("#", " 1 ")
                     .replace("*",  sectionTitles != null && sectionTitles.size() > 0 ? 1+sectionTitles.size()+"" : 1+"");
              headerSpinner.setContentDescription(text+" "+ "?"+" "+" "+ getString(R.string.all) +" "+ "?"+" "+ getString(R.string.global_button_double_tap_open_rss_list_title));

           }
           headerSpinner.setVisibility(View.VISIBLE);
       }
       else {
           headerSpinner.setVisibility(View.GONE);
       }
   }

   @Override
   public void onClick(View view) {
      int id = view.getId();
      // Ignored while any load is pending, so a refresh cannot start a second batch of tasks
      // before pendingLoads returns to zero.
      if (id == R.id.header_refresh_view_id) {
            if(!isLoading()){
               // Make full load
                loadNews(true);
            }
      } else if (id == R.id.header_spinner_view_id) {
            showSpinnerPopup(view);
      } else if (id == R.id.popup_list_item_id) {
             if (popupMenu.isShowing()){
                popupMenu.dismiss();
             }
             // Show the items of the selected section
              String selected = (String) view.getTag();

              //Check if the selected item is "All" from the header spinner or not
              if (getString(R.string.all).equals(selected)) {
                  // Passing null brings back the merged list of every section.
                  adapter.showItems(null);
                  headerSpinner.setText(getString(R.string.all));

                  if (accessibilityEnabled){
                     // Finds the position of "All" for the spoken index; position 0 is read as 1,
                     // any other as position + 1.
                     int item = 0;
                     for (int i = 0; i <= dropdownItems.length; i++) {
                        if (dropdownItems[i].equalsIgnoreCase(selected)) {
                           item = i;
                           break;
                        }
                     }
                     String text = getString(R.string.global_dropdown_selected_content_desc)
                           .replace("?", sectionTitles != null && sectionTitles.size() > 0 ? sectionTitles.size()+1+"" : "1"+"")
                           .replace("#", item == 0 ? "1"+"" : item+1+"")
                           .replace("*",  sectionTitles != null && sectionTitles.size() > 0 ? 1+sectionTitles.size()+"" : 1+"");

                     headerSpinner.setContentDescription(text+" "+ "?"+" "+" "+ getString(R.string.all) +" "+ "?"+" "+ getString(R.string.global_button_double_tap_open_sports_list_title));
                  }
              }
              else {
                  // Matches the label case-insensitively to get its index in dropdownItems.
                  int i = 0;
                  for (i = 0; i <= dropdownItems.length; i++) {
                     if (dropdownItems[i].equalsIgnoreCase(selected)) {
                        break;
                     }
                  }
                  // Show the news items of this news section
                  FeedEntry[] feed = PushNotificationStateStore.announcementArrayByCourse.get(dropdownItems[i]);
                  // A section with no cached entries shows an empty array, which makes the grid
                  // display its empty view.
                  if (feed == null) {
                      feed = new FeedEntry[0];
                  }
                  adapter.showItems(feed);
                  headerSpinner.setText(dropdownItems[i]);

                  //Content Description for Dropdown
                  if (accessibilityEnabled){
                     // With dropdownItems [All, A, B], picking B at index 2 fills "?", "#" and "*"
                     // each with 3.
                     String text = getString(R.string.global_dropdown_selected_content_desc)
                           .replace("?", dropdownItems.length+"")
                           .replace("#", i == 0 ? "1"+"" : i+1+"")
                           .replace("*",  dropdownItems.length+"");
                     headerSpinner.setContentDescription(text+"  "+"? "+dropdownItems[i]+" ? "+ getString(R.string.global_button_double_tap_open_sports_list_title));
                  }
                  TextView emptyView = (TextView) findViewById(R.id.news_empty);
                  emptyView.setText(R.string.msg_no_sports);
              }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
       // Each step below builds what loadNews, called last, relies on: the adapter it appends to,
       // the spinner it labels and the image loader that a refresh clears.
       super.onCreate(savedInstanceState);
       { pageTitle = Analytics.SPORTS_SCREEN; }

       setContentView(R.layout.screen_grid_news);
       bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
       // Falls back to the sports string when the launching intent carries no banner title.
       bannerTitle = (bannerTitle == null ? getString(R.string.sports) : bannerTitle);
       newsGrid = (GridView) findViewById(R.id.news_grid_id);
       adapter = new NewsGridAdapter(this);

       TextView emptyView = (TextView) findViewById(R.id.news_empty);
       emptyView.setText(getString(R.string.msg_no_sports));
       newsGrid.setEmptyView(emptyView);
       // Five equal columns, each a fifth of the display width; a 1280-pixel-wide display gives
       // 256-pixel columns.
       newsGrid.setNumColumns(5);

       Point size = new Point();
       getWindowManager().getDefaultDisplay().getSize(size);
       newsGrid.setColumnWidth(size.x / 5);
       newsGrid.setAdapter(adapter);
       newsGrid.setOnItemClickListener(this);
       newsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
           @Override
           public void onScrollStateChanged(AbsListView absListView, int state) {
               // Image work pauses during a fling and resumes as soon as the scroll state changes
               // to anything else.
               imageLoader.setPauseWork(state == SCROLL_STATE_FLING);
           }

           @Override
           public void onScroll(AbsListView absListView, int i, int i2, int i3) {
           }
       });

       setupHeader(bannerTitle, this);
       setHeaderButtonsVisible(false, true, false);

       // Header selector and Style
       headerSpinner = (TextView) findViewById(R.id.header_spinner_view_id);
       headerSpinner.setVisibility(View.GONE);
       headerSpinner.setOnClickListener(this);
       headerSpinner.setTextColor(Style.getTextBannerColor(this));
       // A LightingColorFilter that multiplies by the overflow color and adds nothing tints the
       // dropdown arrow in that color.
       ColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0x00000000);

       Drawable d = getResources().getDrawable(R.drawable.img_nav_ico_dropdown);
       d.setColorFilter(colorFilter);
       headerSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

       // Header title
       final TextView headerTittle = (TextView) findViewById(R.id.news_feed_title);
       headerTittle.setVisibility(View.GONE);

       ImageCache.ImageCacheConfig imageCacheConfig = new ImageCache.ImageCacheConfig(this, "thumbs");
       // The "thumbs" cache's memory part is sized with a fraction of 0.25.
       imageCacheConfig.setMemCacheSizePercent(this, 0.25f);

       imageLoader = new ImageLoader(this, 100, 80);
       // The same placeholder icon that getView sets before each image request.
       imageLoader.setLoadingImage(R.drawable.icon_sports_item);
       imageLoader.setFadeIn(false);
       imageLoader.addImageCache(this, imageCacheConfig);

       // The first load is not fresh, so arrays already cached in the store are shown without new
       // requests.
       loadNews(false);
   }

   @Override
   public void onDestroy() {
       if (imageLoader != null)
           imageLoader.closeCacheAsync();
       super.onDestroy();
   }

   @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The tag was set to the cell's FeedEntry in getView; it is stored in the shared
        // PushNotificationStateStore even when the link is blank and nothing opens.
        PushNotificationStateStore.currentFeedEntry = (FeedEntry)view.getTag();
        String link = PushNotificationStateStore.currentFeedEntry.getLink();
        if (!CommonUtils.isBlank(link)) {

            Intent starter = new Intent(this, WebScreenNew.class);
            starter.putExtra("com.dub.app.web_url", link);
            starter.putExtra("com.dub.app.banner_title", getString(R.string.detail));
            starter.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
            // FLAG_ACTIVITY_CLEAR_TOP reuses a WebScreenNew already in the task, closing the
            // activities above it instead of stacking a new one.
            starter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(starter);
            Analytics.getInstance().logEvent(Analytics.SPORTS_ITEM_OPENED);
        }
    }

    @Override
    public void onPause() {
        // Image tasks stop early while paused; onResume clears the flag and redraws the grid so
        // skipped images are requested again.
        if (imageLoader != null)
            imageLoader.setExitTasksEarly(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (imageLoader != null)
            imageLoader.setExitTasksEarly(false);

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shouldUseCompactLayout())
            focusViewId = R.id.sidebar_header_button_left_id;
        focusDelaySeconds = 4;
    }

    /**
     * Holds the screen through a WeakReference so a pending request does not keep a destroyed
     * screen alive; deliverResults does nothing once the screen is gone.
     */
    private static class NewsLoadTask extends ItemListTask {
        private WeakReference<TabletSportsNewsScreen> screenRef;
        private String title;

        public NewsLoadTask(TabletSportsNewsScreen screen, String url, String sectionTitle, boolean isRefresh, boolean isPrivate, String location, int rssWindow){
            super(screen, url, isRefresh, isPrivate, location, rssWindow);
            screenRef = new WeakReference<TabletSportsNewsScreen>(screen);
            title = sectionTitle;
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResults((FeedEntry[])result);
        }

        @Override
        protected void onPreExecute() {
            TabletSportsNewsScreen screen = screenRef.get();
            // Counted before the request runs, so the loading state stays on until the matching
            // deliverResults call.
            screen.pendingLoads++;
            screen.setLoading(true);
        }

        protected void deliverResults(FeedEntry[] result) {
            if (screenRef.get() != null) {
                TabletSportsNewsScreen screen = screenRef.get();
                // With three feeds loading, the count drops 3 to 2 to 1 to 0, and loading switches
                // off only at the last delivery.
                screen.pendingLoads--;
                screen.setLoading(screen.pendingLoads > 0);
                // Non-empty results are cached under the section title and added to the grid; a
                // null or empty result drops any stale cache entry, so the next loadNews requests
                // that feed again.
                if (result != null && result.length > 0){
                    PushNotificationStateStore.announcementArrayByCourse.put(title, result);
                    screen.adapter.append(result);
                }else {
                    PushNotificationStateStore.announcementArrayByCourse.remove(title); //If null then remove from the map if already exists
                }
            }
        }
    }
    /**
     * allItems merges the entries of every delivered feed; items is what the grid shows, either
     * the very same array as allItems ("All") or one section's cached array.
     */
    private class NewsGridAdapter extends BaseAdapter{
        private LayoutInflater inflater = null;
        private FeedEntry[] items = new FeedEntry[0];
        private FeedEntry[] allItems = items;
        private Context context;

        public NewsGridAdapter(Context context){
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            items = new FeedEntry[0];
            allItems = items;
            notifyDataSetChanged();
        }

        public void append(FeedEntry[] newItems) {
            // Copies old and new entries into a new array, so 10 existing plus 5 new give 15.
            FeedEntry[] newDataSet = new FeedEntry[allItems.length + newItems.length];
            System.arraycopy(allItems, 0, newDataSet, 0, allItems.length);
            System.arraycopy(newItems, 0, newDataSet, allItems.length, newItems.length);
            // The shown list follows the merge only while it is the same array as allItems, so a
            // chosen section stays in view as other feeds arrive.
            if (items == allItems) items = newDataSet;
            allItems = newDataSet;
            if (items != null) {
                // Only the merged array is sorted here; a section array on display is left as it
                // is.
                sortItems(allItems);
                notifyDataSetChanged();
            }
        }


        public void showItems(FeedEntry[] show ) {
            // Null selects the merged list; any other array is shown and sorted in place.
            items = (show == null ? allItems : show);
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
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FeedEntry item = items[i];

            if (view == null){
                view = inflater.inflate(R.layout.widget_news_grid_item, null);
            }

            ImageView imgNewsItem = (ImageView) view.findViewById(R.id.imgNewsItem);
            // Resetting to the placeholder first keeps a recycled cell from showing the previous
            // entry's picture while the new one loads.
            imgNewsItem.setImageResource(R.drawable.icon_sports_item);

            // An enclosure is used only when its type contains "image"; otherwise the "thumbnail"
            // field is tried, and with neither the placeholder stays.
            if (!CommonUtils.isBlank(item.getEnclosureUrl()) && !CommonUtils.isBlank(item.getEnclosureType()) && item.getEnclosureType().indexOf("image") >= 0){
                imageLoader.loadImage(item.getEnclosureUrl(), imgNewsItem);
            }else if (!CommonUtils.isBlank(item.getString("thumbnail"))) {
                imageLoader.loadImage(item.getString("thumbnail"), imgNewsItem);
            }
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitleDes);
            // The description is rendered as HTML, or left empty when blank.
            lblTitle.setText(CommonUtils.isBlank(item.getDescription()) ? "" : Html.fromHtml(item.getDescription()));

            long date = item.getTimestamp();
            // Seven days in milliseconds is 604,800,000, which fits in an int.
            long oneWeekAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
            boolean longAgo = date < oneWeekAgo;

            // Create text for the date: absolute if older than a week, relative otherwise
            String dateText = null;
            // An entry older than a week gets an absolute date; a timestamp of 0 also counts as
            // older and is shown as the launch day.
            if(longAgo) {
                dateText = ItemListTask.formatDate("MMM dd, yyyy", (date == 0L) ? launchTime : date);
            }else{
                dateText = ItemListTask.formatRelativeTime(context, (date == 0L) ? launchTime : date, System.currentTimeMillis());
            }

            TextView textDate = (TextView) view.findViewById(R.id.lblDateSince);
            textDate.setText(dateText);
            // onItemClick reads this tag to find the entry behind the tapped cell.
            view.setTag(item);

            return view;
        }
    }
}
