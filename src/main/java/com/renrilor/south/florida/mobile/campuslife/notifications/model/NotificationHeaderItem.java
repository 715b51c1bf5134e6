/*
 * Marks a header row in the notifications list; its kind is always 8, unlike NotificationItem,
 * which reports 9.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.model;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

public class NotificationHeaderItem extends MenuItem2 {
    @Override
    public int getKind() {
        return 8;
    }
}
