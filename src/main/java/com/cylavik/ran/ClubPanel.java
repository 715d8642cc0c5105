/*
 * Shows the player's club in one full-screen overlay, with a club card (mark, name, four facts,
 * notice) on the left and a member roster with action buttons on the right. show() takes a
 * newline-separated club text of tab-separated, tagged lines, and rebuild() parses it into views
 * and into rights flags that the buttons and moreMenu read when tapped. Club actions leave through
 * CylavikActivity.nativeText as a numeric code plus a string; risky ones need a second tap or a
 * Yes in a dialog. openVoice and onMarkPicked do their network or decoding work on background
 * threads and post the outcome back with runOnUiThread. onMarkPicked handles the result of the
 * picker that pickMark starts with MARK_REQUEST.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A dimmed layer that holds one centred window. Every size, text size, corner radius and stroke
 * goes through scale, so the window follows ServerCard.pictureScale rather than raw density.
 */
public class ClubPanel extends FrameLayout {
    /** Text and accent colours of the panel. */
    private static final int SOFT = 0xFFC9C2DD;
    private static final int GOLD = 0xFFE7C77F;
    private static final int WHITE = 0xFFF3F0FA;
    private static final int GREY = 0xFF8A8598;
    private static final int GREEN = 0xFF5FD06A;
    /**
     * Translucent fill shared by the club card and the roster box.
     */
    private static final int INNER = 0x93100C1C;
    /**
     * Multiplier from ServerCard.pictureScale, applied by toPixels, text(), box() and the Mark
     * frame.
     */
    private final float scale;
    private final LinearLayout card;
    private final Mark mark;
    private final TextView clubName;
    /**
     * Value labels in the order Level, Master, Members, Battles, matching the labels built in the
     * constructor loop.
     */
    private final TextView[] fact = new TextView[4];
    private final TextView notice;
    private final TextView membersHead;
    private final LinearLayout list;
    private final TextView whisper, kick, leave, give, markBtn, voice, more;
    private final TextView none;
    /**
     * The club text now on screen. show() skips rebuilding when the same text comes again; close()
     * and hide() reset it to "" so the next show() always rebuilds.
     */
    private String last = "";
    /**
     * The selected roster member and the pending confirmation key, which is "kick" plus id, "give"
     * plus id, or "leave". A second tap acts only while sure still holds that button's own key,
     * and picking a row clears it, so the confirmation starts over.
     */
    private String chosenId = "", chosenName = "", sure = "";
    /**
     * Rights and states read from the C line on each rebuild; the buttons and moreMenu check them
     * at tap time, not when the views are built.
     */
    private boolean chosenOnline, canKick, canNotice, dissolving,
            inAlliance, chief, isMaster;
    /** Allied clubs ("A" lines), club wars ("B" lines) and the ids of
     *  sub-masters, read from the club text. */
    private final ArrayList<String[]> allies = new ArrayList<>();
    private final ArrayList<String[]> wars = new ArrayList<>();
    /**
     * Ids (field 1) of M lines whose field 9 is "1"; they decide whether moreMenu offers Make or
     * Remove Sub-Master.
     */
    private final HashSet<String> subMasters = new HashSet<>();

    public ClubPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        setClickable(true);
        setBackgroundColor(0x66000000);
        // Taps on the dimmed backdrop close the panel. The root is clickable, so taps inside the
        // window are consumed there and never reach this listener.
        setOnClickListener(v -> close());

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setBackground(box(0x94161126, 0xFF8A6CC8, 10f, 3f));
        root.setElevation(Ui.dp(c) * 14);

        /* Banner with the title and the back/close buttons. */
        FrameLayout banner = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float r = 10f * scale;
        // The radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners of the banner are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        banner.setBackground(bg);
        TextView title = text(c, "Club", 34, WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // The side padding leaves room for the back and close buttons that Chrome.backAndClose
        // places on the same banner.
        title.setPadding(toPixels(110), 0, toPixels(80), 0);
        banner.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(c, scale, banner, this::close);
        root.addView(banner, new LinearLayout.LayoutParams(-1, toPixels(64)));

        FrameLayout content = new FrameLayout(c);
        LinearLayout grid = new LinearLayout(c);
        grid.setPadding(toPixels(14), toPixels(12),
                toPixels(14), toPixels(14));

        /* Left: the club card. */
        card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(box(INNER, 0x664A3A70, 6f, 2f));
        card.setPadding(toPixels(14), toPixels(16),
                toPixels(14), toPixels(14));
        mark = new Mark(c);
        card.addView(mark, new LinearLayout.LayoutParams(
                toPixels(150), toPixels(110)));
        clubName = text(c, "", 32, WHITE);
        clubName.setGravity(Gravity.CENTER);
        clubName.setPadding(0, toPixels(10), 0, toPixels(10));
        card.addView(clubName, new LinearLayout.LayoutParams(-1, -2));
        // The order of these labels must match the fact indices that rebuild() fills.
        String[] facts = {"Level", "Master", "Members", "Battles"};
        for (int i = 0; i < facts.length; i++) {
            LinearLayout line = new LinearLayout(c);
            line.addView(text(c, facts[i], 22, SOFT),
                    new LinearLayout.LayoutParams(0, -2, 1));
            fact[i] = text(c, "", 22, WHITE);
            fact[i].setGravity(Gravity.END);
            line.addView(fact[i]);
            card.addView(line, new LinearLayout.LayoutParams(-1,
                    toPixels(32)));
        }
        TextView noticeHead = text(c, "Notice", 22, SOFT);
        noticeHead.setPadding(0, toPixels(6), 0, toPixels(6));
        card.addView(noticeHead, new LinearLayout.LayoutParams(-1, -2));
        ScrollView noticeScroll = new ScrollView(c);
        noticeScroll.setBackground(box(0xFF0A0812, 0xFF4E4766, 4f, 2f));
        noticeScroll.setPadding(toPixels(10), toPixels(8),
                toPixels(10), toPixels(8));
        notice = text(c, "", 20, WHITE);
        notice.setSingleLine(false);
        notice.setLineSpacing(toPixels(3), 1f);
        noticeScroll.addView(notice);
        // Zero height with weight 1 gives the notice whatever height the card has left, and it
        // scrolls when the text is longer.
        card.addView(noticeScroll, new LinearLayout.LayoutParams(
                -1, 0, 1));
        // The weights 33 and 67 split the grid about one third for the card and two thirds for the
        // roster.
        grid.addView(card, new LinearLayout.LayoutParams(0, -1, 33));

        /* Right: the roster. */
        LinearLayout rosterBox = new LinearLayout(c);
        rosterBox.setOrientation(LinearLayout.VERTICAL);
        rosterBox.setBackground(box(INNER, 0x664A3A70, 6f, 2f));
        membersHead = sectionHead(c, "Members");
        rosterBox.addView(membersHead,
                new LinearLayout.LayoutParams(-1, toPixels(42)));
        // The header row passes class -1 and head=true, so it gets an empty spacer of portrait
        // width and its columns line up with the member rows.
        rosterBox.addView(tableRow(c, -1, "Name", "Level", "Class",
                        "Status", true),
                new LinearLayout.LayoutParams(-1, toPixels(36)));
        ScrollView rosterScroll = new ScrollView(c);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        rosterScroll.addView(list);
        rosterBox.addView(rosterScroll,
                new LinearLayout.LayoutParams(-1, 0, 1));

        /* The buttons under the roster. */
        LinearLayout row = new LinearLayout(c);
        row.setPadding(toPixels(10), toPixels(8),
                toPixels(10), toPixels(10));
        whisper = button(c, "Whisper");
        whisper.setOnClickListener(v -> {
            // Acts only for a selected member who is online; rebuild() dims the button in every
            // other case.
            if (!chosenName.isEmpty() && chosenOnline)
                CylavikActivity.nativeText(94, chosenName);
        });
        kick = button(c, "Kick");
        kick.setOnClickListener(v -> {
            // Two-tap confirmation. After choosing member id 17, the first tap stores "kick17" and
            // shows "Sure?". A second tap with the same key resets the label and sends code 92
            // with the id.
            if (!canKick || chosenId.isEmpty()) return;
            if (!("kick" + chosenId).equals(sure)) {
                sure = "kick" + chosenId;
                kick.setText("Sure?");
                return;
            }
            sure = "";
            kick.setText("Kick");
            CylavikActivity.nativeText(92, chosenId);
        });
        leave = button(c, "Leave");
        leave.setOnClickListener(v -> {
            // A master cannot leave; rebuild() also hides this button for them.
            if (isMaster) return;
            if (!"leave".equals(sure)) {
                sure = "leave";
                leave.setText("Sure?");
                return;
            }
            sure = "";
            leave.setText("Leave");
            CylavikActivity.nativeText(93, "");
        });
        give = button(c, "Master");
        give.setOnClickListener(v -> {
            // Only the master may act, and only on a selected member who is online.
            if (!isMaster || chosenId.isEmpty() || !chosenOnline) return;
            if (!("give" + chosenId).equals(sure)) {
                sure = "give" + chosenId;
                give.setText("Sure?");
                return;
            }
            sure = "";
            give.setText("Master");
            CylavikActivity.nativeText(95, chosenId);
        });
        markBtn = button(c, "Mark");
        markBtn.setOnClickListener(v -> {
            // The picture picker needs an Activity context; its result is later handled by
            // onMarkPicked.
            if (isMaster && getContext() instanceof Activity)
                pickMark((Activity) getContext());
        });
        /* Opens the club's voice channel outside the game. */
        voice = button(c, "Voice");
        voice.setTextColor(0xFFFFFFFF);
        voice.setBackground(box(0xFF5865F2, 0xFF3C45A5, 8f, 2f));
        voice.setOnClickListener(v -> {
            if (getContext() instanceof Activity) openVoice((Activity) getContext());
        });
        more = button(c, "More");
        more.setOnClickListener(v -> {
            if (getContext() instanceof Activity) moreMenu((Activity) getContext());
        });
        // The buttons are laid out left to right with equal weights. Any that rebuild() sets to
        // GONE give their share of the width to the rest.
        TextView[] buttons = {voice, whisper, kick, give, markBtn, leave, more};
        for (int i = 0; i < buttons.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, -1, 1);
            if (i > 0) lp.leftMargin = toPixels(12);
            row.addView(buttons[i], lp);
        }
        rosterBox.addView(row,
                new LinearLayout.LayoutParams(-1, toPixels(72)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                0, -1, 67);
        rp.leftMargin = toPixels(12);
        grid.addView(rosterBox, rp);
        content.addView(grid, new FrameLayout.LayoutParams(-1, -1));

        /* The notice for everyone without a club. */
        none = text(c, "You are not in a club.\n"
                + "Talk to the club NPC to make one, or ask a club master "
                + "to invite you.", 24, SOFT);
        none.setSingleLine(false);
        none.setGravity(Gravity.CENTER);
        none.setPadding(toPixels(40), 0, toPixels(40), 0);
        none.setBackgroundColor(0xFF161126);
        none.setVisibility(GONE);
        content.addView(none, new FrameLayout.LayoutParams(-1, -1));
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        // The window takes 90% of the longer screen side, capped at toPixels(1450), and 95% of the
        // shorter side. On a 2400x1080 screen at scale 1 that gives w = min(2160, 1450) = 1450 and
        // h = 1026.
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        int w = Math.min((int) (Math.max(sw, sh) * 0.90f), toPixels(1450));
        int h = (int) (Math.min(sw, sh) * 0.95f);
        addView(root, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    /**
     * Rounds design units times scale, so 14 at scale 1.5 becomes 21 px.
     */
    private int toPixels(float v) {
        return Math.round(v * scale);
    }

    /**
     * Sizes are set in raw pixels times scale, not in Android sp. Text is single-line and
     * ellipsized by default, and callers that need wrapping call setSingleLine(false) afterwards.
     */
    private TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * A stroke colour of 0 means no border. The border is at least 1 px wide, so thin borders do
     * not vanish at small scales.
     */
    private GradientDrawable box(int fill, int stroke, float rd, float w) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(rd * scale);
        if (stroke != 0) d.setStroke(Math.max(1, toPixels(w)), stroke);
        return d;
    }

    private TextView button(Context c, String s) {
        TextView t = text(c, s, 23, WHITE);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(2f * scale, 0, 1f * scale, 0xFF000000);
        t.setBackground(Chrome.metal(scale));
        Ui.pressEffect(t);
        return t;
    }

    private TextView sectionHead(Context c, String s) {
        TextView t = text(c, s, 25, WHITE);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(toPixels(14), 0, 0, 0);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF4B3480, 0xFF2E2050});
        float rr = 6f * scale;
        bg.setCornerRadii(new float[]{rr, rr, rr, rr, 0, 0, 0, 0});
        t.setBackground(bg);
        return t;
    }

    /**
     * The column weights 34/14/22/22 are the same for the header and member rows. Status text
     * turns green when it contains "Online" and grey otherwise.
     */
    private LinearLayout tableRow(Context c, int cls, String name,
            String level, String klass, String status, boolean head) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(toPixels(10), 0, toPixels(10), 0);
        int color = head ? SOFT : WHITE;
        if (head) row.addView(new View(c),
                new LinearLayout.LayoutParams(toPixels(46), 1));
        else row.addView(new Portrait(c, cls, name),
                new LinearLayout.LayoutParams(toPixels(46), toPixels(46)));
        TextView n = text(c, name, 23, color);
        n.setPadding(toPixels(10), 0, 0, 0);
        row.addView(n, new LinearLayout.LayoutParams(0, -2, 34));
        TextView le = text(c, level, 23, color);
        le.setGravity(Gravity.CENTER);
        row.addView(le, new LinearLayout.LayoutParams(0, -2, 14));
        TextView k = text(c, klass, 23, color);
        k.setGravity(Gravity.CENTER);
        row.addView(k, new LinearLayout.LayoutParams(0, -2, 22));
        int statusColor = head ? SOFT
                : status.contains("Online") ? GREEN : GREY;
        TextView s = text(c, status, 23, statusColor);
        s.setGravity(Gravity.CENTER);
        row.addView(s, new LinearLayout.LayoutParams(0, -2, 22));
        return row;
    }

    /**
     * The first show after the panel was hidden clears the selection and any pending confirmation.
     * The panel is brought to front even when the text is unchanged, and a null text keeps the
     * current content.
     */
    void show(String club) {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            sure = "";
            chosenId = chosenName = "";
        }
        bringToFront();
        if (club == null || club.equals(last)) return;
        last = club;
        rebuild();
    }

    /**
     * Tag rules: the C line needs 7 or more fields (1 name, 2 master, 3 level, 4 notice, 5
     * is-master, 6 may-kick, 7 to 10 optional flags). R needs wins, losses and draws in 1 to 3,
     * and K needs width, height and hex pixels. M needs 1 id, 2 name, 3 online, 6 champion, with
     * optional 7 job, 8 battles and 9 sub-master. When a tag repeats, the last C, R or K line
     * wins.
     */
    private void rebuild() {
        Context c = getContext();
        ArrayList<String[]> online = new ArrayList<>();
        ArrayList<String[]> offline = new ArrayList<>();
        String[] info = null, fight = null, mk = null;
        for (String line : last.split("\n")) {
            // The limit -1 keeps trailing empty fields, so the length checks count every
            // tab-separated field, including empty ones at the end.
            String[] f = line.split("\t", -1);
            if (f.length >= 7 && "C".equals(f[0])) info = f;
            else if (f.length >= 4 && "R".equals(f[0])) fight = f;
            else if (f.length >= 4 && "K".equals(f[0])) mk = f;
            else if (f.length >= 7 && "M".equals(f[0]))
                ("1".equals(f[3]) ? online : offline).add(f);
        }
        none.setVisibility(info == null ? VISIBLE : GONE);
        list.removeAllViews();
        // Without a C line the roster is emptied and the other views keep their previous values.
        if (info == null) return;
        isMaster = "1".equals(info[5]);
        canNotice = info.length > 7 && "1".equals(info[7]);
        dissolving = info.length > 8 && "1".equals(info[8]);
        inAlliance = info.length > 9 && "1".equals(info[9]);
        chief = info.length > 10 && "1".equals(info[10]);
        allies.clear();
        wars.clear();
        subMasters.clear();
        // A second pass fills allies, wars and sub-masters. It runs only after a C line was found;
        // without one these lists keep their old contents.
        for (String line : last.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length >= 3 && "A".equals(f[0])) allies.add(f);
            else if (f.length >= 5 && "B".equals(f[0])) wars.add(f);
            else if (f.length >= 10 && "M".equals(f[0]) && "1".equals(f[9]))
                subMasters.add(f[1]);
        }
        canKick = "1".equals(info[6]) || isMaster;
        clubName.setText(info[1]);
        fact[0].setText(info[3]);
        fact[1].setText(info[2]);
        // With 3 members online and 5 offline this reads "3 / 8 online".
        fact[2].setText(online.size() + " / "
                + (online.size() + offline.size()) + " online");
        fact[3].setText(fight != null
                ? fight[1] + "W  " + fight[2] + "L  " + fight[3] + "D" : "-");
        // The notice stores its line breaks as \001 characters inside the single tab field.
        notice.setText(info[4].replace('\001', '\n'));
        // parse() returns -1 for a bad number, and Mark.set then clears its bitmap because it
        // needs a positive width and height.
        if (mk != null) mark.set((int) parse(mk[1]),
                (int) parse(mk[2]), mk[3]);
        membersHead.setText("Members (" + (online.size() + offline.size()) + ")");
        // From here, online holds every member: online ones first, then offline, each in the order
        // of the text.
        online.addAll(offline);
        boolean kept = false;
        int striped = 0;
        for (String[] f : online) {
            boolean on = "1".equals(f[3]);
            boolean champion = "1".equals(f[6]);
            // A missing job gives -1, which shows "-" as the class and draws portrait class 0.
            int job = f.length > 7 ? (int) parse(f[7]) : -1;
            int battles = f.length > 8 ? (int) parse(f[8]) : 0;
            String klass = job >= 0 ? HudViews.className(job) : "";
            LinearLayout row = tableRow(c, job,
                    f[2],
                    battles > 0 ? String.valueOf(battles) : "-",
                    klass.isEmpty() ? "-" : klass,
                    on ? "● Online" : "● Offline", false);
            // Child 1 is the name text, because tableRow adds the portrait first. Changing the
            // order of tableRow's children breaks this. The star goes on the label only: the
            // portrait looks the picture up by the member's own name.
            if (champion) ((TextView) row.getChildAt(1)).setText("★ " + f[2]);
            if (champion) ((TextView) row.getChildAt(1))
                    .setTextColor(GOLD);
            // Matching by id keeps the selection across rebuilds as long as the member is still in
            // the text.
            boolean picked = f[1].equals(chosenId);
            if (picked) {
                kept = true;
                chosenOnline = on;
            }
            // ++striped runs only for rows that are not selected, so the selected row does not
            // shift the striping. With three unselected rows, the first and third are clear and
            // the second is tinted.
            row.setBackground(picked ? Chrome.purple(scale)
                    : box(++striped % 2 == 0 ? 0x18FFFFFF : 0, 0, 0, 0));
            Ui.pressEffect(row);
            // Picking a row rebuilds from the same text to move the highlight and refresh button
            // states. Clearing sure drops any pending confirmation.
            row.setOnClickListener(v -> {
                chosenId = f[1];
                chosenName = f[2];
                chosenOnline = on;
                sure = "";
                kick.setText("Kick");
                rebuild();
            });
            list.addView(row, new LinearLayout.LayoutParams(-1, toPixels(58)));
        }
        // When the selected member is no longer in the text, the selection is dropped.
        if (!kept) chosenId = chosenName = "";
        boolean speak = !chosenName.isEmpty() && chosenOnline;
        whisper.setAlpha(speak ? 1f : 0.45f);
        kick.setVisibility(canKick ? VISIBLE : GONE);
        kick.setAlpha(chosenId.isEmpty() ? 0.45f : 1f);
        leave.setVisibility(isMaster ? GONE : VISIBLE);
        // A pending kick, leave or give confirmation keeps its "Sure?" label across rebuilds.
        if (!sure.startsWith("kick")) kick.setText("Kick");
        if (!"leave".equals(sure)) leave.setText("Leave");
        give.setVisibility(isMaster ? VISIBLE : GONE);
        give.setAlpha(chosenId.isEmpty() || !chosenOnline ? 0.45f : 1f);
        if (!sure.startsWith("give")) give.setText("Master");
        markBtn.setVisibility(isMaster ? VISIBLE : GONE);
    }

    /** The overflow menu of club actions, built from the player's rights
     *  in the club. */
    private void moreMenu(Activity a) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (canNotice) {
            labels.add("Edit club notice");
            actions.add(() -> ask(a, "Club notice", notice.getText().toString(),
                    200, true, s -> CylavikActivity.nativeText(261,
                            s.replace('\n', ' '))));
        }
        labels.add("Set my club alias");
        actions.add(() -> ask(a, "Your alias in the club", "", 16, false,
                s -> CylavikActivity.nativeText(262, s)));
        // The master is not offered the sub-master toggle when the selected name is the player's
        // own.
        if (isMaster && !chosenId.isEmpty() && !chosenName.equals(HudViews.playerName)) {
            boolean sub = subMasters.contains(chosenId);
            labels.add((sub ? "Remove Sub-Master: " : "Make Sub-Master: ") + chosenName);
            // Captured now, so a selection change after the menu opens does not change who the
            // action targets.
            final String who = chosenId;
            actions.add(() -> CylavikActivity.nativeText(263, who));
        }
        if (inAlliance && isMaster && !chief) {
            labels.add("Leave the alliance");
            actions.add(() -> sure(a, "Leave the alliance?",
                    () -> CylavikActivity.nativeText(264, "")));
        }
        if (chief) {
            for (String[] ally : allies) {
                // Ally fields: 1 is the id sent with the action, 2 is the name shown.
                labels.add("Remove from alliance: " + ally[2]);
                actions.add(() -> sure(a, "Remove " + ally[2]
                        + " from the alliance?", () -> CylavikActivity
                                .nativeText(266, ally[1])));
            }
            labels.add("Disband the alliance");
            actions.add(() -> sure(a, "Disband the alliance?",
                    () -> CylavikActivity.nativeText(265, "")));
        }
        /* War ends for every war the club is in: a truce request or a
         * surrender, which counts as a loss. Only a master gets these. */
        if (isMaster) {
            for (String[] war : wars) {
                // War fields: 1 is the id sent, 2 the name, and 3 and 4 the two scores shown as
                // "a-b".
                labels.add("Truce with " + war[2] + " (" + war[3] + "-" + war[4] + ")");
                actions.add(() -> sure(a, "Ask " + war[2] + " for a truce?",
                        () -> CylavikActivity.nativeText(267, war[1])));
                labels.add("Surrender to " + war[2]);
                actions.add(() -> sure(a, "Surrender to " + war[2]
                        + "? This counts as a loss.",
                        () -> CylavikActivity.nativeText(268, war[1])));
            }
        }
        if (isMaster) {
            if (dissolving) {
                labels.add("Cancel dismissing the club");
                actions.add(() -> CylavikActivity.nativeText(269, "0"));
            } else {
                labels.add("Dismiss the club");
                actions.add(() -> sure(a, "Dismiss the club? It is removed after the waiting time unless you cancel.",
                        () -> CylavikActivity.nativeText(269, "1")));
            }
        }
        /* The dialog title lists the alliance and the club wars. */
        StringBuilder title = new StringBuilder();
        if (!allies.isEmpty()) {
            title.append("Alliance:");
            for (String[] ally : allies) title.append(' ').append(ally[2]).append(',');
            // Drops the trailing comma: allies X and Y build "Alliance: X, Y," and become
            // "Alliance: X, Y".
            title.setLength(title.length() - 1);
            title.append('\n');
        }
        if (!wars.isEmpty()) {
            title.append("Club wars:");
            for (String[] war : wars)
                title.append(' ').append(war[2]).append(" (")
                        .append(war[3]).append('-').append(war[4]).append("),");
            title.setLength(title.length() - 1);
        }
        new AlertDialog.Builder(a)
                .setTitle(title.length() > 0 ? title.toString().trim() : "Club")
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .setNegativeButton("Close", null).show();
    }

    /**
     * Receives the trimmed text when the player presses Save in ask().
     */
    interface TextDone { void done(String value); }

    /**
     * The length filter caps the input at max characters, and the cursor starts at the end of the
     * initial text. Save passes the trimmed text to done; Cancel does nothing.
     */
    private static void ask(Activity a, String title, String initial,
            int max, boolean multiline, TextDone done) {
        EditText input = new EditText(a);
        input.setText(initial);
        input.setSelection(input.getText().length());
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(max)});
        if (multiline) {
            input.setMinLines(3);
            input.setSingleLine(false);
        } else {
            input.setSingleLine(true);
        }
        new AlertDialog.Builder(a).setTitle(title).setView(input)
                .setPositiveButton("Save", (d, w) ->
                        done.done(input.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * The action runs only on Yes; No just dismisses the dialog.
     */
    private static void sure(Activity a, String question, Runnable yes) {
        new AlertDialog.Builder(a).setMessage(question)
                .setPositiveButton("Yes", (d, w) -> yes.run())
                .setNegativeButton("No", null).show();
    }

    /**
     * Sends code 91 only when the panel was visible, so repeated closes send it once. hide() never
     * sends it.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeText(91, "");
        last = "";
        setVisibility(GONE);
    }

    void hide() {
        last = "";
        setVisibility(GONE);
    }

    /**
     * Returns -1 on any failure, including a null string, whose trim() throws inside the try.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Set while a voice channel request is running, so taps do not
     *  start a second one. */
    private static volatile boolean voiceBusy;

    /**
     * Asks a server for the club's voice link on a background thread and opens the link in another
     * app. voiceBusy is set before the thread starts and cleared on the UI thread when the result
     * arrives.
     */
    static void openVoice(Activity a) {
        if (voiceBusy) return;
        String auth = AvatarPicker.auth();
        String name = HudViews.playerName;
        // The auth query and the player's name are both needed to build the request.
        if (auth.isEmpty() || name == null || name.isEmpty()) {
            Toast.makeText(a, "Log in again to use club voice.", Toast.LENGTH_LONG).show();
            return;
        }
        voiceBusy = true;
        Toast.makeText(a, "Opening your club's voice channel...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String url = null, message = "Club voice could not be opened. Try again later.";
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://game.example/api/clubvoice?"
                        + auth + "&name="
                        + URLEncoder.encode(name, "UTF-8").replace("+", "%20")).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                int status = c.getResponseCode();
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                // Status 400 and above is read from the error stream, which can be null, so the
                // JSON error message still reaches the player.
                try (InputStream in = status < 400
                        ? c.getInputStream() : c.getErrorStream()) {
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        // The size check runs before each write, so the body stops at about 64 KiB
                        // but can go past it by up to one 4096-byte buffer.
                        for (int n; (n = in.read(buffer)) > 0 && raw.size() < 65536; )
                            raw.write(buffer, 0, n);
                    }
                }
                c.disconnect();
                // A body that is not JSON throws here and ends in the "could not be reached"
                // message.
                JSONObject reply = new JSONObject(raw.toString("UTF-8"));
                if (status == 200 && reply.optBoolean("ok")) {
                    url = reply.optString("url");
                    message = null;
                } else {
                    // The server's own error text is used when it gives one.
                    message = reply.optString("error", message);
                }
            } catch (Exception e) {
                message = "Club voice could not be reached. Try again later.";
            }
            // Only links with one of two fixed prefixes are opened; any other URL counts as a
            // failure.
            String target = url != null && (url.startsWith("https://game.example/clubvoice/link?t=")
                    || url.startsWith("https://discord.gg/")) ? url : null;
            // When the reply was ok but its URL was rejected, both target and message are null, so
            // the generic message is shown.
            String reason = target != null || message != null ? message
                    : "Club voice could not be opened. Try again later.";
            a.runOnUiThread(() -> {
                voiceBusy = false;
                if (target == null) {
                    Toast.makeText(a, reason, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                } catch (Exception e) {
                    Toast.makeText(a, "Install Discord to use club voice.", Toast.LENGTH_LONG).show();
                }
            });
        }, "clubvoice").start();
    }

    /** Size of the club mark's pixel grid, and the request code used when
     *  picking a picture for it. */
    static final int MARK_W = 16, MARK_H = 11, MARK_REQUEST = 7312;

    /**
     * Starts a chooser for openable images; the picked result comes back under MARK_REQUEST.
     */
    static void pickMark(Activity a) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            a.startActivityForResult(Intent.createChooser(pick,
                    "Choose the club mark picture"), MARK_REQUEST);
        } catch (Exception e) {
            Toast.makeText(a, "No picture app was found on this phone.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 is Activity.RESULT_OK; a cancelled pick or an empty result is ignored.
     */
    static void onMarkPicked(Activity a, int result, Intent data) {
        if (result != -1 || data == null || data.getData() == null) return;
        Uri chosen = data.getData();
        new Thread(() -> {
            String mark = null;
            byte[] picture = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first decode only reads the image size, without loading pixels.
                bounds.inJustDecodeBounds = true;
                try (InputStream in = a.getContentResolver()
                        .openInputStream(chosen)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                // Picks the largest power of two that keeps the shorter side at least 64. For
                // 1000x750: 750/2, 750/4 and 750/8 are all 64 or more, 750/16 = 46 is not, so
                // sample = 8 and about 125x93 is loaded.
                int sample = 1;
                while (Math.min(bounds.outWidth, bounds.outHeight)
                        / (sample * 2) >= 64) sample *= 2;
                BitmapFactory.Options load = new BitmapFactory.Options();
                load.inSampleSize = sample;
                Bitmap source;
                // The stream is opened a second time because the size decode used up the first
                // one.
                try (InputStream in = a.getContentResolver()
                        .openInputStream(chosen)) {
                    source = BitmapFactory.decodeStream(in, null, load);
                }
                if (source != null) {
                    /* Centre-crop to the mark's proportions before the
                     * squeeze, so the picture is not stretched. */
                    int w = source.getWidth(), h = source.getHeight();
                    int cx, cy, cw, ch;
                    // Crops to the 16:11 grid shape. For 1000x500: 11000 > 8000, so ch = 500, cw =
                    // 727, cx = 136. For 400x300 the else branch gives cw = 400, ch = 275, cy =
                    // 12.
                    if (w * MARK_H > h * MARK_W) {
                        ch = h; cw = h * MARK_W / MARK_H;
                        cx = (w - cw) / 2; cy = 0;
                    } else {
                        cw = w; ch = w * MARK_H / MARK_W;
                        cx = 0; cy = (h - ch) / 2;
                    }
                    Bitmap cropped = Bitmap.createBitmap(source, cx, cy,
                            Math.max(1, cw), Math.max(1, ch));
                    // Filtering averages the colours as the crop shrinks to the 16x11 grid.
                    Bitmap small = Bitmap.createScaledBitmap(cropped,
                            MARK_W, MARK_H, true);
                    /* A larger copy, shrunk to 320x220 when wider than
                     * 320, goes out as JPEG next to the pixel grid. */
                    Bitmap full = cropped.getWidth() > 320
                            ? Bitmap.createScaledBitmap(cropped, 320, 220, true)
                            : cropped;
                    ByteArrayOutputStream jpeg =
                            new ByteArrayOutputStream();
                    // When compression fails, picture stays null but the pixel grid is still sent.
                    if (full.compress(Bitmap.CompressFormat.JPEG, 92, jpeg))
                        picture = jpeg.toByteArray();
                    StringBuilder hex = new StringBuilder();
                    int[] px = new int[MARK_W * MARK_H];
                    small.getPixels(px, 0, MARK_W, 0, 0, MARK_W, MARK_H);
                    // Each pixel becomes 8 uppercase hex digits with alpha forced opaque, so 176
                    // pixels give 1408 characters, the format Mark.set parses.
                    for (int argb : px)
                        hex.append(String.format(Locale.US,
                                "%08X", 0xFF000000 | argb));
                    mark = hex.toString();
                }
            } catch (Throwable ignored) {
                /* A picture we cannot read is simply not used. */
            }
            // Final copies so the UI-thread lambda can capture them.
            String sent = mark;
            byte[] jpeg = picture;
            a.runOnUiThread(() -> {
                if (sent == null) {
                    Toast.makeText(a, "That picture could not be used for the club mark.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The pixel grid goes out with code 96, then the JPEG through
                // AvatarPicker.sendClubMark.
                CylavikActivity.nativeText(96, sent);
                AvatarPicker.sendClubMark(a, HudViews.playerName, jpeg);
            });
        }, "clubmark").start();
    }

    /** The club mark: the club's uploaded picture or its pixel grid, on a
     *  dark field inside a gold frame. */
    private final class Mark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bitmap;

        Mark(Context c) {
            super(c);
        }

        /**
         * pixels must hold at least w*h*8 hex characters; otherwise, or with a non-positive size,
         * the bitmap is cleared. A cell that fails to parse becomes opaque black.
         */
        void set(int w, int h, String pixels) {
            bitmap = null;
            if (w > 0 && h > 0 && pixels.length() >= w * h * 8) {
                int[] px = new int[w * h];
                for (int i = 0; i < px.length; i++) {
                    try {
                        px[i] = 0xFF000000 | (int) Long.parseLong(
                                pixels.substring(i * 8, i * 8 + 8), 16);
                    } catch (Exception e) {
                        px[i] = 0xFF000000;
                    }
                }
                bitmap = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float pad = 4f * scale;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF0A0812);
            canvas.drawRect(0, 0, w, h, paint);
            /* The club's uploaded picture when there is one, otherwise
             * the pixel grid from the club text. */
            Bitmap photo = AvatarPicker.clubMark(HudViews.playerName, this);
            if (photo != null) {
                paint.setFilterBitmap(true);
                canvas.drawBitmap(photo, null,
                        new RectF(pad, pad, w - pad, h - pad), paint);
            } else if (bitmap != null) {
                // Filtering is off so the small grid scales up with sharp pixel edges.
                paint.setFilterBitmap(false);
                canvas.drawBitmap(bitmap, null,
                        new RectF(pad, pad, w - pad, h - pad), paint);
            }
            /* The club's frame in gold, on top of the drawing. */
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(pad);
            paint.setColor(GOLD);
            // A stroke is centred on its rectangle, so insetting by half its width keeps the whole
            // frame inside the view.
            canvas.drawRect(pad / 2, pad / 2, w - pad / 2, h - pad / 2, paint);
        }
    }

    /**
     * Draws a member portrait through HudViews.portrait, with any remote picture AvatarPicker
     * finds for the name.
     */
    private final class Portrait extends View {
        final int cls;
        final String name;

        Portrait(Context c, int cls) {
            this(c, cls, null);
        }

        Portrait(Context c, int cls, String name) {
            super(c);
            this.cls = cls;
            this.name = name;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The radius is 46% of the shorter side, and a negative class is drawn as class 0.
            HudViews.portrait(canvas, w / 2, h / 2, Math.min(w, h) * 0.46f,
                    cls < 0 ? 0 : cls, AvatarPicker.remote(name, this));
        }
    }
}
