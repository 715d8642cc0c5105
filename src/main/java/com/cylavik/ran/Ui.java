/*
 * Shared look-and-feel helpers: a colour palette, density and font-scale helpers, and factories
 * that build styled buttons, text views and icon tiles. The Icon drawable draws a glyph from the
 * Tabler font when tablerGlyph gives a code point and tabler() manages to load the font. Otherwise
 * it falls back to paths drawn from fractions of its bounds. tabler() copies the font from a raw
 * resource into the cache directory on first use and keeps the result in static fields.
 * RoundButton layers disc, rim, content, cooldown wash and corner markers in onDraw, and each
 * setter triggers a redraw. AttackButton replaces that drawing with a self-animating one.
 */
package com.cylavik.ran;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Shared look-and-feel pieces. */
public final class Ui {
    /**
     * Private constructor: the class only holds static helpers and nested types and is never
     * instantiated.
     */
    private Ui() {}

    // Dark-theme palette (one place to change the look).
    public static final int NIGHT = 0xFF0B0F1A;         // deep backdrop
    public static final int GOLD = 0xFFE8C46A;          // accent
    public static final int GOLD_DARK = 0xFF9C7A2E;     // accent shadow
    public static final int TEXT = 0xFFF2F2F2;          // primary text
    public static final int TEXT_DIM = 0xFFA9B0C2;      // secondary text
    public static final int BLUE = 0xFF2A5FA8;
    public static final int RED = 0xFFB3262B;
    /**
     * The top byte is the alpha channel; unlike the other colours this one is partly transparent,
     * so whatever is behind a panel shows through.
     */
    public static final int PANEL = 0x93141B2D;

    /**
     * Returns the display density factor, not a dp value: callers multiply dp sizes by it, so 22 *
     * d on a density-2 screen gives 44 px.
     */
    public static float dp(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }

    /** Clamp the system font scale to at most 1 so large font settings
     *  don't blow up the compact labels. */
    public static Context capFontScale(Context c) {
        // When the scale is already 1 or below, the original context comes back unchanged.
        // Otherwise a copy of the configuration with only fontScale reset is used to build a new
        // context. Views must be created from the returned context for the cap to apply.
        Configuration cfg = c.getResources().getConfiguration();
        if (cfg.fontScale <= 1f) return c;
        Configuration nc = new Configuration(cfg);
        nc.fontScale = 1f;
        return c.createConfigurationContext(nc);
    }

    /** Rounded rectangle drawable (solid fill, optional stroke). */
    public static GradientDrawable box(int fill, int stroke, float radius, float strokeW) {
        // A stroke colour of 0 means no border. This also means a fully transparent border can't
        // be asked for. The stroke width is truncated to whole pixels, so 1.5 dp at density 1
        // becomes 1 px.
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        if (stroke != 0) g.setStroke((int) strokeW, stroke);
        return g;
    }

    /** Gold pill button when solid, outlined ghost otherwise. */
    public static Button button(Context c, String text, boolean solid) {
        // All sizes are dp values scaled by the density. Solid buttons get dark text on a gold
        // fill. Ghost buttons get gold text on a translucent gold fill with a 1.5 dp gold border.
        // Both use a 22 dp corner radius and are at least 44 dp tall.
        float d = dp(c);
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setTextColor(solid ? NIGHT : GOLD);
        b.setBackground(solid
                ? box(GOLD, 0, 22 * d, 0)
                : box(0x33E8C46A, GOLD, 22 * d, 1.5f * d));
        b.setPadding((int) (26 * d), (int) (10 * d), (int) (26 * d), (int) (10 * d));
        b.setMinHeight((int) (44 * d));
        pressEffect(b);
        return b;
    }

    /**
     * The size argument is in sp, which is the default unit of TextView.setTextSize, so it still
     * follows the (possibly capped) font scale.
     */
    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return t;
    }

    /** Subtle press-down scale so every tap feels responsive. */
    public static void pressEffect(final android.view.View v) {
        // Installs the view's single touch listener, replacing any earlier one. The listener
        // returns false, so the view still handles the event itself and click listeners keep
        // firing. CANCEL also restores full size, so a gesture taken over by a parent never leaves
        // the view shrunk.
        v.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override public boolean onTouch(android.view.View vv, android.view.MotionEvent e) {
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    vv.setScaleX(0.94f); vv.setScaleY(0.94f);
                } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP
                        || e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                    vv.setScaleX(1f); vv.setScaleY(1f);
                }
                return false;
            }
        });
    }

    /** Icon drawable: Tabler font glyph when available, else hand-drawn shapes. */
    public static class Icon extends Drawable {
        /**
         * fill paints solid shapes and font glyphs; line paints the round-capped strokes of the
         * drawn fallbacks. Both start with the same colour.
         */
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final IconType type;

        /**
         * The icon type is fixed for the drawable's life; only colour alpha and filter can change
         * later, through setAlpha and setColorFilter.
         */
        public Icon(IconType type, int color) {
            this.type = type;
            fill.setColor(color);
            fill.setStyle(Paint.Style.FILL);
            line.setColor(color);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Every shape is laid out in an s-by-s square centred in the bounds, where s is the
         * shorter side and (x, y) is the square's top-left corner. With 40×30 bounds at the
         * origin, s is 30, x is 5 and y is 0.
         */
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float s = Math.min(b.width(), b.height());
            float half = s / 2f;
            float x = b.centerX() - half;
            float y = b.centerY() - half;
            // Types with no code point return 0, and then the font is not even requested, so those
            // icons are always drawn by hand.
            char glyph = tablerGlyph(type);
            Typeface font = glyph != 0 ? tabler() : null;
            if (font != null) {
                fill.setTypeface(font);
                fill.setTextSize(s * 0.98f);
                fill.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = fill.getFontMetrics();
                // Subtracting half of ascent plus descent centres the glyph vertically. For
                // example, with an ascent of -36 and a descent of 8 the baseline sits 14 px below
                // the centre.
                canvas.drawText(String.valueOf(glyph), b.centerX(),
                        b.centerY() - (fm.ascent + fm.descent) / 2f, fill);
                return;
            }
            // Hand-drawn fallback on an s×s square at (x, y).
            line.setStrokeWidth(s * 0.09f);
            // A new path per draw, so no figure from a previous frame carries over.
            Path path = new Path();
            switch (type) {
                // Bag: a rounded body in the lower part of the square, with a half-ellipse handle
                // whose arc runs from 180° through the top.
                case BAG: {
                    float r = s * 0.1f;
                    canvas.drawRoundRect(new RectF(x + s * 0.16f, y + s * 0.34f, x + s * 0.84f, y + s * 0.88f),
                            r, r, line);
                    canvas.drawArc(new RectF(x + s * 0.32f, y + s * 0.12f, x + s * 0.68f, y + s * 0.5f),
                            180f, 180f, false, line);
                    break;
                }
                // Person: a head circle plus the top half of an oval as shoulders. The oval
                // reaches 1.2 s, but only its upper half (down to 0.88 s) is drawn, so nothing
                // spills out of the square.
                case PERSON: {
                    float r = s * 0.16f;
                    canvas.drawCircle(b.centerX(), y + s * 0.32f, r, line);
                    canvas.drawArc(new RectF(x + r, y + s * 0.56f, x + s * 0.84f, y + s * 1.2f),
                            180f, 180f, false, line);
                    break;
                }
                case STAR:
                    // Ten points alternate between an outer radius of 0.42 s and an inner radius
                    // of 0.18 s, 36° apart. The first angle is -90°, so point 0 sits straight
                    // above the centre and the star points up.
                    for (int i = 0; i < 10; i++) {
                        double a = i * Math.PI / 5 - Math.PI / 2;
                        float rad = (i % 2 == 0 ? 0.42f : 0.18f) * s;
                        float px = b.centerX() + (float) Math.cos(a) * rad;
                        float py = b.centerY() + (float) Math.sin(a) * rad;
                        if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                    }
                    path.close();
                    canvas.drawPath(path, fill);
                    break;
                case QUEST:
                case HELP: {
                    // The text paint is copied from fill so that text size, typeface and alignment
                    // don't stick to fill. The copy still carries the current colour, alpha and
                    // filter.
                    Paint tp = new Paint(fill);
                    tp.setTextSize(s * 0.78f);
                    tp.setTypeface(Typeface.DEFAULT_BOLD);
                    tp.setTextAlign(Paint.Align.CENTER);
                    canvas.drawCircle(b.centerX(), b.centerY(), s * 0.42f, line);
                    canvas.drawText(type == IconType.QUEST ? "!" : "?", b.centerX(),
                            b.centerY() + s * 0.27f, tp);
                    break;
                }
                // Three horizontal bars at 0.28 s, 0.50 s and 0.72 s, which is 0.22 s apart.
                case MENU:
                    for (int i = 0; i < 3; i++) {
                        float ly = y + (0.28f + i * 0.22f) * s;
                        canvas.drawLine(x + s * 0.18f, ly, x + s * 0.82f, ly, line);
                    }
                    break;
                case EYE:
                case EYE_OFF: {
                    // Two quadratic curves join the left and right corners on the centre line.
                    // Their control points sit 0.18 s beyond the top and bottom of the rectangle,
                    // which gives the almond outline. The filled circle is the pupil.
                    RectF e = new RectF(x + s * 0.1f, y + s * 0.26f, x + s * 0.9f, y + s * 0.74f);
                    float bulge = s * 0.18f;
                    path.moveTo(e.left, b.centerY());
                    path.quadTo(b.centerX(), e.top - bulge, e.right, b.centerY());
                    path.quadTo(b.centerX(), e.bottom + bulge, e.left, b.centerY());
                    canvas.drawPath(path, line);
                    canvas.drawCircle(b.centerX(), b.centerY(), s * 0.11f, fill);
                    // The closed-eye variant adds a slash from the bottom-left to the top-right of
                    // the same inset square.
                    if (type == IconType.EYE_OFF) {
                        float lo = s * 0.16f, hi = s * 0.84f;
                        canvas.drawLine(x + lo, y + hi, x + hi, y + lo, line);
                    }
                    break;
                }
                // Trophy: a filled cup, two side handles, a stem and a base.
                case TROPHY: {
                    float cupL = x + s * 0.28f, cupR = x + s * 0.72f;
                    float r = s * 0.16f;
                    canvas.drawRoundRect(new RectF(cupL, y + s * 0.12f, cupR, y + s * 0.5f), r, r, fill);
                    float hTop = y + r, hBot = y + s * 0.4f;
                    // The left handle sweeps 90° to 270° (its left half); the right handle sweeps
                    // -90° to 90° (its right half).
                    canvas.drawArc(new RectF(x + s * 0.12f, hTop, x + s * 0.36f, hBot), 90f, 180f, false, line);
                    canvas.drawArc(new RectF(x + s * 0.64f, hTop, x + s * 0.88f, hBot), -90f, 180f, false, line);
                    float stemBot = y + s * 0.7f;
                    canvas.drawRect(x + s * 0.45f, y + s * 0.48f, x + s * 0.55f, stemBot, fill);
                    float br = s * 0.04f;
                    canvas.drawRoundRect(new RectF(cupL, stemBot, cupR, y + s * 0.84f), br, br, fill);
                    break;
                }
                // Map: a folded map with three panels. The outline zigzags along the top and
                // bottom edges, and two vertical fold lines join the inner corners.
                case MAP: {
                    float x1 = x + s * 0.12f, x2 = x + s * 0.36f, x3 = x + s * 0.64f, x4 = x + s * 0.88f;
                    float t2 = y + s * 0.14f, t3 = y + s * 0.24f;
                    float b2 = y + s * 0.76f, b3 = y + s * 0.86f;
                    path.moveTo(x1, y + s * 0.22f);
                    path.lineTo(x2, t2);
                    path.lineTo(x3, t3);
                    path.lineTo(x4, y + s * 0.16f);
                    path.lineTo(x4, y + s * 0.78f);
                    path.lineTo(x3, b3);
                    path.lineTo(x2, b2);
                    path.lineTo(x1, y + s * 0.84f);
                    path.close();
                    canvas.drawPath(path, line);
                    canvas.drawLine(x2, t2, x2, b2, line);
                    canvas.drawLine(x3, t3, x3, b3, line);
                    break;
                }
                // Group: two person figures side by side. As with PERSON, only the top half of
                // each body oval is drawn, ending at 0.82 s.
                case GROUP: {
                    float hy = y + s * 0.34f, hr = s * 0.12f;
                    float bt = y + s * 0.56f, bb = y + s * 1.08f;
                    canvas.drawCircle(x + s * 0.34f, hy, hr, line);
                    canvas.drawArc(new RectF(x + s * 0.08f, bt, x + s * 0.6f, bb), 180f, 180f, false, line);
                    canvas.drawCircle(x + s * 0.66f, hy, hr, line);
                    canvas.drawArc(new RectF(x + s * 0.4f, bt, x + s * 0.92f, bb), 180f, 180f, false, line);
                    break;
                }
                // Speech bubble: a rounded box with a small tail path below its lower edge. MACRO
                // adds two text lines of different lengths inside.
                case BUBBLE:
                case MACRO: {
                    float bot = y + s * 0.68f;
                    float r = s * 0.14f;
                    canvas.drawRoundRect(new RectF(x + s * 0.12f, y + s * 0.18f, x + s * 0.88f, bot), r, r, line);
                    path.moveTo(x + s * 0.3f, bot);
                    path.lineTo(x + s * 0.24f, y + s * 0.86f);
                    path.lineTo(x + s * 0.46f, bot);
                    canvas.drawPath(path, line);
                    if (type == IconType.MACRO) {
                        float lx = x + s * 0.28f;
                        float l1 = y + s * 0.36f;
                        canvas.drawLine(lx, l1, x + s * 0.72f, l1, line);
                        float l2 = y + s * 0.5f;
                        canvas.drawLine(lx, l2, x + s * 0.58f, l2, line);
                    }
                    break;
                }
                // Chest: a rounded box split by a lid line, with a small filled square lock
                // straddling that line.
                case CHEST: {
                    float l = x + s * 0.14f, r = x + s * 0.86f;
                    float cr = s * 0.08f;
                    canvas.drawRoundRect(new RectF(l, y + s * 0.26f, r, y + s * 0.82f), cr, cr, line);
                    float lid = y + s * 0.46f;
                    canvas.drawLine(l, lid, r, lid, line);
                    float k = s * 0.56f;
                    canvas.drawRect(x + s * 0.44f, y + s * 0.4f, x + k, y + k, fill);
                    break;
                }
                // Shield: the outline starts at the top centre, runs to the right shoulder, curves
                // down to the point at 0.92 s and back up to the left shoulder. A vertical line
                // marks the middle.
                case SHIELD: {
                    path.moveTo(b.centerX(), y + s * 0.1f);
                    float sy = y + s * 0.24f;
                    path.lineTo(x + s * 0.82f, sy);
                    float cy = y + s * 0.7f;
                    path.quadTo(x + s * 0.8f, cy, b.centerX(), y + s * 0.92f);
                    path.quadTo(x + s * 0.2f, cy, x + s * 0.18f, sy);
                    path.close();
                    canvas.drawPath(path, line);
                    canvas.drawLine(b.centerX(), y + s * 0.28f, b.centerX(), y + s * 0.74f, line);
                    break;
                }
                case GEAR: {
                    // Gear: eight radial teeth, 45° apart, run from 0.26 s to 0.40 s out from the
                    // centre. They surround a 0.24 s ring and a filled hub.
                    float cx = b.centerX(), cy = b.centerY();
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        canvas.drawLine(cx + (float) Math.cos(a) * s * 0.26f, cy + (float) Math.sin(a) * s * 0.26f,
                                cx + (float) Math.cos(a) * s * 0.4f, cy + (float) Math.sin(a) * s * 0.4f, line);
                    }
                    canvas.drawCircle(cx, cy, s * 0.24f, line);
                    canvas.drawCircle(cx, cy, s * 0.08f, fill);
                    break;
                }
                // Cart: an open path from the handle through the basket outline, plus two filled
                // wheels at 0.8 s.
                case CART: {
                    float top = y + s * 0.2f;
                    path.moveTo(x + s * 0.08f, top);
                    path.lineTo(x + s * 0.22f, top);
                    float base = y + s * 0.64f;
                    path.lineTo(x + s * 0.34f, base);
                    path.lineTo(x + s * 0.8f, base);
                    float edge = y + s * 0.32f;
                    path.lineTo(x + s * 0.9f, edge);
                    path.lineTo(x + s * 0.26f, edge);
                    canvas.drawPath(path, line);
                    float wy = y + s * 0.8f, wr = s * 0.07f;
                    canvas.drawCircle(x + s * 0.4f, wy, wr, fill);
                    canvas.drawCircle(x + s * 0.74f, wy, wr, fill);
                    break;
                }
                case RUN:
                case WALK:
                    // One chevron for walk, two for run.
                    for (float k : type == IconType.RUN ? new float[]{0.22f, 0.5f} : new float[]{0.36f}) {
                        float tail = x + s * k;
                        float tip = x + (k + 0.22f) * s;
                        float mid = y + s * 0.5f;
                        canvas.drawLine(tail, y + s * 0.26f, tip, mid, line);
                        canvas.drawLine(tip, mid, tail, y + s * 0.74f, line);
                    }
                    break;
                case POWER:
                    // The arc starts at -60° and sweeps 300° clockwise, ending at -120°. That
                    // leaves a 60° gap centred on the top, and the vertical line fills the gap.
                    canvas.drawArc(new RectF(x + s * 0.18f, y + s * 0.2f, x + s * 0.82f, y + s * 0.84f),
                            -60f, 300f, false, line);
                    canvas.drawLine(b.centerX(), y + s * 0.1f, b.centerX(), y + s * 0.48f, line);
                    break;
                // Sword: a filled blade from the top-right towards the centre, a crossguard line
                // across its base, and a handle line down to the bottom-left.
                case SWORD: {
                    float far = s * 0.86f, near = s * 0.14f;
                    float bladeL = x + s * 0.34f;
                    path.moveTo(x + far, y + s * 0.1f);
                    path.lineTo(x + s * 0.9f, y + near);
                    path.lineTo(x + s * 0.42f, y + s * 0.62f);
                    path.lineTo(bladeL, y + s * 0.54f);
                    path.close();
                    canvas.drawPath(path, fill);
                    canvas.drawLine(x + s * 0.22f, y + s * 0.5f, x + s * 0.48f, y + s * 0.76f, line);
                    canvas.drawLine(bladeL, y + s * 0.66f, x + near, y + far, line);
                    break;
                }
                // Hand: a downward arrow over an open tray.
                case HAND: {
                    float mx = x + s * 0.5f;
                    canvas.drawLine(mx, y + s * 0.12f, mx, y + s * 0.58f, line);
                    float ay = y + s * 0.42f;
                    path.moveTo(x + s * 0.3f, ay);
                    path.lineTo(mx, y + s * 0.64f);
                    path.lineTo(x + s * 0.7f, ay);
                    canvas.drawPath(path, line);
                    // The reset stops the next drawPath from stroking the arrow a second time. The
                    // tray path is left open at the top.
                    path.reset();
                    float tl = x + s * 0.16f, tt = y + s * 0.62f;
                    float tr = x + s * 0.84f, tb = y + s * 0.84f;
                    path.moveTo(tl, tt);
                    path.lineTo(tl, tb);
                    path.lineTo(tr, tb);
                    path.lineTo(tr, tt);
                    canvas.drawPath(path, line);
                    break;
                }
                // Crosshair: a ring with four ticks that run from 0.16 s to 0.46 s out from the
                // centre, so they cross the ring. There is a dot at the centre.
                case CROSSHAIR: {
                    float cx = b.centerX(), cy = b.centerY();
                    canvas.drawCircle(cx, cy, s * 0.3f, line);
                    float outer = s * 0.46f, inner = s * 0.16f;
                    canvas.drawLine(cx, cy - outer, cx, cy - inner, line);
                    canvas.drawLine(cx, cy + inner, cx, cy + outer, line);
                    canvas.drawLine(cx - outer, cy, cx - inner, cy, line);
                    canvas.drawLine(cx + inner, cy, cx + outer, cy, line);
                    canvas.drawCircle(cx, cy, s * 0.06f, fill);
                    break;
                }
                // Potion: a filled round flask at 0.62 s down, with a narrow neck from 0.2 s to
                // 0.42 s and a wider rim above it.
                case POTION: {
                    float k = s * 0.62f, n = s * 0.42f;
                    float neckTop = y + s * 0.2f;
                    canvas.drawCircle(b.centerX(), y + k, s * 0.26f, fill);
                    canvas.drawRect(x + n, neckTop, x + s * 0.58f, y + n, fill);
                    canvas.drawRect(x + s * 0.38f, y + s * 0.12f, x + k, neckTop, fill);
                    break;
                }
                // Swap: two horizontal arrows. The top one points right and the bottom one points
                // left, and each has a single barb.
                case SWAP: {
                    float a = s * 0.36f, c = s * 0.64f;
                    float topY = y + a, rightX = x + s * 0.8f;
                    canvas.drawLine(x + s * 0.16f, topY, rightX, topY, line);
                    canvas.drawLine(x + c, y + s * 0.22f, rightX, topY, line);
                    float botY = y + c, leftX = x + s * 0.2f;
                    canvas.drawLine(x + s * 0.84f, botY, leftX, botY, line);
                    canvas.drawLine(x + a, y + s * 0.78f, leftX, botY, line);
                    break;
                }
                // Close: two diagonals of the square inset by 0.24 s on every side.
                case CLOSE: {
                    float lo = s * 0.24f, hi = s * 0.76f;
                    canvas.drawLine(x + lo, y + lo, x + hi, y + hi, line);
                    canvas.drawLine(x + hi, y + lo, x + lo, y + hi, line);
                    break;
                }
                // Paw: a filled oval pad, with four toe circles given as fractions of s.
                case PAW: {
                    canvas.drawOval(new RectF(x + s * 0.3f, y + s * 0.5f, x + s * 0.7f, y + s * 0.86f), fill);
                    float[][] toes = {{0.2f, 0.42f}, {0.38f, 0.24f}, {0.62f, 0.24f}, {0.8f, 0.42f}};
                    for (float[] toe : toes) {
                        canvas.drawCircle(x + toe[0] * s, y + toe[1] * s, s * 0.085f, fill);
                    }
                    break;
                }
                // Wheel: a rim, a hub and six spokes 60° apart.
                case WHEEL:
                    canvas.drawCircle(b.centerX(), b.centerY(), s * 0.38f, line);
                    canvas.drawCircle(b.centerX(), b.centerY(), s * 0.08f, fill);
                    for (int i = 0; i < 6; i++) {
                        double a = i * Math.PI / 3;
                        canvas.drawLine(b.centerX(), b.centerY(), b.centerX() + (float) Math.cos(a) * s * 0.38f,
                                b.centerY() + (float) Math.sin(a) * s * 0.38f, line);
                    }
                    break;
                // Chart: three filled bars on a common base at 0.84 s, with tops at 0.52 s, 0.18 s
                // and 0.38 s.
                case CHART: {
                    float k = s * 0.18f, base = y + s * 0.84f;
                    canvas.drawRect(x + k, y + s * 0.52f, x + s * 0.36f, base, fill);
                    canvas.drawRect(x + s * 0.41f, y + k, x + s * 0.59f, base, fill);
                    canvas.drawRect(x + s * 0.64f, y + s * 0.38f, x + s * 0.82f, base, fill);
                    break;
                }
                case FIST: {
                    // Four knuckles, each 0.14 s wide and stepped 0.15 s apart, so the first spans
                    // 0.20 s to 0.34 s and the last spans 0.65 s to 0.79 s, matching the palm's
                    // right edge.
                    for (int i = 0; i < 4; i++) {
                        float o = i * 0.15f;
                        float kr = s * 0.07f;
                        canvas.drawRoundRect(new RectF(x + (o + 0.2f) * s, y + s * 0.16f,
                                x + (o + 0.34f) * s, y + s * 0.46f), kr, kr, fill);
                    }
                    float pr = s * 0.12f;
                    canvas.drawRoundRect(new RectF(x + s * 0.2f, y + s * 0.4f, x + s * 0.79f, y + s * 0.8f),
                            pr, pr, fill);
                    float wr = s * 0.04f;
                    canvas.drawRoundRect(new RectF(x + s * 0.3f, y + s * 0.78f, x + s * 0.7f, y + s * 0.92f),
                            wr, wr, fill);
                    // The crease paint copies the line paint's stroke settings but takes its own
                    // fixed dark colour and a thinner width.
                    Paint crease = new Paint(line);
                    crease.setColor(0xFF0A0D16);
                    crease.setStrokeWidth(s * 0.05f);
                    float k = s * 0.58f;
                    canvas.drawLine(x + s * 0.24f, y + k, x + k, y + s * 0.52f, crease);
                    break;
                }
                // Each constant of IconType has a case above; a new constant without a case would
                // draw nothing.
                default:
                    break;
            }
        }

        /**
         * The alpha is applied to both paints, so glyph and drawn icons fade alike. The paint
         * copies made in draw pick it up from there.
         */
        @Override public void setAlpha(int a) {
            fill.setAlpha(a);
            line.setAlpha(a);
        }

        /**
         * Like alpha, the colour filter is shared by both paints, so a tint applies to every
         * drawing path.
         */
        @Override public void setColorFilter(ColorFilter cf) {
            fill.setColorFilter(cf);
            line.setColorFilter(cf);
        }

        /**
         * Reported as translucent because most of the square is left transparent around the shape.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Shared, process-wide cache of the font. tablerTried records that a load was attempted, so a
     * null tabler after that means "unavailable", not "not tried yet".
     */
    private static Typeface tabler;
    private static boolean tablerTried;

    /** The Tabler Icons font, loaded from res/raw (extracted to cache once). */
    static Typeface tabler() {
        // Once an attempt has been made, the cached result, which may be null, is returned without
        // touching resources again. Icon.draw calls this on every frame.
        if (tablerTried) return tabler;
        android.content.Context app = HudViews.appContext;
        // Without an application context the call returns null but leaves tablerTried false, so a
        // later call with the context set tries again.
        if (app == null) return null;
        // The flag is set before loading, so a failed load is not retried in this process and
        // icons stay hand-drawn.
        tablerTried = true;
        try {
            // getIdentifier returns 0 when the raw resource is missing. The copy is then skipped,
            // but a font file already in the cache is still used.
            int id = app.getResources().getIdentifier("tabler_icons", "raw", app.getPackageName());
            // The cache file survives restarts, so the copy normally happens once. It is repeated
            // only after the cache has been cleared.
            java.io.File f = new java.io.File(app.getCacheDir(), "tabler_icons.ttf");
            if (id != 0 && !f.exists()) {
                try (java.io.InputStream in = app.getResources().openRawResource(id);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                    // The data is copied in 64 KiB chunks until read reports end of stream.
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                } catch (Throwable e) {
                    // A partly written file is removed so a later run won't load a truncated font.
                    // The error is rethrown so the outer handler records the font as unavailable.
                    f.delete();
                    throw e;
                }
            }
            // Any error while creating the typeface also lands in the outer catch, which leaves
            // tabler null.
            if (f.exists()) tabler = Typeface.createFromFile(f);
        } catch (Throwable ignored) { tabler = null; }
        return tabler;
    }

    /** Tabler codepoint per icon type (0 = hand-drawn fallback). */
    static char tablerGlyph(IconType t) {
        // Each listed type maps to a fixed code point in the icon font. Every other type returns
        // 0, which makes Icon.draw skip the font.
        switch (t) {
            case BAG:      return (char) 0xef47;
            case PERSON:   return (char) 0xf7d0;
            case STAR:     return (char) 0xea38;
            case QUEST:    return (char) 0xf51a;
            case MENU:     return (char) 0xedba;
            case EYE:      return (char) 0xea9a;
            case EYE_OFF:  return (char) 0xecf0;
            case TROPHY:   return (char) 0xeb45;
            case MAP:      return (char) 0xeae7;
            case GROUP:    return (char) 0xfa21;
            case BUBBLE:   return (char) 0xeaed;
            case MACRO:    return (char) 0xeaee;
            case CHEST:    return (char) 0xea45;
            case SHIELD:   return (char) 0xf358;
            case GEAR:     return (char) 0xeb20;
            case CART:     return (char) 0xeb25;
            case RUN:      return (char) 0xec82;
            case WALK:     return (char) 0xec87;
            case POWER:    return (char) 0xeb0d;
            default: return 0;
        }
    }

    /**
     * The available icon shapes. Each one has a drawn fallback in Icon.draw, and some also have a
     * font glyph in tablerGlyph.
     */
    public enum IconType {
        SWORD, HAND, BUBBLE, MENU, GEAR, EYE, EYE_OFF, POTION,
        SWAP, CLOSE, BAG, PERSON, STAR, QUEST, MAP, MACRO,
        HELP, FIST, CART, TROPHY, SHIELD, PAW, WHEEL,
        GROUP, CHART, CHEST, POWER, RUN, WALK, CROSSHAIR
    }

    /** Compact square function tile: icon over a label. */
    public static TextView tile(Context c, IconType type, String label) {
        // The tile is a TextView: an 8.5 sp single-line label, cut off with an ellipsis when too
        // long, and a 16 dp gold icon above it.
        float d = dp(c);
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextColor(TEXT);
        t.setTextSize(8.5f);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER);
        Icon icon = new Icon(type, GOLD);
        int is = (int) (16 * d);
        // setCompoundDrawables needs explicit bounds, so the icon is sized here; without them it
        // would be drawn with zero size.
        icon.setBounds(0, 0, is, is);
        t.setCompoundDrawables(null, icon, null, null);
        int pad = (int) (2 * d);
        t.setCompoundDrawablePadding(pad);
        t.setPadding(pad, (int) (4 * d), pad, (int) (3 * d));
        // The background is a faint white fill with a 1 dp translucent gold border and a 9 dp
        // corner radius.
        t.setBackground(box(0x22FFFFFF, 0x55E8C46A, 9 * d, d * 1f));
        pressEffect(t);
        return t;
    }

    /** Glossy round button: icon, picture or text, with cooldown wash,
     *  badges and a count. */
    public static class RoundButton extends View {
        /**
         * Base disc colour; onDraw brightens it while the button is held down.
         */
        private final int tint;
        private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Icon icon;
        /**
         * cd is the remaining cooldown fraction, kept within 0 to 1. The string fields below use
         * an empty string to mean "hidden", and their setters turn null into an empty string.
         */
        private float cd;          // 0..1 remaining
        private String cdText = "";
        private String badge = "";
        private String count = "";   // bottom-right count
        private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint picPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint badgeBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint num = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap pic;
        private String big = "";      // big centred text
        private String small = "";    // tiny corner text
        private String points = "";   // red points badge (top-right)
        private boolean dot;          // "!" alert marker (top-right)
        private boolean armed;        // pulsing gold ring
        private boolean down;

        /**
         * The label and corner paints get a centred, bold, shadowed text style once here. The rim
         * paint's width and shader are recomputed in onDraw from the view size.
         */
        public RoundButton(Context ctx, int tint) {
            super(ctx);
            this.tint = tint;
            rim.setStyle(Paint.Style.STROKE);
            label.setColor(Ui.TEXT);
            label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            label.setTextAlign(Paint.Align.CENTER);
            label.setShadowLayer(3f, 0f, 1f, 0xCC000000);
            corner.setColor(GOLD);
            corner.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            corner.setTextAlign(Paint.Align.CENTER);
            corner.setShadowLayer(3f, 0f, 1f, 0xCC000000);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); // shadow layer
        }

        /**
         * The icon is drawn in the primary text colour. In onDraw a picture takes precedence over
         * the icon, and the icon over the big text.
         */
        public RoundButton icon(IconType t) {
            this.icon = new Icon(t, Ui.TEXT);
            invalidate();
            return this;
        }

        /** Picture clipped into the disc. */
        public RoundButton picture(Bitmap b) {
            // Passing null clears the picture, so the icon or big text shows again.
            this.pic = b;
            invalidate();
            return this;
        }

        /** 0..1 remaining cooldown. Redrawn only on change. */
        public void setCooldown(float remaining01, float seconds) {
            // The fraction is clamped first, so 1.4 becomes 1 and -0.2 becomes 0. The redraw
            // happens only when the clamped value changed or the overlay text has to be cleared,
            // so calling this every frame is cheap.
            float f = Math.max(0f, Math.min(1f, remaining01));
            if (f != cd || !"".equals(cdText)) {
                cd = f; cdText = "";
                invalidate();
            }
        }

        public RoundButton badge(String t) {
            // This text appears in the gold-rimmed circle at the top-left. It is separate from
            // setBadge, which feeds the red bubble at the top-right.
            this.badge = t == null ? "" : t;
            invalidate();
            return this;
        }

        /** Red "!" alert marker (top-right); hides the points bubble. */
        public void setDot(boolean show) {
            // While the dot is shown, onDraw skips the points bubble, because both occupy the
            // top-right corner.
            if (show != dot) { dot = show; invalidate(); }
        }

        /** Red points bubble (top-right). Text length drives size. */
        public void setBadge(String v) {
            if (v == null) v = "";
            // The redraw happens only on a real change, so callers may push the same value
            // repeatedly.
            if (!v.equals(points)) { points = v; invalidate(); }
        }

        /** Count (bottom-right). Empty = hidden. */
        public void setCount(String v) {
            if (v == null) v = "";
            // The same change check as setBadge applies to the count.
            if (!v.equals(count)) { count = v; invalidate(); }
        }

        public RoundButton big(String t) {
            // The text is shown only when there is neither a picture nor an icon.
            this.big = t == null ? "" : t;
            invalidate();
            return this;
        }

        public RoundButton small(String t) {
            // Besides showing this label near the bottom, a non-empty value shifts the icon up by
            // 0.1 r to make room.
            this.small = t == null ? "" : t;
            invalidate();
            return this;
        }

        /** Draws a pulsing gold ring while armed. */
        public void setArmed(boolean a) { armed = a; invalidate(); }

        public void setDown(boolean down) {
            // The 0.92 scale is the pressed state that AttackButton detects by checking getScaleX
            // against 0.99. The redraw applies the brighter disc and rim colours.
            this.down = down;
            setScaleX(down ? 0.92f : 1f);
            setScaleY(down ? 0.92f : 1f);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The radius leaves a 2 px margin inside the smaller side, so anti-aliased edges are
            // not cut off.
            float r = Math.min(w, h) / 2f - 2f;
            float cx = w / 2f, cy = h / 2f;
            // Glossy disc: tint highlight → shadow at the rim.
            int hi = down ? brighten(tint) | 0xFF000000 : tint;
            // The gradient centre sits 0.4 r above the middle with radius 1.3 r, so the top looks
            // lit and the rim fades to near-black.
            disc.setShader(new android.graphics.RadialGradient(
                    cx, cy - r * 0.4f, r * 1.3f, hi,
                    0xF00A0D16, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, disc);
            // Gold rim.
            rim.setStrokeWidth(Math.max(2f, r * 0.07f));
            // The rim is never thinner than 2 px. It is inset by half its width so it stays inside
            // the disc. For r = 50 the width is 3.5 and the circle radius is 48.25.
            rim.setShader(new android.graphics.LinearGradient(
                    0, cy - r, 0, cy + r, down ? 0xFFFFF1C2 : GOLD,
                    GOLD_DARK, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r - rim.getStrokeWidth() / 2f, rim);

            // Armed: pulsing gold ring.
            if (armed) {
                // t oscillates between 0 and 1 over about 0.94 s (2π × 150 ms). The ring's alpha
                // runs from 120 to 255 and is shifted into the top byte over the gold colour, so t
                // = 0.5 gives alpha 187.
                float t = (float) Math.sin(android.os.SystemClock.uptimeMillis() / 150.0) * .5f + .5f;
                Paint a = new Paint(Paint.ANTI_ALIAS_FLAG);
                a.setStyle(Paint.Style.STROKE);
                a.setStrokeWidth(r * .16f);
                a.setColor(((int) (120 + t * 135)) << 24 | 0x00E8C46A);
                canvas.drawCircle(cx, cy, r - r * .08f, a);
                // Each armed frame schedules the next one. After setArmed(false) the redraw loop
                // ends with the next draw.
                postInvalidateOnAnimation();
            }

            if (pic != null) {
                // Cover mode: the bitmap clipped to the disc.
                float pr = r * 0.84f;
                // save and restore limit the circular clip to the picture. The bitmap is stretched
                // into a square of radius 0.84 r, without keeping its aspect ratio.
                canvas.save();
                android.graphics.Path clip = new android.graphics.Path();
                clip.addCircle(cx, cy, pr, android.graphics.Path.Direction.CW);
                canvas.clipPath(clip);
                RectF dst = new RectF(cx - pr, cy - pr, cx + pr, cy + pr);
                canvas.drawBitmap(pic, null, dst, picPaint);
                canvas.restore();
            } else if (icon != null) {
                // The icon's square side is r, computed in whole pixels.
                int is = (int) (r * 1.0f);
                icon.setBounds((int) (cx - is / 2), (int) (cy - is / 2 - (small.isEmpty() ? 0 : r * 0.1f)),
                        (int) (cx + is / 2), (int) (cy + is / 2 - (small.isEmpty() ? 0 : r * 0.1f)));
                icon.draw(canvas);
            } else if (!big.isEmpty()) {
                // One or two characters get 0.85 r text; longer strings drop to 0.55 r. Setting
                // the baseline 0.36 of the size below the centre roughly centres the digits. For r
                // = 40 and "12" the size is 34 and the baseline is cy + 12.24.
                label.setTextSize(r * (big.length() > 2 ? 0.55f : 0.85f));
                canvas.drawText(big, cx, cy + label.getTextSize() * 0.36f, label);
            }
            // Tiny corner label.
            if (!small.isEmpty()) {
                corner.setTextSize(r * .36f);
                canvas.drawText(small, cx, cy + r * 0.72f, corner);
            }
            // Cooldown wash + overlay text.
            if (cd > 0f) {
                // The wash is a pie wedge that starts at 12 o'clock and sweeps clockwise for the
                // remaining fraction. With cd = 0.25 it covers 12 to 3 o'clock.
                shade.setColor(0xA0000000);
                float rr = r * 0.86f;
                canvas.drawArc(new RectF(cx - rr, cy - rr, cx + rr, cy + rr),
                        -90, 360f * cd, true, shade);
                if (!cdText.isEmpty()) {
                    num.setColor(0xFFFFFFFF);
                    num.setTextAlign(Paint.Align.CENTER);
                    num.setFakeBoldText(true);
                    num.setTextSize(r * .5f);
                    num.setShadowLayer(r * .12f, 0, 0, 0xFF000000);
                    canvas.drawText(cdText, cx, cy + num.getTextSize() * .36f, num);
                }
            }
            // Badge, top-left.
            if (!badge.isEmpty()) {
                // The badge is a 0.3 r circle centred 0.72 r up and to the left of the centre.
                float br = r * .30f;
                float bcx = cx - r * .72f, bcy = cy - r * .72f;
                badgeBg.setColor(0xF00B0F1A);
                canvas.drawCircle(bcx, bcy, br, badgeBg);
                badgeBg.setColor(GOLD);
                // badgeBg is shared with the points bubble and the dot, so its style goes back to
                // FILL after the gold outline. Likewise, every block that uses num sets every
                // property it depends on.
                badgeBg.setStyle(Paint.Style.STROKE);
                badgeBg.setStrokeWidth(r * .05f);
                canvas.drawCircle(bcx, bcy, br, badgeBg);
                badgeBg.setStyle(Paint.Style.FILL);
                num.setColor(0xFFFFFFFF);
                num.setTextAlign(Paint.Align.CENTER);
                num.setFakeBoldText(true);
                num.setShadowLayer(0, 0, 0, 0);
                num.setTextSize(br * 1.25f);
                canvas.drawText(badge, bcx, bcy + num.getTextSize() * .36f, num);
            }
            // Red points bubble, top-right (hidden while the dot marker is up).
            if (!points.isEmpty() && !dot) {
                // The bubble's half-height ph is 0.3 r, and its text shrinks for more than two
                // characters. Its width is the larger of a circle (2 ph) and the text plus
                // padding. For r = 40 and "5": ph is 12, the text size is 15, and the shape stays
                // a 24 px circle.
                num.setTextAlign(Paint.Align.CENTER);
                num.setFakeBoldText(true);
                num.setShadowLayer(0, 0, 0, 0);
                float ph = r * .30f;
                num.setTextSize(ph * (points.length() > 2 ? .95f : 1.25f));
                float pw = Math.max(ph * 2f, num.measureText(points) + ph * .9f);
                float px = cx + r * .66f, py = cy - r * .7f;
                badgeBg.setColor(0xFFE53935);
                canvas.drawRoundRect(new RectF(px - pw / 2f, py - ph, px + pw / 2f, py + ph),
                        ph, ph, badgeBg);
                num.setColor(0xFFFFFFFF);
                canvas.drawText(points, px, py + num.getTextSize() * .36f, num);
            }
            // Red "!" alert marker, top-right.
            if (dot) {
                // A 0.26 r red circle with a white "!" sits at about the same top-right spot as
                // the points bubble.
                float dr = r * .26f;
                float dcx = cx + r * .7f;
                float dcy = cy - r * .7f;
                badgeBg.setColor(0xFFE53935);
                canvas.drawCircle(dcx, dcy, dr, badgeBg);
                num.setColor(0xFFFFFFFF);
                num.setTextAlign(Paint.Align.CENTER);
                num.setFakeBoldText(true);
                num.setShadowLayer(0, 0, 0, 0);
                num.setTextSize(dr * 1.5f);
                canvas.drawText("!", dcx, dcy + num.getTextSize() * .36f, num);
            }
            // Count, bottom-right.
            if (!count.isEmpty()) {
                // The count is right-aligned to a point 0.95 r right and below the centre, so
                // longer counts grow leftwards from near the bottom-right edge.
                num.setColor(0xFFFFFFFF);
                num.setTextAlign(Paint.Align.RIGHT);
                num.setFakeBoldText(true);
                num.setTextSize(r * .42f);
                num.setShadowLayer(r * .12f, 0, 0, 0xFF000000);
                canvas.drawText(count, cx + r * .95f, cy + r * .95f, num);
            }
        }

        /**
         * Adds 60 to each channel and caps it at 255, returning an opaque colour. For example,
         * 0xFF15324F becomes 0xFF516E8B.
         */
        private static int brighten(int c) {
            return Color.rgb(Math.min(255, Color.red(c) + 60),
                    Math.min(255, Color.green(c) + 60),
                    Math.min(255, Color.blue(c) + 60));
        }
    }

    /** Attack button: glowing disc, rotating energy arcs and a mirrored
     *  pair of sword icons. */
    public static class AttackButton extends RoundButton {
        /**
         * One reusable paint whose style, shader, width and colour are reset for each layer of the
         * drawing.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * SWORD has no font glyph, so this icon is always the hand-drawn blade.
         */
        private final Icon sword = new Icon(IconType.SWORD, 0xFFFFFFFF);

        public AttackButton(Context ctx) {
            // The tint given to the base class is not used by this class's onDraw, which replaces
            // the base drawing entirely. Cooldown, badges, count, picture and armed ring from
            // RoundButton therefore never appear here.
            super(ctx, 0xFF15324F);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float r = Math.min(w, h) / 2f - 2f;
            float cx = w / 2f, cy = h / 2f;
            boolean hot = getScaleX() < 0.99f;
            float t = android.os.SystemClock.uptimeMillis() / 1000f;

            // Cog disc: cyan glow ring + dark blue glossy fill.
            float cr = r * 0.8f;
            // The outer glow is transparent up to 0.74 r, peaks at 0.86 r and fades out again at
            // the edge, so it reads as a ring. The transparent stops keep the cyan hue, so the
            // blend doesn't drift towards black.
            p.setStyle(Paint.Style.FILL);
            p.setShader(new android.graphics.RadialGradient(cx, cy, r,
                    new int[]{0x0000E5FF, 0x0000E5FF, hot ? 0x9900E5FF : 0x5500E5FF,
                            0x0000E5FF},
                    new float[]{0f, 0.74f, 0.86f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, p);
            p.setShader(new android.graphics.RadialGradient(cx, cy - cr * .35f, cr * 1.3f,
                    hot ? 0xFF2A7BB3 : 0xFF17395C, 0xFF05080F, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, cr, p);
            p.setShader(null);

            // Energy orbit on the cog band.
            p.setStyle(Paint.Style.STROKE);
            // A sweep gradient strokes the inner disc's edge with a colour cycle, and its last
            // colour matches the first so there is no seam.
            p.setStrokeWidth(cr * .07f);
            p.setShader(new android.graphics.SweepGradient(cx, cy,
                    new int[]{0xFF00E5FF, 0xFF7C4DFF, 0xFFE8C46A, 0xFF00E5FF}, null));
            canvas.drawCircle(cx, cy, cr, p);
            p.setShader(null);
            p.setStrokeWidth(r * .055f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(hot ? 0xFFFFFFFF : 0xCC00E5FF);
            float rr = r * .92f;
            android.graphics.RectF oval = new android.graphics.RectF(cx - rr, cy - rr, cx + rr, cy + rr);
            // The six 34° arcs sit 60° apart and the whole set turns 45° per second, so the
            // pattern repeats every 60° (about 1.33 s).
            float start = (t * 45f) % 360f;
            for (int i = 0; i < 6; i++) {
                canvas.drawArc(oval, start + i * 60f, 34f, false, p);
            }

            // Thin inner ring, then back to fill.
            p.setStrokeWidth(r * .02f);
            // A thin translucent cyan ring at 0.8 of the inner radius. The paint then goes back to
            // FILL for the sword icon drawing that follows.
            p.setColor(0x7000E5FF);
            canvas.drawCircle(cx, cy, cr * .8f, p);
            p.setStyle(Paint.Style.FILL);

            // Swords diagonal in the middle.
            int s = (int) (cr * 1.05f);
            // The sword is drawn once as it is, then again mirrored around the vertical centre
            // line, giving two crossed blades. save and restore undo the flip.
            sword.setBounds((int) (cx - s / 2), (int) (cy - s / 2), (int) (cx + s / 2), (int) (cy + s / 2));
            sword.draw(canvas);
            canvas.save();
            canvas.scale(-1f, 1f, cx, cy);
            sword.draw(canvas);
            canvas.restore();

            // The button redraws itself about every 40 ms (around 25 frames a second) for as long
            // as it keeps drawing, whether or not anything changed.
            postInvalidateDelayed(40);
        }
    }

}
