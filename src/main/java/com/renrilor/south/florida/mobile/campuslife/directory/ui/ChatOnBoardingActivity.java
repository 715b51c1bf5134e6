/*
 * Runs the chat step of onboarding: it shows an intro image that swaps to a second picture 1.5
 * seconds after the first resume, and labels its main button Done or Skip from a stored flag. The
 * skip/done button and the subscribed TextHolder and SkipEvent handlers mark chat as skipped, then
 * pass this activity to the onboarding object's startFlow. The configure button opens profile
 * setup for a result, and whatever comes back ends this screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.common.events.SkipEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TextHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.common.ScreenOrientation;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import org.greenrobot.eventbus.Subscribe;

public class ChatOnBoardingActivity extends AbstractScreen implements View.OnClickListener {

    private Button skipDoneButton;
    private ImageSwitcher imageSwitcher;
    private boolean introShown;
    private boolean chatConfigured;
    private SharedPreferences prefs;
    /**
     * Main-thread handler whose pending messages onPause clears.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void setupButtons() {
        skipDoneButton = findViewById(R.id.btnSkipDone);
        skipDoneButton.setOnClickListener(this);

        Button btnConfig = findViewById(R.id.btnConfigure);
        btnConfig.setOnClickListener(this);

        ThemeTint.tintButton(btnConfig);
    }

    private void openProfileSetup() {
        Intent profileIntent = new Intent(this, ChatOnBoardingProfileActivity.class);
        profileIntent.putExtra("key_no_back_button", true);
        startActivityForResult(profileIntent, 120);
    }

    private void completeOnboarding() {
        // Records chat as skipped even when reached through onApplyEvent after configuring; Main's
        // onboarding object's startFlow is then called with this activity.
        Main.getOnboarding().markChatSkipped();
        registerForEvents();
    }

    private void registerForEvents() {
        Main.getOnboarding().startFlow(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSkipDone:
                completeOnboarding();
                break;
            case R.id.btnConfigure:
                openProfileSetup();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientation.applyScreenOrientation(this);

        // Preferences file from which onResume reads the chat-configured flag.
        prefs = getSharedPreferences("com.dub.app.vanilla.push_service", MODE_PRIVATE);
        setContentView(R.layout.onboarding_chat_layout);

        // The switcher fades between images with these animations when onResume swaps the picture.
        Animation in = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_out);
        imageSwitcher = findViewById(R.id.switcher);
        imageSwitcher.setInAnimation(in);
        imageSwitcher.setOutAnimation(out);

        Analytics.getInstance().trackScreen("Chat OnBoarding");
        setupButtons();
    }

    @Subscribe
    public void onApplyEvent(TextHolder h) {
        // Overwritten from preferences on the next onResume.
        chatConfigured = true;
        completeOnboarding();
    }

    @Subscribe
    public void onSkipEvent(SkipEvent h) {
        completeOnboarding();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes this activity's @Subscribe handlers from the event bus once it is destroyed.
        EventBusHelper.unregisterEventBus(this);
    }

    /**
     * Request and result codes are not checked, so a cancelled profile setup also closes this
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // always finish chat onboarding after going through profile setup
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so the button label follows the stored flag.
        chatConfigured = prefs.getBoolean("key_chat_configured", false);
        skipDoneButton.setText(getString(chatConfigured ? R.string.done : R.string.skip));

        // introShown flips only when the delayed swap runs; after that, later resumes leave the
        // second image in place.
        if (!introShown) {
            skipDoneButton.postDelayed(() -> {
                introShown = true;
                imageSwitcher.setImageResource(R.drawable.icon_chat_second);
            }, 1500);
        }
    }
}
