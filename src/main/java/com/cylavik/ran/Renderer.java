package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/** Chooses which engine library loads: libmain_vk.so (Vulkan) or libmain.so (Compatible, DXVK).
 *  Also keeps the per-phone graphics defaults in mobile.ini and performance.ini. */
public final class Renderer {
    public static final String AUTO = "auto", COMPAT = "dxvk", VULKAN = "vulkan";
    static final String PREFS = "renderer";

    /**
     * Returns null when shared storage is unavailable; every caller treats null as nothing to read
     * or write.
     */
    static File gameDir(Context c) {
        File d = c.getExternalFilesDir(null);
        return d != null ? new File(d, "game") : null;
    }

    /** The package's version code — 0 if it cannot be read. */
    static int versionCode(Context c) {
        try {
            // From API 28 the long version code is used; the cast keeps only its low 32 bits.
            if (Build.VERSION.SDK_INT >= 28) return (int) c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Throwable t) { return 0; }
    }

    /** Does the APK carry this engine? */
    static boolean hasLib(Context c, String lib) {
        // Library names go without prefix and suffix, e.g. "main_vk" is looked up as
        // libmain_vk.so.
        String name = "lib" + lib + ".so";
        try {
            ApplicationInfo ai = c.getApplicationInfo();
            // An extracted library sits in nativeLibraryDir; a library kept inside the APK is
            // found only by the zip search below.
            if (new File(ai.nativeLibraryDir, name).exists()) return true;
            List<String> apks = new ArrayList<>();
            apks.add(ai.sourceDir);
            // Split APKs are searched too, because the library may ship in an ABI split rather
            // than the base APK.
            if (ai.splitSourceDirs != null) for (String split : ai.splitSourceDirs) apks.add(split);
            for (String apk : apks) {
                if (apk == null) continue;
                try (ZipFile z = new ZipFile(apk)) {
                    // Every ABI the phone supports is tried, so a 32-bit-only entry still counts
                    // on a 64-bit phone.
                    for (String abi : Build.SUPPORTED_ABIS) {
                        if (z.getEntry("lib/" + abi + "/" + name) != null) return true;
                    }
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        // An unreadable APK or any failure reads as "not carried".
        return false;
    }

    /** Does the APK carry both engines? */
    public static boolean both(Context c) { return hasLib(c, "main_vk") && hasLib(c, "main"); }

    /** Does the phone expose Vulkan 1.1? */
    static boolean vulkan11(Context c) {
        // The feature version packs major<<22 | minor<<12, so 0x401000 is 1.1.0; a higher reported
        // version also passes.
        try { return c.getPackageManager().hasSystemFeature("android.hardware.vulkan.version", 0x401000); }
        catch (Throwable t) { return false; }
    }

    /* A Qualcomm SM8xxx chip, read from the SoC fields of Android 12 and later. */
    public static boolean testedGpu() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
            // String.valueOf turns a null SoC field into "null", which matches neither test
            // instead of throwing.
            final String maker = String.valueOf(Build.SOC_MANUFACTURER);
            final String model = String.valueOf(Build.SOC_MODEL).toUpperCase(Locale.ROOT);
            final boolean qti = maker.equalsIgnoreCase("QTI") || maker.toLowerCase(Locale.ROOT).contains("qualcomm");
            return qti && model.startsWith("SM8");
        } catch (Throwable t) { return false; }
    }

    /** Does the phone expose Vulkan 1.2? */
    static boolean vulkan12(Context c) {
        // 0x402000 is version 1.2.0 in the same packing.
        try { return c.getPackageManager().hasSystemFeature("android.hardware.vulkan.version", 0x402000); }
        catch (Throwable t) { return false; }
    }

    /** One-shot character-animation defaults, applied once per preference flag. */
    static void safeDefaults(Context ctx) {
        try {
            android.content.SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            /* Phones that ran only the first migration: untested GPUs without Vulkan 1.2 go back to
             * graphics-card animation once. */
            if (p.getBoolean("safeDefaults142", false) && !p.getBoolean("safeDefaults143", false)) {
                // The flag is committed before the ini is touched, so this pass runs at most once
                // even if the write throws.
                p.edit().putBoolean("safeDefaults143", true).commit();
                File d = gameDir(ctx);
                if (d != null && !testedGpu() && !vulkan12(ctx)) {
                    MobileSettings.Ini mini = new MobileSettings.Ini(new File(d, "mobile.ini"));
                    mini.set("Graphics", "GpuSkinning", "1");
                    mini.save();
                }
            }
            // Fresh installs set both flags together, so they never enter the block above.
            if (p.getBoolean("safeDefaults142", false)) return;
            p.edit().putBoolean("safeDefaults142", true).putBoolean("safeDefaults143", true).commit();
            // Only an untested GPU with Vulkan 1.2 is moved to processor animation; every other
            // phone keeps its ini.
            if (testedGpu() || !vulkan12(ctx)) return;
            File d = gameDir(ctx);
            if (d == null) return;
            MobileSettings.Ini ini = new MobileSettings.Ini(new File(d, "mobile.ini"));
            ini.set("Graphics", "GpuSkinning", "0");
            ini.save();
            Log.i("CYLAVIK", "safe defaults: Processor character animation (untested GPU "
                    + Build.SOC_MANUFACTURER + " " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "?") + ")");
        } catch (Throwable t) { }
    }

    /** Why the character-animation setting is what it is. */
    static String sSkinWhy = "";

    static void applySkin(Context ctx) {
        try {
            android.content.SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            /* The user's own choice is left alone. */
            if (p.getBoolean("skinUser", false)) { sSkinWhy = "your choice"; return; }
            String v;
            if (p.getBoolean("skinCpu", false)) { v = "0"; sSkinWhy = "graphics check"; }
            else {
                StringBuilder why = new StringBuilder();
                String w = GpuList.skinFor(ctx, why);
                // Null means the phone list has no entry, and mobile.ini is left unchanged.
                if (w == null) return;
                v = "cpu".equals(w) ? "0" : "1";
                sSkinWhy = "phone list: " + why;
            }
            File d = gameDir(ctx);
            if (d == null) return;
            // Processor animation is written only with Vulkan 1.2; a "0" already in the ini stays.
            if ("0".equals(v) && !vulkan12(ctx)) { sSkinWhy = "old DXVK: graphics card"; return; }
            MobileSettings.Ini ini = new MobileSettings.Ini(new File(d, "mobile.ini"));
            // A missing key reads as "1", so a wanted "1" on a missing key writes nothing.
            String cur = ini.get("Graphics", "GpuSkinning", "1");
            if (!v.equals(cur)) { ini.set("Graphics", "GpuSkinning", v); ini.save(); }
            Log.i("CYLAVIK", "character animation: " + ("0".equals(v) ? "processor" : "graphics card")
                    + " (" + sSkinWhy + ")");
        } catch (Throwable t) { }
    }

    /** True unless mobile.ini turns GPU skinning off. */
    static boolean gpuSkin(Context ctx) {
        try {
            File d = gameDir(ctx);
            // A missing game dir or a read failure reports GPU skinning on.
            return d == null || !"0".equals(new MobileSettings.Ini(new File(d, "mobile.ini")).get("Graphics", "GpuSkinning", "1"));
        } catch (Throwable t) { return true; }
    }

    public static String pick(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pick", AUTO);
    }
    public static void setPick(Context c, String v) {
        // A new pick clears fails, crashes and pending, so earlier strikes do not block it.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("pick", v).putInt("fails", 0).putInt("crashes", 0).putBoolean("pending", false).commit();
    }

    static String sChosen = "main";
    static String sWhy = "";

    /** The engine this run is on, and why. */
    public static String nowText() {
        // Anything other than main_vk is shown as Compatible.
        return ("main_vk".equals(sChosen) ? "Vulkan" : "Compatible (DXVK)")
                + (sWhy.isEmpty() ? "" : " - " + sWhy);
    }

    /** Picks the engine library for this run and records the choice. */
    public static String choose(Context c) {
        final boolean hasVk = hasLib(c, "main_vk");
        final boolean hasMain = hasLib(c, "main");
        // safeDefaults runs before applySkin, so the per-phone rules can override the one-shot
        // default.
        safeDefaults(c);
        applySkin(c);
        /* PhonePost follows the tested-GPU check; performance.ini is written only when it changes. */
        try {
            File d = gameDir(c);
            if (d != null) {
                MobileSettings.Ini pi = new MobileSettings.Ini(new File(d, "performance.ini"));
                String want = testedGpu() ? "1" : "0";
                if (!want.equals(pi.get("Video", "PhonePost", ""))) { pi.set("Video", "PhonePost", want); pi.save(); }
            }
        } catch (Throwable ignored) { }
        /* A Test Lab scenario decides the engine; the menu pick is not consulted. */
        if (TestLoop.engine() != null) {
            // Vulkan needs both the library and Vulkan 1.1; the strike record is neither read nor
            // written on this path.
            sChosen = ("main_vk".equals(TestLoop.engine()) && hasVk && vulkan11(c)) ? "main_vk" : "main";
            sWhy = "Test Lab scenario " + TestLoop.scenario;
            return sChosen;
        }
        // With one library present there is nothing to choose, and the strike record stays as it
        // was.
        if (!hasVk) { sChosen = "main"; sWhy = ""; return "main"; }
        if (!hasMain) { sChosen = "main_vk"; sWhy = ""; return "main_vk"; }
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        final int ver = versionCode(c);
        int fails = p.getInt("fails", 0);
        int crashes = p.getInt("crashes", 0);
        // The -1 default makes the first run on any install reset the record.
        if (p.getInt("ver", -1) != ver) { /* a new version code starts a fresh record */
            e.putInt("ver", ver).putBoolean("pending", false);
            fails = 0; crashes = 0;
        }
        File f = gameDir(c);
        File okMark = f != null ? new File(f, "vk11-ok.txt") : null;
        File kill = f != null ? new File(f, "vk11-crashed.txt") : null;
        File parole = f != null ? new File(f, "vk11-reset.txt") : null;
        if (parole != null && parole.exists()) {
            e.putString("pick", AUTO).putBoolean("pending", false); /* the reset marker clears the pick and all strikes */
            fails = 0; crashes = 0;
            try { parole.delete(); } catch (Throwable ignored) { }
            // With p null the pending check is skipped and the pick below reads as AUTO.
            p = null; /* the stored pending flag and pick no longer count for this run */
        }
        // pending means the last run started Vulkan; no ok marker means it did not get far enough,
        // e.g. fails 1 becomes 2.
        if (p != null && p.getBoolean("pending", false)) {
            if (okMark != null && okMark.exists()) fails = 0;  /* the last Vulkan run reached its ok marker */
            else fails++;
        }
        if (kill != null && kill.exists()) { crashes++; }
        File pipeFail = f != null ? new File(f, "vk11-pipefail.txt") : null; /* a pipeline failure counts as at least two fails */
        // Two is the fail limit below, so a pipeline failure alone moves the next choice to
        // Compatible.
        if (pipeFail != null && pipeFail.exists()) { fails = Math.max(fails, 2); try { pipeFail.delete(); } catch (Throwable ignored) { } }
        try {
            // Markers are deleted after being read, so each counts for one run only.
            if (okMark != null) okMark.delete();
            if (kill != null) kill.delete();
        } catch (Throwable ignored) { }
        final String pick = p != null ? p.getString("pick", AUTO) : AUTO;
        StringBuilder gpu = new StringBuilder();
        final String listed = GpuList.engineFor(c, gpu);
        final boolean pending;
        // The order sets priority: a Compatible pick wins, then the strike limits override a
        // Vulkan pick, then the phone list, then the chip check.
        if (COMPAT.equals(pick)) {
            sWhy = "your choice"; pending = false;
        } else if (fails >= 2 || crashes >= 3) {
            /* Two failed Vulkan starts or three crashes rule Vulkan out, even when it was picked. */
            sWhy = "Vulkan did not run well on this phone"; pending = false;
        } else if (VULKAN.equals(pick)) {
            sWhy = "your choice"; pending = true;
        } else if (vulkan11(c) && "vulkan".equals(listed)) {
            sWhy = "auto (phone list: " + gpu + ")"; pending = true;
        } else if ("compat".equals(listed)) {
            sWhy = "auto (phone list: " + gpu + ")"; pending = false;
        } else if (!vulkan11(c) || !testedGpu()) {
            /* No Vulkan 1.1, or an untested GPU: stay on Compatible. */
            sWhy = vulkan11(c) ? "auto: Compatible is safer on this phone" : "this phone has no Vulkan 1.1";
            pending = false;
        } else {
            sWhy = "auto"; pending = true;
        }
        // A saved pending of true makes the next run look for the ok marker.
        e.putInt("fails", fails).putInt("crashes", crashes).putBoolean("pending", pending)
                .putString("lastEngine", pending ? "vulkan" : "compat").commit();
        sChosen = pending ? "main_vk" : "main";
        Log.i("CYLAVIK", "engine: " + sChosen + " (" + sWhy + "; pick " + pick
                + ", fails " + fails + ", crashes " + crashes + ")");
        return sChosen;
    }

    private Renderer() { }
}
