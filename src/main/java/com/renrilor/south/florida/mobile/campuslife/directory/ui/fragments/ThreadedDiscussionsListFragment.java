/*
 * Shows the discussions of one course section as a list narrowed by one of ten filters, and keeps
 * the chosen row in static fields of PushNotificationStateStore. The arguments give the base URL,
 * the section id and a privacy flag. onCreate builds a CalendarEventLoader, and onCreateView reads
 * the arguments and starts a load through it. The loader reports back through the LoaderCallback
 * methods. On success, selectedFilter picks one of the store's per-filter maps, and that map's
 * entry for the section is sorted into the adapter. The filter index is saved in PropertyStore, so
 * a new instance and the filter sheet both reopen on the last choice.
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
import com.c.a.courses.Courses;
import com.c.a.courses.Discussions;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CourseDetailAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarEventLoader;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadedDiscussionsListFragment extends BaseReadUnreadFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, CalendarLoader.LoaderCallback {

    private ListView listView;
    private TextView emptyView;
    private CalendarEventLoader presenter;
    private String sectionId;
    private boolean reload;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String baseUrl;
    private boolean isPrivate;
    /**
     * Filter index, 0 to 9, into the maps chosen in getDiscussionsForFilter; any other value
     * produces an empty list.
     */
    private int selectedFilter;
    /**
     * Set in onAttach only when the fragment is attached to an Activity; onDataChanged is the one
     * caller that checks it for null.
     */
    private ActivityListener listener = null;

    public ThreadedDiscussionsListFragment() {
        // Gives the no-argument constructor an empty Bundle, so getArguments is non-null in
        // initViews. Without newInstance, initViews then falls back to isPrivate true and null
        // ids.
        setArguments(new Bundle());
    }

    /**
     * The keys must match those read in initViews, including the capitalised "sectionID".
     */
    public static ThreadedDiscussionsListFragment newInstance(String baseUrl, boolean isPrivate, boolean reload, String sectionId) {
        ThreadedDiscussionsListFragment fragment = new ThreadedDiscussionsListFragment();
        Bundle extras = new Bundle();
        extras.putString("baseUrl", baseUrl);
        extras.putBoolean("isPrivate", isPrivate);
        extras.putBoolean("reload", reload);
        extras.putString("sectionID", sectionId);
        fragment.setArguments(extras);
        return fragment;
    }

    private void initViews(View root) {
        sectionId = getArguments().getString("sectionID");
        // A missing flag counts as private, so onItemsLoaded then requires a logged-in user.
        isPrivate = getArguments().getBoolean("isPrivate", true);
        reload = getArguments().getBoolean("reload", false);
        baseUrl = getArguments().getString("baseUrl");
        listView = (ListView) root.findViewById(R.id.lvList);
        emptyView = (TextView) root.findViewById(R.id.tvEmpty);
        listView.setEmptyView(emptyView);
        adapter = new CourseDetailAdapter(getContext(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Starts at 0 and is replaced by the index that onPositionChanged last saved as a decimal
        // string, for example "3" restores filter 3.
        selectedFilter = 0;
        String previousSelectedFilter = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(previousSelectedFilter)) {
            selectedFilter = Integer.parseInt(previousSelectedFilter);
        }

        // Loads as soon as the view exists; this relies on onCreate having already built the
        // presenter.
        loadDiscussions(false);
    }

    @Override
    public void onPositionChanged(int position) {
        this.selectedFilter = position;
        if (adapter == null)
            return;

        adapter.clearItems();

        // The adapter is cleared first, so a filter with no entry for this section leaves the list
        // empty instead of showing the previous rows.
        List<Object> items = getDiscussionsForFilter(position);

        adapter.setItems(items);
        // An empty result shows the no-discussions text and drops the shared selected thread.
        if (items.size() == 0) {
            applyReadStateToSelection(true);
        }

        // Saved so that onTabChanged and the next initViews reopen on this filter.
        PropertyStore.getInstance().setProperty("com.dub.app.courses_filter_selected_item", String.valueOf(position));
        selectPosition(0);
    }

    // Each filter position has its own cached map of discussions keyed by section
    private List<Object> getDiscussionsForFilter(int position) {
        // The default case keeps this empty map, so map.get returns null and the method returns an
        // empty list.
        Map<String, ArrayList<Discussions.Discussion>> map = new HashMap<>();
        switch (position) {
            case 0:
                map = PushNotificationStateStore.discussionsBySection;
                break;
            case 1:
                map = PushNotificationStateStore.pastDiscussionsBySection;
                break;
            case 2:
                map = PushNotificationStateStore.todayDiscussionsBySection;
                break;
            case 3:
                map = PushNotificationStateStore.tomorrowDiscussionsBySection;
                break;
            case 4:
                map = PushNotificationStateStore.thisWeekDiscussionsBySection;
                break;
            case 5:
                map = PushNotificationStateStore.nextWeekDiscussionsBySection;
                break;
            case 6:
                map = PushNotificationStateStore.afterNextWeekDiscussionsBySection;
                break;
            case 7:
                map = PushNotificationStateStore.thisMonthDiscussionsBySection;
                break;
            case 8:
                map = PushNotificationStateStore.nextMonthDiscussionsBySection;
                break;
            case 9:
                map = PushNotificationStateStore.afterNextMonthDiscussionsBySection;
                break;
            default:
                break;
        }

        List<Object> items = new ArrayList<>();
        ArrayList<Discussions.Discussion> ds = map.get(sectionId);

        if (ds != null) {
            items.addAll(ds);
        }

        // The rows are ordered by LatestDateComparator before reaching the adapter, whichever
        // filter supplied them.
        ListSorter.sortWith(items, new SortUtils.LatestDateComparator());
        return items;
    }

    private void loadDiscussions(boolean refresh) {
        // Only loads when arguments exist; loadSection then skips the request if the base URL is
        // blank.
        if (getArguments() != null) {
            loadSection(baseUrl, sectionId, refresh, isPrivate);
        }
    }

    private void initPresenter() {
        presenter = new CalendarEventLoader(this);
    }

    private void updateTabletHeader() {
        Activity activity = getActivity();
        // Forwards the shared selected thread with the same 4 that onDataChanged and onItemClick
        // pass to the listener.
        if (activity instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) activity).forwardSelection(PushNotificationStateStore.selectedThread, 4);
        }
    }

    @Override
    public void onRefresh() {
        // Drops the current selection before reloading with refresh set to true.
        super.clearSelection();
        loadDiscussions(true);
    }

    private void selectPosition(int position) {
        if (adapter != null) {
            // A position past the end also counts as nothing to select and clears the shared
            // feed entry; a position equal to the count is not caught by this check.
            if (adapter.getCount() <= 0 || adapter.getCount() < position) {
                PushNotificationStateStore.currentFeedEntry = null;
            } else {
                adapter.setSelectedPosition(position);
            }

            // Runs in both branches, so the tablet header follows a cleared selection too.
            updateTabletHeader();
        }
    }

    @Override
    public void onFilterSelected(int position, String filterName) {
        this.selectedFilter = position;

        onPositionChanged(selectedFilter);

        // The icon is looked up by the same index; if none is found, the header keeps its previous
        // tint.
        Drawable d = FilterUtilsKt.loadIcon(getActivity(), "courses_filter_array", selectedFilter);
        if (d != null) {
            tintHeaderIcon(R.id.header_filter_view_id, d);
        }

        listener.onStatusChanged(selectedFilter);
    }

    @Override
    public void showProgress(String string) {
        // Blanks the empty-view text while loading, so "no discussions" does not flash before
        // results arrive; it also clears the selected thread.
        applyReadStateToSelection(false);

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void loadSection(String baseURL, String sectionID, boolean refresh, boolean isPrivate) {
        this.isPrivate = isPrivate;
        this.baseUrl = baseURL;
        this.sectionId = sectionID;
        // With a blank URL the fields are still updated but nothing is requested, so no progress
        // callbacks follow.
        if (!CommonUtils.isBlank(baseURL)) {
            PushNotificationStateStore.pushToken = baseURL;
            presenter.load(baseURL, sectionID, refresh, isPrivate);
        }
    }

    @Override
    public void onProgress(Object... objects) {

    }

    @Override
    public void onItemsLoaded(String s, Object[] objects) {
        // A private section with no logged-in user hands off to the host's logout and leaves the
        // list unfilled.
        if (isPrivate && !CommonUtil.isLoggedIn()) {
            listener.runPendingLogout();
        } else {
            onPositionChanged(selectedFilter);
            // onPositionChanged has already selected row 0; this repeats it after the list is
            // rebuilt.
            selectPosition(0);
            listener.onRefreshRequested();
            onDataChanged();
        }
    }

    @Override
    public void onItemsUpdated(String s, Object[] objects) {
        if (isPrivate) {
            // A private section whose stored password is blank triggers the host's logout; the
            // message below is set either way.
            if (CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                listener.runPendingLogout();
            }
        }

        if (emptyView != null) {
            emptyView.setText(R.string.unable_event_msg);
        }
    }

    @Override
    public String getReadUnreadType() {
        return Analytics.DISCUSSIONS;
    }

    @Override
    public void onScrollTo(int position) {
        this.selectedFilter = position;
        onPositionChanged(selectedFilter);
    }

    @Override
    public void hideProgress(String string) {
        // The no-discussions text appears only once loading has ended with no rows.
        if (adapter != null && adapter.getCount() < 1) {
            applyReadStateToSelection(true);
        }

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * true shows the no-discussions text and false blanks it; both clear the shared selected
     * thread and refresh the tablet header. The empty view set in initViews is assumed to be a
     * TextView.
     */
    public void applyReadStateToSelection(boolean isEmpty) {
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(isEmpty ? getString(R.string.msg_no_discussions) : "");
        }

        PushNotificationStateStore.selectedThread = null;
        updateTabletHeader();
    }

    @Override
    public void onDataChanged() {
        boolean canPostReply = false;
        // Runs only while a listener is attached and the fragment is visible.
        if (this.listener != null && isVisible()) {
            // Checks the unfiltered section list, not the current filter, so a filter that shows
            // nothing can still allow replies. An empty or missing section always reports false.
            if (PushNotificationStateStore.discussionsBySection.get(sectionId) != null && PushNotificationStateStore.discussionsBySection.get(sectionId).size() > 0) {
                canPostReply = canPostReply(CoursesDetailScreen.course);
                this.listener.onHeaderStateChanged(canPostReply, 4);
            } else {
                this.listener.onHeaderStateChanged(canPostReply, 4);
            }
        }
    }

    /**
     * All three conditions must hold. For example, IsInstructor " TRUE " passes after trim and
     * case-insensitive comparison, but only when edit mode is on and the setting does not disable
     * replies.
     */
    public static boolean canPostReply(Courses.CourseEntry ce) {
        boolean isInstructor = false;
        // parseBoolean yields false for null or any text other than "true", so a missing setting
        // leaves replies enabled.
        boolean postReplyDisabled = Boolean.parseBoolean(ModuleConfig.calendarSettings.getResource().getString("postReplyDiscussionsDisabled"));
        if (ce != null) {
            String bannerSectionIsInstructor = ce.getString("IsInstructor");
            isInstructor = !CommonUtils.isBlank(bannerSectionIsInstructor) && "true".equalsIgnoreCase(bannerSectionIsInstructor.trim());
        }
        return PushNotificationStateStore.isEditMode && isInstructor && !postReplyDisabled;
    }

    @Override
    public void onTabChanged(int position) {
        if (adapter == null)
            return;

        // Rereads the saved filter so the sheet opens on the last stored choice, even if
        // selectedFilter was changed through onScrollTo.
        String prevSelectedFilter = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(prevSelectedFilter)) {
            selectedFilter = Integer.parseInt(prevSelectedFilter);
        }

        FilterBottomSheet sheet = FilterBottomSheet.create(getActivity(), "courses_filter_array", selectedFilter);
        // The sheet reports the choice back through onFilterSelected, which reapplies the filter
        // and notifies the host.
        sheet.setFilterListener(this);
        sheet.show();
    }

    @Override
    public Context getContext() {
        // Returns the host activity, so the adapter built in initViews uses the activity as its
        // context; the result is null while detached.
        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the host activity to implement ActivityListener; other hosts fail here
        // with a ClassCastException.
        if (context instanceof Activity)
            listener = (ActivityListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
        // The presenter must exist before onCreateView, because initViews starts a load through
        // it.
        initPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to its
        // container.
        View root = inflater.inflate(R.layout.fragment_course_child_list, null);
        initViews(root);
        return root;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapter == null)
            return;

        Activity activity = getActivity();
        // On the phone screen the selection is applied in place and handed to the host; on the
        // tablet, selectPosition updates the shared state and header.
        if (activity instanceof CoursesDetailScreen) {
            adapter.setSelectedPosition(i);
            adapter.notifyDataSetChanged();

            listener.onItemAction(PushNotificationStateStore.selectedThread, 4);
        } else if (activity instanceof TabletCoursesScreen) {
            selectPosition(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.release();
        }
        // Refreshes the header's reply state each time the fragment resumes, using the currently
        // loaded section data.
        onDataChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null) {
            // Cancels any running load when the fragment stops, so results do not arrive for a
            // hidden screen.
            presenter.cancel();
        }
    }
}
