/*
 * Builds a modal overlay where the player picks a costume, then a piece of gear it fits, and sends
 * the pair to the engine through CylavikActivity.nativeText. The constructor lays out a header,
 * three slots, a footer with actions and a scrolling picker grid, then starts hidden. open()
 * resets the selection and calls showAgain(), which shows the panel and requests the lists with
 * code 320. data() parses the reply into costume and gear rows and calls rebuild(), which redraws
 * the slots and grid from chosenCostume, chosenGear and pickingGear; grid taps change that state
 * and rebuild again.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Costume selection panel. Pick a costume from the bag, then the gear it goes
 * on; Combine sends the pair to the engine. Preview shows the costume on you.
 */
public class CostumePanel extends FrameLayout {

    private static final int GOLD = 0xFFE7C77F;

    /**
     * Multiplier from ServerCard.pictureScale applied to every dimension, text size and stroke in
     * this panel, so the layout scales as one unit.
     */
    private final float scale;
    /**
     * Rows parsed by data(), kept as the raw tab-split fields: [1] and [2] are sent to the engine,
     * [3] is the icon id, [4] the display name, [5] the suit index, [6] the class mask.
     */
    private final ArrayList<String[]> costumes = new ArrayList<String[]>();
    /**
     * Gear rows use the same fields as costumes plus [7], which is non-empty when the gear already
     * carries a costume.
     */
    private final ArrayList<String[]> gear = new ArrayList<String[]>();

    /** null until something is chosen. */
    private String[] chosenCostume;
    private String[] chosenGear;
    /** True while the grid lists gear for the chosen costume. */
    private boolean pickingGear;
    /**
     * First tap on Combine sets this and only changes the label; the second tap sends. rebuild()
     * clears it, so any change of selection cancels a pending confirmation.
     */
    private boolean asked;
    /**
     * Costume key ("[1] [2]") passed to open(); consumed by the next data() call and then cleared.
     */
    private String preselect;
    private TextView back;

    private final Slot costumeSlot, gearSlot, resultSlot;
    private final TextView costumeName, gearName, resultName;
    private final TextView note, preview, combine, pickHead;
    private final GridLayout grid;

    public CostumePanel(Context ctx) {
        super(ctx);
        scale = ServerCard.pictureScale(ctx);
        setClickable(true);
        // The translucent backdrop closes the panel on tap; the inner panel is also made clickable
        // so that taps inside it are consumed and don't reach this listener.
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) { close(); }
        });

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        panel.setBackground(box(0x94161126, 0xFF8A6CC8, 10, 3));
        panel.setElevation(14 * Ui.dp(ctx));

        FrameLayout head = new FrameLayout(ctx);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF6A45B0, 0xFF3B2470 });
        // Only the two top corners are rounded, matching the panel's top edge; the bottom pairs
        // are zero.
        hb.setCornerRadii(new float[]{ 10*scale, 10*scale, 10*scale, 10*scale, 0,0,0,0 });
        head.setBackground(hb);
        TextView title = text(ctx, "Costume", 34, 0xFFF3F0FA);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(110), 0, px(80), 0);
        head.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        Chrome.backAndClose(ctx, scale, head, new Runnable() { public void run() { close(); } });
        panel.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(64)));

        // ---- the three slots: costume + gear -> result ----
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER);
        row.setPadding(px(14), px(12), px(14), px(6));

        LinearLayout costumeCol = column(ctx, row, "Costume");
        costumeSlot = new Slot(ctx);
        costumeSlot.setOnClickListener(new OnClickListener() {
            // Tapping the costume slot returns the grid to the costume list without clearing
            // anything already chosen.
            public void onClick(View v) { pickingGear = false; rebuild(); }
        });
        costumeCol.addView(costumeSlot, new LinearLayout.LayoutParams(px(110), px(110)));
        costumeName = caption(ctx, costumeCol);

        LinearLayout gearCol = column(ctx, row, "Gear");
        gearSlot = new Slot(ctx);
        gearSlot.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The gear slot does nothing until a costume is chosen, because the gear list is
                // filtered by that costume.
                if (chosenCostume != null) { pickingGear = true; rebuild(); }
            }
        });
        gearCol.addView(gearSlot, new LinearLayout.LayoutParams(px(110), px(110)));
        gearName = caption(ctx, gearCol);

        TextView arrow = text(ctx, "\u279c", 60, 0xFF9AA6A8);
        arrow.setGravity(Gravity.CENTER);
        row.addView(arrow, new LinearLayout.LayoutParams(px(90), px(110)));

        LinearLayout resultCol = column(ctx, row, "Result");
        resultSlot = new Slot(ctx);
        // Marks this slot so it draws no "+" placeholder when empty and gets a gold border once it
        // shows an icon.
        resultSlot.result = true;
        resultCol.addView(resultSlot, new LinearLayout.LayoutParams(px(110), px(110)));
        resultName = caption(ctx, resultCol);
        panel.addView(row);

        // ---- note + the three actions ----
        LinearLayout foot = new LinearLayout(ctx);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(px(24), px(4), px(24), px(8));
        note = text(ctx, "", 21, 0xFFC9C2DD);
        note.setSingleLine(false);
        note.setMaxLines(2);
        foot.addView(note, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        preview = metal(ctx, "Preview");
        preview.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { doPreview(); }
        });
        foot.addView(preview, new LinearLayout.LayoutParams(px(190), px(58)));

        combine = metal(ctx, "Combine");
        combine.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { doCombine(); }
        });
        LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(px(220), px(58));
        lc.leftMargin = px(12);
        foot.addView(combine, lc);

        TextView cancel = metal(ctx, "Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { close(); }
        });
        LinearLayout.LayoutParams lx = new LinearLayout.LayoutParams(px(190), px(58));
        lx.leftMargin = px(12);
        foot.addView(cancel, lx);
        panel.addView(foot);

        // ---- the picker grid ----
        LinearLayout pickWrap = new LinearLayout(ctx);
        pickWrap.setOrientation(LinearLayout.VERTICAL);
        pickWrap.setBackground(box(0x93100C1C, 0x664A3A70, 6, 2));
        pickHead = text(ctx, "", 24, 0xFFF3F0FA);
        pickHead.setGravity(Gravity.CENTER_VERTICAL);
        pickHead.setPadding(px(14), 0, 0, 0);
        GradientDrawable pb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF4B3480, 0xFF2E2050 });
        pb.setCornerRadii(new float[]{ 6*scale, 6*scale, 6*scale, 6*scale, 0,0,0,0 });
        pickHead.setBackground(pb);
        pickWrap.addView(pickHead, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(40)));
        grid = new GridLayout(ctx);
        grid.setColumnCount(10);
        grid.setPadding(px(8), px(8), px(8), px(8));
        ScrollView sv = new ScrollView(ctx);
        sv.addView(grid);
        pickWrap.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        lp.setMargins(px(14), 0, px(14), px(14));
        panel.addView(pickWrap, lp);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sw = dm.widthPixels, sh = dm.heightPixels;
        // Width is the smaller of 72% of the longer screen side and px(1220); height is 95% of the
        // shorter side. For example, 2400x1080 at scale 1 gives min(1728, 1220) = 1220 wide and
        // 1026 high.
        addView(panel, new FrameLayout.LayoutParams(
                Math.min((int)(Math.max(sw, sh) * 0.72f), px(1220)),
                (int)(Math.min(sw, sh) * 0.95f), Gravity.CENTER));
        setVisibility(GONE);
    }

    /**
     * Rounds dp times scale to whole pixels; px(14) at scale 1.5 is 21.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    private TextView text(Context ctx, String s, float sp, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // Size is set in raw pixels from sp times scale, so it follows this panel's scale rather
        // than the system font size.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private GradientDrawable box(int fill, int stroke, float dpRadius, float dpStroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dpRadius * scale);
        // A zero stroke colour means no border. Otherwise the width is at least one pixel, so thin
        // strokes don't vanish at small scales.
        if (stroke != 0) g.setStroke(Math.max(1, px(dpStroke)), stroke);
        return g;
    }

    private TextView metal(Context ctx, String s) {
        TextView t = text(ctx, s, 25, 0xFFF3F0FA);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Chrome.metal(scale));
        t.setShadowLayer(2*scale, 0, 1*scale, 0xFF000000);
        Ui.pressEffect(t);
        return t;
    }

    /**
     * Adds a fixed-width (px(260)) vertical column with a label on top to the row and returns it,
     * so the caller can append the slot and caption beneath.
     */
    private LinearLayout column(Context ctx, LinearLayout row, String label) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView l = text(ctx, label, 23, 0xFFC9C2DD);
        l.setPadding(0, 0, 0, px(8));
        col.addView(l);
        row.addView(col, new LinearLayout.LayoutParams(px(260), LinearLayout.LayoutParams.WRAP_CONTENT));
        return col;
    }

    private TextView caption(Context ctx, LinearLayout col) {
        TextView t = text(ctx, "", 21, 0xFFF3F0FA);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, px(8), 0, 0);
        col.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return t;
    }

    // ---- suit names and the fit rule, so the grid only shows gear that fits ----
    private static String suitName(String idx) {
        // Maps the numeric suit field to a label for the slot corner, e.g. "3" gives "Hands". An
        // unknown or unparseable value (parse returns -1) gives "", and Slot then draws no corner
        // text.
        int s = (int) parse(idx);
        for (int i = 0; i < SUIT_ID.length; i++) if (SUIT_ID[i] == s) return SUIT[i];
        return "";
    }

    private static final String[] SUIT = { "Head", "Upper", "Lower", "Hands", "Feet", "Weapon" };
    private static final int[] SUIT_ID = { 0, 1, 2, 3, 4, 5 };

    private boolean fits(String[] g, String[] c) {
        // Same suit, and the class masks share at least one bit.
        if (c == null) return false;
        // The suit field is compared as text, and the class masks are ANDed; for example, masks 6
        // and 4 share bit 4 and fit, while 1 and 2 give 0 and don't. An unparseable mask parses to
        // -1, which has every bit set, so it fits any non-zero mask.
        return g[5].equals(c[5]) && (parse(g[6]) & parse(c[6])) != 0;
    }

    /**
     * Gear rows always have at least 8 fields (see data()), so this reports whether field 7 names
     * a costume already applied.
     */
    private static boolean hasCostume(String[] g) { return g.length > 7 && !g[7].isEmpty(); }

    void open(String wanted) {
        // Every open starts with an empty selection on the costume list; only a non-null wanted
        // key can jump ahead to gear picking, once data arrives.
        chosenCostume = null;
        chosenGear = null;
        pickingGear = false;
        asked = false;
        preselect = wanted;
        showAgain();
    }

    private void showAgain() {
        // Unlike open(), this keeps the current selection, so returning from the preview restores
        // what was chosen.
        if (back != null) back.setVisibility(GONE);
        setVisibility(VISIBLE);
        bringToFront();
        rebuild();
        // Requests fresh lists; the reply is expected back through data(), which does the real
        // rebuild.
        CylavikActivity.nativeText(320, "");
    }

    /** Fills the lists from the engine's reply: one tab-separated row per item,
     *  "C" rows for costumes and "G" rows for gear. */
    void data(String body) {
        // A reply that arrives after the panel was closed is ignored, so a hidden panel keeps its
        // old lists.
        if (getVisibility() != VISIBLE || body == null) return;
        costumes.clear();
        gear.clear();
        for (String line : body.split("\n")) {
            // The -1 limit keeps trailing empty fields, so a gear row with an empty costume field
            // [7] still has 8 fields and passes the length check.
            String[] f = line.split("\t", -1);
            if (f.length >= 7 && "C".equals(f[0])) costumes.add(f);
            else if (f.length >= 8 && "G".equals(f[0])) gear.add(f);
        }
        if (preselect != null) {
            // A preselected costume goes straight on to choosing gear for it.
            for (String[] c : costumes) if ((c[1]+" "+c[2]).equals(preselect)) {
                chosenCostume = c;
                pickingGear = true;
            }
            preselect = null;
        }
        // Re-find whatever is still chosen by its slot, in the fresh list.
        chosenCostume = again(costumes, chosenCostume);
        chosenGear = again(gear, chosenGear);
        // Gear is dropped if it no longer fits the costume or has gained a costume, as happens
        // after a successful Combine.
        if (chosenGear != null && (!fits(chosenGear, chosenCostume) || hasCostume(chosenGear)))
            chosenGear = null;
        if (chosenCostume == null) pickingGear = false;
        rebuild();
    }

    /**
     * Returns the row in list whose fields 1, 2 and 3 equal those of old, or null when old is null
     * or no row matches.
     */
    private static String[] again(ArrayList<String[]> list, String[] old) {
        if (old == null) return null;
        for (String[] r : list)
            if (r[1].equals(old[1]) && r[2].equals(old[2]) && r[3].equals(old[3])) return r;
        return null;
    }

    // ---- the view ----

    private void rebuild() {
        Context ctx = getContext();
        asked = false;
        combine.setText("Combine");

        // An id of -1 makes Slot skip the icon lookup and draw the placeholder instead.
        costumeSlot.id = chosenCostume == null ? -1 : parse(chosenCostume[3]);
        costumeSlot.corner = chosenCostume == null ? "" : suitName(chosenCostume[5]);
        costumeSlot.on = !pickingGear;
        costumeName.setText(chosenCostume == null ? "Tap to choose" : chosenCostume[4]);

        gearSlot.id = chosenGear == null ? -1 : parse(chosenGear[3]);
        gearSlot.corner = chosenGear == null ? "" : suitName(chosenGear[5]);
        gearSlot.on = pickingGear;
        gearName.setText(chosenGear == null ? (chosenCostume == null ? "" : "Tap to choose") : chosenGear[4]);

        // The result shows the gear wearing the costume's icon.
        resultSlot.id = chosenGear == null || chosenCostume == null ? -1 : costumeSlot.id;
        // resultSlot.id < 0 also covers a chosen costume whose id field did not parse; the caption
        // then stays empty, so the name concatenation never runs with a null row.
        resultName.setText(resultSlot.id < 0 ? "" : chosenGear[4] + " (" + chosenCostume[4] + " look)");

        // The buttons are only dimmed here; doCombine and doPreview make their own null checks, so
        // tapping a dimmed button does nothing.
        combine.setAlpha(chosenGear != null && chosenCostume != null ? 1f : 0.45f);
        preview.setAlpha(chosenCostume == null ? 0.45f : 1f);

        note.setText(chosenCostume == null
                ? "Choose a costume, then the gear it goes on."
                : chosenGear == null
                ? "Preview shows the costume on you (only on your screen)."
                : "The gear keeps its stats and takes the costume's look. A Cleanser takes it off again.");

        for (Slot s : new Slot[]{ costumeSlot, gearSlot, resultSlot }) s.invalidate();

        // The grid is rebuilt from scratch on every call, with new Slot views and listeners for
        // the current list.
        grid.removeAllViews();
        ArrayList<String[]> show = new ArrayList<String[]>();
        if (pickingGear) {
            // In gear mode only fitting gear is listed. Gear that already has a costume is still
            // shown, dimmed, so the player can see why it can't be used.
            for (String[] g : gear) if (fits(g, chosenCostume)) show.add(g);
        } else {
            show.addAll(costumes);
        }

        pickHead.setText((pickingGear ? "Gear for this costume (" : "Costumes in the bag (") + show.size() + ")");
        if (show.isEmpty()) {
            TextView e = text(ctx, pickingGear
                    ? "No gear in the bag fits this costume (same kind and class; take worn gear off first)."
                    : "No costume in the bag.", 22, 0xFFC9C2DD);
            e.setPadding(px(8), px(8), px(8), px(8));
            grid.addView(e);
        }
        for (final String[] row : show) {
            Slot s = new Slot(ctx);
            s.id = parse(row[3]);
            s.corner = suitName(row[5]);
            // Dimming happens only in gear mode; costume rows never reach hasCostume through this
            // path.
            s.dim = pickingGear && hasCostume(row);
            // Reference equality works because data() replaced the chosen rows with the instances
            // held in the current lists.
            s.on = row == chosenCostume || row == chosenGear;
            final boolean taken = s.dim;
            s.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (pickingGear) {
                        if (taken) { // show why instead of doing nothing
                            // The note is changed without rebuild(), so the selection and grid
                            // stay as they were.
                            note.setText(row[4] + " already has a costume (" + row[7] + "). Use a Cleanser first.");
                            return;
                        }
                        chosenGear = row;
                    } else {
                        chosenCostume = row;
                        // Picking a new costume keeps the current gear only if it still fits, then
                        // moves on to gear picking.
                        if (chosenGear != null && !fits(chosenGear, row)) chosenGear = null;
                        pickingGear = true;
                    }
                    rebuild();
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = px(88);
            lp.height = px(88);
            lp.setMargins(px(4), px(4), px(4), px(4));
            grid.addView(s, lp);
        }
    }

    private void doPreview() {
        if (chosenCostume == null) return;
        // Sends the costume key, plus the gear key when gear is chosen, as one space-separated
        // string under code 322.
        CylavikActivity.nativeText(322,
                chosenCostume[1] + " " + chosenCostume[2]
                + (chosenGear != null ? " " + chosenGear[1] + " " + chosenGear[2] : ""));
        setVisibility(GONE);
        // The panel is hidden while the preview runs; the callback reopens it through showAgain(),
        // keeping the selection and re-requesting the lists.
        CylavikActivity.showPreview("Preview", new Runnable() {
            public void run() { showAgain(); }
        });
    }

    private void doCombine() {
        if (chosenGear == null || chosenCostume == null) return;
        // First tap only arms the button; the pair is sent on the next tap, unless a rebuild()
        // clears asked in between.
        if (!asked) { asked = true; combine.setText("Sure? Tap again"); return; }
        asked = false;
        combine.setText("Combine");
        CylavikActivity.nativeText(321,
                chosenCostume[1] + " " + chosenCostume[2] + " "
                + chosenGear[1] + " " + chosenGear[2]);
        // Gear is cleared here, but the slots update only on the next rebuild(), usually when
        // data() delivers the refreshed lists.
        chosenGear = null;
        // Ask for the lists again shortly after, if the panel is still open.
        postDelayed(new Runnable() { public void run() {
            // The refresh is sent after 1500 ms only if the panel is still visible; data() would
            // ignore a reply to a closed panel anyway.
            if (getVisibility() == VISIBLE) CylavikActivity.nativeText(320, "");
        }}, 1500);
    }

    /**
     * Slot looks up its bitmap on every draw, so invalidating the visible slots is enough for
     * icons that arrive late to appear.
     */
    void iconsChanged() {
        if (getVisibility() != VISIBLE) return;
        for (Slot s : new Slot[]{ costumeSlot, gearSlot, resultSlot }) s.invalidate();
        // This covers every grid child, including the empty-list TextView, which just redraws
        // unchanged.
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
    }

    void close() {
        setVisibility(GONE);
        if (back != null) back.setVisibility(GONE);
    }

    void hide() { close(); }

    private static long parse(String s) {
        // Any failure, including a null or non-numeric string, returns -1, which callers treat as
        // "no id".
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
    }

    private final class Slot extends View {
        long id = -1;
        String corner = "";
        boolean on, dim, result;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Slot(Context c) { super(c); Ui.pressEffect(this); }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), bw = 3 * scale;
            p.setShader(new LinearGradient(0, 0, 0, h, 0xFF2A2338, 0xFF100C18, Shader.TileMode.CLAMP));
            cv.drawRoundRect(new RectF(0, 0, w, h), 5*scale, 5*scale, p);
            p.setShader(null);
            // The icon key keeps the low 32 bits of the id and sets bit 32; for example, id 42
            // looks up 0x10000002A.
            Bitmap bmp = id < 0 ? null
                    : ControlsOverlay.ICONS.get((id & 0xFFFFFFFFL) | (1L << 32));
            // Dimmed slots draw their icon at about a third of full opacity (90 of 255).
            p.setAlpha(dim ? 90 : 255);
            if (bmp != null) {
                // The icon is inset by twice the border width on each side, so it sits inside the
                // stroked frame.
                cv.drawBitmap(bmp, null, new RectF(bw*2, bw*2, w-bw*2, h-bw*2), p);
            } else if (!result) {
                p.setColor(dim ? 0x5A6A5A98 : 0xFF6A5A98);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(h*0.4f);
                cv.drawText("+", w/2, h*0.64f, p);
            }
            p.setAlpha(255);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(bw);
            // The border is gold for the active or chosen slot, and for the result slot once it
            // has an icon; otherwise it is lavender.
            p.setColor((on || (result && id >= 0)) ? GOLD : 0xFF9A7BD8);
            cv.drawRoundRect(new RectF(bw/2, bw/2, w-bw/2, h-bw/2), 5*scale, 5*scale, p);
            p.setStyle(Paint.Style.FILL);
            // The suit label is drawn bottom-right with a shadow, and the bold and shadow settings
            // are reset afterwards because the Paint is shared across draws.
            if (!corner.isEmpty()) {
                p.setTextAlign(Paint.Align.RIGHT);
                p.setTextSize(h*0.2f);
                p.setFakeBoldText(true);
                p.setShadowLayer(3*scale, 0, 0, 0xFF000000);
                p.setColor(0xFFFFD84A);
                cv.drawText(corner, w - 6*scale, h - 8*scale, p);
                p.clearShadowLayer();
                p.setFakeBoldText(false);
            }
        }
    }
}
