/*
 * Sets up the app process when Android creates the application. It initializes date handling,
 * crash reporting and network settings, copies stored properties and the saved login into the
 * shared AppSettings and AuthCredentials singletons, registers global observers and opens the
 * local ObjectBox store. Most static accessors return null until onCreate has run. The store is
 * opened eagerly in onCreate and lazily in getBoxStore, and closeBoxStore wipes it so that the
 * next getBoxStore call starts over with an empty database.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AppSettings;
import com.c.a.courses.AuthCredentials;
import com.c.a.util.CommonUtils;
import com.crashlytics.android.Crashlytics;
import com.renrilor.south.florida.mobile.campuslife.LocationUpdater;
import com.renrilor.south.florida.mobile.campuslife.applicationobservers.LoginLauncherObserver;
import com.renrilor.south.florida.mobile.campuslife.chat.AppLifecycleHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.ActivityTracker;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ContentCheck;
import com.renrilor.south.florida.mobile.campuslife.common.util.BrowserCommonServices;
import com.renrilor.south.florida.mobile.campuslife.common.util.OrientationHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.config.FeedPromotionFlag;
import com.renrilor.south.florida.mobile.campuslife.database.entities.LocalFeedModel;
import com.renrilor.south.florida.mobile.campuslife.onboarding.OnboardingFlow;
import com.renrilor.south.florida.mobile.campuslife.services.SessionEventHandler;

import io.fabric.sdk.android.Fabric;
import io.objectbox.BoxStore;

import net.danlew.android.joda.JodaTimeAndroid;

import java.io.File;

public class Main extends MultiDexApplication {

    /**
     * Assigned in onCreate; read by getAppContext and getAccountProvider.
     */
    public static Main instance;
    private static OnboardingFlow onboarding;
    private static BrowserCommonServices commonServices;
    protected static final File dbFile = new File("mydb");
    private AppLifecycleHelper chatManager;
    private ContentCheck accountProvider;
    private BoxStore boxStore;

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Replaced in onCreate with the real package name from the application context.
     */
    public static String appPackage = "com.example.app.vanilla";

    public static OnboardingFlow getOnboarding() {
        return onboarding;
    }

    public static BrowserCommonServices getCommonServices() {
        return commonServices;
    }

    /**
     * Reads through instance, so calling this before onCreate has set instance throws a
     * NullPointerException.
     */
    public static ContentCheck getAccountProvider() {
        return instance.accountProvider;
    }

    private BoxStore createBoxStore() {
        return LocalFeedModel.createModel().androidContext(this).build();
    }

    /**
     * Returns the store opened in onCreate, or opens a new one if closeBoxStore has cleared it.
     */
    public BoxStore getBoxStore() {
        if (boxStore == null) {
            boxStore = createBoxStore();
        }
        return boxStore;
    }

    /**
     * Closes the store, deletes its database files and then clears the field, so the next
     * getBoxStore builds a new, empty store.
     */
    public void closeBoxStore() {
        if (boxStore != null) {
            boxStore.close();
            boxStore.deleteAllFiles();
            boxStore = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
        // Set early so that getAppContext returns this application to the helpers constructed
        // later in this method.
        instance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // crash reporting
        Fabric.with(this, new Crashlytics());

        // Set the User-Agent string to a mobile browser value
        AppConfig.userAgent = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) " +
                "AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";

        AppConfig.requestTimeout = 45000L;

        final String allowUntrustedCertificates = getString(R.string.ALLOW_UNTRUSTED_CERTIFICATES);
        AppConfig.allowUntrustedCertificates = allowUntrustedCertificates != null
                && "true".equals(allowUntrustedCertificates);

        // Constructed only for its effect; the reference is not kept.
        new AppContext(this.getApplicationContext());

        PropertyStore appSettings = PropertyStore.getInstance();
        AppSettings settings = AppSettings.getInstance();
        settings.setFolder("Android");
        settings.setAppKey("YOUR_APP_KEY");

        appSettings.getProperty("com.dub.app.info_dub_analytic");
        settings.setDebug(false);

        settings.setSession(getResources().getString(R.string.app_name));

        {
            // Each of these blocks copies one stored property into settings only when the value is
            // non-blank, so a missing or blank value leaves that setting as it was; for example,
            // an empty servicetag never calls setToken.
            String t = appSettings.getProperty("com.dub.app.info_servicetag");
            if (!CommonUtils.isBlank(t)) {
                settings.setToken(t);
            }
        }

        {
            String stage = appSettings.getProperty("com.dub.app.info_stage");
            if (!CommonUtils.isBlank(stage)) {
                settings.setKey(stage);
            }
        }

        {
            String s = appSettings.getProperty("com.dub.app.info_organization");
            if (!CommonUtils.isBlank(s)) {
                settings.setJid(s);
            }
        }

        {
            String s = appSettings.getProperty("com.dub.app.info_mobileappid");
            if (!CommonUtils.isBlank(s)) {
                settings.setSecret(s);
            }
        }

        AuthCredentials authCredentials = AuthCredentials.getInstance();
        // The name is always copied, even when blank. When the name is non-blank, the password is
        // first cleared and then set only if it is non-blank and differs from the name ignoring
        // case. Example: name "abc" with password "ABC" leaves the password null.
        final String name = SecurePrefs.readSecureString("com.dub.app.auth_name");
        final String password = SecurePrefs.readSecureString("com.dub.app.auth_password");
        authCredentials.setName(name);
        if (!CommonUtils.isBlank(name)) {
            authCredentials.setPassword(null);
            if (!CommonUtils.isBlank(password) && !name.equalsIgnoreCase(password)) {
                authCredentials.setPassword(password);
            }
        }

        appPackage = getApplicationContext().getPackageName();

        LocationUpdater.requestLastKnownLocation(getApplicationContext());

        // Read from PropertyStore, not from the secure preferences used above.
        AppConfig.hasConfiguredPassword = !CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"));

        NotificationCounter.getInstance().register();
        SessionEventHandler.getInstance().register();
        onboarding = new OnboardingFlow(this, new OrientationHelper(this));

        // The same tracker feeds both the activity lifecycle callbacks and the process-level
        // LoginLauncherObserver.
        ActivityTracker tracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(tracker);
        LifecycleOwner lifecycleOwner = ProcessLifecycleOwner.get();
        lifecycleOwner.getLifecycle().addObserver(new LoginLauncherObserver(lifecycleOwner, tracker));

        commonServices = new BrowserCommonServices(this);
        //chat
        chatManager = new AppLifecycleHelper(this);
        ChatHelper.getInstance().initialize(getApplicationContext());
        accountProvider = new FeedPromotionFlag(this);
        // Opens the store at startup unless getBoxStore has already created it.
        if (boxStore == null) {
            boxStore = createBoxStore();
        }
    }
}
