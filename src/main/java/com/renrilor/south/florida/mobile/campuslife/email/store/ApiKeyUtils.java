package com.renrilor.south.florida.mobile.campuslife.email.store;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;

/**
 * Convenience methods related to the Email API key.
 */
public class ApiKeyUtils {

  /**
   * Saves the API Key to the preferences store
   *
   * @param apiKey the API key to save
   */
  public static void saveApiKey(String apiKey) {
    // Saving null is how clearApiKey removes the key; the key name is scoped per configuration by
    // appendConfigName.
    PrefsStore.saveString(CommonUtil.appendConfigName("com.dublabs.email.apikey"), apiKey);
  }


  /**
   * @return true if there is an API Key
   */
  public static boolean hasApiKey() {
    // Presence only; an empty string still counts as having a key.
    return getApiKey() != null;
  }

  /**
   * Removes the API Key from the preferences store
   */
  public static void clearApiKey() {
    saveApiKey(null);
  }

  /**
   * retrieves the cached API Key
   *
   * @return the api key as a string or null if there isn't an API Key
   */
  public static String getApiKey() {
    return PrefsStore.loadString(CommonUtil.appendConfigName("com.dublabs.email.apikey"));
  }
}
