/*
 * Robolectric tests for trading panels: the private shop (with its power saver), the NPC shop,
 * player trade, shop search and daily rewards. Each test starts the game once in start() and
 * clears Engine.LOG, so the calls checked afterwards come only from that test. The state strings
 * fed through the static show methods are newline-separated, tab-separated rows, and they can be
 * sent again to simulate a resync. Outgoing actions are checked as nativeText, nativeSkill or
 * nativeCommand entries. Panels that must wait for the engine stay visible until the matching hide
 * call.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.any;
import static com.cylavik.ran.Game.assertLog;
import static com.cylavik.ran.Game.field;
import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.grids;
import static com.cylavik.ran.Game.last;
import static com.cylavik.ran.Game.panel;
import static com.cylavik.ran.Game.tapOne;
import static com.cylavik.ran.Game.text;
import static com.cylavik.ran.Game.texts;
import static com.cylavik.ran.Game.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.cylavik.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Trading: private shop, NPC shop, player trade, shop search, daily rewards. */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest {
    /**
     * Kept so that tests can reach the window's decor view and call onBackPressed.
     */
    private CylavikActivity game;

    @Before public void start() throws Exception {
        game = Game.start();
        // The log is cleared after startup, so startup calls never reach a test's log checks.
        Engine.LOG.clear();
    }

    @Test public void privateShopFromTitleToPowerSaving() {
        CylavikActivity.showMarket("T");
        Game.idle();
        MarketPanel m = panel(MarketPanel.class);
        assertTrue(text(m, "Open a private shop"));
        field(m, "e.g. Cheap potions!").setText("Cheap potions");
        tapOne(m, "Make shop");
        assertLog("nativeText(110, Cheap potions)");

        // The H row's second field marks the shop as the player's own ("My shop"), and its third
        // field (0) means the shop is not open yet. The S row is a listed shelf item, and the B
        // row is a bag item at 2, 3.
        String shop = "H\t1\t0\tMira\tCheap potions\t5000\n"
                + "S\t0\t0\t1001\t5\t200\t0\tHP Potion\t1\n"
                + "B\t2\t3\t1002\t10\tMP Potion\t1\t0\t1";
        CylavikActivity.showMarket(shop);
        Game.idle();
        assertTrue(text(m, "My shop - Cheap potions"));
        // Grid 1 is the bag, and its first cell is the B row.
        grids(m).get(1).getChildAt(0).performClick();
        field(m, "Price (gold)").setText("1500");
        // The price field regroups the digits as they are typed.
        assertEquals("1,500", field(m, "Price (gold)").getText().toString());
        field(m, "How many").setText("4");
        tapOne(m, "List");
        grids(m).get(0).getChildAt(0).performClick();
        tapOne(m, "Remove");
        tapOne(m, "Open shop");
        // Listing sends bag x, bag y, price and count ("2 3 1500 4"). Removing sends the shelf
        // row's first two fields ("0 0").
        assertLog("nativeText(112, 2 3 1500 4)", "nativeText(113, 0 0)", "nativeText(114, )");

        // Open: the saver is offered and follows the shop's sales.
        CylavikActivity.showMarket(shop.replace("H\t1\t0", "H\t1\t1"));
        Game.idle();
        tapOne(m, "Power saving");
        // The saver is checked on the whole window, not inside the market panel.
        View screen = game.getWindow().getDecorView();
        assertTrue(text(screen, "CYLAVIK   \u2022   POWER SAVING  \u2022  MY SHOP"));
        CylavikActivity.showMarket(shop.replace("H\t1\t0\tMira\tCheap potions\t5000", "H\t1\t1\tMira\tCheap potions\t5100"));
        Game.idle();
        // This last sync sets the shelf row's seventh field to 1 and raises the header's gold,
        // which the saver shows as ALL SOLD and +1,000.
        CylavikActivity.showMarket(shop.replace("H\t1\t0\tMira\tCheap potions\t5000", "H\t1\t1\tMira\tCheap potions\t6100")
                .replace("200\t0\tHP", "200\t1\tHP"));
        Game.idle();
        assertTrue(text(screen, "ALL SOLD"));
        assertTrue(text(screen, "+1,000"));

        // Closing your own open shop asks once (Back as the second tap); the engine then hides the panel, the saver with it.
        tapOne(m, "Close shop");
        assertTrue(text(m, "Sure? Close"));
        // Back acts as the second, confirming tap on "Sure? Close".
        game.onBackPressed();
        CylavikActivity.hideMarket();
        Game.idle();
        assertLog("nativeCommand(62)", "nativeText(115, )", "nativeCommand(63)");
        // Only one call 115 is sent, even though the confirm, the saver and the hide all follow.
        assertEquals(1, java.util.Collections.frequency(Engine.LOG, "nativeText(115, )"));
        assertFalse(PowerSaver.on());
        assertEquals(View.GONE, m.getVisibility());
    }

    @Test public void titlePromptCancelsAtOnce() {
        CylavikActivity.showMarket("T");
        Game.idle();
        MarketPanel m = panel(MarketPanel.class);
        tapOne(m, "Make shop");
        // A blank title sends nothing.
        assertTrue("a blank title sends nothing", Engine.LOG.isEmpty());
        tapOne(m, "Cancel");
        assertLog("nativeText(111, )");
        assertEquals(View.GONE, m.getVisibility());
    }

    /** A resync of the same shelf row keeps the count the buyer typed. */
    @Test public void buyerKeepsTypedCountOnResync() {
        // The H row's second field is 0, so the shop is titled with the owner's name rather than
        // "My shop".
        String shop = "H\t0\t1\tRuna\tPotions\t900\nS\t0\t0\t1001\t5\t200\t0\tHP Potion\t1";
        CylavikActivity.showMarket(shop);
        Game.idle();
        MarketPanel m = panel(MarketPanel.class);
        assertTrue(text(m, "Runa's shop - Potions"));
        grids(m).get(0).getChildAt(0).performClick();
        field(m, "How many").setText("3");
        // Only the header's 900 changes; the shelf row stays the same, so the typed count of 3
        // must survive the resync.
        CylavikActivity.showMarket(shop.replace("900", "800"));
        Game.idle();
        tapOne(m, "Buy");
        tapOne(m, "Leave");
        assertLog("nativeText(116, 0 0 3)", "nativeText(115, )");
    }

    @Test public void npcShopBuysAndSells() {
        // Rows: M gives the gold, N the merchant, T the tab pages and S the goods (page, x, y, id,
        // name, price, stack flag). The B rows are bag items with a sell flag.
        CylavikActivity.showShop("M\t12000\nN\tMerchant Hana\nT\t0\tPotions\nT\t1\tArmor\n"
                + "S\t0\t2\t5\t3001\tHP Potion\t50\t1\n"
                + "S\t1\t0\t0\t3002\tLeather Vest\t900\t0\n"
                + "B\t4\t1\t3003\t7\tWolf Fang\t1\t30\n"
                + "B\t4\t2\t3004\t1\tQuest Letter\t0\t0");
        Game.idle();
        ShopPanel s = panel(ShopPanel.class);
        assertTrue(text(s, "12,000 gold"));
        assertTrue(text(s, "Merchant Hana"));
        GridLayout grid = grids(s).get(0);
        assertEquals(2, grid.getChildCount());

        // Stackable goods: 1..10 by one, then by ten, never past 200.
        grid.getChildAt(0).performClick();
        for (int i = 0; i < 10; i++) tapOne(s, "+");
        // The count starts at 1. Nine taps reach 10, and the tenth tap steps by ten to 20, so the
        // total is 20 * 50 = 1,000.
        assertTrue(text(s, "1,000"));
        last(s, "Buy").performClick();
        // Thirty more taps would reach 320, but the count stops at 200. One minus then steps down
        // by ten to 190.
        for (int i = 0; i < 30; i++) tapOne(s, "+");
        last(s, "Buy").performClick();
        tapOne(s, "\u2212");
        last(s, "Buy").performClick();
        // Single goods always buy one.
        grid.getChildAt(1).performClick();
        last(s, "Buy").performClick();
        // The goods key packs the page into the low byte, x into the next byte and y above that.
        // The vest at page 1, 0, 0 becomes key 1.
        int potion = 2 << 8 | 5 << 16;   // page 0, x 2, y 5
        assertLog("nativeSkill(40, " + potion + ", 20)", "nativeSkill(40, " + potion + ", 200)",
                "nativeSkill(40, " + potion + ", 190)", "nativeSkill(40, 1, 1)");

        // The Armor page shows only its goods.
        tapOne(s, "Armor");
        assertEquals(1, grids(s).get(0).getChildCount());

        // Selling takes two taps; what can't be sold here never goes.
        texts(s, "Sell").get(0).performClick();
        grid.getChildAt(1).performClick();
        // The Quest Letter row's sell fields are 0, so nothing is sent for it.
        last(s, "Sell").performClick();
        grid.getChildAt(0).performClick();
        last(s, "Sell").performClick();
        assertTrue(text(s, "Sure?"));
        tapOne(s, "Sure?");
        tapOne(s, "\u2715");
        // The Wolf Fang at 4, 1 makes 4 | 1 << 8 = 260, and it goes only after "Sure?" is tapped.
        assertLog("nativeSkill(41, " + (4 | 1 << 8) + ", 0)", "nativeSkill(42, 0, 0)");
        assertEquals(View.GONE, s.getVisibility());
    }

    @Test public void tradePutsInOffersGoldLocksAndConfirms() {
        // The A rows are the player's offered items and the T rows are the other player's. The
        // last two fields of each B row decide whether a bag item can be put in.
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
        assertTrue(text(t, "Other Player (Runa)"));
        List<GridLayout> g = grids(t);   // yours, theirs, your bag
        g.get(2).getChildAt(1).performClick();
        // performClick returns false when no listener is set, which proves the Bound Cape and the
        // sword already offered are not tappable.
        assertFalse(g.get(2).getChildAt(2).performClick());   // does not fit: no tap
        assertFalse(g.get(2).getChildAt(0).performClick());   // already in
        g.get(0).getChildAt(0).performClick();
        // Gold goes as its low and high 32 bits.
        find(t, EditText.class).setText("5000000000");
        tapOne(t, "OFFER");
        tapOne(t, "\uD83D\uDD12  LOCK");
        assertLog("nativeSkill(50, " + (5 | 6 << 8) + ", 0)", "nativeSkill(51, " + (1 | 2 << 8) + ", 0)",
                "nativeSkill(52, 705032704, 1)", "nativeSkill(55, 0, 0)");

        // The M row's first field becomes the locked offer of 5,000,000,000, and its last two
        // fields change from 0 to 1.
        CylavikActivity.showTrade(trade.replace("M\t0\t0\t0\t0\t9000000000\t0\t0", "M\t5000000000\t0\t0\t0\t9000000000\t1\t1"));
        Game.idle();
        assertTrue(text(t, "\u2714  Your offer: 5,000,000,000 gold  (locked)"));
        tapOne(t, "\u2714  CONFIRM");
        tapOne(t, "Cancel");
        tapOne(t, "\u25C0");
        game.onBackPressed();
        // Cancel, the back arrow and Back each send the same leave call 54.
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
        // The padding is trimmed, so the search sends "Wolf Fang".
        field(s, "Item name").setText("  Wolf Fang ");
        tapOne(s, "Search");
        CylavikActivity.showSearch("R\t2\t1\t1\nI\t77\tRuna's shop\tArcadia 120,45\t1500\nI\t78\tMira's shop\tPort 3,9\t1800");
        Game.idle();
        assertTrue(text(s, "Arcadia 120,45  \u00b7  1,500 gold"));
        assertTrue(text(s, "Page 2"));
        texts(s, "Go").get(1).performClick();
        tapOne(s, "<");
        tapOne(s, ">");
        tapOne(s, "New search");
        tapOne(s, "\u2715");
        assertLog("nativeText(230, Wolf Fang)", "nativeText(231, 78)", "nativeText(232, )", "nativeText(233, )",
                "nativeText(235, )", "nativeText(234, )");
        assertEquals(View.GONE, s.getVisibility());

        CylavikActivity.showSearch("R\t1\t0\t0");
        Game.idle();
        assertTrue(text(s, "No shop sells it right now."));
    }

    @Test public void dailyRewardsClaimBagFullAndClaimed() {
        StringBuilder items = new StringBuilder();
        // Day 3's id has 122 << 16 over 900, which is 7996292. Its card shows "Lucky Box" instead
        // of the row name, so only six Red Potion cards remain.
        for (int d = 1; d <= 7; d++) items.append('\n').append(d == 3 ? (122 << 16 | 900) : 100 + d).append("\tRed Potion [Bound]\t").append(d);
        CylavikActivity.dailyState("3\t0\t0\t1\t0" + items, false);
        Game.idle();
        DailyPanel p = panel(DailyPanel.class);
        // The state alone does not open the panel when the fifth field is 0.
        assertEquals(View.GONE, p.getVisibility());

        // The menu's Daily tile opens it with the state the engine gave.
        CylavikActivity.enterWorld();
        Game.idle();
        any(panel(ControlsOverlay.class), "Daily").performClick();
        Game.idle();
        assertTrue(text(p, "Day 3 is ready - press CLAIM."));
        assertTrue(text(p, "Lucky Box"));
        assertEquals(2, count(p, "CLAIMED"));
        assertEquals(6, count(p, "Red Potion"));
        tapOne(p, "CLAIM");
        assertLog("nativeText(349, )");

        // Setting the second field to 1 marks day 3 as claimed and removes the CLAIM button.
        CylavikActivity.dailyState("3\t1\t0\t1\t0" + items, false);
        Game.idle();
        assertEquals(3, count(p, "CLAIMED"));
        assertTrue(text(p, "Claimed! Come back tomorrow for Day 4."));
        assertFalse(text(p, "CLAIM"));
        tapOne(p, "CLOSE");
        assertEquals(View.GONE, p.getVisibility());

        // A full bag opens the panel itself (open flag), shows on today's card and keeps CLAIM.
        CylavikActivity.dailyState("4\t0\t1\t1\t1" + items, false);
        Game.idle();
        assertTrue(text(p, "BAG FULL"));
        assertTrue(text(p, "Your bag is full - free a slot, then press CLAIM."));
        assertTrue(text(p, "CLAIM"));
        CylavikActivity.hideDaily();
        Game.idle();
        assertEquals(View.GONE, p.getVisibility());
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Shown TextViews under root whose text contains s. */
    private static int count(View root, String s) {
        int n = 0;
        // Hidden views are skipped, so text in collapsed parts of the panel is not counted.
        for (TextView t : views(root, TextView.class)) if (t.isShown() && t.getText().toString().contains(s)) n++;
        return n;
    }
}
