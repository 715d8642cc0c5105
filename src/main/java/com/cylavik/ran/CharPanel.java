/*
 * Builds the character panel overlay: equipment tiles, status bars, base-stat allocation and a
 * scrolling stats page, all filled from a tab-separated, multi-line payload passed to show. The
 * constructor lays out every view once. After that, show parses the payload into fields and
 * per-slot arrays, then calls showStats, choose and showTitle to refresh the widgets that depend
 * on them. The stat + and − buttons only change the local pending array; Apply sends one native
 * call per stat with pending points, and a changed point total from the game discards them. The
 * boolean constructor flag switches between a panel under the shared top bar and a centered
 * read-only popup whose Emblem spins model frames fed through modelFrame.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/** Character panel: equipment and status panes built from the payload the game
 *  sends. Also used read-only to view another player's character. */
public class CharPanel extends FrameLayout {

  /**
   * Packed ARGB colors; PANEL and INNER carry partial alpha (0x94, 0x93), so whatever lies behind
   * the panel shows through faintly.
   */
  private static final int PANEL = 0x94161126, EDGE = 0xFF8A6CC8, LINE = 0xFF3E3358,
      GREEN = 0xFF7EE08A, INNER = 0x93100C1C, WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD, GOLD = 0xFFE7C77F;

  /**
   * Converts design units to whole pixels using the factor from ServerCard.pictureScale rather
   * than display density, rounding to nearest; with scale 1.5, px(100) gives 150.
   */
  private int px(float dp) { return Math.round(dp * scale); }
  /**
   * Every label is built here. Size is set in raw pixels (sp times scale), so text grows with the
   * same factor as the layout. Single-line with end ellipsis means long names truncate;
   * itemCardText undoes setSingleLine because it needs several lines.
   */
  private TextView text(Context ctx, String s, float sp, int color, boolean bold) {
    TextView tv = new TextView(ctx);
    tv.setText(s);
    tv.setTextColor(color);
    tv.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
    tv.setIncludeFontPadding(false);
    tv.setSingleLine(true);
    tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
    return tv;
  }

  /** Header title. */
  private final TextView title;
  /** Level and name text in the shared top bar (own character only). */
  private TextView topRight;
  /** Rounded filled rectangle with an optional border. */
  private GradientDrawable box(int fill, int stroke, float radius, float strokeDp) {
    // Radius and border width are multiplied by scale; a stroke color of 0 skips the border, and
    // the width is at least one pixel so thin borders stay visible at small scales.
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(radius * scale);
    if (stroke != 0) d.setStroke(Math.max(1, px(strokeDp)), stroke);
    return d;
  }

  /** Gradient button with a border and a press effect. */
  private TextView metal(Context ctx, String label, float sp) {
    // A fixed gray top-to-bottom gradient with a lighter two-unit border; the drop shadow sits one
    // scale unit below the text.
    TextView tv = text(ctx, label, sp, WHITE, false);
    tv.setGravity(Gravity.CENTER);
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xFF5C5966, 0xFF2E2C36});
    d.setCornerRadius(5 * scale);
    d.setStroke(Math.max(1, px(2)), 0xFF8E8A9C);
    tv.setBackground(d);
    tv.setShadowLayer(2 * scale, 0f, scale, 0xFF000000);
    Ui.pressEffect(tv);
    return tv;
  }

  /** true while viewing another player's character read-only */
  private final boolean view;
  /** Switches between the equipment (0) and stats (1) pages. */
  private void showTab(int which) {
    // Rebuilds both tab backgrounds on each call so only the chosen one looks selected; any value
    // other than 0 or 1 draws both as unselected and hides both pages.
    for (int t = 0; t < 2; t++) {
      boolean sel = (t == which);
      GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          sel ? new int[] {0xFF8A62D6, 0xFF5B3D99} : new int[] {0xFF4A4756, 0xFF2A2833});
      d.setCornerRadius(5 * scale);
      d.setStroke(Math.max(1, px(2)), sel ? 0xFFC6B2F0 : 0xFF6E6A7C);
      tabs[t].setBackground(d);
      tabs[t].setTextColor(sel ? WHITE : SOFT);
    }
    equipPage.setVisibility(which == 0 ? View.VISIBLE : View.GONE);
    statsPage.setVisibility(which == 1 ? View.VISIBLE : View.GONE);
  }

  /**
   * The listener captures the slot index and routes to choose, so tapping an empty tile still
   * selects it and the strip reads "Nothing worn here".
   */
  private SlotIcon slotIcon(Context ctx, final int slot) {
    SlotIcon b = new SlotIcon(ctx);
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { choose(slot); }
    });
    Ui.pressEffect(b);
    return b;
  }

  /**
   * A 100-unit tile followed by a label that takes the remaining width; as a side effect the tile
   * is stored in slots[slot], which show and choose reach by index.
   */
  private View slotRow(Context ctx, int slot, boolean textOnRight) {
    LinearLayout row = new LinearLayout(ctx);
    row.setGravity(Gravity.CENTER_VERTICAL);
    slots[slot] = slotIcon(ctx, slot);
    row.addView(slots[slot], new LinearLayout.LayoutParams(px(100), px(100)));
    TextView label = text(ctx, SLOT[slot], 24, WHITE, false);
    label.setPadding(px(14), 0, 0, 0);
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return row;
  }

  /**
   * This order is the index order shared by statBase, statItem, pending, statVal and statPlus.
   */
  private static final String[] STAT = {"POW", "DEX", "INT", "VIT", "STM"};
  /* stat ids sent with the apply call, in STAT order */
  private static final int[] STAT_ID = {0, 3, 2, 1, 5};
  /**
   * Indexed by the school field of the payload; a value outside 0..2 shows "-".
   */
  private static final String[] SCHOOL = {"Sacred Gate", "Mystic Peak", "Phoenix"};
  /**
   * The array position is the slot number used in payload rows, in the unequip call and in the
   * item-card request; its length, 13, sizes slots, slotName and slotInfo.
   */
  private static final String[] SLOT = {"Head", "Upper", "Lower", "Gloves", "Shoes",
      "Weapon", "Off-hand", "Necklace", "Accessory", "Ring 1", "Ring 2", "Weapon 2", "Off-hand 2"};
  private static final int[] LEFT_COL = {0, 1, 2, 3, 4};
  /**
   * LEFT_COL, RIGHT_COL and UNDER together cover each of the 13 slot indices exactly once, so
   * every slots entry gets created and show can walk all of them without null checks.
   */
  private static final int[] RIGHT_COL = {5, 7, 9, 10, 8};
  /* the slots shown under the emblem */
  private static final int[] UNDER = {6, 11, 12};

  private final TextView name, sub, points, vClass, vSchool, vLevel, vHp, vMp, vSp,
      vAtk, vDef, vAcc, vEva, preview, selLabel, selName, selInfo;
  private final TextView unequip, apply;
  private final TextView bagBtn, viewBtn;
  private final TextView expText;
  private final TextView[] statVal = new TextView[5], statPlus = new TextView[5], tabs = new TextView[2];

  /* selected title id, 0 = none */
  private int titleNow = 0;
  private TextView titleChip;
  /**
   * Parallel lists: position i of titleIds belongs with position i of titleNames. Both are cleared
   * and refilled by every show.
   */
  private final ArrayList<Integer> titleIds = new ArrayList<>();
  private final ArrayList<String> titleNames = new ArrayList<>();
  private final Bar hpBar, mpBar, spBar, expBar;
  private final Emblem emblem;
  /**
   * Filled during construction through slotRow and the UNDER loop; all 13 entries are set before
   * the constructor returns.
   */
  private final SlotIcon[] slots = new SlotIcon[SLOT.length];
  /**
   * The larger copy of the selected tile in the bottom strip; it has no click listener of its own.
   */
  private final SlotIcon selIcon;
  private final View equipPage, statsPage;
  private final FrameLayout itemCard;
  private final TextView itemCardText;
  private final ItemInfoView itemCardInfo;
  private final LinearLayout statsList;
  private final float scale;

  /**
   * An empty string means nothing is worn in that slot; choose, unequip, showItemCard and
   * firstWorn all test isEmpty(), so entries are kept non-null.
   */
  private final String[] slotName = new String[SLOT.length];
  /** slot -> { grade, attackMin, attackMax, defense, wearLv } from the payload */
  private final int[][] slotInfo = new int[SLOT.length][5];
  /** unspent points the player set with + but has not applied yet */
  private final int[] pending = new int[5];
  /**
   * Base value per stat in STAT order; -1 when the payload field fails to parse, which showStats
   * renders as a dash.
   */
  private final int[] statBase = new int[5];
  /**
   * Item bonus per stat, listed under "From items" on the stats page.
   */
  private final int[] statItem = new int[5];
  /**
   * Unspent points as last reported by the game, never below zero; sumPending() may not exceed it.
   */
  private int statPoints;
  /**
   * Selected slot index, or -1 when nothing is selected.
   */
  private int chosen = -1;
  /**
   * The previous payload; show skips an identical one, and close and hide reset it to "" so the
   * next show always rebuilds.
   */
  private String last = "";

  /**
   * Builds the panel with the flag false: the version under the shared top bar, with editable
   * stats.
   */
  public CharPanel(final Context ctx) { this(ctx, false); }

  /** own=false is your own character; own=true views another player's
   *  character read-only. */
  public CharPanel(final Context ctx, final boolean own) {
    super(ctx);
    this.view = own;
    // All px conversions and painted sizes below depend on this factor, so it is set before any
    // child view is built.
    scale = ServerCard.pictureScale(ctx);
    // Tapping the dimmed backdrop closes the panel. Root is also clickable, so taps on the panel
    // body stop there instead of reaching this listener.
    setClickable(true);
    setBackgroundColor(0x66000000);
    setOnClickListener(new View.OnClickListener() {
      public void onClick(android.view.View v) { close(); }
    });
    // Gives every slot an empty name so isEmpty checks work before the first payload arrives.
    for (int i = 0; i < SLOT.length; i++) slotName[i] = "";

    /* Panel shell: a header with ◀/✕ close buttons at the edges. */
    LinearLayout root = new LinearLayout(ctx);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setClickable(true);
    root.setBackground(box(PANEL, EDGE, 10, 3));
    // Root gets 14 units of elevation and the item card 20, so the card draws above the panel
    // inside their shared host.
    float panelElev = Ui.dp(ctx);
    root.setElevation(14 * panelElev);

    /* Compact themed header: title plus clearly separated close actions. */
    FrameLayout top = new FrameLayout(ctx);
    GradientDrawable topBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xFF6A45B0, 0xFF3B2470});
    // Only the two top corners are rounded (x and y radius each), so the header sits flush on the
    // body below it.
    topBg.setCornerRadii(new float[] {
        10 * scale, 10 * scale, 10 * scale, 10 * scale, 0, 0, 0, 0});
    top.setBackground(topBg);
    /* ◀ back arrow in the left corner. */
    TextView back = metal(ctx, "\u25c0", 26);
    back.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) { close(); }
    });
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(78), px(44), Gravity.CENTER_VERTICAL | Gravity.START);
    lp.leftMargin = px(14);
    top.addView(back, lp);
    title = text(ctx, own ? "View Character" : "Character", 34, WHITE, false);
    title.setShadowLayer(4 * scale, 0f, 2 * scale, 0xCC000000);
    title.setGravity(Gravity.CENTER_VERTICAL);
    // The left margin of 118 clears the back button's 14 + 78 = 92 units, and the right margin of
    // 80 clears the close button's 12 + 48 = 60.
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    tlp.leftMargin = px(118);
    tlp.rightMargin = px(80);
    top.addView(title, tlp);
    /* ✕ close button in the right corner. */
    TextView x = metal(ctx, "\u2715", 30);
    x.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) { close(); }
    });
    FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(px(48), px(46), Gravity.CENTER_VERTICAL | Gravity.END);
    xlp.rightMargin = px(12);
    top.addView(x, xlp);
    root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(64)));
    /* your own character uses the shared top bar instead of this header */
    if (!own) top.setVisibility(android.view.View.GONE);

    LinearLayout body = new LinearLayout(ctx);
    body.setPadding(px(12), px(10), px(12), px(12));

    /* ---------- left: equipment / stats pages ---------- */
    LinearLayout left = new LinearLayout(ctx);
    left.setOrientation(LinearLayout.VERTICAL);
    LinearLayout tabBar = new LinearLayout(ctx);
    String[] labels = {"Equipment", "Stats"};
    for (int t = 0; t < 2; t++) {
      final int which = t;
      tabs[t] = text(ctx, labels[t], 26, WHITE, false);
      tabs[t].setGravity(Gravity.CENTER);
      tabs[t].setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { showTab(which); }
      });
      LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(px(255), px(48));
      tl.rightMargin = px(14);
      tabBar.addView(tabs[t], tl);
    }
    // -1 is MATCH_PARENT; the bar is as tall as its 48-unit tabs.
    left.addView(tabBar, new LinearLayout.LayoutParams(-1, px(48)));

    FrameLayout pages = new FrameLayout(ctx);
    // Stacks the equipment and stats pages in one frame; showTab makes exactly one of them
    // visible.
    pages.setBackground(box(INNER, 0x664A3A70, 6, 2));

    /* --- equipment page --- */
    LinearLayout equip = new LinearLayout(ctx);
    equipPage = equip;
    equip.setPadding(px(18), px(14), px(18), px(10));

    LinearLayout leftCol = new LinearLayout(ctx);
    leftCol.setOrientation(LinearLayout.VERTICAL);
    // Each row has weight 1 with zero height, so the five rows split the column height equally.
    for (int s : LEFT_COL) leftCol.addView(slotRow(ctx, s, false),
        new LinearLayout.LayoutParams(px(230), 0, 1));
    equip.addView(leftCol, new LinearLayout.LayoutParams(px(230), -1));

    LinearLayout center = new LinearLayout(ctx);
    center.setOrientation(LinearLayout.VERTICAL);
    center.setGravity(Gravity.CENTER_HORIZONTAL);
    // Besides showing the name, Emblem reads this text back to look up the player's avatar pick.
    name = text(ctx, "", 34, WHITE, false);
    name.setGravity(Gravity.CENTER);
    center.addView(name, new LinearLayout.LayoutParams(-1, -2));
    sub = text(ctx, "", 24, SOFT, false);
    sub.setGravity(Gravity.CENTER);
    sub.setPadding(0, px(6), 0, 0);
    center.addView(sub, new LinearLayout.LayoutParams(-1, -2));
    /* the click-through title chip: gold text, tap cycles your earned titles */
    titleChip = text(ctx, "", 22, GOLD, true);
    titleChip.setGravity(Gravity.CENTER);
    titleChip.setPadding(px(14), px(4), px(14), px(4));
    GradientDrawable tb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xE0241A44, 0xE0120C24});
    tb.setCornerRadius(px(8));
    tb.setStroke(px(2), GOLD);
    titleChip.setBackground(tb);
    // Starts hidden; showTitle shows it only once a payload lists earned titles and the panel is
    // not in view mode.
    titleChip.setVisibility(android.view.View.GONE);
    titleChip.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) { nextTitle(); }
    });
    LinearLayout.LayoutParams tlp2 = new LinearLayout.LayoutParams(-2, -2);
    tlp2.topMargin = px(6);
    tlp2.gravity = Gravity.CENTER_HORIZONTAL;
    center.addView(titleChip, tlp2);
    emblem = new Emblem(ctx);
    // Zero height with weight 1 lets the emblem take whatever height the name, chip and under-row
    // leave.
    center.addView(emblem, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout under = new LinearLayout(ctx);
    under.setGravity(Gravity.CENTER);
    // Each tile sits in its own wrapper with a caption. show hides slots 11 and 12 by hiding the
    // tile's direct parent, so the wrapper must stay that parent.
    for (int s : UNDER) {
      LinearLayout wrap = new LinearLayout(ctx);
      wrap.setOrientation(LinearLayout.VERTICAL);
      wrap.setGravity(Gravity.CENTER_HORIZONTAL);
      slots[s] = slotIcon(ctx, s);
      wrap.addView(slots[s], new LinearLayout.LayoutParams(px(70), px(70)));
      TextView tl = text(ctx, SLOT[s], 16, SOFT, false);
      tl.setGravity(Gravity.CENTER);
      wrap.addView(tl);
      under.addView(wrap, new LinearLayout.LayoutParams(px(104), -2));
    }
    center.addView(under, new LinearLayout.LayoutParams(-1, -2));
    equip.addView(center, new LinearLayout.LayoutParams(0, -1, 1));

    LinearLayout rightCol = new LinearLayout(ctx);
    rightCol.setOrientation(LinearLayout.VERTICAL);
    for (int s : RIGHT_COL) rightCol.addView(slotRow(ctx, s, true),
        new LinearLayout.LayoutParams(px(230), 0, 1));
    equip.addView(rightCol, new LinearLayout.LayoutParams(px(230), -1));

    pages.addView(equip, new FrameLayout.LayoutParams(-1, -1));

    /* --- stats page --- */
    ScrollView sv = new ScrollView(ctx);
    sv.setVerticalScrollBarEnabled(false);
    statsList = new LinearLayout(ctx);
    statsList.setOrientation(LinearLayout.VERTICAL);
    statsList.setPadding(px(26), px(18), px(26), px(18));
    /* EXP is the top row, its percentage drawn over the bar it fills */
    LinearLayout expRow = new LinearLayout(ctx);
    expRow.setGravity(Gravity.CENTER_VERTICAL);
    expRow.addView(text(ctx, "EXP", 24, SOFT, false),
        new LinearLayout.LayoutParams(px(80), -2));
    // A frame layers the percentage text over the bar at the same size.
    FrameLayout expTrack = new FrameLayout(ctx);
    expBar = new Bar(ctx, 0xFF3D8BF0, 0xFF1C4FB8);
    expTrack.addView(expBar, new FrameLayout.LayoutParams(-1, -1));
    expText = text(ctx, "", 18, WHITE, true);
    expText.setGravity(Gravity.CENTER);
    expText.setShadowLayer(3 * scale, 0f, scale, 0xFF000000);
    expTrack.addView(expText, new FrameLayout.LayoutParams(-1, -1));
    expRow.addView(expTrack, new LinearLayout.LayoutParams(0, px(30), 1));
    statsList.addView(expRow, new LinearLayout.LayoutParams(-1, px(44)));
    // Hidden in view mode. show rebuilds everything in statsList after child 0, so this row must
    // stay first.
    if (own) expRow.setVisibility(android.view.View.GONE);
    sv.addView(statsList);
    statsPage = sv;
    pages.addView(statsPage, new FrameLayout.LayoutParams(-1, -1));
    // Weight 1 lets the pages fill the height between the tab bar and the selection strip.
    LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, 0, 1);
    pl.topMargin = px(10);
    left.addView(pages, pl);

    /* bottom selection strip */
    LinearLayout sel = new LinearLayout(ctx);
    sel.setGravity(Gravity.CENTER_VERTICAL);
    sel.setPadding(px(12), px(8), px(12), px(8));
    sel.setBackground(box(INNER, 0x664A3A70, 6, 2));
    selIcon = new SlotIcon(ctx);
    sel.addView(selIcon, new LinearLayout.LayoutParams(px(96), px(96)));
    LinearLayout selText = new LinearLayout(ctx);
    selText.setOrientation(LinearLayout.VERTICAL);
    selText.setPadding(px(22), 0, px(10), 0);
    selLabel = text(ctx, "", 26, WHITE, false);
    selText.addView(selLabel);
    selName = text(ctx, "Tap an item", 22, SOFT, false);
    selName.setPadding(0, px(6), 0, 0);
    selText.addView(selName);
    selInfo = text(ctx, "", 20, GOLD, false);
    selInfo.setPadding(0, px(4), 0, 0);
    selText.addView(selInfo);
    sel.addView(selText, new LinearLayout.LayoutParams(0, -2, 1));
    viewBtn = metal(ctx, "View", 26);
    viewBtn.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) { showItemCard(); }
    });
    sel.addView(viewBtn, new LinearLayout.LayoutParams(px(165), px(58)));
    /* asks the game to unequip the chosen slot */
    unequip = metal(ctx, "Unequip", 26);
    unequip.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) {
        // The index check comes first because slotName[-1] would throw; it also blocks a tap on an
        // empty slot.
        if (chosen < 0 || slotName[chosen].isEmpty()) return;
        CylavikActivity.nativeSkill(12, chosen, 0);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      }
    });
    LinearLayout.LayoutParams ul = new LinearLayout.LayoutParams(px(165), px(58));
    ul.leftMargin = px(12);
    sel.addView(unequip, ul);
    // In view mode the strip keeps only View, so another player's gear cannot be unequipped from
    // here.
    if (own) unequip.setVisibility(android.view.View.GONE);
    LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, px(116));
    sl.topMargin = px(10);
    left.addView(sel, sl);

    // The weights 885 and 535 give the left side about 62% of the shared width, e.g. 885 of 1420
    // units.
    body.addView(left, new LinearLayout.LayoutParams(0, -1, 885));

    /* ---------- center: emblem + slots (built inside 'left' above) ---------- */

    /* ---------- right: status + stats ---------- */
    LinearLayout right = new LinearLayout(ctx);
    right.setOrientation(LinearLayout.VERTICAL);

    // row() adds a divider before every row except the first, because the section header is
    // already child 0.
    LinearLayout stats = section(ctx, "Character Status");
    vClass = row(ctx, stats, "Class");
    vSchool = row(ctx, stats, "School");
    vLevel = row(ctx, stats, "Level");
    hpBar = new Bar(ctx, 0xFFF04848, 0xFFB01E1E);
    vHp = barRow(ctx, stats, "HP", hpBar);
    mpBar = new Bar(ctx, 0xFF4A8CF0, 0xFF1E4FB0);
    vMp = barRow(ctx, stats, "MP", mpBar);
    spBar = new Bar(ctx, 0xFF4ADA5A, 0xFF1E9A2E);
    vSp = barRow(ctx, stats, "SP", spBar);
    right.addView(stats);

    LinearLayout basic = section(ctx, "Basic Stats");
    for (int i = 0; i < 5; i++) {
      LinearLayout r = new LinearLayout(ctx);
      r.setGravity(Gravity.CENTER_VERTICAL);
      r.setPadding(px(14), 0, px(10), 0);
      r.addView(text(ctx, STAT[i], 24, WHITE, false),
          new LinearLayout.LayoutParams(0, -2, 1));
      statVal[i] = text(ctx, "", 24, WHITE, false);
      statVal[i].setGravity(Gravity.END);
      /* tapping the number clears what you pended */
      final int k = i;
      statVal[i].setOnClickListener(new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
          if (pending[k] > 0) { pending[k] = 0; showStats(); }
        }
      });
      r.addView(statVal[i], new LinearLayout.LayoutParams(px(170), -2));
      // Only the flag-false panel gets the − and +10 buttons; + is built in both modes and hidden
      // by alpha in view mode.
      if (!own) {
        TextView minus = metal(ctx, "\u2212", 30);
        final int km = i;
        minus.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(android.view.View v) {
            if (pending[km] > 0) { pending[km]--; showStats(); }
          }
        });
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(px(60), px(32));
        ml.leftMargin = px(18);
        r.addView(minus, ml);
      }
      /* + adds a point; holding it keeps adding until the points run out */
      statPlus[i] = metal(ctx, "+", 30);
      final int kp = i;
      // Returns true for every event, so the view's own click handling never runs; the 0.94 scale
      // on press stands in for Ui.pressEffect.
      statPlus[i].setOnTouchListener(new android.view.View.OnTouchListener() {
        private int held;
        // Reposts itself until the button is released or the points run out; when sumPending
        // reaches statPoints it returns without reposting, which ends the repeat.
        private final Runnable more = new Runnable() {
          public void run() {
            if (sumPending() >= statPoints) { return; }
            /* accelerate the fill the longer it is held */
            int step = held > 40 ? 10 : held > 15 ? 3 : 1;
            // Run n sees held = n - 1, so runs 1-16 add one point, runs 17-41 add three and later
            // runs add ten. Runs 1-5 are followed by 120 ms waits and later runs by 60 ms waits.
            for (int n = 0; n < step && sumPending() < statPoints; n++) pending[kp]++;
            showStats();
            held++;
            statPlus[kp].postDelayed(this, held < 6 ? 120 : 60);
          }
        };
        public boolean onTouch(android.view.View v, android.view.MotionEvent e) {
          switch (e.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
              v.setScaleX(0.94f);
              v.setScaleY(0.94f);
              // A press adds one point at once, and the first repeat comes 380 ms later. Any
              // queued repeat is removed first, so two presses never run two loops.
              if (sumPending() < statPoints) { pending[kp]++; showStats(); }
              v.removeCallbacks(more);
              held = 0;
              v.postDelayed(more, 380);
              return true;
            // Release or cancel restores the size and stops the repeat; points already added stay
            // pending.
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
              v.setScaleX(1f);
              v.setScaleY(1f);
              v.removeCallbacks(more);
              return true;
          }
          return true;
        }
      });
      LinearLayout.LayoutParams pl2 = new LinearLayout.LayoutParams(px(60), px(32));
      pl2.leftMargin = px(10);
      r.addView(statPlus[i], pl2);
      if (!own) {
        // Adds up to ten points but stops when points run out; with 4 points left it adds 4.
        TextView ten = metal(ctx, "+10", 22);
        final int kt = i;
        ten.setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(android.view.View v) {
            for (int n = 0; n < 10 && sumPending() < statPoints; n++) pending[kt]++;
            showStats();
          }
        });
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(px(66), px(32));
        ml.leftMargin = px(10);
        r.addView(ten, ml);
      }
      basic.addView(r, new LinearLayout.LayoutParams(-1, px(33)));
      /* hairline between the stat rows */
      if (i < 4) basic.addView(line(ctx), lineParams());
    }
    /* the unspent-points row and its Apply button */
    LinearLayout pointsRow = new LinearLayout(ctx);
    pointsRow.setGravity(Gravity.CENTER_VERTICAL);
    pointsRow.setPadding(px(14), px(4), px(6), px(6));
    points = text(ctx, "", 25, GOLD, false);
    pointsRow.addView(points, new LinearLayout.LayoutParams(0, -2, 1));
    apply = metal(ctx, "Apply", 26);
    apply.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) { applyStats(); }
    });
    pointsRow.addView(apply, new LinearLayout.LayoutParams(px(180), px(42)));
    basic.addView(pointsRow);
    // In view mode the points row and Apply are hidden along with the − and +10 buttons.
    if (own) pointsRow.setVisibility(android.view.View.GONE);
    LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
    bl.topMargin = px(10);
    right.addView(basic, bl);

    LinearLayout combat = section(ctx, "Combat");
    vAtk = row(ctx, combat, "Attack");
    vDef = row(ctx, combat, "Defense");
    vAcc = row(ctx, combat, "Accuracy");
    vEva = row(ctx, combat, "Evasion");
    // Shown by showStats whenever any point is pending, as a reminder that the numbers above are
    // unchanged until Apply.
    preview = text(ctx, "Preview: + not applied yet", 17, GREEN, false);
    preview.setGravity(Gravity.END);
    preview.setPadding(0, 0, px(14), px(4));
    preview.setVisibility(android.view.View.GONE);
    combat.addView(preview);
    LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, 0, 1);
    cl.topMargin = px(10);
    right.addView(combat, cl);

    /* Bag closes the panel and sends key code 37 (KEYCODE_I) to the game */
    LinearLayout menuRow = new LinearLayout(ctx);
    bagBtn = metal(ctx, "Bag", 26);
    bagBtn.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) {
        close();
        // A down followed by an up is sent as a single key press after the panel has closed.
        SDLActivity.onNativeKeyDown(37);
        SDLActivity.onNativeKeyUp(37);
      }
    });
    menuRow.addView(bagBtn, new LinearLayout.LayoutParams(0, -1, 1));
    TextView details = metal(ctx, "Details", 26);
    details.setOnClickListener(new android.view.View.OnClickListener() {
      // Switches to the stats page instead of opening anything new.
      public void onClick(android.view.View v) { showTab(1); }
    });
    LinearLayout.LayoutParams dpar = new LinearLayout.LayoutParams(0, -1, 1);
    dpar.leftMargin = px(14);
    menuRow.addView(details, dpar);
    if (own) bagBtn.setVisibility(android.view.View.GONE);
    LinearLayout.LayoutParams ml2 = new LinearLayout.LayoutParams(-1, px(54));
    ml2.topMargin = px(12);
    right.addView(menuRow, ml2);

    LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, -1, 535);
    rl.leftMargin = px(14);
    body.addView(right, rl);

    root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    // Full-panel dimmed overlay; tapping the overlay or the card hides only the card, and close()
    // also hides it first.
    itemCard = new FrameLayout(ctx);
    itemCard.setBackgroundColor(0x99000000);
    itemCard.setClickable(true);
    itemCard.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) { itemCard.setVisibility(android.view.View.GONE); }
    });
    itemCardText = text(ctx, "", 26, WHITE, false);
    // Overrides the single-line setting from text() so the summary can span several lines.
    itemCardText.setSingleLine(false);
    itemCardText.setLineSpacing(px(8), 1f);
    itemCardText.setPadding(px(34), px(24), px(34), px(10));
    /* a framed card instead of a bare floating line of text */
    LinearLayout icBox = new LinearLayout(ctx);
    icBox.setOrientation(LinearLayout.VERTICAL);
    icBox.setBackground(box(PANEL, GOLD, 10, 3));
    // The card is clickable with its own close listener, so taps on it are handled there.
    icBox.setClickable(true);
    icBox.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) { itemCard.setVisibility(android.view.View.GONE); }
    });
    icBox.addView(itemCardText);
    /* the server's item text, shown below the summary */
    itemCardInfo = new ItemInfoView(ctx, scale, 21);
    itemCardInfo.setPadding(px(34), 0, px(34), px(24));
    // Fixed 620 x 520 unit area for the text from ItemInfoView.request.
    icBox.addView(itemCardInfo, new android.widget.LinearLayout.LayoutParams(px(620), px(520)));
    itemCard.addView(icBox, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));
    itemCard.setVisibility(android.view.View.GONE);
    itemCard.setElevation(20 * panelElev);

    /* The view popup takes most of the screen, capped at 1465 x 900 scaled px. */
    int sw = getResources().getDisplayMetrics().widthPixels;
    int sh = getResources().getDisplayMetrics().heightPixels;
    int bigW = Math.min((int) (Math.max(sw, sh) * 0.96f), px(1465));
    int bigH = Math.min((int) (Math.min(sw, sh) * 0.96f), px(900));
    /* the item card covers the whole panel */
    FrameLayout host = new FrameLayout(ctx);
    host.addView(root, new FrameLayout.LayoutParams(-1, -1));
    host.addView(itemCard, new FrameLayout.LayoutParams(-1, -1));
    if (!own) {
      /* own character: full screen under the shared top bar */
      setBackgroundColor(0x9307090D);
      // Removes the backdrop-close listener, since the panel fills the screen in this mode; the
      // bar's runnable calls close() instead.
      setOnClickListener(null);
      // Created only in this branch; show writes level and name to it only when it is non-null.
      topRight = new TextView(ctx);
      addView(MainTabs.bar(ctx, scale, 1, new Runnable() {
        public void run() { close(); }
      }, topRight), new FrameLayout.LayoutParams(-1, px(80), Gravity.TOP));
      FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(-1, -1);
      // The host starts 94 units down, below the 80-unit bar, leaving a 14-unit gap.
      hl.topMargin = px(94);
      hl.leftMargin = px(16);
      hl.rightMargin = px(16);
      hl.bottomMargin = px(14);
      addView(host, hl);
    } else {
      // The fixed-size popup is centered over the dimmed backdrop, whose tap still closes it.
      addView(host, new FrameLayout.LayoutParams(bigW, bigH, Gravity.CENTER));
    }
    // Opens on the equipment page and applies the initial tab styling.
    showTab(0);
  }

  /**
   * Label, bar and value in one row; the bar takes the width left after the 66-unit label and
   * 150-unit value. The value TextView is returned so setBar can write to it.
   */
  private TextView barRow(Context ctx, LinearLayout parent, String label, Bar bar) {
    LinearLayout r = new LinearLayout(ctx);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(px(16), 0, px(16), 0);
    r.addView(text(ctx, label, 24, WHITE, false), new LinearLayout.LayoutParams(px(66), -2));
    r.addView(bar, new LinearLayout.LayoutParams(0, px(20), 1));
    TextView val = text(ctx, "", 23, WHITE, false);
    val.setGravity(Gravity.END);
    r.addView(val, new LinearLayout.LayoutParams(px(150), -2));
    parent.addView(r, new LinearLayout.LayoutParams(-1, px(31)));
    return val;
  }

  /** A titled section box. */
  private LinearLayout section(Context ctx, String title) {
    // The header is the section's first child; row() uses that when deciding where dividers go.
    LinearLayout s = new LinearLayout(ctx);
    s.setOrientation(LinearLayout.VERTICAL);
    s.setBackground(box(INNER, 0x664A3A70, 6, 2));
    TextView h = text(ctx, title, 27, WHITE, false);
    h.setGravity(Gravity.CENTER_VERTICAL);
    h.setPadding(px(16), 0, 0, 0);
    GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xFF4B3480, 0xFF2E2050});
    hb.setCornerRadii(new float[] {6 * scale, 6 * scale, 6 * scale, 6 * scale, 0, 0, 0, 0});
    h.setBackground(hb);
    s.addView(h, new LinearLayout.LayoutParams(-1, px(36)));
    return s;
  }

  /** A thin divider line. */
  private View line(Context ctx) {
    android.view.View v = new android.view.View(ctx);
    v.setBackgroundColor(LINE);
    return v;
  }

  /**
   * At least one pixel tall, with 10-unit side insets.
   */
  private LinearLayout.LayoutParams lineParams() {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, px(1.5f)));
    lp.leftMargin = px(10);
    lp.rightMargin = px(10);
    return lp;
  }

  private TextView row(Context ctx, LinearLayout parent, String label) {
    LinearLayout r = new LinearLayout(ctx);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(px(16), 0, px(16), 0);
    r.addView(text(ctx, label, 24, WHITE, false), new LinearLayout.LayoutParams(0, -2, 1));
    TextView val = text(ctx, "", 24, WHITE, false);
    val.setGravity(Gravity.END);
    r.addView(val);
    // The child count is checked before the row is added: with only the header present, no divider
    // is added; each later row gets one above it.
    if (parent.getChildCount() > 1) parent.addView(line(ctx), lineParams());
    parent.addView(r, new LinearLayout.LayoutParams(-1, px(31)));
    return val;
  }

  /** One name/value row of the stats page. */
  private void statsRow(String k, String v, int color) {
    Context ctx = getContext();
    LinearLayout r = new LinearLayout(ctx);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.addView(text(ctx, k, 24, SOFT, false), new LinearLayout.LayoutParams(0, -2, 1));
    r.addView(text(ctx, v, 24, color, false));
    statsList.addView(r, new LinearLayout.LayoutParams(-1, px(40)));
  }

  private void statsHeader(String h) {
    TextView t = text(getContext(), h, 25, GOLD, false);
    t.setPadding(0, px(14), 0, px(4));
    statsList.addView(t);
    statsList.addView(line(getContext()), new LinearLayout.LayoutParams(-1, Math.max(1, px(1.5f))));
  }

  /** Shows the panel and refreshes it when the payload has changed. */
  void show(String payload) {
    // Fades in only when going from hidden to visible, so repeated calls do not restart the
    // animation.
    if (getVisibility() != View.VISIBLE) {
      setVisibility(View.VISIBLE);
      /* fade in */
      setAlpha(0f);
      animate().alpha(1f).setDuration(160).start();
    }
    /* keep the panel on top */
    bringToFront();
    if (payload == null || payload.equals(last)) return;
    last = payload;
    /* lines: [0] char, [1] stat block, [2] derived, [3..] equipment and title rows */
    String[] lines = payload.split("\n");
    // Payloads with fewer than three lines leave all previous content in place, though last has
    // already been updated.
    if (lines.length < 3) return;
    // The limit of -1 keeps trailing empty fields, so field positions stay aligned when values are
    // blank.
    String[] c = lines[0].split("\t", -1);
    String[] s = lines[1].split("\t", -1);
    String[] d = lines[2].split("\t", -1);

    long exp = 0, expMax = 0;
    // Needs at least eight fields: name, level, class, school, exp, exp max, points and bright,
    // plus an optional ninth shown as "#" after the level.
    if (c.length >= 8) {
      name.setText(c[0]);
      if (topRight != null) topRight.setText("Lv. " + c[1] + "  " + c[0]);
      int cls = parse(c[2]);
      int school = parse(c[3]);
      String id = c.length > 8 ? c[8].trim() : "";
      String className = HudViews.className(cls);
      sub.setText(className + "  \u00b7  Lv. " + c[1] + (id.isEmpty() ? "" : "  \u00b7  #" + id));
      vClass.setText(className);
      vSchool.setText(school >= 0 && school < SCHOOL.length ? SCHOOL[school] : "-");
      vLevel.setText(c[1]);
      exp = parseL(c[4]);
      expMax = parseL(c[5]);
      // Exp 250 of 1000 gives fraction 0.25 and text "25.00%"; the fraction is clamped to 0..1,
      // and a max of zero leaves the bar empty and the text blank.
      expBar.fraction = expMax > 0 ? Math.max(0f, Math.min(1f, (float) exp / expMax)) : 0f;
      expBar.invalidate();
      /* EXP percentage with two decimals */
      expText.setText(expMax > 0 ? String.format(Locale.US, "%.2f%%", exp * 100.0 / expMax) : "");
      /* a changed point total resets whatever was pending */
      int fresh = Math.max(0, parse(c[6]));
      // Pending points are reset only when the total changes, so repeat payloads keep unapplied
      // choices: with 5 points and 3 pending, another 5 keeps them and a 4 clears them.
      if (fresh != statPoints) {
        statPoints = fresh;
        for (int i = 0; i < 5; i++) pending[i] = 0;
      }
      if (view) title.setText("View Character - " + c[0]);
      emblem.cls = cls;
      emblem.invalidate();
      // When either bit of 0x30 is set in the class value, the Weapon 2 and Off-hand 2 tiles are
      // shown; otherwise their wrappers are hidden.
      boolean evolved = (cls & 0x30) != 0;
      int[] under = {11, 12};
      for (int u : under) {
        // Reaches the wrapper built in the UNDER loop through the tile's parent.
        android.view.View w = slots[u] != null && slots[u].getParent() instanceof android.view.View
            ? (android.view.View) slots[u].getParent() : null;
        if (w != null) w.setVisibility(evolved ? android.view.View.VISIBLE : android.view.View.GONE);
      }
    }
    // The first five fields are base values and the next five item bonuses, both in STAT order; a
    // shorter line keeps the previous numbers.
    if (s.length >= 10) {
      for (int i = 0; i < 5; i++) {
        statBase[i] = parse(s[i]);
        statItem[i] = parse(s[5 + i]);
      }
    }
    // Runs even when the stat line was too short, so labels and button states always match
    // statPoints and pending.
    showStats();
    // Needs at least 19 fields: 0-1 attack range, 2-4 defense, accuracy and evasion, 5-10 HP, MP
    // and SP current and max, and 11-18 the power and resistance grid.
    if (d.length >= 19) {
      vAtk.setText(d[0] + " ~ " + d[1]);
      vDef.setText(d[2]);
      vAcc.setText(d[3]);
      vEva.setText(d[4]);
      setBar(hpBar, vHp, d[5], d[6]);
      setBar(mpBar, vMp, d[7], d[8]);
      setBar(spBar, vSp, d[9], d[10]);

      /* the stats grid - rebuilt each payload so it never accumulates rows */
      while (statsList.getChildCount() > 1) statsList.removeViewAt(1);
      statsHeader("Power");
      statsRow("Melee", d[11], WHITE);
      statsRow("Shooting", d[12], WHITE);
      statsRow("Magic", d[13], WHITE);
      statsHeader("Resistance");
      statsRow("Fire", d[14], WHITE);
      statsRow("Ice", d[15], WHITE);
      statsRow("Electric", d[16], WHITE);
      statsRow("Poison", d[17], WHITE);
      statsRow("Spirit", d[18], WHITE);
      statsHeader("From items");
      for (int i = 0; i < 5; i++) {
        statsRow(STAT[i], statItem[i] > 0 ? "+" + statItem[i] : "0",
            statItem[i] > 0 ? GREEN : SOFT);
      }
      // "Other" appears only on the flag-false panel and only when the character line parsed,
      // since exp and expMax are still 0 otherwise.
      if (c.length >= 8 && !view) {
        statsHeader("Other");
        statsRow("Bright", c[7] + "%", WHITE);
        statsRow("EXP", exp + " / " + expMax, WHITE);
      }
    }

    /* equipment rows: index, id, name, then optionally grade, atkMin, atkMax,
     * def, wearLv. A row starting with "T" lists the titles as id:name pairs. */
    for (int i = 0; i < SLOT.length; i++) { slots[i].id = -1; slots[i].grade = 0; slotName[i] = ""; slotInfo[i] = new int[] {0,0,0,0,0}; }
    titleIds.clear();
    titleNames.clear();
    // With no "T" row in the payload, no title is selected and the chip stays hidden.
    titleNow = 0;
    for (int m = 3; m < lines.length; m++) {
      String[] f = lines[m].split("\t", -1);
      // Field 1 is the selected title id and field 3 a comma list; for "T\t7\t\t7:Hero,9:Sage" the
      // ids are 7 and 9 and title 7 is selected. Entries with no colon, or a colon first, are
      // skipped.
      if (f.length >= 4 && "T".equals(f[0])) {
        titleNow = Math.max(0, parse(f[1]));
        for (String e : f[3].split(",")) {
          int col = e.indexOf(':');
          if (col > 0) {
            titleIds.add(parse(e.substring(0, col)));
            titleNames.add(e.substring(col + 1));
          }
        }
        continue;
      }
      // Rows with fewer than three fields are skipped, as are indices outside 0..12; an unparsable
      // index becomes -1.
      if (f.length < 3) continue;
      int idx = parse(f[0]);
      if (idx < 0 || idx >= SLOT.length) continue;
      slots[idx].id = parseL(f[1]);
      slotName[idx] = f[2];
      // Grade and the item numbers are read only from full eight-field rows; shorter rows keep the
      // zeros set above.
      if (f.length >= 8)
        for (int k = 0; k < 5; k++) slotInfo[idx][k] = Math.max(0, parse(f[3 + k]));
      // The tile draws a "+N" badge from this grade when it is above zero.
      slots[idx].grade = slotInfo[idx][0];
    }

    /* keep the selection on a worn item: the weapon, else the first worn slot */
    if (chosen < 0 || slotName[chosen].isEmpty())
      chosen = !slotName[5].isEmpty() ? 5 : firstWorn();
    // choose also runs with -1, which clears the highlight and resets the strip to "Tap an item".
    choose(chosen);
    showTitle();
  }

  /** The cycling title chip: shows the selected title in gold, or a neutral
   *  "None (hidden)" when none is selected. Hidden in view mode. */
  private void showTitle() {
    if (titleChip == null) return;
    if (view || titleIds.isEmpty()) { titleChip.setVisibility(android.view.View.GONE); return; }
    /* titleNow 0 means none; otherwise look it up in the earned list */
    String label = "None (hidden)";
    // The last matching id wins. The two replace calls shorten two long name prefixes so the label
    // fits on the single-line chip.
    for (int i = 0; i < titleIds.size(); i++)
      if (titleIds.get(i) == titleNow)
        label = titleNames.get(i).replace("1st to Lv 100 - ", "1st Lv100 ")
            .replace("1st to Lv 135 - ", "1st Lv135 ");
    titleChip.setText("Title:  " + label + "   \u25b8");
    titleChip.setTextColor(titleNow > 0 ? GOLD : SOFT);
    titleChip.setVisibility(android.view.View.VISIBLE);
  }

  /** Advance to the next earned title, wrapping back to "none". */
  private void nextTitle() {
    // Cycles through each earned title and then a "none" position. With ids [7, 9] and 9 selected,
    // idx goes from 1 to 2, which equals the size, so 0 is sent; the next tap finds no match, so
    // idx goes from -1 to 0 and 7 is sent.
    if (titleIds.isEmpty()) return;
    /* find the current position in the earned list */
    int idx = -1;
    for (int i = 0; i < titleIds.size(); i++) if (titleIds.get(i) == titleNow) idx = i;
    idx = (idx + 1) % (titleIds.size() + 1);
    titleNow = idx >= titleIds.size() ? 0 : titleIds.get(idx);
    /* 0 clears the selected title */
    CylavikActivity.nativeSkill(14, titleNow, 0);
    showTitle();
  }

  /**
   * Returns the lowest worn slot index, or -1 when nothing is worn.
   */
  private int firstWorn() {
    for (int i = 0; i < SLOT.length; i++) if (!slotName[i].isEmpty()) return i;
    return -1;
  }

  /**
   * The fraction is not capped above here (Bar.onDraw caps it at 1). A max that fails to parse or
   * is zero leaves the bar empty and shows a dash.
   */
  private void setBar(Bar b, TextView v, String cur, String max) {
    long c = parseL(cur), m = parseL(max);
    b.fraction = m > 0 ? Math.max(0f, (float) c / m) : 0f;
    b.invalidate();
    v.setText(m > 0 ? c + " / " + m : "—");
  }

  /**
   * Sum of the five pending counts; the + handlers compare it with statPoints before each
   * increment.
   */
  private int sumPending() {
    int total = 0;
    for (int p : pending) total += p;
    return total;
  }

  /**
   * Derives the stat labels and button states from statBase, pending and statPoints alone, so it
   * can be called after any change to them.
   */
  private void showStats() {
    /* points left = what the game grants minus what this screen already spent */
    int left = statPoints - sumPending();
    for (int i = 0; i < 5; i++) {
      int base = statBase[i];
      // A base of -1 from a failed parse shows as a dash. With base 40 and 3 pending, the text is
      // "40  +3", and the span colors "  +3" green.
      String k = base < 0 ? "—" : String.valueOf(base);
      if (pending[i] > 0) {
        android.text.SpannableString ss = new android.text.SpannableString(
            k + "  +" + pending[i]);
        ss.setSpan(new android.text.style.ForegroundColorSpan(GREEN), k.length(), ss.length(), 0);
        statVal[i].setText(ss);
      } else {
        statVal[i].setText(k);
      }
      /* + is live and readable only while there are points to place */
      boolean add = !view && left > 0;
      statPlus[i].setEnabled(add);
      if (!add) { statPlus[i].setScaleX(1f); statPlus[i].setScaleY(1f); }
      // Alpha 0 hides + in view mode while it keeps its space in the row; with no points left it
      // stays visible at 0.35 but disabled.
      statPlus[i].setAlpha(view ? 0f : add ? 1f : 0.35f);
    }
    points.setText("Available Points: " + left);
    boolean any = sumPending() > 0;
    apply.setEnabled(any);
    apply.setAlpha(any ? 1f : 0.45f);
    preview.setVisibility(any ? android.view.View.VISIBLE : android.view.View.GONE);
  }

  /**
   * Pending points are cleared locally right after the calls, without waiting for the game; the
   * next payload brings the new base values and point total.
   */
  private void applyStats() {
    /* one engine call per base stat that actually changed */
    for (int i = 0; i < 5; i++)
      if (pending[i] > 0) CylavikActivity.nativeSkill(13, STAT_ID[i], pending[i]);
    for (int i = 0; i < 5; i++) pending[i] = 0;
    showStats();
  }

  /**
   * A tile is highlighted only when it is both chosen and worn. The strip's icon, text and button
   * states follow the same worn test, so View and Unequip are disabled on empty slots.
   */
  private void choose(int slot) {
    chosen = slot;
    for (int i = 0; i < SLOT.length; i++) {
      slots[i].on = (i == slot) && slot >= 0 && !slotName[i].isEmpty();
      slots[i].invalidate();
    }
    boolean worn = (slot >= 0 && !slotName[slot].isEmpty());
    selIcon.id = worn ? slots[slot].id : -1;
    selIcon.grade = worn ? slotInfo[slot][0] : 0;
    selIcon.invalidate();
    selLabel.setText(slot >= 0 ? "Equipped " + SLOT[slot] : "Equipment");
    selName.setText(worn ? slotName[slot] : (slot >= 0 ? "Nothing worn here" : "Tap an item"));
    selInfo.setText(worn ? info(slot) : "");
    viewBtn.setEnabled(worn);
    viewBtn.setAlpha(worn ? 1f : 0.45f);
    unequip.setEnabled(worn);
    unequip.setAlpha(worn ? 1f : 0.45f);
  }

  /**
   * With grade 3, attack 10-15, defense 0 and level 20, the result is "+3   Attack 10 ~ 15   Lv.
   * 20". Attack is listed only when its max is above zero, and trim drops the trailing spaces.
   */
  private String info(int slot) {
    int[] i = slotInfo[slot];
    StringBuilder sb = new StringBuilder();
    if (i[0] > 0) sb.append("+").append(i[0]).append("   ");
    if (i[2] > 0) sb.append("Attack ").append(i[1]).append(" ~ ").append(i[2]).append("   ");
    if (i[3] != 0) sb.append("Defense ").append(i[3]).append("   ");
    if (i[4] > 0) sb.append("Lv. ").append(i[4]);
    return sb.toString().trim();
  }

  /**
   * Does nothing unless the chosen slot is worn. The span covers the name plus "  +N" (3
   * characters plus the digits): "Blade" with grade 7 gives 5 + 1 + 3 = 9 gold characters at 1.2
   * times size.
   */
  private void showItemCard() {
    if (chosen < 0 || slotName[chosen].isEmpty()) return;
    int[] i = slotInfo[chosen];
    StringBuilder sb = new StringBuilder();
    sb.append(slotName[chosen]).append(i[0] > 0 ? "  +" + i[0] : "").append("\n");
    sb.append(SLOT[chosen]).append("\n");
    if (i[2] > 0) sb.append("Attack: ").append(i[1]).append(" ~ ").append(i[2]).append("\n");
    if (i[3] != 0) sb.append("Defense: ").append(i[3]).append("\n");
    if (i[4] > 0) sb.append("Level needed: ").append(i[4]).append("\n");
    sb.append("(tap to close)");
    android.text.SpannableString ss = new android.text.SpannableString(sb.toString());
    int title = slotName[chosen].length() + (i[0] > 0 ? String.valueOf(i[0]).length() + 3 : 0);
    ss.setSpan(new android.text.style.ForegroundColorSpan(GOLD), 0, title, 0);
    ss.setSpan(new android.text.style.RelativeSizeSpan(1.2f), 0, title, 0);
    itemCardText.setText(ss);
    /* request the detail text for this slot: source (4 in view mode, else 1) in the high bits */
    itemCardInfo.request((view ? 4 : 1) << 16 | chosen);
    itemCard.setVisibility(android.view.View.VISIBLE);
  }

  /** Redraw icons only - texture is re-read by the view itself. */
  void iconsChanged() {
    if (getVisibility() != View.VISIBLE) return;
    for (SlotIcon b : slots) b.invalidate();
    selIcon.invalidate();
  }

  /** One frame of the viewed character's model spin; used only in view mode
   *  while the panel is visible. */
  void modelFrame(int frame, int total, Bitmap b) {
    // Ignored on the flag-false panel and while hidden, so the Emblem keeps no frames there.
    if (!view || getVisibility() != View.VISIBLE) return;
    emblem.frame(frame, total, b);
  }

  /** The character display: spinning model frames in view mode, else a
   *  portrait or a drawn class badge on a pedestal. */
  private final class Emblem extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Every frame of one lap, in angle order; nulls where a frame has not
     *  arrived yet. */
    private Bitmap[] frames = new Bitmap[0];
    /**
     * Drag rotation in radians. It is never wrapped; now() folds it into the frame range.
     */
    private float angle;
    private float lastX;
    Emblem(Context ctx) { super(ctx); }
    /**
     * Class value set by show; it picks the portrait, halo color and badge.
     */
    int cls;

    /** Stores one frame; frame 0 or a new lap size starts a new lap. */
    void frame(int idx, int total, Bitmap b) {
      // Rejects a bad index or size and null bitmaps.
      if (total <= 0 || idx < 0 || idx >= total || b == null) return;
      // A new lap size or frame 0 discards every stored frame; only frame 0 also resets the angle
      // to face the first frame.
      if (frames.length != total || idx == 0) { frames = new Bitmap[total]; if (idx == 0) angle = 0; }
      frames[idx] = b;
      invalidate();
    }

    /** Drops all frames. */
    void clear() {
      // With no frames, the Emblem draws the portrait or badge and no longer takes touches.
      frames = new Bitmap[0];
      invalidate();
    }

    /** The stored frame whose angle is closest to the current drag angle. */
    private Bitmap now() {
      int n = frames.length;
      if (n == 0) return null;
      // With 36 frames each covers about 0.1745 rad, so angle 1.0 rounds to frame 6. Angle -0.2
      // gives -1, which the next two steps turn into frame 35.
      int i = Math.round(angle / (float) (Math.PI * 2 / n));
      i %= n;
      if (i < 0) i += n;
      /* frames may be missing, so step outward to the nearest stored one */
      for (int s = 0; s < n; s++) {
        Bitmap a = frames[(i + s) % n], c = frames[((i - s) % n + n) % n];
        if (a != null) return a;
        if (c != null) return c;
      }
      return null;
    }

    /** Dragging sideways spins the model. */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent e) {
      // Returning false with no frames lets the touch pass to the views underneath.
      if (frames.length == 0) return false;
      if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
        lastX = e.getX();
        // Stops ancestors from taking over the drag once it starts on the model.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      }
      if (e.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
        // Movement is converted to dp and scaled by 0.012 rad per dp, so a 100 dp drag turns the
        // model 1.2 rad.
        angle += (e.getX() - lastX) / getResources().getDisplayMetrics().density * 0.012f;
        lastX = e.getX();
        invalidate();
      }
      return true;
    }

    @Override
    protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight(), cx = w / 2f;
      // The pedestal radius is limited by both width and height so the ellipse fits either shape
      // of view.
      float r = Math.min(w * 0.42f, h * 0.55f);
      float floorY = h * 0.86f;

      /* the pedestal: a glowing disc with three rings */
      p.setStyle(Paint.Style.FILL);
      p.setShader(new RadialGradient(cx, floorY, r,
          0x667A5AD0, 0x00201040, Shader.TileMode.CLAMP));
      // The disc is flattened to 0.28 of its radius to read as a floor ellipse.
      c.drawOval(new RectF(cx - r, floorY - r * 0.28f, cx + r, floorY + r * 0.28f), p);
      p.setShader(null);
      p.setStyle(Paint.Style.STROKE);
      for (int i = 0; i < 3; i++) {
        // The rings shrink by 22% each, to radii 1, 0.78 and 0.56 of r, with thinner strokes
        // inward.
        float k = 1f - i * 0.22f;
        p.setStrokeWidth(Math.max(1, (2.5f - i * 0.6f) * scale));
        p.setColor(i == 0 ? 0xAA9A7BD8 : 0x667A5AD0);
        c.drawOval(new RectF(cx - r * k, floorY - r * 0.26f * k,
            cx + r * k, floorY + r * 0.26f * k), p);
      }
      p.setColor(0xFFFFFFFF); // the rings' alpha would fade the portrait and badge shaders

      // Model frames are used only in view mode; otherwise, and before any frame arrives, the
      // portrait or badge path below runs.
      Bitmap live = view ? now() : null;
      /* the model frame, scaled to fit and standing on the pedestal */
      if (live != null) {
        // The frame is first sized to 98% of the view height; if that is too wide, it is refit to
        // the view width. A 200 x 400 frame in a 600 x 500 view draws 245 x 490, with its bottom
        // 0.12 r below the floor line.
        float show = h * 0.98f, ratio = live.getWidth() * show / live.getHeight(), fit = show;
        if (ratio > w) { fit = live.getHeight() * w / live.getWidth(); ratio = w; }
        p.setStyle(Paint.Style.FILL);
        p.setFilterBitmap(true);
        p.setShader(null);
        p.setColor(0xFFFFFFFF);
        c.drawBitmap(live, null, new android.graphics.RectF(
            cx - ratio / 2f, floorY + r * 0.12f - fit, cx + ratio / 2f, floorY + r * 0.12f), p);
        return;
      }
      /* portrait: the player's own avatar pick, else the class portrait */
      Bitmap portrait = AvatarPicker.own(name.getText().toString());
      if (portrait == null) portrait = HudViews.avatar(cls);
      if (portrait != null) {
        // The portrait is drawn into a square of side ph; the matrix scales x and y separately to
        // fill it, then rounds its corners.
        float ph = Math.min(w * 0.7f, h * 0.8f);
        android.graphics.RectF pic = new android.graphics.RectF(
            cx - ph / 2f, Math.max(0, floorY - ph * 1.02f), cx + ph / 2f,
            Math.max(0, floorY - ph * 1.02f) + ph);
        /* class-tinted halo behind the portrait */
        p.setStyle(Paint.Style.FILL);
        // The halo takes the class color's RGB with alpha forced to 0x55, fading to transparent at
        // the edge.
        p.setShader(new RadialGradient(cx, pic.centerY(), ph * 0.75f,
            0x55000000 | (0x00FFFFFF & HudViews.classColor(cls)), 0x00000000,
            Shader.TileMode.CLAMP));
        c.drawCircle(cx, pic.centerY(), ph * 0.75f, p);
        android.graphics.BitmapShader sh = new android.graphics.BitmapShader(
            portrait, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
        android.graphics.Matrix mtx = new android.graphics.Matrix();
        mtx.setScale(ph / portrait.getWidth(), ph / portrait.getHeight());
        mtx.postTranslate(pic.left, pic.top);
        sh.setLocalMatrix(mtx);
        p.setShader(sh);
        p.setFilterBitmap(true);
        c.drawRoundRect(pic, 8 * scale, 8 * scale, p);
        p.setShader(null);
        /* gold gradient border and a thin inner ring */
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4 * scale);
        p.setShader(new android.graphics.LinearGradient(0f, pic.top, 0f, pic.bottom,
            0xFFE8C46A, 0xFF9C7A2E, android.graphics.Shader.TileMode.CLAMP));
        c.drawRoundRect(pic, 8 * scale, 8 * scale, p);
        p.setShader(null);
        p.setStrokeWidth(1.5f * scale);
        p.setColor(0xFF9A7BD8);
        c.drawRoundRect(new android.graphics.RectF(pic.left + 5 * scale, pic.top + 5 * scale,
            pic.right - 5 * scale, pic.bottom - 5 * scale), 6 * scale, 6 * scale, p);
        return;
      }
      // Fallback when no portrait is found: a disc with the class color glow and an icon for the
      // class.
      int glow = HudViews.classColor(cls);
      float rr = Math.min(w * 0.3f, h * 0.3f);
      float cy = h * 0.44f;

      /* class-tinted glow behind the badge */
      p.setStyle(Paint.Style.FILL);
      p.setShader(new RadialGradient(cx, cy, 1.25f * rr,
          0x55000000 | (0x00FFFFFF & glow), 0x00000000, Shader.TileMode.CLAMP));
      c.drawCircle(cx, cy, 1.25f * rr, p);

      p.setShader(new LinearGradient(0, cy - rr, 0, cy + rr,
          0xFF2E2448, 0xFF120E1E, Shader.TileMode.CLAMP));
      c.drawCircle(cx, cy, rr, p);
      p.setShader(null);

      /* gold rim plus an inner ring in the class color */
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(4 * scale);
      p.setColor(0xFFE7C77F);
      c.drawCircle(cx, cy, rr, p);
      p.setStrokeWidth(1.5f * scale);
      p.setColor(glow);
      c.drawCircle(cx, cy, rr * 0.86f, p);
      String cn = HudViews.className(cls);
      int inner = (int) (rr * 1.1f);
      // Archer gets a hand-drawn bow arc, string, shaft and arrowhead instead of an icon.
      if ("Archer".equals(cn)) {
        p.setColor(0xFFF3E6C8);
        p.setStrokeWidth(5 * scale);
        p.setStrokeCap(Paint.Cap.ROUND);
        android.graphics.RectF bow = new android.graphics.RectF(
            cx - rr * 0.95f, cy - rr * 0.6f, cx + rr * 0.25f, cy + rr * 0.6f);
        c.drawArc(bow, -75f, 150f, false, p);
        p.setStrokeWidth(2 * scale);
        float bl = (float) Math.cos(Math.toRadians(75.0)) * rr * 0.6f;
        float bx = cx - rr * 0.35f + bl;
        c.drawLine(bx, cy - rr * 0.58f, bx, cy + rr * 0.58f, p);
        p.setStrokeWidth(3 * scale);
        c.drawLine(cx - rr * 0.55f, cy, cx + rr * 0.55f, cy, p);
        android.graphics.Path arrow = new android.graphics.Path();
        arrow.moveTo(cx + rr * 0.62f, cy);
        arrow.lineTo(cx + rr * 0.45f, cy - rr * 0.1f);
        arrow.lineTo(cx + rr * 0.45f, cy + rr * 0.1f);
        arrow.close();
        p.setStyle(Paint.Style.FILL);
        c.drawPath(arrow, p);
      } else {
        // Brawler gets a fist, Shaman a star and any other class name a sword.
        Ui.IconType t = "Brawler".equals(cn) ? Ui.IconType.FIST
            : "Shaman".equals(cn) ? Ui.IconType.STAR : Ui.IconType.SWORD;
        Ui.Icon ic = new Ui.Icon(t, 0xFFF3E6C8);
        float half = inner / 2f;
        ic.setBounds((int) (cx - half), (int) (cy - half), (int) (cx + half), (int) (cy + half));
        ic.draw(c);
      }
    }
  }

  /** An equipment slot tile: item icon, border and a "+N" grade badge. */
  private final class SlotIcon extends View {
    /**
     * Item id, or -1 for an empty slot; a negative id skips both the icon lookup and the grade
     * badge.
     */
    long id = -1;
    int grade;
    boolean on;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    SlotIcon(Context ctx) { super(ctx); }

    @Override
    protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight();
      float inset = 3 * scale;
      /* dark plate behind every slot, empty ones included */
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(new LinearGradient(0, 0, 0, h, 0xFF2A2338, 0xFF100C18, Shader.TileMode.CLAMP));
      c.drawRoundRect(new RectF(0, 0, w, h), 4 * scale, 4 * scale, paint);
      paint.setShader(null);
      // The icon cache is keyed by the id's low 32 bits with bit 32 set; if no bitmap is cached
      // yet, only the plate and border are drawn.
      android.graphics.Bitmap bmp = id < 0 ? null : ControlsOverlay.ICONS.get(0x100000000L | (id & 0xFFFFFFFFL));
      if (bmp != null)
        c.drawBitmap(bmp, null,
            new RectF(inset + 2 * scale, inset + 2 * scale, w - inset - 2 * scale, h - inset - 2 * scale), paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(inset);
      // Border color: gold when selected, purple when worn, dim gray when empty.
      paint.setColor(on ? 0xFFE7C77F : (id >= 0 ? 0xFF9A7BD8 : 0xFF4E4766));
      c.drawRoundRect(new RectF(inset / 2, inset / 2, w - inset / 2, h - inset / 2), 4 * scale, 4 * scale, paint);

      // The badge is drawn right-aligned near the bottom-right corner at 24% of the tile height,
      // and the shadow and bold settings are reset for the next draw.
      if (grade > 0 && id >= 0) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(h * 0.24f);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setShadowLayer(3 * scale, 0, 0, 0xFF000000);
        paint.setColor(0xFFFFD84A);
        c.drawText("+" + grade, w - 7 * scale, h - 8 * scale, paint);
        paint.clearShadowLayer();
        paint.setFakeBoldText(false);
      }
    }
  }

  /** A gradient-filled value bar with a thin rim. */
  private final class Bar extends View {
    /**
     * Fill level from 0 upward; onDraw caps it at 1, and zero or less draws no fill.
     */
    float fraction;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int colorTop, colorBottom;

    Bar(Context ctx, int colorTop, int colorBottom) {
      super(ctx);
      this.colorTop = colorTop;
      this.colorBottom = colorBottom;
    }

    @Override
    protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight();
      float inset = 2 * scale;
      paint.setShader(null);
      paint.setColor(0xFF0A0812);
      c.drawRoundRect(new RectF(0, 0, w, h), 3 * scale, 3 * scale, paint);
      // The fill width is the inner width times the capped fraction; at 0.5 in a 200-pixel bar
      // with 2-pixel insets, it spans 98 pixels.
      if (fraction > 0) {
        paint.setShader(new LinearGradient(0, 0, 0, h, colorTop, colorBottom, Shader.TileMode.CLAMP));
        c.drawRoundRect(new RectF(inset, inset, inset + (w - 2 * inset) * Math.min(1f, fraction), h - inset),
            2 * scale, 2 * scale, paint);
      }
      /* thin rim */
      paint.setShader(null);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1, scale));
      paint.setColor(0xFF4E4766);
      c.drawRoundRect(new RectF(0, 0, w, h), 3 * scale, 3 * scale, paint);
      // Restores FILL because the next onDraw paints the background with this same paint before
      // setting a style.
      paint.setStyle(Paint.Style.FILL);
    }
  }

  /**
   * Works in two steps: if the item card is open, only the card closes. Otherwise it notifies the
   * game in a way that depends on the mode, drops the model frames, the remembered payload and
   * pending points, and hides the panel.
   */
  void close() {
    if (getVisibility() != View.VISIBLE) return;
    if (itemCard.getVisibility() == android.view.View.VISIBLE) {
      itemCard.setVisibility(android.view.View.GONE);
      return;
    }
    if (view) CylavikActivity.nativeCommand(70);
    else CylavikActivity.nativeSkill(10, 0, 0);
    emblem.clear();
    last = "";
    for (int i = 0; i < 5; i++) pending[i] = 0;
    setVisibility(View.GONE);
  }

  /** Hides the panel without notifying the game and forgets the payload. */
  void hide() { last = ""; itemCard.setVisibility(android.view.View.GONE); emblem.clear(); setVisibility(View.GONE); }

  /**
   * Any parse failure, including null, returns -1, which callers treat as missing or out of range.
   */
  private static int parse(String s) {
    try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
  }

  /**
   * Returns 0 on failure, so a bad max leaves bars empty and a bad exp counts as zero.
   */
  private static long parseL(String s) {
    try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
  }
}
