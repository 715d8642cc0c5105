package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class ControlsOverlay extends FrameLayout {
    /**
     * Each step times 10 is the threshold percent, so 3 shows "30%". 0 is the OFF chip. petLine
     * stores the step, not the percent.
     */
    private static final int[] PET_STEPS = {0, 3, 4, 5, 6, 7, 8, 9};
    /**
     * BUFF_NAME, BUFF_WHAT and BUFF_COLOR are parallel, indexed by buff 0 to 5. That index is also
     * the bit in the auto mask and the number sent with "B". The row loop, buffSub and buffAuto
     * all assume exactly six entries.
     */
    static final String[] BUFF_NAME = {"Berserk Aura", "Fortify", "Massive Haste", "Inspire", "Arcane Recovery",
            "Revitalize"};
    static final String[] BUFF_WHAT = {"+attack, -defense", "+defense", "+move speed, regen", "+SP regen",
            "+MP regen (uses HP)", "cures bad effects"};
    static final int[] BUFF_COLOR = {-38070, -9719553, -8527729, -10402, -3831041, -10559264};
    /**
     * Feed thresholds in percent. feedChips holds one chip per entry, so its size must match this
     * length.
     */
    static final int[] FEED_AT = {5, 10, 30, 50, 80};
    private TextView buffGold;
    private TextView feedOff;
    private TextView feedOn;
    private boolean petPotOn;
    private TextView potOff;
    private TextView potOn;
    private LinearLayout potPanel;
    private ScrollView potScroll;
    private View[] potSecs;
    /**
     * Current auto pot step per bar, each a value from PET_STEPS.
     */
    private final int[] petLine = new int[3];
    private final TextView[][] potChips = new TextView[3][];
    private final TextView[] buffSub = new TextView[6];
    private final TextView[] buffAuto = new TextView[6];
    private final TextView[] potTabs = new TextView[3];
    private int potTab = 0;
    private final TextView[] feedChips = new TextView[5];
    private final float dp;
    private AutoPotBar autoPot;

    /** Opens the auto-support panel (auto pot, pet feed and shaman buffs tabs), building it on first use. */
    private void openAutoPot() {
        // Without a pet that has the skill, the panel is neither built nor shown. Only a long
        // toast appears.
        if (!petPotOn) {
            Toast.makeText(getContext(),
                    "Summon a pet that has the Auto Use Potion skill (Pet window: its skill) to use Auto Pot.", 1)
                    .show();
            return;
        }
        Context context = getContext();
        // Built once. Later opens reuse the same views and only repaint, and the last chosen tab
        // is restored through potTab.
        if (this.potPanel == null) {
            float dp = this.dp;
            (this.potPanel = new LinearLayout(context)).setOrientation(1);
            this.potPanel.setClickable(true);
            int pad10 = (int) (dp * 10.0F);
            float px7 = 7.0F * dp;
            int pad7 = (int) px7;
            float px8 = dp * 8.0F;
            int pad8 = (int) px8;
            this.potPanel.setPadding(pad10, pad7, pad10, pad8);
            float px12 = dp * 12.0F;
            this.potPanel.setBackground(Ui.box(-267252190, -3561382, px12, dp * 1.5F));
            this.potPanel.setElevation(px12);

            // Header: title and close cross.
            TextView title = new TextView(context);
            title.setText("AUTO SUPPORT");
            title.setTextColor(-735152);
            title.setTextSize(13.0F);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout header = new LinearLayout(context);
            header.setGravity(16);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
            TextView closeCross = new TextView(context);
            closeCross.setText("\u2715");
            closeCross.setTextColor(-735152);
            closeCross.setTextSize(15.0F);
            closeCross.setTypeface(Typeface.DEFAULT_BOLD);
            float px2 = 2.0F * dp;
            int pad2 = (int) px2;
            int pad4 = (int) (dp * 4.0F);
            closeCross.setPadding((int) px12, pad2, pad4, pad2);
            closeCross.setOnClickListener(v -> closeAutoPot());
            header.addView(closeCross);
            this.potPanel.addView(header);

            // Auto pot master switch.
            LinearLayout masterRow = new LinearLayout(context);
            float px1 = dp * 1.0F;
            int pad1 = (int) px1;
            masterRow.setPadding(0, pad4, 0, pad1);
            for (int k = 0; k < 2; k++) {
                boolean wantOn = k == 0;
                TextView toggle = new TextView(context);
                toggle.setText(wantOn ? "ON" : "OFF");
                toggle.setTextSize(11.5F);
                toggle.setTypeface(Typeface.DEFAULT_BOLD);
                toggle.setGravity(17);
                toggle.setPadding(0, pad4, 0, pad4);
                toggle.setOnClickListener(v -> {
                    // Command 74 carries no on/off value. It is sent only when the requested state
                    // differs from the current one. Pressing the side that is already selected
                    // just repaints.
                    if (autoPot != null && autoPot.isMaster() != wantOn) {
                        CylavikActivity.nativeCommand(74);
                        autoPot.setMaster(wantOn);
                    }
                    paintPotPanel();
                });
                Ui.pressEffect(toggle);
                LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                if (k == 1) {
                    toggleParams.leftMargin = (int) (dp * 6.0F);
                }
                masterRow.addView(toggle, toggleParams);
                if (wantOn) {
                    potOn = toggle;
                } else {
                    potOff = toggle;
                }
            }
            this.potPanel.addView(masterRow);
            TextView potHint = new TextView(context);
            potHint.setText("Drinks your Q-D slot potions when you go under:");
            potHint.setTextColor(-4673320);
            potHint.setTextSize(10.0F);
            int pad5 = (int) (5.0F * dp);
            potHint.setPadding(0, pad2, 0, pad5);
            this.potPanel.addView(potHint);

            // One row of threshold chips per HP / MP / SP.
            String[] barNames = {"HP", "MP", "SP"};
            int[] barColors = {-34182, -8736513, -8527729};
            for (int bar = 0; bar < 3; bar++) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(16);
                row.setPadding(0, pad2, 0, pad2);
                TextView barLabel = new TextView(context);
                barLabel.setText(barNames[bar]);
                barLabel.setTextColor(barColors[bar]);
                barLabel.setTextSize(11.5F);
                barLabel.setTypeface(Typeface.DEFAULT_BOLD);
                row.addView(barLabel, new LinearLayout.LayoutParams((int) (dp * 28.0F), -2));
                // One chip per step in each row. paintPotPanel can index potChips[bar][s] in the
                // same order as PET_STEPS.
                potChips[bar] = new TextView[PET_STEPS.length];
                for (int s = 0; s < PET_STEPS.length; s++) {
                    int step = PET_STEPS[s];
                    TextView chip = new TextView(context);
                    chip.setText(step > 0 ? step * 10 + "%" : "OFF");
                    chip.setTextSize(10.0F);
                    chip.setTypeface(Typeface.DEFAULT_BOLD);
                    chip.setGravity(17);
                    int pad3 = (int) (3.0F * dp);
                    chip.setPadding(pad5, pad3, pad5, pad3);
                    // Lambdas need an effectively final copy of the loop counter. The same applies
                    // to `buff` and `tab` below.
                    int line = bar;
                    chip.setOnClickListener(v -> {
                        // Index 0 is HP, 1 is MP and 2 is SP. Message 292 then sends the three
                        // steps space-separated, e.g. "3 0 5".
                        petLine[line] = step;
                        paintPotPanel();
                        if (autoPot != null) {
                            // Passes the pet flag and all three current steps, not just the
                            // changed bar.
                            autoPot.set(petPotOn, petLine);
                        }
                        CylavikActivity.nativeText(292, petLine[0] + " " + petLine[1] + " " + petLine[2]);
                    });
                    Ui.pressEffect(chip);
                    LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                    chipParams.leftMargin = pad3;
                    row.addView(chip, chipParams);
                    potChips[bar][s] = chip;
                }
                this.potPanel.addView(row);
            }
            // Children before this index belong to the auto pot section.
            int childCount = this.potPanel.getChildCount();
            View divider = new View(context);
            divider.setBackgroundColor(1439279194);
            // Kept at least one pixel so the divider stays visible when dp is below 1.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, pad1));
            dividerParams.topMargin = pad7;
            dividerParams.bottomMargin = pad5;
            this.potPanel.addView(divider, dividerParams);

            // Pet feed section.
            TextView feedTitle = new TextView(context);
            feedTitle.setText("PET FEED");
            feedTitle.setTextColor(-735152);
            feedTitle.setTextSize(12.0F);
            feedTitle.setTypeface(Typeface.DEFAULT_BOLD);
            this.potPanel.addView(feedTitle);
            TextView feedHint = new TextView(context);
            feedHint.setText("Your summoned pet eats pet food from your bag when it is hungry.");
            feedHint.setTextColor(-4673320);
            feedHint.setTextSize(10.0F);
            feedHint.setPadding(0, pad2, 0, pad4);
            this.potPanel.addView(feedHint);
            LinearLayout feedRow = new LinearLayout(context);
            for (int k = 0; k < 2; k++) {
                boolean wantOn = k == 0;
                TextView toggle = new TextView(context);
                toggle.setText(wantOn ? "ON" : "OFF");
                toggle.setTextSize(11.5F);
                toggle.setTypeface(Typeface.DEFAULT_BOLD);
                toggle.setGravity(17);
                toggle.setPadding(0, pad4, 0, pad4);
                toggle.setOnClickListener(v -> {
                    // The feed state itself is changed in autoFeed. Here the panel is only
                    // repainted afterwards.
                    autoFeed(getContext(), wantOn);
                    paintPotPanel();
                });
                Ui.pressEffect(toggle);
                LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                if (k == 1) {
                    toggleParams.leftMargin = (int) (dp * 6.0F);
                }
                feedRow.addView(toggle, toggleParams);
                if (wantOn) {
                    feedOn = toggle;
                } else {
                    feedOff = toggle;
                }
            }
            this.potPanel.addView(feedRow);
            LinearLayout feedAtRow = new LinearLayout(context);
            feedAtRow.setGravity(16);
            int pad6 = (int) (dp * 6.0F);
            feedAtRow.setPadding(0, pad6, 0, 0);
            TextView feedUnder = new TextView(context);
            feedUnder.setText("Feed under");
            feedUnder.setTextColor(-4673320);
            feedUnder.setTextSize(10.5F);
            feedAtRow.addView(feedUnder, new LinearLayout.LayoutParams(-2, -2));
            for (int a = 0; a < FEED_AT.length; a++) {
                int at = FEED_AT[a];
                TextView chip = new TextView(context);
                chip.setText(at + "%");
                chip.setTextSize(10.5F);
                chip.setTypeface(Typeface.DEFAULT_BOLD);
                chip.setGravity(17);
                int pad3 = (int) (3.0F * dp);
                chip.setPadding(pad6, pad3, pad6, pad3);
                chip.setOnClickListener(v -> {
                    // The chosen threshold is saved before the message, so the "at" preference and
                    // the value sent agree. Message 297 has the form "1 30": the feed on flag,
                    // then the percent.
                    getContext().getSharedPreferences("autofeed", 0).edit().putInt("at", at).apply();
                    CylavikActivity.nativeText(297, (autoFeedOn(getContext()) ? "1" : "0") + " " + at);
                    paintPotPanel();
                });
                Ui.pressEffect(chip);
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                chipParams.leftMargin = pad4;
                feedAtRow.addView(chip, chipParams);
                feedChips[a] = chip;
            }
            this.potPanel.addView(feedAtRow);

            // Move everything below the header into the pot and feed sections; the divider is dropped.
            LinearLayout potSection = new LinearLayout(context);
            LinearLayout feedSection = new LinearLayout(context);
            potSection.setOrientation(1);
            feedSection.setOrientation(1);
            ArrayList<View> moved = new ArrayList<>();
            // Always removes index 1 until only the header is left. Removing index 0 would move
            // the header into a section.
            while (this.potPanel.getChildCount() > 1) {
                View child = this.potPanel.getChildAt(1);
                this.potPanel.removeViewAt(1);
                moved.add(child);
            }
            // The header stays at index 0, so moved item k was panel child k + 1. The item whose
            // original index equals childCount is the divider, and it is skipped.
            for (int k = 0; k < moved.size(); k++) {
                int index = k + 1;
                if (index < childCount) {
                    potSection.addView(moved.get(k));
                } else if (index > childCount) {
                    feedSection.addView(moved.get(k));
                }
            }

            // Shaman buffs section.
            LinearLayout buffSection = new LinearLayout(context);
            buffSection.setOrientation(1);
            LinearLayout buffHeader = new LinearLayout(context);
            buffHeader.setGravity(16);
            TextView buffTitle = new TextView(context);
            buffTitle.setText("SHAMAN BUFFS  Lv 9");
            buffTitle.setTextColor(-735152);
            buffTitle.setTextSize(14.0F);
            buffTitle.setTypeface(Typeface.DEFAULT_BOLD);
            buffHeader.addView(buffTitle, new LinearLayout.LayoutParams(0, -2, 1.0F));
            (buffGold = new TextView(context)).setTextColor(-4673320);
            buffGold.setTextSize(12.0F);
            buffHeader.addView(buffGold);
            buffSection.addView(buffHeader);
            TextView buffHint = new TextView(context);
            buffHint.setText("1,000 gold each \u00b7 any map \u00b7 AUTO buys it again when it runs out");
            buffHint.setTextColor(-4673320);
            buffHint.setTextSize(11.5F);
            buffHint.setPadding(0, pad1, 0, pad2);
            buffSection.addView(buffHint);
            for (int b = 0; b < 6; b++) {
                LinearLayout buffRow = new LinearLayout(context);
                buffRow.setGravity(16);
                buffRow.setPadding(pad8, pad5, pad8, pad5);
                buffRow.setBackground(Ui.box(809710208, 868853850, px8, px1));
                View swatch = new View(context);
                swatch.setBackground(Ui.box(BUFF_COLOR[b], 0, px2, 0.0F));
                buffRow.addView(swatch, new LinearLayout.LayoutParams(pad5, (int) (30.0F * dp)));
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(1);
                texts.setPadding(pad8, 0, pad6, 0);
                TextView buffName = new TextView(context);
                buffName.setText(BUFF_NAME[b]);
                buffName.setTextColor(-1);
                buffName.setTextSize(14.0F);
                buffName.setTypeface(Typeface.DEFAULT_BOLD);
                texts.addView(buffName);
                buffSub[b] = new TextView(context);
                buffSub[b].setText(BUFF_WHAT[b]);
                buffSub[b].setTextColor(-7371080);
                buffSub[b].setTextSize(11.5F);
                texts.addView(buffSub[b]);
                buffRow.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
                TextView buy = new TextView(context);
                buy.setText("BUY 1,000");
                buy.setTextColor(-14936528);
                buy.setTextSize(13.0F);
                buy.setTypeface(Typeface.DEFAULT_BOLD);
                buy.setGravity(17);
                buy.setPadding(pad10, pad7, pad10, pad7);
                buy.setBackground(Ui.box(-735152, -4617684, px7, px1));
                int buff = b;
                buy.setOnClickListener(v -> {
                    v.performHapticFeedback(1);
                    // Sends a one-time purchase of this buff as "B" plus its index, e.g. "B2".
                    CylavikActivity.nativeText(298, "B" + buff);
                });
                Ui.pressEffect(buy);
                buffRow.addView(buy);
                buffAuto[b] = new TextView(context);
                buffAuto[b].setText("AUTO");
                buffAuto[b].setTextSize(13.0F);
                buffAuto[b].setTypeface(Typeface.DEFAULT_BOLD);
                buffAuto[b].setGravity(17);
                buffAuto[b].setPadding(pad10, pad7, pad10, pad7);
                buffAuto[b].setOnClickListener(v -> {
                    v.performHapticFeedback(1);
                    // Toggle this buff's bit in the saved auto mask.
                    int mask = buffMask(getContext()) ^ 1 << buff;
                    getContext().getSharedPreferences("buffs", 0).edit().putInt("auto", mask).apply();
                    // The whole mask is sent as a decimal string, e.g. "5", not just the flipped
                    // bit.
                    CylavikActivity.nativeText(299, String.valueOf(mask));
                    paintBuffs();
                });
                Ui.pressEffect(buffAuto[b]);
                LinearLayout.LayoutParams autoParams = new LinearLayout.LayoutParams(-2, -2);
                autoParams.leftMargin = pad6;
                buffRow.addView(buffAuto[b], autoParams);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = pad5;
                buffSection.addView(buffRow, rowParams);
            }
            // The order here is the tab order. Tab t refers to potSecs[t], so tabNames must follow
            // the same order.
            this.potSecs = new View[]{potSection, feedSection, buffSection};

            // Tab strip.
            LinearLayout tabRow = new LinearLayout(context);
            tabRow.setPadding(0, pad4, 0, pad4);
            String[] tabNames = {"AUTO POT", "PET FEED", "BUFFS"};
            for (int t = 0; t < 3; t++) {
                potTabs[t] = new TextView(context);
                potTabs[t].setText(tabNames[t]);
                potTabs[t].setTextSize(13.5F);
                potTabs[t].setTypeface(Typeface.DEFAULT_BOLD);
                potTabs[t].setGravity(17);
                potTabs[t].setPadding(0, pad8, 0, pad8);
                int tab = t;
                potTabs[t].setOnClickListener(v -> {
                    v.performHapticFeedback(1);
                    showPotTab(tab);
                });
                Ui.pressEffect(potTabs[t]);
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                if (t > 0) {
                    tabParams.leftMargin = pad6;
                }
                tabRow.addView(potTabs[t], tabParams);
            }
            this.potPanel.addView(tabRow);
            (potScroll = new ScrollView(context)).setVerticalScrollBarEnabled(true);
            potScroll.setScrollbarFadingEnabled(false);
            LinearLayout sections = new LinearLayout(context);
            sections.setOrientation(1);
            for (View section : this.potSecs) {
                // All three sections share one scroll view at a fixed 380 dp width, matching the
                // scroll view itself.
                sections.addView(section, new LinearLayout.LayoutParams((int) (380.0F * dp), -2));
            }
            potScroll.addView(sections);
            this.potPanel.addView(potScroll, new LinearLayout.LayoutParams((int) (380.0F * dp), -2));
            // Runs before the CLOSE button exists. It only concerns the tabs and the sections.
            showPotTab(potTab);
            TextView closeButton = new TextView(context);
            closeButton.setText("CLOSE");
            closeButton.setTextColor(-14936528);
            closeButton.setTextSize(11.5F);
            closeButton.setTypeface(Typeface.DEFAULT_BOLD);
            closeButton.setGravity(17);
            closeButton.setPadding(pad8, pad4, pad8, pad4);
            closeButton.setBackground(Ui.box(-735152, -4617684, px8, px1));
            closeButton.setOnClickListener(v -> closeAutoPot());
            Ui.pressEffect(closeButton);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, -2);
            closeParams.topMargin = pad6;
            this.potPanel.addView(closeButton, closeParams);
        }
        paintPotPanel();
        paintBuffs();
        // "O" is sent on every open, including reopening the already built panel.
        CylavikActivity.nativeText(298, "O");
        if (this.potPanel.getParent() == null) {
            // Place the panel near the screen centre, kept inside the screen edges.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 51);
            // Both specs use mode 0 (UNSPECIFIED), so the panel reports its natural size before it
            // is attached. The margins below need that size.
            this.potPanel.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            // Left edge is the smaller of 36% of screen width and the position that keeps the
            // right edge 8 dp inside, but never less than 8 dp. With screen 2000 px, panel 1000 px
            // and dp 2: min(720, 984) = 720. A panel wider than the screen sits at 16 px.
            params.leftMargin = (int) Math.max(this.dp * 8.0F,
                    Math.min(screenW() * 0.36F, screenW() - this.potPanel.getMeasuredWidth() - this.dp * 8.0F));
            // Same clamp vertically, starting from 40% of screen height.
            params.topMargin = (int) Math.max(this.dp * 8.0F,
                    Math.min(screenH() * 0.4F, screenH() - this.potPanel.getMeasuredHeight() - this.dp * 8.0F));
            addView(this.potPanel, params);
        }
        // Also runs when the panel is already attached, so it stays above other overlay children.
        this.potPanel.bringToFront();
    }

    /**
     * Detaches the panel but keeps it for reuse. "C" is sent only when the panel was actually
     * showing, so a second close sends nothing.
     */
    private void closeAutoPot() {
        LinearLayout potPanel = this.potPanel;
        if (potPanel != null && potPanel.getParent() != null) {
            removeView(this.potPanel);
            CylavikActivity.nativeText(298, "C");
        }
    }
}
