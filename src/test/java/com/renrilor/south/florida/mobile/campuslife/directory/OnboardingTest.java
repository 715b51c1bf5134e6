package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;
import com.renrilor.south.florida.mobile.campuslife.onboarding.activities.LocationOnboardingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: first-run onboarding shows its due steps once; the next start goes straight home. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void stepsRunOnceThenHome() {
        // a private module in the config makes the login step due first; skipping it moves on
        Activity login = app.startNext(app.startSplash());
        assertEquals(LoginScreen.class, login.getClass());
        login.findViewById(R.id.login_no_button_id).performClick();
        Activity step = app.startNext(login);
        assertEquals(LocationOnboardingActivity.class, step.getClass());

        step.findViewById(R.id.btnConfigure).performClick();
        String[] asked = shadowOf(step).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        step.onRequestPermissionsResult(204, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(HomeScreen.class.getName(), app.nextStarted(step).getComponent().getClassName());

        Activity again = app.startSplash();
        assertEquals(HomeScreen.class.getName(), app.nextStarted(again).getComponent().getClassName());
    }
}
