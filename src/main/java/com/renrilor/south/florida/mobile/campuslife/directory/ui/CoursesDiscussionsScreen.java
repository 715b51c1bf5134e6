package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses.CourseEntry;
import com.c.a.courses.Feed;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ContentRefreshable;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class CoursesDiscussionsScreen extends ReadUnreadCoursesScreen implements SwipeRefreshLayout.OnRefreshListener, FilterListener, ContentRefreshable  {
    private LayoutInflater inflater; 

    private LinearLayout containerLayout;
    
    private String sectionTerm;
    
    private String termNumber;
    
    private TextView emptyText;
    
    private int loadingCount;
    
    private Map<String, String> sectionTitles = new TreeMap<String, String>();
    
    private Map<String, CourseExpander> expanderByKey = new HashMap<String, CourseExpander>();

    private String defaultIfBlank(String value, String def) {
        if (CommonUtils.isBlank(value)) {
            return def;
        }
        return value;
    }

    static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> sortedEntries(
            Map<K, V> map) {
        SortedSet<Map.Entry<K,V>> sortedEntries = 
                new TreeSet<Map.Entry<K,V>>(
                    new Comparator<Map.Entry<K,V>>() {
                        public int compareEntries(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                        	Feed.FeedEntry entry1 = null;
                            // The set's order comes from the newest entry of each section's
                            // announcement array, not from the map values; sorting here also
                            // reorders the shared array in place.
                            Feed.FeedEntry[] sections = PushNotificationStateStore.announcementArraysByKey.get(e1.getKey());
                            if (sections != null && sections.length > 0) {
                                Arrays.sort(sections, new SortUtils.DateNameComparator());
                                entry1 = sections[0];
                            }

                            Feed.FeedEntry entry2 = null;
                            sections = PushNotificationStateStore.announcementArraysByKey.get(e2.getKey());
                            if (sections != null && sections.length > 0) {
                                Arrays.sort(sections, new SortUtils.DateNameComparator());
                                entry2 = sections[0];
                            }
                            
                            // When either section has no entries the comparison defaults to 1, so
                            // such sections land after the one they are compared against, in
                            // insertion-dependent order.
                            int result = 1;
                            if (entry1 != null && entry2 != null) {
                            	result = new SortUtils.DateNameComparator().compare(entry1, entry2);
                            }
                            
                            // never report equality so that no entry is dropped from the set
                            if (result == 0) {
                                result = 1;
                            }
                            
                            return result;
                        }
                        
                        // The TreeSet calls this for every insertion; because it never returns 0,
                        // duplicate keys would both be kept and contains or remove lookups on the
                        // set cannot find an entry.
                        @Override
						public int compare(Map.Entry<K, V> lhs, Map.Entry<K, V> rhs) {
							return compareEntries(lhs, rhs);
						}
                    }
                );
        // Each added entry triggers two array sorts per comparison, so the cost grows with both
        // the number of sections and their announcement counts.
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }


    private static ArrayList<Feed.FeedEntry> allItems = new ArrayList<Feed.FeedEntry>();

    private static ArrayList<Feed.FeedEntry> overdueItems = new ArrayList<Feed.FeedEntry>();
    private static ArrayList<Feed.FeedEntry> todayItems = new ArrayList<Feed.FeedEntry>();
    private static ArrayList<Feed.FeedEntry> tomorrowItems = new ArrayList<Feed.FeedEntry>();

    private static ArrayList<Feed.FeedEntry> thisWeekItems = new ArrayList<Feed.FeedEntry>();
    private static ArrayList<Feed.FeedEntry> nextWeekItems = new ArrayList<Feed.FeedEntry>();
    private static ArrayList<Feed.FeedEntry> laterThanNextWeekItems  = new ArrayList<Feed.FeedEntry>();

    private static ArrayList<Feed.FeedEntry> thisMonthItems = new ArrayList<Feed.FeedEntry>();
    private static ArrayList<Feed.FeedEntry> nextMonthItems = new ArrayList<Feed.FeedEntry>();
    private static ArrayList<Feed.FeedEntry> afterNextMonthItems = new ArrayList<Feed.FeedEntry>();

    /**
     * Buckets the items by date and returns one bucket chosen by listCount: 0 all, 1 overdue, 2
     * today, 3 tomorrow, 4 this week, 5 next week, 6 later than next week, 7 this month, 8 next
     * month, 9 after next month. Any other value yields an empty array.
     */
    private Feed.FeedEntry[] itemsForCategory(Feed.FeedEntry[] items, int listCount) {
        // The buckets are static and shared by every call, so they are cleared first; otherwise
        // items from the previous section would leak into this one.
        allItems.clear();
        overdueItems.clear();
        todayItems.clear();
        tomorrowItems.clear();
        thisWeekItems.clear();
        nextWeekItems.clear();
        laterThanNextWeekItems.clear();
        thisMonthItems.clear();
        nextMonthItems.clear();     
        afterNextMonthItems.clear();

        ArrayList<Feed.FeedEntry> result = new ArrayList<Feed.FeedEntry>();
                
		if (items != null && items.length > 0) {
		    // Sorts the caller's array in place, which also reorders the arrays stored in
		    // announcementArraysByKey.
		    Arrays.sort(items, new SortUtils.DateNameComparator());
		    
		    for (Feed.FeedEntry item : items) {
		        long updated = item.getUpdated();
		        long published = item.getPublished();

		        // Every item goes into the "all" bucket, including ones with neither an updated
		        // nor a published time.
		        allItems.add(item);
                // Items without any positive timestamp are kept out of every dated bucket, so they
                // show only under filter 0.
                if (updated > 0 || published > 0) {
                    // The updated time wins; the published time is the fallback only when updated
                    // is zero or negative.
                    if (updated <= 0) {
                        updated = published;
                    }
                    // Buckets are not exclusive: an item from last week can be both overdue and in
                    // this month, so it appears under several filters.
                    if (updated < startOfToday()) {
                        overdueItems.add(item);
                    }
                    if (DateUtils.isToday(updated)) {
                        todayItems.add(item);
                    }
                    if (isTomorrow(updated)) {
                        tomorrowItems.add(item);
                    }
                    if (isThisWeek(updated)) {
                        thisWeekItems.add(item);
                    }
                    if (isNextWeek(updated)) {
                        nextWeekItems.add(item);
                    }
                    if (isLaterThanNextWeek(updated)) {
                        laterThanNextWeekItems.add(item);
                    }
                    if (isThisMonth(updated)) {
                        thisMonthItems.add(item);
                    }
                    if (isNextMonth(updated)) {
                        nextMonthItems.add(item);
                    }
                    if (isAfterNextMonth(updated)) {
                        afterNextMonthItems.add(item);
                    }
                }
            }
        }
        
        switch(listCount) {
            case 0:
                result.addAll(allItems);
                break;
              
            case 1:
                result.addAll(overdueItems);
                break;
            case 2:
                result.addAll(todayItems);
                break;
            case 3:
                result.addAll(tomorrowItems);
                break;                
            case 4:
                result.addAll(thisWeekItems);
                break;
            case 5:
                result.addAll(nextWeekItems);
                break;
            case 6:
                result.addAll(laterThanNextWeekItems);
                break;
            case 7:
                result.addAll(thisMonthItems);
                break;
            case 8:
                result.addAll(nextMonthItems);
                break;
            case 9:
                result.addAll(afterNextMonthItems);
                break;
                
        }

        // The result is sorted again because addAll keeps bucket order; for filter 0 this matches
        // the earlier sort.
        ListSorter.sortWith(result, new SortUtils.DateNameComparator());
        return result.toArray(new Feed.FeedEntry[0]);
    }


    
    private static ImageLoader thumbLoader;
    private static boolean showAvatars = true;
        
    /**
     * loadingCount tracks outstanding loads and is clamped at zero so an extra stop cannot make
     * isProgressShowing stay true.
     */
    private void updateLoading(boolean loading) {
        if (!isFinishing()) {
	        loadingCount += (loading ? 1 : -1);
	        
	        if (loadingCount < 0) {
	            loadingCount = 0;
	        }
	        
	        if (loading) {
	            startRefreshing();
	        } else {
	            stopRefreshing();
	        }
        }
    }
    
    public static boolean shouldShowAvatar() {        
        // A missing showAvatar setting means avatars are hidden; any value other than "true"
        // (ignoring case) also hides them.
        if (ModuleConfig.calendarSettings.getResource().getString("showAvatar") == null) {
            return false;
        } else {
            return Boolean.parseBoolean(
                ModuleConfig.calendarSettings.getResource().getString("showAvatar"));
        }
    }

    /**
     * Rebuilds the course sections in the order given by sortedEntries, reusing an existing
     * expander for a key when one is cached in expanderByKey.
     */
    private void populateSections() {
        boolean isEmpty = true;
        

        try {
	        Set<Map.Entry<String, String>> sorted = sortedEntries(sectionTitles);
            
            clearAdapters();
            
	        for (Map.Entry<String, String> entry : sorted) {
	        	
	            Feed.FeedEntry[] sections = PushNotificationStateStore.announcementArraysByKey.get(entry.getKey());
	            
	            // Sections whose announcement array is missing or empty get no expander and do not
	            // clear the empty message.
	            if (sections != null && sections.length > 0) {
	                
	                Feed.FeedEntry[] filtered = itemsForCategory(sections, listCount);
	                
	                // A section whose chosen filter bucket is empty is skipped entirely, so its
	                // header is not shown either.
	                if (filtered == null || filtered.length <= 0) {
	                    continue;
	                }
	                isEmpty = false;
	                
	                try {
	                    CourseExpander expander = expanderByKey.get(entry.getKey());
	                    
	                    if (expander != null) {
	                        ListView list = (ListView) expander.container.findViewById(android.R.id.list);
	                        
	                        CourseItemAdapter adapter = new CourseItemAdapter(this, filtered);
	                        
	                        addAdapter(adapter);
	
	                        list.setAdapter(adapter);
	                        
	                        // The reuse path adds all of the section's announcements to the
	                        // selection set, while the new-expander path adds only the filtered
	                        // ones.
	                        Collections.addAll(PushNotificationStateStore.selectedAnnouncements, sections);
	                    } else {
	                        expander = new CourseExpander();
	                        // Inflated with a null parent, so layout params from the root of the
	                        // layout are not applied until it is added to containerLayout below.
	                        expander.container = inflater.inflate(R.layout.widget_dashboard_course_list, null);
	                        
	                        expander.titleView = expander.container.findViewById(R.id.course_list_expander_title_id);
	        
	                        TextView text = (TextView) expander.titleView.findViewById(R.id.course_list_expander_title_text_id);
	                        
	                        text.setText(entry.getValue().toString());
	                        
	                        text.setOnClickListener(this);
	                         
	                        ListView list = (ListView) expander.container.findViewById(android.R.id.list);
	                        
	                        // The list is tagged on both the title view and its text so a click on
	                        // either can find the list it controls.
	                        expander.titleView.setTag(R.id.list_parent_container_id, list);
	
	                        list.setVisibility(View.VISIBLE);
	
	                        text.setTag(R.id.list_parent_container_id, list);
	                        
	                        CourseItemAdapter adapter = new CourseItemAdapter(this, filtered);
	                        
	                        addAdapter(adapter);
	                        
	                        list.setAdapter(adapter);
	                        
	                        containerLayout.addView(expander.container);
	                        
	                        // Cached so later rebuilds reuse this container instead of adding
	                        // another copy to containerLayout.
	                        expanderByKey.put(entry.getKey().toString(), expander);
	
	                        Collections.addAll(PushNotificationStateStore.selectedAnnouncements, filtered);
	                    }
	                    
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }
        } catch (Exception e) {
	           e.printStackTrace();
        }
        
        // Shown only when no section produced at least one item for the current filter, including
        // when an exception interrupted the loop before any did.
        emptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * True when at least one section has an entry with a positive updated or published time; the
     * date filter is hidden otherwise.
     */
    private boolean hasDatedItems() {
        boolean hasData = false;
        boolean isEmpty = true;

        Set<Map.Entry<String, String>> sorted = sortedEntries(sectionTitles);

        for (Map.Entry<String, String> entry : sorted) {

            Feed.FeedEntry[] sections = PushNotificationStateStore.announcementArraysByKey.get(entry.getKey());

            if (sections != null && sections.length > 0) {
                isEmpty = false;
                for (Feed.FeedEntry feedEntry : sections) {
                    long updated = feedEntry.getUpdated();
                    long published = feedEntry.getPublished();

                    if (updated > 0 || published > 0) {
                        hasData = true;
                        break;
                    }
                }
                if (hasData) {
                    break;
                }
            }
        }

        // hasData can only be true after isEmpty was set false, so this equals hasData.
        return hasData && !isEmpty;
    }
    
    private class LoadDiscussionsTask extends ProgressTask<Object, Object, Object> {
        protected String baseUrl;
        protected boolean preferCache;
        protected boolean authenticate;
        private String sortOrder;
        private CoursesDiscussionsScreen screen;
        public LoadDiscussionsTask(CoursesDiscussionsScreen screen, String url, boolean preferCache) {
            this.baseUrl = url;
            this.preferCache = preferCache;
            authenticate = true;
            this.screen = screen;

            sortOrder = "descending";
        }
        
        protected void sortItems(Feed.FeedEntry[] items) {
            
            Arrays.sort(items, new SortUtils.DateNameComparator());
                   
        }
        
        /**
         * Runs off the main thread and fills announcementArraysByKey for every section of every
         * cached term; failed sections keep the empty array set before their request.
         */
        @Override
        protected Object doInBackground(Object... params) {
        
            List<String> keys = CoursesScreen.getUnsortedTermKeys();
            for (String key : keys) {
                List<CourseEntry> sections = MenuCache.getEntries(key);

                if (sections == null) {
                    continue;
                }

                // With a blank base URL no section is fetched, but the count update is still
                // posted for each term.
                if (CommonUtils.isBlank(baseUrl)) {
                    continue;
                }

                for (CourseEntry section : sections) {
                    String sectionId = section.getSectionId();  

                    if (CommonUtils.isBlank(sectionId)) {
                        continue;
                    }

                    String feedUrl = baseUrl.trim() + "/" + CommonUtils.percentEncode(sectionId)
                        + "/discussions"
                        + "?termcode=" + CommonUtils.percentEncode(section.getSectionTerm());
        
                    // Placed before the request so a failed or empty fetch leaves an empty array
                    // instead of data from an earlier load.
                    PushNotificationStateStore.announcementArraysByKey.put(sectionId, new Feed.FeedEntry[0]);
        
                    Request request = new Request(feedUrl);
        
                    if (authenticate) {
                        request.setCallback(AuthCredentials.getInstance());
                    }
                    
                    // Cache mode 2 is used when the cache is preferred; otherwise only redirect
                    // following is set, to false.
                    if (preferCache) {
                        request.setCacheMode(2);
                    } else {
                        request.setFollowRedirects(preferCache);
                    }
        
                    // The second argument is thirty minutes expressed with AppConfig.TEN_MINUTES.
                    Response response = ResponseStatus.fetchResponse(request, AppConfig.TEN_MINUTES * 3L);
        
                    if (response == null || response.isError()) {
                        continue;
                    }
        
                    Feed.FeedEntry[] items = null;
                    Feed feed = Feed.wrap(response.getModel());
                    // An empty feed is skipped, so the section keeps its empty array and is not
                    // shown.
                    if (feed == null || feed.getEntries().length <= 0) {
                        continue;
                    }
                    
                    items = feed.getEntries();
                    
                    for (Feed.FeedEntry entry : items) {
                        // Every fetched item's uniqueId is added to this screen's unread key set,
                        // whether or not it was viewed before.
                        String uniqueKey = entry.getString("uniqueId");

                        PushNotificationStateStore.getUnreadKeysForScreen(screen).add(uniqueKey);
                    }
        
                    sortItems(items);

                    PushNotificationStateStore.announcementArraysByKey.put(sectionId, items);       
                }
                
                // Posted once per term key after its sections are processed, not once per section.
                EventBus.getDefault().post(new CountUpdateEvent(Analytics.KEY_DISCUSSIONS));    
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // Skips UI work when the activity is closing, since the views may already be torn
            // down.
            if (!CoursesDiscussionsScreen.this.isFinishing()) {
                screen.updateLoading(false);
                
                screen.populateSections();
                
                screen.onDataLoaded();
            }
        }
        
        @Override
        protected void onPreExecute() {
            // Clears existing views before loading; expanderByKey should be cleared as well by the
            // caller, otherwise reused expanders point at detached containers.
            screen.containerLayout.removeAllViews();
            
            screen.updateLoading(true);
            
            PushNotificationStateStore.selectedAnnouncements.clear();
        }
    };

    @Override
    public String getListKey() {
        return Analytics.KEY_DISCUSSIONS;
    }

    public static class CourseExpander {
        View container;
        View titleView;
    }

    private static class CourseItemAdapter extends CheckableListAdapter {
        private CoursesDiscussionsScreen screen;
        private Feed.FeedEntry[] items;
        private Drawable countBackground;

        public CourseItemAdapter(CoursesDiscussionsScreen screen, Feed.FeedEntry[] items) {
            this.screen = screen;

            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            // Throws for a position outside the array, as the ListView only asks for positions
            // below getCount.
            return items == null ? null : items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                result = screen.getLayoutInflater().inflate(R.layout.widget_list_item_courses_details, null);

                result.setOnClickListener(screen);

                // Captures the background of the first inflated row only; later rows reuse this
                // reference.
                if (countBackground == null) {
                    countBackground = result.getBackground();
                }
            }

            Feed.FeedEntry item = items[position];
            
            result.setOnClickListener(screen);

            View listItem = result.findViewById(R.id.list_item_fragment_id);
            listItem.setOnClickListener(screen);
            
          	TextView text = (TextView) result.findViewById(R.id.list_read_image_id);
			
            if(text != null){
            
                Drawable drawable = screen.getResources().getDrawable(R.drawable.count_shape);
                // A fresh drawable is loaded per row so tinting one badge does not change others
                // that share the resource.
                drawable.setColorFilter(Style.getModuleBadgeBackgroundColor(screen), PorterDuff.Mode.SRC_IN);
                
                text.setBackgroundDrawable(drawable);
                text.setShadowLayer(0.1f, 0f, 0f, Style.getTextModuleIconShadowColor(screen));
                
                text.setVisibility(View.GONE);
                
                String uniqKey = item.getString("uniqueKey");
                
                // The viewed map is looked up by uniqueKey; a blank key stays blank, so the badge
                // then shows as unread.
                String key = (!CommonUtils.isBlank(uniqKey)) 
                		? (String) PushNotificationStateStore.getViewedMapNotifications((Context) screen).get(uniqKey) : uniqKey;
                
                // the unread badge shows only for items that have not been viewed yet
                if (!CommonUtils.isBlank(key)) { 
                  	text.setVisibility(View.GONE);
        		} else {
                    text.setVisibility(View.VISIBLE);
                }
                
            }

            text = (TextView) result.findViewById(R.id.courses_list_item_text1_id);
            text.setText(item.getContent());

            text = (TextView) result.findViewById(R.id.courses_list_item_text2_id);
            
            long date = item.getTimestamp();

            // A timestamp of 0 means no date and leaves the text empty; otherwise it is formatted
            // in GMT as, for example, 3/7/24.
            text.setText(date == 0 ? "" : CommonUtil.formatGmtDate("M/d/yy", date));
           
            if (showAvatars) {
                ImageView image = (ImageView) result.findViewById(R.id.list_image_id);
                image.setVisibility(View.VISIBLE);
                
                // Only absolute http or https image URLs are loaded directly; other values fall
                // back to the enclosure check.
                if (!CommonUtils.isBlank(item.getString("image")) && item.getString("image").startsWith("http")) {
                    thumbLoader.loadImage(item.getString("image"), image);
                } else if (!CommonUtils.isBlank(item.getEnclosureUrl())) {
                    if (!CommonUtils.isBlank(item.getEnclosureType()) && item.getEnclosureType().indexOf("image") >= 0) {
                        thumbLoader.loadImage(item.getEnclosureUrl(), image);
                    }
                }
            }
            result.setTag(item);
            
            bindCourseItem(screen, result, item);

            return result;
        }
    }

    public void markItems(boolean isRead) {
    }

    /**
     * Starts a fresh cached load unless one is already running, clearing cached expanders so
     * populateSections builds new ones.
     */
    @Override
    protected void clearSelection() {
        super.clearSelection();
        
        if (!isProgressShowing()) {
            expanderByKey.clear();
            new LoadDiscussionsTask(this, DashboardScreen.feedUrl, true).execute();
        }
    }
    
    @Override
    public String getLabel() {
        return getString(R.string.discussions);
    }

    @Override
    public boolean isProgressShowing() {
        // Any outstanding load counts as progress; the count never goes below zero.
        return loadingCount != 0;
    }

    public void startRefreshing() {

    	markItems(false);
    	
        if (swipeRefreshLayout != null) {
        	swipeRefreshLayout.setRefreshing(true);
        }
        
    }

    @Override
    public void onDataLoaded() {
        // The date filter is hidden when no loaded entry has a date, since every dated bucket
        // would be empty.
        if (!hasDatedItems()) {
            setFilterVisible(false, 2, this);
        }
    }

    public void stopRefreshing() {
        if (swipeRefreshLayout != null) {
        	swipeRefreshLayout.setRefreshing(false);
        }
    }



    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // While a load is running the views are left alone, as onPostExecute will rebuild them.
        if (!isProgressShowing()) {
            expanderByKey.clear();
            
            PushNotificationStateStore.selectedAnnouncements.clear();
            
            containerLayout.removeAllViews();
            
            if (!isActive) {
                populateSections();
            }
        }
        
        if (thumbLoader != null) {
            thumbLoader.setPauseWork(false);
        }
    }

    @Override
    public void onBackPressed() {

    	// Restores the filter icon that entering selection mode hid.
    	if (selectionMode) {
            setFilterVisible(true, 2, this);
        }
    	
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_filter_view_id:
                // The argument is ignored; onSortChanged re-reads the stored filter.
                onSortChanged(listCount);
                break;
            case R.id.tablet_modal_frame:
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            case R.id.dashboard_courses_fab:
                if (selectionMode) {
			        setSelectionMode(false);
                    setFilterVisible(true, 2, this);
		        } else {
			        // Selection mode is entered only when there are items, and the filter is
			        // hidden while it lasts.
			        if (!isEmpty()) {
			        setSelectionMode(true);
    		        if (selectionMode) {
    		            setFilterVisible(false, 2, this);
    		        }
			      }
			    }
			    break;
            case R.id.header_refresh_view_id:
            	clearSelection();
                break;
            case R.id.list_item_fragment_id:
                // The row's tag holds the FeedEntry set in getView; the clicked view is the inner
                // fragment, so the tag is read from its parent.
                PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry)((View)v.getParent()).getTag();
                if (PushNotificationStateStore.currentFeedEntry != null) {

                    PushNotificationStateStore.pendingAnnouncements.clear();

                    PushNotificationStateStore.pendingAnnouncements.add(PushNotificationStateStore.currentFeedEntry);

                    Intent intent = new Intent(this, CourseAnnouncementDetailScreen.class); 
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.empty_msg));
                    intent.putExtra("com.dub.app.is_default_today", false);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intent.putExtra("viaScreen", "Courses");
                    startActivity(intent);

                    Analytics.getInstance().trackEvent(Analytics.EVENT_DISCUSSION_DETAIL);
                }

            // The list item case falls through to default, which only breaks.
            default:
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dashboard_courses);
        initViews();
        
        String viaLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        if (viaLabel == null) {
            viaLabel = getString(R.string.courses);
        }

        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();

            setupActionHeader(getString(R.string.discussions), getString(R.string.close), this);
        } else {
            setupActionHeader(getString(R.string.discussions), viaLabel, this);
        }

        setHeaderButtonsVisible(false, false, false);

        inflater = getLayoutInflater();
        

        containerLayout = (LinearLayout) findViewById(R.id.dashboard_courses_container_id);
        
        emptyText = (TextView) findViewById(R.id.dashboard_empty_text);
        emptyText.setText(getString(R.string.msg_no_discussions));
        
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        setupFab((View.OnClickListener) this);
        
        setupFilterIcon(2, this);
        
        // Defaults to all items; a stored filter index overrides it and must be a valid integer or
        // parseInt throws.
        listCount = 0;
        String prop = PropertyStore.getInstance()
                        .getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(prop)) {
            listCount = Integer.parseInt(prop);                
        }

        setFilterVisible(true, 2, this);

        sectionTitles.clear();
        
        
        sectionTerm = getIntent().getStringExtra("com.dub.app.course.sectionterm");

        termNumber = getIntent().getStringExtra("com.dub.app.class.termNo");
        // Section titles are built, and a load started, only when the launching intent carries a
        // section term.
        if (sectionTerm != null) {
            boolean isCached = false;
            List<String> keys = CoursesScreen.getUnsortedTermKeys();
            for (String key : keys) {
                List<CourseEntry> sections = MenuCache.getEntries(key);

                if (sections == null) {
                    continue;
                }
                isCached = true;

                for (CourseEntry section : sections) {
                    String title = section.getCourseName();
                     
                    if (title == null) {
                        title = section.getSectionTitle();
                    } else {   
                        // A blank section title yields "Course - " with a trailing separator.
                        title += " - " + defaultIfBlank(section.getSectionTitle(), "");
                    }
                    String id = section.getSectionId();
                    // When no term number was passed, the first section's term is used.
                    if (CommonUtils.isBlank(termNumber)) {
                        termNumber = section.getSectionTerm();
                    }

                    sectionTitles.put(id, title);
                }
            }
        
            // A load starts only when some term was cached and no announcements are stored yet;
            // otherwise the existing store is reused on attach.
            if (isCached && PushNotificationStateStore.announcementArraysByKey.isEmpty()) {
            
                expanderByKey.clear();
                
                PushNotificationStateStore.selectedAnnouncements.clear();
            
                containerLayout.removeAllViews();
                
                // emptyText is moved into containerLayout, so it must first be removed from its
                // current parent or addView throws.
                if (emptyText.getParent() != null) {
                    ((ViewGroup)emptyText.getParent()).removeView(emptyText);
                }
                containerLayout.addView(emptyText, 0);
        
                new LoadDiscussionsTask(this, DashboardScreen.feedUrl, true).execute();
            }
        }

        showAvatars = shouldShowAvatar();

        ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, "thumbs");
        // The thumbnail memory cache may use a quarter of the available memory.
        config.setMemCacheSizePercent(this, 0.25f);
        
        // thumbLoader is static, so creating another screen replaces the loader used by every
        // instance's adapters.
        thumbLoader = new ImageLoader(this, 100, 80);

        thumbLoader.setLoadingImage(R.drawable.avatar);
        thumbLoader.setFadeIn(false);
        thumbLoader.addImageCache(this, config);
        
        View clickTarget = findViewById(R.id.tablet_modal_frame);
        View modal = findViewById(R.id.tablet_modal_content);
        if (clickTarget != null && modal != null) {
            clickTarget.setOnClickListener(this);
            modal.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        containerLayout.removeAllViews();
        
        PushNotificationStateStore.selectedAnnouncements.clear();
        
        // Releases the tablet helper only in the same case where onCreate acquired it, keeping
        // acquire and release paired.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
        
        if (thumbLoader != null) {
            thumbLoader.closeCacheAsync();
        }        
    }
    
    @Override
    protected void onPause() {
        if (isFinishing()) {
			containerLayout.removeAllViews();        
        }
        
        if (thumbLoader != null) {
            // Image loading is paused while the screen is not visible and resumed in
            // onAttachedToWindow.
            thumbLoader.setPauseWork(true);
        }
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    

    @Override
    public void onRefresh() {
        clearSelection();
    }
    
    @Override
    public void onFilterChosen(int result) {
	    
        listCount = result;

        // Filter callbacks before onCreate finishes only store the choice; no load is started.
        if (containerLayout == null) {
            return;
        }

	    clearSelection();
	    
	    // The choice is persisted as a string so onCreate and onSortChanged restore it.
	    PropertyStore.getInstance()
	                    .setProperty("com.dub.app.courses_filter_selected_item", String.valueOf(result));
    }

    @Override
    public void onFilterSelected(int itemSelectedId, String title) {

        // The selected item id is used directly as the filter index, so the filter array order
        // must match the bucket numbers in itemsForCategory.
        listCount = itemSelectedId;

        onFilterChosen(listCount);

        Drawable drawable = FilterUtilsKt.loadIcon(this,
                "courses_filter_array",
                listCount);

        if (drawable != null) {
            tintHeaderIcon(this, R.id.header_filter_view_id, drawable);
        }

    }

    @Override
    public void onSortChanged(int prevResult) {
        String prop = PropertyStore.getInstance()
                        .getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(prop)) {
            listCount = Integer.parseInt(prop);                
        }

        FilterBottomSheet bottomSheet = FilterBottomSheet.create(this,
                "courses_filter_array",
                listCount);
        bottomSheet.setFilterListener(this);
        bottomSheet.show();

    }
}
