package com.renrilor.south.florida.mobile.campuslife.notifications.ui;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.DisablePushNotificationButtonClickEvent;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationHeaderItem;

import org.greenrobot.eventbus.EventBus;

/**
 * Row shown when system notifications are off; tapping it posts DisablePushNotificationButtonClickEvent, which the push
 * presenter handles by opening system settings.
 */
public class DisabledPushViewHolder extends BaseViewHolder<NotificationHeaderItem> {

    public DisabledPushViewHolder(View v) {
        super(v);
    }

    @Override
    public void bindItem(NotificationHeaderItem item) {
        itemView.setOnClickListener(v -> EventBus.getDefault().post(new DisablePushNotificationButtonClickEvent()));
    }

    @Override
    public void clearData() {
        // Drops the listener so a recycled view does not keep posting events.
        itemView.setOnClickListener(null);
    }

}
