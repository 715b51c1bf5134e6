/*
 * Declares the view a notification presenter drives: it shows one notification and adds or changes
 * icons on floating action buttons.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;

public interface NotificationsView {
    void showNotification(NotificationList.Notification n);
    void addFabButton(int rid);
    void setFabIcon(int rid, int value);
}
