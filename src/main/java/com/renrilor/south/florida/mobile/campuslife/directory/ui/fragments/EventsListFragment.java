/*
 * Shows calendar events for a set of share URLs in a swipe-to-refresh list. Selection goes either
 * to a detail screen or to a tablet details pane. Loading is a chain: loadEvents or applyShareInfo
 * call loadShares, which hands the first URL to the MembersPresenter and drops it from shareUrls.
 * onSuccess and onFailure then call loadShares again until the queue is empty. Rows are not taken
 * from the callback data: setFilter rebuilds them from the static per-URL caches in
 * PushNotificationStateStore, chosen by filterIndex, so a filter can be reapplied without
 * reloading.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.CalendarEntries;
import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.EventListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventDetailActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEventsActivity;
import com.renrilor.south.florida.mobile.campuslife.lists.MembersCallback;
import com.renrilor.south.florida.mobile.campuslife.lists.MembersPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows events for a list of share URLs; loads one URL at a time and keeps the rest in shareUrls
 * until each load finishes.
 */
public class EventsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        MembersCallback.MembersListener {

    private ListView listView;
    private EventListAdapter adapter;
    private MembersPresenter loader;
    /**
     * Queue of URLs still to load. loadShares removes the head on each call, so after a full pass
     * it is empty. It is always a fresh copy, so draining it leaves the arguments intact.
     */
    private List<String> shareUrls;
    /**
     * Filter position last passed to setFilter. onSuccess reuses it so that newly loaded data
     * keeps the current filter; it defaults to 0, which means upcoming.
     */
    private int filterIndex;
    private TextView emptyView;
    /**
     * Privacy flag of the current load chain. loadShares stores it so that the follow-up loads
     * from onSuccess and onFailure use the same value.
     */
    private boolean isPrivate;
    private SwipeRefreshLayout refreshLayout;

    public EventsListFragment() {

        // Gives the fragment an empty argument bundle so that getArguments is non-null even when
        // it is created without newInstance; newInstance replaces this bundle.
        Bundle bundle = new Bundle();
        setArguments(bundle);

    }

    public static EventsListFragment newInstance(List<String> shareUrls, String title, boolean isPrivate) {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because that is the type Bundle stores for string
        // lists. These three keys are read back by loadEvents and getShareUrls and rewritten by
        // applyShareInfo.
        args.putStringArrayList("com.dub.app.share_url", new ArrayList<>(shareUrls));
        args.putString("com.dub.app.share_title", title);
        args.putBoolean("com.dub.app.is_private", isPrivate);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View mainView) {

        listView = (ListView) mainView.findViewById(R.id.lvEvents);
        adapter = new EventListAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Only phone layouts bind the built-in empty view. On tablets setEmptyView can supply one,
        // and until it does, showEmptyMessage has no view to update.
        if (!TabletHelper.isTablet(getActivity())) {
            emptyView = (TextView) mainView.findViewById(R.id.tvEmpty);
            listView.setEmptyView(emptyView);
        }

        refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);

        // The first load starts as soon as the views exist, without forcing a refresh.
        loadEvents(false);

    }

    private void createLoader() {
        loader = new MembersPresenter(this);
    }

    /**
     * Selects the item at the given position and notifies the tablet screen.
     */
    private void refreshItem(int pos) {

        if (this.adapter != null) {
            // When the list is empty, the shared selected event is cleared before the tablet pane
            // is refreshed.
            if (adapter.getCount() > 0 && adapter.getCount() >= pos) {
                adapter.setSelectedPosition(pos);
            } else {
                PushNotificationStateStore.selectedEvent = null;
            }
            notifyTabletActivity();
        }

    }

    private void loadEvents(boolean refresh) {
        if (getArguments() != null) {
            boolean isPrivate = getArguments().getBoolean("com.dub.app.is_private");
            // shareUrls is refilled from the arguments on every call, so each refresh restarts the
            // chain from the first URL.
            shareUrls = getShareUrls();
            loadShares(shareUrls, isPrivate, refresh);
        }
    }

    /**
     * Maps filter positions 0 to 4 to the cached event lists: 0 upcoming, 1 today, 2 weekend,
     * 3 this week, 4 this month. Any other index leaves the map empty and
     * gives an empty list.
     */
    private List<CalendarEntries.CalendarEntry> collectEvents(int index) {
        // Starts as an empty map so that an unknown index yields an empty list rather than a
        // lookup on null.
        Map<String, ArrayList<CalendarEntries.CalendarEntry>> map = new HashMap<>();

        switch (index) {
            case 0:
                map = PushNotificationStateStore.upcomingEventsByUrl;
                break;
            case 1:
                map = PushNotificationStateStore.todayEventsByUrl;
                break;
            case 2:
                map = PushNotificationStateStore.weekendEventsByUrl;
                break;
            case 3:
                map = PushNotificationStateStore.thisWeekEventsByUrl;
                break;
            case 4:
                map = PushNotificationStateStore.thisMonthEventsByUrl;
                break;
            default:
                break;
        }

        List<CalendarEntries.CalendarEntry> items = new ArrayList<>();
        // URLs are read from the arguments rather than from the shareUrls queue, which is drained
        // while loading, so events from every URL are merged. Example: index 1 with URLs A and B,
        // where the today cache holds 2 entries for A and none for B, returns A's 2 entries.
        List<String> shares = getShareUrls();

        for (String key : shares) {
            ArrayList<CalendarEntries.CalendarEntry> list = map.get(key);
            if (list != null) {
                items.addAll(list);
            }
        }
        // Lists merged from several URLs are put into timestamp order here.
        ListSorter.sortWith(items, new SortUtils.TimestampComparator());
        return items;

    }

    /**
     * Notify the tablet activity so it can refresh the details pane.
     */
    private void notifyTabletActivity() {
        if (getActivity() instanceof TabletEventsActivity) {
            ((TabletEventsActivity) getActivity()).refreshDetails();
        }
    }

    private List<String> getShareUrls() {

        // The bundle may hold no list under this key, as with the empty bundle from the
        // constructor; null then yields an empty list.
        ArrayList<String> values = getArguments().getStringArrayList("com.dub.app.share_url");

        List<String> urls = new ArrayList<>();
        if (values != null) {
            urls.addAll(values);
        }

        return urls;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts the chain from the first URL with a forced reload.
        loadEvents(true);
    }

    public void setFilter(int index) {

        // The index is stored even when there is no adapter yet, so later loads still apply it.
        this.filterIndex = index;

        if (adapter == null) {
            return;
        }

        // Replacing the rows and then reselecting the first one keeps the selection and the tablet
        // pane in step with the new filter.
        adapter.clearEvents();
        adapter.setEvents(collectEvents(index));
        refreshItem(0);

    }

    public void setEmptyView(TextView view) {
        // Needs onCreateView to have run first, since listView is only assigned in initViews.
        listView.setEmptyView(view);
    }

    public void applyShareInfo(PlistDict.Shortcut shortcut) {

        // Both the queue and the arguments are replaced, so later refreshes and collectEvents use
        // the new shortcut's URLs.
        shareUrls = new ArrayList<>();
        shareUrls.addAll(shortcut.getUrls());

        getArguments().putStringArrayList("com.dub.app.share_url", new ArrayList<>(shortcut.getUrls()));
        getArguments().putString("com.dub.app.share_title", shortcut.getTitle());
        getArguments().putBoolean("com.dub.app.is_private", shortcut.isPrivate());
        // Requires the views to exist, because adapter is used directly. The rows and the shared
        // selection are cleared before loading, so the old events disappear at once.
        adapter.clearEvents();
        PushNotificationStateStore.selectedEvent = null;
        notifyTabletActivity();
        loadShares(shareUrls, shortcut.isPrivate(), false);

    }

    @Override
    public void onStart(String url) {
        // The empty-view text is blanked while loading, so an empty list does not show the
        // no-events message mid-load.
        showEmptyMessage(false);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    public void showEmptyMessage(boolean show) {
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(show ? getString(R.string.no_events_msg) : "");
        }
    }

    @Override
    public void onProgress(Object... values) {

    }

    @Override
    public void onSuccess(String url, ArrayList<CalendarEntries.CalendarEntry> data) {

        // Continues the chain with the next queued URL, then rebuilds the rows from the caches
        // using the current filter.
        loadShares(shareUrls, isPrivate, false);
        setFilter(filterIndex);
        refreshItem(0);

    }

    @Override
    public void onFailure(String url, ArrayList<CalendarEntries.CalendarEntry> data) {
        if (emptyView != null) {
            // A failed URL only changes the empty-view text; the chain still moves on to the next
            // URL.
            emptyView.setText(R.string.unable_event_msg);
        }
        loadShares(shareUrls, isPrivate, false);
    }

    @Override
    public void onComplete(String url) {
        // The no-events message is shown only once the queue has been drained.
        if (shareUrls.size() == 0) {
            showEmptyMessage(true);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

    }

    public void loadShares(List<String> shareUrls, boolean isPrivate, boolean shouldForceRefresh) {

        this.isPrivate = isPrivate;

        // A null or empty queue ends the chain. Example: with [A, B, C], A is loaded and the queue
        // becomes [B, C]; after C the queue is empty and a further call does nothing.
        if (shareUrls != null && shareUrls.size() > 0) {
            loader.load(getActivity(), shareUrls.get(0), shouldForceRefresh, isPrivate);
            shareUrls.remove(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before onCreateView, because initViews starts the first load
        // through it.
        this.createLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_events_list, null);
        this.initViews(mainView);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (adapter == null) {
            return;
        }

        // Inside EventsActivity a detail screen is opened. Inside TabletEventsActivity only the
        // selection and the details pane change.
        if (getActivity() instanceof EventsActivity) {

            adapter.setSelectedPosition(position);

            Intent intent = new Intent(getActivity(), EventDetailActivity.class);
            intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
            // The detail screen's banner button shows this screen's banner title. The icon id is
            // forwarded from the launching intent and is -1 when absent.
            intent.putExtra("com.dub.app.banner_button_label", ((EventsActivity) getActivity()).bannerTitle);
            intent.putExtra("com.dub.app.icon_id", getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1));
            // These flags make the launch reuse an existing detail screen in the task, clearing
            // anything above it, instead of creating another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This goes through the startActivity override below, which may route the intent to
            // the side bar instead.
            startActivity(intent);

        } else if (getActivity() instanceof TabletEventsActivity) {
            refreshItem(position);
        }

        // The click is tracked for both host types.
        Analytics.getInstance().track(Analytics.EVENT_SELECTED);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (loader != null) {
            loader.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loader != null) {
            loader.cancel();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // When a side bar activity is registered in the shared store, it handles every intent from
        // this fragment and the normal launch is skipped.
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
            return;
        }
        super.startActivity(intent);
    }
}
