/*
 * Stores one NotificationList.Notification, given at construction, in a private field of this
 * class.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;

public class SourceHolder {
    private NotificationList.Notification source;

    public SourceHolder(NotificationList.Notification source) {
        this.source = source;
    }
}
