package com.renrilor.south.florida.mobile.campuslife.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.renrilor.south.florida.mobile.campuslife.common.decor.ReleaseNoteLauncher;
import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationsScreen;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailProperties;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailSourceConfig;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailOnboardingActivity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * At the first run the signed-in user connects the config's email provider (onboarding's email
 * step); the account's inbox then shows in the notifications screen's email tab, a message opens
 * with its body, and a reply reaches the email service.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void connectedAccountInboxOpensAndReplies() throws Exception {
        EmailOnboardingActivity setup = openOutlookSignIn();
        // the provider's sign-in page loads (which connects nothing yet) and ends at the app's
        // redirect, which carries the authorization code
        WebView signIn = setup.findViewById(R.id.oauth_webview_id);
        // The sign-in page's finish is reported by hand, with the URL it last loaded.
        shadowOf(signIn).getWebViewClient().onPageFinished(signIn, shadowOf(signIn).getLastLoadedUrl());
        app.runTasks();
        assertTrue(app.server().getBodies("/email/sources").isEmpty());
        // The redirect is built from the same EmailProperties, so a changed redirect URI keeps the
        // test in step.
        shadowOf(signIn).getWebViewClient().shouldOverrideUrlLoading(signIn,
                new EmailProperties(EmailSourceConfig.SourceType.MICROSOFT).getRedirectUri() + "?code=oauth-code-1");
        app.runTasks();
        // get(0) throws if the code posted nothing.
        JSONObject created = new JSONObject(app.server().getBodies("/email/sources").get(0));
        assertEquals("Microsoft", created.getString("type"));
        assertEquals("oauth-code-1", created.getString("code"));
        // the last step: push alerts for new mail; onboarding then goes on
        setup.findViewById(R.id.btnConfigure).performClick();
        app.nextStarted(setup);

        Activity home = app.startHome();
        home.findViewById(R.id.home_trans_notification_icon_id).performClick();
        NotificationsScreen screen = app.startNext(home);
        // The tab is chosen by its label string.
        screen.selectTab(screen.getString(R.string.email));
        app.runTasks();
        View root = screen.getWindow().getDecorView();
        assertTrue(app.texts(root).toString(), app.texts(root).contains("Tuition payment received"));

        // The clock moves a second on so the row's tap is not dropped as too soon after the last
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(app.findText(root, "Advising appointment confirmed"));
        app.runTasks();
        WebView body = screen.findViewById(R.id.email_detail_webview);
        assertTrue(shadowOf(body).getLastLoadData().data.contains("Bring your degree audit."));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.email_detail_reply).performClick();
        Activity compose = app.startNext(screen);
        ((EditText) compose.findViewById(R.id.email_compose_edit)).setText("Thanks, I will be there.");
        compose.findViewById(R.id.email_header_text_right).performClick();
        app.runTasks();
        List<String> replies = app.server().getBodies("/email/messages/msg-101/reply");
        assertEquals(1, replies.size());
        assertTrue(replies.get(0), replies.get(0).contains("Thanks, I will be there."));
        // The compose screen finishes once the reply is sent.
        assertTrue(compose.isFinishing());
    }

    /** The user declines the provider's consent: the redirect carries no code and no account is made. */
    @Test
    public void declinedConsentMakesNoAccount() {
        EmailOnboardingActivity setup = openOutlookSignIn();
        WebView signIn = setup.findViewById(R.id.oauth_webview_id);
        shadowOf(signIn).getWebViewClient().shouldOverrideUrlLoading(signIn,
                new EmailProperties(EmailSourceConfig.SourceType.MICROSOFT).getRedirectUri() + "?error=access_denied");
        app.runTasks();
        assertTrue(app.server().getBodies("/email/sources").isEmpty());
    }

    /** Taps the row that holds the text. */
    private static void tap(View text) {
        View row = text;
        // Past the decor view the parent is no View, so text outside any clickable row ends in a
        // ClassCastException.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** A signed-in user's onboarding reaches the email step and picks Campus Outlook: its sign-in page shows. */
    private EmailOnboardingActivity openOutlookSignIn() {
        // Sign-in comes before the splash, since the email step is for a signed-in user.
        app.logIn("jdoe", "secret");
        ReleaseNoteLauncher.ReleaseNoteHelper.markVersionSeen();
        // the notification step was taken at an earlier start
        RuntimeEnvironment.getApplication().getSharedPreferences("STORAGE_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PUSH_NOTIFICATION_FLOW_COMPLETED", true).commit();
        // The email onboarding is the first screen the splash starts once these two steps are
        // passed.
        EmailOnboardingActivity setup = app.startNext(app.startSplash());
        setup.findViewById(R.id.email_onboarding_configure).performClick();
        app.runTasks();
        // the screens drop taps within a second of the last one (of the clock's start here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(app.findText(setup.getWindow().getDecorView(), "Campus Outlook"));
        app.runTasks();
        return setup;
    }
}
