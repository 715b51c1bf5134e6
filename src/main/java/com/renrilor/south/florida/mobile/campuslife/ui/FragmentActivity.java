/*
 * Provides a base activity with shared header setup, a counted progress indicator, keyboard
 * helpers, accessibility focus, an orientation lock and intent routing. onCreate reads whether
 * accessibility is on and locks the orientation. The header methods use that flag to add TalkBack
 * descriptions, and onResume uses it to move focus to a header view after a delay. startActivity
 * hands intents for other activities of this application to the side bar activity stored in
 * PushNotificationStateStore, and starts all others itself, showing a toast when no activity can
 * handle one. setProgressVisible calls must come in pairs, because one shared counter decides when
 * the progress view shows and hides.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.core.AppContext;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.KeyboardHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BaseSideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.LoginTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.util.concurrent.TimeUnit;

public class FragmentActivity extends android.support.v4.app.FragmentActivity {
  /**
   * The string that parseFlag compares against, ignoring case; as a non-final static it is shared
   * by every instance.
   */
  protected static String trueValue = "true";
  /**
   * Declared for subclasses; nothing in this class reads or assigns it.
   */
  protected PopupMenu progressDialog;
  /**
   * Set once in onCreate from the AccessibilityManager, so turning TalkBack on later is not seen
   * until the activity is created again.
   */
  protected boolean accessibilityEnabled = false;
  /**
   * The view that the delayed task in onResume tries to focus; the runnable casts it to ImageView,
   * so any replacement id must also name an ImageView.
   */
  protected int focusViewId = R.id.header_icon_view_id;
  /**
   * The delay before that focus task runs; the default 2 becomes 2000 ms through
   * TimeUnit.SECONDS.toMillis.
   */
  protected int focusDelaySeconds = 2;

  // Counts calls of setProgressVisible(true) minus calls of setProgressVisible(false),
  // so the progress view is only hidden once every caller has finished.
  private int progressCount;

  /**
   * Looked up lazily on the first setProgressVisible call and then reused for the life of the
   * activity.
   */
  private View progressView;
  public String text;
  /**
   * The application package name, read once from AppContext and then kept for all later
   * isOtherActivityIntent calls.
   */
  private static String cachedPackageName;

  /**
   * Logout task that shows a modal "please wait" dialog while it runs, then dismisses it and
   * clears cookies through SettingsScreen.
   */
  public static class LogoutDialogTask extends LoginTask.LogoutTask {
    Dialog loadingDialog;
    Context context;

    LogoutDialogTask(Context context) {
      super(context);
      this.context = context;
    }

    /**
     * Runs only after onPreExecute has created loadingDialog, so the dismiss here has a dialog to
     * close.
     */
    protected void onLogoutComplete(Response response) {
      loadingDialog.dismiss();
      SettingsScreen.clearCookies();
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is cast to Response; a result of any other type throws ClassCastException here.
      onLogoutComplete((Response) result);
    }

    @Override
    protected void onPreExecute()
    {
      // Created on the UI thread before the background work starts, using the context given to the
      // constructor.
      loadingDialog = DialogFactory.createProgressDialog (context, context.getString(R.string.please_wait), context.getString(R.string.logging_out));
      loadingDialog.show();
    }
  }

  // Determine if we have an intent that targets an activity from the same
  // application as the side bar activity, other than the side bar activity itself.
  public static boolean isOtherActivityIntent (Intent intent)
  {
    // No side bar activity registered means there is nobody to hand the intent to, so the caller
    // starts it normally.
    BaseSideBarActivity activeSidebar = PushNotificationStateStore.sideBarActivity;
    if (activeSidebar == null)
      return false;

    if (intent == null)
      return false;

    if (cachedPackageName == null) {
      cachedPackageName = AppContext.appContext.getPackageName();
    }

    ComponentName component = intent.getComponent();
    String cname = component == null ? null : component.getClassName();

    // Without a component class in this application the intent is not handled here.
    if ((cname == null)
        || (!cachedPackageName.equals(component.getPackageName())))
          return false;

    // An intent that targets the side bar activity class itself returns false, so it is started in
    // the usual way rather than routed to itself.
    if (!PushNotificationStateStore.sideBarActivity.getClass().getName().equals(cname))
      return true;

    return false;
  }

  /**
   * Returns defaultValue when the string is empty as judged by CommonUtils.isEmpty; otherwise
   * returns true only for "true" in any case. For example, "TRUE" gives true and "yes" gives
   * false.
   */
  static public boolean parseFlag(String key, boolean defaultValue) {

    if (CommonUtils.isEmpty(key))
      return defaultValue;

    return trueValue.equalsIgnoreCase(key);
  }

  /**
   * Sets the exit animation for the current transition. Android applies overridePendingTransition
   * only when it is called right after startActivity or finish.
   */
  public void animateBackTransition() {
    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
  }

  /**
   * LightingColorFilter multiplies each RGB channel by headerColor and adds 0, so white pixels
   * take the header colour and black ones stay black. The drawable is changed in place, and the
   * view with the given id must be an ImageView.
   */
  protected void setTintedIcon(int id, Drawable icon) {
    int headerColor = Style.getActionbarOverflowColor(this);
    LightingColorFilter colorFilter = new LightingColorFilter(headerColor, 0);
    ImageView overflow = (ImageView) findViewById(id);
    icon.setColorFilter(colorFilter);
    overflow.setImageDrawable(icon);
  }

  // TODO: Implement these in one place so that we get away from all this duplication of header implementations
  protected void setupHeader(String headerText, View.OnClickListener clickListener) {
    // Any exception from the header setup is printed and swallowed, so a layout without the header
    // views still opens.
    try {
      configureSidebarHeader(headerText, clickListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  protected void setupActionHeader(String headerText,
                                  String headerStatus,
                                  View.OnClickListener clickListener) {
    try {
      configureActionHeader(headerText, headerStatus, clickListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Throws NullPointerException if the current layout has no overflow view.
   */
  protected void setOverflowVisible(boolean visible) {
     (findViewById(R.id.header_overflow_view_id)).setVisibility(visible ? View.VISIBLE : View .GONE);
  }

  /**
   * Empty here; being public and non-final, it can be overridden.
   */
  public void onHeaderStateChanged(boolean overflowVisible, int index) {

  }

  protected void setHeaderButtonsVisible(boolean showOverflow, boolean showRefresh, boolean showSearch) {
    // Buttons change only when notifications are enabled or the device is a tablet. In every other
    // case their current visibility is left as it is.
    if (PushNotificationStateStore.isNotificationsEnabled || TabletHelper.isTablet(this)) {
      if (showOverflow) {
        (findViewById(R.id.header_overflow_view_id)).setVisibility(View.VISIBLE);
      }
      if(!showOverflow) {
        (findViewById(R.id.header_overflow_view_id)).setVisibility(View.GONE);
      }
      if (showRefresh) {
        (findViewById(R.id.header_refresh_view_id)).setVisibility(View.VISIBLE);
      }
      if(!showRefresh) {
        (findViewById(R.id.header_refresh_view_id)).setVisibility(View.GONE);
      }
      if (showSearch) {
        (findViewById(R.id.header_search_view_id)).setVisibility(View.VISIBLE);
      }
      if(!showSearch) {
        (findViewById(R.id.header_search_view_id)).setVisibility(View.GONE);
      }
    }
  }

  // TODO: Implement these in one place so that we get away from all this duplication of header implementations
  protected void configureSidebarHeader(String headerText, View.OnClickListener clickListener) {
    try {
      ((TextView) findViewById(R.id.header_title_id)).setText(headerText);
      ((TextView) findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
      findViewById(R.id.header_title_id)
                      .setContentDescription(headerText + " ? " + getString(R.string.global_module_heading_talkback_content_desc));
      // The left button uses the menu icon, tinted with the normal button text colour rather than
      // the overflow colour used for the other icons. No click listener is set on it here.
      ImageView backButton = (ImageView) findViewById(R.id.sidebar_header_button_left_id);
      Drawable drawable = getResources().getDrawable(R.drawable.menu_icon);
      int headerColor = Style.getActionbarOverflowColor(this);
      LightingColorFilter colorFilter = new LightingColorFilter(headerColor, 0);
      // colorFilter is built once and shared by the overflow, refresh and search drawables below.
      drawable.setColorFilter(new LightingColorFilter(Style.getTextButtonNormalColor(this), 0));
      backButton.setImageDrawable(drawable);
      backButton.setVisibility(View.VISIBLE);
      ((LinearLayout) findViewById(R.id.header_overflow_id)).setVisibility(View.VISIBLE);

      ImageView overflow = (ImageView) findViewById(R.id.header_overflow_view_id);
      drawable = getResources().getDrawable(R.drawable.icon_action_overflow);
      drawable.setColorFilter(colorFilter);
      overflow.setImageDrawable(drawable);

      ImageView refresh = (ImageView) findViewById(R.id.header_refresh_view_id);
      drawable = getResources().getDrawable(R.drawable.ic_action_refresh);
      drawable.setColorFilter(colorFilter);
      refresh.setImageDrawable(drawable);

      ImageView search = (ImageView) findViewById(R.id.header_search_view_id);
      drawable = getResources().getDrawable(R.drawable.icon_action_search);
      drawable.setColorFilter(colorFilter);
      search.setImageDrawable(drawable);

      // These four views exist only in some layouts, so findViewById may return null for them;
      // they are null-checked before use.
      ImageView browser = (ImageView) findViewById(R.id.header_browser_view_id);
      ImageView share = (ImageView) findViewById(R.id.header_share_view_id);
      ImageView next = (ImageView) findViewById(R.id.header_next_view_id);
      ImageView prev = (ImageView) findViewById(R.id.header_prev_view_id);

      // One listener serves all three buttons, so it has to tell them apart, for example by view
      // id.
      overflow.setOnClickListener(clickListener);
      refresh.setOnClickListener(clickListener);
      search.setOnClickListener(clickListener);
      // Content descriptions are set only when accessibility was on at creation; otherwise the
      // views keep whatever their layout gives them.
      if (accessibilityEnabled) {
        backButton.setContentDescription(getString(R.string.talkback_navigation_drawer_button_string));
        overflow.setContentDescription(getString(R.string.talkback_global_menu_button_string));
        refresh.setContentDescription(getString(R.string.talkback_global_refresh_string));
        search.setContentDescription(getString(R.string.talkback_global_search_string));
        if (share != null) {
          share.setContentDescription(getString(R.string.talkback_share_button_string));
        }
        if (browser != null) {
          browser.setContentDescription(getString(R.string.talkback_global_browser_button_string));
        }
        if (next != null) {
          next.setContentDescription(getString(R.string.talkback_next_button_button_string));
        }
        if (prev != null) {
          prev.setContentDescription(getString(R.string.talkback_previous_button_string));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void configureActionHeader(String headerText,
                                       String headerStatus,
                                       View.OnClickListener clickListener) {
    try {

      ((TextView) findViewById(R.id.header_title_id)).setText(headerText);
      ((TextView) findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
      findViewById(R.id.header_title_id)
              .setContentDescription(headerText + " ? " + getString(R.string.global_module_heading_talkback_content_desc));
      // In this header the whole navigation area takes the click listener, not just the icon
      // inside it.
      RelativeLayout backButton = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
      backButton.setVisibility(View.VISIBLE);
      backButton.setOnClickListener(clickListener);

      int headerColor = Style.getActionbarOverflowColor(this);
      LightingColorFilter colorFilter = new LightingColorFilter(headerColor, 0);

      ImageView headerIcon = (ImageView) findViewById(R.id.header_icon_view_id);
      Drawable drawable = getResources().getDrawable(R.drawable.ic_action_back);
      drawable.setColorFilter(colorFilter);
      headerIcon.setImageDrawable(drawable);
      // A caller can hide the back arrow by setting the boolean extra "key_no_back_button" to
      // true; the navigation area itself stays visible and clickable.
      if (getIntent() != null) {
        if(getIntent().getBooleanExtra("key_no_back_button", false)){
          headerIcon.setVisibility(View.GONE);
        }
      }
      ((LinearLayout) findViewById(R.id.header_overflow_id)).setVisibility(View.VISIBLE);

      ImageView overflow = (ImageView) findViewById(R.id.header_overflow_view_id);
      drawable = getResources().getDrawable(R.drawable.icon_action_overflow);
      drawable.setColorFilter(colorFilter);
      overflow.setImageDrawable(drawable);

      ImageView refresh = (ImageView) findViewById(R.id.header_refresh_view_id);
      drawable = getResources().getDrawable(R.drawable.ic_action_refresh);
      drawable.setColorFilter(colorFilter);
      refresh.setImageDrawable(drawable);

      ImageView search = (ImageView) findViewById(R.id.header_search_view_id);
      drawable = getResources().getDrawable(R.drawable.icon_action_search);
      drawable.setColorFilter(colorFilter);
      search.setImageDrawable(drawable);

      overflow.setOnClickListener(clickListener);
      refresh.setOnClickListener(clickListener);
      search.setOnClickListener(clickListener);

      // The cancel button exists only in some layouts, so it is tinted and wired only when
      // present.
      ImageView cancel = (ImageView) findViewById(R.id.header_cancel_btn);

      if (cancel != null) {
        drawable = getResources().getDrawable(R.drawable.cancel_search);
        drawable.setColorFilter(colorFilter);
        cancel.setImageDrawable(drawable);
        cancel.setOnClickListener(clickListener);
      }

      ImageView browser = (ImageView) findViewById(R.id.header_browser_view_id);
      ImageView share = (ImageView) findViewById(R.id.header_share_view_id);
      ImageView next = (ImageView) findViewById(R.id.header_next_view_id);
      ImageView prev = (ImageView) findViewById(R.id.header_prev_view_id);
      if (accessibilityEnabled) {
        headerIcon.setContentDescription(getString(R.string.talkback_global_back_button_string));
        overflow.setContentDescription(getString(R.string.talkback_global_menu_button_string));
        refresh.setContentDescription(getString(R.string.talkback_global_refresh_string));
        search.setContentDescription(getString(R.string.talkback_global_search_string));
        if (share != null) {
          share.setContentDescription(getString(R.string.talkback_share_button_string));
        }
        if (browser != null) {
          browser.setContentDescription(getString(R.string.talkback_global_browser_button_string));
        }
        if (next != null) {
          next.setContentDescription(getString(R.string.talkback_next_button_button_string));
        }
        if (prev != null) {
          prev.setContentDescription(getString(R.string.talkback_previous_button_string));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Empty here; being public and non-final, it can be overridden.
   */
  public void onStatusChanged (int status)
  {
  }

  /**
   * A null view means there is nothing to type into, so the keyboard is handed to hideContentView;
   * otherwise it is shown for that view.
   */
  protected void showContentView(View currentFocus) {
    if (isFinishing()) {
      return;
    }

    if (currentFocus == null) {
      hideContentView();
    } else {
      KeyboardHelper keyboard = KeyboardHelper.from(this);
      keyboard.showKeyboard(currentFocus);
    }
  }

  /**
   * Shows the view only as the count moves to 1 and hides it only at 0. For example, true, true,
   * false gives counts 1, 2, 1, so the view stays visible until a second false brings the count to
   * 0.
   */
  public void setProgressVisible (boolean show) {
    progressCount += show ? 1 : -1;
    if(progressView ==null){
      progressView = findViewById(R.id.header_progress_id);
    }
    if (progressCount == 1) {
      progressView.setVisibility(View.VISIBLE);
    } else if (progressCount == 0) {
      progressView.setVisibility(View.GONE);
    }
  }

  public void runPendingLogout ()
  {
    // The shared flag is cleared right after the task starts, so a second call does nothing until
    // something sets the flag again.
    if (PushNotificationStateStore.isUpdateAvailable) {
      new LogoutDialogTask(this).execute ();
      PushNotificationStateStore.isUpdateAvailable = false;
    }
  }

  /**
   * The cancel button and the overflow container are switched together; both ids must exist in the
   * layout, because neither lookup is null-checked.
   */
  protected void setCancelButtonVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    findViewById(R.id.header_cancel_btn).setVisibility(visibility);
    findViewById(R.id.header_overflow_id).setVisibility(visibility);
  }

  public void hideKeyboard() {
    // The decor view's window token is used so the keyboard closes whichever view has focus; flag
    // 0 adds no extra conditions.
    InputMethodManager keyboard = (InputMethodManager)getSystemService(
            INPUT_METHOD_SERVICE);
    if (keyboard != null) {
      keyboard.hideSoftInputFromWindow(
              getWindow().getDecorView().getWindowToken(), 0);
    }
  }

  /**
   * Empty here; being public and non-final, it can be overridden.
   */
  public void onSessionCheck() {
  }

  /**
   * True while the counter is nonzero, that is, while some setProgressVisible(true) call has not
   * yet been matched by a false.
   */
  public boolean isProgressShowing(){
    return progressCount !=0;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
    accessibilityEnabled = (manager != null && manager.isEnabled());
    // Module settings are initialised before the orientation request, on each creation of the
    // activity.
    ModuleConfig.initializeSettings(this);
    // Tablets are locked to landscape and other devices to portrait, so rotating the device does
    // not change the layout.
    if (TabletHelper.isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true with no items inflated, which lets the options menu be shown even though it is
    // empty.
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (accessibilityEnabled) {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          // Returns quietly if the layout has no view with focusViewId; the event is sent before
          // the view is made focusable.
          ImageView imageView = (ImageView) findViewById(focusViewId);
          if (imageView == null) {
            return;
          }
          imageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
          imageView.setFocusable(true);
        }
      };
      // The task runs on the main thread after focusDelaySeconds, by which time the header view is
      // expected to be laid out.
      getWindow().getDecorView().postDelayed(task, TimeUnit.SECONDS.toMillis(focusDelaySeconds));
    }
  }

  @Override
  public void startActivity(Intent intent) {
    // When the intent is routed, the side bar activity receives it and no new activity is started
    // here.
    if (isOtherActivityIntent(intent)) {
      // Intents for other activities of this application are handed to the side bar activity.
      PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
      return;
    }

    // An intent that no installed activity can handle, such as a malformed link, is reported with
    // a short toast and a log entry instead of crashing.
    try {
      super.startActivity(intent);
    } catch (ActivityNotFoundException exception) {
      Toast.makeText(this, R.string.error_msg_enter_valid_url, Toast.LENGTH_SHORT).show();
      Log.e("CampusApp", "FragmentActivity startActivity exception:" + Util.exceptionMessage(exception));
      return;
    }
  }

  /**
   * The result depends only on CommonUtil.isSidebarLayout for this activity.
   */
  protected boolean shouldUseCompactLayout() {
    return CommonUtil.isSidebarLayout(this);
  }

  protected void hideContentView() {
    // Don't do anything if the activity is finishing.
    if (isFinishing()) {
      return;
    }

    // Hands the keyboard state to KeyboardHelper.toggleKeyboard; the isFinishing check above
    // avoids this work when the activity is closing.
    KeyboardHelper.from(this).toggleKeyboard();
  }

  /**
   * The forward counterpart of animateBackTransition: the new screen slides in from the right and
   * the old one slides out to the left.
   */
  public void animateForwardTransition() {
    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
  }
}
