package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import com.c.a.courses.Feed;
import com.c.a.courses.Payload;
import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CoursesDetailsAdapter;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.lists.DateBucketLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * Lists the discussions of one section (the "/discussions" feed, used when threaded discussions are
 * off), filtered by date with the saved courses filter, and forwards the chosen entry to the phone
 * or tablet host (tab type 4).
 */
public class DiscussionsListFragment extends DateFilteredListFragment<Feed.FeedEntry> {

    /** The section's discussions per date filter (see CalendarLoader.matchesDateFilter), by section id. */
    private static final Map<String, ArrayList<Feed.FeedEntry>>[] filterBuckets = newFilterBuckets();

    /**
     * The static buckets are shared by every instance and by the loader, so a section's filed
     * entries outlive the fragment. 4 is the discussions tab type.
     */
    public DiscussionsListFragment() {
        super(filterBuckets, 4);
    }

    public static DiscussionsListFragment newInstance(String url, boolean isPrivate, boolean reload, String sectionId) {
        return withArguments(new DiscussionsListFragment(), url, isPrivate, reload, sectionId);
    }

    @Override
    protected CheckableListAdapter createAdapter() {
        return new CoursesDetailsAdapter(getContext(), this);
    }

    @Override
    protected CalendarLoader createLoader() {
        return new DiscussionsLoader(this);
    }

    @Override
    protected Comparator getComparator() {
        return new SortUtils.DateNameComparator();
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.msg_no_discussions;
    }

    /** CoursesDetailsAdapter.setSelectedPosition publishes the entry here too. */
    @Override
    protected void setSelectedItem(Feed.FeedEntry item) {
        // The selection is kept in the shared store, not in the fragment, so it survives the
        // fragment being recreated.
        PushNotificationStateStore.currentFeedEntry = item;
    }

    @Override
    protected Feed.FeedEntry getSelectedItem() {
        return PushNotificationStateStore.currentFeedEntry;
    }

    @Override
    public String getReadUnreadType() {
        return Analytics.DISCUSSIONS;
    }

    /**
     * Loads a section's discussions ("/discussions") and files them per date filter by their updated
     * time, or the published time when there is none.
     */
    private static class DiscussionsLoader extends DateBucketLoader<Feed.FeedEntry> {

        DiscussionsLoader(LoaderCallback callback) {
            super(callback);
        }

        @Override
        protected Map<String, ArrayList<Feed.FeedEntry>>[] buckets() {
            // Returns the same array the fragment passes to super, so loader and list read and
            // write the same buckets.
            return filterBuckets;
        }

        @Override
        protected Object[] store(String sectionId, Payload model) {
            Feed feed = Feed.wrap(model);
            // A payload that does not wrap to a feed files nothing and returns null.
            if (feed == null) {
                return null;
            }
            Feed.FeedEntry[] entries = feed.getEntries();
            if (entries == null) {
                // No entries are filed as an empty list, so the section is still filed.
                entries = new Feed.FeedEntry[0];
            }
            return file(sectionId, entries);
        }

        @Override
        protected long timeOf(Feed.FeedEntry entry) {
            // An updated time of 0 or less falls back to the published time.
            return entry.getUpdated() > 0 ? entry.getUpdated() : entry.getPublished();
        }
    }
}
