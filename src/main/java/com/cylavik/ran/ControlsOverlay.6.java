package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ControlsOverlay extends FrameLayout {
    static final HashMap<Long, Bitmap> ICONS = new HashMap<>();

    private final float dp, scale, alpha;
    
    private HudViews.PlayerCard card;
    private HudViews.Party party;
    private HudViews.Stats stats;
    
    private HudViews.UpdatePill updatePill;
    private HudViews.BonusPill bonusPill;

    private final Ui.RoundButton[] skills = new Ui.RoundButton[10], items = new Ui.RoundButton[6];
    /**
     * -1 marks an empty slot. Indexes match skills and items.
     */
    private int[] hudSkill = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private int[] hudItem = { -1, -1, -1, -1, -1, -1 };

    private final List<View> game = new ArrayList<>();
    private boolean hidden = false;

    private HudViews.ExpBar exp;
    private AutoBar autoBar;
    private AutoPotBar autoPot;
    private Ui.RoundButton charButton, skillButton;
    private ChatLog chatLog;
    private QuestTracker questTracker;
    private SideTab questTab, qboxTab, partyTab;
    private TextView portal;

    private View gmTile;
    private Ui.RoundButton hide;
    private LinearLayout menu;
    private GridLayout menuGrid;
    private TextView menuTitle, menuReset, menuArrange;

    private boolean arranging = false;

    // Auto Potion and Auto Feed ON/OFF toggles.
    private TextView potOn, potOff, feedOn, feedOff;

    // Auto Feed threshold choices.
    static final int[] FEED_AT = { 5, 10, 30, 50, 80 };

    // Step choices per pot line; 0 is drawn as the neutral "off" chip.
    private static final int[] PET_STEPS = { 0, 3, 4, 5, 6, 7, 8, 9 };
    private final int[] petLine = new int[3];
    private final TextView[][] potChips = new TextView[3][];
    private final TextView[] feedChips = new TextView[FEED_AT.length];

    /**
     * -1 matches no real count, so the first fitPartyAndChat call always lays out.
     */
    private int partyRows = -1; // current party row count

    // Which left pane is showing: 1 = quest tracker, 2 = party.
    private int leftWin = 1;

    // Menu launcher tiles, by label.
    private final LinkedHashMap<String, TextView> tiles = new LinkedHashMap<>();
    private final ArrayList<String> defaultOrder = new ArrayList<>();

    // Each box's stock placement in pixels: x, y, width, height.
    private final HashMap<View, int[]> base = new HashMap<>();

    private void paintPotPanel() {
        paintTabs();
        if (potOn != null && autoPot != null) {
            boolean master = autoPot.isMaster();
            potOn.setTextColor(master ? 0xFFFFFFFF : 0xFF8F86B8);
            potOn.setBackground(master ? Ui.box(0xFF2E9E5A, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
            potOff.setTextColor(!master ? 0xFFFFFFFF : 0xFF8F86B8);
            potOff.setBackground(!master ? Ui.box(0xFF4A3F66, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
        }
        if (feedOn != null) {
            // ON/OFF toggle, then the threshold chips.
            boolean autoFeedOn = autoFeedOn(getContext());
            feedOn.setTextColor(autoFeedOn ? 0xFFFFFFFF : 0xFF8F86B8);
            feedOn.setBackground(autoFeedOn ? Ui.box(0xFF2E9E5A, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
            feedOff.setTextColor(!autoFeedOn ? 0xFFFFFFFF : 0xFF8F86B8);
            feedOff.setBackground(!autoFeedOn ? Ui.box(0xFF4A3F66, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
            int at = autoFeedAt(getContext());
            for (int i = 0; i < FEED_AT.length; i++) {
                if (feedChips[i] == null) continue;
                // If the stored threshold is not one of FEED_AT, no chip is highlighted.
                boolean sel = FEED_AT[i] == at;
                feedChips[i].setTextColor(sel ? 0xFF1C1630 : 0xFFF4C850);
                feedChips[i].setBackground(sel ? Ui.box(0xFFF4C850, 0, 6 * dp, 0)
                    : Ui.box(0x40433280, 0x55C9A85A, 6 * dp, 1 * dp));
            }
        }
        // One colour per pot line, indexed like petLine and potChips.
        int[] lineColor = { 0xFFFF7A7A, 0xFF7AB0FF, 0xFF7DE08F };
        for (int line = 0; line < 3; line++) {
            if (potChips[line] == null) continue;
            for (int s = 0; s < PET_STEPS.length; s++) {
                int want = PET_STEPS[s];
                // The chip equal to the line's current step is filled with the line colour.
                // Unselected step 0 is grey, and other steps use the line colour as text.
                boolean sel = want == petLine[line];
                TextView t = potChips[line][s];
                t.setTextColor(sel ? 0xFF1C1630 : want > 0 ? lineColor[line] : 0xFF8F86B8);
                t.setBackground(sel ? Ui.box(lineColor[line], 0, 6 * dp, 0)
                    : Ui.box(0x40433280, 0x55C9A85A, 6 * dp, 1 * dp));
            }
        }
    }

    /** Badges the character and skill buttons with a count (capped at "999+"); 0 or less clears it. */
    void hudPoints(int deltaBase, int deltaSkill) {
        // For example, 1500 shows "999+", 12 shows "12", and 0 or a negative value clears the
        // badge.
        if (charButton != null) { int v = deltaBase; charButton.setBadge(v > 0 ? (v > 999 ? "999+" : String.valueOf(v)) : ""); }
        if (skillButton != null) { int v = deltaSkill; skillButton.setBadge(v > 0 ? (v > 999 ? "999+" : String.valueOf(v)) : ""); }
    }

    /** Shows the portal hint with its destination name; null or empty hides it. */
    void hudPortal(String dest) {
        if (portal == null) return;
        if (dest == null || dest.isEmpty()) { portal.setVisibility(GONE); return; }
        portal.setText("Enter  \u203a  " + dest);
        portal.setVisibility(VISIBLE);
        // Raised so the hint draws above the other HUD views.
        portal.bringToFront();
    }

    /** Shows or hides the GM Tools menu tile. */
    void hudGM(boolean on) {
        if (gmTile != null) gmTile.setVisibility(on ? VISIBLE : GONE);
    }

    void hudStats(int hunger, int intimacy) { stats.set(hunger, intimacy); }

    /** The top status pill. */
    void hudUpdate(String text, float cookPct, boolean workOn) { if (updatePill != null) updatePill.set(text, cookPct, workOn); }

    /** The player status card, the party list and the exp bar. */
    void hudPlayer(String name, int hp, int hpMax, int sp, int spMax, int atk, int matk, int weight, long exp, long expNext, int expPct, String party) {
        card.set(name, hp, hpMax, sp, spMax, atk, matk, weight, expPct);
        // While the HUD is hidden, the party list gets empty text and no rows are counted.
        this.party.set(hidden ? "" : party);
        this.party.bringToFront();
        // This only hides the list. Showing it is left to layoutLeft and setHidden.
        if (hidden || leftWin != 2) this.party.setVisibility(GONE);
        // Party rows: lines with at least 6 tab-separated fields.
        int rows = 0;
        if (!hidden && party != null) {
            for (String line : party.split("\n")) {
                // String.split drops trailing empty strings, so a line only counts if its sixth
                // field or a later one is non-empty.
                if (line.split("\t").length >= 6) rows++;
            }
        }
        // At most four party rows are laid out, however many lines arrive.
        fitPartyAndChat(Math.min(4, rows));
        this.exp.set(exp, expNext);
        if (this.card != null) this.card.setExp(exp, expNext);
    }

    /** Re-lays out the left panes when the party row count changes. */
    private void fitPartyAndChat(int rows) {
        // partyRows starts at -1, so the first call always lays out. While chatLog is null,
        // partyRows is left unchanged so a later call retries.
        if (rows != partyRows && chatLog != null) {
            partyRows = rows;
            layoutLeft();
        }
    }

    private void hudRefresh() {
        for (int i = 0; i < skills.length; i++) {
            // Skill icons are keyed by the id read as unsigned 32 bits, so id 42 maps to key 42. A
            // negative id marks an empty slot, which gets no icon and is dimmed to 45% of the
            // overlay alpha.
            Bitmap b = hudSkill[i] < 0 ? null : ICONS.get((long) hudSkill[i] & 0xFFFFFFFFL);
            skills[i].picture(b);
            skills[i].setAlpha(alpha * (hudSkill[i] < 0 ? 0.45f : 1f));
        }
        // Item icons are keyed with bit 32 set to keep them apart from skill icons.
        for (int i = 0; i < items.length && i < hudItem.length; i++) {
            if (items[i] == null) continue;
            // Item id 42 maps to key 0x10000002A (4294967338), so it can never collide with skill
            // 42.
            Bitmap b = hudItem[i] < 0 ? null : ICONS.get(0x100000000L | ((long) hudItem[i] & 0xFFFFFFFFL));
            items[i].picture(b);
            items[i].setAlpha(alpha * (hudItem[i] < 0 ? 0.45f : 1f));
        }
    }

    void hudQBox(boolean on) {
        if (qboxTab != null) qboxTab.setOn(on);
    }

    void hudBonus(int value, int sub, int max) {
        if (bonusPill != null) {
            bonusPill.set(value, sub, max);
            // The pill stays untouched while the HUD or this pill is user-hidden, even as its
            // values change.
            if (!hidden && !userHidden(bonusPill)) bonusPill.setVisibility(value > 0 ? VISIBLE : GONE);
        }
    }

    void hudQItem(int effect, int value) {
        if (qboxTab != null) qboxTab.setEffect(effect, value);
    }

    /** Places the quest tracker and the party list and shows the one picked by leftWin. */
    private void layoutLeft() {
        if (questTracker == null || party == null || questTab == null) return;
        // Fraction of screen width for the left panes: 0.066 of the height, converted to a width
        // fraction, plus 0.014 of margin. At 1920x1080 that is 0.0371 + 0.014 = 0.0511, about 98
        // px.
        float left = screenH() * 0.066f / screenW() + 0.006f + 0.008f;
        // The stock placement is overwritten in place before applyCustom runs. A pane with no base
        // entry keeps its current layout.
        int[] q = base.get(questTracker);
        int[] p = base.get(party);
        if (q != null) {
            q[0] = (int) (screenW() * left);
            q[1] = (int) (screenH() * 0.2f);
            q[2] = (int) (screenW() * 0.25f);
            q[3] = (int) (screenH() * 0.33f);
            applyCustom(questTracker);
        }
        if (p != null) {
            p[0] = (int) (left * screenW());
            p[1] = (int) (screenH() * 0.2f);
            p[2] = (int) (screenW() * 0.3f);
            p[3] = (int) (screenH() * 0.3f);
            applyCustom(party);
        }
        // While hidden, pane visibility is left alone, but the tab states are still updated.
        if (!hidden) {
            questTracker.setVisibility(leftWin == 1 && !userHidden(questTracker) ? VISIBLE : GONE);
            // The party list is raised above the quest tracker when shown.
            if (leftWin != 2) party.setVisibility(GONE);
            else if (!userHidden(party)) { party.setVisibility(VISIBLE); party.bringToFront(); }
        }
        questTab.setOn(leftWin == 1);
        partyTab.setOn(leftWin == 2);
    }

    /** Hides or shows the whole game HUD and remembers the choice. */
    private void setHidden(boolean hidden) {
        this.hidden = hidden;
        for (View v : game) {
            // A view shows only if the HUD and that view are not hidden and it belongs to the
            // active left pane. The update pill also needs text, and the bonus pill must be on.
            boolean show = !hidden && !userHidden(v)
                && (v != questTracker || leftWin == 1)
                && (v != party || leftWin == 2)
                && (v != updatePill || updatePill.hasText())
                && (v != bonusPill || bonusPill.on());
            v.setVisibility(show ? VISIBLE : GONE);
        }
        if (hidden) showMenu(false);
        hide.icon(hidden ? Ui.IconType.EYE_OFF : Ui.IconType.EYE);
        // Persisted so the hidden state can be restored on the next start.
        getContext().getSharedPreferences("controls", Context.MODE_PRIVATE).edit().putBoolean("hidden", hidden).apply();
    }

    private void buildMenu(Context ctx) {
        menu = new LinearLayout(ctx);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(Ui.box(0x93141B2D, 0x88E8C46A, 16 * dp, 1.5f * dp));
        int pad = (int) (8 * dp);
        menu.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        menuTitle = Ui.text(ctx, "Menu", 15, 0xFFE8C46A, true);
        menuTitle.setPadding((int) (4 * dp), 0, 0, 0);
        head.addView(menuTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // Reset is shown only while arranging.
        menuReset = Ui.text(ctx, "Reset", 13, 0xFFF2F2F2, true);
        menuReset.setPadding((int) (10 * dp), (int) (4 * dp), (int) (10 * dp), (int) (4 * dp));
        menuReset.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 8 * dp, 1 * dp));
        menuReset.setVisibility(GONE);
        menuReset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dropping the saved order makes the next build use the table order again.
                prefs().edit().remove("menuOrder").apply();
                placeTiles(defaultOrder);
            }
        });
        head.addView(menuReset);
        menuArrange = Ui.text(ctx, "Arrange", 13, 0xFFF2F2F2, true);
        menuArrange.setPadding((int) (10 * dp), (int) (4 * dp), (int) (10 * dp), (int) (4 * dp));
        menuArrange.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 8 * dp, 1 * dp));
        menuArrange.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { arrange(!arranging); }
        });
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-2, -2);
        rLp.leftMargin = (int) (6 * dp);
        head.addView(menuArrange, rLp);
        head.setPadding(0, 0, 0, (int) (6 * dp));
        menu.addView(head, new LinearLayout.LayoutParams(-1, -2));

        menuGrid = new GridLayout(ctx);
        menuGrid.setColumnCount(6);
        // {icon, label, command}: > 0 taps a key, -1/-2/... open app panels, <= -100 native commands.
        Object[][] items = {
            { Ui.IconType.BAG, "Bag", 37}, { Ui.IconType.PERSON, "Character", 31},
            { Ui.IconType.STAR, "Skills", 39}, { Ui.IconType.QUEST, "Quests", 48},
            { Ui.IconType.MAP, "Map", -161}, { Ui.IconType.QUEST, "Quest", 48},
            { Ui.IconType.MACRO, "Quick chat", 38}, { Ui.IconType.GROUP, "Party", -202},
            { Ui.IconType.GROUP, "Finder", -212}, {Ui.IconType.TROPHY, "Battlefield", 138},
            { Ui.IconType.CART, "Item Shop", -101}, { Ui.IconType.PERSON, "Friends", -200},
            { Ui.IconType.SHIELD, "Club", -201}, { Ui.IconType.PAW, "Pet", -203},
            { Ui.IconType.CHEST, "Item Bank", -204}, { Ui.IconType.WHEEL, "Vehicle", -205},
            { Ui.IconType.POWER, "System", 111}, {Ui.IconType.GEAR, "Settings", -1},
            { Ui.IconType.SWAP, "Edit HUD", -206}, { Ui.IconType.FIST, "Auto Skill", -207},
            { Ui.IconType.SWORD, "Upgrade", -208}, { Ui.IconType.HELP, "Guide", -2},
            { Ui.IconType.POWER, "Saver", -209}, { Ui.IconType.BUBBLE, "Report", -210},
            { Ui.IconType.CHEST, "Daily", -211},
            { Ui.IconType.TROPHY, "My Rewards", -213},
            { Ui.IconType.GROUP, "2nd Char", -214},
            { Ui.IconType.STAR, "GM Tools", -103},
        };
        for (Object[] row : items) {
            final Ui.IconType icon = (Ui.IconType) row[0];
            final String label = (String) row[1];
            final int command = (Integer) row[2];
            final TextView tile = Ui.tile(ctx, icon, label);
            // Labels are the map keys and the saved-order tokens, so every label in the table must
            // be unique.
            tiles.put(label, tile);
            defaultOrder.add(label);
            tile.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the tile's click does not also
                    // fire.
                    if (!arranging) { arrange(true); pickTile(tile); }
                    return true;
                }
            });
            tile.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // While arranging, taps pick tiles instead of running their commands.
                    if (arranging) { pickTile(tile); return; }
                    showMenu(false);
                    // Panels that need an Activity; without one the command falls through.
                    if (command == -1 && ctx instanceof Activity) { MobileSettings.show((Activity) ctx); return; }
                    if (command == -2 && ctx instanceof Activity) { GuidePanel.show((Activity) ctx); return; }
                    if (command == -210 && ctx instanceof Activity) { ReportPanel.show((Activity) ctx); return; }
                    if (command == -206) { startEdit(); return; }
                    if (command == -214 && ctx instanceof Activity) { DualClient.show((Activity) ctx); return; }
                    if (command == -211) { CylavikActivity.openDaily(); return; }
                    if (command == -213) { CylavikActivity.nativeCommand(5); return; }
                    if (command == -212) { CylavikActivity.openPartyFinder(); return; }
                    if (command == -208) { CylavikActivity.openUpgrade(); return; }
                    if (command == -209 && ctx instanceof Activity) { PowerSaver.start((Activity) ctx); return; }
                    if (command == -207) { CylavikActivity.openAutoSkill(autoBar.isOn()); return; }
                    if (command == -200) { CylavikActivity.nativeText(80, ""); return; }
                    if (command == -201) { CylavikActivity.nativeText(90, ""); return; }
                    if (command == -202) { CylavikActivity.nativeText(100, ""); return; }
                    if (command == -203) { CylavikActivity.nativeText(130, ""); return; }
                    if (command == -204) { CylavikActivity.nativeText(140, ""); return; }
                    if (command == -205) { CylavikActivity.nativeText(160, ""); return; }
                    // Every specific negative code, including -200 to -214, must be tested above
                    // this line. Otherwise they would reach here and become native commands 100 to
                    // 114. Here -161 becomes nativeCommand(61) and -101 becomes nativeCommand(1).
                    if (command <= -100) { CylavikActivity.nativeCommand(-command - 100); return; }
                    if (command > 0) tap(command);
                }
            });
            // The GM tile is hidden from the start; only hudGM(true) reveals it.
            if (command == -103) { gmTile = tile; tile.setVisibility(GONE); } // GM-gated (hudGM shows it)
        }
        // Apply the saved tile order (by label), then any tiles missing from it in default order.
        ArrayList<String> order = new ArrayList<>();
        // The saved order is newline-separated labels. Unknown labels and repeats are dropped, and
        // an empty preference yields no labels.
        for (String l : prefs().getString("menuOrder", "").split("\n"))
            if (tiles.containsKey(l) && !order.contains(l)) order.add(l);
        // Tiles added since the order was saved are appended in table order.
        for (String l : defaultOrder) if (!order.contains(l)) order.add(l);
        placeTiles(order);
        menu.addView(menuGrid);

        LayoutParams mLp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        // The top margin scales with both scale and dp, while the right margin uses dp only.
        mLp.topMargin = (int) (62 * scale * dp);
        mLp.rightMargin = (int) (8 * dp);
        menu.setVisibility(GONE);
        addView(menu, mLp);
    }

}
