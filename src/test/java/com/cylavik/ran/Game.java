package com.cylavik.ran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cylavik.engine.Engine;
import com.cylavik.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The test host: an installed game dir on the stand-in server, the launcher, the game. */
final class Game {
    private Game() {}

    /** Lays an installed game of this version, with launcher-config.json pointing at the stand-in. */
    static File install(String version) throws Exception {
        StandInServer.start();
        Engine.LOG.clear();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game");
        new File(dir, "data").mkdirs();
        Files.write(new File(dir, "client-version.txt").toPath(), version.getBytes("UTF-8"));
        Files.write(new File(dir, "launcher-config.json").toPath(),
                ("{\"updateUrl\": \"" + StandInServer.base() + "\"}").getBytes("UTF-8"));
        StandInServer.put("version.txt", version + "\n");
        StandInServer.put("maintenance.json", "{\"enabled\": false}");
        return dir;
    }

    /** Starts the launcher as the home screen does. */
    static UpdateActivity launcher() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(UpdateActivity.class, i).setup().get();
    }

    /** The launcher followed to the game activity it starts. */
    static CylavikActivity start() throws Exception {
        install("1.0.7");
        UpdateActivity u = launcher();
        until(() -> shadowOf(u).peekNextStartedActivity() != null);
        Intent next = shadowOf(u).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("CylavikActivity"));
        CylavikActivity game = Robolectric.buildActivity(CylavikActivity.class, next).setup().get();
        idle();
        return game;
    }

    /** Runs the UI thread's queue, as the engine's calls land there. */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the UI thread until the condition holds (background work included), at most 20 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Counted, not clocked: under Robolectric the clock stands still while the UI thread idles.
        for (int tries = 0; ; tries++) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", tries < 1000);
            Thread.sleep(20);
        }
    }

    /** Writes the activity's window as target/screens/<name>.png. */
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
