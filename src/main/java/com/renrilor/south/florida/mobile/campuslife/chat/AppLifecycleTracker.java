package com.renrilor.south.florida.mobile.campuslife.chat;

import android.app.Activity;
import android.app.Application;

import com.renrilor.south.florida.mobile.campuslife.common.ActivityLifecycleAdapter;

/**
 * Tells when the app as a whole goes to the foreground (its first activity starts) and to the
 * background (its last started activity stops).
 */
public abstract class AppLifecycleTracker extends ActivityLifecycleAdapter {
    private int startedActivities;
    private boolean changingConfiguration;

    public AppLifecycleTracker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    protected abstract void applicationEnteredForeground();

    protected abstract void applicationEnteredBackground();

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && !changingConfiguration) {
            applicationEnteredForeground();
        }
        changingConfiguration = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A configuration change stops the activity and starts its replacement at once, so the app
        // does not count as gone to the background then.
        changingConfiguration = activity.isChangingConfigurations();
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0 && !changingConfiguration) {
            applicationEnteredBackground();
        }
    }
}
