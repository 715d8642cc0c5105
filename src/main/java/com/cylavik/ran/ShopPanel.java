/*
 * Runs an in-game shop overlay built from tab-separated text that the server sends. show() parses
 * that text into the gold amount, the merchant name, page rows and two row lists: shop goods and
 * bag items. rebuild() then fills the page column and the two-column grid from whichever list the
 * Buy/Sell tabs select. Tapping a cell calls choose(), which fills the detail row and total, and
 * act() hands a packed item key and a count to CylavikActivity.nativeSkill. ItemCell finds its
 * highlight by comparing `chosen` with its own row by reference, so rebuild() re-points `chosen`
 * at the matching fresh row after every reply.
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
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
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
 * NPC shop window: a drawn portrait of the merchant with a welcome line, Buy and
 * Sell tabs, page tabs, a grid of goods, and a detail row that shows the picked
 * item, the quantity, the total price and a Buy/Sell button that only lights up
 * when the trade is possible.
 */
public class ShopPanel extends FrameLayout {

    /**
     * Text and frame colours shared by the window, the tabs and the hand-drawn cells and portrait.
     */
    private static final int WHITE  = 0xFFF3F0FA;
    private static final int SOFT   = 0xFFC9C2DD;
    private static final int GOLD   = 0xFFE7C77F;
    private static final int INNER  = 0x93100C1C;

    /**
     * Pixels per design point, from ServerCard.pictureScale; every size below is written in design
     * points and goes through toPixels or a multiply by this.
     */
    private final float scale;
    private final TextView gold, npcName, buyTab, sellTab;
    private final LinearLayout pagesCol, qtyRow;
    private final GridLayout grid;
    private final ItemCell dIcon;
    private final TextView dName, minus, count, plus, total, action;
    private final ItemInfoView dInfo;

    // the two lists stay where the server put them; Buy and Sell only choose
    // which one is showing
    private final ArrayList<String[]> shop = new ArrayList<>(), bag = new ArrayList<>();
    /**
     * Rows tagged T, kept whole: column 1 is the page number and column 2 the tab label.
     */
    private final ArrayList<String[]> pages = new ArrayList<>();

    private boolean selling;
    private String[] chosen;     // which row of the visible list the detail panel shows
    private boolean sellAsked;   // the Sell button asks once before it takes anything away
    /**
     * page -2 marks a freshly opened shop; show() turns it into -1 (the All tab) once a reply is
     * parsed, so a page picked later survives further replies. num is the quantity, held in 1..200
     * by setNum.
     */
    private int page = -2, num = 1;
    /**
     * The last body parsed, so an identical reply is skipped; close() and hide() empty it so the
     * next open parses again.
     */
    private String last = "";

    public ShopPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        setClickable(true);
        // a click that falls outside the window closes the shop
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { close(); } });
        // consume clicks anywhere inside the window
        LinearLayout win = new LinearLayout(c);
        win.setOrientation(LinearLayout.VERTICAL);
        win.setClickable(true);
        win.setBackground(box(0x94161126, 0xFF8A6CC8, 10, 3));
        win.setElevation(14 * Ui.dp(c));

        // --- title bar -----------------------------------------------------
        FrameLayout tb = new FrameLayout(c);
        GradientDrawable tg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        // Only the two top corners are rounded, matching the window's 10-point corners, while the
        // bar meets the body square.
        tg.setCornerRadii(new float[]{10 * scale, 10 * scale, 10 * scale, 10 * scale, 0, 0, 0, 0});
        tb.setBackground(tg);
        TextView title = text(c, "NPC Shop", 34, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(toPixels(110), 0, toPixels(80), 0);
        tb.addView(title, new FrameLayout.LayoutParams(-1, -1));
        gold = text(c, "", 26, GOLD, false);
        gold.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // -2/-1 are WRAP_CONTENT/MATCH_PARENT; the 84-point end margin keeps the gold clear of the
        // bar's right end, which Chrome.backAndClose is given next.
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(-2, -1, Gravity.END);
        gp.setMargins(0, 0, toPixels(84), 0);
        tb.addView(gold, gp);
        Chrome.backAndClose(c, scale, tb, new Runnable() { @Override public void run() { close(); } });
        win.addView(tb, new LinearLayout.LayoutParams(-1, toPixels(64)));

        LinearLayout body = new LinearLayout(c);
        body.setPadding(toPixels(14), toPixels(12), toPixels(14), toPixels(14));

        // left column: the merchant's portrait, name and welcome line
        LinearLayout left = new LinearLayout(c);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackground(box(INNER, 0x664A3A70, 6, 2));
        // Height 0 with weight 1 lets the portrait take whatever the name strip (44 points) and
        // the message (170 points) leave.
        left.addView(new NpcPicture(c), new LinearLayout.LayoutParams(-1, 0, 1));
        npcName = text(c, "", 26, WHITE, false);
        npcName.setGravity(Gravity.CENTER_VERTICAL);
        npcName.setPadding(toPixels(14), 0, toPixels(8), 0);
        npcName.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF4B3480, 0xFF2E2050}));
        left.addView(npcName, new LinearLayout.LayoutParams(-1, toPixels(44)));
        TextView msg = text(c, "Welcome.\nTake a look around.", 21, SOFT, false);
        msg.setSingleLine(false);
        msg.setLineSpacing(toPixels(4), 1f);
        msg.setPadding(toPixels(14), toPixels(12), toPixels(10), toPixels(12));
        left.addView(msg, new LinearLayout.LayoutParams(-1, toPixels(170)));
        body.addView(left, new LinearLayout.LayoutParams(toPixels(230), -1));

        LinearLayout right = new LinearLayout(c);
        right.setOrientation(LinearLayout.VERTICAL);

        // --- tabs: Buy and Sell switch which list is shown ---
        LinearLayout tabs = new LinearLayout(c);
        buyTab = tab(c, "Buy");
        buyTab.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { setSelling(false); } });
        tabs.addView(buyTab, new LinearLayout.LayoutParams(0, -1, 1));
        sellTab = tab(c, "Sell");
        sellTab.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { setSelling(true); } });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -1, 1);
        sp.leftMargin = toPixels(12); tabs.addView(sellTab, sp);
        right.addView(tabs, new LinearLayout.LayoutParams(-1, toPixels(50)));

        // --- list: page tabs on the left, the goods beside them ------------
        LinearLayout listRow = new LinearLayout(c);
        ScrollView psv = new ScrollView(c);
        psv.setVerticalScrollBarEnabled(false);
        pagesCol = new LinearLayout(c);
        pagesCol.setOrientation(LinearLayout.VERTICAL);
        psv.addView(pagesCol);
        listRow.addView(psv, new LinearLayout.LayoutParams(toPixels(118), -1));

        grid = new GridLayout(c);
        grid.setColumnCount(2);
        ScrollView gsv = new ScrollView(c);
        gsv.setBackground(box(INNER, 0x664A3A70, 6, 2));
        gsv.setPadding(toPixels(6), toPixels(6), toPixels(6), toPixels(6));
        gsv.addView(grid);
        LinearLayout.LayoutParams gp2 = new LinearLayout.LayoutParams(0, -1, 1);
        gp2.leftMargin = toPixels(10); listRow.addView(gsv, gp2);
        LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(-1, 0, 1);
        lr.topMargin = toPixels(10); right.addView(listRow, lr);

        // --- the picked item, how many, what it costs, and the one button --
        LinearLayout detail = new LinearLayout(c);
        detail.setGravity(Gravity.CENTER_VERTICAL);
        detail.setPadding(toPixels(10), toPixels(8), toPixels(12), toPixels(8));
        detail.setBackground(box(INNER, 0x664A3A70, 6, 2));
        dIcon = new ItemCell(c, null); dIcon.big = true;
        detail.addView(dIcon, new LinearLayout.LayoutParams(toPixels(92), toPixels(92)));
        LinearLayout dtxt = new LinearLayout(c);
        dtxt.setOrientation(LinearLayout.VERTICAL);
        dtxt.setPadding(toPixels(14), 0, toPixels(10), 0);
        dName = text(c, "Tap an item", 25, WHITE, false);
        dtxt.addView(dName);
        dInfo = new ItemInfoView(c, scale, 18);
        dtxt.addView(dInfo, new LinearLayout.LayoutParams(-1, toPixels(62)));
        detail.addView(dtxt, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout right2 = new LinearLayout(c);
        right2.setOrientation(LinearLayout.VERTICAL);
        qtyRow = new LinearLayout(c);
        qtyRow.setGravity(Gravity.CENTER_VERTICAL);
        qtyRow.addView(text(c, "Quantity", 20, SOFT, false), new LinearLayout.LayoutParams(toPixels(110), -2));
        minus = Chrome.box(c, scale, "\u2212", 28);
        minus.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            // At 10 or below the step is 1, above it 10, so 20 goes to 10 and then 9; setNum
            // clamps anything under 1.
            setNum(num - (num <= 10 ? 1 : 10)); } });
        qtyRow.addView(minus, new LinearLayout.LayoutParams(toPixels(44), toPixels(38)));
        count = text(c, "1", 23, WHITE, false);
        count.setGravity(Gravity.CENTER);
        count.setBackground(box(0xFF0A0812, 0xFF4E4766, 4, 2));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(toPixels(72), toPixels(38));
        cp.setMargins(toPixels(6), 0, toPixels(6), 0);
        qtyRow.addView(count, cp);
        plus = Chrome.box(c, scale, "+", 28);
        plus.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            // Below 10 the step is 1, from 10 on it is 10, giving 9, 10, 20, 30 and so on up to
            // setNum's cap of 200; it mirrors the minus button.
            setNum(num + (num < 10 ? 1 : 10)); } });
        qtyRow.addView(plus, new LinearLayout.LayoutParams(toPixels(44), toPixels(38)));
        right2.addView(qtyRow, new LinearLayout.LayoutParams(-2, toPixels(42)));
        LinearLayout tot = new LinearLayout(c);
        tot.setGravity(Gravity.CENTER_VERTICAL);
        tot.addView(text(c, "Total Price", 20, SOFT, false), new LinearLayout.LayoutParams(toPixels(110), -2));
        total = text(c, "", 23, GOLD, false);
        tot.addView(total);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, toPixels(40));
        tp.topMargin = toPixels(4); right2.addView(tot, tp);
        detail.addView(right2);
        action = text(c, "Buy", 26, WHITE, false);
        action.setGravity(Gravity.CENTER);
        action.setBackground(Chrome.metal(scale));
        action.setShadowLayer(scale * 2f, 0, scale * 1f, 0xFF000000);
        Ui.pressEffect(action);
        action.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { act(); } });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(toPixels(150), toPixels(56));
        ap.leftMargin = toPixels(14); detail.addView(action, ap);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, toPixels(112));
        dp.topMargin = toPixels(10); right.addView(detail, dp);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -1, 1);
        rp.leftMargin = toPixels(12);
        body.addView(right, rp);
        win.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // wide and short: 94% of the screen, the width capped at 1500 design points
        int sw = getResources().getDisplayMetrics().widthPixels, sh = getResources().getDisplayMetrics().heightPixels;
        // Uses the longer side for width and the shorter for height, so orientation does not
        // matter: on 2400x1080 the width is min(2256, 1500 scaled) and the height is 1015.
        int panelW = Math.min((int) (Math.max(sw, sh) * 0.94f), toPixels(1500));
        int panelH = (int) (Math.min(sw, sh) * 0.94f);
        addView(win, new FrameLayout.LayoutParams(panelW, panelH, Gravity.CENTER));
        // Starts on the Buy tab with nothing chosen and an empty grid until show() supplies rows.
        setSelling(false);
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 points at scale 1.5 gives 15.
     */
    private int toPixels(float dp) { return Math.round(dp * scale); }
    private TextView text(Context c, String s, float sp, int col, boolean b) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextColor(col);
        t.setTypeface(Typeface.SANS_SERIF, b ? Typeface.BOLD : Typeface.NORMAL);
        // sized in design points then scaled like the rest of the screen
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false); t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }
    private GradientDrawable box(int fill, int st, float r, float sw) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(r * scale);
        // A stroke colour of 0 means no border; otherwise the border is at least one pixel, so
        // thin lines never vanish at small scales.
        if (st != 0) d.setStroke(Math.max(1, toPixels(sw)), st);
        return d;
    }
    private TextView tab(Context c, String s) {
        TextView t = text(c, s, 27, WHITE, false);
        t.setGravity(Gravity.CENTER);
        Ui.pressEffect(t);
        return t;
    }
    private void tabLook(TextView t, boolean on) {
        // The selected tab gets the purple face and white text, the other the metal face and soft
        // text.
        t.setBackground(on ? Chrome.purple(scale) : Chrome.metal(scale));
        t.setTextColor(on ? WHITE : SOFT);
    }
    /**
     * The selection is cleared before rebuilding because rebuild() tries to find the old choice
     * again, and a row from the other list could match it on columns 1 and 2.
     */
    private void setSelling(boolean sell) {
        selling = sell;
        tabLook(buyTab, !sell); tabLook(sellTab, sell);
        choose(null);
        rebuild();
    }
    /**
     * Clamps to 1..200, e.g. 0 becomes 1 and 250 becomes 200, then refreshes the count and the
     * total.
     */
    private void setNum(int n) { num = Math.max(1, Math.min(200, n)); count.setText(String.valueOf(num)); showTotal(); }

    /** What this trade costs: the unit price times the quantity when buying,
     *  the sale price of the one item when selling. */
    private void showTotal() {
        if (chosen == null) { total.setText(""); return; }
        // Selling uses column 7 only when column 6 is "1", else 0; buying uses column 6 times num,
        // e.g. 1250 at quantity 3 shows "3,750".
        long each = selling ? ("1".equals(chosen[6]) ? parseL(chosen[7]) : 0) : parseL(chosen[6]);
        long n = selling ? 1 : num;
        total.setText(String.format(Locale.US, "%,d", each * n));
    }

    /** Shows the picked row in the detail panel. */
    private void choose(String[] it) {
        // A new pick always starts at quantity 1 and unconfirmed, so a count or a pending "Sure?"
        // never carries over to another item.
        chosen = it;
        sellAsked = false;
        num = 1;
        count.setText("1");
        // only items sold on a stack are asked how many of. For anything else
        // the box stays where it is rather than jumping around.
        boolean stack = it != null && !selling && "1".equals(it[7]);
        qtyRow.setVisibility(stack ? View.VISIBLE : View.INVISIBLE);
        // The detail icon takes the bag flag so its id() reads the right column for the current
        // list.
        dIcon.item = it; dIcon.bag = selling; dIcon.invalidate();
        if (it == null) {
            dName.setText("Tap an item");
            dInfo.clear();
            action.setText(selling ? "Sell" : "Buy");
            action.setAlpha(0.45f);
        } else if (selling) {
            dName.setText(it[5]);
            // Bag rows are keyed by column 1 plus column 2 shifted 8 bits, e.g. 3 and 5 give 3 +
            // 1280 = 1283; act() sends the same key when selling.
            dInfo.request((int) (parseL(it[1]) | (parseL(it[2]) << 8)));
            boolean ok = "1".equals(it[6]);
            action.setText(ok ? "Sell" : "Sell"); action.setAlpha(ok ? 1f : 0.45f);
        } else {
            dName.setText(it[5]);
            // the catalogue key is packed from the row's numbers
            long composite = (parseL(it[1]) << 20) | 0x20000L | parseL(it[2]) | (parseL(it[3]) << 8);
            // Column 1 goes above bit 20, column 3 at bit 8, column 2 in the low bits, with one
            // fixed bit set: 2, 7, 1 give 2097152 + 131072 + 256 + 7 = 2228487. The int cast keeps
            // the low 32 bits.
            dInfo.request((int) composite);
            action.setText("Buy"); action.setAlpha(1f);
        }
        showTotal();
        // the highlight moved with the selection, not with the list
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
    }

    /** The one button: sends the buy request, or the sell request after asking once. */
    private void act() {
        // With nothing picked the button does nothing, which its 0.45 alpha also shows.
        if (chosen == null) return;
        if (selling) {
            // Rows whose column 6 is not "1" cannot be sold, so a press does nothing.
            if (!"1".equals(chosen[6])) return;
            // The first press only relabels the button; the request goes out on the second press,
            // and choose() resets this so another pick must be confirmed again.
            if (!sellAsked) { sellAsked = true; action.setText("Sure?"); return; }
            CylavikActivity.nativeSkill(41, (int) (parseL(chosen[1]) | (parseL(chosen[2]) << 8)), 0);
            // Empties the detail panel at once instead of leaving the sold row shown until the
            // list is rebuilt.
            choose(null);
        } else {
            // The buy key packs column 1, column 2 shifted 8 and column 3 shifted 16, e.g. 4, 2, 1
            // give 4 + 512 + 65536 = 66052; the count is num only for stack items (column 7 "1"),
            // otherwise 1.
            CylavikActivity.nativeSkill(40, (int) (parseL(chosen[1]) | (parseL(chosen[2]) << 8) | (parseL(chosen[3]) << 16)),
                    "1".equals(chosen[7]) ? num : 1);
        }
    }

    /**
     * On first showing this resets to the Buy tab, page -2 and no pick; every call brings the
     * panel to the front, but rows are reparsed only when the body differs from the last one.
     */
    void show(String body) {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            page = -2; selling = false;
            tabLook(buyTab, true); tabLook(sellTab, false);
            choose(null);
        }
        bringToFront();
        if (body == null || body.equals(last)) return;
        last = body;
        shop.clear(); bag.clear(); pages.clear();
        // Each line is tab-separated with a tag first: M gold, N merchant name, T page, S shop
        // row, B bag row; short lines and other tags are ignored. The -1 limit keeps trailing
        // empty fields, so a blank label still counts as a column.
        for (String line : body.split("\n")) {
            String[] f = line.split("\t", -1);
            // A gold of 12345 reads "12,345 gold"; a field that does not parse shows -1.
            if (f.length >= 2 && "M".equals(f[0])) gold.setText(String.format(Locale.US, "%,d gold", parseL(f[1])));
            else if (f.length >= 2 && "N".equals(f[0])) npcName.setText(f[1]);
            else if (f.length >= 3 && "T".equals(f[0])) pages.add(f);
            else if (f.length >= 8 && "S".equals(f[0])) shop.add(f);
            else if (f.length >= 8 && "B".equals(f[0])) bag.add(f);
        }
        // Only a fresh open moves to All; a page chosen earlier stays across later replies.
        if (page == -2) page = -1;
        // Besides redrawing, rebuild() carries the current pick over to the newly parsed rows.
        rebuild();
    }

    private void rebuild() {
        Context c = getContext();
        // an "All" tab first, then the pages the server named
        pagesCol.removeAllViews();
        // The bag is not paged, so the page column is hidden while selling.
        pagesCol.setVisibility(selling ? View.GONE : View.VISIBLE);
        if (!selling) {
            ArrayList<String[]> tabs = new ArrayList<>();
            tabs.add(new String[]{"T", "-1", "All"});
            tabs.addAll(pages);
            for (String[] p : tabs) {
                // The made-up All tab has page -1; a blank label falls back to "Tab " plus one,
                // e.g. page 0 shows "Tab 1".
                final int pg = (int) parseL(p[1]);
                TextView t = text(c, p[2].trim().isEmpty() ? "Tab " + (pg + 1) : p[2].trim(), 21, WHITE, false);
                t.setGravity(Gravity.CENTER); t.setPadding(toPixels(6), 0, toPixels(6), 0);
                tabLook(t, pg == page);
                Ui.pressEffect(t);
                t.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
                    // The pick is not cleared here; rebuild() keeps it if the row is still in the
                    // list.
                    page = pg; rebuild(); } });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, toPixels(52));
                lp.setMargins(0, 0, 0, toPixels(8));
                pagesCol.addView(t, lp);
            }
        }
        // what was picked has to survive the list being rebuilt around it, or
        // every server reply would throw the player's choice back at them
        String[] keep = chosen;
        grid.removeAllViews();
        // Two columns, each cell with 4-point margins on both sides, hence 16 points off before
        // halving; an unmeasured grid gets 330 points per cell.
        int cw = grid.getWidth() > 0 ? (grid.getWidth() - toPixels(16)) / 2 : toPixels(330);
        ArrayList<String[]> src = selling ? bag : shop;
        for (final String[] it : src) {
            // Shop column 1 is the page number; a page of -1 or -2 shows every row.
            if (!selling && page >= 0 && parseL(it[1]) != page) continue;
            final ItemCell cell = new ItemCell(c, it);
            cell.bag = selling;
            Ui.pressEffect(cell);
            cell.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
                choose(cell.item); } });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cw; lp.height = toPixels(84);
            lp.setMargins(toPixels(4), toPixels(4), toPixels(4), toPixels(4));
            grid.addView(cell, lp);
        }
        // before the grid is measured the cells get a default width; redo this
        // once it knows how wide it is
        if (grid.getWidth() == 0)
            grid.post(new Runnable() { @Override public void run() {
                // Reruns only if the first cell still has the default width, so a rebuild that
                // already used the real width is not repeated.
                if (grid.getWidth() > 0 && grid.getChildCount() > 0
                        && grid.getChildAt(0).getLayoutParams().width == toPixels(330))
                    rebuild();
            } });
        // the same item, found again, is still chosen; one that has gone clears
        // the detail panel rather than leaving a price that no longer applies
        String[] now = null;
        if (keep != null) for (String[] it : src)
            if (it[1].equals(keep[1]) && it[2].equals(keep[2]) && (selling || it[3].equals(keep[3]))) now = it;
        // Points the pick at the fresh array, because the cells find their highlight by reference.
        chosen = now;
        if (now != null) {
            // choose() is not called here, so the quantity and any pending sell confirmation
            // survive a refresh.
            dIcon.item = now; dIcon.invalidate(); showTotal();
            for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
        } else if (keep != null) choose(null);
    }

    /** Redraws the grid cells and the detail icon while the panel is shown. */
    void iconsChanged() {
        // Hidden panels skip the redraw; they draw fresh when shown again.
        if (getVisibility() != VISIBLE) return;
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
        dIcon.invalidate();
    }

    void close() {
        if (getVisibility() != VISIBLE) return;
        // Sends request 42 before hiding and empties last, so reopening reparses even an unchanged
        // reply.
        CylavikActivity.nativeSkill(42, 0, 0);
        last = "";
        setVisibility(GONE);
    }

    /** Hides the panel without sending the close request. */
    void hide() {
        // Same reset of last as close(), so the next show() parses again.
        last = "";
        setVisibility(GONE);
    }

    private static long parseL(String s) {
        try {
            // Trims spaces first; null or anything that is not a whole number gives -1, which
            // callers treat as missing or not for sale.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1L;
        }
    }

    /** The merchant's portrait, drawn: a dark backdrop with a cart icon. */
    private final class NpcPicture extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        NpcPicture(Context c) { super(c); }

        @Override protected void onDraw(Canvas cv) {
            // Everything is drawn inside a 6-point inset; the gradient is rebuilt each draw
            // because it depends on the current size.
            float w = getWidth(), h = getHeight(), pad = 6 * scale;
            // radial backdrop, brightest a little above the middle
            p.setShader(new RadialGradient(w / 2f, h * 0.45f, Math.max(w, h) * 0.7f,
                    0xFF3A2C5E, 0xFF120E1E, Shader.TileMode.CLAMP));
            cv.drawRoundRect(new RectF(pad, pad, w - pad, h - pad), 6 * scale, 6 * scale, p);
            p.setShader(null);
            // The cart is half the shorter side and centred on the gradient's bright point at 45%
            // of the height.
            float s = Math.min(w, h) * 0.5f;
            Ui.Icon cart = new Ui.Icon(Ui.IconType.CART, GOLD);
            cart.setBounds((int) (w / 2 - s / 2), (int) (h * 0.45f - s / 2), (int) (w / 2 + s / 2), (int) (h * 0.45f + s / 2));
            cart.draw(cv);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2 * scale); p.setColor(0xFF6A5A98);
            // The border is drawn after the cart so it sits on top; the paint is reset to FILL
            // because the next draw reuses it.
            cv.drawRoundRect(new RectF(pad, pad, w - pad, h - pad), 6 * scale, 6 * scale, p);
            p.setStyle(Paint.Style.FILL);
        }
    }

    /** One entry: icon, name and price, selectable in both lists, and able to
     *  show a stack size. */
    private final class ItemCell extends View {
        /**
         * A null item draws an empty slot. big marks the detail icon, which has no card background
         * or text, and bag selects which columns are read.
         */
        String[] item;
        boolean big, bag;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        ItemCell(Context c, String[] i) { super(c); item = i; }
        /** The icon id: column 3 of a bag row, column 4 of a shop row. */
        private long id() { return item == null ? -1 : parseL(bag ? item[3] : item[4]); }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // Only grid cells highlight, and only the one holding the very array that is chosen.
            boolean sel = !big && chosen != null && chosen == item;
            if (!big) {
                p.setShader(new LinearGradient(0, 0, 0, h, sel ? 0xFF4A3480 : 0xFF221B34,
                        sel ? 0xFF2E2050 : 0xFF15111F, Shader.TileMode.CLAMP));
                cv.drawRoundRect(new RectF(0, 0, w, h), 5 * scale, 5 * scale, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1, (sel ? 3 : 1.5f) * scale));
                p.setColor(sel ? GOLD : 0xFF3E3358);
                cv.drawRoundRect(new RectF(1, 1, w - 1, h - 1), 5 * scale, 5 * scale, p);
                p.setStyle(Paint.Style.FILL);
            }
            // The detail icon fills the shorter side, centred; a grid icon is a square 12 points
            // shorter than the cell, inset 6 points, e.g. 72 points in an 84-point cell.
            float is = big ? Math.min(w, h) : h - 12 * scale;
            float ix = big ? (w - is) / 2 : 6 * scale, iy = big ? (h - is) / 2 : 6 * scale;
            // a dark slab behind the icon, so the slot shows even without one
            p.setShader(new LinearGradient(0, iy, 0, iy + is, 0xFF2A2338, 0xFF100C18, Shader.TileMode.CLAMP));
            cv.drawRoundRect(new RectF(ix, iy, ix + is, iy + is), 4 * scale, 4 * scale, p);
            p.setShader(null);
            // Looks up ControlsOverlay.ICONS with the id's low 32 bits ORed with a fixed high bit;
            // a missing bitmap leaves just the slab and frame.
            Bitmap b = id() >= 0 ? ControlsOverlay.ICONS.get(0x100000000L | (id() & 0xFFFFFFFFL)) : null;
            // Bag rows that cannot be sold here draw their icon at alpha 90 of 255 and their name
            // in the soft colour.
            boolean unusable = bag && item != null && !"1".equals(item[6]);
            if (b != null) {
                p.setAlpha(unusable ? 90 : 255);
                cv.drawBitmap(b, null, new RectF(ix + 3 * scale, iy + 3 * scale, ix + is - 3 * scale, iy + is - 3 * scale), p);
                p.setAlpha(255);
            }
            // a quiet frame around the slab so it reads as an object, not a hole
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1, 2 * scale)); p.setColor(0xFF9A7BD8);
            cv.drawRoundRect(new RectF(ix + 1, iy + 1, ix + is - 1, iy + is - 1), 4 * scale, 4 * scale, p);
            p.setStyle(Paint.Style.FILL);
            // a stack shows its count
            if (bag && item != null) {
                // In a bag row column 4 is the stack size, drawn only when above 1, at the icon's
                // lower right.
                long n = parseL(item[4]);
                if (n > 1) {
                    tp.setTextSize(is * 0.26f);
                    tp.setColor(WHITE);
                    tp.setTextAlign(Paint.Align.RIGHT);
                    tp.setShadowLayer(3 * scale, 0, 0, 0xFF000000);
                    cv.drawText(String.valueOf(n), ix + is - 4 * scale, iy + is - 5 * scale, tp);
                    tp.clearShadowLayer();
                }
            }
            // The detail icon and empty cells stop here; their name and price are shown elsewhere
            // or not at all.
            if (big || item == null) return;
            // Name and price start 12 points right of the icon; the name is ellipsized to end 8
            // points from the edge.
            float tx = ix + is + 12 * scale, tw = w - tx - 8 * scale;
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTextSize(21 * scale);
            tp.setColor(unusable ? SOFT : WHITE);
            cv.drawText(TextUtils.ellipsize(bag ? item[5] : item[5], tp, tw, TextUtils.TruncateAt.END).toString(),
                    tx, iy + is * 0.38f, tp);
            // a shop row shows its price; a bag row its sale price, or -1 when
            // it cannot be sold here
            long price = bag ? ("1".equals(item[6]) ? parseL(item[7]) : -1) : parseL(item[6]);
            float y2 = iy + is * 0.78f, cs = 9 * scale;
            // A sellable or buyable row gets a gold coin and its price after it, e.g. "1,250".
            if (price >= 0) {
                p.setShader(new RadialGradient(tx + cs * 0.7f, y2 - cs * 1.1f, cs * 1.4f,
                        0xFFFFE9A0, 0xFFC08A20, Shader.TileMode.CLAMP));
                cv.drawCircle(tx + cs, y2 - cs * 0.7f, cs, p);
                p.setShader(null);
                tp.setColor(GOLD); tp.setTextSize(21 * scale);
                cv.drawText(String.format(Locale.US, "%,d", price), tx + cs * 2 + 8 * scale, y2, tp);
            } else {
                tp.setColor(SOFT); tp.setTextSize(18 * scale);
                // Bag rows that are not for sale here show a smaller grey note instead of a price.
                cv.drawText("Not bought here", tx, y2, tp);
            }
        }
    }
}
