package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shared button look of the client's own menus: the metal plate ({@link #metal}), the
 * purple plate ({@link #purple}) and the muted tab-strip colors ({@link #TAB_OFF_TOP} ..
 * {@link #TAB_OFF_EDGE}).
 */
final class Chrome {

    /**
     * Only static helpers; no instances.
     */
    private Chrome() { }

    /** Muted tab-strip colors. */
    static final int TAB_OFF_TOP = 0xFF4A4756, TAB_OFF_BOT = 0xFF2A2833, TAB_OFF_EDGE = 0xFF6E6A7C;

    /** One metal push button: a bold white sans-serif label with a black drop shadow on
     *  the metal plate. */
    static TextView box(Context ctx, float scale, String label, float sz) {
        TextView t = new TextView(ctx);
        t.setText(label);
        t.setTextColor(0xFFF3F0FA);
        t.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz * scale);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER);
        t.setBackground(metal(scale));
        t.setShadowLayer(2f * scale, 0f, 1f * scale, 0xFF000000);
        Ui.pressEffect(t);
        return t;
    }

    /**
     * The header pair of a menu window: a back button (left) and a close button (right),
     * both running {@code close}.
     */
    static void backAndClose(Context ctx, float scale, FrameLayout rootLayout, Runnable close) {
        // One listener for both buttons, so back and close do the same thing.
        View.OnClickListener c = v -> close.run();
        TextView back = box(ctx, scale, "\u25C0", 24);
        back.setOnClickListener(c);
        // Sizes are design units times scale, rounded; at scale 1.5 the back button is 114x63 px.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(Math.round(76 * scale),
                Math.round(42 * scale), Gravity.CENTER_VERTICAL | Gravity.START);
        bp.leftMargin = Math.round(14 * scale);
        rootLayout.addView(back, bp);
        TextView closeB = box(ctx, scale, "\u2715", 28);
        closeB.setOnClickListener(c);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Math.round(48 * scale),
                Math.round(44 * scale), Gravity.CENTER_VERTICAL | Gravity.END);
        cp.rightMargin = Math.round(12 * scale);
        rootLayout.addView(closeB, cp);
    }

    /** The metal plate: a top-to-bottom grey ramp with a light border. */
    static GradientDrawable metal(float scale) {
        // A new drawable on every call, so each view gets its own bounds and state.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF65626F, 0xFF3C3A45, 0xFF2A2833});
        g.setCornerRadius(5 * scale);
        // At least 1 px, so the border stays visible when 2 * scale rounds to 0.
        g.setStroke(Math.max(1, Math.round(2 * scale)), 0xFF8E8A9C);
        return g;
    }

    /** The purple plate: a top-to-bottom violet ramp with a light border. */
    static GradientDrawable purple(float scale) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF8A62D6, 0xFF6A45B0, 0xFF4E3290});
        g.setCornerRadius(5 * scale);
        g.setStroke(Math.max(1, Math.round(2 * scale)), 0xFFC6B2F0);
        return g;
    }
}
