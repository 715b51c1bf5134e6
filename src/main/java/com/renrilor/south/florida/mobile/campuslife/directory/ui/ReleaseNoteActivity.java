package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;

import com.renrilor.south.florida.mobile.campuslife.common.decor.ReleaseNoteLauncher;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.onboarding.OnboardingStarter;

/**
 * Shown once per app version in place of the home screen (see ReleaseNoteLauncher). Continuing
 * marks the version as seen and opens the home screen again, which then no longer shows the note.
 */
public class ReleaseNoteActivity extends com.renrilor.south.florida.mobile.campuslife.ui.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_note);

        findViewById(R.id.release_note_continue).setOnClickListener(v -> openHome());
    }

    @Override
    public void onBackPressed() {
        openHome();
    }

    private void openHome() {
        ReleaseNoteLauncher.ReleaseNoteHelper.markVersionSeen();
        new OnboardingStarter(this).start();
    }
}
