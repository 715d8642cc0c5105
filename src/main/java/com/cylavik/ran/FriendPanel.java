/*
 * Builds a dimmed, centered overlay that lists friends, blocked characters and party members from
 * a tab-separated text response, and sends the user's choices back as numbered commands through
 * CylavikActivity.nativeText. The constructor lays out every view once and keeps references to the
 * parts that change. show parses each new response into the friends and party lists. rebuild then
 * redraws the table, the button states and the party cards from those lists, the current tab and
 * the current pick. The click listeners and rebuild share three pieces of state: the showBlocked
 * flag, the chosen name and the two-step delete flag. close and hide both clear the cached
 * response, so the next show re-parses it.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Friends and Party: a tabbed native panel over the play screen. Lists are read from the
 * F / Q lines handed to {@link #show(String)}; the buttons send their commands through
 * CylavikActivity.nativeText.
 */
public class FriendPanel extends FrameLayout {

    /**
     * Colors are ARGB ints. INNER's 0x93 alpha leaves the inner panels partly see-through.
     */
    private static final int GOLD = 0xFFE7C77F;
    private static final int INNER = 0x93100C1C;
    private static final int WHITE = 0xFFF3F0FA;
    private static final int SOFT = 0xFFC9C2DD;
    private static final int GREEN = 0xFF5FD06A;
    private static final int GREY = 0xFF8A8598;

    /**
     * Pixels per design unit, from ServerCard.pictureScale. Every size in this class passes
     * through px or is multiplied by it, so the whole panel scales together.
     */
    private final float scale;
    /**
     * Only indices 0 (Friends) and 2 (Blocked) are ever lit. Tapping index 1 closes the panel
     * instead of making it active.
     */
    private final TextView[] tabs = new TextView[3];
    private final TextView listHead;
    private final LinearLayout list;
    private final TextView whisper;
    private final TextView invite;
    private final TextView teleport;
    private final TextView block;
    private final TextView delete;
    private final EditText name;
    private final LinearLayout partyList;
    private final TextView partyHead;
    /**
     * True while the Blocked tab is showing. rebuild filters friends by their blocked field
     * against this flag, and the Block button switches between block and unblock.
     */
    private boolean showBlocked;
    /**
     * Each entry is the whole tab-split line, with field 0 kept. Field 1 is the name, 2 is online,
     * 4 is blocked, and the optional fields 5 and 6 are class and level.
     */
    private final ArrayList<String[]> friends = new ArrayList<>();
    /**
     * Party lines are split the same way: field 1 is the name, 2 the class, 3 the level and 4 the
     * leader flag.
     */
    private final ArrayList<String[]> party = new ArrayList<>();
    /**
     * Holds the last response parsed. show skips re-parsing when the same text arrives again, and
     * close and hide reset it to empty so a reopened panel always rebuilds.
     */
    private String last = "";
    /**
     * Name of the picked row, or empty for none. The action buttons read it, and rebuild
     * highlights every row whose name equals it.
     */
    private String chosen = "";
    /**
     * Set by the first Delete tap so that the second tap sends the command. Picking a row resets
     * it.
     */
    private boolean deleteAsked;

    public FriendPanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        // The full-screen layer catches taps outside the card and closes the panel. The root below
        // is also clickable, so taps inside the card stop there and never reach this listener.
        setClickable(true);
        setBackgroundColor(0x66000000);
        setOnClickListener(v -> close());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setBackground(box(0x94161126, 0xFF8A6CC8, 10, 3));
        root.setElevation(Ui.dp(context) * 14f);

        FrameLayout top = new FrameLayout(context);
        GradientDrawable topGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float r = 10f * scale;
        // Radii come in x/y pairs, starting top-left and going clockwise. Only the two top corners
        // are rounded, so the header sits flush on the tab row.
        topGrad.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        top.setBackground(topGrad);
        TextView title = text(context, "Friends & Party", 34, WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(110), 0, px(80), 0);
        top.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(context, scale, top, this::close);
        root.addView(top, new LinearLayout.LayoutParams(-1, px(64)));

        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setPadding(px(14), px(10), px(14), 0);
        String[] labels = {"Friends", "Party", "Blocked"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            tabs[i] = text(context, labels[i], 26, WHITE);
            tabs[i].setGravity(Gravity.CENTER);
            Ui.pressEffect(tabs[i]);
            tabs[i].setOnClickListener(v -> {
                // The Party tab works as a shortcut: it closes this panel and sends command 0x64,
                // the same command the Party Window button sends. It therefore never shows as the
                // active tab.
                if (idx == 1) {
                    close();
                    CylavikActivity.nativeText(0x64, "");
                    return;
                }
                showBlocked = idx == 2;
                chosen = ""; // Picks belong to a tab: the list is one at a time.
                rebuild();
            });
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(px(190), px(48));
            tp.rightMargin = px(12);
            tabRow.addView(tabs[i], tp);
        }
        root.addView(tabRow);

        LinearLayout body = new LinearLayout(context);
        body.setPadding(px(14), px(10), px(14), px(14));

        // ----- Friends list
        LinearLayout list1 = new LinearLayout(context);
        list1.setOrientation(LinearLayout.VERTICAL);
        list1.setBackground(box(INNER, 0x664A3A70, 6, 2));
        listHead = sectionHead(context, "");
        list1.addView(listHead, new LinearLayout.LayoutParams(-1, px(42)));
        list1.addView(tableRow(context, null, "Name", "Level", "Class", "Status", true),
                new LinearLayout.LayoutParams(-1, px(36)));
        ScrollView listScroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(list);
        list1.addView(listScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout actions = new LinearLayout(context);
        actions.setPadding(px(10), px(8), px(10), px(8));
        TextView[] row = new TextView[5];
        row[0] = button(context, "Whisper");
        whisper = row[0];
        // Whisper, Invite and Teleport do nothing without a pick or on the Blocked tab. This
        // matches the dimmed alpha rebuild gives them in those cases.
        whisper.setOnClickListener(v -> {
            if (!chosen.isEmpty() && !showBlocked) { keyboard(); CylavikActivity.nativeText(5, chosen); }
        });
        row[1] = button(context, "Invite");
        invite = row[1];
        invite.setOnClickListener(v -> {
            if (!chosen.isEmpty() && !showBlocked) CylavikActivity.nativeText(6, chosen);
        });
        row[2] = button(context, "Teleport");
        teleport = row[2];
        teleport.setOnClickListener(v -> {
            if (!chosen.isEmpty() && !showBlocked) CylavikActivity.nativeText(7, chosen);
        });
        row[3] = button(context, "Block");
        block = row[3];
        // One button, two commands. On the Blocked tab it sends 4 with the picked name; otherwise
        // it sends 3. rebuild swaps the label to match.
        block.setOnClickListener(v -> {
            if (!chosen.isEmpty())
                CylavikActivity.nativeText(showBlocked ? 4 /*unblock*/ : 3 /*block*/, chosen);
        });
        row[4] = button(context, "Delete");
        delete = row[4];
        // Deleting takes two taps. The first only relabels the button to Sure?. The second
        // restores the label, sends command 2 and clears the pick. Neither tap calls rebuild, so
        // the row keeps its place in the list until the next response arrives.
        delete.setOnClickListener(v -> {
            if (chosen.isEmpty()) return;
            if (!deleteAsked) { // soft confirmation, in place
                deleteAsked = true;
                delete.setText("Sure?");
                return;
            }
            deleteAsked = false;
            delete.setText("Delete");
            CylavikActivity.nativeText(2, chosen);
            chosen = "";
        });
        // Each button gets equal weight, so the five share the row evenly with 10-unit gaps
        // between them.
        for (int i = 0; i < 5; i++) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -1, 1f);
            if (i > 0) bp.leftMargin = px(10);
            actions.addView(row[i], bp);
        }
        list1.addView(actions, new LinearLayout.LayoutParams(-1, px(70)));

        LinearLayout addRow = new LinearLayout(context);
        addRow.setGravity(Gravity.CENTER_VERTICAL);
        addRow.setPadding(px(10), 0, px(10), px(10));
        name = new EditText(context);
        GameKeyboard.install(this, name);
        name.setSingleLine(true);
        name.setHint("Character name");
        name.setHintTextColor(0xFF7D7598);
        // Plain text with no suggestions. The IME flags keep the system keyboard from taking over
        // the whole screen and give it a Done key.
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN
                | android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        name.setTextColor(WHITE);
        name.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 22 * scale);
        name.setBackground(box(0xFF0A0812, 0xFF4E4766, 4, 2));
        name.setPadding(px(12), 0, px(12), 0);
        addRow.addView(name, new LinearLayout.LayoutParams(0, px(50), 1f));
        TextView add = button(context, "Add friend");
        // Trims the typed name and ignores blanks. Otherwise it hides the keyboards, sends command
        // 1 with the name and empties the field. The list changes only when a later response comes
        // in through show.
        add.setOnClickListener(v -> {
            String typed = name.getText().toString().trim();
            if (typed.isEmpty()) return;
            keyboard();
            CylavikActivity.nativeText(1, typed);
            name.setText("");
        });
        LinearLayout.LayoutParams ar = new LinearLayout.LayoutParams(px(200), px(50));
        ar.leftMargin = px(10);
        addRow.addView(add, ar);
        list1.addView(addRow);
        // Weights 60 and 40 split the body width between the friends table and the party side
        // panel.
        body.addView(list1, new LinearLayout.LayoutParams(0, -1, 60));

        // ----- Party side panel
        LinearLayout partyP = new LinearLayout(context);
        partyP.setOrientation(LinearLayout.VERTICAL);
        partyP.setBackground(box(INNER, 0x664A3A70, 6, 2));
        partyHead = sectionHead(context, "Party (0/8)");
        partyP.addView(partyHead, new LinearLayout.LayoutParams(-1, px(42)));
        partyList = new LinearLayout(context);
        partyList.setOrientation(LinearLayout.VERTICAL);
        partyList.setPadding(px(8), px(8), px(8), px(8));
        ScrollView partyScroll = new ScrollView(context);
        partyScroll.addView(partyList);
        partyP.addView(partyScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView openParty = button(context, "Party Window");
        openParty.setOnClickListener(v -> {
            close();
            CylavikActivity.nativeText(0x64, "");
        });
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-1, px(58));
        op.setMargins(px(12), px(6), px(12), px(12));
        partyP.addView(openParty, op);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -1, 40);
        pp.leftMargin = px(12);
        body.addView(partyP, pp);

        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Card width is 90% of the longer display side, capped at px(1450); height is 95% of the
        // shorter side. For example, a 2400x1080 display at scale 1 gives a width of 2160 capped
        // to 1450, and a height of 1026.
        int dw = getResources().getDisplayMetrics().widthPixels;
        int dh = getResources().getDisplayMetrics().heightPixels;
        int w = Math.min((int) (Math.max(dw, dh) * 0.90f), px(1450));
        int h = (int) (Math.min(dw, dh) * 0.95f);
        addView(root, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        // Draws the empty state (Friends tab, no rows, both hints) before any response has
        // arrived.
        rebuild();
    }

    /**
     * Rounds to the nearest pixel. At scale 1.5, px(46) is 69 and px(10) is 15.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    /**
     * Every label is single-line with an end ellipsis and sized in raw pixels as size times scale.
     * Long names are cut short rather than wrapping inside the fixed-height rows.
     */
    private TextView text(Context c, String s, float size, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * A stroke color of 0 means no border. Otherwise the border is at least 1 pixel, even when px
     * rounds the width down to 0. box(0, 0, 0, 0) gives a transparent, borderless shape.
     */
    private GradientDrawable box(int fill, int stroke, float radiusDp, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusDp * scale);
        if (stroke != 0) g.setStroke(Math.max(1, px(strokeDp)), stroke);
        return g;
    }

    /**
     * Makes a centered label on the metal background with a dark drop shadow and press feedback.
     * Callers attach the click listener.
     */
    private TextView button(Context c, String label) {
        TextView b = text(c, label, 23, WHITE);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(2f * scale, 0, 1f * scale, 0xFF000000);
        b.setBackground(Chrome.metal(scale));
        Ui.pressEffect(b);
        return b;
    }

    /**
     * Header strip rounded only at its top corners, like the title bar.
     */
    private TextView sectionHead(Context c, String label) {
        TextView t = text(c, label, 25, WHITE);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(px(14), 0, 0, 0);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF4B3480, 0xFF2E2050});
        float r = 6f * scale;
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        t.setBackground(g);
        return t;
    }

    /** One row of the friend table: portrait · Name · Level · Class · Status. */
    private LinearLayout tableRow(Context c, String[] row, String name, String level, String clazz,
                                  String status, boolean head) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(10), 0, px(10), 0);
        int tint = head ? SOFT : WHITE;
        // The header row has no portrait, so a spacer 1 pixel high and 46 units wide keeps its
        // columns aligned with the data rows. This is the only case where row may be null.
        if (head) {
            r.addView(new View(c), new LinearLayout.LayoutParams(px(46), 1));
        } else {
            // Portrait by the friend's class (when sent) and name.
            r.addView(new Portrait(c, row.length > 5 ? (int) parse(row[5]) : -1, name),
                    new LinearLayout.LayoutParams(px(46), px(46)));
        }
        // Weights (34/14/22/22) match the header's (Name · Level · Class · Status) so the columns
        // line up with the headings above them.
        TextView nm = text(c, name, 23, tint);
        nm.setPadding(px(10), 0, 0, 0);
        r.addView(nm, new LinearLayout.LayoutParams(0, -2, 34));
        TextView lv = text(c, level, 23, tint);
        lv.setGravity(Gravity.CENTER);
        r.addView(lv, new LinearLayout.LayoutParams(0, -2, 14));
        TextView cl = text(c, clazz, 23, tint);
        cl.setGravity(Gravity.CENTER);
        r.addView(cl, new LinearLayout.LayoutParams(0, -2, 22));
        // Online rows turn green. "Offline" does not contain "Online", so offline and blocked rows
        // fall through to grey.
        TextView st = text(c, status, 23, head ? SOFT
                : status.contains("Online") ? GREEN : GREY);
        st.setGravity(Gravity.CENTER);
        r.addView(st, new LinearLayout.LayoutParams(0, -2, 22));
        return r;
    }

    void show(String response) {
        // Opening from hidden resets to the Friends tab with no pick. A show while already visible
        // keeps both.
        boolean firstOpen = getVisibility() != VISIBLE;
        if (firstOpen) {
            setVisibility(VISIBLE);
            showBlocked = false;
            chosen = "";
        }
        // The panel is raised even when the response is unchanged, so a repeated show still puts
        // it on top.
        bringToFront();
        if (response == null || response.equals(last)) return;
        last = response;
        friends.clear();
        party.clear();
        // Each line is tab-split with limit -1 so trailing empty fields still count. Lines with
        // fewer than five fields or another first field are dropped, which guarantees that indices
        // 0 to 4 exist for rebuild. For example, "Q\tHero\t3\t40\t1" becomes a party leader at
        // level 40.
        for (String line : response.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length >= 5 && "F".equals(f[0])) friends.add(f);
            else if (f.length >= 5 && "Q".equals(f[0])) party.add(f);
        }
        rebuild();
    }

    private void rebuild() {
        Context c = getContext();
        // Tabs: the active one is lit.
        for (int i = 0; i < 3; i++) {
            // Only tabs 0 and 2 can be lit, and showBlocked picks which one.
            boolean activeTab = (i == 0 && !showBlocked) || (i == 2 && showBlocked);
            tabs[i].setBackground(activeTab ? Chrome.purple(scale) : Chrome.metal(scale));
            tabs[i].setTextColor(activeTab ? WHITE : SOFT);
        }
        // List.
        list.removeAllViews();
        int shown = 0;
        int total = 0;
        // total counts every non-blocked friend whatever the tab, and feeds the Friends heading.
        // shown counts only the rows drawn on this tab, and feeds the stripes and the Blocked
        // heading.
        for (String[] f : friends) {
            boolean blocked = "1".equals(f[4]);
            if (!blocked) total++;
            if (blocked != showBlocked) continue;
            shown++;
            boolean online = "1".equals(f[2]);
            // A missing or unparsable class gives -1 and a "-" cell. A missing, zero or unparsable
            // level also shows "-", because only positive levels print.
            int clazz = f.length > 5 ? (int) parse(f[5]) : -1;
            int levelN = f.length > 6 ? (int) parse(f[6]) : 0;
            String clazzName = clazz >= 0 ? HudViews.className(clazz) : "";
            final String[] captured = f;
            // A row whose shown count is even gets a faint white stripe and an odd one stays
            // transparent, so the 2nd and 4th rows are striped. The picked row is purple instead.
            LinearLayout row = tableRow(c, f, f[1], levelN > 0 ? String.valueOf(levelN) : "-",
                    clazzName.isEmpty() ? "-" : clazzName,
                    blocked ? "Blocked" : online ? "● Online" : "● Offline", false);
            // Selection = the purple row; others alternate faint stripes.
            row.setBackground(f[1].equals(chosen) ? Chrome.purple(scale)
                    : box(shown % 2 == 0 ? 0x18FFFFFF : 0, 0, 0, 0));
            Ui.pressEffect(row);
            // Picking a row also cancels a pending delete confirmation, so Sure? never carries
            // over to another name. It then redraws to move the highlight.
            row.setOnClickListener(v -> {
                chosen = captured[1];
                deleteAsked = false;
                delete.setText("Delete");
                rebuild();
            });
            list.addView(row, new LinearLayout.LayoutParams(-1, px(58)));
        }
        // An empty tab shows a hint in place of rows, with text that depends on the tab.
        if (shown == 0) {
            TextView hint = text(c, showBlocked ? "Nobody is blocked." : "No friends yet. Add one by "
                    + "name below.", 22, SOFT);
            hint.setPadding(px(16), px(16), px(16), px(16));
            list.addView(hint);
        }
        // The Friends heading shows total against a fixed 50. The Blocked heading shows only the
        // blocked count.
        listHead.setText(showBlocked ? "Blocked (" + shown + ")" : "Friends List (" + total + "/50)");
        boolean have = !chosen.isEmpty();
        // Dimmed buttons still receive taps. Their listeners make the same pick and tab checks and
        // then do nothing.
        whisper.setAlpha(have && !showBlocked ? 1f : 0.45f);
        invite.setAlpha(have && !showBlocked ? 1f : 0.45f);
        teleport.setAlpha(have && !showBlocked ? 1f : 0.45f);
        block.setText(showBlocked ? "Unblock" : "Block");
        block.setAlpha(have ? 1f : 0.45f);
        delete.setAlpha(have ? 1f : 0.45f);
        // Party side.
        partyList.removeAllViews();
        // The party count is shown against a fixed 8. The party side is built only from the party
        // list and does not depend on the tab.
        partyHead.setText("Party (" + party.size() + "/8)");
        for (String[] member : party) {
            // An unparsable field 2 gives -1 and an empty class label. The portrait then falls
            // back to class 0 inside Portrait.onDraw.
            int clazz = (int) parse(member[2]);
            String klass = clazz >= 0 ? HudViews.className(clazz) : "";
            int levelN = (int) parse(member[3]);
            boolean leader = "1".equals(member[4]);
            LinearLayout card = new LinearLayout(c);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(px(8), px(6), px(10), px(6));
            card.setBackground(box(0xFF1A1430, 0xFF3E3358, 5, 1.5f));
            // Left: role or class, with the leader's gold crown above its label.
            LinearLayout left = new LinearLayout(c);
            left.setOrientation(LinearLayout.VERTICAL);
            left.setGravity(Gravity.CENTER);
            // The leader gets a crown above a gold Leader label and a gold name. Other members
            // show their class label in that spot instead.
            if (leader)
                left.addView(new Crown(c), new LinearLayout.LayoutParams(px(34), px(26)));
            TextView sub = text(c, leader ? "Leader" : klass, 18,
                    leader ? GOLD : SOFT);
            sub.setGravity(Gravity.CENTER);
            left.addView(sub);
            card.addView(left, new LinearLayout.LayoutParams(px(96), -2));
            // The member's portrait by class and name.
            card.addView(new Portrait(c, clazz, member[1]),
                    new LinearLayout.LayoutParams(px(64), px(64)));
            // Center: name over level + class.
            LinearLayout middle = new LinearLayout(c);
            middle.setOrientation(LinearLayout.VERTICAL);
            middle.setPadding(px(12), 0, 0, 0);
            middle.addView(text(c, member[1], 24, leader ? GOLD : WHITE));
            // The level prefix appears only for positive levels. Level 40 gives "Lv. 40   "
            // followed by the class; level -1 gives the class alone.
            TextView meta = text(c, (levelN > 0 ? "Lv. " + levelN + "   " : "")
                    + klass, 20, SOFT);
            meta.setPadding(0, px(4), 0, 0);
            middle.addView(meta);
            card.addView(middle, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, px(80));
            cp.bottomMargin = px(8);
            partyList.addView(card, cp);
        }
        if (party.isEmpty()) {
            TextView hint = text(c, "Not in a party.\nChoose a friend on this map, then Invite.", 21,
                    SOFT);
            // The hint spans two lines, so the single-line mode that text sets is turned off here.
            hint.setSingleLine(false);
            hint.setPadding(px(8), px(10), px(8), px(10));
            partyList.addView(hint);
        }
    }

    /**
     * Closes the in-game keyboard and hides the system soft keyboard for this window. The service
     * lookup can return null, hence the check.
     */
    private void keyboard() {
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        GameKeyboard.closeIn(this);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    void close() {
        // A second close while hidden sends nothing, so command 0x51 goes out once per opening.
        if (getVisibility() != VISIBLE) return;
        keyboard();
        CylavikActivity.nativeText(0x51, "");
        // Clearing last makes the next show re-parse even an identical response.
        last = "";
        setVisibility(GONE);
    }

    /** A character portrait drawn by class, using the named character's remote picture when available. */
    private final class Portrait extends View {
        /**
         * Negative class values are drawn as class 0.
         */
        final int cls;
        final String name;
        /**
         * The two-argument form passes a null name to AvatarPicker.remote and draws by class
         * alone.
         */
        Portrait(Context c, int clazz) { this(c, clazz, null); }
        Portrait(Context c, int clazz, String character) { super(c); cls = clazz; name = character; }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // The radius is 46% of the smaller side, leaving a small margin inside the view. A
            // 46-by-46 view gets a radius of about 21.2.
            float radius = Math.min(w, h) * 0.46f;
            HudViews.portrait(cv, w / 2f, h / 2f, radius, cls < 0 ? 0 : cls,
                    AvatarPicker.remote(name, this));
        }
    }

    /** A small gold crown marking the party leader. */
    private final class Crown extends View {
        /**
         * One paint is reused across draws, and its color is set again on every draw.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Crown(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            Path crown = new Path();
            // The outline is built from fractions of the view size: a flat base at 85% height and
            // three points at 30%, 15% and 30% height, separated by dips to 55%. A 34-by-26 view
            // puts the center tip at (17, 3.9).
            crown.moveTo(0.10f * w, 0.85f * h);
            crown.lineTo(0.10f * w, 0.30f * h);
            crown.lineTo(0.32f * w, 0.55f * h);
            crown.lineTo(0.50f * w, 0.15f * h);
            crown.lineTo(0.68f * w, 0.55f * h);
            crown.lineTo(0.90f * w, 0.30f * h);
            crown.lineTo(0.90f * w, 0.85f * h);
            crown.close();
            p.setColor(GOLD);
            cv.drawPath(crown, p);
        }
    }

    /**
     * Trims first, so " 12 " parses to 12. Any failure, including null or non-numeric text,
     * returns -1, which callers treat as missing.
     */
    private static long parse(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
    }

    /** Hides the panel without sending the close command. */
    void hide() {
        keyboard();
        last = "";
        setVisibility(GONE);
    }
}
