/*
 * Builds a full-screen chat overlay: a dimmed backdrop holding a card with a header, a vertical
 * strip of channel tabs, a scrolling message log, a send row and a game keyboard. Each tab index
 * doubles as a channel kind: channel() turns a line's tint into a kind, and shows() decides
 * whether the current tab lists it. refresh() rebuilds the log from ControlsOverlay.CHAT_HISTORY
 * whenever the tab changes or the panel opens. line() appends live lines only while the panel is
 * visible. send() adds the tab's prefix and hands the text to CylavikActivity.nativeText, and
 * tapping a line opens a name sheet or an item card built lazily on top of the card.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ChatPanel extends FrameLayout {
    private static final int WHITE = 0xfff3f0fa;
    private static final int SOFT = 0xffc9c2dd;
    private static final int GOLD = 0xfff4c850;
    /**
     * RGB-only channel colours without alpha; channel() matches an incoming tint's low 24 bits
     * against these same values.
     */
    private static final int C_WORLD = 0xffa500;
    private static final int C_WHISPER = 0xffd700;
    private static final int C_PARTY = 0x7fffd4;
    private static final int C_CLUB = 0xee82ee;
    private static final int C_ALLIANCE = 0xff69b4;
    private static final int C_NORMAL = 0xd3d3d3;

    /**
     * TAB, TAB_ICON, TAB_COLOR, PREFIX and TAG are parallel arrays indexed by the same number,
     * which is also the kind that channel() returns (0 All through 6 System).
     */
    private static final String[] TAB = { "All", "World", "Whisper", "Party", "Club", "Alliance", "System" };
    private static final Ui.IconType[] TAB_ICON = {
            Ui.IconType.BUBBLE, Ui.IconType.MAP, Ui.IconType.PERSON,
            Ui.IconType.GROUP, Ui.IconType.SHIELD, Ui.IconType.STAR,
            Ui.IconType.BUBBLE };
    private static final int[] TAB_COLOR = {
            0xffe4e4e8, 0xffffa500, 0xffffd700, 0xff7fffd4,
            0xffee82ee, 0xffff69b4, 0xff8fb8ff };
    /**
     * Tab views kept so refresh() can restyle them; the constructor's local "tabs" shadows this
     * field, hence the explicit this.tabs when storing.
     */
    private final LinearLayout[] tabs = new LinearLayout[TAB.length];

    private final float scale;
    /**
     * Index of the selected tab, kept within 0..6 by open() and the tab click handlers.
     */
    private int tab = 0;
    private final TextView title;
    private final TextView count;
    private final ScrollView scroll;
    private final LinearLayout lines;
    private final TextView channelChip;
    private final EditText input;
    private GameKeyboard keys;
    /**
     * shown counts rows currently in the log for this tab; total counts every non-blank line
     * offered since the last refresh(), filtered or not.
     */
    private int shown;
    private int total;

    public ChatPanel(Context context) {
        super(context);
        KeyboardLift.attach(this);
        // Every size below goes through px() or a text size multiplied by this factor, so the
        // whole card scales together.
        scale = ServerCard.pictureScale(context);
        setClickable(true);
        setBackgroundColor(0x55000000);
        // Tap outside the card closes it
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) { close(); }
        });

        LinearLayout panel = new LinearLayout(context);  // the card
        panel.setOrientation(LinearLayout.VERTICAL);
        // Without this, taps on the card would fall through to the backdrop's listener and close
        // the panel.
        panel.setClickable(true);  // absorb taps; only outside closes
        GradientDrawable panelBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0x97100c1e, 0x93161126 });
        panelBackground.setCornerRadius(14 * scale);
        // Clamped to at least 1 px so the border survives small scales: at scale 0.2, px(2) rounds
        // to 0 and becomes 1.
        panelBackground.setStroke(Math.max(1, px(2)), 0x88c9a85a);
        panel.setBackground(panelBackground);
        panel.setElevation(Ui.dp(context) * 14);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(px(22), px(10), px(12), px(8));
        GradientDrawable topBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xff6a45b0, 0xff3b2470 });
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded, fitting under the card's rounded top.
        topBackground.setCornerRadii(new float[] { 14 * scale, 14 * scale, 14 * scale, 14 * scale, 0, 0, 0, 0 });
        top.setBackground(topBackground);  // match the card corners
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        title = text(context, "Chat", 30, WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titles.addView(title);
        count = text(context, "", 18, 0xffb8b0d8);
        count.setPadding(0, px(3), 0, 0);
        titles.addView(count);
        // Zero width with weight 1 lets the titles take whatever the fixed 60 px close button
        // leaves.
        top.addView(titles, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView xb = text(context, "\u2715", 30, WHITE);
        xb.setGravity(Gravity.CENTER);
        xb.setBackground(box(0x33ffffff, 0x66ffffff, 10, 2));
        Ui.pressEffect(xb);
        xb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { close(); }
        });
        top.addView(xb, new LinearLayout.LayoutParams(px(60), px(60)));
        panel.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(context); // tabs | log
        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.VERTICAL);
        tabs.setPadding(px(10), px(10), px(6), px(10));
        for (int i = 0; i < TAB.length; i++) {
            final int index = i;
            LinearLayout tabView = new LinearLayout(context);
            tabView.setOrientation(LinearLayout.VERTICAL);
            tabView.setGravity(Gravity.CENTER);
            View icon = new View(context);
            icon.setBackground(new Ui.Icon(TAB_ICON[i], TAB_COLOR[i]));
            tabView.addView(icon, new LinearLayout.LayoutParams(px(34), px(34)));
            TextView label = text(context, TAB[i], 18, TAB_COLOR[i]);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, px(3), 0, 0);
            tabView.addView(label);
            Ui.pressEffect(tabView);
            tabView.setOnClickListener(new OnClickListener() {
                // Rebuild the log for the new tab, then let replyName() prefill a whisper
                // recipient if the input is empty.
                public void onClick(View v) { tab = index; refresh(); replyName(); }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(96), px(84));
            if (i > 0) params.topMargin = px(8);
            tabs.addView(tabView, params);
            this.tabs[i] = tabView;
        }
        // The fixed 96x84 tiles sit in their own ScrollView, so they stay reachable when the card
        // is shorter than the seven tiles.
        ScrollView tabScroll = new ScrollView(context);
        tabScroll.setVerticalScrollBarEnabled(false);
        tabScroll.addView(tabs);
        body.addView(tabScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setPadding(px(6), px(8), px(14), px(8));
        // Rows draw into the padding while scrolling instead of being clipped at its edge.
        scroll.setClipToPadding(false);
        lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lines);
        body.addView(scroll, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Zero height with weight 1 gives the body whatever height the header, send row and
        // keyboard leave.
        panel.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Send row: the channel chip shows where the message goes; the
        // channel prefix is added on send.
        LinearLayout send = new LinearLayout(context);
        send.setGravity(Gravity.CENTER_VERTICAL);
        send.setPadding(px(12), px(8), px(12), px(12));
        channelChip = text(context, "All", 20, WHITE);
        channelChip.setGravity(Gravity.CENTER);
        channelChip.setTypeface(Typeface.DEFAULT_BOLD);
        channelChip.setPadding(px(14), 0, px(14), 0);
        send.addView(channelChip, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, px(58)));
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHintTextColor(0xff7d7598);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // No fullscreen or extract UI, so in landscape the soft keyboard does not cover the panel
        // with its own edit box.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setTextColor(WHITE);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale);
        input.setBackground(box(0xff0a0812, 0xff4e4766, 8, 2));
        input.setPadding(px(14), 0, px(14), 0);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Every editor action sends, including an Enter key event; returning true consumes it.
            public boolean onEditorAction(TextView v, int action, KeyEvent event) {
                send();
                return true;
            }
        });
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0, px(58), 1);
        inputParams.leftMargin = px(8);
        send.addView(input, inputParams);
        TextView send2 = text(context, "Send", 22, 0xff1c1630);
        send2.setTypeface(Typeface.DEFAULT_BOLD);
        send2.setGravity(Gravity.CENTER);
        send2.setBackground(box(GOLD, 0xffb98a2c, 8, 2));
        Ui.pressEffect(send2);
        send2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { send(); }
        });
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                px(120), px(58));
        sendParams.leftMargin = px(8);
        send.addView(send2, sendParams);
        panel.addView(send);

        // The game keyboard types into the same input and runs send() through the given callback,
        // just like the Send button.
        keys = new GameKeyboard(context);
        keys.attach(input, new Runnable() {
            public void run() { send(); }
        });
        panel.addView(keys, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keep the newest lines in view whenever the log's height changes
        scroll.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                    int ol, int ot, int orr, int ob) {
                // Only a height change scrolls, e.g. the log shrinking when the keyboard appears;
                // a width change or a move alone leaves the position alone.
                if (b - t != ob - ot) scrollDown();
            }
        });
        scroll.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                // Lifting a finger off the log hides the game keyboard
                if (e.getActionMasked() == MotionEvent.ACTION_UP
                        && keys.getVisibility() == VISIBLE) keys.hideAll();
                // Returning false keeps the ScrollView's own scrolling working after the keyboard
                // is hidden.
                return false;
            }
        });

        // 80% of the long side (at most 1500 px scaled) by 97% of the short side
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // On a 2400x1080 screen at scale 1 the card is min(1920, 1500) = 1500 wide and 1047 tall,
        // centred.
        LayoutParams lp = new LayoutParams(Math.min((int) (Math.max(w, h) * 0.80f), px(1500)),
                (int) (Math.min(w, h) * 0.97f), Gravity.CENTER);
        addView(panel, lp);
        // Starts hidden; open() is what shows it.
        setVisibility(GONE);
    }

    /**
     * Rounds rather than truncates: at scale 1.5, px(22) is 33.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    /**
     * Sizes are in raw pixels, so the system font scale does not apply; all labels are single-line
     * and end in an ellipsis when too long.
     */
    private TextView text(Context context, String value, float textSize, int color) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextColor(color);
        label.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    /**
     * A stroke colour of 0 means no border; the radius is scaled, and the stroke width is clamped
     * to at least 1 px.
     */
    private GradientDrawable box(int fill, int stroke, float radius, float strokeWidth) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(radius * scale);
        if (stroke != 0) background.setStroke(Math.max(1, px(strokeWidth)), stroke);
        return background;
    }

    // What a tab shows: a channel tab shows only its own lines - All shows
    // everything EXCEPT System - System shows system lines AND anything
    // untagged.
    private boolean shows(int kind) {
        // Untagged lines (kind -1) appear both here and under All, since All only excludes kind 6.
        if (tab == 6) return kind == 6 || kind < 0;
        if (tab == 0) return kind != 6;
        // An Alliance line (kind 5) therefore appears under All, Club and Alliance.
        return kind == tab || (tab == 4 && kind == 5); // Club shows its alliance
    }

    private void addLine(String text, int tint, long item) {
        // Blank lines are dropped before counting, so they never add to total.
        if (text == null || text.trim().isEmpty()) return;
        // Counted before filtering, so total reflects every line while shown only counts lines
        // this tab lists.
        total++;
        int kind = channel(tint);
        if (!shows(kind)) return;
        shown++;
        // A tint without colour would be black on the dark log: show it white
        int color = (tint & 0xffffff) != 0 ? tint : 0xffffff;
        // Alpha is forced opaque because tints can carry a marker byte; a system tint 0x01000000
        // becomes white 0xffffffff.
        color |= 0xff000000;
        SpannableStringBuilder line = new SpannableStringBuilder();
        // Channel lines get a coloured tag; system and untagged lines read as [System]
        String tag = kind > 0 && kind < 6 ? "[" + TAG[kind] + "]  "
                : (kind < 0 || kind == 6) ? "[System]  " : "";
        line.append(tag);
        if (tag.length() > 0) line.setSpan(new ForegroundColorSpan(
                kind < 0 || kind == 6 ? 0xff8fb8ff : color), 0, tag.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int bodyStart = line.length();
        line.append(text);
        // A linkable line reads blue
        line.setSpan(new ForegroundColorSpan(item > 0 ? 0xff4db8ff : color),
                bodyStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Underline the linkable part (the [Item name])
        if (item > 0) {
            // The underline runs from the first '[' to the last ']' of the text, offset past the
            // tag; in "Got [Sword]" it covers the seven characters of "[Sword]".
            int open = text.indexOf('['), close = text.lastIndexOf(']');
            if (open >= 0 && close > open) line.setSpan(new UnderlineSpan(),
                    bodyStart + open, bodyStart + close + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        LinearLayout row = new LinearLayout(getContext());
        View bar = new View(getContext());
        // A 5 px bar in the line colour, or blue for system and untagged lines, marks the channel
        // at the left of each row.
        bar.setBackground(box(kind < 0 || kind == 6 ? 0xff5a8fe0 : color,
                0, 2, 0));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(px(5),
                ViewGroup.LayoutParams.MATCH_PARENT);
        barParams.rightMargin = px(12);
        row.addView(bar, barParams);
        TextView line2 = new TextView(getContext());
        line2.setText(line);
        line2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
        line2.setLineSpacing(0, 1.08f);
        row.addView(line2, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setPadding(0, px(7), 0, px(7));
        // A linkable line opens the item card; a line with a name opens the
        // name sheet.
        final String who = (kind >= 0 && kind < 6) ? lineName(text) : null;
        // The item card takes the tap over the name sheet; the name stays reachable by long press
        // below.
        if (item > 0) row.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { showLink(item); }
        });
        else if (who != null) row.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { showName(who); }
        });
        // On a linkable line a long press opens the name sheet
        if (item > 0 && who != null) row.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) { showName(who); return true; }
        });
        lines.addView(row);
        // Keep at most 120 lines, dropping the oldest
        while (lines.getChildCount() > 120) { lines.removeViewAt(0); shown--; }
    }

    private void refresh() {
        for (int i = 0; i < TAB.length; i++) {
            boolean on = i == tab;
            // The active tile is filled with its own colour at alpha 0x33 and outlined in it; the
            // others are faint white at 60% opacity.
            tabs[i].setBackground(on
                    ? box(0x33000000 | (TAB_COLOR[i] & 0xffffff),
                          TAB_COLOR[i], 10, 2)
                    : box(0x14ffffff, 0, 10, 0));
            tabs[i].setAlpha(on ? 1f : 0.6f);
        }
        channelChip.setText(TAB[tab]);
        channelChip.setTextColor(TAB_COLOR[tab]);
        channelChip.setBackground(box(0x22ffffff, TAB_COLOR[tab], 8, 2));
        input.setHint(tab == 2 ? "Name, then the message"
                : tab == 1 ? "To everyone (world)"
                : tab == 3 ? "To your party"
                : tab == 4 ? "To your club"
                : tab == 5 ? "To your alliance" : "Say something...");
        // Counters are reset before the replay because addLine() increments them.
        lines.removeAllViews();
        shown = 0;
        total = 0;
        // The list is locked for the whole replay; entries are {text, tint, optional Long item},
        // and a missing third element means no link.
        synchronized (ControlsOverlay.CHAT_HISTORY) {
            for (Object[] entry : ControlsOverlay.CHAT_HISTORY) {
                long item = entry.length > 2 ? (Long) entry[2] : 0;
                addLine((String) entry[0], (Integer) entry[1], item);
            }
        }
        counts();
        scrollDown();
    }

    private void counts() {
        title.setText("Chat (" + total + ")");
        count.setText(shown + " shown  \u00b7  " + total + " total  \u00b7  " + TAB[tab]);
    }

    /**
     * Posted so it runs after rows just added have been laid out; scrolling at once would stop
     * short of the new bottom.
     */
    private void scrollDown() {
        scroll.post(new Runnable() {
            public void run() { scroll.fullScroll(View.FOCUS_DOWN); }
        });
    }

    // Called live as a chat line arrives
    void line(String text, int tint, long item) {
        // Lines arriving while hidden are not added here; they appear only through CHAT_HISTORY
        // when open() calls refresh().
        if (getVisibility() != View.VISIBLE) return;
        addLine(text, tint, item);
        counts();
        scrollDown();
    }

    // Prefix per tab: $ world, @ whisper, # party, % club, ! alliance
    private static final String[] PREFIX = { "", "$", "@", "#", "%", "!", "" };

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        String prefix = tab < PREFIX.length ? PREFIX[tab] : "";
        // A prefix the user already typed is not doubled: on Party, "hi" becomes "#hi" and "#hi"
        // stays as it is.
        if (!prefix.isEmpty() && !text.startsWith(prefix)) text = prefix + text;
        CylavikActivity.nativeText(203, text);
        // Whisper keeps the recipient's name in the input; other tabs clear it
        String leftover = "";
        if (tab == 2) {
            // "@Bob hello" leaves "Bob " in the input for the next message; "@Bob" has no space,
            // so the input is cleared.
            String body = text.startsWith("@") ? text.substring(1) : text;
            int gap = body.indexOf(' ');
            if (gap > 0) leftover = body.substring(0, gap) + " ";
        }
        input.setText(leftover);
        input.setSelection(leftover.length());
    }

    // Drop a name into the line being typed, followed by a space
    void insert(String name) {
        String now = input.getText().toString();
        // A separating space is added only when needed: "hi" plus "Ann" gives "hi Ann ".
        if (!now.isEmpty() && !now.endsWith(" ")) now += " ";
        input.setText(now + name + " ");
        input.setSelection(input.getText().length());
        input.requestFocus();
    }

    // The name in a line starting "[name]:" (or the part after "->" in
    // "[from->to]:"), or null when there is none or it doesn't look like a name.
    static String lineName(String text) {
        if (text == null || !text.startsWith("[")) return null;
        // close below 2 rejects both a missing "]:" (-1) and an empty "[]:" (1).
        int close = text.indexOf("]:");
        if (close < 2) return null;
        String tag = text.substring(1, close);
        // A whisper names the recipient after the arrow
        int arrow = tag.indexOf("->");
        // "[Bob->Ann]: hi" yields "Ann"; "[Bob]: hi" yields "Bob".
        if (arrow >= 0) tag = tag.substring(arrow + 2);
        tag = tag.trim();
        // Tags over 32 characters or containing a space or '[' are rejected as not being a name.
        if (tag.isEmpty() || tag.length() > 32 || tag.indexOf(' ') >= 0
                || tag.indexOf('[') >= 0) return null;
        return tag;
    }

    // Name sheet: whisper the name or send it a friend request
    private FrameLayout nameBox;
    private TextView nameTitle;
    private TextView nameNote;
    private String nameNow = "";

    private void showName(String name) {
        nameNow = name;
        Context c = getContext();
        // First use builds the sheet; later calls only update the title and note.
        if (nameBox == null) {
            nameBox = new FrameLayout(c);
            nameBox.setBackgroundColor(0x88000000);
            nameBox.setClickable(true);
            // Higher elevation than the card's 14 dp, together with bringToFront(), keeps the
            // sheet drawn above it.
            nameBox.setElevation(Ui.dp(c) * 30);
            nameBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { nameBox.setVisibility(GONE); }
            });
            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setClickable(true);
            card.setBackground(box(0xf0161126, GOLD, 14, 3));
            card.setPadding(px(24), px(16), px(24), px(20));
            LinearLayout head = new LinearLayout(c);
            head.setGravity(Gravity.CENTER_VERTICAL);
            nameTitle = text(c, "", 30, GOLD);
            nameTitle.setTypeface(Typeface.DEFAULT_BOLD);
            head.addView(nameTitle, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView x = text(c, "\u2715", 30, WHITE);
            x.setGravity(Gravity.CENTER);
            x.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { nameBox.setVisibility(GONE); }
            });
            head.addView(x, new LinearLayout.LayoutParams(px(60), px(60)));
            card.addView(head);
            LinearLayout row = new LinearLayout(c);
            TextView whisper = text(c, "Whisper", 24, 0xff1c1630);
            whisper.setTypeface(Typeface.DEFAULT_BOLD);
            whisper.setGravity(Gravity.CENTER);
            whisper.setBackground(box(GOLD, 0xffb98a2c, 8, 2));
            Ui.pressEffect(whisper);
            whisper.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { nameBox.setVisibility(GONE); whisperTo(nameNow); }
            });
            row.addView(whisper, new LinearLayout.LayoutParams(0, px(70), 1));
            TextView friend = text(c, "Add Friend", 24, 0xff0e2416);
            friend.setTypeface(Typeface.DEFAULT_BOLD);
            friend.setGravity(Gravity.CENTER);
            friend.setBackground(box(0xff5fd38a, 0xff2e8a55, 8, 2));
            Ui.pressEffect(friend);
            friend.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Sends a request for the shown name, shows a note, and closes the sheet 1.2
                    // seconds later.
                    CylavikActivity.nativeText(1, nameNow);
                    nameNote.setText("Friend request sent to " + nameNow);
                    nameNote.setVisibility(VISIBLE);
                    nameBox.postDelayed(new Runnable() {
                        public void run() { nameBox.setVisibility(GONE); }
                    }, 1200);
                }
            });
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, px(70), 1);
            fp.leftMargin = px(14);
            row.addView(friend, fp);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = px(14);
            card.addView(row, rp);
            nameNote = text(c, "", 20, 0xff5fd38a);
            nameNote.setPadding(0, px(12), 0, 0);
            card.addView(nameNote);
            nameBox.addView(card, new FrameLayout.LayoutParams(
                    px(560), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            addView(nameBox, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        nameTitle.setText(name);
        // The note from an earlier friend request is hidden each time the sheet opens.
        nameNote.setVisibility(GONE);
        nameBox.setVisibility(VISIBLE);
        nameBox.bringToFront();
    }

    // Open the Whisper tab already addressed to the name.
    void whisperTo(String name) {
        if (name == null || name.isEmpty()) return;
        // refresh() runs before the input is set, then the name replaces whatever was typed.
        tab = 2;
        refresh();
        input.setText(name + " ");
        input.setSelection(input.getText().length());
        input.requestFocus();
        keys.setVisibility(VISIBLE);
    }

    // An item linked in chat opens in an item card.
    private FrameLayout linkBox;
    private ItemInfoView linkInfo;

    private void showLink(long token) {
        Log.i("CYLAVIK", "item link tapped " + token);
        Context c = getContext();
        // Built once on the first tapped link and reused; each tap only asks the info view to load
        // the new token.
        if (linkBox == null) {
            linkBox = new FrameLayout(c);
            linkBox.setBackgroundColor(0x99000000);
            linkBox.setClickable(true);
            linkBox.setElevation(Ui.dp(c) * 30);
            linkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { linkBox.setVisibility(GONE); }
            });
            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setClickable(true);
            card.setBackground(box(0x94161126, 0xff4db8ff, 14, 3));
            card.setPadding(px(22), px(16), px(22), px(18));
            LinearLayout head = new LinearLayout(c);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = text(c, "Linked item", 26, 0xff4db8ff);
            head.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView x = text(c, "\u2715", 30, WHITE);
            x.setGravity(Gravity.CENTER);
            x.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { linkBox.setVisibility(GONE); }
            });
            head.addView(x, new LinearLayout.LayoutParams(px(60), px(60)));
            card.addView(head);
            linkInfo = new ItemInfoView(c, scale, 21);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(600));
            ip.topMargin = px(8);
            card.addView(linkInfo, ip);
            linkBox.addView(card, new FrameLayout.LayoutParams(
                    px(680), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            addView(linkBox, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        linkBox.setVisibility(VISIBLE);
        linkBox.bringToFront();
        linkInfo.requestLink(token);
    }

    void open(int which) {
        // Out-of-range values are clamped: 9 opens System (6), -3 opens All (0).
        tab = Math.max(0, Math.min(TAB.length - 1, which));
        setVisibility(VISIBLE);
        bringToFront();
        refresh();
        // Runs after refresh() so the Whisper tab is already selected when it checks for an empty
        // input.
        replyName();
        input.requestFocus();
        keys.setVisibility(VISIBLE);
    }

    // On an empty Whisper tab, address the name from the latest whisper line
    private void replyName() {
        // Only fills an empty Whisper input, so text already typed is never replaced.
        if (tab != 2 || !input.getText().toString().trim().isEmpty()) return;
        String who = null;
        synchronized (ControlsOverlay.CHAT_HISTORY) {
            // Walks from the newest entry back and stops at the first whisper-tinted line with a
            // usable name; whisper lines where lineName() returns null are skipped.
            for (int i = ControlsOverlay.CHAT_HISTORY.size() - 1; i >= 0 && who == null; i--) {
                Object[] entry = ControlsOverlay.CHAT_HISTORY.get(i);
                if (channel((Integer) entry[1]) == 2) who = lineName((String) entry[0]);
            }
        }
        if (who == null) return;
        input.setText(who + " ");
        input.setSelection(input.getText().length());
    }

    void close() {
        // Already hidden means nothing to do, so repeated calls are harmless.
        if (getVisibility() != VISIBLE) return;
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard as well as the game keyboard, so neither stays up over the game
        // once the panel is gone.
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        keys.hideAll();
        setVisibility(GONE);
    }

    // Same as close()
    void hide() { close(); }

    // works out what area of chat the incoming chat message was sent to based on colour.
    private static int channel(int tint) {
        // An alpha byte of exactly 1 marks a system line whatever its RGB, so 0x01ffd700 is
        // System, not Whisper; any other alpha falls through to the colour match.
        if (tint >>> 24 == 1) return 6;
        switch (tint & 0xffffff) {
            case 0xd3d3d3: return 0;  // All (normal speech)
            case 0xffa500: return 1;  // World
            case 0xffd700: return 2;  // Whisper
            case 0x7fffd4: return 3;  // Party
            case 0xee82ee: return 4;  // Club
            case 0xff69b4: return 5;  // Alliance
            // Any other RGB returns -1, which shows() lists under All and System and addLine()
            // tags as [System].
            default:       return -1; // untagged
        }
    }

    // Purely for the displaying of the tags
    private static final String[] TAG = {
        "All", "World", "Whisper", "Party", "Club", "Alliance", "System" };
}
