/*
 * Builds a modal party-finder overlay entirely in code and redraws it from a newline- and
 * tab-separated string pushed in through update. update keeps that string in last and calls
 * render, which re-derives the header flags, tab counts and cards from last every time, so a tab
 * click only needs another render. Buttons hand a numeric command plus a row id to
 * CylavikActivity.nativeText. show starts a ten-second refresher that keeps asking for a new board
 * while the panel is visible; hide cancels it and lets render pick the tab again.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Party Finder board drawn entirely in Java as an overlay above the game.
 * This class only draws the rows handed to it and reports clicks back to
 * native code through CylavikActivity.nativeText (commands 341-347).
 *
 * The list data arrives as one string: the first line holds the header flags
 * (mine, inParty, leader, jump-to-requests, auto accept), the following lines
 * are tab-separated "L" listing rows and "R" request rows.
 */
final class PartyFinderPanel extends FrameLayout {
    private static final int CYAN = 0xff3fe0ff;
    private static final int CYAN_DIM = 0xff2a7fa8;
    private static final int GOLD = 0xfff4c850;
    private static final int GREEN = 0xff7dffa0;
    private static final int ORANGE = 0xffffa64d;
    private static final int BLUE = 0xff5fb8ff;
    private static final int LILAC = 0xffd3c6f5;
    private static final int TEXT = 0xffe6e8f0;
    private static final int SUB = 0xffa8b4d0;
    private static final int MUTED = 0xff7f8aa8;
    private static final int RED = 0xffff6a6a;

    // Purpose labels; the selected index is sent to native.
    private static final String[] PURPOSE = {
            "Hunting", "Leveling", "Quest", "Boss", "Tyranny War", "Anything"};
    /**
     * These values double as indices into tabs and into the label array built in render, so their
     * order must match the on-screen tab order.
     */
    private static final int TAB_PARTIES = 0, TAB_PLAYERS = 1, TAB_REQUESTS = 2;

    /**
     * Multiplier from ServerCard.pictureScale, applied to every size, margin and font so the whole
     * panel scales as one unit.
     */
    private final float scale;
    private final TextView myStatus, purposeBtn, postBtn, autoBtn, hint;
    private final TextView[] tabs = new TextView[3];
    private final LinearLayout list;

    private int purpose = 0;          // purpose sent on POST ME
    private int tab = TAB_PARTIES;    // active tab
    /**
     * While false, render chooses the tab from the data. A tab click or an urgent update sets it,
     * and hide clears it.
     */
    private boolean tabChosen;        // user picked it; stop auto-switching
    /**
     * Copied from header fields 0-2 on each render; postBtn's click handler reads mine to choose
     * between posting and removing.
     */
    private boolean mine, inParty, leader;
    /**
     * The last board received. It starts empty, which renders with every flag false and no rows.
     */
    private String last = "";

    PartyFinderPanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        // Consumes touches on the dim backdrop so they don't reach the views underneath.
        setClickable(true);                      // modal: block the game beneath
        setBackgroundColor(0x7e03050a);          // dim backdrop

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(28), px(18), px(28), px(18));
        GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x97101834, 0x97080c1a});
        frame.setCornerRadius(scale * 10f);
        // Math.max keeps the border at least one pixel wide at very small scales.
        frame.setStroke(Math.max(1, px(3)), CYAN_DIM);
        panel.setBackground(frame);

        // ---- header ----------------------------------------------------------
        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(context, "◆ PARTY FINDER", 32, 0xffffffff, true));
        head.addView(text(context, "  ● LIVE", 20, GREEN, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = button(context, "CLOSE", false);
        close.setOnClickListener(v -> hide());
        head.addView(close, new LinearLayout.LayoutParams(px(150), px(56)));
        panel.addView(head);
        View rule = new View(context);
        rule.setBackgroundColor(CYAN);
        LinearLayout.LayoutParams ruleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, px(2)));
        ruleLp.topMargin = px(10);
        ruleLp.bottomMargin = px(12);
        panel.addView(rule, ruleLp);

        // ---- my status + purpose + post + refresh ------------------------------
        LinearLayout mineRow = new LinearLayout(context);
        mineRow.setGravity(Gravity.CENTER_VERTICAL);
        mineRow.setPadding(px(14), px(10), px(14), px(10));
        mineRow.setBackground(box(0x77101830, 0xff1f3358));
        myStatus = pill(context, "NOT LISTED", MUTED);
        mineRow.addView(myStatus, new LinearLayout.LayoutParams(px(230), px(54)));
        purposeBtn = button(context, "<  " + PURPOSE[0] + "  >", false);
        purposeBtn.setOnClickListener(v -> {
            // Cycles through the labels and wraps, so after index 5 ("Anything") the next tap
            // returns to 0 ("Hunting").
            purpose = (purpose + 1) % PURPOSE.length;
            purposeBtn.setText("<  " + PURPOSE[purpose] + "  >");
        });
        LinearLayout.LayoutParams purposeLp = new LinearLayout.LayoutParams(px(260), px(56));
        purposeLp.leftMargin = px(16);
        mineRow.addView(purposeBtn, purposeLp);
        postBtn = button(context, "POST ME", true);
        postBtn.setOnClickListener(v -> {
            // mine comes from the last render, so the same button removes the listing when one
            // exists and posts otherwise. The purpose index goes only with a post.
            if (mine) CylavikActivity.nativeText(343, "");           // remove my post
            else CylavikActivity.nativeText(342, String.valueOf(purpose)); // post me/party
        });
        LinearLayout.LayoutParams postLp = new LinearLayout.LayoutParams(px(250), px(56));
        postLp.leftMargin = px(12);
        mineRow.addView(postBtn, postLp);
        // The weighted empty view takes up the spare width, which pushes REFRESH to the right
        // edge.
        mineRow.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));  // spacer
        TextView refresh = button(context, "REFRESH", false);
        refresh.setOnClickListener(v -> CylavikActivity.nativeText(341, ""));        // ask for a fresh board
        mineRow.addView(refresh, new LinearLayout.LayoutParams(px(180), px(56)));
        panel.addView(mineRow);

        // ---- tabs --------------------------------------------------------------
        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setPadding(0, px(12), 0, px(10));
        for (int i = 0; i < 3; i++) {
            tabs[i] = text(context, "", 22, SUB, true);
            tabs[i].setGravity(Gravity.CENTER);
            final int t = i;
            tabs[i].setOnClickListener(v -> {
                tab = t;
                tabChosen = true;
                // Re-renders from the stored string without asking native for new data.
                render();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(58), 1f);
            if (i > 0) lp.leftMargin = px(10);
            tabRow.addView(tabs[i], lp);
        }
        // AUTO ACCEPT toggle: only shown to a party leader. When ON, join
        // requests are invited at once.
        autoBtn = text(context, "AUTO ACCEPT: OFF", 21, SUB, true);
        autoBtn.setGravity(Gravity.CENTER);
        // Only sends the toggle request. The ON/OFF label changes when the next board arrives with
        // header field 4 changed.
        autoBtn.setOnClickListener(v -> CylavikActivity.nativeText(347, ""));
        LinearLayout.LayoutParams autoLp = new LinearLayout.LayoutParams(px(270), px(58));
        autoLp.leftMargin = px(10);
        tabRow.addView(autoBtn, autoLp);
        panel.addView(tabRow);

        // ---- the list ----------------------------------------------------------
        list = new LinearLayout(context);   // vertical container for cards
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Fixed height, so long lists scroll inside the panel rather than growing it.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(440)));

        hint = text(context, "", 19, SUB, false);
        hint.setPadding(px(4), px(10), 0, 0);
        panel.addView(hint);

        // Fixed scaled width, centred over the full-screen backdrop; the height follows the
        // content.
        addView(panel, new FrameLayout.LayoutParams(px(1500),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Converts design units to pixels with rounding. For example, at scale 0.5, px(3) = round(1.5)
     * = 2.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable b = new GradientDrawable();
        b.setColor(fill);
        b.setCornerRadius(scale * 6f);
        b.setStroke(Math.max(1, px(2)), stroke);
        return b;
    }

    private TextView text(Context c, String s, float smallSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Size is set in raw pixels from scale, so text grows with the panel rather than with the
        // system font setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private TextView button(Context c, String s, boolean primary) {
        return button(c, s, primary, false);
    }

    private TextView button(Context c, String s, boolean primary, boolean orange) {
        // The orange style (pinkish text, dark red fill) takes priority over primary; action uses
        // it for secondary buttons such as IGNORE.
        TextView b = text(c, s, 21, orange ? 0xffffb0b8 : primary ? 0xffffffff : CYAN, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(box(orange ? 0xff2a1420 : primary ? 0xff1b4a6e : 0xff10304c,
                orange ? 0xffa04a5a : CYAN));
        b.setClickable(true);
        return b;
    }

    private TextView pill(Context c, String s, int color) {
        TextView p = text(c, s, 19, color, true);
        p.setGravity(Gravity.CENTER);
        // Keeps the colour's RGB but sets alpha to 0x30 for a faint fill, e.g. GREEN 0xff7dffa0
        // gives a fill of 0x307dffa0, with the full colour as the border.
        p.setBackground(box((color & 0x00ffffff) | 0x30000000, color));
        return p;
    }

    private TextView action(Context c, String s, int cmd, String arg, boolean secondary) {
        // A secondary action is drawn in the orange style and not as primary. cmd and arg are
        // captured when the button is built, so each button keeps its own row's id.
        TextView b = button(c, s, !secondary, secondary);
        b.setOnClickListener(v -> CylavikActivity.nativeText(cmd, arg));
        return b;
    }

    /**
     * Matches the status text by prefix: JOINED is green, DECLINED red, BUSY or FULL orange,
     * anything else blue.
     */
    private static int sentColor(String status) {
        if (status.startsWith("JOINED")) return GREEN;
        if (status.startsWith("DECLINED")) return RED;
        if (status.startsWith("BUSY") || status.startsWith("FULL")) return ORANGE;
        return BLUE;
    }

    /** One list row: accent stripe, name/level, location, purpose pill, right text and action slot. */
    private void card(Context c, int accent, String name, String level, String map,
                      String purposeText, int purposeColor, String right, int rightColor,
                      View action) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, px(10), 0);
        row.setBackground(box(0x8a121a30, 0xff1f3358));

        View stripe = new View(c);
        stripe.setBackgroundColor(accent);
        row.addView(stripe, new LinearLayout.LayoutParams(px(6), px(78)));

        LinearLayout host = new LinearLayout(c);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setPadding(px(16), 0, px(8), 0);
        host.addView(text(c, name, 23, 0xffffffff, true));
        host.addView(text(c, level, 18, SUB, false));
        row.addView(host, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.2f));

        LinearLayout areaBox = new LinearLayout(c);
        areaBox.setOrientation(LinearLayout.VERTICAL);
        areaBox.addView(text(c, "LOCATION", 15, MUTED, true));
        areaBox.addView(text(c, map, 20, TEXT, false));
        row.addView(areaBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));

        LinearLayout.LayoutParams purposeLp =
                new LinearLayout.LayoutParams(0, px(44), 1.7f);
        purposeLp.rightMargin = px(14);
        row.addView(pill(c, purposeText, purposeColor), purposeLp);

        TextView count = text(c, right, 19, rightColor, true);
        row.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));

        // The INVITE/IGNORE pair comes in as a LinearLayout and gets the wider 330 slot; single
        // buttons, pills and labels get 200.
        row.addView(action, new LinearLayout.LayoutParams(px(action instanceof LinearLayout ? 330 : 200), px(56)));

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = px(8);
        // Appends straight to list, so callers must clear list first, as render does.
        list.addView(row, rowLp);
    }

    /** Data string from native. Rows are "L\t...", "R\t...", and first "mine\tinParty\tleader...". */
    void update(String data) {
        // A null string is ignored, so the previous board stays on screen.
        if (data == null) return;
        last = data;
        String[] lines = data.split("\n");
        String[] head = lines[0].split("\t", -1);
        // Header field 3 equal to "1" marks a request that needs attention. Setting tabChosen
        // keeps render's automatic tab choice from overriding the Requests tab.
        boolean urgent = head.length > 3 && "1".equals(head[3]);
        if (urgent) {  // jump to the Requests tab so the player sees it
            tab = TAB_REQUESTS;
            tabChosen = true;
        }
        render();
        // Opens the panel only for an urgent update; other updates refresh it in place whether or
        // not it is visible.
        if (urgent && getVisibility() != View.VISIBLE) show();
    }

    private void render() {
        Context c = getContext();
        String[] lines = last.split("\n");
        // The -1 limit keeps trailing empty fields, so header positions stay fixed even when later
        // flags are blank.
        String[] head = lines.length > 0 ? lines[0].split("\t", -1) : new String[0];
        mine = head.length > 0 && "1".equals(head[0]);
        inParty = head.length > 1 && "1".equals(head[1]);
        leader = head.length > 2 && "1".equals(head[2]);
        boolean auto = head.length > 4 && "1".equals(head[4]);

        // Auto-accept toggle shows only for a party leader.
        autoBtn.setVisibility(inParty && leader ? View.VISIBLE : View.GONE);
        autoBtn.setText(auto ? "AUTO ACCEPT: ON" : "AUTO ACCEPT: OFF");
        autoBtn.setTextColor(auto ? 0xffffffff : SUB);
        autoBtn.setBackground(box(auto ? 0x94104a30 : 0x77101828, auto ? GREEN : 0xff24365a));

        postBtn.setText(mine ? "REMOVE POST" : inParty ? "POST PARTY" : "POST ME");
        // A party leader who is not listed shows NOT LISTED; only a non-leader member without a
        // listing shows IN A PARTY.
        myStatus.setText(mine ? "LISTED (30 MIN)" : inParty && !leader ? "IN A PARTY"
                : "NOT LISTED");
        myStatus.setTextColor(mine ? GREEN : MUTED);
        // & binds tighter than |, so this builds the same faint fill as pill: the colour's RGB
        // with alpha 0x30.
        myStatus.setBackground(box((mine ? GREEN : MUTED) & 0x00ffffff | 0x30000000, mine ? GREEN : MUTED));

        // Tab counts. Auto-open on the most useful tab: requests when waiting for
        // me, else parties (or players if I lead a party).
        int nReq = 0, nPlayers = 0, nParties = 0;
        // Counts use the same tags as the list below; a listing row needs at least 12 fields to
        // count, and field 1 equal to "1" counts it as a player.
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\t", -1);
            if ("R".equals(f[0])) {
                nReq++;
            } else if (f.length >= 12 && "L".equals(f[0])) {
                if ("1".equals(f[1])) nPlayers++;
                else nParties++;
            }
        }
        // Example: no requests and the player leads a party, so PLAYERS opens; with one or more
        // requests, REQUESTS wins whatever the party state.
        if (!tabChosen) tab = nReq > 0 ? TAB_REQUESTS
                : (inParty && leader) ? TAB_PLAYERS : TAB_PARTIES;
        String[] labels = {"PARTIES  " + nParties, "PLAYERS  " + nPlayers,
                "REQUESTS  " + nReq + (nReq > 0 ? "  ●" : "")};
        for (int i = 0; i < 3; i++) {
            boolean on = i == tab;
            tabs[i].setText(labels[i]);
            tabs[i].setTextColor(on ? 0xffffffff : (i == TAB_REQUESTS && nReq > 0) ? GOLD : SUB);
            tabs[i].setBackground(box(on ? 0x94123a5c : 0x77101828, on ? CYAN : 0xff24365a));
        }
        hint.setText(tab == TAB_PARTIES ? "Parties looking for members - press REQUEST to ask the leader."
                : tab == TAB_PLAYERS ? "Players looking for a party - press INVITE to send a party invite."
                : "Players who asked to join your party (AUTO ACCEPT ON: invited at once).");

        // The whole list is rebuilt on each render; no row views are reused.
        list.removeAllViews();
        int shown = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\t", -1);

            if (tab == TAB_REQUESTS && f.length >= 7 && "R".equals(f[0])) {
                // R, ignoreId, inviteId, name, level, class, area [, sent status].
                String sent = f.length > 7 ? f[7] : "";
                View where;
                if (!sent.isEmpty()) {
                    where = pill(c, sent, sentColor(sent));
                } else {
                    // Two compact actions inside one fixed-width slot.
                    LinearLayout pair = new LinearLayout(c);
                    // INVITE sends the invite id in field 2 and IGNORE sends the ignore id in
                    // field 1, each under its own command.
                    pair.addView(action(c, "INVITE", 345, f[2], false),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    lp.leftMargin = px(10);
                    pair.addView(action(c, "IGNORE", 346, f[1], true), lp);
                    where = pair;
                }
                card(c, GOLD, f[3], "Lv " + f[4] + "  " + f[5], f[6],
                        "WANTS TO JOIN", GOLD, "NO PARTY", BLUE, where);
                shown++;
            } else if (f.length >= 12 && "L".equals(f[0])) {
                // L, isPlayer, requestId, inviteId, name, level, class, area, purpose,
                // members, age, action [, sent status].
                boolean player = "1".equals(f[1]);
                // Player rows show only on PLAYERS and party rows only on PARTIES. For example, a
                // player row while PARTIES is open gives true != false and is skipped. Listing
                // rows never appear on REQUESTS.
                if (player != (tab == TAB_PLAYERS) || tab == TAB_REQUESTS) continue;
                // A party row whose age field is exactly "65535" is drawn as an open party: cyan
                // accent and pill, and no purpose or age text.
                boolean open = !player && "65535".equals(f[10]);
                int pr = parse(f[8]);
                // Example: purpose "3" with age "0" gives "Boss  now", and purpose "1" with age
                // "12" gives "Leveling  12m". An index outside the label range shows "Anything".
                String meta = open ? "OPEN PARTY"
                        : (pr >= 0 && pr < PURPOSE.length ? PURPOSE[pr] : "Anything")
                        + "  " + ("0".equals(f[10]) ? "now" : f[10] + "m");
                String sent = f.length > 12 ? f[12] : "";
                // Field 11 chooses the control: 1 is REQUEST with the request id, 2 is INVITE with
                // the invite id, and anything else is a plain muted label.
                int status = parse(f[11]);
                TextView where;
                if (!sent.isEmpty()) {
                    where = pill(c, sent, sentColor(sent));
                } else if (status == 1) {
                    where = action(c, "REQUEST", 344, f[2], false);
                } else if (status == 2) {
                    where = action(c, "INVITE", 345, f[3], false);
                } else {
                    where = text(c, player ? "LEADER ONLY" : "IN A PARTY", 17, MUTED, true);
                    where.setGravity(Gravity.CENTER);
                }
                card(c, player ? BLUE : open ? CYAN : GREEN, f[4],
                        "Lv " + f[5] + "  " + f[6], f[7], meta,
                        open ? CYAN : LILAC,
                        player ? "LOOKING" : (f[9] + "/8 MEMBERS"),
                        player ? BLUE : GREEN, where);
                shown++;
            }
        }
        // Counts only cards actually added for the open tab, so a tab whose rows all fail their
        // checks still shows its empty message.
        if (shown == 0) {
            String msg = tab == TAB_PARTIES ? "No open parties right now. Post yourself so leaders can find you!"
                    : tab == TAB_PLAYERS ? "No players are looking for a party right now."
                    : "No join requests yet. Post your party so players can find it.";
            TextView empty = text(c, msg, 21, SUB, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, px(60), 0, 0);
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    void show() {
        setVisibility(VISIBLE);
        // The panel starts transparent and fades in over 160 ms; bringToFront puts it above
        // siblings added after it.
        setAlpha(0f);
        animate().alpha(1f).setDuration(160).start();
        bringToFront();
        // Cancels any pending refresh before scheduling a new one, so repeated show calls never
        // leave two refresh chains running.
        removeCallbacks(refresher);
        postDelayed(refresher, 10000);
    }

    void hide() {
        setVisibility(GONE);
        removeCallbacks(refresher);
        // Resetting tabChosen lets the next render pick the tab from the data again.
        tabChosen = false;
    }

    // Keep the board live while it is open.
    private final Runnable refresher = new Runnable() {
        @Override public void run() {
            // Stops the chain once the panel is no longer visible, even if hide's cancel was
            // missed.
            if (getVisibility() != View.VISIBLE) return;
            CylavikActivity.nativeText(341, "");
            postDelayed(this, 10000);
        }
    };

    private static int parse(String s) {
        // Trims spaces before parsing. Any failure, including a missing value, gives 0, which the
        // callers read as the first purpose or as the plain-label case.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
