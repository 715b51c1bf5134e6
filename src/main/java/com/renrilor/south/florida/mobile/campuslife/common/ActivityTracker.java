package com.renrilor.south.florida.mobile.campuslife.common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Registered on the application, keeps the activity currently resumed (or last resumed), without
 * keeping it alive.
 */
public class ActivityTracker extends ActivityLifecycleAdapter {

    /**
     * Held weakly, so getCurrentActivity may return null once the activity is collected.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume replaces the tracked activity; a paused one stays current until another
        // resumes.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is the tracked one; destroying an older activity
        // leaves it.
        if (currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }
}
