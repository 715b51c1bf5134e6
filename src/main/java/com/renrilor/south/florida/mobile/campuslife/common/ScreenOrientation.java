/*
 * Locks an activity to landscape on tablets and portrait elsewhere, checking TabletHelper each
 * time it is applied.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.renrilor.south.florida.mobile.campuslife.TabletHelper;

public class ScreenOrientation {
    public static void applyScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(TabletHelper.isTablet(activity) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
