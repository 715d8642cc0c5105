/*
 * Turns a tab-separated text payload into an item workbench popup with input slots, a cost line,
 * an action button and a scrollable grid of bag items, and sends user actions back through
 * CylavikActivity.nativeText with numeric codes. show() parses the payload into the shared lists
 * in and bag, picks the mode from the W line, and rebuilds every Cell, which keeps its own parsed
 * row. Cells and the action button only report taps, so the panel changes only when the next
 * payload arrives through show(). close() and hide() both clear last so that the next show()
 * rebuilds even if the payload is unchanged.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Item Mix / Rebuild / Bin panel: input slots with a cost line and an action button,
 * next to a grid of the bag's items. Tapping a bag item puts it in, tapping a filled
 * slot takes it out.
 */
public class WorkbenchPanel extends FrameLayout {

    private static final int GOLD  = 0xFFE7C77F;
    private static final int WHITE = 0xFFF3F0FA;
    private static final int SOFT  = 0xFFC9C2DD;

    /**
     * Size factor from ServerCard.pictureScale; every px() size, text size and stroke width is
     * multiplied by it.
     */
    private final float scale;
    private final TextView title, hint, cost, action;
    private final LinearLayout slots;
    private final GridLayout bagGrid;

    private final ArrayList<String[]> in = new ArrayList<>();
    private final ArrayList<String[]> bag = new ArrayList<>();
    private String mode = "";
    /**
     * Last payload shown; an identical payload skips the rebuild, and an empty value forces the
     * next one through.
     */
    private String last = "";

    public WorkbenchPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        setClickable(true);
        setBackgroundColor(0x66000000);
        // A tap on the dim backdrop closes the panel; the card below is clickable, so taps inside
        // it never reach this listener.
        setOnClickListener(v -> close());

        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        card.setElevation(14f * Ui.dp(c));

        FrameLayout head = new FrameLayout(c);
        GradientDrawable headBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float r = 8 * scale;
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded to sit under the card's top edge.
        headBg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        head.setBackground(headBg);
        title = text(c, "", 32, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108), 0, px(80), 0);
        head.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(c, scale, head, this::close);
        card.addView(head, new LinearLayout.LayoutParams(-1, px(60)));

        hint = text(c, "", 21, SOFT, false);
        hint.setSingleLine(false);
        hint.setPadding(px(22), px(10), px(22), px(4));
        card.addView(hint);

        LinearLayout body = new LinearLayout(c);
        body.setPadding(px(16), px(6), px(16), px(6));

        // slots + cost + action
        LinearLayout mixBox = new LinearLayout(c);
        mixBox.setOrientation(LinearLayout.VERTICAL);
        mixBox.setGravity(Gravity.CENTER_HORIZONTAL);
        mixBox.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        mixBox.setPadding(px(12), px(12), px(12), px(12));
        slots = new LinearLayout(c);
        slots.setOrientation(LinearLayout.HORIZONTAL);
        slots.setGravity(Gravity.CENTER);
        mixBox.addView(slots, new LinearLayout.LayoutParams(-1, 0, 1));
        cost = text(c, "", 22, GOLD, true);
        cost.setGravity(Gravity.CENTER);
        mixBox.addView(cost, new LinearLayout.LayoutParams(-1, px(40)));
        action = button(c, "", true, 25);
        // The action button sends code 122 whatever the mode and even when dimmed; the alpha set
        // in show() is only a visual cue.
        action.setOnClickListener(v -> CylavikActivity.nativeText(122, ""));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(px(260), px(60));
        ap.setMargins(0, px(8), 0, 0);
        mixBox.addView(action, ap);
        body.addView(mixBox, new LinearLayout.LayoutParams(0, -1, 1));

        // bag
        LinearLayout bagCol = new LinearLayout(c);
        bagCol.setOrientation(LinearLayout.VERTICAL);
        bagCol.addView(text(c, "Your bag", 21, SOFT, false),
                new LinearLayout.LayoutParams(-1, px(36)));
        bagGrid = new GridLayout(c);
        bagGrid.setColumnCount(6);
        ScrollView bs = new ScrollView(c);
        bs.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        bs.setPadding(px(6), px(6), px(6), px(6));
        bs.addView(bagGrid);
        bagCol.addView(bs, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -1, 1);
        bp.setMargins(px(14), 0, 0, 0);
        body.addView(bagCol, bp);

        LinearLayout.LayoutParams bodyp =
                new LinearLayout.LayoutParams(-1, 0, 1);
        bodyp.setMargins(0, 0, 0, px(14));
        card.addView(body, bodyp);

        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // 80% of the long side by 94% of the short side, so the card keeps its shape in either
        // orientation.
        addView(card, new FrameLayout.LayoutParams(
                (int) (Math.max(w, h) * 0.80f), (int) (Math.min(w, h) * 0.94f),
                Gravity.CENTER));
    }

    /**
     * Example: with scale 1.5, px(60) is 90 and px(88) is 132.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Sizes are in raw pixels times scale, so the font size follows the same factor as the
        // layout instead of the system text scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private GradientDrawable box(int fill, int stroke, float radiusDp, float widthDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusDp * scale);
        // A stroke of at least one pixel, so a small scale never rounds the border away.
        if (stroke != 0) g.setStroke(Math.max(1, px(widthDp)), stroke);
        return g;
    }

    private TextView button(Context c, String s, boolean gold, float sp) {
        TextView t = text(c, s, sp, WHITE, false);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(3f * scale, 0, 2f * scale, 0xFF000000);
        t.setBackground(Chrome.metal(scale));
        Ui.pressEffect(t);
        return t;
    }

    /* ------------------------------------------------------------------ */
    /* Data in / out                                                       */
    /* ------------------------------------------------------------------ */

    void show(String payload) {
        // The panel is made visible and raised before the dedupe check, so a repeated payload
        // still brings it back.
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        bringToFront();
        if (payload == null || payload.equals(last)) return;
        last = payload;
        in.clear();
        bag.clear();
        String[] w = null;
        for (String ln : payload.split("\n")) {
            // The -1 limit keeps empty trailing fields, so a row with blank last columns still
            // counts as long enough.
            String[] f = ln.split("\t", -1);
            if (f.length >= 4 && "W".equals(f[0])) w = f;
            else if (f.length >= 5 && "I".equals(f[0])) in.add(f);
            else if (f.length >= 8 && "B".equals(f[0])) bag.add(f);
        }
        // Without a W line the lists are filled but no views are rebuilt, so the slots and grid on
        // screen stay as they were.
        if (w == null) return;
        mode = w[1];
        // Missing or non-numeric values become -1, which money() shows as 0 and which in Mix means
        // the inputs make nothing.
        long gold = parse(w[2]), price = parse(w[3]);
        // Only mode X gets five slots; R, G and any other mode get one. Unknown modes still take
        // the Item Mix texts below.
        int slotCount = "X".equals(mode) ? 5 : 1;

        if ("R".equals(mode)) {
            title.setText("Item Rebuild");
            hint.setText("Put in a piece of gear with random options, then Rebuild to roll new ones. You have "
                    + money(gold) + " gold.");
            action.setText("Rebuild");
            cost.setText(in.isEmpty() ? "" : "Cost: " + money(price) + " gold");
        } else if ("G".equals(mode)) {
            title.setText("Item Bin");
            hint.setText("Put in an item you don't need, then Throw away. It is gone for good.");
            action.setText("Throw away");
            cost.setText("");
        } else {
            title.setText("Item Mix");
            hint.setText("Put in the items of a recipe, then Mix. Tap a slot to take an item out. You have "
                    + money(gold) + " gold.");
            action.setText("Mix");
            // In Mix, price below 0, above 0 and equal to 0 give three different cost lines; 0
            // leaves the line empty so the item names can fill it below.
            cost.setText(in.isEmpty() ? "" : price < 0 ? "These items don't make anything"
                    : price > 0 ? "Cost: " + money(price) + " gold" : "");
        }
        // Needs at least one input; in mode X the price must also not be negative. R and G ignore
        // the price.
        boolean ok = !in.isEmpty() && (!"X".equals(mode) || price >= 0);
        action.setAlpha(ok ? 1f : 0.45f);

        Context c = getContext();
        slots.removeAllViews();
        // Slot size in dp: 150 for the single slot, 104 each for the five Mix slots.
        int px = slotCount == 1 ? 150 : 104;
        for (int i = 0; i < slotCount; i++) {
            String[] it = null;
            for (String[] r : in) if (parse(r[1]) == i) it = r;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(px), px(px));
            lp.setMargins(px(6), 0, px(6), 0);
            slots.addView(new Cell(c, it, false, i), lp);
        }
        String items = "";
        for (String[] r : in) items += (items.isEmpty() ? "" : ", ") + r[4];
        // When the cost line is empty (Bin, or Mix at price 0), it lists the input names from
        // field 4 instead, e.g. "Sword, Gem".
        if (!items.isEmpty() && "".equals(cost.getText().toString())) cost.setText(items);

        bagGrid.removeAllViews();
        for (String[] b : bag) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = px(88);
            lp.height = px(88);
            lp.setMargins(px(4), px(4), px(4), px(4));
            bagGrid.addView(new Cell(c, b, true, -1), lp);
        }
    }

    /** A number with thousands separators; negatives show as 0. */
    private static String money(long n) {
        // Example: 1234567 becomes "1,234,567", and -1 becomes "0".
        return String.format(Locale.US, "%,d", Math.max(0L, n));
    }

    /** Re-draw the current cells when item icons change. */
    void iconsChanged() {
        if (getVisibility() != VISIBLE) return;
        for (int i = 0; i < slots.getChildCount(); i++) slots.getChildAt(i).invalidate();
        for (int i = 0; i < bagGrid.getChildCount(); i++) bagGrid.getChildAt(i).invalidate();
    }

    void close() {
        if (getVisibility() != VISIBLE) return;
        // Code 123 is sent only when a visible panel closes; hide() drops the panel without
        // sending it.
        CylavikActivity.nativeText(123, "");
        last = "";
        setVisibility(GONE);
    }

    void hide() { last = ""; setVisibility(GONE); }

    private static long parse(String s) {
        // Any parse failure, including a null string, returns -1, which callers treat as missing.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
    }

    /** A square cell: an item sprite + stack count, drawn on a single canvas. */
    private final class Cell extends View {
        /**
         * Fields come from a bag row (B) or an input row (I); row is null for an empty slot, which
         * then gets id -1 and count 0.
         */
        final boolean isBag; final String[] row; final long id; final int num;
        final boolean isIn; final boolean dim; final Paint paint;

        Cell(Context c, String[] row, boolean isBag, int slot) {
            super(c);
            this.row = row;
            this.isBag = isBag;
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);
            id = row == null ? -1 : parse(isBag ? row[3] : row[2]);
            num = row == null ? 0 : (int) parse(isBag ? row[4] : row[3]);
            // A bag item is marked as already in the workbench when field 7 is "1"; it gets a
            // gold, thicker border.
            isIn = isBag && "1".equals(row[7]);
            // A bag item is dimmed when field 6 isn't "1" or it is already in; a dimmed item draws
            // faded and its tap sends nothing.
            dim = isBag && ((!"1".equals(row[6])) || isIn);
            Ui.pressEffect(this);
            setOnClickListener(v -> {
                if (isBag) {
                    // A bag tap sends fields 1 and 2 joined by a space; a filled slot tap sends
                    // its slot index; an empty slot does nothing.
                    if (!dim) CylavikActivity.nativeText(120,
                                   row[1] + " " + row[2]);
                } else if (row != null) {
                    CylavikActivity.nativeText(121, String.valueOf(slot));
                }
            });
        }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF0C0A14);
            cv.drawRect(0, 0, w, h, paint);
            // The icon key keeps the low 32 bits of id and sets bit 32; for id 7 the key is
            // 0x100000007. A negative id draws no icon.
            Bitmap bm = id < 0 ? null
                    : ControlsOverlay.ICONS.get((id & 0xFFFFFFFFL) | 0x100000000L);
            if (bm != null) {
                paint.setAlpha(dim ? 80 : 255);
                cv.drawBitmap(bm, null, new RectF(2, 2, w - 2, h - 2), paint);
                paint.setAlpha(255);
            }
            if (num > 1) {
                paint.setTextSize(h * 0.28f);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setFakeBoldText(true);
                paint.setColor(0xFF000000);
                // The count is drawn twice, black one pixel down and right, then white, to give it
                // a shadow; it appears only for stacks above 1.
                cv.drawText(String.valueOf(num), w - 3 * scale + 1, h - 4 * scale + 1, paint);
                paint.setColor(WHITE);
                cv.drawText(String.valueOf(num), w - 3 * scale, h - 4 * scale, paint);
            }
            if (row == null && !isBag) {
                paint.setTextSize(h * 0.40f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xFF4E3A80);
                cv.drawText("+", w / 2, h / 2 + h * 0.14f, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Border width is at least one pixel: 3 × scale for items already in, otherwise 2 ×
            // scale.
            paint.setStrokeWidth(Math.max(1, (isIn ? 3 : 2) * scale));
            paint.setColor(isIn ? GOLD : 0xFF8D7BB8);
            cv.drawRect(1, 1, w - 1, h - 1, paint);
        }
    }
}
