package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;

import java.util.List;

/**
 * The notifications received so far, as held by ActionQueue.
 */
public class NotificationStore {

    private NotificationStore() {
    }

    /**
     * A copy, sorted by start date.
     */
    public static List<Notification> getNotifications() {
        // Sorting and copying happen in ActionQueue; this class adds nothing to them.
        return ActionQueue.snapshot();
    }
}
