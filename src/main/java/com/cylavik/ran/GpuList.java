package com.cylavik.ran;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/** The phone list: per-chip rules for the engine and the character animation, read by Renderer.
 *  The GPU is told by its chip, since no GL context exists before the engine library loads. */
final class GpuList {
    /* chip name prefix, engine ("vulkan" / "compat" / null), animation ("cpu" / "gpu" / null), what
     * it is. The first matching row wins; null leaves that choice to Renderer's own checks. */
    private static final String[][] RULES = {
        // The GPUs Vulkan was tested on (Renderer.testedGpu): Adreno 6xx/7xx.
        { "sm8",     "vulkan", "gpu", "Snapdragon 8 series, Adreno" },
        // Adreno 5xx and older: early Vulkan drivers.
        { "msm8",    "compat", null,  "older Snapdragon, Adreno 5xx or older" },
        // PowerVR GE83xx: Vulkan drivers known to break games.
        { "mt6761",  "compat", null,  "Helio A22, PowerVR GE8300" },
        { "mt6762",  "compat", null,  "Helio P22, PowerVR GE8320" },
        { "mt6765",  "compat", null,  "Helio P35/G35, PowerVR GE8320" },
        { "sc9863",  "compat", null,  "Unisoc SC9863A, PowerVR GE8322" },
    };

    /* The chip names the phone gives: the SoC model from Android 12 on, then hardware and board. */
    private static String[] chip() {
        String soc = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) soc = String.valueOf(Build.SOC_MODEL);
        return (soc + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT).trim().split("\\s+");
    }

    /* The first row whose prefix starts one of the chip names, or null. */
    private static String[] rule() {
        for (String[] r : RULES) for (String name : chip()) if (name.startsWith(r[0])) return r;
        return null;
    }

    /** "vulkan", "compat" or null (no entry); appends what the phone is to why. */
    static String engineFor(Context c, StringBuilder why) {
        String[] r = rule();
        if (r == null || r[1] == null) return null;
        why.append(r[3]);
        return r[1];
    }

    /** "cpu" (processor animation), "gpu" or null (no entry); appends what the phone is to why. */
    static String skinFor(Context c, StringBuilder why) {
        String[] r = rule();
        if (r == null || r[2] == null) return null;
        why.append(r[3]);
        return r[2];
    }

    private GpuList() { }
}
