/*
 * Shows a location-permission onboarding screen. onCreate sets the layout, gives the icon switcher
 * its fade animations and sets up the configure button, hiding the skip/done button. Each resume
 * posts a one-second delayed swap to the second icon on the main-thread handler, until that swap
 * has run once; onPause cancels a swap still waiting. Tapping the button asks for fine location
 * only when it is not already held, and a non-empty permission result hands control to the
 * onboarding flow.
 */
package com.renrilor.south.florida.mobile.campuslife.onboarding.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;

import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.ScreenOrientation;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class LocationOnboardingActivity extends AppCompatActivity {

    private ImageSwitcher imageSwitcher;

    /**
     * Set once the delayed icon swap has run, so later resumes do not schedule it again.
     */
    private boolean delayElapsed;

    private Handler handler = new Handler(Looper.getMainLooper());

    private void setupButtons() {
        findViewById(R.id.btnSkipDone).setVisibility(View.GONE);
        Button button = (Button) findViewById(R.id.btnConfigure);
        button.setText(R.string.onboarding_location_button_text);
        ThemeTint.tintButton(button);
        // When the permission is already held, the click does nothing.
        button.setOnClickListener(v -> {
            if (!Util.hasLocationPermission(this)) {
                String permission = "android.permission.ACCESS_FINE_LOCATION";
                // Request code 204 has to match the case handled in onRequestPermissionsResult.
                requestPermissions(new String[]{permission}, 204);
            }
        });
    }

    private void scheduleIconSwitch() {
        if (!delayElapsed) {
            handler.postDelayed(() -> {
                delayElapsed = true;
                imageSwitcher.setImageResource(R.drawable.icon_location_second);
            }, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientation.applyScreenOrientation(this);
        setContentView(R.layout.onboarding_location_layout);
        Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_in);
        Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_out);
        imageSwitcher = findViewById(R.id.switcher);
        imageSwitcher.setInAnimation(inAnimation);
        imageSwitcher.setOutAnimation(outAnimation);
        setupButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a swap that is still waiting; delayElapsed stays false, so the next resume
        // schedules it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 204:
                // Any non-empty result advances the flow, whether granted or denied; an empty
                // array, which Android delivers for an interrupted request, keeps the user on this
                // screen.
                if (grantResults.length > 0) {
                    Main.getOnboarding().startFlow(this);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleIconSwitch();
    }
}
