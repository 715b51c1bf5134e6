package com.renrilor.south.florida.mobile.campuslife.directory;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The host's part, as a device's key store: the "AndroidKeyStore" provider the platform installs in
 * every app process, here in memory, for what the app asks of it (FingerPrintActivity): the key
 * store itself, whose keys are found by alias, and its AES key generator, which stores the key it
 * makes under the alias its KeyGenParameterSpec names. Robolectric has no such provider.
 * ShadowProcessStart installs it.
 */
public class InMemoryKeyStore extends Provider {

    /** The keys by alias, shared by every KeyStore instance as the device's key store is. */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /**
     * The entries map "type.algorithm" to an SPI class name, which the security framework
     * instantiates by reflection. Store and AesGenerator must therefore stay public static classes
     * with public no-arg constructors.
     */
    public InMemoryKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Every instance reads and writes the static KEYS map. Nothing in this class ever clears it,
     * so keys outlive the KeyStore object that set them.
     */
    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * No certificates are ever kept, so every certificate query answers null or false.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing, so KeyStore.load(null) succeeds and keys live only in memory.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /**
     * A key is stored only when a KeyGenParameterSpec named an alias. With the other init forms,
     * the key is returned but never stored.
     */
    public static class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { this.random = random; }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter spec type throws ClassCastException here.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // An unset key size in the spec (reported as -1) keeps the current size, 256 by
            // default.
            bits = spec.getKeySize() > 0 ? spec.getKeySize() : bits;
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; }

        @Override protected SecretKey engineGenerateKey() {
            // The size is in bits, so 256 gives a 32-byte key and 128 gives a 16-byte key.
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) {
                // Storing under the alias is what lets a later getKey(alias) on the key store find
                // this key.
                KEYS.put(alias, key);
            }
            return key;
        }
    }
}
