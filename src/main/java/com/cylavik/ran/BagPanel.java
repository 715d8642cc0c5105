/*
 * Builds an inventory overlay from a text payload and turns taps on it into native calls. show()
 * parses the payload into the items map (keyed by column | row << 8), the equipment slots and the
 * header values. It then rebuilds the page tabs, fills the 30 reused grid cells for the current
 * page and reapplies the previous selection. Taps flow from Cell into choose or chooseWorn, which
 * set chosen or wornChosen, switch action buttons through showButtons, and ask ItemInfoView for
 * details only when the selection stamp changes. pickFrom and dropArmed carry two-tap flows across
 * taps, and the Avatar child shows a bitmap or drag-rotated frames delivered by model and
 * modelFrame.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

/** Inventory overlay: equipped slots around a rotatable avatar, item details
 *  with their actions, and a paged item grid. Filled from a tab-separated
 *  payload in {@link #show}. */
public class BagPanel extends FrameLayout {

    /**
     * COLS is the number of item columns per record row. fillCells hides any cell whose row is
     * BAG_ROWS (10) or more. PAGE_ROWS caps how many page tabs show() builds.
     */
    private static final int COLS = 6, PAGE_ROWS = 4, BAG_ROWS = 10;

    /**
     * SHOW_ROWS rows of COLS cells make one page of 30 cells; 30 is both the grid size and the
     * step between pages in Cell.keyNow.
     */
    private static final int SHOW_COLS = 6, SHOW_ROWS = 5;
    /**
     * Slot indices placed in the left column, the right column and the bottom row around the
     * avatar. Together the three lists cover each SLOT index from 0 to 13 once, so every worn[]
     * entry exists before show() dereferences it.
     */
    private static final int[] LEFT_COL  = {0, 1, 2, 3, 4};
    private static final int[] RIGHT_COL = {5, 7, 8, 9, 10};
    private static final int[] UNDER     = {6, 11, 12, 13};

    /**
     * Density factor from ServerCard.pictureScale; px() multiplies every design size by it.
     */
    private final float scale;
    /**
     * page is the shown page index, pages is the current tab count, and chosen is the selected
     * record key (col | row << 8) or -1.
     */
    private int page = 0, pages = 0, chosen = -1;
    /**
     * wornChosen is the selected equipment slot; choose clears it and chooseWorn clears chosen, so
     * at most one of the two is set.
     */
    private int wornChosen = -1, pickFrom = -1;       // item awaiting a use target
    /**
     * Uptime in milliseconds of the first DROP press, or 0 when no drop is armed.
     */
    private long dropArmed = 0;                       // two-press drop confirmation
    private boolean fateBox;                          // selection is a fate box
    /**
     * Unlocked record rows from the payload header, at least 1; cells at or above this row draw as
     * locked.
     */
    private int rows = 1;
    /**
     * infoFor stamps which item the detail view last asked about. last holds the previous payload
     * so an identical one skips the rebuild. charName feeds the remote avatar lookup, and dropWord
     * is the idle label of the drop button.
     */
    private String infoFor = "", last = "", charName = "", dropWord = "DROP";

    private final TextView who, gold, delete, use, assign, contents, link, unequip, upgradeBtn, combine, tryOn;
    private final TextView dCount, dName;
    private TextView invHead;
    private final TextView topRight;
    private final GridLayout grid;
    private final LinearLayout pageRow;
    private final LinearLayout quick;
    /**
     * Equipment cells and their display names, indexed by slot. An empty wornName marks an empty
     * slot and decides whether UNEQUIP and LINK appear.
     */
    private final Cell[] worn = new Cell[SLOT.length];
    private final String[] wornName = new String[SLOT.length];
    private final ItemInfoView info;
    /**
     * Large icon in the detail header; it has neither key nor slot, so it takes no taps.
     */
    private final Cell dIcon;
    private final Avatar avatar;
    // key (col | row << 8) -> tab-separated record fields
    private final HashMap<Integer, String[]> items = new HashMap<>();

    /**
     * Builds three panels side by side: equipment around the avatar; item details with two action
     * rows and a quick-slot row; and the inventory with page tabs, grid and footer. Every button
     * listener reads chosen or wornChosen at tap time, not at build time.
     */
    public BagPanel(Context ctx) {
        super(ctx);
        scale = ServerCard.pictureScale(ctx);
        setClickable(true);
        setBackgroundColor(0x9307090d);
        // Starts every slot name as empty text so chooseWorn and LINK can call isEmpty without
        // null checks.
        for (int i = 0; i < SLOT.length; i++) wornName[i] = "";

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        topRight = new TextView(ctx);
        // Top bar; its close callback runs close(), and topRight later receives the level, name
        // and gold line from show().
        root.addView(MainTabs.bar(ctx, scale, 0, new Runnable() { public void run() { close(); } }, topRight),
                new LinearLayout.LayoutParams(-1, px(80)));
        LinearLayout body = new LinearLayout(ctx);
        body.setPadding(px(16), px(14), px(16), px(14));
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout left = MainTabs.panel(ctx, scale, body, "EQUIPMENT", 31, 0);
        LinearLayout leftCol = column(ctx), rightCol = column(ctx);
        for (int s : LEFT_COL) leftCol.addView(wornCell(ctx, s), cellLp(86, 10));
        for (int s : RIGHT_COL) rightCol.addView(wornCell(ctx, s), cellLp(86, 10));
        left.addView(leftCol, new FrameLayout.LayoutParams(-2, -1, Gravity.START));
        left.addView(rightCol, new FrameLayout.LayoutParams(-2, -1, Gravity.END));
        avatar = new Avatar(ctx);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(-1, -1);
        // The margins keep the avatar clear of the 86-unit slot columns on both sides and of the
        // bottom slot row.
        ap.leftMargin = px(100); ap.rightMargin = px(100); ap.topMargin = px(40);
        ap.bottomMargin = px(108);
        left.addView(avatar, ap);
        who = text(ctx, "", 22, 0xfff0e6cc, true); who.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(-1, px(34), Gravity.TOP);
        wp.leftMargin = px(96); wp.rightMargin = px(96);
        left.addView(who, wp);
        LinearLayout under = new LinearLayout(ctx);
        under.setGravity(Gravity.CENTER);
        for (int s : UNDER) {
            LinearLayout.LayoutParams lp = cellLp(86, 0); lp.leftMargin = px(8); lp.rightMargin = px(8);
            under.addView(wornCell(ctx, s), lp);
        }
        // Bottom row of four slots; show() hides or shows slots 11 and 12 among them according to
        // class.
        left.addView(under, new FrameLayout.LayoutParams(-1, px(92), Gravity.BOTTOM));

        FrameLayout mid = MainTabs.panel(ctx, scale, body, "ITEM INFO", 35, 14);
        LinearLayout infoCol = new LinearLayout(ctx);
        infoCol.setOrientation(LinearLayout.VERTICAL);
        mid.addView(infoCol, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        dIcon = new Cell(ctx, -1, -1); dIcon.setClickable(false);
        head.addView(dIcon, new LinearLayout.LayoutParams(px(84), px(84)));
        LinearLayout idText = new LinearLayout(ctx);
        idText.setOrientation(LinearLayout.VERTICAL);
        idText.setPadding(px(16), 0, 0, 0);
        dName = text(ctx, "Tap an item", 30, 0xfff3f0fa, true); idText.addView(dName);
        dCount = text(ctx, "", 22, 0xffc9c2dd, false); dCount.setPadding(0, px(6), 0, 0);
        idText.addView(dCount);
        head.addView(idText, new LinearLayout.LayoutParams(0, -2, 1));
        infoCol.addView(head);
        info = new ItemInfoView(ctx, scale, 21);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, 0, 1); ip.topMargin = px(10);
        infoCol.addView(info, ip);
        LinearLayout act = new LinearLayout(ctx);
        LinearLayout act2 = new LinearLayout(ctx);
        // EQUIP is only the starting label; showButtons relabels this button for each item kind.
        use = button(ctx, "EQUIP", new View.OnClickListener() { public void onClick(View v) { useChosen(); } });
        GradientDrawable edge = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff22b8f0, 0xff6a47e8});
        // Only the primary action gets the gradient fill, light stroke and white label.
        edge.setCornerRadius(scale * 8); edge.setStroke(Math.max(1, px(2)), 0xffbff4ff); use.setBackground(edge); use.setTextColor(0xffffffff);
        assign = button(ctx, "ASSIGN", new View.OnClickListener() { public void onClick(View v) {
            // Shows or hides the quick-slot key row; showButtons hides it again on every new
            // selection.
            quick.setVisibility(quick.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); } }); assign.setTextColor(0xff9fe2ff);
        unequip = button(ctx, "UNEQUIP", new View.OnClickListener() { public void onClick(View v) {
            // Acts only while an equipment slot is selected.
            if (wornChosen >= 0) CylavikActivity.nativeSkill(12, wornChosen, 0); } });
        upgradeBtn = button(ctx, "UPGRADE", new View.OnClickListener() { public void onClick(View v) {
            // Copies the key before close(), then passes column and row as decimal text: key
            // 0x0302 gives column "2" and row "3".
            if (chosen < 0 || !items.containsKey(chosen)) return;
            int key = chosen;
            close();
            CylavikActivity.openUpgrade("" + (key & 0xff), "" + (key >> 8 & 0xff));
        } });
        upgradeBtn.setTextColor(0xffffe08a);
        combine = button(ctx, "COMBINE", new View.OnClickListener() { public void onClick(View v) {
            if (chosen < 0 || !items.containsKey(chosen)) return;
            String[] it = items.get(chosen);
            // The serial passed on is the record's first two fields, its column and row, joined by
            // a space.
            String serial = it[0] + " " + it[1];
            close(); CylavikActivity.openCostume(serial);
        } });
        combine.setTextColor(0xffffe08a);
        tryOn = button(ctx, "TRY ON", new View.OnClickListener() { public void onClick(View v) {
            if (chosen < 0 || !items.containsKey(chosen)) return;
            int key = chosen;
            close();
            // Sends the try-on call first, then opens a preview whose callback reopens the bag.
            CylavikActivity.nativeSkill(28, key, 0);
            CylavikActivity.showPreview("Try On", new Runnable() { public void run() {
                CylavikActivity.reopenBag(); } });
        } });
        link = button(ctx, "LINK", new View.OnClickListener() { public void onClick(View v) {
            // A selected bag item links through call 36 with its key; otherwise an occupied
            // equipment slot links through call 37 with its slot index.
            if (chosen >= 0 && items.containsKey(chosen)) {
                CylavikActivity.nativeSkill(36, chosen, 0);
                close();
            } else if (wornChosen >= 0 && !wornName[wornChosen].isEmpty()) {
                CylavikActivity.nativeSkill(37, wornChosen, 0);
                close();
            }
        } });
        link.setTextColor(0xff4db8ff);
        contents = button(ctx, "CONTENTS", new View.OnClickListener() { public void onClick(View v) {
            // Requires a real selection; showButtons shows this button only for containers.
            if (chosen >= 0 && items.containsKey(chosen))
                CylavikActivity.nativeSkill(22, chosen, 0); } });
        // Row act holds EQUIP, ASSIGN, UNEQUIP, UPGRADE and COMBINE, and act2 holds TRY ON,
        // CONTENTS and LINK. Hidden buttons are GONE, so the visible ones share the row width
        // equally.
        act.addView(use, rowLp(0));
        act.addView(assign, rowLp(10));
        act.addView(unequip, rowLp(0));
        act.addView(upgradeBtn, rowLp(10));
        act.addView(combine, rowLp(10));
        act2.addView(tryOn, rowLp(0));
        act2.addView(contents, rowLp(10));
        act2.addView(link, rowLp(10));
        LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(-1, px(58)); rowP.topMargin = px(10);
        // Each row gets its own copy of rowP. The info column ends up ordered as head, details,
        // act2, quick keys, act.
        infoCol.addView(act2, new LinearLayout.LayoutParams(rowP));
        // ASSIGN toggles a row of quick-slot keys; each key assigns the chosen item to that slot.
        quick = new LinearLayout(ctx);
        String[] quickKey = {"Q", "W", "E", "A", "S", "D"};
        // Chip q sends call 23 with the chosen key and slot index 0 to 5, then hides the row.
        for (int q = 0; q < 6; q++) {
            final int qk = q;
            TextView chip = MainTabs.button(ctx, scale, quickKey[q], 22, false);
            chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (chosen < 0 || !items.containsKey(chosen)) return;
                CylavikActivity.nativeSkill(23, chosen, qk); quick.setVisibility(View.GONE);
            } });
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(0, -1, 1); if (q > 0) qp.leftMargin = px(6);
            quick.addView(chip, qp);
        }
        infoCol.addView(quick, new LinearLayout.LayoutParams(rowP));
        infoCol.addView(act, new LinearLayout.LayoutParams(rowP));

        FrameLayout right = MainTabs.panel(ctx, scale, body, "INVENTORY", 34, 14);
        // Treats the panel's parent as a LinearLayout whose first child is the heading; show()
        // rewrites that heading with the item count after a null check.
        invHead = (TextView) ((LinearLayout) right.getParent()).getChildAt(0);
        LinearLayout invCol = new LinearLayout(ctx);
        invCol.setOrientation(LinearLayout.VERTICAL);
        right.addView(invCol, new FrameLayout.LayoutParams(-1, -1));
        pageRow = new LinearLayout(ctx);
        invCol.addView(pageRow, new LinearLayout.LayoutParams(-1, px(54)));
        grid = new GridLayout(ctx);
        grid.setColumnCount(COLS);
        // Only 30 cells exist. Each keeps its page-relative key 0..29, and Cell.keyNow maps it to
        // a record key for the current page, so paging creates no new views.
        for (int k = 0; k < COLS * SHOW_ROWS; k++) {
            Cell c = new Cell(ctx, k, -1);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = px(96); lp.height = px(96); lp.setMargins(px(3), px(3), px(3), px(3));
            grid.addView(c, lp);
        }
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, 0, 1);
        gp.gravity = Gravity.CENTER_HORIZONTAL; gp.topMargin = px(10);
        invCol.addView(grid, gp);
        LinearLayout invFoot = new LinearLayout(ctx);
        invFoot.setGravity(Gravity.CENTER_VERTICAL);
        // Dropping normally needs a second press within three seconds; see dropChosen.
        delete = button(ctx, "DROP", new View.OnClickListener() { public void onClick(View v) { dropChosen(); } });
        invFoot.addView(delete, new LinearLayout.LayoutParams(px(150), -1));
        TextView sort = button(ctx, "SORT", new View.OnClickListener() { public void onClick(View v) {
            // Clears the selection and any pending target pick before sending the sort call,
            // because records will move to other cells.
            chosen = -1; pickFrom = -1; CylavikActivity.nativeSkill(29, 0, 0); } });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(px(150), -1); sp.leftMargin = px(10);
        invFoot.addView(sort, sp);
        gold = text(ctx, "0", 26, 0xffe7c77f, true); gold.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        invFoot.addView(gold, new LinearLayout.LayoutParams(0, -1, 1));
        invCol.addView(invFoot, new LinearLayout.LayoutParams(-1, px(58)));

        // Hides the item-only buttons until something is selected.
        showButtons(null);
    }

    /**
     * Rounds a design size to pixels: 86 at scale 1.5 gives 129.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    /**
     * The size is in design units scaled to pixels; the text stays on one line and is cut with an
     * ellipsis at the end.
     */
    private TextView text(Context ctx, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s); t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private TextView button(Context ctx, String s, View.OnClickListener action) {
        TextView b = MainTabs.button(ctx, scale, s, 24, false);
        b.setOnClickListener(action);
        return b;
    }

    private LinearLayout column(Context ctx) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(0, 0, 0, px(96));
        return col;
    }
    /**
     * Square params of the given size, with the gap split half above and half below: gap 10 at
     * scale 1 gives 5 on each side.
     */
    private LinearLayout.LayoutParams cellLp(float dp, float gap) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(dp), px(dp));
        lp.topMargin = px(gap) / 2; lp.bottomMargin = px(gap) / 2; return lp;
    }
    /**
     * Equal-weight slot in a button row; the argument only sets the left margin, not the weight.
     */
    private LinearLayout.LayoutParams rowLp(float weight_gap) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.leftMargin = px(weight_gap); return lp;
    }
    /**
     * Registers the cell in worn[] so show() and mark() can reach it by slot.
     */
    private Cell wornCell(Context ctx, int slot) { Cell c = new Cell(ctx, -1, slot); worn[slot] = c; return c; }

    /**
     * Acts on field 7 of the record, the item kind, which defaults to "0" for short records. Kinds
     * "2" and "4" send call 21 and close. Kind "1" sends call 21 and waits for a target tap. Kind
     * "6" may wait for a pet pick. Any other kind sends call 21 and leaves the panel open.
     */
    private void useChosen() {
        if (chosen < 0 || !items.containsKey(chosen)) return;
        String[] it = items.get(chosen);
        String etc = it.length > 7 ? it[7] : "0";
        if ("2".equals(etc)) {
            CylavikActivity.nativeSkill(21, chosen, 0);
            close();
            return;
        }
        if ("4".equals(etc)) {
            CylavikActivity.nativeSkill(21, chosen, 0);
            close();
            return;
        }
        if ("1".equals(etc)) {        // needs a target item: the next tap picks it
            pickFrom = chosen;
            dName.setText("Tap the item to use it on");
            CylavikActivity.nativeSkill(21, chosen, 0);
            return;
        }
        // With two or more flagged pet cards the player picks which one to feed.
        if ("6".equals(etc)) {
            // Counts records whose field 11 is "1" across the whole bag, not just the shown page.
            int activePets = 0;
            for (String[] entry : items.values()) {
                if (entry.length > 11 && "1".equals(entry[11])) activePets++;
            }
            // Only this branch waits without sending call 21; the next tap makes choose send call
            // 27 with this item and the tapped one.
            if (activePets >= 2) {
                pickFrom = chosen;
                dName.setText("Tap the pet card to feed");
                return;
            }
        }
        CylavikActivity.nativeSkill(21, chosen, 0);
        // Blanking the stamp makes the next choose of this item, such as the reselect in show(),
        // request its details again.
        if ("6".equals(etc)) infoFor = ""; // re-request the info after feeding
    }

    /**
     * Only records whose field 8 is "1" can be dropped; anything else returns silently, matching
     * the dimmed button from showButtons.
     */
    private void dropChosen() {
        String[] it = chosen >= 0 ? items.get(chosen) : null;
        if (it == null || it.length <= 8 || !"1".equals(it[8])) return;
        if (fateBox) { // fate boxes drop on one press
            disarm();
            CylavikActivity.nativeSkill(26, chosen, 0);
            close();
            return;
        }
        // Example: a first press at 10000 ms arms the drop. A press at 12500, 2500 later, drops
        // the item; a press at 14000, 4000 later, re-arms instead. Unarmed dropArmed is 0, so the
        // first press arms once uptime exceeds three seconds.
        long now = SystemClock.uptimeMillis();
        if (now - dropArmed > 3000) {
            dropArmed = now;
            delete.setText("SURE?");
            delete.setTextColor(0xffff7070);
            return;
        }
        disarm();
        // Unlike the fate-box path, a normal drop leaves the panel open.
        CylavikActivity.nativeSkill(26, chosen, 0);
    }

    /**
     * Returns the drop button to its idle label and color and clears the arm time.
     */
    private void disarm() {
        dropArmed = 0;
        delete.setText(dropWord);
        delete.setTextColor(0xffe4e4e8);
    }

    /**
     * Selects a bag cell, empty or not. A pending target pick is consumed first. Tapping a
     * different occupied cell sends call 27 from the waiting item to this one; tapping the same
     * cell or an empty one just cancels the pick. Either way, the tapped cell then becomes the
     * selection.
     */
    private void choose(int cellKey) {
        if (pickFrom >= 0) { // second tap of a target-needed USE: use the item on this one
            int from = pickFrom;
            pickFrom = -1;
            if (cellKey != from && items.containsKey(cellKey)) {
                CylavikActivity.nativeSkill(27, from, cellKey);
                infoFor = ""; // force a fresh info request
            }
        }
        // Moving to another cell cancels a half-made drop; tapping the same cell again keeps it
        // armed.
        if (cellKey != chosen) disarm();
        chosen = cellKey; wornChosen = -1; mark();
        String[] it = items.get(cellKey);
        showButtons(it);
        // The stamp is key plus item id, for example "515:9001" for column 3 of row 2. Re-tapping,
        // or a refresh with the same item, skips the details request, while a different item in
        // the same cell asks again. An empty cell stamps "" and clears the view, unless the stamp
        // was already empty.
        String stamp = it == null ? "" : cellKey + ":" + it[2];
        if (!stamp.equals(infoFor)) {
            infoFor = stamp;
            if (it == null) info.clear();
            else info.request(cellKey);
        }
        if (it == null) { dIcon.id = -1; dIcon.grade = 0; dName.setText("Empty"); dCount.setText(""); }
        else {
            // Bag records carry no grade, so the detail icon shows none; a count of 1 or less
            // shows no count text.
            dIcon.id = parseL(it[2]); dIcon.grade = 0;
            dName.setText(it[4]);
            int count = parse(it[3]);
            dCount.setText(count > 1 ? "x " + count : "");
        }
        dIcon.invalidate();
    }

    private void chooseWorn(int slot) {
        // Equipped slots request their info as 0x10000 | slot.
        pickFrom = -1;
        disarm();
        chosen = -1; wornChosen = slot; mark();
        // showButtons(null) hides the item-only buttons. The following lines then show UNEQUIP and
        // LINK for an occupied slot and keep USE hidden.
        showButtons(null);
        boolean has = !wornName[slot].isEmpty();
        unequip.setVisibility(has ? View.VISIBLE : View.GONE);
        link.setVisibility(has ? View.VISIBLE : View.GONE);
        use.setVisibility(View.GONE);
        // The stamp combines slot and equipped id, for example "w5:9001", so details refresh only
        // when the slot or its item changes.
        String stamp = has ? "w" + slot + ":" + worn[slot].id : "";
        if (!stamp.equals(infoFor)) {
            infoFor = stamp;
            // Slot 5 asks for key 0x10005, which lies above any bag key col | row << 8 whose parts
            // are both under 256.
            if (has) info.request(0x10000 | slot); else info.clear();
        }
        dIcon.id = worn[slot].id; dIcon.grade = worn[slot].grade;
        // An empty slot names itself, like "Head (empty)"; an occupied slot shows the slot name in
        // the count line instead.
        dName.setText(has ? wornName[slot] : SLOT[slot] + " (empty)");
        dCount.setText(has ? SLOT[slot] : "");
        dIcon.invalidate();
    }

    /**
     * Sets each action from record flags: field 5 marks a container, 6 a quick-slot item, 8
     * droppable, 9 try-on and 10 upgradeable. Field 7, the kind, chooses COMBINE and the primary
     * label, and a missing field counts as off. With null, every item action hides and DROP dims.
     */
    private void showButtons(String[] it) {
        boolean item = it != null;
        use.setVisibility(item ? View.VISIBLE : View.GONE);
        link.setVisibility(item ? View.VISIBLE : View.GONE);
        unequip.setVisibility(View.GONE);
        // CONTENTS only for containers.
        boolean box = item && it.length > 5 && "1".equals(it[5]);
        contents.setVisibility(box ? View.VISIBLE : View.GONE);
        boolean assignable = item && it.length > 6 && "1".equals(it[6]);
        assign.setVisibility(assignable ? View.VISIBLE : View.GONE);
        quick.setVisibility(View.GONE);
        boolean tryable = item && it.length > 9 && "1".equals(it[9]);
        tryOn.setVisibility(tryable ? View.VISIBLE : View.GONE);
        boolean upgradeable = item && it.length > 10 && "1".equals(it[10]);
        upgradeBtn.setVisibility(upgradeable ? View.VISIBLE : View.GONE);
        // DROP stays visible but dims to 45% when the item cannot be dropped.
        delete.setAlpha(item && it.length > 8 && "1".equals(it[8]) ? 1f : 0.45f);
        String itemName = item && it.length > 4 ? it[4].toLowerCase(java.util.Locale.US) : "";
        // Fate boxes are recognized only by name, ignoring case, and they skip the two-press drop.
        fateBox = itemName.contains("fate box");
        // While a drop is armed, the button keeps its "SURE?" text.
        if (dropArmed == 0) delete.setText(dropWord);
        String etc = item && it.length > 7 ? it[7] : "0";
        combine.setVisibility("4".equals(etc) ? View.VISIBLE : View.GONE);
        // Kinds map to labels as follows: 2 is UPGRADE, 1 is USE ON..., 4 and 7 are WEAR, 5 is
        // LEARN and 6 is FEED. Any other kind reads EQUIP when field 9 is set and USE otherwise.
        use.setText("2".equals(etc) ? "UPGRADE" : "1".equals(etc) ? "USE ON..." : "4".equals(etc) ? "WEAR"
                : "5".equals(etc) ? "LEARN" : "6".equals(etc) ? "FEED"
                : "7".equals(etc) ? "WEAR" : item && it.length > 9 && "1".equals(it[9]) ? "EQUIP" : "USE");
    }

    /**
     * Redraws every grid cell and slot, highlighting only the chosen record and the chosen slot.
     * Grid cells compare through keyNow, so the highlight follows paging.
     */
    private void mark() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Cell c = (Cell) grid.getChildAt(i);
            c.on = chosen >= 0 && c.keyNow() == chosen;
            c.invalidate();
        }
        for (int s = 0; s < worn.length; s++) if (worn[s] != null) {
            worn[s].on = s == wornChosen;
            worn[s].invalidate();
        }
    }

    /**
     * Clamps the page to the existing tabs; with pages at 0 the clamp gives 0. Tabs are restyled
     * by borrowing the background of a freshly built active or inactive button.
     */
    private void showPage(int p) {
        page = Math.max(0, Math.min(pages - 1, p));
        for (int i = 0; i < pageRow.getChildCount(); i++) {
            TextView tab = (TextView) pageRow.getChildAt(i);
            boolean active = i == page;
            tab.setBackground(MainTabs.button(getContext(), scale, "", 24, active).getBackground());
            tab.setTextColor(active ? 0xffffd75e : 0xffe4e4e8);
        }
        fillCells();
        mark();
    }

    /**
     * Refreshes each reused cell for the current page. Rows 10 and up become invisible. Rows at or
     * above the unlocked count are locked and show no item, even if a record exists there.
     */
    private void fillCells() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Cell c = (Cell) grid.getChildAt(i);
            int absolute = c.keyNow();
            int row = absolute >> 8 & 0xff;
            c.setVisibility(row >= BAG_ROWS ? View.INVISIBLE : View.VISIBLE);
            c.locked = row >= rows;
            String[] it = c.locked ? null : items.get(absolute);
            c.id = it == null ? -1 : parseL(it[2]);
            c.count = it == null ? 0 : parse(it[3]);
            c.invalidate();
        }
    }

    void show(String payload) {
        // The fade and command 65 happen only when the panel turns from hidden to visible; raising
        // it to the front runs on every call.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            setAlpha(0f); animate().alpha(1f).setDuration(160).start();
            CylavikActivity.nativeCommand(65);
        }
        bringToFront();
        CylavikActivity.modalFront();
        // A null or repeated payload leaves the contents unchanged after raising the panel.
        if (payload == null || payload.equals(last)) return;
        last = payload;
        String[] lines = payload.split("\n");
        if (lines.length == 0) return;
        String[] head = lines[0].split("\t", -1);
        long coin = parseL(head[0]);
        // A negative or unparsable gold value shows as 0, since parseL returns -1 on failure.
        gold.setText(String.format(Locale.US, "%,d gold", Math.max(0L, coin)));
        // A missing row count gives 1 and an unparsable one gives -1; either way it is clamped to
        // at least 1.
        rows = Math.max(1, head.length > 1 ? parse(head[1]) : 1);
        if (head.length > 4) {
            charName = head[3];
            topRight.setText(String.format(Locale.US, "Lv. %s  %s     %,d",
                    head[2], head[3], Math.max(0L, coin)));
            who.setText(head[3]);
            avatar.cls = parse(head[4]);
            avatar.invalidate();
            // Weapon 2 / Off-hand 2 only show for classes in the 0x30 group
            int grp = avatar.cls & 0x30;
            // Example: class 0x21 masks to 0x20 and shows the two extra slots, while class 3 masks
            // to 0 and hides them. An unparsable class of -1 masks to 0x30 and shows them.
            boolean xl = grp != 0;
            for (int s : new int[]{11, 12}) {
                if (worn[s] != null) worn[s].setVisibility(xl ? View.VISIBLE : View.GONE);
            }
        }
        // Records, slot ids, grades and names are all reset before the lines are read, so anything
        // the payload omits shows as empty.
        items.clear();
        for (int s = 0; s < SLOT.length; s++) { wornName[s] = ""; worn[s].id = -1; worn[s].grade = 0; }
        // lastRow starts at the last unlocked row and grows to the highest record row, so pages
        // also cover records beyond the unlocked rows.
        int lastRow = rows - 1;
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\t", -1);
            if (f.length >= 5 && "W".equals(f[0])) {
                int s = parse(f[1]);
                // Slot indices outside SLOT are dropped silently.
                if (s >= 0 && s < SLOT.length) {
                    worn[s].id = parseL(f[2]);
                    worn[s].grade = Math.max(0, parse(f[3]));
                    wornName[s] = f[4];
                }
                continue;
            }
            if (f.length >= 5) {
                int col = parse(f[0]);
                int row = parse(f[1]);
                if (col < 0 || row < 0) continue;
                // Records are keyed col | row << 8, so column 2 of row 3 becomes 0x302, the same
                // form Cell.keyNow produces. A later line with the same position replaces the
                // earlier one.
                items.put(col | row << 8, f);
                lastRow = Math.max(lastRow, row);
            }
        }
        for (Cell c : worn) c.invalidate();
        // The heading compares records with unlocked capacity: 10 records with 4 rows reads "10 /
        // 24".
        if (invHead != null) invHead.setText(String.format(Locale.US,
                "INVENTORY    %d / %d", items.size(), rows * COLS));
        // Pages are rounded up in 30-cell steps. With rows 6 and records up to row 3, min(10, 6) *
        // 6 = 36 cells, and (36 + 29) / 30 = 2 pages; with rows 4, (24 + 29) / 30 = 1.
        int wanted = Math.max(1, Math.min(PAGE_ROWS, (Math.min(BAG_ROWS, Math.max(rows, lastRow + 1)) * COLS + COLS * SHOW_ROWS - 1) / (COLS * SHOW_ROWS)));
        // Tabs are rebuilt only when their count changes, and each listener captures its own
        // index.
        if (wanted != pages) {
            pages = wanted;
            pageRow.removeAllViews();
            for (int p = 0; p < pages; p++) {
                final int idx = p;
                TextView tab = MainTabs.button(getContext(), scale, String.valueOf(p + 1), 26, p == page);
                tab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showPage(idx); } });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(84), -1);
                if (p > 0) lp.leftMargin = px(10);
                pageRow.addView(tab, lp);
            }
        }
        // showPage clamps page, so a stored page beyond the new count falls back to the last one.
        showPage(page);
        if (wornChosen >= 0) chooseWorn(wornChosen);
        else if (chosen >= 0) {
            int armed = pickFrom; // keep the pending target-select across the refresh
            // choose() would consume a pending pick, so it is cleared for the reselect and
            // restored afterwards, along with its prompt, which choose overwrote with the item
            // name.
            pickFrom = -1;
            choose(chosen);
            pickFrom = armed;
            if (armed >= 0) dName.setText("Tap the item to use it on");
        }
    }

    /**
     * Sets a single finished figure; ignored while the panel is hidden.
     */
    void model(Bitmap bake) {
        if (getVisibility() != VISIBLE) return;
        avatar.model = bake;
        avatar.invalidate();
    }

    /** Stores one rotated view of the avatar model; frame 0 or a new frame
     *  count starts a fresh set. */
    void modelFrame(int direction, int count, Bitmap bake) {
        // Invalid counts or directions are ignored. A different count, or a direction-0 frame,
        // discards the earlier frames; only direction 0 also resets the drag angle.
        if (count <= 0 || direction < 0 || direction >= count) return;
        if (avatar.frames.length != count || direction == 0) {
            avatar.frames = new Bitmap[count];
            if (direction == 0) avatar.angle = 0;
        }
        avatar.frames[direction] = bake;
        // Reselects the frame for the current angle, falling back to the nearest frame already
        // stored.
        avatar.pick();
    }

    /**
     * Redraws every view that draws item icons or the avatar so newly available bitmaps appear;
     * skipped while hidden.
     */
    void iconsChanged() {
        if (getVisibility() != VISIBLE) return;
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
        for (Cell c : worn) if (c != null) c.invalidate();
        dIcon.invalidate();
        avatar.invalidate();
    }

    /**
     * Sends call 20 and command 66, then clears the payload memo, stamp and model so the next show
     * rebuilds fully and requests fresh details.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeSkill(20, 0, 0);
        CylavikActivity.nativeCommand(66);
        last = ""; infoFor = "";
        avatar.model = null;
        setVisibility(GONE);
    }

    /** Hides the panel without the close action and clears the payload memo
     *  so the next show rebuilds everything. */
    void hide() {
        // Command 66 is sent only if the panel was visible, so repeated hides send it once.
        if (getVisibility() == VISIBLE) CylavikActivity.nativeCommand(66);
        last = ""; infoFor = "";
        avatar.model = null;
        setVisibility(GONE);
    }

    /**
     * Both parsers trim the text and return -1 on any failure, including null or empty text;
     * callers treat -1 as missing.
     */
    private static int parse(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; } }
    private static long parseL(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; } }

    /**
     * Draws a floor glow and the character: the supplied bitmap if there is one, otherwise a
     * picture from AvatarPicker by name, otherwise the class name. Horizontal drags rotate through
     * the frames stored by modelFrame.
     */
    private final class Avatar extends View {
        int cls = -1;                 // class from the payload header
        float angle; float lastX;
        Bitmap[] frames = new Bitmap[0]; // rotated model frames
        Bitmap model;                    // currently selected centered figure
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Avatar(Context ctx) {
            super(ctx);
            // horizontal drag turns the model through its rotated frames
            setOnTouchListener(new OnTouchListener() {
                long lastSent;
                @Override public boolean onTouch(View target, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        lastX = event.getX(); return true;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        float dx = (event.getX() - lastX);
                        lastX = event.getX();
                        // Converts drag distance to density-independent units and then to radians
                        // at 0.012 per unit: a 100-unit drag turns 1.2 radians.
                        angle += dx / getResources().getDisplayMetrics().density * 0.012f;
                        pick();
                    }
                    return true;
                }
            });
        }

        /**
         * Maps the angle to a frame index by rounding to the nearest step of 2π / count. With 8
         * frames a step is about 0.785, so angle 1.2 gives 1.53 and frame 2, and angle -1.2 gives
         * -2, which wraps to 6.
         */
        void pick() {
            int count = frames.length;
            if (count == 0) return;
            int direction = (int) Math.round(angle / (Math.PI * 2.0 / count)) % count;
            if (direction < 0) direction += count;
            // Fall back to the nearest frame that has arrived.
            for (int offset = 0; offset < count; offset++) {
                // Searches outward, checking after and then before the target. With frame 2 wanted
                // and only frame 5 present, offsets 0, 1 and 2 find nothing and offset 3 picks 5.
                // With no frames stored, the model stays unchanged.
                Bitmap bake = frames[(direction + offset) % count];
                if (bake == null) bake = frames[((direction - offset) % count + count) % count];
                if (bake == null) continue;
                // Redraws only when the chosen bitmap actually changes.
                if (bake != model) { model = bake; invalidate(); }
                return;
            }
        }
        /**
         * The floor glow is drawn first so the figure stands on top of it.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // stage: a soft ellipse standing in for the floor
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(w / 2f, h * .92f, w * .6f,
                    0x55e8c46a, 0x00000000, Shader.TileMode.CLAMP));
            c.drawOval(new RectF(w * .1f, h * .84f, w * .9f, h), paint);
            paint.setShader(null);
            if (model != null) {
                // Fit preserving proportions, bottom on the stage.
                float scaleX = h / model.getHeight();
                float outW = model.getWidth() * scaleX;
                float outH = h;
                // Example: in a 300 by 600 view, a 400 by 400 model first scales to 600 wide,
                // which overflows. It is then scaled by width to 300 by 300 and placed at dy 300.
                if (outW > w) { scaleX = w / model.getWidth(); outW = w;
                        outH = model.getHeight() * scaleX; }
                float dx = (w - outW) / 2f, dy = h - outH;
                c.drawBitmap(model, null, new RectF(dx, dy, dx + outW, dy + outH), paint);
                return;
            }
            // Without a model, a picture looked up by character name is drawn in a square. The
            // square's side is the smaller of 92% of the width and 84% of the height, and its
            // bottom sits at 90% of the height.
            Bitmap remote = charName.isEmpty() ? null : AvatarPicker.remote(charName, this);
            if (remote != null) {
                float bodyH = Math.min(w * 0.92f, h * 0.84f);
                float bodyW = bodyH;
                float left = (w - bodyW) / 2f, top = h * 0.90f - bodyH;
                c.drawBitmap(remote, null, new RectF(left, top, left + bodyW, top + bodyH), paint);
            } else if (cls >= 0) {
                // class name as a placeholder until a model arrives
                paint.setColor(0xffc9b27a); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(h * .07f); paint.setFakeBoldText(true);
                c.drawText(HudViews.className(cls), w / 2f, h * .45f, paint);
            }
        }
    }

    /** Equipment slot labels, indexed by slot. */
    private static final String[] SLOT = {"Head", "Upper", "Lower", "Gloves", "Shoes",
            "Weapon", "Off-hand", "Necklace", "Accessory", "Ring", "Ring",
            "Weapon 2", "Off-hand 2", "Vehicle"};

    /**
     * A square tile used three ways: a grid cell with a page-relative key, an equipment cell with
     * a slot, or the detail icon with neither. It draws its background, highlight, lock cross,
     * icon or slot name, grade or count badge, and border.
     */
    private final class Cell extends View {
        final int key; // grid position on the page; -1 for equipment and detail cells
        long id = -1; int grade; int count; boolean on; boolean locked;
        final int slot;   // >=0 equipment slot, -1 inventory cell
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Cell(Context ctx, int key, int slot) {
            super(ctx);
            this.key = key; this.slot = slot;
            // Locked grid cells ignore taps; other cells resolve their key for the current page at
            // tap time.
            if (key >= 0) setOnClickListener(new OnClickListener() { public void onClick(View v) {
                if (locked) return;
                choose(keyNow()); } });
            if (slot >= 0) setOnClickListener(new OnClickListener() { public void onClick(View v) {
                chooseWorn(slot); } });
        }

        /** The visible position is stable; the item key follows the current page. */
        int keyNow() {
            // Example: on page 1, key 7 is visual cell 37, which is column 1 of row 6, returning 1
            // | 6 << 8 = 0x601.
            int visual = page * (COLS * SHOW_ROWS) + key;
            int col = visual % COLS;
            int record = visual / COLS;
            return col | record << 8;
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            float corner = 8 * scale;
            // Locked cells use a darker fill and then draw only the cross.
            paint.setColor(locked ? 0xcc06080e : 0xcc0e1526);
            c.drawRoundRect(1, 1, w - 1, h - 1, corner, corner, paint);
            if (on) {
                paint.setShader(new RadialGradient(w / 2f, h / 2f, w * .7f,
                        0x5539d5ff, 0x0039d5ff, Shader.TileMode.CLAMP));
                c.drawRoundRect(1, 1, w - 1, h - 1, corner, corner, paint);
                paint.setShader(null);
            }
            if (locked) {
                paint.setColor(0xff5a5e66); paint.setStrokeWidth(Math.max(2, 4 * scale));
                paint.setStyle(Paint.Style.STROKE);
                float m = w * .32f, fmx = w - m;
                c.drawLine(m, m, fmx, h - m, paint);
                c.drawLine(fmx, m, m, h - m, paint);
                return;
            }
            StringBuilder textStr;
            // Icons are looked up with bit 32 set above the id's low 32 bits: id 1234 looks up
            // 0x1000004D2.
            Bitmap icon = id < 0 ? null : ControlsOverlay.ICONS.get(
                    0x100000000L | (id & 0xffffffffL));
            if (icon != null) {
                c.drawBitmap(icon, null, new RectF(3, 3, w - 3, h - 3), paint);
            } else if (slot >= 0 && id < 0) {
                // empty equipment slot: show its name
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(h * .17f);
                paint.setFakeBoldText(true);
                paint.setColor(0x9939d5ff);
                c.drawText(SLOT[slot], w / 2f, h / 2f + h * .06f, paint);
            }
            // A grade takes priority over a count. A count shows only above 1, as in "x5", and
            // grade 3 shows "+3".
            textStr = grade > 0 ? new StringBuilder("+").append(grade)
                    : count > 1 ? new StringBuilder("x").append(count) : null;
            if (textStr != null) {
                paint.setTextSize(h * .25f);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setFakeBoldText(true);
                paint.setColor(0xff000000);
                // The badge is drawn twice, first in black offset one pixel down and right as a
                // shadow.
                c.drawText(textStr, 0, textStr.length(), w - 4 * scale + 1, h - 5 * scale + 1, paint);
                paint.setColor(grade > 0 ? 0xffffd75e : 0xfff3f0fa);
                c.drawText(textStr, 0, textStr.length(), w - 4 * scale, h - 5 * scale, paint);
            }
            float rs = 8 * scale;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, (on ? 3 : 2) * scale));
            // The border is bright when the cell is selected, purple for a graded item, blue for
            // any other item and faint when the cell is empty.
            paint.setColor(on ? 0xff8fe9ff : id >= 0 ? (grade > 0 ? 0xccb38cff : 0x9939d5ff)
                    : 0x4439d5ff);
            c.drawRoundRect(1, 1, w - 1, h - 1, rs, rs, paint);
        }
    }
}
