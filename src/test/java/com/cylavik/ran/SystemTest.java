/*
 * Drives the game's system jobs under Robolectric and checks what each one leaves behind: engine
 * messages in Engine.LOG, ini files and preferences, started activities and services, scheduled
 * alarms, notifications and sockets. Two custom shadows stand in for platform calls Robolectric
 * does not cover here: the executor form of the thermal listener and the versioned Vulkan feature
 * query. Static state from the game's classes outlives a test in this JVM, so freshProcess resets
 * it before each test, and several tests undo their own changes at the end. Most tests start the
 * game through Game or through the game() helper, then push input and advance the main looper
 * until the expected effect shows.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.any;
import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.named;
import static com.cylavik.ran.Game.request;
import static com.cylavik.ran.Game.text;
import static com.cylavik.ran.Game.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylavik.engine.Engine;
import com.cylavik.server.RelayHost;
import com.cylavik.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The system jobs in the game: maintenance, settings, engine choice, heat guard, power saver,
 * keep-online service, event alarm, dual connection, web pages, restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SystemTest.Thermal.class, SystemTest.Vulkan.class })
public class SystemTest {

    /** Robolectric shadows only the one-argument thermal listener; the executor form (which the
     *  game uses) registers the same way, so status changes reach the game. */
    @Implements(PowerManager.class)
    public static class Thermal extends ShadowPowerManager {
        /**
         * Only intercepted from API 29. The executor is dropped, so the listener is called
         * wherever the shadow notifies it rather than on e.
         */
        @Implementation(minSdk = 29)
        protected void addThermalStatusListener(Executor e, PowerManager.OnThermalStatusChangedListener l) {
            // The cast to Object picks ShadowPowerManager's one-argument registration; without it
            // this call would land back in this method.
            addThermalStatusListener((Object) l);
        }
    }

    /** Robolectric answers no to every versioned feature; this phone has the Vulkan version set here. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class Vulkan extends ShadowApplicationPackageManager {
        /**
         * Shared by every test and reset to 0 in freshProcess, so a phone reports no Vulkan unless
         * a test sets a version, packed as in the Vulkan API (major shifted left 22 bits, minor
         * 12).
         */
        static int version;
        @Implementation
        protected boolean hasSystemFeature(String name, int v) {
            // True only for the Vulkan version feature, and only when the asked version is at or
            // below the set one. With 1.1 set, a query for 1.0 or 1.1 answers true and one for 1.2
            // answers false; every other feature is false.
            return "android.hardware.vulkan.version".equals(name) && v <= version;
        }
    }

    // Robolectric's application, used by helpers such as gameDir and bothEngines before any
    // activity exists.
    private final Application app = RuntimeEnvironment.getApplication();

    /** The process-long state an earlier game of this JVM left (each game has its own process). */
    @Before public void freshProcess() throws Exception {
        // MaintenanceScreen keeps its started flag and view in static fields, written here through
        // Game.set. Without this reset, a screen shown in one test would still count as shown in
        // the next.
        Game.set(MaintenanceScreen.class, "started", false);
        Game.set(MaintenanceScreen.class, "view", null);
        HeatGuard.stop();
        PowerSaver.stop();
        // Back to a phone without Vulkan, so the engine choice starts from the plain library.
        Vulkan.version = 0;
        // engine() reads the last log line of the CYLAVIK tag, so older lines must not linger.
        ShadowLog.clear();
    }

    // ---- maintenance ----------------------------------------------------------------------

    @Test public void maintenanceComesAndGoesOverTheGame() throws Exception {
        CylavikActivity game = Game.start();
        View window = game.getWindow().getDecorView();
        // The file is on the server before the looper is advanced, so the next poll reads it.
        StandInServer.put("maintenance.json",
                "{\"enabled\": true, \"message\": \"Servers move tonight\", \"until\": \"2099-01-01T00:00:00\"}");
        // This moves looper time, not the wall clock; the fetch itself may finish later, which is
        // why Game.until waits for the text.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);   // the next check
        Game.until(() -> text(window, "Servers move tonight"));
        // The overlay is found from its MAINTENANCE label; its parent box has the game title as
        // its first child.
        ViewGroup box = (ViewGroup) any(window, "MAINTENANCE").getParent();
        assertEquals("CYLAVIK", ((TextView) box.getChildAt(0)).getText().toString());
        Game.shot(game, "maintenance-in-game");
        // A panel that raises itself on show stays under it.
        CylavikActivity.showSystem();
        Game.idle();
        // showSystem adds a panel that raises itself, yet the maintenance box's parent must still
        // be the last, topmost child of the game layout.
        assertSame(box.getParent(), CylavikActivity.layout().getChildAt(CylavikActivity.layout().getChildCount() - 1));

        StandInServer.put("maintenance.json", "{\"enabled\": false}");
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        Game.until(() -> !text(window, "Servers move tonight"));
        // The static state is cleared as well as the text, so a later check sees maintenance as
        // over.
        assertFalse(MaintenanceScreen.on());

        // Again, and this time a launcher opened meanwhile is the first to find it over.
        StandInServer.put("maintenance.json", "{\"enabled\": true, \"message\": \"Servers move tonight\"}");
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        Game.until(() -> text(window, "Servers move tonight"));
        StandInServer.put("maintenance.json", "{\"enabled\": false}");
        // The launcher runs its own maintenance check against the file, which is off again by now.
        // Once it starts its next activity, the game window's overlay must already be gone.
        UpdateActivity u = Game.launcher();
        Game.until(() -> shadowOf(u).peekNextStartedActivity() != null);
        assertFalse(text(window, "Servers move tonight"));
    }

    // ---- settings, restart, refresh rate --------------------------------------------------

    @Test public void settingsFromTheMenuApplyEverywhereAndRestartForANewEngine() throws Exception {
        // The Vulkan chip needs a second engine library on disk to switch to.
        bothEngines();
        // A fixed pid lets the restart intent's pid extra and ShadowProcess.wasKilled be matched
        // against a known number.
        ShadowProcess.setPid(4242);
        CylavikActivity game = Game.start();
        File dir = MobileSettings.gameDir(game);
        AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        assertFalse("the event alarm is armed at start", shadowOf(am).getScheduledAlarms().isEmpty());
        CylavikActivity.enterWorld();
        Game.idle();

        any(CylavikActivity.layout(), "Settings").performClick();
        Game.idle();
        // Settings is a Dialog, so its decor view is the root for the chip and slider lookups.
        View s = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        chip(s, "Phone Mode", "Normal").performClick();
        chip(s, "Other Players", "Hidden").performClick();
        chip(s, "Cooling Mode", "Off").performClick();
        chip(s, "Tyranny War Alarm", "Off").performClick();
        chip(s, "Dual Connection", "On").performClick();
        chip(s, "Touch Button Size", "Big").performClick();
        chip(s, "Graphics Engine", "Vulkan").performClick();
        // Cleared after the chip taps, so the log afterwards holds only what the slider touch and
        // Apply send.
        Engine.LOG.clear();
        SeekBar bgm = (SeekBar) ((ViewGroup) any(s, "BGM Volume").getParent()).getChildAt(1);
        touch(bgm, 1, 1);
        any(s, "Apply").performClick();
        Game.idle();

        // Fresh readers of the two ini files Apply wrote in the game dir.
        MobileSettings.Ini mobile = new MobileSettings.Ini(new File(dir, "mobile.ini"));
        MobileSettings.Ini perf = new MobileSettings.Ini(new File(dir, "performance.ini"));
        assertEquals("normal", mobile.get("Graphics", "PhoneMode", ""));
        assertEquals("0", mobile.get("Battery", "HeatGuard", ""));
        assertEquals("0", mobile.get("Notify", "Enabled", ""));
        assertEquals("2", perf.get("Client", "OtherPlayers", ""));
        assertEquals("1", perf.get("Video", "GraphicsPreset", ""));
        assertEquals(2, game.getSharedPreferences("controls", Context.MODE_PRIVATE).getInt("size", -1));
        String log = Engine.log();
        // Each message only has to appear somewhere in the log; their order is not checked.
        for (String m : new String[] { "nativeText(291, 0)", "nativeText(295, 2)", "nativeText(292, 6 4 4)",
                "nativeText(290, 1)", "nativeText(294, 0 1)", "nativeText(293, 60)" })
            assertTrue(m, log.contains(m));
        android.content.SharedPreferences sound = game.getSharedPreferences("sound", Context.MODE_PRIVATE);
        // The first number is the BGM value Apply stored; the second stays 80, as no other volume
        // was touched.
        assertTrue(log, log.contains("nativeText(270, " + sound.getInt("bgm", -1) + " 80)"));
        // what Apply hands on: the alarm off, dual connection on, the hand-picked mode kept
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(DualConnection.isEnabled() && DualConnection.isOn(game));
        // PhoneMode is emptied by hand and the launcher's defaults pass runs on the dir; the fresh
        // Ini below reads the file as phoneDefaults left it.
        mobile.set("Graphics", "PhoneMode", "");
        mobile.save();
        UpdateActivity.phoneDefaults(game, dir);
        assertEquals("", new MobileSettings.Ini(new File(dir, "mobile.ini")).get("Graphics", "PhoneMode", ""));
        // cooling is off: a hot phone keeps its frame rate
        PowerManager pm = (PowerManager) game.getSystemService(Context.POWER_SERVICE);
        // With cooling off, even a severe status must not send the 30 fps cap.
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        Game.idle();
        assertFalse(Engine.log().contains("nativeHeat(30)"));

        // the new engine asks for a restart, which goes through RestartActivity
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The Vulkan pick is stored before the restart question is answered.
        assertEquals("vulkan", Renderer.pick(game));
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes leads to System.exit(0), which NoExit turns into an exception so the JVM keeps
        // running the other tests.
        assertTrue(exits(Game::idle));
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(4242, restart.getIntExtra("pid", 0));
        // The first slot's activity sends slot2 as false.
        assertFalse(restart.getBooleanExtra("slot2", true));
        assertTrue(game.isFinishing());

        ActivityController<RestartActivity> r = Robolectric.buildActivity(RestartActivity.class, restart);
        // RestartActivity kills the old pid and exits again while it is being created, before it
        // starts the launcher.
        assertTrue(exits(r::create));
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent again = shadowOf(r.get()).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), again.getComponent().getClassName());
        // CLEAR_TASK makes the launcher open in a fresh task with nothing of the old game under
        // it.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Killed pids and the dual connection setting outlive this test in static state, so both
        // are reset here.
        ShadowProcess.clearKilledProcesses();
        DualConnection.setEnabled(game, false);
    }

    // Default puts the volumes back to 80 after the touch, and Apply stores and sends that value,
    // not the touched one.
    @Test public void defaultVolumesAreKeptByApply() throws Exception {
        CylavikActivity game = Game.start();
        CylavikActivity.enterWorld();
        Game.idle();
        any(CylavikActivity.layout(), "Settings").performClick();
        Game.idle();
        View s = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        touch(((ViewGroup) any(s, "BGM Volume").getParent()).getChildAt(1), 1, 1);
        any(s, "Default").performClick();
        any(s, "Apply").performClick();
        // Read right after Apply with no looper idle, so the preference must already be written
        // when the click returns.
        assertEquals(80, game.getSharedPreferences("sound", Context.MODE_PRIVATE).getInt("bgm", -1));
        assertTrue(Engine.log().contains("nativeText(270, 80 80)"));
    }

    // Four modes: 60, 90 and 120 Hz at full size and 144 Hz at half size. With FrameCap=90 and
    // Normal phone mode, the game asks for mode id+1 at 90 Hz, not a faster mode or the half-size
    // one.
    @Test public void thePanelRunsAtTheRateTheFrameCapNeeds() throws Exception {
        Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        Display.Mode now = display.getMode();
        int w = now.getPhysicalWidth(), h = now.getPhysicalHeight(), id = now.getModeId();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(id, w, h, 60f),
                new Display.Mode(id + 1, w, h, 90f), new Display.Mode(id + 2, w, h, 120f), new Display.Mode(id + 3, w / 2, h / 2, 144f));
        File dir = gameDir();
        // The ini files are written before Game.start, so the game reads them while creating its
        // window.
        ini(new File(dir, "performance.ini"), "[Video]", "FrameCap=90");
        ini(new File(dir, "mobile.ini"), "[Graphics]", "PhoneMode=normal");
        CylavikActivity game = Game.start();
        assertEquals(id + 1, game.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(90f, game.getWindow().getAttributes().preferredRefreshRate, 0f);
    }

    // ---- engine choice --------------------------------------------------------------------

    @Test public void theEngineFollowsThePhoneListStrikesAndMarkers() throws Exception {
        bothEngines();
        CylavikActivity game = Game.start();
        File dir = MobileSettings.gameDir(game);
        // Vulkan.version is 0 after freshProcess, so the plain library is chosen.
        assertEquals("main", engine(game, "this phone has no Vulkan 1.1"));

        // a Snapdragon 8 with Vulkan 1.1 is on the phone list for Vulkan
        ShadowBuild.setSystemOnChipModel("SM8550");
        // Major 1 and minor 1 in the Vulkan packing: version 1.1.
        Vulkan.version = (1 << 22) | (1 << 12);
        assertEquals("main_vk", engine(game, "auto (phone list: Snapdragon 8 series, Adreno)"));
        // Marks the last Vulkan start as having got going, so it adds no strike.
        new File(dir, "vk11-ok.txt").createNewFile();     // that run got going
        assertEquals("main_vk", engine(game, "auto (phone list"));
        // two runs that never reached the ok marker rule Vulkan out
        assertEquals("main_vk", engine(game, "fails 1"));
        assertEquals("main", engine(game, "Vulkan did not run well on this phone"));
        // the reset marker clears the strikes
        new File(dir, "vk11-reset.txt").createNewFile();
        assertEquals("main_vk", engine(game, "fails 0"));
        // a failed pipeline counts as two strikes at once
        new File(dir, "vk11-pipefail.txt").createNewFile();
        assertEquals("main", engine(game, "Vulkan did not run well on this phone"));
        // a phone the list keeps on Compatible, even with Vulkan 1.1 and no strikes
        new File(dir, "vk11-reset.txt").createNewFile();
        // A chip the list keeps off Vulkan, while version 1.1 is still set and no strikes remain
        // after the reset.
        ShadowBuild.setSystemOnChipModel("MT6765");
        assertEquals("main", engine(game, "auto (phone list: Helio P35/G35, PowerVR GE8320)"));
        // the player's pick goes first; three crashes rule even that out
        Renderer.setPick(game, Renderer.VULKAN);
        // Each pass leaves an ok marker and a crashed marker. Passes 1 and 2 keep Vulkan; the
        // third crash moves to the plain library despite the Vulkan pick.
        for (int i = 1; i <= 3; i++) {
            new File(dir, "vk11-ok.txt").createNewFile();
            new File(dir, "vk11-crashed.txt").createNewFile();
            assertEquals(i < 3 ? "main_vk" : "main", engine(game, "crashes " + i));
        }
        // The Compatible pick wins even on a chip the list would put on Vulkan.
        Renderer.setPick(game, Renderer.COMPAT);
        ShadowBuild.setSystemOnChipModel("SM8550");
        assertEquals("main", engine(game, "your choice"));
    }

    /** The engine SDL would load on the next start, and that the log gives the reason. */
    private static String engine(CylavikActivity game, String why) {
        // SDL loads the libraries in array order: SDL2 first, then the engine chosen for this
        // start.
        String[] libs = game.getLibraries();
        assertEquals("SDL2", libs[0]);
        // The reason line for the choice must be the newest line under the tag; it starts with the
        // chosen library name and contains the given reason.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CYLAVIK");
        String last = logs.get(logs.size() - 1).msg;
        assertTrue(last, last.startsWith("engine: " + libs[1] + " (") && last.contains(why));
        return libs[1];
    }

    // ---- heat guard, power saver ----------------------------------------------------------

    @Test public void aHotPhoneIsCappedUntilItHasCooled() throws Exception {
        ActivityController<CylavikActivity> ctl = game();
        CylavikActivity game = ctl.get();
        PowerManager pm = (PowerManager) game.getSystemService(Context.POWER_SERVICE);
        // Moderate is already enough to cap the frame rate and lighten effects and other players.
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        Game.idle();
        assertTrue(Engine.LOG.contains("nativeHeat(30)"));
        assertTrue(Engine.LOG.contains("nativeText(291, 2)"));     // effects and other players lighter
        assertTrue(Engine.LOG.contains("nativeText(295, 1)"));
        assertTrue(text(game.getWindow().getDecorView(), "\u2744  PHONE IS HOT \u2022 COOLING MODE ON \u2022 30 FPS"));
        // After six seconds the long banner gives way to the short one.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(text(game.getWindow().getDecorView(), "\u2744  COOLING \u2022 30 FPS"));

        // cool again: the cap holds until the 30 s checks have seen a minute of cool readings
        Engine.LOG.clear();
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        // One 30 s check has seen a cool reading, less than a minute of them, so the cap stays.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(Engine.LOG.contains("nativeHeat(0)"));
        // Sixty more seconds add the cool checks that make up a full minute, and the cap lifts
        // together with the lighter settings.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Engine.LOG.contains("nativeHeat(0)"));
        assertTrue(Engine.LOG.contains("nativeText(291, 0)") && Engine.LOG.contains("nativeText(295, 0)"));
        assertFalse(text(game.getWindow().getDecorView(), "\u2744  COOLING \u2022 30 FPS"));

        // hot again, then switched off in Settings: the cap goes at once
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        Engine.LOG.clear();
        // Switching the guard off sends exactly these three messages, in this order, at once, even
        // while the phone is still hot.
        HeatGuard.setEnabled(game, false);
        assertEquals("[nativeHeat(0), nativeText(291, 0), nativeText(295, 0)]", Engine.LOG.toString());

        // in the background the guard stops listening
        ctl.pause();
        // Pause removes the listener; resume adds back exactly one, so no duplicate builds up.
        assertTrue(shadowOf(pm).getThermalStatusListeners().isEmpty());
        ctl.resume();
        assertEquals(1, shadowOf(pm).getThermalStatusListeners().size());
    }

    @Test public void powerSaverFromTheMenuShowsTheEngineSamples() throws Exception {
        CylavikActivity game = Game.start();
        CylavikActivity.enterWorld();
        Game.idle();
        Engine.LOG.clear();
        any(CylavikActivity.layout(), "Saver").performClick();
        Game.idle();
        // commands() keeps only nativeCommand lines, so other engine messages do not disturb the
        // compare.
        assertEquals("[nativeCommand(62)]", commands());
        View window = any(CylavikActivity.layout(), "CYLAVIK   \u2022   POWER SAVING MODE").getRootView();
        // The saver window is two levels above its title text.
        View saver = (View) any(window, "CYLAVIK   \u2022   POWER SAVING MODE").getParent().getParent();
        assertTrue(saver.isShown());

        // Two full samples, eleven tab-separated fields each. The figures come from their
        // difference or from the newest one: gold 5000 to 5600 gives 600, items 3 to 5 give 2, HP
        // 70 of 100 gives 70%, bag 14 of 60.
        CylavikActivity.saverStats("900\t1000\t5000\t3\t80\t100\t40\t50\t12\t60\t42");
        CylavikActivity.saverStats("50\t1100\t5600\t5\t70\t100\t50\t50\t14\t60\t43");
        // Only three fields, so none of the figures below may change because of it.
        CylavikActivity.saverStats("60\t1100\t9999");                                   // too short: dropped
        // One second of looper time lets the record redraw with the samples.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("1", value(saver, "Monsters defeated"));
        assertEquals("150", value(saver, "EXP gained"));
        assertEquals("600", value(saver, "Gold gained"));
        assertEquals("2", value(saver, "Items picked up"));
        assertEquals("70%", value(saver, "HP"));
        assertEquals("14 / 60", value(saver, "Bag"));
        assertTrue(text(saver, "LV. 43  \u2022  HUNTING"));
        Game.shot(game, "power-saver");

        // swiping the slider to the end returns to the game
        View slider = named(saver, "Slider").get(0);
        float w = slider.getWidth();
        long t = SystemClock.uptimeMillis();
        // Down near the left edge, a move to the full slider width, then up there: a swipe across
        // the whole track.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w, 5, 0));
        Game.idle();
        assertEquals("[nativeCommand(62), nativeCommand(63)]", commands());
        // Leaving removes the saver from its parent, after the second command is sent.
        assertNull(saver.getParent());
    }

    // ---- keep-online service, event alarm -------------------------------------------------

    @Test public void theGameStaysOnlineInTheBackgroundAndASwipeEndsOnlyItsSlot() throws Exception {
        ActivityController<CylavikActivity> ctl = game();
        // Going to the background starts the keep-online service through the application.
        ctl.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepOnlineService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the game sent, so it runs in the first slot.
        KeepOnlineService one = Robolectric.buildService(KeepOnlineService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(one).getLastForegroundNotification();
        assertEquals(7, shadowOf(one).getLastForegroundNotificationId());
        assertEquals("CYLAVIK is still online", shadowOf(n).getContentTitle());
        assertEquals(CylavikActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Back in the foreground, the same service is stopped.
        ctl.start();
        assertEquals(KeepOnlineService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // slot 2's task swiped away: slot 1 stays
        Intent slot2 = new Intent(app, CylavikActivity2.class), slot1 = new Intent(app, CylavikActivity.class);
        // Slot 1's service ignores the removal of slot 2's task: it does not stop itself and the
        // process lives on.
        one.onTaskRemoved(slot2);
        assertFalse(shadowOf(one).isStoppedBySelf());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // slot 2's own service ends with it
        KeepOnlineService2 two = Robolectric.buildService(KeepOnlineService2.class).create().startCommand(0, 1).get();
        assertEquals(CylavikActivity2.class.getName(),
                shadowOf(shadowOf(two).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        // A slot's own task removal stops its service and kills the process.
        two.onTaskRemoved(slot2);
        assertTrue(shadowOf(two).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        // and slot 1's swipe ends slot 1
        one.onTaskRemoved(slot1);
        assertTrue(shadowOf(one).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test public void theEventAlarmFollowsMobileIniPostsAndReArms() throws Exception {
        // The "x" hour entry is skipped and 13 is kept. A war at 13:30 UTC with a 15-minute
        // warning gives an alarm at 13:15 UTC, at most a day ahead.
        ini(new File(gameDir(), "mobile.ini"), "[Notify]", "Enabled=1", "TyrannyHours=13,x", "TyrannyMinute=30",
                "TimeZone=UTC", "MinutesBefore=15");
        CylavikActivity game = game().get();
        AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        ZonedDateTime at = java.time.Instant.ofEpochMilli(alarm.getTriggerAtMs()).atZone(ZoneOffset.UTC);
        assertEquals(13, at.getHour());
        assertEquals(15, at.getMinute());
        assertTrue(alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis() <= 24 * 3600_000L);

        // The clock is moved to the trigger time before firing, so the re-armed alarm is computed
        // from that moment.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis()));
        shadowOf(am).fireAlarm(alarm);
        Game.idle();
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals("Tyranny War", shadowOf(n).getContentTitle());
        assertEquals("Tyranny War starts in 15 minutes!", shadowOf(n).getContentText());
        assertEquals(CylavikActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // armed again for the next day's war
        assertEquals(alarm.getTriggerAtMs() + 24 * 3600_000L, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        // A war at midnight: the alarm the evening before arms the next evening's.
        long evening = ZonedDateTime.of(2026, 12, 16, 23, 50, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        // War at 00:00 with a 10-minute warning means an alarm at 23:50. Asked at exactly 23:50,
        // the next one is a full day later.
        assertEquals(evening + 24 * 3600_000L, EventAlarm.nextAlarm("0", 0, 10, "UTC", evening));
    }

    // ---- dual connection ------------------------------------------------------------------

    @Test public void theRelayCarriesTheGameConnectionAndARefusalEndsIt() throws Exception {
        RelayHost.start();
        // Dual connection is on in the preferences before the game starts, so the game reads it on
        // start.
        app.getSharedPreferences("net", Context.MODE_PRIVATE).edit().putBoolean("dual", true).commit();
        game();
        assertTrue(DualConnection.isEnabled());
        try (ServerSocket echo = echo()) {
            // local and private game hosts go directly
            assertEquals(0, CylavikActivity.routeConnection("127.0.0.1", echo.getLocalPort()));
            assertEquals(0, CylavikActivity.routeConnection("192.168.1.20", echo.getLocalPort()));
            // a game server named by host is carried through its relay
            int local = CylavikActivity.routeConnection("localhost", echo.getLocalPort());
            assertTrue(local > 0);
            try (Socket s = new Socket("127.0.0.1", local)) {
                s.setSoTimeout(15000);
                s.getOutputStream().write("hello through the relay".getBytes("UTF-8"));
                // 23 bytes is the length of the UTF-8 message, so readFully waits for the whole
                // echo.
                byte[] back = new byte[23];
                new java.io.DataInputStream(s.getInputStream()).readFully(back);
                assertEquals("hello through the relay", new String(back, "UTF-8"));
                // Half-closing sends end of stream: the echo loop ends and closes, and the relay
                // passes that close back as the -1 read.
                s.shutdownOutput();                             // the game hangs up: the end goes round
                assertEquals(-1, s.getInputStream().read());
            }
        }
        // the relay refuses a game server it cannot reach: the session ends
        int nobody;
        // Binding port 0 and closing at once leaves a port with no listener for the relay to fail
        // on.
        try (ServerSocket gone = new ServerSocket(0)) { nobody = gone.getLocalPort(); }
        int local = CylavikActivity.routeConnection("localhost", nobody);
        try (Socket s = new Socket("127.0.0.1", local)) {
            s.setSoTimeout(15000);
            // The relay closes the game side, so the read ends without data rather than timing
            // out.
            assertEquals(-1, s.getInputStream().read());
        }
        // DualConnection keeps its state statically; it is switched off so later tests start
        // without it.
        DualConnection.setEnabled(app, false);
    }

    /** The game server's side: sends back what comes, until the other side hangs up. */
    private static ServerSocket echo() throws Exception {
        // Backlog 1 on loopback only; the thread below accepts a single connection.
        ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket c = ss.accept(); InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                byte[] b = new byte[4096];
                // Echoes each chunk as it arrives; the loop ends when the other side closes its
                // output.
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            } catch (Exception ignored) { }
        });
        // Daemon, so an accept that never comes does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    // ---- web pages ------------------------------------------------------------------------

    @Test public void webPagesKeepTheirHostAndSendEachGmCommandOnce() throws Exception {
        CylavikActivity game = game().get();
        CylavikActivity.openWebPage("https://game.example/news");
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), open.getComponent().getClassName());
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, open).setup().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("https://game.example/news", shadowOf(web).getLastLoadedUrl());

        // false lets the WebView load a page on the game's own host; true means the game took the
        // link and opened it outside.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://game.example/webshop/forgot")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://discord.example/invite")));
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://discord.example/invite", out.getDataString());

        Engine.LOG.clear();
        // The same GM title twice sends once; a title with an empty middle field still sends its
        // command; a plain title sends nothing and is shown as the page title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "CYLAVIK_GM|Event|/summon 12");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "CYLAVIK_GM|Event|/summon 12");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "CYLAVIK_GM||/heal all");    // empty first field
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Patch notes");
        assertEquals("[nativeText(335, /summon 12), nativeText(335, /heal all)]", Engine.LOG.toString());
        assertTrue(text(page.getWindow().getDecorView(), "Patch notes"));
        // a page on another host sends nothing
        web.loadUrl("https://other.example/gm");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "CYLAVIK_GM|Event|/kick all");
        // Still only the two commands sent before.
        assertEquals(2, Engine.LOG.size());

        // only http(s) pages open
        Intent js = new Intent(game, WebPageActivity.class).putExtra(WebPageActivity.EXTRA_URL, "javascript:alert(1)");
        assertTrue(Robolectric.buildActivity(WebPageActivity.class, js).create().get().isFinishing());
    }

    // ---- helpers --------------------------------------------------------------------------

    /** The game activity started as the launcher starts it, on an installed game dir. */
    private ActivityController<CylavikActivity> game() throws Exception {
        // Game.install lays down the game dir for this version before the activity is built.
        Game.install("1.0.7");
        ActivityController<CylavikActivity> c =
                Robolectric.buildActivity(CylavikActivity.class, new Intent(app, CylavikActivity.class)).setup();
        Game.idle();
        return c;
    }

    private File gameDir() {
        // The game dir under external files, created so ini files can be written before the game
        // starts.
        File d = new File(app.getExternalFilesDir(null), "game");
        d.mkdirs();
        return d;
    }

    /** Both engine libraries in the APK's library folder. */
    private void bothEngines() throws Exception {
        // Two empty library files are enough: the engine choice only looks at which files exist in
        // nativeLibraryDir.
        File libs = new File(app.getCacheDir(), "lib");
        libs.mkdirs();
        new File(libs, "libmain.so").createNewFile();
        new File(libs, "libmain_vk.so").createNewFile();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
    }

    private static void ini(File f, String... lines) throws Exception {
        f.getParentFile().mkdirs();
        // CRLF line ends and windows-1252 bytes, the format MobileSettings.Ini is read from in
        // these tests.
        Files.write(f.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes("windows-1252"));
    }

    private static String commands() {
        StringBuilder b = new StringBuilder("[");
        // The separator goes in only after the opening bracket, so the result matches
        // List.toString form.
        for (String l : Engine.LOG) if (l.startsWith("nativeCommand")) b.append(b.length() > 1 ? ", " : "").append(l);
        return b.append("]").toString();
    }

    /** A chip of one settings row: the row holds the name (with its note) and the chips. */
    private static TextView chip(View settings, String name, String label) {
        // The name's grandparent is the whole row; the row's second child holds the chips.
        View row = (View) any(settings, name).getParent().getParent();
        return any(((ViewGroup) row).getChildAt(1), label);
    }

    /** The figure beside a label of the saver's record. */
    private static String value(View saver, String label) {
        // The figure is the second child of the label's parent.
        return ((TextView) ((ViewGroup) any(saver, label).getParent()).getChildAt(1)).getText().toString();
    }

    /** Refuses the end of the process (the JVM runs the other tests). Not instrumented, as it
     *  runs inside the JVM's own checks. */
    @DoNotInstrument
    static final class NoExit extends SecurityManager {
        /**
         * Allows every permission check, including installing the next security manager, so only
         * exits are refused.
         */
        @Override public void checkPermission(java.security.Permission p) { }
        /**
         * The status is carried in the message, so exits can tell exit 0 from any other code.
         */
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    /** Runs r with the end of the process refused; true when r asked for it. */
    private static boolean exits(Runnable r) {
        // Kept so the earlier manager is put back whatever r does.
        SecurityManager was = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            r.run();
            // Normal return: r ended without asking for an exit.
            return false;
        } catch (RuntimeException e) {
            // The SecurityException may come wrapped by the looper or the activity controller, so
            // the whole cause chain is searched. Only exit 0 counts; any other failure is
            // rethrown.
            for (Throwable t = e; t != null; t = t.getCause())
                if (t instanceof SecurityException && "exit 0".equals(t.getMessage())) return true;
            throw e;
        } finally {
            System.setSecurityManager(was);
        }
    }
}
