/*
 * Drives the phone feed list from loaded FeedState. loadFeed asks FeedLoader for state;
 * applyFeedState rebuilds the section builder, requests cached course state, reapplies the saved
 * position and handles any push-opened notification; setPosition then pushes the combined rows to
 * FeedListView. Lifecycle annotations and EventBus subscriptions trigger reloads on resume, login,
 * logout and detail-screen reloads. Selection mode, entered from the FAB menu, turns notification
 * taps into toggles kept in the shared PushNotificationStateStore.unreadCourseKeys set, which
 * confirmAction applies as read, unread or delete after a dialog.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.NotificationAction;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.InfoHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedViewDeleteSelectedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedViewReadSelectedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedViewUnreadSelectedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedInEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.SelectableItem;
import com.renrilor.south.florida.mobile.campuslife.common.events.SourceHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedReloadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ContentView;
import com.renrilor.south.florida.mobile.campuslife.feedview.FeedListView;
import com.renrilor.south.florida.mobile.campuslife.feedview.FeedPresenter;
import com.renrilor.south.florida.mobile.campuslife.feedview.FeedView;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.CourseSelectionItem;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedState;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneBaseFeedPresenter extends BasePresenter implements FeedPresenter {
    /**
     * Flipped by toggleSelectAll, cleared when batch mode turns on, and recomputed from
     * selectionTracker after each tap in selection mode.
     */
    private boolean allSelected;
    private boolean batchMode;

    private Context context;
    private EventBus eventBus;
    private FeedItemNavigator listActions;
    private ContentView navigator;

    private FeedListView listView;
    private FeedLoader loader;

    private FeedView feedView;
    /**
     * True after the FAB edit item and false once batch mode is enabled; while true, taps toggle
     * selection, action events are ignored and back presses are consumed.
     */
    private boolean selecting;

    /**
     * Both builders are replaced, never mutated here, whenever new feed or course state arrives.
     */
    private CourseFeedBuilder courseSelection;
    private FeedSectionBuilder selectionTracker;

    /**
     * Taken from push extras in loadFeed and handled once by flushPendingNotification after the
     * feed state is applied.
     */
    private Notification pendingNotification;
    /**
     * Course key shown once a queued notification's key matches it ignoring case; set to null
     * afterwards so it is shown only once.
     */
    private String pendingSearch;
    private int position;

    public PhoneBaseFeedPresenter(FeedListView view, Context context, EventBus eventBus, ContentView navigator, String pendingSearch, FeedItemNavigator listActions, FeedLoader loader) {
        this.listView = view;
        this.context = context;
        this.eventBus = eventBus;
        this.navigator = navigator;
        this.pendingSearch = pendingSearch;
        this.listActions = listActions;
        this.loader = loader;

        // Seeding with FeedState.EMPTY and an empty course map gives setPosition and updateCounts
        // builders to use before the first load returns.
        selectionTracker = new FeedSectionBuilder(FeedState.EMPTY, context, eventBus);
        courseSelection = new CourseFeedBuilder(Collections.emptyMap(), context);
    }

    /**
     * Returns the index of the first queued notification whose non-blank key equals courseName
     * ignoring case; for keys [blank, "BIO101"] and "bio101" it returns 1, and with no match -1.
     */
    private int indexOfCourse(String courseName) {
        Notification[] notificationArr = ActionQueue.snapshot().toArray(new Notification[0]);
        int size = notificationArr.length;
        int i = 0;
        while (i < size) {
            String uniqueKey = notificationArr[i].getUniqueKey();
            if (CommonUtils.isBlank(uniqueKey) || !uniqueKey.equalsIgnoreCase(courseName)) {
                i++;
            } else {
                return i;
            }
        }
        return -1;
    }

    private String markAsRead(Notification item) {
        String uniqueKey = item.getUniqueKey();
        if (!CommonUtils.isBlank(uniqueKey)) {
            PushNotificationStateStore.applyNotificationAction(this.context, Analytics.N, NotificationAction.READ, uniqueKey);
            onDataChanged();
        }
        return uniqueKey;
    }

    /**
     * Stores the notification's ActionQueue index in the shared pendingCount, marks it read when
     * its key is not blank, and hands that same index to the navigator; null is ignored.
     */
    private void openNotification(Notification notification) {
        if (notification != null) {
            PushNotificationStateStore.pendingCount = ActionQueue.indexOf(notification);
            markAsRead(notification);
            this.navigator.onItemSelected(notification, Integer.valueOf(PushNotificationStateStore.pendingCount));
        }
    }

    private void applyFeedState(FeedState state) {
        // Course state is requested from the loader's cache on each feed load and handled by
        // applyCourseState.
        this.loader.loadCachedFeed(s -> PhoneBaseFeedPresenter.this.applyCourseState(s));
        selectionTracker = new FeedSectionBuilder(state, this.context, this.eventBus);
        if (!state.notifications.isEmpty()) {
            setPosition(this.position);
            // A matching pending search takes precedence; only without one do tablets open the
            // first queued notification at index 0.
            if (!TextUtils.isEmpty(this.pendingSearch) && indexOfCourse(this.pendingSearch) >= 0) {
                this.navigator.showMessage(this.pendingSearch);
                this.pendingSearch = null;
            } else if (TabletHelper.isTablet(this.context)) {
                this.navigator.onItemSelected((Notification) ActionQueue.snapshot().get(0), Integer.valueOf(0));
            }
        } else {
            this.listView.showList();
            this.listView.showErrorRes(R.drawable.edit_inactive);
            this.listView.showLoading();
            this.listView.setItems(Collections.emptyList());
        }
        onDataChanged();
        flushPendingNotification();
    }

    private void loadFeed(boolean ignoreCache) {
        // Loads only when a user module is visible or the user is logged in; otherwise the list is
        // emptied.
        if (canEdit()) {
            this.listView.showEmptyState();
            // Push extras are consumed unless the action id is "email"; clearing them keeps a
            // later resume from opening the same notification again.
            if (PushNotifications.hasPushExtras() && !"email".equals(PushNotifications.getPushActionId())) {
                this.pendingNotification = PushNotifications.getPendingNotificationItem();
                PushNotifications.clearPushExtras();
            }
            // refresh passes true here, and onResume passes true only while ActionQueue is not
            // ready.
            this.loader.loadFeed(s -> PhoneBaseFeedPresenter.this.applyFeedState(s), ignoreCache);
            return;
        }
        this.listView.setItems(Collections.emptyList());
        this.listView.showList();
        this.listView.showLoading();
    }

    private void applyCourseState(FeedState state) {
        courseSelection = new CourseFeedBuilder(state.entriesByKey, context);
        // The position is reapplied only when course entries exist.
        if (state.entriesByKey != null && !state.entriesByKey.isEmpty()) {
            setPosition(this.position);
        }
    }

    /**
     * Rebuilds the whole list in a fixed order: due items, then course items, then sections built
     * with FeedSectionBuilder.selectedFilter.
     */
    private void updateSelectionCount() {
        List dueItems = selectionTracker.getDueItems();
        List sections = selectionTracker.buildSections(FeedSectionBuilder.selectedFilter);
        List combined = CommonUtils.concatLists(dueItems, courseSelection.getCourseItems());
        listView.setItems(CommonUtils.concatLists(combined, sections));
    }

    private void toggleSelectAll() {
        // Only the second value given to setSelectionCounts changes, between the active and
        // inactive select-all icons; the new flag then goes to both builders.
        allSelected = !allSelected;
        if (allSelected) {
            listView.setSelectionCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_active);
        } else {
            listView.setSelectionCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_inactive);
        }
        courseSelection.updateAllPending(allSelected);
        selectionTracker.applySelection(allSelected);
        listView.hideList();
    }

    private boolean canEdit() {
        return HomeModuleManager.hasVisibleUserModule() || CommonUtil.isLoggedIn();
    }

    private void onDataChanged() {
    }

    private void flushPendingNotification() {
        // Goes through onSelectNotification, so in selection mode the notification is toggled
        // rather than opened; clearing the field makes this happen once.
        if (pendingNotification != null) {
            onSelectNotification(pendingNotification);
            pendingNotification = null;
        }
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
        selectionTracker.applyFilterMode(this.position);
        listView.showList();
        updateSelectionCount();
        // For example position 2 with countItems(2) of 0 and no course rows ends in showErrorRes,
        // while one course row alone is enough for the non-empty branch.
        if (selectionTracker.countItems(this.position) > 0 || courseSelection.getCount() > 0) {
            if (batchMode) {
                listView.showMessageRes(R.drawable.edit_inactive);
            } else {
                listView.setListPosition(R.drawable.edit_inactive);
            }
        } else {
            listView.showErrorRes(R.drawable.edit_inactive);
        }
    }

    @Override
    public void onItemClick(FloatingActionButton view, int id) {
        // The edit item enters selection mode, highlighting course rows and flagging notification
        // rows; the select-all item toggles everything; the filter item asks the navigator to hide
        // progress.
        if (id == R.drawable.edit_inactive) {
            selecting = true;
            courseSelection.setAllHighlighted(selecting);
            selectionTracker.setNewFlags(selecting);
            listView.setFeedCount(R.drawable.icon_select_all_inactive);
            listView.showRefreshing();
            listView.hideList();
        } else if (id == R.drawable.icon_select_all_inactive) {
            toggleSelectAll();
        } else if (id == R.drawable.filter_inactive) {
            navigator.hideProgress();
        }
    }

    protected void confirmAction(NotificationAction action) {
        // Pending courses are copied before the dialog opens, while notification keys are read
        // again only when it is confirmed.
        CourseSelectionItem[] selectedCourses = (CourseSelectionItem[]) DeletedCoursesStore.getPendingItems().toArray(new CourseSelectionItem[0]);
        int deletedCount = action == NotificationAction.DELETE ? selectedCourses.length : 0;
        // A dialog appears only with a selected notification key or, for DELETE, a pending course;
        // READ with no keys and three pending courses shows nothing.
        if (PushNotificationStateStore.unreadCourseKeys.size() + deletedCount > 0) {
            String message = "";
            if (action == NotificationAction.DELETE) {
                message = context.getString(R.string.delete_notifications_message);
            } else if (action == NotificationAction.READ) {
                message = context.getString(R.string.read_notifications_message);
            } else if (action == NotificationAction.UNREAD) {
                message = context.getString(R.string.unread_notifications_message);
            }
            int forwardedCount = deletedCount;
            DialogFactory.createTwoButtonDialog(context, message, context.getString(R.string.ok), context.getString(R.string.cancel), (dialog, which) -> {
                // -1 is the dialog's positive button
                if (which == -1) {
                    if (forwardedCount > 0) {
                        for (CourseSelectionItem course : selectedCourses) {
                            DeletedCoursesStore.markDeleted(course);
                        }
                    }
                    PushNotificationStateStore.applyNotificationAction(context, Analytics.N, action, PushNotificationStateStore.unreadCourseKeys.toArray(new String[0]));
                    listView.showFilterMenu();
                    selectionTracker.postStatus();
                    refresh();
                }
                dialog.dismiss();
            }).show();
        }
    }

    @Override
    public void attachView(FeedView feedView) {
        // updateCounts needs this to have run, since it calls feedView directly; isValid returns
        // false until then.
        this.feedView = feedView;
        feedView.setTitleRes(1);
    }

    @Override
    public void onToggle(boolean enabled) {
        // Only enabling resets selection state in the presenter and both builders; disabling just
        // records the flag.
        batchMode = enabled;
        if (batchMode) {
            listView.setSelectedTab(R.drawable.icon_select_all_inactive);
            allSelected = false;
            selecting = false;
            courseSelection.setAllHighlighted(selecting);
            courseSelection.updateAllPending(false);
            selectionTracker.setNewFlags(selecting);
            selectionTracker.applySelection(false);
            listView.hideRefreshing();
            listView.hideList();
        }
    }

    @Override
    public void refresh() {
        loadFeed(true);
    }

    @Override
    public boolean shouldIntercept(boolean consume) {
        // The argument is ignored; the FAB coordinator is intercepted exactly while selection mode
        // is on.
        return selecting;
    }

    @Override
    public void updateCounts() {
        // For example total 10 and selected 3 give showFabIcon(10), setActionIcon(3) and
        // showEditIcon(7).
        int total = selectionTracker.getTotalCount();
        feedView.showFabIcon(total);
        int selected = selectionTracker.getSelectedCount();
        feedView.setActionIcon(selected);
        feedView.showEditIcon(total - selected);
    }

    @Override
    public boolean isValid() {
        if (feedView == null) {
            return false;
        }
        boolean handled = selecting || feedView.isShowing();
        if (selecting) {
            listView.showFilterMenu();
            return true;
        }
        if (feedView.isShowing()) {
            feedView.hideFab();
        }
        return handled;
    }

    @Subscribe
    public void onActionClick(FeedActionEvent event) {
        if (!selecting) {
            listActions.dispatchItemClick(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoursesClickEvent(InfoHolder event) {
        PushNotificationStateStore.selectedCourseEntry = event.info;
        navigator.setListener(PushNotificationStateStore.selectedCourseEntry);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedActivityBackPressed(ToggleState event) {
        // A value already set to true by another handler is kept; otherwise isValid's result is
        // written back into the event.
        if (event.enabled) {
            return;
        }
        event.enabled = isValid();
    }

    @Subscribe
    public void onFeedViewCourseSelectedEvent(SelectableItem event) {
        ListItem item = event.item;
        // Kind 15 is CourseSelectionItem.getKind, which the cast relies on; other kinds are
        // ignored. Selecting adds the course to pending deletions, deselecting removes it.
        if (item.getKind() == 15) {
            CourseSelectionItem course = (CourseSelectionItem) item;
            if (event.selected) {
                DeletedCoursesStore.addPendingItem(course);
            } else {
                DeletedCoursesStore.removePendingItem(course);
            }
            selectionTracker.postStatus();
        }
    }

    /**
     * Each of the three batch events routes into confirmAction with its own action.
     */
    @Subscribe
    public void onFeedViewDeleteSelectedEvent(FeedViewDeleteSelectedEvent event) {
        confirmAction(NotificationAction.DELETE);
    }

    @Subscribe
    public void onFeedViewReadSelectedEvent(FeedViewReadSelectedEvent event) {
        confirmAction(NotificationAction.READ);
    }

    @Subscribe
    public void onFeedViewUnreadSelectedEvent(FeedViewUnreadSelectedEvent event) {
        confirmAction(NotificationAction.UNREAD);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(LoggedInEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedOutEvent(LoggedOutEvent event) {
        refresh();
    }

    @Subscribe
    public void onRemarked(SourceHolder event) {
        listView.hideLoading();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        loadFeed(!ActionQueue.isReady());
    }

    @Subscribe
    public void onSelectNotification(Notification item) {
        if (selecting) {
            item.toggleSelected();
            if (item.isSelected()) {
                PushNotificationStateStore.unreadCourseKeys.add(item.getUniqueKey());
            } else {
                PushNotificationStateStore.unreadCourseKeys.remove(item.getUniqueKey());
            }
            selectionTracker.postStatus();
            allSelected = selectionTracker.isAllSelectedComplete();
            if (allSelected) {
                listView.setSelectionCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_active);
            } else {
                listView.setSelectionCounts(R.drawable.icon_select_all_inactive, R.drawable.icon_select_all_inactive);
            }
        } else {
            openNotification(item);
        }
        listView.hideList();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        listView.setListPosition(R.drawable.filter_inactive);
    }

    @Subscribe
    public void refreshFromDetailScreen(FeedReloadEvent event) {
        refresh();
    }
}
