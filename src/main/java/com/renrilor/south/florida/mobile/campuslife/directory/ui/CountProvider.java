package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;

/**
 * Keeps the badge counts of the home and side bar screens when they leave view: the notifications
 * count is stored under the same push preference the side bar writes when alerts arrive.
 */
public class CountProvider {

    private CountProvider() {
    }

    public static void saveCounts(Context context) {
        int count = NotificationCounter.getCount(Analytics.TRACK_NOTIFICATIONS);
        PushNotificationStateStore.savePushPreference(context, "com.dub.app.vanilla.pull_count_notifications", String.valueOf(count));
    }
}
