/*
 * Drives an expandable sidebar of app modules grouped by category, along with login and logout,
 * support, sharing, an update prompt and background loading of course data and badge counts.
 * reloadSideBar builds a table that maps each group name to its items, drops categories that have
 * no items, sorts each group and hands the result to SideBarAdapter, which renders rows and
 * badges. Taps go through openSideBarItemWithMode. It either launches the module, or it stores the
 * intent in the static pendingIntent and asks the user to log in. onActivityResult then resumes
 * that intent under request code 5. Static flags and PushNotificationStateStore fields carry state
 * between instances and tasks. Subclasses supply routed launching and session and home callbacks.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Response;
import com.c.a.courses.Terms;
import com.campus.app.modules.CoursesModule;
import com.campus.app.modules.DashboardModule;
import com.campus.app.modules.EnrollmentModule;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.AppConstants;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.LocationUpdater;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.AppLauncher;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.events.ItemList;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedInEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Dismissible;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Refreshable;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.IndexComparator;
import com.renrilor.south.florida.mobile.campuslife.tasks.AlertsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.AnnouncementsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.AssignmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.VersionCheckTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BadgesTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionKeysTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.GradesTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.LoginTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TermsTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityGroup;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Implements Dismissible so the activity itself can be passed as the completion callback to the
 * course loaders, as onLoggedInEvent and onAlertsUpdatedEvent do through refreshSidebarData(this).
 */
public abstract class BaseSideBarActivity extends ActivityGroup implements Dismissible {

    // variables
    protected BaseExpandableListAdapter sideBarAdapter;
    /**
     * Maximum phone header logo width in dp; setupHeaderLogo converts it to pixels for the current
     * density, so at density 2.0 it becomes 360 px. The same 180 is sent as w=180 in
     * loadHeaderImage's query.
     */
    protected final int headerMaxWidthDp = 180;
    /**
     * Maximum phone header logo height in dp; at density 2.0 it becomes 94 px, and it matches the
     * h=47 query parameter used when fetching the header image.
     */
    protected final int headerMaxHeightDp = 47;
    /**
     * logoutConfirmListener acts only when the clicked dialog is this instance, and sets it back
     * to null once handled.
     */
    protected Dialog logoutDialog;
    protected ExpandableListView sideBarList;
    /**
     * Default labels are replaced with localized strings in onCreate. Because they are static,
     * every instance shares the last assigned values, and openSideBarItemWithMode matches share
     * and support items by comparing item names with these labels.
     */
    protected static String settingsLabel = "Settings";
    protected static String logoutLabel = "Logout";
    protected static String shareLabel = "Share";
    protected static String supportLabel = "Support";
    /**
     * Group whose header getGroupView draws as a blank row with no expand indicator.
     */
    public static String otherGroupLabel = "Other";
    public static String helpGroupLabel = "Help";
    /**
     * Launcher used by routeItem; it receives startRoutedActivity as a method reference, so items
     * it opens go through the subclass's routing.
     */
    private AppLauncher itemClickHandler = new AppLauncher(this, this::startRoutedActivity);

    /**
     * Attached once to each newly inflated child row. Each row carries its LaunchConfig as its
     * tag, so the listener can tell which item was tapped.
     */
    protected View.OnClickListener childClickListener;
    /**
     * Intent held while the user logs in. onActivityResult case 5 starts it after a successful
     * login and then always clears it. onCreate also resets it, because it is static and would
     * otherwise survive into a new instance.
     */
    public static Intent pendingIntent;
    /**
     * Tracked as an analytics event on every onStart while it is non-blank.
     */
    protected String pendingTrackName = "";
    /**
     * Phone number waiting for the CALL_PHONE permission result under request code 201; it is
     * cleared once that result arrives.
     */
    protected String pendingCallNumber;
    /**
     * Tracker name of the module currently shown. buildSideBarItems compares it with hidden
     * modules, resetActivityGroup destroys the hosted activity registered under it, and it is set
     * to the logout tracker after a login prompt.
     */
    public static String currentTrack;
    /**
     * Tag that resetActivityGroup must match before it resets the hosted activity and reopens the
     * item.
     */
    public static String pendingActivityTag;

    /**
     * Set by buildSideBarItems when the current module has become hidden. It is consumed at the
     * end of reloadSideBar, which then calls onSessionChanged once.
     */
    protected static boolean needsReload = false;
    /**
     * One-shot flag that makes the next loadDashboardModules or loadAnnouncements call do nothing
     * except clear it. It is set after login when the pending item uses the courses or dashboard
     * icon.
     */
    protected static boolean skipNextRefresh = false;
    /**
     * One-shot flag consumed by refreshNotifications. It is set after login when the pending item
     * uses the notifications icon.
     */
    protected static boolean skipNextNotificationRefresh = false;

    /**
     * Confirms logout. The dialog is dismissed and forgotten for any button, but only the positive
     * button logs out. A remote logout runs when an SSO URL is configured or the shared update
     * flag is already set; otherwise the session is cleared locally. A LoggedOutEvent is posted on
     * either path.
     */
    protected DialogInterface.OnClickListener logoutConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(logoutDialog)) {
                logoutDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A configured SSO URL forces the remote logout path by raising the shared
                    // flag that is checked next.
                    if (ModuleConfig.autoLogoutSettings.getResource() != null
                            && !CommonUtils.isBlank(ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl"))) {
                        PushNotificationStateStore.isUpdateAvailable = true;
                    }

                    // The remote path uses the custom-tabs web login when Util.shouldUseCustomTabs
                    // allows it, and LogoutTask otherwise. The flag is lowered afterwards so the
                    // next logout decides again from configuration.
                    if (PushNotificationStateStore.isUpdateAvailable) {
                        if (Util.shouldUseCustomTabs(BaseSideBarActivity.this)) {
                            WebLoginCustomTabsActivity.launch(BaseSideBarActivity.this, false);
                        } else {
                            new LogoutTask(BaseSideBarActivity.this).executeOnExecutor(TaskExecutor.getExecutor());
                        }
                        PushNotificationStateStore.isUpdateAvailable = false;
                    } else {
                        // Session data is cleared before notifications and the sidebar are
                        // rebuilt, so those rebuilds run against the cleared session. Subclasses
                        // are told last.
                        clearSession();
                        refreshNotifications();
                        reloadSideBar();
                        onSessionChanged();
                    }

                    EventBus.getDefault().post(new LoggedOutEvent());
                }
                logoutDialog = null;
            }
        }
    };

    protected View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // false means ModuleConfig.isLogoutButtonEnabled() decides whether the button
                // restarts the app or asks for confirmation. Any exception is printed instead of
                // reaching the click dispatcher.
                showLogoutDialog(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Returns null for a null name without searching; otherwise it looks the item up in
     * ModuleLists by name.
     */
    public static LaunchConfig findSideBarItem(String name) {
        if (name == null) return null;
        return ModuleLists.findItem(name);
    }

    /**
     * Installs LinkMovementMethod only when the view allows clickable links and has no link
     * movement method yet. Without it, the URLSpan added by setupSponsorText would not respond to
     * taps.
     */
    private void enableLinks(TextView textView) {
        MovementMethod m = textView.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Sorts each group's list in place with IndexComparator; the table itself is unchanged.
     */
    private void sortAllItems(Hashtable<String, ArrayList<LaunchConfig>> allItems) {
        for (ArrayList<LaunchConfig> items : allItems.values()) {
            ListSorter.sortWith(items, new IndexComparator());
        }
    }

    /**
     * Appends the item to its group's list, creating the list on first use. A null table or item
     * is ignored. Duplicates are not checked, so adding the same item twice shows it twice.
     */
    private static void addToGroup(Hashtable<String, ArrayList<LaunchConfig>> allItems, String groupName, LaunchConfig sideBarItem) {
        if (allItems == null || sideBarItem == null) return;
        ArrayList<LaunchConfig> groupItems = allItems.get(groupName);

        if (groupItems != null) {
            groupItems.add(sideBarItem);
        } else {
            groupItems = new ArrayList<>();
            groupItems.add(sideBarItem);

            allItems.put(groupName, groupItems);
        }
    }

    /**
     * Nothing is shown while the activity is finishing.
     */
    private void showUpdatePrompt() {
        if (!isFinishing()) {
            // Positive opens the store page for Main.appPackage through a market URI. Negative
            // postpones the prompt for a week. Any other button returns before dismiss, which
            // leaves the dialog open.
            final Dialog updateDialog = DialogFactory.createTwoButtonDialog(BaseSideBarActivity.this, getString(R.string.upgrade_app_now),
                    getString(R.string.ok), getString(R.string.reminder_upgrade_app_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    //Open Android Market
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Main.appPackage)));
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    postponeUpdatePrompt();
                                    break;
                                default:
                                    return;
                            }

                            dialog.dismiss();
                        }
                    });

            updateDialog.show();
            // After show, the window exists, so the custom panel's parent can be found and its
            // minimum height set to 0 to keep it from reserving empty space.
            Window dialogWindow = updateDialog.getWindow();
            if (dialogWindow != null) {
                View custom = dialogWindow.findViewById(android.R.id.custom);
                if (custom != null) {
                    ((View) custom.getParent()).setMinimumHeight(0);
                }
            }
        }
    }

    /**
     * Receives the version check result. The result is cast to Boolean, the base class's
     * onPostExecute still runs first, and the prompt appears only when an update is reported.
     */
    public class UpdateCheckTask extends VersionCheckTask {
        @Override
        protected void onPostExecute(Object result) {
            onUpdateChecked((Boolean) result);
        }

        protected void onUpdateChecked(Boolean updateAvailable) {
            super.onPostExecute(updateAvailable);

            if (updateAvailable) {
                showUpdatePrompt();
            }
        }
    }

    /**
     * A missing nextAppear key defaults to the current time, so the first check returns true.
     * After postponeUpdatePrompt, checks return false until the stored time is reached.
     */
    private boolean shouldShowUpdatePrompt() {
        SharedPreferences sp = getSharedPreferences("update_pref", MODE_PRIVATE);
        long nextAppear = sp.getLong("nextAppear", System.currentTimeMillis());
        long currTime = System.currentTimeMillis();
        return currTime >= nextAppear;
    }

    private void postponeUpdatePrompt() {
        // when user chooses "Remind me later", next time should be a week later
        long nextTime = System.currentTimeMillis() + 7 * 24 * 3600 * 1000L;
        // 7 * 24 * 3600 is computed as int 604800, then multiplied by 1000L as a long, giving
        // 604,800,000 ms. apply writes asynchronously.
        SharedPreferences.Editor sp = getSharedPreferences("update_pref", MODE_PRIVATE).edit();
        sp.putLong("nextAppear", nextTime).apply();
    }

    /**
     * Reads the "track" extra. When it is absent, the component's class name is used, or "unknown"
     * when there is no component. The value is written back to the intent so later calls return
     * the same name.
     */
    protected String getTrackName(Intent view) {
        String trackName = view.getStringExtra("track");
        if (trackName == null) {
            ComponentName component = view.getComponent();
            trackName = (component == null) ? "unknown" : component.getClassName();
            view.putExtra("track", trackName);
        }

        return trackName;
    }

    /**
     * Null-safe lookup that returns null when either the dictionary or the key is missing.
     */
    protected String getStringValue(PlistDict plistDict, String key) {
        if ((plistDict != null) && (plistDict.getString(key) != null)) {
            return plistDict.getString(key);
        }

        return null;
    }

    /**
     * Starts from ModuleLists' merged items and matches each one to a visible module by iconUrl.
     * Unmatched items are skipped; matched ones take the module key as titleBar and its
     * notification count as priority. Fixed Help entries are appended at the end with indexes 995
     * to 999.
     */
    protected Hashtable<String, ArrayList<LaunchConfig>> buildSideBarItems(Context context) {
        Hashtable<String, ArrayList<LaunchConfig>> allItems = new Hashtable<>();

        List<LaunchConfig> items = ModuleLists.getMergedItems();
        List<DirectoryItem> modules = ModuleLists.getVisibleModules();

        for (LaunchConfig item : items) {
            DirectoryItem module = ModuleLists.findModuleIn(modules, item.iconUrl);
            if (module == null) continue;
            item.titleBar = module.getKey();
            item.priority = module.getNotifCount();

            // Loading recently added icons from server
            if (!CommonUtils.isBlank(item.subtitle) && PushNotificationStateStore.bitmapCache.get(item.subtitle) == null && !module.isImageDownloaded()) {
                // A download starts only when the item has an icon URL in subtitle, no cached
                // bitmap and no downloaded flag on its module. The else branch's condition reduces
                // to: module visible, flagged downloaded, URL non-blank and nothing cached. In
                // that case the flag is cleared so a later build downloads the icon again.
                new SideBarActivity.IconLoadTask(context, item).executeOnExecutor(TaskExecutor.getExecutor(), new Object[0]);
            } else if ((module.isImageDownloaded() || CommonUtils.isBlank(item.subtitle)) && module.isVisible() && module.isImageDownloaded() && !CommonUtils.isBlank(item.subtitle) && PushNotificationStateStore.bitmapCache.get(item.subtitle) == null) {
                // Handle case to revert flag, after icon removed from server
                module.setImageDownloaded(false);
            }

            // If the module now hidden is the one on screen, reloadSideBar must notify the
            // subclass.
            if (!module.isVisible() && module.getTracker().equalsIgnoreCase(currentTrack)) {
                needsReload = true;
            }

            // Hidden modules are left out; visible ones are grouped by their footer value.
            if (module.isVisible()) {
                addToGroup(allItems, item.footer, item);
            }
        }

        //Add module settings item
        LaunchConfig item = new LaunchConfig(settingsLabel, R.drawable.settings, 998, false, Analytics.TRACK_SETTINGS, null, SettingsScreen.class, SideBarActivity.helpGroupLabel);
        // Settings is always added to the Help group, even without home screen settings.
        addToGroup(allItems, SideBarActivity.helpGroupLabel, item);

        // Share, About, Support and Logout appear only when the home screen settings resource
        // exists.
        PlistDict plistDict = ModuleConfig.homeScreenSettings.getResource();
        if (plistDict != null) {

            //Add Share module
            item = new LaunchConfig(shareLabel, R.drawable.share, 995, false, Analytics.TRACK_SHARE, null, InfoScreen.class, SideBarActivity.helpGroupLabel);
            addToGroup(allItems, SideBarActivity.helpGroupLabel, item);

            //Add About module
            LaunchConfig itemNativeAbout = ModuleLists.findItem(Analytics.TRACK_ABOUT);
            // About reuses the configured About item's name, icon, privacy flag and tracker when
            // one exists; otherwise it falls back to the bundled label and icon.
            if (itemNativeAbout != null) {
                item = new LaunchConfig(itemNativeAbout.name, itemNativeAbout.colorIndex, 996, itemNativeAbout.enabled, itemNativeAbout.iconUrl, null, InfoScreen.class, SideBarActivity.helpGroupLabel);
                addToGroup(allItems, SideBarActivity.helpGroupLabel, item);
            } else {
                item = new LaunchConfig(getString(R.string.about), R.drawable.info, 996, false, Analytics.TRACK_ABOUT, null, InfoScreen.class, SideBarActivity.helpGroupLabel);
                addToGroup(allItems, SideBarActivity.helpGroupLabel, item);
            }

            //Add Support module
            if ((plistDict.getDict("contactPhone") != null) || (plistDict.getDict("supportUrl") != null) || (plistDict.getString("supportUrl") != null) || (plistDict.getDict("supportEmail") != null) || (plistDict.getString("supportEmail") != null)) {
                // Support is added when any contact source exists: a phone dictionary, or a
                // support URL or email given either as a dictionary or as a plain string.
                item = new LaunchConfig(supportLabel, R.drawable.support_icon, 997, false, supportLabel, null, InfoScreen.class, SideBarActivity.helpGroupLabel);
                addToGroup(allItems, SideBarActivity.helpGroupLabel, item);
            }

            //Add Logout module
            if ((ModuleConfig.autoLogoutSettings.getResource() != null) && CommonUtil.isLoggedIn()) {
                // Logout needs login settings and an active login. Its target is null, so
                // openSideBarItemWithMode builds no intent for it.
                item = new LaunchConfig(logoutLabel, R.drawable.icon_lock_power, 999, false, Analytics.TRACK_LOGOUT, null, null, SideBarActivity.helpGroupLabel);
                addToGroup(allItems, SideBarActivity.helpGroupLabel, item);
            }
        }

        return allItems;
    }

    protected void setupHeaderLogo() {
        //Set the right side text
        setupSponsorText();

        //Get the header dimensions
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // On tablets these stay 0 and the logo size is not capped. loadHeaderImage's tablet branch
        // does not use them.
        int computedWidth = 0;
        int computedHeight = 0;
        ImageView headerLogo = findViewById(R.id.home_header_logo_id);
        if (!TabletHelper.isTablet(this)) {
            computedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) headerMaxWidthDp, dm);
            computedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) headerMaxHeightDp, dm);

            //Set max header size
            headerLogo.setMaxHeight(computedHeight);
            // Caps the logo at 180 x 47 dp on phones before any image is loaded into it.
            headerLogo.setMaxWidth(computedWidth);
        }

        // Without a stored configuration name, neither the text label nor the header image is set
        // up.
        String configName = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config_name");
        if (configName != null) {
            // When the label replaces the logo, setSelected(true) lets a marquee-style TextView
            // scroll the name.
            if ("true".equals(ModuleConfig.moduleSettings.getResource().getString("showUniversityNameLabel"))) {    // shows text only if key exists and value is true
                headerLogo.setVisibility(View.GONE);
                TextView headerText = findViewById(R.id.home_header_logo_text);
                headerText.setVisibility(View.VISIBLE);
                headerText.setTextColor(Style.getTextBannerColor(this));
                headerText.setText(configName);
                headerText.setSelected(true);
            } else {
                headerLogo.setVisibility(View.VISIBLE);
                loadHeaderImage("Home", computedWidth, computedHeight, headerLogo);
            }
        }
    }

    /**
     * setFlags false sends normal launches through startRoutedActivity rather than starting them
     * directly.
     */
    protected void openSideBarItem(LaunchConfig sideBarItem) {
        openSideBarItemWithMode(sideBarItem, false);
    }

    /**
     * Items with a target are handled in priority order: external link, share, support dialog on
     * tablets, SSO web login, and finally a module intent. Items without a target are routed or
     * shared by tracker name. setFlags chooses a direct startActivity over the routed launch.
     */
    protected void openSideBarItemWithMode(LaunchConfig sideBarItem, boolean setFlags) {
        if (sideBarItem != null) {
            if (sideBarItem.target != null) {
                // showBack items open their group value as an external URL, with enabled passed as
                // the private flag.
                if (sideBarItem.showBack) {
                    Analytics.getInstance().trackEvent(sideBarItem.iconUrl);
                    openExternalUrl(sideBarItem.group, sideBarItem.enabled);
                    return;
                } else if (sideBarItem.name.equalsIgnoreCase(shareLabel)) {
                    if (!CommonUtils.isBlank(sideBarItem.iconUrl)) {
                        Analytics.getInstance().trackEvent(sideBarItem.iconUrl);
                    }
                    shareApp(getString(R.string.checkout_this_app), ShareAppScreen.getAppShareText());
                    return;
                } else if (sideBarItem.name.equalsIgnoreCase(supportLabel) && TabletHelper.isTablet(this)) {
                    if (!CommonUtils.isBlank(sideBarItem.iconUrl)) {
                        Analytics.getInstance().trackEvent(sideBarItem.iconUrl);
                    }
                    showSupportDialog();
                    return;
                } else if (!CommonUtils.isBlank(sideBarItem.note) && sideBarItem.note.equalsIgnoreCase("sso")) {
                    PushNotificationStateStore.isUpdateAvailable = true;
                    boolean shouldUseCustomTabs = Util.shouldUseCustomTabs(this);

                    if (shouldUseCustomTabs) {
                        WebLoginCustomTabsActivity.launch(this, true);
                        return;
                    }

                    Intent sidebarIntent = new Intent(this, WebLoginScreen.class);

                    sidebarIntent.putExtra("com.dub.app.icon_id", sideBarItem.colorIndex);
                    sidebarIntent.putExtra("com.dub.app.banner_title", sideBarItem.name);
                    sidebarIntent.putExtra("com.dub.app.web_url", sideBarItem.group);
                    sidebarIntent.putExtra("routeViaSideBar", true);

                    if (!CommonUtils.isBlank(sideBarItem.iconUrl)) {
                        Analytics.getInstance().trackEvent(sideBarItem.iconUrl);
                    }

                    // shouldUseCustomTabs is always false here because that case already returned,
                    // so only setFlags selects a direct start.
                    if (setFlags || shouldUseCustomTabs) {
                        startActivity(sidebarIntent);
                    } else {
                        startRoutedActivity(sidebarIntent);
                    }
                    return;
                }

                // Builds the module intent. Custom-tabs targets are marked so that the launch code
                // below and onActivityResult start them for a result.
                Intent intent = new Intent(this, sideBarItem.target);
                if (sideBarItem.target == WebCustomTabsActivity.class) {
                    intent.putExtra("customtabs", true);
                }
                intent.putExtra("com.dub.app.icon_id", sideBarItem.colorIndex);
                intent.putExtra("com.dub.app.banner_title", sideBarItem.name);
                intent.putExtra("routeViaSideBar", true);
                intent.putExtra("track", sideBarItem.iconUrl);
                intent.putExtra("senddubtime", sideBarItem.hidden);
                // true when the item's detail is one of AppConstants.moduleIds.
                intent.putExtra("key_need_refresh", isSpecialModule(sideBarItem));

                if (sideBarItem.group != null) {
                    intent.putExtra("com.dub.app.web_url", sideBarItem.group);
                }

                intent.putExtra("com.dub.app.mobile_ready", sideBarItem.fullScreen);
                if (sideBarItem.subtitle != null) {
                    intent.putExtra("com.dub.app.image_url", sideBarItem.subtitle);
                }

                // set isPrivate flag
                intent.putExtra("com.dub.app.vanilla.module_private", sideBarItem.enabled);

                // Forwards push-notification extras from this activity's launch intent. Each
                // one-shot extra is removed after copying so a later tap does not reuse it. The
                // refresh extra is copied but kept. A course id also sets the stored
                // showInitialSidebar property to "false".
                Intent modalIntent = getIntent();
                if (modalIntent != null && modalIntent.getExtras() != null) {
                    if (getIntent().getBooleanExtra("com.dub.app.refresh", false)) {
                        intent.putExtra("com.dub.app.refresh", true);
                    }

                    String courseId = getIntent().getStringExtra("com.dub.app.vanilla.push_service_course_id");
                    if (!CommonUtils.isBlank(courseId)) {
                        intent.putExtra("com.dub.app.vanilla.push_service_course_id", courseId);
                        getIntent().removeExtra("com.dub.app.vanilla.push_service_course_id");
                        PropertyStore.getInstance().setProperty("showInitialSidebar", "false");
                    }

                    String pushActionType = getIntent().getStringExtra("com.dub.app.vanilla.push_service_action_id");
                    if (!CommonUtils.isBlank(pushActionType)) {
                        getIntent().removeExtra("com.dub.app.vanilla.push_service_action_id");
                        intent.putExtra("com.dub.app.vanilla.push_service_action_id", pushActionType);
                    }

                    String pushKey = getIntent().getStringExtra("com.dub.app.vanilla.push_notification_unique_key");
                    if (!CommonUtils.isBlank(pushKey)) {
                        getIntent().removeExtra("com.dub.app.vanilla.push_notification_unique_key");
                        intent.putExtra("com.dub.app.vanilla.push_notification_unique_key", pushKey);
                    }

                    // 0 is treated as "no key", so a key whose value is 0 is not forwarded.
                    int dubKey = getIntent().getIntExtra("com.dub.app.vanilla.push_notification_key", 0);
                    if (dubKey != 0) {
                        getIntent().removeExtra("com.dub.app.vanilla.push_notification_key");
                        intent.putExtra("com.dub.app.vanilla.push_notification_key", dubKey);
                    }
                }

                // Opens immediately when the item is not private or the user is logged in.
                if (!sideBarItem.enabled || CommonUtil.isLoggedIn()) {
                    if (!CommonUtils.isBlank(sideBarItem.iconUrl)) {
                        Analytics.getInstance().trackEvent(sideBarItem.iconUrl);
                    }

                    // Custom-tabs intents bypass the setFlags choice and always use request code
                    // 1. Its result refreshes notifications unless the result code is 3.
                    boolean isWebCustomTab = intent.getBooleanExtra("customtabs", false);

                    // custom tabs are started for result, everything else directly or routed
                    if (setFlags) {
                        if (!isWebCustomTab) {
                            startActivity(intent);
                            return;
                        }
                    } else if (!isWebCustomTab) {
                        startRoutedActivity(intent);
                        return;
                    }
                    startActivityForResult(intent, 1);
                } else if (ModuleConfig.autoLogoutSettings.getResource() == null) {
                    Toast.makeText(this, sideBarItem.name + " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT).show();
                } else {
                    // Parks the intent for onActivityResult case 5 and lowers the sound flag,
                    // which case 5 raises again. No login screen opens while
                    // LoggedOutDialogActivity.shown is true, but the intent is still parked.
                    pendingIntent = intent;
                    PushNotificationStateStore.isSoundEnabled = false;
                    String sso = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");

                    if (!LoggedOutDialogActivity.shown) {
                        if (!CommonUtils.isBlank(sso)) {
                            PushNotificationStateStore.isUpdateAvailable = true;
                            if (Util.shouldUseCustomTabs(this)) {
                                WebLoginCustomTabsActivity.launch(this, true);
                            } else {
                                Intent ssoIntent = new Intent(this, WebLoginScreen.class);

                                ssoIntent.putExtra("com.dub.app.banner_button_label", getString(R.string.cancel));
                                ssoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Request code 5 makes onActivityResult resume the parked intent
                                // after login.
                                startActivityForResult(ssoIntent, 5);
                            }
                        } else {
                            CommonUtil.showLoginWithButtonLabel(this, getString(R.string.back));
                        }

                        currentTrack = Analytics.TRACK_LOGOUT;
                    }
                }
            } else if (sideBarItem.iconUrl.startsWith("App Module")) {
                // Items without a target whose tracker starts with "App Module" go through
                // AppLauncher, which in turn uses startRoutedActivity.
                Analytics.getInstance().trackEvent(sideBarItem.iconUrl);
                routeItem(sideBarItem);
            } else if (sideBarItem.iconUrl.equals(Analytics.TRACK_SHARE_CONTENT)) {
                // Share-content items compose an email with menuLabel as the title and header as
                // the body.
                Analytics.getInstance().trackEvent(Analytics.TRACK_SHARE_CONTENT);

                shareText(sideBarItem.menuLabel, sideBarItem.header);
            }
        }
    }

    protected void openWebUrl(BaseSideBarActivity activity, String url) {
        try {
            if (!CommonUtils.isBlank(url)) {
                String scheme = "http://";

                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = scheme + url;
                }

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.unable_open_browser_msg) + url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a mailto intent with the body as EXTRA_TEXT. The subject is added only when
     * non-blank, so the support dialog's empty subject is omitted. A chooser is always shown.
     */
    protected void sendSupportEmail(BaseSideBarActivity activity, String supportEmailId, String supportEmailSubject, String supportEmailBody) {
        Intent openEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmailId));
        openEmailIntent.putExtra(Intent.EXTRA_TEXT, supportEmailBody);
        openEmailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (!CommonUtils.isBlank(supportEmailSubject)) {
            openEmailIntent.putExtra(Intent.EXTRA_SUBJECT, supportEmailSubject);
        }

        activity.startActivity(Intent.createChooser(openEmailIntent, activity.getString(R.string.send_email)));
    }

    /**
     * The first call after skipNextRefresh is set only clears the flag. Otherwise it needs
     * calendar settings, a login, a non-blank URL and the courses module. Dashboard items are
     * built on first use before DashboardLoadTask starts.
     */
    protected void loadDashboardModules(Dismissible dialog) {
        if (skipNextRefresh) {
            skipNextRefresh = false;
        } else {
            if (ModuleConfig.calendarSettings.getResource() != null && CommonUtil.isLoggedIn()) {
                String courseUrl = ModuleConfig.calendarSettings.getResource().getString("url");
                // Private by default. A non-blank "private" value in the courses module record
                // overrides this: "true" keeps it private, and any other value, such as "no",
                // makes it public.
                boolean courseIsPrivate = true;
                if (PushNotificationStateStore.coursesModuleRecord != null) {
                    String privateStr = PushNotificationStateStore.coursesModuleRecord.getString("private");
                    if (!CommonUtils.isBlank(privateStr)) {
                        courseIsPrivate = "true".equals(privateStr);
                    }
                }
                if (!CommonUtils.isBlank(courseUrl)) {
                    boolean hasModule = ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName);
                    if (hasModule && DashboardScreen.dashboardItems.isEmpty()) {
                        DashboardScreen.buildDashboardItems(this);
                    }

                    if (hasModule && !isFinishing()) {
                        new DashboardLoadTask(this, courseUrl, courseIsPrivate, dialog).executeOnExecutor(TaskExecutor.getExecutor());
                    }
                }
            }
        }
    }

    /**
     * Fetches the configured header image when a "use_images" key exists (its value is not read)
     * and image_url starts with "http". Without that key, the bundled logo is set as the image, or
     * as the background for other views. If the key exists but the URL is blank or not http,
     * nothing changes.
     */
    protected void loadHeaderImage(String imageText, int computedWidth, int computedHeight, View container) {
        //Load header image
        String imageUrl = Style.getConfig() == null ? null : Style.getConfig().getString("image_url");

        //Check if header has to be displayed
        if (Style.getConfig() != null && Arrays.asList(Style.getConfig().getKeys()).contains("use_images")) {
            // The separator depends on whether the URL already has a query. A URL with no '?' and
            // the text "Home" gets "?t=Home&w=180&h=47"; a URL that already has one gets
            // "&t=Home&w=180&h=47". The text is URI-encoded.
            if (!CommonUtils.isBlank(imageUrl) && imageUrl.startsWith("http")) {
                String params = (imageUrl.contains("?") ? '&' : '?') + "t=" + Uri.encode(imageText) + "&w=180&h=47";
                // Phones cap the view height and fetch at the computed pixel size. Tablets use
                // HeaderImageTask's fixed 270 x 70 request.
                if (!TabletHelper.isTablet(this)) {
                    if (container instanceof ImageView) {
                        ((ImageView) container).setMaxHeight(computedHeight);
                    }
                    new HeaderImageTask(this, imageUrl + params, container, computedWidth, computedHeight).executeOnExecutor(TaskExecutor.getExecutor(), new Object[0]);
                } else {
                    new HeaderImageTask(this, imageUrl + params, container).executeOnExecutor(TaskExecutor.getExecutor(), new Object[0]);
                }
            }
        } else {
            if (container instanceof ImageView) {
                ((ImageView) container).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo_header));
            } else {
                container.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.logo_header)));
            }
        }
    }

    protected void shareApp(String group, String subTitle) {
        // The parameters are not read. The share screen gets its layout, back label and title as
        // resource ids, and a flag that hides its back button.
        Intent shareIntent = new Intent(this, ShareAppScreen.class);

        shareIntent.putExtra("container", R.layout.screen_share_app_email);
        shareIntent.putExtra("backButton", R.string.back);
        shareIntent.putExtra("com.dub.app.banner_title", R.string.share_app);
        shareIntent.putExtra("key_no_back_button", true);

        startActivity(shareIntent);
    }

    /**
     * A blank URL shows an error toast. A private URL opened while logged out is parked and the
     * login screen opens for request code 5, but only when login settings exist and no logged-out
     * dialog is showing. Otherwise the URL opens at once.
     */
    protected void openExternalUrl(String url, boolean isPrivate) {
        if (!CommonUtils.isBlank(url)) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (isPrivate && !CommonUtil.isLoggedIn()) {
                if (ModuleConfig.autoLogoutSettings.getResource() != null && !LoggedOutDialogActivity.shown) {
                    // Save intent till you're logged back in
                    pendingIntent = intent;
                    // This marker makes onActivityResult case 5 start the parked intent with plain
                    // startActivity instead of routing it.
                    intent.putExtra("open_in_native", "true");

                    Intent loginId = new Intent(this, LoginScreen.class);

                    loginId.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    startActivityForResult(loginId, 5);
                }
            } else {
                try {
                    // Starting from the application context works because FLAG_ACTIVITY_NEW_TASK
                    // was added above. A missing viewer app produces a toast.
                    getApplication().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
                }

                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.error_msg_enter_valid_url), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the header logout button is enabled and forceDialog is false, no dialog appears:
     * configuration is forgotten, SplashScreen starts and this activity finishes. Otherwise a
     * confirmation dialog is handed to logoutConfirmListener.
     */
    protected void showLogoutDialog(boolean forceDialog) {
        if (ModuleConfig.isLogoutButtonEnabled() && !forceDialog) {
            SettingsScreen.forgetConfig();
            super.startActivity(new Intent(this, SplashScreen.class));
            super.finish();
            return;
        }

        logoutDialog = DialogFactory.createTitledDialog(this, getString(R.string.logout_warning_msg), getString(R.string.yes),
                getString(R.string.no), logoutConfirmListener, getString(R.string.logout));
        logoutDialog.show();
    }

    /**
     * Button visibility and listener both follow ModuleConfig.isLogoutButtonEnabled(); a layout
     * without the button is ignored.
     */
    protected void setupLogoutButton() {
        ImageView logoutButton = findViewById(R.id.home_header_logout_id);
        if (logoutButton != null) {
            int visibility;
            if (ModuleConfig.isLogoutButtonEnabled()) {
                logoutButton.setOnClickListener(logoutClickListener);
                visibility = View.VISIBLE;
            } else {
                logoutButton.setOnClickListener(null);
                visibility = View.GONE;
            }
            logoutButton.setVisibility(visibility);
        }
    }

    /**
     * Handles the request code first, then the result code, so one result can both resume a
     * pending launch and restart or finish the activity. Example: request 5 with result 3 first
     * opens the parked intent, then starts SplashScreen and finishes.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                // result code 3 restarts the app below
                if (resultCode != 3) {
                    // Request 1 covers custom-tabs modules. Their return refreshes notifications
                    // unless the app is restarting.
                    refreshNotifications();
                }
                break;

            case 5:
                //If new login and there is a sidebar pendingIntent then open it
                if (CommonUtil.isLoggedIn()) {

                    // All post-login work happens only when the user really is logged in. The
                    // parked intent is dropped after this case either way.
                    int iconId = 0;
                    if (pendingIntent != null) {
                        iconId = pendingIntent.getIntExtra("com.dub.app.icon_id", 0);
                        PushNotificationStateStore.isSoundEnabled = true;
                    }

                    // The parked item's icon decides which one-shot skip flag to set for the next
                    // refresh.
                    if (iconId == R.drawable.icon_courses || iconId == R.drawable.icon_dashboard) {
                        skipNextRefresh = true;
                    }

                    if (iconId == R.drawable.icon_notifications) {
                        skipNextNotificationRefresh = true;
                    }

                    // The handler is bound to the calling thread's looper. Notifications refresh
                    // after 3 s. When the enrollment module exists and the parked item isn't
                    // enrollment, a terms fetch starts after 10 s.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshNotifications();
                        }
                    }, 3000L);

                    if (ModuleConfig.hasModule(EnrollmentModule.moduleName, EnrollmentModule.rootVcName) && iconId != R.drawable.icon_enrollment) {
                        final String courseUrl = ModuleConfig.courseSettings.getResource().getString("url");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new BannerFetchTask(BaseSideBarActivity.this, courseUrl, false).executeOnExecutor(TaskExecutor.getExecutor());
                            }
                        }, 10000L);

                    }

                    // Intents marked open_in_native start directly and toast if no app handles
                    // them. Custom-tabs intents start for request 1, and all others are routed.
                    if (pendingIntent != null) {
                        String isVanilla = pendingIntent.getStringExtra("open_in_native");
                        if (!CommonUtils.isBlank(isVanilla)) {
                            try {
                                startActivity(pendingIntent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (pendingIntent.getBooleanExtra("customtabs", false)) {
                                startActivityForResult(pendingIntent, 1);
                            } else {
                                startRoutedActivity(pendingIntent);
                            }
                        }
                    }
                }

                pendingIntent = null;
                break;

            case 6:
                // Request 6 performs the same local logout steps as the confirmation dialog,
                // without notifying subclasses.
                clearSession();
                refreshNotifications();
                reloadSideBar();
                break;

            default:
                break;
        }

        switch (resultCode) {
            case 3: {
                //Start splash screen
                Intent splashIntent = new Intent(this, SplashScreen.class);
                // Result 3 clears the task and restarts at SplashScreen, then falls through to
                // finish below. Result 4 only finishes.
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(splashIntent);
                break;
            }

            case 4:
                break;

            case 6:
            case 7:
                // Results 6 and 7 notify the subclass of a session change, and result 8 returns to
                // home. These return without finishing, as does any other result code.
                onSessionChanged();
                return;

            case 8:
                onBackToHome();
                return;

            default:
                return;
        }

        //Finish current activity
        finish();
    }

    protected void resetSettings(Context context) {
        SettingsScreen.clearCookies();
    }

    /**
     * Subclasses start an intent inside the sidebar container; direct launches use startActivity
     * instead.
     */
    public abstract void startRoutedActivity(Intent intent);

    /**
     * Same guards as loadDashboardModules, but there is no skip flag and no dashboard item list,
     * and the course loading runs through ModuleLoadTask.
     */
    protected void loadModulesFor(Dismissible dialog) {
        if (ModuleConfig.calendarSettings.getResource() != null && CommonUtil.isLoggedIn()) {
            String courseUrl = ModuleConfig.calendarSettings.getResource().getString("url");
            boolean courseIsPrivate = true;
            if (PushNotificationStateStore.coursesModuleRecord != null) {
                String privateStr = PushNotificationStateStore.coursesModuleRecord.getString("private");
                if (!CommonUtils.isBlank(privateStr)) {
                    courseIsPrivate = "true".equals(privateStr);
                }
            }
            // Starts only with a non-blank URL, the courses module present, and the activity not
            // finishing.
            if (!CommonUtils.isBlank(courseUrl) && ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName) && !isFinishing()) {
                new ModuleLoadTask(this, courseUrl, courseIsPrivate, dialog).executeOnExecutor(TaskExecutor.getExecutor());
            }
        }
    }

    /**
     * A blank number is ignored. A device without a dialer gets a toast instead of an exception.
     */
    protected void callPhone(String call) {
        if (!CommonUtils.isBlank(call)) {
            try {
                IntentHelper.dialPhone((Context) this, call);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(BaseSideBarActivity.this, getString(R.string.no_calling_facility), Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void shareText(String title, String about) {
        IntentHelper.composeEmailWithBody((Context) this, title, about, (CharSequence) null);
    }

    /**
     * Linear scan of AppConstants.moduleIds. A null detail never matches, because id.equals(null)
     * is false.
     */
    protected boolean isSpecialModule(LaunchConfig item) {
        for (String id : AppConstants.moduleIds) {
            if (id.equals(item.detail)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored property is read as epoch milliseconds. Zero or negative values are ignored. A
     * value in the past clears the session, so a stored "1000" logs out at once. Text that doesn't
     * parse is only logged.
     */
    protected void autoLogoutIfExpired() {
        if (ModuleConfig.isAutoLogoutEnabled()) {
            // Determine if the session is expired
            String sessionExpireAtStr = PropertyStore.getInstance().getProperty("com.dub.app.auto_logout_time");
            if (!CommonUtils.isBlank(sessionExpireAtStr)) {
                long sessionExpireAt;
                try {
                    sessionExpireAt = Long.parseLong(sessionExpireAtStr);
                    if ((sessionExpireAt > 0) && (System.currentTimeMillis() > sessionExpireAt)) {
                        // Log the user out locally (clear data).
                        clearSession();
                    }
                } catch (NumberFormatException e) {
                    Log.i("DubLabs", "BaseSideBarActivity.autoLogout, Long parse error, value:\"" + sessionExpireAtStr + "\", exception:" + e.getMessage());
                }
            }
        }
    }

    public abstract void handleNewIntent(Intent intent);

    protected void routeItem(LaunchConfig item) {
        itemClickHandler.launchApp(item);
    }

    /**
     * Badge counts always load. Then exactly one loader runs: the dashboard loader when the
     * courses widget applies, otherwise the course module loader when calendar settings and a
     * login exist, otherwise announcements when no data source is active.
     */
    protected void refreshSidebarData(Dismissible dialog) {
        loadBadgeCounts();

        if (hasCoursesWidget()) {
            loadDashboardModules(dialog);
        } else if (hasLoginUrl()) {
            loadModulesFor(dialog);
        } else if (!CommonUtil.hasActiveDataSource()) {
            loadAnnouncements();
        }
    }

    /**
     * Works only when tag matches pendingActivityTag. On the UI thread it logs out locally,
     * destroys the hosted activity under currentTrack, clears the track, tag and selected term,
     * then reopens the item named by tag. Exceptions are printed.
     */
    public void resetActivityGroup(String tag) {
        if (pendingActivityTag.equals(tag)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        clearSession();
                        refreshNotifications();
                        reloadSideBar();

                        getLocalActivityManager().destroyActivity(currentTrack, true);
                        currentTrack = null;
                        pendingActivityTag = null;
                        clearCachedBanner();
                        LaunchConfig item = findSideBarItem(tag);
                        openSideBarItem(item);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reached from the Support item, which buildSideBarItems adds only when the home screen
     * settings resource exists. The options are collected as one comma-joined string and split
     * into dialog items. With a URL and an email, the result is the URL title (or the website
     * label) followed by the email label.
     */
    protected void showSupportDialog() {
        PlistDict plistDict = ModuleConfig.homeScreenSettings.getResource();
        String phoneNumber = getStringValue(plistDict.getDict("contactPhone"), "value");
        String[] helpLabels = null;

        String helpLabel = null;
        if (phoneNumber != null) {
            helpLabel = getString(R.string.helpdesk_string);
        }

        // A dictionary value takes precedence over a plain string under the same key; the email
        // lookup below works the same way.
        String supportUrl = getStringValue(plistDict.getDict("supportUrl"), "value");
        if (supportUrl == null) {
            supportUrl = plistDict.getString("supportUrl");
        }

        if (supportUrl != null) {
            helpLabel = getStringValue(plistDict.getDict("supportUrl"), "title");
            if (helpLabel == null || helpLabel.length() <= 0) {
                helpLabel = getString(R.string.website_string);
            }
        }

        String supportEmailId = getStringValue(plistDict.getDict("supportEmail"), "value");
        if (supportEmailId == null) {
            supportEmailId = plistDict.getString("supportEmail");
        }

        if (supportEmailId != null) {
            if (CommonUtils.isBlank(helpLabel)) {
                helpLabel = getString(R.string.email);
            } else {
                helpLabel += "," + getString(R.string.email);
            }
        }

        // With no support channel configured, no dialog is shown.
        if (!CommonUtils.isBlank(helpLabel)) {
            helpLabels = helpLabel.split(",");

            if (!isFinishing()) {
                final String[] options = helpLabels;
                final String url = supportUrl;
                final String email = supportEmailId;
                final String phone = phoneNumber;

                Dialog supportDialog = new AlertDialog.Builder(BaseSideBarActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert).
                        setTitle(getString(R.string.available_support_msg)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = options[which];

                        // A configured website always takes the first option, while the email
                        // and helpdesk labels are compared with their localized strings.
                        if (url != null && which == 0) {
                            // The website option is matched by position, since its label comes
                            // from configuration; the email and helpdesk options are matched by
                            // text.
                            openWebUrl(BaseSideBarActivity.this, url);
                        } else if (value.equalsIgnoreCase(getString(R.string.email))) {
                            // The email body opens with blank lines for the user's message,
                            // followed by a separator, the app version, device name and SDK level.
                            sendSupportEmail(BaseSideBarActivity.this, email, "", "\n\n\n\n_________________\nApp Version:" + CommonUtil.getAppVersionName((Context) BaseSideBarActivity.this) + "\nDevice: " + Build.DEVICE + "\nOS: " + Build.VERSION.SDK_INT);
                        } else if (value.equalsIgnoreCase(getString(R.string.helpdesk_string))) {
                            // Without the permission, the number is kept and requested under code
                            // 201; onRequestPermissionsResult dials it if the user grants.
                            if (Util.hasCallPermission(BaseSideBarActivity.this)) {
                                callPhone(phone);
                            } else {
                                pendingCallNumber = phone;
                                ActivityCompat.requestPermissions(BaseSideBarActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 201);
                            }
                        }
                    }
                }).create();

                supportDialog.setCanceledOnTouchOutside(true);
                supportDialog.show();
            }
        }
    }

    /**
     * true only when coursesWidgetVisible is present and not "false", at least one of the four
     * course counters is visible, the module list contains the dashboard module and the user is
     * logged in.
     */
    protected boolean hasCoursesWidget() {
        if (ModuleConfig.notificationSettings.getResource() != null) {
            String isCoursesWidgetVisible = ModuleConfig.notificationSettings.getResource().getString("coursesWidgetVisible");
            boolean coursesWidgetvisibility = isCoursesWidgetVisible != null && !isCoursesWidgetVisible.equalsIgnoreCase("false");
            if (coursesWidgetvisibility && (NotificationCounter.isAnnouncementsVisible() || NotificationCounter.isAssignmentsVisible() || NotificationCounter.isDiscussionsVisible() || NotificationCounter.isGradesVisible()) && ModuleConfig.moduleSettings != null) {
                PlistDict moduleSettings = ModuleConfig.moduleSettings.getResource();
                if (moduleSettings != null && ModuleConfig.findModule(moduleSettings.getDictArray("moduleList"), DashboardModule.moduleName, DashboardModule.rootVcName) != null && CommonUtil.isLoggedIn()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the selected term kept in the shared store.
     */
    protected void clearCachedBanner() {
        PushNotificationStateStore.selectedTerm = null;
    }

    /**
     * Calendar settings plus an active login; refreshSidebarData checks this after
     * hasCoursesWidget.
     */
    protected boolean hasLoginUrl() {
        return ModuleConfig.calendarSettings.getResource() != null && CommonUtil.isLoggedIn();
    }

    /**
     * Runs only with an active data source. One pending skip is used up instead of starting
     * AlertsTask.
     */
    protected void refreshNotifications() {
        if (CommonUtil.hasActiveDataSource()) {
            if (skipNextNotificationRefresh) {
                skipNextNotificationRefresh = false;
            } else {
                new AlertsTask().executeOnExecutor(TaskExecutor.getExecutor());
            }
        }
    }

    /**
     * After the one-shot skip check, loads courses when announcements apply. Unlike the other
     * loaders, privacy defaults to false here. The module record's raw privacy string is saved as
     * a preference.
     */
    protected void loadAnnouncements() {
        if (skipNextRefresh) {
            skipNextRefresh = false;
        } else if (announcementsVisible()) {
            String courseUrl = ModuleConfig.calendarSettings.getResource().getString("url");
            boolean courseIsPrivate = false;
            if (PushNotificationStateStore.coursesModuleRecord != null) {
                String privateStr = PushNotificationStateStore.coursesModuleRecord.getString("private");
                if (!CommonUtils.isBlank(privateStr)) {
                    courseIsPrivate = "true".equals(privateStr);
                }
                PushNotificationStateStore.savePushPreference(BaseSideBarActivity.this, "com.dub.app.vanilla.courses_private", privateStr);
            }

            // calendarSettings is non-null here because announcementsVisible returned true.
            if (!CommonUtils.isBlank(courseUrl) && !isFinishing()) {
                final CourseListTask courseListTask = new CourseLoadTask(BaseSideBarActivity.this, courseUrl, courseIsPrivate, sideBarAdapter);

                // With course settings present, the load is delayed by 2 * 60 * 1000 = 120,000 ms
                // on the caller's looper; otherwise it starts immediately.
                if (ModuleConfig.courseSettings.getResource() != null) {
                    Handler refreshHandler = new Handler();
                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            courseListTask.executeOnExecutor(TaskExecutor.getExecutor());
                        }
                    }, 2 * 60 * 1000L);
                } else {
                    courseListTask.executeOnExecutor(TaskExecutor.getExecutor());
                }
            }
        }
    }

    /**
     * true only when announcementsvisible is present and not "false", the module list contains the
     * courses module and the user is logged in. A missing calendar setting yields false.
     */
    protected boolean announcementsVisible() {
        String isAnnouncementsVisible = ModuleConfig.calendarSettings.getResource() == null ? null : ModuleConfig.calendarSettings.getResource().getString("announcementsvisible");
        boolean announcementsvisibility = isAnnouncementsVisible != null && !isAnnouncementsVisible.equalsIgnoreCase("false");
        if (ModuleConfig.moduleSettings != null) {
            PlistDict moduleSettings = ModuleConfig.moduleSettings.getResource();
            if (moduleSettings != null) {
                return ModuleConfig.findModule(moduleSettings.getDictArray("moduleList"), CoursesModule.moduleName, CoursesModule.rootVcName) != null && announcementsvisibility && CommonUtil.isLoggedIn();
            }
        }

        return false;
    }

    protected void clearSession() {
        SettingsScreen.clearAuthData();
    }

    protected void setupSponsorText() {

        //Show the right side text
        String sponsorText = ModuleConfig.moduleSettings.getResource().getString("sponsorText");
        String sponsorUrl = ModuleConfig.moduleSettings.getResource().getString("sponsorLink");
        if (!CommonUtils.isBlank(sponsorText)) {
            TextView header_sponsor_text = findViewById(R.id.home_sponsor_text_id);
            if (header_sponsor_text != null) {
                header_sponsor_text.setVisibility(View.VISIBLE);

                if (!CommonUtils.isBlank(sponsorUrl)) {
                    String scheme = "http://";

                    if (!sponsorUrl.startsWith(scheme) && !sponsorUrl.startsWith("https://")) {
                        sponsorUrl = scheme + sponsorUrl;
                    }

                    SpannableString css = SpannableString.valueOf(sponsorText);
                    URLSpan urlSpan = new URLSpan(sponsorUrl) {

                        @Override
                        public void onClick(View widget) {
                            Analytics.getInstance().trackEvent("Sponsor");
                            super.onClick(widget);
                        }
                    };

                    // Both spans cover indexes 0 to sponsorText.length(). The text is appended to
                    // the view's existing content.
                    css.setSpan(urlSpan, 0, sponsorText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    css.setSpan(new ForegroundColorSpan(Style.getTextLinkColor(this)), 0, sponsorText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    header_sponsor_text.append(css);
                    enableLinks(header_sponsor_text);
                } else {
                    header_sponsor_text.setText(sponsorText);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate receives null, so the saved instance state is not handed to the base
        // class.
        super.onCreate(null);

        // Labels are refreshed here so that label comparisons and fixed sidebar entries use the
        // current locale.
        settingsLabel = getString(R.string.settings);
        logoutLabel = getString(R.string.logout);
        shareLabel = getString(R.string.share);
        supportLabel = getString(R.string.support);

        // Static state from an earlier instance is reset so a new activity starts with no parked
        // intent or pending skips.
        pendingIntent = null;
        skipNextRefresh = false;
        skipNextNotificationRefresh = false;

        //Request location update
        LocationUpdater.requestLocationUpdates(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered here, matching the registration in onStart.
        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    @Subscribe
    public void onLoggedInEvent(LoggedInEvent event) {
        // A login reloads badges and course data, with this activity as the completion callback.
        refreshSidebarData(this);
    }

    /**
     * A null event is ignored. A non-empty list saves the notification count as a preference and
     * schedules an adapter refresh. Any non-null event then reloads sidebar data.
     */
    @Subscribe
    public void onAlertsUpdatedEvent(ItemList alertStub) {
        if (alertStub == null) {
            return;
        }

        // only reload sidebar when there is unread item
        List<NotificationList.Notification> updateItemList = alertStub.items;
        if ((updateItemList != null) && (updateItemList.size() != 0)) {
            int count = com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(Analytics.TRACK_NOTIFICATIONS);
            PushNotificationStateStore.savePushPreference(this, "com.dub.app.vanilla.pull_count_notifications", String.valueOf(count));
            notifySidebarChanged();
        }

        refreshSidebarData(this);
    }

    /**
     * Subclasses receive badge count changes from the event bus.
     */
    @Subscribe
    public abstract void onBadgeCountChangedEvent(TitleHolder titleHolder);

    @Override
    protected void onStart() {
        super.onStart();

        //Register to reset activity group
        PushNotificationStateStore.sideBarActivity = this;

        // PushNotificationStateStore.sideBarActivity is reassigned on every start, so it points at
        // the most recently started sidebar activity.
        if (!CommonUtils.isBlank(pendingTrackName)) {
            Analytics.getInstance().trackEvent(pendingTrackName);
        }

        EventBusHelper.registerEventBus(this);

        // Notifications refresh on start only when theme settings have loaded.
        if (ModuleConfig.themeSettings.getResource() != null) {
            refreshNotifications();
        }

        //Reload module on startup if sidebar is empty
        if (sideBarAdapter != null && sideBarAdapter.isEmpty()) {
            // An empty adapter means the sidebar was never filled, so it is rebuilt on start.
            reloadSideBar();
        }

        loadBadges();
    }

    /**
     * Called after logout, on result codes 6 and 7, and when reloadSideBar finds the current
     * module hidden.
     */
    protected abstract void onSessionChanged();

    protected abstract void onBackToHome();

    /**
     * Posts to the main looper, so task callbacks on any thread can request a redraw. Nothing
     * happens before the adapter exists.
     */
    protected void notifySidebarChanged() {
        if (sideBarAdapter != null) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    sideBarAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The badges URL comes from the login URL by replacing every "login" substring with "badges",
     * so a path ending in /login ends in /badges. One task loads all badges.
     */
    protected void loadBadges() {
        if (ModuleConfig.autoLogoutSettings.getResource() != null) {
            String badgesUrl = ModuleConfig.autoLogoutSettings.getResource().getString("url");
            if (!CommonUtils.isBlank(badgesUrl)) {
                String subBadgesUrl = badgesUrl.replace("login", "badges");

                // load all badges
                new BadgesTask(BaseSideBarActivity.this, subBadgesUrl, false, true, this).executeOnExecutor(TaskExecutor.getExecutor());
            }
        }
    }

    /**
     * Only for logged-in users. One BadgeCountTask starts per cached key with a non-blank badge
     * view id.
     */
    protected void loadBadgeCounts() {
        if (CommonUtil.isLoggedIn()) {
            String badgesUrl = ModuleConfig.autoLogoutSettings.getResource().getString("url");
            if (!CommonUtils.isBlank(badgesUrl)) {
                String subBadgesUrl = badgesUrl.replace("login", "badges");
                for (String key : PushNotificationStateStore.stringCacheByKey.keySet()) {
                    String badgeViewId = PushNotificationStateStore.stringCacheByKey.get(key);
                    if (!CommonUtils.isBlank(badgeViewId)) {
                        // load one badge
                        new BadgesTask.BadgeCountTask(BaseSideBarActivity.this, subBadgesUrl, true, true, badgeViewId, this).executeOnExecutor(TaskExecutor.getExecutor());
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 201 with a result and a stored number dials the number or shows a no-permission
        // toast, then forgets it. Every other case, including a 201 result with no grant entries,
        // is posted as an IndexedIds event for other listeners.
        if ((requestCode == 201) && (grantResults.length > 0) && (pendingCallNumber != null)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone(pendingCallNumber);
            } else {
                Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
            }
            pendingCallNumber = null;
        } else {
            EventBus.getDefault().post(new IndexedIds(requestCode, grantResults));
        }
    }

    protected void reloadSideBar() {
        // sync expand group state
        syncGroupExpandState();

        // The expand state is synced first so the flags match the categories. Categories with no
        // items are then removed so the adapter never shows an empty group.
        Hashtable<String, ArrayList<LaunchConfig>> allTracks = buildSideBarItems(this);
        List<String> listGroup = HomeModuleManager.getCategories();
        ListIterator<String> groupsIter = listGroup.listIterator();
        while (groupsIter.hasNext()) {
            String groupName = groupsIter.next();
            if (!allTracks.containsKey(groupName)) {
                groupsIter.remove();
            }
        }
        // sort all items
        sortAllItems(allTracks);
        ((SideBarAdapter) sideBarAdapter).updateData(allTracks, listGroup);
        // Expands each group whose stored flag is missing or true. Positions match the pruned
        // category list just handed to the adapter.
        if (PushNotificationStateStore.flagsByKey != null) {
            for (int i = 0; i < listGroup.size(); i++) {
                String groupKey = listGroup.get(i);
                if (groupKey != null && ((PushNotificationStateStore.flagsByKey.get(groupKey) == null) || PushNotificationStateStore.flagsByKey.get(groupKey))) {
                    sideBarList.expandGroup(i);
                }
            }
        }

        // Consumes the flag set by buildSideBarItems, so onSessionChanged runs at most once per
        // rebuild.
        if (needsReload) {
            needsReload = false;
            this.onSessionChanged();
        }
    }

    /**
     * Keeps the stored expand flags only when their keys exactly match the current categories; any
     * other map is discarded. Example: categories [A, B] and flags {A:false, C:true} have the same
     * size but lack B, so they become {A:true, B:true}.
     */
    protected void syncGroupExpandState() {
        List<String> listGroup = HomeModuleManager.getCategories();
        // if flagsByKey has changed, clear it
        if (PushNotificationStateStore.flagsByKey != null) {
            if (PushNotificationStateStore.flagsByKey.size() != listGroup.size()) {
                PushNotificationStateStore.flagsByKey = null;
            } else {
                // ensure every group is a key of flagsByKey
                for (String group : listGroup) {
                    if (!PushNotificationStateStore.flagsByKey.containsKey(group)) {
                        PushNotificationStateStore.flagsByKey = null;
                        break;
                    }
                }
                // if exist different key, clear it
                if (PushNotificationStateStore.flagsByKey != null) {
                    for (String group : PushNotificationStateStore.flagsByKey.keySet()) {
                        if (!listGroup.contains(group)) {
                            PushNotificationStateStore.flagsByKey = null;
                            break;
                        }
                    }
                }
            }
        }
        // Every category starts expanded when no valid map exists.
        if (PushNotificationStateStore.flagsByKey == null) {
            //Default every category to expanded
            PushNotificationStateStore.flagsByKey = new HashMap<>();
            for (String group : listGroup) {
                PushNotificationStateStore.flagsByKey.put(group, true);
            }
        }
    }

    /**
     * No-op hook called after announcement data loads or turns out to be empty.
     */
    protected void onAnnouncementsRefreshed() {
    }

    protected void onPrepareSidebar() {
    }

    /**
     * Renders the group names and item table that reloadSideBar passes to updateData. Until then
     * it reports zero groups and zero children.
     */
    class SideBarAdapter extends BaseExpandableListAdapter {
        private Hashtable<String, ArrayList<LaunchConfig>> items = null;
        private List<String> groupNames;

        /**
         * "Notification" is compared case-sensitively and "Dashboard" case-insensitively.
         */
        private boolean shouldShowGroup(String group) {
            return !group.equals("Notification") && !"Dashboard".equalsIgnoreCase(group);
        }

        /**
         * Replaces both the table and the ordered group list together, then redraws, so positions
         * always index the current list.
         */
        void updateData(Hashtable<String, ArrayList<LaunchConfig>> items, List<String> groups) {
            this.items = items;
            this.groupNames = groups;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (items == null) return null;

            ArrayList<LaunchConfig> sideBarItems = items.get(groupNames.get(groupPosition));

            if (sideBarItems == null) return null;

            return sideBarItems.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The click listener is attached only to freshly inflated rows, while the tag is
            // updated on every bind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.widget_list_item_7, null);
                convertView.setOnClickListener(childClickListener);
            }

            final TextView notification = convertView.findViewById(R.id.list_item_text2_id);
            // Rows are recycled, so the badge is hidden first and shown again only when a count is
            // positive.
            notification.setVisibility(View.GONE);

            final LaunchConfig item = (LaunchConfig) getChild(groupPosition, childPosition);
            // Set item to the convert view, to be used in click action
            convertView.setTag(item);

            ImageView icon = convertView.findViewById(R.id.list_item_img_id);
            // Bundled icons are cached under the resource id as a string; a miss decodes the
            // resource and caches it.
            Bitmap decodedImage = PushNotificationStateStore.bitmapCache.get(Integer.toString(item.colorIndex));
            if (decodedImage == null) {
                decodedImage = BitmapFactory.decodeResource(getResources(), item.colorIndex);
                // Store the decoded image
                if (decodedImage != null) {
                    PushNotificationStateStore.bitmapCache.put(Integer.toString(item.colorIndex), decodedImage);
                }
            }
            // A downloaded icon is used only when it is cached and the item's fullScreen flag is
            // set. Otherwise the bundled icon shows, and a download into this row's view starts if
            // the module isn't marked downloaded.
            if (!CommonUtils.isBlank(item.subtitle)) {
                decodedImage = PushNotificationStateStore.bitmapCache.get(item.subtitle);
                if ((decodedImage == null) || (!item.fullScreen)) {
                    // Set default image if the image has not been loaded initially
                    decodedImage = PushNotificationStateStore.bitmapCache.get(Integer.toString(item.colorIndex));
                    DirectoryItem module = ModuleLists.findModule(item.iconUrl);
                    if (module != null && !module.isImageDownloaded()) {
                        new IconLoadTask(BaseSideBarActivity.this, icon, item).executeOnExecutor(TaskExecutor.getExecutor(), new Object[0]);
                    }
                }
            }

            icon.setImageBitmap(decodedImage);

            TextView name = convertView.findViewById(R.id.list_item_text_id);
            name.setTextColor(Style.getTextModuleIconColor(BaseSideBarActivity.this));
            name.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getTextModuleIconShadowColor(BaseSideBarActivity.this));
            name.setText(item.name);

            // Spoken description for accessibility: the item name followed by the localized
            // double-tap hint.
            convertView.setContentDescription(item.name + " ? " + getString(R.string.double_tap_to_open_content_desc));

            // Set badge if there are unread items for the module
            if (item.dismissible) {
                //Set text color for badge
                notification.setTextColor(Style.getModuleBadgeTextColor(BaseSideBarActivity.this));

                //Set background color for badge
                Drawable background = BaseSideBarActivity.this.getResources().getDrawable(R.drawable.count_shape);
                // Badges are styled only for dismissible items, with the background tinted through
                // SRC_IN.
                background.setColorFilter(Style.getModuleBadgeBackgroundColor(parent.getContext()), PorterDuff.Mode.SRC_IN);
                notification.setBackground(background);

                notification.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getTextModuleIconShadowColor(BaseSideBarActivity.this));

                // Counts apply to public items, or to any item when logged in. Two detail ids map
                // to the announcements and assignments counts. The dashboard shows the
                // notifications count plus the total count, and other items use their tracker
                // name. The count overwrites priority, and the badge appears only when it is above
                // 0.
                if (!item.enabled || CommonUtil.isLoggedIn()) {
                    int count;
                    if (item.detail.equals("WebModule107")) {
                        count = com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(Analytics.ANNOUNCEMENTS_BADGE);
                    } else if (item.detail.equals("WebModule106")) {
                        count = com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(Analytics.ASSIGNMENTS_BADGE);
                    } else if (item.iconUrl.equals("Dashboard")) {
                        count = com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(Analytics.TRACK_NOTIFICATIONS) + com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getTotalCount();
                    } else {
                        String notificationsKey = item.iconUrl.equals("ChatModule") ? "ChatModule" : item.iconUrl;
                        count = com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(notificationsKey);
                    }

                    item.priority = count;
                    if (item.priority > 0) {
                        notification.setVisibility(View.VISIBLE);
                        notification.setText(String.format("%d", item.priority));
                    }
                }
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (items == null) {
                return 0;
            }

            ArrayList<LaunchConfig> groupItems = items.get(groupNames.get(groupPosition));

            if (groupItems == null) {
                return 0;
            }

            return groupItems.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupNames == null) {
                return null;
            }
            return groupNames.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            if (groupNames == null) {
                return 0;
            }
            return groupNames.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Hidden groups return an empty FrameLayout. A recycled FrameLayout is therefore never
         * reused as a header and triggers a fresh inflation with the gradient background.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String groupeName = (String) getGroup(groupPosition);
            // Notification and Dashboard groups are not shown
            if (shouldShowGroup(groupeName)) {
                if ((convertView == null) || (convertView instanceof FrameLayout)) {
                    convertView = getLayoutInflater().inflate(R.layout.explist_group_entry, null);
                    //Set background Gradient
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Style.getSidebarCategoryGradientColors(BaseSideBarActivity.this));
                    gradient.setDither(true);
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    convertView.setBackgroundDrawable(gradient);
                }
                convertView.setVisibility(View.VISIBLE);

                //Set the indicator
                ImageView indicator = convertView.findViewById(R.id.groupIndicator);

                //Set group name
                String group = (String) getGroup(groupPosition);

                //Manage group as same row
                if (otherGroupLabel.equals(group)) {
                    // The Other group header shows a single space with no indicator.
                    indicator.setVisibility(View.GONE);
                    group = " ";
                } else {
                    //Set text indicator in place of image indicator
                    TextView groupTextIndicator = convertView.findViewById(R.id.groupTextIndicator);
                    // Layouts with a text indicator show "-" when expanded and "+" when collapsed;
                    // other layouts fall back to the image indicator.
                    if (groupTextIndicator != null) {
                        indicator.setVisibility(View.GONE);
                        groupTextIndicator.setVisibility(View.VISIBLE);

                        String indicatorText = isExpanded ? "-" : "+";
                        groupTextIndicator.setTextColor(Style.getSidebarCategoryHeaderColor(BaseSideBarActivity.this));
                        groupTextIndicator.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getSidebarCategoryHeaderShadowColor(BaseSideBarActivity.this));
                        groupTextIndicator.setText(indicatorText);

                    } else {
                        indicator.setVisibility(View.VISIBLE);
                        indicator.setBackgroundResource(isExpanded ? R.drawable.group_indicator_expand : R.drawable.group_indicator_collapse);
                    }
                }

                //Set group name
                TextView groupName = convertView.findViewById(R.id.rowText1);
                groupName.setTextColor(Style.getSidebarCategoryHeaderColor(BaseSideBarActivity.this));
                groupName.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getSidebarCategoryHeaderShadowColor(BaseSideBarActivity.this));
                groupName.setText(group);

                return convertView;
            } else {
                return new FrameLayout(BaseSideBarActivity.this);
            }
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which change when groups are pruned, so they are not
            // stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Exposes the base terms task's constructor for BannerFetchTask's follow-up load.
     */
    private static class BannerLoadTask extends TermsTask.InstitutionTask {
        BannerLoadTask(Context context, String url) {
            super(context, url);
        }
    }

    /**
     * The progress dialog exists only outside the custom-tabs flow; the response handler checks
     * the same condition before dismissing it.
     */
    private class LogoutTask extends LoginTask.LogoutTask {
        Context context;
        Dialog progressDialog;

        LogoutTask(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (!Util.shouldUseCustomTabs(context)) {
                progressDialog = DialogFactory.createProgressDialog(context, context.getString(R.string.please_wait), context.getString(R.string.logging_out));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            onLogoutResponse((Response) o);
        }

        /**
         * The response is not inspected: cookies and auth data are always cleared locally, then
         * notifications and the sidebar refresh. Subclasses are notified only outside the
         * custom-tabs flow.
         */
        protected void onLogoutResponse(Response response) {
            if (!Util.shouldUseCustomTabs(context)) {
                progressDialog.dismiss();
            }

            resetSettings(context);
            clearSession();

            refreshNotifications();

            reloadSideBar();

            if (!Util.shouldUseCustomTabs(context)) {
                onSessionChanged();
            }
        }
    }

    /**
     * After courses load, the refresh hook and the announcement count run while holding the
     * announcementList lock, and the count is saved as a preference.
     */
    private static class AnnouncementCountTask extends CourseListTask {
        private BaseExpandableListAdapter adapter;
        private BaseSideBarActivity activity;

        AnnouncementCountTask(BaseSideBarActivity activity, String url, boolean load, BaseExpandableListAdapter adapter) {
            super(activity, url, load, true);
            this.activity = activity;
            this.adapter = adapter;
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map<String, TreeSet<Courses.CourseEntry>>) result);
        }

        protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> data) {
            synchronized (PushNotificationStateStore.announcementList) {
                activity.onAnnouncementsRefreshed();
                int count = NotificationCounter.countAnnouncementItems(activity);
                PushNotificationStateStore.savePushPreference(activity, "com.dub.app.vanilla.pull_count_announcements", String.valueOf(count));
            }
        }
    }

    /**
     * If course data is cached, this starts one loader for each course section whose counter is
     * visible, all sharing the callback. An empty cache dismisses the callback immediately.
     */
    private static class ModuleLoadTask extends CourseListTask {
        private Context context;
        private String url;
        private boolean load;
        private Dismissible callback;

        ModuleLoadTask(Context context, String url, boolean load, Dismissible callback) {
            super(context, url, load, true);

            this.context = context;
            this.url = url;
            this.load = load;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map<String, TreeSet<Courses.CourseEntry>>) result);
        }

        protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> data) {
            if (!MenuCache.isCacheEmpty()) {
                if (NotificationCounter.isAssignmentsVisible()) {
                    new AssignmentsTask(context, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                }
                if (NotificationCounter.isGradesVisible()) {
                    new GradesTask(context, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                }
                if (NotificationCounter.isDiscussionsVisible()) {
                    // In edit mode, discussions load through the keys task instead of the full
                    // discussions task.
                    if (PushNotificationStateStore.isEditMode) {
                        new DiscussionKeysTask(context, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                    } else {
                        new DiscussionsTask(context, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                    }
                }
                if (NotificationCounter.isAnnouncementsVisible()) {
                    new AnnouncementsTask(context, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                }
            } else {
                callback.dismiss();
            }
        }
    }

    /**
     * Chains into AnnouncementCountTask when course data is cached; otherwise it only calls the
     * refresh hook.
     */
    private static class CourseLoadTask extends CourseListTask {
        private BaseExpandableListAdapter adapter;
        private BaseSideBarActivity activity;
        private String url;
        private boolean load;

        CourseLoadTask(BaseSideBarActivity activity, String url, boolean load, BaseExpandableListAdapter adapter) {
            super(activity, url, load, true);

            this.activity = activity;
            this.url = url;
            this.load = load;
            this.adapter = adapter;
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map<String, TreeSet<Courses.CourseEntry>>) result);
        }

        protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> data) {
            if (!MenuCache.isCacheEmpty()) {
                new AnnouncementCountTask(activity, url, load, adapter).executeOnExecutor(TaskExecutor.getExecutor());
            } else {
                activity.onAnnouncementsRefreshed();
            }
        }
    }

    /**
     * Starts loaders for the dashboard items whose names match the localized section labels. An
     * item that appears twice starts its loader twice. An empty cache dismisses the callback.
     */
    private static class DashboardLoadTask extends CourseListTask {
        private String url;
        private boolean load;
        private Dismissible callback;
        private BaseSideBarActivity activity;

        DashboardLoadTask(BaseSideBarActivity activity, String url, boolean load, Dismissible callback) {
            super(activity, url, load, true);

            this.activity = activity;
            this.url = url;
            this.load = load;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoursesLoaded((Map<String, TreeSet<Courses.CourseEntry>>) result);
        }

        protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> data) {
            if (!MenuCache.isCacheEmpty()) {
                for (LaunchConfig item : DashboardScreen.dashboardItems) {
                    if (item.name.equalsIgnoreCase(this.activity.getString(R.string.assignments))) {
                        new AssignmentsTask(activity, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                    } else if (item.name.equalsIgnoreCase(this.activity.getString(R.string.grades))) {
                        new GradesTask(activity, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                    } else if (item.name.equalsIgnoreCase(this.activity.getString(R.string.discussions))) {
                        if (PushNotificationStateStore.isEditMode) {
                            new DiscussionKeysTask(activity, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                        } else {
                            new DiscussionsTask(activity, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                        }
                    } else if (item.name.equalsIgnoreCase(this.activity.getString(R.string.announcements))) {
                        new AnnouncementsTask(activity, url, load, true, "descending", callback).executeOnExecutor(TaskExecutor.getExecutor());
                    }
                }
            } else {
                callback.dismiss();
            }
        }
    }

    /**
     * Requests the item's subtitle URL at 96 x 96. The module is marked downloaded even when the
     * bitmap is null; the image is set only for a non-null bitmap in an ImageView.
     */
    private static class IconLoadTask extends ImageTask {
        private LaunchConfig config;
        private View view;

        IconLoadTask(Context context, View view, LaunchConfig config) {
            super(context, config.subtitle, 96, 96, false, true);
            this.config = config;
            this.view = view;
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {
            DirectoryItem module = ModuleLists.findModule(config.iconUrl);
            if (module != null) {
                module.setImageDownloaded(true);
            }
            if ((view instanceof ImageView) && (bitmap != null)) {
                ((ImageView) view).setImageBitmap(bitmap);
                view.invalidate();
            }
        }
    }

    private static class HeaderImageTask extends ImageTask {
        private View view;
        private int width, height;

        HeaderImageTask(Context context, String url, View view) {
            // Tablet variant with a fixed 270 x 70 request; width and height stay 0, but
            // showBitmap does not scale on tablets.
            super(context, url, 270, 70, false, false);
            this.view = view;
        }

        // For phones, scale the image to the computed size
        HeaderImageTask(Context context, String url, View view, int computedWidth, int computedHeight) {
            // The phone variant keeps the pixel size so showBitmap can scale the result to exactly
            // that size.
            super(context, url, computedWidth, computedHeight, false, false);
            this.view = view;
            width = computedWidth;
            height = computedHeight;
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {
            if ((bitmap != null) && (view instanceof ImageView)) {
                if (!TabletHelper.isTablet(view.getContext())) {
                    ((ImageView) view).setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
                } else {
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }
        }
    }

    private class BannerFetchTask extends TermsTask {
        String courseUrl;

        BannerFetchTask(Context context, String courseUrl, boolean isPrivate) {
            super(context, courseUrl, isPrivate);

            this.courseUrl = courseUrl;
        }

        @Override
        protected void onPostExecute(Object o) {
            onTermsLoaded((Terms.Term[]) o);
        }

        /**
         * Stores as the current term the first term that began strictly before now and ends at or
         * after now, or the first term when none match. Terms [past, current, future] select index
         * 1. A null or empty array leaves the current term unchanged, and the banner load starts
         * in every case.
         */
        protected void onTermsLoaded(Terms.Term[] data) {
            if ((data != null) && (data.length > 0)) {
                int termIndex;
                // fetch the main term
                for (termIndex = 0; termIndex < data.length; termIndex++) {
                    Terms.Term term = data[termIndex];
                    long termBeginDate = term.getTermBeginDate();
                    long termEndDate = term.getTermEndDate();
                    long todayDate = System.currentTimeMillis();

                    if ((termBeginDate < todayDate) && (termEndDate >= todayDate)) {
                        break;
                    }
                }

                if (termIndex >= data.length) {
                    termIndex = 0;
                }
                PushNotificationStateStore.currentTerm = data[termIndex];
            }

            // launch banner task
            new BannerLoadTask(BaseSideBarActivity.this, courseUrl).executeOnExecutor(TaskExecutor.getExecutor());
        }
    }

    /**
     * Runs the version check only when the prompt has not been postponed. A postponed prompt skips
     * even the network check.
     */
    public void checkForUpdate() {
        if (shouldShowUpdatePrompt()) {
            new UpdateCheckTask().execute();
        }
    }

    /**
     * Calls refresh on every screen registered in PushNotificationStateStore.screenEntryList, in
     * list order.
     */
    public void refreshListeners() {
        for (Refreshable refreshable : PushNotificationStateStore.screenEntryList) {
            refreshable.refresh();
        }
    }
}
