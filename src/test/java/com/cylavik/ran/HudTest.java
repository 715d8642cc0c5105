package com.cylavik.ran;

import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.later;
import static com.cylavik.ran.Game.shown;
import static com.cylavik.ran.Game.texts;
import static com.cylavik.ran.Game.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.TextView;

import com.cylavik.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The HUD in the world: ControlsOverlay, chat, quest tracker, target card, item info, system sheet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest {
    private CylavikActivity game;

    // ---- jobs ---------------------------------------------------------------------------------

    @Test public void worldBringsTheHudAndItsHooks() throws Exception {
        game = Game.start();
        CylavikActivity.enterWorld();
        later(1100);
        ControlsOverlay hud = hud();
        ViewGroup layout = CylavikActivity.layout();
        assertEquals(View.VISIBLE, hud.getVisibility());
        assertTrue("over the picture", layout.indexOfChild(hud) > 0);
        // What the HUD tells the engine about itself once it is up.
        for (String call : new String[] { "nativeText(297, 0 50)", "nativeText(241, )",
                "nativeHudPiece(1, ", "nativeQuestBox(", "nativeTopButtons(" })
            assertTrue(call, has(call));
        // On a phone with a cutout on the left, the HUD keeps clear of it and tells the engine.
        hud.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(30, 0, 0, 0), null, null, null, null)).build());
        assertEquals(30, hud.getPaddingLeft());
        assertTrue(Engine.log(), has("nativeHudInset(0.0375)"));
        tap("Got it");

        CylavikActivity.hudPlayer("Hero", 90, 100, 40, 50, 12, 8, 30, 10L, 100L, 10, "");
        CylavikActivity.hudIcon(0, 42, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        CylavikActivity.hudPortal("Ruins");
        CylavikActivity.hudNearNpc("Elder");
        CylavikActivity.hudVehicle(2);
        Game.idle();
        assertEquals("Hero", HudViews.myName);
        assertNotNull(ControlsOverlay.ICONS.get(42L));
        Game.shot(game, "hud");
        Engine.LOG.clear();
        tap("Enter  \u203a  Ruins");
        tap("TALK   Elder");
        tap("GET OFF");
        assertEquals("[nativeText(260, ), nativeCommand(64), nativeText(164, )]", Engine.LOG.toString());

        CylavikActivity.hudPortal("");
        CylavikActivity.leaveWorld();
        Game.idle();
        assertNull(text("Enter  \u203a  Ruins"));
        assertEquals(View.GONE, hud.getVisibility());
    }

    @Test public void slotsAndButtonsSendTheirKeys() throws Exception {
        world();
        state(new int[] { 5, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 70, -1, -1, -1, -1, -1 });
        press(0.912f, 0.787f);  // attack
        press(0.800f, 0.911f);  // skill 1
        press(0.864f, 0.468f);  // potion Q
        press(0.705f, 0.635f);  // Run
        assertEquals("[onNativeKeyDown(139), onNativeKeyUp(139), onNativeKeyDown(8), onNativeKeyUp(8), "
                + "onNativeKeyDown(45), onNativeKeyUp(45), onNativeKeyDown(46), onNativeKeyUp(46)]", Engine.LOG.toString());

        // An empty slot opens the window that fills it and says how.
        Engine.LOG.clear();
        press(0.813f, 0.814f);  // skill 2, empty
        assertEquals("[onNativeKeyDown(39), onNativeKeyUp(39)]", Engine.LOG.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Skills: choose a skill"));
        Engine.LOG.clear();
        press(0.921f, 0.468f);  // potion W, empty
        assertEquals("[onNativeKeyDown(37), onNativeKeyUp(37)]", Engine.LOG.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bag: tap an item"));
    }

    @Test public void dragFromASkillAims() throws Exception {
        world();
        state(new int[] { 5, 6, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { -1, -1, -1, -1, -1, -1 });
        // Dragged a little way: a direction, previewed (35), cast on release (33).
        float x0 = 0.800f * 800, y0 = 0.911f * 450;
        finger(MotionEvent.ACTION_DOWN, x0, y0);
        finger(MotionEvent.ACTION_MOVE, x0 + 30, y0 - 40);
        later(150);
        finger(MotionEvent.ACTION_MOVE, x0 + 60, y0 - 110);
        finger(MotionEvent.ACTION_UP, x0 + 60, y0 - 110);
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(-110, 60)) * 100);
        assertTrue(Engine.log(), has("nativeSkill(35, 0, " + angle + ")"));
        assertTrue(Engine.log(), Engine.LOG.get(Engine.LOG.size() - 1).equals("nativeSkill(33, 0, " + angle + ")"));
        assertFalse("no key for an aimed cast", has("onNativeKey"));

        // Dragged far, to the left of the screen: a point cast at the finger (24).
        Engine.LOG.clear();
        float x1 = 0.813f * 800, y1 = 0.814f * 450;
        finger(MotionEvent.ACTION_DOWN, x1, y1);
        finger(MotionEvent.ACTION_MOVE, 300, 200);
        finger(MotionEvent.ACTION_UP, 200, 200);
        assertEquals("[nativeSkill(24, 1, " + ((2500 << 16) | 4444) + ")]", Engine.LOG.toString());
    }

    @Test public void stickWalksAndOtherTouchesReachThePicture() throws Exception {
        world();
        View surface = CylavikActivity.layout().getChildAt(0);
        int[] seen = new int[1];
        surface.setOnTouchListener((v, e) -> { seen[0]++; return true; });
        // The stick's centre lies at (1/3, 0.45) of its box (0..0.27, 0.67..0.958 of the picture).
        float cx = 0.27f * 800 / 3f, cy = (0.670f + 0.288f * 0.4513889f) * 450;
        finger(MotionEvent.ACTION_DOWN, cx + 100, cy);
        String[] down = Engine.LOG.get(0).replaceAll("nativeStick\\((.*)\\)", "$1").split(", ");
        assertEquals("pulled past the ring: on its edge", 1f, Float.parseFloat(down[0]), 0.01f);
        assertEquals(0f, Float.parseFloat(down[1]), 0.01f);
        assertEquals("true", down[2]);
        finger(MotionEvent.ACTION_UP, cx + 100, cy);
        assertEquals("nativeStick(0.0, 0.0, false)", Engine.LOG.get(1));
        assertEquals("the HUD took them", 0, seen[0]);
        assertEquals("no ring over a control", View.GONE, find(CylavikActivity.layout(), PressRing.class).getVisibility());

        assertFalse(hud().hitsControl(300, 150));
        finger(MotionEvent.ACTION_DOWN, 300, 150);
        finger(MotionEvent.ACTION_UP, 300, 150);
        assertEquals(2, seen[0]);
        assertEquals("a hold on the picture shows the ring", View.VISIBLE, find(CylavikActivity.layout(), PressRing.class).getVisibility());
    }

    @Test public void menuTilesRunTheirActions() throws Exception {
        world();
        String[] tiles = { "Bag", "Friends", "Map", "Item Shop", "Vehicle", "My Rewards", "System" };
        for (String tile : tiles) {
            press(0.805f, 0.075f);  // the menu button
            tap(tile);
            assertNull("the menu closes", text("Arrange"));
        }
        assertEquals("[onNativeKeyDown(37), onNativeKeyUp(37), nativeText(80, ), nativeCommand(61), nativeCommand(1), "
                + "nativeText(160, ), nativeCommand(5), onNativeKeyDown(111), onNativeKeyUp(111)]", Engine.LOG.toString());
        press(0.805f, 0.075f);
        assertNull("GM tools only for a GM", text("GM Tools"));
        tap("Auto Skill");
        assertEquals(View.VISIBLE, find(CylavikActivity.layout(), AutoSkillPanel.class).getVisibility());
    }

    @Test public void arrangedMenuKeepsItsOrder() throws Exception {
        world();
        press(0.805f, 0.075f);
        tap("Arrange");
        tap("Bag");
        tap("Map");
        assertEquals("arranging runs nothing", 0, Engine.LOG.size());
        assertTrue(prefs().getString("menuOrder", "").startsWith("Map\nCharacter\nSkills\nQuests\nBag\n"));
        tap("Done");

        CylavikActivity.reloadControls();
        Game.idle();
        assertEquals("Map", firstTile());
        press(0.805f, 0.075f);
        tap("Arrange");
        tap("Reset");
        assertFalse(prefs().contains("menuOrder"));
        assertEquals("Bag", firstTile());
    }

    @Test public void autoSupportSendsAndKeepsItsSettings() throws Exception {
        world();
        CylavikActivity.hudPetPotion(5, 0, 0);
        Game.idle();
        Engine.LOG.clear();
        find(hud(), ControlsOverlay.AutoPotBar.class).performClick();
        Game.idle();
        assertNotNull(text("AUTO SUPPORT"));
        tap("30%");             // HP line
        tap("PET FEED");
        tap("ON");
        tap("30%");             // feed under
        tap("BUFFS");
        tap("AUTO");            // the first buff
        tap("BUY 1,000");
        CylavikActivity.buffState("1,125|0,0|0,0|0,0|0,0|0,0;;1234567");
        Game.idle();
        assertNotNull(text("ON  2:05"));
        assertNotNull(text("Gold: 1,234,567"));
        tap("CLOSE");
        assertEquals("[nativeText(298, O), nativeText(292, 3 0 0), nativeText(297, 1 50), nativeText(297, 1 30), "
                + "nativeText(299, 1), nativeText(298, B0), nativeText(298, C)]", Engine.LOG.toString());

        // A new HUD starts the engine from what was kept.
        Engine.LOG.clear();
        CylavikActivity.reloadControls();
        Game.idle();
        assertTrue(Engine.log(), has("nativeText(297, 1 30)") && has("nativeText(299, 1)"));
    }

    @Test public void autoPotWithoutAPetOnlyTells() throws Exception {
        world();
        find(hud(), ControlsOverlay.AutoPotBar.class).performClick();
        Game.idle();
        assertNull(text("AUTO SUPPORT"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Summon a pet"));
        assertEquals(0, Engine.LOG.size());
    }

    @Test public void layoutEditorMovesHidesSavesAndReloads() throws Exception {
        world();
        CylavikActivity.editHud();
        Game.idle();
        assertNotNull(text("HUD Layout      \u2725 drag to move"));
        // Drag the Kill Feed piece 40 px right, 20 px down; then hide it.
        finger(MotionEvent.ACTION_DOWN, 520, 190);
        finger(MotionEvent.ACTION_MOVE, 540, 200);
        finger(MotionEvent.ACTION_MOVE, 560, 210);
        finger(MotionEvent.ACTION_UP, 560, 210);
        later(1100);
        assertTrue(Engine.log(), has("nativeHudPiece(2, 0.48, 0.38444445, 0.72, 0.54444444, 1)"));
        tap("Hide");
        tap("Done");
        later(1100);
        assertNotEquals("the bonus pill stays off", View.VISIBLE, find(hud(), HudViews.BonusPill.class).getVisibility());
        assertTrue(Engine.log(), has("nativeHudPiece(2, 0.48, 0.38444445, 0.72, 0.54444444, 2)"));
        File layout = new File(MobileSettings.gameDir(game), "hud-layout.txt");
        String saved = new String(Files.readAllBytes(layout.toPath()), "UTF-8");
        assertTrue(saved, saved.startsWith("screen 800 450 scale 1.0\n"));
        assertTrue(saved, saved.contains("\tKill Feed\t344,153,192,72\t384,173,192,72\t0.05,0.044444446,1.0\thidden\n"));

        // Settings' size 2 and a reload: a new HUD from the prefs, bigger buttons.
        ControlsOverlay old = hud();
        int before = at(0.912f, 0.787f).getWidth();
        prefs().edit().putInt("size", 2).commit();
        CylavikActivity.reloadControls();
        Game.idle();
        assertNotSame(old, hud());
        assertEquals(View.VISIBLE, hud().getVisibility());
        assertTrue(at(0.912f, 0.787f).getWidth() > before);
    }

    @Test public void chatLinesGoToTheLogAndTheWindowSends() throws Exception {
        world();
        CylavikActivity.chatLine("[Ann]: hello all", 0xFFFFA500, 0);
        Game.idle();
        synchronized (ControlsOverlay.CHAT_HISTORY) {
            assertEquals("[Ann]: hello all", ControlsOverlay.CHAT_HISTORY.get(ControlsOverlay.CHAT_HISTORY.size() - 1)[0]);
        }
        assertNotNull("in the HUD's log", text("[Ann]: hello all"));
        press(0.180f, 0.705f);  // the chat bubble
        ChatPanel chat = find(CylavikActivity.layout(), ChatPanel.class);
        assertEquals(View.VISIBLE, chat.getVisibility());
        CylavikActivity.chatLine("[Bob]: hi Ann", 0xFFD3D3D3, 0);
        Game.idle();
        assertEquals("live in the window", 1, texts(chat, "[Bob]: hi Ann").size());

        EditText input = find(chat, EditText.class);
        String[] tab = { "World", "Whisper", "Party", "Club", "Alliance" };
        for (String t : tab) {
            tap(t);
            input.setText(t.equals("Whisper") ? "bob see you" : "go");
            tap("Send");
        }
        input.setText("$typed");
        tap("World");
        tap("Send");
        assertEquals("[nativeText(203, $go), nativeText(203, @bob see you), nativeText(203, #go), nativeText(203, %go), "
                + "nativeText(203, !go), nativeText(203, $typed)]", Engine.LOG.toString());

        // A name in a line: whisper or befriend.
        Engine.LOG.clear();
        tap("[World]  [Ann]: hello all");
        tap("Add Friend");
        assertEquals("[nativeText(1, Ann)]", Engine.LOG.toString());

        // A channel chip over the log opens the window at that channel.
        chat.close();
        Game.tap(find(hud(), ChatLog.class), "Party");
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals("To your party", input.getHint().toString());
    }

    @Test public void quickChatAndEmotes() throws Exception {
        world();
        CylavikActivity.showQuickChat("M\t0\tHello all\nM\t1\t");
        Game.idle();
        tap("Say");
        QuickChatPanel quick = find(CylavikActivity.layout(), QuickChatPanel.class);
        assertEquals(View.GONE, quick.getVisibility());
        CylavikActivity.showQuickChat("M\t0\tHello all\nM\t1\t");
        Game.idle();
        texts(game.getWindow().getDecorView(), "Edit").get(1).performClick();
        Game.idle();
        find(quick, EditText.class).setText("Need\theal");
        tap("Save");
        quick.performClick();   // the backdrop
        Game.idle();
        quick.performClick();
        assertEquals("[nativeText(200, 0), nativeText(201, 1 Need heal), nativeText(202, )]", Engine.LOG.toString());

        Engine.LOG.clear();
        at(0.02f, 0.50f).performClick();  // the EMOTE tab
        Game.idle();
        tap("LOL");
        at(0.02f, 0.50f).performClick();
        Game.idle();
        tap("GESTURES");
        tap("Clap");
        assertEquals("[nativeText(276, 1), nativeText(275, 8)]", Engine.LOG.toString());
        assertEquals(View.GONE, find(CylavikActivity.layout(), EmotePanel.class).getVisibility());
    }

    @Test public void questTrackerGoesAndStops() throws Exception {
        world();
        CylavikActivity.questTracker("Q\t12\t0\tFind the elder\nO\tTalk to him\t2\nQ\t13\t1\tWolves\nN\tOld\u0001Town");
        Game.idle();
        assertNotNull(text("\u25B6 Talk to him"));
        tap("Go");
        tap("Stop");
        tap("\u25A0  STOP   \u00B7   Going to Old Town");
        assertEquals("[nativeText(250, 12), nativeText(250, 13), nativeText(252, 0)]", Engine.LOG.toString());
        assertNull(text("\u25A0  STOP   \u00B7   Going to Old Town"));

        // The banner follows the tracker's N line.
        CylavikActivity.questTracker("Q\t12\t1\tFind the elder\nN\tRuins");
        Game.idle();
        assertNotNull(text("\u25A0  STOP   \u00B7   Going to Ruins"));
        CylavikActivity.questTracker("Q\t12\t0\tFind the elder");
        Game.idle();
        assertNull(text("\u25A0  STOP   \u00B7   Going to Ruins"));
    }

    @Test public void targetCardAndSystemSheet() throws Exception {
        world();
        CylavikActivity.showTarget("1\tRival\t50\t2\tStars\t100\t200\t0");
        Game.idle();
        TargetCard card = find(CylavikActivity.layout(), TargetCard.class);
        assertEquals(View.VISIBLE, card.getVisibility());
        Game.shot(game, "target");  // the buttons are placed as the card draws
        float h = card.getHeight(), w = card.getWidth(), ch = h * 0.46f;
        float closeX = w - h * 0.12f - ch * 0.45f, actionsX = w - h * 0.12f - ch * 0.9f - h * 0.08f - h * 0.775f;
        touch(card, actionsX, h / 2);
        assertEquals(View.VISIBLE, card.getVisibility());
        touch(card, closeX, h / 2);
        assertEquals("[nativeCommand(72), nativeCommand(73)]", Engine.LOG.toString());
        assertEquals(View.GONE, card.getVisibility());
        CylavikActivity.showTarget("1\tRival\t50\t2\tStars\t100\t200\t0");
        CylavikActivity.showTarget("0\tWolf\t3");
        Game.idle();
        assertEquals("fewer than 8 fields", View.GONE, card.getVisibility());

        Engine.LOG.clear();
        CylavikActivity.showSystem();
        Game.idle();
        tap("Cancel");
        CylavikActivity.showSystem();
        Game.idle();
        tap("Character select");
        CylavikActivity.showSystem();
        Game.idle();
        tap("Exit game");
        assertEquals("[nativeCommand(50), nativeCommand(51)]", Engine.LOG.toString());
        assertEquals(View.GONE, find(CylavikActivity.layout(), SystemSheet.class).getVisibility());
    }

    @Test public void itemInfoAnswersTheLinkAskedFor() throws Exception {
        world();
        CylavikActivity.chatLine("[Ann]: look [Sword]", 0xFFFFA500, 77);
        CylavikActivity.openChat(1);
        Game.idle();
        tap("[World]  [Ann]: look [Sword]");
        assertEquals("[nativeSkill(38, 77, 0)]", Engine.LOG.toString());
        CylavikActivity.itemInfo("78\nffffff\tShield");
        Game.idle();
        assertNull("another item's answer", text("Shield"));
        CylavikActivity.itemInfo("77\nff4040\tSword of Dawn\nzz\tAttack +5");
        Game.idle();
        assertNotNull(text("Sword of Dawn\nAttack +5"));
    }

    // ---- slips ----------------------------------------------------------------------------------

    /** The bonus pill is one of the HUD's game views, so hiding the HUD hides it too. */
    @Test public void hidingTheHudHidesTheBonusPill() throws Exception {
        world();
        CylavikActivity.hudBonus(1, 500, 30);
        Game.idle();
        HudViews.BonusPill pill = find(hud(), HudViews.BonusPill.class);
        assertEquals(View.VISIBLE, pill.getVisibility());
        press(0.755f, 0.075f);  // the eye
        assertEquals(View.GONE, pill.getVisibility());
        press(0.755f, 0.075f);
        assertEquals(View.VISIBLE, pill.getVisibility());
    }

    // ---- the player's hands ---------------------------------------------------------------------

    /** The game in the world: loading gone, the HUD up and its first-launch help read. */
    private void world() throws Exception {
        game = Game.start();
        CylavikActivity.loadingDismiss();
        CylavikActivity.enterWorld();
        later(1100);
        tap("Got it");
        Engine.LOG.clear();
    }

    private static ControlsOverlay hud() { return find(CylavikActivity.layout(), ControlsOverlay.class); }

    private SharedPreferences prefs() { return game.getSharedPreferences("controls", 0); }

    private static void state(int[] skills, int[] items) {
        CylavikActivity.hudState(skills, new float[10], new float[10], items, new int[] { 3, 3, 3, 3, 3, 3 }, false, 0);
        Game.idle();
    }

    private String firstTile() {
        android.widget.GridLayout grid = find(hud(), android.widget.GridLayout.class);
        return ((TextView) grid.getChildAt(0)).getText().toString();
    }

    /** A finger at screen px: one event through the game's window. */
    private void finger(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        game.dispatchTouchEvent(e);
        e.recycle();
        Game.idle();
    }

    /** A tap at fractions of the picture. */
    private void press(float fx, float fy) {
        finger(MotionEvent.ACTION_DOWN, fx * 800, fy * 450);
        finger(MotionEvent.ACTION_UP, fx * 800, fy * 450);
    }

    /** The top shown HUD piece at fractions of the picture. */
    private static View at(float fx, float fy) {
        ControlsOverlay hud = hud();
        for (int i = hud.getChildCount() - 1; i >= 0; i--) {
            View c = hud.getChildAt(i);
            if (c.isShown() && c.getLeft() <= fx * 800 && fx * 800 < c.getRight() && c.getTop() <= fy * 450 && fy * 450 < c.getBottom()) return c;
        }
        return null;
    }

    /** Taps the shown text s in the game's window. */
    private void tap(String s) { Game.tap(game.getWindow().getDecorView(), s); }

    /** The first shown text s in the game's window, or null. */
    private TextView text(String s) { return shown(game.getWindow().getDecorView(), s); }

    /** Whether an engine call starts so. */
    private static boolean has(String call) { return Game.count(call) > 0; }
}
