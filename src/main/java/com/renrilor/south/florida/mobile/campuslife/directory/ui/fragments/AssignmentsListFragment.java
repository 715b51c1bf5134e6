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

import com.c.a.courses.Assignments;
import com.c.a.courses.Payload;
import com.c.a.util.CommonUtils;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.AssignmentsAdapter;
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
 * Lists the assignments of one section, filtered by due date with the saved courses filter, and
 * forwards the chosen assignment to the phone or tablet host (tab type 3).
 */
public class AssignmentsListFragment extends BaseReadUnreadFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, CalendarLoader.LoaderCallback {

    /** The section's assignments per date filter (see CalendarLoader.matchesDateFilter), by section id. */
    @SuppressWarnings("unchecked")
    private static final Map<String, ArrayList<Assignments.Assignment>>[] filterBuckets = new Map[10];

    static {
        for (int i = 0; i < filterBuckets.length; i++) {
            filterBuckets[i] = new HashMap<String, ArrayList<Assignments.Assignment>>();
        }
    }

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView emptyView;
    private AssignmentsLoader loader;
    private ActivityListener host;
    private int filterIndex;
    private boolean isPrivate;
    private String baseUrl;
    private String sectionId;

    public AssignmentsListFragment() {
        setArguments(new Bundle());
    }

    public static AssignmentsListFragment newInstance(String url, boolean isPrivate, boolean reload, String sectionId) {
        AssignmentsListFragment fragment = new AssignmentsListFragment();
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
        adapter = new AssignmentsAdapter(getContext(), this);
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

    private List<Object> getAssignments(int index) {
        List<Object> items = new ArrayList<Object>();
        if (index >= 0 && index < filterBuckets.length) {
            ArrayList<Assignments.Assignment> assignments = filterBuckets[index].get(sectionId);
            if (assignments != null) {
                items.addAll(assignments);
            }
        }
        ListSorter.sortWith(items, new SortUtils.AssignmentComparator());
        return items;
    }

    private void selectPosition(int position) {
        if (adapter == null) {
            return;
        }
        Assignments.Assignment selected = null;
        if (adapter.getCount() > position) {
            adapter.setSelectedPosition(position);
            selected = (Assignments.Assignment) adapter.getItem(position);
        }
        PushNotificationStateStore.pendingItem = selected;
        if (getActivity() instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) getActivity()).forwardSelection(selected, 3);
        }
    }

    private void showEmptyText(boolean show) {
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(show ? getString(R.string.msg_no_assignments) : "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
        loader = new AssignmentsLoader(this);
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
            PushNotificationStateStore.pendingItem = (Assignments.Assignment) adapter.getItem(position);
            adapter.notifyDataSetChanged();
            host.onItemAction(PushNotificationStateStore.pendingItem, 3);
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
        List<Object> items = getAssignments(index);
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
     * The filter button is offered when the section has any assignment (tab type 3).
     */
    @Override
    public void onDataChanged() {
        if (host != null && CheckableListAdapter.isFragmentActive(this)) {
            ArrayList<Assignments.Assignment> all = filterBuckets[0].get(sectionId);
            host.onHeaderStateChanged(all != null && !all.isEmpty(), 3);
        }
    }

    @Override
    public String getReadUnreadType() {
        return Analytics.ASSIGNMENTS;
    }

    private static String getDueDate(Assignments.Assignment assignment) {
        String dueDate = assignment.getString((Object) "DueDate");
        if (dueDate == null) {
            dueDate = assignment.getString((Object) "dueDate");
        }
        return dueDate;
    }

    /**
     * Loads a section's assignments ("/assignments") and files them per date filter by due date.
     */
    private static class AssignmentsLoader extends CalendarLoader {

        AssignmentsLoader(LoaderCallback callback) {
            super(callback);
        }

        @Override
        protected Object[] getCached(String sectionId) {
            ArrayList<Assignments.Assignment> all = filterBuckets[0].get(sectionId);
            return all == null ? null : all.toArray();
        }

        @Override
        protected Object[] store(String sectionId, Payload model) {
            Assignments assignments = Assignments.wrap(model);
            if (assignments == null) {
                return null;
            }
            Assignments.Assignment[] entries = assignments.getAssignments();
            if (entries == null) {
                entries = new Assignments.Assignment[0];
            }
            for (int i = 0; i < filterBuckets.length; i++) {
                ArrayList<Assignments.Assignment> list = new ArrayList<Assignments.Assignment>();
                for (Assignments.Assignment entry : entries) {
                    String dueDate = getDueDate(entry);
                    long due = CommonUtils.isBlank(dueDate) ? 0 : DateParser.parseDate(dueDate);
                    if (matchesDateFilter(i, due)) {
                        list.add(entry);
                    }
                }
                filterBuckets[i].put(sectionId, list);
            }
            return entries;
        }
    }
}
