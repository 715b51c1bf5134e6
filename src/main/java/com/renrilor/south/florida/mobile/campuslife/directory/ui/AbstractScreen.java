package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.Courses;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.modules.CoursesModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.LoginTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * The base class for the screens of this module.
 */
public abstract class AbstractScreen extends Activity {

    private static final String TAG = AbstractScreen.class.getCanonicalName();

    public static int minApiLevel = Build.VERSION_CODES.Q;

    /**
     * The presumed value of an unparsed string for a true boolean
     */
    protected static String trueString = "true";
    protected static Twitter twitter;
    protected static Dialog dialog;
    static long midnightMillis = CommonUtils.utcMidnightMillis();

    /**
     * Returns a scaled version of the image according to the given dimensions.
     * 
     * @param data
     *            the source data
     * @param viewWidth
     *            the target width
     * @param viewHeight
     *            the target height
     * @return the decoded {@code Bitmap} or {@code null} if decoding failed
     */
    public static Bitmap decodeScaledBitmap(byte[] data, int viewWidth, int viewHeight) {
        Bitmap b = null;
        // A null or empty array, or bytes that do not decode, end in one of the catch blocks or a
        // null decode, so callers must handle a null result.
        try {
            BitmapFactory.Options optsInitial = new BitmapFactory.Options();
            // The first pass only reads the image size into the options and allocates no pixels.
            optsInitial.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, optsInitial);
            // check initial image size
            int imageHeight = optsInitial.outHeight;
            int imageWidth = optsInitial.outWidth;
            // scale the image
            int scale = 1;
            // Images that already fit are decoded at full size (scale 1) and are never scaled up.
            if (imageHeight > viewHeight || imageWidth > viewWidth) {
                int yRatio = Math.round((float) imageHeight / viewHeight);
                int xRatio = Math.round((float) imageWidth / viewWidth);
                // The smaller of the two ratios is kept, so the decoded image stays at least about
                // as large as the view on one side. Example: a 2000x1000 image for a 500x500 view
                // gives yRatio 2 and xRatio 4, so scale is 2 and the result is about 1000x500.
                scale = yRatio < xRatio ? yRatio : xRatio;
            }
            // The decoder treats inSampleSize as a power of two and rounds other values down, so a
            // scale of 3 decodes like 2.
            optsInitial.inSampleSize = scale;
            // The same options object is reused, so this flag must be reset or the second pass
            // would again return no bitmap.
            optsInitial.inJustDecodeBounds = false;
            b = BitmapFactory.decodeByteArray(data, 0, data.length, optsInitial);
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Update the courses
     */
    public static void refreshCourses(Context c) {
        // Cached menus and sorted courses are cleared before the reload, so screens see empty data
        // until the task finishes.
        MenuCache.clearCache();
        PushNotificationStateStore.sortedCoursesByTerm.clear();
        PushNotificationStateStore.isAnalyticsEnabled = true;
        // Nothing is reloaded unless the courses module exists and the calendar settings give a
        // non-blank URL.
        if (ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName)) {
            String calUrl = ModuleConfig.calendarSettings.getResource().getString("url");
            if (!CommonUtils.isBlank(calUrl)) {
                new CourseListTask(c, calUrl, true, true) {
                    // This hook is empty here, so a plain refresh only clears caches and refills
                    // the store through the task itself.
                    protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> courseEntries) {
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onCoursesLoaded((Map) result);
                    }
                }.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }

    /**
     * Route to the given module
     * 
     * @param id
     *            the ID of the launchable module
     */
    protected static void openModule(Context c, final String id) {
        final LaunchConfig config = ModuleLists.findItem(id);
        if (config != null) {
            // When the side bar activity exists, routing goes through it and no intent is started.
            if (PushNotificationStateStore.sideBarActivity != null) {
                // Routing is posted to the main looper so this method can be called from any
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PushNotificationStateStore.sideBarActivity.routeItem(config);
                    }
                });
                return;
            }
            Intent i = new Intent();
            i.setClass(c, config.target);

            // Set intent extras
            i.putExtra("com.dub.app.web_url", config.group);
            i.putExtra("com.dub.app.banner_title", config.name);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target and drops the
            // screens above it, instead of stacking another copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            c.startActivity(i);
        } else {
            // The application context is used for the toast, so it also works when the given
            // context is not an activity.
            Toast.makeText(AppContext.context, "Module \"" + id + "\" not found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses this url to find out if it is a twitter one. This is not
     * accurate, just good for filtering simple cases
     */
    public static boolean isTwitterUrl(String url) {
        // This is a plain substring test. Any URL that merely contains one of these fragments,
        // even in a query string, counts as Twitter.
        return (url.contains("twitter://") || url.contains("twitter.com"));
    }

    /**
     * Get a boolean value that might not be existent (such as a configuration
     * option) and provide a default value if it is missing.
     * 
     * @param value
     *            the optionally existent {@code String} value of a boolean
     * @param defaultValue
     *            the default value if the input is blank
     * @return the value given if it is not blank and the default value if
     *         blank.
     */
    public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        // Null, empty or blank input gives the default.
        if (CommonUtils.isBlank(value)) {
            return defaultValue;
        }
        // Any non-blank value other than "true" in any letter case gives false. Examples: "TRUE"
        // gives true, while "yes" and "1" give false.
        return trueString.equalsIgnoreCase(value);
    }
    protected String pageTitle = "";
    /** A view to show the progress indicator */
    private View progressView;
    /** The number of tasks that are trying to show progress */
    private int loadingCount;
    protected Dialog activeDialog;
    /** The dropdown menu for this activity */
    protected PopupMenu popupMenu;

    /**
     * Sets a header icon given a resource id and {@code Drawable}.
     * 
     * @param id
     *            the resource identifier for the view
     * @param icon
     *            the new {@code Drawable} to apply
     * @category global
     */
    @Override
    protected void setTintedIcon(int id, Drawable icon) {
        int color = Style.getActionbarOverflowColor(this);
        LightingColorFilter filter = new LightingColorFilter(color, 0);

        ImageView iv = (ImageView) findViewById(id);
        icon.setColorFilter(filter);
        iv.setImageDrawable(icon);
    }

    /**
     * Sets a refresh button listener for the header area.
     * 
     * @param listener
     *            the new {@code OnClickListener} for when the refresh button is
     *            clicked
     * @category global
     */
    protected void setRefreshListener(View.OnClickListener listener) {
        ImageView iv = (ImageView) findViewById(R.id.header_refresh_view_id);
        iv.setVisibility(View.VISIBLE);
        iv.setOnClickListener(listener);
    }

	/**
	 * The dialog goes in the shared static field, so a later dialog from any screen replaces this
	 * reference.
	 */
	protected void showContactAddedDialog(final String userName, DialogInterface.OnClickListener listener) {
		try {
			if (!CommonUtils.isBlank(userName)) {
				dialog = DialogFactory.createTitledDialog(this, userName + " "
						+ getString(R.string.directory_mycontacts_added_msg),
						getString(R.string.orientation_mycontacts_view), getString(R.string.close), listener, "");
				// The dialog cannot be cancelled, so the user must leave it through one of its
				// buttons.
				dialog.setCancelable(false);

				// A finishing activity cannot show a window, so the dialog is created but not
				// shown.
				if (!this.isFinishing()) {
					dialog.show();
					// Styling is applied after show(), when the dialog's views exist.
					DialogFactory.clearMinHeight(dialog);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void shareText(String text, String title) {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sharingIntent.setType("text/plain");
		startActivity(sharingIntent);
	}

    /**
     * Wrapper method to configureStandardHeader that logs any failure.
     * 
     * @param title
     *            the header title
     * @param pageTitle
     *            the title of the module
     * @param listener
     *            the listener for the header buttons
     * @category global
     */
    @Override
    protected void setupActionHeader(String title, String pageTitle, View.OnClickListener listener) {
        try {
            configureActionHeader(title, pageTitle, listener);
        } catch (Exception e) {
            Log.d(TAG, "Failed to setup standard header " + e.getMessage());
        }
    }

    /**
     * Sets the visibility of the overflow header (black bar) button on the
     * screen.
     * 
     * @param visible
     *            {@code true} to make visible, {@code false} to hide
     */
    @Override
    protected void setOverflowVisible(boolean visible) {
        if (visible)
            findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
    }

    /**
     * Sets whether the header buttons should be visible.
     * 
     * @param showOverflow
     *            show the overflow button
     * @param showRefresh
     *            show the refresh button
     * @param showSearch
     *            show the search button
     */
    @Override
    protected void setHeaderButtonsVisible(boolean showOverflow, boolean showRefresh, boolean showSearch) {
        // When neither condition holds, the buttons keep whatever visibility they already had.
        if (PushNotificationStateStore.isNotificationsEnabled || TabletHelper.isTablet(this)) {
            if (showOverflow)
                findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);
            if (!showOverflow)
                findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
            if (showRefresh)
                findViewById(R.id.header_refresh_view_id).setVisibility(View.VISIBLE);
            if (!showRefresh)
                findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE);
            if (showSearch)
                findViewById(R.id.header_search_view_id).setVisibility(View.VISIBLE);
            if (!showSearch)
                findViewById(R.id.header_search_view_id).setVisibility(View.GONE);
        }
    }

    /**
     * Display a toast.
     * 
     * @param toast
     *            the text to show
     * @category global
     */
    protected void showToast(final String toast) {
        Toast.makeText(AbstractScreen.this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets up the header title and buttons for entity screens.
     * 
     * @param title
     *            the header title
     * @param pageTitle
     *            the title of the module
     * @param listener
     *            the listener for the header buttons
     * @category global
     */
    @Override
    protected void configureActionHeader(String title, String pageTitle, View.OnClickListener listener) {
        try {
            TextView tv = (TextView) findViewById(R.id.header_title_id);
            tv.setText(title);
            tv.setTextColor(Style.getTextBannerColor(this));
            // This text is what screen readers announce for the title instead of the plain title.
            String global_app_module_htc = title + " ? " + getString(R.string.global_module_heading_talkback_content_desc);
            tv.setContentDescription(global_app_module_htc);

            RelativeLayout r1 = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
            r1.setVisibility(View.VISIBLE);
            r1.setOnClickListener(listener);

            final int color = Style.getActionbarOverflowColor(this);
            LightingColorFilter filter = new LightingColorFilter(color, 0);

            // Back button
            ImageView iv = (ImageView) findViewById(R.id.header_icon_view_id);
            // Each icon gets the same tint as the other header icons, from the action bar overflow
            // color.
            Drawable backBtnDraw = getResources().getDrawable(R.drawable.ic_action_back);
            backBtnDraw.setColorFilter(filter);
            iv.setImageDrawable(backBtnDraw);
            if (getIntent() != null) {
                // Callers can hide the back arrow by passing this extra as true.
                if (getIntent().getBooleanExtra("key_no_back_button", false)) {
                    iv.setVisibility(View.GONE);
                }
            }

            LinearLayout r2 = (LinearLayout) findViewById(R.id.header_overflow_id);
            r2.setVisibility(View.VISIBLE);

            ImageView ivOverflow = (ImageView) findViewById(R.id.header_overflow_view_id);
            Drawable overflowBtnDraw = getResources().getDrawable(R.drawable.icon_action_overflow);
            overflowBtnDraw.setColorFilter(filter);
            ivOverflow.setImageDrawable(overflowBtnDraw);
            ImageView ivRefresh = (ImageView) findViewById(R.id.header_refresh_view_id);
            Drawable refreshBtnDraw = getResources().getDrawable(R.drawable.icon_action_refresh);
            refreshBtnDraw.setColorFilter(filter);
            ivRefresh.setImageDrawable(refreshBtnDraw);
            ImageView ivSearch = (ImageView) findViewById(R.id.header_search_view_id);
            Drawable searchBtnDraw = getResources().getDrawable(R.drawable.icon_action_search);
            searchBtnDraw.setColorFilter(filter);
            ivSearch.setImageDrawable(searchBtnDraw);

            // Set listeners
            ivOverflow.setOnClickListener(listener);
            ivRefresh.setOnClickListener(listener);
            ivSearch.setOnClickListener(listener);

            // Share
            ImageView ivShare = (ImageView) findViewById(R.id.header_share_view_id);
            Drawable shareBtnDraw = getResources().getDrawable(R.drawable.ic_action_share);
            shareBtnDraw.setColorFilter(filter);
            ivShare.setImageDrawable(shareBtnDraw);
            ivShare.setOnClickListener(listener);

            // Browser button
            ImageView ivBrowser = (ImageView) findViewById(R.id.header_browser_view_id);

            // Event actions, shown on the Events detail screen only.
            boolean isEvents = "Detail".equals(title) && "Events".equals(pageTitle);

            findViewById(R.id.ivAddToCalendar).setVisibility(isEvents ? View.VISIBLE : View.GONE);
            findViewById(R.id.ivCheckIn).setVisibility(isEvents ? View.VISIBLE : View.GONE);
            findViewById(R.id.ivShare).setVisibility(isEvents ? View.VISIBLE : View.GONE);

            if (accessibilityEnabled) {
                String back_btn_str = getString(R.string.talkback_global_back_button_string);
                iv.setContentDescription(back_btn_str);

                String ob_str = getString(R.string.talkback_global_menu_button_string);
                ivOverflow.setContentDescription(ob_str);

                String ref_str = getString(R.string.talkback_global_refresh_string);
                ivRefresh.setContentDescription(ref_str);

                String search_str = getString(R.string.talkback_global_search_string);
                ivSearch.setContentDescription(search_str);

                String sb_str = getString(R.string.talkback_share_button_string);
                ivShare.setContentDescription(sb_str);

                // Only this view is null-checked, because the browser button is the only one this
                // code allows to be absent from the layout.
                if (ivBrowser != null) {
                    String btn_str = getString(R.string.talkback_global_browser_button_string);
                    ivBrowser.setContentDescription(btn_str);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the visibility of the share header button.
     * 
     * @param show
     *            {@code true} to show, {@code false} to hide
     * @category global
     */
    protected void setShareVisible(boolean show) {
        if (show)
            findViewById(R.id.header_share_view_id).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.header_share_view_id).setVisibility(View.GONE);
    }

    /**
     * This zeroes the counter but leaves the progress view as it is. A later setLoading(false)
     * makes the count negative, and the indicator is then never hidden again by this counter.
     */
    protected void resetLoading() {
        loadingCount = 0;
    }

    public void setLoading(boolean loading) {
        // Count the number of loading requests
        // so that if there are two requests,
        // the first finishing doesn't cause the progress
        // to stop prematurely
        loadingCount += loading ? 1 : -1;
        if (progressView == null) {
            progressView = findViewById(R.id.header_progress_id);
        }

        // The view changes only when the count moves between 0 and 1. Example: true, true, false
        // gives 1, 2, 1, so the indicator appears on the first call and stays visible.
        if (loadingCount == 1) {
            progressView.setVisibility(View.VISIBLE);
        } else if (loadingCount == 0) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * This makes network calls, so it must run off the main thread, as TwitterAuthTask does. It
     * returns null when an account is already logged in or when the request fails.
     */
    public String getTwitterAuthUrl() {
        if (!isTwitterLoggedIn()) {
            String consumerKey = getString(R.string.TWITTER_CONSUMER_KEY);
            String consumerSecret = getString(R.string.TWITTER_CONSUMER_SECRET);
            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(consumerKey, consumerSecret);

            try {
                // The callback URL must match the scheme this app registers to receive the OAuth
                // redirect.
                RequestToken requestToken = twitter.getOAuthRequestToken("oauth://com.dub.app.Twitter_oAuth");
                if (requestToken != null) {
                    return requestToken.getAuthenticationURL();
                }

            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isTwitterLoggedIn() {
        String key = PushNotificationStateStore.getStoredValueSafely("isTwitterLogedIn");
        // A stored flag always wins. A stored value other than "true" means logged out, even if
        // credentials are configured.
        if (key != null) {
            return "true".equals(key);
        } else if (!CommonUtils.isBlank(getString(R.string.TWITTER_ACCESS_TOKEN_SECRET))) {
            // preconfigured credentials: store them as a logged in account
            PushNotificationStateStore.storeSecureValue("oauth_consumer_key", getString(R.string.TWITTER_CONSUMER_KEY));
            PushNotificationStateStore.storeSecureValue("oauth_consumer_secret", getString(R.string.TWITTER_CONSUMER_SECRET));

            PushNotificationStateStore.storeSecureValue("oauth_token", getString(R.string.TWITTER_ACCESS_TOKEN));
            PushNotificationStateStore.storeSecureValue("oauth_token_secret", getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));

            PushNotificationStateStore.storeSecureValue("twitter_username", "example_user");
            PushNotificationStateStore.storeSecureValue("isTwitterLogedIn", "true");
            return true;
        }
        return false;
    }

    @Override
    public void runPendingLogout() {
        // The flag is cleared as soon as the task is started, so one pending logout runs only once
        // per flag set.
        if (PushNotificationStateStore.isUpdateAvailable) {
            new LogoutTask(this).execute();
            PushNotificationStateStore.isUpdateAvailable = false;
        }
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onSessionCheck() {
    }

    public boolean isLoading() {
        return loadingCount != 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before any content view is set, or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * a helper class to load an image and display it as soon as it loads
     * 
     */
    public class ImageLoadTask extends ProgressTask {

        /**
         * The view is held weakly, so a pending download does not keep a closed screen's view in
         * memory.
         */
        private final WeakReference<ImageView> viewRef;
        private int viewWidth = 0;
        private int viewHeight = 0;
        private int reqWidth = 0;
        private int reqHeight = 0;
        private boolean authenticated;
        private String url;

        public ImageLoadTask(Context context, String url, ImageView iv, boolean authenticated, int reqWidth, int reqHeight) {
            viewRef = new WeakReference<ImageView>(iv);
            // Layout params can hold the negative MATCH_PARENT or WRAP_CONTENT constants. These
            // count as unknown sizes when the bitmap is loaded.
            viewWidth = iv.getLayoutParams().width;
            viewHeight = iv.getLayoutParams().height;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.authenticated = authenticated;
            this.url = url;
        }

        /**
         * @param params
         *            Refer to {@link ProgressTask#doInBackground(Object[])}.
         * @return the loaded {@code Bitmap} or {@code null} if failed.
         * @see {@code ProgressTask#doInBackground(Object[])}
         */
        protected Bitmap loadBitmap(Object... params) {
            Bitmap b = null;
            Request req = new Request(url);
            if (authenticated) {
                req.setCallback(AuthCredentials.getInstance());
            }
            req.setBufferSize(2007);
            req.setFollowRedirects(true);
            // use a longer timeout than normal
            Response r = ResponseStatus.fetchResponse(req, AppConfig.requestTimeout * 3L);
            if (r != null) {
                BinaryModel model = BinaryModel.wrap(r.getModel());
                if (model != null) {
                    // A size below 1 falls back to the requested size, and then to 100. Example:
                    // WRAP_CONTENT width with reqWidth 0 gives 100, while a view width of 240
                    // gives 240 whatever was requested.
                    int w = viewWidth < 1 ? (reqWidth < 1 ? 100 : reqWidth) : viewWidth; // placeholder
                                                                                         // pixel
                                                                                         // dimension
                    int h = viewHeight < 1 ? (reqHeight < 1 ? 100 : reqHeight) : viewHeight;
                    b = decodeScaledBitmap(model.getData(), w, h);
                }
            }
            return b;
        }

        /**
         * Show the loaded bitmap in the view of the task.
         * 
         * @param bitmap
         *            the loaded image, may be {@code null}
         */
        protected void showBitmap(Bitmap bitmap) {
            if (viewRef != null && bitmap != null) {
                ImageView iv = viewRef.get();
                // The view may already have been collected. In that case the bitmap is dropped.
                if (iv != null) {
                    iv.setImageBitmap(bitmap);
                    iv.setVisibility(View.VISIBLE);
                }
            }
        }

        // ///////////////////////
        // Begin AsyncTask methods
        // ///////////////////////

        /**
         * @param viewRef
         *            the task parameters, passed on to
         *            {@link #loadBitmap(Object...)}.
         * @return the loaded {@code Bitmap} or {@code null} if failed.
         */
        @Override
        protected Object doInBackground(Object[] viewRef) {
            return loadBitmap(viewRef);
        }

        /**
         * @param bitmap
         *            the output of {@link #doInBackground(Object[])}.
         */
        @Override
        protected void onPostExecute(Object bitmap) {
            showBitmap((Bitmap) bitmap);
        }
    }

    /**
     * Logs the user out in a background task.
     * 
     * @see LoginTask.LogoutTask
     */
    public static class LogoutTask extends LoginTask.LogoutTask {

        Dialog progressDialog;
        Context context;

        public LogoutTask(Context c) {
            super(c);
            context = c;
        }

        protected void onLogoutComplete(Response r) {
            // progressDialog is only set in onPreExecute, so this task must be started through
            // execute() and not by calling the completion hook directly.
            progressDialog.dismiss();
            SettingsScreen.clearCookies();
        }

        @Override
        protected void onPostExecute(Object result) {
            onLogoutComplete((Response) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(context, context.getString(R.string.please_wait),
                    context.getString(R.string.logging_out));
            progressDialog.show();
        }
    }

    public static class TwitterAuthTask extends ProgressTask {

        protected AbstractScreen screen;

        public TwitterAuthTask(AbstractScreen screen) {
            this.screen = screen;
        }

        /**
         * This runs in the background thread, because getTwitterAuthUrl performs network requests.
         */
        protected String fetchAuthUrl(Object... activity) {
            return screen.getTwitterAuthUrl();
        }

        // ///////////////////////
        // Begin AsyncTask methods
        // ///////////////////////

        @Override
        protected Object doInBackground(Object[] output) {
            return fetchAuthUrl(output);
        }
    }

    public static class ScaledImageLoadTask extends ImageTask {

        private ImageView imageView;
        private ImageView.ScaleType scaleType;
        private String url;

        public ScaledImageLoadTask(Context context, String imageUrl, ImageView iv, boolean authenticated, boolean forceCached) {
            super(context, imageUrl, iv.getLayoutParams().width, iv.getLayoutParams().height, authenticated, forceCached);
            this.imageView = iv;
            this.url = imageUrl;
            // The URL is saved as the view's tag so that a reused view can detect that a newer
            // load owns it.
            iv.setTag(imageUrl);
            scaleType = iv.getScaleType();
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                // only show the image if the view still belongs to this URL
                if (imageView.getTag().equals(url)) {
                    // The scale type read in the constructor is restored before the bitmap is set.
                    imageView.setScaleType(scaleType);
                    ImageView.ScaleType scaleType = imageView.getScaleType();
                    if (scaleType == ImageView.ScaleType.MATRIX) {
                        // Matrix mode scales the image to fill the padded width and keeps the
                        // aspect ratio. Example: width 300, padding 10 and 10, bitmap width 140
                        // gives a scale of 2.0.
                        float scale = (((float) (imageView.getLayoutParams().width)) - (float) imageView.getPaddingLeft() - (float) imageView.getPaddingRight())
                                / (float) bitmap.getWidth();
                        Matrix mat = new Matrix();
                        mat.postScale(scale, scale);
                        imageView.setImageMatrix(mat);
                    }
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press on the menu key is consumed, so it does nothing here. Other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed before the activity pauses, so it is not left attached to a
        // window that is going away.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        super.onPause();
        // The keyboard is hidden on every pause, so it does not stay open over the next screen.
        hideKeyboard();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (accessibilityEnabled) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ImageView ib = (ImageView) AbstractScreen.this.findViewById(AbstractScreen.this.focusViewId);
                    if (ib == null) {
                        return;
                    }
                    // Focus is sent after a delay so the screen reader lands on the chosen view
                    // once the layout is on screen.
                    ib.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    ib.setFocusable(true);
                }
            };
            // The runnable is posted with a delay to the main looper, so it runs on the main
            // thread.
            new Handler(Looper.getMainLooper()).postDelayed(r, TimeUnit.SECONDS.toMillis(focusDelaySeconds));

        }
    }
}
