package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.Discussions;
import com.c.a.courses.Payload;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

import java.util.ArrayList;
import java.util.Map;

/**
 * Loads a course section's discussion threads into PushNotificationStateStore.loadResultBucketS
 * to Ab, one list per date filter (see CalendarLoader.matchesDateFilter), dated by their last
 * change.
 */
public class CalendarEventLoader extends CalendarLoader {

    public CalendarEventLoader(LoaderCallback callback) {
        super(callback);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ArrayList<Discussions.Discussion>>[] buckets() {
        return new Map[] {
                PushNotificationStateStore.loadResultBucketS, PushNotificationStateStore.loadResultBucketT,
                PushNotificationStateStore.loadResultBucketU, PushNotificationStateStore.loadResultBucketV,
                PushNotificationStateStore.loadResultBucketW, PushNotificationStateStore.loadResultBucketX,
                PushNotificationStateStore.loadResultBucketY, PushNotificationStateStore.loadResultBucketZ,
                PushNotificationStateStore.loadResultBucketAa, PushNotificationStateStore.loadResultBucketAb};
    }

    @Override
    protected Object[] getCached(String sectionId) {
        ArrayList<Discussions.Discussion> all = PushNotificationStateStore.loadResultBucketS.get(sectionId);
        return (all == null) ? null : all.toArray();
    }

    @Override
    protected Object[] store(String sectionId, Payload model) {
        Discussions discussions = Discussions.wrap(model);
        if (discussions == null) {
            return null;
        }
        Discussions.Discussion[] threads = discussions.getDiscussions();
        Map<String, ArrayList<Discussions.Discussion>>[] buckets = buckets();
        for (int i = 0; i < buckets.length; i++) {
            ArrayList<Discussions.Discussion> list = new ArrayList<Discussions.Discussion>();
            for (Discussions.Discussion thread : threads) {
                long time = thread.getModified() > 0 ? thread.getModified() : thread.getCreated();
                if (matchesDateFilter(i, time)) {
                    list.add(thread);
                }
            }
            buckets[i].put(sectionId, list);
        }
        return threads;
    }
}
