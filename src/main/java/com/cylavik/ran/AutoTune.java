package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;

/** Remembers that the player set Resolution or Phone Mode by hand, so the launcher's one-time
 *  phone-mode tuning (UpdateActivity.phoneDefaults) leaves them alone from then on. */
final class AutoTune {
    /* Kept beside Renderer's "skinUser", the same kind of hand-made choice. */
    private static final String KEY = "tuneUser";

    static void playerChose(Activity a) {
        a.getSharedPreferences(Renderer.PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply();
    }

    static boolean byHand(Context c) {
        return c.getSharedPreferences(Renderer.PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    private AutoTune() { }
}
