package com.cylavik.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the game website's accounts, as far as the shared web auth goes: the passwords
 * of registered accounts, and the check of the "id=<account>&sig=<seconds>.<hex>" query the
 * client signs with them (the hex is SHA-256 of "<passHash>:<account>:<seconds>", passHash the
 * first 19 characters of the password's uppercase hex MD5).
 */
public final class Accounts {
    private static final Map<String, String> PASSWORDS = new HashMap<>();

    private Accounts() {}

    /** A registered account. */
    public static synchronized void add(String account, String password) { PASSWORDS.put(account, password); }

    /** Registers a new account; false when the name is taken already, in any case. */
    static synchronized boolean open(String account, String password) {
        for (String a : PASSWORDS.keySet()) if (a.equalsIgnoreCase(account)) return false;
        PASSWORDS.put(account, password);
        return true;
    }

    /** The account the query is signed by, or null when the signature does not verify. */
    public static synchronized String signed(Map<String, String> q) {
        String id = q.get("id"), sig = q.get("sig");
        String pw = id == null ? null : PASSWORDS.get(id);
        int dot = sig == null ? -1 : sig.indexOf('.');
        if (pw == null || dot < 0) return null;
        // No freshness window (the site's choice): the game's clock under the test host is not this one's.
        String secs = sig.substring(0, dot);
        String passHash = hex("MD5", pw.getBytes(StandardCharsets.US_ASCII)).toUpperCase(Locale.US).substring(0, 19);
        String want = hex("SHA-256", (passHash + ":" + id + ":" + secs).getBytes(StandardCharsets.UTF_8));
        return want.equals(sig.substring(dot + 1)) ? id : null;
    }

    /** A request's query parameters, decoded. */
    public static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
