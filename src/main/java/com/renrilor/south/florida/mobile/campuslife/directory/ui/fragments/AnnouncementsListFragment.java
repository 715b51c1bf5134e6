/*
 * Shows one section's announcements in a swipe-to-refresh list, filtered by one of ten buckets
 * held in static maps on PushNotificationStateStore. onCreate builds the EventLoader presenter
 * with this fragment as its callback, and onCreateView reads the arguments set by newInstance,
 * builds the adapter and starts loading the section. When items are loaded, the chosen bucket is
 * copied into the adapter, sorted by date and name, row 0 is selected, and the host activity is
 * told to refresh and update its header. The filter index is saved in PropertyStore and read back
 * at start and whenever the filter sheet opens. A click marks the announcement as read on the
 * phone screen, or forwards the selection to the detail pane on the tablet screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.lists.EventLoader;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CoursesDetailsAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnouncementsListFragment extends BaseReadUnreadFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, CalendarLoader.LoaderCallback {

    private SwipeRefreshLayout refreshLayout;

    private ListView listView;

    /**
     * Created in onCreate, released in onResume and cancelled in onStop. loadSection calls it only
     * when baseUrl is not blank.
     */
    private EventLoader presenter;

    /**
     * Index 0-9 into the buckets used by getAnnouncements, saved as a string under the
     * courses_filter_selected_item property.
     */
    private int filterIndex;
    private TextView emptyView;
    /**
     * When true, a load with no logged-in user makes the host run its pending logout instead of
     * showing the items.
     */
    private boolean privateMode;
    private boolean reload;
    /**
     * Set in onAttach by casting the activity to ActivityListener.
     */
    private ActivityListener host = null;
    private String baseUrl;
    /**
     * Key used to pick this section's list out of every bucket map.
     */
    private String sectionId;

    /**
     * Packs the values that initViews reads back. The keys must match those reads exactly, for
     * example "sectionID" with a capital ID.
     */
    public static AnnouncementsListFragment newInstance(String url, boolean isPrivate, boolean reload, String sectionId) {
        Bundle args = new Bundle();
        AnnouncementsListFragment fragment = new AnnouncementsListFragment();
        args.putString("baseUrl", url);
        args.putBoolean("isPrivate", isPrivate);
        args.putBoolean("reload", reload);
        args.putString("sectionID", sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gives the fragment an empty Bundle, so getArguments returns a bundle even when the fragment
     * is built without newInstance. newInstance then replaces it with the real arguments.
     */
    public AnnouncementsListFragment() {
        super();
        setArguments(new Bundle());
    }

    /**
     * Reads the arguments, wires up the list, empty view, adapter and refresh listener, restores
     * the saved filter index and starts a load that is not forced. A missing isPrivate defaults to
     * true.
     */
    private void initViews(View view) {
        sectionId = getArguments().getString("sectionID");
        privateMode = getArguments().getBoolean("isPrivate", true);
        reload = getArguments().getBoolean("reload");
        baseUrl = getArguments().getString("baseUrl");
        listView = (ListView) view.findViewById(R.id.lvList);
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        listView.setEmptyView(emptyView);
        adapter = new CoursesDetailsAdapter(getContext(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);

        filterIndex = 0;
        // The index is stored as a string and parsed back here. A blank value keeps bucket 0.
        String index = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(index)) {
            filterIndex = Integer.parseInt(index);
        }

        // Passes false as forceReload; onRefresh passes true.
        reloadAnnouncements(false);

    }

    /**
     * Selects the row when the list has items and position is not greater than the count;
     * otherwise it clears the shared current entry. In both cases the tablet pane is updated, so
     * an empty list forwards a null entry.
     */
    private void selectPosition(int position) {
        if (adapter == null)
            return;

        if (adapter.getCount() > 0 && adapter.getCount() >= position)
            adapter.setSelectedPosition(position);
        else
            PushNotificationStateStore.currentFeedEntry = null;

        updateTabletDetail();
    }

    /**
     * Maps the filter index to a bucket: 0 is all announcements, 1 is past, 2 is today, and so on
     * up to 9 for after next month. The section's entries are copied into a new list before
     * sorting, so the adapter never holds the bucket's own list.
     */
    private List<Object> getAnnouncements(int index) {
        // An index outside 0-9 leaves this empty map in place, so the result is an empty list.
        Map<String, ArrayList<Feed.FeedEntry>> announcementBucket = new HashMap<>();
        switch (index) {
            case 0:
                announcementBucket = PushNotificationStateStore.announcementsBySection;
                break;

            case 1:
                announcementBucket = PushNotificationStateStore.pastAnnouncementsBySection;
                break;

            case 2:
                announcementBucket = PushNotificationStateStore.todayAnnouncementsBySection;
                break;

            case 3:
                announcementBucket = PushNotificationStateStore.tomorrowAnnouncementsBySection;
                break;

            case 4:
                announcementBucket = PushNotificationStateStore.thisWeekAnnouncementsBySection;
                break;

            case 5:
                announcementBucket = PushNotificationStateStore.nextWeekAnnouncementsBySection;
                break;

            case 6:
                announcementBucket = PushNotificationStateStore.afterNextWeekAnnouncementsBySection;
                break;

            case 7:
                announcementBucket = PushNotificationStateStore.thisMonthAnnouncementsBySection;
                break;

            case 8:
                announcementBucket = PushNotificationStateStore.nextMonthAnnouncementsBySection;
                break;

            case 9:
                announcementBucket = PushNotificationStateStore.afterNextMonthAnnouncementsBySection;
                break;
        }

        List<Object> items = new ArrayList<>();
        // A section with no entry in the bucket gives an empty list.
        ArrayList<Feed.FeedEntry> feed_entries = announcementBucket.get(sectionId);
        if (feed_entries != null) {
            items.addAll(feed_entries);
        }
        ListSorter.sortWith(items, new SortUtils.DateNameComparator());
        return items;
    }

    /**
     * Calls loadSection with the fields stored by initViews; reload decides whether the presenter
     * is asked to force a new load.
     */
    private void reloadAnnouncements(boolean reload) {
        if (getArguments() != null) {
            loadSection(baseUrl, sectionId, reload, privateMode);
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void createPresenter() {
        presenter = new EventLoader(this);
    }

    /**
     * The presenter is created here because onCreate runs before onCreateView, whose initViews
     * call reaches presenter.load through loadSection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
        createPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        View layout = inflater.inflate(R.layout.fragment_course_child_list, null);

        initViews(layout);
        return layout;
    }

    /**
     * Acts only on the tablet screen, forwarding the shared current entry, which selectPosition
     * may have set to null.
     */
    private void updateTabletDetail() {
        if (getActivity() instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) getActivity()).forwardSelection(PushNotificationStateStore.currentFeedEntry, 2);
        }
    }

    /**
     * On the phone screen it selects the row, resets loadCounter, marks the entry as read when it
     * has a uniqueKey, and hands the entry to the host. On the tablet screen it only selects,
     * which forwards the entry to the detail pane.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapter == null)
            return;
        if (getActivity() instanceof CoursesDetailScreen) {
            adapter.setSelectedPosition(position);
            PushNotificationStateStore.loadCounter = 0;
            String uniqueKey = PushNotificationStateStore.currentFeedEntry.getString("uniqueKey");
            if (!CommonUtils.isBlank(uniqueKey)) {
                PushNotificationStateStore.applyNotificationAction(getContext(), Analytics.ANNOUNCEMENTS,
                        PushNotificationStateStore.NotificationAction.READ, uniqueKey);
                // Sent only when an entry was actually marked as read.
                getActivity().sendBroadcast(new Intent("UPDATE_ANNOUNCEMENT"));

            }
            // Redraws the rows so the new read state and selection are shown.
            adapter.notifyDataSetChanged();

            host.onItemAction(PushNotificationStateStore.currentFeedEntry, 2);
        } else if (getActivity() instanceof TabletCoursesScreen) {
            selectPosition(position);
        }
    }

    /**
     * Releases the presenter, then recomputes the header state from the shared maps.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != presenter)
            presenter.release();
        onDataChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != presenter)
            presenter.cancel();
    }

    /**
     * Passing false blanks the empty-view text while loading; hideProgress puts the message back
     * if the list is still empty.
     */
    @Override
    public void showProgress(String source) {
        applyReadStateToSelection(false);
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);
    }



    /**
     * Stores the section parameters so later reloads reuse them. A blank baseUrl updates the
     * fields but starts no load.
     */
    @Override
    public void loadSection(String baseUrl, String sectionId, boolean forceReload, boolean isPrivate) {
        privateMode = isPrivate;
        this.baseUrl = baseUrl;
        this.sectionId = sectionId;
        if (!CommonUtils.isBlank(baseUrl)) {
            presenter.load(baseUrl, sectionId, forceReload, isPrivate);
        }
    }

    /**
     * In private mode with no logged-in user it only asks the host to log out. Otherwise it
     * rebuilds the list from the saved filter bucket, selects row 0, asks the host to refresh and
     * updates the header.
     */
    @Override
    public void onItemsLoaded(String source, Object[] items) {
        if (privateMode && !CommonUtil.isLoggedIn()) {
            host.runPendingLogout();
            return;
        }
        onPositionChanged(filterIndex);
        selectPosition(0);
        host.onRefreshRequested();
        onDataChanged();

    }

    /**
     * Only sets the empty-view text: the no-announcements message when the flag is true, and empty
     * text otherwise. Callers pass true when the list is empty.
     */
    public void applyReadStateToSelection(boolean hasItems) {
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(hasItems ? getString(R.string.msg_no_announcements) : "");
        }
    }


    @Override
    public void onProgress(Object... values) {

    }

    @Override
    public String getReadUnreadType() {
        return Analytics.ANNOUNCEMENTS;
    }

    /**
     * Shows the no-announcements message only when the adapter ended up empty, then stops the
     * spinner.
     */
    @Override
    public void hideProgress(String source) {
        if (adapter!= null && adapter.getCount() < 1) {
            applyReadStateToSelection(true);
        }
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Clears the base class's selection before the forced reload.
        super.clearSelection();
        reloadAnnouncements(true);
    }

    /**
     * Stores the index even when the adapter is not built yet, so the next load uses it. For
     * example, index 2 with section "s1" fills the adapter with
     * todayAnnouncementsBySection.get("s1"), sorted by date and name.
     */
    @Override
    public void onPositionChanged(int index) {
        filterIndex = index;

        if (adapter == null)
            return;

        adapter.clearItems();
        List<Object> filterItems = getAnnouncements(index);
        adapter.setItems(filterItems);

        if (filterItems.size() == 0)
            applyReadStateToSelection(true);

        // Saved so that initViews and onTabChanged restore the same bucket.
        PropertyStore.getInstance().setProperty("com.dub.app.courses_filter_selected_item", String.valueOf(index));
        selectPosition(0);
    }

    /**
     * Applies the bucket chosen in the filter sheet, tints the header filter icon with that
     * bucket's icon when one exists, and reports the index to the host.
     */
    @Override
    public void onFilterSelected(int index, String title) {
        filterIndex = index;
        onPositionChanged(filterIndex);
        Drawable icon = FilterUtilsKt.loadIcon(getActivity(), "courses_filter_array", filterIndex);
        if (icon != null) {
            tintHeaderIcon(R.id.header_filter_view_id, icon);
        }
        host.onStatusChanged(filterIndex);
    }


    @Override
    public void onItemsUpdated(String source, Object[] items) {
        // A blank stored password counts as logged out. Unlike onItemsLoaded there is no return
        // here, so the error text below is still set.
        if (privateMode && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
            // not logged in!
            host.runPendingLogout();
        }
        if (emptyView != null)
            emptyView.setText(R.string.unable_event_msg);
    }

    /**
     * Runs only when there is a host and the fragment is active. The header gets true only when
     * the section's all-announcements list is non-empty and hasAnnouncements also returns true;
     * otherwise it gets false.
     */
    @Override
    public void onDataChanged() {
        if (host != null && CheckableListAdapter.isFragmentActive(this)) {
            boolean hasItems = false;

            if (PushNotificationStateStore.announcementsBySection.get(sectionId) != null && PushNotificationStateStore.announcementsBySection.get(sectionId).size() > 0) {
                hasItems = hasAnnouncements() ? true : false;
                host.onHeaderStateChanged(hasItems, 2);
            } else {
                host.onHeaderStateChanged(hasItems, 2);
            }
        }
    }

    // True when any of the filter buckets 1-9 for the section is missing or not empty.
    private boolean hasAnnouncements() {
        // For example, if the section has no past list, the first test is already true and no
        // other bucket is checked.
        return PushNotificationStateStore.pastAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.pastAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.todayAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.todayAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.tomorrowAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.tomorrowAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.thisWeekAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.thisWeekAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.nextWeekAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.nextWeekAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.afterNextWeekAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.afterNextWeekAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.thisMonthAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.thisMonthAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.nextMonthAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.nextMonthAnnouncementsBySection.get(sectionId).isEmpty() ||
                PushNotificationStateStore.afterNextMonthAnnouncementsBySection.get(sectionId) == null || !PushNotificationStateStore.afterNextMonthAnnouncementsBySection.get(sectionId).isEmpty();
    }

    /**
     * Ignores tabIndex. It re-reads the saved filter index and opens the filter sheet on that
     * index, with this fragment as the listener.
     */
    @Override
    public void onTabChanged(int tabIndex) {
        if (adapter == null)
            return;
        String index = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(index)) {
            filterIndex = Integer.parseInt(index);
        }
        FilterBottomSheet filterBottomSheet = FilterBottomSheet.create(getActivity(), "courses_filter_array", filterIndex);
        filterBottomSheet.setFilterListener(this);
        filterBottomSheet.show();
    }


    @Override
    public void onScrollTo(int tabIndex) {
        // Treats the tab index as a filter index and applies it directly.
        filterIndex = tabIndex;
        onPositionChanged(filterIndex);
    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is set only when the context is an Activity, and the cast then requires that
        // activity to implement ActivityListener.
        if (context instanceof Activity)
            host = (ActivityListener) getActivity();
    }
}
