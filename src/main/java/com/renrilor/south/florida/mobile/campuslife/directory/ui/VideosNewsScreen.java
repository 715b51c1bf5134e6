/*
 * Hosts the videos screen. onCreate titles the header from the "com.dub.app.banner_title" extra,
 * falling back to the videos string, and adds VideosNewsScreenParentFragment under a fixed tag. It
 * adds the fragment only when none is found under that tag, so a recreated activity keeps the
 * restored fragment. Refresh clears the shared cache of grouped videos and swaps in a new parent
 * fragment built with reload set to true.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

public class VideosNewsScreen extends FragmentActivity implements View.OnClickListener {
	private String			title	= null;

	private void addFragment(boolean reload) {
		if (!isFinishing()) {
			// The tag is shared with removeFragment and the check in onCreate.
			// commitAllowingStateLoss lets the change go through even after the activity's state
			// has been saved.
			getSupportFragmentManager().beginTransaction().add(R.id.container, VideosNewsScreenParentFragment.newInstance(reload), "VideoNewsScreenFragment").commitAllowingStateLoss();
		}
	}

	private void removeFragment() {
		if (!isFinishing()) {
			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("VideoNewsScreenFragment")).commitAllowingStateLoss();
		}
	}

	public void refreshNews() {
		// The cache is cleared before the new fragment is added, so its children find no cached
		// groups and load again.
		PushNotificationStateStore.groupedVideosByTitle.clear();
		removeFragment();
		addFragment(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.header_refresh_view_id) {
			refreshNews();
		} else if (id == R.id.header_button_left_id || id == R.id.action_header_navigation_id) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_news_sidebar);

		title = getIntent().getStringExtra("com.dub.app.banner_title");
		title = (title == null ? getString(R.string.videos) : title);

		if (shouldUseCompactLayout()) {
			setupHeader(title, this);
		} else {
			setupActionHeader(title, getString(R.string.home), this);
		}
		setHeaderButtonsVisible(false, true, false);

		if (getSupportFragmentManager().findFragmentByTag("VideoNewsScreenFragment") == null) {
			addFragment(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The focus target is only set for the compact layout, while the delay applies to both
		// layouts.
		if (shouldUseCompactLayout()) {
			focusViewId = R.id.sidebar_header_button_left_id;
		}
		focusDelaySeconds = 4;
	}
}
