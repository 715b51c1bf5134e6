/*
 * Runs the home screen of the campus app. It lays out the module icons as a paged grid
 * (HomePagerAdapter with HomeFragment pages) or as a list, and routes header, footer, popup, menu
 * and icon clicks to module screens, notifications, the dashboard, settings or logout. Modules
 * come from PendingItemQueue and are filtered and ordered in loadModules, first through
 * MenuLoadTask after onCreate and again each time an adapter is notified. A private module opened
 * without a stored password is parked in the static pendingIntent while a login is shown, and
 * onActivityResult or onResume later replays it. Badge counts come back through EventBus events
 * and BadgeRefreshTask into updateBadges and the adapters, and much state lives in static fields
 * of ModuleConfig and PushNotificationStateStore, so a flag set in one method steers later calls
 * in others.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.courses.Institution;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Response;
import com.c.a.courses.Terms;
import com.campus.app.modules.CoursesModule;
import com.campus.app.modules.DashboardModule;
import com.campus.app.modules.EnrollmentModule;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.AppConstants;
import com.renrilor.south.florida.mobile.campuslife.LocationUpdater;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.AppLauncher;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.common.BookstoreAlertManager;
import com.renrilor.south.florida.mobile.campuslife.common.TellFriend;
import com.renrilor.south.florida.mobile.campuslife.common.decor.ReleaseNoteLauncher;
import com.renrilor.south.florida.mobile.campuslife.common.events.ItemList;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleListProvider;
import com.renrilor.south.florida.mobile.campuslife.common.util.PendingItemQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.HomeIconAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.HomeFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Dismissible;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Refreshable;
import com.renrilor.south.florida.mobile.campuslife.tasks.AlertsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.AnnouncementsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.AssignmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BadgesTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionKeysTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.GradesTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.HomeModuleLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.LoginTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TermsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.VersionCheckTask;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.BadgeView;
import com.renrilor.south.florida.mobile.campuslife.widgets.DefaultPageIndicator;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnDismissListener to finish when a dialog closes, OnClickListener as the single click
 * dispatcher for header, footer, popup and icon views, and Dismissible, whose dismiss() here
 * starts a badge refresh rather than closing anything.
 */
public class HomeScreen extends FragmentActivity
        implements DialogInterface.OnDismissListener, View.OnClickListener, Dismissible {
    /**
     * Item ids for the options menu; onMenuItemSelected switches on them and onPrepareOptionsMenu
     * adds MENU_LOGOUT at most once.
     */
    private static final int MENU_SETTINGS = 100;
    private static final int MENU_LOGOUT = 200;
    /**
     * AUTO_LOGIN and SHOW_NOTIFICATIONS share the value 1, so results from both the settings
     * screen and the notifications screen land in case 1 of onActivityResult.
     */
    private static final int AUTO_LOGIN = 1;
    private static final int SHOW_NOTIFICATIONS = 1;
    /**
     * Static, so it outlives this instance: holds the Intent the user tried to open before logging
     * in. Requests 2 and 5 in onActivityResult replay or clear it, onResume replays it once logged
     * in, and onCreate resets it to null.
     */
    public static Intent pendingIntent = null;

    /**
     * Set in onCreate; true only when both showBackgroundImage and showBGImageAndroid are present
     * and not "false".
     */
    public static boolean showBackground = false;
    /**
     * Static, so the grid-or-list choice survives recreation of the activity; onCreate keeps the
     * old value when the configured layout names neither "List" nor "Grid".
     */
    private static int designLayoutId = R.id.home_pager_id;
    /**
     * One-shot flag: onActivityResult sets it after a courses module was opened following login,
     * and the next loadDashboardWidgets call clears it and returns without loading.
     */
    private static boolean skipNextReload = false;
    private Button loginButton;
    private PopupMenu popupMenu;
    private Dialog logoutDialog;
    /**
     * onClick stores each tapped view here and onWindowFocusChanged brings it to front and
     * refocuses it when the window regains focus.
     */
    private View lastClickedView;  // used for accessibility
    private ViewPager viewPager;
    public ViewGroup listContainer;
    public HomePagerAdapter pagerAdapter;
    private DefaultPageIndicator pageIndicator;
    /**
     * Used by launchModule for items whose iconUrl starts with "App Module"; the callback passed
     * in does nothing.
     */
    AppLauncher navigator = new AppLauncher(this, intent -> {});
    /**
     * Set to the home analytics name in onCreate and tracked on each plain onResume.
     */
    private String screenName = "";
    /**
     * Handles the Yes/No logout dialog built in logout(); the equality check makes it act only for
     * the dialog currently held in logoutDialog.
     */
    private DialogInterface.OnClickListener logoutListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    if (dialog.equals(logoutDialog)) {
                        logoutDialog.dismiss();
                        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                            // if the campus has SSO logout setup, override login
                            if (ModuleConfig.autoLogoutSettings.getResource() != null &&
                                    !CommonUtils.isBlank(ModuleConfig.autoLogoutSettings.getResource().getString(
                                            "ssoUrl"))) {
                                // Forces the remote logout path below; the same flag is set by the
                                // SSO branches of openModule, openExternalUrl, openDashboard,
                                // openNotifications and onResume.
                                PushNotificationStateStore.isUpdateAvailable = true;
                            }
                            // When the flag is set, logout goes through Custom Tabs or LogoutTask
                            // and the flag is cleared; otherwise only local state resets, with
                            // refreshViews clearing auth data and refreshHome reloading widgets
                            // and badges.
                            if (PushNotificationStateStore.isUpdateAvailable) {
                                if (Util.shouldUseCustomTabs(HomeScreen.this)) {
                                    WebLoginCustomTabsActivity.launch(HomeScreen.this, false);
                                } else {
                                    new LogoutTask(HomeScreen.this).executeOnExecutor(ProgressTask
                                            .THREAD_POOL_EXECUTOR, (Void)null);
                                }
                                PushNotificationStateStore.isUpdateAvailable = false;
                            } else {
                                refreshViews();
                                refreshHome();
                                if (loginButton != null) {
                                    loginButton.setText(getString(R.string.login));
                                }
                            }
                            // Posted on both paths after a positive answer, right after the logout
                            // request was only started, so subscribers hear of it while the
                            // request may still be running.
                            EventBus.getDefault().post(new LoggedOutEvent());
                        }
                        // Cleared for either button so a later onPause finds nothing to dismiss.
                        logoutDialog = null;
                    }
                }
            };
    /**
     * Attached in initLoginWidget to the change-campus button; logout(false) takes the
     * forget-config branch when change campus is enabled.
     */
    private View.OnClickListener customButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        logout(false);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
    };

    /**
     * Two switches run in turn, first on the request code, then on the result code, so one return
     * can match both; for example request 1 with result 3 skips refreshHome and then restarts
     * SplashScreen.
     */
    @Override
    protected void onActivityResult(int tag, int resultCode, Intent data) {
        super.onActivityResult(tag, resultCode, data);

        switch (tag) {
            // Request 1 comes from settings (AUTO_LOGIN) or from notifications
            // (SHOW_NOTIFICATIONS); result 3 skips the refresh because the second switch replaces
            // this screen.
            case 1:
                if (resultCode != 3) {
                    refreshHome();
                }
                break;
            // Request 2 is the login shown by logout() and request 5 is WebLoginScreen; in both a
            // non-blank stored password is the success test.
            case 2:
            case 5:
                // login
                if (!CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
                    // After a successful login the parked intent is launched, every badge reloads,
                    // and isSoundEnabled is set again, re-enabling the startup prompts that
                    // openModule switched off before showing the login.
                    if (pendingIntent != null) {
                        loadAllBadges();
                        PushNotificationStateStore.isSoundEnabled = true;
                        try {
                            startActivity(pendingIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(HomeScreen.this,
                                    getString(R.string.no_app_found_msg),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    // Read before pendingIntent is nulled below; the extra holds the colorIndex
                    // that openModule stored, compared here with the courses icon drawable id to
                    // skip one dashboard reload.
                    int moduleId = 0;
                    if (pendingIntent != null) {
                        moduleId = pendingIntent.getIntExtra("com.dub.app.icon_id", 0);
                    }
                    if (moduleId == R.drawable.icon_courses) {
                        skipNextReload = true;  // prevent courses reload
                    }
                    // Make sure Enrollment API is defined
                    if (ModuleConfig.hasModule(EnrollmentModule.moduleName, EnrollmentModule.rootVcName)) {
                        // With the enrollment module present, terms are fetched from the course
                        // settings URL.
                        final String url = ModuleConfig.courseSettings.getResource().getString("url");

                        // The Handler binds to the main looper of this callback, so AdFetchTask
                        // starts on the UI thread 10000 ms (ten seconds) later, picks the current
                        // term and then starts SessionTask.
                        Handler h1 = new Handler();
                        h1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new AdFetchTask(HomeScreen.this, url, false).execute();
                            }
                        }, 10000);
                    }
                }
                // Cleared for requests 2 and 5 whether or not login succeeded, so a cancelled
                // login is not replayed by onResume.
                pendingIntent = null;
                break;
            case 6:
                refreshViews();
                refreshHome();
                break;
            default:
                break;
        }

        switch (resultCode) {
            // Result 401 keeps the returned data as the new pendingIntent and shows the login
            // unless the logged-out dialog is already up.
            case 401:
                updateNotificationIcon();
                pendingIntent = data;
                if (!LoggedOutDialogActivity.shown) {
                    CommonUtil.showLogin(this);
                }
                break;
            case 6:
                updateNotificationIcon();
                break;
            // Result 8 only rebuilds the pager pages; a list layout is left untouched.
            case 8:
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
                break;
            // Result 3 restarts from SplashScreen and closes this screen; result 4 only closes it.
            case 3:
                startActivity(new Intent(HomeScreen.this, SplashScreen.class));
                finish();
                break;
            case 4:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * True only when the courses module exists, calendar settings carry an announcementsvisible
     * flag that is not "false", the module list contains the courses module and CommonUtil reports
     * a login; a missing flag counts as off.
     */
    private boolean isAnnouncementsWidgetVisible() {
        boolean showAnnouncements = false;
        boolean hasCourses = ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName);
        if (hasCourses) {
            String flag = (ModuleConfig.calendarSettings.getResource() == null) ? null :
                    ModuleConfig.calendarSettings.getResource().getString("announcementsvisible");
            boolean announcements = flag != null && !flag.equalsIgnoreCase("false");

            if (ModuleConfig.moduleSettings != null) {
                PlistDict p2 = ModuleConfig.moduleSettings.getResource();
                if (p2 != null && ModuleConfig.findModule(p2.getDictArray("moduleList"), CoursesModule.moduleName,
                        CoursesModule.rootVcName) != null && announcements && CommonUtil.isLoggedIn()) {
                    showAnnouncements = true;
                }
            }
        }

        return showAnnouncements;
    }

    /**
     * Notification support rests on CommonUtil.hasActiveDataSource alone; onCreate, refreshHome
     * and updateBadges branch on it.
     */
    private boolean canShowNotifications() {
        return CommonUtil.hasActiveDataSource();
    }

    /**
     * Asks the user to update the app, either now via the store or later.
     */
    private void showUpgradeDialog() {
        // Skips the dialog when the activity is going away, since the version check finishes
        // asynchronously.
        if (getApplicationContext() == null || HomeScreen.this.isFinishing()) {
            return;
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int selection) {
                switch (selection) {
                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE: the negative
                // button stores a reminder, the positive one opens the store page for
                // Main.appPackage.
                case -2:
                    // set reminder
                    postponeUpgradeReminder();
                    break;
                case -1:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                                             Uri.parse("market://details?id=" + Main.appPackage)));
                    break;
                // Any other button returns without dismissing the dialog.
                default:
                    return;
                }
                dialog.dismiss();
            }
        };

        Dialog dialog = DialogFactory.createTwoButtonDialog(this, getString(R.string.upgrade_app_now),
                getString(R.string.ok),
                getString(R.string.reminder_upgrade_app_later),
                onClickListener);
        dialog.show();
        DialogFactory.clearMinHeight(dialog);
    }

    /**
     * Stores now plus 604,800,000 ms (7 × 24 × 60 × 60 × 1000); that product still fits in an int
     * before being added to the long time.
     */
    private void postponeUpgradeReminder() {
        // 1 week from now
        long nextAppear = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7);
        SharedPreferences p = getSharedPreferences("update_pref", MODE_PRIVATE);
        p.edit().putLong("nextAppear", nextAppear).apply();
    }

    /**
     * With no stored value the default is the current time, so a first run is due; after
     * postponeUpgradeReminder it stays false for a week.
     */
    private boolean isUpgradeReminderDue() {
        SharedPreferences p = getSharedPreferences("update_pref", MODE_PRIVATE);
        long nextAppear = p.getLong("nextAppear", System.currentTimeMillis());
        return   System.currentTimeMillis() >= nextAppear;
    }

    /**
     * Runs the upgrade check when the upgrade reminder is due.
     */
    public void checkForUpdate() {
        // Called from handlePendingStartup as the last startup prompt; UpgradeCheckTask opens
        // showUpgradeDialog when the check reports an update.
        if (isUpgradeReminderDue()) {
            new UpgradeCheckTask().execute();
        }
    }

    /**
     * Needs notification settings, the dashboard module and a visible "Dashboard" DirectoryItem;
     * when no such item is stored the dashboard counts as shown.
     */
    private boolean isDashboardEnabled() {
        PlistDict p = ModuleConfig.notificationSettings.getResource();
        if (p == null) {
            return false;
        }

        boolean hasDashboard = ModuleConfig.hasModule(DashboardModule.moduleName,
                DashboardModule.rootVcName);

        DirectoryItem item = PushNotificationStateStore.courseContextsByKey.get("Dashboard");
        boolean showDashboard = (item != null) ? item.isVisible() : true;
        return (hasDashboard && showDashboard);
    }

    /**
     * Returns whether or not to show the notifications widget based on flag in plist and login status.
     */
    private boolean isNotificationsWidgetVisible() {
        // A missing or "false" notificationsWidgetVisible flag hides the widget; otherwise it also
        // needs an active data source.
        boolean notificationsEnabled = isDashboardEnabled() && ModuleConfig.notificationSettings.getResource() != null;
        boolean showNotifications = false;
        if (notificationsEnabled) {
            String flag = ModuleConfig.notificationSettings.getResource() == null ? null :
                    ModuleConfig.notificationSettings.getResource().getString("notificationsWidgetVisible");
            boolean notificationsOn = flag != null && !flag.equalsIgnoreCase("false");
            showNotifications = (canShowNotifications() && notificationsOn);
        }

        return showNotifications;
    }

    /**
     * Returns whether or not to show the courses widget based on flag in plist.
     */
    private boolean isCoursesWidgetVisible() {
        // A missing or "false" coursesWidgetVisible flag hides the widget; otherwise it also needs
        // the courses module.
        boolean coursesEnabled = isDashboardEnabled() && ModuleConfig.notificationSettings.getResource() != null;
        boolean showCourses = false;
        if (coursesEnabled) {
            String flag = ModuleConfig.notificationSettings.getResource() == null ? null :
                    ModuleConfig.notificationSettings.getResource().getString("coursesWidgetVisible");
            boolean coursesOn = flag != null && !flag.equalsIgnoreCase("false");
            showCourses = (ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName) && coursesOn);
        }

        return showCourses;
    }

    /**
     * Loads the courses and then the content of the dashboard widgets.
     */
    private void loadDashboardWidgets() {
        // The skip flag is consumed before any other check, so a skipped call clears it even when
        // nothing would have loaded.
        if (skipNextReload) {
            skipNextReload = false;
            return;
        }

        // Each guard returns silently: no calendar settings, no stored password or a blank
        // calendar URL means no request at all.
        if (ModuleConfig.calendarSettings.getResource() == null) {
            return;
        }

        // check if password is blank
        if (CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
            return;
        }

        final String url = ModuleConfig.calendarSettings.getResource().getString("url");
        if (CommonUtils.isBlank(url)) {
            return;
        }

        final boolean hasCourses = ModuleConfig.hasModule(CoursesModule.moduleName,
                CoursesModule.rootVcName);

        // DashboardScreen.dashboardItems is static and only built when empty, so a list built once
        // is reused on later calls.
        if (hasCourses && DashboardScreen.dashboardItems.isEmpty()) {
            DashboardScreen.buildDashboardItems(this);
        }

        // Widget tasks start only after the course list returns and only when MenuCache has
        // entries; a closed activity stops them in the callback.
        CourseListTask task = new CourseListTask(this, url, true, false) {
            protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> courses) {
                // Fallback case, if activity or app is destroyed
                if (getApplicationContext() == null || isFinishing()) {
                    return;
                }
                if (hasCourses && !MenuCache.isCacheEmpty()) {
                    // Dashboard items are matched to tasks by their localized title, so an item
                    // named none of assignments, grades, discussions or announcements starts
                    // nothing; discussions use DiscussionKeysTask in edit mode.
                    for (LaunchConfig item : DashboardScreen.dashboardItems) {
                        if (item.name.equalsIgnoreCase(getString(R.string.assignments))) {
                            new AssignmentsTask(HomeScreen.this, url, true, true,
                                    "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                        } else if (item.name.equalsIgnoreCase(getString(R.string.grades))) {
                            new GradesTask(HomeScreen.this, url, true, true,
                                    "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                        } else if (item.name.equalsIgnoreCase(getString(R.string.discussions))) {
                            if (PushNotificationStateStore.isEditMode) {
                                new DiscussionKeysTask(HomeScreen.this, url, true, true,
                                        "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                            } else {
                                new DiscussionsTask(HomeScreen.this, url, true, true,
                                        "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                            }
                        } else if (item.name.equalsIgnoreCase(getString(R.string.announcements))) {
                            new AnnouncementsTask(HomeScreen.this, url, true, true,
                                    "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                onCoursesLoaded((Map) result);
            }
        };
        task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * Handles any pending startup actions after the home screen is loaded.
     */
    private void handlePendingStartup() {
        // Shows at most one prompt per call, in priority order: bookstore alert, review prompt,
        // tell-a-friend, then the update check, and every branch needs
        // PushNotificationStateStore.isSoundEnabled.
        try {
            if (PushNotificationStateStore.isSoundEnabled && BookstoreAlertManager.shouldShowBookAlert(this)) {
                // The first two branches clear the flag, so no further prompt appears until
                // something sets it again, as onActivityResult does after a login with a pending
                // intent; tell-a-friend and the update check leave it set.
                PushNotificationStateStore.isSoundEnabled = false;
                BookstoreAlertManager.showBuyBooksAlert(this);
            } else if (PushNotificationStateStore.isSoundEnabled && AppRater.shouldShowReviewPrompt(this)) {
                PushNotificationStateStore.isSoundEnabled = false;
                AppRater.showReviewDialog(this);
            } else if (PushNotificationStateStore.isSoundEnabled && TellFriend.isTellFriendEnabled(this)
                    && TellFriend.shouldShowTellFriend()) {
                TellFriend.showTellFriendDialog(this);
            } else if (PushNotificationStateStore.isSoundEnabled) {
                checkForUpdate();
            }
        } catch (Exception e) {
            // A failing prompt is printed and ignored so onCreate still completes.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Loads the courses and then the content of the visible widgets.
     */
    private void loadWidgetContent() {
        // Same guards as loadDashboardWidgets but without the skip flag; refreshHome and
        // refreshWidgets use it when the dashboard is off and the user is logged in.
        if (ModuleConfig.calendarSettings.getResource() == null) {
            return;
        }

        // check if password is blank
        if (CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
            return;
        }

        final String url = ModuleConfig.calendarSettings.getResource().getString("url");
        if (CommonUtils.isBlank(url)) {
            return;
        }

        final boolean hasCourses = ModuleConfig.hasModule(CoursesModule.moduleName,
                CoursesModule.rootVcName);

        CourseListTask task = new CourseListTask(this, url, true, false) {
            protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> courses) {
                // Each widget loads only when NotificationCounter reports it visible, so up to
                // four tasks can run side by side on the shared pool.
                if (!isFinishing()) {
                    if (hasCourses && !MenuCache.isCacheEmpty()) {
                        if (NotificationCounter.isAssignmentsVisible()) {
                            new AssignmentsTask(HomeScreen.this, url, true, true,
                                    "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                        }
                        if (NotificationCounter.isGradesVisible()) {
                            new GradesTask(HomeScreen.this, url, true, true,
                                    "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                        }
                        if (NotificationCounter.isDiscussionsVisible()) {
                            if (PushNotificationStateStore.isEditMode) {
                                new DiscussionKeysTask(HomeScreen.this, url, true, true,
                                        "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                            } else {
                                new DiscussionsTask(HomeScreen.this, url, true, true,
                                        "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                            }
                        }
                        if (NotificationCounter.isAnnouncementsVisible()) {
                            new AnnouncementsTask(HomeScreen.this, url, true, true,
                                    "descending", HomeScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                onCoursesLoaded((Map) result);
            }
        };
        task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * Returns whether the user is logged in
     */
    private boolean isLoggedIn() {
        // Logged in here means calendar settings exist and a password is stored;
        // CommonUtil.isLoggedIn, used elsewhere in this class, is a separate check.
        return ModuleConfig.calendarSettings.getResource() != null
                && !CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"));
    }

    /**
     * Retrieves notification information from the badges resource.
     */
    private void loadNotificationBadges() {
        // Requested once the module menu loads (from MenuLoadTask), without the password check
        // that loadAllBadges makes.
        if (ModuleConfig.autoLogoutSettings.getResource() == null) {
            return;
        }

        String urlString = ModuleConfig.autoLogoutSettings.getResource().getString("url");
        if (CommonUtils.isBlank(urlString)) {
            return;
        }

        // The badges endpoint comes from the login URL by replacing every "login" with "badges",
        // e.g. a path ending in /login ends in /badges.
        String base = urlString.replace("login", "badges");
        BadgesTask task = new BadgesTask(this, base, false, true, this);
        task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * Refreshes the badge count of every stored badge key.
     */
    private void loadAllBadges() {
        if (ModuleConfig.autoLogoutSettings.getResource() == null) {
            return;
        }

        // check if password is blank
        if (CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
            return;
        }

        String urlString = ModuleConfig.autoLogoutSettings.getResource().getString("url");
        if (CommonUtils.isBlank(urlString)) {
            return;
        }

        String base = urlString.replace("login", "badges");

        // One BadgeCountTask per cached key whose value is non-blank; an empty cache starts
        // nothing.
        for (String keyName : PushNotificationStateStore.stringCacheByKey.keySet()) {
            String key = PushNotificationStateStore.stringCacheByKey.get(keyName);
            if (!CommonUtils.isBlank(key)) {
                BadgesTask.BadgeCountTask task = new BadgesTask.BadgeCountTask(this, base, true, true, key, this);
                task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
            }
        }
    }

    /**
     * Displays the chooser to compose a new email
     *
     * @param userName the recipient address
     * @param displayName the subject
     */
    private void sendEmail(String userName, String displayName) {
        // ACTION_SENDTO with a mailto: URI limits handlers to mail apps, and createChooser shows
        // the picker; openModule passes the sponsor item's menuLabel and header.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                   Uri.parse("mailto:" + userName));
        intent.putExtra(Intent.EXTRA_SUBJECT, displayName);
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    }

    /**
     * shows the settings overflow menu.
     *
     * @param anchorView, anchor view.
     */
    private void showOverflowMenu(View anchorView) {
        // A new PopupMenu is built on each tap; Logout appears only when logged in, and onClick's
        // popup_list_item_id branch matches a tapped item's tag against these same strings.
        popupMenu = PopupMenu.create(this);
        String[] itemList;
        if (CommonUtil.isLoggedIn()) {
            itemList = new String[]{getString(R.string.settings),
                    getString(R.string.logout)};
        } else {
            itemList = new String[]{getString(R.string.settings)};
        }
        popupMenu.setItems(itemList);
        popupMenu.showWithOffset(anchorView);
    }

    private void enableLinkMovement(TextView textView) {
        // Installs LinkMovementMethod only when another method is set and the TextView allows link
        // clicks, so taps reach the URLSpan set up in showSponsor.
        MovementMethod m = textView.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * If images are enabled and the logo url is a web address, downloads the logo.
     * If images are not enabled, loads the built-in logo.
     *
     * @param title, logo title
     * @param width, image width
     * @param height, image height
     * @param target, the view to set the image on
     */
    private void loadLogo(String title, int width, int height, View target) {
        String urlString = null;

        // The image URL is read first but only used when the login settings also contain a
        // use_images key.
        if (ModuleConfig.loginSettings != null && ModuleConfig.loginSettings.getResource() != null) {
            urlString = ModuleConfig.loginSettings.getResource().getString("image_url");
        }

        // Without login settings or a "use_images" key the built-in header logo is used and no
        // download happens.
        if (ModuleConfig.loginSettings == null || ModuleConfig.loginSettings.getResource() == null
                || !Arrays.asList(ModuleConfig.loginSettings.getResource().getKeys()).contains("use_images")) {
            if (target instanceof ImageView) {
                Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.logo_header);
                ((ImageView)target).setImageBitmap(source);
            } else if (target instanceof View) {
                BitmapDrawable background = new BitmapDrawable(getResources(),
                        BitmapFactory.decodeResource(getResources(), R.drawable.logo_header));
                target.setBackgroundDrawable(background);
            }
            return;
        }

        // Only URLs starting with "http" are fetched; a blank or other URL leaves the view as it
        // was.
        if (!CommonUtils.isBlank(urlString) && urlString.startsWith("http")) {
            // Adds the title and a fixed 270×70 size as query parameters, joining with '&' when
            // the URL already has a query and '?' otherwise, e.g. title Home on a bare URL gives
            // ?t=Home&w=270&h=70.
            String suffix = (urlString.contains("?") ? '&' : '?') + "t=" + Uri.encode(title) + "&w=270&h=70";
            String downloadUrl = urlString + suffix;

            if (target instanceof ImageView) {
                ((ImageView) target).setMaxHeight(height);
            }

            // The width and height from the caller drive the scaling in LogoLoadTask, separately
            // from the w and h parameters in the URL.
            LogoLoadTask task = new LogoLoadTask(this, downloadUrl, target, width, height);
            task.execute();
        }
    }

    /**
     * Only "true", in any case, marks a module private; null or any other value means not private.
     */
    private boolean isPrivateModule(PlistDict p) {
        String value = p.getString("private");
        return (value != null && value.equalsIgnoreCase("true"));
    }

    /**
     * Looks up the module item associated with the tag parameter, from the stored
     * module items.
     *
     * @param tag, the module tag
     * @return the module item
     */
    private static LaunchConfig findModuleByTag(String tag) {
        // Linear search in queue order: blank iconUrls are skipped, the first iconUrl equal to the
        // tag ignoring case wins, and null means no match.
        for (LaunchConfig module : PendingItemQueue.getItems()) {
            if (CommonUtils.isBlank(module.iconUrl)) {
                continue;
            }
            if (module.iconUrl.equalsIgnoreCase(tag)) {
                return module;
            }
        }

        return null;
    }

    /**
     * handles a click action on the home module icon list.
     *
     * @param m, module
     */
    private void openModule(LaunchConfig m) {
        // Each branch returns after acting, and any exception is printed and swallowed, so a
        // failing module leaves the home screen as it was.
        try {
            if (!isFinishing() && m != null) {
                // Modules with a target activity open by intent; modules without one are
                // dispatched by iconUrl in the else branch.
                if (m.target != null) {
                    clearPendingModule();

                    // showBack items are external links handled by openExternalUrl, which makes
                    // its own private-module login check.
                    if (m.showBack) {
                        openExternalUrl(m);
                        return;        // url
                    }

                    // Web Single Sign On
                    if (!CommonUtils.isBlank(m.note) && m.note.equalsIgnoreCase("sso")) {
                        // A note of "sso" opens the web login directly, through Custom Tabs when
                        // Util allows, else WebLoginScreen with the module's colorIndex, name and
                        // group as extras.
                        PushNotificationStateStore.isUpdateAvailable = true;
                        if (Util.shouldUseCustomTabs(this)) {
                            WebLoginCustomTabsActivity.launch(this, true);
                            return;
                        }
                        Intent i = new Intent(this, WebLoginScreen.class);
                        i.putExtra("com.dub.app.icon_id", m.colorIndex);
                        i.putExtra("com.dub.app.banner_title", m.name);
                        i.putExtra("com.dub.app.web_url", m.group);
                        startActivity(i);
                        if (!CommonUtils.isBlank(m.iconUrl)) {
                            Analytics.getInstance().trackEvent(m.iconUrl);
                        }
                        return;
                    }

                    // Extras passed on: colorIndex as icon id, name as banner title, group as web
                    // URL when set, subtitle as image URL for fullScreen items, hidden as
                    // senddubtime, and enabled as the private flag.
                    Intent intent = new Intent(this, m.target);
                    if (m.target == WebCustomTabsActivity.class) {
                        intent.putExtra("customtabs", true);
                    }
                    intent.putExtra("com.dub.app.icon_id", m.colorIndex);
                    intent.putExtra("com.dub.app.banner_title", m.name);
                    if (m.group != null) {
                        intent.putExtra("com.dub.app.web_url", m.group);
                    }
                    boolean mobileReady = false;
                    // mobile_ready is true only for fullScreen items.
                    if (m.fullScreen) {
                        intent.putExtra("com.dub.app.image_url", m.subtitle);
                        mobileReady = true;
                    }
                    intent.putExtra("senddubtime", m.hidden);
                    if (needsRefresh(m)) {
                        intent.putExtra("key_need_refresh", true);
                    }
                    intent.putExtra("com.dub.app.mobile_ready", mobileReady);
                    intent.putExtra("com.dub.app.vanilla.module_private", m.enabled);
                    // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward
                    // instead of stacking another one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // m.enabled indicates private module
                    if (m.enabled && CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
                        // With login settings the intent is parked in pendingIntent for after
                        // login; without them the user only sees that the module is private.
                        if (ModuleConfig.autoLogoutSettings.getResource() != null) {
                            pendingIntent = intent;        // mark it as pending
                            // prevent double login issue
                            PushNotificationStateStore.isSoundEnabled = false;
                            if (CommonUtils.isBlank(ModuleConfig.autoLogoutSettings.getResource().getString(
                                    "ssoUrl"))) {
                                CommonUtil.showLogin(this);
                            } else {
                                // Override default login when using SSO
                                PushNotificationStateStore.isUpdateAvailable = true;
                                if (Util.shouldUseCustomTabs(this)) {
                                    WebLoginCustomTabsActivity.launch(this, true);
                                } else {
                                    Intent i = new Intent(this, WebLoginScreen.class);
                                    // Request code 5 routes the login result to the case 2/5
                                    // branch of onActivityResult, which replays the parked intent.
                                    startActivityForResult(i, 5);
                                }
                            }
                        } else {
                            Toast.makeText(HomeScreen.this, m.name + " " + getString(R.string.private_stmt),
                                           Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Normal click action
                        startActivity(intent);
                        if (CommonUtils.isBlank(m.iconUrl)) {
                            return;
                        } else {
                            Analytics.getInstance().trackEvent(m.iconUrl);
                            return;
                        }
                    }
                } else {
                    // For items without a target, iconUrl starting with "App Module" goes to
                    // AppLauncher, the sponsor key opens an email with menuLabel as recipient and
                    // header as subject, and anything else only toasts its name.
                    if (m.iconUrl.startsWith("App Module")) {
                        launchModule(m);
                        Analytics.getInstance().trackEvent(m.iconUrl);
                        return;
                    } else if (m.iconUrl.equals(Analytics.SPONSOR)) {
                        Analytics.getInstance().trackEvent(Analytics.SPONSOR);
                        sendEmail(m.menuLabel, m.header);
                        return;
                    } else {
                        Toast.makeText(this, m.name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * With change campus from the home screen enabled, a false argument forgets the stored config
     * and restarts SplashScreen; true, or change campus off, falls through to the login/logout
     * branch.
     */
    private void logout(boolean showCampusSearchDialog) {
        if (ModuleConfig.isChangeCampusFromHomeScreenEnabled()
                && !showCampusSearchDialog) {
            SettingsScreen.forgetConfig();
            startActivity(new Intent(this, SplashScreen.class));
            finish();
        } else if (ModuleConfig.autoLogoutSettings.getResource() != null) {
            String loggedIn = PropertyStore.getInstance().get("com.dub.app.auth_password");
            // When no password is stored the login opens for request 2 instead of a logout prompt,
            // unless the logged-out dialog is already showing.
            if (CommonUtils.isBlank(loggedIn)) {
                if (!LoggedOutDialogActivity.shown) {
                    CommonUtil.showLoginForResult(this, 2);
                }
            } else {
                // When logged in, the dialog is kept in logoutDialog so logoutListener can
                // recognise it and onPause can dismiss it.
                logoutDialog = DialogFactory.createTitledDialog(this,
                        getString(R.string.logout_warning_msg),
                        getString(R.string.yes),
                        getString(R.string.no),
                        logoutListener,
                        getString(R.string.logout));
                logoutDialog.show();
            }
        }
    }

    private boolean isPublicModule(PlistDict p) {
        String value = p.getString("private");
        return (value == null || !value.equalsIgnoreCase("false"));
    }

    /**
     * Opens a specified external URL.
     */
    private void openExternalUrl(LaunchConfig m) {
        // Opens m.group with ACTION_VIEW, letting the system pick a handler.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(m.group));
        // Private links without a stored password are parked and the login shown; when
        // LoggedOutDialogActivity is already showing, the intent is still parked but no login
        // opens.
        if (m.enabled && CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
            if (ModuleConfig.autoLogoutSettings.getResource() != null) {
                pendingIntent = intent;        // mark it as pending
                String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString(
                        "ssoUrl");
                if (!LoggedOutDialogActivity.shown) {
                    if (CommonUtils.isBlank(ssoUrl)) {
                        CommonUtil.showLoginWithButtonLabel(this, null);
                    } else {
                        // Override default login when using SSO
                        PushNotificationStateStore.isUpdateAvailable = true;
                        if (Util.shouldUseCustomTabs(this)) {
                            WebLoginCustomTabsActivity.launch(this, true);
                        } else {
                            Intent i = new Intent(this, WebLoginScreen.class);
                            startActivityForResult(i, 5);
                        }
                    }
                }
                return;
            } else {
                Toast.makeText(HomeScreen.this, getString(R.string.web_module_string)
                        + " " + getString(R.string.private_stmt),
                               Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // ActivityNotFoundException means no installed app handles the URI; a toast reports
            // it.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(HomeScreen.this, getString(R.string.no_app_found_msg),
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns whether or not the specified module should be refreshed.
     *
     * @param m, module config item
     * @return true if needs refresh
     */
    private boolean needsRefresh(LaunchConfig m) {
        // True when m.detail equals one of AppConstants.moduleIds; a null detail matches nothing,
        // since equals(null) is false.
        for (String s : AppConstants.moduleIds) {
            if (s.equals(m.detail)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Refreshes all the widgets on the home screen.
     *
     */
    private void refreshHome() {
        // Badges always reload first; then only one source runs, in order: alerts when
        // notifications are supported, else dashboard widgets, else widget content for a logged-in
        // user.
        loadAllBadges();

        if (canShowNotifications()) {
            new AlertsTask().execute();
        } else if (isDashboardEnabled()) {
            loadDashboardWidgets();
        } else if (isLoggedIn()) {
            loadWidgetContent();
        }
    }

    /**
     * Called from onAlertsUpdatedEvent once alerts arrive, so it runs the dashboard or widget step
     * that refreshHome skips while alerts are loading.
     */
    private void refreshWidgets() {
        if (isDashboardEnabled()) {
            loadDashboardWidgets();
        } else if (isLoggedIn()) {
            loadWidgetContent();
        }
    }

    /**
     * checks the cache plist to determine if sponsor text and link are defined for
     * the campus and presents it.
     */
    private void showSponsor() {
        // Text without a link is shown plain; with a link the whole text becomes one tracked
        // URLSpan in the theme link colour.
        try {
            if (ModuleConfig.moduleSettings.getResource() != null) {

                String name = ModuleConfig.moduleSettings.getResource().getString("sponsorText");
                String url = ModuleConfig.moduleSettings.getResource().getString("sponsorLink");
                if (!CommonUtils.isBlank(name)) {
                    TextView sponsorText = ((TextView)findViewById(R.id.home_sponsor_text_id));
                    sponsorText.setVisibility(View.VISIBLE);

                    if (!CommonUtils.isBlank(url)) {
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        SpannableString s = SpannableString.valueOf(name);
                        URLSpan urlSpan = new URLSpan(url) {
                            @Override
                            public void onClick(View widget) {
                                Analytics.getInstance().trackEvent("Sponsor");
                                super.onClick(widget);
                            }
                        };
                        // Both spans cover 0 to name.length(), the whole text, before it is
                        // appended to whatever the view already shows.
                        s.setSpan(urlSpan, 0, name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        s.setSpan(new ForegroundColorSpan(Style.getTextLinkColor(this)), 0, name.length(),
                                  Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        sponsorText.append(s);

                        enableLinkMovement(sponsorText);
                        // Returning true consumes long presses, so the TextView's own long-press
                        // handling does not run.
                        sponsorText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                return true;
                            }
                        });
                    } else {
                        sponsorText.setText(name);
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Hides the notification icon when there are no notification settings, otherwise updates the badges.
     */
    private void updateNotificationIcon() {
        // Without theme settings the icon hides; otherwise updateBadges picks the plain or alert
        // icon.
        if (ModuleConfig.themeSettings.getResource() == null) {
            findViewById(R.id.home_trans_notification_icon_id).setVisibility(View.INVISIBLE);
        } else {
            updateBadges();
        }
    }

    /**
     * Clears cookies only; auth data is cleared separately in refreshViews.
     */
    private void resetSettings() {
        SettingsScreen.clearCookies();
    }

    /**
     * Used after logout and by initLoginWidget when the auto-logout time has passed: clears auth
     * data, updates the notification icon, then reloads whichever adapter the layout uses.
     */
    private void refreshViews() {
        SettingsScreen.clearAuthData();
        updateNotificationIcon();
        // The finishing check comes after auth data is cleared, so the data is cleared even on a
        // closing screen.
        if (getApplicationContext() == null || isFinishing()) {
            return;
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        } else if (listContainer != null && listContainer instanceof ListView) {
            ListView moduleList = (ListView)listContainer;
            ((BaseAdapter)moduleList.getAdapter()).notifyDataSetChanged();
        }
    }

    private void initLoginWidget() {
        // Hides the login button without login settings; with auto-logout, a stored time above 0
        // that has passed clears auth data through refreshViews, while a stored 0 does nothing.
        if (ModuleConfig.autoLogoutSettings.getResource() == null) {
            loginButton.setVisibility(View.INVISIBLE);
        } else if (ModuleConfig.isAutoLogoutEnabled()) {
            String logoutTimeStr = PropertyStore.getInstance().get("com.dub.app.auto_logout_time");
            if (!CommonUtils.isBlank(logoutTimeStr)) {
                try {
                    long logoutTime = Long.parseLong(logoutTimeStr);
                    if (logoutTime > 0 && System.currentTimeMillis() > logoutTime) {
                        // Refresh views to hide logged in icons
                        refreshViews();
                    }
                } catch (NumberFormatException e) {
                    // A stored time that is not a number is logged and otherwise ignored.
                    Log.i("CampusApp", "HomeScreen.loginWidgetInit, "
                            + "Long parse error, value:\"" + logoutTimeStr
                            + "\", exception:" + e.getMessage());
                }
            }
        }
        // Change campus replaces the login button and overflow icon with the custom button, whose
        // listener calls logout(false).
        if (ModuleConfig.isChangeCampusFromHomeScreenEnabled()) {
            //remove logout button
            loginButton.setVisibility(View.GONE);
            //initialize custom button on actionbar as the change-campus button
            ImageButton customButton = ((ImageButton)findViewById(R.id.home_custom_button_id));
            if (customButton != null) {
                customButton.setOnClickListener(customButtonListener);
                customButton.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
        }
    }

    private void openDashboard() {
        // Opens DashboardScreen titled with the dashboard module's title; nothing happens if
        // notification settings, module settings or the dashboard entry are missing.
        if (ModuleConfig.notificationSettings.getResource() != null && ModuleConfig.moduleSettings != null) {

            PlistDict p2 = ModuleConfig.moduleSettings.getResource();
            if (p2 != null) {
                PlistDict dashboardSettings = ModuleConfig.findModule(p2.getDictArray("moduleList"),
                        DashboardModule.moduleName, DashboardModule.rootVcName);
                if (dashboardSettings != null) {
                    String dashboardLabel;
                    dashboardLabel = dashboardSettings.getString("title");
                    boolean isPublic = isPublicModule(dashboardSettings);

                    Intent intent = new Intent(this, DashboardScreen.class);

                    intent.putExtra("com.dub.app.banner_title", dashboardLabel);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The login branch runs when isPublicModule returns true and
                    // CommonUtil.isLoggedIn returns false; the intent is parked in pendingIntent
                    // for after login.
                    if (isPublic && !CommonUtil.isLoggedIn()) {
                        if (ModuleConfig.autoLogoutSettings.getResource() != null) {
                            pendingIntent = intent;        // Mark it as pending intent
                            String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString(
                                    "ssoUrl");
                            if (!LoggedOutDialogActivity.shown) {
                                if (CommonUtils.isBlank(ssoUrl)) {
                                    CommonUtil.showLoginWithButtonLabel(this, null);
                                } else {
                                    // Override default login when using SSO
                                    PushNotificationStateStore.isUpdateAvailable = true;
                                    if (Util.shouldUseCustomTabs(this)) {
                                        WebLoginCustomTabsActivity.launch(this, true);
                                    } else {
                                        Intent i = new Intent(this, WebLoginScreen.class);
                                        startActivityForResult(i, 5);
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(HomeScreen.this, getString(R.string.notifications)
                                    + " " + getString(R.string.private_stmt),
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        startActivity(intent);
                        Analytics.getInstance().trackEvent("Dashboard");
                    }
                }
            }
        }
    }

    private void openNotifications() {
        // Notifications flagged private in theme settings need a stored password first.
        Intent intent = new Intent(this, NotificationsScreen.class);
        // If notifications is private, login first
        if (isPrivateModule(ModuleConfig.themeSettings.getResource()) &&
                CommonUtils.isBlank(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
            if (ModuleConfig.autoLogoutSettings.getResource() != null) {
                pendingIntent = intent;        // Mark it as pending intent
                String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString(
                        "ssoUrl");
                if (CommonUtils.isBlank(ssoUrl)) {
                    CommonUtil.showLoginWithButtonLabel(this, null);
                } else {
                    // Override default login when using SSO
                    PushNotificationStateStore.isUpdateAvailable = true;
                    if (Util.shouldUseCustomTabs(this)) {
                        WebLoginCustomTabsActivity.launch(this, true);
                    } else {
                        Intent i = new Intent(this, WebLoginScreen.class);
                        startActivityForResult(i, 5);
                    }
                }
            } else {
                Toast.makeText(HomeScreen.this, getString(R.string.notifications)
                        + " " + getString(R.string.private_stmt),
                               Toast.LENGTH_SHORT).show();
            }
            // Push extras are cleared on the login path so onResume does not call
            // openNotifications again while login is pending.
            PushNotifications.clearPushExtras();
            return;
        }

        // Started with SHOW_NOTIFICATIONS (1), so returning runs refreshHome through case 1 of
        // onActivityResult unless the result is 3.
        startActivityForResult(new Intent(this, NotificationsScreen.class),
                SHOW_NOTIFICATIONS);
        Analytics.getInstance().trackEvent(Analytics.NOTIFICATIONS);
    }

    private void openInfo() {
        startActivity(new Intent(this, InfoScreen.class));
        Analytics.getInstance().trackEvent(Analytics.INFO);
    }

    /**
     * A missing button view is tolerated; the button is hidden only when currently shown.
     */
    private void updateDashboardButton() {
        ImageView dashboardButton = ((ImageView)findViewById(R.id.home_dashboard_button_id));
        if (dashboardButton == null) {
            return;
        }
        if (isDashboardEnabled()) {
            dashboardButton.setVisibility(View.VISIBLE);
        } else {
            if (dashboardButton.isShown()) {
                dashboardButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateBadges() {
        // The footer icon takes its alert form when notifications plus announcements exceed 0,
        // e.g. 2 notifications and 1 announcement give 3.
        int notificationsCount = 0;
        if (canShowNotifications()) {
            if (CommonUtil.hasActiveDataSource()) {
                // getCount belongs to common.NotificationCounter, a different class from the
                // imported NotificationCounter used for announcements and web module counts.
                notificationsCount += com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(Analytics.NOTIFICATIONS);
            }
        }
        // Include announcements in the notifications badge.
        if (isAnnouncementsWidgetVisible()) {
            notificationsCount += NotificationCounter.countAnnouncementItems(this);
        }

        // If count greater than 0, show red badge
        ImageView notificationIcon;
        if (notificationsCount > 0) {
            notificationIcon = (ImageView)findViewById(R.id.home_trans_notification_icon_id);
            notificationIcon.setImageResource(R.drawable.icon_alert_notifications);
        } else {
            notificationIcon = (ImageView)findViewById(R.id.home_trans_notification_icon_id);
            notificationIcon.setImageResource(R.drawable.icon_notifications);
        }

        ImageView dashboardButton;
        // With the dashboard on, its button shows the alert icon when there are notifications and
        // that widget is visible, else when the courses widget is visible and the courses web
        // badge is above 0, else the plain icon.
        if (isDashboardEnabled()) {
            Drawable icon;
            if (notificationsCount > 0 && isNotificationsWidgetVisible()) {
                icon = getResources().getDrawable(R.drawable.icon_alert_dashboard);
                // A null drawable returns before the dashboard button is touched.
                if (icon == null) {
                    return;
                }
            } else if (isCoursesWidgetVisible()) {
                int webcount = NotificationCounter.getWebModuleBadgeCount(Analytics.COURSES, this);
                if (webcount > 0) {
                    icon = getResources().getDrawable(R.drawable.icon_alert_dashboard);
                } else {
                    icon = getResources().getDrawable(R.drawable.icon_dashboard);
                }
                if (icon == null) {
                    return;
                }
            } else {
                icon = getResources().getDrawable(R.drawable.icon_dashboard);
                if (icon == null) {
                    return;
                }
            }

            dashboardButton = ((ImageView)findViewById(R.id.home_dashboard_button_id));
            dashboardButton.setImageDrawable(icon);
        }
    }

    /**
     * Opens the selected module through the app launcher.
     *
     * @param module the home screen item
     */
    protected void launchModule(LaunchConfig module) {
        // Delegates to the AppLauncher field; openModule calls it for items whose iconUrl starts
        // with "App Module".
        navigator.launchApp(module);
    }

    /**
     * Clears the pending module term (selectedTerm).
     */
    protected void clearPendingModule() {
        // Called at the start of every targeted launch in openModule.
        PushNotificationStateStore.selectedTerm = null;
    }

    /**
     * EventBus subscriber, registered in onStart: for a non-null list with items it saves the
     * current notification count as a string preference and reloads widgets; a null list or null
     * items does nothing.
     */
    @Subscribe public void onAlertsUpdatedEvent(ItemList list) {
        if (isFinishing()) {
            return;
        }

        if (list != null) {
            if (list.items == null) {
                return;
            }

            List<Notification> items = list.items;

            int notificationCount = com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(Analytics.NOTIFICATIONS);
            PushNotificationStateStore.savePushPreference(this,
                    "com.dub.app.vanilla.pull_count_notifications", String.valueOf(notificationCount));

            refreshWidgets();
        }
    }

    /**
     * Any TitleHolder event, whatever it holds, starts a badge refresh through dismiss().
     */
    @Subscribe public void onBadgeCountChangedEvent(TitleHolder message) {
        if (isFinishing()) {
            return;
        }

        dismiss();
    }

    /**
     * Static task that downloads a module icon at 96×96 from the module's subtitle URL and, when
     * the bitmap is delivered, marks the matching DirectoryItem as downloaded so loadModules stops
     * requesting it.
     */
    private static class IconLoadTask extends ImageTask {
        private LaunchConfig module;

        IconLoadTask(Context context, LaunchConfig m) {
            super(context, m.subtitle, 96, 96, false, true);
            this.module = m;
        }

        @Override
        protected void showBitmap(Bitmap result) {
            // The flag is set whatever bitmap arrives; loadModules clears it again when
            // bitmapCache has no entry for the subtitle.
            DirectoryItem aModule = PushNotificationStateStore.courseContextsByKey.get(module.iconUrl);
            if (aModule != null) {
                aModule.setImageDownloaded(true);
            }
        }
    }

    /**
     * Inner class so it can check whether HomeScreen is finishing before it touches views.
     */
    private class LogoLoadTask extends ImageTask {
        private View target;
        private int width2;
        private int height2;

        LogoLoadTask(Context context, String url, View target, int width, int height) {
            super(context, url, width, height, false, false);
            this.target = target;
            this.width2 = width;
            this.height2 = height;
        }

        @Override
        protected void showBitmap(final Bitmap bitmap) {
            if (getApplicationContext() == null || HomeScreen.this.isFinishing()) {
                return;
            }

            if (bitmap == null) return;

            // ImageViews get a copy scaled to the requested size; other views get the unscaled
            // bitmap as background.
            if (target instanceof ImageView) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width2, height2, true);
                ((ImageView) target).setImageBitmap(scaledBitmap);
            } else if (target != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                target.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Loads the home modules and then refreshes the module views and badges.
     */
    private class MenuLoadTask extends HomeModuleLoader {

        /**
         * Used for the finishing checks; the adapters are read from the outer instance, which is
         * the same object when created in onCreate.
         */
        private HomeScreen homeScreen;

        public MenuLoadTask(HomeScreen homeScreen) {
            super(homeScreen);
            this.homeScreen = homeScreen;
        }

        /**
         * A null list means the load failed and shows the network message; otherwise the adapter
         * refreshes, the dashboard button updates and notification badges are requested.
         */
        protected void onResult(List<LaunchConfig> menuItems) {
            if (homeScreen == null || homeScreen.getApplicationContext() == null || homeScreen.isFinishing()) {
                return;
            }

            if (menuItems != null) {
                if (pagerAdapter != null) {
                    // Notifying the pager runs HomePagerAdapter.notifyDataSetChanged, which
                    // rebuilds the module list and the page count; until then the pager has 0
                    // pages.
                    homeScreen.viewPager.getAdapter().notifyDataSetChanged();
                } else if (listContainer != null) {
                    if (listContainer instanceof ListView) {
                        BaseAdapter adapter = (BaseAdapter)((ListView)listContainer).getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }

                homeScreen.updateDashboardButton();

                loadNotificationBadges();
            } else {
                Toast.makeText(homeScreen, homeScreen.getResources().getString(R.string.msg_network),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((List) result);
        }

    }

    /**
     * Started only from checkForUpdate; a true result from the version check opens
     * showUpgradeDialog.
     */
    private class UpgradeCheckTask extends VersionCheckTask {
        protected void onResult(final Boolean updateAvailable) {
            super.onPostExecute(updateAvailable);
            if (updateAvailable) {
                showUpgradeDialog();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Boolean) result);
        }
    }

    private class SessionTask extends TermsTask.InstitutionTask {
        SessionTask(Context context, String url) {
            super(context, url);
        }

        protected void onResult(final Institution register) {
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Institution) result);
        }
    }

    /**
     * Loads the terms, stores the chosen one in PushNotificationStateStore.currentTerm, then
     * starts SessionTask with the same URL.
     */
    private class AdFetchTask extends TermsTask {

        String url;
        AdFetchTask(Context context, String url, boolean endorsements) {
            super(context, url, endorsements);
            this.url = url;
        }

        protected void onResult(final Terms.Term[] terms) {
            if (terms != null && terms.length > 0) {
                // Pick the term that is running now, else the first one
                Terms.Term currentTerm = null;
                // A term is current when it began strictly before now and ends at or after now,
                // and the first such term wins; with one term ended and one running the running
                // one is kept, and with none running terms[0] is used.
                for (Terms.Term term : terms) {
                    long startTime = term.getTermBeginDate();
                    long endTime = term.getTermEndDate();
                    long currentTime = System.currentTimeMillis();
                    if (startTime < currentTime && endTime >= currentTime) {
                        currentTerm = term;
                        break;
                    }
                }

                if (currentTerm == null) {
                    currentTerm = terms[0];
                }

                PushNotificationStateStore.currentTerm = currentTerm;
            }
            // SessionTask starts even when no terms came back, leaving the stored term unchanged.
            new SessionTask(HomeScreen.this, url).execute();
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Terms.Term[]) result);
        }
    }

    /**
     * Sends the logout request; onPreExecute shows a progress dialog and onResult dismisses it
     * under the same Custom Tabs test.
     */
    private class LogoutTask extends LoginTask.LogoutRequest {
        Dialog progressDialog;
        Context context3;

        LogoutTask(Context context) {
            super(context);
            this.context3 = context;
        }

        protected void onResult(final Response result) {
            if (!Util.shouldUseCustomTabs(context3)) {
                progressDialog.dismiss();
            }
            // After the request, cookies are cleared, auth data cleared and views refreshed,
            // widgets reloaded, and the header button relabelled Login.
            resetSettings();
            refreshViews();
            refreshHome();
            if (loginButton != null) {
                loginButton.setText(getString(R.string.login));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Response) result);
        }

        @Override
        protected void onPreExecute() {
            if (!Util.shouldUseCustomTabs(context3)) {
                progressDialog = DialogFactory.createProgressDialog(context3, context3.getString(R.string.please_wait), context3.getString(R.string.logging_out));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Pages the module icons in groups of pageSize; each page is a HomeFragment reading the shared
     * modules list.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public ArrayList<LaunchConfig> modules = new ArrayList<LaunchConfig>();
        public HomeScreen homeScreen;

        /**
         * 9 icons a page, or 12 on screens taller than 900 px that show no sponsor.
         */
        private int pageSize = 9;
        /**
         * Starts at 0, so the pager shows no pages until notifyDataSetChanged computes the count.
         */
        private int pageCount = 0;
        /**
         * Every fragment built by getItem, keyed by position, so refreshFragments can reach them.
         */
        private HashMap<Integer, HomeFragment> fragments = new HashMap<Integer, HomeFragment>();

        HomePagerAdapter(FragmentManager fm, HomeScreen homeScreen, List<LaunchConfig> modules) {
            super(fm);
            this.homeScreen = homeScreen;
            // The constructor copies the given list, but notifyDataSetChanged replaces its
            // contents with loadModules.
            this.modules = new ArrayList<LaunchConfig>(modules);
            pageCount = 0;

            if (this.homeScreen.isTallScreen() && !this.homeScreen.hasSponsor()) {
                pageSize = 12;
            }
        }

        void refreshFragments() {
            for (Integer key : fragments.keySet()) {
                HomeFragment listener = fragments.get(key);
                listener.refreshAdapter();
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // New pages get pagerAdapter.modules, the list notifyDataSetChanged refills in place,
            // so existing pages see later updates.
            HomeFragment fragment = new HomeFragment(position, HomeScreen.this, pagerAdapter.modules);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * POSITION_NONE marks every page stale, so ViewPager re-instantiates all pages on each
         * notifyDataSetChanged.
         */
        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                if (homeScreen != null) {
                    if (homeScreen.getApplicationContext() != null && !homeScreen.isFinishing()) {
                        modules.clear();
                        // The page count rounds up: size/pageSize is integer division and 0.5 is
                        // added when there is a remainder, e.g. 10 modules with 9 a page give
                        // round(1 + 0.5) = 2, 18 give 2, 0 give 0.
                        modules.addAll(loadModules());
                        // Number of pages, rounded up
                        pageCount = Math.round(modules.size() / pageSize +
                                (modules.size() % pageSize == 0 ? 0 : 0.5f));
                        // The indicator is hidden for 0 or 1 page.
                        if (pageIndicator != null) {
                            if (pageCount < 2) {
                                pageIndicator.setVisibility(View.GONE);
                            } else {
                                pageIndicator.setVisibility(View.VISIBLE);
                            }
                        }

                        // Fragments refresh before super notifies the ViewPager, so reused pages
                        // already hold the new list.
                        refreshFragments();
                        super.notifyDataSetChanged();
                    }
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException raised during the update is printed and the update
                // dropped.
                ThrowableExtension.printStackTrace(e);
            }
        }

    }

    /**
     * Public static task that fetches one web module badge count in the background and shows it on
     * a BadgeView, also updating the anchor's content description for screen readers.
     */
    public static class BadgeUpdateTask extends ProgressTask {
        private BadgeView badge = null;
        private String badgeKey = null;
        private Context context = null;
        private View anchor = null;
        private String description = null;

        public BadgeUpdateTask(BadgeView badge, String key, Context context, View anchor, String description) {
            this.badge = badge;
            this.badgeKey = key;
            this.context = context;
            this.anchor = anchor;
            this.description = description;
        }

        protected Integer loadInBackground(Void... params) {
            return NotificationCounter.getWebModuleBadgeCount(badgeKey, context);

        }

        protected void onResult(Integer result) {
            // Above 0 the description gets the count and the badge shows it; the tag keeps the
            // last count, so a visible badge changes text only when the count differs, e.g. 3 then
            // 3 leaves it, 3 then 4 shows 4.
            if (result > 0) {
                anchor.setContentDescription(description + " ? " + result + context.getString(R.string
                        .talkback_global_unread_notitication_string)
                        + " ? " + context.getString(R.string.double_tap_to_open_content_desc));

                if (!badge.isShown()) {
                    badge.setText(String.valueOf(result));
                    badge.show();
                } else {
                    Integer previousResult = (Integer)badge.getTag();
                    if (previousResult  == null || !previousResult.equals(result)) {
                        badge.setText(String.valueOf(result));
                    }
                }
                badge.setTag(result);
            } else {
                badge.hide();
                badge.setTag(null);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Integer)result);
        }
    }

    /**
     * Recomputes stored badge counts off the UI thread and returns "true" if any changed, else
     * null; onResult then redraws icons and, only after a change, the module views.
     */
    private class BadgeRefreshTask extends ProgressTask {

        private HomeScreen homeScreen;

        BadgeRefreshTask(HomeScreen homeScreen) {
            this.homeScreen = homeScreen;
        }

        protected String loadInBackground(Void... params) {
            String refresh = null;

            try {
                boolean loggedIn = CommonUtil.isLoggedIn();

                // The courses entry's count is set to the live courses web badge count when they
                // differ, logged in only.
                DirectoryItem coursesSetting = PushNotificationStateStore.courseContextsByKey.get(Analytics.COURSES);
                if (coursesSetting != null && loggedIn) {
                    int total = NotificationCounter.getWebModuleBadgeCount(Analytics.COURSES, homeScreen);
                    if (coursesSetting.getNotifCount() != total) {
                        coursesSetting.setNotifCount(total);
                        refresh = Boolean.toString(true);
                    }
                }

                // The dashboard total adds the courses badge when that widget is visible and
                // logged in, plus notifications when that widget is visible, e.g. 2 and 1 give 3.
                int total = 0;
                if (!homeScreen.isFinishing()) {
                    if (homeScreen.isCoursesWidgetVisible() && loggedIn) {
                        int count = NotificationCounter.getWebModuleBadgeCount(Analytics.COURSES, homeScreen);
                        total += count;
                    }
                }

                if (!homeScreen.isFinishing()) {
                    if (homeScreen.isNotificationsWidgetVisible()) {
                        int count = com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(Analytics.NOTIFICATIONS);
                        total += count;
                    }
                }

                DirectoryItem dashboardItem = PushNotificationStateStore.courseContextsByKey.get("Dashboard");
                if (dashboardItem != null && dashboardItem.getNotifCount() != total) {
                    dashboardItem.setNotifCount(total);
                    refresh = Boolean.toString(true);
                }

                if (loggedIn) {
                    for (String key : PushNotificationStateStore.courseContextsByKey.keySet()) {
                        DirectoryItem item = PushNotificationStateStore.courseContextsByKey.get(key);
                        // Only items with isShowBadge and a non-blank BadgeKey are checked; keys
                        // WebModule107 and WebModule106 get live counts, any other key yields 0,
                        // so such items are reset to 0.
                        if (item != null && item.isShowBadge()) {
                            String badgeKey = item.getString("BadgeKey");
                            if (!CommonUtils.isBlank(badgeKey)) {
                                int count = 0;
                                if (badgeKey.equalsIgnoreCase("WebModule107")) {
                                    count += NotificationCounter.getWebModuleBadgeCount(badgeKey, homeScreen);
                                }
                                if (badgeKey.equalsIgnoreCase("WebModule106")) {
                                    count += NotificationCounter.getWebModuleBadgeCount(badgeKey, homeScreen);
                                }
                                if (item.getNotifCount() != count) {
                                    item.setNotifCount(count);
                                    refresh = Boolean.toString(true);
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // A failure is printed and any change found before it is still reported.
                ThrowableExtension.printStackTrace(e);
            }

            return refresh;
        }

        protected void onResult(String results) {
            if (homeScreen == null || homeScreen.getApplicationContext() == null || homeScreen.isFinishing()) {
                return;
            }

            try {
                // Icons update even when nothing changed; the adapter refresh runs only when a
                // change was recorded.
                homeScreen.updateBadges();
                if (results == null) return;

                if (homeScreen.viewPager != null && homeScreen.viewPager.getAdapter() != null) {
                    homeScreen.viewPager.getAdapter().notifyDataSetChanged();
                } else if (listContainer != null && pagerAdapter == null) {
                    if (listContainer instanceof ListView) {
                        BaseAdapter adapter = (BaseAdapter)((ListView)listContainer).getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String)result);
        }

    }

    /**
     * Opens the stored module that matches the tag.
     *
     * @param tag, the module tag
     */
    public void openModuleByTag(String tag) {
        // Blank tags or no matching module do nothing; a match also schedules refreshListeners.
        if (!isFinishing() && !CommonUtils.isBlank(tag)) {
            LaunchConfig module = findModuleByTag(tag);
            if (module != null) {
                openModule(module);
                refreshListeners();
            }
        }
    }

    /**
     * Checks if the campus has defined an optional sponsor.
     *
     */
    public boolean hasSponsor() {
        // Either a sponsor text or a sponsor link counts, although showSponsor shows nothing
        // without text; HomePagerAdapter uses this to keep 9 icons a page.
        try {
            if (ModuleConfig.moduleSettings.getResource() != null) {
                String name = ModuleConfig.moduleSettings.getResource().getString("sponsorText");
                String url = ModuleConfig.moduleSettings.getResource().getString("sponsorLink");
                if (!CommonUtils.isBlank(name) || !CommonUtils.isBlank(url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return false;
    }

    public boolean isTallScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Compares raw pixels, not dp, so a 1920 px tall screen counts as tall at any density.
        return (metrics.heightPixels > 900);
    }

    /**
     * Refreshes all registered screens after a short delay.
     *
     */
    public void refreshListeners() {
        // Runs on the main looper one second (1000 ms) later, calling refresh on each Refreshable
        // in PushNotificationStateStore.screenEntryList.
        Handler h1 = new Handler();
        h1.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Refreshable l : PushNotificationStateStore.screenEntryList) {
                    l.refresh();
                }
            }
        }, 1000);
    }

    /**
     * Only queue items with a matching DirectoryItem are kept, each takes that item's position as
     * requestCode, and ReverseIndexComparator orders the set.
     */
    public TreeSet<LaunchConfig> loadModules() {
        LaunchConfig[] items = PendingItemQueue.getItems().toArray(new LaunchConfig[0]);
        List<DirectoryItem> moduleItems = ModuleListProvider.getModules();

        // use TreeSet to order by position
        TreeSet<LaunchConfig> moduleSet = new TreeSet<LaunchConfig>(new SortUtils.ReverseIndexComparator());
        // A TreeSet drops any item the comparator ranks equal to one already added.
        for (LaunchConfig module : items) {
            DirectoryItem entry = HomeModuleManager.findModuleByKey(moduleItems, module.iconUrl);
            if (entry != null) {
                // Set module position
                module.requestCode = entry.getPosition();

                // Hidden entries are skipped; a visible entry that is mobile-ready, not yet
                // downloaded and has an icon URL starts an IconLoadTask and is still added.
                if (entry.isMobReadyStateEnabled() && !entry.isImageDownloaded()
                        && !CommonUtils.isBlank(module.subtitle) ||
                        !entry.isVisible()) {
                    // Hidden modules and modules without an icon to fetch are left out
                    if (!entry.isMobReadyStateEnabled() || CommonUtils.isBlank(module.subtitle)
                            || !entry.isVisible()) {
                        continue;
                    }
                    IconLoadTask task = new IconLoadTask(this, module);
                    task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                } else if (entry.isImageDownloaded() && !CommonUtils.isBlank(module.subtitle)
                        && PushNotificationStateStore.bitmapCache.get(module.subtitle) == null) {
                    // An entry marked downloaded whose bitmap is no longer in bitmapCache is
                    // reset, so the next loadModules call fetches its icon again.
                    entry.setImageDownloaded(false);
                }

                moduleSet.add(module);
            }
        }

        return moduleSet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for release notes
        Intent releaseNoteIntent = ReleaseNoteLauncher.getReleaseNoteIntent(this, "SidebarLayout");

        // Pending release notes open in place of this screen, which finishes before any layout is
        // set.
        if (releaseNoteIntent != null) {
            super.startActivity(releaseNoteIntent, null);

            // close this launch activity
            finish();

            return;
        }

        // requestWindowFeature must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_home);

        screenName = Analytics.HOME;

        // clear pending intent, not applicable
        pendingIntent = null;

        showSponsor();

        // Retrieve standard device dp dimensions
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

        // Scale logo sizes for various devices
        ImageView logoView = ((ImageView)findViewById(R.id.home_header_logo_id));
        // 180×47 dp converted to pixels, e.g. 360×94 px at density 2.0, used both as the logo's
        // max size and as its scaling target.
        int logoWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, metrics);
        int logoHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47, metrics);
        logoView.setMaxHeight(logoHeight);
        logoView.setMaxWidth(logoWidth);

        // Reset flags to control reloading
        skipNextReload = false;

        // Expects module settings to be loaded: getResource() is dereferenced directly here and in
        // later steps of onCreate.
        String flag = ModuleConfig.moduleSettings.getResource().getString("disableHomeFooterBackground");

        boolean disableHomeFooterBackground = (!CommonUtils.isBlank(flag) &&
                flag.equalsIgnoreCase("true"));
        // Only "true", in any case, makes the footer transparent and hides its lines; the footer
        // buttons then get their own backgrounds.
        if (disableHomeFooterBackground) {
            findViewById(R.id.home_trans_notification_line1_id).setVisibility(View.INVISIBLE);
            findViewById(R.id.home_trans_notification_line2_id).setVisibility(View.INVISIBLE);
            View background = findViewById(R.id.home_transparent_footer_id);
            background.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            ImageButton button = ((ImageButton)findViewById(R.id.home_trans_notification_icon_id));
            if (button != null) {
                button.setBackgroundDrawable(BackgroundLayout.createButtonBackground(this));
            }
            button = ((ImageButton)findViewById(R.id.home_trans_info_icon_id));
            if (button != null) {
                button.setBackgroundDrawable(BackgroundLayout.createButtonBackground(this));
            }
        }

        // The notification icon is clickable only when notifications are supported and theme
        // settings carry a URL; otherwise it stays invisible.
        if (canShowNotifications()) {
            String url = ModuleConfig.themeSettings.getResource().getString("url");
            if (CommonUtils.isBlank(url)) {
                findViewById(R.id.home_trans_notification_icon_id).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.home_trans_notification_icon_id).setOnClickListener(this);
            }
        } else {
            findViewById(R.id.home_trans_notification_icon_id).setFocusable(false);
            findViewById(R.id.home_trans_notification_icon_id).setEnabled(false);
            findViewById(R.id.home_trans_notification_icon_id).setVisibility(View.INVISIBLE);
        }

        // Without home screen settings the info icon stays visible but disabled.
        if (ModuleConfig.homeScreenSettings.getResource() != null) {
            findViewById(R.id.home_trans_info_icon_id).setOnClickListener(this);
        } else   {
            findViewById(R.id.home_trans_info_icon_id).setFocusable(false);
            findViewById(R.id.home_trans_info_icon_id).setEnabled(false);
        }
        // initLoginWidget, called below, relies on loginButton being assigned here.
        loginButton = (Button)findViewById(R.id.home_header_login_id);
        loginButton.setVisibility(View.GONE);

        // Tint for the overflow icon
        LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);

        flag = ModuleConfig.moduleSettings.getResource().getString("hideHomeHeader");
        boolean hideHomeHeader = (!CommonUtils.isBlank(flag) &&
                flag.equalsIgnoreCase("true"));

        AccessibilityManager manager =
                (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Screen reader state decides whether content descriptions are set below.
        boolean enableAccess = manager.isEnabled();

        // hideHomeHeader "true" hides logo, overflow icon and separator and makes the header
        // transparent; otherwise the overflow icon is tinted through the multiply part of the
        // LightingColorFilter and routed to onClick.
        if (hideHomeHeader) {
            findViewById(R.id.home_header_logo_id).setVisibility(View.INVISIBLE);
            findViewById(R.id.header_overflow_view_id).setVisibility(View.INVISIBLE);
            findViewById(R.id.home_header_separator_id).setVisibility(View.INVISIBLE);
            findViewById(R.id.home_header_id).setBackgroundColor(getResources().getColor(
                    android.R.color.transparent));
        } else {
            LinearLayout overlayLayout = (LinearLayout)findViewById(R.id.header_overflow_id);
            overlayLayout.setVisibility(View.VISIBLE);

            ImageView overflowView = (ImageView)findViewById(R.id.header_overflow_view_id);
            Drawable overflowOverlay = getResources().getDrawable(R.drawable.icon_action_overflow);
            overflowOverlay.setColorFilter(filter);
            overflowView.setImageDrawable(overflowOverlay);
            overflowView.setOnClickListener(this);
            overflowView.setVisibility(View.VISIBLE);
        }

        if (enableAccess) {
            findViewById(R.id.header_overflow_view_id).setContentDescription(getString(R.string
                    .talkback_global_menu_button_string));
            findViewById(R.id.home_trans_notification_icon_id).setContentDescription(getString(R.string
                    .talkback_global_notification_button_string)
                    + " " + getString(R.string.talkback_global_open_string));
            findViewById(R.id.home_trans_info_icon_id).setContentDescription(getString(R.string
                    .talkback_global_info_button_string)
                    + " " + getString(R.string.talkback_global_open_string));
        }

        // Set up the dashboard button, hidden until the modules are loaded
        if (isDashboardEnabled()) {
            // Stays hidden until MenuLoadTask calls updateDashboardButton.
            ImageView dashboardButton = ((ImageView)findViewById(R.id.home_dashboard_button_id));
            dashboardButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_dashboard));
            dashboardButton.setVisibility(View.GONE);
            dashboardButton.setOnClickListener(this);
            if (enableAccess) {
                ((ImageView)findViewById(R.id.home_dashboard_button_id))
                        .setContentDescription(
                                getString(R.string.talkback_home_dashboard_btn_string)
                                        + " " + getString(R.string.talkback_global_open_string));
                setTitle(getString(R.string.talkback_home_screen_string));
            }
        }

        // refresh user info
        initLoginWidget();

        // Load design layout style preference.  If missing, the previous layout is kept.
        String layout = ModuleConfig.moduleSettings.getResource().getString("designLayout");
        // A layout the user saved overrides the configured designLayout.
        String savedLayout = Util.getUserLayout(this);
        if (!CommonUtils.isBlank(savedLayout)) {
            layout = savedLayout;
        }

        // A name containing "List" picks the list, "Grid" the pager; anything else, or null, keeps
        // the static designLayoutId, which starts as the pager.
        int viewId = designLayoutId;
        if (layout != null) {
            if (layout.contains("List")) {
                viewId = R.id.home_list_id;
            } else if (layout.contains("Grid")) {
                viewId = R.id.home_pager_id;
            }
        }
        designLayoutId = viewId;

        // Hook up list new list view elements
        listContainer = ((ViewGroup)findViewById(R.id.home_list_id));
        // The list container is always shown; in pager mode the pager and indicator are shown as
        // well, and a ListView only gets an adapter outside pager mode.
        listContainer.setVisibility(View.VISIBLE);

        pagerAdapter = null;
        viewPager = null;
        pageIndicator = null;
        if (designLayoutId == R.id.home_pager_id) {
            // The pager starts with 0 pages; MenuLoadTask's result triggers notifyDataSetChanged,
            // which computes them.
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this, PendingItemQueue.getItems());
            viewPager = (ViewPager)findViewById(R.id.home_pager_id);
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator = (DefaultPageIndicator)findViewById(R.id.pager_indicator_id);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setVisibility(View.VISIBLE);
        } else if (listContainer instanceof ListView) {
            ((ListView)listContainer).setAdapter(new HomeIconAdapter(this, PendingItemQueue.getItems()));
        }

        // Loads the modules, then updates the views.
        MenuLoadTask task = new MenuLoadTask(this);
        task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR);

        // Check whether the university name label is shown instead of the logo
        flag = ModuleConfig.moduleSettings.getResource().getString("showUniversityNameLabel");
        // Any showUniversityNameLabel other than missing or "false" shows the config name as text
        // instead of loading the logo; with no stored config name neither appears.
        boolean showUniversityNameLabel = (flag != null &&
                !flag.equalsIgnoreCase("false"));

        String configName = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config_name");
        if (configName != null) {
            if (showUniversityNameLabel) {
                TextView universityText = (TextView)findViewById(R.id.home_header_logo_text);
                universityText.setTextColor(Style.getTextBannerColor(this));
                universityText.setText(configName);
            } else {
                loadLogo("Home", logoWidth, logoHeight,  logoView);
            }
        }

        // Determine whether or not the background image should be shown.
        String flag2 = ModuleConfig.moduleSettings.getResource().getString("showBackgroundImage");
        boolean showBackgroundImage = (flag2 != null &&
                !flag2.equalsIgnoreCase("false"));
        String extension = ModuleConfig.moduleSettings.getResource().getString("showBGImageAndroid");
        boolean showAndroidBackground = extension != null &&
                !extension.equalsIgnoreCase("false");

        // Static and public; true only when both flags are present and not "false".
        showBackground = showBackgroundImage && showAndroidBackground;

        if (showBackground) {

            findViewById(R.id.home_mainLyt_id).setBackgroundResource(R.drawable.home_splash);
        }

        // Runs last so startup prompts open over a fully built screen.
        handlePendingStartup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds Settings only while isNotificationsEnabled is false and only then calls super; the
        // local isLoggedIn records whether the item was added.
        boolean isLoggedIn = false;
        if (!PushNotificationStateStore.isNotificationsEnabled) {
            menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getString(R.string.settings)).setIcon(android.R.drawable
                    .ic_menu_manage);
            isLoggedIn = true;
        }

        return (isLoggedIn ? super.onCreateOptionsMenu(menu) : true);
    }


    @Override
    protected void onDestroy() {
        // Unregistered here although registered in onStart, so events keep arriving while the
        // screen is stopped.
        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Finishes whenever a dialog that has this activity as its dismiss listener is dismissed.
        finish();
    }

    /**
     * 82 is KeyEvent.KEYCODE_MENU: a long press returns true without reaching super, while other
     * keys and short presses go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Disable long-press opening options menu
        return keyCode == 82 && event.isLongPress() || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // While isNotificationsEnabled is set, selections are consumed and ignored, matching
        // onCreateOptionsMenu adding no items then.
        if (PushNotificationStateStore.isNotificationsEnabled) {
            return true;
        }

        switch (item.getItemId()) {
            case MENU_SETTINGS:
                // Uses request AUTO_LOGIN (1), so returning runs refreshHome unless the result is
                // 3.
                startActivityForResult(new Intent(this, SettingsScreen.class),
                        AUTO_LOGIN);
                break;
            case MENU_LOGOUT:
                logout(true);
                break;
            default:
                break;
        }

        return true;

    }

    @Override
    protected void onPause() {
        // The dialog is dismissed but the field kept; logoutListener clears it when a button is
        // pressed.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!PushNotificationStateStore.isNotificationsEnabled) {
            // Set auto-logout menu icon
            if (CommonUtil.isLoggedIn()) {
                // findItem keeps repeated prepares from adding a second Logout item; a logged-out
                // user gets it removed.
                if (menu.findItem(MENU_LOGOUT) == null) {
                    menu.add(0, MENU_LOGOUT, 0, getString(R.string.logout)).setIcon(android.R.drawable
                            .ic_lock_power_off);
                }
            } else {
                menu.removeItem(MENU_LOGOUT);
            }
        }

        return true;
    }

    /**
     * Acts on one thing per resume, in order: a deep-link module, pending push extras, a stored
     * course context, a pending intent, or otherwise a normal refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Open the module of a pending deep link
        if (DeepLinkHandler.hasValidUri() && DeepLinkHandler.getModuleFromUri() != null) {
            LaunchConfig module = findModuleByTag(DeepLinkHandler.getModuleFromUri());
            if (module != null) {
                openModule(module);
            }
        // Open the notifications screen for pending push extras
        } else if (PushNotifications.hasPushExtras()) {
            openNotifications();
        } else if (PushNotificationStateStore.courseContext != null) {
            LaunchConfig module = findModuleByTag(PushNotificationStateStore.courseContext.getModuleKey());
            if (module != null) {
                openModule(module);
            }
            // The course context is cleared even when no module matched, so it is not retried on
            // the next resume.
            PushNotificationStateStore.courseContext = null;
        } else {
            if (pendingIntent != null) {
                // Pending intent was set, but user backed out without logging in.
                if (!CommonUtil.isLoggedIn()) {
                    // Login reopens while the user is still logged out, unless the logged-out
                    // dialog is showing; the intent stays parked.
                    if (ModuleConfig.autoLogoutSettings.getResource() != null && !LoggedOutDialogActivity.shown) {
                        String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString(
                                "ssoUrl");
                        if (CommonUtils.isBlank(ssoUrl)) {
                            CommonUtil.showLogin(this);
                        } else {
                            // Override default login when using SSO
                            PushNotificationStateStore.isUpdateAvailable = true;
                            if (Util.shouldUseCustomTabs(this)) {
                                WebLoginCustomTabsActivity.launch(this, true);
                            } else {
                                Intent i = new Intent(this, WebLoginScreen.class);
                                startActivityForResult(i, 5);
                            }
                        }
                    }
                } else {
                    // Logged in by now: the parked intent opens once and is cleared.
                    startActivity(pendingIntent);    // enter pending intent
                    pendingIntent = null;
                }
            } else {

                if (!CommonUtils.isBlank(screenName)) {
                    Analytics.getInstance().trackEvent(screenName);
                }

                // Refresh visible interface elements
                if (viewPager != null && viewPager.getAdapter() != null) {
                    viewPager.getAdapter().notifyDataSetChanged();
                } else if (listContainer != null && pagerAdapter == null) {
                    if (listContainer instanceof ListView) {
                        BaseAdapter adapter = (BaseAdapter)((ListView)listContainer).getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }

                // isCrashReportingEnabled acts as a one-shot request to update the dashboard
                // button and pages; it is reset before acting.
                if (PushNotificationStateStore.isCrashReportingEnabled) {
                    PushNotificationStateStore.isCrashReportingEnabled = false;
                    updateDashboardButton();
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                }

                refreshHome();
            }

            // Move accessibility focus to the dashboard button after five seconds.
            AccessibilityManager mAccessibilityManager = (AccessibilityManager)
                    getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Only with accessibility on, and only in the pending-intent and normal branches: five
            // seconds later the dashboard button receives a focus event.
            if (mAccessibilityManager != null && mAccessibilityManager.isEnabled()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ImageView v1 = (ImageView)findViewById(R.id.home_dashboard_button_id);
                        v1.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        v1.setFocusable(true);
                    }
                };
                new Handler().postDelayed(runnable, TimeUnit.SECONDS.toMillis(5));
            }
        }

        // The deep link is cleared on every resume, whichever branch ran, so it is acted on once.
        DeepLinkHandler.clearUri();
    }

    @Override
    protected void onStart() {
        // Event registration pairs with the unregister in onDestroy; location updates pair with
        // their removal in onStop.
        super.onStart();

        // Reset sidebar screen reference
        PushNotificationStateStore.sideBarActivity = null;

        LocationUpdater.requestLocationUpdates(this);

        EventBusHelper.registerEventBus(this);
    }

    @Override
    protected void onStop() {
        // Counts are saved and location updates stopped before the activity stops.
        CountProvider.saveCounts(this);
        LocationUpdater.removeLocationUpdates(this);

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refocusing on regained window focus puts a screen reader back on the last tapped
        // control.
        if (hasFocus && lastClickedView != null) {
            lastClickedView.bringToFront();
            lastClickedView.requestFocus();
        }
    }

    @Override
    public void dismiss() {
        // Dismissible entry point, also reached from onBadgeCountChangedEvent; starts
        // BadgeRefreshTask unless finishing.
        if (!isFinishing()) {
            BadgeRefreshTask task = new BadgeRefreshTask(this);
            task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
    }

    @Override
    public void onClick(View view) {
        // Stored before dispatch so onWindowFocusChanged can refocus it.
        lastClickedView = view;

        switch (view.getId()) {
            case R.id.home_trans_notification_icon_id:
                openNotifications();
                break;
            case R.id.home_trans_info_icon_id:
                openInfo();
                break;
            case R.id.home_dashboard_button_id:
                openDashboard();
                break;

            case R.id.header_overflow_view_id:
                showOverflowMenu(view);
                break;

            // Popup items carry their label as tag; matching uses the same localized strings
            // showOverflowMenu created.
            case R.id.popup_list_item_id:
                if (popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
                String selection = ((String)view.getTag());
                if (getString(R.string.settings).equals(selection)) {
                    startActivityForResult(new Intent(HomeScreen.this, SettingsScreen.class),
                            AUTO_LOGIN);
                } else if (getString(R.string.logout).equals(selection)) {
                    logout(true);
                }
                break;

            // Home icons carry their LaunchConfig as tag; after opening, registered screens
            // refresh a second later.
            case R.id.HOME_ICON:
                LaunchConfig m = (LaunchConfig)view.getTag();
                if (m != null) {
                    openModule(m);
                    refreshListeners();
                }
                break;
            // The header login button goes through logout(true), which shows a login when logged
            // out and the logout prompt when logged in.
            case R.id.home_header_login_id:
                 logout(true);
                break;
            default:
                break;
        }
    }
}
