/*
 * Opens a URL passed in the intent in a custom tab, with a fallback to any app that handles a VIEW
 * intent. onCreate checks the "com.dub.app.web_url" extra, shows a loading dialog, obtains the
 * helper fragment and builds the tab intent from its session. It then waits: the tab is launched
 * only when the helper reports a connection. The activity then stays behind the tab. When onStop
 * has run and the user comes back, onResume removes the helper fragment and finishes.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.customtabs.CustomTabsManager;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.CustomTabsHelperFragment;

public class WebCustomTabsActivity extends AbstractScreen {
    private String url;
    private ProgressDialog progressDialog;
    private boolean stopped;
    private CustomTabsHelperFragment helperFragment;
    private CustomTabsIntent customTabsSession;

    /**
     * Used when the tab cannot be opened through the helper. If no installed app handles the VIEW
     * intent, a short toast shows the literal text instead of a localized string.
     */
    private final CustomTabsManager.CustomTabFallback fallbackHandler = new CustomTabsManager.CustomTabFallback() {
        @Override
        public void open(Activity context, Uri uri) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "activity_not_found", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Any current dialog is dismissed first, so at most one loading dialog exists at a time.
     */
    private void showProgress(boolean show) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (show)
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
    }

    /**
     * The builder is tied to helperFragment's session, so helperFragment must be set before this
     * is called, as onCreate does.
     */
    private CustomTabsIntent buildCustomTabsSession() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(helperFragment.getSession());

        // Toolbar colours are applied only when the style defines gradient colours; the first
        // gradient colour becomes the toolbar colour.
        if (Style.getBannerBackgroundGradientColors(this).length > 0) {
            int[] colors = Style.getBannerBackgroundGradientColors(this);
            if (colors.length > 0)
                builder.setToolbarColor(colors[0]);

            builder.setSecondaryToolbarColor(Style.getActionbarOverflowColor(this));
        }

        //custom back arrow
        LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        Drawable back = getResources().getDrawable(R.drawable.ic_arrow_back);
        back.setColorFilter(colorFilter);
        // The cast requires ic_arrow_back to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        builder.setCloseButtonIcon(((BitmapDrawable) back).getBitmap());
        builder.setStartAnimations(this, R.anim.slide_from_left, R.anim.slide_to_right);
        builder.setExitAnimations(this, R.anim.slide_from_right, R.anim.slide_to_left);
        builder.setShowTitle(true);
        builder.setInstantAppsEnabled(true);

        return builder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTitle = Analytics.SCREEN_WEB_CUSTOMTABS;

        setContentView(R.layout.screen_web_customtabs);

        Intent intent = getIntent();
        url = intent.getStringExtra("com.dub.app.web_url");

        // A missing or blank URL ends the screen before any dialog or helper is created.
        if (CommonUtils.isBlank(url)) {
            Toast.makeText(this, getString(R.string.error_msg_enter_valid_url), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // This extra makes the activity finish without launching a tab.
        if (intent.getBooleanExtra("close_customtabs", false)) {
            finish();
            return;
        }

        showProgress(true);

        helperFragment = CustomTabsHelperFragment.getInstance(this);
        // Built before the listener is registered, so onConnected always finds a ready intent.
        customTabsSession = buildCustomTabsSession();
        helperFragment.setNavigationCallback(new CustomTabsManager.ConnectionListener() {
            @Override
            public void onConnected() {
                Uri uri = Uri.parse(url);
                // The URL is passed as a hint just before the tab is launched with it.
                helperFragment.mayLaunchUrl(uri, null, null);
                CustomTabsHelperFragment.launchCustomTab(WebCustomTabsActivity.this, customTabsSession, uri, fallbackHandler);
            }

            @Override
            public void onDisconnected() {}
        });
    }

    @Override
    protected void onPause() {
        // The dialog goes away once the tab covers this activity, since that pauses it.
        showProgress(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // stopped turns true only after onStop, so the onResume right after onCreate does nothing.
        // The one after the user leaves the tab removes the helper and ends the screen.
        if (stopped) {
            getSupportFragmentManager().beginTransaction().remove(helperFragment).commit();
            super.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }
}
