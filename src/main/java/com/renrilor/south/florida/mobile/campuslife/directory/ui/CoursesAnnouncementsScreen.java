package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ContentRefreshable;
import com.google.gson.internal.LinkedTreeMap;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.Feed;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import static com.c.a.util.CommonUtils.isBlank;
import static com.c.a.util.CommonUtils.percentEncode;

/**
 * Class to support Courses tab announcements screen.
 *
 */
public class CoursesAnnouncementsScreen extends ReadUnreadCoursesScreen implements SwipeRefreshLayout.OnRefreshListener, FilterListener, ContentRefreshable {

    private int loadingDepth;
    private Map<String, String> sectionTitles = new LinkedTreeMap<>();
    private Map<String, CourseSectionHolder> sectionViews = new HashMap<>();
    private LinearLayout announcementsContainer;
    private LayoutInflater layoutInflater;
    private TextView emptyMessageView;

    private String firstNonEmpty(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    /**
     * Sorts section entries by comparing the first announcement of each section.
     *
     * @param entries unsorted entries
     * @return sorted entries
     */
    @SuppressWarnings("unchecked")
    static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> sortEntriesByDate(Map<K, V> entries) {
        // Orders sections by the first entry of each section's cached announcement array under
        // DateNameComparator. As a side effect it sorts those cached arrays in place. The map
        // values, which are the titles, are never used in the comparison.
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<>(
                new Comparator() {
                    public int compareEntries(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                        Feed.FeedEntry e1Modl = null, e2Modl = null;
                        int result;
                        Feed.FeedEntry[] feedEntries = PushNotificationStateStore.announcementArrayCache.get(e1.getKey());
                        if (feedEntries != null && feedEntries.length > 0) {
                            Arrays.sort(feedEntries, new SortUtils.DateNameComparator());
                            e1Modl = feedEntries[0];
                        }
                        feedEntries = PushNotificationStateStore.announcementArrayCache.get(e2.getKey());
                        if (feedEntries != null && feedEntries.length > 0) {
                            Arrays.sort(feedEntries, new SortUtils.DateNameComparator());
                            e2Modl = feedEntries[0];
                        }

                        if (e1Modl != null && e2Modl != null) {
                            result = new SortUtils.DateNameComparator().compare(e1Modl, e2Modl);
                        }
                        else {
                            // If either section has no cached array, or an empty one, the first
                            // argument always sorts after the second. Where such sections end up
                            // therefore depends on the order in which the TreeSet compares them.
                            result = 1;
                        }

                        // never report equality so that no section is dropped by the set
                        return result == 0 ? 1 : result;
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareEntries((Map.Entry<K, V>) o1, (Map.Entry<K, V>) o2);
                    }
                });
        // The result depends on announcementArrayCache already being filled for these keys. Keys
        // that are missing from it still end up in the set, because the comparator never returns
        // 0.
        sortedEntries.addAll(entries.entrySet());
        return sortedEntries;
    }

    private static ArrayList<Feed.FeedEntry> allAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> pastAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> todayAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> groupThreeAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> groupFourAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> groupFiveAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> groupSixAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> groupSevenAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> groupEightAnnouncements = new ArrayList<>();
    private static ArrayList<Feed.FeedEntry> groupNineAnnouncements = new ArrayList<>();

    /**
     * The ten lists are static, so every instance of this screen shares them. Each call clears
     * them before use. An entry can land in several groups at once, for example both today and
     * this week. Entries whose updated and published times are both zero or negative appear only
     * under index 0. Indexes 0 to 9 select all, before today, today, tomorrow, this week, next
     * week, later than next week, this month, next month and after next month. Any other index
     * returns an empty array.
     */
    private Feed.FeedEntry[] filterAnnouncements(Feed.FeedEntry[] announcements, int filterIndex) {
        allAnnouncements.clear();
        pastAnnouncements.clear();
        todayAnnouncements.clear();
        groupThreeAnnouncements.clear();
        groupFourAnnouncements.clear();
        groupFiveAnnouncements.clear();
        groupSixAnnouncements.clear();
        groupSevenAnnouncements.clear();
        groupEightAnnouncements.clear();
        groupNineAnnouncements.clear();
        ArrayList<Feed.FeedEntry> filteredList =  new ArrayList<>();
        if (announcements != null && announcements.length > 0) {
            // This sorts the caller's array in place, and that array is the cached one passed in
            // by buildCourseSections.
            Arrays.sort(announcements, new SortUtils.DateNameComparator());
            for (Feed.FeedEntry announcement : announcements) {
                long updated = announcement.getUpdated();
                long published = announcement.getPublished();
                allAnnouncements.add(announcement);
                if ((updated > 0) || (published > 0)) {
                    // Published is the fallback when updated is not positive. For example, updated
                    // 0 with published 5000 is bucketed using 5000.
                    if (updated <= 0L) {
                        updated = published;
                    }

                    if (updated < startOfToday()) {
                        pastAnnouncements.add(announcement);
                    }

                    if (DateUtils.isToday(updated)) {
                        todayAnnouncements.add(announcement);
                    }

                    if (isTomorrow(updated)) {
                        groupThreeAnnouncements.add(announcement);
                    }

                    if (isThisWeek(updated)) {
                        groupFourAnnouncements.add(announcement);
                    }

                    if (isNextWeek(updated)) {
                        groupFiveAnnouncements.add(announcement);
                    }

                    if (isLaterThanNextWeek(updated)) {
                        groupSixAnnouncements.add(announcement);
                    }

                    if (isThisMonth(updated)) {
                        groupSevenAnnouncements.add(announcement);
                    }

                    if (isNextMonth(updated)) {
                        groupEightAnnouncements.add(announcement);
                    }

                    if (isAfterNextMonth(updated)) {
                        groupNineAnnouncements.add(announcement);
                    }
                }
            }
        }
        switch(filterIndex) {
            case 0:
                filteredList.addAll(allAnnouncements);
                break;
            case 1:
                filteredList.addAll(pastAnnouncements);
                break;
            case 2:
                filteredList.addAll(todayAnnouncements);
                break;
            case 3:
                filteredList.addAll(groupThreeAnnouncements);
                break;
            case 4:
                filteredList.addAll(groupFourAnnouncements);
                break;
            case 5:
                filteredList.addAll(groupFiveAnnouncements);
                break;
            case 6:
                filteredList.addAll(groupSixAnnouncements);
                break;
            case 7:
                filteredList.addAll(groupSevenAnnouncements);
                break;
            case 8:
                filteredList.addAll(groupEightAnnouncements);
                break;
            case 9:
                filteredList.addAll(groupNineAnnouncements);
                break;
            default:
                break;
        }
        ListSorter.sortWith(filteredList, new SortUtils.DateNameComparator());
        return filteredList.toArray(new Feed.FeedEntry[0]);
    }

    /**
     * Set loading state (in progress or not) and increment/decrement a counter variable.
     *
     * @param isLoading is the screen loading or not
     */
    private void setLoadingState(boolean isLoading) {
        if (isFinishing()) {
            return;
        }
        // Loads can overlap, so this is a depth counter rather than a flag. Each true call is
        // expected to be matched by a false call. The counter is clamped at 0 so that an extra
        // false call cannot push it negative and leave isProgressShowing returning true.
        loadingDepth += isLoading ? 1 : -1;

        if (loadingDepth < 0) {
            loadingDepth = 0;
        }

        // Starting a load calls notifyAdapters, which turns on the swipe-refresh spinner. Ending a
        // load only turns that spinner off.
        if (isLoading) {
            notifyAdapters();
        }
        else {
            hideLoading();
        }
    }

    /**
     * Add the loaded announcements of each course section to the screen.
     */
    private void buildCourseSections() {
        boolean noAnnouncements = true;
        try {
            // Sections are laid out in this sorted order, but only when their holder is first
            // created. A reused holder keeps its existing position in the container.
            SortedSet<Map.Entry<String, String>> sortedSections = sortEntriesByDate(sectionTitles);
            clearAdapters();
            for (Map.Entry<String, String> sectionEntry : sortedSections) {
                String sectionKey = sectionEntry.getKey();
                Feed.FeedEntry[] announcements = PushNotificationStateStore.announcementArrayCache.get(sectionKey);

                if (announcements != null && announcements.length > 0) {
                    // listCount holds the index of the chosen filter, which is passed straight to
                    // filterAnnouncements.
                    Feed.FeedEntry[] filteredAnnouncements = filterAnnouncements(announcements, listCount);
                    if (filteredAnnouncements.length > 0) {
                        noAnnouncements = false;
                        // A section that already has a view keeps it and only gets a new adapter.
                        // On this path the full unfiltered array is added to pendingAnnouncements.
                        // On the new-view path below, only the filtered entries are added.
                        CourseSectionHolder sectionHolder = sectionViews.get(sectionKey);
                        if (sectionHolder != null) {
                            try {
                                ListView mAnnouncementListView = sectionHolder.sectionView.findViewById(android.R.id.list);
                                AnnouncementListAdapter listAdapter = new AnnouncementListAdapter(this, filteredAnnouncements);
                                addAdapter(listAdapter);
                                mAnnouncementListView.setAdapter(listAdapter);
                                Collections.addAll(PushNotificationStateStore.pendingAnnouncements, announcements);
                            }
                            catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        else {
                            try {
                                sectionHolder = new CourseSectionHolder();
                                // The view is inflated with no parent; addView below attaches it
                                // to the container.
                                sectionHolder.sectionView = layoutInflater.inflate(R.layout.widget_dashboard_course_list, null);
                                sectionHolder.titleView = sectionHolder.sectionView.findViewById(R.id.course_list_expander_title_id);
                                TextView titleText = sectionHolder.titleView.findViewById(R.id.course_list_expander_title_text_id);
                                titleText.setText(sectionEntry.getValue());
                                titleText.setOnClickListener(this);

                                ListView mAnnouncementListView = sectionHolder.sectionView.findViewById(android.R.id.list);

                                // The title container and the title text both carry the section's
                                // ListView under list_parent_container_id, so a click on either
                                // can reach that list.
                                sectionHolder.titleView.setTag(R.id.list_parent_container_id, mAnnouncementListView);
                                mAnnouncementListView.setVisibility(View.VISIBLE);
                                titleText.setTag(R.id.list_parent_container_id, mAnnouncementListView);
                                AnnouncementListAdapter listAdapter = new AnnouncementListAdapter(this, filteredAnnouncements);
                                addAdapter(listAdapter);
                                mAnnouncementListView.setAdapter(listAdapter);
                                announcementsContainer.addView(sectionHolder.sectionView);

                                sectionViews.put(sectionKey, sectionHolder);
                                Collections.addAll(PushNotificationStateStore.pendingAnnouncements, filteredAnnouncements);
                            }
                            catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops the building of the remaining sections, but the empty message is
            // still updated below.
            ThrowableExtension.printStackTrace(e);
        }

        // Show the empty message when no section has announcements for the current filter.
        if (noAnnouncements) {
            emptyMessageView.setVisibility(View.VISIBLE);
        }
        else {
            emptyMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * This is true only if some cached section has at least one entry with a positive updated or
     * published time. Sections with no cache entry or an empty array are ignored.
     */
    private boolean hasAnyAnnouncements() {
        boolean hasData = false;
        boolean hasAnnouncementLoaded = false;
        for (Map.Entry<String, String> sectionEntry : sortEntriesByDate(sectionTitles)) {
            Feed.FeedEntry[] announcements;
            String sectionKey = sectionEntry.getKey();
            announcements = PushNotificationStateStore.announcementArrayCache.get(sectionKey);
            if (announcements != null && announcements.length > 0) {
                hasAnnouncementLoaded = true;
                for (Feed.FeedEntry announcement : announcements) {
                    long updated = announcement.getUpdated();
                    long published = announcement.getPublished();
                    if ((updated > 0) || (published > 0)) {
                        hasData = true;
                        break;
                    }
                }
                if (hasData) break;
            }
        }
        return hasAnnouncementLoaded && hasData;
    }

    private static class AnnouncementListAdapter extends CheckableListAdapter {
        private Feed.FeedEntry[] announcements;
        private CoursesAnnouncementsScreen screen;
        private Drawable backgroundDrawable;

        public AnnouncementListAdapter(CoursesAnnouncementsScreen screen, Feed.FeedEntry[] e) {
            this.screen = screen;
            announcements = e;
        }

        private boolean hasDisplayableText(Feed.FeedEntry model, int position) {
            boolean hasLink = !isBlank(model.getLink());
            boolean hasContent = !isBlank(model.getContent());
            return hasLink || hasContent;
        }

        @Override
        public int getCount() {
            // A null array shows zero rows instead of throwing an exception.
            return announcements == null ? 0 : announcements.length;
        }

        @Override
        public Object getItem(int position) {
            return announcements == null ? null : announcements[position];
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * Return row view for position.
         *
         * @param position row position
         * @param convertView recycled row view, or null
         * @param parent parent view
         * @return row view for position
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated only when there is no recycled view. Recycled rows are fully
            // rebound below, because their visibility, listeners and tags still hold the values
            // from their previous position.
            if (convertView == null) {
                convertView = screen.getLayoutInflater().inflate(R.layout.widget_list_item_courses_details, null);
                convertView.setOnClickListener(screen);

                // The background is captured once, from the first row this adapter inflates.
                if (backgroundDrawable == null) {
                    backgroundDrawable = convertView.getBackground();
                }
            }

            Feed.FeedEntry model = announcements[position];

            ImageView arrowIcon = convertView.findViewById(R.id.arrow);
            arrowIcon.setVisibility(View.VISIBLE);

            if (Style.hasThemeColor()) {
                arrowIcon.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
            }
            // set a single row click handler
            convertView.setOnClickListener(screen);
            View fragmentGroup = convertView.findViewById(R.id.list_item_fragment_id);
            fragmentGroup.setOnClickListener(screen);

            // A row with neither a link nor content hides its arrow and drops the row click. The
            // fragment group's click listener set above is left in place.
            if (!hasDisplayableText(model, position)) {
                arrowIcon.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
            }

            TextView badgeCount = convertView.findViewById(R.id.list_read_image_id);

            if (badgeCount != null) {

                Drawable drawable = screen.getResources().getDrawable(R.drawable.count_shape);
                drawable.setColorFilter(Style.getModuleBadgeBackgroundColor(screen), PorterDuff.Mode.SRC_IN);
                badgeCount.setBackgroundDrawable(drawable);
                badgeCount.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getTextModuleIconShadowColor(screen));
            }


            TextView textView = convertView.findViewById(R.id.courses_list_item_text1_id);
            textView.setText(Html.fromHtml(model.getContent()));

            // The badge is hidden only when the entry's uniqueKey is non-blank and maps to a
            // non-blank value in the viewed-notifications map. Otherwise it is shown.
            String uniqueId = model.getString("uniqueKey");
            if (!isBlank(uniqueId)) {
                uniqueId = (String) PushNotificationStateStore.getViewedMapNotifications((Context) screen).get(uniqueId);
            }
            if (badgeCount != null) {
                if (!isBlank(uniqueId)) {
                    badgeCount.setVisibility(View.GONE);
                }
                else {
                    badgeCount.setVisibility(View.VISIBLE);

                }
            }

            // If the model has no timestamp, pubDate is parsed instead. If both give 0, the date
            // text is left empty.
            long timestamp = model.getTimestamp();
            if (timestamp == 0) {
                timestamp = DateParser.parseToMillis(model.getString("pubDate"));
            }

            textView = convertView.findViewById(R.id.courses_list_item_text2_id);
            textView.setText(timestamp == 0 ? "" : CommonUtil.formatGmtDate("M/d/yy", timestamp));

            // onClick reads this tag through the fragment's parent to find the tapped
            // announcement.
            convertView.setTag(model);
            convertView.setTag(R.id.INDEX, position);
            bindCourseItem(screen, convertView, model);
            return convertView;
        }
    }

    public static class CourseSectionHolder {
        View sectionView;
        View titleView;
    }

    /**
     * Load announcements for all configured course sections.
     */
    private class AnnouncementsLoadTask extends ProgressTask<Object, Object, Object> {

        protected String baseUrl;
        protected boolean forceRefresh;
        protected boolean useAuthentication;
        private CoursesAnnouncementsScreen owner;

        AnnouncementsLoadTask(final CoursesAnnouncementsScreen owner, final String url, final boolean refresh) {
            baseUrl = url;
            forceRefresh = refresh;
            useAuthentication = true;
            this.owner = owner;
        }

        /**
         * Sort a list of announcements.
         *
         * @param announcements array to sort
         */
        protected void sortAnnouncements(Feed.FeedEntry[] announcements) {
            Arrays.sort(announcements, new SortUtils.DateNameComparator());
        }

        /**
         * Do the background work.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // Sections are fetched one after another on the background thread. Terms with no
            // cached course entries are skipped.
            for (String courseKey : CoursesScreen.getUnsortedTermKeys()) {
                List<Courses.CourseEntry> entries = MenuCache.getEntries(courseKey);
                if (entries == null) {
                    continue;
                }
                if (!isBlank(baseUrl)) {
                    for (Courses.CourseEntry entry : entries) {
                        String sectionId = entry.getSectionId();
                        if (isBlank(sectionId)) {
                            continue;
                        }

                        // The URL is the trimmed base URL, then "/", the percent-encoded section
                        // id, "/announcements?termcode=", and the percent-encoded term.
                        String url = baseUrl.trim() + "/" + percentEncode(sectionId) + "/announcements?termcode=" + percentEncode(entry.getSectionTerm());

                        // empty bucket if not available
                        PushNotificationStateStore.announcementArrayCache.put(sectionId, new Feed.FeedEntry[0]);

                        Request request = new Request(url);

                        if (useAuthentication) {
                            AuthCredentials credentials = AuthCredentials.getInstance();
                            request.setCallback(credentials);
                        }
                        if (forceRefresh) {
                            // A forced refresh sets cache mode 2. Otherwise the request sets
                            // follow-redirects to false, since forceRefresh is false on that
                            // branch.
                            request.setCacheMode(2);
                        }
                        else {
                            request.setFollowRedirects(forceRefresh);
                        }
                        // The request allows three times the configured timeout. Null and error
                        // responses leave the empty bucket set above.
                        Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L);
                        if (response != null && !response.isError()) {
                            Feed feed = Feed.wrap(response.getModel());

                            if (feed != null && feed.getEntries().length > 0) {
                                Feed.FeedEntry[] resultsFeed = feed.getEntries();

                                for (Feed.FeedEntry feedEntry : resultsFeed) {
                                    String uniqueID = feedEntry.getString("uniqueId");
                                    // Every fetched uniqueId is added to the deleted-notifications
                                    // map, including null ids when an entry has none.
                                    PushNotificationStateStore.getUnreadKeysForScreen(CoursesAnnouncementsScreen.this).add(uniqueID);
                                }

                                sortAnnouncements(resultsFeed);
                                PushNotificationStateStore.announcementArrayCache.put(sectionId, resultsFeed);

                            }
                        }

                    }

                    // A count update is posted once per term that has entries, and only when the
                    // base URL is non-blank.
                    EventBus.getDefault().post(new NotificationCounter.CountUpdateEvent(Analytics.ANNOUNCEMENTS_SCREEN));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is done on an activity that is finishing, so the loading depth is not
            // decremented there.
            if (!isFinishing()) {
                owner.setLoadingState(false);
                owner.buildCourseSections();
                owner.onDataLoaded();
            }
        }

        /**
         *  Set loading state, remove views, clear pending announcements.
         */
        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground. Clearing here means the rebuild in
            // onPostExecute starts from an empty container.
            owner.announcementsContainer.removeAllViews();
            owner.setLoadingState(true);
            PushNotificationStateStore.pendingAnnouncements.clear();
        }
    }// End AnnouncementsLoadTask


    /**
     * Returns whether or not the courses list has a progress dialog showing.
     *
     * @return If the list is currently processing.
     */
    @Override
    public boolean isProgressShowing() {
        return loadingDepth != 0;
    }

    public void notifyAdapters() {
        markItems(false);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    public void hideLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDataLoaded() {
        if (!hasAnyAnnouncements()) {
            onHeaderStateChanged(false, 2);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sections are rebuilt here only when no load is running; otherwise onPostExecute builds
        // them. The reset happens before the isActive check, so the container stays empty when
        // isActive is true.
        if (!isProgressShowing()) {
            sectionViews.clear();
            PushNotificationStateStore.pendingAnnouncements.clear();
            announcementsContainer.removeAllViews();
            if(!isActive) {
                buildCourseSections();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            setFilterVisible(true, 2, this);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.list_item_fragment_id:
                // The fragment's parent is the row, and getView tags that row with its FeedEntry.
                // A null tag leaves the click ignored.
                PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) ((View) v.getParent()).getTag();
                if (PushNotificationStateStore.currentFeedEntry != null) {
                    PushNotificationStateStore.pendingAnnouncements.clear();
                    PushNotificationStateStore.pendingAnnouncements.add(PushNotificationStateStore.currentFeedEntry);
                    Intent intent = new Intent(this, CourseAnnouncementDetailScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.empty_msg));
                    intent.putExtra("com.dub.app.is_default_today", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("viaScreen", "Courses");
                    startActivity(intent);
                    Analytics.getInstance().trackScreen("Courses Announcements Details");
                }
                break;

            case R.id.header_refresh_view_id:
                clearSelection();
                break;

            case R.id.dashboard_courses_fab:
                if (selectionMode) {
                    setSelectionMode(false);
                    setFilterVisible(true, 2, this);
                    return;
                }
                // Selection mode is only entered when the list is not empty. The filter is hidden
                // only if the mode actually switched on.
                if (!isEmpty()) {
                    setSelectionMode(true);
                    if (selectionMode) {
                        setFilterVisible(false, 2, this);
                    }
                }
                break;

            case R.id.header_filter_view_id:
                this.onSortChanged(listCount);
                break;

            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
            case R.id.tablet_modal_frame:
                finish();
                break;
            default:
        }
    }

    @Override
    public void onRefresh() {
        clearSelection();
    }

    @Override
    public void onFilterChosen(int selection) {
        // The selection is stored before the null check, so it still takes effect when the views
        // are not built yet.
        listCount = selection;
        if (announcementsContainer == null) {
            return;
        }
        clearSelection();

        // The filter index is persisted as a string. onCreate and onSortChanged read it back with
        // Integer.parseInt, which throws NumberFormatException on a non-numeric value.
        PropertyStore.getInstance().setProperty("com.dub.app.courses_filter_selected_item", String.valueOf(selection));
    }

    /**
     * Apply the chosen filter and update the header filter icon.
     *
     * @param position current selected position
     * @param selectedItem selected item
     */
    @Override
    public void onFilterSelected(int position, String selectedItem) {
        listCount = position;
        onFilterChosen(listCount);
        // The header icon is retinted only when an icon exists for this index.
        Drawable filterDrawable = FilterUtilsKt.loadIcon(this, "courses_filter_array", listCount);

        if (filterDrawable != null) {
            tintHeaderIcon(this, R.id.header_filter_view_id, filterDrawable);
        }
    }

    /**
     * Show the filter selector for Courses.
     *
     * @param sorttype course sort type
     */
    @Override
    public void onSortChanged(int sorttype) {
        String filterValue = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!isBlank(filterValue)) {
            listCount = Integer.parseInt(filterValue);
        }
        FilterBottomSheet filter = FilterBottomSheet.create(this, "courses_filter_array", listCount);
        filter.setFilterListener(this);
        filter.show();
    }

    public void markItems(boolean all) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dashboard_courses);
        initViews();
        String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        if (buttonLabel == null) buttonLabel = getString(R.string.courses);
        // The acquire here is paired with the release in onDestroy under the same condition.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();
            setupActionHeader(getString(R.string.announcements), getString(R.string.close), this);
        } else {
            setupActionHeader(getString(R.string.announcements), buttonLabel, this);
        }
        setHeaderButtonsVisible(false, false, false);
        layoutInflater = getLayoutInflater();

        announcementsContainer = (LinearLayout) findViewById(R.id.dashboard_courses_container_id);
        emptyMessageView = (TextView) findViewById(R.id.dashboard_empty_text);
        emptyMessageView.setText(getString(R.string.msg_no_announcements));

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        setupFab(this);
        setupFilterIcon(2, this);
        listCount = 0;
        String filterValue = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!isBlank(filterValue)) {
            listCount = Integer.parseInt(filterValue);
        }
        setFilterVisible(true, 2, this);
        // Construct list of section titles
        sectionTitles.clear();
        boolean coursesLoaded = false;
        final String defaultTerm = getIntent().getStringExtra("com.dub.app.course.sectionterm");
        String termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
        // Section titles are built, and a load started, only when the intent carries a section
        // term.
        if (defaultTerm != null) {
            for (String termKey : CoursesScreen.getSortedReversedTermKeys()) {
                List<Courses.CourseEntry> entries = MenuCache.getEntries(termKey);
                if (entries == null) continue;
                PushNotificationStateStore.getUnreadKeysForScreen(this).clear();
                for (Courses.CourseEntry entry : entries) {
                    String courseName = entry.getCourseName();
                    // With a course name, the title is "name - section title", using an empty
                    // string when the section title is blank. Without one, the section title is
                    // used alone and may be null.
                    String sectionTitle = (courseName == null ? entry.getSectionTitle() : courseName + " - " +
                            firstNonEmpty(entry.getSectionTitle(), ""));
                    String sectionKey = entry.getSectionId();
                    // The key is the entry's section id, falling back to its path, as the load
                    // task caches arrays by section id.
                    if (isBlank(sectionKey)) sectionKey = entry.getPath();
                    if (isBlank(termNo)) termNo = entry.getSectionTerm();
                    sectionTitles.put(sectionKey, sectionTitle);
                }
                coursesLoaded = true;
            }

            // A load is started only when announcementArrayCache is empty. Otherwise sections are
            // built from the cache in onAttachedToWindow.
            if (coursesLoaded && PushNotificationStateStore.announcementArrayCache.isEmpty()) {
                sectionTitles.clear();
                PushNotificationStateStore.pendingAnnouncements.clear();
                announcementsContainer.removeAllViews();
                if (emptyMessageView.getParent() != null) {
                    ((ViewGroup)emptyMessageView.getParent()).removeView(emptyMessageView);
                }
                // The empty message is detached from its current parent first, because a view with
                // a parent cannot be added to another one.
                announcementsContainer.addView(emptyMessageView, 0);
                new AnnouncementsLoadTask(this, DashboardScreen.feedUrl, true).execute();
            }
        }
        View modalClickFrame = findViewById(R.id.tablet_modal_frame);
        View modalContent = findViewById(R.id.tablet_modal_content);
        if(modalClickFrame != null && modalContent != null){
            modalClickFrame.setOnClickListener(this);
            modalContent.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        announcementsContainer.removeAllViews();
        PushNotificationStateStore.pendingAnnouncements.clear();
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }

    @Override
    protected void onPause() {
        // Views are dropped only when the screen is finishing, not on an ordinary pause.
        if (isFinishing()) {
            announcementsContainer.removeAllViews();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getListKey() {
        return Analytics.ANNOUNCEMENTS_SCREEN;
    }

    @Override
    protected void clearSelection() {
        super.clearSelection();
        // A refresh request is ignored while a load is still running, so at most one load is
        // started per refresh.
        if (!isProgressShowing()) {
            sectionViews.clear();
            new AnnouncementsLoadTask(this, DashboardScreen.feedUrl, true).execute();
        }
    }

    @Override
    public String getLabel() {
        return getString(R.string.announcements);
    }
}
