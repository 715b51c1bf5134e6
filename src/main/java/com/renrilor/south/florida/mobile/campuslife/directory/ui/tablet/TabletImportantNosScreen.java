/*
 * Shows important numbers on a tablet, with a detail pane and a search bar that the header search
 * button opens and closes. Choosing an entry stores it in a static field on
 * PushNotificationStateStore and then asks the detail fragment, if the layout has one, to redraw.
 * onCreate must run before setRefreshing has any effect, because it is what assigns searchView.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.c.a.courses.VCard;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ListController;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.ImportantNumberDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

/**
 * Implements ListController by tying each callback to a header or search-bar view, so each one
 * changes visibility rather than list data.
 */
public class TabletImportantNosScreen extends FragmentActivity implements View.OnClickListener, ListController {

	private View searchView;

	@Override
	public void setItemFilter(VCard.VCardEntry importantNoSelected) {

		hideKeyboard();

		PushNotificationStateStore.selectedImportantNumber = importantNoSelected;

		ImportantNumberDetailFragment importantNosDetailFragment = (ImportantNumberDetailFragment) getSupportFragmentManager().findFragmentById(R.id.importantno_detail);

		if (importantNosDetailFragment != null) {
			importantNosDetailFragment.updateContent();
		}
	}

	@Override
	public void setRefreshing(boolean refreshing) {

		if (searchView != null) {
			if (searchView.getVisibility() == View.GONE && refreshing) {
				searchView.setVisibility(View.VISIBLE);
			} else if (searchView.getVisibility() == View.VISIBLE && !refreshing) {
				searchView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void clearItems() {

		View searchBarView = findViewById(R.id.importantnos_search_container_id);
		EditText searchField = (EditText) findViewById(R.id.importantnos_search_id);
		View hLine = findViewById(R.id.importantnos_hline_id);

		if (searchBarView.getVisibility() == View.VISIBLE) {
			searchBarView.setVisibility(View.GONE);
			searchField.getText().clear();
			hLine.setVisibility(View.GONE);
			hideKeyboard();
			setHeaderButtonsVisible(false, false, true);
		} else {
			searchBarView.setVisibility(View.VISIBLE);
			hLine.setVisibility(View.VISIBLE);
			setHeaderButtonsVisible(false, false, false);
			searchField.requestFocus();
			hideContentView();
		}
	}

	@Override
	public void setErrorShown(boolean b) {

		View progress = findViewById(R.id.header_progress_id);

		progress.setVisibility(b ? View.VISIBLE : View.GONE);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.header_button_left_id) {
			finish();
		} else if (id == R.id.header_search_view_id) {
			clearItems();
		}
	}

	/* Lifecycle */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_importantnumbers);

		// initializing top banner
		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		title = title == null ? getString(R.string.important_numbers) : title;

		setupHeader(title, this);
		setHeaderButtonsVisible(false, false, true);

		// With accessibility on, initial focus goes to the sidebar's left header button.
		if (accessibilityEnabled) {
			focusViewId = R.id.sidebar_header_button_left_id;
		}

		searchView = findViewById(R.id.header_search_view_id);
	}
}
