/*
 * Keeps the email push preference as text under a config-scoped key. A missing key and "false"
 * differ for hasPushSetting, but both read as disabled.
 */
package com.renrilor.south.florida.mobile.campuslife.email.store;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;

public class PushStore {
    private static void saveValue(String str) {
        PrefsStore.saveString(CommonUtil.appendConfigName("com.dublabs.email.push.enabled"), str);
    }

    public static void setPushEnabled(boolean enabled) {
        saveValue(Boolean.toString(enabled));
    }

    public static boolean hasPushSetting() {
        return getPushSetting() != null;
    }

    public static void clearPushSetting() {
        // Saving null deletes the key, so hasPushSetting returns false afterwards.
        saveValue(null);
    }

    public static boolean isPushEnabled() {
        // Only the exact text "true" counts, and calling equals on the constant handles a missing
        // value without a null check.
        return Boolean.toString(true).equals(getPushSetting());
    }

    private static String getPushSetting() {
        return PrefsStore.loadString(CommonUtil.appendConfigName("com.dublabs.email.push.enabled"));
    }
}
