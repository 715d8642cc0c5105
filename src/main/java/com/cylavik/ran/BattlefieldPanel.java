/*
 * Shows a modal overlay for the Tyranny War with three tabs, built from a tab- and
 * newline-separated text snapshot passed to show(). show() parses that snapshot into one header
 * row and a list of tagged rows. rebuild() then redraws the tab strip and fills the scroll body
 * through buildWar, buildSeason or buildResult, each of which picks the rows whose first field
 * carries its tag. The tab index, the cached snapshot string and the parsed rows are shared state
 * that every rebuild reads. Tab clicks and buttons report to CylavikActivity.nativeText with
 * numeric codes, and close() and hide() clear the cache so the next show() parses again.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/** Tyranny War center panel: [War] [Season] [Result]. */
public class BattlefieldPanel extends FrameLayout {

    /**
     * Text colours in ARGB: GOLD marks section titles and top-three ranks, and SOFT marks labels,
     * table headers and unselected tabs.
     */
    private static final int GOLD = 0xFFE7C77F, WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD;

    /**
     * Multiplier from design units to pixels, fixed at construction and used by px() and by every
     * text size, radius and stroke.
     */
    private final float scale;
    private final LinearLayout tabs, body;
    private final ScrollView scroll;
    /**
     * Selected tab: 0 is war, 1 is season, 2 is result; any other value falls through to the
     * result view in rebuild().
     */
    private int tab = 0;
    /**
     * The last snapshot string parsed; show() skips all work when it gets the same string again.
     * Empty means nothing is cached.
     */
    private String last = "";
    /**
     * Header row (tag H, at least six fields) of the last snapshot, or null when it had none;
     * buildWar shows a loading line while this is null.
     */
    private String[] head;
    /**
     * Every non-header row with at least two fields, in snapshot order and split on tabs; field 0
     * is the row tag.
     */
    private final ArrayList<String[]> lines = new ArrayList<>();
    /** Result counter from the last data seen; a change switches to the Result tab.
     *  -1 = none seen yet. */
    private int resultSeq = -1;

    /**
     * Builds the view tree once: a dimmed full-screen layer that closes on tap holds a centred box
     * with a title bar, a tab strip and a weighted scroll area. Only tabs and body are refilled
     * later.
     */
    public BattlefieldPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        setClickable(true);
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });

        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        // The box is clickable so taps inside it are consumed and never reach the outer layer's
        // close listener.
        box.setClickable(true);
        box.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        box.setElevation(14 * Ui.dp(c));

        FrameLayout bar = new FrameLayout(c);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF6A45B0, 0xFF3B2470 });
        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded to match the box.
        g.setCornerRadii(new float[] { 8 * scale, 8 * scale, 8 * scale, 8 * scale, 0, 0, 0, 0 });
        bar.setBackground(g);
        TextView title = text(c, "CYLAVIK RAN CLASSIC", 30, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108), 0, px(80), 0);
        bar.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(c, scale, bar, new Runnable() { public void run() { close(); } });
        box.addView(bar, new LinearLayout.LayoutParams(-1, px(60)));

        tabs = new LinearLayout(c);
        tabs.setPadding(px(16), px(10), px(16), px(6));
        box.addView(tabs);

        scroll = new ScrollView(c);
        scroll.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(px(16), px(12), px(16), px(16));
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll area take whatever height the title bar and tabs
        // leave.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, 0, 1);
        sp.setMargins(px(16), 0, px(16), px(16));
        box.addView(scroll, sp);

        // The box is 86% of the longer screen side wide and 95% of the shorter side tall, so it
        // fits either orientation; a 2400x1080 screen gives 2064 by 1026 pixels.
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        addView(box, new LayoutParams((int) (Math.max(sw, sh) * 0.86f), (int) (Math.min(sw, sh) * 0.95f), Gravity.CENTER));
    }

    /**
     * Example: with scale 1.5, px(16) returns 24.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    /**
     * Sizes are scaled here and set in raw pixels, so system font scaling does not apply. Text
     * stays on one line with an end ellipsis unless the caller turns single-line off.
     */
    private TextView text(Context c, String s, float size, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * A stroke colour of 0 means no border; otherwise the border is at least one pixel, even when
     * strokeDp times scale rounds to 0.
     */
    private GradientDrawable box(int fill, int stroke, float radius, float strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius * scale);
        if (stroke != 0) d.setStroke(Math.max(1, px(strokeDp)), stroke);
        return d;
    }

    /**
     * Disabled buttons are drawn at 45% opacity, and setEnabled(false) also stops the view from
     * performing clicks, so their listeners do not fire.
     */
    private TextView button(Context c, String text, boolean primary, boolean enabled) {
        TextView t = text(c, text, 22, WHITE, false);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        t.setBackground(Chrome.metal(scale));
        t.setAlpha(enabled ? 1f : 0.45f);
        t.setEnabled(enabled);
        Ui.pressEffect(t);
        return t;
    }

    /**
     * Parses the trimmed string as a decimal long and keeps its low 32 bits, so an ARGB value sent
     * as an unsigned number fits: 4294901760 becomes 0xFFFF0000. Null, blank or non-numeric input
     * returns the fallback. It is also used for the plain result counter.
     */
    private static int color(String hex, int fallback) {
        try { return (int) Long.parseLong(hex.trim()); } catch (Exception e) { return fallback; }
    }

    // ---------------- data ----------------

    void show(String data) {
        // A panel that was hidden reopens on the first tab, while one already visible keeps its
        // current tab.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            tab = 0;
        }
        // Always bring to front, even when already showing.
        bringToFront();
        // Identical data leaves the current views untouched, so repeated pushes of the same
        // snapshot cost nothing.
        if (data == null || data.equals(last)) return;
        last = data;
        lines.clear();
        head = null;
        for (String row : data.split("\n")) {
            // Limit -1 keeps trailing empty fields, so a row ending in a tab still has its full
            // field count for the length checks.
            String[] f = row.split("\t", -1);
            // A later H row replaces an earlier one, and rows of one field are dropped, so every
            // stored row has at least fields 0 and 1.
            if (f.length >= 6 && "H".equals(f[0])) head = f;
            else if (f.length >= 2) lines.add(f);
        }
        // A new finished war (counter changed vs the last one we knew): switch to
        // the Result tab.
        if (head != null) {
            int seq = color(head[5], 0);
            // The first counter seen only records a baseline; after that, a different value
            // switches to Result. Example: counters 4 then 5 open tab 2, while 4 then 4 keeps the
            // tab.
            if (resultSeq >= 0 && seq != resultSeq) tab = 2;
            resultSeq = seq;
        }
        rebuild();
    }

    // ---------------- layout ----------------

    private void rebuild() {
        // Rebuilds the tabs and body from fields already held without reading the snapshot, so it
        // shows the last parsed rows.
        Context c = getContext();

        // Tabs
        tabs.removeAllViews();
        String[] names = { "Tyranny War", "Season", "Result" };
        for (int i = 0; i < names.length; i++) {
            final int t = i;
            TextView tabView = text(c, names[i], 24, i == tab ? WHITE : SOFT, false);
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(px(30), 0, px(30), 0);
            tabView.setBackground(i == tab ? Chrome.purple(scale) : Chrome.metal(scale));
            // Tab clicks redraw at once from the rows already held. The Season and Result tabs
            // also send their codes to native code, the first tab sends none, and any fresh data
            // arrives later through show().
            tabView.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                tab = t;
                if (t == 1) CylavikActivity.nativeText(215, "");
                if (t == 2) CylavikActivity.nativeText(211, "");
                rebuild();
            } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, px(50));
            lp.setMargins(0, 0, px(8), 0);
            tabs.addView(tabView, lp);
        }

        body.removeAllViews();
        if (tab == 0) buildWar(c);
        else if (tab == 1) buildSeason(c);
        else buildResult(c);
    }

    // ---------------- rows ----------------

    private void section(Context c, String t) {
        TextView tv = text(c, t, 23, GOLD, true);
        tv.setPadding(0, px(14), 0, px(8));
        body.addView(tv);
    }

    /**
     * The label column is a fixed 190 units wide, and the value takes the rest of the row by
     * weight.
     */
    private void row(Context c, String label, String value, int valueColor) {
        LinearLayout r = new LinearLayout(c);
        r.setPadding(0, px(4), 0, px(4));
        r.addView(text(c, label, 21, SOFT, false), new LinearLayout.LayoutParams(px(190), -2));
        // Values (names, winner...) wrap instead of clipping at the narrow column.
        TextView v = text(c, value, 21, valueColor, true);
        v.setSingleLine(false);
        r.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(r);
    }

    /** A table-style row with proportional columns. */
    private void cells(Context c, String[] cols, float[] weights, int[] colors, boolean bold) {
        LinearLayout r = new LinearLayout(c);
        r.setPadding(0, px(3), 0, px(3));
        for (int i = 0; i < cols.length; i++) {
            TextView t = text(c, cols[i], 20, colors[i], bold);
            if (i > 0) t.setGravity(Gravity.CENTER_HORIZONTAL);
            r.addView(t, new LinearLayout.LayoutParams(0, -2, weights[i]));
        }
        body.addView(r);
    }

    /** A titled column box added to the parent; returns it for label/value lines. */
    private LinearLayout column(Context c, LinearLayout parent, String title, float weight) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(box(0x93100C1C, 0x664A3A70, 6, 2));
        TextView head = text(c, title, 24, WHITE, false);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(px(14), 0, 0, 0);
        GradientDrawable hd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF4B3480, 0xFF2E2050 });
        hd.setCornerRadii(new float[] { 6 * scale, 6 * scale, 6 * scale, 6 * scale, 0, 0, 0, 0 });
        head.setBackground(hd);
        col.addView(head, new LinearLayout.LayoutParams(-1, px(40)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = px(10);
        parent.addView(col, lp);
        return col;
    }

    /**
     * Works like row() but is inset for use inside a column box and has a narrower 150-unit key
     * column.
     */
    private void colRow(Context c, LinearLayout col, String k, String v, int vc) {
        LinearLayout r = new LinearLayout(c);
        r.setPadding(px(14), px(5), px(14), px(5));
        r.addView(text(c, k, 21, SOFT, false), new LinearLayout.LayoutParams(px(150), -2));
        TextView t = text(c, v, 21, vc, false);
        t.setSingleLine(false);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(r);
    }

    /** The battlefield banner: three towers with coloured beams, the middle one taller. */
    private final class Banner extends View {
        int[] beam = { 0xFFE84848, 0xFF4A8CF0, 0xFFF0D048 }; // default beams: red, blue, yellow
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Banner(Context ctx) { super(ctx); }
        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // Dark sky gradient.
            p.setShader(new android.graphics.LinearGradient(0, 0, 0, h, 0xFF141030, 0xFF2A1C48, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, h, p);
            for (int i = 0; i < 3; i++) {
                // Towers sit at 28%, 50% and 72% of the width with bases at 78% of the height. The
                // middle top is at 22% of the height instead of 30%, which makes it the taller
                // one.
                float x = w * (0.28f + i * 0.22f), base = h * 0.78f;
                float tall = h * (i == 1 ? 0.22f : 0.30f), body = w * 0.06f;
                // Beam of light above the tower.
                p.setShader(new android.graphics.LinearGradient(0, 0, 0, tall,
                    beam[i] & 0x00FFFFFF, (beam[i] & 0x00FFFFFF) | 0xCC000000, Shader.TileMode.CLAMP));
                cv.drawRect(x - body * 0.25f, 0, x + body * 0.25f, tall, p);
                // The tower itself (a tapered spire).
                p.setShader(new android.graphics.LinearGradient(0, tall, 0, base,
                    0xFF4A4458, 0xFF1C1828, Shader.TileMode.CLAMP));
                Path t = new Path();
                t.moveTo(x - body * 0.3f, tall);
                t.lineTo(x + body * 0.3f, tall);
                t.lineTo(x + body, base);
                t.lineTo(x - body, base);
                t.close();
                cv.drawPath(t, p);
                p.setShader(null);
                p.setColor(beam[i]);
                cv.drawCircle(x, tall, body * 0.35f, p);
            }
            p.setShader(null);
            p.setColor(0x99000000);
            // A darkened strip below the tower bases holds the caption.
            cv.drawRect(0, h * 0.78f, w, h, p);
            p.setColor(0xFFF0D048);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(h * 0.12f);
            p.setFakeBoldText(true);
            cv.drawText("Occupy 3 Towers", w / 2f, h * 0.92f, p);
            p.setFakeBoldText(false);
        }
    }

    private void buildWar(Context c) {
        // Without a header row, the war tab shows only a loading line.
        if (head == null) { body.addView(text(c, "Loading...", 22, SOFT, false)); return; }
        // Header flags: field 1 "1" marks a GM, field 2 "2" marks a battle in progress, field 3
        // "1" means already taking part, and field 4 "1" means joining is open; any other value
        // reads as false.
        boolean isGM = "1".equals(head[1]);
        boolean active = "2".equals(head[2]);
        boolean already = "1".equals(head[3]);
        boolean open = "1".equals(head[4]);

        // Two columns: goal left, status and results right.
        LinearLayout cols = new LinearLayout(c);
        LinearLayout left = new LinearLayout(c), right = new LinearLayout(c);
        left.setOrientation(LinearLayout.VERTICAL);
        right.setOrientation(LinearLayout.VERTICAL);
        // Weights 55 and 45 split the width between the goal column and the status column.
        cols.addView(left, new LinearLayout.LayoutParams(0, -2, 55));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 45);
        rp.leftMargin = px(12);
        cols.addView(right, rp);
        body.addView(cols);

        // Left: goal banner and info lines.
        LinearLayout goal = column(c, left, active ? "Tyranny War - battle in progress" : "Tyranny War", 1);
        Banner banner = new Banner(c);
        // Beam colours from the first three F lines; a Neutral owner keeps the default.
        int bi = 0;
        for (String[] f : lines) {
            if ("F".equals(f[0]) && f.length >= 4 && bi < 3) {
                if (!"Neutral".equals(f[2])) banner.beam[bi] = color(f[3], banner.beam[bi]);
                bi++;
            }
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, px(200));
        bp.setMargins(px(8), px(8), px(8), px(4));
        goal.addView(banner, bp);
        for (String[] f : lines) {
            if ("I".equals(f[0]) && f.length >= 4) colRow(c, goal, f[1], f[2], color(f[3], WHITE));
        }
        goal.addView(new View(c), new LinearLayout.LayoutParams(1, px(8)));

        // Right: facility status, live score, previous record, top list, my score.
        LinearLayout facStack = column(c, right, "Facility Status", 1);
        for (String[] f : lines) {
            if ("F".equals(f[0]) && f.length >= 4) {
                LinearLayout fr = new LinearLayout(c);
                fr.setGravity(Gravity.CENTER_VERTICAL);
                fr.setPadding(px(14), px(6), px(14), px(6));
                fr.addView(text(c, f[1], 23, WHITE, false), new LinearLayout.LayoutParams(0, -2, 1));
                // Neutral owners are shown in SOFT, and other owners use the colour in field 3.
                TextView owner = text(c, f[2], 21, "Neutral".equals(f[2]) ? SOFT : color(f[3], WHITE), false);
                owner.setGravity(Gravity.CENTER);
                owner.setBackground(Chrome.metal(scale));
                fr.addView(owner, new LinearLayout.LayoutParams(px(170), px(42)));
                facStack.addView(fr);
            }
        }

        LinearLayout live = null;
        for (String[] f : lines) {
            if ("W".equals(f[0]) && f.length >= 4) {
                // The Live Score column is created on the first W row, so without W rows there is
                // no column.
                if (live == null) live = column(c, right, "Live Score (towers held)", 1);
                // W rows carry the name in field 1, the colour in field 2 and the number of towers
                // held in field 3.
                colRow(c, live, f[1], f[3] + " / 3", color(f[2], WHITE));
            }
        }

        for (String[] f : lines) {
            if ("P".equals(f[0]) && f.length >= 5) {
                // Each P row gets its own Previous Record column, and an empty reward shows as a
                // dash.
                LinearLayout prev = column(c, right, "Previous Record", 1);
                colRow(c, prev, "Date", f[1], WHITE);
                colRow(c, prev, "Winner", f[2], color(f[3], WHITE));
                colRow(c, prev, "Reward", f[4].isEmpty() ? "-" : f[4], 0xFF7FE08A);
            }
        }
        LinearLayout top = null;
        int ki = 0;
        for (String[] f : lines) {
            if ("K".equals(f[0]) && f.length >= 4) {
                // The list heading depends on whether the battle is active, and entries are
                // numbered from 1 in row order.
                if (top == null) top = column(c, right, active ? "Top Killers" : "Top 3", 1);
                ki++;
                colRow(c, top, ki + ". " + f[1], f[3] + " kills", color(f[2], WHITE));
            }
        }
        for (String[] f : lines) {
            if ("M".equals(f[0]) && f.length >= 3) {
                // Each M row adds its own column with the player's kills and deaths.
                LinearLayout me = column(c, right, "You", 1);
                colRow(c, me, "Kills / Deaths", f[1] + " / " + f[2], 0xFFB9A8F0);
            }
        }

        // Action buttons.
        LinearLayout actions = new LinearLayout(c);
        actions.setPadding(0, px(4), 0, px(4));
        // Label priority: being in the war comes first, then open registration before the battle
        // starts, else Participate. The button is enabled only while joining is open.
        String part = already ? "In the War" : (open && !active ? "Register" : "Participate");
        TextView go = button(c, part, true, open);
        go.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            CylavikActivity.nativeText(210, "");
        } });
        actions.addView(go, new LinearLayout.LayoutParams(0, px(58), 1));
        TextView full = button(c, "Full Result", false, true);
        // Full Result does what clicking the Result tab does: it sends code 211 and switches to
        // tab 2.
        full.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            CylavikActivity.nativeText(211, "");
            tab = 2;
            rebuild();
        } });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, px(58), 1);
        fp.leftMargin = px(10);
        actions.addView(full, fp);
        right.addView(actions);

        // For GM controls, Start is enabled only while no battle is active and Stop only while one
        // is.
        if (isGM) {
            LinearLayout gm = new LinearLayout(c);
            TextView start = button(c, "GM: Start", false, !active);
            TextView stop = button(c, "GM: Stop", false, active);
            start.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                CylavikActivity.nativeText(212, "");
            } });
            stop.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                CylavikActivity.nativeText(213, "");
            } });
            gm.addView(start, new LinearLayout.LayoutParams(0, px(54), 1));
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(0, px(54), 1);
            sp2.leftMargin = px(10);
            gm.addView(stop, sp2);
            right.addView(gm);
        }
    }

    private void buildSeason(Context c) {
        String month = null;
        // The last S row supplies the month; show() guarantees that field 1 exists, so no length
        // check is needed here.
        for (String[] f : lines) if ("S".equals(f[0])) month = f[1];
        if (month == null) { body.addView(text(c, "Loading...", 22, SOFT, false)); return; }
        section(c, "Season " + month + " (resets every month)");
        for (String[] f : lines) {
            // Z rows carry the name, colour, wins and kills.
            if ("Z".equals(f[0]) && f.length >= 5)
                row(c, f[1], f[3] + " wins \u00b7 " + f[4] + " kills", color(f[2], WHITE));
        }
        section(c, "Top players");
        // Shared weights keep the header and every ranking row aligned in the same columns.
        float[] w = { .5f, 3f, 2f, 1f, 1f, 1.4f };
        cells(c, new String[] { "#", "Name", "School", "Kills", "Deaths", "Wars won" }, w,
              new int[] { SOFT, SOFT, SOFT, SOFT, SOFT, SOFT }, false);
        int i = 0;
        for (String[] f : lines) {
            if ("R".equals(f[0]) && f.length >= 7) {
                i++;
                int tc = color(f[3], WHITE);
                // The rank number is gold for first place only, names are gold for the top three
                // (which are also bold), and the school is coloured from field 3.
                cells(c, new String[] { String.valueOf(i), f[1], f[2], f[4], f[5], f[6] }, w,
                      new int[] { i == 1 ? GOLD : WHITE, i <= 3 ? GOLD : WHITE, tc, WHITE,
                                  0xFFB9A8F0, 0xFF7FE08A }, i <= 3);
            }
        }
        // i counts R rows, so zero means no ranking rows arrived.
        if (i == 0) body.addView(text(c, "No wars fought this season yet.", 21, SOFT, false));
    }

    private void buildResult(Context c) {
        String[] h = null;
        // The last X row holding winner and colour is the result header; without one, only a
        // loading line is shown.
        for (String[] f : lines) if ("X".equals(f[0]) && f.length >= 3) h = f;
        if (h == null) {
            body.addView(text(c, "Loading the last war's result...", 22, SOFT, false));
            return;
        }
        section(c, "Last war");
        row(c, "Winner", h[1], color(h[2], WHITE));
        for (String[] f : lines) {
            if ("Y".equals(f[0]) && f.length >= 5)
                row(c, f[1], "score " + f[3] + " \u00b7 " + f[4] + " players", color(f[2], WHITE));
        }
        section(c, "Players");
        float[] w = { .5f, 3f, 2f, 1f, 1f, 1.6f };
        cells(c, new String[] { "#", "Name", "School", "Kills", "Deaths", "Damage" }, w,
              new int[] { SOFT, SOFT, SOFT, SOFT, SOFT, SOFT }, false);
        int i = 0;
        for (String[] f : lines) {
            // Q rows are numbered in the order received, with the same highlighting as the season
            // ranking.
            if ("Q".equals(f[0]) && f.length >= 7) {
                i++;
                cells(c, new String[] { String.valueOf(i), f[1], f[2], f[4], f[5], f[6] }, w,
                      new int[] { i == 1 ? GOLD : WHITE, i <= 3 ? GOLD : WHITE, color(f[3], WHITE),
                                  WHITE, 0xFFB9A8F0, 0xFF7FE08A }, i <= 3);
            }
        }
    }

    /**
     * Returns early when already hidden, so native code gets code 214 once per visible period even
     * if close() runs twice.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        // Clearing last makes the next show() rebuild from fresh data.
        CylavikActivity.nativeText(214, "");
        last = "";
        setVisibility(GONE);
    }

    /** Hides the panel without notifying native code. */
    void hide() {
        // Unlike close(), this sends nothing and does not check visibility; clearing last still
        // forces a full parse on the next show().
        last = "";
        setVisibility(GONE);
    }
}
