package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;

/**
 * Tells unread notifications apart: a notification is unread while its unique key has no entry in
 * the viewed map.
 */
public class FeedItemFilter {

    private final Context context;

    public FeedItemFilter(Context context) {
        this.context = context;
    }

    /**
     * @return true when the notification has not been viewed (no viewed-map entry for its key).
     */
    public boolean isMissingMapping(NotificationList.Notification notification) {
        // A null notification counts as viewed.
        if (notification == null) return false;
        // The viewed map is fetched on every call, and the key must match exactly.
        return !PushNotificationStateStore.getViewedMapNotifications(context).containsKey(notification.getUniqueKey());
    }
}
