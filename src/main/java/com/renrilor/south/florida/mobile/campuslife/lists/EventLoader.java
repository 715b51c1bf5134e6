package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.Feed;
import com.c.a.courses.Payload;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

import java.util.ArrayList;
import java.util.Map;

/**
 * Loads a course section's announcements into PushNotificationStateStore.announcementsFilter0 to
 * 9, one list per date filter (see CalendarLoader.matchesDateFilter).
 */
public class EventLoader extends CalendarLoader {

    public EventLoader(LoaderCallback callback) {
        super(callback);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ArrayList<Feed.FeedEntry>>[] buckets() {
        return new Map[] {
                PushNotificationStateStore.announcementsFilter0, PushNotificationStateStore.announcementsFilter1,
                PushNotificationStateStore.announcementsFilter2, PushNotificationStateStore.announcementsFilter3,
                PushNotificationStateStore.announcementsFilter4, PushNotificationStateStore.announcementsFilter5,
                PushNotificationStateStore.announcementsFilter6, PushNotificationStateStore.announcementsFilter7,
                PushNotificationStateStore.announcementsFilter8, PushNotificationStateStore.announcementsFilter9};
    }

    @Override
    protected Object[] getCached(String sectionId) {
        ArrayList<Feed.FeedEntry> all = PushNotificationStateStore.announcementsFilter0.get(sectionId);
        return (all == null) ? null : all.toArray();
    }

    @Override
    protected Object[] store(String sectionId, Payload model) {
        Feed feed = Feed.wrap(model);
        if (feed == null) {
            return null;
        }
        Feed.FeedEntry[] entries = feed.getEntries();
        Map<String, ArrayList<Feed.FeedEntry>>[] buckets = buckets();
        for (int i = 0; i < buckets.length; i++) {
            ArrayList<Feed.FeedEntry> list = new ArrayList<Feed.FeedEntry>();
            for (Feed.FeedEntry entry : entries) {
                // the published time stands in when there is no updated time
                long time = entry.getUpdated() > 0 ? entry.getUpdated() : entry.getPublished();
                if (matchesDateFilter(i, time)) {
                    list.add(entry);
                }
            }
            buckets[i].put(sectionId, list);
        }
        return entries;
    }
}
