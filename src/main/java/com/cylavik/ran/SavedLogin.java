package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Remember-me credentials, encrypted at rest. The password never sits in
 * Preferences raw: it's AES/GCM-encrypted with a key that lives in the
 * Android Keystore. The account name is not a secret and is stored plain.
 */
final class SavedLogin {

    private static final String PREFS = "cylavik_login";
    private static final String KEY_ALIAS = "cylavik_login_key";

    private SavedLogin() {}

    static boolean isOn(Context context) {
        return prefs(context).getBoolean("remember", false);
    }

    static String user(Context context) {
        return prefs(context).getString("user", "");
    }

    /** The saved password, decrypted — or "" when none is saved or it can't be read. */
    static String password(Context context) {
        String blob = prefs(context).getString("pw", null);
        if (blob == null) return "";
        try {
            byte[] all = Base64.decode(blob, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The blob is the IV followed by the ciphertext and its 128-bit tag. save() writes the
            // cipher's IV first, and this offset assumes GCM's 12-byte IV.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, all, 0, 12)); // 12-byte IV prefix
            // A wrong key or an altered blob fails the tag check and throws, which lands in the
            // catch below.
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return ""; // unreadable: treated as no saved password
        }
    }

    static void save(Context context, String user, String password) {
        String blob = null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The Keystore cipher picks a fresh IV on each call. It must be stored with the blob,
            // or the password can't be decrypted later.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            blob = Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            // keep the account name even if the password can't be protected
        }
        SharedPreferences.Editor edit = prefs(context).edit()
                .putBoolean("remember", true)
                .putString("user", user);
        // Removing an old blob stops a previous password from being paired with the new account
        // name.
        if (blob != null) edit.putString("pw", blob); else edit.remove("pw");
        edit.apply();
    }

    static void forget(Context context) {
        // This clears remember, user and pw together. The Keystore key stays for the next save.
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reuse the existing key, because generating a new one would make every stored blob
        // undecryptable.
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }
}
