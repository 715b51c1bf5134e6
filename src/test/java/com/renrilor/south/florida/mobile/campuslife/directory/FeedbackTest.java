/*
 * Opens the Send Feedback module from the home screen and checks the intent it starts: a chooser
 * wrapping a SENDTO mail intent whose mailto address and subject come from the test config.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feedback module offers a mail to the config's address with its subject. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void feedbackOpensMailChooser() {
        HomeScreen home = (HomeScreen) app.startHome();
        // openModule hands back the started intent instead of launching it, and here that intent
        // is a chooser with no component.
        Intent chooser = app.openModule(home, "Send Feedback");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@campus.example", mail.getDataString());
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
