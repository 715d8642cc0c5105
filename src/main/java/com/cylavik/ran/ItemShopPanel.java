/*
 * Runs a full-screen Item Shop overlay that fetches a JSON listing from the URL given to open,
 * shows it as a paged five-by-four grid with category tabs and optional sub-filter chips, and
 * keeps the selected item's details in a panel beside the grid. Listing loads, purchases and icon
 * downloads run on a shared two-thread pool, and each result is posted back to the main thread
 * before any view is touched. The flow is open, then load, then fill, then rebuild: fill rebuilds
 * the item and category lists and restores the selection, and rebuild redraws the tabs, chips and
 * grid from cat, page and the three filters. A purchase runs askBuy, then setQty, then doBuy, then
 * showDone, and then reloads the listing to refresh the balance. Icons are requested from inside
 * the tile draw code, cached in a static map and retried with growing delays, and close dismisses
 * the topmost layer first.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

/**
 * The native Item Shop: a category grid to browse, an information panel
 * beside it, a purchase dialog and a result badge.
 */
public class ItemShopPanel extends FrameLayout {
    /**
     * Packed ARGB colours written as signed decimal ints, shared by labels, chips, tile frames and
     * the badge art.
     */
    private static final int GOLD = -1587329;
    private static final int SOFT = -3554595;
    private static final int WHITE = -790278;
    private static final int GREEN = -8462198;
    /**
     * Static, so one two-thread pool serves every panel instance for listing loads, purchases and
     * icon downloads alike.
     */
    private static final java.util.concurrent.ExecutorService NET
            = Executors.newFixedThreadPool(2);
    /**
     * Static cache from icon path to decoded bitmap, shared by all instances. A key mapped to null
     * means a download is in flight or failed and is waiting for a retry; icon() checks
     * containsKey, so that null entry is what stops a second download of the same path from
     * starting.
     */
    private static final java.util.HashMap<String, Bitmap> ICONS
            = new java.util.HashMap<>();
    /**
     * Failure count per icon path. It is read and written only while holding the ICONS lock, not a
     * lock of its own.
     */
    private static final java.util.HashMap<String, Integer> TRIES
            = new java.util.HashMap<>();
    /**
     * Worker threads post through this main-looper handler so every view change happens on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Design-unit multiplier; px rounds d times scale, so with scale 1.5, px(10) gives 15 pixels.
     */
    private final float scale;
    private int px(float d) { return Math.round(d * scale); }

    /* header */
    private final TextView balanceTop;

    /* browse side */
    private final LinearLayout tabs, subs;
    /**
     * Hidden whenever the current category has no filters; buildSubs switches it.
     */
    private final HorizontalScrollView subScroll;
    /**
     * Category id to that category's filter groups from the listing; refilled by fill and read by
     * buildSubs with the current cat.
     */
    private final java.util.HashMap<Integer, org.json.JSONArray> catFilters
            = new java.util.HashMap<>();
    /**
     * Active sub-filter values. An empty string passes everything; a category tab clears all three
     * and a chip sets one.
     */
    private String fType = "", fClass = "", fSex = "";
    /**
     * link is the URL given to open; base is its protocol and authority, the prefix for icon paths
     * and the purchase endpoint; id and sig are query values read from link and sent with every
     * purchase.
     */
    private String link = "", base = "", id = "", sig = "";
    private final android.widget.GridLayout grid;
    /**
     * status lies over the grid for loading, empty and error text; pageText shows "page / pages".
     */
    private final TextView status, pageText;

    /* details side */
    private final Cell dIcon;
    /**
     * Detail-panel fields, filled by show for the chosen item or reset when nothing is chosen.
     */
    private final TextView dName, dKind, dInfo, dDur, dPrice, dBal;
    private final TextView buy;

    /* purchase dialog */
    private final FrameLayout confirm;
    /**
     * Purchase-dialog fields, filled by askBuy and kept current by setQty.
     */
    private final Cell cIcon;
    private final TextView cName, cKind, cDur, cPrice, cAfter, cQty;

    /* badge shown after a purchase */
    private final FrameLayout done;
    /**
     * Result-badge fields, refilled by showDone for each purchase outcome.
     */
    private final TextView doneTitle, doneName, doneLine, doneNote;
    private final LinearLayout doneCard;
    private final TextView doneBank, doneOk;

    private final Burst doneArt;

    /**
     * Balance from the last listing. It decides whether Buy is enabled and caps the quantity in
     * setQty.
     */
    private long points;
    /**
     * Every listing item in server order; shown() derives the visible subset from it on each call.
     */
    private final java.util.ArrayList<org.json.JSONObject> items = new java.util.ArrayList<>();
    /**
     * Category ids held as one-element arrays, parallel by index to catNames: index 0 is All (-1),
     * then Sale (-2) when any item is on sale, then the server's categories.
     */
    private final java.util.ArrayList<int[]> catIds = new java.util.ArrayList<>();
    private final java.util.ArrayList<String> catNames = new java.util.ArrayList<>();
    /**
     * cat -1 shows all items and -2 the sale items; page is zero-based; qty is the dialog
     * quantity, kept within 1 and setQty's maximum.
     */
    private int cat = -1, page = 0, qty = 1;
    /**
     * The selected item. Cell.onDraw compares it by reference to draw the gold highlight, so fill
     * swaps it for the matching object from each new listing.
     */
    private org.json.JSONObject chosen;

    /**
     * Twenty tiles per page; pages() and rebuild both rely on this product.
     */
    private static final int COLS = 5, ROWS = 4;

    /**
     * Builds every view once and leaves the panel hidden until open. The host stacks three layers
     * (the shop, the purchase dialog and the result badge), and their elevations of 14, 20 and 24
     * keep the dialog and badge drawn above the shop.
     */
    public ItemShopPanel(Context ctx) {
        super(ctx);
        scale = ServerCard.pictureScale(ctx);
        // A clickable backdrop swallows touches meant for views below; tapping the dimmed area
        // outside the panel goes through close().
        setClickable(true);
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) { close(); }
        });

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // Clickable so taps on empty parts of the panel are consumed here instead of reaching the
        // backdrop listener that closes the shop.
        root.setClickable(true);
        root.setBackground(box(-1810493146, -7705400, 10, 3));
        root.setElevation(Ui.dp(ctx) * 14f);

        /* header: title, balance, buy points, back/close */
        FrameLayout hdr = new FrameLayout(ctx);
        GradientDrawable metal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { -9812560, -12901264 });
        float r = scale * 10f;
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        metal.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        hdr.setBackground(metal);
        TextView title = text(ctx, "Item Shop", 34, WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(110), 0, px(80), 0);
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        hdr.addView(title, new FrameLayout.LayoutParams(-1, -1));

        balanceTop = text(ctx, "", 26, GOLD);
        balanceTop.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -1, Gravity.END);
        // The buy-points button spans right margins 84 to 254, so a 274 margin leaves a 20-unit
        // gap between the balance and that button.
        bp.rightMargin = px(274);
        hdr.addView(balanceTop, bp);

        TextView buyPts = text(ctx, "+  BUY EP", 22, -15068666);
        buyPts.setGravity(Gravity.CENTER);
        GradientDrawable gold = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { -1324158, -5669583 });
        gold.setCornerRadius(scale * 8f);
        buyPts.setBackground(gold);
        Ui.pressEffect(buyPts);
        buyPts.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Billing is reached only when hosted by an Activity; otherwise the tap does
                // nothing.
                if (getContext() instanceof Activity) {
                    com.cylavik.ran.PlayBilling.get((Activity) getContext()).showPacks();
                }
            }
        });
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(px(170), px(46),
                Gravity.END | Gravity.CENTER_VERTICAL);
        pp.rightMargin = px(84);
        hdr.addView(buyPts, pp);

        // The back and close controls are handed close() as their action, so they peel back the
        // top layer the same way the backdrop does.
        Chrome.backAndClose(ctx, scale, hdr, new Runnable() {
            public void run() { close(); }
        });
        root.addView(hdr, new LinearLayout.LayoutParams(-1, px(64)));

        /* body: browse grid on the left, details always beside it */
        LinearLayout body = new LinearLayout(ctx);
        body.setPadding(px(14), px(10), px(14), px(14));

        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView tabScroll = new HorizontalScrollView(ctx);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(ctx);
        tabScroll.addView(tabs);
        left.addView(tabScroll, new LinearLayout.LayoutParams(-1, px(50)));

        /* Second row of filter chips. Shown only for categories that carry
         * filters. */
        subScroll = new HorizontalScrollView(ctx);
        subScroll.setHorizontalScrollBarEnabled(false);
        subs = new LinearLayout(ctx);
        subs.setGravity(android.view.Gravity.CENTER_VERTICAL);
        subScroll.addView(subs);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, px(44));
        sp.topMargin = px(8);
        subScroll.setVisibility(View.GONE);
        left.addView(subScroll, sp);

        FrameLayout gridBox = new FrameLayout(ctx);
        gridBox.setBackground(box(-1827664868, 1716140656, 6, 2));
        grid = new android.widget.GridLayout(ctx);
        grid.setColumnCount(COLS);
        grid.setPadding(px(8), px(8), px(8), px(8));
        gridBox.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        status = text(ctx, "Loading the shop...", 24, SOFT);
        status.setGravity(Gravity.CENTER);
        gridBox.addView(status, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 gives the grid all the height left over after the tabs, chips
        // and pager.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, 0, 1);
        gp.topMargin = px(10);
        left.addView(gridBox, gp);

        /* pager */
        LinearLayout pager = new LinearLayout(ctx);
        pager.setGravity(Gravity.CENTER);
        TextView prev = Chrome.box(ctx, scale, "\u25C0", 26);
        TextView next = Chrome.box(ctx, scale, "\u25B6", 26);
        prev.setOnClickListener(new OnClickListener() {
            // Paging stays within 0 and pages() - 1; each move redraws from the filtered list.
            public void onClick(View v) { if (page > 0) { page--; rebuild(); } }
        });
        next.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (page < pages() - 1) { page++; rebuild(); }
            }
        });
        pager.addView(prev, new LinearLayout.LayoutParams(px(80), px(48)));
        pageText = text(ctx, "1 / 1", 24, WHITE);
        pageText.setGravity(Gravity.CENTER);
        pager.addView(pageText, new LinearLayout.LayoutParams(px(130), -2));
        pager.addView(next, new LinearLayout.LayoutParams(px(80), px(48)));
        LinearLayout.LayoutParams pgp = new LinearLayout.LayoutParams(-1, px(56));
        pgp.topMargin = px(8);
        left.addView(pager, pgp);

        // Weights 58 and 42 split the body width between the browse column and the details panel.
        body.addView(left, new LinearLayout.LayoutParams(0, -1, 58));

        /* details, a permanent panel beside the grid */
        LinearLayout det = new LinearLayout(ctx);
        det.setOrientation(LinearLayout.VERTICAL);
        det.setBackground(box(-1827664868, 1716140656, 6, 2));

        det.addView(strip(ctx, "Item Information"),
                new LinearLayout.LayoutParams(-1, px(42)));

        LinearLayout infoRow = new LinearLayout(ctx);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        infoRow.setPadding(px(14), px(12), px(14), px(8));
        // A big Cell draws only the art, with a gold frame once an item is assigned, and no name,
        // price or sale tag.
        dIcon = new Cell(ctx, null, true);
        infoRow.addView(dIcon, new LinearLayout.LayoutParams(px(110), px(110)));
        LinearLayout nameCol = new LinearLayout(ctx);
        nameCol.setOrientation(LinearLayout.VERTICAL);
        nameCol.setPadding(px(16), 0, 0, 0);
        dName = text(ctx, "Tap an item", 28, WHITE);
        dName.setSingleLine(false);
        dName.setMaxLines(2);
        nameCol.addView(dName);
        dKind = text(ctx, "", 22, SOFT);
        dKind.setPadding(0, px(6), 0, 0);
        nameCol.addView(dKind);
        infoRow.addView(nameCol, new LinearLayout.LayoutParams(0, -2, 1));
        det.addView(infoRow);

        ScrollView descWrap = new ScrollView(ctx);
        dInfo = text(ctx, "", 20, SOFT);
        dInfo.setSingleLine(false);
        dInfo.setLineSpacing(px(4), 1f);
        dInfo.setPadding(px(16), px(4), px(14), px(4));
        descWrap.addView(dInfo);
        // Weight 1 lets the scrolling description take whatever height the rows and buttons below
        // it leave.
        det.addView(descWrap, new LinearLayout.LayoutParams(-1, 0, 1));

        // row adds a labelled line plus a divider and returns the value view, so show can fill it
        // later.
        dDur = row(ctx, det, "Duration");
        dPrice = row(ctx, det, "Price");
        dBal = row(ctx, det, "Your Balance");

        buy = metal(ctx, "Buy");
        buy.setOnClickListener(new OnClickListener() {
            // askBuy ignores the tap when nothing is chosen or the price exceeds the balance,
            // which matches the dimmed state set by show.
            public void onClick(View v) { askBuy(); }
        });
        TextView prev2 = metal(ctx, "Preview");
        prev2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { preview(); }
        });
        LinearLayout btns = new LinearLayout(ctx);
        btns.addView(prev2, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams bb = new LinearLayout.LayoutParams(0, -1, 1);
        bb.leftMargin = px(10);
        btns.addView(buy, bb);
        LinearLayout.LayoutParams bbp = new LinearLayout.LayoutParams(-1, px(62));
        bbp.setMargins(px(14), px(10), px(14), px(14));
        det.addView(btns, bbp);

        LinearLayout.LayoutParams detp = new LinearLayout.LayoutParams(0, -1, 42);
        detp.leftMargin = px(12);
        body.addView(det, detp);

        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        /* purchase dialog */
        confirm = new FrameLayout(ctx);
        // The dialog's dim backdrop is clickable so taps on it are swallowed; only the cross and
        // Cancel dismiss it.
        confirm.setBackgroundColor(0x99000000);
        confirm.setClickable(true);
        confirm.setElevation(Ui.dp(ctx) * 20f);
        confirm.setVisibility(View.GONE);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setBackground(box(-1726607066, -7705400, 10, 3));

        FrameLayout cardTitle = new FrameLayout(ctx);
        GradientDrawable cardMetal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { -9812560, -12901264 });
        cardMetal.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        cardTitle.setBackground(cardMetal);
        TextView ct = text(ctx, "Confirm Purchase", 30, WHITE);
        ct.setGravity(Gravity.CENTER_VERTICAL);
        ct.setPadding(px(22), 0, px(80), 0);
        cardTitle.addView(ct, new FrameLayout.LayoutParams(-1, -1));
        TextView ccl = Chrome.box(ctx, scale, "\u2715", 28);
        ccl.setOnClickListener(new OnClickListener() {
            // Dismisses the dialog without buying; chosen and qty stay as they are.
            public void onClick(View v) { confirm.setVisibility(View.GONE); }
        });
        FrameLayout.LayoutParams ccp = new FrameLayout.LayoutParams(px(48), px(44),
                Gravity.END | Gravity.CENTER_VERTICAL);
        ccp.rightMargin = px(12);
        cardTitle.addView(ccl, ccp);
        card.addView(cardTitle, new LinearLayout.LayoutParams(-1, px(60)));

        LinearLayout itemRow = new LinearLayout(ctx);
        itemRow.setGravity(Gravity.CENTER_VERTICAL);
        itemRow.setPadding(px(22), px(14), px(22), px(10));
        cIcon = new Cell(ctx, null, true);
        itemRow.addView(cIcon, new LinearLayout.LayoutParams(px(100), px(100)));
        LinearLayout nameCol2 = new LinearLayout(ctx);
        nameCol2.setOrientation(LinearLayout.VERTICAL);
        nameCol2.setPadding(px(18), 0, 0, 0);
        cName = text(ctx, "", 27, WHITE);
        nameCol2.addView(cName);
        cKind = text(ctx, "", 21, SOFT);
        cKind.setPadding(0, px(6), 0, 0);
        nameCol2.addView(cKind);
        itemRow.addView(nameCol2, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(itemRow);

        cDur = row(ctx, card, "Duration");

        LinearLayout qtyRow = new LinearLayout(ctx);
        qtyRow.setGravity(Gravity.CENTER_VERTICAL);
        qtyRow.setPadding(px(22), px(6), px(22), px(6));
        qtyRow.addView(text(ctx, "Quantity", 23, SOFT), new LinearLayout.LayoutParams(px(200), -2));
        TextView minus = Chrome.box(ctx, scale, "\u2212", 30);
        TextView plus = Chrome.box(ctx, scale, "+", 30);
        minus.setOnClickListener(new OnClickListener() {
            // Both buttons pass an unclamped value; setQty applies the bounds.
            public void onClick(View v) { setQty(qty - 1); }
        });
        plus.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { setQty(qty + 1); }
        });
        qtyRow.addView(minus, new LinearLayout.LayoutParams(px(58), px(46)));
        cQty = text(ctx, "1", 25, WHITE);
        cQty.setGravity(Gravity.CENTER);
        cQty.setBackground(box(-16119790, -11647130, 4, 2));
        LinearLayout.LayoutParams cqp = new LinearLayout.LayoutParams(px(100), px(46));
        cqp.setMargins(px(8), 0, px(8), 0);
        qtyRow.addView(cQty, cqp);
        qtyRow.addView(plus, new LinearLayout.LayoutParams(px(58), px(46)));
        card.addView(qtyRow);

        cPrice = row(ctx, card, "Price");
        cAfter = row(ctx, card, "Balance After");

        LinearLayout dbtn = new LinearLayout(ctx);
        dbtn.setPadding(px(22), px(12), px(22), px(18));
        TextView confirmBuy = metal(ctx, "Buy");
        TextView cancelBuy = metal(ctx, "Cancel");
        confirmBuy.setOnClickListener(new OnClickListener() {
            // doBuy reads chosen and qty at tap time, so the quantity shown is the one sent.
            public void onClick(View v) { doBuy(); }
        });
        cancelBuy.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { confirm.setVisibility(View.GONE); }
        });
        dbtn.addView(confirmBuy, new LinearLayout.LayoutParams(0, px(60), 1));
        LinearLayout.LayoutParams cb = new LinearLayout.LayoutParams(0, px(60), 1);
        cb.leftMargin = px(14);
        dbtn.addView(cancelBuy, cb);
        card.addView(dbtn);

        confirm.addView(card, new FrameLayout.LayoutParams(px(760), -2, Gravity.CENTER));

        /* The purchase result badge. */
        done = new FrameLayout(ctx);
        done.setBackgroundColor(0xb0000000);
        done.setClickable(true);
        // The highest elevation keeps the badge above both the shop and the dialog.
        done.setElevation(Ui.dp(ctx) * 24f);
        done.setVisibility(View.GONE);

        doneCard = new LinearLayout(ctx);
        doneCard.setOrientation(LinearLayout.VERTICAL);
        doneCard.setGravity(Gravity.CENTER_HORIZONTAL);
        doneCard.setClickable(true);
        // The gold border set here is only the starting look; showDone replaces it for each
        // outcome.
        doneCard.setBackground(box(-1726607066, GOLD, 14, 3));
        doneCard.setPadding(px(26), px(10), px(26), px(22));

        doneArt = new Burst(ctx);
        doneCard.addView(doneArt, new LinearLayout.LayoutParams(px(300), px(220)));

        doneTitle = text(ctx, "PURCHASE SUCCESSFUL", 34, GOLD);
        doneTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        doneTitle.setShadowLayer(8f * scale, 0, 0, 0xff000000);
        doneTitle.setGravity(Gravity.CENTER);
        doneCard.addView(doneTitle, new LinearLayout.LayoutParams(-1, -2));

        doneName = text(ctx, "", 27, WHITE);
        doneName.setGravity(Gravity.CENTER);
        doneName.setPadding(0, px(10), 0, 0);
        doneCard.addView(doneName, new LinearLayout.LayoutParams(-1, -2));

        doneLine = text(ctx, "", 22, SOFT);
        doneLine.setGravity(Gravity.CENTER);
        doneLine.setPadding(px(12), px(10), px(12), px(10));
        doneLine.setBackground(box(-16119790, -11647130, 6, 1.5f));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-1, -2);
        dl.topMargin = px(14);
        doneCard.addView(doneLine, dl);

        doneNote = text(ctx, "", 20, SOFT);
        doneNote.setGravity(Gravity.CENTER);
        doneNote.setSingleLine(false);
        doneNote.setMaxLines(3);
        doneNote.setPadding(0, px(10), 0, 0);
        doneCard.addView(doneNote, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout dbtns = new LinearLayout(ctx);
        dbtns.setPadding(0, px(16), 0, 0);
        doneBank = metal(ctx, "Item Bank");
        doneBank.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                /* Close everything and send the player to their bank. */
                done.setVisibility(View.GONE);
                // Hides the badge and the whole panel; the listing, selection and filters stay for
                // the next open.
                setVisibility(View.GONE);
                // Hands the request to the game side through nativeText with its own code.
                CylavikActivity.nativeText(140, "");
            }
        });
        doneOk = metal(ctx, "Continue");
        doneOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { done.setVisibility(View.GONE); }
        });
        dbtns.addView(doneBank, new LinearLayout.LayoutParams(0, px(60), 1));
        LinearLayout.LayoutParams db2 = new LinearLayout.LayoutParams(0, px(60), 1);
        db2.leftMargin = px(14);
        dbtns.addView(doneOk, db2);
        doneCard.addView(dbtns, new LinearLayout.LayoutParams(-1, -2));

        done.addView(doneCard, new FrameLayout.LayoutParams(px(680), -2, Gravity.CENTER));

        /* Panel size follows the screen, capped in width. */
        int vw = getResources().getDisplayMetrics().widthPixels;
        int vh = getResources().getDisplayMetrics().heightPixels;
        // Width is 92% of the longer screen side, capped at px(1500); height is 95% of the shorter
        // side. For a 2400 by 1080 screen at scale 1 that gives a width of min(2208, 1500) = 1500
        // and a height of 1026.
        int w = Math.min((int) (Math.max(vw, vh) * 0.92f), px(1500));
        int hgt = (int) (Math.min(vw, vh) * 0.95f);
        FrameLayout host = new FrameLayout(ctx);
        host.addView(root, new FrameLayout.LayoutParams(-1, -1));
        host.addView(confirm, new FrameLayout.LayoutParams(-1, -1));
        host.addView(done, new FrameLayout.LayoutParams(-1, -1));
        addView(host, new FrameLayout.LayoutParams(w, hgt, Gravity.CENTER));
        // Hidden until open makes it visible.
        setVisibility(View.GONE);
    }

    /**
     * The size argument is multiplied by scale and applied in raw pixels, so it is a design size,
     * not Android sp. Labels default to one ellipsized line, and callers opt into more lines where
     * needed.
     */
    private TextView text(Context c, String s, float sp, int col) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(col);
        t.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * A stroke colour of 0 means no outline; any outline is at least one pixel wide however small
     * scale is.
     */
    private GradientDrawable box(int fill, int stroke, float rad, float sw) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(rad * scale);
        if (stroke != 0) d.setStroke(Math.max(1, px(sw)), stroke);
        return d;
    }

    /**
     * A centred button with the shared metal background, a drop shadow and the press effect.
     */
    private TextView metal(Context c, String s) {
        TextView t = text(c, s, 26, WHITE);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Chrome.metal(scale));
        t.setShadowLayer(2f * scale, 0, 1f * scale, 0xff000000);
        Ui.pressEffect(t);
        return t;
    }

    /**
     * A section header bar with only its top corners rounded, matching the card it sits on.
     */
    private TextView strip(Context c, String s) {
        TextView t = text(c, s, 25, WHITE);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(px(14), 0, 0, 0);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { -11848576, -13754288 });
        float r = scale * 6f;
        g.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        t.setBackground(g);
        return t;
    }

    /**
     * Each row is a 200-unit label column, a value that takes the rest of the width, and a thin
     * inset divider added to the parent after it.
     */
    private TextView row(Context c, LinearLayout parent, String label) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(22), px(6), px(22), px(6));
        r.addView(text(c, label, 23, SOFT), new LinearLayout.LayoutParams(px(200), -2));
        TextView v = text(c, "", 23, WHITE);
        r.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(r);
        View div = new View(c);
        div.setBackgroundColor(-12700840);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-1, Math.max(1, px(1.5f)));
        dp2.setMargins(px(14), 0, px(14), 0);
        parent.addView(div, dp2);
        return v;
    }

    /**
     * Fills the badge for one outcome and pops it in. spent is passed in rather than read back,
     * and points still holds the balance from before the reload, so the balance shown is points
     * minus spent, floored at zero.
     */
    private void showDone(boolean ok, org.json.JSONObject it, int qty, long spent, String note) {
        doneArt.play(it, ok);

        doneTitle.setText(ok ? "PURCHASE SUCCESSFUL" : "PURCHASE FAILED");
        doneTitle.setTextColor(ok ? GOLD : -2072480);
        doneCard.setBackground(box(-1726607066, ok ? GOLD : -5223862, 14, 3));
        // The conditional binds looser than +, so the "  xN" suffix is added only when an item
        // exists; a null item leaves the name blank.
        doneName.setText(it == null ? "" : it.optString("name")
                + (qty > 1 ? "  x" + qty : ""));
        if (ok) {
            // With points 5000 and spent 1200 this reads "Spent  1,200 EP     Balance  3,800 EP";
            // a spent of 0 shows FREE and the unchanged balance.
            doneLine.setText(spent > 0
                    ? String.format(java.util.Locale.US,
                        "Spent  %,d EP     Balance  %,d EP", spent, Math.max(0L, points - spent))
                    : String.format(java.util.Locale.US, "FREE     Balance  %,d EP", points));
            doneLine.setVisibility(View.VISIBLE);
        } else {
            doneLine.setVisibility(View.GONE);
        }
        doneNote.setText(note);

        /* Only a success can be claimed, so only a success gets the
         * button that goes and claims it. */
        doneBank.setVisibility(ok ? View.VISIBLE : View.GONE);
        doneOk.setText(ok ? "Continue" : "OK");
        done.setVisibility(View.VISIBLE);
        // The card starts at 75% scale and fully transparent, then overshoots into full size over
        // 280 ms.
        doneCard.setScaleX(0.75f);
        doneCard.setScaleY(0.75f);
        doneCard.setAlpha(0f);
        doneCard.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(280).setInterpolator(new android.view.animation.OvershootInterpolator(1.6f))
                .start();
    }

    /**
     * Returns the cached bitmap, or null while it is unknown. The first request for a path stores
     * a null placeholder and starts a background download; a later redraw picks up the result. It
     * is called from onDraw, so it must return without waiting.
     */
    private Bitmap icon(final String path) {
        // Without a base (before open, or after a malformed link) nothing is cached, so later
        // draws try again once base is set.
        if (path == null || path.isEmpty() || base.isEmpty()) return null;
        synchronized (ICONS) {
            if (ICONS.containsKey(path)) return ICONS.get(path);
            // The placeholder is what makes concurrent draws of the same path skip a second
            // download.
            ICONS.put(path, null);
        }
        NET.execute(new Runnable() {
            public void run() {
                Bitmap bm = null;
                try {
                    byte[] bytes = fetch(base + path, null);
                    // fetch also returns bodies of error responses, and any bytes that are not an
                    // image decode to null and count as a failure.
                    bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception e) {
                    bm = null;
                }
                if (bm != null) {
                    synchronized (ICONS) { ICONS.put(path, bm); }
                    /* Repaint so views drawn before the file arrived show it. */
                    ui.post(new Runnable() { public void run() { invalidateAll(); } });
                } else {
                    /* A failed icon is retried up to four times, each later than the last. */
                    int tries;
                    synchronized (ICONS) {
                        // The count for a path grows across every failed attempt and is never
                        // cleared here.
                        tries = (TRIES.containsKey(path)
                                ? TRIES.get(path) + 1 : 1);
                        TRIES.put(path, tries);
                    }
                    // Retries wait 1.5, 3, 4.5 and 6 seconds. After the fifth failure the null
                    // placeholder stays, and icon() returns null for that path from then on.
                    if (tries > 4) return;
                    ui.postDelayed(new Runnable() {
                        public void run() {
                            // Removing the placeholder lets the next icon() call, triggered by the
                            // redraw just below, start a fresh download.
                            synchronized (ICONS) { ICONS.remove(path); }
                            invalidateAll();
                        }
                    }, 1500L * tries);
                }
            }
        });
        return null;
    }

    /**
     * Sends a GET, or a form-encoded POST when post is non-null, and returns the raw body. Status
     * 400 and above reads the error stream instead of throwing, so callers can parse JSON error
     * replies. Redirects are not followed, so a 3xx body is returned as it is. Connection failures
     * and the 8 s connect or 15 s read timeouts surface as exceptions.
     */
    private static byte[] fetch(String url, String post) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(15000);
        con.setInstanceFollowRedirects(false);
        if (post != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = post.getBytes("UTF-8");
            // A fixed length sends the body unchunked, and it must equal the UTF-8 byte count
            // written next.
            con.setFixedLengthStreamingMode(body.length);
            java.io.OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();
        }
        java.io.InputStream in = null;
        try {
            in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            int n;
            while (in != null && (n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            return buf.toByteArray();
        } finally {
            // Runs on success and on failure, so the stream is closed and the connection released
            // either way.
            if (in != null) in.close();
            con.disconnect();
        }
    }

    private static String param(String url, String key) {
        int q = url.indexOf('?');
        if (q < 0) return "";
        for (String part : url.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                try { return java.net.URLDecoder.decode(part.substring(eq + 1), "UTF-8"); }
                catch (Exception e) { return part.substring(eq + 1); }
            }
        }
        return "";
    }

    /* ===== state ===== */

    void open(String url) {
        // open does not reset cat, page, filters or chosen, so a reopened shop returns to the same
        // view once the listing arrives.
        link = url;
        try {
            URL u = new URL(url);
            base = u.getProtocol() + "://" + u.getAuthority();
        } catch (Exception e) { base = ""; }
        id = param(url, "id");
        sig = param(url, "sig");
        setVisibility(View.VISIBLE);
        // Raises the panel above its siblings in the parent.
        bringToFront();
        confirm.setVisibility(View.GONE);
        status.setText("Loading the shop...");
        status.setVisibility(View.VISIBLE);
        // first = true means a failed load hands the link to the web page fallback instead of
        // showing an error.
        load(true);

        /* Tell billing the shop is open; reload the listing when it calls back. */
        if (getContext() instanceof Activity) {
            com.cylavik.ran.PlayBilling.get((Activity) getContext())
                    .shopOpened(base, new Runnable() {
                        public void run() {
                            if (getVisibility() == View.VISIBLE) load(false);
                        }
                    });
        }
    }

    private void load(final boolean first) {
        // Adds fmt=json with the right separator: "…/shop?id=7" becomes "…/shop?id=7&fmt=json",
        // and "…/shop" becomes "…/shop?fmt=json".
        final String url = link + (link.contains("?") ? "&" : "?") + "fmt=json";
        NET.execute(new Runnable() {
            public void run() {
                org.json.JSONObject got = null;
                // Network errors and bodies that are not a JSON object both end up as a null
                // reply.
                try { got = new org.json.JSONObject(new String(fetch(url, null), "UTF-8")); }
                catch (Exception e) { got = null; }
                final org.json.JSONObject reply = got;
                ui.post(new Runnable() {
                    public void run() {
                        if (reply == null) {
                            // Only the first load of an open gives up on the native panel; later
                            // reloads just report in the status text.
                            if (first) {
                                setVisibility(View.GONE);
                                CylavikActivity.openWebPageDirect(link);
                            } else status.setText("The shop did not answer. Try again.");
                            return;
                        }
                        // A parseable reply with ok false shows the server's error, or a default,
                        // and leaves the old grid as it is.
                        if (!reply.optBoolean("ok")) {
                            status.setText(reply.optString("error", "Item Shop unavailable."));
                            status.setVisibility(View.VISIBLE);
                            return;
                        }
                        fill(reply);
                    }
                });
            }
        });
    }

    private void fill(org.json.JSONObject j) {
        // A missing points field reads as 0.
        points = j.optLong("points");
        balanceTop.setText(String.format(java.util.Locale.US,
                "%,d E-Points", points));

        items.clear();
        org.json.JSONArray arr = j.optJSONArray("items");
        boolean anySale = false;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            org.json.JSONObject it = arr.optJSONObject(i);
            // Entries that are not objects are skipped without error.
            if (it == null) continue;
            items.add(it);
            if (it.optInt("sale") > 0) anySale = true;
        }

        catIds.clear();
        catNames.clear();
        catFilters.clear();
        // Tab order: All first, Sale only when some item has a positive sale value, then the
        // server's categories in their given order.
        catIds.add(new int[] { -1 }); catNames.add("All");
        if (anySale) { catIds.add(new int[] { -2 }); catNames.add("Sale"); }
        org.json.JSONArray cats = j.optJSONArray("cats");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            org.json.JSONObject c = cats.optJSONObject(i);
            if (c == null) continue;
            catIds.add(new int[] { c.optInt("id") });
            catNames.add(c.optString("name"));
            // A category gets an entry here only when it carries a filters array; buildSubs treats
            // no entry as no chip row.
            if (c.optJSONArray("filters") != null) catFilters.put(c.optInt("id"), c.optJSONArray("filters"));
        }

        // Selection survives a reload by product id. The loop does not stop at the first match, so
        // with duplicate ids the last one wins, and chosen becomes null when the id is gone.
        if (chosen != null) {
            int keep = chosen.optInt("id");
            chosen = null;
            for (org.json.JSONObject it : items) if (it.optInt("id") == keep) chosen = it;
        }
        status.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (items.isEmpty()) status.setText("The shop is empty.");
        // rebuild comes before show so the grid highlight and the details, with the fresh balance,
        // both reflect the new listing.
        rebuild();
        show(chosen);
    }

    private java.util.ArrayList<org.json.JSONObject> shown() {
        java.util.ArrayList<org.json.JSONObject> out = new java.util.ArrayList<>();
        for (org.json.JSONObject it : items) {
            // cat -1 passes everything. For cat -2, a sale item makes the middle test false and
            // passes, while a non-sale item passes only if its own cat is -2. Any other cat must
            // equal the item's cat field.
            if (cat != -1 && (cat != -2 || it.optInt("sale") <= 0)
                    && it.optInt("cat") != cat) continue;
            if (!fits(it)) continue;
            out.add(it);
        }
        return out;
    }

    /* Sub-filters: type, sex and class. An empty filter passes everything,
     * and an item without a sex or class value passes that filter. */
    private boolean fits(org.json.JSONObject it) {
        // The type filter is strict: an item with no sub value fails whenever a type is selected,
        // unlike sex and class below.
        if (!fType.isEmpty() && !fType.equals(it.optString("sub"))) return false;
        if (!fSex.isEmpty() && !it.optString("sex").isEmpty()
                && !fSex.equals(it.optString("sex"))) return false;
        if (!fClass.isEmpty()) {
            org.json.JSONArray cl = it.optJSONArray("cls");
            // An item with no class list passes, and since the class check is last, it returns at
            // once.
            if (cl == null || cl.length() == 0) return true;
            boolean hit = false;
            // The item passes when any entry in its class list equals the selected class.
            for (int i = 0; i < cl.length(); i++) if (fClass.equals(cl.optString(i))) hit = true;
            if (!hit) return false;
        }
        return true;
    }

    /**
     * Recreates the chip row for the current category from catFilters. The row's visibility
     * changes only when it has to, and each change schedules one grid rebuild after the new
     * layout.
     */
    private void buildSubs(final Context c) {
        subs.removeAllViews();
        org.json.JSONArray fs = catFilters.get(cat);
        boolean want = fs != null && fs.length() > 0;
        if (want != (subScroll.getVisibility() == View.VISIBLE)) {
            subScroll.setVisibility(want ? View.VISIBLE : View.GONE);
            /* The grid above gets more or less room; once the layout
             * settles its cells are the wrong size. Relay out. */
            grid.post(new Runnable() { public void run() {
                // Skipped while the listing is empty, so there are no tiles to resize.
                if (!items.isEmpty()) rebuild();
            } });
        }
        if (!want) return;
        for (int i = 0; i < fs.length(); i++) {
            final org.json.JSONObject f = fs.optJSONObject(i);
            if (f == null) continue;
            final String key = f.optString("f");
            org.json.JSONArray vals = f.optJSONArray("v");
            // Filter key k drives the class filter, x the sex filter and any other key the type
            // filter; cur is that filter's current value.
            final String cur = key.equals("k") ? fClass : (key.equals("x") ? fSex : fType);
            // A 22-unit spacer separates each filter group from the one before it.
            if (i > 0) subs.addView(new android.view.View(c),
                    new LinearLayout.LayoutParams(px(22), 1));
            // Each group opens with an "All" chip whose value is empty, active when that filter is
            // unset.
            subs.addView(chip(c, key, "", key.equals("k") ? "All classes"
                    : (key.equals("x") ? "Male & Female" : "All types"), cur.isEmpty()));
            for (int j = 0; vals != null && j < vals.length(); j++) {
                String v = vals.optString(j);
                subs.addView(chip(c, key, v, v, cur.equals(v)));
            }
        }
    }

    /**
     * Tapping sets one filter, goes back to the first page and calls rebuild, which recreates
     * every chip, so the active highlight follows the choice.
     */
    private TextView chip(Context c, final String key, final String val, String label,
                          boolean active) {
        TextView t = text(c, label, 21, active ? WHITE : SOFT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(px(18), 0, px(18), 0);
        t.setBackground(active ? Chrome.purple(scale) : box(-14472644, -13353900, 20, 2));
        Ui.pressEffect(t);
        t.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            if (key.equals("k")) fClass = val;
            else if (key.equals("x")) fSex = val;
            else fType = val;
            page = 0; rebuild();
        } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, px(40));
        lp.rightMargin = px(8);
        t.setLayoutParams(lp);
        return t;
    }

    private int pages() {
        // Ceiling division with a floor of one page: 41 items give (41 + 19) / 20 = 3 pages, and 0
        // items still give 1.
        return Math.max(1, (shown().size() + COLS * ROWS - 1) / (COLS * ROWS));
    }

    /**
     * Recreates tabs, chips and tiles from scratch on every call, so any state kept only in those
     * views is lost; everything that matters lives in the fields.
     */
    private void rebuild() {
        Context ctx = getContext();

        tabs.removeAllViews();
        for (int i = 0; i < catIds.size(); i++) {
            final int catId = catIds.get(i)[0];
            TextView t = text(ctx, catNames.get(i), 24, catId == cat ? WHITE : SOFT);
            t.setGravity(Gravity.CENTER);
            t.setPadding(px(26), 0, px(26), 0);
            t.setBackground(catId == cat ? Chrome.purple(scale) : Chrome.metal(scale));
            Ui.pressEffect(t);
            t.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                // Changing the category clears all three sub-filters and returns to the first
                // page.
                cat = catId; page = 0; fType = fClass = fSex = "";
                rebuild();
            } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, px(48));
            lp.rightMargin = px(10);
            tabs.addView(t, lp);
        }
        buildSubs(ctx);

        java.util.ArrayList<org.json.JSONObject> view = shown();
        // Clamps the page when filtering shrinks the list; being on page index 2 when only one
        // page remains moves to index 0.
        page = Math.min(page, pages() - 1);
        pageText.setText((page + 1) + " / " + pages());

        grid.removeAllViews();
        // Cell size comes from the grid's current size minus its 8-unit padding on each side,
        // divided evenly, minus the 4-unit margins. At scale 1 a 1000 by 600 grid gives tiles of
        // 984 / 5 - 8 = 188 by 584 / 4 - 8 = 138. Before the first layout, fixed sizes of 120 by
        // 130 are used instead.
        int w = grid.getWidth() > 0 ? (grid.getWidth() - px(16)) / COLS - px(8) : px(120);
        int h = grid.getHeight() > 0 ? (grid.getHeight() - px(16)) / ROWS - px(8) : px(130);
        // Shows indices page × 20 up to (page + 1) × 20, capped at the list size; page 1 of 45
        // items shows 20 to 39.
        for (int i = page * COLS * ROWS; i < Math.min(view.size(), (page + 1) * COLS * ROWS); i++) {
            final org.json.JSONObject it = view.get(i);
            Cell cell = new Cell(ctx, it, false);
            Ui.pressEffect(cell);
            cell.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                show(it);
                // Redraws every tile so the old selection loses its gold border and the new one
                // gains it.
                invalidateAll();
            } });
            android.widget.GridLayout.LayoutParams gp = new android.widget.GridLayout.LayoutParams();
            gp.width = w; gp.height = h;
            gp.setMargins(px(4), px(4), px(4), px(4));
            grid.addView(cell, gp);
        }
        /* Measure next frame if this pass had no size yet. */
        if (grid.getWidth() == 0) grid.post(new Runnable() { public void run() {
            if (grid.getWidth() > 0 && !items.isEmpty()) rebuild();
        } });
    }

    /* Opens the item preview for the selected product in game. */
    private void preview() {
        // Does nothing unless the item field splits on "/" into exactly two parts, which go to
        // nativeText separated by a space.
        if (chosen == null) return;
        // This local array shadows the id field; the shop id used for purchases is untouched.
        String[] id = chosen.optString("item").split("/");
        if (id.length != 2) return;
        CylavikActivity.nativeText(330, id[0] + " " + id[1]);
    }

    /**
     * Hides or shows the panel without touching the listing, selection or any open layer.
     */
    void stepAside(boolean aside) { setVisibility(aside ? View.GONE : View.VISIBLE); }

    /**
     * Sets chosen and fills the details. null resets to the "Tap an item" prompt with a dimmed Buy
     * button; for an item, Buy is dimmed and relabelled when the price is above the balance.
     */
    private void show(org.json.JSONObject it) {
        chosen = it;
        dIcon.it = it; dIcon.invalidate();
        if (it == null) {
            dName.setText("Tap an item");
            dKind.setText(""); dInfo.setText(""); dDur.setText(""); dPrice.setText("");
            dBal.setText(String.format(java.util.Locale.US, "%,d EP", points));
            buy.setAlpha(0.45f);
            return;
        }
        long price = it.optLong("price");
        dName.setText(it.optString("name"));
        dKind.setText(it.optString("kind"));
        String info = it.optString("info");
        // The info text is preferred, and desc is used only when info is empty.
        dInfo.setText(info.isEmpty() ? it.optString("desc") : info);
        // An empty duration is shown as Permanent.
        dDur.setText(it.optString("dur").isEmpty() ? "Permanent" : it.optString("dur"));
        String p = price == 0 ? "FREE"
                : String.format(java.util.Locale.US, "%,d EP", price);
        // The sale note needs both a positive sale and a positive was price: price 800, was 1000,
        // sale 20 gives "800 EP   (was 1,000, -20%)".
        if (it.optInt("sale") > 0 && it.optLong("was") > 0)
            p += String.format(java.util.Locale.US, "   (was %,d, -%d%%)",
                    it.optLong("was"), it.optInt("sale"));
        dPrice.setText(p);
        dPrice.setTextColor(price == 0 ? GREEN : GOLD);
        dBal.setText(String.format(java.util.Locale.US, "%,d EP", points));
        // The same test as askBuy, so a dimmed button never opens the dialog.
        boolean can = price <= points;
        buy.setAlpha(can ? 1f : 0.45f);
        buy.setText(can ? "Buy" : "Not enough E-Points");
    }

    /**
     * Redraws every grid tile and both big icons; the badge art is not included.
     */
    private void invalidateAll() {
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
        dIcon.invalidate();
        cIcon.invalidate();
    }

    /**
     * The duration is copied from the details view, so it relies on show having run for chosen,
     * which every selection path does.
     */
    private void askBuy() {
        if (chosen == null || chosen.optLong("price") > points) return;
        cIcon.it = chosen; cIcon.invalidate();
        cName.setText(chosen.optString("name"));
        cKind.setText(chosen.optString("kind"));
        cDur.setText(dDur.getText());
        // Each opening of the dialog starts again at quantity 1.
        setQty(1);
        confirm.setVisibility(View.VISIBLE);
    }

    private void setQty(int n) {
        if (chosen == null) return;
        long price = chosen.optLong("price");
        // The cap is how many the balance affords, at most 20 and at least 1; free items cap at
        // 20. With price 300 and 1000 points the cap is 3, so a request of 5 becomes 3.
        int max = Math.max(1, price > 0 ? (int) Math.min(20, points / price) : 20);
        qty = Math.max(1, Math.min(max, n));
        cQty.setText(String.valueOf(qty));
        cPrice.setText(price == 0 ? "FREE"
                : String.format(java.util.Locale.US, "%,d EP", qty * price));
        cPrice.setTextColor(GOLD);
        // A negative remainder can only appear at the 1-item floor, and it is then shown in red.
        long after = points - price * qty;
        cAfter.setText(String.format(java.util.Locale.US, "%,d EP", after));
        cAfter.setTextColor(after < 0 ? -2072480 : WHITE);
    }

    /**
     * Closes the dialog, posts the id, sig, product id and quantity to base + "/shop/buy", and
     * shows the badge with the outcome. If the form cannot be encoded it returns quietly with the
     * dialog already closed.
     */
    private void doBuy() {
        if (chosen == null) return;
        confirm.setVisibility(View.GONE);
        final String post;
        try {
            post = "id=" + java.net.URLEncoder.encode(id, "UTF-8")
                    + "&sig=" + java.net.URLEncoder.encode(sig, "UTF-8")
                    + "&product=" + chosen.optInt("id")
                    + "&qty=" + qty + "&fmt=json";
        } catch (Exception e) { return; }
        status.setText("Buying...");
        status.setVisibility(View.VISIBLE);
        // The item is captured now, so the badge describes what was bought even if the selection
        // changes during the request.
        final org.json.JSONObject item = chosen;
        final String url = base + "/shop/buy";
        NET.execute(new Runnable() {
            public void run() {
                org.json.JSONObject got = null;
                try { got = new org.json.JSONObject(new String(fetch(url, post), "UTF-8")); }
                catch (Exception e) { got = null; }
                final org.json.JSONObject reply = got;
                ui.post(new Runnable() {
                    public void run() {
                        status.setVisibility(View.GONE);
                        if (reply == null) {
                            showDone(false, item, 0, 0,
                                    "The shop did not answer. Check your connection and try again.");
                        } else if (reply.optBoolean("ok")) {
                            // The quantity comes from the server's "bought" field (1 when absent,
                            // at least 1), and spent is that count times the local price.
                            int q2 = Math.max(1, reply.optInt("bought", 1));
                            String err = reply.optString("error");
                            // An error text in a successful reply is added under the claim note in
                            // parentheses.
                            showDone(true, item, q2, q2 * item.optLong("price"),
                                    "Claim it in your Item Bank."
                                    + (err.isEmpty() ? "" : "\n(" + err + ")"));
                        } else {
                            showDone(false, item, 0, 0, reply.optString("error", "Purchase failed."));
                        }
                        // Every outcome reloads the listing to refresh the balance; first = false
                        // keeps a failed reload from leaving the native panel.
                        load(false);
                    }
                });
            }
        });
    }

    /**
     * Peels back one layer per call: the badge first, then the dialog, and only then hides the
     * shop.
     */
    void close() {
        if (done.getVisibility() == View.VISIBLE) { done.setVisibility(View.GONE); return; }
        if (confirm.getVisibility() == View.VISIBLE) { confirm.setVisibility(View.GONE); return; }
        setVisibility(View.GONE);
    }

    /**
     * Hides the panel regardless of which layer is showing; the layers keep their own visibility
     * for the next show.
     */
    void hide() { setVisibility(View.GONE); }

    /** One product tile or information icon. */
    private final class Cell extends View {
        /**
         * Reassigned on the big cells by show and askBuy, followed by invalidate.
         */
        org.json.JSONObject it;
        final boolean big;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Cell(Context c, org.json.JSONObject it, boolean big) {
            super(c);
            this.it = it;
            this.big = big;
        }

        /** Break a name across two lines so it fits. */
        String[] twoLines(String s, float maxW) {
            s = s.trim();
            if (p.measureText(s) <= maxW) return new String[] { s };
            // breakText counts how many leading characters fit within maxW with the current text
            // size.
            int cut = p.breakText(s, true, maxW, null);
            int sp = s.lastIndexOf(' ', cut);
            if (sp > cut / 2) cut = sp;
            String a = s.substring(0, cut).trim();
            String b = s.substring(cut).trim();
            if (p.measureText(b) > maxW)
                b = b.substring(0, Math.max(0, p.breakText(b, true,
                        maxW - p.measureText("..."), null))).trim() + "...";
            return new String[] { a, b };
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float th = 3f * scale;
            // Only grid tiles highlight, and only by reference to chosen, so an equal object from
            // another listing does not count.
            boolean sel = !big && it != null && it == chosen;

            /* frame */
            p.setShader(new LinearGradient(0, 0, 0, h, -14015688, -15725544, Shader.TileMode.CLAMP));
            c.drawRoundRect(new RectF(0, 0, w, h), 6f * scale, 6f * scale, p);
            p.setShader(null);

            float pad = big ? th * 2 : 6f * scale;
            // Grid tiles reserve 62 scaled units at the bottom for the name and price; big cells
            // only keep a thin inset.
            float artH = h - (big ? th * 2 : 62f * scale);
            Bitmap bm = it == null ? null : icon(it.optString("icon"));
            if (bm != null) {
                // The art square is the smaller of the padded width and the art height, centred
                // horizontally.
                float side = Math.min(w - pad * 2, artH - pad);
                float x = (w - side) / 2;
                c.drawBitmap(bm, null, new RectF(x, pad, x + side, pad + side), p);
            }

            if (!big && it != null) {
                /* name in up to two lines, then the price */
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(15f * scale);
                p.setColor(WHITE);
                String name = it.optString("name");
                String[] lines = twoLines(name, w - 10f * scale);
                // A single name line sits on the baseline h - 34 units; with two lines the first
                // moves up 17 units so the second lands there.
                float y = h - 34f * scale - (lines.length - 1) * 17 * scale;
                for (String line : lines) {
                    c.drawText(line, w / 2, y, p);
                    y += 17f * scale;
                }
                long price = it.optLong("price");
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(19f * scale);
                p.setColor(price == 0 ? GREEN : GOLD);
                c.drawText(price == 0 ? "FREE"
                                : String.format(java.util.Locale.US, "%,d EP", price),
                        w / 2, h - 9f * scale, p);

                if (it.optInt("sale") > 0) {
                    p.setColor(-2534577);
                    // The sale tag spans from w - 56 to w - 4, so its text, centre-aligned at w -
                    // 30, sits in the middle of the tag.
                    c.drawRoundRect(new RectF(w - 56f * scale, 4f * scale, w - 4f * scale, 26f * scale),
                            6f * scale, 6f * scale, p);
                    p.setColor(WHITE);
                    p.setTextSize(16f * scale);
                    c.drawText("-" + it.optInt("sale") + "%", w - 30f * scale, 21f * scale, p);
                }
            }

            /* border; the selected one turns gold */
            p.setStyle(Paint.Style.STROKE);
            // A selected tile's stroke is th × 3 / 1.5, which is twice th; other tiles use 0.7 th.
            p.setStrokeWidth(sel ? th * 3f / 1.5f : th * 0.7f);
            p.setShader(null);
            // Big cells with an item are framed in gold like a selected tile; empty ones keep the
            // dim frame.
            p.setColor(sel || (big && it != null) ? GOLD : -11647130);
            c.drawRoundRect(new RectF(th / 2, th / 2, w - th / 2, h - th / 2),
                    6f * scale, 6f * scale, p);
            // The paint is reused for the next draw, so it must go back to FILL.
            p.setStyle(Paint.Style.FILL);
        }
    }

    /** The purchase badge.
     *
     * The item's art in a framed card on a glow. A success adds a slowly
     * turning ring of rays and circling sparkles; a failure dims the art
     * and draws a red cross over it. */
    private final class Burst extends View {
        private final android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        private long start;
        org.json.JSONObject it;
        boolean ok = true;

        Burst(Context c) { super(c); }

        /**
         * Resets the clock, so each showing replays the pop-in from the start.
         */
        void play(org.json.JSONObject it, boolean ok) {
            this.it = it;
            this.ok = ok;
            this.start = android.os.SystemClock.uptimeMillis();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2, cy = h / 2;
            float rad = Math.min(w, h) / 2;
            // e is the elapsed time in seconds since play.
            float e = (android.os.SystemClock.uptimeMillis() - start) / 1000f;
            /* Grows from 0 to 1 over the first 0.35 seconds. */
            float pop = Math.min(1f, e / 0.35f);
            boolean ok = this.ok;
            int tone = ok ? GOLD : -5223862;

            /* Warm glow behind everything. */
            p.setShader(new android.graphics.RadialGradient(cx, cy, rad * (0.6f + 0.4f * pop),
                    new int[] { (tone & 0xffffff) | 0x90000000,
                        (tone & 0xffffff) | 0x30000000, tone & 0xffffff },
                    new float[] { 0f, 0.55f, 1f }, android.graphics.Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, rad, p);
            p.setShader(null);

            if (ok) {
                /* A slowly rotating ring of rays, every other one shorter. */
                c.save();
                // Turns 18 degrees per second, one full turn every 20 seconds.
                c.rotate(18f * e, cx, cy);
                int rays = 12;
                android.graphics.Path ray = new android.graphics.Path();
                for (int i = 0; i < rays; i++) {
                    // Each ray is a thin triangle from the centre spanning 0.13 radians; even rays
                    // reach full length, odd rays 78% of it, both scaled by pop.
                    double a = (Math.PI * 2 * i) / rays, half = 0.13;
                    float tip = rad * pop * (i % 2 == 0 ? 1f : 0.78f);
                    ray.reset();
                    ray.moveTo(cx, cy);
                    ray.lineTo((float) Math.cos(a) * tip + cx,
                            (float) Math.sin(a) * tip + cy);
                    ray.lineTo((float) Math.cos(a + half) * tip + cx,
                            (float) Math.sin(a + half) * tip + cy);
                    ray.close();
                    p.setShader(new android.graphics.RadialGradient(cx, cy, Math.max(1f, tip),
                            0x80FFE9A0, 0x00FFE9A0, android.graphics.Shader.TileMode.CLAMP));
                    c.drawPath(ray, p);
                }
                p.setShader(null);
                c.restore();

                /* Six twinkling sparkles circling the card. */
                for (int i = 0; i < 6; i++) {
                    // Steps of 1.047, about π / 3, space six sparkles evenly, and the whole ring
                    // orbits at 0.6 radians per second.
                    double ang = 1.047 * i + 0.6 * e;
                    // The orbit radius swings between 0.44 and 0.80 of rad, with each sparkle out
                    // of phase by its index.
                    float r = ((float) Math.sin(e * 2.3 + i) * 0.18f + 0.62f) * rad;
                    float glow = (float) Math.sin(4f * e + i * 1.7) * 0.5f + 0.5f;
                    // glow from 0 to 1 sets the alpha byte between 0 and 230 over a fixed RGB, and
                    // the dot radius between 2.5 and 5 units.
                    p.setColor((int) (230f * glow) << 24 | 0xfff4c8);
                    c.drawCircle((float) Math.cos(ang) * r + cx,
                            (float) Math.sin(ang) * r + cy,
                            (glow * 2.5f + 2.5f) * scale, p);
                }
            }

            /* The card itself grows a little as it pops in. */
            float box = rad * 0.95f * (0.7f + 0.3f * pop);
            float bx = cx - box / 2, by = cy - box / 2;
            p.setAlpha(255); // solid: the last sparkle left its alpha on the paint
            p.setShader(new android.graphics.LinearGradient(0, by, 0, by + box,
                    -14015688, -15725544, android.graphics.Shader.TileMode.CLAMP));
            c.drawRoundRect(new RectF(bx, by, bx + box, by + box), 10f * scale, 10f * scale, p);
            p.setShader(null);

            // On a cache miss this can start the same download as the tiles, and the bitmap then
            // appears on a later frame.
            Bitmap bm = it == null ? null : icon(it.optString("icon"));
            if (bm != null) {
                /* On failure the art is drawn dimmed. */
                p.setAlpha(ok ? 255 : 130);
                float pad = box * 0.1f;
                c.drawBitmap(bm, null, new RectF(bx + pad, by + pad, bx + box - pad, by + box - pad), p);
                p.setAlpha(255);
            }

            p.setStyle(android.graphics.Paint.Style.STROKE);
            p.setStrokeWidth(3f * scale);
            p.setColor(ok ? GOLD : -2072480);
            c.drawRoundRect(new RectF(bx, by, bx + box, by + box), 10f * scale, 10f * scale, p);
            p.setStyle(android.graphics.Paint.Style.FILL);

            if (!ok) {
                /* A red cross over the card. */
                p.setColor(-2072480);
                p.setStrokeWidth(6f * scale);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                float s = box * 0.28f;
                c.drawLine(cx - s, cy - s, cx + s, cy + s, p);
                c.drawLine(cx + s, cy - s, cx - s, cy + s, p);
                p.setStyle(android.graphics.Paint.Style.FILL);
            }

            /* A success keeps animating while shown; a failure stops once it has popped in. */
            if (isShown() && (ok || e < 0.4f)) postInvalidateOnAnimation();
        }
    }
}
