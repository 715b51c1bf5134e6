/*
 * Opens the system app-details settings screen for one fixed package name, so the user can change
 * notification permission there, and reports whether the launch succeeded.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.internals;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

public class AndroidSettingsNavigator {
    private Activity activity;

    public AndroidSettingsNavigator(Activity activity) {
        this.activity = activity;
    }

    public boolean openAppNotificationSettings() {
        Intent intent = new Intent();
        intent.setData(Uri.fromParts("package", "com.renrilor.south.florida.mobile.campuslife.directory", null));

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // New task, no history and exclude-from-recents keep the settings screen out of this app's
        // back stack and out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            activity.startActivity(intent);
            // True only when startActivity returns normally. Any exception, such as no activity
            // resolving the intent, is logged and turned into false, which the push presenter uses
            // to fall back to an in-app alert.
            return true;
        } catch (Exception e) {
            Log.i("CampusApp", "Navigator.startAndroidNotificationsScreen exception:" + Util.exceptionMessage(e));
            return false;
        }
    }
}
