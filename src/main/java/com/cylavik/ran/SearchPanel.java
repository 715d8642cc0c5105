/*
 * Draws a dimmed full-screen overlay holding a card, which shows either a name-input row or a page
 * of shop rows with a pager, depending on the snapshot text that show() receives. Snapshots are
 * newline-separated, tab-split lines: an "R" line carries the page number and the previous/next
 * flags, and each "I" line becomes one row with a Go button. Every user action goes back to native
 * code as a numeric code through CylavikActivity.nativeText; the panel never pages or filters
 * anything itself. The field last holds the latest rendered snapshot, so identical snapshots are
 * skipped, and close and hide reset it to force a full redraw on the next show.
 */
package com.cylavik.ran;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * In-game shop search: type an item's name, get pages of shops that sell it
 * with price, and jump to one. The native layer owns the list and the paging;
 * this panel draws the text it is handed: a line starting with {@code S} means
 * "ask", anything else is a page.
 */
public class SearchPanel extends FrameLayout {

    /**
     * Opaque ARGB colors; the 0xff alpha byte keeps text and accents fully solid over the
     * translucent card.
     */
    private static final int WHITE = 0xfff3f0fa;
    private static final int SOFT = 0xffc9c2dd;
    private static final int GOLD = 0xffe7c77f;

    /**
     * Every pixel size passes through this factor, through px() for layout and directly for text
     * sizes and radii.
     */
    private final float scale;
    private final EditText name;
    private final LinearLayout ask;       // the name-input view
    private final LinearLayout results;   // the page view
    private final LinearLayout list;
    private final LinearLayout pager;
    private final TextView page;
    /**
     * Holds the last rendered snapshot; show() returns early on an equal one, so resetting it to
     * "" is what forces a rebuild.
     */
    private String last = "";

    public SearchPanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        setClickable(true);
        // The backdrop is a semi-transparent black, and because it is clickable, a tap anywhere
        // outside the card closes the panel.
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Making the card clickable consumes its taps, so they never fall through to the
        // backdrop's close listener.
        card.setClickable(true);
        card.setBackground(box(0x8e191428, 0xff8a6cc8, 8, 3));
        card.setElevation(Ui.dp(context) * 14.0f);

        // Header: title plus Chrome's back and close controls.
        FrameLayout header = new FrameLayout(context);
        GradientDrawable headBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xff6a45b0, 0xff3b2470 });
        float rr = 8 * scale;
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded, each by 8*scale.
        headBg.setCornerRadii(new float[] { rr, rr, rr, rr, 0, 0, 0, 0 });
        header.setBackground(headBg);
        TextView title = text(context, "Find an item in the shops", 30, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108), 0, px(90), 0);
        header.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(context, scale, header, new Runnable() {
            @Override public void run() { close(); }
        });
        card.addView(header, new LinearLayout.LayoutParams(-1, px(60)));

        // Search line: item name field and Search button.
        ask = new LinearLayout(context);
        ask.setGravity(Gravity.CENTER_VERTICAL);
        ask.setPadding(px(22), px(16), px(22), px(16));
        name = new EditText(context);
        GameKeyboard.install(this, name);
        name.setSingleLine(true);
        name.setHint("Item name");
        name.setHintTextColor(0xff7d7598);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        // The no-fullscreen and no-extract flags stop a landscape keyboard from covering the game
        // with its own editor.
        name.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);
        name.setTextColor(WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
        name.setBackground(box(0xff0c0a14, 0xff6a5a98, 5, 2));
        name.setPadding(px(12), 0, px(12), 0);
        ask.addView(name, new LinearLayout.LayoutParams(0, px(60), 1f));
        TextView go = button(context, "Search", true);
        go.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The name is trimmed, and a blank one sends nothing, so native code only ever
                // sees non-empty queries with code 230.
                String n = name.getText().toString().trim();
                if (n.isEmpty()) return;
                keyboard();
                CylavikActivity.nativeText(230, n);
            }
        });
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(px(180), px(60));
        glp.setMargins(px(12), 0, 0, 0);
        ask.addView(go, glp);
        card.addView(ask);

        // Result page: scrolling list of shop rows, then the pager row.
        results = new LinearLayout(context);
        results.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(context);
        sv.setBackground(box(0x93120e20, 0x664a3a70, 4, 2));
        sv.setPadding(px(6), px(6), px(6), px(6));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // A height of 0 with weight 1 lets the scroll view take whatever height remains in
        // results.
        LinearLayout.LayoutParams svlp = new LinearLayout.LayoutParams(-1, 0, 1f);
        svlp.setMargins(px(16), px(10), px(16), px(6));
        results.addView(sv, svlp);
        pager = new LinearLayout(context);
        pager.setGravity(Gravity.CENTER_VERTICAL);
        pager.setPadding(px(16), px(4), px(16), px(14));
        // With weight 1, results fills the card between the search line and the pager row, which
        // is added after it.
        card.addView(results, new LinearLayout.LayoutParams(-1, 0, 1f));
        // This single label is reused on every render and moved into the pager when a page line
        // exists.
        page = text(context, "", 21, SOFT, false);
        card.addView(pager);

        // Card sized from the screen's long and short edges.
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        int longEdge = Math.max(sw, sh);
        int shortEdge = Math.min(sw, sh);
        // The card is sized from the long and short edges, so orientation doesn't matter; a
        // 2400x1080 screen gives 1488 by 1015 pixels.
        addView(card, new LayoutParams((int) (longEdge * 0.62f),
                (int) (shortEdge * 0.94f), Gravity.CENTER));
    }

    /**
     * The result is rounded to whole pixels; at scale 1.5, px(22) is 33.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    private TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView t = new TextView(context);
        t.setText(value);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private GradientDrawable box(int fill, int stroke, float radius, float sw) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(fill);
        box.setCornerRadius(radius * scale);
        // A stroke color of 0 means no border; the width is clamped to 1 so thin borders survive
        // small scales, e.g. px(1.5) at scale 0.3 rounds to 0.
        if (stroke != 0) box.setStroke(Math.max(1, px(sw)), stroke);
        return box;
    }

    private TextView button(Context context, String label, boolean primary) {
        TextView t = text(context, label, 22, WHITE, false);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(3 * scale, 0, 2 * scale, 0xff000000);
        t.setBackground(Chrome.metal(scale));
        Ui.pressEffect(t);
        return t;
    }

    /** Render the native page text; the ask view while it's an S line. */
    void show(String snapshot) {
        // The panel is shown and raised on every call, even when the snapshot is unchanged and no
        // rebuild follows.
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        bringToFront();
        if (snapshot == null || snapshot.equals(last)) return;
        last = snapshot;
        Context context = getContext();
        boolean askNow = snapshot.startsWith("S");
        ask.setVisibility(askNow ? VISIBLE : GONE);
        results.setVisibility(askNow ? GONE : VISIBLE);
        // Both containers are cleared before the mode is checked, so ask mode leaves no stale rows
        // or pager buttons behind.
        list.removeAllViews();
        pager.removeAllViews();
        if (askNow) return;
        String[] pageInfo = null;
        int rows = 0;
        for (String line : snapshot.split("\n")) {
            // A limit of -1 keeps trailing empty fields, so "I\t7\tSword\tShop\t" still has 5
            // fields; its blank price then parses to nothing and shows as 0.
            String[] f = line.split("\t", -1);
            // If several R lines appear, the last one wins; lines that are too short or have
            // another tag are skipped silently.
            if (f.length >= 4 && "R".equals(f[0])) {
                pageInfo = f;
            } else if (f.length >= 5 && "I".equals(f[0])) {
                rows++;
                // This final copy is what the Go listener captures, so each button sends its own
                // row's field 1.
                final String[] row = f;
                LinearLayout r = new LinearLayout(context);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setPadding(px(14), px(6), px(8), px(6));
                r.setBackground(box(0xff1a1430, 0xff3a2d5c, 5, 1.5f));
                LinearLayout left = new LinearLayout(context);
                left.setOrientation(LinearLayout.VERTICAL);
                left.addView(text(context, row[2], 23, WHITE, true));
                long price = 0;
                try { price = Long.parseLong(row[4].trim()); } catch (Exception ignored) {}
                TextView sub = text(context, row[3] + "  ·  "
                        + String.format(Locale.US, "%,d gold", price), 19, GOLD, false);
                sub.setPadding(0, px(4), 0, 0);
                left.addView(sub);
                r.addView(left, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView jump = button(context, "Go", true);
                jump.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        CylavikActivity.nativeText(231, row[1]);
                    }
                });
                r.addView(jump, new LinearLayout.LayoutParams(px(110), px(54)));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, px(84));
                rlp.setMargins(0, 0, 0, px(6));
                list.addView(r, rlp);
            }
        }
        if (rows == 0) {
            list.addView(text(context, "No shop sells it right now.", 22, SOFT, false));
        }
        TextView again = button(context, "New search", false);
        again.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { CylavikActivity.nativeText(235, ""); }
        });
        pager.addView(again, new LinearLayout.LayoutParams(px(200), px(54)));
        View gap = new View(context);
        // This zero-height weighted spacer pushes the paging controls to the right edge of the
        // pager row.
        pager.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
        // Without an R line, the pager holds only the New search button.
        if (pageInfo != null) {
            // Only the string "1" enables a direction; a disabled arrow is just dimmed to 40% and
            // still sends its code when tapped.
            boolean hasPrev = "1".equals(pageInfo[2]);
            boolean hasNext = "1".equals(pageInfo[3]);
            TextView prev = button(context, "<", false);
            TextView next = button(context, ">", false);
            prev.setAlpha(hasPrev ? 1f : 0.4f);
            next.setAlpha(hasNext ? 1f : 0.4f);
            prev.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { CylavikActivity.nativeText(232, ""); }
            });
            next.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { CylavikActivity.nativeText(233, ""); }
            });
            pager.addView(prev, new LinearLayout.LayoutParams(px(70), px(54)));
            page.setText("Page " + pageInfo[1]);
            page.setPadding(px(14), 0, px(14), 0);
            // addView throws on a view that still has a parent, so the reused label is detached
            // first in case it sits elsewhere.
            if (page.getParent() != null) ((LinearLayout) page.getParent()).removeView(page);
            pager.addView(page);
            pager.addView(next, new LinearLayout.LayoutParams(px(70), px(54)));
        }
    }

    void close() {
        // Closing an already hidden panel does nothing, so code 234 goes out at most once per
        // visible period.
        if (getVisibility() != VISIBLE) return;
        keyboard();
        CylavikActivity.nativeText(234, "");
        last = "";
        setVisibility(GONE);
    }

    /**
     * Does the same local teardown as close() but sends nothing to native code.
     */
    void hide() {
        keyboard();
        last = "";
        setVisibility(GONE);
    }

    private void keyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes both the in-panel game keyboard and the system soft keyboard; the manager can be
        // null, so it is checked.
        GameKeyboard.closeIn(this);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
