package com.cylavik.ran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The on-screen movement stick: a base ring and a knob that follows the finger. The centre is
 * given as fractions of this view's width and height, the diameter as a fraction of its height,
 * so the stick scales with the box it is placed in.
 */
class MoveStick extends View {
    private final float fx, fy, size;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Knob offset from the centre in ring radii, -1..1 on each axis; 0 while not held. */
    private float kx, ky;

    MoveStick(Context c, float fx, float fy, float size) {
        super(c);
        this.fx = fx;
        this.fy = fy;
        this.size = size;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3 * Ui.dp(c));
        ring.setColor(0x99E8C46A);
        knob.setColor(0xB3F2F2F2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = size * getHeight() / 2f;
        float cx = fx * getWidth(), cy = fy * getHeight();
        canvas.drawCircle(cx, cy, r, ring);
        canvas.drawCircle(cx + kx * r, cy + ky * r, r * 0.4f, knob);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            kx = ky = 0;
            CylavikActivity.nativeStick(0f, 0f, false);
        } else {
            float r = size * getHeight() / 2f;
            float dx = (e.getX() - fx * getWidth()) / r, dy = (e.getY() - fy * getHeight()) / r;
            float len = (float) Math.hypot(dx, dy);
            // Past the ring the knob stays on its edge, still pointing at the finger.
            if (len > 1f) {
                dx /= len;
                dy /= len;
            }
            kx = dx;
            ky = dy;
            CylavikActivity.nativeStick(kx, ky, true);
        }
        invalidate();
        return true;
    }
}
