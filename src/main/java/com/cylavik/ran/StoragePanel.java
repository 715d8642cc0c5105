/*
 * Builds a modal storage overlay with a dimmed backdrop, a locker column of page tabs over an item
 * grid, a bag grid, a detail line with one action button, and a gold row. show takes
 * newline-separated text whose tab-split rows are tagged M (gold amounts), P (page numbers), S
 * (locker items) or B (bag items), fills the lists and calls rebuild, which recreates the tabs and
 * Cell views and restores the selection. Tapping a Cell calls choose, which sets the shared chosen
 * row and redraws every cell. act and money pack the chosen row or typed amount into
 * CylavikActivity.nativeSkill calls but change no list themselves, so the grids change only when
 * show receives new text.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Locker and club storage: the locker's pages on the left, your bag on the right. Tap an item to
 * choose it, then "Take" moves a locker item into the bag and "Store" moves a bag item onto the
 * current locker page. Gold is deposited or withdrawn by the typed amount.
 */
public class StoragePanel extends FrameLayout {
    private static final int GOLD    = 0xFFE7C77F;
    private static final int WHITE   = 0xFFF3F0FA;
    private static final int SOFT    = 0xFFC9C2DD;

    /**
     * Multiplier from ServerCard.pictureScale; every size here goes through px or is multiplied by
     * it directly.
     */
    private final float scale;
    private final TextView title, lockerGold, bagGold, dName, action;
    private final LinearLayout tabs;
    private final GridLayout lockerGrid, bagGrid;
    private final EditText amount;

    // Rows as received, split on tabs.
    private final ArrayList<String[]> items = new ArrayList<>();
    /**
     * Locker rows use field 1 as their page, 1 to 3 as the identity sent by Take, 4 as icon id, 5
     * as count and 6 as name; bag rows use 1 and 2 as identity, 3 as icon, 4 as count, 5 as name
     * and 6 as the flag that must equal "1" for Store.
     */
    private final ArrayList<String[]> bag = new ArrayList<>();
    /**
     * Page numbers from P rows in received order; tabs are built in this order.
     */
    private final ArrayList<Integer> pages = new ArrayList<>();
    /**
     * -1 means no page exists; Store stays blocked and no locker row is shown while it holds.
     */
    private int page = -1;
    /**
     * Set when the text begins with "K\n"; it switches the title, gold label and tab labels.
     */
    private boolean club;
    /**
     * The last text parsed; show skips an identical one, and close and hide reset it so a reopened
     * panel rebuilds even from the same text.
     */
    private String last = "";

    // The chosen item's fields and whether it came from the bag.
    private String[] chosen;
    /**
     * Decides which field layout choose and act read and which list rebuild searches for the kept
     * choice.
     */
    private boolean chosenIsBag;

    public StoragePanel(final Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        setClickable(true);                              // tapping outside the frame closes the panel
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { close(); } });

        LinearLayout frame = new LinearLayout(c);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setClickable(true);                        // taps on the frame are not "outside"
        frame.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        frame.setElevation(Ui.dp(c) * 14);

        FrameLayout header = new FrameLayout(c);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF6A45B0, 0xFF3B2470 });
        // Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners round to match the frame.
        hb.setCornerRadii(new float[] { 8*scale, 8*scale, 8*scale, 8*scale, 0, 0, 0, 0 });
        header.setBackground(hb);
        title = text(c, "Locker", 32, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108), 0, px(80), 0);
        header.addView(title, new FrameLayout.LayoutParams(-1, -1));
        // close is handed to Chrome.backAndClose as the header's action.
        Chrome.backAndClose(c, scale, header, new Runnable() { @Override public void run() { close(); } });
        frame.addView(header, new LinearLayout.LayoutParams(-1, px(60)));

        // ---- Body: locker column and bag column. ----
        LinearLayout body = new LinearLayout(c);
        body.setPadding(px(16), px(12), px(16), px(6));

        LinearLayout lockerCol = new LinearLayout(c);
        lockerCol.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView tabScroll = new HorizontalScrollView(c);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(c);
        tabScroll.addView(tabs);
        // The strip scrolls sideways so any number of page tabs fits at a fixed height.
        lockerCol.addView(tabScroll, new LinearLayout.LayoutParams(-1, px(54)));
        lockerGrid = new GridLayout(c);
        // Each cell is 88 wide plus 4 margin per side, so a row of six takes 576 scaled units.
        lockerGrid.setColumnCount(6);
        // Zero height with weight 1 gives the grid all height left under the tabs.
        lockerCol.addView(scroller(c, lockerGrid), new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(lockerCol, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout bagCol = new LinearLayout(c);
        bagCol.setOrientation(LinearLayout.VERTICAL);
        TextView bt = text(c, "Your bag", 22, SOFT, false);
        bt.setGravity(Gravity.CENTER_VERTICAL);
        bagCol.addView(bt, new LinearLayout.LayoutParams(-1, px(54)));
        bagGrid = new GridLayout(c);
        bagGrid.setColumnCount(6);
        bagCol.addView(scroller(c, bagGrid), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -1, 1);
        bp.setMargins(px(14), 0, 0, 0);
        body.addView(bagCol, bp);
        frame.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // ---- The detail line and its one action. ----
        LinearLayout act = new LinearLayout(c);
        act.setGravity(Gravity.CENTER_VERTICAL);
        act.setPadding(px(22), px(4), px(16), px(4));
        dName = text(c, "Tap an item", 25, WHITE, true);
        act.addView(dName, new LinearLayout.LayoutParams(0, -2, 1));
        action = button(c, "Take", true, 25);
        action.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { act(); } });
        act.addView(action, new LinearLayout.LayoutParams(px(220), px(58)));
        frame.addView(act, new LinearLayout.LayoutParams(-1, px(72)));

        // ---- Gold: type a number, put it away or take it out. ----
        LinearLayout gold = new LinearLayout(c);
        gold.setGravity(Gravity.CENTER_VERTICAL);
        gold.setPadding(px(22), px(4), px(16), px(14));
        lockerGold = text(c, "", 23, GOLD, true);
        gold.addView(lockerGold, new LinearLayout.LayoutParams(0, -2, 1));
        bagGold = text(c, "", 21, SOFT, false);
        bagGold.setPadding(0, 0, px(12), 0);
        gold.addView(bagGold);
        amount = new EditText(c);
        GameKeyboard.install(this, amount);
        amount.setSingleLine(true);
        amount.setHint("Amount");
        amount.setHintTextColor(0xFF7D7598);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        amount.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        amount.setTextColor(WHITE);
        amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23 * scale);
        amount.setBackground(box(0xFF0C0A14, 0xFF6A5A98, 5, 2));
        amount.setPadding(px(12), 0, px(12), 0);
        gold.addView(amount, new LinearLayout.LayoutParams(px(220), px(54)));
        TextView withdraw = button(c, "Withdraw", false, 21);
        TextView deposit = button(c, "Deposit", false, 21);
        // Withdraw sends command 62 and Deposit 63; both go through money with the typed amount.
        withdraw.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { money(62); } });
        deposit.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { money(63); } });
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(px(150), px(54)); w.setMargins(px(10), 0, 0, 0);
        gold.addView(withdraw, w);
        LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(px(150), px(54)); d.setMargins(px(10), 0, 0, 0);
        gold.addView(deposit, d);
        frame.addView(gold);

        // 80% of the screen's long side, 94% of its short side, centered.
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        // A 2400x1080 screen gives a 1920 by 1015 frame, whichever way the device is turned.
        addView(frame, new FrameLayout.LayoutParams((int) (Math.max(sw, sh) * 0.80f),
                (int) (Math.min(sw, sh) * 0.94f), Gravity.CENTER));

        // Starts with no choice, so the action reads a dimmed "Take".
        choose(null, false);
    }

    /**
     * Rounds to whole pixels; with scale 1.5, 88 becomes 132.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    private TextView text(Context c, String s, float dp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private GradientDrawable box(int fill, int stroke, float corner, float w) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(corner * scale);
        // A stroke color of 0 leaves the box without a border; otherwise the border is at least 1
        // pixel wide.
        if (stroke != 0) g.setStroke(Math.max(1, px(w)), stroke);
        return g;
    }

    private TextView button(Context c, String s, boolean warm, float dp) {
        TextView b = text(c, s, dp, WHITE, false);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        b.setBackground(Chrome.metal(scale));
        Ui.pressEffect(b);
        return b;
    }

    private View scroller(Context c, View inner) {
        ScrollView s = new ScrollView(c);
        s.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        s.setPadding(px(6), px(6), px(6), px(6));
        s.addView(inner);
        return s;
    }

    /**
     * Builds fresh params for each cell rather than sharing one object.
     */
    private GridLayout.LayoutParams cellParams() {
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = px(88);
        lp.height = px(88);
        lp.setMargins(px(4), px(4), px(4), px(4));
        return lp;
    }

    // ---- One square. Icon, stack count, gold frame when chosen. ----

    private final class Cell extends View {
        /**
         * The row array is kept by reference so onDraw can test it against chosen with ==.
         */
        final String[] f;
        final boolean isBag;
        final long id;
        final int count;
        final boolean dim;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Cell(Context c, String[] fields, boolean bag) {
            super(c);
            f = fields;
            isBag = bag;
            // Icon id and count: fields 4 and 5 for locker rows, 3 and 4 for bag rows.
            id = parse(bag ? fields[3] : fields[4]);
            // A field that fails to parse gives -1, which draws no count.
            count = (int) parse(bag ? fields[4] : fields[5]);
            // Bag items without the "1" flag draw faded, matching the rows act refuses to store.
            dim = bag && !"1".equals(fields[6]);
            Ui.pressEffect(this);
            setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { choose(f, isBag); }
            });
        }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth();
            float h = getHeight();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0C0A14);
            cv.drawRect(0, 0, w, h, p);
            // The lookup key is the low 32 bits of the id with bit 32 set, so id 7 looks up
            // 0x100000007; with no icon only the background and frame are drawn.
            Bitmap icon = ControlsOverlay.ICONS.get(id & 0xFFFFFFFFL | 0x100000000L);
            if (icon != null) {
                // Dimmed icons draw at alpha 80 of 255; alpha is reset so later text paints
                // opaque.
                p.setAlpha(dim ? 80 : 255);
                cv.drawBitmap(icon, null, new RectF(2, 2, w - 2, h - 2), p);
                p.setAlpha(255);
            }
            if (count > 1) {
                p.setTextSize(h * 0.28f);
                p.setTextAlign(Paint.Align.RIGHT);
                p.setFakeBoldText(true);
                p.setColor(0xFF000000);
                // A black copy one pixel down and right sits under the white count as its shadow.
                cv.drawText(String.valueOf(count), w - 3 * scale + 1, h - 4 * scale + 1, p);
                p.setColor(WHITE);
                cv.drawText(String.valueOf(count), w - 3 * scale, h - 4 * scale, p);
            }
            // Identity, not field equality, marks the chosen cell, which is why rebuild passes
            // choose the newly parsed array.
            boolean sel = chosen == f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1, (sel ? 3 : 2) * scale));
            p.setColor(sel ? GOLD : 0xFF8D7BB8);
            cv.drawRect(1, 1, w - 1, h - 1, p);
        }
    }

    /**
     * Trims before parsing; any failure, null included, yields -1.
     */
    private static long parse(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; } }

    // ---- Choosing, acting, paging. ----

    private void choose(String[] fields, boolean isBag) {
        // Shows the chosen row's name, labels the action Take or Store by its side, and redraws
        // every cell so the gold frame moves.
        chosen = fields;
        chosenIsBag = isBag;
        if (fields == null) {
            dName.setText("Tap an item");
            action.setText("Take");
            action.setAlpha(0.45f);
        } else if (isBag) {
            dName.setText(fields[5]);
            action.setText("Store");
            // Alpha is only a hint; the button stays clickable and act repeats this same check.
            action.setAlpha("1".equals(fields[6]) && page >= 0 ? 1f : 0.45f);
        } else {
            dName.setText(fields[6]);
            action.setText("Take");
            action.setAlpha(1f);
        }
        for (GridLayout g : new GridLayout[] { lockerGrid, bagGrid })
            for (int i = 0; i < g.getChildCount(); i++) g.getChildAt(i).invalidate();
    }

    /**
     * Sends the chosen row's identity to the native side, then clears the choice; the grids change
     * only when show receives new text.
     */
    private void act() {
        if (chosen == null) return;
        if (chosenIsBag) {
            if (!"1".equals(chosen[6]) || page < 0) return;     // only flagged bag items, and only onto a page
            // Fields are packed a byte apart: field 1 = 2 and field 2 = 5 give 2 | 5 << 8 = 1282,
            // with the page as the second argument.
            CylavikActivity.nativeSkill(61,
                    (int) parse(chosen[1]) | (int) parse(chosen[2]) << 8, page);
        } else {
            CylavikActivity.nativeSkill(60,
                    (int) parse(chosen[1]) | (int) parse(chosen[2]) << 8 | (int) parse(chosen[3]) << 16, 0);
        }
        choose(null, false);
    }

    private void money(int cmd) {
        // The keyboard is hidden first, even when the amount is rejected.
        keyboard();
        long v;
        // Empty or non-numeric text becomes 0, and with zero or less nothing is sent.
        try { v = Long.parseLong(amount.getText().toString().trim()); } catch (Exception e) { v = 0; }
        if (v <= 0) return;
        // The amount travels as low and high 32-bit halves: 5,000,000,000 sends 705,032,704 and 1.
        CylavikActivity.nativeSkill(cmd, (int) (v & 0xFFFFFFFFL), (int) (v >>> 32));
        // The field is cleared only after a value was sent.
        amount.setText("");
    }

    void show(String view) {
        // Only a fresh open resets the page and choice; calls while visible keep both.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            page = -1;
            choose(null, false);
        }
        // Raised on every call so the panel stays above its siblings.
        bringToFront();
        // null or unchanged text keeps the current grids untouched.
        if (view == null || view.equals(last)) return;
        last = view;
        items.clear();
        bag.clear();
        pages.clear();
        club = view.startsWith("K\n");
        title.setText(club ? "Club Locker" : "Locker");
        for (String row : view.split("\n")) {
            // The -1 limit keeps trailing empty fields, so the length checks below count them.
            String[] f = row.split("\t", -1);
            if (f.length >= 3 && "M".equals(f[0])) {
                lockerGold.setText((club ? "Club: " : "Locker: ") + String.format(Locale.US, "%,d", parse(f[1])) + " gold");
                bagGold.setText("You: " + String.format(Locale.US, "%,d", parse(f[2])));
            } else if (f.length >= 2 && "P".equals(f[0])) pages.add((int) parse(f[1]));
            else if (f.length >= 7 && "S".equals(f[0])) items.add(f);
            else if (f.length >= 7 && "B".equals(f[0])) bag.add(f);
        }
        // Land somewhere that exists: keep the page across an update, else the first one there is.
        if (!pages.contains(page)) page = pages.isEmpty() ? -1 : pages.get(0);
        rebuild();
    }

    /**
     * Recreates tabs and cells from the lists; tab taps and show both call it.
     */
    private void rebuild() {
        Context c = getContext();
        tabs.removeAllViews();
        for (final int pg : pages) {
            // Labels count from one: page 0 shows as "Locker 1".
            TextView tab = text(c, (club ? "Club " : "Locker ") + (pg + 1), 22, pg == page ? WHITE : SOFT, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(px(18), 0, px(18), 0);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    pg == page ? new int[] { 0xFF8A62D6, 0xFF5B3D99 } : new int[] { 0xFF4A4756, 0xFF2A2833 });
            gd.setCornerRadius(6 * scale);
            gd.setStroke(Math.max(1, px(2)), pg == page ? 0xFFC6B2F0 : 0xFF4E3A80);
            tab.setBackground(gd);
            tab.setOnClickListener(new OnClickListener() {
                // Switching pages drops the choice before rebuilding so no hidden row stays
                // selected.
                @Override public void onClick(View v) { page = pg; choose(null, false); rebuild(); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, px(46));
            lp.setMargins(0, 0, px(8), 0);
            tabs.addView(tab, lp);
        }
        // Locker: only the current page.
        String[] stillChosen = chosen;
        boolean stillBag = chosenIsBag;
        lockerGrid.removeAllViews();
        for (String[] f : items) if (parse(f[1]) == page) lockerGrid.addView(new Cell(c, f, false), cellParams());
        bagGrid.removeAllViews();
        for (String[] f : bag) bagGrid.addView(new Cell(c, f, true), cellParams());
        // Keep the choice if a matching row is still there, else clear it.
        String[] keep = null;
        if (stillChosen != null) {
            // Rows match on the same fields act packs; the last match wins, and locker rows on any
            // page qualify.
            for (String[] f : stillBag ? bag : items)
                if (stillBag ? f[1].equals(stillChosen[1]) && f[2].equals(stillChosen[2])
                             : f[1].equals(stillChosen[1]) && f[2].equals(stillChosen[2]) && f[3].equals(stillChosen[3]))
                    keep = f;
        }
        choose(keep, keep != null && stillBag);
    }

    /**
     * Redraws cells so newly loaded icons appear; while hidden nothing is shown to redraw.
     */
    void iconsChanged() {
        if (getVisibility() != VISIBLE) return;
        for (GridLayout g : new GridLayout[] { lockerGrid, bagGrid })
            for (int i = 0; i < g.getChildCount(); i++) g.getChildAt(i).invalidate();
    }

    /**
     * Unlike hide, close also sends command 64 to the native side, and only when the panel is
     * visible.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        keyboard();
        CylavikActivity.nativeSkill(64, 0, 0);
        last = "";
        setVisibility(GONE);
    }

    /**
     * Drops the panel without notifying the native side.
     */
    void hide() {
        keyboard();
        last = "";
        setVisibility(GONE);
    }

    /**
     * Closes both GameKeyboard and the system soft keyboard for this window.
     */
    private void keyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        GameKeyboard.closeIn(this);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
