package com.cylavik.ran;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The heroes' class pictures. The hero has a png of their class; the player
 *  can put a picture of their own character in its place, which is then sent
 *  to the website so other players see it too.
 *
 *  Kept by this device in
 *      <app>/avatars/<lowercase hex of the name's UTF-8 bytes>.jpg
 *  256 pixels, saved as jpeg. */
final class AvatarPicker {

    private AvatarPicker() {}

    static final int REQUEST = 7311;
    /** Where the picture is sent, so other players can see it as well. */
    static final String SITE = "https://avatars-host.example";
    /** The picture of a player is asked for no more often than this. */
    private static final long REFRESH_MS = 60 * 1000;

    private static final int PX = 256;

    /** OWN pictures, by the character's name. Only pictures that were found
     *  are kept here. */
    private static final HashMap<String, Bitmap> OWN = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The internet work always runs here, never in a screen's update. */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    /** The account the player is named by (the trimmed login name) + a hash
     *  of the password, used for the id+sig query sent to the server. */
    private static String account = "";
    private static String passHash = "";

    /** A player's picture as it is known here. All changes are made while
     *  holding the REMOTE lock. */
    private static final class Remote {
        Bitmap bmp;
        long asked;
        boolean busy;
        /** Views to invalidate when the answer comes. */
        final ArrayList<WeakReference<View>> views = new ArrayList<>();
    }
    private static final HashMap<String, Remote> REMOTE = new HashMap<>();

    static void account(String acc, String password) {
        account = acc == null ? "" : acc.trim();
        passHash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(password.getBytes("US-ASCII")))
                sb.append(String.format(Locale.US, "%02X", b));
            passHash = sb.substring(0, 19);
        } catch (Exception ignored) { }
    }

    static String accountName() { return account; }

    /** The query text that names the player to the server. Empty if not logged in. */
    static String auth() {
        if (account.isEmpty() || passHash.isEmpty()) return "";
        try {
            long sig = System.currentTimeMillis() / 1000;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest((passHash + ":" + account + ":" + sig)
                    .getBytes("UTF-8")))
                sb.append(String.format(Locale.US, "%02x", b));
            return "id=" + URLEncoder.encode(account, "UTF-8") + "&sig=" + sig + "." + sb;
        } catch (Exception e) { return ""; }
    }

    /** The cached file of a picture fetched from the website under that key, or null. */
    private static java.io.File nameFile(String lkey) {
        if (HudViews.appContext == null || lkey == null || lkey.isEmpty()) return null;
        StringBuilder h = new StringBuilder();
        for (byte b : lkey.getBytes(java.nio.charset.StandardCharsets.UTF_8))
            h.append(String.format(Locale.US, "%02x", b));
        return new java.io.File(new java.io.File(HudViews.appContext.getFilesDir(),
                "avatars"), "n_" + h + ".jpg");
    }

    /** Another player's class picture, by the name the player gave themselves.
     *  Returns null while there is no picture — and then it goes and looks for
     *  one (at most once a minute, no matter how often this is asked). The picture
     *  appears by itself on the screen by calling {@code ctx.invalidate()}. */
    static Bitmap remote(final String name, View ctx) {
        if (name == null || name.trim().isEmpty()) return null;
        final String lkey = name.trim().toLowerCase(Locale.US);
        try {
            return remoteUrl(lkey, "/avatar/"
                    + URLEncoder.encode(name.trim(), "UTF-8").replace("+", "%20") + ".jpg", ctx);
        } catch (Exception e) { return null; }
    }

    /** A club mark in hd: the same mechanism as the character picture (cache and
     *  refresh), under its own key. */
    static Bitmap clubMark(String club, View ctx) {
        if (club == null || club.trim().isEmpty()) return null;
        final String lkey = "clubmark:" + club.trim().toLowerCase(Locale.US);
        try {
            return remoteUrl(lkey, "/clubmark/c/"
                    + URLEncoder.encode(club.trim(), "UTF-8").replace("+", "%20") + ".png", ctx);
        } catch (Exception e) { return null; }
    }

    /** Makes the next request for this key fetch the picture again. */
    static void forget(String lkey) {
        synchronized (REMOTE) {
            Remote r = REMOTE.get(lkey);
            if (r != null) r.asked = 0;
        }
    }

    private static Bitmap remoteUrl(final String lkey, final String path, View ctx) {
        final Remote r;
        final boolean go;
        synchronized (REMOTE) {
            Remote e = REMOTE.get(lkey);
            if (e == null) {
                e = new Remote();
                REMOTE.put(lkey, e);
                java.io.File f = nameFile(lkey);
                if (f != null && f.isFile()) {
                    e.bmp = BitmapFactory.decodeFile(f.getPath());
                    e.asked = f.lastModified();
                }
            }
            if (ctx != null) e.views.add(new WeakReference<>(ctx));
            go = !e.busy && System.currentTimeMillis() - e.asked > REFRESH_MS;
            if (go) e.busy = true;
            r = e;
        }
        if (go) NET.execute(() -> fetch(lkey, path, r));
        return r.bmp;
    }

    /** Fetch the picture — on the network thread. The current picture on the site is
     *  always asked for (no caches in between), with a 1-minute revision (m= =
     *  minute) — that is what makes a new one appear within a minute, no matter
     *  how it is otherwise cached. */
    private static void fetch(String lkey, String path, Remote r) {
        Bitmap got = null;
        boolean missing = false;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    SITE + path + "?m=" + (System.currentTimeMillis() / 60000)).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setUseCaches(false);
            int code = c.getResponseCode();
            if (code == 200) {
                byte[] data;
                try (InputStream in = c.getInputStream()) { data = readAll(in, 2 << 20); }
                got = BitmapFactory.decodeByteArray(data, 0, data.length);
                java.io.File f = nameFile(lkey);
                if (got != null && f != null) {
                    f.getParentFile().mkdirs();
                    try (java.io.FileOutputStream os = new java.io.FileOutputStream(f)) {
                        os.write(data);
                    }
                }
            } else if (code == 404) missing = true;
            c.disconnect();
        } catch (Exception e) {
            // no network: show what there still is, look again later
        }
        ArrayList<View> again = new ArrayList<>();
        synchronized (REMOTE) {
            r.busy = false;
            r.asked = System.currentTimeMillis();
            if (got != null) {
                r.bmp = got;
            } else if (missing) {
                r.bmp = null;
                java.io.File f = nameFile(lkey);
                if (f != null) f.delete();
            }
            // on error: show what there still is and ask again in a minute
            for (WeakReference<View> wr : r.views) {
                View v = wr.get();
                if (v != null) again.add(v);
            }
            r.views.clear();
        }
        MAIN.post(() -> { for (View v : again) v.invalidate(); });
    }

    private static byte[] readAll(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > cap) throw new IOException("too big");
        }
        return out.toByteArray();
    }

    /** Sends an HD club mark to the website — on the network thread. The cached
     *  club mark is forgotten afterwards; a toast tells of a failure. */
    static void sendClubMark(final Activity a, final String club, final byte[] png) {
        final String auth = auth();
        if (auth.isEmpty() || club == null || club.isEmpty() || png == null) return;
        NET.execute(() -> {
            String err = "The HD club mark could not be sent (no connection to the website). Try again later.";
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                        SITE + "/api/clubmark?" + auth + "&name="
                        + URLEncoder.encode(club, "UTF-8").replace("+", "%20")).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/octet-stream");
                c.setFixedLengthStreamingMode(png.length);
                try (OutputStream os = c.getOutputStream()) { os.write(png); }
                int code = c.getResponseCode();
                String resp = "";
                try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                    if (in != null) resp = new String(readAll(in, 65536), "UTF-8");
                }
                c.disconnect();
                if (code != 200) {
                    int i = resp.indexOf("\"error\":\"");
                    int j = i < 0 ? -1 : resp.indexOf('"', i + 9);
                    err = (i >= 0 && j > i) ? resp.substring(i + 9, j)
                            : "The HD club mark could not be sent. Try again later.";
                } else err = null;
            } catch (Exception e) {
                // no network: the message above is shown
            }
            forget("clubmark:" + club.trim().toLowerCase(Locale.US));
            if (err != null) {
                final String msg = err;
                MAIN.post(() -> Toast.makeText(a, msg, Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Upload (or delete) — on the network thread. Toast on the result. */
    private static void send(final Activity a, final String key, final byte[] jpg,
                             final boolean remove) {
        send(a, key, jpg, remove, null);
    }

    private static void send(final Activity a, final String key, final byte[] jpg,
                             final boolean remove, final Done done) {
        final String auth = auth();
        NET.execute(() -> {
            String err = null;
            boolean ok = false;
            if (auth.isEmpty()) {
                err = "Log in again to share your picture with friends and club.";
            } else try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                        SITE + "/api/avatar?" + auth + "&name="
                        + URLEncoder.encode(key, "UTF-8").replace("+", "%20")
                        + (remove ? "&remove=1" : "")).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/octet-stream");
                byte[] body = remove ? "remove".getBytes("US-ASCII") : jpg;
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
                int code = c.getResponseCode();
                // server answer; error messages in the server's wording
                String resp = "";
                try (InputStream in = code < 400 ? c.getInputStream()
                        : c.getErrorStream()) {
                    if (in != null) resp = new String(readAll(in, 65536), "UTF-8");
                }
                c.disconnect();
                ok = code == 200;
                if (ok) err = remove
                        ? "Your character picture is the class picture again."
                        : "Your picture was changed. Your friends and club can see it now.";
                else {
                    int i = resp.indexOf("\"error\":\"");
                    int j = i < 0 ? -1 : resp.indexOf('"', i + 9);
                    err = (i >= 0 && j > i) ? resp.substring(i + 9, j)
                            : "The picture could not be sent. Try again later.";
                }
            } catch (Exception e) {
                err = "The picture could not be sent (no connection to the website). Try again later.";
            }
            if (ok) {
                // Keep the cached copy of the site's picture in step with what was sent.
                String lkey = key.trim().toLowerCase(Locale.US);
                java.io.File f = nameFile(lkey);
                if (f != null) try {
                    if (remove) f.delete();
                    else {
                        f.getParentFile().mkdirs();
                        try (java.io.FileOutputStream os = new java.io.FileOutputStream(f)) {
                            os.write(jpg);
                        }
                    }
                } catch (Exception ignored) { }
                synchronized (REMOTE) { REMOTE.remove(lkey); }
            }
            final String msg = err;
            final boolean okFinal = ok;
            if (done != null) MAIN.post(() -> done.done(okFinal, msg));
            else MAIN.post(() -> Toast.makeText(a, msg, Toast.LENGTH_LONG).show());
        });
    }

    private static java.io.File file(String name) {
        if (HudViews.appContext == null || name == null || name.isEmpty()) return null;
        StringBuilder h = new StringBuilder();
        for (byte b : name.getBytes(java.nio.charset.StandardCharsets.UTF_8))
            h.append(String.format(Locale.US, "%02x", b));
        return new java.io.File(new java.io.File(HudViews.appContext.getFilesDir(),
                "avatars"), h + ".jpg");
    }

    /** The character picture the character with that name put here, or null. */
    static Bitmap own(String name) {
        if (name == null || name.isEmpty()) return null;
        // A player picture saved to the site has priority over the local one, so the
        // same picture shows here, to other players and in the club.
        Bitmap rem = remote(name, null);
        if (rem != null) return rem;
        synchronized (OWN) {
            if (OWN.containsKey(name)) return OWN.get(name);
            java.io.File f = file(name);
            Bitmap b = (f != null && f.isFile()) ? BitmapFactory.decodeFile(f.getPath()) : null;
            if (b != null) OWN.put(name, b);
            return b;
        }
    }

    /** Ask the player for a picture of their own. The answer comes back to
     *  {@link #onResult}. */
    private static String pendingName;

    static void pick(Activity a, String name) {
        if (a == null || name == null || name.isEmpty()) return;
        pendingName = name;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            a.startActivityForResult(Intent.createChooser(i, "Choose your character picture"), REQUEST);
        } catch (Exception e) {
            Toast.makeText(a, "No picture app was found on this phone.", Toast.LENGTH_LONG).show();
        }
    }

    /** Is there a character picture of the own character? */
    static boolean hasOwn(String name) {
        java.io.File f = file(name);
        return (f != null && f.isFile()) || own(name) != null;
    }

    interface Done { void done(boolean ok, String error); }

    /** Save a picture that the character editor has cropped to the character.
     *  The picture is saved, sent to the website, and the result is then
     *  reported on the UI thread. */
    static void commit(final Activity a, final String name, final Bitmap bmp, final Done done) {
        NET.execute(() -> {
            byte[] jpg = null;
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] out = bmp.compress(Bitmap.CompressFormat.JPEG, 90, os) ? os.toByteArray() : null;
                java.io.File f = file(name);
                if (out != null && f != null) {
                    f.getParentFile().mkdirs();
                    try (java.io.FileOutputStream fo = new java.io.FileOutputStream(f)) {
                        fo.write(out);
                    }
                    synchronized (OWN) { OWN.put(name, bmp); }
                }
                jpg = out;
            } catch (Exception ignored) { }
            final byte[] data = jpg;
            MAIN.post(() -> {
                if (data == null) done.done(false, "That picture could not be saved. Choose another one.");
                else send(a, name, data, false, done);
            });
        });
    }

    static void useClassPicture(Activity a, String name, Done done) {
        java.io.File f = file(name);
        if (f != null) f.renameTo(new java.io.File(f.getPath() + ".old"));
        synchronized (OWN) { OWN.remove(name); }
        send(a, name, null, true, done);
    }

    /** The menu for the character picture: choose an own picture, or go back
     *  to the class picture. */
    static void menu(final Activity a, final String name, final Runnable onChange) {
        if (a == null || name == null || name.isEmpty()) return;
        final boolean hasOwn = own(name) != null;
        final String[] opts = hasOwn
                ? new String[]{ "Change picture", "Use class picture" }
                : new String[]{ "Choose a picture" };
        new AlertDialog.Builder(a)
                .setTitle("Character picture")
                .setItems(opts, (d, which) -> {
                    if (which == 0) pick(a, name);
                    else {
                        java.io.File f = file(name);
                        if (f != null) f.renameTo(new java.io.File(f.getPath() + ".old"));
                        synchronized (OWN) { OWN.remove(name); }
                        send(a, name, null, true);
                        if (onChange != null) onChange.run();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The handling of the picture choice. Hands the picture to the character
     *  editor when it is open, otherwise the picture is saved as the
     *  character's current picture. The file loading itself always happens
     *  on a background thread. */
    static void onResult(Activity a, int resultCode, Intent data, Runnable onChange) {
        final String name = pendingName;
        pendingName = null;
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null || name == null) return;
        final Uri uri = data.getData();
        if (AvatarSheet.isOpen()) {
            new Thread(() -> {
                Bitmap bmp = null;
                try { bmp = square(a, uri); } catch (Throwable ignored) { }
                final Bitmap done = bmp;
                MAIN.post(() -> AvatarSheet.picked(done));
            }, "avatar").start();
            return;
        }
        new Thread(() -> {
            boolean ok = false;
            try { ok = save(a, uri, name); } catch (Throwable ignored) { }
            final boolean done = ok;
            MAIN.post(() -> {
                if (!done)
                    Toast.makeText(a, "That picture could not be used. Choose another one.",
                            Toast.LENGTH_SHORT).show();
                if (done && onChange != null) onChange.run();
                if (done) {
                    // Send the picture to the website, so that other players see it too.
                    try (InputStream in = new java.io.FileInputStream(file(name))) {
                        send(a, name, readAll(in, 4 << 20), false);
                    } catch (Exception e) {
                        Toast.makeText(a,
                                "The picture could not be sent. Try again later.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }, "avatar").start();
    }

    private static boolean save(Activity a, Uri uri, String name) throws Exception {
        Bitmap bmp = square(a, uri);
        if (bmp == null) return false;
        java.io.File f = file(name);
        if (f == null) return false;
        f.getParentFile().mkdirs();
        java.io.File tmp = new java.io.File(f.getPath() + ".tmp");
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(tmp)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, os)) return false;
        }
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) return false;
        }
        synchronized (OWN) { OWN.put(name, bmp); }
        return true;
    }

    /** The picture as a {@link #PX}×{@link #PX} square, turned upright, centred
     *  sideways and down-scaled. When the picture is portrait, the face is usually
     *  near the top, so the square is cut a third of the way down rather than
     *  from the middle. */
    private static Bitmap square(Activity a, Uri uri) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        if (o.outWidth < 16 || o.outHeight < 16) return null;
        int scale = 1;
        while (Math.min(o.outWidth, o.outHeight) / (scale * 2) >= PX) scale *= 2;
        BitmapFactory.Options rd = new BitmapFactory.Options();
        rd.inSampleSize = scale;
        Bitmap bmp;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, rd);
        }
        if (bmp == null) return null;

        int turn = 0;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            int o2 = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o2 == ExifInterface.ORIENTATION_ROTATE_90) turn = 90;
            else if (o2 == ExifInterface.ORIENTATION_ROTATE_180) turn = 180;
            else if (o2 == ExifInterface.ORIENTATION_ROTATE_270) turn = 270;
        } catch (Exception ignored) { }
        if (turn != 0) {
            Matrix m = new Matrix();
            m.postRotate(turn);
            Bitmap rot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                    m, true);
            if (rot != bmp) bmp.recycle();
            bmp = rot;
        }
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        int x = (bmp.getWidth() - side) / 2;
        int y = (bmp.getHeight() - side) / 3;
        Bitmap crop = Bitmap.createBitmap(bmp, x, y, side, side);
        return Bitmap.createScaledBitmap(crop, PX, PX, true);
    }
}
