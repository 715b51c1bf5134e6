/*
 * Shows the first screen for picking an institution and loads that institution's configuration
 * when the user taps Next. The header title and text colour come from a config dictionary taken
 * from PushNotificationStateStore.pendingRequest in onCreate. Next is throttled, reads the config
 * URL from PropertyStore and runs ConfigLoadTask behind a progress dialog that cannot be
 * cancelled. The task's loadConfig step can hand a design layout to the callback, which writes it
 * to shared preferences. The task then delivers the dictionary to the callback, which starts
 * onboarding when the dictionary holds the home module and otherwise keeps it as the pending
 * config. onResume and onBackPressed clear the URL and name properties, so the URL has to be set
 * again after each resume before Next can load anything.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.AppContext;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.HomeModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.ScreenOrientation;
import com.renrilor.south.florida.mobile.campuslife.common.util.LayoutPreferenceSaver;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.MessagingService;
import com.renrilor.south.florida.mobile.campuslife.tasks.LoadConfigTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A {@link FragmentActivity} that displays the initial page to configure institution 
 */
public class InstitutionsScreen extends FragmentActivity {

    protected static String trueValue = "true";

    /**
     * Only title and clientTextColor among these keys are read in this class.
     */
    public static ArrayList<String> configKeys = new ArrayList<String>(Arrays.asList(new String[] {"title", "enabledSearch", "headerTitleColor", "highlightColor", "clientTextColor"}));

    private String title;

    /**
     * Either the pending dictionary found in onCreate or the last loaded result that had no home
     * module; null means the default title and no client colour.
     */
    private PlistDict config;

    /**
     * Elapsed-realtime time of the last accepted Next click; it starts at 0, so the first click
     * always passes the throttle.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientation.applyScreenOrientation(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.multi_campus_start_screen);
        // The title is read only here, so a dictionary stored later by the load callback does not
        // change the header until the screen is created again.
        config = (PushNotificationStateStore.pendingRequest == null) ? null: PushNotificationStateStore.pendingRequest;
        if (config != null) {
            title = config.getString("title");
           
        }
        updateHeader();
        setupNextButton();
    }

    private void setupNextButton() {
        View nextView = findViewById(R.id.llButtons);
        if (nextView != null) {
            nextView.findViewById(R.id.btnSkipDone).setVisibility(View.GONE);
            Button button = (Button) nextView.findViewById(R.id.btnConfigure);
            // Uses the theme accent colour under a custom theme; otherwise it uses the colour
            // parsed from the config.
            ThemeTint.tintButtonBackground(button, Style.hasCustomTheme() ? ThemeTint.accentColor(Main.getAppContext()) : parseClientTextColor());
            button.setText(R.string.multi_campus_next_button_text);
            button.setOnClickListener(v -> {
                final long time = SystemClock.elapsedRealtime();
                // Clicks less than 1000 ms after the last accepted one are dropped, and dropped
                // clicks do not move lastClickTime. For example, clicks at 5000, 5600 and 6100 ms:
                // the 5600 click is ignored and the 6100 click runs, because 1100 ms have passed
                // since 5000.
                if ((time - lastClickTime) < 1_000) { // maximum 1 clicks/second
                    return;
                }
                lastClickTime = time;
                startConfigLoad();
            });
        }
    }

    /**
     * Opens this screen as a fresh start point: CLEAR_TOP removes activities above an existing
     * instance, and finishAffinity closes the caller and the activities below it that share its
     * affinity.
     */
    public static void start(Activity from) {
        Intent intent = new Intent(from, InstitutionsScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intent);
        ActivityCompat.finishAffinity(from);
    }

    private void updateHeader() {
        TextView headerTitle = (TextView) findViewById(R.id.settings_header_title);
        // Falls back to the institutions_title string when the config had no title.
        headerTitle.setText(title == null ? getString(R.string.institutions_title) : title);
        int clientTextColor = parseClientTextColor();
        // Integer.MAX_VALUE is the "no client colour" marker returned by parseClientTextColor, and
        // it selects the banner colour from Style.
        headerTitle.setTextColor(clientTextColor == Integer.MAX_VALUE ? Style.getTextBannerColor(this) : clientTextColor);
        headerTitle.setContentDescription(title + " ? " + getString(R.string.global_module_heading_talkback_content_desc));
    }

    private void startConfigLoad() {
        final String clientUrl = PropertyStore.getInstance().getProperty("com.dub.app.config_url");

        // With no URL set, only a toast is shown; no dialog or task is started.
        if (clientUrl == null) {
            Toast.makeText(InstitutionsScreen.this, getString(R.string.select_stmt), Toast.LENGTH_SHORT).show();
        } else {
            final Dialog dialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading_configuration));
            dialog.setCancelable(false);
            dialog.show();
            ConfigLoadTask configLoadTask = new ConfigLoadTask(this, clientUrl, new ConfigCallback() {

                @Override
                public void onConfigLoaded(PlistDict result) {
                    // The check keeps dismiss from being called on a dialog that is no longer
                    // showing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A null result means the load produced no dictionary, which is reported as a
                    // network problem.
                    if (result == null) {
                        Toast.makeText(InstitutionsScreen.this, InstitutionsScreen.this.getResources()
                                .getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A dictionary that has the home module hands control to the onboarding flow.
                    // Otherwise it becomes the pending request and this screen's config, and the
                    // user stays here.
                    if (result.getDict(HomeModule.moduleName) != null) {
                        Main.getOnboarding()
                                .startFlow(InstitutionsScreen.this);
                    } else {
                        PushNotificationStateStore.pendingRequest = result;
                        InstitutionsScreen.this.config = result;
                    }
                }

                @Override
                public void onDesignLayoutSaved(String designLayout) {
                    // Called from loadConfig, so this write happens before onConfigLoaded; apply()
                    // saves asynchronously.
                    SharedPreferences sp = InstitutionsScreen.this.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("com.dub.app.vanilla.app.design.layout", designLayout);
                    editor.apply();
                }

            });
            configLoadTask.execute();
        }
    }

    /**
     * Turns the config's clientTextColor into a colour int. A 6-digit value is prefixed with '#'.
     * An 8-digit value drops its first two digits, so "80FF0000" becomes "#FF0000". Any other
     * length, or no value, returns Integer.MAX_VALUE. Color.parseColor throws on digits that are
     * not hex.
     */
    private int parseClientTextColor() {
        String clientTextColor = config == null ? null : config.getString("clientTextColor");
        if (clientTextColor != null) {
            if (clientTextColor.length() == 6) {
                clientTextColor = "#" + clientTextColor;
            } else if (clientTextColor.length() == 8) {
                clientTextColor = "#" + clientTextColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(clientTextColor);
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public void onBackPressed() {
        // Clears the selected config URL and name before leaving, so a later visit starts without
        // a selection.
        PropertyStore.getInstance().setProperty("com.dub.app.config_url", null);
        PropertyStore.getInstance().setProperty("com.dub.app.config_name", null);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so a URL must be stored after this point for Next to
        // load anything.
        PropertyStore.getInstance().setProperty("com.dub.app.config_url", null);
        PropertyStore.getInstance().setProperty("com.dub.app.config_name", null);
    }

    /**
     * Bridges the task back to the screen: onDesignLayoutSaved is called during loading, and
     * onConfigLoaded is called with the final result, which may be null.
     */
    private interface ConfigCallback {

        void onConfigLoaded(PlistDict config);

        void onDesignLayoutSaved(String designLayout);
    }

    /**
     * A static nested class, so it has no implicit reference to the screen; it reaches the screen
     * only through the callback and the activity passed to the superclass.
     */
    private static class ConfigLoadTask extends LoadConfigTask {

        private ConfigCallback callback;

        public ConfigLoadTask(InstitutionsScreen activity, String url, ConfigCallback callback) {
            super(activity, url);
            this.callback = callback;
        }

        @Override
        protected PlistDict loadConfig(Object... params) {
            // Side effects run only when the base load returns a dictionary; a null result goes
            // straight to deliverResult.
            PlistDict plistDict = super.loadConfig(params);
            if (plistDict != null) {
                Context ctx = AppContext.appContext;
                // Before the home-module check, each successful load records the default analytics
                // event, saves the layout preference and registers messaging with defaults.
                Analytics.getInstance().track(Analytics.defaultEvent);
                LayoutPreferenceSaver saver = new LayoutPreferenceSaver(ctx);
                saver.saveLayoutPreference();

                MessagingService.registerWithDefaults();

                if (plistDict.getDict(HomeModule.moduleName) != null) {
                    // The user's own layout wins over the configured one
                    String designLayout = null;
                    // Starts from the designLayout in the module settings resource when that
                    // resource exists, or null when it does not.
                    if (ModuleConfig.moduleSettings.getResource() != null) {
                        designLayout = ModuleConfig.moduleSettings.getResource().getString("designLayout");
                    }

                    String userLayout = Util.getUserLayout(ctx);
                    if (!CommonUtils.isBlank(userLayout)) {
                        designLayout = userLayout;
                    }
                    // The chosen layout is reported even when it is null, which then gets written
                    // to preferences as null.
                    if (callback != null) {
                        callback.onDesignLayoutSaved(designLayout);
                    }
                }
            }
            return plistDict;
        }

        protected void deliverResult(PlistDict result) {
            if (callback != null) {
                callback.onConfigLoaded(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the load in the task's background step; the returned dictionary reaches
            // onPostExecute.
            return loadConfig(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Casts the background result back to PlistDict and passes it to the callback on the
            // UI side.
            deliverResult((PlistDict) result);
        }

    }

}
