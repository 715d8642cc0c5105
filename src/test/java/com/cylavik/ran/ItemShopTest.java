/*
 * Tests for the E-Point item shop panel and for E-Point packs bought through PlayBilling. Each
 * test signs a fresh account into ShopHost, opens the shop link built from AvatarPicker.auth(),
 * and waits for the balance to load. It then drives the panel, the pack dialog or
 * PlayBilling.onPurchasesUpdated directly. Results are checked three ways: on screen, in the
 * engine log, and in ShopHost's points and bought lists. PlayBilling's static instance is cleared
 * before each test so that the billing object binds to that test's activity.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.assertLog;
import static com.cylavik.ran.Game.grids;
import static com.cylavik.ran.Game.last;
import static com.cylavik.ran.Game.later;
import static com.cylavik.ran.Game.panel;
import static com.cylavik.ran.Game.tapOne;
import static com.cylavik.ran.Game.text;
import static com.cylavik.ran.Game.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cylavik.server.ShopHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The E-Point item shop on the stand-in shop server, and E-Point packs through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemShopTest {
    /**
     * The activity from Game.start, replaced before each test; paidPurchaseIsPostedAndCreditedOnce
     * needs it for PlayBilling.get.
     */
    private CylavikActivity game;
    /** The shop link the engine hands over: the shop page, signed for the logged-in account. */
    private String link;

    /**
     * The order matters: the ShopHost account with 1000 points and the AvatarPicker login share
     * one name and password, so auth() signs the link for the account the shop then charges.
     */
    @Before public void start() throws Exception {
        game = Game.start();
        ShopHost.account("mira", "secret", 1000);
        AvatarPicker.account("mira", "secret");
        link = "https://game-shop.example/itemshop?" + AvatarPicker.auth();
        // PlayBilling keeps the first game activity for the run; each test has its own game.
        Game.set(PlayBilling.class, "instance", null);
    }

    /**
     * Waits for the loaded balance ("1,000 E-Points" from the 1000 set in start), so callers get a
     * panel whose item grid is already filled.
     */
    private ItemShopPanel open() throws Exception {
        CylavikActivity.openItemShop(link);
        Game.idle();
        ItemShopPanel p = panel(ItemShopPanel.class);
        Game.until(() -> text(p, "1,000 E-Points"));
        return p;
    }

    /**
     * The grid holds 4 items; Costumes narrows it to 2, Swordsman to 1, Sale keeps 1, and All
     * restores the full list before the first card is opened.
     */
    @Test public void listsFiltersAndBuys() throws Exception {
        ItemShopPanel p = open();
        GridLayout grid = grids(p).get(0);
        assertEquals(4, grid.getChildCount());
        tapOne(p, "Costumes");
        assertEquals(2, grid.getChildCount());
        tapOne(p, "Swordsman");
        assertEquals(1, grid.getChildCount());
        tapOne(p, "Sale");
        assertEquals(1, grid.getChildCount());
        tapOne(p, "All");
        grid.getChildAt(0).performClick();
        Game.idle();
        assertTrue(text(p, "Brawler Battle Suit"));
        assertTrue(text(p, "30 days"));
        tapOne(p, "Preview");
        // The preview sends engine text 330 with the same pair that ShopHost later records as
        // "12/7".
        assertLog("nativeText(330, 12 7)");

        texts(p, "Buy").get(0).performClick();
        Game.idle();
        assertTrue(text(p, "Confirm Purchase"));
        // Each "+" raises the quantity by one. At 2 the dialog shows 600 EP spent and 400 EP left,
        // so one costs 300, and 1000 - 600 = 400 is also what ShopHost holds afterwards.
        tapOne(p, "+");
        assertTrue(text(p, "600 EP"));
        assertTrue(text(p, "400 EP"));
        last(p, "Buy").performClick();
        Game.until(() -> text(p, "PURCHASE SUCCESSFUL"));
        assertEquals(400, ShopHost.points("mira"));
        assertEquals(Collections.singletonList("12/7 x2"), ShopHost.bought("mira"));
        Game.until(() -> text(p, "400 E-Points"));
        // The badge a little later, when the last sparkle has faded: the card stays solid.
        later(624);
        Game.shot(game, "itemshop-bought");

        // Item Bank sends engine text 140 with no argument and hides the shop panel.
        tapOne(p, "Item Bank");
        assertLog("nativeText(140, )");
        assertEquals(View.GONE, p.getVisibility());
    }

    /**
     * The balance is cut to 100 after the confirm dialog opened with 1000, so the shop refuses the
     * purchase; the account keeps its 100 and records no purchase.
     */
    @Test public void shopRefusesWhenPointsRanShort() throws Exception {
        ItemShopPanel p = open();
        grids(p).get(0).getChildAt(1).performClick();
        Game.idle();
        texts(p, "Buy").get(0).performClick();
        Game.idle();
        ShopHost.account("mira", "secret", 100);   // spent elsewhere since the listing came
        last(p, "Buy").performClick();
        Game.until(() -> text(p, "PURCHASE FAILED"));
        assertTrue(text(p, "Not enough E-Points."));
        assertEquals(100, ShopHost.points("mira"));
        assertTrue(ShopHost.bought("mira").isEmpty());

        // The reloaded balance: the shop's Buy no longer opens the purchase dialog.
        tapOne(p, "OK");
        // Waiting for "100 E-Points" shows the panel fetched the new balance after OK.
        Game.until(() -> text(p, "100 E-Points"));
        // After the reload the card's Buy button reads "Not enough E-Points", and tapping it opens
        // no confirm dialog.
        tapOne(p, "Not enough E-Points");
        assertFalse(text(p, "Confirm Purchase"));
        // Back hides the shop panel.
        game.onBackPressed();
        assertEquals(View.GONE, p.getVisibility());
    }

    /**
     * When the first load of a link fails, the panel stays hidden and the same link, unchanged,
     * goes to WebPageActivity as EXTRA_URL.
     */
    @Test public void failedFirstLoadOpensTheShopPage() throws Exception {
        String down = "https://game-shop.example/closed?" + AvatarPicker.auth();
        CylavikActivity.openItemShop(down);
        // The page opens asynchronously, so the test polls until the activity has a started
        // intent.
        Game.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(down, page.getStringExtra(WebPageActivity.EXTRA_URL));
        assertEquals(View.GONE, panel(ItemShopPanel.class).getVisibility());
    }

    /**
     * The pack dialog lists each pack's E-Points with its store price; tapping the row around the
     * "104 EP" label closes the dialog.
     */
    @Test public void packsShowStorePricesAndAnUnpaidSheetDeliversNothing() throws Exception {
        ItemShopPanel p = open();
        tapOne(p, "+  BUY EP");
        Game.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        View packs = d.getWindow().getDecorView();
        assertTrue(text(packs, "6,249 EP"));
        assertTrue(text(packs, "\u20B14,999.00"));
        assertTrue(text(packs, "\u20B199.00"));
        ((View) texts(packs, "104 EP").get(0).getParent()).performClick();
        Game.idle();
        assertFalse(d.isShowing());
        // The stand-in's sheet ends cancelled: the cover goes, nothing is posted or said.
        Thread.sleep(300);
        Game.idle();
        assertFalse(text(game.getWindow().getDecorView(), "Completing payment with Google Play\u2026"));
        assertEquals(1000, ShopHost.points("mira"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Calls onPurchasesUpdated directly with an OK result, so each case comes down to what
     * ShopHost answers for the purchase token.
     */
    @Test public void paidPurchaseIsPostedAndCreditedOnce() throws Exception {
        open();
        PlayBilling billing = PlayBilling.get(game);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        // A made-up token is not credited: Play never paid it.
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase(Collections.singletonList("ep_4999"), "made-up", Purchase.PurchaseState.PURCHASED)));
        Game.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Unknown purchase.", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, ShopHost.points("mira"));
        // Test-only: Play's answer for a paid purchase, which the stand-in never gives.
        ShopHost.paid("tok-1", "ep_99");
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase(Collections.singletonList("ep_99"), "tok-1", Purchase.PurchaseState.PURCHASED)));
        Game.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("+104 E-Points added. Balance: 1,104 EP", ShadowToast.getTextOfLatestToast());
        assertEquals(1104, ShopHost.points("mira"));
        Game.until(() -> text(panel(ItemShopPanel.class), "1,104 E-Points"));

        // The same token again is credited once; a pending one waits.
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase(Collections.singletonList("ep_99"), "tok-1", Purchase.PurchaseState.PURCHASED),
                new Purchase(Collections.singletonList("ep_999"), "tok-2", Purchase.PurchaseState.PENDING)));
        // The second update adds two toasts, reaching 4; one is the pending notice. The points
        // stay 1104, so the repeated tok-1 is not credited again.
        Game.until(() -> ShadowToast.shownToastCount() == 4);
        assertTrue(ShadowToast.showedToast("Payment pending: the E-Points come when it is paid."));
        assertEquals(1104, ShopHost.points("mira"));
    }
}
