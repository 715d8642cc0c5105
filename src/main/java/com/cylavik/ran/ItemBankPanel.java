/*
 * Builds a modal window that lists stored items as a grid of tappable tiles and shows the chosen
 * tile's details beside it. show() parses tab-separated rows from a newline-separated payload into
 * Cell views, pads the grid with empty slots, and reselects the previous item when a row with the
 * same two ids is still present. choose() is where the selection changes: it stores the row, asks
 * ItemInfoView for details only when the ids or icon change, and repaints every cell so the gold
 * frame follows. close() notifies the engine and clears the cached payload so the next show()
 * rebuilds the grid.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The Item Bank window: a grid of stored items on the left and the
 *  selected item's information on the right. "Move to Inventory" asks the
 *  engine to move the selected item. */
public class ItemBankPanel extends FrameLayout {
    /**
     * Sets the grid's column count, divides its width into cell size and rounds the empty-slot
     * padding up to whole rows.
     */
    private static final int COLS = 6;
    private static final int WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD, GOLD = 0xFFE7C77F;
    private static final int INNER = 0x93100C1C;

    private final GridLayout grid;
    private final ItemInfoView info;
    private final TextView dName, count, move;
    private final Cell dIcon;
    /**
     * Every design size passes through px(), which multiplies by this factor.
     */
    private final float scale;
    /**
     * The payload last rendered; show() skips the rebuild when it arrives again unchanged, and
     * close() and hide() reset it.
     */
    private String last = "";

    private String[] chosen; // the selected row: "C", two ids, icon id, count, name
    /**
     * Ids and icon id of the item whose information was last requested, so repeated choose() calls
     * for the same row send no new request.
     */
    private String chosenKey = "";

    public ItemBankPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        setClickable(true);
        setBackgroundColor(0x66000000);
        // Taps on the dim backdrop close the panel; the window is made clickable below so taps
        // inside it stop there.
        setOnClickListener(v -> close());

        LinearLayout window = new LinearLayout(c);
        window.setOrientation(LinearLayout.VERTICAL);
        window.setClickable(true);
        window.setBackground(box(0x94161126, 0xFF8A6CC8, 10, 3));
        window.setElevation(Ui.dp(c) * 14);

        FrameLayout head = new FrameLayout(c);
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF6A45B0, 0xFF3B2470 });
        // Only the top two corners are rounded, so the header sits flush on the body below it.
        hg.setCornerRadii(new float[] { 10 * scale, 10 * scale, 10 * scale, 10 * scale, 0, 0, 0, 0 });
        head.setBackground(hg);
        TextView title = text(c, "Item Bank", 34, WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(110), 0, px(80), 0);
        head.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(c, scale, head, this::close);
        window.addView(head, new LinearLayout.LayoutParams(-1, px(64)));

        LinearLayout body = new LinearLayout(c);
        body.setPadding(px(14), px(12), px(14), px(8));

        // Left: the stored-item list (a 6-column item grid).
        LinearLayout listPane = new LinearLayout(c);
        listPane.setOrientation(LinearLayout.VERTICAL);
        grid = new GridLayout(c);
        grid.setColumnCount(COLS);
        ScrollView sv = new ScrollView(c);
        sv.setBackground(box(INNER, 0x664A3A70, 6, 2));
        sv.setPadding(px(8), px(8), px(8), px(8));
        sv.addView(grid);
        // Zero height with weight 1 lets the scroll area take whatever height the count line
        // leaves.
        listPane.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        count = text(c, "Loading...", 23, SOFT);
        count.setGravity(Gravity.CENTER_VERTICAL);
        count.setPadding(px(8), 0, 0, 0);
        listPane.addView(count, new LinearLayout.LayoutParams(-1, px(46)));
        // The weights 56 and 44 split the body's width between the list and the detail pane.
        body.addView(listPane, new LinearLayout.LayoutParams(0, -1, 56));

        // Right: the item information window.
        LinearLayout detail = new LinearLayout(c);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setBackground(box(INNER, 0x664A3A70, 6, 2));
        TextView ih = text(c, "Item Information", 26, WHITE);
        ih.setGravity(Gravity.CENTER_VERTICAL);
        ih.setPadding(px(16), 0, 0, 0);
        GradientDrawable ihg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF4B3480, 0xFF2E2050 });
        ihg.setCornerRadii(new float[] { 6 * scale, 6 * scale, 6 * scale, 6 * scale, 0, 0, 0, 0 });
        ih.setBackground(ihg);
        detail.addView(ih, new LinearLayout.LayoutParams(-1, px(42)));

        LinearLayout dtop = new LinearLayout(c);
        dtop.setGravity(Gravity.CENTER_VERTICAL);
        dtop.setPadding(px(14), px(12), px(14), px(8));
        // With null data this cell draws the current selection, so it mirrors whatever tile was
        // picked.
        dIcon = new Cell(c, null);
        dtop.addView(dIcon, new LinearLayout.LayoutParams(px(96), px(96)));
        dName = text(c, "Tap an item", 26, GOLD);
        dName.setSingleLine(false);
        dName.setMaxLines(2);
        dName.setPadding(px(16), 0, 0, 0);
        dtop.addView(dName, new LinearLayout.LayoutParams(0, -2, 1));
        detail.addView(dtop);

        info = new ItemInfoView(c, scale, 20);
        info.setPadding(px(16), 0, px(14), 0);
        detail.addView(info, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout actions = new LinearLayout(c);
        actions.setPadding(px(12), px(8), px(12), px(12));
        move = button(c, "Move to Inventory");
        move.setOnClickListener(v -> {
            // Sends both ids, space separated, under code 142; with nothing chosen the tap does
            // nothing, as the button is only dimmed.
            if (chosen != null) CylavikActivity.nativeText(142, chosen[1] + " " + chosen[2]);
        });
        actions.addView(move, new LinearLayout.LayoutParams(0, -1, 3));
        TextView close = button(c, "Close");
        close.setOnClickListener(v -> close());
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -1, 2);
        cl.leftMargin = px(12);
        actions.addView(close, cl);
        detail.addView(actions, new LinearLayout.LayoutParams(-1, px(76)));

        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, -1, 44);
        dl.leftMargin = px(12);
        body.addView(detail, dl);

        window.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        // Width is 86% of the longer screen side capped at px(1300); at scale 1 a 2400x1080 screen
        // gives min(2064, 1300) = 1300, and height 94% of 1080 = 1015.
        int w = Math.min((int) (Math.max(sw, sh) * 0.86f), px(1300));
        int h = (int) (Math.min(sw, sh) * 0.94f);
        addView(window, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        // Starts the detail pane in its empty "Tap an item" state with a dimmed move button.
        choose(null);
    }

    private int px(float v) { return Math.round(v * scale); }

    private TextView text(Context c, String s, float sp, int col) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(col);
        t.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // Size is given in pixels from sp times scale, so text follows the panel scale rather than
        // the system font size.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private GradientDrawable box(int fill, int stroke, float radiusDp, float widthDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radiusDp * scale);
        // A stroke color of 0 means no border; a border is at least 1 px wide.
        if (stroke != 0) d.setStroke(Math.max(1, px(widthDp)), stroke);
        return d;
    }

    private TextView button(Context c, String s) {
        TextView b = text(c, s, 23, WHITE);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(2 * scale, 0, scale, 0xFF000000);
        b.setBackground(Chrome.metal(scale));
        Ui.pressEffect(b);
        return b;
    }

    private void choose(String[] item) {
        chosen = item;
        // For the row C, 12, 3, 450, ... the key is "12:3:450".
        String key = item == null ? "" : item[1] + ":" + item[2] + ":" + item[3];
        if (!key.equals(chosenKey)) {
            chosenKey = key;
            // The requested id ORs 0x30000 with the first id and the second id shifted 8 bits; ids
            // 12 and 3 give 0x30000 | 12 | 0x300 = 0x3030C.
            if (item == null) info.clear();
            else info.request((int) (0x30000
                    | parse(item[1]) | (parse(item[2]) << 8)));
        }
        dName.setText(item == null ? "Tap an item" : item[5]);
        move.setAlpha(item == null ? 0.45f : 1f);
        dIcon.invalidate();
        // Every grid tile is repainted so the old selection loses its gold frame and the new one
        // gains it.
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
    }

    /** Shows the window and fills it from the item rows in payload. */
    void show(String payload) {
        // Opening resets the selection. Dropping chosenKey makes choose(null) clear the old
        // information and the next pick request it again, even for the same item.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            chosenKey = null;
            choose(null);
        }
        bringToFront();
        // An unchanged payload keeps the current grid and selection as they are.
        if (payload == null || payload.equals(last)) return;
        last = payload;
        Context c = getContext();
        grid.removeAllViews();
        // Cell side is grid width over COLS minus 8 for the 4 px margins on each side, at least
        // px(70); before layout the width is 0, so 640 is assumed, giving 640 / 6 - 8 = 98 at
        // scale 1.
        int cell = Math.max(px(70), (grid.getWidth() > 0 ? grid.getWidth() : px(640)) / COLS - px(8));
        int n = 0;
        String[] pick = null;
        for (String line : payload.split("\n")) {
            // The limit of -1 keeps trailing empty fields, so a row with a blank name still has
            // six fields.
            String[] f = line.split("\t", -1);
            // "C", two ids, icon id, count, name
            if (f.length < 6 || !"C".equals(f[0])) continue;
            n++;
            Cell cl = new Cell(c, f);
            Ui.pressEffect(cl);
            cl.setOnClickListener(v -> choose(cl.data));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell;
            lp.height = cell;
            lp.setMargins(px(4), px(4), px(4), px(4));
            grid.addView(cl, lp);
            // Matching on the two ids alone re-finds the selection even when its count or name
            // changed, and choosing the new row refreshes them.
            if (chosen != null && f[1].equals(chosen[1]) && f[2].equals(chosen[2])) pick = f;
        }
        // Pads to at least 24 slots, otherwise to whole rows: 5 items give 24 slots, 25 items give
        // 30.
        int rows = Math.max(24, ((n + COLS - 1) / COLS) * COLS);
        for (int i = n; i < rows; i++) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell;
            lp.height = cell;
            lp.setMargins(px(4), px(4), px(4), px(4));
            // Empty slot: never shows the selected item.
            grid.addView(new Cell(c, null) {
                @Override
                String[] item() { return null; }
            }, lp);
        }
        count.setText(n == 0 ? "Nothing here. Items you buy in the Item Shop wait here."
                : n + (n == 1 ? " item" : " items"));
        // A selection no longer in the list is cleared; a re-found one is chosen again with its
        // fresh row.
        if (pick != null) choose(pick);
        else if (chosen != null) choose(null);
    }

    /** Repaints every cell, e.g. after new icons arrived in the shared cache. */
    void iconsChanged() {
        // A hidden panel skips the repaint; show() rebuilds its cells anyway.
        if (getVisibility() != View.VISIBLE) return;
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
        dIcon.invalidate();
    }

    void close() {
        // The guard sends code 141 to the engine once per opening, however often close() is
        // called.
        if (getVisibility() != View.VISIBLE) return;
        CylavikActivity.nativeText(141, "");
        last = "";
        setVisibility(View.GONE);
    }

    void hide() {
        // Hides the panel like close() but without notifying the engine.
        last = "";
        setVisibility(View.GONE);
    }

    /**
     * Any parse failure, including a null string, yields -1, which callers treat as no icon or no
     * count.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** One stored item; with null data it shows the selected item.
     *  Drawn as a gradient tile with the icon, a frame and the stack count. */
    private class Cell extends View {
        final String[] data;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Cell(Context c, String[] f) {
            super(c);
            data = f;
        }

        /**
         * Grid tiles draw their own row; a cell with null data draws the current selection.
         */
        String[] item() { return data != null ? data : chosen; }

        @Override
        protected void onDraw(Canvas g) {
            float w = getWidth(), h = getHeight();
            String[] it = item();
            p.setShader(new LinearGradient(0, 0, 0, h, 0xFF2A2338, 0xFF100C18, Shader.TileMode.CLAMP));
            g.drawRoundRect(new RectF(0, 0, w, h), 4 * scale, 4 * scale, p);
            // The shader is cleared so the frame and count below use plain colors.
            p.setShader(null);
            long iconId = it == null ? -1 : parse(it[3]);
            // The cache key sets bit 32 above the icon id's low 32 bits; icon 450 gives
            // 0x1000001C2. An id of -1 skips the lookup.
            Bitmap icon = iconId < 0 ? null : ControlsOverlay.ICONS
                    .get(0x100000000L | (iconId & 0xFFFFFFFFL));
            if (icon != null) {
                g.drawBitmap(icon, null, new RectF(4 * scale, 4 * scale, w - 4 * scale, h - 4 * scale), p);
            }
            // Only grid tiles can be marked selected, so the detail icon never gets the gold
            // frame.
            boolean sel = data != null && chosen != null
                    && data[1].equals(chosen[1]) && data[2].equals(chosen[2]);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1, (sel ? 3 : 2) * scale));
            // Gold marks the selection, light violet an occupied tile, dark violet an empty slot.
            p.setColor(sel ? GOLD : (it != null ? 0xFF9A7BD8 : 0xFF3E3358));
            g.drawRoundRect(new RectF(1.5f * scale, 1.5f * scale, w - 1.5f * scale, h - 1.5f * scale),
                    4 * scale, 4 * scale, p);
            p.setStyle(Paint.Style.FILL);
            long n = it == null ? 0 : parse(it[4]);
            // A count appears only above 1, so single items and unparsable counts (-1) show no
            // number.
            if (n > 1) {
                p.setTextSize(h * 0.24f);
                p.setColor(WHITE);
                p.setTextAlign(Paint.Align.RIGHT);
                p.setShadowLayer(3 * scale, 0, 0, 0xFF000000);
                g.drawText(String.valueOf(n), w - 5 * scale, h - 6 * scale, p);
                p.clearShadowLayer();
            }
        }
    }
}
