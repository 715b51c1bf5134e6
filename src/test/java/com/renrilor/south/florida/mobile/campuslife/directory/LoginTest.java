package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.c.a.courses.AuthCredentials;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FingerPrintActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoggedOutDialogActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebLoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreen;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * A private module opened while logged out asks for login first (LoginModule "url", or its
 * "ssoUrl" on the web login screen), then opens; fingerprint login on a device without a sensor and
 * its set-up on one with; the session is checked when the app comes back to the front; an ended
 * session offers login again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Each test gets a fresh rule instance, so login state and the server's request log start over
     * per test.
     */
    @Rule public AppTestSupport app = new AppTestSupport();

    /** Starts the login screen the intent names and signs in there. */
    private LoginScreen signIn(Intent login) {
        LoginScreen screen = app.start(login);
        app.signIn(screen, "jlee42", "s3cret!");
        return screen;
    }

    @Test
    public void privateModuleAsksLoginThenOpens() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent login = app.openModule(home, "Student Portal");
        // Opening a private module while logged out yields the login screen's intent instead of
        // the module, and the test starts that screen itself.
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        assertFalse(CommonUtil.isLoggedIn());

        // a wrong password: the campus server refuses it and the screen shows the config's help
        LoginScreen screen = app.start(login);
        // This password lacks the trailing "!" of the one accepted below, so the campus server
        // refuses it.
        app.signIn(screen, "jlee42", "s3cret");
        assertEquals("Sign in with your campus account.",
                ((TextView) screen.findViewById(R.id.login_info_text_id)).getText().toString());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Check your campus user name and password.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // A refused login leaves the screen open so the user can try again on it.
        assertFalse(screen.isFinishing());
        assertFalse(CommonUtil.isLoggedIn());
        // The server's log shows the user name, so the refusal came from the server and not from a
        // check on the device.
        assertEquals("jlee42", app.server().getRequests("/login/auth").get(0).user);

        app.signIn(screen, "jlee42", "s3cret!");
        assertTrue(screen.isFinishing());
        assertTrue(CommonUtil.isLoggedIn());
        assertEquals("jlee42", AuthCredentials.getInstance().getName());
        assertEquals("s3cret!", AuthCredentials.getInstance().getPassword());

        // the login screen's result brings home back, which opens the module it kept
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
        // Lets home's result handling finish before the activity it started is read.
        app.runTasks();
        Intent portal = shadowOf(home).getNextStartedActivity();
        assertEquals(WebScreen.class.getName(), portal.getComponent().getClassName());
        // The web URL is the module's page on the test server, so home opened the module it kept
        // before login.
        assertEquals(app.server().url("/login/portal.html"), portal.getStringExtra("com.dub.app.web_url"));
    }

    @Test
    public void headerBackLeavesLoginLoggedOut() {
        HomeScreen home = (HomeScreen) app.startHome();
        LoginScreen screen = app.start(app.openModule(home, "Student Portal"));
        assertEquals("Login", ((TextView) screen.findViewById(R.id.header_title_id)).getText().toString());
        // The header's navigation button leaves the screen as back does: it finishes, and the
        // login state is unchanged.
        screen.findViewById(R.id.action_header_navigation_id).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(CommonUtil.isLoggedIn());
    }

    @Test
    public void singleSignOnOpensPrivateModule() {
        // Switches to a config whose LoginModule has an ssoUrl, which sends login to the web login
        // screen instead.
        app.pointAt("/login/sso-config.plist");
        HomeScreen home = (HomeScreen) app.startHome();
        Intent login = app.openModule(home, "Student Portal");
        assertEquals(WebLoginScreen.class.getName(), login.getComponent().getClassName());

        // the campus server opens a session and the web view goes to the identity provider, which
        // sends the signed-in user back to the campus server's ssoResponse page
        WebLoginScreen screen = app.start(login);
        WebView web = screen.findViewById(R.id.web_id);
        String idp = shadowOf(web).getLastLoadedUrl();
        assertTrue(idp, idp.startsWith("https://idp.campus.example/sso?"));
        String back = app.server().url("/login/ssoResponse");
        // The shadow WebView only records URLs, so the return from the identity provider is played
        // by calling the client's callbacks directly.
        shadowOf(web).getWebViewClient().onPageStarted(web, back, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, back);
        assertTrue(screen.isFinishing());
        assertTrue(CommonUtil.isLoggedIn());

        shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
        app.runTasks();
        Intent portal = shadowOf(home).getNextStartedActivity();
        assertEquals(WebScreen.class.getName(), portal.getComponent().getClassName());
        assertEquals(app.server().url("/login/portal.html"), portal.getStringExtra("com.dub.app.web_url"));
    }

    @Test
    public void fingerprintOnDeviceWithoutSensorCloses() {
        HomeScreen home = (HomeScreen) app.startHome();
        LoginScreen screen = app.start(app.openModule(home, "Student Portal"));
        View fingerprint = screen.findViewById(R.id.llFingerPrintAuth);
        // The fingerprint row shows even without a sensor; the missing hardware shows only on the
        // fingerprint screen.
        assertEquals(View.VISIBLE, fingerprint.getVisibility());

        fingerprint.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FingerPrintActivity.class.getName(), next.getComponent().getClassName());
        FingerPrintActivity finger = app.start(next);
        // With no sensor, Enable stays disabled and the screen closes at once.
        assertFalse(finger.findViewById(R.id.btnEnable).isEnabled());
        assertTrue(finger.isFinishing());
    }

    /**
     * With a sensor and an enrolled finger, the login screen's fingerprint row opens Touch ID set-up:
     * its key is made in the device's key store, and a matching finger turns fingerprint login on.
     */
    @Test
    public void fingerprintOnDeviceWithSensorTurnsOn() {
        ShadowFingerprintManager sensor =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Both a sensor and an enrolled finger are set, unlike the test without a sensor.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        HomeScreen home = (HomeScreen) app.startHome();
        LoginScreen screen = app.start(app.openModule(home, "Student Portal"));
        screen.findViewById(R.id.llFingerPrintAuth).performClick();
        FingerPrintActivity finger = app.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Button enable = finger.findViewById(R.id.btnEnable);
        assertEquals("Enable", enable.getText().toString());

        enable.performClick();
        // The set-up started by Enable must run before the finger is matched, so the success
        // reaches a listening authentication.
        app.runTasks();
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300 + 300)); // the tick shows, then the result
        app.runTasks();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(finger).getBoolean("key_fingerprint_enabled", false));
        assertTrue(finger.isFinishing());
    }

    /** Coming back to the app after logging in checks the session with the LoginModule's url. */
    @Test
    public void returningToAppChecksSession() {
        HomeScreen home = (HomeScreen) app.startHome();
        app.logIn("jlee42", "s3cret!");
        app.runTasks();
        // logIn stores a login without contacting the server, so any auth request after this comes
        // from returning to the app.
        assertTrue(app.server().getRequests("/login/auth").isEmpty());

        app.leaveAndReturn(home);
        // The session check is asynchronous, so tasks run until its request arrives instead of
        // just once.
        app.runTasksUntil(() -> !app.server().getRequests("/login/auth").isEmpty());
        assertEquals("jlee42", app.server().getRequests("/login/auth").get(0).user);
        assertTrue(CommonUtil.isLoggedIn());
    }

    /** A stored login the campus server now refuses (401) ends when the app comes back: login opens. */
    @Test
    public void returningWithRefusedLoginOpensLogin() {
        HomeScreen home = (HomeScreen) app.startHome();
        app.logIn("jlee42", "old-pass");
        app.leaveAndReturn(home);
        // Runs until the refused login has ended the session; the extra run lets the login screen
        // start after that.
        app.runTasksUntil(() -> !CommonUtil.isLoggedIn());
        app.runTasks();
        assertFalse(CommonUtil.isLoggedIn());
        assertEquals(LoginScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endedSessionOffersLoginAgain() {
        HomeScreen home = (HomeScreen) app.startHome();
        signIn(app.openModule(home, "Student Portal"));

        // what a module task does when the server turns the session down (401)
        CommonUtil.logoutIfAuthenticated(RuntimeEnvironment.getApplication());
        assertFalse(CommonUtil.isLoggedIn());
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoggedOutDialogActivity.class.getName(), shown.getComponent().getClassName());

        LoggedOutDialogActivity dialog = app.start(shown);
        assertEquals(dialog.getString(R.string.logged_out_text),
                ((TextView) dialog.findViewById(R.id.dialog_message_id)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnFingerprint).getVisibility());
        dialog.findViewById(R.id.btnLogin).performClick();
        // One tap both starts login and closes the dialog.
        assertEquals(LoginScreen.class.getName(), app.nextStarted(dialog).getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
