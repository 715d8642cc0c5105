/*
 * Draws a set of HUD widgets by hand on an Android Canvas, with no layouts or drawables beyond the
 * optional avatar art. Most views work the same way: a set method stores the pushed values, skips
 * the redraw when nothing changed, and calls invalidate, and onDraw paints only from those stored
 * fields. The shared static helpers className, classColor, avatar, portrait and bar let the player
 * card and the party rows decode class bits the same way and draw portraits and bars through the
 * same code. Avatar art is found through the static appContext and cached in a shared map, and
 * Stats is the only view that schedules its own 30-second refresh while attached.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;
import java.util.Locale;

// Custom-drawn HUD views and the drawing helpers they share.
final class HudViews {
    static volatile String myName = "";
    // Name last handed to the player card.
    static volatile String playerName = "";

    private HudViews() {}

    // Class name from the class bitmask; the first matching group wins.
    static String className(int job) {
        // The six masks cover disjoint bits (0 and 6, 1 and 7, 2 and 8, 3 and 9, 4 and 5, 10 and
        // 11), so the order only matters when several groups are set: job 4 gives "Archer", while
        // job 9 has bits 0 and 3 and gives "Brawler" because that check comes first.
        if ((job & 0b01000001) != 0) return "Brawler";
        if ((job & 0b10000010) != 0) return "Swordsman";
        if ((job & 0b100000100) != 0) return "Archer";
        if ((job & 0b1000001000) != 0) return "Shaman";
        if ((job & 0b000110000) != 0) return "Extreme";
        if ((job & 0b110000000000) != 0) return "Gunner";
        return "";
    }

    // Per-class portrait art from the avatar_<class> drawables. Cached per
    // class (missing art included) so redraws don't decode again.
    static Context appContext;
    /**
     * Maps an art key to its decoded bitmap, or to null when no drawable was found. Keeping the
     * nulls means a missing resource is looked up only once. It is read and written only inside
     * synchronized (AVATARS).
     */
    private static final java.util.HashMap<String, Bitmap> AVATARS = new java.util.HashMap<>();

    /**
     * Returns null without caching anything when the class name is empty or appContext is still
     * null. Art therefore starts to appear once appContext is set, and callers must handle null.
     */
    static Bitmap avatar(int job) {
        String cls = className(job).toLowerCase(java.util.Locale.US);
        if (cls.isEmpty() || appContext == null) return null;
        // Extreme and Gunner use the Swordsman art.
        String key = cls.equals("extreme") || cls.equals("gunner") ? "swordsman" : cls;
        // The check, lookup and put run as one step under the map's lock, so two threads asking
        // for the same key can't both decode it.
        synchronized (AVATARS) {
            if (AVATARS.containsKey(key)) return AVATARS.get(key);
            // getIdentifier returns 0 when no drawable has the name "avatar_" + key. That 0 leaves
            // b null, and the null is cached below.
            int id = appContext.getResources().getIdentifier("avatar_" + key, "drawable", appContext.getPackageName());
            Bitmap b = null;
            if (id != 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With inScaled off, the bitmap keeps its pixel size instead of being scaled for
                // screen density. portrait scales it to the disc by its width anyway.
                opts.inScaled = false;
                b = BitmapFactory.decodeResource(appContext.getResources(), id, opts);
            }
            AVATARS.put(key, b);
            return b;
        }
    }

    // ONE portrait drawing used by the card AND the party rows, so both always
    // match: class-colored disc, the avatar clipped to a circle, and a glossy
    // ring. Falls back to a person icon when no avatar art is available.
    static void portrait(Canvas canvas, float cx, float cy, float r, int job) {
        // Passing a null override makes the other overload fall back to avatar(job).
        portrait(canvas, cx, cy, r, job, null);
    }

    // Same, but a specific avatar bitmap instead of the class default.
    // Null falls back to the class art.
    static void portrait(Canvas canvas, float cx, float cy, float r, int job, android.graphics.Bitmap override) {
        // Class accent gradient disc underneath (visible if the art is
        // transparent-edged, and the fallback when there's no art at all).
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The gradient centre sits 0.3r above the disc centre and spreads over 1.2r, so the top of
        // the disc is brightest. The same Paint is reused for the disc, the art and the ring,
        // which is why each shader is cleared after its draw.
        p.setShader(new android.graphics.RadialGradient(
                cx, cy - r * 0.3f, r * 1.2f,
                classColor(job), 0xFF0B0F1A, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, p);
        p.setShader(null);

        // An override bitmap wins over the class art. When both are null, the person icon is drawn
        // instead.
        Bitmap avatar = override != null ? override : avatar(job);
        if (avatar != null) {
            BitmapShader bs = new BitmapShader(avatar,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // One factor taken from the width is used for both axes, so the art keeps its aspect
            // ratio. For example, r = 50 and a 200-pixel-wide bitmap give s = 0.5, so the bitmap
            // maps onto the 100-pixel square at (cx - 50, cy - 50). CLAMP repeats the edge pixels
            // if a tall or short image doesn't fill the circle.
            float s = 2f * r / avatar.getWidth();
            m.setScale(s, s);
            m.postTranslate(cx - r, cy - r);
            bs.setLocalMatrix(m);
            p.setShader(bs);
            canvas.drawCircle(cx, cy, r, p);
            p.setShader(null);
        } else {
            Ui.Icon silhouette = new Ui.Icon(Ui.IconType.PERSON, 0xEEF2F2F2);
            // The icon's box is 1.2r on a side, centred on (cx, cy), so it sits inside the disc
            // with a margin.
            int pad = (int) (r * 1.2f);
            silhouette.setBounds((int) (cx - pad / 2f), (int) (cy - pad / 2f), (int) (cx + pad / 2f), (int) (cy + pad / 2f));
            silhouette.draw(canvas);
        }

        // Glossy gold ring.
        p.setStyle(Paint.Style.STROKE);
        // The stroke is at least 2 px and otherwise 9% of the radius. Drawing the circle at r
        // minus half the stroke keeps the ring inside the disc instead of spilling past r.
        p.setStrokeWidth(Math.max(2f, r * 0.09f));
        p.setShader(new LinearGradient(0, cy - r, 0, cy + r,
                0xFFE8C46A, 0xFF9C7A2E, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r - p.getStrokeWidth() / 2f, p);
    }

    /**
     * Draws a skewed bar: a dark trapezoid track whose right side slopes in by skew at the bottom,
     * a gradient fill of the same slope sized by frac, a gold outline, and optional centred text.
     * frac is clamped to 0..1. Callers pass 0 when the maximum is 0.
     */
    static void bar(Canvas canvas, RectF r, float frac, int c1, int c2, String text) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The skew is 60% of the height. For a 200 x 20 bar that is 12, so the usable length is
        // 200 - 12 = 188.
        float skew = r.height() * 0.60f;
        Path track = new Path();
        track.moveTo(r.left, r.top);
        track.lineTo(r.right, r.top);
        track.lineTo(r.right - skew, r.bottom);
        track.lineTo(r.left, r.bottom);
        track.close();
        p.setColor(0xCC05070D);
        canvas.drawPath(track, p);
        // For the 200 x 20 bar at frac 0.5, inner is 94. A NaN frac survives the clamp, but NaN >
        // 0 is false, so no fill is drawn.
        float inner = (r.width() - skew) * Math.max(0, Math.min(1, frac));
        if (inner > 0) {
            Path fill = new Path();
            fill.moveTo(r.left, r.top);
            // The fill's top edge runs skew further than its bottom, matching the track's slope.
            // In the example the top ends at left + 106 and the bottom at left + 94. At frac 1 the
            // top reaches left + 200 (the right edge) and the bottom reaches right - 12, matching
            // the track exactly.
            fill.lineTo(r.left + inner + skew, r.top);
            fill.lineTo(r.left + inner, r.bottom);
            fill.lineTo(r.left, r.bottom);
            fill.close();
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom, c1, c2, Shader.TileMode.CLAMP));
            canvas.drawPath(fill, p);
            p.setShader(null);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, r.height() * 0.08f));
        p.setColor(0x99E8C46A);
        canvas.drawPath(track, p);
        if (text != null && !text.isEmpty()) {
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFFFFFFFF);
            tp.setTextSize(r.height() * 0.78f);
            tp.setFakeBoldText(true);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setShadowLayer(r.height() * 0.15f, 0, 0, 0xFF000000);
            // Text is centred over the unskewed part of the bar. A baseline 0.36 text-sizes below
            // centerY puts the digits roughly in the middle of the bar.
            canvas.drawText(text, r.left + (r.width() - skew) / 2f,
                    r.centerY() + tp.getTextSize() * 0.36f, tp);
        }
    }

    /**
     * Uses the same masks in the same order as className, so a portrait's color always matches the
     * class name shown. Jobs that match no group get grey.
     */
    static int classColor(int job) {
        if ((job & 0b01000001) != 0) return 0xFFE0654A;
        if ((job & 0b10000010) != 0) return 0xFF4A8FE0;
        if ((job & 0b100000100) != 0) return 0xFF5BC26A;
        if ((job & 0b1000001000) != 0) return 0xFFB06AE0;
        if ((job & 0b000110000) != 0) return 0xFFE8C46A;
        if ((job & 0b110000000000) != 0) return 0xFF5ED6D0;
        return 0xFF8890A8;
    }

    // EXP is shown on the player card; this view only keeps the values.
    static final class ExpBar extends View {
        static final boolean ON_CARD = true;
        private long exp, expMax;

        ExpBar(Context c) { super(c); }

        /**
         * Stores the values only when they change and invalidates. onDraw paints nothing, so the
         * stored values have no visible effect in this view.
         */
        void set(long cur, long max) {
            if (cur == exp && max == expMax) return;
            exp = cur; expMax = max;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {}
    }

    // Update pill: a text label with a thin progress bar until it is ready.
    static final class UpdatePill extends View {
        private float part;
        private boolean ready;
        private String text = "";

        /**
         * Starts hidden. Only a set call with non-empty text makes it visible.
         */
        UpdatePill(Context c) {
            super(c);
            setVisibility(View.GONE);
        }

        boolean hasText() { return !text.isEmpty(); }

        /**
         * Null or empty text hides the pill and clears the text, so hasText() then returns false.
         * part is the progress fraction, clamped only when drawn, and rd marks the ready state.
         */
        void set(String t, float pt, boolean rd) {
            if (t == null || t.isEmpty()) {
                setVisibility(View.GONE);
                text = "";
                return;
            }
            // The early return also requires the pill to be visible. A pill hidden from outside
            // with unchanged values is therefore shown again.
            if (t.equals(text) && pt == part && rd == ready && getVisibility() == View.VISIBLE) return;
            text = t; part = pt; ready = rd;
            setVisibility(View.VISIBLE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0x990A0E19);
            float rad = h / 2f;
            canvas.drawRoundRect(new RectF(0, 0, w, h), rad, rad, p);
            // The progress track runs from 0.4h to w - 0.4h, and the fill width (w - 0.8h) * part
            // equals that track length at part 1. For example, h = 20, w = 120 and part 0.5 give a
            // fill from 8 to 60. Once ready, the bar is gone and the text turns gold.
            if (!ready) {
                p.setColor(0xFF2A2440);
                float bx = h * 0.4f, by = h * 0.8f, bb = h * 0.88f;
                canvas.drawRect(bx, by, w - bx, bb, p);
                p.setColor(0xFFA78BFA);
                canvas.drawRect(bx, by, bx + (w - h * 0.8f) * Math.max(0f, Math.min(1f, part)), bb, p);
            }
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setTextSize(h * 0.5f);
            txt.setFakeBoldText(true);
            txt.setShadowLayer(h * 0.08f, 0, 0, 0xFF000000);
            txt.setColor(ready ? 0xFFFFD75E : 0xFFD8CCFF);
            txt.setTextAlign(Paint.Align.CENTER);
            // The baseline is centred the same way as in bar. It is raised by 0.04h while the
            // progress bar is shown, to leave room for the bar under the text.
            canvas.drawText(text, w / 2f, rad + txt.getTextSize() * 0.34f - (ready ? 0f : h * 0.04f), txt);
        }
    }

    // BTG pill: hidden at state 0; state 2 shows a countdown, any other state
    // the rate in percent. The bar under it shows the permille value.
    static final class BonusPill extends View {
        /**
         * state 0 or below means nothing is drawn, 2 means the countdown form, and any other
         * positive value means the percent form. permille drives both the bar and the percent
         * text.
         */
        private int permille, seconds, state;

        BonusPill(Context c) {
            super(c);
            setVisibility(View.GONE);
        }

        boolean on() { return state > 0; }

        /**
         * Unlike UpdatePill, this set never changes visibility. The pill starts GONE from its
         * constructor, and on() lets callers decide whether to show it.
         */
        void set(int st, int pm, int sec) {
            if (st == state && pm == permille && sec == seconds) return;
            state = st; permille = pm; seconds = sec;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Even if the view has been made visible, states of 0 or below paint nothing.
            if (state <= 0) return;
            float w = getWidth(), h = getHeight();
            float rad = h / 2f;
            boolean wielding = state == 2;
            int accent = wielding ? 0xFFFFD75E : 0xFF7CC8FF;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(0, 0, 0, h, wielding ? 0xE02A2150 : 0xE0141B33, 0xE00A0E19,
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(1f, 1f, w - 1f, h - 1f), rad, rad, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, h * 0.04f));
            p.setColor(wielding ? 0xCCE8C46A : 0x8860A8E0);
            canvas.drawRoundRect(new RectF(1f, 1f, w - 1f, h - 1f), rad, rad, p);
            p.setStyle(Paint.Style.FILL);

            // Progress bar along the bottom.
            float bl = rad * 0.9f, br = w - bl;
            // The bar is at least 3 px thick, with fully rounded ends. Its ends are inset by 0.9
            // of the pill's corner radius, so they stay clear of the rounded pill edges.
            float th = Math.max(3f, h * 0.09f);
            float bt = h * 0.78f, bb = bt + th;
            p.setColor(0xFF3A3360);
            canvas.drawRoundRect(new RectF(bl, bt, br, bb), th / 2f, th / 2f, p);
            p.setColor(accent);
            // The fill is permille / 1000 of the track, clamped. For example, 375 fills 37.5% of
            // the track.
            canvas.drawRoundRect(new RectF(bl, bt, bl + (br - bl) * Math.max(0f, Math.min(1f, permille / 1000f)), bb),
                    th / 2f, th / 2f, p);

            // Hourglass icon.
            float ix = h * 0.42f, iw = h * 0.3f, iTop = h * 0.18f, iBot = h * 0.7f;
            // The hourglass is two triangles meeting at (iCx, iMid), the centre of the icon's box,
            // both filled in the accent color.
            float iMid = (iTop + iBot) / 2f;
            float iRight = ix + iw, iCx = ix + iw / 2f;
            Path upper = new Path();
            upper.moveTo(ix, iTop);
            upper.lineTo(iRight, iTop);
            upper.lineTo(iCx, iMid);
            upper.close();
            Path lower = new Path();
            lower.moveTo(iCx, iMid);
            lower.lineTo(iRight, iBot);
            lower.lineTo(ix, iBot);
            lower.close();
            p.setColor(accent);
            canvas.drawPath(upper, p);
            canvas.drawPath(lower, p);

            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setTextSize(h * 0.44f);
            txt.setFakeBoldText(true);
            txt.setShadowLayer(h * 0.08f, 0, 0, 0xFF000000);
            float ty = h * 0.62f;
            String value;
            if (wielding) {
                // Counts of 60 seconds or more show as minutes and zero-padded seconds, and
                // shorter counts show as seconds. For example, 125 gives "2:05" and 45 gives
                // "45s".
                value = seconds >= 60
                        ? seconds / 60 + ":" + String.format(Locale.US, "%02d", seconds % 60)
                        : seconds + "s";
            } else {
                // Integer division truncates, so 375 permille shows as "37%".
                value = permille / 10 + "%";
            }
            // The label starts after the icon with a gap equal to the icon's top margin, and the
            // value is right-aligned at w - 0.45h.
            float tx = iRight + iTop;
            float right = w - h * 0.45f;
            // The label is left out when it doesn't fit next to the value.
            if (tx + txt.measureText("BTG") + h * 0.25f + txt.measureText(value) <= right) {
                txt.setColor(0xFFF4C850);
                canvas.drawText("BTG", tx, ty, txt);
            }
            txt.setColor(wielding ? 0xFFFFFFFF : 0xFFBFE3FF);
            txt.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(value, right, ty, txt);
        }
    }

    // Stats pill: ping bars, battery, clock and FPS.
    static final class Stats extends View {
        /**
         * -1 in fps, ping or battery means unknown. An unknown fps or ping shows as "--", and an
         * unknown battery hides the battery part. clock is empty until the first tick.
         */
        private boolean charging;
        private int fps = -1, ping = -1, battery = -1;
        boolean showFps = true;
        boolean showPing = false;
        private String clock = "";
        // Refreshes battery and clock every 30 s while attached.
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                readPhone();
                invalidate();
                postDelayed(this, 30000L);
            }
        };

        Stats(Context c) { super(c); }

        void set(int f, int pg) {
            if (f == fps && pg == ping) return;
            fps = f; ping = pg;
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Removing the runnable before posting keeps a detach and reattach from starting a
            // second 30-second chain.
            removeCallbacks(tick);
            post(tick);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }

        private void readPhone() {
            try {
                // Passing a null receiver only reads the last sticky battery broadcast and
                // registers nothing, so no unregister is needed.
                Intent bat = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bat != null) {
                    int level = bat.getIntExtra("level", -1);
                    int scale = bat.getIntExtra("scale", 100);
                    // level and scale give a whole percent, for example 57 of 100 gives 57. A
                    // missing level, or a scale of 0 or less, gives -1.
                    battery = level >= 0 && scale > 0 ? level * 100 / scale : -1;
                    int status = bat.getIntExtra("status", -1);
                    charging = status == 2 || status == 5; // charging or full
                }
            } catch (Exception e) {
                battery = -1;
            }
            // The clock uses the device's 12- or 24-hour setting. It is still read when the
            // battery read throws.
            clock = DateFormat.getTimeFormat(getContext()).format(new Date());
            // No battery or clock in multi-window mode.
            if (getContext() instanceof Activity && ((Activity) getContext()).isInMultiWindowMode()) {
                battery = -1;
                clock = "";
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0x990A0E19);
            // Returns before the background is painted, so with nothing to show the view stays
            // fully transparent.
            if (!showFps && !showPing && battery < 0 && clock.isEmpty()) return;
            // With ping shown, the background starts at the left edge, and otherwise it starts
            // 1.95h left of centre. With FPS shown it runs to the right edge, and otherwise it
            // ends 2.6h right of centre, so the pill hugs only the parts being drawn.
            RectF bg = new RectF(showPing ? 0 : w * 0.5f - h * 1.95f, 0, showFps ? w : w * 0.5f + h * 2.6f, h);
            float rad = h / 2f;
            canvas.drawRoundRect(bg, rad, rad, p);
            if (!showPing) {
                drawMiddle(canvas, w, h);
                if (showFps) drawFps(canvas, w, h);
                return;
            }
            int color;
            // Ping colors: unknown is grey, 45 ms is green, 120 ms is gold and 200 ms or more is
            // red. The same color is used for the bars and the text.
            if (ping < 0) color = 0xFF8890A8;
            else if (ping < 80) color = 0xFF6BD68A;
            else if (ping < 160) color = 0xFFE8C46A;
            else color = 0xFFFF5252;
            p.setColor(color);
            // Four signal bars; only the first is lit while the ping is unknown.
            float x0 = h * 0.45f, bw = h * 0.11f;
            for (int k = 0; k < 4; k++) {
                // The bars grow from 0.22h to 0.61h in steps of 0.13h, with all bottoms at 0.78h
                // and spaced 1.45 bar-widths apart. When the ping is known, all four bars are lit
                // whatever the value, and the strength shows only through the color.
                float bh = (0.22f + 0.13f * k) * h;
                // Once the color is switched to dim, it stays dim for the later bars, so only bar
                // 0 keeps the grey color.
                if (ping < 0 && k > 0) p.setColor(0xFF3A3F4E);
                float bx = x0 + k * bw * 1.45f, by = h * 0.78f;
                float corner = bw * 0.3f;
                canvas.drawRoundRect(new RectF(bx, by - bh, bx + bw, by), corner, corner, p);
            }
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setTextSize(h * 0.52f);
            txt.setFakeBoldText(true);
            txt.setShadowLayer(h * 0.08f, 0, 0, 0xFF000000);
            txt.setColor(color);
            // The text starts just past where a fifth bar would begin, plus 0.2h.
            canvas.drawText(ping < 0 ? "--" : ping + "ms", x0 + bw * 4f * 1.45f + h * 0.2f,
                    rad + txt.getTextSize() * 0.36f, txt);
            drawMiddle(canvas, w, h);
            if (showFps) drawFps(canvas, w, h);
        }

        private void drawFps(Canvas canvas, float w, float h) {
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setTextSize(h * 0.52f);
            txt.setFakeBoldText(true);
            txt.setShadowLayer(h * 0.08f, 0, 0, 0xFF000000);
            txt.setColor(0xFFDDE3F0);
            txt.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned 0.4h from the right edge, so it ends at the same place whatever the
            // number of digits.
            canvas.drawText((fps < 0 ? "--" : String.valueOf(fps)) + " FPS",
                    w - h * 0.4f, h / 2f + txt.getTextSize() * 0.36f, txt);
        }

        // Battery icon with percent, then the clock, around the centre.
        private void drawMiddle(Canvas canvas, float w, float h) {
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setTextSize(h * 0.52f);
            txt.setFakeBoldText(true);
            txt.setShadowLayer(h * 0.08f, 0, 0, 0xFF000000);
            float cy = h / 2f;
            float ty = cy + txt.getTextSize() * 0.36f;
            float cx = w * 0.5f;
            if (battery >= 0) {
                int color;
                if (charging) color = 0xFF6BD68A;
                else if (battery > 40) color = 0xFFDDE3F0;
                else if (battery > 15) color = 0xFFE8C46A;
                else color = 0xFFFF5252;
                // Charging wins over the level and shows green. Otherwise the color is light above
                // 40%, gold from 16 to 40% (for example 30) and red at 15% or below.
                float bw = h * 0.42f, bh = h * 0.24f;
                // The battery body starts 1.55h left of centre, and the clock starts 0.45h right
                // of centre. This keeps both parts near the middle, inside the narrow background
                // used when ping is hidden.
                float bx = cx - h * 1.55f, by = cy - bh / 2f;
                float line = h * 0.04f;
                Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
                icon.setStyle(Paint.Style.STROKE);
                icon.setStrokeWidth(Math.max(1f, line));
                icon.setColor(color);
                float bRight = bx + bw, bBottom = by + bh;
                canvas.drawRoundRect(new RectF(bx, by, bRight, bBottom), line, line, icon);
                icon.setStyle(Paint.Style.FILL);
                canvas.drawRect(bRight, by + bh * 0.3f, bRight + line, by + bh * 0.7f, icon);
                float fl = bx + line;
                // The fill starts one stroke inside the body, and its full length bw - 0.08h
                // leaves one stroke free at each end. At 100% it fills the inside exactly.
                canvas.drawRect(fl, by + line, fl + (bw - h * 0.08f) * battery / 100f, bBottom - line, icon);
                txt.setColor(color);
                canvas.drawText(battery + "%", bRight + h * 0.14f, ty, txt);
            }
            if (!clock.isEmpty()) {
                txt.setColor(0xFFDDE3F0);
                txt.setFakeBoldText(false);
                // The clock is drawn without bold, unlike the other text in this pill.
                canvas.drawText(clock, cx + h * 0.45f, ty, txt);
            }
        }
    }

    // Masthead: big serif wordmark over a small sans subtitle, thin accent
    // rules on the sides.
    static final class Title extends View {
        Title(Context c) { super(c); }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Bold serif wordmark with wide tracking and a soft shadow.
            p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            p.setTextSize(h * 0.42f);
            p.setLetterSpacing(0.12f);
            p.setTextAlign(Paint.Align.CENTER);
            // White to pale blue-grey gradient with a dark shadow.
            p.setShader(new LinearGradient(0, 0, 0, h * 0.45f,
                    0xFFFFFFFF, 0xFFB8C4DA, Shader.TileMode.CLAMP));
            // The gradient spans the top 45% of the view, about the height of the wordmark drawn
            // at a 0.43h baseline.
            p.setShadowLayer(h * 0.06f, 0, 0, 0xAA000000);
            float tx = w / 2f;
            canvas.drawText("CYLAVIK", tx, h * 0.43f, p);
            p.setShader(null);

            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextSize(h * 0.14f);
            p.setLetterSpacing(0.25f);
            p.setColor(0xFFDDE3F0);
            canvas.drawText("RAN ONLINE MOBILE", tx, h * 0.63f, p);

            Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
            rule.setColor(0xCCE8C46A);
            rule.setStrokeWidth(Math.max(1f, h * 0.015f));
            // The two rules sit at 58% of the height, just above the subtitle's 0.63h baseline,
            // and span 8–18% and 82–92% of the width on either side of the centred text.
            float ry = h * 0.58f;
            canvas.drawLine(w * 0.08f, ry, w * 0.18f, ry, rule);
            canvas.drawLine(w * 0.82f, ry, w * 0.92f, ry, rule);
        }
    }

    // The character card: portrait medallion + badge, name, class and level,
    // HP/MP/SP and EXP bars.
    static final class PlayerCard extends View {
        private String name = "";
        private String cls = "";
        private int klass = 0;
        /**
         * These are filled by set. exp and expMax are filled by setExp and drive the fourth bar.
         */
        private int level, hp, hpMax, mp, mpMax, sp, spMax;
        private long exp, expMax;

        PlayerCard(Context c) {
            super(c);
            // Tap or long-press the portrait to open the avatar sheet.
            final android.view.GestureDetector det = new android.view.GestureDetector(c,
                    new android.view.GestureDetector.SimpleOnGestureListener() {
                        // Returning true from onDown makes the detector follow the rest of the
                        // gesture, so it can report a tap or a long press later.
                        @Override public boolean onDown(android.view.MotionEvent e) { return true; }
                        private void open() {
                            // Only opens when the view's context is an Activity. The callback
                            // passed in redraws the card, so a changed portrait shows up.
                            if (getContext() instanceof android.app.Activity)
                                AvatarSheet.open((android.app.Activity) getContext(), name, klass,
                                        new Runnable() { @Override public void run() { invalidate(); } });
                        }
                        @Override public boolean onSingleTapUp(android.view.MotionEvent e) {
                            open();
                            return true;
                        }
                        @Override public void onLongPress(android.view.MotionEvent e) { open(); }
                    });
            setOnTouchListener(new android.view.View.OnTouchListener() {
                private boolean mine;
                @Override public boolean onTouch(android.view.View v, android.view.MotionEvent e) {
                    // The hit test runs only on ACTION_DOWN, and its result in mine covers every
                    // later event of the same gesture.
                    if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                        float r = getHeight() * 0.46f;
                        float dx = e.getX() - (r + 2f), dy = e.getY() - getHeight() / 2f;
                        // The portrait circle has radius r = 0.46h and centre (r + 2, h/2), with
                        // 10% slack on the squared radius, about 4.9% on the radius. With h = 100,
                        // a touch at (90, 50) gives 42² = 1764 ≤ 46² × 1.1 ≈ 2328, so it counts.
                        // The badge centre, about 1.02r from the centre, also falls inside the
                        // slack.
                        mine = dx * dx + dy * dy <= r * r * 1.10f;
                    }
                    if (!mine) return false; // touches outside the portrait pass through
                    det.onTouchEvent(e);
                    return true;
                }
            });
        }

        void setExp(long cur, long max) {
            if (cur == exp && max == expMax) return;
            exp = cur; expMax = max;
            invalidate();
        }

        void set(String nm, int lv, int h, int hm, int m, int mm, int s, int sm, int job) {
            // Also publishes the name to the static playerName. Unlike the other setters, it
            // always redraws, even when nothing changed.
            playerName = nm;
            name = nm; level = lv;
            hp = h; hpMax = hm; mp = m; mpMax = mm; sp = s; spMax = sm;
            klass = job;
            cls = className(job);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float r = h * 0.46f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Card band: panel color fading out to the right.
            p.setShader(new LinearGradient(r, 0, w, 0, 0xCC0D1324, 0x000D1324, Shader.TileMode.CLAMP));
            // The band starts at the portrait's centre and covers 8–92% of the height. Its
            // gradient fades to fully transparent at the right edge.
            canvas.drawRect(r, h * 0.08f, w, h * 0.92f, p);
            p.setShader(null);

            // Avatar medallion: ONE shared portrait drawing (also used by the
            // party rows) + badge.
            float cx = r + 2, cy = h / 2f;
            // AvatarPicker.own(name) supplies the override bitmap, and a null from it falls back
            // to the class art.
            portrait(canvas, cx, cy, r, klass, AvatarPicker.own(name));
            // The badge sits 0.72r right of and above the centre, on the medallion's upper-right
            // rim. It has a dark halo at 1.18 × its radius behind the gold disc.
            float bx = cx + r * 0.72f, by = cy - r * 0.72f, br = r * 0.24f;
            p.setColor(0xFF0B0F1A);
            canvas.drawCircle(bx, by, br * 1.18f, p);
            p.setColor(0xFFF4C850);
            canvas.drawCircle(bx, by, br, p);
            p.setColor(0xFF1C1630); // plus sign
            p.setStrokeWidth(br * 0.32f);
            p.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(bx - br * 0.5f, by, bx + br * 0.5f, by, p);
            canvas.drawLine(bx, by - br * 0.5f, bx, by + br * 0.5f, p);

            // Text and bars start 0.12h right of the portrait's full width, 2r.
            float x = r * 2f + h * 0.12f;

            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setColor(0xFFFFFFFF);
            txt.setFakeBoldText(true);
            txt.setTextSize(h * 0.20f);
            txt.setShadowLayer(h * 0.04f, 0, 0, 0xFF000000);
            canvas.drawText(name, x, h * 0.27f, txt);

            txt.setTextAlign(Paint.Align.RIGHT);
            txt.setColor(0xFFE8C46A);
            String lvTxt = "Lv. " + level;
            canvas.drawText(lvTxt, w - h * 0.25f, h * 0.27f, txt);
            // The level label's width is measured now, at its own size, because the class name
            // drawn at the end is placed to its left.
            float lvW = txt.measureText(lvTxt);

            // HP/MP/SP: skewed bars under the name, with the current and max
            // values printed inside each bar.
            bar(canvas, new RectF(x, h * 0.32f, w - h * 0.05f, h * 0.46f), hpMax > 0 ? (float) hp / hpMax : 0,
                    0xFFFF5A5A, 0xFFB01E28, hp + " / " + hpMax);
            // Each bar's right end is 0.06h further in than the one above (0.05h, 0.11h, 0.17h,
            // 0.23h), which gives the staggered edge. A maximum of 0 gives an empty bar instead of
            // dividing by zero.
            bar(canvas, new RectF(x, h * 0.49f, w - h * 0.11f, h * 0.62f), mpMax > 0 ? (float) mp / mpMax : 0,
                    0xFF5AA8FF, 0xFF1E4FB0, mp + " / " + mpMax);
            bar(canvas, new RectF(x, h * 0.65f, w - h * 0.17f, h * 0.78f), spMax > 0 ? (float) sp / spMax : 0,
                    0xFF7CE07C, 0xFF2E8B3A, sp + " / " + spMax);
            // Own EXP: level progress in percent.
            float expFrac = expMax > 0 ? Math.max(0f, Math.min(1f, (float) exp / expMax)) : 0f;
            // The percent comes from the already clamped fraction. For example, exp 1234 of 5000
            // gives 0.2468, shown as "EXP 24.68%".
            bar(canvas, new RectF(x, h * 0.81f, w - h * 0.23f, h * 0.95f), expFrac,
                    0xFFF0D050, 0xFF9A7410,
                    String.format(java.util.Locale.US, "EXP %.2f%%", expFrac * 100f));

            if (!cls.isEmpty()) {
                txt.setTextAlign(Paint.Align.RIGHT);
                txt.setColor(0xFFA9B0C2);
                txt.setFakeBoldText(false);
                txt.setTextSize(h * 0.12f);
                // Drawn last, because the paint is switched here to a smaller, non-bold grey. It
                // is right-aligned 0.08h left of the level label, on the same baseline as the
                // name.
                canvas.drawText(cls, w - h * 0.25f - lvW - h * 0.08f, h * 0.27f, txt);
            }
        }
    }

    // Party box: one row per tab-separated line.
    static final class Party extends View {
        /**
         * Holds the parsed rows, each row being the tab-split fields of one input line. It starts
         * empty, so nothing is drawn before the first set call.
         */
        private String[][] rows = new String[0][];

        Party(Context c) { super(c); }

        /**
         * Null is treated as empty text.
         */
        void set(String lines) {
            java.util.List<String[]> out = new java.util.ArrayList<>();
            for (String line : (lines == null ? "" : lines).split("\n")) {
                String[] f = line.split("\t"); // name hp hpMax [3] [4] classBits [subtitle]
                // Lines with fewer than six fields are dropped. Java's split also drops trailing
                // empty fields, so "n\t1\t2\t3\t4\t" yields only five fields and is dropped. An
                // empty input yields no rows.
                if (f.length >= 6) out.add(f);
            }
            rows = out.toArray(new String[0][]);
            // The view hides itself when no row survived the filter.
            setVisibility(rows.length == 0 ? View.GONE : View.VISIBLE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Two columns of four rows each; at most eight rows are drawn,
            // filling the left column first.
            float colW = getWidth() / 2f;
            // Each row is a quarter of the height, and each column is half the width.
            float rowH = getHeight() / 4f;
            // The density makes the plate outline about 1 dp thick, and never under 1 px.
            float sp = getResources().getDisplayMetrics().density;
            for (int i = 0; i < rows.length && i < 8; i++) {
                String[] r = rows[i];
                canvas.save();
                // Rows 0–3 stay in the left column, and rows 4–7 shift right by one column width.
                // For example, row 5 is drawn at the second slot of the right column. Every save
                // is paired with the restore at the end of the loop.
                canvas.translate((i / 4) * colW, 0); // column 1 left, 2 right
                float pad = rowH * 0.10f, w = colW - pad;
                float rowTop = (i % 4) * rowH;
                float top = (i % 4) * rowH + rowH * 0.05f;
                float bot = (i % 4) * rowH + rowH * 0.95f;
                // The portrait radius is 0.36 of the row height, with its left edge 0.12 of the
                // row height in from the plate and its centre on the row's middle.
                float pr = rowH * 0.36f, pcx = rowH * 0.12f + pr, pcy = (i % 4) * rowH + rowH / 2f;
                float hpFrac = 0f;
                try {
                    int hpC = Integer.parseInt(r[1]);
                    int hpM = Integer.parseInt(r[2]);
                    // If either HP field isn't a number, or the maximum is 0, hpFrac stays 0. The
                    // row is then drawn as critical, with a red strip and an empty bar. The
                    // fraction isn't clamped here, and bar clamps it when drawing.
                    hpFrac = hpM > 0 ? (float) hpC / hpM : 0f;
                } catch (NumberFormatException ignored) { }
                try { Integer.parseInt(r[3]); Integer.parseInt(r[4]); } catch (NumberFormatException ignored) { }
                Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);

                // 0) PLATE — a dark backing behind the row, fading right-ward,
                // with a thin outline.
                t.setShader(new LinearGradient(0, 0, w, 0, 0xE0121A30, 0x900A0E1C, Shader.TileMode.CLAMP));
                RectF plate = new RectF(0, top, w, bot);
                float pCorner = rowH * 0.08f;
                canvas.drawRoundRect(plate, pCorner, pCorner, t);
                t.setShader(null);
                t.setStyle(Paint.Style.STROKE);
                t.setStrokeWidth(Math.max(1f, sp));
                t.setColor(0xFF27406E);
                canvas.drawRoundRect(plate, pCorner, pCorner, t);
                t.setStyle(Paint.Style.FILL);

                // 1) STATE STRIP — a thin accent on the plate's left edge:
                // red below 30% HP, cyan otherwise.
                t.setColor(hpFrac < 0.3f ? 0xFFFF5A5A : 0xFF3FE0FF);
                // The strip is inset slightly from the plate's top and bottom, and is 5% of the
                // row height wide.
                float inset = rowH * 0.06f;
                canvas.drawRect(0, top + inset, rowH * 0.05f, bot - inset, t);

                // 2) PORTRAIT — the shared medallion plus an outer ring.
                int job = 0;
                try { job = Integer.parseInt(r[5]); } catch (NumberFormatException ignored) { }
                // A class field that isn't a number leaves job at 0, which gives the grey disc and
                // the person icon unless AvatarPicker.remote supplies a bitmap for the name.
                portrait(canvas, pcx, pcy, pr, job, AvatarPicker.remote(r[0], this));
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeWidth(rowH * 0.045f);
                ring.setColor(0xFF2A7FA8);
                canvas.drawCircle(pcx, pcy, pr + rowH * 0.02f, ring);

                // Text starts just past the portrait and ends one pad short of the column edge.
                // Both the HP bar and the subtitle are fitted between these two bounds.
                float x = rowH * 0.12f + pr * 2f + rowH * 0.14f, right = w - pad;
                Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
                txt.setColor(0xFFFFFFFF);
                txt.setFakeBoldText(true);
                txt.setTextSize(rowH * 0.27f);
                txt.setShadowLayer(rowH * 0.05f, 0, 0, 0xFF000000);
                // Name with the HP bar below it.
                canvas.drawText(r[0], x, rowTop + rowH * 0.34f, txt);
                bar(canvas, new RectF(x, rowTop + rowH * 0.46f, right, rowTop + rowH * 0.76f),
                        hpFrac, 0xFFFF6A6A, 0xFFB01E28, r[1] + " / " + r[2]);

                // 3) SUBTITLE under the bar: an "x/y" position is shown as
                // "Here x/y", any other text as-is in bold.
                if (r.length > 6 && !r[6].isEmpty()) {
                    // Text like "12/34" or "12/-5" counts as a position and is drawn in cyan, not
                    // bold, after "Here ". Anything else is drawn in bold amber.
                    boolean named = !r[6].matches("-?\\d+/-?\\d+");
                    Paint sub0 = new Paint(Paint.ANTI_ALIAS_FLAG);
                    sub0.setTextSize(rowH * 0.17f);
                    sub0.setFakeBoldText(named);
                    sub0.setColor(named ? 0xFFFFC86A : 0xFF8FE3FF);
                    sub0.setShadowLayer(rowH * 0.04f, 0, 0, 0xFF000000);
                    String sub = (named ? "" : "Here ") + r[6];
                    float mw = right - x;
                    // Each pass drops two characters and adds "…", so the text shrinks by one
                    // character per pass until it fits or is three characters long. For example,
                    // "Here 12/34" becomes "Here 12/…" and then "Here 12…".
                    while (sub.length() > 3 && sub0.measureText(sub) > mw)
                        sub = sub.substring(0, sub.length() - 2) + "…";
                    canvas.drawText(sub, x, rowTop + rowH * 0.925f, sub0);
                }
                canvas.restore();
            }
        }
    }
}
