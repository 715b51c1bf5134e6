/*
 * Runs the tablet events screen, which shows a list fragment and a details fragment from its
 * layout, a source spinner and a filter icon. Each onResume may clear the static event caches,
 * creates a new ItemsPresenter and loads the event sources. onItems then fills the spinner and,
 * once per load, applies a default source to the list. Later picks in the spinner or the filter
 * sheet pass a source or filter index to the list fragment.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.EventSourceAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.EventDetailsFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.EventsListFragment;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.lists.ItemsCallback;
import com.renrilor.south.florida.mobile.campuslife.lists.ItemsPresenter;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class for managing an events activity (tablet).
 */
public class TabletEventsActivity extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, FilterListener, ItemsCallback.ItemsListener {
    public String bannerTitle;
    private TextView emptyView;
    private ItemsPresenter eventsLoader;
    private Spinner sourceSpinner;
    private EventSourceAdapter sourceAdapter;
    private EventsListFragment listFragment;
    private EventDetailsFragment detailsFragment;
    /**
     * The source name chosen on the first load; it is compared with bannerTitle so that the
     * default source is applied only while it still matches.
     */
    private String lastSelectedSource;
    private int filterIndex;
    /**
     * Set back to true by every reloadEvents, so onItems applies the default source at most once
     * per load.
     */
    private boolean firstLoad = true;

    //region Private Methods
    private void createLoader() {
        // A new presenter is created on every resume, with this activity as its items listener.
        eventsLoader = new ItemsPresenter(this);
    }

    private void reloadEvents() {
        firstLoad = true;
        eventsLoader.loadItems();
    }

    /**
     * The layout must contain both fragments; the list fragment is used at once to attach the
     * empty-state view.
     */
    private void bindViews() {
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        emptyView = (TextView) findViewById(R.id.tvTabletEmpty);
        emptyView.setText(getString(R.string.no_events_msg));
        listFragment = (EventsListFragment) getSupportFragmentManager().findFragmentById(R.id.eventsListFragment);
        detailsFragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.eventsDetailsFragment);
        listFragment.setEmptyView(emptyView);
    }

    private void setupActionBar() {
        String defaultTitle = getString(R.string.events);
        bannerTitle = bannerTitle == null ? defaultTitle : bannerTitle;
        if (shouldUseCompactLayout()) {
            setupHeader(bannerTitle, this);
        } else {
            String navLabel = getString(R.string.home);
            setupActionHeader(bannerTitle, navLabel, this);
        }
        setHeaderButtonsVisible(false, false, false);
    }

    /**
     * Hides the refresh view and tints the filter icon by multiplying its colors by the action bar
     * overflow color, since the added color is 0. The filter index starts at 0.
     */
    private void setupSourceSpinner() {
        sourceSpinner = (Spinner) findViewById(R.id.spnEventSource);
        sourceSpinner.setVisibility(View.VISIBLE);
        sourceSpinner.setOnItemSelectedListener(this);
        sourceAdapter = new EventSourceAdapter(this);
        sourceSpinner.setAdapter(sourceAdapter);
        ((ImageView) findViewById(R.id.header_refresh_view_id)).setVisibility(View.GONE);
        int actionbarOverflowColor = Style.getActionbarOverflowColor(this);
        LightingColorFilter colorFilter = new LightingColorFilter(actionbarOverflowColor, 0);
        ImageView filterView = (ImageView) findViewById(R.id.header_filter_view_id);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_filter_all);
        drawable.setColorFilter(colorFilter);
        filterView.setImageDrawable(drawable);
        filterView.setOnClickListener(this);
        filterView.setVisibility(View.VISIBLE);
        filterIndex = 0;
    }

    /**
     * The event caches are cleared unless the intent's refresh extra is true; the extra defaults
     * to false, so caches are cleared by default.
     */
    private void clearCachesIfNeeded() {
        if (!getIntent().getBooleanExtra("com.dub.app.refresh", false)) {
            clearCaches();
        }
    }

    /**
     * Empties all five cached event maps held in PushNotificationStateStore.
     */
    private void clearCaches() {
        PushNotificationStateStore.upcomingEventsByUrl.clear();
        PushNotificationStateStore.thisMonthEventsByUrl.clear();
        PushNotificationStateStore.thisWeekEventsByUrl.clear();
        PushNotificationStateStore.weekendEventsByUrl.clear();
        PushNotificationStateStore.todayEventsByUrl.clear();
    }
    //endregion Private Methods

    //region Public Methods
    public void applyListFilter(int index) {
        if (listFragment != null) {
            listFragment.setFilter(index);
        }
    }

    /**
     * Does nothing until setupSourceSpinner has created the adapter.
     */
    public void showFilterDialog(int index) {
        if(sourceAdapter == null) {
            return;
        }
        FilterBottomSheet bottomSheet = FilterBottomSheet.create(this, "event_filter_array", index);
        bottomSheet.setFilterListener(this);
        bottomSheet.show();
    }

    @Override
    public void onFilterSelected(int id, String name) {
        filterIndex = id;
        applyListFilter(filterIndex);
        Drawable icon = FilterUtilsKt.loadIcon(this, "event_filter_array", filterIndex);
        if(icon != null) {
            setTintedIcon(R.id.header_filter_view_id, icon);
        }

    }

    public void refreshDetails() {
        if (detailsFragment != null) {
            detailsFragment.refresh();
        }
    }
    //endregion Public Methods

    //region Overridden Methods
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            case R.id.header_filter_view_id:
                if(sourceAdapter != null) {
                    showFilterDialog(filterIndex);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = Analytics.EVENTS_SCREEN;
        PushNotificationStateStore.selectedEvent = null;
        setContentView(R.layout.activity_tablet_events);
        bindViews();
        setupActionBar();
        setupSourceSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!PushNotificationStateStore.isNotificationsEnabled && !TabletHelper.isTablet(this)) {
            menu.add(0, 100, 0, R.string.refresh).setIcon(android.R.drawable.ic_popup_sync);
        }
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spnEventSource && listFragment != null && sourceAdapter != null && sourceAdapter.getCount() > 0) {
            PlistDict.Shortcut applicationShortcut = sourceAdapter.getSource(position);
            if (applicationShortcut != null) {
                sourceAdapter.setSelectedIndex(position);
                if (listFragment != null) {
                    listFragment.applyShareInfo(applicationShortcut);
                }
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (!PushNotificationStateStore.isNotificationsEnabled && !TabletHelper.isTablet(this) && item.getItemId() == 100) {
            reloadEvents();
        }
        return true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds eventObject) {
        IntentHelper.unregisterActivity(this);
        detailsFragment.onRequestPermissionsResult(eventObject.index, new String[0], eventObject.ids);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clearCachesIfNeeded();
        createLoader();
        reloadEvents();
    }

    @Override
    public void onItems(List<PlistDict.Shortcut> items) {
        if (items == null || items.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            sourceAdapter.setSources(items);
            sourceSpinner.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
            if (firstLoad && (this.lastSelectedSource == null || this.lastSelectedSource.equals(bannerTitle))) {
                this.lastSelectedSource = bannerTitle;
                sourceAdapter.selectSource(this.lastSelectedSource);
                if (listFragment != null) {
                    listFragment.applyShareInfo(items.get(0));
                }
                firstLoad = false;
            }
        }

    }
    //endregion Overridden Methods
}
