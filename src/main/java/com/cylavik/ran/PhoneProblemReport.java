package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

/** Tells the staff when the engine had trouble on this phone in the last run (Vulkan crashed, did
 *  not finish starting, or a pipeline failed), with what the phone is, so the phone list (GpuList)
 *  can be kept. It goes through the problem-report API once the player is logged in. */
final class PhoneProblemReport {
    /* The report waiting to be sent. Kept in prefs because Renderer.choose deletes the markers
     * when the game starts, before anyone is logged in. */
    private static final String KEY = "phoneProblem";
    private static boolean waiting;   // one sender per process

    static void sendIfNeeded(Activity a) {
        final Context c = a.getApplicationContext();
        final SharedPreferences p = a.getSharedPreferences(Renderer.PREFS, Context.MODE_PRIVATE);
        String found = problem(c, p);
        if (found != null) p.edit().putString(KEY, found).apply();
        final String text = p.getString(KEY, "");
        if (text.isEmpty()) return;
        synchronized (PhoneProblemReport.class) {
            if (waiting) return;
            waiting = true;
        }
        Thread t = new Thread(new Runnable() { @Override public void run() {
            try {
                // The report API takes the web identity, which exists only after the login.
                String auth;
                while ((auth = AvatarPicker.auth()).isEmpty()) Thread.sleep(5000);
                if (post(c, auth, text)) p.edit().remove(KEY).apply();
            } catch (Exception ignored) {
                // not sent: the report stays for the next launch
            }
            synchronized (PhoneProblemReport.class) { waiting = false; }
        }}, "cylavik-phone-report");
        t.setDaemon(true);
        t.start();
    }

    /* What went wrong in the last run, read from the marks Renderer.choose reads, or null. */
    private static String problem(Context c, SharedPreferences p) {
        File d = Renderer.gameDir(c);
        if (d == null) return null;
        StringBuilder s = new StringBuilder();
        if (new File(d, "vk11-crashed.txt").exists()) s.append("the Vulkan engine crashed; ");
        if (new File(d, "vk11-pipefail.txt").exists()) s.append("a Vulkan pipeline failed; ");
        if (p.getBoolean("pending", false) && !new File(d, "vk11-ok.txt").exists())
            s.append("the Vulkan engine did not finish starting; ");
        if (s.length() == 0) return null;
        return "Phone problem: " + s
            + "\nPhone: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
            + " (SDK " + Build.VERSION.SDK_INT + ")"
            + "\nChip: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + ", " : "")
            + Build.HARDWARE + " / " + Build.BOARD
            + "\nVulkan 1.1: " + Renderer.vulkan11(c) + ", 1.2: " + Renderer.vulkan12(c)
            + "\nEngine: " + p.getString("lastEngine", "?") + ", pick " + Renderer.pick(c)
            + ", fails " + p.getInt("fails", 0) + ", crashes " + p.getInt("crashes", 0);
    }

    /* The same form ReportPanel sends; true when the server says ok. */
    private static boolean post(Context c, String auth, String text) throws Exception {
        String ver = "";
        try { ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception ignored) { }
        String who = HudViews.myName == null ? "" : HudViews.myName;
        return ReportPanel.send(auth, "bug", text, who, ver).optBoolean("ok");
    }

    private PhoneProblemReport() { }
}
