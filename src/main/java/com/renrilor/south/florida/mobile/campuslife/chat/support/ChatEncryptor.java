/*
 * Encrypts chat text and files with a password built from a caller-supplied seed, a value read
 * from PropertyStore and a fixed suffix, using either the JNCryptor AES-256 implementation or
 * RNCryptorNative. The JNCryptor text path returns Base64 text, the native text path returns raw
 * bytes, and both file paths write the ciphertext to a destination file. decryptPayload instead
 * decrypts with Util.decrypt and a fixed key, then parses the result as a JsonRecord. Most methods
 * log failures and return null or nothing, while encryptFileNative and decryptTextNative let
 * errors reach the caller.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import android.util.Base64;

import com.renrilor.south.florida.mobile.campuslife.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.JsonRecord;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import tgio.rncryptor.RNCryptorNative;

public class ChatEncryptor {
    /**
     * Returns null for null input, for a null result from Util.decrypt, and for any exception
     * while decoding, decrypting or building the record.
     */
    public static JsonRecord decryptPayload(String encryptedPayload) {
        try {
            if (encryptedPayload != null) {
                byte[] payloadData = Base64.decode(encryptedPayload, Base64.DEFAULT);
                payloadData = Util.decrypt(payloadData, "PAYLOAD_SECRET_PLACEHOLDER");
                if (payloadData != null) {
                    // The decrypted bytes become text in the platform default charset.
                    String resultStr = new String(payloadData);
                    JsonRecord payload = new JsonRecord(resultStr);
                    return payload;
                }
            }
        }catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return null;
    }

    /** Encrypts the text with a password built from the seed and returns it Base64-encoded */
    public static String encryptText(String seed, String text) {
        JNCryptor cryptor = new AES256JNCryptor();
        // Plaintext bytes use the platform default charset, so the decrypting side must use the
        // same one.
        byte[] textData = text.getBytes();
        String password = seed + PropertyStore.getInstance().getProperty("com.dub.app.vanilla.sendbird_api_key") + "PASSWORD_SUFFIX_PLACEHOLDER";
        byte[] encrypted;
        try {
            encrypted = cryptor.encryptData(textData, password.toCharArray());
        }catch (CryptorException ex) {
            ThrowableExtension.printStackTrace(ex);
            encrypted = null;
        }
        // NO_WRAP yields a single line, unlike the Base64.DEFAULT used elsewhere in this class,
        // which inserts line breaks.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static void encryptFile(File source, File destination, String seed) {
        String password = seed + PropertyStore.getInstance().getProperty("com.dub.app.vanilla.sendbird_api_key") + "PASSWORD_SUFFIX_PLACEHOLDER";
        try {
            // The whole file is held in memory for encryption, and any failure is only logged, so
            // the caller gets no signal.
            writeBytes(destination, new AES256JNCryptor().encryptData(readBytes(source), password.toCharArray()));
        }catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    private static void writeBytes(File file, byte[] data) throws IOException {
        // FileOutputStream truncates an existing destination, so its old content is replaced.
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        stream.write(data);
        stream.flush();
        stream.close();
    }

    private static byte[] readBytes(File file) {
        // The buffer is sized from the file length cast to int.
        byte[] data = new byte[(int) file.length()];
        try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            stream.read(data, 0, data.length);
            stream.close();
            return data;
        }catch (IOException ex) {
            ThrowableExtension.printStackTrace(ex);
            // On failure null is returned, so callers can tell a read error from content.
            return null;
        }
    }

    /**
     * Uses the same password formula the other methods build inline; if either one changes, change
     * the other too.
     */
    public static String buildPassword(String seed) {
        try {
            return seed + PropertyStore.getInstance().getProperty("com.dub.app.vanilla.sendbird_api_key") + "PASSWORD_SUFFIX_PLACEHOLDER";
        }catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            return null;
        }
    }

    /** Encrypts the Base64 form of the source file's content into the destination file */
    public static void encryptFileNative(File source, File destination, String seed) throws IOException {
        String password = seed + PropertyStore.getInstance().getProperty("com.dub.app.vanilla.sendbird_api_key") + "PASSWORD_SUFFIX_PLACEHOLDER";
        byte[] sourceData = readBytes(source);
        if (sourceData == null) {
            throw new IOException("Could not read " + source);
        }
        // The Base64 text is encrypted rather than the raw bytes, so decrypting the file yields
        // Base64 that must be decoded again.
        String content = Base64.encodeToString(sourceData, Base64.DEFAULT);
        writeBytes(destination, new RNCryptorNative().encrypt(content, password));
    }

    public static byte[] encryptTextNative(String seed, String text) {
        String password = seed + PropertyStore.getInstance().getProperty("com.dub.app.vanilla.sendbird_api_key") + "PASSWORD_SUFFIX_PLACEHOLDER";
        try {
            // Any throwable, including a native failure, becomes a null result.
            return new RNCryptorNative().encrypt(text, password);
        }catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
            return null;
        }
    }

    public static String decryptTextNative(String seed, String encryptedText) {
        String password = seed + PropertyStore.getInstance().getProperty("com.dub.app.vanilla.sendbird_api_key") + "PASSWORD_SUFFIX_PLACEHOLDER";
        // Needs the same seed that was used to encrypt; exceptions are not caught here.
        return new RNCryptorNative().decrypt(encryptedText, password);
    }

}
