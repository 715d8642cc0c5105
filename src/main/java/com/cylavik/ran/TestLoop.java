package com.cylavik.ran;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Test Lab game loop: started with the action com.google.intent.action.TEST_LOOP,
 * it walks past the login screen without input: pick a server, log in,
 * enter (or create) a character, then move around for a while and exit.
 *
 * Scenario 2 runs the "main_vk" engine, any other scenario "main".
 *
 * The account comes from the optional TestLabAccount class; testlab.txt in the
 * game dir ("id pw") overrides it. Without an account the loop stops at the
 * login screen.
 */
final class TestLoop {
    // Fallback credentials; empty means no automatic login.
    private static final String BUILTIN_ID = "";
    private static final String BUILTIN_PW = "";

    /**
     * on is set only by check(). Every other entry point returns at once while it is false.
     */
    static boolean on;
    static int scenario = 1;
    static String id = "";
    static String pw = "";

    // pipeline state, touched only from the UI thread
    private static boolean sServered;
    private static boolean sLogged;
    private static boolean sEntered;
    private static boolean sCreateAsked;   // the "create char" question is asked once
    private static int sNames;             // auto-names handed to the server so far
    private static boolean sCreating;      // an attempt chain is posted and still running
    private static boolean sPlayed;

    private TestLoop() {}

    /** Call once from onCreate before any UI exists. */
    static void check(Activity a) {
        try {
            Intent it = a.getIntent();
            if (it == null) return;
            // Only the Test Lab action starts the loop. A normal launch leaves everything off.
            if (!"com.google.intent.action.TEST_LOOP".equals(it.getAction())) return;
            on = true;
            // A scenario below 1 is raised to 1.
            scenario = Math.max(1, it.getIntExtra("scenario", 1));
            id = BUILTIN_ID;
            pw = BUILTIN_PW;
            try {
                // The account is looked up by reflection, so builds without TestLabAccount still
                // work. A missing class or field keeps the fallback.
                Class<?> c = Class.forName("com.cylavik.ran.TestLabAccount");
                id = (String) c.getDeclaredField("ID").get(null);
                pw = (String) c.getDeclaredField("PW").get(null);
            } catch (Throwable ignored) { /* fallback already set */ }
            // Override from the game dir.
            try {
                File f = new File(Renderer.gameDir(a), "testlab.txt");
                if (f.isFile()) {
                    // The file needs two whitespace-separated words. A single word is ignored, and
                    // a password cannot contain whitespace.
                    String[] parts = new String(Files.readAllBytes(f.toPath()), "UTF-8")
                            .trim().split("\\s+");
                    if (parts.length >= 2) { id = parts[0]; pw = parts[1]; }
                }
            } catch (Throwable ignored) { /* fallback already set */ }
            Log.i("CYLAVIK", "Test Lab game loop: scenario " + scenario
                    + (id.isEmpty() ? " (no account)" : ""));
        } catch (Throwable ignored) { }
    }

    /** Engine override for this run (null = the normal choice). */
    static String engine() {
        if (!on) return null;
        return scenario == 2 ? "main_vk" : "main";
    }

    /** Scripted server pick, once, 4 s later. */
    static void serverList(View root, int idx, int total) {
        if (!on || sServered) return;
        // The flag is set before posting, so further calls during the delay schedule nothing more.
        sServered = true;
        root.postDelayed(() -> CylavikActivity.nativeServer(idx, total), 4000);
    }

    /** Scripted login, once, 3 s later, when an account is set. */
    static void login(View root) {
        if (!on || sLogged || id.isEmpty()) return;
        sLogged = true;
        root.postDelayed(() -> CylavikActivity.nativeLogin(id, pw, false, false), 3000);
    }

    /**
     * Character list: the header's second field = 1 allows creating, every
     * following line with at least 9 fields is a character. Enters the game
     * when there is one, otherwise asks once to create one.
     */
    static void charSelect(View root, String listWindow) {
        if (!on || sEntered || listWindow == null) return;
        // A plain split drops trailing empty fields. A header like "x\t1" allows creating.
        String[] lines = listWindow.split("\n");
        boolean createOk = lines.length > 0 && lines[0].split("\t").length > 1
                && "1".equals(lines[0].split("\t")[1]);
        int rows = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] p = lines[i].split("\t");
            if (p.length >= 9) rows++;
        }
        if (rows > 0) {
            sEntered = true;
            root.postDelayed(() -> CylavikActivity.nativeChar(2, 0), 5000);
        } else if (createOk && !sCreateAsked) {
            sCreateAsked = true;
            root.postDelayed(() -> CylavikActivity.nativeChar(3, 0), 4000);
        }
    }

    /** Create box: up to 3 attempts with a random name, 12 s apart. */
    static void createChar(View root) {
        if (!on || sEntered || sNames > 0 || sCreating) return;
        // The one-element array lets the lambda refer to itself and post itself again.
        Runnable[] attempt = new Runnable[1];
        attempt[0] = () -> {
            // Attempts stop once a character was entered or the create box is no longer visible.
            if (sEntered || root.getVisibility() != View.VISIBLE) { sCreating = false; return; }
            if (sNames >= 3) return;
            sNames++;
            CylavikActivity.nativeChar(20, 512);
            // Generated names run from Lab1000 to Lab9999.
            CylavikActivity.nativeCreate("Lab" + (new Random().nextInt(9000) + 1000));
            root.postDelayed(attempt[0], 12000);
        };
        sCreating = true;
        root.postDelayed(attempt[0], 4000);
    }

    /** In game: a 5 Hz drive loop that walks a while, then ends the app. */
    static void inGame(Activity a, View view) {
        if (!on || sPlayed) return;
        sPlayed = true;
        long t0 = System.currentTimeMillis();
        view.post(new Runnable() {
            @Override public void run() {
                long e = System.currentTimeMillis() - t0;
                // Elapsed time is checked on each 200 ms tick, which is five checks per second.
                if (e > 120000) {
                    // run budget reached: stop, finish and force the process out
                    CylavikActivity.nativeStick(0f, 0f, false);
                    a.finishAffinity();
                    // The exit waits 1.5 s so finishAffinity can proceed first.
                    view.postDelayed(() -> System.exit(0), 1500);
                    return; // no reschedule
                }
                // between 20 s and 100 s walk in a slow circle, else stand
                if (e > 20000 && e < 100000) {
                    // The angle grows one radian every 4 s, so a full circle takes about 25 s (2π
                    // × 4 ≈ 25.1).
                    double ang = e / 4000.0;
                    CylavikActivity.nativeStick((float) Math.cos(ang),
                            (float) Math.sin(ang), true);
                } else {
                    CylavikActivity.nativeStick(0f, 0f, false);
                }
                view.postDelayed(this, 200);
            }
        });
    }
}
