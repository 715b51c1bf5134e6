/*
 * Hosts module screens as embedded child activities inside one feed screen, with a horizontal
 * footer of top feed entries and a right-hand sidebar drawer listing modules. Each screen is
 * started through the local activity manager and keyed by its track name, and a static stack of
 * those tags records the order they were opened. Finish and back presses pop and destroy the top
 * screen and show the one below it, or open the drawer when none remain. Settings and the other
 * special screen are hosted the same way when started for a result: the request code is kept here
 * and the static result code is delivered when that child closes. On creation the footer and
 * drawer are built, a deep link, push payload or saved tab picks the first screen, and at most one
 * launch prompt runs.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.LocationUpdater;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.common.BookstoreAlertManager;
import com.renrilor.south.florida.mobile.campuslife.common.TellFriend;
import com.renrilor.south.florida.mobile.campuslife.common.decor.ReleaseNoteLauncher;
import com.renrilor.south.florida.mobile.campuslife.common.events.ActiveFlag;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseLists;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.FeedAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Dismissible;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationDetailFragment;

import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedActivity extends BaseSideBarActivity implements View.OnClickListener, Dismissible {

    /**
     * Result code for a hosted special screen, written from outside this class; a non-zero value
     * makes back or child finish call onActivityResult with it instead of popping a tab.
     */
    public static int pendingResultCode;
    /**
     * Request code saved by startActivityForResult when the target is hosted as a tab rather than
     * launched normally.
     */
    private int pendingRequestCode;
    private FeedAdapter feedAdapter;
    private View bottomBarPanel;
    /**
     * Tags of open tabs with the most recent on top. It is static, so it outlives a recreated
     * FeedActivity whose local activity manager starts empty; showTab then reopens a tag by
     * looking up its module config.
     */
    private static Stack<String> tabStack = new Stack<String>();
    private DrawerLayout drawerLayout;
    private FrameLayout contentFrame;
    /**
     * Filtered top course entries; the same list instance is handed to feedAdapter and is also
     * searched by hasVisibleItem and onSessionChanged.
     */
    private List<LaunchConfig> feedItems;

    /**
     * Sidebar child-row handler. Settings is started for result with request code 1, so it is
     * hosted as a tab and closing it finishes the current tab. Any other config opens as a sidebar
     * item. Returning true always consumes the click, even when the row has no config tag.
     */
    ExpandableListView.OnChildClickListener childClickListener2 = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition,
                                    int childPosition, long l) {
            Object obj = v.getTag();
            LaunchConfig config = (LaunchConfig) obj;
            if (config != null) {
                if (config.target == SettingsScreen.class) {
                    Intent intent = new Intent(FeedActivity.this, SettingsScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    FeedActivity.this.startActivityForResult(intent, 1);
                    return true;
                } else {
                    openSideBarItem(config);
                }

            }
            return true;
        }
    };

    /**
     * Builds the sidebar drawer: full screen width, drawer locked closed so it can't be swiped
     * open and only opens through openDrawer, a group-expansion state store, and divider colours
     * from Style.
     */
    private void shouldShowUpdatePrompt(){
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

            sideBarList.getLayoutParams().width = dm.widthPixels;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    null, R.string.open_drawer,
                    R.string.close_drawer) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

            drawerLayout.addDrawerListener(drawerToggle);

            setupLogoutButton();

            sideBarAdapter = new SideBarAdapter();
            sideBarList.setAdapter(sideBarAdapter);
            // Taps on the "Notification" group and the otherGroupLabel group are consumed, so
            // tapping those headers never expands or collapses them; every other group behaves
            // normally.
            sideBarList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                    boolean isNotification = ((String) sideBarAdapter.getGroup(i)).equals("Notification");
                    boolean isOther = ((String) sideBarAdapter.getGroup(i)).equals(otherGroupLabel);
                    return isNotification || isOther;
                }
            });
            // Collapse and expansion are recorded under the group label in the shared flag map,
            // which is skipped while that map is null.
            sideBarList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int i) {
                    if (PushNotificationStateStore.flagsByKey != null) {
                        PushNotificationStateStore.flagsByKey.put((String) sideBarAdapter.getGroup(i), false);
                    }

                }
            });
            sideBarList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int i) {
                    if (PushNotificationStateStore.flagsByKey != null) {
                        PushNotificationStateStore.flagsByKey.put((String) sideBarAdapter.getGroup(i), true);
                    }

                }
            });
            sideBarList.setGroupIndicator(null);
            sideBarList.setOnChildClickListener(childClickListener2);

            sideBarList.setDivider(new ColorDrawable(Style.getExplistChildColor(this)));
            sideBarList.setChildDivider(new ColorDrawable(Style.getExplistChildDividerColor(this)));
            sideBarList.setDividerHeight(1);

            autoLogoutIfExpired();
        }

    /**
     * hasOpenTabs, peekTab and currentTabOrEmpty read the static stack without changing it; the
     * empty cases return false, null and "" respectively.
     */
    private boolean hasOpenTabs() {
        return tabStack.size() > 0;
    }

    private String peekTab() {
        if (tabStack.size() == 0) {
            return null;
        }
        return tabStack.peek();
    }

    private String currentTabOrEmpty() {
        if (hasOpenTabs()) {
            return tabStack.peek();
        }
        return "";
    }

    /**
     * Removes the top tag and destroys its hosted activity, finishing it too; returns the tag, or
     * null when the stack is already empty.
     */
    private String popTab() {
        if (tabStack.size() == 0) {
            return null;
        }

        String tag = tabStack.pop();
        getLocalActivityManager().destroyActivity(tag, true);
        return tag;
    }

    /**
     * Shows the tab that is now on top and highlights it in the footer; when no tabs are left it
     * opens the drawer instead, so the feed is never left blank.
     */
    private void closeCurrentTab() {
        if (hasOpenTabs()) {
            final String tag = peekTab();
            feedAdapter.selectItem(tag);
            showTab(tag);
        } else {
            openDrawer();

        }
    }

    /**
     * Clears the footer highlight only when the drawer actually opens, so a repeated call while it
     * is already open changes nothing.
     */
    private void openDrawer() {
        if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            feedAdapter.clearSelection();
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * True when the hosted activity now showing was started for Settings or the special analytics
     * screen, the screens whose results arrive through pendingResultCode.
     */
    private boolean isCurrentActivityTopLevel() {
        Activity activity = getLocalActivityManager().getCurrentActivity();
        return (activity != null && isSpecialComponent(activity.getIntent()));
    }

    private void resetPendingResult() {
        pendingRequestCode = 0;
        pendingResultCode = 0;
    }

    static public void launch(Context context) {
        context.startActivity(new Intent(context, FeedActivity.class));
    }

    /**
     * Returns the track name used as the tab tag. By default the intent gets
     * FLAG_ACTIVITY_CLEAR_TOP, unless its "cleartop" extra is false, and gets the "FeedLayout"
     * layout extra unless one is already present.
     */
    private String prepareIntent(Intent intent) {
        String tag = getTrackName(intent);

        if (intent.getBooleanExtra("cleartop", true)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (!intent.hasExtra("com.dub.app.vanilla.app.design.layout")) {
            intent.putExtra("com.dub.app.vanilla.app.design.layout", "FeedLayout");
        }

        return tag;
    }

    /**
     * Reuses the live hosted activity for this tag when there is one; otherwise the module config
     * found for the tag is reopened, and an unknown tag shows nothing.
     */
    private void showTab(String tag) {
        Activity activity = getLocalActivityManager().getActivity(tag);
        View view;
        if (activity != null) {
            view = activity.getWindow().getDecorView();
            showContentView(view);
        } else {
            LaunchConfig feedItem = ModuleLists.findItem(tag);
            if (feedItem != null) {
                openSideBarItem(feedItem);
            }
        }
    }

    /**
     * Moves an existing tag to the top rather than adding a duplicate. For example, stack [A, B,
     * C] with tag A becomes [B, C, A]. Null tags are ignored.
     */
    private void pushTab(String tag) {
        if (tag == null) {
            return;
        }

        tabStack.remove(tag);
        tabStack.push(tag);
    }

    private boolean isSpecialComponent(Intent intent) {
        if (intent == null) return false;
        ComponentName component = intent.getComponent();
        return component != null && isSpecialClassName(component.getClassName());
    }

    /**
     * True when a footer entry with this tag as its iconUrl has noAnimation false; such screens
     * get the key_no_back_button extra.
     */
    private boolean hasVisibleItem(String tag) {
        if (tag == null){
            return false;
        }

        boolean hasItem = false;
        for(LaunchConfig c: feedItems) {
            if (tag.equals(c.iconUrl) && !c.noAnimation) {
                hasItem = true;
                break;
            }
        }

        return hasItem;
    }

    private boolean isSpecialClassName(String className) {
        return Analytics.SPECIAL_SCREEN_CLASS_NAME.equals(className) ||
                SettingsScreen.class.getName().equals(className);
    }

    /**
     * Removes entries in place through the iterator, so the caller's list is changed. An entry is
     * dropped only when a directory module exists for its iconUrl and reports itself not visible;
     * entries with no module are kept.
     */
    private List<LaunchConfig> filterAvailableItems(List<LaunchConfig> list) {
        ListIterator<LaunchConfig> iter = list.listIterator();

        while (iter.hasNext()) {
            LaunchConfig config = iter.next();
            DirectoryItem module = HomeModuleManager.findDirectoryModule(config.iconUrl);

            if (module != null && !module.isVisible()) {
                iter.remove();
            }
        }

        return list;
    }

    /**
     * Swaps the given decor view into the content frame at full size, wires the header's left
     * button to this activity's onClick, and closes the drawer. A null view is ignored.
     */
    private void showContentView(View v) {
        if (v == null) return;

        View backBtn = v.findViewById(R.id.sidebar_header_button_left_id);
        if (backBtn != null) {
            backBtn.setOnClickListener(this);
        }

        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        contentFrame.removeAllViews();
        contentFrame.addView(v);

        setupLogoutButton();

        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Widens the side menu to the screen, builds the footer first and then the sidebar, and
     * chooses the first screen. A deep link naming a module opens it, a link without a module
     * resumes the session, and the link is cleared either way. Push extras open the push module,
     * and otherwise the session is resumed.
     */
    private void showUpdatePrompt(){
        View sideMenu = findViewById(R.id.rlSideMenu);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        sideMenu.getLayoutParams().width = dm.widthPixels;
        sideMenu.setOnClickListener(null);

        postponeUpdatePrompt();

        shouldShowUpdatePrompt();

        if (DeepLinkHandler.hasValidUri()) {
            if (DeepLinkHandler.getModuleFromUri() == null) {
                onSessionChanged();
            } else {
                openSideBarItem(findSideBarItem(DeepLinkHandler.getModuleFromUri()));
            }
            DeepLinkHandler.clearUri();
        } else if (PushNotifications.hasPushExtras()) {
            openSideBarItem(findSideBarItem(Analytics.PUSH_MODULE_ID));
        } else {
            onSessionChanged();
        }
    }

    /**
     * Finds the footer and sidebar views, colours them, and fills the footer with filtered top
     * entries. The hamburger icon takes a sixth of the screen width and the adapter gets the rest;
     * on a 1080-pixel screen that is 180 and 900. It runs again from onResume when the feed is
     * marked dirty.
     */
    private void postponeUpdatePrompt(){
        RecyclerView rvFeedFooter = (RecyclerView) findViewById(R.id.rvFeedFooter);
        RelativeLayout rlHamburger = (RelativeLayout) findViewById(R.id.rlHamburger);
        contentFrame = (FrameLayout) findViewById(R.id.flContent);
        sideBarList = (ExpandableListView)findViewById(R.id.elvSideMenu);
        sideBarList.setBackgroundColor(Style.getBackgroundSidebarSubcategoryColor(this));

        rvFeedFooter.setBackgroundColor(Style.getBackgroundSidebarSubcategoryColor(this));
        rlHamburger.setBackgroundColor(Style.getBackgroundSidebarSubcategoryColor(this));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        ImageView ivSideMenu = (ImageView)findViewById(R.id.ivSideMenu);

        rlHamburger.setOnClickListener(this);

        rvFeedFooter.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        feedItems = CourseLists.getTopCourseEntries();

        filterAvailableItems(feedItems);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        int iconWidth = dm.widthPixels / 6;
        ivSideMenu.getLayoutParams().width = iconWidth;

        int feedAdapterWidth = dm.widthPixels - iconWidth;

        feedAdapter = new FeedAdapter(this, feedItems, feedAdapterWidth);
        rvFeedFooter.setAdapter(feedAdapter);

        findViewById(R.id.vDivider).setBackgroundColor(Style.getExplistChildDividerColor(this));
    }

    /**
     * Records the module's iconUrl as the top tab before the base class opens it.
     */
    @Override
    protected void openSideBarItemWithMode(LaunchConfig config, boolean b) {
        pushTab(config.iconUrl);
        super.openSideBarItemWithMode(config, b);
    }

    /**
     * When changing campus from the home screen is enabled and the dialog was not agreed, the
     * saved configuration is forgotten and result code 3 restarts the app at the splash screen,
     * with no dialog shown.
     */
    @Override
    protected void showLogoutDialog(boolean agreed) {
        if (ModuleConfig.isChangeCampusFromHomeScreenEnabled() && !agreed) {
            SettingsScreen.forgetConfig();
            onActivityResult(0, 3, null);
        } else {
            super.showLogoutDialog(agreed);
        }
    }

    /**
     * Hosts the intent as a tab under its track name. An existing hosted activity with that tag is
     * shown as it is; otherwise a new one is started. The footer then highlights the tag. A null
     * tag does nothing.
     */
    @Override
    public void startRoutedActivity(Intent intent) {
        String activityTag = prepareIntent(intent);

        if (activityTag != null) {
            if(hasVisibleItem(activityTag)){
                intent.putExtra("key_no_back_button", true);
            }
            Window window;
            Activity activity = getLocalActivityManager().getActivity(activityTag);
            if (activity != null) {
                window = activity.getWindow();
            } else {
                window = getLocalActivityManager().startActivity(activityTag, intent);
            }

            showContentView(window.getDecorView());
            feedAdapter.selectItem(activityTag);
        }
    }


    /**
     * Unlike startRoutedActivity, this always passes the intent to the local manager under its tag
     * and leaves the footer selection unchanged.
     */
    @Override
    public void handleNewIntent(Intent intent) {
        String activityTag = prepareIntent(intent);
        if (activityTag != null) {
            pushTab(activityTag);

            if (getLocalActivityManager().getActivity(activityTag) == null && intent.getBooleanExtra("reuse", false)) {
                Activity activity = getLocalActivityManager().getActivity(activityTag);

                if (activity != null) {
                    Intent mainIntent = activity.getIntent();
                    if (mainIntent != null) {
                        intent = mainIntent;
                    }
                }
            }

            Window window = getLocalActivityManager().startActivity(activityTag, intent);
            showContentView(window.getDecorView());
        }
    }

    /**
     * Closing this activity while tabs are open only pops the top tab and shows the previous one
     * or the drawer; the whole activity ends only when the stack is empty. Code that must really
     * exit calls super.finish.
     */
    @Override
    public void finish() {
        if (hasOpenTabs()) {
            popTab();
            closeCurrentTab();
            return;
        }
        super.finish();
    }

    /**
     * Runs when a hosted child finishes. With the drawer open the whole screen exits. A special
     * screen with a pending result delivers that result. Otherwise the top tab is popped, and with
     * no tabs the base behaviour applies.
     */
    @Override
    public void finishFromChild(Activity child) {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            super.finish();
            return;
        }

        if (isCurrentActivityTopLevel() && pendingResultCode != 0) {
            onActivityResult(pendingRequestCode, pendingResultCode, null);
            resetPendingResult();
        } else if (hasOpenTabs()) {
            popTab();
            closeCurrentTab();
        } else {
            super.finishFromChild(child);
        }
    }

    /**
     * Result codes 3 and 4 end this screen at once. Code 3 first pops every tab and uses
     * super.startActivity so the splash screen is launched as a real new task instead of being
     * hosted as a tab. Code 6 drops the top tab before normal handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 3:
                onPrepareSidebar();
                Intent intent = new Intent(this, SplashScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                super.startActivity(intent, null);
                super.finish();
                return;
            case 4:
                super.finish();
                return;
            case 6:
                popTab();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Request 1, from Settings, always closes the current tab; request 5 does so only when no
        // user is logged in. Result 8 is checked only after neither request code matched.
        switch (requestCode) {
            case 1:
                finish();
                return;
            case 5:
                if (!CommonUtil.isLoggedIn()) {
                    finish();
                }
                return;
        }

        switch (resultCode) {
            case 8:
                finish();
                return;
        }
    }


    /**
     * A subscriber that sets enabled on the posted event keeps the press. Otherwise an open drawer
     * exits the screen, a pending special-screen result is delivered, or the top tab is popped.
     */
    @Override
    public void onBackPressed() {

        // Lets the current tab consume the back press first
        ToggleState e = new ToggleState() {
            {
                label = currentTabOrEmpty();
            }
        };
        EventBus.getDefault().post(e);
        if (e.enabled) return;

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            super.finish();
            return;
        }

        if (isCurrentActivityTopLevel() && pendingResultCode != 0) {
            onActivityResult(pendingRequestCode, pendingResultCode, null);
            resetPendingResult();
        } else {
            finish();
        }
    }


    /**
     * Badge changes can arrive off the main thread, so the adapter refreshes are posted to the
     * main looper; nothing happens before the footer adapter exists.
     */
    @Override
    @Subscribe
    public void onBadgeCountChangedEvent(final TitleHolder title){
        if (feedAdapter != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    feedAdapter.notifyDataSetChanged();
                    notifySidebarChanged();
                }
            });
        }
    }

    /**
     * The panel view is looked up on the first event and cached in bottomBarPanel.
     */
    @Subscribe
    public void onBottomBarVisibilityChange(ActiveFlag flag) {
        if (bottomBarPanel == null) {
            bottomBarPanel = findViewById(R.id.modify_buttons_panel);
        }

        bottomBarPanel.setVisibility(flag.active ? View.VISIBLE : View.GONE);
    }

    /**
     * Footer items and list rows carry their LaunchConfig as the view tag. The hamburger tears
     * down every tab before opening the drawer, so choosing from the drawer starts with an empty
     * stack.
     */
    @Override
    public void onClick(View v) {
        Object obj;
        LaunchConfig config;
        switch (v.getId()) {
            case R.id.feed_item_id:
                obj = v.getTag();
                config = (LaunchConfig) obj;
                openSideBarItem(config);
                break;
            case R.id.rlHamburger:
                onPrepareSidebar();
                openDrawer();
                dismiss();
                break;
            case R.id.list_item_2_id:
                obj = v.getTag();
                config = (LaunchConfig) obj;
                if (config == null) return;
                // The logout row passes agreed = true, so the campus-change shortcut in
                // showLogoutDialog is skipped and the base dialog is used.
                if (Analytics.LOGOUT_ITEM_ID.equals(config.iconUrl)) {
                    showLogoutDialog(true);
                    break;
                }

                if (config.target == SettingsScreen.class) {
                    Intent intent = new Intent(this, SettingsScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    startActivityForResult(intent, 1);
                } else {
                    openSideBarItem(config);
                }
                break;
        }
    }

    /**
     * When a release-note intent exists, it is launched through super.startActivity so it is not
     * hosted as a tab, and this screen finishes without building any UI or registering for events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = ReleaseNoteLauncher.getReleaseNoteIntent(this, "FeedLayout");
        if(intent != null){
            super.startActivity(intent, null);
            super.finish();
        } else {
            // Registers this activity as the base class's childClickListener before the layout and
            // sidebar are built.
            childClickListener = this;

            setContentView(R.layout.activity_feed);

            setupHeaderLogo();
            showUpdatePrompt();

            EventBusHelper.registerEventBus(this);

            // At most one launch prompt runs per creation, in order: book alert, review prompt,
            // tell-a-friend, then the update check. Only the book alert clears showLaunchPrompts.
            // The review dialog is skipped, and its launch count reset, when the first feed entry
            // supports chat.
            if (PushNotificationStateStore.showLaunchPrompts && !PushNotificationStateStore.bookAlertSuppressed && BookstoreAlertManager.shouldShowBookAlert(this)) {
                PushNotificationStateStore.showLaunchPrompts = false;
                BookstoreAlertManager.showBuyBooksAlert(this);
            } else if (PushNotificationStateStore.showLaunchPrompts && AppRater.shouldShowReviewPrompt(this)) {
                if (feedItems.size() > 0 && ChatHelper.canChat(feedItems.get(0))) {
                    AppRater.resetLaunchCount();
                } else {
                    AppRater.showReviewDialog(this);
                }
            } else if (PushNotificationStateStore.showLaunchPrompts && TellFriend.isTellFriendEnabled(this) && TellFriend.shouldShowTellFriend()) {
                TellFriend.showTellFriendDialog(this);
            //check for an update
           } else  if (PushNotificationStateStore.showLaunchPrompts){
               checkForUpdate();
           }
        }
    }

    /**
     * Unregisters after the base teardown, so event handlers that touch views can't fire after
     * this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregisterEventBus(this);
    }

    /**
     * Delivered on the main thread, so the footer container's visibility can be set directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VisibilityEvent event) {
        findViewById(R.id.rlFeedFooter).setVisibility(event.visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The rebuild runs only once the sidebar exists and a dirty flag is set. The footer is rebuilt
     * only for a dirty feed. The category cache is cleared before the sidebar reload, and both
     * flags are reset afterwards so the work runs once per change.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sideBarAdapter != null && (PushNotificationStateStore.sideBarDirty || PushNotificationStateStore.feedDirty)) {
            if (PushNotificationStateStore.feedDirty){
                postponeUpdatePrompt();
            }
            HomeModuleManager.clearCategoryCache();
            reloadSideBar();
            onAnnouncementsRefreshed();
            PushNotificationStateStore.feedDirty = false;
            PushNotificationStateStore.sideBarDirty = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupHeaderLogo();
        NotificationDetailFragment.postReturnEvent();
    }

    /**
     * Counts are saved and location updates removed before the base stop.
     */
    @Override
    protected void onStop() {
        CountProvider.saveCounts(this);
        LocationUpdater.removeLocationUpdates(this);
        super.onStop();
    }

    /**
     * With open tabs, the top tag is popped and its activity destroyed, so showTab finds no live
     * activity and reopens that module from its config. This rebuilds the last screen, also after
     * recreation, when the static stack still holds tags. With no tabs, the first footer entry
     * opens if there is one.
     */
    @Override
    protected void onSessionChanged(){
        if (hasOpenTabs()) {
            showTab(popTab());
        } else {
            //open the top item in the feed
            if (feedItems.size() > 0) {
                openSideBarItem(feedItems.get(0));
            }
        }
    }

    /**
     * Both adapters are null-checked because this can run before the footer or sidebar has been
     * built.
     */
    @Override
    protected void onBackToHome(){
        if (feedAdapter != null){
            feedAdapter.notifyDataSetChanged();
        }

        if (sideBarAdapter != null){
            sideBarAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every activity start, including Activity.startActivity(Intent), which delegates here, is
     * pushed as a tab and hosted inside this screen; the options bundle is not used.
     */
    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        final String tag = getTrackName(intent);
        pushTab(tag);

        startRoutedActivity(intent);
    }

    /**
     * Settings and the special analytics screen are hosted as tabs, with the request code kept
     * until pendingResultCode is delivered; other targets use the normal result flow.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (isSpecialComponent(intent)) {
            pendingRequestCode = requestCode;
            startActivity(intent);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Pops and destroys each open tab until popTab returns null, leaving the stack empty.
     */
    @Override
    protected void onPrepareSidebar(){
        // pop and destroy every open tab
        while(true){
            final String  tag = popTab();
            if (tag == null){
                break;
            }
            getLocalActivityManager().destroyActivity(tag, true);
        }
    }

    @Override
    public void dismiss() {
        isFinishing();
    }

    /**
     * Posted to show or hide the feed footer container; see onEvent.
     */
    public static class VisibilityEvent {
        public boolean visible;
    }
}
