package com.cylavik.ran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.cylavik.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Trading: private shop, NPC shop, player trade, shop search, daily rewards. */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest {
    private CylavikActivity game;

    @Before public void start() throws Exception {
        game = Game.start();
        Engine.LOG.clear();
    }

    @Test public void privateShopFromTitleToPowerSaving() {
        CylavikActivity.showMarket("T");
        Game.idle();
        MarketPanel m = panel(MarketPanel.class);
        assertTrue(LaunchTest.text(m, "Open a private shop"));
        hinted(m, "e.g. Cheap potions!").setText("Cheap potions");
        tap(m, "Make shop");
        assertLog("nativeText(110, Cheap potions)");

        String shop = "H\t1\t0\tMira\tCheap potions\t5000\n"
                + "S\t0\t0\t1001\t5\t200\t0\tHP Potion\t1\n"
                + "B\t2\t3\t1002\t10\tMP Potion\t1\t0\t1";
        CylavikActivity.showMarket(shop);
        Game.idle();
        assertTrue(LaunchTest.text(m, "My shop - Cheap potions"));
        grids(m).get(1).getChildAt(0).performClick();
        hinted(m, "Price (gold)").setText("1500");
        assertEquals("1,500", hinted(m, "Price (gold)").getText().toString());
        hinted(m, "How many").setText("4");
        tap(m, "List");
        grids(m).get(0).getChildAt(0).performClick();
        tap(m, "Remove");
        tap(m, "Open shop");
        assertLog("nativeText(112, 2 3 1500 4)", "nativeText(113, 0 0)", "nativeText(114, )");

        // Open: the saver is offered and follows the shop's sales.
        CylavikActivity.showMarket(shop.replace("H\t1\t0", "H\t1\t1"));
        Game.idle();
        tap(m, "Power saving");
        View screen = game.getWindow().getDecorView();
        assertTrue(LaunchTest.text(screen, "CYLAVIK   \u2022   POWER SAVING  \u2022  MY SHOP"));
        CylavikActivity.showMarket(shop.replace("H\t1\t0\tMira\tCheap potions\t5000", "H\t1\t1\tMira\tCheap potions\t5100"));
        Game.idle();
        CylavikActivity.showMarket(shop.replace("H\t1\t0\tMira\tCheap potions\t5000", "H\t1\t1\tMira\tCheap potions\t6100")
                .replace("200\t0\tHP", "200\t1\tHP"));
        Game.idle();
        assertTrue(LaunchTest.text(screen, "ALL SOLD"));
        assertTrue(LaunchTest.text(screen, "+1,000"));

        // Closing your own open shop asks once (Back as the second tap); the engine then hides the panel, the saver with it.
        tap(m, "Close shop");
        assertTrue(LaunchTest.text(m, "Sure? Close"));
        game.onBackPressed();
        CylavikActivity.hideMarket();
        Game.idle();
        assertLog("nativeCommand(62)", "nativeText(115, )", "nativeCommand(63)");
        assertEquals(1, java.util.Collections.frequency(Engine.LOG, "nativeText(115, )"));
        assertFalse(PowerSaver.on());
        assertEquals(View.GONE, m.getVisibility());
    }

    @Test public void titlePromptCancelsAtOnce() {
        CylavikActivity.showMarket("T");
        Game.idle();
        MarketPanel m = panel(MarketPanel.class);
        tap(m, "Make shop");
        assertTrue("a blank title sends nothing", Engine.LOG.isEmpty());
        tap(m, "Cancel");
        assertLog("nativeText(111, )");
        assertEquals(View.GONE, m.getVisibility());
    }

    /** Issue 10 slip 11: a resync of the same shelf row keeps the count the buyer typed. */
    @Test public void buyerKeepsTypedCountOnResync() {
        String shop = "H\t0\t1\tRuna\tPotions\t900\nS\t0\t0\t1001\t5\t200\t0\tHP Potion\t1";
        CylavikActivity.showMarket(shop);
        Game.idle();
        MarketPanel m = panel(MarketPanel.class);
        assertTrue(LaunchTest.text(m, "Runa's shop - Potions"));
        grids(m).get(0).getChildAt(0).performClick();
        hinted(m, "How many").setText("3");
        CylavikActivity.showMarket(shop.replace("900", "800"));
        Game.idle();
        tap(m, "Buy");
        tap(m, "Leave");
        assertLog("nativeText(116, 0 0 3)", "nativeText(115, )");
    }

    @Test public void npcShopBuysAndSells() {
        CylavikActivity.showShop("M\t12000\nN\tMerchant Hana\nT\t0\tPotions\nT\t1\tArmor\n"
                + "S\t0\t2\t5\t3001\tHP Potion\t50\t1\n"
                + "S\t1\t0\t0\t3002\tLeather Vest\t900\t0\n"
                + "B\t4\t1\t3003\t7\tWolf Fang\t1\t30\n"
                + "B\t4\t2\t3004\t1\tQuest Letter\t0\t0");
        Game.idle();
        ShopPanel s = panel(ShopPanel.class);
        assertTrue(LaunchTest.text(s, "12,000 gold"));
        assertTrue(LaunchTest.text(s, "Merchant Hana"));
        GridLayout grid = grids(s).get(0);
        assertEquals(2, grid.getChildCount());

        // Stackable goods: 1..10 by one, then by ten, never past 200.
        grid.getChildAt(0).performClick();
        for (int i = 0; i < 10; i++) tap(s, "+");
        assertTrue(LaunchTest.text(s, "1,000"));
        last(s, "Buy").performClick();
        for (int i = 0; i < 30; i++) tap(s, "+");
        last(s, "Buy").performClick();
        tap(s, "\u2212");
        last(s, "Buy").performClick();
        // Single goods always buy one.
        grid.getChildAt(1).performClick();
        last(s, "Buy").performClick();
        int potion = 2 << 8 | 5 << 16;   // page 0, x 2, y 5
        assertLog("nativeSkill(40, " + potion + ", 20)", "nativeSkill(40, " + potion + ", 200)",
                "nativeSkill(40, " + potion + ", 190)", "nativeSkill(40, 1, 1)");

        // The Armor page shows only its goods.
        tap(s, "Armor");
        assertEquals(1, grids(s).get(0).getChildCount());

        // Selling takes two taps; what can't be sold here never goes.
        all(s, "Sell").get(0).performClick();
        grid.getChildAt(1).performClick();
        last(s, "Sell").performClick();
        grid.getChildAt(0).performClick();
        last(s, "Sell").performClick();
        assertTrue(LaunchTest.text(s, "Sure?"));
        tap(s, "Sure?");
        tap(s, "\u2715");
        assertLog("nativeSkill(41, " + (4 | 1 << 8) + ", 0)", "nativeSkill(42, 0, 0)");
        assertEquals(View.GONE, s.getVisibility());
    }

    @Test public void tradePutsInOffersGoldLocksAndConfirms() {
        String trade = "N\tRuna\n"
                + "M\t0\t0\t0\t0\t9000000000\t0\t0\n"
                + "A\t1\t2\t4001\t1\tIron Sword\n"
                + "T\t3\t4\t4002\t2\tSilver Ring\n"
                + "B\t1\t2\t4001\t1\tIron Sword\t1\t1\n"
                + "B\t5\t6\t4003\t3\tHerb\t0\t1\n"
                + "B\t7\t8\t4004\t1\tBound Cape\t0\t0";
        CylavikActivity.showTrade(trade);
        Game.idle();
        TradePanel t = panel(TradePanel.class);
        assertTrue(LaunchTest.text(t, "Other Player (Runa)"));
        List<GridLayout> g = grids(t);   // yours, theirs, your bag
        g.get(2).getChildAt(1).performClick();
        assertFalse(g.get(2).getChildAt(2).performClick());   // does not fit: no tap
        assertFalse(g.get(2).getChildAt(0).performClick());   // already in
        g.get(0).getChildAt(0).performClick();
        // Gold goes as its low and high 32 bits.
        ((EditText) views(t, EditText.class).get(0)).setText("5000000000");
        tap(t, "OFFER");
        tap(t, "\uD83D\uDD12  LOCK");
        assertLog("nativeSkill(50, " + (5 | 6 << 8) + ", 0)", "nativeSkill(51, " + (1 | 2 << 8) + ", 0)",
                "nativeSkill(52, 705032704, 1)", "nativeSkill(55, 0, 0)");

        CylavikActivity.showTrade(trade.replace("M\t0\t0\t0\t0\t9000000000\t0\t0", "M\t5000000000\t0\t0\t0\t9000000000\t1\t1"));
        Game.idle();
        assertTrue(LaunchTest.text(t, "\u2714  Your offer: 5,000,000,000 gold  (locked)"));
        tap(t, "\u2714  CONFIRM");
        tap(t, "Cancel");
        tap(t, "\u25C0");
        game.onBackPressed();
        assertLog("nativeSkill(53, 0, 0)", "nativeSkill(54, 0, 0)", "nativeSkill(54, 0, 0)", "nativeSkill(54, 0, 0)");
        // Leaving waits for the engine to hide the window.
        assertEquals(View.VISIBLE, t.getVisibility());
        CylavikActivity.hideTrade();
        Game.idle();
        assertEquals(View.GONE, t.getVisibility());
    }

    @Test public void shopSearchAsksPagesAndGoes() {
        CylavikActivity.showSearch("S");
        Game.idle();
        SearchPanel s = panel(SearchPanel.class);
        hinted(s, "Item name").setText("  Wolf Fang ");
        tap(s, "Search");
        CylavikActivity.showSearch("R\t2\t1\t1\nI\t77\tRuna's shop\tArcadia 120,45\t1500\nI\t78\tMira's shop\tPort 3,9\t1800");
        Game.idle();
        assertTrue(LaunchTest.text(s, "Arcadia 120,45  \u00b7  1,500 gold"));
        assertTrue(LaunchTest.text(s, "Page 2"));
        all(s, "Go").get(1).performClick();
        tap(s, "<");
        tap(s, ">");
        tap(s, "New search");
        tap(s, "\u2715");
        assertLog("nativeText(230, Wolf Fang)", "nativeText(231, 78)", "nativeText(232, )", "nativeText(233, )",
                "nativeText(235, )", "nativeText(234, )");
        assertEquals(View.GONE, s.getVisibility());

        CylavikActivity.showSearch("R\t1\t0\t0");
        Game.idle();
        assertTrue(LaunchTest.text(s, "No shop sells it right now."));
    }

    @Test public void dailyRewardsClaimBagFullAndClaimed() {
        StringBuilder items = new StringBuilder();
        for (int d = 1; d <= 7; d++) items.append('\n').append(d == 3 ? (122 << 16 | 900) : 100 + d).append("\tRed Potion [Bound]\t").append(d);
        CylavikActivity.dailyState("3\t0\t0\t1\t0" + items, false);
        Game.idle();
        DailyPanel p = panel(DailyPanel.class);
        assertEquals(View.GONE, p.getVisibility());

        // The menu's Daily tile opens it with the state the engine gave.
        CylavikActivity.enterWorld();
        Game.idle();
        all(panel(ControlsOverlay.class), "Daily").get(0).performClick();
        Game.idle();
        assertTrue(LaunchTest.text(p, "Day 3 is ready - press CLAIM."));
        assertTrue(LaunchTest.text(p, "Lucky Box"));
        assertEquals(2, count(p, "CLAIMED"));
        assertEquals(6, count(p, "Red Potion"));
        tap(p, "CLAIM");
        assertLog("nativeText(349, )");

        CylavikActivity.dailyState("3\t1\t0\t1\t0" + items, false);
        Game.idle();
        assertEquals(3, count(p, "CLAIMED"));
        assertTrue(LaunchTest.text(p, "Claimed! Come back tomorrow for Day 4."));
        assertFalse(LaunchTest.text(p, "CLAIM"));
        tap(p, "CLOSE");
        assertEquals(View.GONE, p.getVisibility());

        // A full bag opens the panel itself (open flag), shows on today's card and keeps CLAIM.
        CylavikActivity.dailyState("4\t0\t1\t1\t1" + items, false);
        Game.idle();
        assertTrue(LaunchTest.text(p, "BAG FULL"));
        assertTrue(LaunchTest.text(p, "Your bag is full - free a slot, then press CLAIM."));
        assertTrue(LaunchTest.text(p, "CLAIM"));
        CylavikActivity.hideDaily();
        Game.idle();
        assertEquals(View.GONE, p.getVisibility());
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The screen of this kind on the game's layout. */
    static <T extends View> T panel(Class<T> kind) {
        return views(CylavikActivity.layout(), kind).get(0);
    }

    /** Every view of this kind under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> kind) {
        List<T> out = new ArrayList<>();
        if (kind.isInstance(root)) out.add(kind.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), kind));
        return out;
    }

    static List<GridLayout> grids(View root) { return views(root, GridLayout.class); }

    /** TextViews under root reading s. */
    static List<TextView> all(View root, String s) {
        List<TextView> out = new ArrayList<>();
        for (TextView t : views(root, TextView.class)) if (s.contentEquals(t.getText())) out.add(t);
        return out;
    }

    static TextView last(View root, String s) {
        List<TextView> l = all(root, s);
        return l.get(l.size() - 1);
    }

    /** Taps the one shown view reading s. */
    static void tap(View root, String s) {
        List<TextView> shown = new ArrayList<>();
        for (TextView t : all(root, s)) if (t.isShown()) shown.add(t);
        assertEquals("shown \"" + s + "\"", 1, shown.size());
        shown.get(0).performClick();
        Game.idle();
    }

    static EditText hinted(View root, String hint) {
        for (EditText e : views(root, EditText.class)) if (hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("no box " + hint);
    }

    /** Shown TextViews under root whose text contains s. */
    static int count(View root, String s) {
        int n = 0;
        for (TextView t : views(root, TextView.class)) if (t.isShown() && t.getText().toString().contains(s)) n++;
        return n;
    }

    /** The engine log holds these calls, in this order (others may lie between). */
    static void assertLog(String... calls) {
        List<String> log = new ArrayList<>(Engine.LOG);
        int at = 0;
        for (String c : calls) {
            while (at < log.size() && !log.get(at).equals(c)) at++;
            assertTrue("engine log lacks " + c + " in order:\n" + Engine.log(), at < log.size());
            at++;
        }
    }
}
