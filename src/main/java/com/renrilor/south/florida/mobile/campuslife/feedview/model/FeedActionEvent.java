/*
 * Event pairing a notification with an action string and a position; PhoneBaseFeedPresenter
 * receives it over EventBus and forwards it to the item navigator only outside selection mode.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;

public class FeedActionEvent {
    public final Notification notification;
    public final String action;
    public final int position;

    public FeedActionEvent(Notification notification, String action, int position) {
        this.notification = notification;
        this.action = action;
        this.position = position;
    }
}
