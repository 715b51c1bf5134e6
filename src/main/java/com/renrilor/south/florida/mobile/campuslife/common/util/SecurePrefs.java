package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps credentials and other private strings in their own preferences file. Values are
 * encrypted with AES/GCM under a key held in the Android Keystore (made there on first use; it
 * never leaves the key store), and stored as the IV followed by the cipher text, Base64 encoded.
 * Where the key store cannot make such a key (before Android 6), values are encrypted with
 * Util.encrypt under a key built from the device id and the package name, as they were stored
 * before; such a value is stored again under the key store's key once it can make one.
 */
public class SecurePrefs {

    private static final String PREFS_NAME = "com.dub.app.vanilla.secure_prefs";
    private static final String KEY_ALIAS = "com.dub.app.vanilla.secure_prefs";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    private SecurePrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String cipherKey(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (deviceId == null ? "" : deviceId) + context.getPackageName();
    }

    private static synchronized SecretKey keyStoreKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    /**
     * The IV followed by the cipher text, or null when the key store cannot encrypt.
     */
    private static byte[] encrypt(byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyStoreKey());
            byte[] sealed = cipher.doFinal(plain);
            byte[] stored = Arrays.copyOf(cipher.getIV(), IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
            return stored;
        } catch (GeneralSecurityException | IOException ex) {
            return null;
        }
    }

    /**
     * The plain bytes, or null when stored cannot be decrypted.
     */
    private static byte[] decrypt(byte[] stored) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyStoreKey(), new GCMParameterSpec(128, stored, 0, IV_LENGTH));
            return cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
        } catch (GeneralSecurityException | IOException ex) {
            return null;
        }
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
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            byte[] plain = decrypt(data);
            if (plain == null) {
                plain = Util.decrypt(data, cipherKey(context));
                byte[] moved = plain == null ? null : encrypt(plain);
                if (moved != null) {
                    prefs(context).edit().putString(key, Base64.encodeToString(moved, Base64.NO_WRAP)).apply();
                }
            }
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
            byte[] encrypted = encrypt(value.getBytes(StandardCharsets.UTF_8));
            if (encrypted == null) {
                encrypted = Util.encrypt(value.getBytes(StandardCharsets.UTF_8), cipherKey(context));
            }
            if (encrypted == null) {
                editor.remove(key);
            } else {
                editor.putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP));
            }
        }
        editor.apply();
    }
}
