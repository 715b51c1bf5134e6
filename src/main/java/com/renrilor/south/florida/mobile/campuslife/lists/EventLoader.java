/*
 * Plugs the announcement maps and an entry's time into DateBucketLoader, so each loaded Feed is
 * filed per section into ten shared maps, one per date filter. Entries whose updated and published
 * times are both 0 or less appear only in the all-announcements map. Reloading a section
 * overwrites its lists in every map.
 */
package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.Feed;
import com.c.a.courses.Payload;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

import java.util.ArrayList;
import java.util.Map;

/**
 * Loads a course section's announcements into PushNotificationStateStore.announcementsBySection
 * and the nine date-filtered lists after it, one list per date filter (see
 * CalendarLoader.matchesDateFilter).
 */
public class EventLoader extends DateBucketLoader<Feed.FeedEntry> {

    public EventLoader(LoaderCallback callback) {
        super(callback);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, ArrayList<Feed.FeedEntry>>[] buckets() {
        // The order is significant: position i is the map for filter index i, and position 0,
        // which holds every entry, doubles as the cache that getCached reads.
        return new Map[] {
                PushNotificationStateStore.announcementsBySection, PushNotificationStateStore.pastAnnouncementsBySection,
                PushNotificationStateStore.todayAnnouncementsBySection, PushNotificationStateStore.tomorrowAnnouncementsBySection,
                PushNotificationStateStore.thisWeekAnnouncementsBySection, PushNotificationStateStore.nextWeekAnnouncementsBySection,
                PushNotificationStateStore.afterNextWeekAnnouncementsBySection, PushNotificationStateStore.thisMonthAnnouncementsBySection,
                PushNotificationStateStore.nextMonthAnnouncementsBySection, PushNotificationStateStore.afterNextMonthAnnouncementsBySection};
    }

    @Override
    protected Object[] store(String sectionId, Payload model) {
        Feed feed = Feed.wrap(model);
        // A payload Feed cannot wrap yields null, so the loader reports a failure and no map is
        // touched.
        if (feed == null) {
            return null;
        }
        return file(sectionId, feed.getEntries());
    }

    /** The published time stands in when there is no updated time. */
    @Override
    protected long timeOf(Feed.FeedEntry entry) {
        // For example, updated 0 and published 3000 gives 3000; updated 4000 gives 4000 whatever
        // the published time.
        return entry.getUpdated() > 0 ? entry.getUpdated() : entry.getPublished();
    }
}
