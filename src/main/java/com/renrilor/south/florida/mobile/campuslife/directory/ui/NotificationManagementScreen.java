/*
 * Lets the user change notification options, either as a regular settings screen or as a step in
 * onboarding. onCreate reads intent extras for the home design layout, a skip-all flag and a
 * tutorial flag, then sets the title and configures the header. In tutorial mode an apply button
 * either continues the onboarding flow or, like the Done view, may open the home screen that
 * matches the design layout before finishing. On tablets opened as a detail screen it acquires the
 * TabletHelper and defaults the layout to the sidebar layout.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.AccessibilityHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

/**
 * Notification management screen for changing options for notification
 *
 */
public class NotificationManagementScreen extends AbstractScreen implements View.OnClickListener {

    /**
     * Stays null unless onCreate finds a non-blank layout extra or applies the tablet default. A
     * blank value stops Done and Apply from navigating home.
     */
    String designLayout = null;
    private AccessibilityHelper titleTracker = new AccessibilityHelper(this);
    /**
     * When true, Done and Apply only finish and never open the home screen.
     */
    private boolean skipAllOption;

    /**
     * The flag comes from the extra_tutorial extra, not from the ONBOARDING extra that the apply
     * button checks.
     */
    private void configureHeader(boolean isOnboarding) {
		// The header icon is hidden in tutorial mode.
		findViewById(R.id.header_icon_view_id).setVisibility(isOnboarding ? View.GONE : View.VISIBLE);
        ViewGroup header = (ViewGroup) findViewById(R.id.include);
        if(isOnboarding) {
            header.findViewById(R.id.btnSkipDone).setVisibility(View.GONE);
        	Button applyButton = (Button) findViewById(R.id.btnConfigure);
        	ThemeTint.tintButton(applyButton);
        	applyButton.setText(R.string.multi_campus_apply_button_text);
        	// With the ONBOARDING extra, the onboarding flow continues and this screen is left
        	// open. Otherwise the click behaves like Done.
        	applyButton.setOnClickListener(v -> {
                if(isOnboarding()) {
                    Main.getOnboarding().startFlow(this);
                } else {
                    if (!CommonUtils.isBlank(designLayout) && !skipAllOption) {
                        navigateToHome();
                    }
                    finish();
                }
            });
        } else {
        	// Outside tutorial mode, guideline14 is moved to 100% of the root, so content
        	// constrained to it fills the screen, and the apply-button header is hidden.
        	final ConstraintLayout rootView = findViewById(R.id.root);
        	final ConstraintSet constraints = new ConstraintSet();
            constraints.clone(rootView);
            constraints.setGuidelinePercent(R.id.guideline14, 1.0f);
            constraints.applyTo(rootView);
        	header.setVisibility(View.GONE);
        }
        
        TextView tvHeader = (TextView) findViewById(R.id.header_title_id);
        if(isOnboarding) {
        	tvHeader.setGravity(Gravity.CENTER);
        }
	}
    
    /**
     * Defaults to false when the extra is absent.
     */
    private boolean isOnboarding() {
    	return getIntent().getBooleanExtra("ONBOARDING", false);
    }

    /**
     * The sound flag is cleared first. A null, grid or list layout opens HomeScreen with no
     * extras. Any other layout opens the tablet side bar, the phone side bar or the feed, carrying
     * the user's default home module and CLEAR_TOP. For example, "SidebarLayout" on a tablet opens
     * TabletSideBarActivity.
     */
    private void navigateToHome() {
        Intent intent;
        PushNotificationStateStore.isSoundEnabled = false;
        if (designLayout == null ||
                "GridLayout".equals(designLayout) ||
                "ListLayout".equals(designLayout)) {
            intent = new Intent(this, HomeScreen.class);
        } else {
            intent = new Intent();

            boolean tablet = TabletHelper.isTablet(this);
            if (tablet) {
                intent.setClass(this, TabletSideBarActivity.class);
            } else if (CommonUtil.isSidebarLayout(this)) {
                intent.setClass(this, SideBarActivity.class);
            } else {
                intent.setClass(this, FeedActivity.class);
            }

            String moduleKey = HomeModuleManager.getDefaultUserHome();
            intent.putExtra("com.dub.app.vanilla.default_home_module_by_user", moduleKey);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(intent);
    }

	//================================================================================
	// onClick() method
	//================================================================================
	@Override
	public void onClick(View v) {
		// Header navigation saves the directory store before closing. A tap on the tablet modal
		// frame closes without saving.
		switch (v.getId()) {
			case R.id.action_header_navigation_id: 
			case R.id.header_button_left_id:
				DirectoryStore.save();
				super.finish();
				break;
			case R.id.tablet_modal_frame:
				super.finish();
				break;
			case R.id.tvDone:
                // Same condition as the apply button: navigate home only with a non-blank layout
                // and skip-all off. The screen finishes either way.
                if (!CommonUtils.isBlank(designLayout) && !skipAllOption) {
                    navigateToHome();
                }

                finish();
				break;
		}
	}
	
	//================================================================================
	// onCreate() method
	//================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_notification_mgmt);
		
		this.pageTitle = "Notification Management";
        // Records in secure storage, as the string "true", that the notification tutorial has been
        // shown.
        PushNotificationStateStore.storeSecureValue("com.dub.app.notification_tutorial_shown", String.valueOf(true));

		Intent intent = this.getIntent();
        String layoutExtra = intent.getStringExtra("com.dub.app.vanilla.app.design.layout");
        // Skip-all defaults to false. The tutorial flag defaults to true, so tutorial mode is on
        // unless a caller turns it off.
        skipAllOption = intent.getBooleanExtra("com.dub.app.selector_skip_all_option", false);
        boolean showTutorial = intent.getBooleanExtra("extra_tutorial", true);

        // A blank extra leaves designLayout at null.
        if (!CommonUtils.isBlank(layoutExtra)) {
			designLayout = layoutExtra;
        }

        if (TabletHelper.isTablet(this)) {
            Intent currentIntent = getIntent();
            // Only a tablet detail screen acquires the helper. There a missing layout becomes
            // "SidebarLayout", so Done can navigate home.
            if (TabletHelper.isDetailScreen(currentIntent)) {
                TabletHelper.getInstance().acquire();
                if (CommonUtils.isBlank(designLayout)) {
                    designLayout = "SidebarLayout";
                }
            }
        }

		// Determine the correct title to use
		int presenterType = intent.getIntExtra("presenter.type", -1);
		// Presenter type 2 uses the feed filters title. Any other value, including the default -1,
		// uses the notification settings label.
		String header = (presenterType == 2) ? getString(R.string.feed_view_filters_screen) : this.getString(R.string.settings_notification_label);

		this.setupActionHeader(header, "", this);
		this.configureHeader(showTutorial);
	}

    @Override
	protected void onResume() {
		super.onResume();
		View v = findViewById(R.id.header_title_id);
		// Each time the screen resumes, a delayed accessibility event is sent for the title.
		titleTracker.sendDelayedAccessibilityEvent(v);
	}


}
