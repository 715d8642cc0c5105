/*
 * Shows a blocking maintenance screen with the server's message, a countdown that updates each
 * second and the reopen time, all driven by maintenance.json fetched from the update URL. Network
 * reads run on short-lived background threads, and every view change is handed to the main thread,
 * where both paths share the static fields. start keeps one 30 s polling loop that adds or removes
 * an overlay. gate repeats its own 30 s check and runs its action only once a check finds
 * maintenance off or unreadable. Each refresh calls tick, which owns the single one-second CLOCK
 * loop.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The mobile maintenance screen. When the server reports maintenance it shows
    the message plus a live countdown to the scheduled return, with the date in
    PHT / EST / PST, and keeps the player out of the game.

    Two entry points:
      - start(): polls in the background and shows the screen as an overlay
        whenever maintenance is on, removing it once maintenance is off.
      - gate(): checks before running the given action; while maintenance is on
        it takes over the activity instead and retries.
    Both re-check maintenance.json every 30s. */
final class MaintenanceScreen {
    private MaintenanceScreen() {}

    /**
     * Main-thread handler for the polling loop, the countdown and gate's retries.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static FrameLayout view;                 // null when no maintenance
    /**
     * Assigned by build, then updated by check, gate and tick.
     */
    private static TextView timeV, msgV, whenV;
    private static long untilMs;                     // maintenance end, UTC epoch ms
    private static boolean started;                  // start() polling loop
    private static boolean full;                     // view was built as the activity content

    /** Begin polling maintenance.json for the life of the process and show the
        screen over whatever is on top the moment maintenance turns on.
        Idempotent. */
    static void start(final Activity a) {
        if (started) return;
        started = true;
        // The loop runs on the main thread only to schedule work; each pass starts a new thread so
        // the network read never blocks the UI.
        UI.post(new Runnable() {
            @Override public void run() {
                new Thread(new Runnable() { @Override public void run() { check(a); } }, "maintenance")
                    .start();
                UI.postDelayed(this, 30_000);   // re-check cadence; countdown ticks every second
            }
        });
    }

    /** Run `ok` once we know maintenance is off; if on, show the screen instead
        and retry. Runs the network check off the UI thread, calls back on it. */
    static void gate(final Activity a, final Runnable ok) {
        new Thread(new Runnable() {
            @Override public void run() {
                final Object[] r = read(a);
                // A null result counts as off, so an unreachable or malformed file lets the player
                // in.
                final boolean on = r != null && (Boolean) r[0];
                a.runOnUiThread(new Runnable() { @Override public void run() {
                    // A launcher left with Back: its retries end here.
                    if (a.isFinishing()) return;
                    if (!on) {
                        // Stops the countdown, removes an overlay screen and clears the
                        // reference so on() reports false before ok runs.
                        if (view != null) { if (full) { UI.removeCallbacks(CLOCK); view = null; } else hide(); }
                        ok.run();
                        return;
                    }
                    untilMs = (Long) r[2];
                    // The full-screen form replaces the activity's content, so it is built once
                    // per launcher and reused on later retries.
                    if (view == null || view.getContext() != a) build(a, true); // takes over the activity's content
                    if (whenV != null) whenV.setText(whenText(untilMs));
                    msgV.setText(((String) r[1]).isEmpty()
                        ? "The server is in maintenance. Please come back later." : (String) r[1]);
                    tick();
                    // Re-runs the whole gate, so ok runs on the first later check that finds
                    // maintenance off.
                    UI.postDelayed(new Runnable() { @Override public void run() { gate(a, ok); } }, 30_000);
                }});
            }
        }, "maintenance-gate").start();
    }

    /** Fetch and parse maintenance.json. Returns {enabled, message, untilUtcMs}
        or null if unreachable / malformed (callers treat that as "off", fail-open). */
    private static Object[] read(Activity a) {
        try {
            String base = UpdateActivity.updateUrl(MobileSettings.gameDir(a));
            Object root = new GameUpdater.Json(GameUpdater.text(base + "/maintenance.json")).value();
            if (!(root instanceof Map)) return null;
            Map<?, ?> mt = (Map<?, ?>) root;
            // Only a value equal to Boolean.TRUE turns maintenance on; a missing key reads as off.
            boolean on = Boolean.TRUE.equals(mt.get("enabled"));
            String msg = mt.get("message") == null ? "" : mt.get("message").toString();
            // A missing or unparsable until becomes 0, which leaves the countdown and the date
            // line blank.
            long until = mt.get("until") == null ? 0 : parseUtc(mt.get("until").toString());
            return new Object[]{on, msg, until};
        } catch (Exception e) { return null; }
    }

    /** Background check: show the screen as an overlay only if maintenance is
        on; tear it down once it's off again. */
    private static void check(final Activity a) {
        boolean on = false; long until = 0; String msg = "";
        try {
            String base = UpdateActivity.updateUrl(MobileSettings.gameDir(a));
            Object root = new GameUpdater.Json(GameUpdater.text(base + "/maintenance.json")).value();
            if (root instanceof Map) {
                Map<?, ?> mt = (Map<?, ?>) root;
                on = Boolean.TRUE.equals(mt.get("enabled"));
                if (mt.get("message") != null) msg = mt.get("message").toString();
                if (mt.get("until") != null) until = parseUtc(mt.get("until").toString());
            }
        } catch (Exception e) { return; }   // fail open: no info, leave the game alone
        final boolean onF = on; final long untilF = until; final String msgF = msg;
        a.runOnUiThread(new Runnable() { @Override public void run() {
            if (!onF) { hide(); return; }
            untilMs = untilF;
            if (whenV != null) whenV.setText(whenText(untilMs));
            // Built only once; later checks only refresh the text on the existing screen.
            if (view == null) build(a, false);
            if (whenV != null) whenV.setText(whenText(untilMs));
            msgV.setText(msgF.isEmpty() ? "The server is in maintenance. Please come back later." : msgF);
            tick();
        }});
    }

    /** The scheduled reopen in PHT, EST and PST. Blank if no end is scheduled. */
    private static String whenText(long epochMs) {
        // 0 comes from a missing or unparsable stamp.
        if (epochMs <= 0) return "";
        Date d = new Date(epochMs);
        // Manila stays at UTC+8 all year, so 04:00 UTC prints as 12:00 PM PHT; the EST and PST
        // parts use the h a pattern and show only the hour.
        SimpleDateFormat m = new SimpleDateFormat("EEEE, MMMM d '·' h:mm a 'PHT'", Locale.US);
        m.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
        SimpleDateFormat e = new SimpleDateFormat("h a", Locale.US);
        e.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        SimpleDateFormat p = new SimpleDateFormat("h a", Locale.US);
        p.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return m.format(d) + " · " + e.format(d) + " EST · " + p.format(d) + " PST";
    }

    /** Parse an "until" stamp - naive "yyyy-MM-dd'T'HH:mm:ss" - as UTC epoch ms;
        0 if it can't be parsed. */
    private static long parseUtc(String until) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Anything after the seconds, such as .500Z or a zone offset, is cut off, and the rest
            // is read as UTC.
            String s = until.length() >= 19 ? until.substring(0, 19) : until;
            return f.parse(s).getTime();
        } catch (Exception ex) { return 0; }
    }

    private static final Runnable CLOCK = new Runnable() {
        @Override public void run() { tick(); }
    };

    /** Refresh the countdown and keep ticking every second while shown. */
    private static void tick() {
        if (view == null) return;
        // Cleared first because check, gate and CLOCK all call tick; without this, each call would
        // start another one-second loop.
        UI.removeCallbacks(CLOCK);
        // Whole seconds remaining, held at 0 once the end time has passed.
        long total = untilMs <= 0 ? 0 : Math.max(0, (untilMs - System.currentTimeMillis()) / 1000);
        if (untilMs <= 0) { timeV.setText(""); }
        else if (total <= 0) { timeV.setText("Opening any moment now..."); }
        else {
            // For example, 93784 s splits into 1 d, 2 h, 3 m and 4 s and shows as 1d  02h  03m
            // 04s.
            long d = total / 86400, h = (total % 86400) / 3600, m = (total % 3600) / 60, s = total % 60;
            timeV.setText(String.format(Locale.US, "%dd  %02dh  %02dm  %02ds", d, h, m, s));
        }
        // Raised every second so that views added later do not cover the screen.
        view.bringToFront();
        // The loop stops only when view is null; hide and gate also remove CLOCK directly.
        UI.postDelayed(CLOCK, 1000);
    }

    /** Drop the screen once maintenance is off. */
    private static void hide() {
        if (view == null) return;
        UI.removeCallbacks(CLOCK);
        // Goes through CylavikActivity.removeOverlay, the counterpart of addOverlay in build.
        CylavikActivity.removeOverlay(view);
        view = null;
    }

    /**
     * Multiplies a design size by scale s and rounds it to pixels.
     */
    private static int px(float s, float v) { return Math.round(v * s); }

    private static TextView lbl(Activity a, float s, String t, float sp, int color, boolean bold) {
        TextView v = new TextView(a); v.setText(t); v.setTextColor(color); v.setGravity(Gravity.CENTER);
        v.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // sp is scaled by s and applied in pixels, so the system font scale does not change it.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * s);
        return v;
    }

    /** Create the screen. `fullScreen` true installs it as the activity content
        view; false adds it as an overlay via CylavikActivity. */
    private static void build(Activity a, boolean fullScreen) {
        // Every size below scales by ServerCard.pictureScale, so the box keeps its proportions
        // across screens.
        float s = ServerCard.pictureScale(a);
        FrameLayout root = new FrameLayout(a);
        // Clickable so touches stop here instead of reaching the game underneath.
        root.setClickable(true);
        root.setBackgroundColor(0xf20a0816);  // near-opaque: cover what lies beneath
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(px(s, 48), px(s, 36), px(s, 48), px(s, 36));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xf0120e24); bg.setCornerRadius(16 * s);
        bg.setStroke(Math.max(2, px(s, 3)), 0xff5ad2ff);
        box.setBackground(bg);

        box.addView(lbl(a, s, "CYLAVIK", 26, 0xffe8c46a, true));
        TextView title = lbl(a, s, "MAINTENANCE", 64, 0xffffffff, true);
        title.setShadowLayer(18 * s, 0, 0, 0xff5ad2ff); title.setPadding(0, px(s, 10), 0, px(s, 10));
        box.addView(title);
        msgV = lbl(a, s, "", 28, 0xffcfd6ff, false); msgV.setSingleLine(false); box.addView(msgV);
        timeV = lbl(a, s, "", 52, 0xffe9fbff, true); timeV.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        timeV.setShadowLayer(14 * s, 0, 0, 0xff8b5cf6); timeV.setPadding(0, px(s, 18), 0, px(s, 6));
        box.addView(timeV);
        whenV = lbl(a, s, "", 22, 0xff8fa3d8, false); box.addView(whenV);
        root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        full = fullScreen;
        if (fullScreen) {
            // Cover the whole display with the system bars hidden.
            a.setContentView(root);
            CylavikActivity.hideSystemBars(a);
            view = root;
        } else {
            // If the overlay cannot be added, view stays null, so on() is false, tick does nothing
            // and the next check builds again.
            if (!CylavikActivity.addOverlay(root)) return;
            root.bringToFront();
            view = root;
        }
    }

    /** True while the maintenance screen is shown. */
    static boolean on() { return view != null; }

    /** Keep the maintenance screen on top. */
    static void front() { if (view != null) view.bringToFront(); }

    private static void unused(View view) {}
}
