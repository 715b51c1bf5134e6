package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;

import java.nio.charset.StandardCharsets;

/**
 * Keeps credentials and other private strings in their own preferences file. Values are
 * encrypted with Util.encrypt under a key built from the device id and the package name, and
 * stored Base64 encoded.
 */
public class SecurePrefs {

    /**
     * This file is separate from the app's other preferences; renaming it leaves every stored
     * value unreachable.
     */
    private static final String PREFS_NAME = "com.dub.app.vanilla.secure_prefs";

    private SecurePrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String cipherKey(Context context) {
        // The key depends on the device id, so values stored under one device id are read with a
        // different key once it changes.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (deviceId == null ? "" : deviceId) + context.getPackageName();
    }

    /**
     * Returns the stored value, or null when none is stored or it cannot be decrypted.
     */
    public static String readSecureString(String key) {
        Context context = Main.getAppContext();
        String stored = prefs(context).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which is reported
            // as no value.
            byte[] plain = Util.decrypt(Base64.decode(stored, Base64.NO_WRAP), cipherKey(context));
            return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * A null value removes the key.
     */
    public static void writeSecureString(String key, String value) {
        Context context = Main.getAppContext();
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            byte[] encrypted = Util.encrypt(value.getBytes(StandardCharsets.UTF_8), cipherKey(context));
            // When encryption gives nothing, the key is removed so an older value is not left
            // behind.
            if (encrypted == null) {
                editor.remove(key);
            } else {
                editor.putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP));
            }
        }
        // apply writes in the background, but the in-memory preferences update at once, so a
        // following read sees the change.
        editor.apply();
    }
}
