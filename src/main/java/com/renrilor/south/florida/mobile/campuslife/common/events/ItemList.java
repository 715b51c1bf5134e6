/*
 * Holds a list of NotificationList.Notification, keeping the given reference, so the caller's
 * later changes show here.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;

import java.util.List;

public class ItemList {
    public List<NotificationList.Notification> items;

    public ItemList(List<NotificationList.Notification> items) {
        this.items = items;
    }
}
