/*
 * Base list screen that turns header views in the subclass's layout into a themed bar: it sets the
 * title, tints icon drawables with colors from Style, hands one click listener to the header
 * buttons and, when accessibility is on, adds spoken descriptions. onCreate runs first and
 * prepares shared state: it loads module settings if needed, may switch on the static flag that
 * setHeaderButtonsVisible checks, reads the accessibility flag, and locks orientation. A subclass
 * then sets a content view containing the header ids and calls setupHeader for a sidebar-style bar
 * or setupActionHeader for a bar with a back arrow.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.widgets.HeaderWidget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public abstract class ListActivity extends android.app.ListActivity {
	/**
	 * Set in onCreate from the system AccessibilityManager; until then it is false, so headers
	 * configured earlier get only the descriptions that are set unconditionally.
	 */
	protected boolean accessibilityEnabled = false;
	protected HeaderWidget header;
	protected int headerIconViewId = R.id.header_icon_view_id; 
	protected int headerMode = 2;
	private int hasPendingState;

	/**
	 * Entry point for subclasses; the catch prints any failure while configuring, such as a cast
	 * or null error from a layout lacking a header id, instead of letting it escape.
	 */
	protected void setupHeader(String title, OnClickListener onClick) {
		try 
		{
			configureHeader(title, onClick);
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);			
		}
	}
		
	protected void setupActionHeader(String title, String subTitle, OnClickListener onClick) {
		try 
		{
			configureActionHeader(title, subTitle, onClick);
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);			
		}
	}



	/**
	 * Each flag drives one icon: true makes it VISIBLE, false makes it GONE so it takes no space.
	 * The call does nothing unless the static notification flag is set or the device is a tablet.
	 * Example on a tablet: (true, false, true) shows overflow and search and removes refresh.
	 */
	protected void setHeaderButtonsVisible(boolean overflow, boolean refresh, boolean search)
	{
		if (PushNotificationStateStore.isNotificationsEnabled || TabletHelper.isTablet(this)) 
		{
			if (overflow) {findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);}
			if (!overflow) {findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);}
			if (refresh) {findViewById(R.id.header_refresh_view_id).setVisibility(View.VISIBLE);}
			if (!refresh) {findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE);}
			if (search) {findViewById(R.id.header_search_view_id).setVisibility(View.VISIBLE);}
			if (!search) {findViewById(R.id.header_search_view_id).setVisibility(View.GONE);}
		}
	}

	
	/**
	 * Any nonzero value of hasPendingState counts as active; zero, the field's default, counts as
	 * inactive.
	 */
	protected boolean isActive() {
		return hasPendingState != 0;		
	}
	
	/**
	 * Builds the sidebar-style header. The menu icon is tinted with the button-normal color, while
	 * overflow, refresh and search use the action bar overflow color. LightingColorFilter with an
	 * add of 0 multiplies each RGB channel by the given color, so a white icon takes on that
	 * color. The three action icons get content descriptions every time; the sidebar button and
	 * optional icons get them only when accessibility is on.
	 */
	protected void configureHeader(String title, OnClickListener onClickListener) {

		try 
		{
			((TextView)findViewById(R.id.header_title_id)).setText(title);
			((TextView)findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
			
			ImageView sidebarButton = (ImageView)findViewById(R.id.sidebar_header_button_left_id);
			
			Drawable bg = this.getResources().getDrawable(R.drawable.menu_icon);
			LightingColorFilter lcf = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);				
			LightingColorFilter lcf2 = new LightingColorFilter(Style.getTextButtonNormalColor(this), 0);
			bg.setColorFilter(lcf2);				
			sidebarButton.setImageDrawable(bg); 
			sidebarButton.setVisibility(View.VISIBLE);
	
			LinearLayout overflow = (LinearLayout) findViewById(R.id.header_overflow_id);				
			overflow.setVisibility(View.VISIBLE);
			
			// Overflow, refresh and search all receive the same listener, so that listener must
			// tell them apart by view id.
			ImageView overflowImage = (ImageView)findViewById(R.id.header_overflow_view_id);
			bg = this.getResources().getDrawable(R.drawable.icon_action_overflow);
			bg.setColorFilter(lcf);
			overflowImage.setImageDrawable(bg);				
			overflowImage.setContentDescription(getString(R.string.talkback_global_menu_button_string));
			
			ImageView refreshImage = (ImageView)findViewById(R.id.header_refresh_view_id);
			bg = this.getResources().getDrawable(R.drawable.icon_action_refresh);
			bg.setColorFilter(lcf);
			refreshImage.setImageDrawable(bg);
			refreshImage.setContentDescription(getString(R.string.talkback_global_refresh_string));
			
			ImageView searchImage = (ImageView)findViewById(R.id.header_search_view_id);
			bg = this.getResources().getDrawable(R.drawable.icon_action_search);
			bg.setColorFilter(lcf);
			searchImage.setImageDrawable(bg);
			searchImage.setContentDescription(getString(R.string.talkback_global_search_string));
							
			//Set the on click listeners
			overflowImage.setOnClickListener(onClickListener);
			refreshImage.setOnClickListener(onClickListener);
			searchImage.setOnClickListener(onClickListener);
			
			// These four icons are not present in every layout, so findViewById may return null;
			// they are only touched after a null check.
			ImageView browserImage = (ImageView)findViewById(R.id.header_browser_view_id);
			ImageView shareImage = (ImageView)findViewById(R.id.header_share_view_id);
			ImageView nextImage = (ImageView)findViewById(R.id.header_next_view_id);
			ImageView previousImage = (ImageView)findViewById(R.id.header_prev_view_id);
			
			if (accessibilityEnabled)
			{
				sidebarButton.setContentDescription(getString(R.string.talkback_navigation_drawer_button_string));
				overflowImage.setContentDescription(getString(R.string.talkback_global_menu_button_string));
				refreshImage.setContentDescription(getString(R.string.talkback_global_refresh_string));
				searchImage.setContentDescription(getString(R.string.talkback_global_search_string));			
				
				if (shareImage != null)
				{
					shareImage.setContentDescription(getString(R.string.talkback_share_button_string));					
				}
				if (browserImage != null)
				{
					browserImage.setContentDescription(getString(R.string.talkback_global_browser_button_string));
				}
				if (nextImage != null)
				{
					nextImage.setContentDescription(getString(R.string.talkback_next_button_button_string));
				}
				if (previousImage != null)
				{
					previousImage.setContentDescription(getString(R.string.talkback_previous_button_string));					
				}					
			}
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex);			
		}
	}

	/**
	 * Builds the back-arrow header. The navigation container also gets the shared listener, so
	 * clicks on that area reach it as well. Every icon here, including the back arrow, is tinted
	 * with the action bar overflow color. Unlike configureHeader, content descriptions for
	 * overflow, refresh and search are set only when accessibility is on.
	 */
	void configureActionHeader(String title, String subTitle, OnClickListener onClickListener) 
	{
		try
		{
			((TextView)findViewById(R.id.header_title_id)).setText(title);
			((TextView)findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));

			RelativeLayout navigation = (RelativeLayout) findViewById(R.id.action_header_navigation_id);			
			navigation.setVisibility(View.VISIBLE);			
			navigation.setOnClickListener(onClickListener);


			LightingColorFilter lcf = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);				
		
			ImageView backButton = (ImageView)findViewById(R.id.header_icon_view_id);
			
			Drawable bg = this.getResources().getDrawable(R.drawable.ic_action_back);
			bg.setColorFilter(lcf);
			backButton.setImageDrawable(bg); 
			// A missing extra defaults to false, so the arrow stays; starting this screen with
			// key_no_back_button set to true removes it. The null check guards getIntent before
			// the extra is read.
			if (getIntent() != null && getIntent().getBooleanExtra("key_no_back_button", false))
			{
				backButton.setVisibility(View.GONE);
			}
			
			LinearLayout overflow = (LinearLayout) findViewById(R.id.header_overflow_id);				
			overflow.setVisibility(View.VISIBLE);
			
			ImageView overflowImage = (ImageView)findViewById(R.id.header_overflow_view_id);
			bg = this.getResources().getDrawable(R.drawable.icon_action_overflow);
			bg.setColorFilter(lcf);
			overflowImage.setImageDrawable(bg);
			
			ImageView refreshImage = (ImageView)findViewById(R.id.header_refresh_view_id);
			bg = this.getResources().getDrawable(R.drawable.icon_action_refresh);
			bg.setColorFilter(lcf);
			refreshImage.setImageDrawable(bg);
			
			ImageView searchImage = (ImageView)findViewById(R.id.header_search_view_id);
			bg = this.getResources().getDrawable(R.drawable.icon_action_search);
			bg.setColorFilter(lcf);
			searchImage.setImageDrawable(bg);
				
			//Set the on click listeners
			overflowImage.setOnClickListener(onClickListener);
			refreshImage.setOnClickListener(onClickListener);
			searchImage.setOnClickListener(onClickListener);
			
			ImageView browserImage = (ImageView)findViewById(R.id.header_browser_view_id);
			ImageView shareImage = (ImageView)findViewById(R.id.header_share_view_id);
			ImageView nextImage = (ImageView)findViewById(R.id.header_next_view_id);
			ImageView previousImage = (ImageView)findViewById(R.id.header_prev_view_id);
			
			if (accessibilityEnabled)
			{			
				backButton.setContentDescription(getString(R.string.talkback_global_back_button_string));
				overflowImage.setContentDescription(getString(R.string.talkback_global_menu_button_string));
				refreshImage.setContentDescription(getString(R.string.talkback_global_refresh_string));
				searchImage.setContentDescription(getString(R.string.talkback_global_search_string));
				
				if (shareImage != null)
				{
					shareImage.setContentDescription(getString(R.string.talkback_share_button_string));					
				}
				if (browserImage != null)
				{
					browserImage.setContentDescription(getString(R.string.talkback_global_browser_button_string));
				}
				if (nextImage != null)
				{
					nextImage.setContentDescription(getString(R.string.talkback_next_button_button_string));
				}
				if (previousImage != null)
				{
					previousImage.setContentDescription(getString(R.string.talkback_previous_button_string));					
				}					
			}			
		}
		catch (Exception ex)
		{
			ThrowableExtension.printStackTrace(ex); 
		}
	}

	/**
	 * Unlike setHeaderButtonsVisible, this applies whatever the notification flag or device type.
	 */
	protected void setRefreshVisible(boolean visible)
	{
		if (visible) { findViewById(R.id.header_refresh_view_id).setVisibility(View.VISIBLE); }
		else { findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE); }
	}
	/**
	 * Uses CommonUtil's sidebar layout check rather than the TabletHelper.isTablet test used for
	 * orientation and button visibility.
	 */
	protected boolean isTabletLayout() {
		return CommonUtil.isSidebarLayout(this);
	}
	
	/**
	 * Returning true with no items added lets the menu be shown while it stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before any content view is set, so subclasses should
		// call setContentView only after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Settings are static and loaded only while still null. If loading throws, the error is
		// printed and onCreate continues, so settings may stay null.
		if(ModuleConfig.moduleSettings==null)
		{
			try {
				ModuleConfig.initializeSettings(this);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}		
		}
		
		// The SIMULATE_ACTIONBAR resource switches the header buttons on
		if ("true".equals(getString(R.string.SIMULATE_ACTIONBAR)))
		{
			// The flag is static, so once set it holds for every later screen in the process;
			// nothing here resets it to false.
			PushNotificationStateStore.isNotificationsEnabled = true;
		}
		
		AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Read once per creation, so turning accessibility on or off later has no effect until the
		// activity is created again.
		accessibilityEnabled = accessibilityManager.isEnabled();
		// Tablets are locked to landscape and all other devices to portrait, whatever the user
		// rotates to.
		setRequestedOrientation(TabletHelper.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}
	
}
