package com.cylavik.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore ("AndroidKeyStore" JCA provider),
 * which Robolectric lacks. It keeps real AES keys in memory, by alias: a
 * KeyGenerator "AES" initialised with a KeyGenParameterSpec makes a random key
 * of the spec's size and stores it under the spec's alias; the KeyStore finds
 * it again by that alias. The keys are ordinary AES keys, so the JDK's own
 * AES/GCM cipher encrypts and decrypts with them.
 */
public final class AndroidKeyStore extends Provider {
    private final Map<String, SecretKey> keys = new HashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(keys); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Generator(keys); }
        });
    }

    /** Installs a fresh, empty keystore (an older one, of an earlier test sandbox, goes). */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    /** KeyStore.getInstance("AndroidKeyStore"): the stored keys by alias. */
    static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys;

        Store(Map<String, SecretKey> keys) { this.keys = keys; }

        @Override public void engineLoad(InputStream in, char[] password) {}

        @Override public boolean engineContainsAlias(String alias) {
            synchronized (keys) { return keys.containsKey(alias); }
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            synchronized (keys) {
                SecretKey k = keys.get(alias);
                return k == null ? null : new KeyStore.SecretKeyEntry(k);
            }
        }

        // SavedLogin only loads the store, asks for its alias and reads the entry; the rest is not called.
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** KeyGenerator.getInstance("AES", "AndroidKeyStore"): a random key, kept under the spec's alias. */
    static final class Generator extends KeyGeneratorSpi {
        private final Map<String, SecretKey> keys;
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        Generator(Map<String, SecretKey> keys) { this.keys = keys; }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }

        // As on a device, a Keystore key needs its spec (alias, size): these are not called.
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            SecretKey k = new SecretKeySpec(bytes, "AES");
            synchronized (keys) { keys.put(spec.getKeystoreAlias(), k); }
            return k;
        }
    }
}
