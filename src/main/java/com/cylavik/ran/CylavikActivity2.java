package com.cylavik.ran;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceControlViewHost;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class CylavikActivity2 extends CylavikActivity {
    /** True while our SDL surface is carried by a host on another display. */
    static boolean embedded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tag this process as slot 2 and give its WebView a private data
        // dir before anything touches WebView.
        try { Os.setenv("CYLAVIK_SLOT", "2", true); }
        catch (Throwable t) { Log.w("CYLAVIK", "slot env: " + t); }
        // WebView needs a distinct data directory per process from Android P on, and the suffix
        // must be set before any WebView is created in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try { WebView.setDataDirectorySuffix("slot2"); }
            catch (Throwable t) { Log.w("CYLAVIK", "webview dir: " + t); }
        }
        super.onCreate(savedInstanceState);
        // Gives this slot its own label in the recents list.
        try { setTaskDescription(new ActivityManager.TaskDescription("CYLAVIK \u2022 Slot 2")); }
        catch (Throwable ignored) {}
        DualClient.slotBadge(this);
    }

    // The SurfaceControlViewHost that is currently carrying our picture
    // (API 30). Held so it can be released when we come back.
    private static Object embedHost;
    /** The black box we give the host to carry, with our SDLSurface centred
     *  in it at the surface's own aspect. */
    private static android.widget.FrameLayout embedBox;
    /** The surface's layout params before it was embedded, used again when
     *  it goes back into its window. */
    private static ViewGroup.LayoutParams surfaceParams;

    /** Take our picture out of this window and hand it to a
     *  SurfaceControlViewHost on display {@code dpy}. Returns the host's
     *  SurfacePackage, or null when embedding is not possible. */
    static Object embedAttach(IBinder token, int dpy, int w, int h) {
        // SurfaceControlViewHost exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        if (mSingleton == null || mSurface == null) return null;
        if (token == null) return null;
        // Any earlier embed is returned first, so at most one host carries the surface.
        embedRelease();
        Activity m = mSingleton;
        Display disp = ((DisplayManager) m.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(dpy);
        // Falls back to this activity's own display when the requested id is unknown.
        if (disp == null) disp = m.getDisplay();
        SurfaceControlViewHost host = new SurfaceControlViewHost(m, disp, token);
        // The host carries a black box holding the picture at its own
        // aspect, centred.
        embedBox = new android.widget.FrameLayout(m);
        embedBox.setBackgroundColor(0xff000000);
        android.view.ViewGroup old = (android.view.ViewGroup) mSurface.getParent();
        surfaceParams = mSurface.getLayoutParams();
        // Mark the surface as embedded, focused and resumed before moving it.
        embedded = true;
        mHasFocus = true;
        mIsResumedCalled = true;
        try { ((CylavikActivity) m).splitSound(false); HeatGuard.watching(true); } catch (Throwable ignored) {}
        // One parent at a time: step the surface out of its window FIRST.
        if (old != null) old.removeView(mSurface);
        // Falls back to 16:9 when the surface has not been laid out yet.
        float sratio = (mSurface.getWidth() > 0 && mSurface.getHeight() > 0)
            ? (float) mSurface.getWidth() / mSurface.getHeight()
            : 16f / 9f;
        // Fit the height; if that leaves the picture narrower than the
        // panel, fit the width instead.
        int pw = Math.round(h * sratio), ph;
        // The result always covers the panel. For a 1920x1080 panel: 4:3 gives 1920x1440, 21:9
        // gives 2520x1080, with the overflow centred and clipped.
        if (pw < w) {
            ph = Math.round(w / sratio);
            pw = w;
        } else {
            ph = h;
        }
        android.widget.FrameLayout.LayoutParams lp =
            new android.widget.FrameLayout.LayoutParams(pw, ph, android.view.Gravity.CENTER);
        embedBox.addView(mSurface, lp);
        host.setView(embedBox, w, h);
        embedHost = host;
        Log.i("CYLAVIK", "slot 2 picture embedded " + w + "x" + h
            + " (picture " + pw + "x" + ph + ")");
        return host.getSurfacePackage();
    }

    /** Give the picture back to this window. Does nothing unless embedded. */
    static void embedRelease() {
        if (!embedded || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        // Cleared up front so a second call returns at once, even if the steps below throw.
        embedded = false;
        try {
            if (embedBox != null) embedBox.removeView(mSurface);
            // Put it back as the first child of the layout root, unless
            // something else already reparented it.
            if (mLayout != null && mSurface != null && mSurface.getParent() == null) {
                // Index 0 keeps the surface beneath the layout's other children. Without saved
                // params it fills the parent (-1 is MATCH_PARENT).
                mLayout.addView(mSurface, 0,
                    surfaceParams == null ? new RelativeLayout.LayoutParams(-1, -1) : surfaceParams);
            }
            if (embedHost != null) ((SurfaceControlViewHost) embedHost).release();
        } catch (Throwable t) {
            Log.w("CYLAVIK", "embed release: " + t);
        }
        // Cleared even after a failure, so the next attach starts from a clean state.
        embedHost = null;
        embedBox = null;
        // The sound embedAttach silenced comes back with the picture.
        try { HeatGuard.watching(false); ((CylavikActivity) mSingleton).splitSound(true); } catch (Throwable ignored) {}
        Log.i("CYLAVIK", "slot 2 picture back in its window");
    }

    @Override
    protected void pauseNativeThread() {
        // While embedded our picture is up on another display; keep the
        // game running.
        if (embedded) return;
        super.pauseNativeThread();
    }

    @Override
    protected void onStart() {
        // Back on screen: bring the surface home first.
        if (embedded) embedRelease();
        super.onStart();
    }

    /** Prefs that DualClient marks as per-slot get their own slot-2 file. */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Slot 2 reads and writes a separate file only for names DualClient flags; all others are
        // shared with slot 1.
        return super.getSharedPreferences(DualClient.ownPrefs(name) ? name + "_slot2" : name, mode);
    }
}
