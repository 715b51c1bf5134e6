/*
 * Tests how module rows on the home open their targets. Learning must start D2LWebScreen, and
 * Orientation must start WebScreen with its moduleKey query. For both, the URL extra is checked,
 * and the WebView of the started screen must have loaded a URL that begins with it. Campus
 * Shuttle, with a resolver for its market intent, must start that store intent. A second campus
 * config, set by pointAt, must give a Lakeside Guide row that opens InfoScreen and leaves it
 * running.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.D2LWebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.InfoScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Web module 110 opens the D2L screen, an orientation module its page (with its module key),
 * an app module the other app's store page, and a native module its app screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void webOrientationAndAppModulesOpen() {
        HomeScreen home = (HomeScreen) app.startHome();

        Intent d2l = app.openModule(home, "Learning");
        assertEquals(D2LWebScreen.class.getName(), d2l.getComponent().getClassName());
        String d2lUrl = app.server().url("/web/modules/d2l.html");
        assertEquals(d2lUrl, d2l.getStringExtra("com.dub.app.web_url"));
        // The check uses startsWith, so it also passes if the loaded URL carries more text after
        // the expected one.
        assertTrue(loadedUrl(app.start(d2l)).startsWith(d2lUrl));

        Intent orientation = app.openModule(home, "Orientation");
        assertEquals(WebScreen.class.getName(), orientation.getComponent().getClassName());
        // The module key reaches the page as its moduleKey query parameter.
        String orientationUrl = app.server().url("/web/modules/orientation.html?moduleKey=OrientationModule1");
        assertEquals(orientationUrl, orientation.getStringExtra("com.dub.app.web_url"));
        assertTrue(loadedUrl(app.start(orientation)).startsWith(orientationUrl));

        // the other app is not installed: its store page opens
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=edu.example.shuttle"));
        // Registering this ResolveInfo makes the package manager resolve the market intent to an
        // activity.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(market, store);
        Intent started = app.openModule(home, "Campus Shuttle");
        // When openModule gives no intent, the intent is read from the activities started on the
        // application, so the check works whichever context started it.
        if (started == null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Only the intent's data is checked, not its component.
        assertEquals("market://details?id=edu.example.shuttle", started.getDataString());
    }

    @Test
    public void nativeModuleOpensItsAppScreen() {
        // the campus lists NativeModule1, whose package and class the app's res/raw/sdk.json names
        app.pointAt("/search/lakeside%20config.plist");
        // The home starts after pointAt, so it loads the config that lists NativeModule1.
        HomeScreen home = (HomeScreen) app.startHome();

        Intent guide = app.openModule(home, "Lakeside Guide");
        assertEquals(InfoScreen.class.getName(), guide.getComponent().getClassName());
        // If the screen is not finishing, it stayed open after it started.
        assertFalse(app.start(guide).isFinishing());
    }

    private static String loadedUrl(Activity screen) {
        String url = shadowOf((WebView) screen.findViewById(R.id.web_id)).getLastLoadedUrl();
        // If nothing was loaded the shadow gives null, and String.valueOf turns that into "null",
        // so startsWith returns false instead of throwing.
        return String.valueOf(url);
    }
}
