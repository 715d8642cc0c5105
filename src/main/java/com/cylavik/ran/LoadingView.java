/*
 * Draws a full-screen loading screen with a progress bar and a percentage label. A tick that
 * reschedules itself every 16 ms updates both. Until real progress arrives, the tick raises the
 * target along a curve that approaches 90%; after that, setProgress, finishBar and dismiss set the
 * target. Each tick the shown value eases toward the target. dismiss fades the view out, then
 * stops the tick, detaches the view and calls CylavikActivity.loadingGone. revive cancels a fade
 * that is still running.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Loading screen with a progress bar. Until real progress arrives the bar
    creeps toward 90%; dismiss() sends it to full and fades the view out. */
public class LoadingView extends FrameLayout {
    /**
     * Start time for the creep curve; uptimeMillis does not jump when the wall clock is changed.
     */
    private final long born = SystemClock.uptimeMillis();
    /**
     * shown is the fraction Bar draws and pct prints; target is the value it eases toward, both
     * from 0 to 1.
     */
    private float shown, target;
    private boolean real, dismissing;
    private final TextView pct;
    private final Bar bar;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!real) {   // no evidence yet: creep toward 90% and hold there
                float t = (SystemClock.uptimeMillis() - born) / 1000f;
                // The curve is 0.9 × (1 − e^(−t/7)): about 57% after 7 s and 78% after 14 s, and
                // it never reaches 90%. max keeps the target from ever falling.
                target = Math.max(target, 0.9f * (1f - (float) Math.exp(-t / 7f)));
            }
            // Each tick closes 12% of the gap, so going from 0 toward 0.5 the first tick shows
            // 0.06; the snap below ends the endless tail once the gap is under 0.2%.
            shown += (target - shown) * 0.12f;
            if (Math.abs(target - shown) < 0.002f) shown = target;
            bar.invalidate();
            pct.setText(Math.round(shown * 100) + "%");
            // Keeps rescheduling itself; only the fade's end action in dismiss removes it.
            postDelayed(this, 16);
        }
    };

    public LoadingView(Context context) {
        super(context);
        setClickable(true);  // swallow touches while loading
        final DesignScreen screen = new DesignScreen(context, "cylavik_loading");
        addView(screen, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        bar = new Bar(context);
        screen.place(bar, 543, 826, 1077, 848);

        pct = new TextView(context);
        pct.setTextColor(0xfff0d9a0);
        pct.setTypeface(Typeface.SERIF);
        pct.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        pct.setShadowLayer(6f, 0, 0, 0xcc000000);
        pct.setIncludeFontPadding(false);
        // Fixed virtual-space box right of the bar and vertically centered on it,
        // so the text stays anchored as it widens.
        screen.place(pct, 1093, 818, 1200, 856);
        screen.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The text size depends on screen.scale(), so it is recomputed on every layout
                // change instead of once here.
                pct.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * screen.scale());
            }
        });
        tick.run();
    }

    /** Real progress, 0-100. The shown value follows smoothly; a drop of more
        than 30% snaps it down at once. */
    public void setProgress(int percent) {
        real = true;
        // Clamped before dividing, so 150 becomes 1.0 and -5 becomes 0.
        target = Math.max(0, Math.min(100, percent)) / 100f;
        // With shown at 0.8, a target of 0.4 (below 0.5) jumps there at once, while 0.6 eases
        // down.
        if (target < shown - 0.3f) shown = target;
    }

    /** Sprint to full, then fade out and remove the view. */
    public void dismiss() {
        // Repeat calls during a fade are ignored, so only one animation and one end action run.
        if (dismissing) return;
        dismissing = true;
        real = true;
        target = 1f;
        animate().alpha(0f).setStartDelay(80).setDuration(350)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(new Runnable() {
                @Override public void run() {
                    // revive clears dismissing, so an end action that still fires afterwards
                    // leaves the view attached and ticking.
                    if (!dismissing) return; // revived mid-fade
                    removeCallbacks(tick);
                    if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(LoadingView.this);
                    CylavikActivity.loadingGone(LoadingView.this);
                }
            }).start();
    }

    /** Finish the bar to full without fading out. */
    public void finishBar() {
        real = true;
        target = 1f;
    }

    /** Cancel a fade-out/removal in flight and put the view back on screen
        fully opaque. */
    public void revive() {
        // target is left as it is, so a revived bar keeps heading for full.
        if (!dismissing) return;
        dismissing = false;
        animate().cancel();
        setAlpha(1f);
    }

    private final class Bar extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tip = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bar(Context c) { super(c); }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            fill.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                0xff0d4a9a, 0xff2f8cf0, 0xff1a6bd8, 0xff0a3c80}, new float[]{0f, .35f, .7f, 1f},
                Shader.TileMode.CLAMP));
            core.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                0x00bff4ff, 0xcce6fbff, 0x00bff4ff}, null, Shader.TileMode.CLAMP));
        }

        @Override protected void onDraw(Canvas canvas) {
            // Filled width is the view width times shown; nothing is drawn while it is under one
            // pixel.
            float w = getWidth() * shown;
            int h = getHeight();
            if (w < 1) return;
            canvas.drawRect(0, 0, w, h, fill);
            // Lit band across the upper body...
            canvas.drawRect(0, h * .25f, w, h * .6f, core);
            // ...a white fade toward the leading edge...
            tip.setShader(new LinearGradient(w - h * 1.5f, 0, w, 0, 0x00ffffff,
                0xeeffffff, Shader.TileMode.CLAMP));
            // The fade spans 1.5 bar heights behind the head and is clamped at the left edge; a 20
            // px tall bar gets a 30 px fade.
            canvas.drawRect(Math.max(0, w - h * 1.5f), 0, w, h, tip);
            // ...ending in a solid white head.
            tip.setShader(null);
            tip.setColor(0xffffffff);
            // The head is 8% of the height but at least 2 px, so a 20 px bar gets a 2 px head.
            canvas.drawRect(Math.max(0, w - Math.max(2, h * .08f)), 0, w, h, tip);
        }
    }
}
