/*
 * Builds a dimmed full-screen overlay once in the constructor: a framed window holding a title
 * bar, a hidden character preview, a column of prompt lines and a column of choice buttons. Each
 * `show` call parses the tab-separated payload, picks a layout from the filter of its "O" line and
 * rebuilds the prompt and button columns. Every button sends code 190 with "filter id" through
 * `CylavikActivity.nativeText`. In style mode the window moves to the right edge, the preview
 * shows bitmaps passed to `model`, and the bag is moved aside. `hide` clears the saved payload and
 * bitmap and returns the bag if style mode was on.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen chooser overlay. The server's payload is a list of tab-separated lines:
 * "O\tfilter\tTitle", "T\tprompt" and "C\tid\tlabel". A tapped button sends 190 with
 * "filter id". Filter 1 shows the revive cards, filter 3 the style chooser with a
 * character preview, anything else a plain column of buttons.
 */
public class ChoicePanel extends FrameLayout {
    /**
     * WHITE colours the main text and the first prompt line; SOFT colours later prompt lines,
     * descriptions and the style hint.
     */
    private static final int WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD;
    /**
     * Comes from `ServerCard.pictureScale`; every size in this class is a design number multiplied
     * by it, through `px`, `text` or directly.
     */
    private final float scale;
    /**
     * `win` is the window; `text` and `buttons` are emptied and refilled on each new payload while
     * `win` and its title bar are kept.
     */
    private final LinearLayout win, text, buttons;
    private final TextView title;
    private final StyleModel model3d;
    private boolean style;          // the style chooser (filter 3) is showing
    /**
     * Starts empty, and `hide` resets it to empty, so the same payload shown again after a hide is
     * rebuilt rather than skipped.
     */
    private String last = "";       // last rendered payload

    public ChoicePanel(Context ctx) {
        super(ctx);
        this.scale = ServerCard.pictureScale(ctx);
        setClickable(true);      // capture clicks outside the window
        setBackgroundColor(0x88000000);  // dim the world around the chooser

        win = new LinearLayout(ctx);
        win.setOrientation(LinearLayout.VERTICAL);
        win.setClickable(true);
        // Window frame.
        win.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        win.setElevation(Ui.dp(ctx) * 14);

        // Title bar.
        FrameLayout bar = new FrameLayout(ctx);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        // The radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded, matching the window's 8-unit corners above the body.
        float r = 8 * scale; bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        bar.setBackground(bg);
        // Starts blank; the "O" line of each payload sets it in `show` or `styleRows`.
        title = text(ctx, "", 30, WHITE, false);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        win.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(60)));

        // Character preview of the style chooser; hidden until a style payload arrives.
        model3d = new StyleModel(ctx);
        model3d.setVisibility(View.GONE);
        win.addView(model3d, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(360)));

        text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(px(28), px(20), px(28), px(10));
        win.addView(text);

        buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setPadding(px(40), px(6), px(40), px(24));
        win.addView(buttons);

        // Initial width is half the longer screen side, for example 1200 px on a 2400x1080
        // display; `show` sets it again for every new payload.
        int ww = (int) (Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels) * 0.5f);
        this.addView(win, new FrameLayout.LayoutParams(ww,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Rounds a design size to pixels, for example px(60) at scale 1.5 gives 90.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    private TextView text(Context ctx, String s, float size, int color, boolean bold) {
        TextView t = new TextView(ctx); t.setText(s); t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // COMPLEX_UNIT_PX applies no system font scaling, so text size follows only `scale`, for
        // example 30 at scale 1.5 is 45 px.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        t.setIncludeFontPadding(false); return t;
    }

    private GradientDrawable box(int fill, int line, float dp, float stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill); g.setCornerRadius(dp * scale);
        // A line colour of 0 means no border; the width is at least 1 px, so px(1.5) at scale 0.3
        // (rounds to 0) still draws a 1 px stroke.
        if (line != 0) g.setStroke(Math.max(1, px(stroke)), line);
        return g;
    }

    /**
     * Indexed by the revive mode 0..2 that `reviveCard` clamps; it runs parallel to REVIVE_LINE.
     */
    private static final String[] REVIVE_NAME = {"Return to Campus", "Revive Here", "Recover EXP"};
    private static final String[] REVIVE_LINE = {"Back to your school's campus.",
            "Continue here (a revive item).", "Get lost EXP back (gold)."};

    /** Show (or update) the chooser from the server's payload; an unchanged payload is not redrawn. */
    void show(String payload) {
        // Showing and raising run even for a null or unchanged payload, so a repeat call brings
        // the current chooser back to the top without rebuilding it.
        if (getVisibility() != View.VISIBLE) setVisibility(View.VISIBLE);
        bringToFront();   // stay above the other overlays
        if (payload == null || payload.equals(last)) return;
        last = payload;
        Context ctx = getContext();
        text.removeAllViews();
        buttons.removeAllViews();
        // First pass: the filter of the "O" line picks the layout.
        String filter = "0";
        // The last "O" line decides the filter; a payload without one keeps "0" and gets the plain
        // column of buttons.
        for (String line : payload.split("\n")) {
            // The -1 limit keeps trailing empty fields, so "T\t" splits into two fields with an
            // empty prompt, which the prompt checks then skip.
            String[] f = line.split("\t", -1);
            if (f.length >= 3 && "O".equals(f[0])) filter = f[1];
        }
        boolean revive = "1".equals(filter);
        boolean confirm = "3".equals(filter);
        style = confirm;
        // Called on every new payload with the style flag, so a switch from the style chooser to
        // any other chooser puts the bag back.
        CylavikActivity.bagStepAside(confirm);             // move the bag aside for the style chooser
        setBackgroundColor(confirm ? 0x00000000 : 0x88000000);  // the world stays visible for the preview
        int side = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        // On a 2400-pixel side the style window is 816 px wide at the right edge; any other
        // chooser is 1200 px wide and centered.
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams((int) (side * (style ? 0.34f : 0.5f)),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                style ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        if (style) wp.rightMargin = px(40);
        win.setLayoutParams(wp);
        model3d.setVisibility(style ? View.VISIBLE : View.GONE);
        if (style) {
            styleRows(ctx, payload, filter);
            return;
        }
        // Revive cards sit side by side, other buttons stack.
        buttons.setOrientation(revive ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        buttons.setPadding(revive ? px(24) : px(40), px(6), revive ? px(24) : px(40),
                px(24));
        if (revive) {        // a "fallen" line above the revive cards
            TextView gone = text(ctx, "Your character has fallen.", 27, 0xFFE7C77F, false);
            gone.setGravity(Gravity.CENTER);
            gone.setPadding(0, 0, 0, px(12));
            text.addView(gone, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // For revive the "fallen" line is already the white top line, so every prompt gets SOFT;
        // otherwise the first prompt is WHITE and later ones SOFT.
        boolean first = !revive;
        for (String line : payload.split("\n")) {
            String[] f = line.split("\t", -1);
            // Before the first "O" line is reached, `filter` still holds the value from the first
            // pass, so buttons listed before it carry the final filter.
            if (f.length >= 3 && "O".equals(f[0])) { filter = f[1]; title.setText(revive ? "Revive" : f[2]); }
            else if (f.length >= 2 && "T".equals(f[0]) && !f[1].trim().isEmpty()) {
                TextView t = text(ctx, f[1], 23, first ? WHITE : SOFT, false);
                t.setGravity(Gravity.CENTER); t.setPadding(0, 0, 0, px(8));
                text.addView(t, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                first = false;
            } else if (f.length >= 3 && "C".equals(f[0]) && revive) {
                // One card per way back, picked by the index the server sends as the id.
                buttons.addView(reviveCard(ctx, f[1], filter), cardParams());
            }
            else if (f.length >= 3 && "C".equals(f[0])) {
                TextView card = text(ctx, f[2], 25, WHITE, false);
                card.setGravity(Gravity.CENTER);
                // A black shadow keeps the white label readable on the light top of the metal
                // plate.
                card.setShadowLayer(2f * scale, 0f, 1f * scale, 0xFF000000);
                card.setBackground(Chrome.metal(scale));
                Ui.pressEffect(card);
                // `filter` is reassigned in this loop, so the lambda captures this copy, which
                // holds the value current at this line.
                String who = filter;
                // For filter "2" and id "7" the message is "2 7".
                card.setOnClickListener(b -> CylavikActivity.nativeText(190, who + " " + f[1]));
                // a fixed-height metal button
                android.widget.LinearLayout.LayoutParams cp =
                        new android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, px(66));
                // The 6-unit vertical margins separate the stacked 66-unit buttons.
                cp.setMargins(0, px(6), 0, px(6));
                buttons.addView(card, cp);
            }
        }
    }

    /** Style chooser (filter 3): a "< X" button followed by a "Y >" button becomes one row
     *  with arrows around the name; the other buttons share one row, Apply first. */
    private void styleRows(Context ctx, String payload, String filter) {
        // Collects {id, label} for every "C" line in payload order; pairing and the shared row are
        // decided after the whole payload is read.
        List<String[]> rows = new ArrayList<>();   // {id, label}
        for (String line : payload.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length >= 3 && "O".equals(f[0])) { title.setText(f[2]); }
            else if (f.length >= 2 && "T".equals(f[0]) && !f[1].trim().isEmpty()) {
                // The server's prompt text is not shown here; each non-empty "T" line adds a copy
                // of this fixed hint.
                TextView t = text(ctx,
                        "Try them on - your character shows each one. Apply keeps it (the card is used up).",
                        21, SOFT, false);
                t.setGravity(Gravity.CENTER);
                t.setPadding(0, 0, 0, px(6));
                text.addView(t, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            else if (f.length >= 3 && "C".equals(f[0])) rows.add(new String[]{f[1], f[2]});
        }
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setPadding(px(24), px(4), px(24), px(20));
        // The shared row for unpaired buttons; it is created at the first unpaired button, so it
        // sits among the pair rows at that point in the order.
        android.widget.LinearLayout apply = null;
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            boolean pairHead = row[1].startsWith("< ");
            int next = i + 1;
            // A "< X" row followed by a "Y >" row = one line: arrows around the name.
            if (pairHead && next < rows.size() && rows.get(next)[1].endsWith(" >")) {
                String[] right = rows.get(next);
                // Drops the leading "< " to keep only the name.
                String name = row[1].substring(2).trim();
                if (name.equalsIgnoreCase("Previous")) name = "Style";
                LinearLayout pair = new LinearLayout(ctx);   // the "<  Name  >" row
                pair.setGravity(Gravity.CENTER_VERTICAL);
                pair.setBackground(box(0x55000000, 0x557A5AD0, 10, 1.5f));
                pair.setPadding(px(8), px(6), px(8), px(6));
                pair.addView(arrow(ctx, "\u25C0", filter, row[0]),
                        new LinearLayout.LayoutParams(px(84), px(64)));
                TextView mid = text(ctx, name, 27, WHITE, true);
                mid.setGravity(Gravity.CENTER);
                pair.addView(mid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                pair.addView(arrow(ctx, "\u25B6", filter, right[0]),
                        new LinearLayout.LayoutParams(px(84), px(64)));
                LinearLayout.LayoutParams pcp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                pcp.setMargins(0, px(6), 0, px(6));
                buttons.addView(pair, pcp);
                // Together with the loop's own increment this moves past both rows of the pair.
                i = next;
                continue;
            }
            if (apply == null) {
                apply = new LinearLayout(ctx);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, px(66));
                lp.setMargins(0, px(14), 0, 0);
                buttons.addView(apply, lp);
            }
            // Matches "Apply" in any letter case; the label text itself is shown as sent.
            boolean isApply = row[1].equalsIgnoreCase("Apply");
            TextView card = text(ctx, row[1], 25, isApply ? 0xFF1A1206 : WHITE, isApply);
            card.setGravity(Gravity.CENTER);
            if (isApply) {
                // Apply gets a gold plate.
                GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFFF1D68E, 0xFFB98A2C});
                g.setCornerRadius(10 * scale);
                g.setStroke(Math.max(1, px(2)), 0xFFF5DDA0);
                card.setBackground(g);
            } else {
                card.setBackground(Chrome.metal(scale));
            }
            Ui.pressEffect(card);
            // `filter` is a parameter that is never reassigned, so it can be captured directly.
            card.setOnClickListener(b -> CylavikActivity.nativeText(190, filter + " " + row[0]));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            cp.setMargins(px(6), 0, px(6), 0);
            // Apply goes in at index 0, so it is leftmost; "Cancel" then "Apply" shows as Apply,
            // Cancel. With several Apply labels, the last one ends up first.
            if (isApply) apply.addView(card, 0, cp); else apply.addView(card, cp);
        }
    }

    /** One arrow button of a style row. */
    private TextView arrow(Context ctx, String s, String filter, String name) {
        TextView a = text(ctx, s, 30, 0xFFE7C77F, true);
        a.setGravity(Gravity.CENTER);
        a.setBackground(Chrome.metal(scale));
        Ui.pressEffect(a);
        // An arrow sends the id of the "C" line it stands for, not its label.
        a.setOnClickListener(b -> CylavikActivity.nativeText(190, filter + " " + name));
        return a;
    }

    /** A revive-choice card: a drawn mark, the way-back name, and the description in a
     *  softer color. */
    private View reviveCard(Context ctx, String name, String filter) {
        // The id picks the card; text that does not parse gives 0, and the clamp maps "5" to 2 and
        // "-1" to 0.
        int mode = (int) parseL(name);
        mode = Math.max(0, Math.min(2, mode));
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(px(10), px(14), px(10), px(12));
        card.setBackground(Chrome.metal(scale));
        View mark = new ReviveMark(ctx, mode);
        card.addView(mark, new LinearLayout.LayoutParams(px(84), px(64)));
        TextView head = text(ctx, REVIVE_NAME[mode], 25, WHITE, false);
        head.setGravity(Gravity.CENTER);
        head.setPadding(0, px(8), 0, px(6));
        card.addView(head);
        TextView desc = text(ctx, REVIVE_LINE[mode], 18, SOFT, false);
        desc.setGravity(Gravity.CENTER);
        card.addView(desc);
        Ui.pressEffect(card);
        // The click sends the raw id, not the clamped mode, so the server gets back exactly what
        // it sent.
        card.setOnClickListener(b -> CylavikActivity.nativeText(190, filter + " " + name));
        return card;
    }

    /**
     * Width 0 with weight 1 splits the horizontal row equally among the revive cards.
     */
    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cp.setMargins(px(8), px(6), px(8), px(6));
        return cp;
    }

    /** Parses a number, 0 when it doesn't parse. */
    private static long parseL(String s) {
        try {
            // The trim lets " 2" parse; a null or empty string throws and lands in the catch.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Marks for the revive choices: 0 a campus building, 1 a mirrored pair of curved
     *  shapes, 2 the text "EXP". */
    private final class ReviveMark extends View {
        /**
         * 0 draws the building, 1 the curved pair, and any other value the "EXP" text.
         */
        private final int kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ReviveMark(Context ctx, int kind) { super(ctx); this.kind = kind; }
        @Override protected void onDraw(Canvas c) {
            // All coordinates are fractions of the view size, so each mark fills whatever slot it
            // gets, here 84x64 units.
            float w = getWidth(), h = getHeight(), cx = w / 2;
            paint.setColor(0xFFF0ECF8);
            paint.setStyle(Paint.Style.FILL);
            if (kind == 0) {                                   // a small campus building
                Path roof = new Path();
                roof.moveTo(cx, h * 0.05f); roof.lineTo(w * 0.92f, h * 0.32f);
                roof.lineTo(w * 0.08f, h * 0.32f); roof.close();
                c.drawPath(roof, paint);
                for (int i = 0; i < 4; i++) {
                    // Four columns start at 0.18, 0.38, 0.58 and 0.78 of the width, each 0.09
                    // wide, under the roof that ends at 0.32 of the height.
                    float x = w * (0.18f + i * 0.2f);
                    c.drawRect(x, h * 0.38f, x + w * 0.09f, h * 0.82f, paint);
                }
                c.drawRect(w * 0.06f, h * 0.86f, w * 0.94f, h * 0.96f, paint);
            } else if (kind == 1) {                            // mirrored pair of curved shapes
                // s takes -1 then 1, mirroring the same curve to the left and right of the center
                // line.
                for (int s = -1; s <= 1; s += 2) {
                    Path blade = new Path();
                    blade.moveTo(cx + s * w * 0.04f, h * 0.30f);
                    blade.cubicTo(cx + s * w * 0.30f, h * 0.0f, cx + s * w * 0.50f, h * 0.15f,
                            cx + s * w * 0.46f, h * 0.45f);
                    blade.cubicTo(cx + s * w * 0.40f, h * 0.60f, cx + s * w * 0.30f, h * 0.80f,
                            cx + s * w * 0.06f, h * 0.70f);
                    blade.close();
                    c.drawPath(blade, paint);
                }
            } else {                                           // "EXP" text
                paint.setTextSize(h * 0.52f);
                paint.setFakeBoldText(true);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xFFE7C77F);
                c.drawText("EXP", cx, h * 0.68f, paint);
            }
        }
    }

    /** Character preview of the style chooser; a plain "Loading..." line until a bitmap
     *  arrives. */
    private final class StyleModel extends View {
        /**
         * Set by `model` and cleared by `hide`; null draws the loading line.
         */
        Bitmap bmp; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        StyleModel(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), cx = w / 2;
            paint.setStyle(Paint.Style.FILL);
            // A spotlight behind the picture.
            paint.setShader(new RadialGradient(cx, h * 0.45f,
                    Math.min(w, h) * 0.55f, 0x557A5AD0, 0x00201040, Shader.TileMode.CLAMP));
            c.drawCircle(cx, h * 0.45f, Math.min(w, h) * 0.55f, paint);
            // The shader is cleared so the loading text and the bitmap are drawn with plain colour
            // instead of the gradient.
            paint.setShader(null);
            if (bmp == null) {
                paint.setColor(0xFFB8B0D8);
                paint.setTextSize(22 * scale);
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText("Loading...", cx, h * 0.5f, paint);
                return;
            }
            // Fits by height first, then by width if too wide: a 200x400 bitmap in a 400x360 view
            // draws 176.4x352.8, while an 800x400 bitmap first gets 705.6 wide, which is clamped
            // to 400x200.
            float dh = h * 0.98f, dw = dh * bmp.getWidth() / bmp.getHeight();
            if (dw > w) { dw = w; dh = dw * bmp.getHeight() / bmp.getWidth(); }
            paint.setColor(0xFFFFFFFF);
            paint.setFilterBitmap(true);
            c.drawBitmap(bmp, null, new RectF(cx - dw / 2, (h - dh) / 2,
                    cx + dw / 2, (h + dh) / 2), paint);
        }
    }

    /** A new preview bitmap for the style chooser. */
    void model(Bitmap bmp) {
        // The bitmap is stored even while the preview is hidden; the invalidate makes a visible
        // preview redraw with it.
        model3d.bmp = bmp;
        model3d.invalidate();
    }

    /** Drop the chooser. */
    void hide() {
        // Clearing the saved payload and bitmap makes the next `show` rebuild everything and the
        // preview start at "Loading...".
        last = "";
        model3d.bmp = null;
        this.setVisibility(View.GONE);
        // The bag is returned only when the style chooser was showing, and the flag is cleared so
        // a second hide does not repeat it.
        if (style) { style = false; CylavikActivity.bagStepAside(false); }
    }

    void close() { }
}
