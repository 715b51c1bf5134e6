package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Intent;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;

import java.util.Hashtable;

/**
 * Holds the extras of the push notification the app was launched from (see
 * FirebaseMessageService, whose intents open SplashScreen) until a screen consumes them.
 */
public class PushNotifications {

    private static final String EXTRA_ACTION_ID = "com.dub.app.vanilla.push_service_action_id";
    private static final String EXTRA_UNIQUE_KEY = "com.dub.app.vanilla.push_notification_unique_key";
    private static final String EXTRA_COURSE_ID = "com.dub.app.vanilla.push_service_course_id";

    /**
     * These are static, so the extras outlive the screen that stored them and are shared app-wide
     * until cleared.
     */
    private static String pushActionId;
    private static String pushUniqueKey;
    private static String pushCourseId;

    private PushNotifications() {
    }

    /**
     * Replaces the held extras with those of the intent; an intent without push extras clears them.
     */
    public static void storeIntentExtras(Intent intent) {
        // Each field is replaced, not merged: an extra the intent lacks becomes null.
        pushActionId = intent == null ? null : intent.getStringExtra(EXTRA_ACTION_ID);
        pushUniqueKey = intent == null ? null : intent.getStringExtra(EXTRA_UNIQUE_KEY);
        pushCourseId = intent == null ? null : intent.getStringExtra(EXTRA_COURSE_ID);
    }

    public static boolean hasPushExtras() {
        // A course id on its own does not count as push extras.
        return pushActionId != null || pushUniqueKey != null;
    }

    public static void clearPushExtras() {
        pushActionId = null;
        pushUniqueKey = null;
        pushCourseId = null;
    }

    public static String getPushActionId() {
        return pushActionId;
    }

    public static String getPushUniqueKey() {
        return pushUniqueKey;
    }

    public static String getPushCourseId() {
        return pushCourseId;
    }

    /**
     * A notification record built from the held extras, for the feed to open once it has loaded.
     */
    public static Notification getPendingNotificationItem() {
        // Only held extras are added. Hashtable rejects null values, and a missing extra is left
        // out of the record.
        Hashtable<String, Object> fields = new Hashtable<>();
        if (pushUniqueKey != null) {
            fields.put("unique", pushUniqueKey);
        }
        if (pushActionId != null) {
            fields.put("action", pushActionId);
        }
        if (pushCourseId != null) {
            fields.put("courseId", pushCourseId);
        }
        return new Notification(fields);
    }
}
