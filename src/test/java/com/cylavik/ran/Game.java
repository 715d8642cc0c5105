package com.cylavik.ran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.cylavik.engine.Engine;
import com.cylavik.keystore.AndroidKeyStore;
import com.cylavik.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The test host: an installed game dir on the stand-in server, the launcher, the game. */
final class Game {
    private Game() {}

    /** Lays an installed game of this version, with launcher-config.json pointing at the stand-in. */
    static File install(String version) throws Exception {
        StandInServer.start();
        AndroidKeyStore.install();   // the device's keystore, there from the start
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
        // Counted in sleeps: Robolectric fakes the clock in the instrumented packages.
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

    /** The game started and the engine's call run: the screen of class c it shows. */
    static <T extends View> T start(Runnable call, Class<T> c) throws Exception {
        start();
        call.run();
        idle();
        return panel(c);
    }

    /** v drawn into a picture of its size. */
    static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A w x h JPEG of one colour, as a phone's photo or a player's picture comes. */
    static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /** Sets a static field a class keeps for the process (the tests share one JVM). */
    static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the UI thread's clock ms on, with what falls due meanwhile. */
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lays out the window at its size, as a frame would. */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        later(50);
        if (root.getWidth() == 0) return;
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    // ---- what a test finds on the screens ---------------------------------------------------

    /** Every view of class c under root, root first, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(root)) out.add(c.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), c));
        return out;
    }

    /** The first view of class c under root, or null. */
    static <T extends View> T find(View root, Class<T> c) {
        List<T> found = views(root, c);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The views under root whose class has this simple name (the panels' private classes). */
    static List<View> named(View root, String simpleName) {
        return views(root, View.class).stream().filter(v -> v.getClass().getSimpleName().equals(simpleName))
                .collect(Collectors.toList());
    }

    /** The shown TextViews under root that read s, in drawing order. */
    static List<TextView> texts(View root, String s) {
        return views(root, TextView.class).stream().filter(t -> t.isShown() && s.contentEquals(t.getText()))
                .collect(Collectors.toList());
    }

    /** The first shown TextView under root that reads s, or null. */
    static TextView shown(View root, String s) {
        List<TextView> found = texts(root, s);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first shown TextView in the activity's window that reads s, or null. */
    static TextView shown(Activity a, String s) { return shown(a.getWindow().getDecorView(), s); }

    /** Whether a shown TextView under root reads s. */
    static boolean text(View root, String s) { return shown(root, s) != null; }

    /** The first TextView under root that reads s, shown or not (menu tiles sit in the closed menu), or null. */
    static TextView any(View root, String s) {
        for (TextView t : views(root, TextView.class)) if (s.contentEquals(t.getText())) return t;
        return null;
    }

    /** The last shown TextView under root that reads s. */
    static TextView last(View root, String s) {
        List<TextView> found = texts(root, s);
        assertFalse("no \"" + s + "\" shown", found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** The edit under root with this hint. */
    static EditText field(View root, String hint) {
        for (EditText e : views(root, EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) return e;
        throw new AssertionError("no box " + hint);
    }

    /** The grids under root, in drawing order. */
    static List<GridLayout> grids(View root) { return views(root, GridLayout.class); }

    /** The cells of the first grid under root. */
    static View[] grid(View root) {
        GridLayout g = grids(root).get(0);
        View[] v = new View[g.getChildCount()];
        for (int i = 0; i < v.length; i++) v[i] = g.getChildAt(i);
        return v;
    }

    /** The first screen of class c on the game's layout, shown or not. */
    static <T extends View> T panel(Class<T> c) {
        ViewGroup l = CylavikActivity.layout();
        for (int i = 0; i < l.getChildCount(); i++) if (c.isInstance(l.getChildAt(i))) return c.cast(l.getChildAt(i));
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** The topmost shown screen of class c on the game's layout (one class may serve two screens). */
    static <T extends View> T top(Class<T> c) {
        ViewGroup l = CylavikActivity.layout();
        for (int i = l.getChildCount() - 1; i >= 0; i--)
            if (c.isInstance(l.getChildAt(i)) && l.getChildAt(i).getVisibility() == View.VISIBLE) return c.cast(l.getChildAt(i));
        throw new AssertionError("no " + c.getSimpleName() + " shown");
    }

    // ---- what a player does ------------------------------------------------------------------

    /** Taps v, which must take the tap. */
    static void click(View v) {
        assertNotNull(v);
        assertTrue("takes no tap", v.performClick());
        idle();
    }

    /** Taps the shown text s under root as a player does: the button reading s, else the row it sits in. */
    static void tap(View root, String s) {
        View row = null;
        for (TextView t : texts(root, s)) {
            if (t.hasOnClickListeners()) { click(t); return; }
            for (View v = t; row == null && v.getParent() instanceof View && v.getParent() != root; ) {
                v = (View) v.getParent();
                if (v.hasOnClickListeners()) row = v;
            }
        }
        assertNotNull("no \"" + s + "\" to tap", row);
        click(row);
    }

    /** Taps the one shown text s under root (fails when s shows twice). */
    static void tapOne(View root, String s) {
        assertEquals("shown \"" + s + "\"", 1, texts(root, s).size());
        tap(root, s);
    }

    /** Taps the HUD menu tile with that label. */
    static void menu(String label) {
        TextView tile = views(top(ControlsOverlay.class), TextView.class).stream()
                .filter(t -> label.contentEquals(t.getText()) && t.getCompoundDrawables()[1] != null).findFirst().orElse(null);
        assertNotNull(label, tile);
        tile.performClick();
        idle();
    }

    /** A finger down and up on v at its own px. */
    static void touch(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** A main-frame GET of url, as a WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // ---- what the engine got -----------------------------------------------------------------

    /** Whether the engine log holds this call. */
    static boolean logged(String call) { synchronized (Engine.LOG) { return Engine.LOG.contains(call); } }

    /** How many engine calls start with prefix. */
    static int count(String prefix) {
        synchronized (Engine.LOG) { return (int) Engine.LOG.stream().filter(s -> s.startsWith(prefix)).count(); }
    }

    /** What the engine got, without the HUD's layout reports. */
    static String sent() {
        synchronized (Engine.LOG) {
            return Engine.LOG.stream().filter(l -> !l.startsWith("nativeHud") && !l.startsWith("nativeQuestBox")
                    && !l.startsWith("nativeTopButtons") && !l.startsWith("nativeHeat")).collect(Collectors.toList()).toString();
        }
    }

    /** The engine log holds these calls, in this order (others may lie between). */
    static void assertLog(String... calls) {
        List<String> log = new ArrayList<>(Engine.LOG);
        int at = 0;
        for (String c : calls) {
            while (at < log.size() && !log.get(at).equals(c)) at++;
            assertTrue("engine log lacks " + c + " in order:\n" + Engine.log(), at < log.size());
            at++;
        }
    }
}
