/*
 * Base activity that builds the shared header bar, tracks whether accessibility is on and routes
 * in-app navigation through a registered side bar activity. onCreate records the accessibility
 * state, loads module settings and locks the screen orientation. The header setup methods read
 * that state to decide whether to add spoken descriptions, and onResume uses it to move focus to a
 * header view after a delay. startActivity asks isInternalIntent whether an explicit intent
 * targets another screen of this app and, if so, hands it to the side bar activity held in
 * PushNotificationStateStore. The nested BitmapLoadTask downloads an encrypted image, decrypts it
 * and caches the decoded bitmap by URL.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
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

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.chat.DrawableCallback;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatEncryptor;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BaseSideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.concurrent.TimeUnit;

import tgio.rncryptor.RNCryptorNative;

public class AppCompatActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Holds this app's package name once isInternalIntent first needs it. It is static, so the
     * lookup runs at most once per process.
     */
    private static String appPackageName;

    protected static String trueValue = "true";

    /**
     * Stays false until onCreate queries the AccessibilityManager. Header setup that runs before
     * super.onCreate therefore never sets the spoken descriptions.
     */
    protected boolean accessibilityEnabled = false;
    /**
     * The view that onResume moves accessibility focus to. Subclasses can point it at another
     * ImageView; any other view type would fail the cast inside the runnable.
     */
    protected int focusViewId = R.id.header_icon_view_id;
    protected int focusDelaySeconds = 2;


    protected String emptyText = "";


    /**
     * Returns true only when all of these hold: a side bar activity is registered, the intent is
     * non-null, it names an explicit component with a class, that component is in this app's
     * package, and the class is not the side bar activity's own class. For example, an intent
     * built for a detail screen of this app returns true. An implicit intent with only an action
     * has no component, so it returns false and starts normally.
     */
    public static boolean isInternalIntent(Intent intent) {

        BaseSideBarActivity ba = PushNotificationStateStore.sideBarActivity;
        if (ba ==null)
        {
            return false;
        }
        if (intent == null) {
            return false;
        }

        // Lazy lookup through the global AppContext, so the caller's Context is never needed here.
        if (appPackageName == null) {
            appPackageName = AppContext.context.getPackageName();
        }

        ComponentName component = intent.getComponent();
        String name = component == null ? null : component.getClassName();

        // The side bar activity's own class is excluded, so an intent aimed at that activity is
        // started in the usual way instead of being handed back to it.
        return name != null && appPackageName.equals(component.getPackageName())
                && !PushNotificationStateStore.sideBarActivity.getClass().getName().equals(name);
    }


    /**
     * Background job that turns an encrypted image URL into a Drawable and passes it to a
     * DrawableCallback. The password is only used to derive the decryption passphrase.
     */
    public static class BitmapLoadTask extends GenericTask {

        protected Context context;
        protected String url;
        protected String password;
        protected DrawableCallback callback;

        public BitmapLoadTask(Context aContext, String aUrl, String aPassword,
                              DrawableCallback aCallback) {
            context = aContext;
            url = aUrl;
            password = aPassword;
            callback = aCallback;
        }

        /**
         * Checks the shared cache first, keyed by the untrimmed url. On a miss with a non-blank
         * url, it fetches the bytes and tries two decryption formats, then caches the bitmap on
         * success. It returns null when the url is blank, no response arrives, the model cannot be
         * wrapped, or both decrypt paths fail to give a bitmap.
         */
        protected Drawable loadBitmap(Object... args) {

            Bitmap bitmap = PushNotificationStateStore.bitmapCache.get(url);
            if (bitmap == null && !CommonUtils.isBlank(url)) {
                // The request uses the trimmed url, but the cache get and put both use the
                // untrimmed one. An entry is therefore only found again with the same exact
                // string.
                Request r = new Request(url.trim());

                r.setFollowRedirects(true);
                r.setBufferSize(2007);

                // Waits for twice the app's default timeout, since image downloads can take longer
                // than ordinary requests.
                Response response = ResponseStatus.fetchResponse(r, AppConfig.defaultTimeout * 2L);
                if (response != null) {
                    BinaryModel decrypt = BinaryModel.wrap(response.getModel());
                    if (decrypt != null) {
                        byte[] decrypted = null;
                        // The fallback runs only when the first attempt throws. If JNCryptor
                        // decrypts without error but the bytes are not an image, decodeByteArray
                        // returns null, needFallback is already false, and the RNCryptor path is
                        // skipped.
                        boolean needFallback = true;
                        byte[] encrypted = decrypt.getData();
                        String passphrase = ChatEncryptor.buildPassword(password);
                        // try JNCryptor first, fall back to RNCryptor if that fails
                        try {
                            org.cryptonode.jncryptor.AES256JNCryptor cryptor = new org.cryptonode.jncryptor.AES256JNCryptor();
                            decrypted = cryptor.decryptData(encrypted, passphrase.toCharArray());
                            bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);
                            needFallback = false;
                        } catch (Exception e) {
                            Log.e("Error", " decode bitmap failed : " + e.getMessage());
                        }
                        try {
                            if (needFallback) {
                                RNCryptorNative mobileNative = new RNCryptorNative();
                                // The RNCryptor path treats the payload as text in the platform
                                // default charset. The decrypted result is Base64 text, which
                                // NO_WRAP decoding turns back into image bytes.
                                String rawText = new String(encrypted);
                                String decrypt2 = mobileNative.decrypt(rawText, passphrase);
                                decrypted = Base64.decode(decrypt2, Base64.NO_WRAP);
                                bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);
                            }
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        // Only successful decodes are cached, so a failed URL is fetched again on
                        // every call.
                        if (bitmap != null) {
                            PushNotificationStateStore.bitmapCache.put(url, bitmap);
                        }
                    }
                }
            }

            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }

            return null;
        }

        /**
         * Passes the drawable, possibly null, to the callback with a null second argument. If no
         * callback was given, the result is dropped.
         */
        protected void deliverResult(Drawable drawable) {
            if (callback != null) {
                callback.onResult(drawable, null);
            }
        }

        @Override
        protected void onPostExecute(Object drawable) {
            // The cast matches the Drawable or null that doInBackground returns through
            // loadBitmap.
            deliverResult((Drawable) drawable);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return loadBitmap(args);
        }
    }

    /**
     * Writes straight into the header title. Unlike the setup methods, it has no try/catch, so a
     * layout without header_title_id throws here.
     */
    public void showMessage(String message) {
        TextView headerTitle = (TextView) this.findViewById(R.id.header_title_id);
        headerTitle.setText(message);
    }

    /**
     * Wraps configureMenuHeader so that header errors are printed rather than thrown to the
     * calling activity.
     */
    protected void setHeaderWithMenu(String title, View.OnClickListener listener) {
        try {
            configureMenuHeader(title, listener);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    protected void setHeaderWithBack(String title, String subTitle, View.OnClickListener listener) {
        try {
            configureBackHeader(title, subTitle, listener);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * The click listener is attached even when the button is hidden, so it is ready if a later
     * call shows it.
     */
    public void setActionButton(boolean visible, int resImageId, View.OnClickListener listener) {

        findViewById(R.id.header_optional_view_id).setOnClickListener(listener);

        if (visible) {
            // LightingColorFilter(color, 0) multiplies each channel of the icon by the matching
            // channel of the color, over 255, and adds nothing. A white pixel (255) becomes
            // exactly the tint color and a black pixel stays black, so single-color icons take the
            // theme's overflow color.
            Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(this, resImageId);
            int actionBarColor = Style.getActionbarOverflowColor(this);
            LightingColorFilter colorFilter = new LightingColorFilter(actionBarColor, 0);
            ImageView optionalView = (ImageView) findViewById(R.id.header_optional_view_id);
            drawable.setColorFilter(colorFilter);
            optionalView.setImageDrawable(drawable);
            findViewById(R.id.header_optional_view_id).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.header_optional_view_id).setVisibility(View.GONE);
        }
    }

    /**
     * Has an effect only when notifications are enabled or the device is a tablet. Otherwise all
     * three buttons keep their current visibility. Each flag maps to VISIBLE when true and GONE
     * when false.
     */
    protected void setHeaderButtonsVisible(boolean overflow, boolean refresh, boolean search) {
        if (PushNotificationStateStore.isNotificationsEnabled || TabletHelper.isTablet(this)) {
            if (overflow) {
                findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);
            }
            if (!overflow) {
                findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
            }
            if (refresh) {
                findViewById(R.id.header_refresh_view_id).setVisibility(View.VISIBLE);
            }
            if (!refresh) {
                findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE);
            }
            if (search) {
                findViewById(R.id.header_search_view_id).setVisibility(View.VISIBLE);
            }
            if (!search) {
                findViewById(R.id.header_search_view_id).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the top-level header: the back icon is hidden and the side bar menu button is shown.
     * All views are looked up by id, so a layout missing a required view throws a
     * NullPointerException inside the try. The header is then left set up only up to that point.
     */
    protected void configureMenuHeader(final String title, final View.OnClickListener listener) {
        try {
            TextView tv = (TextView) findViewById(R.id.header_title_id);
            tv.setText(title);
            tv.setTextColor(Style.getTextBannerColor(this));
            // The spoken label joins the title, a separator and a localized heading suffix, so
            // screen readers announce the text as a heading.
            findViewById(R.id.header_title_id).setContentDescription(title + " ? " + getString(R.string.global_module_heading_talkback_content_desc));
            ImageView backButton = (ImageView) findViewById(R.id.header_icon_view_id);

            backButton.setVisibility(View.GONE);

            ImageView menuButton = (ImageView) findViewById(R.id.sidebar_header_button_left_id);

            Drawable drawable = getResources().getDrawable(R.drawable.menu_icon);
            LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
            // The menu icon uses the normal button text color, while the overflow, refresh and
            // search icons below use the overflow color from colorFilter.
            LightingColorFilter filter = new LightingColorFilter(Style.getTextButtonNormalColor(this), 0);
            drawable.setColorFilter(filter);
            menuButton.setImageDrawable(drawable);


            menuButton.setVisibility(View.VISIBLE);

            LinearLayout overflow = (LinearLayout) findViewById(R.id.header_overflow_id);
            overflow.setVisibility(View.VISIBLE);
            ImageView overflowButton = (ImageView) findViewById(R.id.header_overflow_view_id);

            drawable = getResources().getDrawable(R.drawable.icon_action_overflow);
            drawable.setColorFilter(colorFilter);
            overflowButton.setImageDrawable(drawable);

            ImageView refreshButton = (ImageView) findViewById(R.id.header_refresh_view_id);

            drawable = getResources().getDrawable(R.drawable.ic_action_refresh);
            drawable.setColorFilter(colorFilter);
            refreshButton.setImageDrawable(drawable);

            ImageView searchButton = (ImageView) findViewById(R.id.header_search_view_id);

            drawable = getResources().getDrawable(R.drawable.icon_action_search);
            drawable.setColorFilter(colorFilter);
            searchButton.setImageDrawable(drawable);

            ImageView browserButton = (ImageView) findViewById(R.id.header_browser_view_id);
            ImageView shareButton = (ImageView) findViewById(R.id.header_share_view_id);
            ImageView nextButton = (ImageView) findViewById(R.id.header_next_view_id);
            ImageView prevButton = (ImageView) findViewById(R.id.header_prev_view_id);

            // The same listener serves all three buttons, so it must tell them apart by the
            // clicked view's id.
            overflowButton.setOnClickListener(listener);
            refreshButton.setOnClickListener(listener);
            searchButton.setOnClickListener(listener);

            if (accessibilityEnabled) {
                menuButton.setContentDescription(getString(R.string.talkback_navigation_drawer_button_string));
                overflowButton.setContentDescription(getString(R.string.talkback_global_menu_button_string));
                refreshButton.setContentDescription(getString(R.string.talkback_global_refresh_string));
                searchButton.setContentDescription(getString(R.string.talkback_global_search_string));

                // The share, browser, next and previous buttons exist only in some layouts, so
                // each lookup may return null and is checked before use.
                if (shareButton != null) {
                    shareButton.setContentDescription(getString(R.string.talkback_share_button_string));
                }
                if (browserButton != null) {
                    browserButton.setContentDescription(getString(R.string.talkback_global_browser_button_string));
                }
                if (nextButton != null) {
                    nextButton.setContentDescription(getString(R.string.talkback_next_button_button_string));
                }
                if (prevButton != null) {
                    prevButton.setContentDescription(getString(R.string.talkback_previous_button_string));
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Sets up a sub-screen header: the side bar menu button is hidden and a tinted back icon is
     * shown. The whole navigation area receives the listener, along with the overflow, refresh,
     * search and cancel-search buttons.
     */
    protected void configureBackHeader(final String title, final String subTitle, final View.OnClickListener listener) {
        try {
            TextView tv = (TextView) findViewById(R.id.header_title_id);
            tv.setText(title);
            tv.setTextColor(Style.getTextBannerColor(this));
            findViewById(R.id.header_title_id).setContentDescription(title + " ? " + getString(R.string.global_module_heading_talkback_content_desc));

            RelativeLayout backHeader = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
            backHeader.setVisibility(View.VISIBLE);
            backHeader.setOnClickListener(listener);

            LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);

            ImageView menuButton = (ImageView) findViewById(R.id.sidebar_header_button_left_id);
            menuButton.setVisibility(View.GONE);

            ImageView backButton = (ImageView) findViewById(R.id.header_icon_view_id);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_action_back);
            drawable.setColorFilter(colorFilter);
            backButton.setImageDrawable(drawable);
            backButton.setVisibility(View.VISIBLE);

            // A caller can pass the boolean extra key_no_back_button as true to hide the back icon
            // while the title still shows.
            if (getIntent() != null && getIntent().getBooleanExtra("key_no_back_button", false)) {
                backButton.setVisibility(View.GONE);
            }


            LinearLayout overflow = (LinearLayout) findViewById(R.id.header_overflow_id);
            overflow.setVisibility(View.VISIBLE);
            ImageView overflowButton = (ImageView) findViewById(R.id.header_overflow_view_id);
            drawable = getResources().getDrawable(R.drawable.icon_action_overflow);
            drawable.setColorFilter(colorFilter);
            overflowButton.setImageDrawable(drawable);

            ImageView refreshButton = (ImageView) findViewById(R.id.header_refresh_view_id);
            drawable = getResources().getDrawable(R.drawable.ic_action_refresh);
            drawable.setColorFilter(colorFilter);
            refreshButton.setImageDrawable(drawable);

            ImageView searchButton = (ImageView) findViewById(R.id.header_search_view_id);
            drawable = getResources().getDrawable(R.drawable.icon_action_search);
            drawable.setColorFilter(colorFilter);
            searchButton.setImageDrawable(drawable);

            overflowButton.setOnClickListener(listener);
            refreshButton.setOnClickListener(listener);
            searchButton.setOnClickListener(listener);

            // The cancel-search button exists only in layouts with a search bar. When present, it
            // is tinted and wired to the same listener.
            ImageView cancelSearch = (ImageView) findViewById(R.id.header_cancel_btn);
            if (cancelSearch != null) {
                drawable = getResources().getDrawable(R.drawable.cancel_search);
                drawable.setColorFilter(colorFilter);
                cancelSearch.setImageDrawable(drawable);
                cancelSearch.setOnClickListener(listener);
            }

            ImageView browserButton = (ImageView) findViewById(R.id.header_browser_view_id);
            ImageView shareButton = (ImageView) findViewById(R.id.header_share_view_id);
            ImageView nextButton = (ImageView) findViewById(R.id.header_next_view_id);
            ImageView prevButton = (ImageView) findViewById(R.id.header_prev_view_id);

            if (accessibilityEnabled) {
                backButton.setContentDescription(getString(R.string.talkback_global_back_button_string));
                overflowButton.setContentDescription(getString(R.string.talkback_global_menu_button_string));
                refreshButton.setContentDescription(getString(R.string.talkback_global_refresh_string));
                searchButton.setContentDescription(getString(R.string.talkback_global_search_string));

                if (shareButton != null) {
                    shareButton.setContentDescription(getString(R.string.talkback_share_button_string));
                }
                if (browserButton != null) {
                    browserButton.setContentDescription(getString(R.string.talkback_global_browser_button_string));
                }
                if (nextButton != null) {
                    nextButton.setContentDescription(getString(R.string.talkback_next_button_button_string));
                }
                if (prevButton != null) {
                    prevButton.setContentDescription(getString(R.string.talkback_previous_button_string));
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Uses CommonUtil's sidebar-layout check, not the TabletHelper check that onCreate uses to
     * choose orientation.
     */
    protected boolean isTabletLayout() {
        return CommonUtil.isSidebarLayout(this);
    }

    public void hideKeyboard() {
        // Using the decor view's window token hides the keyboard whichever view currently holds
        // focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityEnabled = manager != null && manager.isEnabled();

        ModuleConfig.initializeSettings(this);

        // Tablets are fixed to landscape and other devices to portrait, so rotation does not
        // recreate the activity between those modes.
        if (TabletHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the system options menu has no items.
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
            // When the runnable runs, it finds the focusViewId view and returns quietly if the
            // current layout lacks it. Otherwise it sends a focus event so the screen reader
            // starts there, then makes the view focusable.
            Runnable runnable = new Runnable() {
                public void run() {
                    ImageView imageView = (ImageView) findViewById(focusViewId);
                    if (imageView == null) {
                        return;
                    }
                    imageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    imageView.setFocusable(true);
                }
            };

            // The delay, two seconds by default, gives the layout time to inflate before the view
            // is looked up. The task runs on the main thread.
            getWindow().getDecorView().postDelayed(runnable, TimeUnit.SECONDS.toMillis(focusDelaySeconds));
        }
    }

    @Override
    public void startActivity(Intent intent) {

        if (isInternalIntent(intent)) {
            // hand the intent to the side bar activity instead of starting a new one
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }
}
