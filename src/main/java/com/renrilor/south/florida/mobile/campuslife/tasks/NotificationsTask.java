package com.renrilor.south.florida.mobile.campuslife.tasks;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;

import java.util.List;

/**
 * Loads the notifications on the caller's thread, as AlertsTask does in the background.
 */
public class NotificationsTask extends AlertsTask {

    public NotificationsTask() {
    }

    /**
     * The current notifications; forceRefresh skips the cached answer.
     */
    public List<NotificationList.Notification> load(boolean forceRefresh) {
        // Blocks the caller until loadAlerts returns. No background thread is used.
        return loadAlerts(forceRefresh);
    }
}
