/*
 * Shows the grades of one course section in a swipe-to-refresh list, using the adapter and
 * refreshPending fields inherited from BaseReadUnreadFragment. The arguments give the base URL,
 * section id and privacy flag; initViews reads them and starts loadSection, which passes them to
 * an AttendeesPresenter. When onItemsLoaded fires, the rows are rebuilt from
 * PushNotificationStateStore.itemCache for the section, sorted by due date, and the host activity
 * is told to refresh. The host must implement ActivityListener. The chosen filter position is
 * persisted in PropertyStore and picked through a FilterBottomSheet.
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

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.GradeList;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CoursesDetailAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.lists.AttendeesPresenter;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GradesListFragment extends BaseReadUnreadFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, CalendarLoader.LoaderCallback {

    private ListView listView;
    private TextView emptyView;
    /**
     * Fetches the section. It is created in onCreate and resumed or paused along with the
     * fragment.
     */
    private AttendeesPresenter loader;
    private boolean isPrivate;
    /**
     * Filter position, restored from the stored property and updated by the filter sheet, scroll
     * and position callbacks.
     */
    private int filterIndex;
    private SwipeRefreshLayout refreshLayout;
    private String baseUrl;
    private String sectionId;
    private boolean reload;

    public GradesListFragment() {
        // Empty arguments keep getArguments non-null when the fragment is created without
        // newInstance. In that case initViews defaults isPrivate to true and reload to false.
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    public static GradesListFragment newInstance(String classObject, boolean isPrivate, boolean reload, String sectionID) {
        GradesListFragment fragment = new GradesListFragment();
        Bundle args = new Bundle();
        args.putString("baseUrl", classObject);
        args.putBoolean("isPrivate", isPrivate);
        args.putBoolean("reload", reload);
        args.putString("sectionID", sectionID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Host activity, cast in onAttach; used for logout, refresh, status and item notifications.
     */
    private ActivityListener callback = null;

    private void initViews(View mainView) {

        sectionId = getArguments().getString("sectionID");
        // A missing flag is treated as private, so loaded data then requires a logged-in user.
        isPrivate = getArguments().getBoolean("isPrivate", true);
        reload = getArguments().getBoolean("reload", false);
        baseUrl = getArguments().getString("baseUrl");

        listView = (ListView) mainView.findViewById(R.id.lvList);
        emptyView = (TextView) mainView.findViewById(R.id.tvEmpty);
        listView.setEmptyView(emptyView);
        adapter = new CoursesDetailAdapter(getContext(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);

        filterIndex = 0;
        String selaction = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");

        if (!CommonUtils.isBlank(selaction)) {
            // The stored value must be a decimal integer; any other non-blank text makes parseInt
            // throw NumberFormatException.
            filterIndex = Integer.parseInt(selaction);
        }

        // The first load starts here without progress. It runs after the adapter is created,
        // because the load callbacks fill the adapter.
        loadCourses(false);

    }

    private void refreshItem(int pos) {

        if (this.adapter != null) {
            // An empty list leaves the selection unchanged, but the tablet screen is still
            // notified.
            if (adapter.getCount() > 0 && adapter.getCount() >= pos) {
                adapter.setSelectedPosition(pos);
            }
            notifyTabletScreen();
        }

    }

    private List<Object> getItemsForFilter(int index) {

        List<Object> items = new ArrayList<>();
        // Rows come only from the cache entry for sectionId. With no cached entry the result is
        // empty, which makes onPositionChanged show the no-grades message.
        GradeList gradeList = PushNotificationStateStore.itemCache.get(sectionId);

        if (gradeList != null) {

            GradeList.Grade[] grades = gradeList.getGrades();

            for (GradeList.Grade grade : grades) {
                items.add(grade);
            }

            // The adapter therefore receives the grades in due-date order.
            ListSorter.sortWith(items, new SortUtils.DueDateComparator());
        }

        return items;
    }

    private void loadCourses(boolean showProgress) {

        if (getArguments() != null) {
            // Uses the fields set in initViews, so it must run after them; the check only guards
            // against a null bundle.
            loadSection(baseUrl, sectionId, showProgress, isPrivate);
        }

    }

    private void createLoader() {
        loader = new AttendeesPresenter(this);
    }

    /**
     * Notify the tablet screen that the list has changed.
     */
    private void notifyTabletScreen() {
        if (getActivity() instanceof TabletCoursesScreen) {
            DirectoryResults.DirectoryEntry currentGroup = null;
            ((TabletCoursesScreen) getActivity()).forwardSelection(currentGroup, 1);
        }
    }

    @Override
    public Context getContext() {
        // Returns the host activity, so the result is null before attach and after detach.
        return getActivity();
    }

    @Override
    public void clearRefreshPending() {

        this.refreshPending = false;

        // Every unread key held for this fragment is marked read in a single call; nothing is sent
        // when there are none.
        HashSet<String> recordIds = PushNotificationStateStore.getUnreadKeysForFragment(this);
        if (recordIds.size() > 0) {
            PushNotificationStateStore.applyNotificationAction(
                    getContext(), Analytics.GRADES,
                    PushNotificationStateStore.NotificationAction.READ,
                    recordIds.toArray(new String[0]));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // A host that does not implement ActivityListener throws ClassCastException here.
            this.callback = (ActivityListener) getActivity();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
        // The presenter must exist before onCreateView, because initViews starts the load through
        // it.
        this.createLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_course_child_list, null);
        this.initViews(mainView);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (adapter == null) {
            return;
        }

        if (getActivity() instanceof CoursesDetailScreen) {

            // Inside CoursesDetailScreen the row is marked selected and the host is told through
            // onItemAction. Inside TabletCoursesScreen only the selection moves.
            adapter.setSelectedPosition(position);

            String currentUnreadKey = null;
            if (!CommonUtils.isBlank(currentUnreadKey)) {
                PushNotificationStateStore.applyNotificationAction(
                        getContext(),
                        Analytics.GRADES,
                        PushNotificationStateStore.NotificationAction.READ,
                        new String[]{currentUnreadKey});

                getActivity().sendBroadcast(new Intent("UPDATE_ANNOUNCEMENT"));
            }

            adapter.notifyDataSetChanged();

            callback.onItemAction(null, 1);

        } else if (getActivity() instanceof TabletCoursesScreen) {
            refreshItem(position);
        }

    }

    private boolean shouldSkipSync() {
        return true;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh drops the current selection and reloads with progress shown.
        super.clearSelection();
        loadCourses(true);
    }

    /**
     * Invoked to filter the list.
     */
    @Override
    public void onPositionChanged(int pos) {

        this.filterIndex = pos;

        if (adapter == null) {
            return;
        }

        // Rows are replaced from the cache. An empty result sets the no-grades text, and the first
        // row is then selected.
        adapter.clearItems();
        List<Object> items = getItemsForFilter(pos);
        adapter.setItems(items);

        if (items.size() == 0) {
            applyReadStateToSelection(true);
        }

        refreshItem(0);

    }

    @Override
    public void onFilterSelected(int position, String title) {
        this.filterIndex = position;
        onPositionChanged(filterIndex);
        // The header icon for the chosen position is looked up in courses_filter_array; when no
        // icon is found, the header is left as it is. The host is then given the new filter index.
        Drawable d = FilterUtilsKt.loadIcon(getActivity(),"courses_filter_array", filterIndex);
        if (d != null) {
            tintHeaderIcon(R.id.header_filter_view_id, d);
        }
        callback.onStatusChanged(filterIndex);
    }

    @Override
    public void onScrollTo(int position) {
        this.filterIndex = position;
        onPositionChanged(filterIndex);
    }

    @Override
    public void onTabChanged(int pos) {

        if (adapter == null) {
            return;
        }

        // The sheet opens on the stored position when one exists, which also overrides
        // filterIndex. This fragment receives the choice through onFilterSelected.
        String selaction = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");

        if (!CommonUtils.isBlank(selaction)) {
            filterIndex = Integer.parseInt(selaction);
        }

        FilterBottomSheet sheet = FilterBottomSheet.create(getActivity(), "courses_filter_array", filterIndex);
        sheet.setFilterListener(this);
        sheet.show();
    }

    @Override
    public void showProgress(String url) {

        // The empty text is blanked while loading, so an empty list does not show the no-grades
        // message mid-load.
        applyReadStateToSelection(false);

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void hideProgress(String url) {

        // After loading, the no-grades message appears only if the adapter has no rows.
        if (adapter != null && adapter.getCount() < 1) {
            applyReadStateToSelection(true);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void loadSection(String classObject, String sectionID, boolean showProgress, boolean isPrivate){

        this.isPrivate = isPrivate;
        this.baseUrl = classObject;
        this.sectionId = sectionID;

        if (!CommonUtils.isBlank(baseUrl)) {
            // With a blank base URL, no load is started.
            loader.load(baseUrl, sectionID, showProgress, isPrivate);
        }

    }

    @Override
    public void onItemsLoaded(String url, Object[] data) {

        // For private data with no logged-in user, control passes to the host's pending logout and
        // the list is not updated.
        if (isPrivate && !CommonUtil.isLoggedIn()) {
            callback.runPendingLogout();
            return;
        }

        onDataChanged();

        // Rows are rebuilt from the cache using the current filter rather than from data. The
        // first row is then selected, and pending unread keys are marked read if a refresh asked
        // for it.
        onPositionChanged(filterIndex);
        refreshItem(0);

        if (refreshPending) {
            clearRefreshPending();
        }

        callback.onRefreshRequested();

    }

    @Override
    public void onProgress(Object... values) {

    }

    @Override
    public void onItemsUpdated(String url, Object[] data) {

        // For private data, a blank stored password triggers the host's pending logout; the error
        // text is set in either case.
        if (isPrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
            callback.runPendingLogout();
        }

        if (emptyView != null) {
            emptyView.setText(R.string.unable_event_msg);
        }
    }

    public void applyReadStateToSelection(boolean showEmptyMessage) {

        // Has no effect while the list has no empty view.
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(showEmptyMessage ? getString(R.string.msg_no_grades) : "");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (loader != null) {
            loader.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loader != null) {
            loader.pause();
        }
    }

    @Override
    public void onDataChanged() {
        if (!shouldSkipSync()) {
            if (CheckableListAdapter.isFragmentActive(this)) {
                callback.onHeaderStateChanged(false, 1);
            }
        }
    }

    @Override
    public String getReadUnreadType() {
        // The same Analytics.GRADES constant is used when marking items read in
        // clearRefreshPending.
        return Analytics.GRADES;
    }

}
