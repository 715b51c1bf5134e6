/*
 * Runs the settings screen. onCreate picks a phone or tablet presenter and row factory, depending
 * on whether the layout has a guideline view, and attaches the presenter as a lifecycle observer.
 * The presenter then drives the screen through the SettingsView callbacks: items, titles, loading
 * state and panes placed in the fragment container. Taps arrive in onClick, which opens
 * sub-screens, dialogs or the store page, and their results return through onActivityResult. The
 * reset, config and logout paths clear state held in PropertyStore, SharedPreferences and static
 * fields of PushNotificationStateStore, and report the outcome through setResultCode. Switching
 * campus needs initMultiCampus to have filled the institution fields and onCampusNameChanged to
 * have recorded a new name.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatBlockedMembersMgmtFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatHiddenChannelMgmtFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatNotificationsMgmtFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatSettingFragment;
import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.events.InstitutionConfigLoadedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.DefaultModuleChangedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.IntValue;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.LogoutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TextHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.CampusSelection;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.PendingItemQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.email.send.EmailSendQueue;
import com.renrilor.south.florida.mobile.campuslife.email.store.PrefsStore;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailSettingsActivity;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.DeletedCoursesStore;
import com.renrilor.south.florida.mobile.campuslife.feeds.delegates.PublicFeedStore;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ui.ModuleDetailsFragment;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.fragments.PhoneBasedFragment;
import com.renrilor.south.florida.mobile.campuslife.notifications.ui.NotificationsManagementFragment;
import com.renrilor.south.florida.mobile.campuslife.search.ui.CommonSearchFragment;
import com.renrilor.south.florida.mobile.campuslife.search.ui.SearchItemViewHolder;
import com.renrilor.south.florida.mobile.campuslife.services.MessagingService;
import com.renrilor.south.florida.mobile.campuslife.settings.SettingsPresenter;
import com.renrilor.south.florida.mobile.campuslife.settings.SettingsView;
import com.renrilor.south.florida.mobile.campuslife.settings.a.SettingsItem;
import com.renrilor.south.florida.mobile.campuslife.settings.b.SelectableViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.settings.b.SettingsChildViewHolder;
import com.renrilor.south.florida.mobile.campuslife.settings.b.SettingsViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.settings.internals.BiometricLoginChecker;
import com.renrilor.south.florida.mobile.campuslife.settings.internals.PhoneSettingsPresenter;
import com.renrilor.south.florida.mobile.campuslife.settings.internals.ReviewAppChecker;
import com.renrilor.south.florida.mobile.campuslife.settings.internals.TabletSettingsPresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class SettingsScreen extends FingerPrintAbstractActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener, SettingsView {

  /**
   * Serves as the log tag and as the fragment tag for every pane placed in fragment_container,
   * which is how hideSelectionScreen finds the current pane.
   */
  private static final String classTag = SettingsScreen.class.getCanonicalName();
  /**
   * onActivityResult compares against this code to refresh the presenter after the store page
   * returns, or to hide the Rate App row when there is no presenter.
   */
  private static int rateAppRequestCode = 101;
  /**
   * Nesting counter kept by setLoading: the dialog shows when the count goes from 0 to 1 and hides
   * when it returns to 0.
   */
  private int loadingCount;
  /**
   * Both fields are filled by initMultiCampus; switchToCampus does nothing while either is null.
   */
  private PlistDict institutionConfig;
  private String[] institutionNames;
  private SettingsPresenter settingsPresenter;
  /**
   * Each dialog listener checks that the clicked dialog is the one stored in its field, and sets
   * the field to null once it has handled the click.
   */
  private Dialog configDialog;
  private Dialog resetDialog;
  private Dialog loadingDialog;
  /**
   * A lastTitleClickTime of -1 means no recent title click is being counted.
   */
  private int titleClickCount = 0;
  private long lastTitleClickTime = -1;
  /**
   * Set by onDefaultModuleChanged; when module management returns with neither special result
   * code, onActivityResult then reports result code 7.
   */
  private boolean defaultModuleChanged = false;

  /**
   * Set together with campusName by onCampusNameChanged; while true, back press and a confirmed
   * reset switch campus instead of finishing or resetting.
   */
  private boolean campusNameChanged = false;
  private String campusName;
  private RecyclerView recyclerView;
  /**
   * The factory built in onCreate; setItems passes it to each new ModuleAdapter.
   */
  private ViewHolderFactory adapterManager;

  /**
   * On the positive button, clears the session, the config and the caches, keeps the current
   * config name, stores the URL typed into the dialog's editor as the new config URL, and finishes
   * with result code 3.
   */
  private DialogInterface.OnClickListener configDialogListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (dialog.equals(configDialog)) {
        configDialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // The name is read before forgetConfig sets it to null and is written back at the next
          // step, so only the URL changes.
          String configName = PropertyStore.getInstance().getProperty("com.dub.app.config_name");
          clearUserSession();
          forgetConfig();
          clearCachedData(true, false, true);
          EditText newUrlEditText = (EditText) configDialog.findViewById(R.id.dialog_editor_id);
          PropertyStore.getInstance().setProperty("com.dub.app.config_name", configName);
          PropertyStore.getInstance().setProperty("com.dub.app.config_url",
              newUrlEditText.getText().toString());
          setResultCode(3);
          finish();
        }
        // This runs for every button, so later clicks from an old dialog instance fail the equals
        // check above.
        configDialog = null;
      }
    }
  };

  /**
   * On the positive button, either switches to the newly chosen campus or runs a full reset:
   * session, caches, map notifications, fingerprint keys, the image cache and chat, then finishes
   * with result code 3.
   */
  private DialogInterface.OnClickListener resetDialogListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (dialog.equals(resetDialog)) {
        resetDialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
          if (campusNameChanged) {
            switchToCampus();
          } else {
            clearUserSession();
            // resetCaches is false here because clearUserSession has already called
            // HomeModuleManager.resetAllCaches.
            clearCachedData(false, true, true);
            // Closes the shared image loader's cache asynchronously and drops the static reference
            // to the loader.
            if (ImageGridFragment.imageLoader != null) {
              ImageGridFragment.imageLoader.closeCacheAsync();
              ImageGridFragment.imageLoader = null;
            }
            setResultCode(3);
            if (TabletHelper.isTablet(SettingsScreen.this)) {
              PushNotificationStateStore.resetPending = true;
            }
            ChatHelper.clearSession(true);
            finish();
          }
        }
        resetDialog = null;
      }
    }


  };

  /**
   * Logs the user out locally. It clears auth data, the user name, the notification maps, filters
   * and search, the campus selection, module and directory caches, and the stored push-service
   * credentials. It also clears cookies, the user layout, the per-institution icon tables, the
   * chat session and the public feed store. It then reseeds the default icon modules for
   * campusName.
   */
  private void clearUserSession() {
    clearAuthData();
    PropertyStore store = PropertyStore.getInstance();
    store.setProperty("com.dub.app.auth_name", null);
    PushNotificationStateStore.viewedMapNotifications = null;
    PushNotificationStateStore.pushedMapNotifications = null;
    PushNotificationStateStore.deletedMapNotifications = null;
    PushNotificationStateStore.filteredMapNotifications = null;
    store.setProperty("com.dub.app.courses_filter_selected_item", "0");
    store.setProperty("com.dub.app.directory_search_text", null);
    store.setProperty("com.dub.app.directory_search_scoping_field", null);
    AuthCredentials.getInstance().setName(null);
    PushNotificationStateStore.newMessageHolder = null;
    PushNotificationStateStore.localIconModules.clear();
    PushNotificationStateStore.sessionCache.clear();
    AppConfig.sessionFlag = false;
    // The map was emptied a few lines above; it is now refilled from the campus defaults, keyed by
    // each DirectoryItem's key, and saved as the default table. When there are no defaults,
    // nothing is saved, but the per-user table is still removed below.
    final Hashtable localIconModules = Util.getDefaultLocalIconModules(campusName);
    if (localIconModules != null) {
      final Enumeration elements = localIconModules.elements();
      while (elements.hasMoreElements()) {
        DirectoryItem di = DirectoryItem.wrap(
            new JsonRecord((Hashtable) elements.nextElement()));
        PushNotificationStateStore.localIconModules.put(di.getKey(), di);
      }
      PropertyStore.getInstance()
          .setTable("com.dub.app.vanilla.default_local_icon_modules",
              PushNotificationStateStore.localIconModules);
    }
    store.removeProperty("com.dub.app.vanilla.local_icon_modules");
    CampusSelection.clearSelectedCampus();
    HomeModuleManager.resetAllCaches();
    TabVisibility.clearVisibility();
    DirectoryStore.reset();
    DeletedCoursesStore.clearAll();
    PushNotificationStateStore.resetPending = true;
    // The push-service preferences keep their own copy of the credentials: the name becomes an
    // empty string and the password is removed.
    final SharedPreferences preferences = getSharedPreferences("com.dub.app.vanilla.push_service", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("com.dub.app.auth_name", "");
    editor.remove("com.dub.app.auth_password");
    editor.putString("com.dub.app.filtered_map_buybooks_alert",
        "");
    //Reset onboarding status
    editor.putBoolean("key_show_feed_onboarding", false);
    editor.putBoolean("key_feed_configured", false);
    editor.apply();
    // Posts a LoggedOutEvent so listeners refresh after logout; the same event is posted after every
    // logout path in this class.
    org.greenrobot.eventbus.EventBus.getDefault().post(new LoggedOutEvent());
    clearCookies();
    clearContextData(this);
    clearLocalIconModules();
    ChatHelper.clearSession(false);
    PublicFeedStore delegate = new PublicFeedStore(this);
    delegate.reset();
  }

  /**
   * Does nothing if the dialog was never created or is already dismissed.
   */
  private void hideLoading() {
    if (loadingDialog != null) {
      if (loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
    }
  }

  /**
   * The progress dialog is created once and reused. It cannot be cancelled, so it stays up until
   * the loading count returns to zero.
   */
  private void showLoading() {
    if (loadingDialog == null) {
      loadingDialog = DialogFactory
          .createProgressDialog(this, getString(R.string.please_wait),
              getString(R.string.loading_configuration));
      loadingDialog.setCancelable(false);
      loadingDialog.setCanceledOnTouchOutside(false);
    }
    loadingDialog.show();
  }

  /**
   * Goes through every institution in the stored institution config and removes both icon-module
   * tables stored under that institution's suffix. Returns early when no config name is set. Any
   * exception is logged and swallowed.
   */
  private void clearLocalIconModules() {
    try {
      String configName = PropertyStore.getInstance().getProperty("com.dub.app.config_name");
      if (CommonUtils.isBlank(configName)) {
        return;
      }
      PlistDict configDict = null;
      // Uses the parsed config cached in pendingRequest when there is one; otherwise it parses the
      // stored string and caches the result, as initMultiCampus does.
      if (null == PushNotificationStateStore.pendingRequest) {
        String instConf = PushNotificationStateStore
            .getStoredValueSafely("com.dub.app.institution_config");
        if (!CommonUtils.isBlank(instConf)) {
          configDict = ConfigLoadTask.parseConfig(instConf);
          PushNotificationStateStore.pendingRequest = configDict;
        }
      } else {
        configDict = PushNotificationStateStore.pendingRequest;
      }

      if (configDict != null) {
        List list = new ArrayList<String>(Arrays.asList(configDict.getKeys()));
        // Removing the keys in InstitutionsScreen.configKeys leaves only the keys treated as
        // institution entries.
        for (String configKey : InstitutionsScreen.configKeys) {
          if (list.contains(configKey)) {
            list.remove(configKey);
          }
        }
        String[] institutionNames = (String[]) list.toArray(new String[list.size()]);
        for (int i = 0; i < institutionNames.length; i++) {
          PlistDict dict = configDict.getDict(institutionNames[i]);
          final String dnString = dict.getString("displayName");
          // Example: displayName "Main Campus" gives the suffix "_MainCampus", so the key becomes
          // local_icon_modules_MainCampus. A blank or null displayName gives no suffix, which
          // points at the unsuffixed keys.
          final String appendName = CommonUtils.isBlank(dnString) ? "" : "_"+dnString.replace(" ", "");
          Hashtable localIconModules = PropertyStore.getInstance()
                  .getTable("com.dub.app.vanilla.local_icon_modules" + appendName);
          // A table is removed only when it exists and has entries.
          if (localIconModules != null && localIconModules.size() > 0) {
            PropertyStore.getInstance().removeProperty("com.dub.app.vanilla.local_icon_modules" + appendName);
          }
          localIconModules = PropertyStore.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules" + appendName);
          if (localIconModules != null && localIconModules.size() > 0) {
            PropertyStore.getInstance().removeProperty("com.dub.app.vanilla.default_local_icon_modules" + appendName);
          }
        }
      }
    } catch (Exception e) {
      Log.d(classTag, e.getMessage(),e);
    }
  }

  /**
   * Finds the institution whose fullName, or displayName when fullName is blank, equals campusName
   * ignoring case. It takes that institution's configUrl, forgets the current config, stores the
   * new name and URL, and finishes with result code 3. With no match or a blank URL, nothing
   * changes and the screen stays open. Exceptions are printed and swallowed.
   */
  private void switchToCampus() {
    try {
      if (institutionConfig == null || institutionNames == null) {
        return;
      }
      String url = null;
      String campusDisplayName = null;
      for (int i = 0; i < institutionNames.length; i++) {
        PlistDict dict = institutionConfig.getDict(institutionNames[i]);
        campusDisplayName = dict.getString("fullName");
        if (CommonUtils.isBlank(campusDisplayName)) {
          String displayName = dict.getString("displayName");
          campusDisplayName = displayName;
        }
        String configUrl = dict.getString("configUrl");
        if (configUrl != null) {
          // Spaces in the URL are encoded, so "a b" becomes "a%20b".
          configUrl = configUrl.replace(" ", "%20");
        }
        if (campusDisplayName.equalsIgnoreCase(campusName)) {
          url = configUrl;
          break;
        }
      }
      if (!CommonUtils.isBlank(url)) {
        setResultCode(3);
        forgetConfig();
        PropertyStore.getInstance().setProperty("com.dub.app.config_name", campusName);
        // The URL goes through storeSecureValue, while the name above is stored in PropertyStore.
        PushNotificationStateStore.storeSecureValue("com.dub.app.config_url", url);
        // The guard prevents finishing twice when this runs again while the activity is already
        // finishing.
        if (!isFinishing()) {
          finish();
        }
      }
    } catch (Exception e) {
      com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * Reports a code through three channels: an IntValue event for subscribers,
   * FeedActivity.pendingResultCode when the side-bar activity is a FeedActivity, and the activity
   * result. A later call overwrites an earlier one, so setting 3 and then 7 leaves 7.
   */
  private void setResultCode(int resultCode) {
    org.greenrobot.eventbus.EventBus.getDefault().post(new IntValue(resultCode));
    if (PushNotificationStateStore.sideBarActivity != null && PushNotificationStateStore.sideBarActivity instanceof FeedActivity) {
      FeedActivity.pendingResultCode = resultCode;
    }
    setResult(resultCode);
  }


  /**
   * Always clears the search fields and badge counts, resets both pull counts to "0", and clears
   * the campus selection and the deleted-courses store. The flags add more: resetCaches resets the
   * home module caches, clearMapNotifications blanks the four stored map-notification strings and
   * their in-memory maps, and clearFingerPrints removes the fingerprint keys from the default
   * preferences.
   */
  private void clearCachedData(boolean resetCaches, boolean clearMapNotifications, boolean clearFingerPrints) {
    PropertyStore store = PropertyStore.getInstance();
    store.setProperty("com.dub.app.directory_search_text", null);
    store.setProperty("com.dub.app.directory_search_scoping_field", null);
    store.setProperty("web_module_financial_aid_count", null);
    store.setProperty("web_module_holds_count", null);
    store.setProperty("com.dub.app.vanilla.push_count_notifications", null);
    store.setProperty("com.dub.app.vanilla.push_direct_count_notifications", null);
    store.setProperty("com.dub.app.vanilla.push_open_count_notifications", null);
    NotificationCounter.clearCachedKeys();

    SharedPreferences preferences = getSharedPreferences("com.dub.app.vanilla.push_service", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    if (clearMapNotifications) {
      editor.putString("com.dub.app.viewed_map_notification", "");
      editor.putString("com.dub.app.filtered_map_notification", "");
      editor.putString("com.dub.app.deleted_map_notification", "");
      editor.putString("com.dub.app.pushed_map_notification", "");
      PushNotificationStateStore.viewedMapNotifications = null;
      PushNotificationStateStore.filteredMapNotifications = null;
      PushNotificationStateStore.deletedMapNotifications = null;
      PushNotificationStateStore.pushedMapNotifications = null;
    }
    // The pull counts are written as the string "0" rather than removed.
    editor.putString("com.dub.app.vanilla.pull_count_announcements", "0");
    editor.putString("com.dub.app.vanilla.pull_count_notifications", "0");
    editor.apply();

    if(clearFingerPrints){
      SharedPreferences preferences1  = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor prefEditor = preferences1.edit();
      prefEditor.remove("key_fingerprint_enabled");
      prefEditor.remove("key_fingerprint_failure");
      prefEditor.remove("key_finger_print_login");
      prefEditor.remove("com.dub.app.auth_name_finger");
      prefEditor.remove("com.dub.app.auth_password_finger");
      prefEditor.apply();
    }

    CampusSelection.clearSelectedCampus();
    DeletedCoursesStore.clearAll();
    if (resetCaches) {
      HomeModuleManager.resetAllCaches();
    }
  }

  /**
   * Sets the stored user layout for the context to null.
   */
  private void clearContextData(Context context) {
    Util.setUserLayout(context, null);
  }

  /**
   * Unregisters the device for push messages and forgets the current config, its URL and
   * name, and every cache built from it.
   */
  public static void forgetConfig() {
    // Callers that want to keep the config name read it before calling and write it back
    // afterwards, as the config dialog and the reset branch of onActivityResult do.
    MessagingService.unregisterDevice();
    PropertyStore store = PropertyStore.getInstance();
    store.setProperty("com.dub.app.config", null);
    store.setProperty("com.dub.app.config_url", null);
    store.setProperty("com.dub.app.config_name", null);
    store.setProperty("com.dub.app.use", null);
    PendingItemQueue.clear();
    HomeModuleManager.clearDirectoryCache();
    DirectoryStore.invalidate();
    PushNotificationStateStore.configEntries.clear();
    PushNotificationStateStore.configItems.clear();
    PushNotificationStateStore.loadedConfig = null;
  }

  /**
   * Clears the password in PropertyStore, in the push preferences and in AuthCredentials, together
   * with the auth response, the auto-logout time, badge counts, the action queue, and the auth,
   * session and menu caches, then sets authCleared. Unlike clearUserSession, it leaves the user
   * name in place. It is static and uses AppContext.context because it runs without an activity.
   */
  public static void clearAuthData() {
    Context context = AppContext.context;
    PropertyStore store = PropertyStore.getInstance();
    store.setProperty("com.dub.app.auth_password", null);
    store.setProperty("com.dub.app.auth_response", null);
    store.setProperty("com.dub.app.auto_logout_time", null);
    store.setProperty("web_module_financial_aid_count", null);
    store.setProperty("web_module_holds_count", null);
    store.setProperty("com.dub.app.vanilla.push_count_notifications", null);
    store.setProperty("com.dub.app.vanilla.push_direct_count_notifications", null);
    store.setProperty("com.dub.app.vanilla.push_open_count_notifications", null);
    ActionQueue.clear();
    PushNotificationStateStore.authCache.clear();
    PushNotificationStateStore.sessionCache.clear();
    MenuCache.clearCache();
    PushNotificationStateStore.authCleared = true;
    NotificationCounter.clearCachedKeys();
    PushNotificationStateStore.removePushPreference(context, "com.dub.app.auth_password");
    AuthCredentials.getInstance().setPassword(null);
  }

  /**
   * From Lollipop on, removes all cookies with no callback and flushes them to storage. Older
   * versions use the deprecated CookieSyncManager calls and then sync. Any exception is printed so
   * clearing cookies cannot end a logout path.
   */
  public static void clearCookies() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
      } else {
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(AppContext.context);
        cookieSyncMngr.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        //noinspection deprecation
        cookieManager.removeAllCookie();
        //noinspection deprecation
        cookieManager.removeSessionCookie();
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();
      }
    } catch (Exception e) {
      // making sure app doesn't crash due to cookie clearing
      com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * Opens the store page of the RateAppModule's "androidStoreUrl" from the activity (the settings'
   * Rate App row and the side bar's rate-app row), asking for a result under the request code.
   */
  static void openRateAppStore(Activity activity, int requestCode) {
    // The id must be non-blank and longer than four characters; otherwise nothing opens and the
    // rate prompt flag is left unchanged. The market: scheme is tried first, and if starting it
    // throws, for example because no store app handles it, the https web store page is used
    // instead. Only the first path records the analytics event.
    String storeId = ModuleConfig.bookmarkSettings.getResource()
        .getString("androidStoreUrl");
    if (!CommonUtils.isBlank(storeId) && storeId.length() > 4) {
      try {
        Intent appStore = new Intent(Intent.ACTION_VIEW);
        appStore.setData(Uri.parse("market://details?id=" + storeId));
        activity.startActivityForResult(appStore, requestCode);
        Analytics.getInstance().trackEvent("RateApp");
      } catch (Exception e) {
        Intent playStore = new Intent(Intent.ACTION_VIEW);
        final String getURL = "https://play.google.com/store/apps/details?id=";
        playStore.setData(Uri.parse(getURL + storeId));
        activity.startActivityForResult(playStore, requestCode);
      }
      // Runs after either path, so the rate prompt is turned off once a store page has been
      // opened.
      AppRater.setShowRate(false);
    }
  }

  /**
   * Builds a SENDTO mail intent whose subject is the app name plus " Feedback". The body starts
   * with blank lines for the user's message, followed by the app name, version and Android
   * release, and the intent is offered through a chooser.
   */
  private void sendFeedbackEmail() {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@campus-app.example"));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
    // The placeholders are filled in order: app name, app version, then OS release.
    final String messageTemplate = "\n\n\n\n_________________\nApp Name : %s\nApp Version : %s\nOS: Android %s";
    emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(messageTemplate, getString(R.string.app_name), getAppVersion(), Build.VERSION.RELEASE));
    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
  }

  /**
   * Acts only when the event's text equals this class's canonical name, then runs the same
   * back-press logic as the header button.
   */
  @org.greenrobot.eventbus.Subscribe
  public void UserPressApplyButtonEvent(TextHolder holder) {
    if (SettingsScreen.class.getCanonicalName().equals(holder.text)) {
      onBackPressed();
    }
  }

  /**
   * Lets the presenter open a row by its id: a new View carrying that id is passed to onClick, so
   * it follows the same switch as a real tap.
   */
  @Override
  public void openScreen(int id) {
    View view = new View(getBaseContext());
    view.setId(id);
    onClick(view);
  }

  /**
   * The cast needs the ModuleAdapter installed by setItems; before the first setItems call the
   * adapter is not of that type.
   */
  @Override
  public void updateItem(MenuItem2 newMenuItem) {
    if (recyclerView != null) {
      ((ModuleAdapter) recyclerView.getAdapter()).getSectionAdapter().updateItem(newMenuItem);
    }
  }

  @Override
  public void removeItem(MenuItem2 menuItem) {
    if (recyclerView != null) {
      ((ModuleAdapter) recyclerView.getAdapter()).getSectionAdapter().removeItem(menuItem);
    }
  }

  @Override
  public void setSubtitle(String subtitle) {
    TextView subtitleText = (TextView) findViewById(R.id.settings_header_subtitle);
    subtitleText.setText(subtitle);
  }

  /**
   * Builds a new ModuleAdapter for each list. Passing false to swapAdapter keeps the existing
   * views so the new adapter can reuse them.
   */
  @Override
  public void setItems(List<? extends ListItem> list) {
    if (recyclerView != null) {
      ModuleAdapter adapter1 = new ModuleAdapter(list, adapterManager);
      recyclerView.swapAdapter(adapter1, false);
    }
  }

  @Override
  public void setTitle(String title) {
    TextView headerText = (TextView) findViewById(R.id.settings_header_title);
    headerText.setTextColor(Style.getTextBannerColor(this));
    headerText.setText(title);
    headerText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    // The dimension resource is read in pixels and applied as a pixel size, so it is not scaled a
    // second time.
    headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.module_management_recycler_child_size));
  }

  /**
   * Calls must come in pairs. Example: true makes 1 and shows the dialog, true makes 2, false
   * makes 1 and the dialog stays, and false makes 0 and hides it.
   */
  @Override
  public void setLoading(boolean isLoading) {
    loadingCount += isLoading ? 1 : -1;
    if (loadingCount == 1) showLoading();
    else if (loadingCount == 0) hideLoading();
  }

  /**
   * Puts the tile key and a tablet flag on the activity's own intent, not in fragment arguments,
   * then replaces the container content with the details pane.
   */
  @Override
  public void showModuleDetails(String tileKey) {
    getIntent().putExtra("MODULE_DETAILS_KEY", tileKey);
    getIntent().putExtra("MODULE_DETAILS_IS_TABLET_KEY", true);

    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new ModuleDetailsFragment(), classTag)
        .commit();
  }

  @Override
  public void setScreenTitle(String text) {
    final TextView headerTitle = (TextView) findViewById(R.id.header_title_id);
    headerTitle.setText(text);
  }

  /**
   * While this returns true, onBackPressed does not finish the screen.
   */
  @Override
  public boolean isLoading() {
    return loadingCount != 0;
  }

  /**
   * Resets campusName to the selected campus. It loads the institution config from the
   * pendingRequest cache, or parses the stored string when there is no cache. The institution
   * names are the config's keys minus InstitutionsScreen.configKeys, sorted by display name. If
   * neither source gives a config, institutionConfig keeps its earlier value. onCreate also calls
   * this directly.
   */
  @org.greenrobot.eventbus.Subscribe
  public void initMultiCampus(InstitutionConfigLoadedEvent event) {
    campusName = CampusSelection.getSelectedCampusName();
    PlistDict configDict = null;
    if (null == PushNotificationStateStore.pendingRequest) {
      String instConf = PushNotificationStateStore
          .getStoredValueSafely("com.dub.app.institution_config");
      if (!CommonUtils.isBlank(instConf)) {
        configDict = ConfigLoadTask.parseConfig(instConf);
        PushNotificationStateStore.pendingRequest = configDict;
        institutionConfig = configDict;
      }
    } else {
      configDict = PushNotificationStateStore.pendingRequest;
      institutionConfig = configDict;
    }

    if (institutionConfig != null) {
      List list = new ArrayList<String>(Arrays.asList(institutionConfig.getKeys()));
      for (String configKey : InstitutionsScreen.configKeys) {
        if (list.contains(configKey)) {
          list.remove(configKey);
        }
      }
      institutionNames = (String[]) list.toArray(new String[list.size()]);
      Arrays.sort(institutionNames, new InstitutionNameComparator(institutionConfig));
    }
  }

  /**
   * Orders institution keys by their displayName, ignoring case. A missing displayName is compared
   * as "0000", so it sorts before names starting with a letter: null against "Alpha" gives a
   * negative result.
   */
  public static class InstitutionNameComparator implements Comparator {

    private PlistDict config;

    public InstitutionNameComparator(PlistDict config) {
      this.config = config;
    }

    public int compareDisplayNames(String lhs, String rhs) {
      PlistDict lhsConfDict = config.getDict(lhs);
      PlistDict rhsConfDict = config.getDict(rhs);
      String l = lhsConfDict.getString("displayName");
      String r = rhsConfDict.getString("displayName");
      if (l == null) {
        l = "0000";
      }
      if (r == null) {
        r = "0000";
      }
      return l.compareToIgnoreCase(r);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
      return compareDisplayNames((String) lhs, (String) rhs);
    }
  }

  /**
   * Returns "0.0.0" when the package lookup fails; otherwise it returns the package's versionName
   * as it is.
   */
  public String getAppVersion() {
    String appVersion = "0.0.0";
    PackageManager packageManager = getPackageManager();
    String packageName = getApplicationContext().getPackageName();
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      appVersion = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
    }
    return appVersion;
  }

  /**
   * Each pane method replaces the container content under classTag and uses commit, which the
   * support library rejects once state has been saved.
   */
  @Override
  public void showModules() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new PhoneBasedFragment(), classTag)
        .commit();
  }

  @Override
  public void showNotificationSettings() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new NotificationsManagementFragment(), classTag)
        .commit();
  }

  @Override
  public void showChatSettings() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new ChatSettingFragment(), classTag)
        .commit();
  }

  @Override
  public void showHiddenChannels() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new ChatHiddenChannelMgmtFragment(), classTag)
        .commit();
  }

  /**
   * Dispatches on request code. After the store page, it reattaches the presenter, or hides the
   * Rate App row when there is none. After module management, result 20022 gives result code 3,
   * 40044 clears the directory cache and gives 8, and otherwise a changed default module gives 7.
   * Request 6 completes a logout. Otherwise, a result code of 1000 with a true "reset" extra
   * resets the config to the "url" extra.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == rateAppRequestCode) {
      if (settingsPresenter == null) {
        findViewById(R.id.settings_RateApp_custom_button_id).setVisibility(View.GONE);
      } else {
        settingsPresenter.attach();
      }
    } else if (requestCode == 10011) {
      if (resultCode == 20022) {
        setResultCode(3);
        PushNotificationStateStore.sideBarActivity = null;
        PropertyStore.getInstance().removeProperty("com.dub.app.vanilla.local_icon_modules");
      } else if (resultCode == 40044) {
        HomeModuleManager.clearDirectoryCache();
        setResultCode(8);
      } else if (defaultModuleChanged) {
        setResultCode(7);
      }
    } else if (requestCode == 6) {
      // This branch runs the same local logout steps as the blank-ssoUrl branch of onLogoutEvent,
      // but leaves the screen open.
      settingsPresenter.detach();
      setResultCode(6);
      clearCookies();
      clearAuthData();
      PushNotificationStateStore.logoutInProgress = false;
      org.greenrobot.eventbus.EventBus.getDefault().post(new LoggedOutEvent());
    } else if (resultCode == 1000) {
      // This branch checks the result code rather than the request code, so it can match a result
      // from any request not handled above.
      boolean shouldReset = data.getBooleanExtra("reset", false);
      if (shouldReset) {
        setResultCode(3);
        String configName = PropertyStore.getInstance().getProperty("com.dub.app.config_name");
        clearUserSession();
        forgetConfig();
        clearCachedData(true, false, true);
        PropertyStore.getInstance().setProperty("com.dub.app.config_name", configName);
        PropertyStore.getInstance().setProperty("com.dub.app.config_url", data.getStringExtra("url"));
        finish();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * A back-press validator that returns true consumes the press. After that, a finishing screen
   * ignores it, and a changed campus triggers a switch, which finishes only when a matching URL is
   * found. Otherwise the screen closes unless something is still loading.
   */
  @Override
  public void onBackPressed() {
    if (!backPressListeners.isEmpty()) {
      for (Validator validator : backPressListeners) {
        if (validator.isValid()) {
          return;
        }
      }
    }
    if (isFinishing()){
      return;
    }
    if (campusNameChanged) {
      switchToCampus();
      return;
    }
    if (!isLoading()) {
      finish();
    }
  }

  /**
   * Only records the chosen model's description as the campus name; the switch happens on back
   * press or on a confirmed reset.
   */
  @org.greenrobot.eventbus.Subscribe
  public void onCampusNameChanged(SearchItemViewHolder.SelectedModelEvent event) {
    campusNameChanged = true;
    campusName = event.model.description;
  }

  /**
   * Dispatches on the tapped view's id. Only the chat settings and module management cases set
   * eventName, which is tracked after the switch.
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    String eventName = null;
    switch (id) {
      case R.id.popup_list_item_id: {
        if (popupMenu.isShowing()) {
          popupMenu.dismiss();
        }
        String astag = (String) v.getTag();
        // A tag equal to the "advanced" string opens the config URL editor; any other tag toggles
        // debug mode.
        if (getString(R.string.advanced).equals(astag)) {
          configDialog = DialogFactory
              .createEditDialog(this, getString(R.string.ok), getString(R.string.cancel),
                  configDialogListener);
          configDialog.show();
        } else {
          AppConfig.debugMode = !AppConfig.debugMode;
        }
        break;
      }
      // Taps on these two ids do nothing here.
      case R.id.header_overflow_view_id:
      case R.id.settings_institution_container_id: {
        break;
      }
      case R.id.header_button_left_id:
      case R.id.action_header_navigation_id: {
        onBackPressed();
        break;
      }
      case R.id.header_title_id: {
        // three clicks on the title, each within a second of the last, open the color chooser.
        if (lastTitleClickTime == -1
            || System.currentTimeMillis() - lastTitleClickTime < 1000) {
          ++titleClickCount;
        } else {
          titleClickCount = 1;
        }
        lastTitleClickTime = titleClickCount == 0 ? -1 : System.currentTimeMillis();

        if (titleClickCount == 3) {
          // onActivityResult reads a "reset" extra only when the result code is 1000.
          startActivityForResult(new Intent(this, ColorChooser.class), 1000);

          titleClickCount = 0;
          lastTitleClickTime = -1;
        }
        break;
      }
      case R.id.settings_email_custom_button_id:
        Intent emailSettings = new Intent(this, EmailSettingsActivity.class);
        startActivity(emailSettings);
        break;
      case R.id.settings_RateApp_custom_button_id: {
        // Passing rateAppRequestCode routes the return to the branch that refreshes the presenter.
        openRateAppStore(this, rateAppRequestCode);
        break;
      }

      case R.id.settings_feedback_custom_button_id: {
        sendFeedbackEmail();
        break;
      }

      case R.id.settings_NotificationsMgm_custom_button_id: {
        Intent intent = new Intent(this, NotificationManagementScreen.class);
        intent.putExtra("com.dub.app.selector_skip_all_option", true);
        intent.putExtra("extra_tutorial", false);
        startActivity(intent);
        break;
      }
      case R.id.rlFingerPrintAuth:
        FingerPrintActivity.launch((Activity) this);
        break;
      case R.id.settings_chat_container_id: {
        Intent intent = new Intent(this, ChatSettingsActivity.class);
        intent.putExtra("com.dub.app.selector_skip_all_option", true);
        intent.putExtra("extra_tutorial", false);
        startActivity(intent);
        eventName = "Chat Settings";
        break;
      }
      case R.id.settings_ModuleMgm_custom_button_id: {
        Intent intent = new Intent(this, ModuleManagementScreen.class);
        // The campus name is passed only when it is non-blank; the result comes back under request
        // code 10011.
        if (!CommonUtils.isBlank(campusName)) {
          intent.putExtra("com.dub.app.map_campus_selected", campusName);
        }
        startActivityForResult(intent, 10011);
        eventName = "NotificationManagement";
        break;
      }
      case R.id.settings_reset_id: {
        resetDialog = DialogFactory
            .createTitledDialog(this, getString(R.string.reset_warning), getString(R.string.yes),
                getString(R.string.no), resetDialogListener, "Warning");
        resetDialog.show();
        // The dialog's content is in place once it is shown, so the custom panel's parent is
        // looked up after show() and its minimum height cleared.
        Window window = resetDialog.getWindow();
        if (window != null) {
          View cusv = window.findViewById(android.R.id.custom);
          if (cusv != null) {
            View parentView = (View) cusv.getParent();
            parentView.setMinimumHeight(0);
          }
        }
        break;
      }
      case R.id.tablet_modal_frame: {
        // Calls the superclass finish directly, skipping the loading and campus checks in
        // onBackPressed.
        super.finish();
        break;
      }
    }
    if (eventName != null) {
      Analytics.getInstance().trackEvent(eventName);
    }
  }

  /**
   * Whether the layout has the guideline view decides between the phone or tablet presenter and
   * row factory. All setup depends on the RecyclerView being present; without it there is no
   * presenter and no event bus registration.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pageTitle = Analytics.currentScreen;
    setContentView(R.layout.screen_settings);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    View guideline = findViewById(R.id.guideline2); // just to check if we're on a tablet

    if (recyclerView != null) {
      AdapterFactory adapter;
      if (guideline == null) {
        settingsPresenter = new PhoneSettingsPresenter(this,
            new BiometricLoginChecker(this), new ReviewAppChecker(this), this);
        adapter = new AdapterFactory(new CommonViewHolderFactory(getLayoutInflater()),
            new SettingsViewHolderFactory(getLayoutInflater()));
      } else {
        settingsPresenter = new TabletSettingsPresenterImpl(this,
            new BiometricLoginChecker(this), new ReviewAppChecker(this), this);
        adapter = new AdapterFactory(new CommonViewHolderFactory(getLayoutInflater()),
            new SelectableViewHolderFactory(getLayoutInflater()));
      }

      adapterManager = adapter;
      // The presenter follows the activity's lifecycle and is removed as an observer in onDestroy.
      getLifecycle().addObserver(settingsPresenter);
      if (savedInstanceState != null) {
        // Restores what saveState wrote in onSaveInstanceState.
        settingsPresenter.restoreState(savedInstanceState);
      }

      setupActionHeader(getString(R.string.settings), getString(R.string.close), settingsPresenter);
      findViewById(R.id.header_title_id).setOnClickListener(this);
      // The presenter also acts as a back-press validator, so it can consume presses before
      // onBackPressed does its own checks.
      addBackPressListener(settingsPresenter);

      EventBusHelper.registerEventBus(this);

      final DividerItemDecoration divider = new DividerItemDecoration.Builder(this)
          .setDividerDrawable(R.drawable.module_management_divider)
          .build();
      recyclerView.addItemDecoration(divider);

      // When a config name is stored, campus data is loaded now rather than only when an
      // InstitutionConfigLoadedEvent arrives.
      if (PropertyStore.getInstance()
          .getProperty("com.dub.app.config_name") != null) {
        initMultiCampus(new InstitutionConfigLoadedEvent());
      }
    }
  }

  /**
   * Always sets the flag, but reports result code 7 right away only when a presenter exists.
   */
  @org.greenrobot.eventbus.Subscribe
  public void onDefaultModuleChanged(DefaultModuleChangedEvent event) {
    defaultModuleChanged = true;
    if (settingsPresenter != null) {
      setResultCode(7);
    }
  }


  /**
   * On tablet detail screens, also releases the shared TabletHelper instance.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
      TabletHelper.getInstance().release();
    }
    EventBusHelper.unregisterEventBus(this);
    if (settingsPresenter != null) {
      getLifecycle().removeObserver(settingsPresenter);
    }
  }

  /**
   * Looks through the view holders for the email row, identified by the R.string.email label,
   * updates its subtitle from PrefsStore, and refreshes the list. findViewHolderForAdapterPosition
   * returns null for rows not currently laid out, so only a bound email row is updated. The loop
   * stops at the first match.
   */
  @org.greenrobot.eventbus.Subscribe
  public void onEmailEnableChangedEvent(EmailSendQueue e) {
    if (isFinishing()) {
      return;
    }

    if (recyclerView == null) {
      return;
    }

    ModuleAdapter adapter = (ModuleAdapter) recyclerView.getAdapter();
    final int count = adapter.getItemCount();

    for (int i = 0; i < count; i++) {
      RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);

      if (vh instanceof SettingsChildViewHolder) {
        SettingsChildViewHolder schvh = (SettingsChildViewHolder) vh;
        SettingsItem item = schvh.item;

        if (item.labelResId == R.string.email) {
          item.subtitle = PrefsStore.describeDisabledReason(this);
          schvh.textLabel.setText(item.subtitle);
          refreshList();
          break;
        }
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    view.getId();
  }

  /**
   * Ignored while finishing, when the user is not logged in, or when there are no auto-logout
   * settings. A blank ssoUrl means a local logout that finishes with result code 6. Otherwise the
   * logout goes through the web: with custom tabs the presenter is detached and the web login
   * screen launched, and without them a LogoutTask runs.
   */
  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
  public void onLogoutEvent(LogoutEvent eventHolder) {
    if (isFinishing()) {
      return;
    }
    if (!CommonUtil.isLoggedIn()) {
      return;
    }
    if (ModuleConfig.autoLogoutSettings.getResource() == null) {
      return;
    } else if (CommonUtils.isBlank(ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl"))) {
      setResultCode(6);
      clearCookies();
      clearAuthData();
      PushNotificationStateStore.logoutInProgress = false;
      org.greenrobot.eventbus.EventBus.getDefault().post(new LoggedOutEvent());
      finish();

    } else {
      PushNotificationStateStore.logoutInProgress = true;
      if (Util.shouldUseCustomTabs(this)) {
        if (settingsPresenter != null) {
          settingsPresenter.detach();
        }
        WebLoginCustomTabsActivity.launch(this, false);
        // With custom tabs, the in-progress flag is cleared as soon as the launch call returns.
        PushNotificationStateStore.logoutInProgress = false;
      } else {
        new AbstractScreen.LogoutTask(this).execute();
      }
      org.greenrobot.eventbus.EventBus.getDefault().post(new LoggedOutEvent());
    }
  }

  /**
   * Dismisses an open config dialog when the screen pauses without finishing; the field keeps its
   * reference.
   */
  @Override
  protected void onPause() {
    if (!isFinishing() && configDialog != null) {
      configDialog.dismiss();
    }
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (settingsPresenter != null) {
      settingsPresenter.saveState(outState);
    }
  }

  @Override
  public void showPushNotifications() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new ChatNotificationsMgmtFragment(), classTag)
        .commit();
  }

  @Override
  public void showBlockedMembers() {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new ChatBlockedMembersMgmtFragment(), classTag)
        .commit();
  }

  /**
   * Makes the container visible and uses commitAllowingStateLoss, so showing the list after state
   * is saved does not throw, unlike the other pane methods.
   */
  @Override
  public void showSelectionScreen() {
    findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, new CommonSearchFragment(), classTag)
        .commitAllowingStateLoss();
  }

  @Override
  public void refreshList() {
    if (recyclerView != null) {
      recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  /**
   * Routes the one-argument startActivity through the overload that takes an options bundle,
   * passing null.
   */
  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent, null);
  }

  /**
   * Finds the pane by classTag, the tag every pane in the container uses, and removes it.
   */
  @Override
  public void hideSelectionScreen() {
    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(classTag);
    getSupportFragmentManager()
        .beginTransaction()
        .remove(currentFragment)
        .commit();
    // the list and its Apply button go, and the settings rows show and take taps again
    findViewById(R.id.fragment_container).setVisibility(View.GONE);
    findViewById(R.id.bottomButtons).setVisibility(View.GONE);
  }
}
