/*
 * Prepares every child-activity group as it is created: it drops the title bar, loads module
 * settings, turns on the notification flag when the SIMULATE_ACTIONBAR string reads "true", and
 * locks the screen to landscape on tablets and to portrait on other devices.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Abstract activity for portraying a grouping of child activities
 */
public class ActivityGroup extends android.app.ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ModuleConfig.initializeSettings(this);

		// Calling equals on the literal keeps a null resource string from throwing.
		if ("true".equals(getString(R.string.SIMULATE_ACTIONBAR))) {
			PushNotificationStateStore.isNotificationsEnabled = true;
		}

		if (TabletHelper.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
