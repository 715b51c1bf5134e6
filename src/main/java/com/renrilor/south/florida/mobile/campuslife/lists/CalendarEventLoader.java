/*
 * Plugs the discussion maps and a thread's time into DateBucketLoader, so a loaded Discussions
 * payload is split per section across ten shared maps. A thread whose modified and created times
 * are both 0 or less goes only into the all-threads map. Each load of a section replaces the lists
 * it had in all ten maps.
 */
package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.Discussions;
import com.c.a.courses.Payload;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

import java.util.ArrayList;
import java.util.Map;

/**
 * Loads a course section's discussion threads into PushNotificationStateStore.discussionsBySection
 * and the nine date-filtered lists after it, one list per date filter (see CalendarLoader.matchesDateFilter), dated by their last
 * change.
 */
public class CalendarEventLoader extends DateBucketLoader<Discussions.Discussion> {

    public CalendarEventLoader(LoaderCallback callback) {
        super(callback);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, ArrayList<Discussions.Discussion>>[] buckets() {
        // The array order must match the filter indices of matchesDateFilter: index 0 holds every
        // thread and is what getCached reads. A new array is built on each call, but the maps
        // themselves are the shared static ones.
        return new Map[] {
                PushNotificationStateStore.discussionsBySection, PushNotificationStateStore.pastDiscussionsBySection,
                PushNotificationStateStore.todayDiscussionsBySection, PushNotificationStateStore.tomorrowDiscussionsBySection,
                PushNotificationStateStore.thisWeekDiscussionsBySection, PushNotificationStateStore.nextWeekDiscussionsBySection,
                PushNotificationStateStore.afterNextWeekDiscussionsBySection, PushNotificationStateStore.thisMonthDiscussionsBySection,
                PushNotificationStateStore.nextMonthDiscussionsBySection, PushNotificationStateStore.afterNextMonthDiscussionsBySection};
    }

    @Override
    protected Object[] store(String sectionId, Payload model) {
        Discussions discussions = Discussions.wrap(model);
        // An unreadable payload returns null, which reports the load as failed through
        // onItemsUpdated and leaves every map unchanged.
        if (discussions == null) {
            return null;
        }
        return file(sectionId, discussions.getDiscussions());
    }

    @Override
    protected long timeOf(Discussions.Discussion thread) {
        // A thread with modified 0 and created 5000 is filed by 5000; with modified 7000 it is
        // filed by 7000.
        return thread.getModified() > 0 ? thread.getModified() : thread.getCreated();
    }
}
