/*
 * Introduces push notifications during onboarding. It hides the skip button, fades an image in
 * after a delay, and offers one configure button. The button records the tutorial version when a
 * data source is active, opens NotificationManagementScreen in onboarding and tutorial mode with
 * the current design layout, clears the initial-sidebar property and finishes this screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.transition.ChangeBounds;
import android.support.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.AccessibilityHelper;
import com.renrilor.south.florida.mobile.campuslife.common.ScreenOrientation;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.concurrent.TimeUnit;

public class NotificationTutorialEntryActivity extends com.renrilor.south.florida.mobile.campuslife.ui.Activity {

	//================================================================================
	// Private Members
	//================================================================================
	private ImageView animatedImage;
	private AccessibilityHelper titleTracker = new AccessibilityHelper(this);
	
	//================================================================================
	// animateImageIn() method
	//================================================================================
	private void animateImageIn() {
		// After one second, the image is made visible and a 500 ms ChangeBounds transition starts
		// on the root, so the layout change caused by the image is animated.
		animatedImage = (ImageView) findViewById(R.id.imageView9);
		animatedImage.postDelayed(() -> {
			ChangeBounds transition = new ChangeBounds();
			transition.setDuration(500L);
			animatedImage.setVisibility(View.VISIBLE);
			TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.root), transition);
		}, TimeUnit.SECONDS.toMillis(1));
	}

	//================================================================================
	// onCreate() method
	//================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenOrientation.applyScreenOrientation(this);
		setContentView(R.layout.activity_notification_tutorial);
		// The skip button from the shared layout is not offered on this screen.
		findViewById(R.id.btnSkipDone).setVisibility(View.GONE);
		Button configureButton = findViewById(R.id.btnConfigure);
		configureButton.setText(R.string.onboarding_push_button_text);
		ThemeTint.tintButton(configureButton);
		configureButton.setOnClickListener(v -> {
			// isFirstRun returns whether a data source is active, so the version is recorded only
			// in that case.
			if(isFirstRun()) {
				CommonUtil.setNotificationTutorialVersion("1.0");
			}
        	Intent intent = new Intent(this, NotificationManagementScreen.class);
        	// Both flags are set, so the management screen shows its apply button and that button
        	// continues the onboarding flow.
        	intent.putExtra("extra_tutorial", true);
        	intent.putExtra("ONBOARDING", true);
        	intent.putExtra("com.dub.app.vanilla.app.design.layout", CommonUtil.getDesignLayout(this));
        	startActivity(intent);
        	// Stored as the string "false".
        	PropertyStore.getInstance().setProperty("showInitialSidebar", "false");
        	// Finishing removes this screen, so back from the management screen does not return
        	// here.
        	finish();
        });
		animateImageIn();
	}

	//================================================================================
	// onResume() method
	//================================================================================
	@Override
    protected void onResume() 
    {
        super.onResume();
        final View v = findViewById(R.id.textView11);
        // The delayed accessibility event targets the tutorial text view each time the screen
        // resumes.
        titleTracker.sendDelayedAccessibilityEvent(v);
    }


	private boolean isFirstRun() {
		return CommonUtil.hasActiveDataSource();
	}
}
