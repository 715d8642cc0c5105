/*
 * Draws the selected target as a plate on a canvas and turns taps on its drawn buttons into
 * commands. show parses a tab-separated record into fields and asks for a redraw. onDraw lays out
 * the plate, the portrait or level badge, the buttons and the info column from the view's current
 * size, and stores the button rectangles in actions and close. onTouchEvent hit-tests those
 * rectangles, so taps can only land after a first draw, and pressed ties each down to its up so
 * that a command fires only when both fall on the same button.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * The selected target as a landscape plate.
 *
 * PLAYER target - portrait, name, info line, hp bar, an ACTIONS button
 * (command 72) and a close button (command 73).
 * MONSTER target - a round badge carrying the level, name, info line,
 * hp bar and the close button.
 */
public class TargetCard extends View {
    private final float scale;
    private boolean player;
    /**
     * Values from the last successful show; each redraw reads them again.
     */
    private String name = "", club = "";
    private int level, cls;
    private int hp, hpMax;

    /**
     * When set, the bar label reads HP instead of the numbers, while the fill still comes from hp
     * and hpMax.
     */
    private boolean hiddenHp;
    /**
     * Recomputed on every draw and emptied for monsters so that it cannot be hit.
     */
    private final RectF actions = new RectF();   // ACTIONS button
    private final RectF close = new RectF();     // close (x)

    private int pressed = 0;    // 1 actions, 2 close

    public TargetCard(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
    }

    /** Plate size from the server picture scale. */
    static int wantWidth(Context context) {
        // At scale 2 the plate is 1000 by 168 pixels, close to a 6:1 ratio.
        return (int) (ServerCard.pictureScale(context) * 500f);   // landscape plate
    }
    static int wantHeight(Context context) {
        return (int) (ServerCard.pictureScale(context) * 84f);    // thin name plate
    }

    /** "player\tname\tlevel\tclass\tclub\thp\thpMax\thiddenHp". */
    void show(String packed) {
        // Limit -1 keeps empty fields, so an empty club or an empty last field still counts toward
        // the eight required.
        String[] f = packed.split("\t", -1);
        // With fewer than eight fields the card hides and keeps its old values.
        if (f.length < 8) { setVisibility(GONE); return; }
        player = "1".equals(f[0]);
        name = f[1];
        level = parse(f[2]);
        cls = parse(f[3]);
        club = f[4];
        hp = parse(f[5]);
        hpMax = parse(f[6]);
        hiddenHp = "1".equals(f[7]);
        setVisibility(VISIBLE);
        invalidate();
    }

    private static int parse(String s) {
        // Any text that is not an integer, including an empty field, reads as 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    @Override protected void onDraw(Canvas g) {
        float w = getWidth(), h = getHeight();
        float pad = h * 0.18f;   // left edge of the plate

        // Landscape plate: portrait at left, info next to it.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With h = 100 the plate starts at x 18 and spans y 10 to 90, while the portrait circle of
        // radius 40 at (50, 50) starts at x 10 and so overhangs the plate's left edge.
        RectF r = new RectF(pad, h * 0.1f, w - 2, h * 0.9f);
        bg.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                0xE61A1430, 0xE60B0F1A, Shader.TileMode.CLAMP));
        g.drawRoundRect(r, h * 0.16f, h * 0.16f, bg);
        // The shader is cleared so that the plain colour set next applies to the frame stroke.
        bg.setShader(null);
        // Frame, tinted by the target's nature.
        bg.setStyle(Paint.Style.STROKE);
        bg.setStrokeWidth(Math.max(1f, 2f * scale));
        bg.setColor(player ? 0xCCE7C77F : 0xCCE0574A);
        g.drawRoundRect(r, h * 0.16f, h * 0.16f, bg);
        bg.setStyle(Paint.Style.FILL);

        // --- PORTRAIT: a downloaded picture for players, a LEVEL badge
        // for monsters. ---
        float face = h * 0.4f, cx = h * 0.5f, cy = h / 2f;
        if (player) {
            Bitmap pic = AvatarPicker.remote(name, this);
            HudViews.portrait(g, cx, cy, face, cls, pic);
        } else {
            bg.setShader(new RadialGradient(cx, cy - face * 0.3f, face * 1.2f,
                    0xFFB8322A, 0xFF1A0A0A, Shader.TileMode.CLAMP));
            g.drawCircle(cx, cy, face, bg);
            bg.setShader(null);
            bg.setStyle(Paint.Style.STROKE);
            bg.setColor(0xFFE0574A);
            g.drawCircle(cx, cy, face, bg);
            bg.setStyle(Paint.Style.FILL);
            Paint lv = text(h * 0.26f, 0xFFFFFFFF, true);
            lv.setTextAlign(Paint.Align.CENTER);
            // The baseline is lowered by 0.09h so the digits sit about centred in the badge.
            g.drawText(String.valueOf(level), cx, cy + h * 0.09f, lv);
        }

        // --- BUTTONS: ACTIONS (players) + close. ---
        float ch = h * 0.46f;   // button height
        float rightEdge = w - h * 0.12f;
        // With w = 500 and h = 84, ch is 38.64, close spans x 455.1 to 489.9, and actions runs
        // from 318.2 to 448.4, leaving a 6.72 gap between the two buttons.
        close.set(rightEdge - ch * 0.9f, cy - ch / 2f, rightEdge, cy + ch / 2f);
        float actionsRight = close.left - h * 0.08f;
        actions.set(actionsRight - h * 1.55f, cy - ch / 2f, actionsRight, cy + ch / 2f);
        // An empty rectangle never contains a point, so a monster card's hit test can only find
        // close.
        if (!player) actions.setEmpty();   // actions belongs to players

        // ACTIONS: darker gradient while pressed.
        if (player) {
            bg.setShader(new LinearGradient(0, actions.top, 0, actions.bottom,
                    pressed == 1 ? 0xFFB9892C : 0xFFF4C850,
                    pressed == 1 ? 0xFF7A5512 : 0xFFB9892C, Shader.TileMode.CLAMP));
            g.drawRoundRect(actions, ch * 0.25f, ch * 0.25f, bg);
            bg.setShader(null);
            Paint tp = text(0.18f * h, 0xFF1C1630, true);
            tp.setTextAlign(Paint.Align.CENTER);
            g.drawText("ACTIONS", actions.centerX(), actions.centerY() + h * 0.065f, tp);
        }

        // Close: a dark plate with an x.
        bg.setColor(pressed == 2 ? 0xFF3A3450 : 0xFF241E36);
        g.drawRoundRect(close, ch * 0.25f, ch * 0.25f, bg);
        bg.setStyle(Paint.Style.STROKE);
        bg.setColor(0x88E4E4E8);
        g.drawRoundRect(close, ch * 0.25f, ch * 0.25f, bg);
        bg.setStyle(Paint.Style.FILL);
        Paint x = new Paint(Paint.ANTI_ALIAS_FLAG);
        x.setColor(0xFFE4E4E8);
        x.setStrokeWidth(Math.max(2f, 3f * scale));
        x.setStrokeCap(Paint.Cap.ROUND);
        float k = ch * 0.2f;
        g.drawLine(close.centerX() - k, close.centerY() - k, close.centerX() + k, close.centerY() + k, x);
        g.drawLine(close.centerX() + k, close.centerY() - k, close.centerX() - k, close.centerY() + k, x);

        // --- INFO column: name, level, hp bar. ---
        float left = cx + face + h * 0.14f;
        // The text column stops before ACTIONS for players and before close for monsters; with the
        // numbers above and a player, left is 87.36 and right about 306.5.
        float right = (player ? actions : close).left - h * 0.14f;
        Paint nameP = text(h * 0.2f, player ? 0xFFFFFFFF : 0xFFFF8A7A, true);
        g.drawText(ellipsize(name, nameP, right - left), left, h * 0.34f, nameP);

        String info = player
                ? "Lv. " + level + (HudViews.className(cls).isEmpty() ? "" : "  " + HudViews.className(cls))
                        + (club.isEmpty() ? "" : "  [" + club + "]")
                : "Lv. " + level + "  Monster";
        Paint infoP = text(h * 0.14f, 0xFFE8C46A, false);
        g.drawText(ellipsize(info, infoP, right - left), left, h * 0.53f, infoP);

        // A fill above the maximum is clamped to 1, and a maximum of 0 or less gives 0, e.g. 30 of
        // 120 gives 0.25.
        float frac = hpMax > 0 ? Math.min(1f, hp / (float) hpMax) : 0f;
        String tag = hiddenHp ? "HP" : hp + " / " + hpMax;
        HudViews.bar(g, new RectF(left, h * 0.6f, right, h * 0.78f), frac, 0xFFFF5A5A, 0xFFB01E28, tag);
    }

    private Paint text(float size, int color, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(size);
        p.setFakeBoldText(bold);
        // The shadow blur grows with the text size, so larger text gets a proportionally wider
        // outline.
        p.setShadowLayer(size * 0.2f, 0, 0, 0xFF000000);
        return p;
    }

    /** Trims s with "..." so it fits maxWidth at the paint's size. */
    private static String ellipsize(String s, Paint p, float maxWidth) {
        // A width of 0 or less, or a string that already fits, comes back unchanged.
        if (maxWidth <= 0 || p.measureText(s) <= maxWidth) return s;
        while (s.length() > 1 && p.measureText(s + "...") > maxWidth) s = s.substring(0, s.length() - 1);
        // Characters are dropped from the end until the text plus the dots fits, keeping at least
        // one, so a very narrow column still shows one character and the dots.
        return s + "...";
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float tx = event.getX(), ty = event.getY();
        // The two rectangles do not overlap, so at most one matches; a point outside both gives 0.
        int hit = actions.contains(tx, ty) ? 1 : close.contains(tx, ty) ? 2 : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside both buttons leaves pressed at 0, so its up sends nothing.
                pressed = hit;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The command fires only when the finger lifts on the button it went down on;
                // sliding off to the other button or outside cancels it.
                if (pressed != 0 && pressed == hit) {
                    performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    CylavikActivity.nativeCommand(hit == 1 ? 72 : 73);
                    // Close hides the card at once, while ACTIONS leaves it shown.
                    if (hit == 2) setVisibility(GONE);
                }
                pressed = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = 0;
                invalidate();
                return true;
        }
        // Every touch is consumed, even outside the buttons, so none passes through to views
        // behind the card.
        return true;
    }
}
