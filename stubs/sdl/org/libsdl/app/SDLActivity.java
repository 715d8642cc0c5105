package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A plain stand-in for libSDL's org.libsdl.app.SDLActivity, with only the members this project
 * uses. It loads no library; the key calls stay static native as SDL declares them, so a host
 * (or a test shadow) supplies them.
 */
public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    /** SDL's SDLSurface is a SurfaceView; nothing here needs more than that. */
    protected static SurfaceView mSurface;
    /** The content view: a RelativeLayout holding the surface, overlays go on top of it. */
    protected static ViewGroup mLayout;
    public static boolean mHasFocus, mIsResumedCalled;

    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);

    /** SDL's own list; SDL takes the last entry as the game's main library. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        // SDL asks for the list once while loading, so an override runs here too; nothing is loaded.
        getLibraries();
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }

    /** SDL pauses its game thread here; the stand-in has none, so only the resumed flag drops. */
    protected void pauseNativeThread() {
        mIsResumedCalled = false;
    }

    @Override protected void onResume() {
        super.onResume();
        mIsResumedCalled = true;
    }

    @Override protected void onPause() {
        super.onPause();
        pauseNativeThread();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }

    @Override protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }
}
