/*
 * Hosts the sports news list as a SportsFragment in the container view, under the tag
 * "SportsScreenFragment", with a header whose refresh button reloads it. The fragment is added
 * only on first creation, because a recreated activity gets its fragments back from saved state.
 * Reloading clears the shared grouped sports news cache, removes the tagged fragment and adds a
 * new one with clear set to true.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.SportsFragment;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

public class SportsNewsScreen extends FragmentActivity implements
		View.OnClickListener {

	private String title;

	/**
	 * commitAllowingStateLoss lets the change go through even after state has been saved; nothing
	 * is done while the activity is finishing.
	 */
	private void addSportsFragment(boolean clear) {
		if (!isFinishing()) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container,
							SportsFragment.newInstance(clear),
							"SportsScreenFragment").commitAllowingStateLoss();
		}
	}

	private void removeSportsFragment() {
		if (!isFinishing()) {
			getSupportFragmentManager()
					.beginTransaction()
					.remove(getSupportFragmentManager().findFragmentByTag(
							"SportsScreenFragment")).commitAllowingStateLoss();
		}
	}
	
	public void reloadSports() {
		PushNotificationStateStore.groupedSportsNewsByTitle.clear();
		removeSportsFragment();
		addSportsFragment(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_header_navigation_id:
			finish();
			break;
		case R.id.header_button_left_id:
			finish();
			break;
		case R.id.header_refresh_view_id:
			reloadSports();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.screen_news_sidebar);

		title = getIntent().getStringExtra("com.dub.app.banner_title");
		title = title == null ? getString(R.string.sports) : title;

		if (shouldUseCompactLayout()) {
			setupHeader(title, this);
		} else {
			setupActionHeader(title, getString(R.string.home), this);
		}
		
		setHeaderButtonsVisible(false, true, false);

		if (savedInstanceBundle == null) {
			addSportsFragment(false);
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

	/**
	 * The compact layout moves focus to the sidebar header's left button; focusDelaySeconds is set
	 * to 4 for both layouts.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (shouldUseCompactLayout()) {
			focusViewId = R.id.sidebar_header_button_left_id;
		}
		focusDelaySeconds = 4;
	}
}
