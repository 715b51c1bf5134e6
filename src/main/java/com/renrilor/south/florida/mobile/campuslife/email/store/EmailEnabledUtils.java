package com.renrilor.south.florida.mobile.campuslife.email.store;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;

/**
 * Convenience methods related to whether email is enabled.
 */
public class EmailEnabledUtils {

  /**
   * Tri-state memory cache: null means not yet read from preferences.
   */
  private static Boolean enabledValue;

  /**
   * Clears the enabled value from the preferences store and resets the enabledValue
   */
  public static void clearEnabled() {
    saveEnabledValue(null);
  }

  /**
   * Saves the enabled value in the preferences store and clears the memory cache
   *
   * @param value - the enabled value as a string, or null to clear it
   */
  private static void saveEnabledValue(String value) {
    // Resetting the cache forces isEnabled to re-read the stored string on its next call.
    enabledValue = null;
    PrefsStore.saveString(CommonUtil.appendConfigName("com.dublabs.email.enabled"), value);
  }

  /**
   * Saves the enabled flag.
   */
  public static void setEnabled(boolean value) {
    saveEnabledValue(Boolean.toString(value));
  }

  /**
   * @return true if email is enabled. it will set to enabled if a value is not found
   */
  public static boolean isEnabled() {

    //Check memory
    if (enabledValue != null) return enabledValue;

    //Check preferences
    String e = PrefsStore.loadString(CommonUtil.appendConfigName("com.dublabs.email.enabled"));
    // A missing value is treated as enabled and persisted as "true", so the default survives
    // restarts.
    if (e == null) {
      setEnabled(true);
      // Set after setEnabled because saveEnabledValue clears the cache.
      enabledValue = true;
    } else {
      // Any stored string other than "true" (case-insensitive) parses as false.
      enabledValue = Boolean.parseBoolean(e);
    }

    return enabledValue;
  }

}
