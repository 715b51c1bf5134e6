/*
 * Drives a course tab's list through a CalendarLoader. onCreate builds the loader; onCreateView
 * reads the arguments, restores the saved filter index and starts the load. The loader's callbacks
 * then toggle the refresh spinner and, once items arrive, rebuild the adapter from the chosen
 * filter's bucket. The filter index is saved in PropertyStore under one key, and that key is read
 * and written here in the base class, so a filter chosen in one tab carries over to the other
 * tabs. A chosen item goes to a CoursesDetailScreen host through ActivityListener, or to a
 * TabletCoursesScreen through forwardSelection.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.util.CommonUtils;
import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the course tabs that list one section's items filtered by date with the saved courses
 * filter (assignments, discussions): the section's items are filed per date filter (see
 * CalendarLoader.matchesDateFilter) by section id, and the chosen item is forwarded to the phone or
 * tablet host under the tab's type.
 */
public abstract class DateFilteredListFragment<T> extends BaseReadUnreadFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, CalendarLoader.LoaderCallback {

    /**
     * Indexed by filter position, then keyed by section id. This class only reads the array.
     * DiscussionsListFragment passes the same static array that its loader's buckets() fills, so
     * the data outlives any one fragment instance.
     */
    private final Map<String, ArrayList<T>>[] filterBuckets;
    /**
     * Handed to the host and to the tablet screen with each selection and header change, so they
     * know which tab it came from; DiscussionsListFragment passes 4.
     */
    private final int tabType;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView emptyView;
    private CalendarLoader loader;
    private ActivityListener host;
    /**
     * Position of the current date filter. It is restored from and saved to the shared property,
     * and it picks the bucket that getItems reads.
     */
    private int filterIndex;
    private boolean isPrivate;
    private String baseUrl;
    private String sectionId;

    protected DateFilteredListFragment(Map<String, ArrayList<T>>[] filterBuckets, int tabType) {
        this.filterBuckets = filterBuckets;
        this.tabType = tabType;
        // An empty bundle keeps getArguments non-null when the fragment is built without
        // withArguments. In that case initViews finds no URL, so loadSection starts no load, and
        // isPrivate defaults to true.
        setArguments(new Bundle());
    }

    /**
     * One map of items by section id per date filter.
     */
    @SuppressWarnings("unchecked")
    protected static <T> Map<String, ArrayList<T>>[] newFilterBuckets() {
        // Java can't create a generic array, so a raw Map array is made and the cast is unchecked.
        // Valid filter positions are therefore 0 to 9.
        Map<String, ArrayList<T>>[] buckets = new Map[10];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new HashMap<String, ArrayList<T>>();
        }
        return buckets;
    }

    protected static <F extends Fragment> F withArguments(F fragment, String url, boolean isPrivate, boolean reload, String sectionId) {
        Bundle args = new Bundle();
        args.putString("baseUrl", url);
        args.putBoolean("isPrivate", isPrivate);
        args.putBoolean("reload", reload);
        args.putString("sectionID", sectionId);
        // This replaces the empty bundle set by the constructor; initViews reads back the
        // "baseUrl", "isPrivate" and "sectionID" keys.
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract CheckableListAdapter createAdapter();

    protected abstract CalendarLoader createLoader();

    @SuppressWarnings("rawtypes")
    protected abstract Comparator getComparator();

    /** The message shown when the list is empty. */
    protected abstract int getEmptyTextId();

    /** Publishes the chosen item (null for none) for the host. */
    protected abstract void setSelectedItem(T item);

    protected abstract T getSelectedItem();

    private void initViews(View view) {
        sectionId = getArguments().getString("sectionID");
        isPrivate = getArguments().getBoolean("isPrivate", true);
        baseUrl = getArguments().getString("baseUrl");

        listView = (ListView) view.findViewById(R.id.lvList);
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        listView.setEmptyView(emptyView);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);

        // Starts on the first filter unless a saved choice exists, so the tab reopens on the
        // filter last picked in any course tab.
        filterIndex = 0;
        String index = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(index)) {
            filterIndex = Integer.parseInt(index);
        }

        // Not forced, so the loader may answer from data it already holds; onRefresh forces a
        // reload instead.
        loadSection(baseUrl, sectionId, false, isPrivate);
    }

    @SuppressWarnings("unchecked")
    private List<Object> getItems(int index) {
        // The items are copied into a new list, so sorting never reorders the shared bucket. An
        // index outside 0 to 9 (for example 10), or a section with nothing filed, gives an empty
        // list.
        List<Object> items = new ArrayList<Object>();
        if (index >= 0 && index < filterBuckets.length) {
            ArrayList<T> filed = filterBuckets[index].get(sectionId);
            if (filed != null) {
                items.addAll(filed);
            }
        }
        ListSorter.sortWith(items, getComparator());
        return items;
    }

    @SuppressWarnings("unchecked")
    private void selectPosition(int position) {
        if (adapter == null) {
            return;
        }
        // When the position is past the end, for example position 0 on an empty list, null is
        // published, which clears the selection. The tablet screen also receives null.
        T selected = null;
        if (adapter.getCount() > position) {
            adapter.setSelectedPosition(position);
            selected = (T) adapter.getItem(position);
        }
        setSelectedItem(selected);
        if (getActivity() instanceof TabletCoursesScreen) {
            ((TabletCoursesScreen) getActivity()).forwardSelection(selected, tabType);
        }
    }

    private void showEmptyText(boolean show) {
        // Text is cleared while loading, so the empty message does not show before the items
        // arrive.
        if (listView.getEmptyView() != null) {
            ((TextView) listView.getEmptyView()).setText(show ? getString(getEmptyTextId()) : "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because initViews calls loadSection, which uses the
        // loader.
        loader = createLoader();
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
            // The activity must implement ActivityListener, or this cast throws.
            host = (ActivityListener) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the cancel in onStop. After resuming, the header's filter-button state is
        // pushed again.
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
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        // On the phone the item is marked, published and handed to the host right away. The tablet
        // path goes through selectPosition, which also forwards it to the tablet screen. Any other
        // activity ignores the click.
        if (getActivity() instanceof CoursesDetailScreen) {
            adapter.setSelectedPosition(position);
            setSelectedItem((T) adapter.getItem(position));
            adapter.notifyDataSetChanged();
            host.onItemAction(getSelectedItem(), tabType);
        } else if (getActivity() instanceof TabletCoursesScreen) {
            selectPosition(position);
        }
    }

    @Override
    public void onRefresh() {
        super.clearSelection();
        // Clearing first means the reloaded list does not keep a stale selection. The forced
        // reload reuses the parameters saved by the last loadSection.
        loadSection(baseUrl, sectionId, true, isPrivate);
    }

    @Override
    public void loadSection(String url, String sectionId, boolean forceReload, boolean isPrivate) {
        // The parameters are stored even when the URL is blank, so a later refresh uses them; a
        // blank URL simply starts no load.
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
        // The empty message appears only once loading is over and the adapter is still empty.
        if (adapter != null && adapter.getCount() < 1) {
            showEmptyText(true);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemsLoaded(String source, Object[] items) {
        // A private section whose user has signed out ends in the host's logout, and the list is
        // not rebuilt.
        if (isPrivate && !CommonUtil.isLoggedIn()) {
            host.runPendingLogout();
            return;
        }
        // The list is rebuilt under the current filter first, then the host is asked to refresh,
        // then the header state is sent.
        onPositionChanged(filterIndex);
        host.onRefreshRequested();
        onDataChanged();
    }

    @Override
    public void onItemsUpdated(String source, Object[] items) {
        // A blank stored password on a private section triggers the host's logout. Either way, the
        // empty view then shows the error message.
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
        // The index is kept even when no adapter exists yet. It is saved to the property only once
        // the list is actually rebuilt.
        filterIndex = index;
        if (adapter == null) {
            return;
        }
        adapter.clearItems();
        List<Object> items = getItems(index);
        adapter.setItems(items);
        if (items.isEmpty()) {
            showEmptyText(true);
        }
        PropertyStore.getInstance().setProperty("com.dub.app.courses_filter_selected_item", String.valueOf(index));
        // Selects the first item after sorting, so a filter with three items shows the
        // earliest-sorted one. An empty filter publishes null.
        selectPosition(0);
    }

    @Override
    public void onFilterSelected(int index, String title) {
        filterIndex = index;
        onPositionChanged(filterIndex);
        // The icon belongs to the filter's position in "courses_filter_array". The header is
        // tinted only when an icon is found, and the host is always told the new index.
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
        // The property is read again because another tab may have changed the filter since this
        // one last read it. The sheet opens on that filter and reports the choice back to this
        // fragment.
        String index = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if (!CommonUtils.isBlank(index)) {
            filterIndex = Integer.parseInt(index);
        }
        FilterBottomSheet sheet = FilterBottomSheet.create(getActivity(), "courses_filter_array", filterIndex);
        sheet.setFilterListener(this);
        sheet.show();
    }

    /**
     * The filter button is offered when the section has any item.
     */
    @Override
    public void onDataChanged() {
        if (host != null && CheckableListAdapter.isFragmentActive(this)) {
            // Bucket 0 is read, not the current filter's bucket, so the filter button's state does
            // not change when another filter is chosen. isFragmentActive keeps a detached fragment
            // from reaching the host.
            ArrayList<T> all = filterBuckets[0].get(sectionId);
            host.onHeaderStateChanged(all != null && !all.isEmpty(), tabType);
        }
    }
}
