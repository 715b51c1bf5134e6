/*
 * Shows the notifications tabs set up by AbstractNotificationScreen. onCreate detects a launch
 * into a new, cleared task and, in that case, loads the configuration itself and changes how back
 * behaves. The header is a compact one or an action header with a Home label, depending on
 * shouldUseCompactLayout. Long presses of the menu key are swallowed.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class NotificationsScreen extends AbstractNotificationScreen implements View.OnClickListener {

	//================================================================================
	// Private Members
	//================================================================================
	private boolean launchedFromNotification = false;
	
    //================================================================================
    // onBackPressed() method
    //================================================================================
	@Override
	public void onBackPressed() {
		// In a fresh task there is no screen below to return to. A non-compact layout opens
		// HomeScreen with CLEAR_TOP. Both layouts then clear the side bar's open-screen stack and
		// finish.
		if (launchedFromNotification) {
			if (!shouldUseCompactLayout()) {
				Intent intent = new Intent(this, HomeScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				super.startActivity(intent);
			}

            SideBarActivity.openScreenStack.clear();
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
    //================================================================================
    // onClick() method
    //================================================================================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_button_left_id:
			// Both header back ids behave like the system back key.
			case R.id.action_header_navigation_id: this.onBackPressed(); break;
		}
	}
	
    //================================================================================
    // onCreate() method
    //================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_notifications);
		
		// Started in a new, cleared task: back navigation is handled by this screen
		if (this.getIntent().getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
			launchedFromNotification = true;
			loadConfig();
		}

		// The compact layout gets a plain header. Otherwise the action header shows the Home
		// string as its second label.
		if (shouldUseCompactLayout()) {
			this.setupHeader("", this);
		} else {
			setupActionHeader("", getString(R.string.home), this);
		}

		// All three header buttons are hidden.
		setHeaderButtonsVisible(false, false, false);
		this.setupTabs();
	}
	
	//================================================================================
    // onKeyDown() method
    //================================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the long press so the superclass never sees it. Other keys pass
		// through.
		if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true ;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// In the compact layout, focus is aimed at the sidebar header's left button.
		if (shouldUseCompactLayout()) {
			focusViewId = R.id.sidebar_header_button_left_id;
		}
	}

}
