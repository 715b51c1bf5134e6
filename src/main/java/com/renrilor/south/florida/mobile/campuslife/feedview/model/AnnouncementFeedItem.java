/*
 * Feed item that keeps every notification-backed getter of FeedItem and differs only in reporting
 * kind 16 instead of 10.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;

import java.util.List;

public class AnnouncementFeedItem extends FeedItem {
    public AnnouncementFeedItem(Notification notification, List<FeedActionEvent> actions) {
        super(notification, actions);
    }

    @Override
    public int getKind() {
        return 16;
    }
}
