/*
 * Builds a full-screen overlay holding two windows: a title prompt, and a shop window with a shelf
 * grid, a bag grid, an action box and a footer. show() is the entry point for server text. It
 * skips repeated text, switches between the two windows, parses H, S and B rows into head, items
 * and bag, rebuilds both grids and restores the earlier selection. Tapping a Cell calls choose(),
 * which sets chosen and decides which fields and which action button appear. act() then reads that
 * state plus the typed price and count, sends one nativeText message and clears the selection. The
 * owner and open flags from the H row decide which panels and buttons appear, and hide() resets
 * state so the next show() starts fresh.
 */
package com.cylavik.ran;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The private shop window. Before a shop exists it asks for the shop's title; after that it shows
 * the shop's shelf next to the player's bag.
 *
 * <p>show() takes newline-separated rows with tab-separated columns. A text starting with "T" asks
 * for a title. Otherwise:
 *      H  opener("1")  open("1")  owner  title  gold
 *      S  pos  pos  id  count  price  sold      name      stackable
 *      B  pos  pos  id  count  name   sellable  in shop   stackable
 * Replies go out through CylavikActivity.nativeText: 110 title, 111 cancel the title, 112 list a
 * bag item, 113 remove a listing, 114 open the shop, 115 close or leave, 116 buy.
 *
 * <p>While your own shop is open, the bag and the listing fields are hidden and a power saving
 * button is offered. Closing your own open shop asks once ("Sure? Close").
 */
public class MarketPanel extends FrameLayout {

    /**
     * Upper bound that typedPrice() clamps the price box to, twelve nines, so a 13-digit entry
     * such as 1234567890123 comes out as 999,999,999,999.
     */
    private static final long MAX_PRICE = 999_999_999_999L;

    private static final int GOLD  = 0xFFE7C77F;
    private static final int SOFT  = 0xFFC9C2DD;
    private static final int RED   = 0xFFE07F7F;
    private static final int GREEN = 0xFF86F5AA;
    private static final int WHITE = 0xFFF3F0FA;
    private static final int SOLID = 0xFF14111E;

    /**
     * Multiplier from ServerCard.pictureScale; dp() and the widget factories multiply sizes by it,
     * so the whole layout scales with it.
     */
    private final float scale;

    /**
     * The bag column; show() makes it visible only for the owner while the shop is still closed.
     */
    private final LinearLayout right;

    private final LinearLayout ask;
    private final EditText titleBox;
    private final LinearLayout win;
    private final TextView title;
    private final TextView info;
    private final GridLayout shopGrid;
    private final GridLayout bagGrid;
    private final TextView dName;
    private final TextView dPrice;
    private final EditText price;
    private final EditText count;
    private final TextView action;
    private final TextView open;
    private final TextView saver;
    private final TextView close;

    /** S rows on the shelf. */
    private final ArrayList<String[]> items = new ArrayList<>();
    /** B rows in the bag. */
    private final ArrayList<String[]> bag = new ArrayList<>();

    /**
     * The last rows text that show() handled, so an identical update is skipped; hide() empties it
     * so the next show() redraws even the same text.
     */
    private String last = "";
    /** Set when the H row arrived - null means there is no shop to show yet. */
    private String[] head;
    /** The row picked in either grid, or null. */
    private String[] chosen;
    /**
     * True when chosen came from the bag grid; act(), paintTotal() and the reselection in show()
     * all read it.
     */
    private boolean chosenIsBag;
    /**
     * First tap of the two-tap close of your own open shop; cleared when the panel is newly shown
     * and after the second tap.
     */
    private boolean sureClose;

    public MarketPanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);

        // Clickable so taps on the dark backdrop are consumed by this panel rather than reaching
        // views underneath.
        setClickable(true);
        setBackgroundColor(0xD9000000);

        // Screen size in pixels; the windows are sized from its longer and shorter sides so they
        // fit either orientation. On 2400 by 1080, the prompt is 1200 wide and the shop window
        // 2016 by 1015.
        int winW = getResources().getDisplayMetrics().widthPixels;
        int winH = getResources().getDisplayMetrics().heightPixels;

        // --- window 1: the title prompt - shown on T, before there is a shop to fill.
        ask = new LinearLayout(context);
        ask.setOrientation(LinearLayout.VERTICAL);
        ask.setClickable(true);
        ask.setBackground(box(SOLID, 0xFF8A6CC8, 8f, 3f));
        ask.setElevation(14f * Ui.dp(context));

        // The header's close control cancels the title, the same as the Cancel button.
        ask.addView(header(context, text(context, "Open a private shop", 30f, WHITE, true),
                new Runnable() { public void run() { cancelTitle(); } }),
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));

        TextView prompt = text(context, "Your shop's title (players see it over your head):",
                22f, SOFT, false);
        prompt.setPadding(dp(24), dp(18), dp(24), dp(10));
        ask.addView(prompt);

        titleBox = input(context, "e.g. Cheap potions!", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
        tp.setMargins(dp(24), 0, dp(24), dp(16));
        ask.addView(titleBox, tp);

        LinearLayout askRow = new LinearLayout(context);
        askRow.setGravity(Gravity.END);
        askRow.setPadding(dp(24), 0, dp(24), dp(18));
        TextView aCancel = button(context, "Cancel", false, 23f);
        TextView aOpen = button(context, "Make shop", true, 23f);
        aCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { cancelTitle(); }
        });
        aOpen.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A blank title does nothing; otherwise it goes out as message 110 and the box is
                // emptied for next time.
                String t = titleBox.getText().toString().trim();
                if (t.isEmpty()) return;
                keyboard();
                CylavikActivity.nativeText(110, t);
                titleBox.setText("");
            }
        });
        askRow.addView(aCancel, new LinearLayout.LayoutParams(dp(180), dp(58)));
        LinearLayout.LayoutParams okp = new LinearLayout.LayoutParams(dp(220), dp(58));
        okp.setMargins(dp(12), 0, 0, 0);
        askRow.addView(aOpen, okp);
        ask.addView(askRow);

        // Half of the longer screen side wide, height taken from the content, centred.
        addView(ask, new FrameLayout.LayoutParams((int) (Math.max(winW, winH) * 0.5f), WRAP_CONTENT, Gravity.CENTER));

        // --- window 2: the shop itself
        win = new LinearLayout(context);
        win.setOrientation(LinearLayout.VERTICAL);
        win.setClickable(true);
        win.setBackground(box(SOLID, 0xFF8A6CC8, 8f, 3f));
        win.setElevation(14f * Ui.dp(context));

        title = text(context, "Private shop", 30f, WHITE, false);
        // The header close uses leaveOrClose(), so it shares the footer button's two-tap confirm.
        win.addView(header(context, title, new Runnable() { public void run() { leaveOrClose(); } }),
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));

        info = text(context, "", 22f, GOLD, false);
        info.setPadding(dp(22), dp(10), dp(22), dp(4));
        win.addView(info);

        // --- the shop and the bag, side by side. Each is its own box and scrolls on its own:
        // a long shelf or a full bag never pushes the other off the screen.
        LinearLayout panels = new LinearLayout(context);
        panels.setPadding(dp(16), dp(6), dp(16), dp(6));

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(text(context, "Shop", 21f, SOFT, false), new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        shopGrid = new GridLayout(context);
        // Six columns while it sits beside the bag; show() switches it to 12 when the bag column
        // is hidden.
        shopGrid.setColumnCount(6);
        // Zero height with weight 1 lets the scroller take whatever height the label leaves.
        left.addView(scroller(context, shopGrid), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        panels.addView(left, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));

        right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        right.addView(text(context, "Your bag - tap an item to sell it", 21f, SOFT, false),
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        bagGrid = new GridLayout(context);
        bagGrid.setColumnCount(6);
        right.addView(scroller(context, bagGrid), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
        rp.setMargins(dp(14), 0, 0, 0);
        panels.addView(right, rp);
        win.addView(panels, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // --- the action box: what is selected, its price, and the fields used to list with
        LinearLayout detail = new LinearLayout(context);
        detail.setGravity(Gravity.CENTER_VERTICAL);
        detail.setPadding(dp(22), dp(4), dp(16), dp(4));

        LinearLayout names = new LinearLayout(context);
        names.setOrientation(LinearLayout.VERTICAL);
        dName = text(context, "Tap an item", 24f, WHITE, true);
        names.addView(dName);
        dPrice = text(context, "", 20f, GOLD, false);
        dPrice.setPadding(0, dp(4), 0, 0);
        names.addView(dPrice);
        detail.addView(names, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        price = input(context, "Price (gold)", InputType.TYPE_CLASS_NUMBER);
        price.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Reformats the box to grouped digits: typing 12345 gives 12,345 with the cursor at
            // the end. setText fires this watcher again; on that pass the text already matches, so
            // only paintTotal() runs, which ends the loop.
            public void afterTextChanged(Editable e) {
                String raw = e.toString();
                String clean = raw.replace(",", "").trim();
                String fixed = clean.isEmpty() ? "" : String.format(Locale.US, "%,d", typedPrice());
                if (!fixed.equals(raw)) {
                    price.setText(fixed);
                    price.setSelection(fixed.length());
                } else {
                    paintTotal();
                }
            }
        });
        detail.addView(price, new LinearLayout.LayoutParams(dp(210), dp(54)));

        count = input(context, "How many", InputType.TYPE_CLASS_NUMBER);
        count.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // The count is not reformatted; only the total line is refreshed.
            public void afterTextChanged(Editable e) { paintTotal(); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(150), dp(54));
        cp.setMargins(dp(10), 0, 0, 0);
        detail.addView(count, cp);

        action = button(context, "Buy", true, 24f);
        action.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { act(); }
        });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(180), dp(56));
        ap.setMargins(dp(12), 0, 0, 0);
        detail.addView(action, ap);
        win.addView(detail, new LinearLayout.LayoutParams(MATCH_PARENT, dp(80)));

        // --- footer
        LinearLayout foot = new LinearLayout(context);
        foot.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        foot.setPadding(dp(16), dp(4), dp(16), dp(14));

        open = button(context, "Open shop", true, 22f);
        open.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { CylavikActivity.nativeText(114, ""); }
        });
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(dp(220), dp(56));
        op.setMargins(dp(12), 0, 0, 0);
        foot.addView(open, op);

        saver = button(context, "Power saving", false, 22f);
        saver.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Shown only while the owner's shop is open (see show()); the keyboard is hidden
                // before the activity is handed to PowerSaver.startShop.
                keyboard();
                if (getContext() instanceof Activity)
                    PowerSaver.startShop((Activity) getContext());
            }
        });
        foot.addView(saver, new LinearLayout.LayoutParams(dp(240), dp(56)));

        close = button(context, "Leave", false, 22f);
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { leaveOrClose(); }
        });
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(dp(220), dp(56));
        al.setMargins(dp(12), 0, 0, 0);
        foot.addView(close, al);
        win.addView(foot);

        // 84% of the longer side by 94% of the shorter side, centred.
        addView(win, new FrameLayout.LayoutParams(
                (int) (Math.max(winW, winH) * 0.84f),
                (int) (Math.min(winW, winH) * 0.94f), Gravity.CENTER));

        // Start with nothing selected.
        choose(null, false);
    }

    private int dp(float v) {
        // Rounds scaled units to whole pixels, so dp(88) at scale 1.5 is 132.
        return Math.round(v * scale);
    }

    // --- widget factories: everything is styled the same way, so the screen looks like one thing

    private View header(Context context, TextView titleView, final Runnable onX) {
        FrameLayout bar = new FrameLayout(context);
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float r = 8f * scale;
        // Only the top two corners are rounded, each r pixels; the four zeros leave the bottom
        // square so the bar sits flush on the window body.
        shade.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        bar.setBackground(shade);

        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // The right padding leaves the bar's right 90 dp free of title text.
        titleView.setPadding(dp(28), 0, dp(90), 0);
        bar.addView(titleView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        Chrome.backAndClose(context, scale, bar, new Runnable() {
            public void run() { onX.run(); }
        });
        return bar;
    }

    private TextView text(Context context, String s, float sp, int cl, boolean bold) {
        TextView v = new TextView(context);
        v.setText(s);
        v.setTextColor(cl);
        v.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Sizes are raw pixels times scale rather than sp, so the system font size setting does
        // not change them.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        v.setIncludeFontPadding(false);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        return v;
    }

    private EditText input(Context context, String hint, int type) {
        EditText box = new EditText(context);
        GameKeyboard.install(this, box);
        box.setSingleLine(true);
        box.setHint(hint);
        box.setHintTextColor(0xFF7D7598);
        box.setInputType(type);
        // Done key, with no extract or fullscreen editor, so typing stays on the game screen in
        // landscape.
        box.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN);
        box.setTextColor(WHITE);
        box.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f * scale);
        box.setBackground(box(0xFF0C0A14, 0xFF6A5A98, 5f, 2f));
        box.setPadding(dp(12), 0, dp(12), 0);
        return box;
    }

    private GradientDrawable box(int fill, int stroke, float rPx, float strokePx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(rPx * scale);
        // A stroke colour of 0 means no border; otherwise the width is at least one pixel even at
        // a tiny scale.
        if (stroke != 0) d.setStroke(Math.max(1, dp(strokePx)), stroke);
        return d;
    }

    private TextView button(Context context, String s, boolean raised, float sp) {
        TextView v = text(context, s, sp, WHITE, false);
        v.setGravity(Gravity.CENTER);
        v.setShadowLayer(3f * scale, 0f, 2f * scale, 0xFF000000);
        v.setBackground(Chrome.metal(scale));
        Ui.pressEffect(v);
        return v;
    }

    private View scroller(Context context, View inside) {
        ScrollView scroll = new ScrollView(context);
        scroll.setBackground(box(0xFF0E0B18, 0xFF4A3A70, 4f, 2f));
        scroll.setPadding(dp(6), dp(6), dp(6), dp(6));
        scroll.addView(inside);
        return scroll;
    }

    /**
     * Each tile is 88 by 88 dp with 4 dp on every side, so one grid column takes 96 dp.
     */
    private GridLayout.LayoutParams cellParams() {
        GridLayout.LayoutParams p = new GridLayout.LayoutParams();
        p.width = dp(88);
        p.height = dp(88);
        p.setMargins(dp(4), dp(4), dp(4), dp(4));
        return p;
    }

    /**
     * One tile: the item's icon, the STACK COUNT in its bottom-right corner and, on shelf tiles
     * still for sale, the UNIT price in the top-left corner.
     */
    private final class Cell extends View {
        /**
         * The raw S or B row; choose() stores this exact array, and onDraw compares against it by
         * identity.
         */
        final String[] d;
        final boolean isBag;
        final long id;
        final int num;
        final boolean sold;
        final boolean dim;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Cell(Context context, String[] row, boolean bagSide) {
            super(context);
            d = row;
            isBag = bagSide;
            // Read through parse(), so an unreadable column becomes -1; the count is narrowed to
            // int.
            id = parse(row[3]);
            num = (int) parse(row[4]);
            // A sold shelf listing stays on screen, dimmed and marked SOLD; bag items that can't
            // be listed are dimmed too.
            sold = !bagSide && "1".equals(row[6]);
            // Bag tiles dim when not sellable (column 6) or already listed (column 7); shelf tiles
            // dim only when sold.
            dim = sold || (bagSide && (!"1".equals(row[6]) || "1".equals(row[7])));
            Ui.pressEffect(this);
            setOnClickListener(new OnClickListener() {
                public void onClick(View v) { choose(d, isBag); }
            });
        }

        /**
         * Layers go background, icon, stack count, price stamp, SOLD mark, then the outline on
         * top.
         */
        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF0C0A14);
            c.drawRect(0, 0, w, h, paint);

            // the item's own picture
            Bitmap icon = ControlsOverlay.ICONS.get((id & 0xFFFFFFFFL) | 0x100000000L);
            if (icon != null) {
                // Dimmed tiles draw the icon at alpha 80 of 255; alpha goes back to full so the
                // later text is opaque.
                paint.setAlpha(dim ? 80 : 255);
                c.drawBitmap(icon, null, new RectF(2f, 2f, w - 2f, h - 2f), paint);
                paint.setAlpha(255);
            }

            // stack count, bottom-right
            paint.setFakeBoldText(true);
            // Counts of one or less are not drawn. The black copy, offset 1 px down and right, is
            // a shadow under the white one.
            if (num > 1) {
                paint.setTextSize(h * 0.28f);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(0xFF000000);
                c.drawText(String.valueOf(num), w - 3f * scale + 1f, h - 4f * scale + 1f, paint);
                paint.setColor(WHITE);
                c.drawText(String.valueOf(num), w - 3f * scale, h - 4f * scale, paint);
            }

            // unit price, top-left, on shelf tiles that are still for sale
            if (!isBag && !sold) {
                // An unreadable price parses as -1 and is clamped to 0 for the stamp.
                long gold = Math.max(0, parse(d[5]));
                String label = shortGold(gold);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(h * 0.22f);
                paint.setTextAlign(Paint.Align.LEFT);
                float tw = paint.measureText(label);
                paint.setColor(0xD9000000);
                // A dark strip as wide as the measured label plus 6 scaled px keeps the gold text
                // readable over the icon.
                c.drawRect(2f, 2f, 2f + tw + 6f * scale, 2f + h * 0.27f, paint);
                paint.setColor(GOLD);
                c.drawText(label, 2f + 3f * scale, 2f + h * 0.21f, paint);
            }

            if (sold) {
                paint.setTextSize(h * 0.26f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(RED);
                c.drawText("SOLD", w / 2f, h / 2f + h * 0.1f, paint);
            }

            // Identity comparison: only the exact array held in chosen gets the thicker gold
            // outline, which is why show() reassigns chosen to the fresh row.
            boolean isChosen = (chosen == d);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, (isChosen ? 3 : 2) * scale));
            paint.setColor(isChosen ? GOLD : 0xFF8D7BB8);
            c.drawRect(1f, 1f, w - 1f, h - 1f, paint);
        }
    }

    // --- state

    /** "1" on the H row means the viewer opened this shop - it is their own. */
    private boolean opener() {
        return head != null && "1".equals(head[1]);
    }

    /** "1" in the H row's third column means the shop is open and players can buy. */
    private boolean isOpen() { return head != null && "1".equals(head[2]); }

    /**
     * Resets the action box first: price and count boxes hidden, the action shown at full alpha,
     * the price line empty and gold. The branches below then fill it for the picked row.
     */
    private void choose(String[] row, boolean inBag) {
        chosen = row;
        chosenIsBag = inBag;
        price.setVisibility(GONE);
        count.setVisibility(GONE);
        action.setVisibility(VISIBLE);
        action.setAlpha(1f);
        dPrice.setText("");
        dPrice.setTextColor(GOLD);

        if (row == null) {
            // With nothing picked the action is hidden; an owner with a closed shop is pointed at
            // the bag instead.
            dName.setText(opener() && !isOpen() ? "Tap a bag item to sell it" : "Tap an item");
            action.setVisibility(GONE);
        } else if (inBag) {
            dName.setText(row[5]);
            boolean sellable = "1".equals(row[6]);
            boolean listed = "1".equals(row[7]);
            boolean stackable = "1".equals(row[8]);
            // Listed is checked before sellable, so a listed item shows the already-in-shop text
            // either way.
            if (listed) {
                dPrice.setText("Already in your shop");
                action.setVisibility(GONE);
            } else if (!sellable) {
                dPrice.setText("This item can't be sold");
                action.setVisibility(GONE);
            } else {
                price.setVisibility(VISIBLE);
                price.setText("");
                // Stackable items prefill the count with the whole stack from column 4.
                if (stackable) {
                    count.setVisibility(VISIBLE);
                    count.setText(row[4]);
                }
                action.setText("List");
                dPrice.setText("Type a price, then tap List");
            }
        } else {
            dName.setText(row[7]);
            long gold = parse(row[5]);
            boolean sold = "1".equals(row[6]);
            boolean stackable = "1".equals(row[8]);
            // E.g. price 1200, stackable, column 4 = 5 gives "1,200 gold each · 5 left".
            dPrice.setText(sold ? "Sold"
                    : String.format(Locale.US, "%,d gold", gold)
                        + (stackable ? " each \u00b7 " + row[4] + " left" : ""));
            // The owner may remove listings only while the shop is closed; their open shop offers
            // no shelf action.
            if (opener()) {
                if (isOpen()) action.setVisibility(GONE);
                else action.setText("Remove");
            } else if (sold) {
                action.setVisibility(GONE);
            } else {
                action.setText("Buy");
                // Buying a stackable asks how many, starting at one.
                if (stackable) {
                    count.setVisibility(VISIBLE);
                    count.setText("1");
                }
            }
        }

        // Repaint every cell so the selection outline follows the choice.
        GridLayout[] grids = {shopGrid, bagGrid};
        // Cells read chosen in onDraw, so invalidating each one moves the outline.
        for (GridLayout grid : grids) {
            for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
        }
    }

    private void act() {
        if (chosen == null) return;
        keyboard();
        // Rows are addressed by columns 1 and 2 joined with a space, e.g. "3 7".
        String pos = chosen[1] + " " + chosen[2];
        if (chosenIsBag) {
            long gold = typedPrice();
            // A zero, empty or unreadable price stops here with a red hint and sends nothing.
            if (gold <= 0) {
                dPrice.setText("Type a price first");
                dPrice.setTextColor(RED);
                return;
            }
            // The count is read only when its box is shown; an empty or unreadable count parses as
            // -1 and falls back to 1. E.g. position 3 7, price 1,500, count 4 sends "3 7 1500 4".
            long n = count.getVisibility() == VISIBLE ? parse(count.getText().toString()) : 1;
            CylavikActivity.nativeText(112,
                    pos + " " + gold + " " + (n > 0 ? n : 1));
        } else if (opener()) {
            // An owner's shelf action here can only be Remove, since choose() hides the action
            // while the shop is open.
            CylavikActivity.nativeText(113, pos);
        } else {
            long n = count.getVisibility() == VISIBLE ? parse(count.getText().toString()) : 1;
            CylavikActivity.nativeText(116, pos + " " + (n > 0 ? n : 1));
        }
        // After any send the selection is cleared; the early returns above keep it.
        choose(null, false);
    }

    private void leaveOrClose() {
        // Closing your own open shop takes two taps.
        if (opener() && isOpen() && !sureClose) {
            // The first tap only relabels the button; show() keeps the "Sure? Close" label across
            // updates because it reads this flag.
            sureClose = true;
            close.setText("Sure? Close");
            return;
        }
        sureClose = false;
        keyboard();
        // Message 115 serves both leaving and closing; this method does not hide the panel.
        CylavikActivity.nativeText(115, "");
    }

    private void cancelTitle() {
        keyboard();
        // Cancelling the title hides the panel at once.
        CylavikActivity.nativeText(111, "");
        hide();
    }

    // --- server messages

    void show(String rows) {
        // Only a hidden-to-visible change clears the pending close confirmation and rules out the
        // keep-selection shortcut further down.
        boolean newlyOpened = getVisibility() != View.VISIBLE;
        if (newlyOpened) {
            setVisibility(View.VISIBLE);
            sureClose = false;
        }
        // Raised above sibling views on every call, even a repeated one, unless power saving is
        // on.
        if (!PowerSaver.on()) bringToFront();
        // Null or identical text ends here, after the visibility work above.
        if (rows == null || rows.equals(last)) return;
        last = rows;

        // A T text only switches to the title prompt; head and the lists are left alone.
        if (rows.startsWith("T")) {
            ask.setVisibility(View.VISIBLE);
            win.setVisibility(View.GONE);
            return;
        }
        ask.setVisibility(View.GONE);
        win.setVisibility(View.VISIBLE);

        items.clear();
        bag.clear();
        head = null;
        for (String line : rows.split("\n")) {
            // The -1 limit keeps trailing empty columns, so an H row with an empty title still has
            // index 4. Lines with too few columns or another first letter are dropped.
            String[] f = line.split("\t", -1);
            if (f.length >= 6 && "H".equals(f[0])) head = f;
            else if (f.length >= 9 && "S".equals(f[0])) items.add(f);
            else if (f.length >= 9 && "B".equals(f[0])) bag.add(f);
        }
        // Without an H row the method stops here, leaving the title, grids and selection as they
        // were.
        if (head == null) return;

        // A visitor sees the owner column followed by "'s shop"; a non-empty title is appended
        // after a dash.
        title.setText((opener() ? "My shop" : head[3] + "'s shop")
                + (head[4].isEmpty() ? "" : " - " + head[4]));
        int sold = 0;
        // Counts shelf rows whose column 6 is 1; a negative or unreadable gold value shows as 0.
        for (String[] s : items) if ("1".equals(s[6])) sold++;
        long earned = Math.max(0, parse(head[5]));
        boolean live = opener() && isOpen();
        info.setText(opener()
                ? (live
                    ? String.format(Locale.US, "OPEN - players can buy now.   Sold %d of %d   \u2022   You have %,d gold",
                            sold, items.size(), earned)
                    : String.format(Locale.US, "1. Tap an item in your bag   2. Type the price   "
                                    + "3. List   4. Open shop        You have %,d gold", earned))
                : String.format(Locale.US, "Tap an item to see its price, then Buy.   You have %,d gold", earned));
        info.setTextColor(live ? GREEN : GOLD);
        saver.setVisibility(live ? VISIBLE : GONE);
        // While live, PowerSaver receives the sold count, the unsold count and the gold; otherwise
        // any running shop power saving is stopped.
        if (live) PowerSaver.shopStats(sold, items.size() - sold, earned);
        else if (PowerSaver.shopOn()) PowerSaver.stop();
        // The bag and the Open button appear only for the owner of a closed shop.
        right.setVisibility(opener() && !live ? VISIBLE : GONE);
        open.setVisibility(opener() && !live ? VISIBLE : GONE);
        close.setText(opener() ? (sureClose ? "Sure? Close" : "Close shop") : "Leave");

        Context c = getContext();
        // Remembered so a resync does not throw away what the player was in the middle of.
        final String[] was = chosen;
        final boolean wasBag = chosenIsBag;

        shopGrid.removeAllViews();
        // With the bag column hidden, the shelf gets the full width and twice the columns.
        shopGrid.setColumnCount(opener() && !live ? 6 : 12);
        for (String[] s : items) shopGrid.addView(new Cell(c, s, false), cellParams());

        bagGrid.removeAllViews();
        for (String[] s : bag) bagGrid.addView(new Cell(c, s, true), cellParams());

        // Find the previously chosen row again in the fresh lists by its position columns.
        String[] found = null;
        // Rows are matched on position columns 1 and 2 within the grid the old choice came from;
        // if several match, the last one wins.
        if (was != null) {
            for (String[] s : wasBag ? bag : items)
                if (s[1].equals(was[1]) && s[2].equals(was[2])) found = s;
        }
        // The same row found again keeps a buyer's typed count; an owner's box follows open/closed, so is redone.
        if (!newlyOpened && found != null && !opener() && java.util.Arrays.equals(found, was)) { chosen = found; return; }

        // Keep what the player is looking at, and what they were typing.
        String typedPrice = this.price.getText().toString();
        // Read before choose() empties the boxes.
        String typedCount = count.getText().toString();
        // A buyer's unchanged row returned early above with the typed count untouched. Every other
        // case goes through choose(), including an owner's row, so Remove versus no action follows
        // the current open flag.
        choose(found, found != null && wasBag);
        // Only bag rows get the typed text back; restoring the price re-runs its watcher, which
        // reformats it and repaints the total.
        if (found != null && wasBag) {
            price.setText(typedPrice);
            if (count.getVisibility() == VISIBLE) count.setText(typedCount);
        }
    }

    /** A card bitmap landed: repaint so every tile under each grid picks it up on its next draw. */
    void iconsChanged() {
        // Skipped while the panel is hidden.
        if (getVisibility() != View.VISIBLE) return;
        GridLayout[] grids = {shopGrid, bagGrid};
        for (GridLayout grid : grids) {
            for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
        }
    }

    void close() {
        // Routes an outside close request: on the prompt it cancels the title, and on the shop
        // window it goes through the two-tap rule.
        if (getVisibility() != View.VISIBLE) return;
        if (ask.getVisibility() == View.VISIBLE) cancelTitle();
        else leaveOrClose();
    }

    void hide() {
        keyboard();
        // Clearing last and head makes the next show() parse even an identical text.
        last = "";
        head = null;
        setVisibility(View.GONE);
        // Leave the shop's power saving along with the shop.
        if (PowerSaver.shopOn()) PowerSaver.stop();
    }

    private void keyboard() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the in-game keyboard, then asks the system to hide its soft keyboard for this
        // window.
        GameKeyboard.closeIn(this);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    // --- price arithmetic

    private static long parse(String s) {
        // Commas and surrounding spaces are ignored; any failure, null included, returns -1.
        try { return Long.parseLong(s.replace(",", "").trim()); } catch (Exception e) { return -1; }
    }

    /** The price box's digits, commas ignored, clamped to MAX_PRICE; 0 when empty or unreadable. */
    private long typedPrice() {
        // E.g. "1,500" reads as 1500.
        String s = price.getText().toString().replace(",", "").trim();
        if (s.isEmpty()) return 0;
        try {
            // a long digit string could still overflow; clamp rather than wrap
            if (s.length() > 13) s = s.substring(0, 13);
            return Math.min(Long.parseLong(s), MAX_PRICE);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Shows what the current price and count add up to, before anything is sent. */
    private void paintTotal() {
        // Only a bag item with its price box shown gets a total; buying and shelf views keep the
        // text set by choose().
        if (chosen == null || !chosenIsBag || price.getVisibility() != VISIBLE) return;
        long each = typedPrice();
        // A hidden count means one item; an empty or unreadable count also counts as one.
        long n = count.getVisibility() == VISIBLE ? Math.max(1, parse(count.getText().toString())) : 1;
        dPrice.setTextColor(GOLD);
        if (each <= 0) {
            dPrice.setText("Type a price, then tap List");
        } else if (n > 1) {
            // E.g. 1,500 each with count 4 shows "1,500 gold each  =  6,000 gold for 4".
            dPrice.setText(String.format(Locale.US, "%,d gold each  =  %,d gold for %d",
                    each, each * n, n));
        } else {
            dPrice.setText(String.format(Locale.US, "Sells for %,d gold", each));
        }
    }

    /** Cell stamp: full digits below 10,000, a short K/M/B suffix from there on so it never overflows. */
    private static String shortGold(long g) {
        // E.g. 9,999 stays "9,999", 12,345 becomes "12.3K" and 1,500,000 becomes "1.5M".
        if (g < 10_000) return String.format(Locale.US, "%,d", g);
        if (g < 1_000_000) return trim(g / 1_000d) + "K";
        if (g < 1_000_000_000L) return trim(g / 1_000_000d) + "M";
        return trim(g / 1_000_000_000d) + "B";
    }

    private static String trim(double d) {
        // Fewer decimals as the number grows: two below 10, one below 100, none from 100 up.
        // Trailing zeros and a bare dot are stripped only when a dot is present, so "1.50" becomes
        // "1.5", "2.00" becomes "2" and "250" keeps its zero.
        String s = String.format(Locale.US, d < 10 ? "%.2f" : d < 100 ? "%.1f" : "%.0f", d);
        if (s.indexOf('.') >= 0) {
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
