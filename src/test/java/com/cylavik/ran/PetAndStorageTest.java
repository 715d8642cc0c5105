/*
 * Robolectric tests that drive five panels (pet, vehicle, workbench, item bank, storage and
 * gamble) through the activity's static show calls, then tap or click their views and check the
 * calls recorded in Engine.LOG. Each panel is fed a newline-separated list of tab-separated rows
 * whose first field names the row kind. The engine owns hiding: a panel goes away only on its own
 * close action or an explicit hide call. Clearing Engine.LOG before a step lets a test prove that
 * the step sent nothing.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.click;
import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.grid;
import static com.cylavik.ran.Game.grids;
import static com.cylavik.ran.Game.logged;
import static com.cylavik.ran.Game.named;
import static com.cylavik.ran.Game.shown;
import static com.cylavik.ran.Game.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.cylavik.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Pet and vehicle, workbench, item bank, storage and gamble. */
@RunWith(RobolectricTestRunner.class)
public class PetAndStorageTest {

    @Test public void petWearsTakesOffFeedsAndSetsASkill() throws Exception {
        // The bag row's first two fields and its last field become the text of call 132 ("2 3 7").
        // Slot A's index 0 becomes the text of call 133.
        PetPanel pet = Game.start(() -> CylavikActivity.showPet("P\tFluffy\tLv. 12 Cat\t735\t0\nA\t0\t6001\tBell\nK\t0\t-1\n"
                + "L\t9001\tBite\nL\t9002\tHeal\nB\t2\t3\t6002\t-\t7"), PetPanel.class);
        assertNotNull(shown(pet, "Fluffy"));
        // The cell order sets the indexes: 0 is slot A, 1 is slot B and 2 is the only bag item.
        List<View> cells = named(pet, "Cell");             // slots A and B, then the bag
        click(cells.get(2));
        assertTrue(logged("nativeText(132, 2 3 7)"));
        click(cells.get(0));
        assertTrue(logged("nativeText(133, 0)"));
        // Cleared so the next check sees only what tapping the empty slot B sends.
        Engine.LOG.clear();
        click(cells.get(1));                                // an empty slot takes nothing off
        assertTrue(Engine.LOG.isEmpty());
        tap(pet, "FEED");
        assertTrue(logged("nativeText(135, )"));
        assertNotNull(shown(pet, "Slot B: Locked (Pet Dual Skill Card)"));
        // A skill is set in two taps, first the slot and then the skill, so call 134 carries slot
        // 0 and the chosen skill's id 9002.
        tap(pet, "Slot A: None");
        tap(pet, "Heal");
        assertTrue(logged("nativeText(134, 0 9002)"));
        tap(pet, "\u2715");
        assertTrue(logged("nativeText(131, )"));
        assertFalse(pet.isShown());
    }

    @Test public void vehicleWearsAndRides() throws Exception {
        VehiclePanel bike = Game.start(() -> CylavikActivity.showVehicle("P\tStorm Bike\tSpeed +10%\t150\t0\n"
                + "A\t0\t7002\tFlame Skin\nB\t1\t1\t7001\t-\t3"), VehiclePanel.class);
        assertNotNull(shown(bike, "Storm Bike"));
        // The vehicle panel shows no skill hint, unlike the pet panel.
        assertEquals(null, shown(bike, "Skills (tap a slot, then a skill)"));
        // The skin cell comes first, so the single bag item sits at index 4 after the skin and the
        // three slots.
        List<View> cells = named(bike, "Cell");             // Skin, A, B, C, then the bag
        click(cells.get(4));
        assertTrue(logged("nativeText(162, 1 1 3)"));
        click(cells.get(0));
        assertTrue(logged("nativeText(163, 0)"));
        Engine.LOG.clear();
        tap(bike, "RIDE / GET OFF");
        // Riding sends call 164 and then the close call 161, in that order, and the panel hides.
        assertEquals(List.of("nativeText(164, )", "nativeText(161, )"), Engine.LOG);
        assertFalse(bike.isShown());
    }

    @Test public void workbenchPutsInTakesOutAndMixes() throws Exception {
        WorkbenchPanel bench = Game.start(() -> CylavikActivity.showWorkbench("W\tM\t50000\t1200\nI\t0\t8001\t2\tIron Ore\n"
                + "B\t0\t1\t8001\t5\tIron Ore\t1\t1\nB\t0\t2\t8002\t3\tCoal\t1\t0"), WorkbenchPanel.class);
        assertNotNull(shown(bench, "Item Mix"));
        assertNotNull(shown(bench, "Cost: 1,200 gold"));
        List<View> cells = named(bench, "Cell");            // the slot, then the bag
        Engine.LOG.clear();
        // The Iron Ore bag row matches the item already in the slot and differs from the Coal row
        // only in its last field; clicking it sends nothing.
        click(cells.get(1));                                // already put in: nothing
        assertTrue(Engine.LOG.isEmpty());
        click(cells.get(2));
        // The Coal row's first two fields, 0 and 2, are what call 120 carries.
        assertTrue(logged("nativeText(120, 0 2)"));
        click(cells.get(0));
        assertTrue(logged("nativeText(121, 0)"));
        tap(bench, "Mix");
        assertTrue(logged("nativeText(122, )"));
        tap(bench, "\u2715");
        assertTrue(logged("nativeText(123, )"));
        assertFalse(bench.isShown());
    }

    @Test public void itemBankMovesTheChosenItem() throws Exception {
        String items = "C\t5\t2\t3001\t10\tHP Potion\nC\t6\t2\t3002\t1\tWings";
        ItemBankPanel bank = Game.start(() -> CylavikActivity.showItemBank(items), ItemBankPanel.class);
        assertNotNull(shown(bank, "2 items"));
        Engine.LOG.clear();
        tap(bank, "Move to Inventory");                     // nothing chosen yet
        assertTrue(Engine.LOG.isEmpty());
        click(grid(bank)[0]);
        // The key is 0x30000 (196608) plus 5 | 2 << 8 (517), which makes 197125. The move itself
        // then sends the raw "5 2".
        assertTrue(logged("nativeSkill(25, 197125, 0)"));   // 0x30000 | 5 | 2 << 8
        tap(bank, "Move to Inventory");
        assertTrue(logged("nativeText(142, 5 2)"));
        // Item info is matched to the chosen cell by the key on its first line; only the text
        // after the tab is expected on screen.
        CylavikActivity.itemInfo("197125\nffffff\tRestores 100 HP");
        Game.idle();
        assertNotNull(shown(bank, "Restores 100 HP"));
        tap(bank, "Close");
        assertTrue(logged("nativeText(141, )"));
        assertFalse(bank.isShown());
        // Reopening with the same rows must clear the earlier choice and its description text.
        CylavikActivity.showItemBank(items);                // opened again: nothing chosen, no old text
        Game.idle();
        assertNull(shown(bank, "Restores 100 HP"));
    }

    @Test public void storageTakesStoresAndMovesGold() throws Exception {
        StoragePanel box = Game.start(() -> CylavikActivity.showStorage("M\t100000\t5000\nP\t0\nP\t1\n"
                + "S\t0\t1\t2\t3001\t10\tHP Potion\nB\t4\t1\t3002\t1\tWings\t1"), StoragePanel.class);
        assertNotNull(shown(box, "Locker: 100,000 gold"));
        click(grid(box)[0]);
        tap(box, "Take");
        // For the S row "0 1 2", the key is 0 + (1 << 8 = 256) + (2 << 16 = 131072), which makes
        // 131328.
        assertTrue(logged("nativeSkill(60, 131328, 0)"));   // page 0 | x 1 << 8 | y 2 << 16
        // The second grid holds the bag; its first cell is the B row at 4, 1.
        click(grid(grids(box).get(1))[0]);
        tap(box, "Store");
        assertTrue(logged("nativeSkill(61, 260, 0)"));      // 4 | 1 << 8 onto page 0
        EditText amount = find(box, EditText.class);
        // This amount is larger than an int can hold. It is sent as two 32-bit halves: 5000000000
        // = 1 * 4294967296 + 705032704, so the low half is 705032704 and the high half is 1.
        amount.setText("5000000000");
        tap(box, "Deposit");
        assertTrue(logged("nativeSkill(63, 705032704, 1)"));
        Engine.LOG.clear();
        amount.setText("");
        // An empty amount field sends nothing, so no zero withdrawal is made.
        tap(box, "Withdraw");                               // no amount: nothing
        assertTrue(Engine.LOG.isEmpty());
        tap(box, "\u2715");
        assertTrue(logged("nativeSkill(64, 0, 0)"));
        assertFalse(box.isShown());
    }

    @Test public void gambleBetsPicksAndStops() throws Exception {
        // The second field selects the stage, and the fifth field (30) shows up in the countdown
        // prompt.
        GamblePanel odd = Game.start(() -> CylavikActivity.showGamble("G\tB\t5000\t1.9\t30\t-"), GamblePanel.class);
        assertNotNull(shown(odd, "Place your bet within 30 seconds."));
        find(odd, EditText.class).setText("1000");
        // The win preview multiplies the typed bet by the fourth field: 1000 * 1.9 = 1,900.
        assertNotNull(shown(odd, "Win: 1,900 gold"));
        tap(odd, "Bet");
        assertTrue(logged("nativeText(180, 1000)"));
        // A new state row reaches the same panel, so its buttons change without a restart.
        CylavikActivity.showGamble("G\tS\t5000\t1.9\t20\t-");
        Game.idle();
        tap(odd, "Even");
        assertTrue(logged("nativeText(182, )"));
        CylavikActivity.showGamble("G\tA\t5000\t1.9\t20\t-");
        Game.idle();
        tap(odd, "Stop");
        assertTrue(logged("nativeText(184, )"));
        Engine.LOG.clear();
        // The close button only sends call 184 again; the panel stays up until hideGamble.
        tap(odd, "\u2715");                                 // leaving asks the engine, which hides it
        assertEquals(List.of("nativeText(184, )"), Engine.LOG);
        assertTrue(odd.isShown());
        CylavikActivity.hideGamble();
        Game.idle();
        assertFalse(odd.isShown());
    }

    @Test public void gambleSendsNoEmptyBetAndLeavesTextToTheEngine() throws Exception {
        GamblePanel odd = Game.start(() -> CylavikActivity.showGamble("G\tB\t5000\t1.9\t30\t-"), GamblePanel.class);
        EditText bet = find(odd, EditText.class);
        Engine.LOG.clear();
        bet.setText("   ");
        tap(odd, "Bet");
        assertTrue(Engine.LOG.isEmpty());
        bet.setText("lots");
        // Non-numeric input still shows the limit taken from the row's 5000.
        assertNotNull(shown(odd, "Up to 5,000 gold"));
        tap(odd, "Bet");
        // The text goes out as typed, with no local check of the number.
        assertEquals(List.of("nativeText(180, lots)"), Engine.LOG);   // the engine judges the bet
    }
}
