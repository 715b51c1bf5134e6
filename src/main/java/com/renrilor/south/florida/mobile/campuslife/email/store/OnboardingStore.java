/*
 * Stores whether email onboarding is finished as the text "true" or "false" under a config-scoped
 * key through PrefsStore.
 */
package com.renrilor.south.florida.mobile.campuslife.email.store;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;

public class OnboardingStore {
    private static void saveValue(String str) {
        PrefsStore.saveString(CommonUtil.appendConfigName("com.dublabs.email.onboarding"), str);
    }

    public static void setOnboardingDone(boolean done) {
        saveValue(Boolean.toString(done));
    }

    public static boolean isOnboardingDone() {
        String loadString = PrefsStore.loadString(CommonUtil.appendConfigName("com.dublabs.email.onboarding"));
        // A missing value is written back as false before returning, so the key exists after the
        // first read.
        if (loadString == null) {
            setOnboardingDone(false);
            return false;
        }
        return Boolean.parseBoolean(loadString);
    }
}
