package com.cylavik.ran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * A ring that fills over the 500 ms a press is held.
 *
 * Nothing appears for the first {@link #SHOW_MS}: a short tap looks like a
 * plain tap, and only a longer hold reveals the ring.
 */
public class PressRing extends View {
    /** Hold time at which the ring is full. */
    static final long FULL_MS = 500;
    /** Shown only after this much of the hold has passed. */
    static final long SHOW_MS = 150;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    /** -1 while idle; otherwise the uptime the current press began. */
    private long downAt = -1;
    /** Finger position in screen coordinates. */
    private float x, y;

    public PressRing(Context c) {
        super(c);
        float d = Ui.dp(c);
        radius = 34 * d;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(5 * d);
        track.setColor(0x55000000);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(5 * d);
        arc.setColor(0xFFE8C46A);
        arc.setStrokeCap(Paint.Cap.ROUND);
        setWillNotDraw(false);
    }

    /** Start the ring at the finger's position (screen coordinates). */
    public void start(float fingerX, float fingerY) {
        x = fingerX;
        y = fingerY;
        // Calling again restarts the timing even while a ring is already running.
        downAt = SystemClock.uptimeMillis();
        invalidate();
    }

    /** Cancel — the press ended before it became a long press. */
    public void stop() {
        // Invalidates only when a ring was active.
        if (downAt >= 0) {
            downAt = -1;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (downAt < 0) return;
        long held = SystemClock.uptimeMillis() - downAt;
        // 120 ms after the ring fills it goes idle. Returning here skips the repost, which ends
        // the animation loop.
        if (held >= FULL_MS + 120) {
            // Well past the full hold: stop drawing.
            downAt = -1;
            return;
        }
        if (held >= SHOW_MS) {
            // Convert the screen position into this view's coordinates.
            int[] at = new int[2];
            // The location is read every frame, so the ring tracks this view if it moves.
            getLocationOnScreen(at);
            float cx = x - at[0];
            float cy = y - at[1];

            // Progress runs over 350 ms after the hidden 150 ms. For example, 325 ms held gives
            // 175 / 350 = 0.5, a half circle.
            float frac = Math.min(1f, (held - SHOW_MS) / (float) (FULL_MS - SHOW_MS));
            RectF b = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawCircle(cx, cy, radius, track);
            // The arc starts at 12 o'clock and grows clockwise.
            canvas.drawArc(b, -90, 360 * frac, false, arc);
        }
        // Redraws every frame while active, including the hidden first 150 ms, so the ring appears
        // on time.
        postInvalidateOnAnimation();
    }
}
