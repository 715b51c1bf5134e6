package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DeepLinkActivity extends AppCompatActivity {

    /**
     * Reuses the incoming intent so its data and extras reach the splash screen; the flags start
     * it in a new task and clear the existing one. This trampoline then finishes, so it does not
     * stay behind in the task that opened the link.
     */
    private void forwardToSplash(Intent intent) {
        intent.setClass(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                       Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        forwardToSplash(launchIntent);
}

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        forwardToSplash(intent);
    }
}
