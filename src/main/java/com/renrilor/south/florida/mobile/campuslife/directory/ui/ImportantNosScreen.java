/*
 * Lists important numbers and serves as the ListController that the list calls back into: a chosen
 * entry is stored in PushNotificationStateStore.selectedImportantNumber and
 * ImportantNoDetailScreen is opened with a banner title. The header search view toggles a search
 * bar, and its visibility follows the refresh state through the static searchView. While
 * PushNotificationStateStore.sideBarActivity is set, finish, back and startActivity are all sent
 * to it instead of being handled by this activity.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.VCard.VCardEntry;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ListController;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

public class ImportantNosScreen extends FragmentActivity implements View.OnClickListener, ListController {
    /**
     * Static, so it is shared by all instances and outlives any one of them; each onCreate
     * reassigns it to the newest layout's view.
     */
    public static View searchView;
    String title = null;

    @Override
    public void setItemFilter(VCardEntry entry) {
        hideKeyboard();
        // Must be stored before the detail screen starts, because that screen reads it in onCreate
        // and finishes at once if it is null.
        PushNotificationStateStore.selectedImportantNumber = entry;
        Intent intent = new Intent(this, ImportantNoDetailScreen.class);
        intent.putExtra("com.dub.app.banner_title", getString(R.string.cat_information));
        Analytics.getInstance().logEvent(Analytics.EVENT_IMPORTANT_NUMBER_DETAIL);
        startActivity(intent);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (searchView != null) {
            // Acts only on a real change: GONE with refreshing true becomes VISIBLE, VISIBLE with
            // false becomes GONE, and any other case, such as INVISIBLE, is left as it is.
            if (searchView.getVisibility() == View.GONE
                    && refreshing) {
                searchView.setVisibility(View.VISIBLE);
            } else if(searchView.getVisibility() == View.VISIBLE
                    && !refreshing) {
                searchView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void clearItems() {
        View searchContainer = findViewById(R.id.importantnos_search_container_id);
        EditText searchEdit = (EditText) findViewById(R.id.importantnos_search_id);
        View searchHLine = findViewById(R.id.importantnos_hline_id);
        // Toggles on the bar's current visibility; closing also clears the typed text, hides the
        // keyboard and brings back the third header button that opening hid.
        if (searchContainer.getVisibility() == View.VISIBLE) {
            searchContainer.setVisibility(View.GONE);
            searchEdit.getText().clear();
            searchHLine.setVisibility(View.GONE);
            hideKeyboard();
            setHeaderButtonsVisible(false, false, true);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            searchHLine.setVisibility(View.VISIBLE);
            setHeaderButtonsVisible(false, false, false);
            searchEdit.requestFocus();
            hideContentView();
        }
    }

    @Override
    public void setErrorShown(boolean shown) {
        View progressView = findViewById(R.id.header_progress_id);
        progressView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }


    @Override
    public void finish() {
        // With sideBarActivity set, that activity is finished instead of this one alone;
        // onBackPressed follows the same rule, and the header navigation tap reaches here through
        // onClick.
        if(PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Because setItemFilter calls this method, the detail screen is handed to
        // sideBarActivity.handleNewIntent whenever it is set, rather than started as a new
        // activity.
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_header_navigation_id
                || id == R.id.header_button_left_id) {
            hideKeyboard();
            finish();
        } else if (id == R.id.header_search_view_id) {
            clearItems();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls keep this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_importantnos);
        Intent intent = getIntent();
        String headerTitle = intent.getStringExtra("com.dub.app.banner_title");
        // Falls back to the important-numbers string when the caller passes no banner title.
        if (headerTitle == null) {
            headerTitle = getString(R.string.important_numbers);
        }

        if (shouldUseCompactLayout()) {
            setupHeader(headerTitle, this);
        } else {
            setupActionHeader(headerTitle, getString(R.string.home), this);
        }
        setHeaderButtonsVisible(false, false, true);

        searchView = findViewById(R.id.header_search_view_id);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (shouldUseCompactLayout()) {
            // Only the compact layout chooses a focus view, while the four-second delay is set on
            // every start.
            focusViewId = R.id.sidebar_header_button_left_id;
        }
        focusDelaySeconds = 4;
    }
}
