/*
 * A dimmed full-screen overlay holds a centred party window, and show() rebuilds that window from
 * a text model. The model is a set of newline-separated, tab-separated lines. A "P" line carries
 * the leader flag, items and money, a "Q" line carries the Q-Box flag, and each "M" line carries
 * one member's id, name, HP, MP, same-map flag, self flag and a caption. rebuild() re-parses the
 * cached model in last and regenerates every row. Leader, kick and leave/disband actions share the
 * sure key: the first tap arms the button and only the second tap calls
 * CylavikActivity.nativeText.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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

/**
 * Party window: member rows with HP/MP bars, whisper/leader/kick buttons,
 * Q-Box toggle and leave/disband, with two-step confirmation (tap twice).
 */
public class PartyPanel extends FrameLayout {

    private static final int SOFT = 0xFFC9C2DD;
    private static final int GOLD = 0xFFE7C77F;
    private static final int WHITE = 0xFFF3F0FA;

    private final float scale;
    private final TextView info; // member count, items and money line
    private final LinearLayout list;
    private final TextView bottom;
    private final TextView qbox;

    private String last = "";
    private String sure = ""; // tap-twice "armed" key: kick<id>/lead<id>/"bottom"
    private String bottomCmd = "";

    public PartyPanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        setClickable(true);
        setBackgroundColor(0x66000000);
        // A tap on the backdrop closes the panel. win is clickable, so taps inside the window are
        // consumed there and never reach this listener.
        setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });

        LinearLayout win = new LinearLayout(context);
        win.setOrientation(LinearLayout.VERTICAL);
        win.setClickable(true);
        win.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        win.setElevation(Ui.dp(context) * 14f);

        FrameLayout head = new FrameLayout(context);
        GradientDrawable header = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF6A45B0, 0xFF3B2470 });
        float r = 8 * scale;
        // Only the top-left and top-right radii are set, as x/y pairs, so the header meets the
        // window body flush at its bottom edge.
        header.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        head.setBackground(header);
        TextView title = text(context, "Party", 32, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108), 0, px(80), 0);
        head.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(context, scale, head, new Runnable() { public void run() { close(); } });
        win.addView(head, new LinearLayout.LayoutParams(-1, px(60)));

        info = text(context, "", 21, SOFT, false);
        info.setPadding(px(22), px(10), px(22), px(4));
        win.addView(info);

        ScrollView scroll = new ScrollView(context);
        scroll.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        scroll.setPadding(px(6), px(6), px(6), px(6));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // A height of 0 with weight 1 makes the scrolling list take all the height left after the
        // header, info line and button bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1f);
        lp.setMargins(px(16), px(4), px(16), px(8));
        win.addView(scroll, lp);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        bar.setPadding(px(16), px(4), px(16), px(14));
        bottom = button(context, "Leave party", false, 22);
        bottom.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            // bottomCmd is empty when rebuild() found no P line, or found a non-leader member list
            // with no self row; the button is hidden then, and this guard also ignores stray taps.
            if (bottomCmd.isEmpty()) return;
            // The first tap only arms the button and relabels it through rebuild(). Arming a
            // Leader or Kick button replaces sure, so the bottom button then needs two fresh taps.
            if (!"bottom".equals(sure)) { sure = "bottom"; rebuild(); return; }
            sure = "";
            if ("disband".equals(bottomCmd)) CylavikActivity.nativeText(104, "");
            else CylavikActivity.nativeText(102, bottomCmd.substring("leave:".length()));
        }});
        qbox = button(context, "Q-Box: ON", false, 22);
        qbox.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            CylavikActivity.nativeText(106, "");
        }});
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(px(220), px(56));
        qp.rightMargin = px(14);
        bar.addView(qbox, qp);
        bar.addView(bottom, new LinearLayout.LayoutParams(px(240), px(56)));
        win.addView(bar);

        // The size comes from the longer and shorter screen sides, so it is the same in either
        // orientation. For example, a 2400x1080 display gives a 1488 x 1015 px window.
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        addView(win, new FrameLayout.LayoutParams(
                (int) (Math.max(sw, sh) * 0.62f), (int) (Math.min(sw, sh) * 0.94f), Gravity.CENTER));
    }

    /**
     * Converts design units with the picture scale and rounds; 60 at scale 1.5 gives 90.
     */
    private int px(float v) { return Math.round(v * scale); }
    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // The size is set in raw pixels already multiplied by scale, so the sp argument is a
        // design unit rather than an Android sp value.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }
    private GradientDrawable box(int fill, int stroke, float radius, float dp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius * scale);
        // A stroke colour of 0 means no border, and the width is at least 1 px so thin borders
        // stay visible at small scales.
        if (stroke != 0) d.setStroke(Math.max(1, px(dp)), stroke);
        return d;
    }
    private TextView button(Context c, String label, boolean small, float sp) {
        TextView b = text(c, label, sp, WHITE, false);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        b.setBackground(Chrome.metal(scale));
        Ui.pressEffect(b);
        return b;
    }

    void show(String model) {
        // The armed key is reset only when the panel turns visible from hidden. Repeated show()
        // calls while it is open keep any pending "Sure?".
        if (getVisibility() != VISIBLE) { setVisibility(VISIBLE); sure = ""; }
        bringToFront();
        // A null or unchanged model only raises the panel. close() and hide() reset last, so
        // reopening with the same model still triggers a rebuild.
        if (model != null && !model.equals(last)) { last = model; rebuild(); }
    }

    private void rebuild() {
        Context c = getContext();
        String[] mine = null;
        ArrayList<String[]> members = new ArrayList<>();
        for (String line : last.split("\n")) {
            // The -1 limit keeps trailing empty fields, so a line ending in an empty caption still
            // has its full field count. Lines that are too short or of another kind are skipped,
            // and a later "P" line overrides an earlier one.
            String[] p = line.split("\t", -1);
            if (p.length >= 4 && "P".equals(p[0])) mine = p;
            else if (p.length >= 2 && "Q".equals(p[0])) {
                boolean on = "1".equals(p[1]);
                qbox.setText(on ? "Q-Box: ON" : "Q-Box: OFF");
                // If the model has no "Q" line, the button keeps whatever label and colour it had
                // before.
                qbox.setTextColor(on ? 0xFF7DFFA0 : 0xFFFF9A9A);
            } else if (p.length >= 8 && "M".equals(p[0])) members.add(p);
        }
        list.removeAllViews();
        // With no "P" line the panel shows a hint instead of rows and hides the bottom button,
        // while the Q-Box button stays in place.
        if (mine == null) {
            info.setText("");
            bottomCmd = "";
            bottom.setVisibility(GONE);
            TextView empty = text(c, "You are not in a party. Hold a player and choose Invite to party.", 23, SOFT, false);
            empty.setSingleLine(false);
            empty.setPadding(px(16), px(16), px(16), px(16));
            list.addView(empty);
            return;
        }
        boolean isLeader = "1".equals(mine[1]);
        // The count includes every "M" line, including rows whose id is -1.
        info.setText(members.size() + " / 8 members · Items: " + mine[2] + " · Money: " + mine[3]);
        String me = "";
        bottomCmd = "";
        if (isLeader) bottomCmd = "disband";
        else for (String[] m : members) if ("1".equals(m[6])) { me = m[1]; bottomCmd = "leave:" + me; }
        bottom.setVisibility(bottomCmd.isEmpty() ? GONE : VISIBLE);
        // sure survives rebuilds caused by a new model, so an armed label stays armed until it is
        // tapped or replaced.
        boolean botArmed = "bottom".equals(sure);
        bottom.setText(isLeader ? (botArmed ? "Sure? Disband" : "Disband party")
                                : (botArmed ? "Sure? Leave" : "Leave party"));

        for (String[] m : members) {
            String id = m[1];
            String name = m[2];
            // Rows with id "-1" get a star prefix and a gold name.
            boolean petRow = "-1".equals(id);
            boolean isMe = "1".equals(m[6]);
            boolean sameMap = "1".equals(m[5]);
            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(14), px(6), px(8), px(6));
            row.setBackground(box(isMe ? 0xFF241A40 : 0xFF1A1430, isMe ? 0xFF6A5A98 : 0xFF3A2D5C, 5, 1.5f));

            LinearLayout meta = new LinearLayout(c);
            meta.setOrientation(LinearLayout.VERTICAL);
            TextView nameView = text(c, (petRow ? "★ " : "") + name + (isMe ? "  (you)" : ""), 24, petRow ? GOLD : WHITE, true);
            meta.addView(nameView);
            // HP and MP are parsed leniently and Bars clamps them to 0..100, so "150" draws a full
            // bar and "x" draws an empty one.
            Bars bars = new Bars(c, pint(m[3]), pint(m[4]));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(px(220), px(18));
            bp.setMargins(0, px(6), 0, px(4));
            meta.addView(bars, bp);
            // The " · other map" suffix is added only for members on another map who are not
            // yourself. An empty caption stays empty with no suffix.
            meta.addView(text(c, m[7].isEmpty() ? "" : m[7] + (sameMap || isMe ? "" : " · other map"), 18, SOFT, false));
            row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));

            if (!isMe) row.addView(rowButton(c, "Whisper", true, new Runnable() { public void run() {
                // The whisper is addressed by member name, not by id.
                CylavikActivity.nativeText(105, name);
            }}));
            if (isLeader && !isMe) {
                // The key joins the action with the member id, so only that member's button reads
                // "Sure?". Arming any other button overwrites the key and disarms this one.
                boolean leadArmed = ("lead" + id).equals(sure);
                row.addView(rowButton(c, leadArmed ? "Sure?" : "Leader", false, new Runnable() { public void run() {
                    if (!("lead" + id).equals(sure)) { sure = "lead" + id; rebuild(); return; }
                    sure = ""; CylavikActivity.nativeText(103, id);
                }}));
                boolean kickArmed = ("kick" + id).equals(sure);
                row.addView(rowButton(c, kickArmed ? "Sure?" : "Kick", false, new Runnable() { public void run() {
                    if (!("kick" + id).equals(sure)) { sure = "kick" + id; rebuild(); return; }
                    sure = ""; CylavikActivity.nativeText(102, id);
                }}));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(96));
            lp.setMargins(0, 0, 0, px(6));
            list.addView(row, lp);
        }
    }

    private View rowButton(Context c, String label, boolean small, final Runnable action) {
        TextView b = button(c, label, small, 20);
        b.setOnClickListener(new OnClickListener() { public void onClick(View v) { action.run(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(124), px(56));
        lp.setMargins(px(8), 0, 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Native code 101 is sent only when the panel is actually visible, so a second close() does
     * nothing.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeText(101, "");
        last = "";
        setVisibility(GONE);
    }

    /**
     * Unlike close(), hides the panel without sending anything and works even when it is already
     * hidden.
     */
    void hide() {
        last = "";
        setVisibility(GONE);
    }

    /**
     * Any failure, including null or non-numeric text, yields 0.
     */
    private static int pint(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private final class Bars extends View {
        final int hp, mp;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bars(Context c, int hp, int mp) { super(c); this.hp = hp; this.mp = mp; }
        @Override protected void onDraw(Canvas cv) {
            // Each bar takes 42% of the height, with HP in red on top and MP in blue at the
            // bottom, leaving a 16% gap between them. The fill width is a percentage of the view
            // width; for example, a width of 330 with hp 50 fills 165.
            float w = getWidth(), h = getHeight(), half = h * 0.42f;
            p.setColor(0xFF0C0A14);
            cv.drawRect(0, 0, w, half, p); cv.drawRect(0, h - half, w, h, p);
            p.setColor(0xFFD9534F);
            cv.drawRect(0, 0, w * Math.max(0, Math.min(100, hp)) / 100f, half, p);
            p.setColor(0xFF4F8FD9);
            cv.drawRect(0, h - half, w * Math.max(0, Math.min(100, mp)) / 100f, h, p);
        }
    }
}
