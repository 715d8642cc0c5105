/*
 * Tests for how the game starts: the activity and layout Game.start brings up, and
 * UpdateActivity's checks against StandInServer. The maintenance test shows that each launcher
 * polls and shows its own notice. The offline test removes version.txt from the server root and
 * expects a retry screen. In both, the launcher starts no further activity.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cylavik.engine.Engine;
import com.cylavik.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: launcher, update server, maintenance gate, game activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test public void launcherStartsTheGame() throws Exception {
        CylavikActivity game = Game.start();
        Game.shot(game, "game");
        // The content view's root is shown and the layout holds more than one child once the game
        // is up.
        assertTrue(game.findViewById(android.R.id.content).getRootView().isShown());
        assertTrue(CylavikActivity.layout().getChildCount() > 1);
        System.out.println(Engine.log());
    }

    /**
     * While maintenance.json is enabled, the launcher shows its message and starts nothing. After
     * the file changes, moving the clock 30 s lets the second launcher pick up "Back at noon",
     * while the first, already left with Back, still lacks it.
     */
    @Test public void maintenanceKeepsTheGameShut() throws Exception {
        Game.install("1.0.7");
        StandInServer.put("maintenance.json",
                "{\"enabled\": true, \"message\": \"New season servers\", \"until\": \"2099-01-01T00:00:00\"}");
        UpdateActivity u = Game.launcher();
        Game.until(() -> text(u.getWindow().getDecorView(), "New season servers"));
        Game.shot(u, "maintenance");
        assertNull(shadowOf(u).getNextStartedActivity());

        // Left with Back and opened again: the new launcher has its own screen; the old one is left alone.
        u.onBackPressed();
        UpdateActivity again = Game.launcher();
        Game.until(() -> text(again.getWindow().getDecorView(), "New season servers"));
        StandInServer.put("maintenance.json", "{\"enabled\": true, \"message\": \"Back at noon\"}");
        Game.later(30_000);
        Game.until(() -> text(again.getWindow().getDecorView(), "Back at noon"));
        assertFalse(text(u.getWindow().getDecorView(), "Back at noon"));
    }

    @Test public void unreachableUpdateServerOffersRetry() throws Exception {
        Game.install("1.0.7");
        // With version.txt gone from the server root, the version check fails and the launcher
        // stays on its offline screen with Retry.
        new java.io.File(StandInServer.root, "version.txt").delete();
        UpdateActivity u = Game.launcher();
        Game.until(() -> text(u.getWindow().getDecorView(), "Cannot reach the update server."));
        Game.shot(u, "offline");
        assertTrue(text(u.getWindow().getDecorView(), "Retry"));
        assertNull(shadowOf(u).getNextStartedActivity());
    }
}
