package com.renrilor.south.florida.mobile.campuslife.directory;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part, as a device without the SDK sandbox answers: no intent is an SDK sandbox
 * activity's. Under Robolectric the real check asks a package manager that the host lacks, so
 * LocalActivityManager (the side-bar, feed and tablet homes) could not embed a module's screen.
 * Registered for every run in robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {

    /**
     * This applies only on runs at API 34 or later.
     */
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // The answer is false for every intent and context.
        return false;
    }
}
