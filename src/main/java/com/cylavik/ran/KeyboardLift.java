package com.cylavik.ran;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;

/** Keeps the focused text field above the software keyboard wherever it is:
 *  the panel's children slide up just enough to clear the field, and snap
 *  back when focus moves on or the keyboard goes away. The game's own keys
 *  (GameKeyboard) are treated as a keyboard too, since they cost the same
 *  screen. */
final class KeyboardLift {
    private KeyboardLift() {}

    static void attach(final ViewGroup panel) {
        attach(panel, null);
    }

    /** keys: the game keyboard the panel also shows (may be null). */
    static void attach(final ViewGroup panel, final GameKeyboard keys) {
        attach(panel, keys, null);
    }

    /** whole: the view to keep clear of the keyboard instead of just the
     *  focused field (may be null); its top is kept on screen. */
    static void attach(final ViewGroup panel, final GameKeyboard keys, final View whole) {
        // An array so the lambdas can update the last keyboard inset they saw.
        final int[] ime = {0};
        final Runnable lift = () -> {
            View focus = panel.findFocus();
            // The taller of the system keyboard and the visible game keys decides the lift.
            int keyboard = Math.max(ime[0],
                    keys != null && keys.getVisibility() == View.VISIBLE ? keys.getHeight() : 0);
            float dy = 0;
            if (keyboard > 0 && focus instanceof EditText) {
                // Measure undisturbed, or we chase our own movement.
                float[] was = new float[panel.getChildCount()];
                for (int i = 0; i < panel.getChildCount(); i++)
                    if (panel.getChildAt(i) != keys) {
                        was[i] = panel.getChildAt(i).getTranslationY();
                        panel.getChildAt(i).setTranslationY(0);
                    }
                Rect r = new Rect();
                (whole != null ? whole : focus).getGlobalVisibleRect(r);
                // Put the offsets back before anything is drawn, so only real changes animate.
                for (int i = 0; i < panel.getChildCount(); i++)
                    if (panel.getChildAt(i) != keys) panel.getChildAt(i).setTranslationY(was[i]);
                int screen = panel.getRootView().getHeight();
                int room = screen - keyboard;
                int margin = Math.round(Ui.dp(panel.getContext()) * 12);
                // On a 2000px screen with an 800px keyboard, room is 1200. A field ending at 1250
                // with a 36px margin needs a lift of 86.
                float need = r.bottom + margin - room;
                if (need > 0) dy = -need;
                // With whole set, the lift is limited so its top stays at least the margin below
                // the screen top, even if its bottom stays covered.
                if (whole != null && r.top + dy < margin) dy = margin - r.top;
            }
            for (int i = 0; i < panel.getChildCount(); i++) {
                View v = panel.getChildAt(i);
                // The game keys never move. Only children whose offset changes are animated.
                if (v != keys && v.getTranslationY() != dy)
                    v.animate().translationY(dy).setDuration(120).start();
            }
        };
        panel.setOnApplyWindowInsetsListener((v, insets) -> {
            // From API 30 only the keyboard inset is read. Older versions use the whole bottom
            // system inset.
            int bottom = Build.VERSION.SDK_INT >= 30
                    ? insets.getInsets(WindowInsets.Type.ime()).bottom
                    : insets.getSystemWindowInsetBottom();
            if (bottom != ime[0]) {
                ime[0] = bottom;
                // The lift runs only when the inset changes, and it is posted so it measures after
                // the new layout.
                panel.post(lift);
            }
            return insets;
        });
        panel.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            // A focus change matters only while some keyboard is showing.
            if (ime[0] > 0 || (keys != null && keys.getVisibility() == View.VISIBLE))
                panel.post(lift);
        });
        if (keys != null) {
            keys.onToggle(lift);
            keys.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (b - t != ob - ot) panel.post(lift); // height changed
            });
        }
    }
}
