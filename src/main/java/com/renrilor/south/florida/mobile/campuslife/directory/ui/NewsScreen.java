/*
 * Hosts the news list as a NewsScreenParentFragment in the container view, under a header whose
 * title comes from the intent or defaults to the news string. The fragment is added only on a
 * fresh start, because after recreation the fragment manager restores it. The refresh button
 * empties the shared grouped-news map, then replaces the fragment with a new one created with
 * reload set.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

public class NewsScreen extends FragmentActivity implements View.OnClickListener{

	/**
	 * Title from the intent extra, or the news string when the extra is absent.
	 */
	private String bannerTitle;

	/**
	 * Display the News fragment
	 * @param reload whether the news should be reloaded
     */
	private void showNewsFragment(boolean reload){
		// A finishing activity gets no new fragment transaction.
		if(isFinishing()){
			return;
		}

		// The tag is how removeNewsFragment finds this fragment again; commitAllowingStateLoss
		// lets the commit proceed even after the activity state has been saved.
		getSupportFragmentManager().beginTransaction().add(R.id.container, NewsScreenParentFragment.newInstance(reload), "NewsScreenFragment").commitAllowingStateLoss();
		findViewById(R.id.container).setOnClickListener(null);
	}

	/**
	 * Remove the News fragment
     */
	private void removeNewsFragment(){
		if(isFinishing()){
			return;
		}

		// Looks the fragment up by the tag used in showNewsFragment.
		getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("NewsScreenFragment")).commitAllowingStateLoss();
	}

	/**
	 * Reload the news
     */
	public void reloadNews(){
		// The shared map is emptied before the old fragment is removed and a reloading one is
		// added.
		PushNotificationStateStore.groupedNewsByTitle.clear();
		removeNewsFragment();
		showNewsFragment(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.header_button_left_id:
			case R.id.action_header_navigation_id:{
				finish();
				break;
			}
			case R.id.header_refresh_view_id:{
				reloadNews();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_news_sidebar);

		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		bannerTitle = (bannerTitle == null ? getString(R.string.news) : bannerTitle);

		// Compact layouts use the plain header; otherwise an action header with a home button
		// label is used.
		if(shouldUseCompactLayout()) {
			setupHeader(bannerTitle, this);
		}
		else {
			setupActionHeader(bannerTitle, getString(R.string.home), this);
		}

		setHeaderButtonsVisible(false, true, false);

		// Skipped on recreation, since the restored fragment is already attached and adding
		// another would duplicate it.
		if(savedInstanceState == null) {
			showNewsFragment(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The focus target is set only for compact layouts, while the delay is set on every start.
		if(shouldUseCompactLayout()) {
			focusViewId = R.id.sidebar_header_button_left_id;
		}
		focusDelaySeconds = 4;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
