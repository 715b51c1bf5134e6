/*
 * Hosts each module screen as an embedded child activity, keyed by its track name in the
 * LocalActivityManager, inside a content container that also slides an expandable side-bar menu in
 * and out. Row taps, from childClickListener3 or onClick, reach openSideBarItem. It builds a
 * module Intent, forwards pending push-notification extras, holds private modules behind a login,
 * and passes the Intent to startRoutedActivity or startActivityForResult. startRoutedActivity
 * swaps the hosted view and empties the static openScreenStack. handleNewIntent pushes a tag, and
 * finish and onBackPressed pop tags to show earlier screens. onActivityResult resumes a module
 * after login, and the nested tasks chain a term fetch into a refresh that onResume picks up
 * through a shared store flag.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Institution;
import com.c.a.courses.Terms;
import com.campus.app.modules.EnrollmentModule;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.LocationUpdater;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.common.BookstoreAlertManager;
import com.renrilor.south.florida.mobile.campuslife.common.TellFriend;
import com.renrilor.south.florida.mobile.campuslife.common.decor.ReleaseNoteLauncher;
import com.renrilor.south.florida.mobile.campuslife.common.events.BoolFlag;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TermsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.MyLinearLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.MySideBarLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class SideBarActivity extends BaseSideBarActivity implements View.OnClickListener
{
    /**
     * Tags of screens pushed by handleNewIntent, with the top at the end; each tag is also a
     * LocalActivityManager id, so removeTagAt destroys the matching child as well. Being static,
     * it outlives an activity instance, and onCreate replaces it only when it is null, so entries
     * from an earlier instance stay.
     */
    public static ArrayList<String> openScreenStack = new ArrayList();
    /**
     * Category of the dashboard module. Like the "Notification" group, the side bar never lists
     * it, so module management shows its row but does not let it be picked.
     */
    public static final String EVENTS_KEY = "Dashboard";
    /**
     * Holds the decor view of the current child screen and carries the side bar given to
     * showSideBar in onCreate; it is assigned in onCreate, so every method here that uses it needs
     * onCreate to have run.
     */
    private MyLinearLayout contentContainer = null;
    /**
     * Reads the LaunchConfig stored in the tapped row's tag. The logout entry opens the logout
     * dialog. The settings entry starts SettingsScreen with request code 1, so onActivityResult
     * refreshes notifications on return. Any other entry clears the cached banner and opens it. It
     * always returns true, and it matches the list_item_2_id case in onClick.
     */
    ExpandableListView.OnChildClickListener childClickListener3 = new ExpandableListView.OnChildClickListener()
    {
        @Override
        public boolean onChildClick(ExpandableListView groupPosition, View clickedItem, int id, int groupId, long child)
        {
            LaunchConfig ib = (LaunchConfig)clickedItem.getTag();
            if(ib != null)
            {
                // In this class iconUrl carries the entry's track name: the same value is logged
                // to analytics and passed as the "track" extra.
                if(ib.iconUrl.equalsIgnoreCase(Analytics.LOGOUT_TRACK))
                {
                    SideBarActivity.this.showLogoutDialog(true);
                }
                else if(ib.target == SettingsScreen.class)
                {
                    Intent it = new Intent(SideBarActivity.this, SettingsScreen.class);
                    it.putExtra("com.dub.app.banner_button_label", SideBarActivity.this.getString(R.string.back));
                    SideBarActivity.this.startActivityForResult(it, 1);
                }
                else
                {
                    SideBarActivity.this.clearCachedBanner();
                    SideBarActivity.this.openSideBarItem(ib);
                }
            }
            return true;
        }
    };

    /**
     * Loads the entry's subtitle image at 96 by 96 and, once loaded, marks the DirectoryItem
     * registered under the entry's iconUrl as downloaded instead of drawing the bitmap anywhere.
     */
    public  static  class IconLoadTask extends ImageTask
    {
        private LaunchConfig entry;

        IconLoadTask(Context ctx, LaunchConfig entry_)
        {
            super(ctx, entry_.subtitle, 96, 96, false, true);//use small
            this.entry = entry_;
        }

        @Override
        protected void showBitmap(Bitmap b)
        {
            // No DirectoryItem may be registered under this key, and then the load result is
            // simply dropped.
            DirectoryItem ctx = PushNotificationStateStore.courseContextsByKey.get(this.entry.iconUrl);
            if(ctx != null)
                ctx.setImageDownloaded(true);
        }
    }

    /**
     * Only hides the soft keyboard and calls open() on the content container. onCreate,
     * onBackPressed, onClick and startRoutedActivity use it to bring the side bar into view.
     */
    public void shouldShowUpdatePrompt()
    {
        this.hideKeyboard();
        this.contentContainer.open();
    }

    /**
     * Restarts the child registered under pendingActivityTag by passing its own intent, tagged
     * with that "track", to startRoutedActivity. Returns true only when that activity exists and
     * has an intent. If no activity is registered, the exception thrown by a.getIntent() is caught
     * and logged, and false is returned.
     */
    public boolean reopenCurrentActivity()
    {
        try
        {
            Activity a = this.getLocalActivityManager().getActivity(this.pendingActivityTag);
            Intent it = a.getIntent();
            if(it != null)
            {
                it.putExtra("track", pendingActivityTag);
                this.startRoutedActivity(it);
                return true;
            }
        }
        catch(Exception ex)
        {
            ThrowableExtension.printStackTrace(ex);
        }
        return false;
    }

    /**
     * Returns the topmost tag that differs from currentTrack (ignoring case), popping and
     * destroying each top entry equal to it on the way, or null if popping empties the stack. The
     * stack must not be empty on entry, or get(-1) throws, and finish checks that first. Example:
     * stack [A, B, B] with currentTrack B pops both B entries, returns A and leaves [A].
     */
    private  String peekPreviousTag()
    {
        do
        {
            int largestOpenStackIndex = openScreenStack.size() - 1;
            String scr = openScreenStack.get(largestOpenStackIndex);
            //the topmost tag differs from the current track, so return it
            if(!scr.equalsIgnoreCase(this.currentTrack))
            {
                return scr;
            }
            else
            {
                //drop the topmost tag and check the rest of the stack
                removeTagAt(largestOpenStackIndex);
                if(openScreenStack.size() == 0)
                    return null;
            }
        }while(true);
    }

    private void hideKeyboard()
    {
        // A missing input service only skips the call; the decor view's window token targets
        // whichever field of this window holds focus.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null)
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Removes the tag at the index and finishes the child of the same id, keeping the stack and
     * the LocalActivityManager in step; a null entry is removed without any destroy call.
     */
    private void removeTagAt(int index)
    {
        String track = openScreenStack.get(index);
        if(track != null)
        {
            this.getLocalActivityManager().destroyActivity(track, true);
        }
        openScreenStack.remove(index);
    }

    private void collapseSidebar(boolean animated)
    {
        this.contentContainer.close();
    }

    /**
     * Returns the intent of the child registered under tag, or null for an empty stack, a null tag
     * or a tag with no registered activity. When the child has no intent, the top entry is dropped
     * and the new topmost tag is tried, until an intent turns up or the stack is empty. The loop
     * has no condition and ends only through return or break.
     */
    private Intent findIntentForTag(String tag)
    {
        Intent it;
        if(openScreenStack.size() == 0 || tag == null)
            return null;
        int currentStackSize = openScreenStack.size();
        for(int i = currentStackSize - 1; true; )
        {
            Activity a = this.getLocalActivityManager().getActivity(tag);
            if(a == null)
            {
                return null;
            }
            it = a.getIntent();
            if(it == null)
            {
                // i always holds the current top index, so each retry removes the top entry and
                // moves to the one below it.
                removeTagAt(i);
                if (openScreenStack.size() == 0)
                    return null;
                i = openScreenStack.size() - 1;
                tag = openScreenStack.get(i);
            }
            else
            {
                break;
            }
        }
        return it;
    }

    /**
     * Checks run in a fixed order, and each one that matches returns: an external link, the share
     * entry, support on a tablet, then a single-sign-on login, and last a regular module intent. A
     * null item, which onCreate can pass when findSideBarItem finds nothing, is ignored.
     */
    @Override
    protected  void openSideBarItem(LaunchConfig item)
    {
        if(item == null)
            return;
        if(item.target != null)
        {
            // Entries with showBack set open item.group through openExternalUrl, passing the
            // enabled flag along. They are logged but never reach the module intent.
            if(item.showBack)
            {
                Analytics.getInstance().logEvent(item.iconUrl);
                this.openExternalUrl(item.group, item.enabled);
                return;
            }
            // shareLabel is set in onCreate from R.string.share, and the name is compared ignoring
            // case.
            if(item.name.equalsIgnoreCase(this.shareLabel))
            {
                if(!CommonUtils.isBlank(item.iconUrl))
                    Analytics.getInstance().logEvent(item.iconUrl);
                this.shareApp(this.getString(R.string.checkout_this_app), ShareAppScreen.getAppShareText());
                return;
            }
            // The support dialog is used on tablets only; on a phone the support entry falls
            // through to a normal module intent.
            if(item.name.equalsIgnoreCase(this.supportLabel) && TabletHelper.isTablet(this))
            {
                if(!CommonUtils.isBlank(item.iconUrl))
                    Analytics.getInstance().logEvent(item.iconUrl);
                this.showSupportDialog();
                return;
            }
            Intent it;
            // A "sso" note sets isUpdateAvailable and opens the web login. With custom tabs it
            // returns at once. Otherwise it builds a WebLoginScreen intent with item.group as the
            // URL, and that intent is hosted in the container by the startRoutedActivity call at
            // the end.
            if(!CommonUtils.isBlank(item.note) && item.note.equalsIgnoreCase("sso"))
            {
                PushNotificationStateStore.isUpdateAvailable = true;
                if(Util.shouldUseCustomTabs(this))
                {
                    WebLoginCustomTabsActivity.launch(this, true);
                    return;
                }
                it = new Intent(this, WebLoginScreen.class);
                it.putExtra("com.dub.app.icon_id", item.colorIndex);
                it.putExtra("com.dub.app.banner_title", item.name);
                it.putExtra("com.dub.app.web_url", item.group);
                it.putExtra("routeViaSideBar", true);
                if(!CommonUtils.isBlank(item.iconUrl))
                    Analytics.getInstance().logEvent(item.iconUrl);
            }
            else
            {
                // Regular modules: the icon id, title, track, URL, image and private flag all
                // travel as extras for the target screen.
                it = new Intent(this, item.target);
                if(item.target == WebCustomTabsActivity.class)
                    it.putExtra("customtabs", true);
                it.putExtra("com.dub.app.icon_id", item.colorIndex);
                it.putExtra("com.dub.app.banner_title", item.name);
                it.putExtra("routeViaSideBar", true);
                it.putExtra("track", item.iconUrl);
                it.putExtra("senddubtime", item.hidden);
                if(isSpecialModule(item))
                    it.putExtra("key_need_refresh", true);
                if(item.group != null)
                {
                    it.putExtra("com.dub.app.web_url", item.group);
                }
                it.putExtra("com.dub.app.mobile_ready", item.fullScreen);
                if(item.subtitle != null)
                {
                    it.putExtra("com.dub.app.image_url", item.subtitle);
                }
                it.putExtra("com.dub.app.vanilla.module_private", item.enabled);
                // Push-notification extras on this activity's intent, which onNewIntent replaces,
                // are copied to the module intent. Each is removed after copying, so a later tap
                // does not apply it twice; only the refresh flag stays.
                Intent intent = getIntent();
                if (intent!= null && intent.getExtras() != null)
                {
                    if (getIntent().getBooleanExtra("com.dub.app.refresh", false))
                        it.putExtra("com.dub.app.refresh", true);

                    String coursePk = getIntent().getStringExtra("com.dub.app.vanilla.push_service_course_id");
                    if (!CommonUtils.isBlank(coursePk))
                    {
                        it.putExtra("com.dub.app.vanilla.push_service_course_id", coursePk);
                        getIntent().removeExtra("com.dub.app.vanilla.push_service_course_id");
                        // Storing "false" makes startRoutedActivity close the side bar, so a
                        // push-opened course shows its screen rather than the menu.
                        PropertyStore.getInstance().setProperty("showInitialSidebar", "false");
                    }
                    String actionPk = getIntent().getStringExtra("com.dub.app.vanilla.push_service_action_id");
                    if (!CommonUtils.isBlank(actionPk))
                    {
                        getIntent().removeExtra("com.dub.app.vanilla.push_service_action_id");
                        it.putExtra("com.dub.app.vanilla.push_service_action_id", actionPk);
                    }
                    String notifyId = getIntent().getStringExtra("com.dub.app.vanilla.push_notification_unique_key");
                    if (!CommonUtils.isBlank(notifyId))
                    {
                        getIntent().removeExtra("com.dub.app.vanilla.push_notification_unique_key");
                        it.putExtra("com.dub.app.vanilla.push_notification_unique_key", notifyId);
                    }
                    // A key of 0 is treated as absent, since 0 is the default for a missing extra.
                    int notificationKey = getIntent().getIntExtra("com.dub.app.vanilla.push_notification_key", 0);
                    if (notificationKey != 0)
                    {
                        getIntent().removeExtra("com.dub.app.vanilla.push_notification_key");
                        it.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
                    }
                }
                // A private module (enabled set) with no stored password needs a login first. If
                // auto-logout settings exist, the intent is held in pendingIntent for
                // onActivityResult request 5. Otherwise a toast explains the module is private and
                // nothing opens.
                if(item.enabled && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password")))
                {
                    if(ModuleConfig.autoLogoutSettings.getResource() != null)
                    {
                        //remember the module to open once the login succeeds
                        pendingIntent = it;
                        // Cleared while a login is pending, and set back to true in
                        // onActivityResult when the login returns with a pending intent; onCreate
                        // shows its prompts only while this flag is true.
                        PushNotificationStateStore.isSoundEnabled = false;
                        String url = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
                        //in case the auto logout dialog is already visible
                        if(!LoggedOutDialogActivity.shown)
                        {
                            //prompt to log in again
                            if(!CommonUtils.isBlank(url))
                            {
                                PushNotificationStateStore.isUpdateAvailable = true;
                                if(Util.shouldUseCustomTabs(this))
                                {
                                    WebLoginCustomTabsActivity.launch(this, true);
                                }
                                else
                                {
                                    Intent loginIntent = new Intent(this, WebLoginScreen.class);
                                    loginIntent.putExtra("com.dub.app.banner_button_label", this.getString(R.string.cancel));
                                    // setFlags replaces any flags already on the intent; request
                                    // code 5 is the one onActivityResult treats as a login return.
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    this.startActivityForResult(loginIntent, 5);
                                }
                            }
                            else
                            {
                                CommonUtil.showLoginWithButtonLabel(this, this.getString(R.string.back));
                            }
                            // While the login is pending, currentTrack holds the logout track, so
                            // onBackToHome finds no side bar entry for it unless one uses that
                            // name.
                            currentTrack = Analytics.LOGOUT_TRACK;
                        }
                        // Returns whether or not a login was shown; pendingIntent stays set until
                        // onActivityResult handles request 5.
                        return;
                    }
                    else
                    {
                        Toast.makeText(this, item.name + " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if(!CommonUtils.isBlank(item.iconUrl))
                    Analytics.getInstance().logEvent(item.iconUrl);
                // Custom-tab modules run as separate activities with request code 1, so
                // onActivityResult refreshes notifications when they close.
                if(it.getBooleanExtra("customtabs", false))
                {
                    this.startActivityForResult(it, 1);
                    return;
                }
            }
            // Both the WebLoginScreen intent and every hosted module intent end here.
            this.startRoutedActivity(it);
        }
        else
        {
            // Entries without a target class are either app-module routes, recognised by an
            // iconUrl starting with "App Module", the share entry or the rate-app entry, which
            // opens the app's store page. Any other entry without a target does nothing.
            if(item.iconUrl.startsWith("App Module"))//handle tap on menu item
            {
                Analytics.getInstance().logEvent(item.iconUrl);
                this.routeItem(item);
            }
            else if(item.iconUrl.equals(Analytics.SHARE_TRACK))
            {
                Analytics.getInstance().logEvent(Analytics.SHARE_TRACK);
                shareText(item.menuLabel, item.header);
            }
            else if(item.iconUrl.equals("RateApp"))
            {
                // Request code 1 again, so returning from the store page refreshes notifications.
                SettingsScreen.openRateAppStore(this, 1);
            }
        }
    }

    /**
     * Shows a new root screen. It records the tag, destroys the current child, and opens or closes
     * the side bar by the stored "showInitialSidebar" value. It then reuses or starts the child
     * and installs its decor view in the container. Last it clears openScreenStack, so back
     * navigation cannot return to screens pushed before this call.
     */
    @Override
    public void startRoutedActivity(Intent intent)
    {
        Window activityWindow;
        this.pendingActivityTag = this.getTrackName(intent);
        LocalActivityManager activityManager = this.getLocalActivityManager();
        // The old child is destroyed before the lookup below, so routing to the same tag again
        // destroys it and then starts a fresh instance, because getActivity returns null for a
        // destroyed id.
        activityManager.destroyActivity(this.currentTrack, true);
        this.currentTrack = this.pendingActivityTag;
        String shouldShow = PropertyStore.getInstance().getProperty("showInitialSidebar");
        // The property is null only until the first routed screen, which sets it; the very first
        // screen therefore opens the side bar and every later one closes it.
        if(shouldShow == null)
        {
            this.shouldShowUpdatePrompt();
            PropertyStore.getInstance().setProperty("showInitialSidebar", "false");
        }
        else
        {
            this.collapseSidebar(true);
        }

        Activity activity = activityManager.getActivity(this.currentTrack);
        if(activity != null)
        {
            activityWindow = activity.getWindow();
        }
        else
        {
            //default to the sidebar layout
            if(!intent.hasExtra("com.dub.app.vanilla.app.design.layout"))
            {
                intent.putExtra("com.dub.app.vanilla.app.design.layout", "SidebarLayout");
            }
            // The "cleartop" extra defaults to true, so FLAG_ACTIVITY_CLEAR_TOP is set unless a
            // caller passes false; setFlags drops any other flags on the intent.
            if(intent.getBooleanExtra("cleartop",true))
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityWindow = activityManager.startActivity(this.currentTrack, intent);
        }
        View v = activityWindow.getDecorView();
        if(v != null)
        {
            // The child's header left button is pointed at this activity's onClick, so tapping it
            // toggles the side bar.
            View leftButton = v.findViewById(R.id.sidebar_header_button_left_id);
            if(leftButton != null)
                leftButton.setOnClickListener(this);
            // Match-parent parameters make the hosted view fill the container whatever size the
            // child window had before.
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.contentContainer.removeAllViews();
        this.contentContainer.addView(v);
        // A reused screen keeps its size, so its views are laid out again only when marked (a list
        // re-added to the window ignores taps until it is laid out).
        forceLayoutAll(v);
        this.refreshListeners();
        // Runs last so that every stacked child, not the new current one, is destroyed and the
        // stack starts empty under the new root.
        this.postponeUpdatePrompt();
    }

    /**
     * Marks the view and, depth first, every descendant for a new layout pass; forceLayout alone
     * does not cascade to children.
     */
    private static void forceLayoutAll(View view)
    {
        view.forceLayout();
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                forceLayoutAll(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Shows the screen for the intent's track like startRoutedActivity, but it keeps the previous
     * child alive, always closes the side bar, skips the layout fixes and pushes the track onto
     * openScreenStack. finish calls it to step back to a previous screen.
     */
    @Override
    public void handleNewIntent(Intent intent)
    {
        Window activityWindow;
        this.collapseSidebar(true);
        this.currentTrack = this.getTrackName(intent);
        LocalActivityManager activityManager = this.getLocalActivityManager();
        Activity activity = activityManager.getActivity(this.currentTrack);
        if(activity != null)
        {
            activityWindow = activity.getWindow();
        }
        else
        {
            //default to the sidebar layout
            if(!intent.hasExtra("com.dub.app.vanilla.app.design.layout"))
            {
                intent.putExtra("com.dub.app.vanilla.app.design.layout", "SidebarLayout");
            }
            if(intent.getBooleanExtra("cleartop",true))
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityWindow = activityManager.startActivity(this.currentTrack, intent);
        }
        View v = activityWindow.getDecorView();
        if(v != null)
        {
            View leftButton = v.findViewById(R.id.sidebar_header_button_left_id);
            if(leftButton != null)
                leftButton.setOnClickListener(this);
        }
        this.contentContainer.removeAllViews();
        this.contentContainer.addView(v);
        // Pushing here means a screen reached by going back is stacked again; peekPreviousTag
        // later skips entries equal to currentTrack.
        openScreenStack.add(this.currentTrack);
    }

    @Override
    public void resetActivityGroup(String track)
    {
        super.resetActivityGroup(track);
        // The view changes are posted with runOnUiThread, so they run on the main thread whichever
        // thread calls this method.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SideBarActivity.this.contentContainer.removeAllViews();
                SideBarActivity.this.contentContainer.expandFully();
            }
        });
    }

    /**
     * Back navigation over openScreenStack. With an empty stack the activity really finishes.
     * Otherwise the top screen is popped and destroyed, and the previous tag's screen is shown
     * through handleNewIntent. If there is none, the screen under pendingActivityTag is restarted.
     * Example: stack [A, B] with currentTrack B pops B, peekPreviousTag returns A, and A's own
     * intent, tagged "track" A, goes to handleNewIntent.
     */
    @Override
    public void finish()
    {
        if(openScreenStack.isEmpty())
        {
            super.finish();
            return;
        }
        int topmostIndex = openScreenStack.size() - 1;
        this.removeTagAt(topmostIndex);
        boolean canFinish = true;
        // Emptying the stack restarts the root screen; if that fails, canFinish turns false and
        // the restart is tried once more below.
        if(openScreenStack.size() == 0)//no child yet
        {
            canFinish = this.reopenCurrentActivity();//reopen parent
        }
        else//has a child->look for previous
        {
            String tag = this.peekPreviousTag();
            boolean movedToPrevious = false;
            if(!CommonUtils.isBlank(tag))
            {
                Intent it = this.findIntentForTag(tag);
                if(it != null)
                {
                    movedToPrevious = true;
                    it.putExtra("track", tag);
                    this.handleNewIntent(it);
                }
            }
            // With no usable previous tag, the root screen under pendingActivityTag is restarted
            // instead of finishing the activity.
            if(!movedToPrevious)
                canFinish = false;
        }
        if(!canFinish)
        {
            this.reopenCurrentActivity();
        }
    }

    /**
     * Request codes are handled first: 1 refreshes notifications unless the result is 3, 5 resumes
     * a module after login, and 6 resets the session. The result code is handled next: 3 restarts
     * at the splash screen, 3 and 4 reach finish, 6 and 7 reload the home module, 8 reopens the
     * current entry, and any other code does nothing more.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent it;
        if(requestCode != 1)
        {
            switch(requestCode)
            {
                case 5://returned from the login screen
                    if(CommonUtil.isLoggedIn())
                    {
                        int moduleResId;
                        if(pendingIntent != null)
                        {
                            // The icon id was copied from the entry's colorIndex in
                            // openSideBarItem, so it tells which module was waiting for the login.
                            moduleResId = pendingIntent.getIntExtra("com.dub.app.icon_id", 0);
                            PushNotificationStateStore.isSoundEnabled = true;
                        }
                        else
                        {
                            moduleResId = 0;
                        }
                        if(moduleResId == R.drawable.icon_courses || moduleResId == R.drawable.icon_dashboard)
                        {
                            skipNextRefresh = true;
                        }
                        if(moduleResId == R.drawable.icon_notifications)
                        {
                            skipNextNotificationRefresh = true;
                        }
                        // Notifications refresh three seconds after a successful login.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SideBarActivity.this.refreshNotifications();
                            }
                        }, 3000L);
                        // Unless the module waiting for the login was enrollment itself, the
                        // enrollment schedule is fetched ten seconds later. ScheduleFetchTask then
                        // starts RefreshTask, which sets the flag onResume reads.
                        if (ModuleConfig.hasModule(EnrollmentModule.moduleName, EnrollmentModule.rootVcName) && moduleResId != R.drawable.icon_enrollment)
                        {
                            final String enrollmentUrl = ModuleConfig.courseSettings.getResource().getString("url");
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ScheduleFetchTask st = new ScheduleFetchTask(SideBarActivity.this, enrollmentUrl, false);
                                    st.execute();
                                }
                            }, 10000L);
                        }
                        // Makes the next onResume clear the category cache and reload the side
                        // bar, since a login can change which modules are listed.
                        PushNotificationStateStore.isCrashReportingEnabled = true;
                        if(pendingIntent != null)
                        {
                            // An intent with "open_in_native" is started as a standalone activity;
                            // a toast reports when no installed app can handle it.
                            if(!CommonUtils.isBlank(pendingIntent.getStringExtra("open_in_native")))
                            {
                                try
                                {
                                    startActivity(pendingIntent);
                                }
                                catch (ActivityNotFoundException e2)
                                {
                                    Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
                                }
                            }
                            else if(pendingIntent.getBooleanExtra("customtabs", false))
                            {
                                this.startActivityForResult(pendingIntent, 1);
                            }
                            else
                            {
                                this.startRoutedActivity(pendingIntent);
                            }
                        }
                    }
                    // Cleared whether or not the login succeeded, so a cancelled login drops the
                    // waiting module.
                    pendingIntent = null;
                    break;
                case 6:
                    this.clearSession();
                    this.refreshNotifications();
                    this.reloadSideBar();
                    this.onSessionChanged();
                    break;
                default:
                    break;
            }
        }
        else if(resultCode != 3)
        {
            refreshNotifications();
        }
        switch(resultCode)
        {
            case 3:
                it = new Intent(this, SplashScreen.class);
                // The new and clear-task flags make the splash screen the only activity left in
                // the task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it);
                break;
            case 4:
                break;
            case 6:
            case 7:
                this.onSessionChanged();
                return;
            case 8:
                this.onBackToHome();
                return;
            default:
                return;
        }
        // Reached only for results 3 and 4; this is the overridden finish, which pops the screen
        // stack and finishes the activity only when the stack is already empty.
        finish();
    }

    @Override
    public void onBackPressed()
    {
        //a child screen may consume the back press
        ToggleState event = new ToggleState();
        // event.enabled is read right after post, so only a subscriber that runs inside the post
        // call can consume the back press.
        EventBus.getDefault().post(event);
        if(event.enabled)
            return;
        // With the side bar showing, back closes the whole activity through super.finish,
        // bypassing the stack handling.
        if(this.contentContainer.isSideBarShown())
        {
            super.finish();
            return;
        }
        // With stacked screens, back goes to the previous one through the overridden finish.
        if(!openScreenStack.isEmpty())
        {
            this.finish();
            return;
        }
        this.shouldShowUpdatePrompt();
        //there is no activity on the stack e.g. first time sidebar is shown
        if(openScreenStack.size() > 0)
            this.removeTagAt(openScreenStack.size() - 1);
    }

    @Override
    @Subscribe
    public void onBadgeCountChangedEvent(TitleHolder holder)
    {
        // Posted to the main looper so the side bar is updated on the UI thread whichever thread
        // delivers the event.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                SideBarActivity.this.notifySidebarChanged();
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.sidebar_header_button_left_id:
                // The flag carries the side bar state from before this tap toggles it.
                EventBus.getDefault().post(new BoolFlag(contentContainer.isSideBarShown()));
                if(this.contentContainer.isSideBarShown())
                {
                    this.collapseSidebar(true);
                }
                else
                {
                    // Focus is cleared from the hosted screen before the side bar opens.
                    contentContainer.getChildAt(0).clearFocus();
                    this.shouldShowUpdatePrompt();
                    this.dismiss();
                    break;
                }
                break;
            case R.id.sidebar_header_button_right_id:
                // The right header button goes back through the overridden finish, not straight
                // out of the activity.
                this.finish();
                break;
            // Rows created with this id are dispatched the same way as in childClickListener3.
            case R.id.list_item_2_id:
                LaunchConfig ib = (LaunchConfig) v.getTag();
                if (ib != null) {
                    if (ib.iconUrl.equalsIgnoreCase(Analytics.LOGOUT_TRACK)) {
                        this.showLogoutDialog(true);
                        return;
                    } else if (ib.target == SettingsScreen.class) {
                        Intent it = new Intent(this, SettingsScreen.class);
                        it.putExtra("com.dub.app.banner_button_label", this.getString(R.string.back));
                        this.startActivityForResult(it, 1);
                        return;
                    } else {
                        this.clearCachedBanner();
                        this.openSideBarItem(ib);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passing null instead of savedInstanceState means the base classes restore no saved
        // state, so each creation starts again from the default or linked module.
        super.onCreate(null);
        //show the release note screen first if there is one
        Intent releaseNoteIntent = ReleaseNoteLauncher.getReleaseNoteIntent(this, "SidebarLayout");
        // A pending release note is shown in place of this screen, and super.finish closes this
        // activity at once, without the stack handling.
        if(releaseNoteIntent != null)
        {
            super.startActivity(releaseNoteIntent, null);
            super.finish();
            return;
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_sidebar);

        this.pendingTrackName = Analytics.SIDEBAR_TRACK;
        this.childClickListener = this;

        this.contentContainer = (MyLinearLayout)this.findViewById(R.id.activityContainer);
        MySideBarLayout sideBarContainer = (MySideBarLayout)this.findViewById(R.id.sidebar_mainLayout_id);
        sideBarContainer.setBackgroundColor(Style.getBackgroundSidebarSubcategoryColor(this));
        Context context = getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        if(openScreenStack == null)
            openScreenStack = new ArrayList();
        // Phones give the side bar five sixths of the screen width and tablets one third, using
        // integer division; for example 1080 px gives 1080 - 180 = 900 px, and 1200 px gives 400
        // px.
        int sideBarWidth;
        if (!TabletHelper.isTablet(this))
        {
            sideBarWidth = width - (width / 6);
        }
        else
            sideBarWidth = width / 3;
        shareLabel = this.getString(R.string.share);
        this.contentContainer.showSideBar(sideBarContainer, sideBarWidth);
        // Despite its name, this builds the side bar list and its adapter, so it must follow
        // setContentView, which supplies the list view.
        this.showUpdatePrompt();
        //open the module of a deep link if there is one
        if (DeepLinkHandler.hasValidUri())
        {
            // A link without a module falls back to the user's default home; the URI is cleared so
            // the link is not acted on twice.
            String moduleStr = DeepLinkHandler.getModuleFromUri();
            if(moduleStr == null)
            {
                moduleStr = HomeModuleManager.getDefaultUserHome();
            }
            LaunchConfig config = this.findSideBarItem(moduleStr);
            this.openSideBarItem(config);
            DeepLinkHandler.clearUri();
        }
        else
        {
            //determine which module to open if initial boot up
            String moduleTag;
            //derived from push notification auto launch
            if (PushNotifications.hasPushExtras())
            {
                // A launch from a push notification opens the notifications module, and
                // openSideBarItem then forwards the push extras to it.
                moduleTag = Analytics.NOTIFICATIONS_TRACK;
            }
            else
            {
                moduleTag = HomeModuleManager.getDefaultUserHome();
            }
            LaunchConfig config = this.findSideBarItem(moduleTag);
            this.openSideBarItem(config);
        }
        //show the sidebar open if no module screen opened, e.g. no home module
        if(this.contentContainer.getChildCount() == 0)
            this.shouldShowUpdatePrompt();
        // At most one prompt appears per creation, in this order: bookstore, review, tell a
        // friend, update check. Each needs isSoundEnabled, which openSideBarItem clears while a
        // login is pending.
        if(PushNotificationStateStore.isSoundEnabled && !PushNotificationStateStore.isSyncing && BookstoreAlertManager.shouldShowBookAlert(this))
        {//show the bookstore prompt
            PushNotificationStateStore.isSoundEnabled = false;
            BookstoreAlertManager.showBuyBooksAlert(this);
        }
        else if(PushNotificationStateStore.isSoundEnabled && AppRater.shouldShowReviewPrompt(this))
        {//show review if is time
            // When the default home entry supports chat, the review prompt is put off by resetting
            // the launch count instead of being shown.
            if(ChatHelper.canChat(findSideBarItem(HomeModuleManager.getDefaultUserHome())))
            {
                AppRater.resetLaunchCount();
            }
            else
            {
                AppRater.showReviewDialog(this);
            }
        }
        else if(PushNotificationStateStore.isSoundEnabled && TellFriend.isTellFriendEnabled(this) && TellFriend.shouldShowTellFriend())
            TellFriend.showTellFriendDialog(this);
        else if(PushNotificationStateStore.isSoundEnabled)
        {
            this.checkForUpdate();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes the new intent's push extras the ones openSideBarItem forwards on the
        // next module tap; nothing is routed here.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(sideBarAdapter != null)
        {
            // A one-shot flag set by a login return or by RefreshTask; it is used only once the
            // side bar adapter exists and is cleared after the reload.
            if(PushNotificationStateStore.isCrashReportingEnabled)
            {
                HomeModuleManager.clearCategoryCache();
                this.reloadSideBar();
                this.onAnnouncementsRefreshed();
                PushNotificationStateStore.isCrashReportingEnabled = false;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.setupHeaderLogo();
        setupLogoutButton();
    }

    @Override
    protected void onStop()
    {
        // Counts are saved and location updates removed before super.onStop runs.
        CountProvider.saveCounts(this);
        LocationUpdater.removeLocationUpdates(SideBarActivity.this);
        super.onStop();
    }

    @Override
    protected void onSessionChanged()
    {
        // Empties the container and opens the user's default home module, the same as after a
        // login change or a request 6 result.
        this.contentContainer.removeAllViews();
        LaunchConfig config = this.findSideBarItem(HomeModuleManager.getDefaultUserHome());
        this.contentContainer.expandFully();
        this.openSideBarItem(config);
    }

    @Override
    protected void onBackToHome()
    {
        LaunchConfig config = null;
        // When currentTrack is null, or no side bar entry matches it, nothing reopens.
        if(this.currentTrack != null)
        {
            config = this.findSideBarItem(currentTrack);
        }
        if(config != null)
        {
            this.collapseSidebar(false);
            this.openSideBarItem(config);
        }
    }

    @Override
    public void dismiss()
    {
        this.isFinishing();
    }

    public void showUpdatePrompt()
    {
        // Sets up the side bar list: a new adapter, group handlers and 1 px dividers coloured by
        // Style, then an auto-logout check.
        this.syncGroupExpandState();
        this.sideBarList = (ExpandableListView)this.findViewById(R.id.sidebar_expandable_list);
        sideBarAdapter = new SideBarAdapter();
        this.sideBarList.setAdapter(this.sideBarAdapter);

        this.sideBarList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l)
            {
                String group = (String) sideBarAdapter.getGroup(i);
                // Returning true consumes taps on the notification and "other" groups, so those
                // groups never collapse or expand.
                if(group.equals("Notification") || group.equals(otherGroupLabel))
                {
                    return true;
                }
                return  false;
            }
        });
        this.sideBarList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int i)
            {
                // Expand and collapse states are kept in flagsByKey under the group title; when
                // that map is null, the change is not recorded.
                if(PushNotificationStateStore.flagsByKey != null)
                    PushNotificationStateStore.flagsByKey.put((String) sideBarAdapter.getGroup(i), false);
            }
        });
        this.sideBarList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int i)
            {
                if(PushNotificationStateStore.flagsByKey != null)
                    PushNotificationStateStore.flagsByKey.put((String) sideBarAdapter.getGroup(i), true);
            }
        });
        this.sideBarList.setGroupIndicator(null);
        this.sideBarList.setOnChildClickListener(this.childClickListener3);
        sideBarList.setDivider(new ColorDrawable(Style.getExplistChildColor(this)));
        sideBarList.setChildDivider(new ColorDrawable(Style.getExplistChildDividerColor(this)));
        sideBarList.setDividerHeight(1);
        autoLogoutIfExpired();
    }

    /**
     * Finishes every child whose tag is stacked and then empties the stack; the list is cleared
     * only after the loop, since removing entries during a for-each would throw.
     */
    public void postponeUpdatePrompt()
    {
        LocalActivityManager activityManager = this.getLocalActivityManager();
        for(String track : openScreenStack)
        {
            activityManager.destroyActivity(track, true);
        }
        openScreenStack.clear();
    }

    /**
     * Fetches the institution data at the URL; the result only sets the flag that makes the next
     * onResume reload the side bar.
     */
    public class RefreshTask extends TermsTask.InstitutionTask
    {
        RefreshTask(Context ctx, String url_)
        {
            super(ctx, url_);
        }

        protected void onTaskResult(Institution inst)
        {
            PushNotificationStateStore.isCrashReportingEnabled = true;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            this.onTaskResult((Institution)result);
        }
    }

    /**
     * Fetches the terms at the URL, stores the current term, then always starts RefreshTask with
     * the same URL.
     */
    public class ScheduleFetchTask extends TermsTask
    {
        String url;
        ScheduleFetchTask(Context ctx, String url_, boolean needsSyncBeforeLogin)
        {
            super(ctx, url_, needsSyncBeforeLogin);
            this.url = url_;
        }

        protected void onScheduleLoaded(Terms.Term[] array)
        {
            // A null or empty result leaves currentTerm as it was, and the refresh still runs
            // below.
            if(array != null && array.length > 0)
            {
                int j = 0;
                for(int i=0; i < array.length; i++)
                {
                    Terms.Term ot = array[i];
                    long begin = ot.getTermBeginDate();
                    long end = ot.getTermEndDate();
                    long nowMillis = System.currentTimeMillis();
                    //pick the term that is running now, else the first one
                    if(begin < nowMillis && end >= nowMillis)
                    {
                        j = i;
                        break;
                    }
                }
                PushNotificationStateStore.currentTerm = array[j];
            }
            RefreshTask rt = new RefreshTask(SideBarActivity.this, url);
            rt.execute();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            this.onScheduleLoaded((Terms.Term[])result);
        }
    }
}
