/*
 * Checks, each time the observed lifecycle owner starts while a user is logged in, whether the
 * stored credentials still pass the configured check URL, and sends the user to a login screen
 * when they do not. The check runs as an AuthCheckTask on a single background thread. A second
 * task queued behind it reads the result, runs startLogin to end the session, and posts the screen
 * launch to the main thread through the handler. onStop drops any launch still waiting on the
 * handler, and the launch itself runs only while the owner is at least STARTED.
 */
package com.renrilor.south.florida.mobile.campuslife.applicationobservers;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.campus.app.AppConfig;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.ActivityTracker;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebLoginCustomTabsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebLoginScreen;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;

public class LoginLauncherObserver implements LifecycleObserver {
    private static final String TAG = LoginLauncherObserver.class.getCanonicalName();
    private ActivityTracker activityProvider;
    private LifecycleOwner lifecycleOwner;
    /**
     * Single worker thread, so the tasks submitted from onStart run one after another in
     * submission order.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper, so screen launches run on the UI thread and can still be dropped
     * by onStop.
     */
    private Handler handler;

    public LoginLauncherObserver(LifecycleOwner lifecycleOwner, ActivityTracker activityTracker) {
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        this.lifecycleOwner = lifecycleOwner;
        this.activityProvider = activityTracker;
    }

    /**
     * Runs on the executor thread and does nothing when the auto-logout settings have no resource.
     * With a non-blank ssoUrl it sets isUpdateAvailable to true and, unless custom tabs are used
     * for the current activity, runs a LogoutTask for that activity. Without an ssoUrl it clears
     * cookies and stored auth data directly. In both cases isUpdateAvailable ends false and a
     * LoggedOutEvent is posted on the default EventBus.
     */
    private void startLogin() {
        if (ModuleConfig.autoLogoutSettings.getResource() != null) {
            if (!CommonUtils.isBlank(ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl"))) {
                PushNotificationStateStore.isUpdateAvailable = true;
                Activity activity = this.activityProvider.getCurrentActivity();
                if (!Util.shouldUseCustomTabs(activity)) {
                    AbstractScreen.LogoutTask logoutTask = new AbstractScreen.LogoutTask(activity);
                    logoutTask.execute();
                }
            } else {
                SettingsScreen.clearCookies();
                SettingsScreen.clearAuthData();
            }
            PushNotificationStateStore.isUpdateAvailable = false;
            EventBus.getDefault().post(new LoggedOutEvent());
        }
    }

    /**
     * Does nothing when no user is logged in.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
        if (CommonUtil.isLoggedIn()) {
            Future<Boolean> result = this.executor.submit(new AuthCheckTask());
            // The executor has one thread, so this task starts only after AuthCheckTask has
            // finished and result.get() returns at once; a false result starts the logout and then
            // the login launch.
            this.executor.submit(() -> {
                try {
                    if (!result.get()) {
                        startLogin();
                        this.handler.post(() -> {
                            // Checked again on the main thread, since the owner may have stopped
                            // between the check and this callback.
                            if (this.lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                String sssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
                                // An empty ssoUrl opens LoginScreen, otherwise WebLoginScreen.
                                Intent loginIntent = new Intent(Main.getAppContext(), TextUtils.isEmpty(sssoUrl) ? LoginScreen.class : WebLoginScreen.class);
                                // Needed because the start comes from the application context.
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                loginIntent.putExtra("USE_LEGACY_RUNNER_KEY", true);
                                Activity currentActivity = this.activityProvider.getCurrentActivity();
                                // When custom tabs apply to the current activity,
                                // WebLoginCustomTabsActivity is launched from it and the intent
                                // built above is not started.
                                if (Util.shouldUseCustomTabs(currentActivity)) {
                                    WebLoginCustomTabsActivity.launch(currentActivity, false);
                                } else {
                                    Main.getAppContext().startActivity(loginIntent);
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // Failures of the check are only logged, and no login is started.
                    Log.d(TAG, "Error occured durring result checking", e);
                } catch (ExecutionException e) {
                    Log.d(TAG, "Error occured durring result checking", e);
                }
            });
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        // Clears every pending callback on this handler, so a login launch posted but not yet run
        // before the stop never runs.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true when no login is needed, and onStart starts the login only on false.
     */
    static class AuthCheckTask implements Callable<Boolean> {
        /**
         * The boolean preference key_fingerprint_enabled, default false, picks the fingerprint set
         * of secure keys or the plain set; name and password always come from the same set.
         */
        private Pair<String, String> loadCredentials() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.getAppContext());
            boolean useFingerPrintCredentials = prefs.getBoolean("key_fingerprint_enabled", false);
            String userName = useFingerPrintCredentials ? SecurePrefs.readSecureString("com.dub.app.auth_name_finger") : SecurePrefs.readSecureString("com.dub.app.auth_name");
            String password = useFingerPrintCredentials ? SecurePrefs.readSecureString("com.dub.app.auth_password_finger") : SecurePrefs.readSecureString("com.dub.app.auth_password");
            return Pair.create(userName, password);
        }

        /**
         * Puts the credentials into the AuthCredentials instance and requests the check URL with
         * two attempts; the wait is three times AppConfig.timeout, so a timeout of 10 waits 30 in
         * the same unit.
         */
        public Boolean shouldLogin() {
            Pair<String, String> creds = this.loadCredentials();
            String checkUrl = ModuleConfig.autoLogoutSettings.getResource().getString("url");
            AuthCredentials authCredentials = AuthCredentials.getInstance();
            authCredentials.setName(creds.first);
            authCredentials.setPassword(creds.second);
            Request req = new Request(checkUrl, authCredentials);
            req.setAttempts(2);
            Response response = ResponseStatus.fetchResponse(req, AppConfig.timeout * 3L);
            // True for status 200 or lower without error and for a null response (timeout or
            // failure); other statuses, including 401, lead to startLogin.
            return (response != null && response.getStatusCode() <= 200 && !response.isError()) || response == null;
        }

        @Override
        public Boolean call() {
            return this.shouldLogin();
        }
    }
}
