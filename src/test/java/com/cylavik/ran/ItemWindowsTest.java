/*
 * Tests for the bag, character sheet, skills, auto skill, upgrade, costume, costume choice and
 * colour panels. Each test opens a panel the way the engine does, through a CylavikActivity static
 * call that carries tab-separated data such as BAG, CHAR, UPGRADE or COSTUMES. It then taps or
 * clicks the panel's views and checks the exact engine calls recorded in Engine.LOG. Actions that
 * destroy or spend something take a second tap: the button relabels (SURE?, "Sure? Tap again",
 * CONFIRM) and the first tap logs nothing. Engine.LOG is cleared just before those taps so that
 * the check covers only the tap itself. The last test draws views into bitmaps and reads pixel
 * channels.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.click;
import static com.cylavik.ran.Game.draw;
import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.grid;
import static com.cylavik.ran.Game.later;
import static com.cylavik.ran.Game.logged;
import static com.cylavik.ran.Game.named;
import static com.cylavik.ran.Game.panel;
import static com.cylavik.ran.Game.shown;
import static com.cylavik.ran.Game.tap;
import static com.cylavik.ran.Game.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.cylavik.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The character and item windows: bag, character sheet, skills, auto skill, upgrade, costumes, colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemWindowsTest {

    /**
     * Bag data for showBag: a header line, the equipped weapon line starting with W, and three bag
     * rows (a potion, a sword and a costume) that fill grid cells 0 to 2 in that order.
     */
    static final String BAG = "125000\t3\t52\tKira\t65\n"
            + "W\t5\t2001\t3\tDragon Blade\n"
            + "0\t0\t3001\t20\tHP Potion\t0\t1\t0\t1\t0\t0\t0\n"
            + "1\t0\t2002\t1\tIron Sword\t0\t0\t0\t1\t1\t1\t0\n"
            + "2\t0\t4001\t1\tRed Costume\t0\t0\t4\t0\t1\t0\t0";

    /**
     * Character sheet data for showChar and showPlayer. The 12 on the first line is shown as
     * "Available Points: 12", and the last line's "7:Hero,8:Slayer" supplies the titles, so
     * cycling the title sends id 7 and shows Hero.
     */
    static final String CHAR = "Kira\t52\t65\t1\t2500\t10000\t12\t75\t1234\n"
            + "40\t30\t20\t25\t15\t5\t0\t0\t3\t0\n"
            + "120\t180\t90\t85\t40\t900\t1200\t300\t400\t150\t200\t55\t12\t30\t5\t5\t5\t5\t5\n"
            + "5\t2001\tDragon Blade\t3\t120\t180\t0\t50\n"
            + "0\t2101\tIron Helm\t0\t0\t0\t20\t30\n"
            + "T\t0\t-\t7:Hero,8:Slayer";

    /**
     * Opening the bag logs engine command 65, and closing it with "<" logs 66 as well as
     * nativeSkill(20, 0, 0).
     */
    @Test public void bagSendsItsItemActions() throws Exception {
        BagPanel bag = Game.start(() -> CylavikActivity.showBag(BAG), BagPanel.class);
        assertTrue(bag.isShown());
        assertTrue(logged("nativeCommand(65)"));
        View[] cells = grid(bag);
        Bitmap potion = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        potion.eraseColor(0xFF22CC44);
        // An icon pushed through hudIcon for item 3001 is drawn into the already open bag cell.
        CylavikActivity.hudIcon(1, 3001, potion);       // an item icon reaches the open bag
        Game.idle();
        Bitmap cell = draw(cells[0]);
        // Shifting the pixel right by 8 and masking with 0xFF takes the green channel. The icon's
        // 0xCC green must come through above 0xA0, a third of the way down the cell.
        assertTrue((cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 3) >> 8 & 0xFF) > 0xA0);   // green, at the bag's 0xCC

        click(cells[0]);                                // the potion: its info, USE, ASSIGN to W
        assertTrue(logged("nativeSkill(25, 0, 0)"));
        tap(bag, "USE");
        assertTrue(logged("nativeSkill(21, 0, 0)"));
        tap(bag, "ASSIGN");
        tap(bag, "W");
        assertTrue(logged("nativeSkill(23, 0, 1)"));
        tap(bag, "LINK");
        assertTrue(logged("nativeSkill(36, 0, 0)"));
        assertFalse(bag.isShown());

        CylavikActivity.showBag(BAG);
        Game.idle();
        // Cell 5 of the named cells is the equipped weapon. Its info request packs 1 << 16 | 5 =
        // 65541, the same form as 262149 in anotherPlayersSheetOnlyViews.
        click(named(bag, "Cell").get(5));               // the weapon slot: UNEQUIP
        assertTrue(logged("nativeSkill(25, 65541, 0)"));
        tap(bag, "UNEQUIP");
        assertTrue(logged("nativeSkill(12, 5, 0)"));

        click(cells[1]);                                // the sword: DROP asks first
        // DROP only arms a second tap that must come within 3 s. Without first moving the clock 5
        // s past the start, the first tap could itself count as the confirming one.
        later(5000);                                    // a phone's clock is past the 3 s window
        Engine.LOG.clear();
        tap(bag, "DROP");
        assertTrue(Engine.LOG.isEmpty());
        tap(bag, "SURE?");
        assertTrue(logged("nativeSkill(26, 1, 0)"));
        tap(bag, "SORT");
        assertTrue(logged("nativeSkill(29, 0, 0)"));

        tap(bag, "<");
        assertTrue(logged("nativeSkill(20, 0, 0)"));
        assertTrue(logged("nativeCommand(66)"));
        assertFalse(bag.isShown());
    }

    /**
     * UPGRADE, COMBINE and TRY ON each close the bag and hand the selected item on. The upgrade
     * panel requests its data with text 300 and selects the matching line by itself. The costume
     * panel requests with 320. Try on logs nativeSkill(28, 1, 0) and shows the preview, whose Back
     * sends key 37 so the engine reopens the bag.
     */
    @Test public void bagHandsOnToUpgradeCombineAndTryOn() throws Exception {
        BagPanel bag = Game.start(() -> CylavikActivity.showBag(BAG), BagPanel.class);
        click(grid(bag)[1]);
        tap(bag, "UPGRADE");
        assertFalse(bag.isShown());
        UpgradePanel up = panel(UpgradePanel.class);
        assertTrue(up.isShown());
        assertTrue(logged("nativeText(300, )"));
        CylavikActivity.upgradeData("E\t1\t0\t2002\tIron Sword\t4\t0");
        Game.idle();
        assertNotNull(shown(up, "+4 Iron Sword"));       // the bag's item is chosen
        up.close();

        CylavikActivity.showBag(BAG);
        Game.idle();
        click(grid(bag)[2]);
        tap(bag, "COMBINE");
        assertTrue(panel(CostumePanel.class).isShown());
        assertTrue(logged("nativeText(320, )"));
        panel(CostumePanel.class).close();

        CylavikActivity.showBag(BAG);
        Game.idle();
        click(grid(bag)[1]);
        Engine.LOG.clear();
        tap(bag, "TRY ON");
        assertTrue(logged("nativeSkill(28, 1, 0)"));
        assertFalse(bag.isShown());
        View preview = shown(CylavikActivity.layout(), "  Try On  ");
        assertNotNull(preview);
        tap(CylavikActivity.layout(), "\u2039 Back");     // Back asks the engine for the bag again
        assertTrue(logged("onNativeKeyDown(37)"));
        assertFalse(preview.isShown());
    }

    /**
     * The extra line makes the Fate Box cell 3. Arming DROP and confirming after 3100 ms sends
     * nothing. Selecting another cell puts the label back to DROP. The Fate Box drops on a single
     * tap and the bag closes.
     */
    @Test public void dropAsksAgainAfterThreeSecondsAndFateBoxesDropAtOnce() throws Exception {
        BagPanel bag = Game.start(() -> CylavikActivity.showBag(BAG + "\n3\t0\t3900\t1\tFate Box of Luck\t1\t0\t0\t1\t0\t0\t0"),
                BagPanel.class);
        View[] cells = grid(bag);
        later(5000);
        click(cells[1]);
        tap(bag, "DROP");
        later(3100);                                    // too late: the press arms again
        Engine.LOG.clear();
        tap(bag, "SURE?");
        assertFalse(logged("nativeSkill(26, 1, 0)"));
        click(cells[0]);                                // another item disarms
        assertNotNull(shown(bag, "DROP"));
        click(cells[3]);
        tap(bag, "DROP");
        assertTrue(logged("nativeSkill(26, 3, 0)"));
        assertFalse(bag.isShown());
    }

    /**
     * +10 takes 10 of the 12 points, leaving 2, and Apply sends nativeSkill(13, 0, 10). Switching
     * to the SKILLS tab sends nativeSkill(10, 0, 0) and closes the sheet, and key 39's down and up
     * arrive only once the clock has moved 300 ms.
     */
    @Test public void characterSheetAppliesStatsTitleAndUnequip() throws Exception {
        CharPanel sheet = Game.start(() -> CylavikActivity.showChar(CHAR), CharPanel.class);
        assertTrue(sheet.isShown());
        assertNotNull(shown(sheet, "Available Points: 12"));
        click(shown(sheet, "+10"));                      // POW +10 of the 12 points
        assertNotNull(shown(sheet, "Available Points: 2"));
        tap(sheet, "Apply");
        assertTrue(logged("nativeSkill(13, 0, 10)"));
        tap(sheet, "Title:  None (hidden)   \u25b8");
        assertTrue(logged("nativeSkill(14, 7, 0)"));
        assertNotNull(shown(sheet, "Title:  Hero   \u25b8"));
        tap(sheet, "Unequip");                            // the weapon is chosen first
        assertTrue(logged("nativeSkill(12, 5, 0)"));
        tap(sheet, "SKILLS");                             // another tab: close, then its key
        assertTrue(logged("nativeSkill(10, 0, 0)"));
        assertFalse(sheet.isShown());
        later(300);
        assertTrue(logged("onNativeKeyDown(39)"));
        assertTrue(logged("onNativeKeyUp(39)"));
    }

    /**
     * Opened through showPlayer, the same data shows a view-only sheet: the title names the
     * player, and there is no Unequip or +10. The first ◀ closes the item card and logs nothing;
     * the second sends command 70 and closes the sheet.
     */
    @Test public void anotherPlayersSheetOnlyViews() throws Exception {
        CharPanel sheet = Game.start(() -> CylavikActivity.showPlayer(CHAR), CharPanel.class);
        assertNotNull(shown(sheet, "View Character - Kira"));
        assertEquals(null, shown(sheet, "Unequip"));
        assertEquals(null, shown(sheet, "+10"));
        Bitmap frame = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        CylavikActivity.playerModelFrame(0, 8, frame);
        Game.idle();
        tap(sheet, "View");
        assertTrue(logged("nativeSkill(25, 262149, 0)"));  // 4 << 16 | slot 5
        Engine.LOG.clear();
        tap(sheet, "\u25c0");                             // the first close shuts the item card only
        assertTrue(Engine.LOG.isEmpty());
        assertTrue(sheet.isShown());
        tap(sheet, "\u25c0");
        assertTrue(logged("nativeCommand(70)"));
        assertFalse(sheet.isShown());
    }

    /**
     * Skill rows follow a header naming the tabs. The + on the chosen Power Strike sends
     * nativeSkill(1, 101, 0). The bar's first two children come before the slots, so child 2 + 3
     * is the fourth slot and assigning to it sends index 3.
     */
    @Test public void skillsLevelUpAndQuickSetBarAssigns() throws Exception {
        SkillPanel skills = Game.start(() -> CylavikActivity.showSkills("5\tAttack\tBuff\tPassive\tSpecial\n"
                + "101\t0\tPower Strike\t1\t1\t3\t10\t0\t1\t2\t0\t10\n"
                + "102\t0\tWhirlwind\t2\t0\t0\t10\t0\t0\t5\t0\t30"), SkillPanel.class);
        assertNotNull(shown(skills, "[Power Strike] Rank.1"));
        tap(skills, "+");
        assertTrue(logged("nativeSkill(1, 101, 0)"));
        ViewGroup bar = find(skills, QuickSetBar.class);
        click(bar.getChildAt(2 + 3));                     // slot 4 takes the chosen skill
        assertTrue(logged("nativeSkill(2, 101, 3)"));

        // Index 3 holds skill 101 here, so that slot is filled when it is long-pressed; clearing
        // it sends nativeSkill(3, 0, 3).
        int[] ids = {-1, -1, -1, 101, -1, -1, -1, -1, -1, -1};
        CylavikActivity.hudState(ids, new float[10], new float[10], new int[] {3001, -1, -1, -1, -1, -1}, new int[6], false, 1);
        Game.idle();
        assertNotNull(shown(bar, "P2  \u203a"));
        assertTrue(bar.getChildAt(2 + 3).performLongClick());
        assertTrue(logged("nativeSkill(3, 0, 3)"));
        assertTrue(bar.getChildAt(13).performLongClick());   // item slot Q
        assertTrue(logged("nativeSkill(4, 0, 0)"));
        tap(bar, "P2  \u203a");
        assertTrue(logged("onNativeKeyDown(133)"));          // F3, the next page
        tap(skills, "<");
        assertTrue(logged("nativeSkill(0, 0, 0)"));
    }

    /**
     * The HUD state with auto turned on is set before the panel opens. Opening logs text 281, and
     * the list arrives through autoSkillList.
     */
    @Test public void autoSkillSavesAndSendsItsSettings() throws Exception {
        CylavikActivity game = Game.start();
        CylavikActivity.hudState(new int[10], new float[10], new float[10], new int[6], new int[6], true, 0);
        CylavikActivity.openAutoSkill(true);
        Game.idle();
        AutoSkillPanel auto = panel(AutoSkillPanel.class);
        assertTrue(auto.isShown());
        assertTrue(logged("nativeText(281, )"));
        CylavikActivity.autoSkillList("S\t101\tPower Strike\t1\nS\t103\tFire Ball\t2");
        Game.idle();
        assertNotNull(shown(auto, "[Fire Ball] Rank.2"));
        click(texts(auto, "\u2611 Enable").get(1));    // Fire Ball off
        tap(auto, "Far");
        tap(auto, "OFF");
        assertTrue(logged("onNativeKeyDown(136)"));       // F6 turns auto off
        Engine.LOG.clear();
        // Tapping the F2 page sends exactly two calls: text 282 with 3, then a fresh list request
        // with 281.
        tap(auto, "F2");                                  // the shown page F1 plus F2
        assertEquals(List.of("nativeText(282, 3)", "nativeText(281, )"), Engine.LOG);
        tap(auto, "Save");
        // Save sends the whole setting as text 280, stores the skill order "101,103" and the
        // disabled "103" in the autoskill preferences, and closes the panel.
        assertTrue(logged("nativeText(280, 0 1 101,103 103 1 2 1 3 1 0 0)"));
        assertEquals("101,103", game.getSharedPreferences("autoskill", 0).getString("order", ""));
        assertEquals("103", game.getSharedPreferences("autoskill", 0).getString("off", ""));
        assertFalse(auto.isShown());
    }

    /**
     * Upgrade data: E lines are gear (the sword at +4, the shield at 2), G lines are stones, X
     * gives the cap of 4 that upgradeAtTheCapToastsAndSendsNothing reaches with the shield, and R
     * is a row of nine numbers.
     */
    static final String UPGRADE = "E\t1\t0\t2002\tIron Sword\t4\t0\t0\n"
            + "E\t2\t0\t2003\tIron Shield\t2\t0\t4\n"
            + "G\t3\t0\t5001\tGrinding Stone\tx5\t1\t0\t-\n"
            + "G\t4\t0\t5002\tFire Stone\tx2\t3\t0\t-\n"
            + "X\t4\n"
            + "R\t90\t80\t70\t60\t50\t40\t30\t20\t10";

    /**
     * The first click on cell 0 takes the sword and the second takes its stone, after which 50%
     * shows. The confirming tap sends exactly text 301 "3 0 1 0", and 1600 ms later the panel
     * requests fresh data with text 300.
     */
    @Test public void upgradeAsksTwiceThenSendsStoneAndGear() throws Exception {
        UpgradePanel up = Game.start(CylavikActivity::openUpgrade, UpgradePanel.class);
        assertTrue(logged("nativeText(300, )"));
        CylavikActivity.upgradeData(UPGRADE);
        Game.idle();
        click(grid(up)[0]);                               // the sword, then its stone
        click(grid(up)[0]);
        assertNotNull(shown(up, "50%"));
        Engine.LOG.clear();
        tap(up, "Upgrade");
        assertTrue(Engine.LOG.isEmpty());                 // one tap only asks
        tap(up, "Sure? Tap again");
        assertEquals(List.of("nativeText(301, 3 0 1 0)"), Engine.LOG);
        later(1600);
        assertTrue(logged("nativeText(300, )"));
    }

    /**
     * With the shield and its stone chosen, Upgrade only toasts the cap message; a second tap also
     * sends nothing, because the first one never armed.
     */
    @Test public void upgradeAtTheCapToastsAndSendsNothing() throws Exception {
        UpgradePanel up = Game.start(() -> { CylavikActivity.openUpgrade(); CylavikActivity.upgradeData(UPGRADE); },
                UpgradePanel.class);
        click(grid(up)[1]);                               // the shield is +4 in fire, the X cap
        click(grid(up)[1]);
        Engine.LOG.clear();
        tap(up, "Upgrade");
        assertEquals("This item is already +4 in this resistance, the highest.", ShadowToast.getTextOfLatestToast());
        tap(up, "Upgrade");
        assertTrue(Engine.LOG.isEmpty());
    }

    /**
     * Costume data: one C line and two G lines, which together show "Gear for this costume (2)".
     * Leather Armor's last field is empty, while Chain Armor's holds "Blue Look", the costume the
     * panel reports as already worn.
     */
    static final String COSTUMES = "C\t2\t0\t4001\tRed Costume\t1\t65\n"
            + "G\t4\t0\t2102\tLeather Armor\t1\t65\t\n"
            + "G\t5\t0\t2103\tChain Armor\t1\t65\tBlue Look";

    /**
     * Combine pairs the costume opened as "2 0" with Leather Armor's "4 0" and sends text 321.
     * Preview sends 322 with the costume and hides the box; Back shows it again and requests its
     * data with 320.
     */
    @Test public void costumeCombinesAndPreviews() throws Exception {
        CostumePanel box = Game.start(() -> CylavikActivity.openCostume("2 0"), CostumePanel.class);
        assertTrue(logged("nativeText(320, )"));
        CylavikActivity.costumeData(COSTUMES);
        Game.idle();
        assertNotNull(shown(box, "Gear for this costume (2)"));
        click(grid(box)[1]);                              // already wears one: only told why
        assertNotNull(shown(box, "Chain Armor already has a costume (Blue Look). Use a Cleanser first."));
        click(grid(box)[0]);
        Engine.LOG.clear();
        tap(box, "Combine");
        assertTrue(Engine.LOG.isEmpty());
        tap(box, "Sure? Tap again");
        assertTrue(logged("nativeText(321, 2 0 4 0)"));
        tap(box, "Preview");
        assertTrue(logged("nativeText(322, 2 0)"));
        assertFalse(box.isShown());
        Engine.LOG.clear();
        tap(CylavikActivity.layout(), "\u2039 Back");
        assertTrue(box.isShown());
        assertTrue(logged("nativeText(320, )"));
    }

    /**
     * Blue Suit is the second row, so VIEW and the confirmed TAKE both send row 1. TAKE alone only
     * arms CONFIRM. Data whose last header field is a message shows that message.
     */
    @Test public void costumeChoiceViewsAndTakesARow() throws Exception {
        CostumeChoicePanel choice = Game.start(() -> CylavikActivity.costumeChoice("3\t-\t1\t0\t\n101\tRed Suit\n102\tBlue Suit"),
                CostumeChoicePanel.class);
        assertNotNull(shown(choice, "COSTUME CHOICE BOX  [3D]"));
        click((View) shown(choice, "Blue Suit").getParent());
        tap(choice, "VIEW");
        assertTrue(logged("nativeText(351, 1)"));
        Engine.LOG.clear();
        tap(choice, "TAKE");
        assertTrue(Engine.LOG.isEmpty());
        tap(choice, "CONFIRM");
        assertEquals(List.of("nativeText(350, 1)"), Engine.LOG);
        CylavikActivity.costumeChoice("3\t-\t1\t0\tThe box is empty.");
        Game.idle();
        assertNotNull(shown(choice, "The box is empty."));
        tap(choice, "CLOSE");
        assertFalse(choice.isShown());
    }

    @Test public void colourSendsDragApplyAndCancel() throws Exception {
        // The P in the data is shown as "Pet Color", and the values 10, 20 and 30 fill the bars.
        ColorPanel colour = Game.start(() -> CylavikActivity.showColor("K\tP\t10\t20\t30"), ColorPanel.class);
        assertNotNull(shown(colour, "Pet Color"));
        assertNotNull(shown(colour, "30"));
        android.widget.SeekBar red = find(colour, android.widget.SeekBar.class);
        float y = red.getHeight() / 2f;
        // Touching the right end of the first bar gives 31 in place of the 10, and 20 and 30 are
        // sent unchanged with it.
        red.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, red.getWidth() - 1, y, 0));
        red.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, red.getWidth() - 1, y, 0));
        assertTrue(logged("nativeText(220, 31 20 30)"));
        tap(colour, "Apply");
        assertTrue(logged("nativeText(221, )"));
        tap(colour, "Cancel");
        assertTrue(logged("nativeText(222, )"));
        assertTrue(colour.isShown());                     // the engine hides it
        CylavikActivity.hideColor();
        Game.idle();
        assertFalse(colour.isShown());
    }

    /**
     * The emblem's portrait area is computed as in the code: ph = min(0.7w, 0.8h), top = max(0,
     * 0.86h - 1.02ph). For w = 100, h = 200 that is ph = 70 and top = 100.6, so the sampled pixel
     * is (50, 135), whose alpha must be 0xFF.
     */
    @Test public void portraitAndDimmedSlotsDrawAtTheirOwnAlpha() throws Exception {
        CylavikActivity game = Game.start();
        CylavikActivity.showChar(CHAR);
        later(300);
        Game.shot(game, "character");
        View emblem = named(panel(CharPanel.class), "Emblem").get(0);
        Bitmap b = draw(emblem);
        float w = b.getWidth(), h = b.getHeight(), ph = Math.min(w * 0.7f, h * 0.8f);
        float top = Math.max(0, h * 0.86f - ph * 1.02f);
        assertEquals(0xFF, b.getPixel((int) (w / 2), (int) (top + ph / 2)) >>> 24);   // the portrait is opaque
        panel(CharPanel.class).close();

        CylavikActivity.openCostume("2 0");
        CylavikActivity.costumeData(COSTUMES);
        later(300);
        Game.shot(game, "costume");
        View[] cells = grid(panel(CostumePanel.class));
        // In the costume panel, the first cell's "+" must reach red 0x6A, while the second cell,
        // whose gear already has a costume, draws it below 0x50.
        assertTrue(reddest(draw(cells[0])) >= 0x6A);      // an empty slot's "+"
        assertTrue(reddest(draw(cells[1])) < 0x50);       // dimmed where the gear has a costume
    }

    /** The highest red in the middle of b, where a slot draws its "+". */
    static int reddest(Bitmap b) {
        // Scans the middle half in each direction, so an 8x8 bitmap checks x and y from 2 to 5,
        // and keeps the largest red byte (bits 16 to 23); it returns 0 for a fully black or empty
        // area.
        int most = 0;
        for (int x = b.getWidth() / 4; x < b.getWidth() * 3 / 4; x++)
            for (int y = b.getHeight() / 4; y < b.getHeight() * 3 / 4; y++) most = Math.max(most, b.getPixel(x, y) >> 16 & 0xFF);
        return most;
    }
}
