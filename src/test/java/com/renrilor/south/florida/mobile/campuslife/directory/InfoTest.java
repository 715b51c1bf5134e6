/*
 * Drives the info screen from the home screen under Robolectric, checking the about and support
 * texts and following each button to the intent it starts. The first test clicks home's info icon,
 * unwraps the help desk email intent, then walks the tell-a-friend dialog to the share screen and
 * checks the mail it builds. The second test uses tablet resources, opens Support from the side
 * bar and checks that its first entry starts the test server's website URL.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.InfoScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ShareAppScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The info screen shows the config's about and support entries and shares the app. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Every step goes through this rule: starting screens, running queued tasks and reading the
     * test server's URLs.
     */
    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void infoShowsSupportAndSharesTheApp() {
        HomeScreen home = (HomeScreen) app.startHome();
        home.findViewById(R.id.home_trans_info_icon_id).performClick();
        // startNext starts whatever activity home's click asked for, so the cast fails if the icon
        // led elsewhere.
        InfoScreen info = app.startNext(home);

        assertEquals("The Stand-in Campus app keeps students, staff and visitors up to date.",
                ((TextView) info.findViewById(R.id.info_about_text_view)).getText().toString());
        Button email = info.findViewById(R.id.info_emailHelpDeskButton);
        assertEquals("Email the Help Desk", email.getText().toString());
        assertEquals("Help Desk Website", ((Button) info.findViewById(R.id.info_helpDeskWebSiteButton)).getText().toString());
        email.performClick();
        // The started intent carries the mail intent in its EXTRA_INTENT extra, so it is unwrapped
        // before the mailto data is read.
        Intent mail = app.nextStarted(info).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:helpdesk@campus.example", mail.getDataString());

        // Tell a friend, by email
        info.findViewById(R.id.info_tellAFriend).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        // Item 0 is the email choice; its view is built from the adapter so the click reaches the
        // list's listener as a tap would.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // The pick's follow-up work is queued, so it must run before the share screen can be
        // started.
        app.runTasks();
        ShareAppScreen share = app.startNext(info);
        ((EditText) share.findViewById(R.id.share_app_text_id)).setText("friend@example.org");
        share.findViewById(R.id.share_app_share_email_button_id).performClick();
        Intent sent = app.nextStarted(share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:friend@example.org", sent.getDataString());
        String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // Passing the text as the message prints the whole body if either phrase is missing.
        assertTrue(text, text.contains("Download the Stand-in Campus App today")
                && text.contains("Android https://play.example/campus"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSupportOpensTheHelpDeskWebsite() {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        app.openSideBarModule(home, "Support");
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Help Desk Website", ((TextView) items.getAdapter().getView(0, null, items)).getText().toString());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // The website entry opens a URL on the test server, so the expected value comes from the
        // server rather than a fixed string.
        assertEquals(app.server().url("/web/index.html"), app.nextStarted(home).getDataString());
    }
}
