package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;
import android.text.format.DateUtils;

import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Groups notifications by the day of their start time. Each key is one ordering character followed
 * by the day's label ("Today", "Yesterday", "3 days ago", a date), so sorted keys put later days
 * first and the label is the key without its first character.
 */
public class FeedDateGrouper {

    private FeedDateGrouper() {
    }

    /**
     * Groups keep the items' array order, and an empty array gives an empty map.
     */
    public static Map<String, ArrayList<NotificationList.Notification>> groupByDate(NotificationList.Notification[] items, Context context) {
        Map<String, ArrayList<NotificationList.Notification>> groups = new HashMap<>();
        long today = DayBounds.startOfDay();
        long now = System.currentTimeMillis();
        for (NotificationList.Notification item : items) {
            long time = item.getStartTime();
            // Past times round up to whole days, so 1 ms before today's start gives 1 and exactly
            // two days before gives 2. Today and later give 0 or less; 30 hours after today's
            // start gives -1.
            long days = time >= today
                    ? -((time - today) / DateUtils.DAY_IN_MILLIS)
                    : (today - time - 1) / DateUtils.DAY_IN_MILLIS + 1;
            // Days ago, shifted into one character: 0x8000 is today, later days are smaller.
            char order = (char) (0x8000 + Math.max(-0x7000, Math.min(0x7000, days)));
            String key = order + DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
            // A group's list is created on its first item.
            ArrayList<NotificationList.Notification> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(item);
        }
        return groups;
    }
}
