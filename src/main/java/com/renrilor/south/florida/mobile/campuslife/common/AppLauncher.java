/*
 * Opens another app, using the launch config's group as its package name. A signed-out user with
 * an enabled config is sent to login first, with a web screen of the store page left pending.
 * Everyone else gets the app's launch entry, then the TV leanback entry, then a market link. If
 * nothing handles the market link, the web screen intent goes to the caller's fallback handler.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeviceUtil;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BaseSideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;

public class AppLauncher {
	private Activity activity;
	private IntentHandler fallbackHandler;

	public AppLauncher(Activity activity, IntentHandler fallbackHandler) {
		this.activity = activity;
		this.fallbackHandler = fallbackHandler;
	}

	/**
	 * True only when the config is enabled and no user is logged in.
	 */
	private boolean shouldOpenInWebScreen(LaunchConfig launchConfig) {
		return launchConfig.enabled && !CommonUtil.isLoggedIn();
	}

	/**
	 * The web URL extra is the https store page built below, so this path needs no market app.
	 */
	private Intent buildWebScreenIntent(LaunchConfig launchConfig) {
		Intent intent = new Intent(activity, WebScreenNew.class);
		intent.putExtra("com.dub.app.icon_id", launchConfig.colorIndex);
		intent.putExtra("com.dub.app.banner_title", launchConfig.name);
		intent.putExtra("routeViaSideBar", true);
		intent.putExtra("com.dub.app.web_url", buildPlayStoreUrl(launchConfig));
		intent.putExtra("com.dub.app.web_skip_share_view", true);
		intent.putExtra("track", launchConfig.iconUrl);
		return intent;
	}

	private String buildPlayStoreUrl(LaunchConfig launchConfig) {
		return "https://play.google.com/store/apps/details?id=" + launchConfig.group;
	}

	public void launchApp(LaunchConfig launchConfig) {
		if (CommonUtils.isBlank(launchConfig.group)) {
			Toast.makeText(activity, "Invalid Activity URI - " + launchConfig.group, Toast.LENGTH_SHORT).show();
		} else {

			if(shouldOpenInWebScreen(launchConfig)) {
				BaseSideBarActivity.pendingIntent = buildWebScreenIntent(launchConfig);
				CommonUtil.showLoginWithButtonLabel(activity, activity.getString(R.string.back));
			} else {
				Intent intent = activity.getPackageManager().getLaunchIntentForPackage(launchConfig.group);
				// On TV devices, fall back to the leanback launch entry.
				if (intent == null && DeviceUtil.isTvDevice()) {
					intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(launchConfig.group);
				}

				// Neither launch entry exists. The market URI is tried, and only when no activity
				// resolves it does the fallback handler get the web screen intent, ending the
				// call.
				if (intent == null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + launchConfig.group));
					if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
						fallbackHandler.handleIntent(buildWebScreenIntent(launchConfig));
						return;
					}
				}

				// setFlags replaces any flags the launch intent carried. NEW_TASK is needed
				// because the start goes through the application context, not the activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.getApplicationContext().startActivity(intent, null);
			}
		}
	}

	public interface IntentHandler {
		void handleIntent(Intent intent);
	}
}
