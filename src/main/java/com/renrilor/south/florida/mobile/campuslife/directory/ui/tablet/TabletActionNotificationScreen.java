/*
 * Tablet screen that pairs a notification list with a detail pane and handles a notification
 * opened from a push. onCreate builds a SelectionDetailsController over the previous and next
 * arrows, the detail fragment and a NotificationTextBinder for the header title. It also captures
 * the push's unique key and action id. Selecting a notification, by tap in onItemSelected or by
 * key in showMessage, stores its index in PushNotificationStateStore.pendingCount, reloads the
 * detail fragment, resets the controller and logs a view event. hideProgress adds a
 * NotificationsManagementFragment to the detail container, and registerTabReceiver or a later
 * selection removes it again. EventBus events, registered in onCreate and unregistered in
 * onDestroy, switch the header into selection mode and clear the detail after the last
 * notification is deleted.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.events.ActiveFlag;
import com.renrilor.south.florida.mobile.campuslife.common.events.LastNotificationDeletedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractNotificationScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesMapScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ContentView;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.ActionLabelLookup;
import com.renrilor.south.florida.mobile.campuslife.notifications.details.NotificationTextBinder;
import com.renrilor.south.florida.mobile.campuslife.notifications.details.SelectionDetailsController;
import com.renrilor.south.florida.mobile.campuslife.notifications.ui.NotificationsManagementFragment;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.List;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;

public class TabletActionNotificationScreen extends AbstractNotificationScreen implements View.OnClickListener, ContentView, SelectionHost {
    /**
     * Unique key of the push that opened the screen. showMessage clears it, and so does onStart
     * when the push action is "email".
     */
    private String pendingNotificationId;
    private String pendingTrackName;
    private SelectionDetailsController selectionController;
    private NotificationTextBinder headerController;
    /**
     * Most recent fragment added by hideProgress; isManagementAdded checks that it is still
     * attached.
     */
    private NotificationsManagementFragment managementFragment;

    /**
     * Only colours the header title. It runs after onCreate has set the button colour, so the
     * banner text colour is the one that stays.
     */
    private void setupViewPager() {
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setTextColor(Style.getTextBannerColor(this));
    }

    /**
     * Tints the search icon without changing its visibility.
     */
    private void hideSearchIcon() {
        ImageView homeView = (ImageView) findViewById(R.id.header_search_view_id);
        ThemeTint.tintOverflowIcon(homeView);
    }

    /**
     * Tints both arrows; their visibility is left to the selection controller.
     */
    private void hideNavigationArrows() {
        ImageView nextView = (ImageView) findViewById(R.id.action_next_notification);
        ImageView prevView = (ImageView) findViewById(R.id.action_previous_notification);

        ThemeTint.tintOverflowIcon(nextView);
        ThemeTint.tintOverflowIcon(prevView);
    }

    private boolean isManagementAdded() {
        return managementFragment != null && managementFragment.isAdded();
    }

    /**
     * Every NotificationsManagementFragment is removed, not only managementFragment, because
     * hideProgress adds a new one on each call. commitAllowingStateLoss lets this run after state
     * has been saved without throwing.
     */
    private void removeManagementFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof NotificationsManagementFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void setListener(Courses.CourseEntry defaultLoc) {
        if (defaultLoc != null) {
            PushNotificationStateStore.selectedCourseEntry = defaultLoc;

            // When this returns an empty collection, the map is not opened and a one-button dialog
            // explains that the location is unavailable.
            if (CoursesMapScreen.sortBuildings((TreeSet) null).size() == 0) {
                DialogFactory.createTwoButtonDialog(
                        TabletActionNotificationScreen.this,
                        getString(R.string.geo_location_not_available),
                        getString(R.string.close),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                ).show();
                return;
            }
            Intent intent = new Intent(TabletActionNotificationScreen.this, CoursesMapScreen.class);
            intent.putExtra("track", Analytics.SCREEN_MAP_EMERGENCY);
            // CLEAR_TOP with SINGLE_TOP reuses an existing map screen on the stack instead of
            // stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.dub.app.banner_title", defaultLoc.getSectionTitle());
            super.startActivity(intent);
        } else {
            Toast.makeText(TabletActionNotificationScreen.this, getString(R.string.geo_location_not_available), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemSelected(NotificationList.Notification notification, Integer countPosition) {
        if (notification == null) {
            return;
        }

        // Records the list position so that other code can read the current index from the shared
        // store.
        PushNotificationStateStore.pendingCount = countPosition;
        if (!CommonUtils.isBlank(notification.getUniqueKey())) {
            PushNotificationStateStore.isCrashReportingEnabled = true;
        }

        NotificationDetailFragment fragment = (NotificationDetailFragment)
                getSupportFragmentManager().findFragmentById(R.id.notifications_detail);

        // With no detail fragment, nothing is shown, but the view event is still logged below.
        if (fragment != null) {
            // The management pane is removed first so the loaded notification is visible in the
            // detail container.
            if (isManagementAdded()) removeManagementFragments();
            fragment.loadNotification();
            selectionController.setup();
        }

        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(Analytics.NOTIFICATION_VIEWED, ActionQueue.buildPayload(notification, false));
    }

    @Override
    public void showMessage(String uniqueKey) {
        NotificationList.Notification notification = null;
        // Scans a snapshot, so the stored index matches the array position in that copy.
        NotificationList.Notification[] notifications = ActionQueue.snapshot().toArray(new NotificationList.Notification[0]);

        for (int i = 0, j = notifications.length; i < j; i++) {
            NotificationList.Notification n = notifications[i];
            String key = n.getUniqueKey();
            // Keys compare case-insensitively; notifications with blank keys never match.
            if (!CommonUtils.isBlank(key) && key.equalsIgnoreCase(uniqueKey)) {
                notification = n;

                PushNotificationStateStore.pendingCount = i;
                break;
            }
        }

        if (notification != null) {
            String key = notification.getUniqueKey();
            if (!CommonUtils.isBlank(key)) {
                // A match is marked as read in the shared store before the detail is loaded.
                PushNotificationStateStore.applyNotificationAction(this, Analytics.NOTIFICATIONS,
                        PushNotificationStateStore.NotificationAction.READ, key);
                PushNotificationStateStore.isCrashReportingEnabled = true;
            }

            NotificationDetailFragment fragment = (NotificationDetailFragment)
                    getSupportFragmentManager().findFragmentById(R.id.notifications_detail);

            if (fragment != null) {
                fragment.loadNotification();
                selectionController.setup();
            }

            Analytics analytics = Analytics.getInstance();
            // Logged with true here and false in onItemSelected, which separates lookups by key
            // from taps.
            analytics.logEvent(Analytics.NOTIFICATION_VIEWED, ActionQueue.buildPayload(notification, true));
        }

        // Cleared even when no notification matched, so the same key is not looked up again.
        pendingNotificationId = null;
    }

    @Override
    public void hideProgress() {
        // Switches the header text and hides the arrow buttons before the management pane covers
        // the detail.
        headerController.showText(getString(R.string.feed_view_filters_screen));
        selectionController.hideButtons();

        managementFragment = new NotificationsManagementFragment();

        Bundle args = new Bundle();
        // Passed to the management fragment as its presenter type.
        args.putInt("presenter.type", 2);

        managementFragment.setArguments(args);

        // Added rather than replaced, so repeated calls stack fragments until
        // removeManagementFragments clears them all.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.notifications_detail_container_id, managementFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void setRefreshing(boolean b) {

    }

    @Override
    public void onClick(View view) {
        // Only the left header button is handled; it closes the screen.
        switch (view.getId()) {
            case R.id.header_button_left_id:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView; requesting it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_action_notifications);

        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setTextColor(Style.getTextButtonNormalColor(this));
        headerController = new NotificationTextBinder(headerTitle, new ActionLabelLookup(this));

        ImageView prev = (ImageView) findViewById(R.id.action_previous_notification);
        ImageView next = (ImageView) findViewById(R.id.action_next_notification);
        NotificationDetailFragment content = (NotificationDetailFragment) getSupportFragmentManager().findFragmentById(R.id.notifications_detail);

        // Built after the layout is set, because it needs the arrow views and the detail fragment
        // from that layout.
        selectionController = new SelectionDetailsController(prev, next, content, this, headerController);

        currentTabTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        // Falls back to the notifications label when the launching intent carries no banner title.
        currentTabTitle = currentTabTitle == null ? this.getString(R.string.notifications) : currentTabTitle;

        // Read from the push that opened the screen; onStart checks this key against the
        // pushed-notification map.
        pendingNotificationId = PushNotifications.getPushUniqueKey();
        pendingTrackName = PushNotifications.getPushActionId();

        String pushSourceId = PushNotifications.getPushCourseId();
        // Exact equality: only an intent with exactly NEW_TASK and CLEAR_TASK (opened from a
        // notification) loads the stored config, as NotificationsScreen does; any extra flag skips it.
        if (getIntent().getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
            loadConfig();
        }

        // The courses dictionary is uploaded only when the push names a course and the shared
        // store has no courses record yet.
        if (!CommonUtils.isBlank(pushSourceId) && PushNotificationStateStore.coursesModuleRecord == null) {
            CommonUtil.uploadCoursesDictionary();
        }

        // the update prompt belongs to the live side bar (BaseSideBarActivity.checkForUpdate)
        if (TabletHelper.getSideBar() != null) TabletHelper.getSideBar().checkForUpdate();

        hideSearchIcon();
        setupViewPager();
        hideNavigationArrows();

        // Registered before setupTabs so that events posted while the tabs are set up are
        // received; onDestroy unregisters.
        EventBusHelper.register(this);
        setupTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBusHelper.unregister(this);
    }

    @Subscribe
    public void onLastNotificationDeleted(LastNotificationDeletedEvent event) {
        NotificationDetailFragment content = (NotificationDetailFragment)
                getSupportFragmentManager().findFragmentById(R.id.notifications_detail);

        if (content != null) {
            // Resets the controller before hiding the detail panels, since no notification is left
            // to show.
            selectionController.setup();
            content.hideDetailPanels();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!CommonUtils.isBlank(pendingNotificationId)) {

            // A pending key still in the pushed map is removed there and counted once through
            // incrementPushDirectCount; a second onStart finds it gone and does not count it
            // again.
            if (PushNotificationStateStore.getPushedMapNotifications(this).containsKey(pendingNotificationId)) {
                PushNotificationStateStore.getPushedMapNotifications(this).remove(pendingNotificationId);
                NotificationCounter.incrementPushDirectCount(this);
            }

            // Reads the action id from PushNotifications again rather than using pendingTrackName;
            // an "email" action drops the pending key.
            if ("email".equals(PushNotifications.getPushActionId())) {
                pendingNotificationId = null;
            }
        }
    }

    @Override
    public void registerTabReceiver() {
        super.registerTabReceiver();
        // Clears any management pane, then resets the prev/next controller for the new tab.
        removeManagementFragments();
        selectionController.setup();
    }

    @Subscribe
    public void onBottomBarVisibilityChange(ActiveFlag flag) {
        // When the flag is active, the normal header is hidden and the selection-mode header is
        // shown; otherwise the reverse.
        int toolbarVisibility = flag.active ? View.GONE : View.VISIBLE;
        int selectionVisibility = !flag.active ? View.GONE : View.VISIBLE;

        findViewById(R.id.notifications_header_id).setVisibility(toolbarVisibility);
        findViewById(R.id.notifications_header_id_selection_mode).setVisibility(selectionVisibility);
    }

    @Override
    public TabView getActionHost() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // While active is set, back does nothing here. Otherwise the stored side-bar screen stack
        // is cleared and the screen finishes without calling super.
        if (!active) {
            SideBarActivity.openScreenStack.clear();
            finish();
        }
    }
}
