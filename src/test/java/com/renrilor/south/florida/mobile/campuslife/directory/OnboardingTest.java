package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.ChatOnBoardingActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FeedOnBoardingActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationTutorialEntryActivity;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailOnboardingActivity;
import com.renrilor.south.florida.mobile.campuslife.onboarding.activities.LocationOnboardingActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** First-run onboarding shows its due steps once; the next start goes straight home. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    @Config(qualifiers = "land") // a phone held sideways at the start: the feed step is due as well
    public void stepsRunOnceThenHome() {
        // a private module in the config makes the login step due first
        Activity login = app.startNext(app.startSplash());
        assertEquals(LoginScreen.class, login.getClass());
        // The login step comes first because the config has a private module; a signed-in user
        // makes the email and chat steps due later.
        app.signIn(login, "mpatel7", "Tr0ub4dor&3");

        // the config's notification sources: the tutorial, then the screen that sets them
        Activity tutorial = app.startNext(login);
        assertEquals(NotificationTutorialEntryActivity.class, tutorial.getClass());
        // On the tutorial this button leads to the screen that sets the sources.
        tutorial.findViewById(R.id.btnConfigure).performClick();
        NotificationManagementScreen notifications = app.startNext(tutorial);
        List<String> sources = app.texts(notifications.getWindow().getDecorView());
        assertTrue(sources.toString(), sources.containsAll(List.of("Campus Notices", "Bulletins")));
        // The same button id on this screen confirms the sources and moves on.
        notifications.findViewById(R.id.btnConfigure).performClick();

        // the logged-in user is offered the config's email and chat, and skips both
        EmailOnboardingActivity email = app.startNext(notifications);
        email.findViewById(R.id.email_onboarding_skip).performClick();
        Activity chat = app.startNext(email);
        assertEquals(ChatOnBoardingActivity.class, chat.getClass());
        chat.findViewById(R.id.btnSkipDone).performClick();

        // the feed, skipped without setting it up
        Activity feed = app.startNext(chat);
        assertEquals(FeedOnBoardingActivity.class, feed.getClass());
        feed.findViewById(R.id.btnSkipDone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Skipping the feed asks for confirmation first; the tasks run so the next step can start
        // after the positive button.
        app.runTasks();

        Activity step = app.startNext(feed);
        assertEquals(LocationOnboardingActivity.class, step.getClass());
        step.findViewById(R.id.btnConfigure).performClick();
        // The location step asks for fine location first.
        String[] asked = shadowOf(step).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // A denied permission does not hold the flow: the step still ends onboarding at home.
        step.onRequestPermissionsResult(204, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(HomeScreen.class.getName(), app.nextStarted(step).getComponent().getClassName());

        // The second start skips every step, since the first run has completed them all.
        Activity again = app.startSplash();
        assertEquals(HomeScreen.class.getName(), app.nextStarted(again).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void feedSetUpListsModulesThenLocationStepShowsItsPicture() {
        // login and notifications done at an earlier start: the flow goes on at the feed step
        RuntimeEnvironment.getApplication().getSharedPreferences("STORAGE_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("LOGIN_SCREEN_FLOW_COMPLETED", true)
                .putBoolean("PUSH_NOTIFICATION_FLOW_COMPLETED", true).commit();
        // With the two flags set, the splash starts at the feed step; the landscape qualifier is
        // what makes that step due.
        FeedOnBoardingActivity feed = app.startNext(app.startSplash());
        // Next before the demo has run its steps (over its first 4 s): the set-up screen lists the modules
        feed.findViewById(R.id.btnConfigure).performClick();
        // Five seconds carries the main looper past the demo's first 4 s, so its timed steps have
        // fired before the set-up fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View setUp = feed.getSupportFragmentManager().findFragmentById(R.id.root).getView();
        RecyclerView modules = setUp.findViewById(R.id.recyclerView);
        // The module list fills after the fragment shows, so rows are read only once it has
        // children.
        app.runTasksUntil(() -> modules.getChildCount() > 0);
        List<String> rows = app.texts(modules);
        assertTrue(rows.toString(), rows.containsAll(List.of("Notifications", "News")));

        // Apply: the location step, whose picture changes after a second
        setUp.findViewById(R.id.btnConfigure).performClick();
        app.runTasks();
        LocationOnboardingActivity location = app.startNext(feed);
        // Two seconds is past the one-second picture change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ImageSwitcher picture = location.findViewById(R.id.switcher);
        // A drawable on the current view shows the switcher has shown a picture.
        assertTrue(((ImageView) picture.getCurrentView()).getDrawable() != null);
    }

    /**
     * A campus with chat and no notification sources: the chat step, due for a logged-in user, is
     * offered on the first start (the chat SDK is set up from the config as it loads).
     */
    @Test
    public void chatStepOfferedOnFirstStart() {
        // This config has chat and no notification sources, so no notification step comes between
        // login and chat.
        app.pointAt("/onboarding/chat-config.plist");
        Activity login = app.startNext(app.startSplash());
        app.signIn(login, "mpatel7", "Tr0ub4dor&3");
        Activity chat = app.startNext(login);
        assertEquals(ChatOnBoardingActivity.class, chat.getClass());
        chat.findViewById(R.id.btnSkipDone).performClick();
        // Without the landscape qualifier no feed step is due, so location follows chat directly.
        assertEquals(LocationOnboardingActivity.class.getName(), app.nextStarted(chat).getComponent().getClassName());
    }
}
