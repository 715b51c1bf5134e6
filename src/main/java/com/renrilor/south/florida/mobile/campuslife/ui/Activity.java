/*
 * Serves as the base for the app's screens: it keeps a list of back-press validators that can
 * consume the Back key before the default handling runs, and it builds the shared header with its
 * title, tinted action icons, a single click listener and accessibility descriptions. Errors
 * during header setup are printed and swallowed instead of thrown. Layout choices are left to
 * CommonUtil.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * Top level wrapper for building activities.
 */
public abstract class Activity extends FragmentActivity {

	/**
	 * Listeners are asked in the order they were added. The list is emptied in onDestroy.
	 */
	public List<Validator> backPressListeners = new ArrayList<Validator>(1);

	/**
	 * Duplicates are allowed, so a listener added twice is asked twice, and one call to
	 * removeBackPressListener removes only its first occurrence.
	 */
	public void addBackPressListener(Validator backPressListener) {
		backPressListeners.add(backPressListener);
	}

	@Override
	protected void setupHeader(String title, View.OnClickListener listener) {
		try {
			configureSidebarHeader(title, listener);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	protected void setOverflowVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden overflow button also gives up its space in the
		// header row.
		if (visible)
			findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
	}

	public void removeBackPressListener(Validator backPressListener) {
		if (backPressListeners.contains(backPressListener)) {
			backPressListeners.remove(backPressListener);
		}
	}

	@Override
	protected void configureSidebarHeader(String heading, View.OnClickListener listener) {
		try {
			final ImageView leftButton;
			final ImageView sidebarToggleHeaderView;
			final ImageView searchHeaderView;
			final ImageView refreshHeaderView;
			final ImageView browserHeaderView;

			((TextView) findViewById(R.id.header_title_id)).setText(heading);
			((TextView) findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
			// modify heading for a11y
			findViewById(R.id.header_title_id).setContentDescription(
					heading + " ? " + getString(R.string.global_module_heading_talkback_content_desc));

			// A LightingColorFilter with an add value of 0 multiplies each channel by the matching
			// channel of this color. A white icon pixel becomes exactly actionBarColor; with a red
			// channel of 0x80, a pixel of red 0xFF becomes about 0x80. Black pixels stay black.
			int actionBarColor = Style.getActionbarOverflowColor(this);
			LightingColorFilter colorFilter = new LightingColorFilter(actionBarColor, 0);

			// Besides returning the button, this sets its icon, its tint and its visibility from
			// the intent.
			leftButton = getHeaderLeftButton();

			focusViewId = R.id.sidebar_header_button_left_id;

			LinearLayout headerOverflowId = (LinearLayout) findViewById(R.id.header_overflow_id);
			headerOverflowId.setVisibility(View.VISIBLE);

			ImageView overflowView = (ImageView) findViewById(R.id.header_overflow_view_id);
			Drawable overflowDrawable = getResources().getDrawable(R.drawable.icon_action_overflow);
			overflowDrawable.setColorFilter(colorFilter);
			overflowView.setImageDrawable(overflowDrawable);

			refreshHeaderView = (ImageView) findViewById(R.id.header_refresh_view_id);
			Drawable refreshDrawable = getResources().getDrawable(R.drawable.icon_action_refresh);
			refreshDrawable.setColorFilter(colorFilter);
			refreshHeaderView.setImageDrawable(refreshDrawable);

			searchHeaderView = (ImageView) findViewById(R.id.header_search_view_id);
			Drawable searchDrawable = getResources().getDrawable(R.drawable.icon_action_search);
			searchDrawable.setColorFilter(colorFilter);
			searchHeaderView.setImageDrawable(searchDrawable);

			browserHeaderView = (ImageView) findViewById(R.id.header_browser_view_id);
			sidebarToggleHeaderView = (ImageView) findViewById(R.id.header_share_view_id);

			// All three buttons share one listener, so it has to tell them apart by the View it is
			// given.
			overflowView.setOnClickListener(listener);
			refreshHeaderView.setOnClickListener(listener);
			searchHeaderView.setOnClickListener(listener);

			// The share and browser views get descriptions here but no icon and no listener.
			if (accessibilityEnabled) {
				leftButton.setContentDescription(getString(R.string.talkback_navigation_drawer_button_string));
				overflowView.setContentDescription(getString(R.string.talkback_global_menu_button_string));
				refreshHeaderView.setContentDescription(getString(R.string.talkback_global_refresh_string));
				searchHeaderView.setContentDescription(getString(R.string.talkback_global_search_string));
				sidebarToggleHeaderView.setContentDescription(getString(R.string.talkback_share_button_string));
				browserHeaderView.setContentDescription(getString(R.string.talkback_global_browser_button_string));
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public void onBackPressed() {
		// The first listener whose isValid returns true consumes the press. Later listeners are
		// not asked and super is skipped. With an empty list, Back works as usual.
		if (!backPressListeners.isEmpty()) {
			for (Validator backPressListener : backPressListeners) {
				if (backPressListener.isValid())
					return;
			}
		}

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the menu is shown but empty.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		backPressListeners.clear();
	}

	protected ImageView getHeaderLeftButton() {
		final ImageView hamburger;

		hamburger = (ImageView) findViewById(R.id.sidebar_header_button_left_id);

		hamburger.setContentDescription(getString(R.string.talkback_navigation_drawer_button_string));

		Drawable menuDrawable = getResources().getDrawable(R.drawable.menu_icon);
		// Tinted with the normal text-button color, not the action-bar color used for the other
		// header icons.
		LightingColorFilter colorFilter = new LightingColorFilter(Style.getTextButtonNormalColor(this), 0);
		menuDrawable.setColorFilter(colorFilter);
		hamburger.setImageDrawable(menuDrawable);

		hamburger.setVisibility(View.VISIBLE);

		if (getIntent() != null) {
			// The button is still returned when hidden, so callers may set a description on a view
			// that is gone.
			if (getIntent().getBooleanExtra("key_no_back_button", false)) {
				hamburger.setVisibility(View.GONE);
			}
		}

		return hamburger;
	}

	@Override
	protected boolean shouldUseCompactLayout() {
		return CommonUtil.isSidebarLayout(this);
	}

	protected boolean isTabletLayout() {
		return CommonUtil.isFeedLayout(this);
	}
}
