package com.cylavik.ran;

import static com.cylavik.ran.Game.click;
import static com.cylavik.ran.Game.count;
import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.later;
import static com.cylavik.ran.Game.shown;
import static com.cylavik.ran.Game.tap;
import static com.cylavik.ran.Game.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cylavik.engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** Character select, character creation, and the Test Lab loop that walks through the way in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharacterTest {

    private static final String LIST = "7\t1\n"
            + "7\tAria\t2\t15\t1\t450\t600\t1234\t5000\n"
            + "9\tBolt\t1\t3\t0\t10\t0\t0\t0\n";

    // The loop's switch lives in a static; other tests of this JVM must find it off.
    @After public void loopOff() { TestLoop.on = false; }

    @Test public void charSelectTapsReachTheEngine() throws Exception {
        CylavikActivity game = Game.start();
        View window = game.getWindow().getDecorView();
        CylavikActivity.showCharSelect(LIST);
        Game.idle();
        Game.shot(game, "charselect");
        assertNotNull(shown(game, "Aria"));
        assertNotNull(shown(game, "Swordsman  Lv. 15"));
        assertNotNull(shown(game, "450 / 600"));
        assertNotNull(shown(game, "24.68%"));
        assertNotNull(shown(game, "Mystic Peak"));
        tap(window, "Bolt");
        assertTrue(Engine.LOG.contains("nativeChar(1, 9)"));
        tap(window, "Enter Game");
        assertTrue(Engine.LOG.contains("nativeChar(2, 0)"));
        tap(window, "Create");
        tap(window, "Empty Slot");
        assertEquals(2, count("nativeChar(3, 0)"));
        tap(window, "Delete");
        assertTrue(Engine.LOG.contains("nativeChar(4, 0)"));
        tap(window, "Back");
        assertTrue(Engine.LOG.contains("nativeChar(5, 0)"));
        CylavikActivity.hideCharSelect();
        Game.idle();
        assertNull(shown(game, "Aria"));
    }

    @Test public void theLastEnteredCharacterIsPickedAgainAtMostSixTimes() throws Exception {
        CylavikActivity game = Game.start();
        // Bolt selected by the engine, then entered: he is remembered.
        CylavikActivity.showCharSelect(LIST.replaceFirst("7", "9"));
        Game.idle();
        // Bolt has no HP max: his HP row is hidden.
        assertNull(shown(game, "HP"));
        assertNotNull(shown(game, "EXP"));
        tap(game.getWindow().getDecorView(), "Enter Game");
        assertEquals(9, game.getSharedPreferences("charselect", Context.MODE_PRIVATE).getLong("last", 0));
        CylavikActivity.hideCharSelect();
        Engine.LOG.clear();
        // Next visit the engine selects Aria: Bolt is asked for, every 600 ms while the engine
        // does not move the selection, six times in all.
        CylavikActivity.showCharSelect(LIST);
        Game.idle();
        assertEquals(1, count("nativeChar(1, 9)"));
        later(10 * 600);
        assertEquals(6, count("nativeChar(1, 9)"));
        assertEquals(6, count("nativeChar("));
    }

    @Test public void creationPicksReachTheEngineAndCreateSendsTheName() throws Exception {
        CylavikActivity game = Game.start();
        View window = game.getWindow().getDecorView();
        CylavikActivity.showCreateChar();
        Game.idle();
        Game.shot(game, "createchar");
        assertEquals(0, count("nativeChar("));
        tap(window, "Gunner");
        assertTrue(Engine.LOG.contains("nativeChar(20, " + (5 << 8) + ")"));
        tap(window, "Archer");
        assertTrue(Engine.LOG.contains("nativeChar(20, " + (3 << 8) + ")"));
        tap(window, "\u25cb   Phoenix");
        tap(window, "Female");
        assertTrue(Engine.LOG.contains("nativeChar(20, " + (2 | 1 << 4 | 3 << 8) + ")"));
        // Hair style's arrows come first, then the face's.
        click(texts(window, "\u25c0").get(0));
        click(texts(window, "\u25b6").get(0));
        click(texts(window, "\u25c0").get(1));
        click(texts(window, "\u25b6").get(1));
        assertEquals("[nativeChar(23, 0), nativeChar(24, 0), nativeChar(21, 0), nativeChar(22, 0)]",
                Engine.LOG.subList(Engine.LOG.size() - 4, Engine.LOG.size()).toString());

        // A drag across the scene turns the model: 70% of the width is a full turn.
        CreateCharScreen screen = find(CylavikActivity.layout(), CreateCharScreen.class);
        int w = screen.getWidth(), h = screen.getHeight();
        long t = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, w / 2f - 100, h / 2f, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, w / 2f - 100, h / 2f, 0));
        assertTrue(Engine.LOG.contains("nativeChar(29, " + Math.round(100 / (w * 0.70f) * 6283.2f) + ")"));

        // No name, nothing sent: the name field takes focus with the game keyboard.
        tap(window, "Create Character");
        assertEquals(0, count("nativeCreate("));
        assertTrue(find(screen, GameKeyboard.class).isShown());
        EditText name = find(screen, EditText.class);
        assertTrue(name.hasFocus());
        name.setText("Lancelot of the Lake  ");
        tap(window, "Create Character");
        assertTrue(Engine.LOG.contains("nativeCreate(Lancelot of the)"));
        tap(window, "Back");
        assertTrue(Engine.LOG.contains("nativeChar(28, 0)"));
        CylavikActivity.hideCreateChar();
        Game.idle();
        assertFalse(screen.isShown());
    }

    /** Test Lab: the launcher with the loop's intent and testlab.txt drives the way in, then walks and ends. */
    @Test public void testLabLoopPlaysThroughTheWayIn() throws Exception {
        File dir = Game.install("1.0.7");
        Files.write(new File(dir, "testlab.txt").toPath(), "labuser labpass\n".getBytes("UTF-8"));
        Intent loop = new Intent("com.google.intent.action.TEST_LOOP").setType("application/javascript");
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, loop).setup().get();
        Game.until(() -> shadowOf(u).peekNextStartedActivity() != null);
        CylavikActivity game = Robolectric.buildActivity(CylavikActivity.class, shadowOf(u).getNextStartedActivity()).setup().get();
        Game.idle();

        CylavikActivity.showServers("1\t2\tCylavik\t0\t-\t0\t45\n1\t3\tCylavik\t0\t-\t0\t20");
        later(4000);
        assertTrue(Engine.LOG.contains("nativeServer(1, 2)"));
        CylavikActivity.hideServers();
        CylavikActivity.showLogin("", false, 0, 0);
        later(3000);
        assertTrue(Engine.LOG.contains("nativeLogin(labuser, labpass, false, false)"));
        CylavikActivity.hideLogin();
        // No character yet: the loop asks to create one and names it.
        CylavikActivity.showCharSelect("0\t1");
        later(4000);
        assertTrue(Engine.LOG.contains("nativeChar(3, 0)"));
        CylavikActivity.hideCharSelect();
        CylavikActivity.showCreateChar();
        later(4000);
        assertTrue(Engine.LOG.contains("nativeChar(20, 512)"));
        assertTrue(Engine.LOG.stream().anyMatch(s -> s.matches("nativeCreate\\(Lab\\d{4}\\)")));
        CylavikActivity.hideCreateChar();
        CylavikActivity.showCharSelect("5\t0\n5\tLab1234\t2\t1\t0\t100\t100\t0\t10");
        later(5000);
        assertTrue(Engine.LOG.contains("nativeChar(2, 0)"));
        assertEquals(1, count("nativeCreate("));

        // In the world: it stands, walks in a circle, stands again and ends the game at two minutes.
        // Its first step waits for the HUD's first layout, so the two minutes count from here.
        long start = SystemClock.uptimeMillis();
        CylavikActivity.enterWorld();
        Game.idle();
        assertEquals("nativeStick(0.0, 0.0, false)", Engine.LOG.get(Engine.LOG.size() - 1));
        later(25000);
        assertTrue(Engine.LOG.get(Engine.LOG.size() - 1).endsWith(", true)"));
        later(start + 120000 - SystemClock.uptimeMillis());
        assertFalse(game.isFinishing());
        assertEquals("nativeStick(0.0, 0.0, false)", Engine.LOG.get(Engine.LOG.size() - 1));
        later(400);
        assertTrue(game.isFinishing());
        // (The process exit it posts 1.5 s later is left unrun: it would end the test JVM.)
    }
}
