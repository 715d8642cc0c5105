/*
 * Builds a dimmed overlay quest journal with three pages and keeps it in step with a text model
 * that the caller passes to show. show parses tab-separated lines into quest, objective,
 * character, walk-target and finished-quest state, and picks a selected quest. rebuild then
 * redraws the quest list and the detail pane, and rebuildGuide redraws the guide page when that
 * page is open. The guide page combines a guide table, loaded once, with that live state to choose
 * a label or button for each row. Rows and buttons report back through the static nativeText,
 * nativeSkill and nativeCommand calls, and close and hide reset the model cache so the next show
 * parses again.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Quest journal: the {@code My Quests} page (quest list, details, reward, objectives and the
 * Give up / Track / Show Map / Complete controls) and the {@code Spheres} and
 * {@code Skill Points} guide pages (catalogue with levels and one-tap tracking).
 */
public class QuestPanel extends FrameLayout {
    /**
     * Every pixel size in the panel goes through this factor, both in px and in the text sizes.
     */
    private final float s;                 // ServerCard reference-resolution scale
    /**
     * Quest rows on the left of the My Quests page; rebuild empties and refills it on every
     * redraw.
     */
    private final LinearLayout list;
    private final ScrollView guideScroll;
    /**
     * The Spheres and Skill Points pages share these rows, and rebuildGuide refills them for
     * whichever tab is active.
     */
    private final LinearLayout guideList;
    private final TextView qTitle;
    private final TextView qLevel, qStep, qStepText, qText, qReward, empty;
    /**
     * rebuild sets the enabled state and alpha of these from the chosen quest; go is labelled
     * Track on screen.
     */
    private final TextView giveUp, complete, go;
    private final LinearLayout objectives;
    private final LinearLayout body;               // "My Quests" page content
    /**
     * Q lines keyed by quest id, each value the full cleaned column array; the linked map keeps
     * model order, so its first entry is the default selection.
     */
    private final LinkedHashMap<Long, String[]> quests = new LinkedHashMap<>();
    /**
     * O lines grouped by the quest id in their second column; rebuild shows only the group of the
     * chosen quest.
     */
    private final LinkedHashMap<Long, ArrayList<String[]>> objs = new LinkedHashMap<>();
    private TextView rewardHead;                  // Header over the reward block
    /**
     * Selected quest id, or -1 for none; each detail action checks that it is not negative before
     * sending anything.
     */
    private long chosen = -1;
    /**
     * The last model string parsed; show skips parsing for an identical string, and close and hide
     * reset this so the next show always rebuilds.
     */
    private String last = "";
    /** 0 = my quests, 1 = spheres, 2 = skill points. */
    private int tab = 0;
    /**
     * Filled by the constructor's tab loop; paintTabs skips null entries.
     */
    private final TextView[] tabs = new TextView[3];
    /** First confirmation tap arms Give-up; the second tap really abandons. */
    private boolean confirmGiveUp;
    private static final int GREEN_TOP = 0xFF3FB36A;
    private static final int GREEN_BOT = 0xFF1D6E3F;
    private static final int GOLD      = 0xFFE7C77F;
    private static final int WHITE     = 0xFFF3F0FA;
    private static final int SOFT      = 0xFFC9C2DD;
    private static final int DONE      = 0xFF7EE2A0;

    /** Quest guide rows, loaded once from the guide table. */
    private final ArrayList<String[]> guide = new ArrayList<>();
    /** The school of the character being played (from the W line) — only its own sphere. */
    private int mySchool = -1;
    /**
     * Character level from the W line; 0 means unknown and turns off the red above-level hint in
     * the guide.
     */
    private int myLevel = 0;
    /** Partner NPC of the step being walked toward (so its row shows STOP, not GO). */
    private long walkCrow = 0;
    /** Quests already finished by this character (from the D line) — guide shows them
     *  as done instead of offering a GO. */
    private final HashSet<Long> done = new HashSet<>();

    /**
     * Builds the whole view tree once: header bar, page tabs, the two-pane My Quests body and the
     * hidden guide scroll. It then wires the detail buttons and sizes the central box from the
     * screen; no quest data appears until show is called.
     */
    public QuestPanel(Context context) {
        super(context);
        s = ServerCard.pictureScale(context);
        // The dim full-screen layer takes every tap outside the box and closes the journal.
        setClickable(true);
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });

        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Making the box clickable consumes taps inside it, so they do not fall through to the dim
        // layer's close listener.
        root.setClickable(true);
        root.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        root.setElevation(14 * Ui.dp(context));

        FrameLayout bar = new FrameLayout(context);
        GradientDrawable bb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        bb.setCornerRadii(new float[]{8 * s, 8 * s, 8 * s, 8 * s, 8 * s, 8 * s, 8 * s, 8 * s});
        bar.setBackground(bb);
        TextView t = text(context, "Quests", 34, WHITE, false);
        t.setShadowLayer(4 * s, 0, 2 * s, 0xCC000000);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(px(108), 0, px(80), 0);   // leave room for the back and close buttons
        bar.addView(t, new FrameLayout.LayoutParams(-1, -1));
        // Back and close both run close, so command 30 is sent either way.
        Chrome.backAndClose(context, s, bar, new Runnable() {
            @Override public void run() { close(); }
        });
        root.addView(bar, new LinearLayout.LayoutParams(-1, px(64)));

        // Page tabs under the header.
        LinearLayout pageTabs = new LinearLayout(context);
        pageTabs.setPadding(px(18), px(12), px(18), 0);
        final String[] tabNames = {"My Quests", "Spheres", "Skill Points"};
        // Three equal-weight tabs; each listener captures its own final copy of the index, because
        // the loop variable cannot be captured.
        for (int ti = 0; ti < 3; ti++) {
            final int ti0 = ti;
            tabs[ti] = text(context, tabNames[ti], 24, WHITE, true);
            tabs[ti].setGravity(Gravity.CENTER);
            Ui.pressEffect(tabs[ti]);
            tabs[ti].setOnClickListener(new OnClickListener() {
                public void onClick(View v) { setTab(ti0); }
            });
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, px(52), 1);
            if (ti > 0) tp.setMargins(px(10), 0, 0, 0);
            pageTabs.addView(tabs[ti], tp);
        }
        root.addView(pageTabs, new LinearLayout.LayoutParams(-1, -2));

        // Holder for the "My Quests" page, so the pages can switch.
        body = new LinearLayout(context);
        body.setPadding(px(18), px(16), px(18), px(18));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sc = new ScrollView(context);
        sc.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        sc.setPadding(px(8), px(8), px(8), px(8));
        sc.addView(list);
        // Weights 38 and 62 split the body width between the quest list and the detail pane.
        body.addView(sc, new LinearLayout.LayoutParams(0, -1, 38));

        LinearLayout detail = new LinearLayout(context);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        detail.setPadding(px(22), px(18), px(22), px(16));

        // The scrollable part of the detail pane: title, level, description,
        // objective, objectives, reward. The action buttons below stay anchored.
        LinearLayout detailInfo = new LinearLayout(context);
        detailInfo.setOrientation(LinearLayout.VERTICAL);
        qTitle = wrap(context, "", 29, WHITE, false);
        detailInfo.addView(qTitle);

        qLevel = wrap(context, "", 22, SOFT, false);
        qLevel.setPadding(0, px(6), 0, 0);
        detailInfo.addView(qLevel);

        detailInfo.addView(header(context, "Description"));
        qText = wrap(context, "", 21, WHITE, false);
        qText.setPadding(px(10), px(4), 0, 0);
        detailInfo.addView(qText);

        detailInfo.addView(header(context, "Objective"));
        qStep = wrap(context, "", 21, GOLD, false);
        qStep.setPadding(px(10), px(4), 0, px(4));
        detailInfo.addView(qStep);

        objectives = new LinearLayout(context);
        objectives.setOrientation(LinearLayout.VERTICAL);
        objectives.setPadding(px(10), 0, 0, 0);
        detailInfo.addView(objectives);

        qStepText = wrap(context, "", 21, SOFT, false);
        qStepText.setPadding(px(10), px(6), 0, 0);
        detailInfo.addView(qStepText);

        rewardHead = header(context, "Reward");
        detailInfo.addView(rewardHead);
        qReward = wrap(context, "", 22, WHITE, false);
        qReward.setPadding(px(10), px(4), 0, 0);
        detailInfo.addView(qReward);

        // Shown instead of the details when no quest is chosen; rebuild toggles it.
        empty = wrap(context, "No quests in progress.\nTalk to the NPCs on the campus to get one.",
                24, SOFT, false);
        empty.setGravity(Gravity.CENTER);
        detailInfo.addView(empty);

        ScrollView detailScroll = new ScrollView(context);
        detailScroll.addView(detailInfo);
        // Zero height with weight 1 lets the scroll take all the space left above the fixed-height
        // button row.
        detail.addView(detailScroll,
                new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout buttonRow = new LinearLayout(context);
        giveUp = button(context, "Give up", false);
        complete = button(context, "Complete", true);
        go = button(context, "Track", true);
        // Show Map closes the journal and opens the map.
        final TextView mapBtn = button(context, "Show Map", false);
        mapBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                close();
                // close runs first, so its command 30 goes out before command 61.
                CylavikActivity.nativeCommand(61);
            }
        });
        // The four buttons share the row with equal weights, in the order Give up, Track, Show
        // Map, Complete.
        buttonRow.addView(giveUp, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(0, -1, 1);
        goLp.setMargins(px(14), 0, 0, 0);
        buttonRow.addView(go, goLp);
        LinearLayout.LayoutParams mapLp = new LinearLayout.LayoutParams(0, -1, 1);
        mapLp.setMargins(px(14), 0, 0, 0);
        buttonRow.addView(mapBtn, mapLp);
        LinearLayout.LayoutParams completeLp = new LinearLayout.LayoutParams(0, -1, 1);
        completeLp.setMargins(px(14), 0, 0, 0);
        buttonRow.addView(complete, completeLp);
        LinearLayout.LayoutParams rowLp =
                new LinearLayout.LayoutParams(-1, px(62));
        rowLp.setMargins(0, px(12), 0, 0);
        detail.addView(buttonRow, rowLp);

        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, -1, 62);
        dlp.setMargins(px(14), 0, 0, 0);
        body.addView(detail, dlp);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // Guide page (Spheres / Skill Points) — the catalogue, scrolled.
        guideList = new LinearLayout(context);
        guideList.setOrientation(LinearLayout.VERTICAL);
        guideScroll = new ScrollView(context);
        guideScroll.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        guideScroll.setPadding(px(12), px(10), px(12), px(10));
        guideScroll.addView(guideList);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, 0, 1);
        gp.setMargins(px(18), px(16), px(18), px(18));
        root.addView(guideScroll, gp);
        // Hidden because tab starts at 0; setTab swaps it with body.
        guideScroll.setVisibility(View.GONE);

        // Paints tab 0 as active now that all three tabs exist.
        paintTabs();

        go.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // chosen is -1 when there are no quests, so the tap does nothing then.
                if (chosen >= 0) {
                    // Command 250 with the quest id as payload tracks the quest.
                    CylavikActivity.nativeText(250, String.valueOf(chosen));
                    close();
                }
            }
        });
        complete.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // rebuild disables this button when the quest's ready column is not 1, hence the
                // isEnabled check. After command 31 the button greys itself out, so repeated taps
                // send nothing until a later rebuild enables it again from the model.
                if (chosen >= 0 && complete.isEnabled()) {
                    CylavikActivity.nativeSkill(31, (int) chosen, 0);
                    complete.setEnabled(false);
                    complete.setAlpha(0.45f);
                }
            }
        });
        giveUp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (chosen >= 0 && giveUp.isEnabled()) {
                    // The first tap only arms and relabels; the second sends command 32. Tapping
                    // another quest row in rebuild disarms it again.
                    if (!confirmGiveUp) {
                        confirmGiveUp = true;
                        giveUp.setText("Sure? Tap again");
                    } else {
                        confirmGiveUp = false;
                        CylavikActivity.nativeSkill(32, (int) chosen, 0);
                        giveUp.setText("Give up");
                    }
                }
            }
        });
        final android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        final int sw = dm.widthPixels;
        final int sh = dm.heightPixels;
        // Width ≈ 66% of the landscape length, height 90% of the landscape breadth, centred.
        int bigD = Math.max(sw, sh);
        int smallD = Math.min(sw, sh);
        int w = (int) (bigD * 0.66f);
        int h = (int) (smallD * 0.90f);
        addView(root, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    /**
     * Converts a reference-layout size to pixels; with s at 1.5, px(62) is 93.
     */
    private int px(float dp) { return Math.round(dp * s); }

    /**
     * Gold section header with top padding, so each detail section stands apart from the one
     * before it.
     */
    private TextView header(Context c, String txt) {
        TextView tv = text(c, txt, 25, GOLD, false);
        tv.setPadding(0, px(16), 0, px(4));
        return tv;
    }

    /**
     * The size is in raw pixels (the given value times s), so text scales with the panel and not
     * with the system font setting; the label is single-line and ellipsized at the end.
     */
    private TextView text(Context c, String txt, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(txt);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sp * s);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /**
     * Multi-line variant of text: it undoes the single line and the ellipsis and adds 15% line
     * spacing.
     */
    private TextView wrap(Context c, String txt, float sp, int color, boolean bold) {
        TextView tv = text(c, txt, sp, color, bold);
        tv.setSingleLine(false);
        tv.setEllipsize(null);
        tv.setLineSpacing(0, 1.15f);
        return tv;
    }

    /**
     * A stroke colour of 0 leaves the border off, and the border is at least 1 pixel even when the
     * scaled width rounds to 0.
     */
    private GradientDrawable box(int fill, int stroke, float radiusDp, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusDp * s);
        if (stroke != 0) {
            g.setStroke(Math.max(1, px(strokeDp)), stroke);
        }
        return g;
    }

    /** Modal action button in the game's metal-chip style. */
    private TextView button(Context c, String label, boolean primary) {
        TextView tv = text(c, label, 25, WHITE, false);
        tv.setGravity(Gravity.CENTER);
        tv.setShadowLayer(3 * s, 0, 2 * s, 0xFF000000);
        tv.setBackground(Chrome.metal(s));
        Ui.pressEffect(tv);
        return tv;
    }

    /**
     * Fades in only when the panel was not visible, always raises it above its siblings, then
     * parses the model unless it is null or equal to the last one. Each line is dispatched on its
     * first column; lines with an unknown tag or too few columns are ignored.
     */
    void show(String model) {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(160).start();
        }
        bringToFront();
        if (model == null || model.equals(last)) {
            return;
        }
        last = model;
        quests.clear();
        objs.clear();
        for (String line : model.split("\n")) {
            // The -1 limit keeps trailing empty columns, so column positions stay fixed when the
            // last fields are blank.
            String[] cols = line.split("\t", -1);
            for (int i = 0; i < cols.length; i++) {
                // Control char 1 stands for a newline; trailing slashes/spaces go.
                cols[i] = cols[i].replace('\001', '\n').replaceAll("[\\s/]+$", "").trim();
            }
            // Q lines need at least ten columns; a later line with the same id replaces the
            // earlier one but keeps its original position in the map.
            if (cols.length >= 10 && "Q".equals(cols[0])) {
                quests.put(parseL(cols[1]), cols);
            } else if (cols.length >= 3 && "W".equals(cols[0])) {
                mySchool = parse(cols[1]);
                myLevel = parse(cols[2]);
            } else if (cols.length >= 2 && "G".equals(cols[0])) {
                walkCrow = parseL(cols[1]);
            } else if (cols.length >= 2 && "D".equals(cols[0])) {
                // A D line replaces the whole finished set; empty pieces from doubled or trailing
                // commas are skipped.
                done.clear();
                for (String w : cols[1].split(",")) {
                    if (!w.isEmpty()) done.add(parseL(w));
                }
            } else if (cols.length >= 4 && "O".equals(cols[0])) {
                long qid = parseL(cols[1]);
                if (!objs.containsKey(qid)) objs.put(qid, new ArrayList<String[]>());
                objs.get(qid).add(cols);
            }
        }
        // Keeps the selection across updates while that quest still exists; otherwise it falls
        // back to the first quest in model order, or -1 when there are none.
        if (!quests.containsKey(chosen)) {
            chosen = quests.isEmpty() ? -1 : quests.keySet().iterator().next();
        }
        rebuild();
        if (tab != 0) {
            rebuildGuide();   // Tracked states follow the server model live.
        }
    }

    /** Switches between "My Quests" (0), "Spheres" (1) and "Skill Points" (2). */
    private void setTab(int t) {
        tab = t;
        paintTabs();
        body.setVisibility(t == 0 ? View.VISIBLE : View.GONE);
        guideScroll.setVisibility(t == 0 ? View.GONE : View.VISIBLE);
        if (t != 0) {
            rebuildGuide();
            guideScroll.scrollTo(0, 0);   // Always open a page at its top.
        }
    }

    /**
     * Restyles every tab: the active one gets a filled gradient pill with a light rim, the others
     * a translucent box with soft text.
     */
    private void paintTabs() {
        for (int i = 0; i < 3; i++) {
            if (tabs[i] == null) continue;
            if (i == tab) {
                GradientDrawable on = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF8A64D0, 0xFF5A3A9E});
                on.setCornerRadius(26 * s);
                on.setStroke(Math.max(1, px(2)), 0xFFD9C8FF);
                tabs[i].setBackground(on);
                tabs[i].setTextColor(WHITE);
            } else {
                tabs[i].setBackground(box(0x80241A3C, 0xFF4A3A70, 26, 2));
                tabs[i].setTextColor(SOFT);
            }
        }
    }

    /** Loads the tab-separated guide table once: the file under the external files
     *  dir wins, else the bundled asset. */
    private void loadGuide() {
        if (!guide.isEmpty()) {
            return;
        }
        try {
            File f = new File(
                    new File(getContext().getExternalFilesDir(null), "game"),
                    "data/cylavik-questguide.txt");
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] c = line.split("\t", -1);
                if (c.length >= 10) {
                    guide.add(c);
                }
            }
            in.close();
        } catch (Exception e) {
            // No file pushed — fall through to the bundled fallback.
        }
        if (!guide.isEmpty()) {
            return;
        }
        // Bundled fallback asset.
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            getContext().getAssets().open("cylavik-questguide.txt"),
                            "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // The escaped \t regex matches the same tab character as the literal used for the
                // external file.
                String[] c = line.split("\\t", -1);
                if (c.length >= 10) {
                    guide.add(c);
                }
            }
            in.close();
        } catch (Exception e) {
            // No bundle either — the empty-state text in rebuildGuide says so.
        }
    }

    /** Builds the Spheres / Skill Points page from the guide table + the live model. */
    private void rebuildGuide() {
        final Context c = getContext();
        loadGuide();
        guideList.removeAllViews();
        // Spheres page lists R rows, Skill Points page S rows.
        final String want = tab == 1 ? "R" : "S";
        List<String[]> rows = new ArrayList<>();
        for (String[] r : guide) {
            if (!want.equals(r[0])) continue;
            // Only rows of the character's own school (3 = any school);
            // without a W line everything shows.
            int school = parse(r[5]);
            // Example: with mySchool 1, rows of school 1 and 3 stay and rows of school 2 are
            // dropped; a school column that fails to parse gives -1 and is dropped too.
            if (mySchool >= 0 && school != 3 && school != mySchool) continue;
            rows.add(r);
        }
        // Spheres rows stay in table order; only Skill Points rows are reordered.
        if (tab == 2) {
            // Sorted by level, then by quest id.
            Collections.sort(rows, new Comparator<String[]>() {
                public int compare(String[] a, String[] b) {
                    // Example: levels 50 and 40 give 10, so the level-40 row comes first; equal
                    // levels fall back to comparing quest ids without subtraction.
                    int byLevel = parse(a[4]) - parse(b[4]);
                    return byLevel != 0 ? byLevel : (parseL(a[2]) < parseL(b[2]) ? -1
                            : parseL(a[2]) > parseL(b[2]) ? 1 : 0);
                }
            });
        }
        String head = null;
        int shown = 0;
        for (final String[] g : rows) {
            // Spheres page groups by rank; the other page by level band.
            String band = tab == 1 ? g[1] : levelBand(parse(g[4]));
            // Each row is compared only with the group of the row before it, so a group that comes
            // back later in the order gets a second header.
            if (!band.equals(head)) {
                head = band;
                TextView bandTv = text(c, tab == 1 ? "RANK " + g[1] + "   ·   " + g[9]
                                : band, 24, GOLD, true);
                // The first header gets less top padding than the headers that separate later
                // groups.
                bandTv.setPadding(px(6), px(shown == 0 ? 4 : 18), 0, px(8));
                guideList.addView(bandTv);
            }
            shown++;
            final long qid = parseL(g[2]);
            final long partner = parseL(g[6]);
            int qlevel = parse(g[4]);
            boolean finished = done.contains(qid);
            boolean tracked = quests.containsKey(qid);
            // Red sub line only when the character level is known: a level-60 quest with myLevel
            // 55 counts as above, and with myLevel 0 nothing does.
            boolean above = myLevel > 0 && qlevel > myLevel;
            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(16), px(12), px(12), px(12));
            // Quests in progress get a highlighted edge; finished ones fade.
            row.setBackground(box(tracked ? 0xFF3A2C5E : 0x93231C38,
                    tracked ? 0xFFC6B2F0 : 0xFF3E3358, 6, 2));
            if (finished) {
                row.setAlpha(0.55f);
            }
            LinearLayout left = new LinearLayout(c);
            left.setOrientation(LinearLayout.VERTICAL);
            left.addView(wrap(c, g[3], 24, WHITE, false));
            // Example: level 30 with column 7 "North gate" and an empty column 8 reads "Lv 30+   ·
            // North gate".
            StringBuilder sub = new StringBuilder("Lv " + qlevel + "+");
            if (!g[7].isEmpty()) sub.append("   ·   ").append(g[7]);
            if (!g[8].isEmpty()) sub.append("   ·   ").append(g[8]);
            TextView subTv = wrap(c, sub.toString(), 19, above ? 0xFFFF8A80 : SOFT, false);
            subTv.setPadding(0, px(5), 0, 0);
            left.addView(subTv);
            if (tab == 2 && !g[9].isEmpty()) {
                TextView srcTv = text(c, g[9], 19, GOLD, false);
                srcTv.setPadding(0, px(5), 0, 0);
                left.addView(srcTv);
            }
            row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));

            final View action;
            // Action priority: finished, then in progress, then the partner currently walked to,
            // then any other partner, else a plain Auto label; a quest that is both finished and
            // in progress shows as done.
            if (finished) {
                // Finished quests get a label instead of a button.
                action = text(c, "✓ Done", 22, DONE, true);
            } else if (tracked) {
                TextView tb = actionButton(c, "TRACK", 0xFF8A64D0, 0xFF5A3A9E);
                tb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        CylavikActivity.nativeText(250, String.valueOf(qid));
                        close();
                    }
                });
                action = tb;
            } else if (partner > 0 && partner == walkCrow) {
                TextView sb = actionButton(c, "STOP", 0xFFC0563C, 0xFF7A3020);
                sb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        CylavikActivity.nativeText(251, String.valueOf(partner));
                        walkCrow = 0;
                        rebuildGuide();
                    }
                });
                action = sb;
            } else if (partner > 0) {
                TextView gb = actionButton(c, "GO", GREEN_TOP, GREEN_BOT);
                gb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // GO sends the same command 251 with the partner id and then closes the
                        // journal.
                        CylavikActivity.nativeText(251, String.valueOf(partner));
                        close();
                    }
                });
                action = gb;
            } else {
                action = text(c, "Auto", 21, SOFT, false);
            }
            // Buttons from actionButton have a background and get a fixed width so they line up;
            // plain labels size to their text.
            boolean isText = action instanceof TextView;
            boolean boxed = isText && ((TextView) action).getBackground() != null;
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                    boxed ? px(132) : -2, px(58));
            ap.setMargins(px(12), 0, 0, 0);
            if (isText) {
                ((TextView) action).setGravity(Gravity.CENTER);
            }
            row.addView(action, ap);
            // Each row its own rounded line.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, px(8));
            guideList.addView(row, lp);
        }
        // shown counts rows left after filtering, so the two messages tell an empty guide table
        // apart from a page whose rows were all filtered out.
        if (shown == 0) {
            String msg = guide.isEmpty()
                    ? ("The quest guide comes with the next game data update.")
                    : "No quests here.";
            TextView empty = wrap(c, msg, 22, SOFT, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, px(40), 0, 0);
            guideList.addView(empty);
        }
    }

    /** Small filled action button for guide rows, metal-lite style. */
    private TextView actionButton(Context c, String label, int top, int bottom) {
        TextView tv = text(c, label, 25, WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tv.setShadowLayer(3 * s, 0, 2 * s, 0xFF000000);
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        g.setCornerRadius(10 * s);
        g.setStroke(Math.max(1, px(2)), 0x66FFFFFF);
        tv.setBackground(g);
        Ui.pressEffect(tv);
        return tv;
    }

    /**
     * Redraws the quest list from quests, highlighting the chosen quest, then fills or blanks the
     * detail pane. Tapping a row changes chosen, disarms Give up and rebuilds, so the highlight
     * and the details always come from the same pass.
     */
    private void rebuild() {
        Context c = getContext();
        list.removeAllViews();
        for (final Map.Entry<Long, String[]> e : quests.entrySet()) {
            boolean sel = e.getKey() == chosen;
            // Column 3 is the ready flag; it relabels the row's progress line here and enables
            // Complete further down.
            boolean ready = "1".equals(e.getValue()[3]);
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(px(16), px(12), px(12), px(12));
            if (sel) {
                GradientDrawable selDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF7652B8, 0xFF5B3D99});
                selDrawable.setCornerRadius(5 * s);
                selDrawable.setStroke(Math.max(1, px(2)), 0xFFC6B2F0);
                row.setBackground(selDrawable);
            } else {
                row.setBackground(box(0x93231C38, 0xFF3E3358, 5, 2));
            }
            LinearLayout rowHead = new LinearLayout(c);
            rowHead.addView(wrap(c, e.getValue()[2], 24, WHITE, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Lines of exactly ten columns show no level tag, and a level that fails to parse
            // gives -1 and is hidden as well.
            int level = e.getValue().length > 10 ? parse(e.getValue()[10]) : 0;
            if (level > 0) {
                rowHead.addView(text(c, "Lv. " + level, 21, SOFT, false));
            }
            row.addView(rowHead);
            TextView prog = text(c, ready ? "Ready to complete"
                    : "Step " + e.getValue()[5] + " / " + e.getValue()[6],
                    19, ready ? DONE : SOFT, false);
            prog.setPadding(0, px(6), 0, 0);
            row.addView(prog);
            Ui.pressEffect(row);
            row.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    chosen = e.getKey();
                    confirmGiveUp = false;
                    giveUp.setText("Give up");
                    rebuild();
                }
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.setMargins(0, 0, 0, px(8));
            list.addView(row, rowLp);
        }
        String[] q = quests.get(chosen);
        empty.setVisibility(q == null ? View.VISIBLE : View.GONE);
        objectives.removeAllViews();
        // With no selection every field is cleared, and all three actions are disabled and greyed
        // out.
        if (q == null) {
            qTitle.setText("");
            qStep.setText("");
            qStepText.setText("");
            qText.setText("");
            qLevel.setText("");
            qReward.setText("");
            complete.setEnabled(false);
            complete.setAlpha(0.45f);
            giveUp.setEnabled(false);
            giveUp.setAlpha(0.45f);
            go.setEnabled(false);
            go.setAlpha(0.45f);
            return;
        }
        qTitle.setText(q[2]);
        int level = q.length > 10 ? parse(q[10]) : 0;
        qLevel.setText(level > 0 ? "Level  " + level : "");
        qLevel.setVisibility(level > 0 ? View.VISIBLE : View.GONE);
        StringBuilder reward = new StringBuilder();
        // The reward columns are read only when the line has at least 16 columns, because column
        // 15 is the last one used.
        if (q.length > 15) {
            long exp = parseL(q[11]);
            long gold = parseL(q[12]);
            long skillPoints = parseL(q[13]);
            long statPoints = parseL(q[14]);
            // Fixed US grouping: 12500 EXP shows as 12,500 whatever the device locale.
            NumberFormat f = NumberFormat.getIntegerInstance(Locale.US);
            if (exp > 0) {
                reward.append("EXP   ").append(f.format(exp)).append('\n');
            }
            if (gold > 0) {
                reward.append("Gold   ").append(f.format(gold)).append('\n');
            }
            if (skillPoints > 0) {
                reward.append("Skill points   ").append(skillPoints).append('\n');
            }
            if (statPoints > 0) {
                reward.append("Stat points   ").append(statPoints).append('\n');
            }
            if (!q[15].isEmpty()) {
                reward.append(q[15]).append('\n');
            }
        }
        // Trimming drops the newline after the last reward line; the header and the block hide
        // together when nothing was added.
        qReward.setText(reward.toString().trim());
        rewardHead.setVisibility(reward.length() > 0 ? View.VISIBLE : View.GONE);
        qReward.setVisibility(reward.length() > 0 ? View.VISIBLE : View.GONE);
        // Example: columns 5, 6 and 7 holding 2, 4 and "Return" give "Step 2 of 4:  Return".
        qStep.setText("Step " + q[5] + " of " + q[6]
                + (q[7].isEmpty() ? "" : ":  " + q[7]));
        ArrayList<String[]> qObjs = objs.get(chosen);
        if (qObjs != null) {
            for (String[] o : qObjs) {
                // Column 3 of an O line marks it done, which shows a check mark in green;
                // otherwise the line gets a white bullet.
                boolean odone = "1".equals(o[3]);
                TextView ot = wrap(c, (odone ? "✓  " : "•  ") + o[2], 23,
                        odone ? DONE : WHITE, false);
                ot.setPadding(0, px(4), 0, px(4));
                objectives.addView(ot);
            }
        }
        qStepText.setText(q[8]);
        qText.setText(q[9]);
        // Complete and Give up follow the model's flags in columns 3 and 4; Track is enabled
        // whenever a quest is chosen.
        boolean canComplete = "1".equals(q[3]);
        boolean canGiveUp = "1".equals(q[4]);
        complete.setEnabled(canComplete);
        complete.setAlpha(canComplete ? 1f : 0.45f);
        giveUp.setEnabled(canGiveUp);
        giveUp.setAlpha(canGiveUp ? 1f : 0.45f);
        go.setEnabled(true);
        go.setAlpha(1f);
    }

    /**
     * Sends command 30 and hides only while visible, so repeated calls send it once; clearing last
     * makes the next show parse again even an unchanged model.
     */
    void close() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        CylavikActivity.nativeSkill(30, 0, 0);
        last = "";
        setVisibility(View.GONE);
    }

    /**
     * Hides like close and clears last too, but sends no command.
     */
    void hide() {
        last = "";
        setVisibility(View.GONE);
    }

    /** Guide level band header ("LEVEL 1 - 49"); levels past the last band show alone. */
    private static String levelBand(int level) {
        // Example: 120 gives "LEVEL 100 - 139" and 170 gives "LEVEL 170"; 0 and -1 fall in the
        // first band, because only the upper bound is checked.
        int[][] bands = {{1, 49}, {50, 99}, {100, 139}, {140, 159}, {160, 165}};
        for (int[] b : bands) {
            if (level <= b[1]) {
                return "LEVEL " + b[0] + " - " + b[1];
            }
        }
        return "LEVEL " + level;
    }

    /**
     * Returns -1 for null, blank or non-numeric input, and -1 never passes the greater-than-zero
     * checks on partner ids.
     */
    private static long parseL(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same -1 fallback for ints: it hides levels in rebuild and fails the school match in
     * rebuildGuide.
     */
    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
