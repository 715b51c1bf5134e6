package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.c.a.courses.JsonRecord;
import com.c.a.util.CommonUtils;
import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the course list screens (announcements, assignments, discussions, grades and threaded
 * discussions of all courses): the pull-to-refresh layout, the date filter shown in the header,
 * the adapters of the course sections on screen, and the read/unread selection mode that the
 * floating button switches. In selection mode a tap on a row flips that item's read state.
 */
public abstract class ReadUnreadCoursesScreen extends FragmentActivity implements View.OnClickListener {

    protected SwipeRefreshLayout swipeRefreshLayout;

    /** The chosen date filter: 0 all, 1 before today, 2 today, ... 9 after next month. */
    protected int listCount;

    /** True while the rows are in read/unread selection mode. */
    protected boolean selectionMode;

    /** While set, a load marks every item it fetches as read. */
    protected boolean isActive;

    private final List<CheckableListAdapter> adapters = new ArrayList<CheckableListAdapter>();

    private View fab;

    /**
     * The type the read states of this screen's items are kept and counted under.
     */
    public abstract String getListKey();

    /**
     * Called when a load has put its items on screen.
     */
    public void onDataLoaded() {
    }

    /**
     * A filter was chosen: the screen applies it (listCount) and reloads.
     */
    public void onFilterChosen(int selection) {
        listCount = selection;
    }

    /**
     * The header filter button was pressed: the screen opens its filter sheet.
     */
    public void onSortChanged(int selection) {
    }

    /**
     * A filter was picked in the filter sheet (the screens implement FilterListener).
     */
    public void onFilterSelected(int position, String name) {
        listCount = position;
        onFilterChosen(listCount);
        Drawable icon = FilterUtilsKt.loadIcon(this, "courses_filter_array", listCount);
        if (icon != null) {
            tintHeaderIcon(this, R.id.header_filter_view_id, icon);
        }
    }

    /**
     * Looks up the views every course list screen shares; runs right after setContentView.
     */
    protected void initViews() {
        fab = findViewById(R.id.dashboard_courses_fab);
        if (fab instanceof FloatingActionButton) {
            ThemeTint.tintFab((FloatingActionButton) fab);
        }
    }

    protected void setupFab(View.OnClickListener listener) {
        if (fab == null) {
            fab = findViewById(R.id.dashboard_courses_fab);
        }
        if (fab != null) {
            fab.setOnClickListener(listener);
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the icon of the saved filter on the header filter button. Tab 0 (roster) has its own
     * filter list; every other tab uses the courses date filters.
     */
    protected void setupFilterIcon(int tab, View.OnClickListener listener) {
        ImageView filterView = (ImageView) findViewById(R.id.header_filter_view_id);
        if (filterView == null) {
            return;
        }
        String filterKey = tab == 0 ? "roaster_filter_array" : "courses_filter_array";
        String property = tab == 0 ? "com.dub.app.courses_roaster_filter_selected_item" : "com.dub.app.courses_filter_selected_item";
        int index = 0;
        String saved = PropertyStore.getInstance().getProperty(property);
        if (!CommonUtils.isBlank(saved)) {
            try {
                index = Integer.parseInt(saved);
            } catch (NumberFormatException e) {
                index = 0;
            }
        }
        Drawable icon = FilterUtilsKt.loadIcon(this, filterKey, index);
        if (icon == null) {
            icon = ContextCompat.getDrawable(this, R.drawable.icon_filter_all);
        }
        tintHeaderIcon(this, R.id.header_filter_view_id, icon);
        filterView.setOnClickListener(listener);
    }

    protected void setFilterVisible(boolean visible, int tab, View.OnClickListener listener) {
        View filterView = findViewById(R.id.header_filter_view_id);
        if (filterView == null) {
            return;
        }
        if (visible) {
            setupFilterIcon(tab, listener);
        }
        filterView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The filter button is the header option of these screens.
     */
    @Override
    public void onHeaderStateChanged(boolean visible, int index) {
        setFilterVisible(visible, index, this);
    }

    /**
     * Tints an icon with the header colour and puts it on the header image view with that id.
     */
    public static void tintHeaderIcon(Activity activity, int viewId, Drawable icon) {
        ImageView view = (ImageView) activity.findViewById(viewId);
        if (view == null || icon == null) {
            return;
        }
        icon.setColorFilter(new LightingColorFilter(Style.getActionbarOverflowColor(activity), 0));
        view.setImageDrawable(icon);
    }

    protected void addAdapter(CheckableListAdapter adapter) {
        adapters.add(adapter);
    }

    protected void clearAdapters() {
        adapters.clear();
    }

    /**
     * True when no section on screen has a row.
     */
    protected boolean isEmpty() {
        for (CheckableListAdapter adapter : adapters) {
            if (adapter.getCount() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selection mode is only entered while some row is on screen.
     */
    protected void setSelectionMode(boolean enabled) {
        if (enabled && isEmpty()) {
            return;
        }
        selectionMode = enabled;
        notifyAdaptersChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaves selection mode; the screens reload their lists after this.
     */
    protected void clearSelection() {
        selectionMode = false;
        notifyAdaptersChanged();
    }

    /**
     * Flips the read state of one row's item (kept under getListKey()) and redraws the rows.
     */
    public void toggleReadState(Object item) {
        String key = getReadKey(item);
        if (CommonUtils.isBlank(key)) {
            return;
        }
        boolean read = !CommonUtils.isBlank(PushNotificationStateStore.getViewedMapNotifications(this).get(key));
        PushNotificationStateStore.applyNotificationAction(this, getListKey(),
                read ? PushNotificationStateStore.NotificationAction.UNREAD : PushNotificationStateStore.NotificationAction.READ, key);
        notifyAdaptersChanged();
    }

    /**
     * The key an item's read state is stored under: the one its row checks for the unread badge.
     */
    public static String getReadKey(Object item) {
        if (!(item instanceof JsonRecord)) {
            return null;
        }
        JsonRecord record = (JsonRecord) item;
        for (String name : new String[]{"uniqueKey", "AssignmentKey", "GradeKey", "uniqueId"}) {
            String key = record.getString(name);
            if (!CommonUtils.isBlank(key)) {
                return key;
            }
        }
        return null;
    }

    private void notifyAdaptersChanged() {
        for (CheckableListAdapter adapter : adapters) {
            adapter.notifyDataSetChanged();
        }
    }

    // Date buckets of the filters, in the device's zone (see DayBounds). Weeks start on the
    // locale's first day.

    protected static long startOfToday() {
        return DayBounds.startOfDay();
    }

    protected static boolean isTomorrow(long time) {
        return DayBounds.isTomorrow(time);
    }

    protected static boolean isThisWeek(long time) {
        return DayBounds.isThisWeek(time);
    }

    protected static boolean isNextWeek(long time) {
        return DayBounds.isNextWeek(time);
    }

    protected static boolean isLaterThanNextWeek(long time) {
        return DayBounds.isLaterThanNextWeek(time);
    }

    protected static boolean isThisMonth(long time) {
        return DayBounds.isThisMonth(time);
    }

    protected static boolean isNextMonth(long time) {
        return DayBounds.isNextMonth(time);
    }

    protected static boolean isAfterNextMonth(long time) {
        return DayBounds.isAfterNextMonth(time);
    }
}
