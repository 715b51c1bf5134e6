/*
 * Shows a notification feed in a RecyclerView and serves as the view for a FeedPresenter obtained
 * through createPresenter. The presenter calls back into the view methods, which drive the
 * swipe-refresh spinner, the empty-state text and the floating menu coordinator; pull-to-refresh,
 * filter changes and popup openings are passed back to the presenter. Lifecycle order matters:
 * onAttach builds the view holder factory, onViewCreated finds the views and wires the floating
 * menu to the presenter, and onActivityCreated reads the pending push key and attaches the filter
 * popup. Before launching the detail and map screens it writes static fields of
 * PushNotificationStateStore, and its EventBus subscribers are active only between onStart and
 * onStop.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CalendarEventHelper;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerPredicate;
import com.renrilor.south.florida.mobile.campuslife.common.events.ActiveFlag;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.OrientationHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractNotificationScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesMapScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ContentView;
import com.renrilor.south.florida.mobile.campuslife.feedview.FeedListView;
import com.renrilor.south.florida.mobile.campuslife.feedview.FeedPresenter;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedFilterPopup;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedItemNavigator;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedLoader;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.PhoneBaseFeedPresenter;
import com.renrilor.south.florida.mobile.campuslife.feedview.search.CommonFeedSearchView;
import com.renrilor.south.florida.mobile.campuslife.feedview.ui.FeedHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

import java.util.List;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The presenter field comes from the base class and is cast to FeedPresenter and several listener
 * interfaces throughout, so the object built in createFeedPresenter must implement all of them.
 */
public class NotificationActionFragment extends BaseMvpFragment implements SwipeRefreshLayout.OnRefreshListener, ContentView, FeedListView, FeedFilterPopup.FilterListener {

    /**
     * Built in attachFeedPresenter once the view is laid out, and handed to the presenter as its
     * attached view.
     */
    private FeedFilterPopup feedHelper;
    private DubLabFabButtonCoordinator fabCoordinator;
    private RecyclerView recyclerView;
    /**
     * Set in onAttach only when the context is an Activity; setItems passes it to every new
     * ModuleAdapter.
     */
    private ViewHolderFactory adapterBuilder;
    /**
     * Read by showLoading; assigned near the end of onViewCreated.
     */
    private String emptyText;
    private View progressContainer;
    private View progressBar;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stays null when the host activity is missing, finishing or not a TabView, and every use
     * checks for that.
     */
    private TabView tabController;
    private String category;
    /**
     * Holds the pending push key from onActivityCreated; set to null for the "email" action and
     * after showMessage runs.
     */
    private String notificationKey;
    /**
     * Assigned only in createFeedPresenter when the context is an AbstractNotificationScreen;
     * otherwise the popup receives null.
     */
    private CommonFeedSearchView searchView;
    /**
     * May remain null (see onViewCreated), so both refresh methods check it first.
     */
    private View bottomTabMenu;

    private void configureLayoutManager() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setReverseLayout(false);
        recyclerView.setLayoutManager(layoutManager);
    }

    private boolean hasNotificationKey() {
        return notificationKey != null;
    }

    /**
     * getView() must already exist, so this runs from onActivityCreated. The work is posted to the
     * view's queue, so the popup is built after the current layout pass. When the activity has no
     * notifications_detail pane the single-pane constructor is used; otherwise the fragment's root
     * view is also passed in.
     */
    private void attachFeedPresenter() {
        final View v = this.getView();
        final FragmentActivity activity = getActivity();
        final View header = activity.findViewById(R.id.notifications_header_id);
        v.post(activity.findViewById(R.id.notifications_detail) == null ? () -> {
            feedHelper = new FeedFilterPopup(header, NotificationActionFragment.this, searchView);
            ((FeedPresenter) presenter).attachView(feedHelper);
        } : () -> {
            feedHelper = new FeedFilterPopup(header, v, NotificationActionFragment.this, searchView);
            ((FeedPresenter) presenter).attachView(feedHelper);
        });
    }

    /**
     * Runs from onViewCreated after category is set, because the tab icon and enabled state are
     * keyed by it. Calling onBadgeCountChangedEvent directly sets the initial enabled state
     * without waiting for a bus event.
     */
    private void initTabController() {
        FragmentActivity activity;
        if ((activity = getActivity()) != null && !activity.isFinishing()) {
            try {
                tabController = (TabView) activity;
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.count_shape);
                tabController.setTabIcon(category, drawable);
                onBadgeCountChangedEvent(new TitleHolder(Analytics.NOTIFICATIONS));
            } catch (final ClassCastException cce) {
                Log.w("CampusFeed", activity.toString() + " does not implement INotificationsTabContoller");
            }
        }
    }

    @Override
    protected Presenter createPresenter(Context context) {
        return createFeedPresenter(context);
    }

    @Override
    public void onRefresh() {
        ((FeedPresenter) presenter).refresh();
    }

    @Override
    public void setSelectionCounts(int newCount, int totalCount) {
        fabCoordinator.updateItemIcon(newCount, totalCount);
    }

    /**
     * The entry is stored statically before the building check so the map screen can read it. If
     * sortBuildings(null) returns an empty set, a one-button dialog is shown instead of the map; a
     * null entry produces only a long toast.
     */
    @Override
    public void setListener(Courses.CourseEntry entry) {
        if (entry != null) {
            PushNotificationStateStore.selectedCourseEntry = entry;
            if (CoursesMapScreen.sortBuildings((TreeSet) null).size() == 0) {
                DialogFactory.createTwoButtonDialog((getContext()), getString(R.string.geo_location_not_available), getString(R.string.close), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

            } else {
                Intent intent = new Intent((getContext()), CoursesMapScreen.class);
                intent.putExtra("track", Analytics.COURSES_MAP);
                // CLEAR_TOP with SINGLE_TOP reuses a map screen already on the back stack rather
                // than stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("com.dub.app.banner_title", entry.getSectionTitle());
                getActivity().startActivity(intent);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.geo_location_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the detail screen with an empty banner title and records an analytics event whose
     * payload includes whether a push key is still pending.
     */
    @Override
    public void onItemSelected(Notification item, Integer position) {
        // Store this for notification detail view
        PushNotificationStateStore.pendingCount = position;

        Intent intent = new Intent((getContext()), NotificationDetailScreen.class);
        intent.putExtra("com.dub.app.banner_title", "");
        intent.putExtra("track", Analytics.NOTIFICATION_DETAIL);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
        Analytics.getInstance().trackEvent(Analytics.NOTIFICATION_DETAIL, ActionQueue.buildPayload(item, hasNotificationKey()));
    }

    /**
     * The adapter is swapped even for an empty list; that case then calls showLoading, which stops
     * the spinner and shows emptyText instead of rows.
     */
    @Override
    public void setItems(List<? extends ListItem> list) {
        emptyView.setVisibility(View.GONE);
        ModuleAdapter adapter;
        recyclerView.swapAdapter(adapter = new ModuleAdapter((List<ListItem>) list, adapterBuilder), false);
        if (list.isEmpty()) {
            showLoading();
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The parameter shadows the field. It scans a snapshot of the queue for the first notification
     * whose non-blank unique key equals the argument, ignoring case. Because n is reset at the end
     * of each non-matching pass, n is non-null after the loop only on a match.
     */
    @Override
    public void showMessage(String notificationKey) {
        Notification n = null;
        Notification[] notifications = ActionQueue.snapshot().toArray(new Notification[0]);
        for (int i = 0; i < (notifications.length); i++) {
            n = notifications[i];
            final String itemKey = n.getUniqueKey();
            if (!CommonUtils.isBlank(itemKey)) {
                if (itemKey.equalsIgnoreCase(notificationKey)) {
                    // For keys ["a", "B"] and argument "b", the match is at index 1, so
                    // pendingCount becomes 1. onItemSelected then overwrites it with the item's
                    // own "position" value.
                    PushNotificationStateStore.pendingCount = i;
                    break;
                }
            }
            n = null;
        }
        if (n != null) {
            onItemSelected(n, Integer.valueOf(n.getInt("position")));
        }
        // The field is cleared whether or not a match was found.
        this.notificationKey = null;
    }

    /**
     * The push key is taken from the launching intent's extras and falls back to PushNotifications
     * when blank; if the context is not an Activity it stays an empty string. The feed loader and
     * search view are borrowed only from an AbstractNotificationScreen host, and the navigator
     * casts the context to the app's FragmentActivity.
     */
    protected FeedPresenter createFeedPresenter(Context context) {
        String notificationKey = "";
        if (context instanceof Activity) {
            Bundle bundle = getActivity().getIntent().getExtras();
            notificationKey = bundle == null ? "" : bundle.getString("com.dub.app.vanilla.push_notification_unique_key");
            if (CommonUtils.isBlank(notificationKey)) {
                notificationKey = PushNotifications.getPushUniqueKey();
            }
        }
        FeedLoader feedController = null;
        if (context instanceof AbstractNotificationScreen) {
            AbstractNotificationScreen abstractNotificationScreen = (AbstractNotificationScreen) context;
            feedController = abstractNotificationScreen.feedController;
            searchView = abstractNotificationScreen.searchView;
        }
        // On tablets the host context receives content callbacks, so it must implement ContentView
        // or this cast throws.
        ContentView contentView = TabletHelper.isTablet(context) ? (ContentView) context : this;
        return new PhoneBaseFeedPresenter(this, context, EventBus.getDefault(), contentView, notificationKey, new FeedItemNavigator((com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity) context, new CalendarEventHelper((com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity) context)), feedController);
    }

    /**
     * Opens the management screen as a new task; in sidebar layouts it starts from the application
     * context rather than the activity.
     */
    @Override
    public void hideProgress() {
        Intent intent = new Intent(getContext(), NotificationManagementScreen.class);
        intent.putExtra("presenter.type", 2);
        intent.putExtra("extra_tutorial", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (CommonUtil.isSidebarLayout(getActivity())) {
            getActivity().getApplicationContext().startActivity(intent);
        } else {
            getActivity().startActivity(intent);
        }
    }

    /**
     * This and the following floating-menu callbacks each forward a code or resource id to
     * fabCoordinator, which adds, removes, shows or hides menu items.
     */
    @Override
    public void setListPosition(int code) {
        fabCoordinator.addUnlabeledMenuItem(code);
    }

    /**
     * Despite its name, this shows the empty state: the refresh spinner stops, the progress
     * container appears with its bar hidden, and emptyText is displayed.
     */
    @Override
    public void showLoading() {
        swipeRefresh.setRefreshing(false);
        progressContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(emptyText);
    }

    @Override
    public void showErrorRes(int res) {
        fabCoordinator.removeMenuItem(res);
    }

    /**
     * Assumes setItems has already installed an adapter; hideList below checks for null instead.
     */
    @Override
    public void hideLoading() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void showMessageRes(int res) {
        fabCoordinator.addMenuItem(res);
    }

    @Override
    public void setSelectedTab(int code) {
        fabCoordinator.removeMenuItem(code);
        // Removes the code's item first, then reveals the menu.
        fabCoordinator.showMenu();
    }

    @Override
    public void showEmptyState() {
        // Only starts the pull-to-refresh spinner; showList stops it.
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void setFeedCount(int count) {
        fabCoordinator.hideMenu();
        // Hides the menu before adding the count item.
        fabCoordinator.addMenuItem(count);
    }

    @Override
    public void showList() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onFilterChanged(int filter) {
        ((FeedPresenter) presenter).setPosition(filter);
    }

    @Override
    public void hideList() {
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The ActiveFlag post reaches every registered subscriber, including
     * onBottomBarVisibilityChange here, which hides the notifications header while active is true.
     */
    @Override
    public void showRefreshing() {
        if (bottomTabMenu != null) {
            bottomTabMenu.setVisibility(View.VISIBLE);
        }
        EventBus.getDefault().post(new ActiveFlag(true));
    }

    @Override
    public void hideRefreshing() {
        if (bottomTabMenu != null) {
            bottomTabMenu.setVisibility(View.GONE);
        }
        EventBus.getDefault().post(new ActiveFlag(false));
    }

    @Override
    public void showFilterMenu() {
        fabCoordinator.toggleMenu();
    }

    @Override
    public void onFilterPopupShown() {
        ((FeedPresenter) presenter).updateCounts();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each step below is skipped when no push key is pending.
        notificationKey = PushNotifications.getPushUniqueKey();
        if (!CommonUtils.isBlank(notificationKey)) {
            // Course data is uploaded only when the push carries a course id and no courses record
            // is cached yet.
            if (!CommonUtils.isBlank(PushNotifications.getPushCourseId()) && PushNotificationStateStore.coursesModuleRecord == null) {
                CommonUtil.uploadCoursesDictionary();
            }
            // Removing the key means the direct-open count is incremented at most once per pushed
            // key.
            if (PushNotificationStateStore.getPushedMapNotifications(getActivity()).containsKey(notificationKey)) {
                PushNotificationStateStore.getPushedMapNotifications(getActivity()).remove(notificationKey);
                NotificationCounter.incrementPushDirectCount(getActivity());
            }
            // For the "email" action the key is dropped, so hasNotificationKey reports false
            // afterwards.
            if ("email".equals(PushNotifications.getPushActionId())) {
                notificationKey = null;
            }
        }
        attachFeedPresenter();
        // This needs tabController, which initTabController sets in onViewCreated only when the
        // activity implements TabView. Otherwise this call is skipped, and category must
        // already be set.
        if (tabController != null)
            setUserVisibleHint(category.equals(String.valueOf(tabController.getSelectedTabTitle())));
    }

    /**
     * The presenter is registered as a back-press listener on the app Activity, so it must
     * implement Validator.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            this.adapterBuilder = new AdapterFactory(new FeedHolderFactory(layoutInflater), new com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory(layoutInflater));
            ((Activity) context).addBackPressListener((Validator) presenter);
        }
    }

    /**
     * Runs on the main thread when posted through the bus, and is also called directly from
     * initTabController. The tab is enabled only while the count of new items is greater than
     * zero.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeCountChangedEvent(TitleHolder title) {
        if (Analytics.NOTIFICATIONS.equals(title.title)) {
            if (tabController != null)
                tabController.setTabEnabled(category, NotificationCounter.countNewItems(Main.getAppContext()) > 0);
        }
    }

    /**
     * With no threadMode given, EventBus runs this on the posting thread, so it touches views
     * safely only when posted from the main thread.
     */
    @Subscribe
    public void onBottomBarVisibilityChange(ActiveFlag flag) {
        getActivity().findViewById(R.id.notifications_header_id).setVisibility(flag.active ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so these subscribers receive events only while the
        // fragment is started.
        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops delivery before the base class finishes
        // stopping.
        EventBusHelper.unregisterEventBus(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be assigned before initTabController and before onActivityCreated compares it with
        // the selected tab title.
        category = getString(R.string.cat_academic);
        fabCoordinator = (DubLabFabButtonCoordinator) view.findViewById(R.id.feed_view_fab_menu_coordinator);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        progressContainer = view.findViewById(R.id.progress_bar_container);
        progressBar = progressContainer.findViewById(R.id.progressbar);
        emptyView = (TextView) progressContainer.findViewById(R.id.text);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Dividers are drawn before the first and after the last row and between rows, except at
        // position 13.
        recyclerView.addItemDecoration(new DividerItemDecoration.Builder(getActivity()).setDividerWidthRes(R.dimen.notifications_default_row_inset).setShowLastDivider(true).setShowFirstDivider(true).setDividerFilter(new DividerPredicate() {
            @Override
            public boolean isDivider(View view, int i) {
                return i != 13;
            }
        }).build());
        configureLayoutManager();
        // All three handlers are the presenter itself, which must implement each interface or
        // these casts fail.
        fabCoordinator.setFabButtonInterceptor((DubLabFabButtonCoordinator.FabInterceptor) presenter);
        fabCoordinator.setFabButtonClickHandler((DubLabFabButtonCoordinator.OnMenuToggleListener) presenter);
        fabCoordinator.setMenuItemClickHandler((DubLabFabButtonCoordinator.OnMenuItemClickListener) presenter);
        String storedLayout = new LayoutSelector(getContext()).getStoredLayout();
        OrientationHelper orientationHelper = new OrientationHelper(view.getContext());
        // bottomTabMenu is looked up only in portrait or when the stored layout is not
        // "FeedLayout"; landscape with FeedLayout leaves it null.
        if (orientationHelper.getOrientation() == Configuration.ORIENTATION_PORTRAIT || !"FeedLayout".equalsIgnoreCase(storedLayout)) {
            bottomTabMenu = view.findViewById(R.id.bottom_tab_menu);
        }
        emptyText = getActivity().getString(R.string.no_notifications_text);
        initTabController();
    }

    /**
     * Also called from onActivityCreated, and the platform may call it before the views exist,
     * hence the null check on fabCoordinator. Hiding the fragment posts an inactive flag and
     * collapses an expanded menu. The shared feed header is shown or hidden to match visibility.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            hideRefreshing();
            if (fabCoordinator != null && fabCoordinator.isExpanded()) {
                fabCoordinator.toggleMenu();
            }
        }
        final android.app.Activity activity = getActivity();
        if (activity != null) {
            activity.findViewById(R.id.feed_header_container).setVisibility(isVisibleToUser ? View.VISIBLE : View.GONE);
        }
    }
}
