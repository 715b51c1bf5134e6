package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.courses.Feed;
import com.c.a.courses.Payload;
import com.c.a.util.CommonUtils;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CoursesDetailsAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the discussions of one section (the "/discussions" feed, used when threaded discussions are
 * off), filtered by date with the saved courses filter, and forwards the chosen entry to the phone
 * or tablet host (tab type 4).
 */
public class DiscussionsListFragment extends BaseReadUnreadFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, CalendarLoader.LoaderCallback {

    /** The section's discussions per date filter (see CalendarLoader.matchesDateFilter), by section id. */
    @SuppressWarnings("unchecked")
    private static final Map<String, ArrayList<Feed.FeedEntry>>[] filterBuckets = new Map[10];

    static {
        for (int i = 0; i < filterBuckets.length; i++) {
            filterBuckets[i] = new HashMap<String, ArrayList<Feed.FeedEntry>>();
        }
    }

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView emptyView;
    private DiscussionsLoader loader;
    private ActivityListener host;
    private int filterIndex;
    private boolean isPrivate;
    private String baseUrl;
    private String sectionId;

    public DiscussionsListFragment() {
        setArguments(new Bundle());
    }

    public static DiscussionsListFragment newInstance(String url, boolean isPrivate, boolean reload, String sectionId) {
        DiscussionsListFragment fragment = new DiscussionsListFragment();
        Bundle args = new Bundle();
        args.putString("baseUrl", url);
        args.putBoolean("isPrivate", isPrivate);
        args.putBoolean("reload", reload);
        args.putString("sectionID", sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        sectionId = getArguments().getString("sectionID");
        isPrivate = getArguments().getBoolean("isPrivate", true);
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
        String index = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(index)) {
            filterIndex = Integer.parseInt(index);
        }

        loadSection(baseUrl, sectionId, false, isPrivate);
    }

    private List<Object> getDiscussions(int index) {
        List<Object> items = new ArrayList<Object>();
        if (index >= 0 && index < filterBuckets.length) {
            ArrayList<Feed.FeedEntry> discussions = filterBuckets[index].get(sectionId);
            if (discussions != null) {
                items.addAll(discussions);
            }
        }
        ListSorter.sortWith(items, new SortUtils.DateNameComparator());
        return items;
    }

    private void selectPosition(int position) {
        if (adapter == null) {
            return;
        }
        Feed.FeedEntry selected = null;
        if (adapter.getCount() > position) {
            adapter.setSelectedPosition(position);
            selected = (Feed.FeedEntry) adapter.getItem(position);
        }
        PushNotificationStateStore.announcementLoader = selected;
        if (getActivity() instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) getActivity()).forwardSelection(selected, 4);
        }
    }

    private void showEmptyText(boolean show) {
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(show ? getString(R.string.msg_no_discussions) : "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
        loader = new DiscussionsLoader(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_course_child_list, null);
        initViews(layout);
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            host = (ActivityListener) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loader != null) {
            loader.release();
        }
        onDataChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loader != null) {
            loader.cancel();
        }
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        if (getActivity() instanceof CoursesDetailScreen) {
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
            host.onItemAction(PushNotificationStateStore.announcementLoader, 4);
        } else if (getActivity() instanceof TabletCoursesScreen) {
            selectPosition(position);
        }
    }

    @Override
    public void onRefresh() {
        super.clearSelection();
        loadSection(baseUrl, sectionId, true, isPrivate);
    }

    @Override
    public void loadSection(String url, String sectionId, boolean forceReload, boolean isPrivate) {
        this.isPrivate = isPrivate;
        this.baseUrl = url;
        this.sectionId = sectionId;
        if (!CommonUtils.isBlank(url)) {
            loader.load(url, sectionId, forceReload, isPrivate);
        }
    }

    @Override
    public void showProgress(String source) {
        showEmptyText(false);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void hideProgress(String source) {
        if (adapter != null && adapter.getCount() < 1) {
            showEmptyText(true);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemsLoaded(String source, Object[] items) {
        if (isPrivate && !CommonUtil.isLoggedIn()) {
            host.runPendingLogout();
            return;
        }
        onPositionChanged(filterIndex);
        host.onRefreshRequested();
        onDataChanged();
    }

    @Override
    public void onItemsUpdated(String source, Object[] items) {
        if (isPrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
            host.runPendingLogout();
        }
        if (emptyView != null) {
            emptyView.setText(R.string.unable_event_msg);
        }
    }

    @Override
    public void onProgress(Object... values) {
    }

    @Override
    public void onPositionChanged(int index) {
        filterIndex = index;
        if (adapter == null) {
            return;
        }
        adapter.clearItems();
        List<Object> items = getDiscussions(index);
        adapter.setItems(items);
        if (items.isEmpty()) {
            showEmptyText(true);
        }
        PropertyStore.getInstance().setProperty("com.dub.app.courses_filter_selected_item", String.valueOf(index));
        selectPosition(0);
    }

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
    public void onScrollTo(int index) {
        filterIndex = index;
        onPositionChanged(filterIndex);
    }

    @Override
    public void onTabChanged(int tabIndex) {
        if (adapter == null) {
            return;
        }
        String index = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(index)) {
            filterIndex = Integer.parseInt(index);
        }
        FilterBottomSheet sheet = FilterBottomSheet.create(getActivity(), "courses_filter_array", filterIndex);
        sheet.setFilterListener(this);
        sheet.show();
    }

    /**
     * The filter button is offered when the section has any discussion (tab type 4).
     */
    @Override
    public void onDataChanged() {
        if (host != null && CheckableListAdapter.isFragmentActive(this)) {
            ArrayList<Feed.FeedEntry> all = filterBuckets[0].get(sectionId);
            host.onHeaderStateChanged(all != null && !all.isEmpty(), 4);
        }
    }

    @Override
    public String getReadUnreadType() {
        return Analytics.DISCUSSIONS;
    }

    /**
     * Loads a section's discussions ("/discussions") and files them per date filter by their updated
     * time, or the published time when there is none.
     */
    private static class DiscussionsLoader extends CalendarLoader {

        DiscussionsLoader(LoaderCallback callback) {
            super(callback);
        }

        @Override
        protected Object[] getCached(String sectionId) {
            ArrayList<Feed.FeedEntry> all = filterBuckets[0].get(sectionId);
            return all == null ? null : all.toArray();
        }

        @Override
        protected Object[] store(String sectionId, Payload model) {
            Feed feed = Feed.wrap(model);
            if (feed == null) {
                return null;
            }
            Feed.FeedEntry[] entries = feed.getEntries();
            if (entries == null) {
                entries = new Feed.FeedEntry[0];
            }
            for (int i = 0; i < filterBuckets.length; i++) {
                ArrayList<Feed.FeedEntry> list = new ArrayList<Feed.FeedEntry>();
                for (Feed.FeedEntry entry : entries) {
                    long time = entry.getUpdated() > 0 ? entry.getUpdated() : entry.getPublished();
                    if (matchesDateFilter(i, time)) {
                        list.add(entry);
                    }
                }
                filterBuckets[i].put(sectionId, list);
            }
            return entries;
        }
    }
}
