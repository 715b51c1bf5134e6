/*
 * Lists the members of one course section in a swipe-refreshable list, taking entries from one of
 * three static per-section maps (roster, faculty or students) chosen by a filter index.
 * newInstance puts the base URL, privacy flag and section id into the arguments; setupViews reads
 * them, restores the filter index saved in PropertyStore and asks the UsersPresenter to load. When
 * loading finishes, onItemsLoaded rebuilds the list for the current filter and selects the first
 * row, and a TabletCoursesScreen host is told the selected contact. Choosing a filter from the
 * bottom sheet saves its index, so later instances start from it.
 */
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

import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.DirectoryResults;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CourseMemberAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.lists.UsersPresenter;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.DisplayNameComparator;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoasterListFragment extends BaseReadUnreadFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        CalendarLoader.LoaderCallback {
    /**
     * Set in onAttach; the cast throws ClassCastException if the activity does not implement
     * ActivityListener.
     */
    private ActivityListener host = null;
    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private UsersPresenter roasterLoader;
    /**
     * 0 selects the roster map, 1 faculty, 2 students; any other value gives an empty list.
     */
    private int filterIndex;
    private boolean isPrivate;
    private boolean reload;
    private String baseUrl;
    private String sectionId;

    /**
     * Gives getArguments a non-null empty bundle when the fragment is created without newInstance.
     */
    public RoasterListFragment() {
        setArguments(new Bundle());
    }

    public static RoasterListFragment newInstance(String baseUrl, boolean isPrivate, boolean reload, String sectionId) {
        RoasterListFragment instance = new RoasterListFragment();
        Bundle b = new Bundle();
        b.putString("baseUrl", baseUrl);
        b.putBoolean("isPrivate", isPrivate);
        b.putBoolean("reload", reload);
        b.putString("sectionID", sectionId);
        instance.setArguments(b);
        return instance;
    }

    /**
     * Argument defaults are isPrivate true and reload false. The load at the end relies on
     * createLoader having run in onCreate.
     */
    private void setupViews(View view) {

        sectionId = getArguments().getString("sectionID");
        isPrivate = getArguments().getBoolean("isPrivate", true);
        reload = getArguments().getBoolean("reload", false);
        baseUrl = getArguments().getString("baseUrl");

        listView = (ListView) view.findViewById(R.id.lvList);
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);

        listView.setEmptyView(emptyView);

        // adapter is inherited from the base class; it is replaced on every view creation.
        adapter = new CourseMemberAdapter(getContext(), this);


        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);

        filterIndex = 0;

        String filterIndexStr = PropertyStore.getInstance().getProperty("com.dub.app.courses_roaster_filter_selected_item");
        if (!CommonUtils.isBlank(filterIndexStr)) {
            filterIndex = Integer.parseInt(filterIndexStr);
        }

        loadRoster(false);

    }




    /**
     * Selects the row when the adapter is non-empty and its count is at least the position;
     * otherwise contactToShow is cleared, e.g. count 0 and position 0 gives null. A tablet screen
     * is notified in both cases.
     */
    private void selectItem(int position) {


        if (adapter != null) {

            if (adapter.getCount() > 0 && adapter.getCount() >= position) {
                adapter.setSelectedPosition(position);
            }
            else {
                PushNotificationStateStore.contactToShow = null;
            }
            notifyTabletScreen();
        }
    }

    /**
     * Copies the section's entries into a new list before sorting by display name, so the shared
     * static lists keep their order; a missing section or unknown index yields an empty list.
     */
    private List<Object> getListForFilter(int index) {

        Map<String, ArrayList<DirectoryResults.DirectoryEntry>> buckets = new HashMap<String, ArrayList<DirectoryResults.DirectoryEntry>>();
        switch (index) {

            case 0:
                buckets = PushNotificationStateStore.rosterBySection;
                break;
            case 1:
                buckets = PushNotificationStateStore.facultyBySection;
                break;
            case 2:
                buckets =  PushNotificationStateStore.studentsBySection;
                break;
            default:
                break;
        }

        ArrayList entries = new ArrayList<>();
        ArrayList<DirectoryResults.DirectoryEntry> rawEntries = buckets.get(sectionId);
        if (rawEntries != null) {
            entries.addAll(rawEntries);
        }
        ListSorter.sortWith(entries, new DisplayNameComparator());

        return entries;

    }

    /**
     * Uses the fields read in setupViews, not the bundle values; with no arguments nothing is
     * loaded.
     */
    private void loadRoster(boolean forceReload) {
        Bundle args = getArguments();
        if (args != null) {
            loadSection(baseUrl, sectionId, forceReload, isPrivate);
        }

    }

    private void createLoader() {
        roasterLoader = new UsersPresenter(this);
    }

    /**
     * Only a TabletCoursesScreen host is notified, with the current contactToShow.
     */
    private void notifyTabletScreen() {

        if (getActivity() instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) getActivity())
                    .onContactChanged(PushNotificationStateStore.contactToShow, 0);
        }
    }


    /**
     * Always true, so onDataChanged never notifies the host.
     */
    private boolean shouldSkipLoad() {
        return true;
    }

    /**
     * Clears the selection and forces a reload, bypassing any cached roster.
     */
    @Override
    public void onRefresh() {
        super.clearSelection();
        loadRoster(true);
    }

    /**
     * Rebuilds the list for the new filter, persists the index and selects row 0.
     */
    @Override
    public void onPositionChanged(int newState) {
        filterIndex = newState;

        if (adapter == null) {
            return;
        }

        adapter.clearItems();
        List<Object> selectedItems = getListForFilter(newState);
        adapter.setItems(selectedItems);

        // An empty result shows the no_results text in the empty view.
        if (selectedItems.size() == 0)
            applyReadStateToSelection(true);

        PropertyStore.getInstance().setProperty("com.dub.app.courses_roaster_filter_selected_item", String.valueOf(newState));

        selectItem(0);
    }

    /**
     * The list is rebuilt first, then the header icon is taken from roaster_filter_array at the
     * same index and applied only when one is found.
     */
    @Override
    public void onFilterSelected(int filter, String value) {
        filterIndex = filter;
        onPositionChanged(filterIndex);
        Drawable icon = FilterUtilsKt.loadIcon(getActivity(), "roaster_filter_array", filterIndex);
        if (icon != null) {
            tintHeaderIcon(R.id.header_filter_view_id, icon);
        }
    }

    @Override
    public void showProgress(final String method) {
        // Blanks the empty-view text so "no results" does not show while loading.
        applyReadStateToSelection(false);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void loadSection(String baseUrl, final String sectionID, boolean forceReload, boolean isPrivate) {

        // Stored so that later refreshes reuse the same parameters; a blank URL stores them but
        // starts no load.
        this.isPrivate = isPrivate;
        this.baseUrl = baseUrl;
        this.sectionId = sectionID;


        if (!CommonUtils.isBlank(baseUrl)) {
            roasterLoader.load(baseUrl, sectionID, forceReload, isPrivate);
        }

    }


    @Override
    public void onItemsLoaded(final String method, Object[] items) {
        // A private roster with no logged-in user runs the pending logout and stops. Otherwise the
        // list contents come from the static maps, not from the items array.
        if (isPrivate && !CommonUtil.isLoggedIn()) {
            host.runPendingLogout();

            return;
        }
        onDataChanged();
        onPositionChanged(filterIndex);
        selectItem(0);

    }

    /**
     * true shows the no_results string, false an empty string; nothing happens when the list has
     * no empty view.
     */
    public void applyReadStateToSelection(boolean withResults) {
        if (listView.getEmptyView() != null) {
            TextView emptyView = (TextView) listView.getEmptyView();
            emptyView.setText(withResults
                              ? getString(R.string.no_results)
                              : "");
        }
    }






    @Override
    public void onProgress(Object... args) {
    }
    @Override
    public String getReadUnreadType() {

        return Analytics.ROSTER;
    }

    @Override
    public void hideProgress(String method) {
        // "No results" appears only when loading ends with an empty adapter.
        if (adapter != null && adapter.getCount() < 1) {
            applyReadStateToSelection(true);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemsUpdated(String method, Object[] response) {

        // A private roster with no stored password triggers the pending logout; the error message
        // below is set in either case.
        if (isPrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
            host.runPendingLogout();

        }

        if (emptyView != null) {
            emptyView.setText(R.string.unable_event_msg);
        }

    }

    @Override
    public void onDataChanged() {
        // The host's header is updated only when shouldSkipLoad is false and the fragment is
        // active.
        if (!shouldSkipLoad()) {

            if (CheckableListAdapter.isFragmentActive(this)) {
                host.onHeaderStateChanged(false, 0);
            }
        }

    }
    @Override
    public void onTabChanged(int position) {

        if (adapter == null) {
            return;
        }
        // The position argument is not used; the sheet opens on the filter index last saved in
        // PropertyStore, falling back to the current field.
        String filterIndexStr = PropertyStore.getInstance().getProperty("com.dub.app.courses_roaster_filter_selected_item");
        if (!CommonUtils.isBlank(filterIndexStr)) {
            filterIndex = Integer.parseInt(filterIndexStr);
        }

        FilterBottomSheet dialog = FilterBottomSheet.create(getActivity(), "roaster_filter_array", filterIndex);


        dialog.setFilterListener(this);
        dialog.show();

    }





   /**
    * Returns the activity, so it is null while the fragment is detached.
    */
   @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            host = (ActivityListener) getActivity();
        }

    }



    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts hidden, before super.onCreate runs.
        setUserVisibleHint(false);

        super.onCreate(savedInstanceState);
        // The loader has to exist before onCreateView, since setupViews loads immediately.
        createLoader();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; setupViews reads the arguments and starts the first load.
        View v = inflater.inflate(R.layout.fragment_course_child_list, null);
        setupViews(v);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (adapter == null) {
            return;
        }

        // On the phone detail screen the tapped row is highlighted and the host is given
        // contactToShow; on a tablet screen selectItem handles selection and notification.
        if (getActivity() instanceof CoursesDetailScreen) {
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
            host.onItemAction(PushNotificationStateStore.contactToShow, 0);

        }
        else if (getActivity() instanceof TabletCoursesScreen) {
            selectItem(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (roasterLoader != null) {
            // The loader is released on every resume, then onDataChanged runs.
            roasterLoader.release();
        }
        onDataChanged();
    }


    @Override
    public void onStop() {
        super.onStop();
        if (roasterLoader != null) {
            // Cancels any load still running when the fragment stops.
            roasterLoader.cancel();
        }

    }



}
