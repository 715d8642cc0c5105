/*
 * Updates the app itself from the same server as the game files, before the game data is checked.
 *
 * Paths:
 *   <base>/app/version.json   {"versionCode": n, "name": "1.2", "file": "cylavik.apk",
 *                              "size": n, "sha256": "<64 hex>"}  ("file" may be left out)
 *   <base>/app/<file>         the APK, checked against size and sha256
 *   <cacheDir>/cylavik-update.apk (.part while it downloads)
 *
 * The APK goes to Android through a PackageInstaller session, so no FileProvider is needed; the
 * session's result comes back to a receiver registered for the one install.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** APK self-update: offer, download, install. */
final class AppUpdater {
    private AppUpdater() {}

    /** What version.json says about the newer app. */
    static final class Info {
        String name, file, sha256;
        long size;
    }

    interface Done { void done(boolean ok, String reason); }

    /**
     * Null when the server has no newer app than the installed one, or cannot be read: the app
     * update must never stop the game update.
     */
    static Info newer(Context c, String base) {
        try {
            Object v = new GameUpdater.Json(GameUpdater.text(base + "/app/version.json")).value();
            if (!(v instanceof Map)) return null;
            Map<?, ?> m = (Map<?, ?>) v;
            Info i = new Info();
            long code = m.get("versionCode") instanceof Number ? ((Number) m.get("versionCode")).longValue() : -1;
            i.size = m.get("size") instanceof Number ? ((Number) m.get("size")).longValue() : -1;
            i.sha256 = String.valueOf(m.get("sha256")).toLowerCase();
            i.name = m.get("name") != null ? m.get("name").toString() : Long.toString(code);
            i.file = m.get("file") != null ? m.get("file").toString() : "cylavik.apk";
            // download() checks size and hash, so an offer without them could never install.
            if (i.size <= 0 || !i.sha256.matches("[0-9a-f]{64}")) return null;
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            long mine = Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
            return code > mine ? i : null;
        } catch (Exception e) { return null; }
    }

    /** Runs on the worker thread and blocks it until the player answers. */
    static boolean ask(final Activity a, final Info info) {
        final boolean[] yes = { false };
        final CountDownLatch answered = new CountDownLatch(1);
        a.runOnUiThread(new Runnable() { @Override public void run() {
            new AlertDialog.Builder(a)
                .setTitle("Update CYLAVIK")
                .setMessage(String.format("Version %s of the app is ready (%d MB). Update now?",
                        info.name, Math.max(1, info.size / 1000000)))
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { yes[0] = true; answered.countDown(); }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { answered.countDown(); }
                })
                // Not cancelable: a dismiss without an answer would leave the worker waiting.
                .setCancelable(false)
                .show();
        }});
        // countDown/await order makes yes[0] visible to this thread.
        try { answered.await(); } catch (InterruptedException e) { return false; }
        return yes[0];
    }

    /** Whether the player let this app install packages ("Install unknown apps"). minSdk is 26. */
    static boolean canInstall(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    /** Opens this app's "Install unknown apps" switch. Called from the worker thread. */
    static void openInstallPermission(final Activity a) {
        a.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception e) {
                // No such settings screen: the launcher's text still tells the player what to allow.
            }
        }});
    }

    /**
     * Downloads the APK to the private cache; null when the player cancelled. A copy already there
     * with the right size and hash (an earlier install that did not go through) is used again.
     */
    static File download(Context c, String base, Info info, GameUpdater.Progress p) throws Exception {
        File apk = new File(c.getCacheDir(), "cylavik-update.apk");
        File part = new File(c.getCacheDir(), "cylavik-update.apk.part");
        if (apk.length() == info.size && GameUpdater.sha256(apk).equals(info.sha256)) return apk;
        apk.delete();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long got = 0;
        HttpURLConnection con = GameUpdater.open(base + "/app/"
                + URLEncoder.encode(info.file, "UTF-8").replace("+", "%20"));
        try (InputStream in = con.getInputStream(); OutputStream o = new FileOutputStream(part)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) {
                o.write(b, 0, n); digest.update(b, 0, n); got += n;
                if (p != null) p.bytes(got, info.size);
                if (p != null && p.cancelled()) break;
            }
        } finally { con.disconnect(); }
        if (p != null && p.cancelled()) { part.delete(); return null; }
        if (got != info.size || !GameUpdater.hex(digest.digest()).equals(info.sha256)) {
            part.delete();
            throw new IOException("the downloaded app is damaged");
        }
        if (!part.renameTo(apk)) throw new IOException("cannot write " + apk);
        return apk;
    }

    /**
     * Writes the APK into an install session and commits it. Android answers first with "needs the
     * player" (its confirm screen is started here), then with success or failure, which goes to
     * done. A successful self-update usually ends this process before the answer arrives.
     */
    static void install(final Activity a, File apk, final Done done) {
        final Context app = a.getApplicationContext();
        try {
            PackageInstaller pi = app.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sp =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(app.getPackageName());
            sp.setSize(apk.length());
            int id = pi.createSession(sp);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    s.fsync(out);
                }
                // One action per session, so an answer for an older session is not taken for this one.
                String action = app.getPackageName() + ".APP_INSTALLED." + id;
                BroadcastReceiver r = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (confirm != null) {
                                a.startActivity(confirm);
                                return;   // the final answer comes later
                            }
                        }
                        app.unregisterReceiver(this);
                        done.done(status == PackageInstaller.STATUS_SUCCESS,
                                status == PackageInstaller.STATUS_SUCCESS ? null
                                        : i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    }
                };
                IntentFilter f = new IntentFilter(action);
                if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
                else app.registerReceiver(r, f);
                // Mutable: the installer adds the status extras. Explicit (package set), as API 34
                // requires of a mutable PendingIntent.
                PendingIntent answer = PendingIntent.getBroadcast(app, id,
                        new Intent(action).setPackage(app.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                s.commit(answer.getIntentSender());
            }
        } catch (Exception e) {
            done.done(false, e.getMessage());
        }
    }
}
