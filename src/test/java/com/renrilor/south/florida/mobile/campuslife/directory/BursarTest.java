/*
 * Checks, under Robolectric, that opening the "Student Account" module from the home screen yields
 * an intent for the bursar screen. Its web URL must be the test server's bursar page plus
 * percent-encoded payment, email and module-key parameters. The started screen's web view must
 * then load that URL with a further dub parameter appended.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.BursalScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bursar module opens its page with the payment and contact parameters the config gives. */
@RunWith(RobolectricTestRunner.class)
public class BursarTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void bursarOpensItsPageWithParameters() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent intent = app.openModule(home, "Student Account");
        assertEquals(BursalScreen.class.getName(), intent.getComponent().getClassName());
        // Reserved characters in the values are percent-encoded: ':' as %3A, '/' as %2F and '@' as
        // %40.
        String url = app.server().url("/bursar/index.html")
                + "?pay=https%3A%2F%2Fpay.campus.example%2F&email=bursar%40campus.example&moduleKey=BursarModule";
        assertEquals(url, intent.getStringExtra("com.dub.app.web_url"));

        BursalScreen screen = app.start(intent);
        String loaded = shadowOf((WebView) screen.findViewById(R.id.web_id)).getLastLoadedUrl();
        // Only the prefix is compared because the test fixes no value for dub. The loaded URL is
        // the failure message.
        assertTrue(loaded, loaded.startsWith(url + "&dub="));
    }
}
