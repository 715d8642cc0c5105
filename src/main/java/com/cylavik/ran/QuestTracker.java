package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Quest tracker: a title strip with a ▸/▾ fold toggle. Tap the strip to fold
 *  the whole tracker down to that bar; tap again to open it. The fold state is
 *  remembered across runs. Each quest shows its name and its objectives —
 *  completed with a ✓, the current one bold with a ▶, the rest with a bullet.
 *  Go/Stop beside the name sends the toggle for that quest to the native side. */
public class QuestTracker extends LinearLayout {

    private final TextView header;
    private final ScrollView scroll;
    private final LinearLayout list;
    private boolean folded;
    private final float dp;
    /**
     * Starts empty so the first non-null blob always builds, and so showFold shows no count before
     * any blob arrives.
     */
    private String last = "";

    public QuestTracker(final Context ctx) {
        super(ctx);
        dp = Ui.dp(ctx);
        setOrientation(VERTICAL);
        final SharedPreferences prefs = ctx.getSharedPreferences("controls", Context.MODE_PRIVATE);
        // The fold state is read once here and defaults to open; after that the field is the
        // source of truth and is only written back on a tap.
        folded = prefs.getBoolean("questFolded", false);

        // Title bar: bold 10dp title on a rounded box.
        // Tapping it folds/unfolds the list beneath.
        header = new TextView(ctx);
        header.setTextColor(0xFFE7C77F);
        header.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        header.setPadding((int)(8 * dp), (int)(3 * dp), (int)(8 * dp), (int)(3 * dp));
        header.setBackground(box(0xCC1A1430, 0x99C6B2F0));
        header.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                folded = !folded;
                // Saved with apply(), so the write happens in the background and the tap does not
                // wait on disk.
                prefs.edit().putBoolean("questFolded", folded).apply();
                showFold();
            }
        });
        addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Grows to fill the space beneath and scrolls when the quest list outruns it.
        // The scrollbar is hidden.
        scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(ctx);
        list.setOrientation(VERTICAL);
        scroll.addView(list);
        // Zero height with weight 1 gives the scroller whatever height is left under the title
        // bar.
        LayoutParams sl = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        sl.topMargin = (int)(3 * dp);
        addView(scroll, sl);

        showFold();
    }

    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(8 * dp);
        // Kept at least 1px so the outline stays visible on low-density screens where dp rounds
        // down to 0.
        g.setStroke(Math.max(1, (int) dp), stroke);
        return g;
    }

    /** Collapsed state: only the title bar (list hidden); open state: title + list. */
    private void showFold() {
        int n = 0;
        // Counts lines that start with "Q" and a tab in the last blob. An empty blob splits into
        // one empty line, so n is 0 and the title reads just "Quests".
        for (String ln : last.split("\n")) if (ln.startsWith("Q\t")) n++;
        header.setText((folded ? "▸ " : "▾ ") + "Quests" + (n > 0 ? " (" + n + ")" : ""));
        scroll.setVisibility(folded ? View.GONE : View.VISIBLE);
    }

    /** Rebuild from the native text blob; skipped when it hasn't changed. */
    void show(String text) {
        // An identical blob returns early, which also skips the visibility and title refresh
        // below.
        if (text == null || text.equals(last)) return;
        last = text;
        final Context ctx = getContext();
        list.removeAllViews();
        LinearLayout cur = null;
        for (String line : text.split("\n")) {
            // The -1 limit keeps trailing empty fields, so "Q\t7\t0\t" still has 4 fields with an
            // empty name.
            final String[] f = line.split("\t", -1);
            // Quest line fields: f[1] is the id sent on toggle, f[2] is "1" when active, f[3] is
            // the name. Lines with fewer than 4 fields are ignored.
            if (f.length >= 4 && "Q".equals(f[0])) {
                // Quest name with a Go/Stop toggle beside it.
                cur = new LinearLayout(ctx);
                cur.setOrientation(VERTICAL);
                cur.setPadding((int)(6 * dp), (int)(3 * dp), (int)(4 * dp), (int)(3 * dp));
                cur.setBackground(box(0xB0100C20, 0x664A3A70));

                LinearLayout top = new LinearLayout(ctx);
                top.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = new TextView(ctx);
                name.setText(f[3]);
                name.setTextColor(0xFFB9D8FF);
                name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
                top.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

                final boolean active = "1".equals(f[2]);
                TextView go = new TextView(ctx);
                go.setText(active ? "Stop" : "Go");
                go.setTextColor(0xFFFFFFFF);
                go.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                go.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                go.setGravity(Gravity.CENTER);
                GradientDrawable b = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        active ? new int[]{0xFFB0553A, 0xFF7A3020} : new int[]{0xFF8A62D6, 0xFF5B3D99});
                b.setCornerRadius(6 * dp);
                go.setBackground(b);
                Ui.pressEffect(go);
                go.setOnClickListener(new View.OnClickListener() {
                    // f is captured per row, so each button sends its own quest's id.
                    @Override public void onClick(View v) { CylavikActivity.nativeText(QUEST_TOGGLE, f[1]); }
                });
                LayoutParams gl = new LayoutParams((int)(34 * dp), (int)(17 * dp));
                gl.leftMargin = (int)(6 * dp);
                top.addView(go, gl);
                cur.addView(top);
                LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rl.bottomMargin = (int)(3 * dp);
                list.addView(cur, rl);
            } else if (f.length >= 2 && "O".equals(f[0]) && cur != null) {
                // The state field is optional: "1" is done, "2" is current, and anything else,
                // including missing, is pending.
                String state = f.length >= 3 ? f[2] : "";
                TextView t = new TextView(ctx);
                // The \001 control character is shown as a space.
                t.setText(("1".equals(state) ? "✓ " : "2".equals(state) ? "▶ " : "• ") + f[1].replace('\001', ' '));
                t.setTextColor("1".equals(state) ? 0xFF8FD694 : "2".equals(state) ? 0xFFFFD27A : 0xFFDDD6F0);
                if ("2".equals(state)) t.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
                t.setPadding(0, (int)(2 * dp), 0, 0);
                cur.addView(t);
            }
        }
        // Visible whenever there's something to show — folded too, so the title
        // bar stays as a compact toggle strip. Empty panel hides itself entirely.
        setVisibility(list.getChildCount() == 0 ? View.INVISIBLE : View.VISIBLE);
        // Runs after last is updated so the count in the title matches the new blob.
        showFold();
    }

    private static final int QUEST_TOGGLE = 250;
}
