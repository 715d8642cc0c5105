/*
 * Builds the character select scene in design coordinates on a DesignScreen: a title header, a
 * scrolling character list on the left, an info panel with HP and EXP bars and Enter, Create and
 * Delete buttons on the right, and a Back button. show() parses a newline-separated list. Its
 * first line holds the selected id and an empty-slot flag, and each later line holds the
 * tab-separated fields of one character. The view is rebuilt only when that string changes. Taps
 * send numeric ops to CylavikActivity.nativeChar, and the selection highlight changes only when
 * the next list arrives. autoPick re-selects the remembered character, and hide() resets that
 * state along with the cached list.
 */
package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Character select scene, laid out in design coordinates by DesignScreen and filled from the
 *  character list string passed to show(). */
public class CharSelectScreen extends FrameLayout {
    /**
     * ARGB colours; BODY and ROW carry partial alpha, so the panels and rows let the scene behind
     * them show through.
     */
    static final int WHITE      = 0xFFF3F0FA;
    static final int PURPLE_TOP = 0xFF6A45B0;
    static final int PURPLE_BOT = 0xFF3B2470;
    static final int EDGE       = 0xFF8A6CC8;
    static final int BODY       = 0x8E191428;
    static final int ROW        = 0x93231C38;
    static final int ROW_SEL    = 0xFF5B3D99;
    static final int SOFT       = 0xFFC9C2DD;

    /**
     * Factor from design units to pixels; px(), text sizes, radii and shadows all multiply by it.
     */
    private final float scale;
    private final DesignScreen screen;
    private final LinearLayout list;
    private final TextView vName, vClass, vSchool, vLevel, vHpText, vExpText;
    private final Bar hp, exp;
    /**
     * The whole HP row, label included; it is hidden when the selected character's max HP is not
     * positive.
     */
    private View hpRow;
    private final View enter;
    /**
     * Last string rendered by show(); an identical string skips the rebuild, and hide() clears it
     * so the next show() always rebuilds.
     */
    private String lastList = "";
    /**
     * Id parsed from the first list line; 0 means nothing is selected, and rememberChar() stores
     * only a nonzero id.
     */
    private long selected;

    public CharSelectScreen(Context ctx) {
        super(ctx);
        // The frame does not consume touches itself, while the panels are made clickable so taps
        // on their background are absorbed.
        setClickable(false);
        scale = ServerCard.pictureScale(ctx);

        screen = new DesignScreen(ctx, "none");
        // Transparent so whatever is drawn beneath this overlay stays visible around the panels.
        screen.setBackgroundColor(Color.TRANSPARENT);
        addView(screen, new LayoutParams(-1, -1));

        // Header, top-left.
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(ctx, "CYLAVIK", 58, 0xFFE9E4F5, true);
        title.setLetterSpacing(0.08f);
        title.setShadowLayer(10 * scale, 0, 3 * scale, 0xCC000000);
        header.addView(title);
        View rule = new View(ctx);
        rule.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{EDGE, 0xFFB79BF0, 0x008A6CC8}));
        // The rule is 440 design units long and at least 2 px tall, so it never vanishes at small
        // scales.
        header.addView(rule, new LinearLayout.LayoutParams(px(440), Math.max(2, px(5))));
        TextView subtitle = text(ctx, "RAN CLASSIC", 22, 0xFFE2DCF0, true);
        subtitle.setLetterSpacing(0.16f);
        subtitle.setShadowLayer(6 * scale, 0, 2 * scale, 0xCC000000);
        subtitle.setPadding(px(18), px(6), 0, 0);
        header.addView(subtitle);
        screen.place(header, 60, 40, 560, 150);

        // Character List panel (left).
        LinearLayout listPanel = panel(ctx, "Character List");
        list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list);
        // Zero height with weight 1 lets the scroll view fill whatever panel height remains below
        // the 56-unit header.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollLp.setMargins(px(10), px(8), px(10), px(10));
        listPanel.addView(scroll, scrollLp);
        screen.place(listPanel, 55, 205, 530, 718);

        // Character Select panel (right): info box + Enter Game + Create/Delete.
        LinearLayout selPanel = panel(ctx, "Character Select");
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackground(box(0x93120E20, 0x664A3A70, 4));
        info.setPadding(px(22), px(14), px(22), px(12));
        vName = field(ctx, info, "Name:");
        vClass = field(ctx, info, "Class:");
        vSchool = field(ctx, info, "School:");
        vLevel = field(ctx, info, "Level:");
        info.addView(line(ctx), lineParams());
        hp = new Bar(ctx, 0xFFE8463C, 0xFFB01E1E);
        vHpText = barRow(ctx, info, "HP", hp);
        // vHpText sits in the bar FrameLayout, whose parent is the row LinearLayout, so two
        // getParent() steps reach the full HP row.
        hpRow = (View) vHpText.getParent().getParent();
        exp = new Bar(ctx, 0xFF3D8BF0, 0xFF1C4FB8);
        vExpText = barRow(ctx, info, "EXP", exp);
        info.addView(line(ctx), lineParams());
        LinearLayout serverRow = new LinearLayout(ctx);
        serverRow.addView(text(ctx, "Server:", 25, SOFT, false), new LinearLayout.LayoutParams(px(130), -2));
        serverRow.addView(text(ctx, "Cylavik", 25, WHITE, false));
        info.addView(serverRow);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(-1, 0, 1);
        infoLp.setMargins(px(10), px(8), px(10), px(12));
        selPanel.addView(info, infoLp);

        // The id is saved before sending op 2, so autoPick can re-select the same character the
        // next time the list arrives.
        enter = metal(ctx, "Enter Game", 33, () -> { rememberChar(); cmd(2, 0); });
        LinearLayout.LayoutParams enterLp = new LinearLayout.LayoutParams(-1, px(76));
        enterLp.setMargins(px(28), 0, px(28), px(14));
        selPanel.addView(enter, enterLp);

        LinearLayout row2 = new LinearLayout(ctx);
        row2.addView(metal(ctx, "Create", 27, () -> cmd(3, 0)), new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(0, -1, 1);
        delLp.setMargins(px(16), 0, 0, 0);
        row2.addView(metal(ctx, "Delete", 27, () -> cmd(4, 0)), delLp);
        LinearLayout.LayoutParams row2Lp = new LinearLayout.LayoutParams(-1, px(54));
        row2Lp.setMargins(px(20), 0, px(20), px(14));
        selPanel.addView(row2, row2Lp);
        screen.place(selPanel, 1178, 205, 1615, 845);

        // Back, bottom-left.
        screen.place(metal(ctx, "Back", 30, () -> cmd(5, 0)), 60, 822, 302, 884);
    }

    /**
     * Rounds rather than truncates, e.g. scale 1.5 gives px(5) = round(7.5) = 8.
     */
    private int px(float dp) { return Math.round(dp * scale); }
    /**
     * The long id is narrowed to int before it reaches the native call.
     */
    private static void cmd(int op, long id) { CylavikActivity.nativeChar(op, (int) id); }

    private SharedPreferences prefs() { return getContext().getSharedPreferences("charselect", Context.MODE_PRIVATE); }
    /**
     * Stored under the key "last" in the "charselect" preferences, and read back by autoPick.
     */
    private void rememberChar() { if (selected != 0) prefs().edit().putLong("last", selected).apply(); }

    /**
     * autoPicked latches once re-selection is done, has been given up, or the player has tapped a
     * row; autoTries counts the select ops sent. Both are reset only by hide().
     */
    private boolean autoPicked;
    private int autoTries;

    /** After the list arrives, re-select the last character the player entered with, retrying
     *  up to six times while that character is in the list. */
    private void autoPick(String[] lines) {
        // Fewer than two lines means there are no character rows to match against.
        if (autoPicked || lines.length < 2) return;
        long pickId = prefs().getLong("last", 0);
        // The latch is set with no command sent when nothing is remembered, the remembered id is
        // already selected, or six attempts have been used.
        if (pickId == 0 || pickId == selected || autoTries >= 6) {
            autoPicked = true;     // nothing to do, or we already matched
            return;                // or gave up waiting for the remembered one
        }
        // Only act once the remembered entry is in the list.
        boolean present = false;
        // Matching on the id plus a tab avoids prefix clashes, e.g. id 42 matches "42\tName" but
        // not "420\tName".
        for (int i = 1; i < lines.length; i++)
            if (lines[i].startsWith(pickId + "\t")) present = true;
        // Returning without latching lets a later list that does contain the id still trigger the
        // pick.
        if (!present) return;
        // Only attempts where the id was present are counted, so the seventh call after six sends
        // reaches the give-up branch above.
        autoTries++;
        cmd(1, pickId);
        final long want = pickId;
        // After 600 ms the pick is retried against the current lastList, unless a newer list
        // already reports the wanted id as selected, the player picked manually, or the screen was
        // hidden.
        postDelayed(() -> {
            if (!autoPicked && getVisibility() == VISIBLE && selected != want)
                autoPick(lastList.split("\n")); // the pick hasn't taken yet, try again
        }, 600);
    }

    private TextView text(Context ctx, String s, float dp, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Sizes are given in pixels, so the dp argument is really a design size multiplied by
        // scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        return t;
    }

    private GradientDrawable box(int fill, int stroke, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusDp * scale);
        // A stroke colour of 0 means no border; otherwise the border is at least 1 px.
        if (stroke != 0) g.setStroke(Math.max(1, px(2)), stroke);
        return g;
    }

    private LinearLayout panel(Context ctx, String title) {
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(box(BODY, EDGE, 6));
        // Clickable so touches on the panel body are consumed and do not reach what lies beneath.
        panel.setClickable(true);
        panel.setElevation(Ui.dp(ctx) * 10);
        FrameLayout header = new FrameLayout(ctx);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{PURPLE_TOP, PURPLE_BOT});
        float r = 6 * scale;
        // Radii come in x/y pairs in the order top-left, top-right, bottom-right, bottom-left, so
        // only the header's top corners are rounded to match the panel.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        header.setBackground(bg);
        TextView t = text(ctx, title, 30, WHITE, false);
        t.setShadowLayer(4 * scale, 0, 2 * scale, 0xCC000000);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(px(26), 0, 0, 0);
        header.addView(t, new FrameLayout.LayoutParams(-1, -1));
        View x = new View(ctx);       // small square at the header's end, decorative
        x.setBackground(box(0xFF2A1D48, 0xFF4E3A80, 3));
        FrameLayout.LayoutParams xLp = new FrameLayout.LayoutParams(px(22), px(22), Gravity.END | Gravity.CENTER_VERTICAL);
        xLp.setMargins(0, 0, px(18), 0);
        header.addView(x, xLp);
        panel.addView(header, new LinearLayout.LayoutParams(-1, px(56)));
        return panel;
    }

    private TextView field(Context ctx, LinearLayout parent, String label) {
        LinearLayout r = new LinearLayout(ctx);
        r.setPadding(0, px(7), 0, px(7));
        // Fixed 125-unit label column keeps the values of all four fields aligned.
        r.addView(text(ctx, label, 25, SOFT, false), new LinearLayout.LayoutParams(px(125), -2));
        TextView value = text(ctx, "", 25, WHITE, false);
        r.addView(value);
        parent.addView(r);
        return value;
    }

    private TextView barRow(Context ctx, LinearLayout parent, String label, Bar bar) {
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, px(5), 0, px(5));
        r.addView(text(ctx, label, 23, SOFT, false), new LinearLayout.LayoutParams(px(72), -2));
        FrameLayout bars = new FrameLayout(ctx);
        bars.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        TextView value = text(ctx, "", 16, WHITE, true);
        value.setGravity(Gravity.CENTER);
        value.setShadowLayer(3 * scale, 0, 1 * scale, 0xFF000000);
        bars.addView(value, new FrameLayout.LayoutParams(-1, -1));
        // Zero width with weight 1 gives the bar all the width after the 72-unit label; the value
        // text is overlaid and centred on the bar.
        r.addView(bars, new LinearLayout.LayoutParams(0, px(26), 1));
        parent.addView(r);
        return value;
    }

    private View line(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(0xFF4A3D68);
        return v;
    }
    private LinearLayout.LayoutParams lineParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, px(2)));
        lp.setMargins(0, px(10), 0, px(10));
        return lp;
    }

    /** Beveled metallic button (Back/Create/Delete/Enter). */
    private View metal(Context ctx, String label, float dp, Runnable tap) {
        TextView b = text(ctx, label, dp, WHITE, false);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF8E9096, 0xFF5E6168, 0xFF45474D, 0xFF5A5C62});
        g.setCornerRadius(6 * scale);
        g.setStroke(Math.max(1, px(3)), 0xFF26272B);
        b.setBackground(g);
        Ui.pressEffect(b);
        b.setOnClickListener(v -> tap.run());
        return b;
    }

    void show(String charlist) {
        TestLoop.charSelect(this, charlist);
        // The fade-in runs only when the screen was not visible, so repeated calls with new lists
        // do not restart it.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(250).start();
        }
        // A null or unchanged list still makes the screen visible but leaves rows and fields as
        // they are.
        if (charlist == null || charlist.equals(lastList)) return;
        lastList = charlist;
        Context ctx = getContext();
        String[] lines = charlist.split("\n");
        // First line: "<selectedId>\t<empty slot 0/1>"; an unparsable id selects nothing.
        selected = 0;
        boolean hasEmpty = false;
        if (lines.length > 0) {
            String[] head = lines[0].split("\t");
            try {
                selected = Long.parseLong(head[0]);
                hasEmpty = head.length > 1 && "1".equals(head[1]);
            } catch (Exception ignored) {}
        }
        list.removeAllViews();
        String[] sel = null;
        for (int i = 1; i < lines.length; i++) {
            String[] p = lines[i].split("\t");
            // A row needs nine fields: id, name, class, level, school, current and max HP, current
            // and max EXP. Short rows, or rows whose id, class or level fail to parse, are
            // skipped.
            if (p.length < 9) continue;
            long id;
            int cls, lv;
            try {
                id = Long.parseLong(p[0]);
                cls = Integer.parseInt(p[2]);
                lv = Integer.parseInt(p[3]);
            } catch (Exception e) { continue; }
            boolean isSel = id == selected;
            if (isSel) sel = p;
            View row = row(ctx, p[1], HudViews.className(cls) + "  Lv. " + lv, cls, isSel, false);
            // The tap only requests a selection; the highlight and info panel change when the next
            // list arrives with the new selected id.
            row.setOnClickListener(v -> {
                autoPicked = true;   // manual pick overrides the remembered character
                cmd(1, id);
            });
            list.addView(row, rowParams());
        }
        // Runs after the rows are built but reads the raw lines, so the rows themselves play no
        // part in matching.
        autoPick(lines);
        // The empty-slot row always goes last and sends the same create op as the Create button.
        if (hasEmpty) {
            View empty = row(ctx, "Empty Slot", "Create Character", -1, false, true);
            empty.setOnClickListener(v -> cmd(3, 0));
            list.addView(empty, rowParams());
        }
        if (sel != null) {
            // parse() gives -1 on bad input, so a bad school shows "-" and a bad max HP hides the
            // HP row.
            int cls = parse(sel[2]);
            int school = parse(sel[4]);
            long hpCur = parse(sel[5]), hpMax = parse(sel[6]);
            long expCur = parseL(sel[7]), expMax = parseL(sel[8]);
            vName.setText(sel[1]);
            vClass.setText(HudViews.className(cls));
            vSchool.setText(school >= 0 && school < SCHOOL.length ? SCHOOL[school] : "-");
            vLevel.setText(sel[3]);
            // For example, HP 750 of 1000 fills 0.75 of the bar and shows "750 / 1000".
            hp.set(hpMax > 0 ? (float) hpCur / hpMax : 0);
            hpRow.setVisibility(hpMax > 0 ? VISIBLE : GONE);
            vHpText.setText(hpMax > 0 ? hpCur + " / " + hpMax : "");
            exp.set(expMax > 0 ? (float) expCur / expMax : 0);
            // For example, EXP 1234 of 5000 shows "24.68%"; Locale.US keeps the decimal separator
            // a dot.
            vExpText.setText(expMax > 0 ? String.format(Locale.US, "%.2f%%", expCur * 100.0 / expMax) : "");
        } else {
            vName.setText("-");
            vClass.setText("-");
            vSchool.setText("-");
            vLevel.setText("-");
            hp.set(0);
            exp.set(0);
            vHpText.setText("");
            vExpText.setText("");
        }
        // Enter is shown at half opacity when no listed row matches the selected id.
        enter.setAlpha(sel != null ? 1f : 0.5f);
    }

    void hide() {
        // Clearing these lets the next show() rebuild even from an identical string and allows the
        // remembered character to be picked again.
        lastList = "";
        autoPicked = false;
        autoTries = 0;
        setVisibility(GONE);
    }

    private static final String[] SCHOOL = {"Sacred Gate", "Mystic Peak", "Phoenix"};
    /**
     * The two fallbacks differ: parse() returns -1 so out-of-range checks reject it, while
     * parseL() returns 0 so EXP bars fall back to empty.
     */
    private static int parse(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return -1; } }
    private static long parseL(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    private LinearLayout.LayoutParams rowParams() {
        // Rows are 104 units tall with an 8-unit gap, leaving room for the 84-unit portrait.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(104));
        lp.setMargins(0, 0, 0, px(8));
        return lp;
    }

    /** Character list row: square portrait + name + level, selected row highlighted. */
    private View row(Context ctx, String name, String sub, int cls, boolean selected, boolean empty) {
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(10), 0, px(10), 0);
        if (selected) {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF7652B8, ROW_SEL});
            g.setCornerRadius(5 * scale);
            g.setStroke(Math.max(1, px(3)), 0xFFC6B2F0);
            r.setBackground(g);
        } else {
            r.setBackground(box(ROW, 0xFF3E3358, 5));
        }
        Ui.pressEffect(r);
        // Drawn in three steps: a dark fill, then the class portrait when cls is non-negative (the
        // empty slot passes -1), then a border inset by 1 px.
        View portrait = new View(ctx) {
            @Override
            protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFF140F22);
                c.drawRect(0, 0, w, h, p);
                // Portrait radius is 0.42 of the smaller side, centred in the square.
                if (cls >= 0) HudViews.portrait(c, w / 2f, h / 2f, Math.min(w, h) * 0.42f, cls);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1, 3 * scale));
                p.setColor(0xFF8D8A99);
                c.drawRect(1, 1, w - 1, h - 1, p);
            }
        };
        r.addView(portrait, new LinearLayout.LayoutParams(px(84), px(84)));
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(px(22), 0, 0, 0);
        texts.addView(text(ctx, name, 29, WHITE, false));
        TextView s = text(ctx, sub, 25, empty ? SOFT : 0xFFE0DAEE, false);
        s.setPadding(0, px(10), 0, 0);
        texts.addView(s);
        r.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    /**
     * Horizontal gauge whose fill fraction is kept between 0 and 1 and drawn as a vertical
     * gradient inside a bordered rounded track.
     */
    private final class Bar extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int top, bottom;
        private float fill;

        Bar(Context ctx, int topColor, int bottomColor) {
            super(ctx);
            top = topColor;
            bottom = bottomColor;
        }

        void set(float f) {
            // Out-of-range values are clamped, e.g. 1.3 becomes 1 and -0.2 becomes 0.
            fill = Math.max(0, Math.min(1, f));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), r = 3 * scale;
            // The shared Paint still holds the last frame's gradient and FILL style, so the shader
            // is cleared before the track is drawn and the style is reset after the border.
            p.setShader(null);
            p.setColor(0xFF0C0A14);
            c.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1, 2 * scale));
            p.setColor(0xFF5A4570);
            c.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            p.setStyle(Paint.Style.FILL);
            if (fill > 0) {
                float inset = 3 * scale;  // keep the fill off the border
                p.setShader(new LinearGradient(0, 0, 0, h, top, bottom, Shader.TileMode.CLAMP));
                // For example, with w = 200, scale 1 and fill 0.5, the inset is 3 and the fill
                // runs from x = 3 to 3 + 194 × 0.5 = 100.
                c.drawRect(inset, inset, inset + (w - 2 * inset) * fill, h - inset, p);
            }
        }
    }
}
