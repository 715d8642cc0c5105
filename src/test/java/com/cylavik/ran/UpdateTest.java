/*
 * Robolectric tests that drive the launcher's updates against StandInServer: the game files
 * through GameUpdater, the app through UpdateActivity, AppUpdater and a shadowed PackageInstaller
 * session, and the problem report sent after login. The tests share static state: the server's
 * root folder, which unpublish clears after each test, Installer.answer, the busy flag, and
 * GameUpdater's nextRequest spacing, which freshProcess resets before each test. The helpers
 * publish releases and APKs on the server and work out the SHA-256 hex digests the assertions
 * expect.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.any;
import static com.cylavik.ran.Game.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.cylavik.server.Accounts;
import com.cylavik.server.StandInServer;
import com.cylavik.server.WorldHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The launcher's updates: the game files against the signed manifest, the app itself, and the
 *  phone problem report it sends once the player is logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.Installer.class)
public class UpdateTest {

    /** Android's installer, which answers later: Robolectric's would answer at once, without a
     *  status. The test gives the installer's answers. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        /**
         * Holds the status receiver that the code under test passed to commit. Tests set it to
         * null before launching, poll it to learn that the commit happened, and then send
         * Android's statuses through it.
         */
        static IntentSender answer;
        /**
         * Keeping the receiver, and sending nothing yet, leaves the session waiting, so each test
         * decides when a status arrives and which one it is.
         */
        @Implementation protected void commit(IntentSender statusReceiver) { answer = statusReceiver; }
    }

    /**
     * The app's package manager shadow lets a test switch the install-from-this-source permission
     * on and off.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The request spacing an earlier update of this JVM left (each launch has its own process). */
    @Before public void freshProcess() throws Exception {
        // Sets the private field through Game.set, so this test's first request is not held back
        // by a spacing time that an earlier test left in the same JVM.
        Game.set(GameUpdater.class, "nextRequest", 0L);
    }

    /** The stand-in's folder lives as long as the JVM: what a test published goes again. */
    @After public void unpublish() {
        // Only these four top-level entries are removed; other files put on the server, such as
        // version.txt, stay until a later test writes them again.
        for (String p : new String[] { "app", "releases", "manifest.json", "manifest.json.sig" })
            GameUpdater.deleteAll(new File(StandInServer.root, p));
    }

    // ---- game files -----------------------------------------------------------------------

    @Test public void aFreshInstallStopsAtTheUnsignedManifest() throws Exception {
        File dir = Game.install("1.0.7");
        // Without data and client-version.txt the folder looks like a fresh install, which is why
        // the failure screen below offers no Play anyway.
        GameUpdater.deleteAll(new File(dir, "data"));
        new File(dir, "client-version.txt").delete();
        StandInServer.put("version.txt", "1.0.8\n");
        StandInServer.put("manifest.json", "{\"version\": \"1.0.8\", \"files\": []}");
        // The signature does not verify against this manifest, so the launcher refuses the update
        // list before fetching any file.
        StandInServer.put("manifest.json.sig", "c2lnbmVkIGJ5IG5vYm9keQ==");
        UpdateActivity u = Game.launcher();
        View w = u.getWindow().getDecorView();
        Game.until(() -> text(w, "Update failed: the update list is not signed by CYLAVIK"));
        Game.shot(u, "unsigned-manifest");
        assertTrue(text(w, "Retry"));
        assertFalse(text(w, "Play anyway"));
        assertNull(shadowOf(u).getNextStartedActivity());
        // Nothing was installed, so the version file must still be absent.
        assertFalse(new File(dir, "client-version.txt").exists());
    }

    @Test public void missingFilesAreFoundBySizeAndHashAndFetchedOneByOne() throws Exception {
        File dir = Game.install("1.0.7");
        // Manifest paths carry a Client/ prefix that the local paths lack: Client/data/a.dat maps
        // to dir/data/a.dat. The space in My Map.map checks that the name survives the URL and the
        // file system.
        GameUpdater.Manifest m = release("2.0.1", "Client/data/a.dat", "alpha", "Client/data/b.dat", "bravo",
                "Client/data/c.dat", "charlie", "Client/My Map.map", "delta");
        write(new File(dir, "data/a.dat"), "alpha");      // in place
        write(new File(dir, "data/b.dat"), "brav");       // wrong size
        write(new File(dir, "data/c.dat"), "CHARLIE");    // right size, other bytes
        GameUpdater u = new GameUpdater(StandInServer.base(), dir);
        // a.dat passes the size and hash check, b.dat fails on size (4 bytes against 5), c.dat has
        // the right size but the wrong hash, and My Map.map is absent.
        List<GameUpdater.Entry> need = u.missing(m, null);
        assertEquals("[Client/data/b.dat, Client/data/c.dat, Client/My Map.map]", paths(need));
        // The check records each file it finds in place as path, tab, SHA-256, tab, byte size;
        // "alpha" is 5 bytes.
        assertTrue(read(new File(dir, ".cylavik-files")).startsWith("data/a.dat\t" + sha("alpha") + "\t5"));

        // the server is busy at first: each file is tried again
        busyOnce("2.0.1");
        // Each file first gets a 503 from busyOnce's handler, so the download has to retry each
        // one to finish.
        u.download(m, need, null);
        assertEquals("charlie", read(new File(dir, "data/c.dat")));
        assertEquals("delta", read(new File(dir, "My Map.map")));
        assertEquals("2.0.1", u.installedVersion());
        assertTrue(read(new File(dir, ".cylavik-files")).contains("My Map.map\t" + sha("delta") + "\t5"));
        // After the download, a second check finds nothing left to fetch.
        assertTrue(u.missing(m, null).isEmpty());
    }

    @Test public void theReleaseZipOrItsPartsBringTheMissingFiles() throws Exception {
        File dir = Game.install("1.0.7");
        GameUpdater u = new GameUpdater(StandInServer.base(), dir);
        // a small release comes as one zip
        GameUpdater.Manifest small = release("3.0.1", "Client/a.txt", "one", "Client/sub/b.txt", "two");
        List<GameUpdater.Entry> need = u.missing(small, null);
        // Both files are missing here, and the release is small enough to come as one zip.
        assertTrue(u.useZip(small, need));
        u.downloadZip(small, need, null);
        assertTrue(u.missing(small, null).isEmpty());
        assertEquals("two", read(new File(dir, "sub/b.txt")));

        // a large one only in parts
        byte[] big = new byte[150_000];
        // A fixed seed gives the same 150,000 bytes on every run.
        new Random(7).nextBytes(big);
        // big.bin is published empty and then overwritten, so its entry's size and hash are
        // patched to the real bytes.
        GameUpdater.Manifest large = release("3.0.2", "Client/a.txt", "one", "Client/sub/b.txt", "two+", "Client/big.bin", "");
        Files.write(new File(StandInServer.root, "releases/3.0.2/files/Client/big.bin").toPath(), big);
        large.files.get(2).size = big.length;
        large.files.get(2).sha256 = GameUpdater.hex(MessageDigest.getInstance("SHA-256").digest(big));
        need = u.missing(large, null);
        // a.txt is still "one" from the first release, so only the changed b.txt and the new
        // big.bin are needed.
        assertEquals("[Client/sub/b.txt, Client/big.bin]", paths(need));
        assertTrue(u.useZip(large, need));
        u.downloadZip(large, need, null);
        assertTrue(u.missing(large, null).isEmpty());
        // The test marks the release installed before it checks the version.
        u.markInstalled(large);
        assertEquals("3.0.2", u.installedVersion());
    }

    /** Also: the first failed file no longer leaves the update waiting on files never fetched. */
    @Test public void aFileWhoseHashDoesNotMatchIsRefusedAndTheUpdateSaysSo() throws Exception {
        File dir = Game.install("1.0.7");
        String[] files = new String[24];
        // Twelve path/text pairs: Client/f0.dat holds "file 0", and so on.
        for (int i = 0; i < 12; i++) { files[2 * i] = "Client/f" + i + ".dat"; files[2 * i + 1] = "file " + i; }
        GameUpdater.Manifest m = release("4.0.1", files);
        // Each published file is then overwritten, so no file matches its manifest hash.
        for (int i = 0; i < 12; i++) StandInServer.put("releases/4.0.1/files/Client/f" + i + ".dat", "tampered " + i);
        GameUpdater u = new GameUpdater(StandInServer.base(), dir);
        List<GameUpdater.Entry> need = u.missing(m, null);
        AtomicReference<Exception> failed = new AtomicReference<>();
        // The download runs on its own thread, because its request spacing waits on the game's
        // clock, which only moves while the main looper is advanced.
        Thread t = new Thread(() -> {
            try { u.download(m, need, null); } catch (Exception e) { failed.set(e); }
        });
        t.start();
        // the game's clock follows the wall clock meanwhile: the updater spaces its requests by it
        for (int i = 0; i < 1200 && t.isAlive(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertFalse("the update hangs", t.isAlive());
        assertTrue(String.valueOf(failed.get()), failed.get().getMessage().startsWith("checksum Client/f"));
        // A refused file is not written, and the installed version stays unchanged.
        assertFalse(new File(dir, "f0.dat").exists());
        assertEquals("1.0.7", u.installedVersion());
    }

    // ---- the app ----------------------------------------------------------------------------

    @Test public void aNewerAppIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        Game.install("1.0.7");
        Installer.answer = null;
        byte[] apk = publishApp(2, "1.1");
        // Without the permission, the launcher first has to send the player to Android's settings
        // screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateActivity u = Game.launcher();
        View w = u.getWindow().getDecorView();
        answer("Update");
        // first the player lets the game install its update
        Game.until(() -> text(w, "Allow CYLAVIK to install its update (\"Allow from this source\"), then press Continue."));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(u).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        any(w, "Continue").performClick();
        // After Continue the update question is asked again.
        answer("Update");
        // Commit stores the receiver, so a non-null answer shows the APK was handed to the
        // installer.
        Game.until(() -> Installer.answer != null);
        assertTrue(text(w, "Installing version 1.1..."));
        // The cached APK must match the published bytes exactly, and exactly one session must be
        // open.
        assertEquals(sha(apk), GameUpdater.sha256(new File(u.getCacheDir(), "cylavik-update.apk")));
        assertEquals(1, u.getPackageManager().getPackageInstaller().getAllSessions().size());

        // Android asks the player, then says it is installed
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION carries Android's confirmation intent, which the launcher is
        // expected to start.
        Installer.answer.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        Game.idle();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(u).getNextStartedActivity().getAction());
        // On success the launcher only shows a message and starts no activity, because the player
        // opens the updated app.
        Installer.answer.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS), null, null);
        Game.until(() -> text(w, "Updated. Open CYLAVIK again from the home screen."));
        assertNull(shadowOf(u).getNextStartedActivity());
    }

    @Test public void thePlayerMayPutTheAppUpdateOff() throws Exception {
        Game.install("1.0.7");
        publishApp(2, "1.1");
        UpdateActivity u = Game.launcher();
        answer("Later");
        Game.until(() -> shadowOf(u).peekNextStartedActivity() != null);
        // Choosing Later goes straight on to the game activity.
        assertEquals(CylavikActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());
        // an app no newer than this one is not offered
        publishApp(1, "1.0");
        // With version code 1 published, newer finds no update.
        assertNull(AppUpdater.newer(app, StandInServer.base()));
    }

    @Test public void aDamagedAppDownloadIsNotInstalled() throws Exception {
        Game.install("1.0.7");
        publishApp(2, "1.1");
        // Replacing the APK with 11 bytes makes it disagree with the size and hash in
        // version.json.
        StandInServer.put("app/cylavik-2.apk", "not the app");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateActivity u = Game.launcher();
        View w = u.getWindow().getDecorView();
        answer("Update");
        Game.until(() -> text(w, "App update failed: the downloaded app is damaged"));
        assertTrue(text(w, "Retry") && text(w, "Play anyway"));
        // The damaged download is deleted and no installer session is opened.
        assertFalse(new File(u.getCacheDir(), "cylavik-update.apk").exists());
        assertTrue(u.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    // ---- phone problem report ---------------------------------------------------------------

    @Test public void lastRunsEngineTroubleIsReportedOnceThePlayerLogsIn() throws Exception {
        File dir = Game.install("1.0.7");
        // The marker file stands for a crash in the last run; the empty account means no player is
        // logged in.
        new File(dir, "vk11-crashed.txt").createNewFile();
        AvatarPicker.account("", "");
        int before = WorldHost.REPORTS.size();
        UpdateActivity u = Game.launcher();
        Game.until(() -> shadowOf(u).peekNextStartedActivity() != null);
        // The 300 ms pause gives a premature report time to appear before the count is checked.
        Thread.sleep(300);
        assertEquals("not before the login", before, WorldHost.REPORTS.size());

        Accounts.add("Tester", "secret");
        AvatarPicker.account("Tester", "secret");
        Game.until(() -> WorldHost.REPORTS.size() > before);
        Map<String, String> r = WorldHost.REPORTS.get(before);
        assertEquals("Tester", r.get("id"));
        assertEquals("bug", r.get("kind"));
        assertTrue(r.get("text"), r.get("text").startsWith("Phone problem: the Vulkan engine crashed; "));
        // The stored problem is removed from the preferences once it has been sent.
        Game.until(() -> !app.getSharedPreferences(Renderer.PREFS, 0).contains("phoneProblem"));
        // Logs out again, so later tests start without a player.
        AvatarPicker.account("", "");
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Publishes a release's files on the stand-in and gives its manifest (as signed, parsed). */
    private static GameUpdater.Manifest release(String version, String... pathAndText) throws Exception {
        GameUpdater.Manifest m = new GameUpdater.Manifest();
        m.version = version;
        for (int i = 0; i < pathAndText.length; i += 2) {
            GameUpdater.Entry e = new GameUpdater.Entry();
            e.path = pathAndText[i];
            e.sha256 = sha(pathAndText[i + 1]);
            // The size is counted in UTF-8 bytes, as the updater counts file sizes.
            e.size = pathAndText[i + 1].getBytes("UTF-8").length;
            m.files.add(e);
            // Files are published under releases/<version>/files/ with their full manifest path,
            // Client/ prefix included.
            StandInServer.put("releases/" + version + "/files/" + e.path, pathAndText[i + 1]);
        }
        return m;
    }

    /** The app's version.json and APK on the stand-in. */
    private static byte[] publishApp(int code, String name) throws Exception {
        byte[] apk = new byte[300_000];
        // Seeding with the version code gives each version repeatable bytes; the caller receives
        // them to compare hashes.
        new Random(code).nextBytes(apk);
        File f = new File(StandInServer.root, "app/cylavik-" + code + ".apk");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), apk);
        StandInServer.put("app/version.json", "{\"versionCode\": " + code + ", \"name\": \"" + name
                + "\", \"file\": \"cylavik-" + code + ".apk\", \"size\": " + apk.length + ", \"sha256\": \"" + GameUpdater.sha256(f) + "\"}");
        return apk;
    }

    /** Waits for the app update's question and taps the answer. */
    private static void answer(String button) throws Exception {
        // The question appears asynchronously, so the helper waits for a showing dialog before
        // reading it.
        Game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update CYLAVIK", shadowOf(d).getTitle().toString());
        // "Update" is the positive button and any other answer the negative one; the text is
        // checked so that a swapped label fails.
        Button b = d.getButton(button.equals("Update") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        assertEquals(button, b.getText().toString());
        b.performClick();
        // Idling runs the click's effects before the caller goes on.
        Game.idle();
    }

    /**
     * Set once per JVM, so the handler is installed at most once.
     */
    private static boolean busy;

    /** Answers 503 to the first request for each file of this release, then serves it. */
    private static void busyOnce(String version) {
        if (busy) return;
        busy = true;
        java.util.Set<String> asked = new java.util.HashSet<>();
        // Serves every request under this release's prefix on the server.
        StandInServer.handle("/releases/" + version + "/", x -> {
            File f = new File(StandInServer.root, x.getRequestURI().getPath());
            // Set.add returns true only the first time a path is seen, so each file gets one 503
            // and is served from disk after that.
            if (asked.add(f.getPath())) StandInServer.send(x, 503, "busy");
            else StandInServer.send(x, 200, Files.readAllBytes(f.toPath()));
        });
    }

    private static String paths(List<GameUpdater.Entry> es) {
        StringBuilder b = new StringBuilder("[");
        // A length above 1 means an entry already follows "[", so a separator is needed: "[a, b]".
        for (GameUpdater.Entry e : es) b.append(b.length() > 1 ? ", " : "").append(e.path);
        return b.append("]").toString();
    }

    private static void write(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    private static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    /**
     * The hex SHA-256 of the text's UTF-8 bytes, as release stores it in the manifest.
     */
    private static String sha(String s) throws Exception { return sha(s.getBytes("UTF-8")); }

    private static String sha(byte[] b) throws Exception {
        // Uses GameUpdater.hex, so the digest has the same form as the updater's own.
        return GameUpdater.hex(MessageDigest.getInstance("SHA-256").digest(b));
    }
}
