/*
 * Abstract base activity that handles Google Maps marker and info-window events with default
 * no-ops, styles a shared header bar in menu or back mode, and drives a header spinner through a
 * nesting counter. onCreate removes the title bar, records whether accessibility is on and fixes
 * orientation; the header styling methods read that flag, so they must run after onCreate and
 * after the layout holding the header views is set. ImageLoadTask downloads image bytes and passes
 * them to decodeScaledBitmap for a subsampled decode, then shows the result in a weakly held
 * ImageView. startActivity routes some intents to a sidebar activity instead of launching them.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.campus.app.AppConfig;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;

public abstract class MapActivity extends android.support.v4.app.FragmentActivity implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {

    /**
     * Nesting count of outstanding setProgressVisible(true) calls; the header spinner shows while
     * it is above zero.
     */
    private int progressDepth;
    /**
     * Optional dialog owned by subclasses; onPause dismisses it so it does not outlive the
     * activity's window.
     */
    protected Dialog dialog;


    /**
     * The marker and info-window callbacks are empty defaults for subclasses to override.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * Returning false lets the map run its default marker-click behaviour, which moves the camera
     * to the marker and opens its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker dragged) {
    }

    @Override
    public void onMarkerDragEnd(Marker dragged) {
    }

    /**
     * Decodes an image in two passes so that a large source is never fully decoded. For example, a
     * 1000x800 image with a 100x100 request gives a height ratio of 8 and a width ratio of 10. The
     * smaller ratio, 8, is used so that both sides stay at or above the request. Null data,
     * undecodable bytes or running out of memory all yield null rather than an exception.
     */
    public static Bitmap decodeScaledBitmap(byte[] data,
                                            int requestWidth, int requestHeight) {
        Bitmap scaledBitmap = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels; for
            // undecodable data these are -1, so no scaling is chosen and the second decode returns
            // null.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);

            // Figure out which way needs to be reduced less
            int scale = 1;
            int heightScale, widthScale;

            // Scaling is considered only when a side exceeds the request. A side smaller than the
            // request can round its ratio to 0 (40/100 gives 0) and win the min, and the decoder
            // treats any sample size below 1 as 1.
            if (o.outHeight > requestHeight || o.outWidth > requestWidth) {

                heightScale = Math.round((float) o.outHeight / (float) requestHeight);
                widthScale = Math.round((float) o.outWidth / (float) requestWidth);
                scale = heightScale < widthScale ? heightScale : widthScale;
            }

            // Decode with inSampleSize
            o.inSampleSize = scale;
            // BitmapFactory rounds inSampleSize down to a power of two, so a scale of 10 decodes
            // at 1/8 size.
            o.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        } catch (OutOfMemoryError ignore) {
            scaledBitmap = null;
            ThrowableExtension.printStackTrace(ignore);
        } catch (Exception ex) {
            scaledBitmap = null;
            ThrowableExtension.printStackTrace(ex);
        }
        return scaledBitmap;
    }

    /**
     * Loads one image from a URL into an ImageView and fits the decode to the view's layout size.
     */
    public class ImageLoadTask extends ProgressTask {

        // This returns the size of the view itself.
        private int ivWidth = 0;
        /**
         * Layout widths such as match_parent and wrap_content arrive here as negative constants,
         * which is why loadBitmap treats values below 1 as unknown.
         */
        private int ivHeight = 0;

        // Fallback sizes passed in by the caller.
        private int requestedWidth = 0;
        private int requestedHeight = 0;

        /**
         * The view is held weakly so that a pending download does not keep a destroyed screen's
         * views in memory.
         */
        private final WeakReference<ImageView> imageViewRef;

        /**
         * When true, the request carries the shared AuthCredentials callback.
         */
        private boolean authenticated;

        private String url;

        /**
         * The ImageView must already have layout params, because the constructor reads their width
         * and height at once.
         */
        public ImageLoadTask(Context ctx, String url, ImageView imageView, boolean authenticated, int requestedWidth, int requestedHeight) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.ivWidth = imageView.getLayoutParams().width;
            this.ivHeight = imageView.getLayoutParams().height;
            this.requestedWidth = requestedWidth;
            this.requestedHeight = requestedHeight;
            this.authenticated = authenticated;
            this.url = url;
        }

        /**
         * The params are ignored; the URL, the auth flag and the sizes all come from the
         * constructor. The method returns null if there is no response, the response has no binary
         * model, or decoding fails.
         */
        protected Bitmap loadBitmap(Object... params){
            Request request = new Request(url);
            if(authenticated) {
                request.setCallback(AuthCredentials.getInstance());
            }
            request.setBufferSize(2007);
            // Waits up to three times the app's default timeout, because images can take longer to
            // arrive than ordinary data.
            Response response = ResponseStatus.fetchResponse(request, AppConfig.DEFAULT_TIMEOUT * 3L);
            Bitmap bmp = null;
            if (response != null) {
                BinaryModel bm = BinaryModel.wrap(response.getModel());
                if (bm != null) {

                    // These are the best guesses for the size. There's a few scenarios we have to account for here.
                    // 1 : The ImageView either didn't specify width, or said 'wrap_content', but set an scaleType.
                    // 2 : The imageView specified a width or height.
                    // We also need to account for the fact that Android devices can understandablely still report
                    // Bad sizes. In this case, we'll just use a default of 100px in those cases.
                    int approximatedWidth = (ivWidth < 1) ? (requestedWidth < 1) ? 100 : requestedWidth : ivWidth;
                    int approximatedHeight = (ivHeight < 1) ? (requestedHeight < 1) ? 100: requestedHeight : ivHeight;

                    // Size choice example: a view width of -2 with a requested width of 0 gives
                    // 100, a view width of -2 with a requested width of 250 gives 250, and a view
                    // width of 300 gives 300 regardless of the request.
                    bmp = decodeScaledBitmap(bm.getData(),approximatedWidth, approximatedHeight);
                }
            }
            return bmp;
        }

        /**
         * The view is revealed only on success, so a view hidden in advance stays hidden when
         * loading fails or the view has been collected.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Pure delegation; all the loading work lives in loadBitmap.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadBitmap(objects);
        }

        /**
         * A null result passes through the cast and is ignored by showBitmap.
         */
        @Override
        protected void onPostExecute(Object object) {
            showBitmap ((Bitmap) object);
        }
    }
    /**
     * Does no work of its own; it only defers startActivity until the task's post-execute step.
     */
    public class StartActivityTask extends ProgressTask<Object, Object, Object> {

        private MapActivity activity;
        private Intent intent;
        /**
         * The activity is passed in explicitly and may differ from the enclosing instance.
         */
        public StartActivityTask(MapActivity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }
        @Override
        protected Object doInBackground(Object... objects) {
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Skipping the launch when the activity is finishing avoids opening a new screen from
            // one that is closing.
            if (!activity.isFinishing()) {
                activity.startActivity(intent);
            }
        }
    }

    protected PopupMenu headerBar;
    protected String subtitle = "";

    /**
     * Set in onCreate from AccessibilityManager.isEnabled, which is true when any accessibility
     * service is on. Both header styling methods write button content descriptions only when it is
     * true.
     */
    protected boolean talkbackEnabled = false;
    protected int headerIconId = R.id.header_icon_view_id;
    /**
     * Looked up lazily on the first setProgressVisible call and then reused.
     */
    private View headerProgressView;
    protected int navigationMode = 2;


    /**
     * Sets up the menu-style header and prints any exception instead of letting it propagate.
     */
    protected void setupHeader(String title, View.OnClickListener clickListener) {
        try {
            styleHeaderMenu(title, clickListener);
        } catch (Exception e1) {
            ThrowableExtension.printStackTrace(e1);
        }
    }

    /**
     * Sets up the back-style header and prints any exception instead of letting it propagate.
     */
    protected void setupHeaderWithBack(String title, String secondaryTitle, View.OnClickListener clickListener) {
        try {
            styleHeaderBack(title, secondaryTitle, clickListener);
        } catch (Exception e1) {
            ThrowableExtension.printStackTrace(e1);
        }
    }

    /**
     * Show and hide calls must be paired. For example, show, show, hide leaves the depth at 1 and
     * the spinner visible, and a second hide brings it to 0 and hides it. An extra hide drives the
     * depth negative and changes nothing. The layout must contain header_progress_id, or the first
     * change to the view fails.
     */
    public void setProgressVisible(boolean visible) {
        // The counter moves before the lookup, so it stays in step even when the view state is not
        // touched.
        progressDepth += visible ? 1 : -1;
        if (headerProgressView == null)
            headerProgressView = findViewById(R.id.header_progress_id);

        // Only the 0 and 1 boundaries change visibility; deeper nesting leaves the spinner as it
        // is.
        if (progressDepth == 1)
            headerProgressView.setVisibility(View.VISIBLE);
        else if (progressDepth == 0)
            headerProgressView.setVisibility(View.GONE);
        else
            return; // don't change visibility or navigation mode
    }

    /**
     * Each flag sets its button to VISIBLE or GONE. When notifications are off and the device is
     * not a tablet, the whole call does nothing and the buttons keep their previous state.
     */
    protected void setHeaderButtonsVisible(boolean showmenubtn, boolean showrefreshbtn, boolean shwosearchbtn, boolean showgpsbtn) {
        if (PushNotificationStateStore.isNotificationsEnabled || TabletHelper.isTablet(this)) {
            if (showmenubtn)
                findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);
            if (!showmenubtn)
                findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);

            if (showrefreshbtn)
                findViewById(R.id.header_refresh_view_id).setVisibility(View.VISIBLE);
            if (!showrefreshbtn)
                findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE);

            if (shwosearchbtn)
                findViewById(R.id.header_search_view_id).setVisibility(View.VISIBLE);
            if (!shwosearchbtn)
                findViewById(R.id.header_search_view_id).setVisibility(View.GONE);

            if (showgpsbtn)
                findViewById(R.id.header_maps_gps_button_id).setVisibility(View.VISIBLE);
            if (!showgpsbtn)
                findViewById(R.id.header_maps_gps_button_id).setVisibility(View.GONE);

        }
    }

    /**
     * Fills in the header title and tints the left menu, overflow, refresh, search and GPS icons.
     * It attaches one shared listener to the four right-hand buttons, so that listener must tell
     * them apart by view. The left menu button gets no listener here.
     */
    protected void styleHeaderMenu(String title, View.OnClickListener clickListener) {
        // Any failure, such as a missing header view, is printed and ends the styling at that
        // step, leaving the later buttons unstyled.
        try {
            ((TextView) findViewById(R.id.header_title_id)).setText(title);
            ((TextView) findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
            ((TextView) findViewById(R.id.header_title_id)).setContentDescription(title + " ? " + getString(R.string.global_module_heading_talkback_content_desc));

            // Make sure the action bar home button is visible in case it was hidden before so we can set its text and
            // click listener
            final ImageView headerLeft = (ImageView) findViewById(R.id.sidebar_header_button_left_id);
            final Drawable headerLeftIcon = getResources().getDrawable(R.drawable.menu_icon);
            // LightingColorFilter with a multiply colour and no additive part multiplies each
            // channel, so a white icon takes exactly the given colour.
            ColorFilter headerLeftFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
            // The menu icon uses the text-button colour, while the icons on the right all share
            // the overflow colour.
            headerLeftIcon.setColorFilter(new LightingColorFilter(Style.getTextButtonNormalColor(this), 0));
            headerLeft.setImageDrawable(headerLeftIcon);
            headerLeft.setVisibility(View.VISIBLE);

            // Make sure the action bar overflow button is visible in case it was hidden before so we can set its click listener
            ((LinearLayout) findViewById(R.id.header_overflow_id)).setVisibility(View.VISIBLE);
            // Overflow, refresh, search and GPS views are assumed present, unlike the four
            // optional buttons null-checked further down.
            final ImageView headerOverflow = (ImageView) findViewById(R.id.header_overflow_view_id);
            final Drawable headerOverflowIcon = getResources().getDrawable(R.drawable.icon_action_overflow);
            headerOverflowIcon.setColorFilter(headerLeftFilter);
            headerOverflow.setImageDrawable(headerOverflowIcon);

            // Tint the action bar refresh button icon
            final ImageView headerRefresh = (ImageView) findViewById(R.id.header_refresh_view_id);
            final Drawable headerRefreshIcon = getResources().getDrawable(R.drawable.icon_action_refresh);
            headerRefreshIcon.setColorFilter(headerLeftFilter);
            headerRefresh.setImageDrawable(headerRefreshIcon);

            // Tint the action bar search button icon
            final ImageView headerSearch = (ImageView) findViewById(R.id.header_search_view_id);
            final Drawable headerSearchIcon = getResources().getDrawable(R.drawable.icon_action_search);
            headerSearchIcon.setColorFilter(headerLeftFilter);
            headerSearch.setImageDrawable(headerSearchIcon);

            // Tint the action bar gps button icon
            final ImageView gpsButton = (ImageView) findViewById(R.id.header_maps_gps_button_id);
            final Drawable gpsIcon = getResources().getDrawable(R.drawable.ic_action_locate);
            gpsIcon.setColorFilter(headerLeftFilter);
            gpsButton.setImageDrawable(gpsIcon);

            // Set the click listeners
            headerOverflow.setOnClickListener(clickListener);
            headerRefresh.setOnClickListener(clickListener);
            headerSearch.setOnClickListener(clickListener);
            gpsButton.setOnClickListener(clickListener);

            // These four buttons may be absent from a given layout; they receive only
            // descriptions, never icons or listeners.
            final ImageView headerBrowser = (ImageView) findViewById(R.id.header_browser_view_id);
            final ImageView headerShare = (ImageView) findViewById(R.id.header_share_view_id);
            final ImageView headerNext = (ImageView) findViewById(R.id.header_next_view_id);
            final ImageView headerPrev = (ImageView) findViewById(R.id.header_prev_view_id);

            // Content descriptions are written only when accessibility is on, so screens styled
            // earlier keep whatever descriptions they had.
            if (talkbackEnabled) {
                headerLeft.setContentDescription(getString(R.string.talkback_navigation_drawer_button_string));
                headerOverflow.setContentDescription(getString(R.string.talkback_global_menu_button_string));
                headerRefresh.setContentDescription(getString(R.string.talkback_global_refresh_string));
                headerSearch.setContentDescription(getString(R.string.talkback_global_search_string));
                if (headerShare != null) {
                    headerShare.setContentDescription(getString(R.string.talkback_share_button_string));
                }
                if (headerBrowser != null) {
                    headerBrowser.setContentDescription(getString(R.string.talkback_global_browser_button_string));
                }
                if (headerNext != null) {
                    headerNext.setContentDescription(getString(R.string.talkback_next_button_button_string));
                }
                if (headerPrev != null) {
                    headerPrev.setContentDescription(getString(R.string.talkback_previous_button_string));
                }
            }
        } catch (Exception e1) {
            ThrowableExtension.printStackTrace(e1);
        }
    }

    /**
     * Back-mode variant of styleHeaderMenu: the listener goes on the whole navigation container
     * rather than the icon, and a back arrow replaces the menu icon.
     */
    void styleHeaderBack(String title, String secondaryTitle, View.OnClickListener clickListener) {
        try {
            ((TextView) findViewById(R.id.header_title_id)).setText(title);
            ((TextView) findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
            ((TextView) findViewById(R.id.header_title_id)).setContentDescription(title + " ? " + getString(R.string.global_module_heading_talkback_content_desc));

            // Make sure the "action_header_navigation" button is visible in case it was hidden before so we can set its click listener
            final RelativeLayout headerLeftParent = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
            // Forced visible because an earlier styling may have hidden it, and a hidden container
            // cannot receive the click.
            headerLeftParent.setVisibility(View.VISIBLE);
            headerLeftParent.setOnClickListener(clickListener);

            // Tint the action bar back button icon
            final ColorFilter headerLeftFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
            // Unlike menu mode, the back icon is tinted with the overflow colour.
            final ImageView headerLeft = (ImageView) findViewById(R.id.header_icon_view_id);
            final Drawable headerLeftIcon = getResources().getDrawable(R.drawable.ic_action_back);
            headerLeftIcon.setColorFilter(headerLeftFilter);
            headerLeft.setImageDrawable(headerLeftIcon);

            // Hide the back button when the launching intent asks for it
            if (getIntent() != null) {
                // Only the icon is hidden; its container stays visible and still carries the click
                // listener.
                if (getIntent().getBooleanExtra("key_no_back_button", false)) {
                    headerLeft.setVisibility(View.GONE);
                }
            }

            // Make sure the action bar overflow button is visible in case it was hidden before so we can set its click listener
            ((LinearLayout) findViewById(R.id.header_overflow_id)).setVisibility(View.VISIBLE);
            final ImageView headerOverflow = (ImageView) findViewById(R.id.header_overflow_view_id);
            final Drawable headerOverflowIcon = getResources().getDrawable(R.drawable.icon_action_overflow);
            headerOverflowIcon.setColorFilter(headerLeftFilter);
            headerOverflow.setImageDrawable(headerOverflowIcon);

            // Tint the action bar refresh button icon
            final ImageView headerRefresh = (ImageView) findViewById(R.id.header_refresh_view_id);
            final Drawable headerRefreshIcon = getResources().getDrawable(R.drawable.icon_action_refresh);
            headerRefreshIcon.setColorFilter(headerLeftFilter);
            headerRefresh.setImageDrawable(headerRefreshIcon);

            // Tint the action bar search button icon
            final ImageView headerSearch = (ImageView) findViewById(R.id.header_search_view_id);
            final Drawable headerSearchIcon = getResources().getDrawable(R.drawable.icon_action_search);
            headerSearchIcon.setColorFilter(headerLeftFilter);
            headerSearch.setImageDrawable(headerSearchIcon);

            // Tint the action bar gps button icon
            final ImageView gpsButton = (ImageView) findViewById(R.id.header_maps_gps_button_id);
            final Drawable gpsIcon = getResources().getDrawable(R.drawable.ic_action_locate);
            gpsIcon.setColorFilter(headerLeftFilter);
            gpsButton.setImageDrawable(gpsIcon);

            // Set the click listeners
            headerOverflow.setOnClickListener(clickListener);
            headerRefresh.setOnClickListener(clickListener);
            headerSearch.setOnClickListener(clickListener);
            gpsButton.setOnClickListener(clickListener);
            final ImageView headerBrowser = (ImageView) findViewById(R.id.header_browser_view_id);
            final ImageView headerShare = (ImageView) findViewById(R.id.header_share_view_id);
            final ImageView headerNext = (ImageView) findViewById(R.id.header_next_view_id);
            final ImageView headerPrev = (ImageView) findViewById(R.id.header_prev_view_id);
            if (talkbackEnabled) {
                headerLeft.setContentDescription(getString(R.string.talkback_global_back_button_string));
                headerOverflow.setContentDescription(getString(R.string.talkback_global_menu_button_string));
                headerRefresh.setContentDescription(getString(R.string.talkback_global_refresh_string));
                headerSearch.setContentDescription(getString(R.string.talkback_global_search_string));
                headerSearch.setContentDescription(getString(R.string.talkback_global_search_string));
                if (headerShare != null) {
                    headerShare.setContentDescription(getString(R.string.talkback_share_button_string));
                }
                if (headerBrowser != null) {
                    headerBrowser.setContentDescription(getString(R.string.talkback_global_browser_button_string));
                }
                if (headerNext != null) {
                    headerNext.setContentDescription(getString(R.string.talkback_next_button_button_string));
                }
                if (headerPrev != null) {
                    headerPrev.setContentDescription(getString(R.string.talkback_previous_button_string));
                }
            }
        } catch (Exception e1) {
            ThrowableExtension.printStackTrace(e1);
        }
    }

    /**
     * The result comes solely from CommonUtil.isSidebarLayout for this activity.
     */
    protected boolean isConnected() {
        return CommonUtil.isSidebarLayout(this);
    }

    /**
     * True while any show call is still unmatched by a hide.
     */
    protected boolean isProgressShowing() {
        return progressDepth != 0;
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's token, so it works even when no view currently has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Only delegates to the superclass; subclasses can extend it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any setContentView, which subclasses do after calling
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs before the accessibility check and orientation lock, so settings are in place
        // before any subclass builds its layout.
        ModuleConfig.initializeSettings(this);

        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The service can be unavailable, in which case talkbackEnabled keeps its default of
        // false.
        if (accessibilityManager != null) {
            talkbackEnabled = accessibilityManager.isEnabled();
        }

        // lock down to portrait mode unless on a tablet
        this.setRequestedOrientation(TabletHelper.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Returning true with no items added leaves the system options menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        // Dismissing here prevents the dialog's window from leaking when the activity goes to the
        // background or is destroyed.
        if(dialog != null){
            dialog.dismiss();
        }
        super.onPause();
        // The keyboard is hidden after super.onPause, so the window token is still valid at that
        // point.
        hideKeyboard();
    }

    // This class block startActivity does something special in when the target
    // activity is located in the 'sidebar'
    @Override
    public void startActivity(Intent intent) {
        // Intents for which isOtherActivityIntent returns true go to the sidebar activity's
        // handleNewIntent, and no new activity is started for them.
        if (FragmentActivity.isOtherActivityIntent(intent))
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        else
            super.startActivity(intent);
    }
}
