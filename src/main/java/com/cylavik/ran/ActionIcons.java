/*
 * Paints a fixed set of full-colour action icons into square ARGB bitmaps and caches them. get
 * raises the requested size to at least 32 pixels, looks the bitmap up by id and size, and only on
 * a miss calls draw. draw lays a radial backdrop in the icon's colour, then paints the icon's
 * shapes from coordinates given as fractions of the side length. fill and stroke build a fresh
 * anti-aliased paint for each shape, star adds the sparkle used on the Pick icon, and every later
 * hit returns the same Bitmap object.
 */
package com.cylavik.ran;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.HashMap;

/**
 * Code-drawn action icons (PK, Pick, Walk/Run, Emote, Peace, Battle).
 * Each is painted straight onto a Canvas with Android 2D primitives and
 * cached per (icon, size), so the paint cost is only paid once.
 *
 * The icons are full-colour: they bake their colours in instead of
 * taking a tint.
 */
final class ActionIcons {
    /**
     * These ids also index the backdrop colour array in draw, so they must stay 0 to 6 in this
     * order.
     */
    static final int PK      = 0;
    static final int PICK    = 1;
    static final int RUN     = 2;
    static final int WALK    = 3;
    static final int EMOTE   = 4;
    static final int PEACE   = 5;
    static final int BATTLE  = 6;

    /**
     * Keys are id * 10000 + clamped size, and entries are never removed, so each id and size pair
     * keeps one bitmap for the life of the class.
     */
    private static final HashMap<Integer, Bitmap> CACHE = new HashMap<>();

    static Bitmap get(int id, int px) {
        // Sizes under 32 are raised to 32: get(PK, 24) draws and caches a 32-pixel bitmap under
        // key 32, and get(BATTLE, 48) uses key 6 * 10000 + 48 = 60048.
        int size = Math.max(32, px);
        Integer key = id * 10000 + size;
        Bitmap b = CACHE.get(key);
        if (b == null) {
            // An id outside 0 to 6 makes draw throw on the colour lookup, so nothing is cached for
            // it.
            b = draw(id, size);
            CACHE.put(key, b);
        }
        return b;
    }

    /**
     * Each call returns a new Paint, so a caller can change one without affecting another shape.
     */
    private static Paint fill(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    /**
     * Round caps and joins let lines that share an endpoint, as in the stick figure, meet without
     * visible corners.
     */
    private static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    private static Bitmap draw(int id, int s) {
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = s / 2f;
        float cy = s / 2f;
        // Backdrop: the icon's own colour fading out to near-black.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient is centred a little above the middle, at 0.8 of cy, with a radius of 0.62
        // of the side; for s = 64 that gives a centre of (32, 25.6) and a radius of about 39.7.
        // CLAMP keeps the near-black end colour past the radius, so the corners stay dark.
        bg.setShader(new RadialGradient(cx, cy * 0.8f, s * 0.62f,
            new int[]{ 0xFFB8322A, 0xFF2E9E5A, 0xFF3A7BD5, 0xFF3A7BD5,
                       0xFFE0A21E, 0xFF2EA88A, 0xFFC0402A }[id],
            0xFF0A0D16, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, s, s, bg);
        switch (id) {
            case PK: {
                // Crossed swords.
                for (int i = 0; i < 2; i++) {
                    // save and restore bracket each rotation, so the second sword turns -45
                    // degrees from upright rather than from the first sword's angle; both turn
                    // about the same point just above centre.
                    c.save();
                    c.rotate(i == 0 ? 45f : -45f, cx, cy * 0.92f);
                    Paint b = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // The gradient runs across the blade's width in the rotated frame, white on
                    // one edge and grey on the other.
                    b.setShader(new LinearGradient(cx - 0.05f * s, 0, cx + 0.05f * s, 0,
                        0xFFFFFFFF, 0xFF9AA4B8, Shader.TileMode.CLAMP));
                    android.graphics.Path blade = new android.graphics.Path();
                    // The blade has its point at 0.08 of the side, is widest at 0.20 and narrows
                    // slightly to its base at 0.62, where the guard overlaps it.
                    blade.moveTo(cx, 0.08f * s);
                    blade.lineTo(cx + 0.055f * s, 0.20f * s);
                    blade.lineTo(cx + 0.045f * s, 0.62f * s);
                    blade.lineTo(cx - 0.045f * s, 0.62f * s);
                    blade.lineTo(cx - 0.055f * s, 0.20f * s);
                    blade.close();
                    c.drawPath(blade, b);
                    // Guard, grip and pommel follow in that order, each a little lower, all inside
                    // the same rotation.
                    c.drawRoundRect(new RectF(cx - 0.16f * s, 0.61f * s,
                        cx + 0.16f * s, 0.67f * s), 0.03f * s, 0.03f * s, fill(0xFFF4C850));
                    c.drawRoundRect(new RectF(cx - 0.035f * s, 0.66f * s,
                        cx + 0.035f * s, 0.82f * s), 0.02f * s, 0.02f * s, fill(0xFF6B3A1E));
                    c.drawCircle(cx, 0.85f * s, 0.04f * s, fill(0xFFF4C850));
                    c.restore();
                }
                break;
            }
            case PICK: {
                // A sack with its mouth tied.
                Paint sack = new Paint(Paint.ANTI_ALIAS_FLAG);
                sack.setShader(new LinearGradient(0, 0.35f * s, 0, 0.85f * s,
                    0xFFFFE08A, 0xFFB8801E, Shader.TileMode.CLAMP));
                android.graphics.Path body = new android.graphics.Path();
                body.moveTo(cx - 0.10f * s, 0.36f * s);
                // The two cubic curves bulge out from the neck corners at 0.36 of the side and
                // meet at the bottom centre, at 0.86.
                body.cubicTo(cx - 0.36f * s, 0.48f * s, cx - 0.34f * s, 0.86f * s, cx, 0.86f * s);
                body.cubicTo(cx + 0.34f * s, 0.86f * s, cx + 0.36f * s, 0.48f * s, cx + 0.10f * s, 0.36f * s);
                body.close();
                c.drawPath(body, sack);
                // The neck band is drawn after the body so it covers the top edge where the curves
                // start.
                c.drawRoundRect(new RectF(cx - 0.13f * s, 0.30f * s,
                    cx + 0.13f * s, 0.38f * s), 0.03f * s, 0.03f * s, fill(0xFF7A4E12));
                android.graphics.Path tie = new android.graphics.Path();
                tie.moveTo(cx - 0.12f * s, 0.31f * s);
                tie.lineTo(cx - 0.18f * s, 0.18f * s);
                tie.lineTo(cx, 0.25f * s);
                tie.lineTo(cx + 0.18f * s, 0.18f * s);
                tie.lineTo(cx + 0.12f * s, 0.31f * s);
                tie.close();
                c.drawPath(tie, fill(0xFFE8B84A));
                // A ringed disc on the sack's front, and a sparkle.
                Paint fish = fill(0xFFFFF4C2);
                // A stroked ring of radius 0.09 with a filled disc of radius 0.05 inside it, both
                // centred at 0.62 of the side.
                c.drawCircle(cx, 0.62f * s, 0.09f * s, stroke(0xFF8A5A14, 0.025f * s));
                c.drawCircle(cx, 0.62f * s, 0.05f * s, fish);
                star(c, cx + 0.27f * s, 0.24f * s, 0.10f * s, 0xFFFFFFFF);
                break;
            }
            case RUN:
            case WALK: {
                // Stick figure — striding for Run, upright for Walk.
                Paint fig = stroke(0xFFFFFFFF, 0.085f * s);
                boolean run = id == RUN;
                // Run shifts the head and the top of the torso further right than Walk does, so
                // the figure leans forward.
                float hx = cx + (run ? 0.07f : 0.02f) * s;
                c.drawCircle(hx, 0.20f * s, 0.075f * s, fill(0xFFFFFFFF));
                float bx = hx - (run ? 0.03f : 0.01f) * s;
                // The torso ends at the hip point that every leg line starts from; moving one
                // means moving the others to match.
                c.drawLine(bx, 0.32f * s, cx - (run ? 0.06f : 0.01f) * s, 0.56f * s, fig);
                if (run) {
                    c.drawLine(bx, 0.35f * s, cx + 0.20f * s, 0.42f * s, fig);
                    c.drawLine(bx, 0.35f * s, cx - 0.20f * s, 0.36f * s, fig);
                    // Each running leg is two segments meeting at a knee: the forward leg ends
                    // lower right and the back leg kicks out to the left.
                    c.drawLine(cx - 0.06f * s, 0.56f * s, cx + 0.14f * s, 0.70f * s, fig);
                    c.drawLine(cx + 0.14f * s, 0.70f * s, cx + 0.10f * s, 0.86f * s, fig);
                    c.drawLine(cx - 0.06f * s, 0.56f * s, cx - 0.16f * s, 0.68f * s, fig);
                    c.drawLine(cx - 0.16f * s, 0.68f * s, cx - 0.30f * s, 0.74f * s, fig);
                    // Speed lines.
                    Paint sp = stroke(0x99FFFFFF, 0.035f * s);
                    c.drawLine(0.10f * s, 0.36f * s, 0.24f * s, 0.36f * s, sp);
                    c.drawLine(0.06f * s, 0.48f * s, 0.20f * s, 0.48f * s, sp);
                } else {
                    c.drawLine(bx, 0.35f * s, cx + 0.12f * s, 0.50f * s, fig);
                    c.drawLine(bx, 0.35f * s, cx - 0.10f * s, 0.50f * s, fig);
                    c.drawLine(cx - 0.01f * s, 0.56f * s, cx + 0.10f * s, 0.86f * s, fig);
                    c.drawLine(cx - 0.01f * s, 0.56f * s, cx - 0.10f * s, 0.86f * s, fig);
                }
                break;
            }
            case EMOTE: {
                // A yellow smiley.
                Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
                face.setShader(new RadialGradient(cx - 0.08f * s, cy - 0.10f * s, 0.42f * s,
                    0xFFFFF0A0, 0xFFF0A81E, Shader.TileMode.CLAMP));
                // The face is centred at 0.94 of cy, which is 0.47 of the side; the same circle is
                // filled first and then outlined.
                c.drawCircle(cx, cy * 0.94f, 0.32f * s, face);
                c.drawCircle(cx, cy * 0.94f, 0.32f * s, stroke(0xFFB8741A, 0.025f * s));
                Paint ink = fill(0xFF4A2A0A);
                c.drawOval(new RectF(cx - 0.14f * s, 0.34f * s, cx - 0.06f * s, 0.46f * s), ink);
                c.drawOval(new RectF(cx + 0.06f * s, 0.34f * s, cx + 0.14f * s, 0.46f * s), ink);
                RectF mouth = new RectF(cx - 0.17f * s, 0.40f * s, cx + 0.17f * s, 0.64f * s);
                // Canvas arcs start at three o'clock and sweep clockwise, so 20 to 160 degrees
                // covers the lower part of the oval and reads as a smile.
                c.drawArc(mouth, 20f, 140f, false, stroke(0xFF4A2A0A, 0.04f * s));
                // The cheeks use an alpha of 0x66 so the face colour shows through them.
                c.drawCircle(cx - 0.19f * s, 0.53f * s, 0.04f * s, fill(0x66FF6A6A));
                c.drawCircle(cx + 0.19f * s, 0.53f * s, 0.04f * s, fill(0x66FF6A6A));
                break;
            }
            case PEACE: {
                // Peace sign.
                Paint v = stroke(0xFFFFFFFF, 0.085f * s);
                c.drawCircle(cx, cy, 0.30f * s, v);
                c.drawLine(cx, cy - 0.30f * s, cx, cy + 0.30f * s, v);
                // 0.21 is about 0.30 times cos 45 degrees (0.212), so the diagonals end on the
                // ring.
                c.drawLine(cx, cy, cx - 0.21f * s, cy + 0.21f * s, v);
                c.drawLine(cx, cy, cx + 0.21f * s, cy + 0.21f * s, v);
                break;
            }
            case BATTLE: {
                // Shield with a drawn sword.
                Paint shield = new Paint(Paint.ANTI_ALIAS_FLAG);
                shield.setShader(new LinearGradient(0, 0.18f * s, 0, 0.86f * s,
                    0xFFE8EAF0, 0xFF7A8296, Shader.TileMode.CLAMP));
                // The shield rises to a peak at the top centre, runs straight down its sides to
                // 0.58, then follows two quadratic curves to its point at 0.88.
                android.graphics.Path k = new android.graphics.Path();
                k.moveTo(cx, 0.16f * s);
                k.lineTo(cx + 0.28f * s, 0.26f * s);
                k.lineTo(cx + 0.25f * s, 0.58f * s);
                k.quadTo(cx + 0.18f * s, 0.78f * s, cx, 0.88f * s);
                k.quadTo(cx - 0.18f * s, 0.78f * s, cx - 0.25f * s, 0.58f * s);
                k.lineTo(cx - 0.28f * s, 0.26f * s);
                k.close();
                c.drawPath(k, shield);
                // The same path is stroked in gold after the fill so the outline sits on top.
                c.drawPath(k, stroke(0xFFF4C850, 0.035f * s));
                Paint sword = fill(0xFFC0302A);
                // A vertical bar and a crossing horizontal bar in one red paint form the sword.
                c.drawRect(cx - 0.04f * s, 0.26f * s, cx + 0.04f * s, 0.76f * s, sword);
                c.drawRect(cx - 0.17f * s, 0.42f * s, cx + 0.17f * s, 0.50f * s, sword);
                break;
            }
        }
        return bmp;
    }

    private static void star(Canvas c, float x, float y, float r, int color) {
        android.graphics.Path p = new android.graphics.Path();
        // Four quadratic curves, each with its control point at the centre, make a four-pointed
        // sparkle with concave sides that reaches r from (x, y) in each direction.
        p.moveTo(x, y - r);
        p.quadTo(x, y, x + r, y); p.quadTo(x, y, x, y + r);
        p.quadTo(x, y, x - r, y); p.quadTo(x, y, x, y - r);
        p.close();
        c.drawPath(p, fill(color));
    }
}
