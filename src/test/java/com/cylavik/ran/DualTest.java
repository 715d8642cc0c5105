package com.cylavik.ran;

import static com.cylavik.ran.Game.any;
import static com.cylavik.ran.Game.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.SurfaceControlViewHost;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylavik.engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Slot 2: the "2nd Char" panel and its bar, slot 2's own window, prefs and service, and the split
 * view. Both slots share this one JVM: the host has one process, so SDL's statics (mSingleton,
 * mLayout, mSurface) belong to whichever slot started last, and the system's task list is set by
 * the test as the other slot's process would leave it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DualTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.AppTask> tasks = new ArrayList<>();

    @After public void tearDown() {
        DualSplit.stop();
        CylavikActivity2.embedRelease();
        System.clearProperty("robolectric.bindRealServices");
        System.clearProperty("robolectric.createActivityContexts");
    }

    // ---- jobs -----------------------------------------------------------------------------

    @Test public void menuTileOpensSlot2WithItsBadge() throws Exception {
        CylavikActivity game = world(Game.start());
        tap(game, "2nd Char");
        assertTrue(shows(game, "Play a second character on this phone at the same time, in its own window."));
        tap(game, "Open 2nd character");
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(CylavikActivity2.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(shows(game, "Open 2nd character"));
        // The bar waits in slot 1 for the player's return.
        assertTrue(shows(game, "\u21C4 Slot 2") && shows(game, "Split"));

        // Slot 2 starts in its own task, beside slot 1's.
        running(UpdateActivity.class);
        running(CylavikActivity2.class);
        CylavikActivity2 two = Robolectric.buildActivity(CylavikActivity2.class, open).setup().get();
        Game.idle();
        Game.shot(two, "slot2");
        assertTrue(shows(two, "2"));
        // In the world it stays above the HUD and the panels.
        world(two);
        CylavikActivity.showSystem();
        Game.idle();
        View top = CylavikActivity.layout().getChildAt(CylavikActivity.layout().getChildCount() - 1);
        assertTrue(!(top instanceof ControlsOverlay) && text(top, "2"));
        assertEquals("CYLAVIK \u2022 Slot 2", ((ActivityManager.TaskDescription) ReflectionHelpers.getField(two, "mTaskDescription")).getLabel());
        assertTrue(shows(two, "\u21C4 Slot 1"));
    }

    @Test public void seeBothSplitsAndTheEmptyReplyEndsIt() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");   /* binds DualEmbedService from the manifest */
        System.setProperty("robolectric.createActivityContexts", "true");   /* the game's window on a display */
        running(CylavikActivity2.class);
        CylavikActivity game = world(Game.start());
        assertTrue(shows(game, "\u21C4 Slot 2"));
        tap(game, "Got it");
        tap(game, "2nd Char");
        assertTrue(shows(game, "Your second character is online in slot 2."));
        tap(game, "See both");
        SurfaceView surface = (SurfaceView) CylavikActivity.layout().getChildAt(0);
        assertEquals(400, surface.getLayoutParams().width);
        assertTrue(shows(game, "\u25CF  LIVE  \u00B7  SLOT 1") && shows(game, "\u25CF  LIVE  \u00B7  SLOT 2"));
        assertFalse(shows(game, "\u21C4 Slot 2"));
        View root = game.getWindow().getDecorView();   /* laid out now: the ask waits for the next frame */
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 450);
        Game.shot(game, "split");

        // The ask goes to the service without a host token (the host's window has none), so the
        // answer is the empty one, as from a slot 2 that is not open.
        Game.idle();
        assertEquals("Slot 2 is not ready yet - open it first", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(game, "\u25CF  LIVE  \u00B7  SLOT 2"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertTrue(shows(game, "\u21C4 Slot 2"));
    }

    // ---- the panel, the bar and the halves ------------------------------------------------

    @Test public void bothRunningThePanelAndBarSwitch() throws Exception {
        ActivityManager.AppTask slot2 = running(CylavikActivity2.class);
        CylavikActivity game = world(Game.start());
        tap(game, "\u21C4 Slot 2");
        assertTrue(shadowOf(slot2).hasMovedToFront());
        tap(game, "2nd Char");
        tap(game, "Switch to slot 2");
        assertFalse(shows(game, "Switch to slot 2"));
        assertNull(shadowOf(game).getNextStartedActivity());

        // Slot 2 ended while slot 1 was away: the bar is gone on return.
        slot2.getTaskInfo().isRunning = false;
        game.onPause();
        game.onResume();
        assertFalse(shows(game, "\u21C4 Slot 2"));
    }

    @Test public void tapsOnTheHalves() throws Exception {
        ActivityManager.AppTask slot2 = running(CylavikActivity2.class);
        CylavikActivity game = world(Game.start());
        // Slot 1's half: the split ends and slot 1 plays on.
        tap(game, "2nd Char");
        tap(game, "See both");
        game.onPause();
        game.onResume();   /* back from Home: the bar stays off the split */
        assertFalse(shows(game, "\u21C4 Slot 2"));
        half(game, 1).performClick();
        assertFalse(shows(game, "\u25CF  LIVE  \u00B7  SLOT 1"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, CylavikActivity.layout().getChildAt(0).getLayoutParams().width);
        assertTrue(shows(game, "\u21C4 Slot 2"));
        assertFalse(shadowOf(slot2).hasMovedToFront());

        // Slot 2's half: the split ends and slot 2 comes to the front.
        tap(game, "Split");
        half(game, 2).performClick();
        assertFalse(shows(game, "\u25CF  LIVE  \u00B7  SLOT 2"));
        assertTrue(shadowOf(slot2).hasMovedToFront());

        // With slot 2 gone meanwhile, its half opens it again.
        slot2.getTaskInfo().isRunning = false;
        tap(game, "Split");
        half(game, 2).performClick();
        assertEquals(CylavikActivity2.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void slot2SeesBothThroughTheSystem() throws Exception {
        running(UpdateActivity.class);
        Game.install("1.0.7");
        ActivityController<CylavikActivity2> c = Robolectric.buildActivity(CylavikActivity2.class).setup();
        CylavikActivity2 two = world(c.get());
        tap(two, "2nd Char");
        assertTrue(shows(two, "This is your second character. Slot 1 keeps playing while you are here."));
        tap(two, "See both");
        assertEquals("Open split screen from Recents first, then choose See both again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(two).getNextStartedActivity());
        assertFalse(DualSplit.on);

        shadowOf(two).setInMultiWindowMode(true);
        tap(two, "Split");
        Intent beside = shadowOf(two).getNextStartedActivity();
        assertEquals(CylavikActivity.class.getName(), beside.getComponent().getClassName());
        assertTrue((beside.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
    }

    // ---- the embed service ----------------------------------------------------------------

    @Test public void serviceCarriesSlot2sPictureAndGivesItBack() throws Exception {
        Game.install("1.0.7");
        ActivityController<CylavikActivity2> c = Robolectric.buildActivity(CylavikActivity2.class).setup();
        CylavikActivity2 two = c.get();
        two.getSharedPreferences("sound", 0).edit().putInt("bgm", 55).putInt("sfx", 30).commit();
        ViewGroup window = CylavikActivity.layout();
        View surface = window.getChildAt(0);
        DualEmbedService service = Robolectric.buildService(DualEmbedService.class).create().get();
        Messenger to = new Messenger(service.onBind(new Intent(app, DualEmbedService.class)));
        List<Bundle> replies = new ArrayList<>();
        Messenger back = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) { replies.add(m.getData()); }
        });

        // No host token: the empty reply.
        to.send(ask(null, back));
        Game.idle();
        assertNull(replies.get(0).getParcelable("pkg"));
        assertSame(window, surface.getParent());

        // Message 1 with the split's token: slot 2's picture leaves its window for the host's
        // package, the game keeps running through a pause, and slot 2 falls silent.
        Engine.LOG.clear();
        to.send(ask(new Binder(), back));
        Game.idle();
        assertTrue(replies.get(1).getParcelable("pkg") instanceof SurfaceControlViewHost.SurfacePackage);
        ((SurfaceControlViewHost.SurfacePackage) replies.get(1).getParcelable("pkg")).release();
        assertTrue(surface.getParent() != window && surface.getParent() != null);
        assertTrue(Engine.LOG.contains("nativeText(270, 0 0)"));
        c.pause();
        assertTrue(SDLActivity.mIsResumedCalled);

        // Message 2: the picture comes home beneath the HUD, full size, with the player's volumes.
        to.send(Message.obtain(null, 2));
        Game.idle();
        assertSame(surface, window.getChildAt(0));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertTrue(Engine.LOG.contains("nativeText(270, 55 30)"));

        // Slot 2 coming back on screen, or the split unbinding, gives it back too.
        to.send(ask(new Binder(), back));
        Game.idle();
        c.stop().restart();
        assertSame(surface, window.getChildAt(0));
        to.send(ask(new Binder(), back));
        Game.idle();
        service.onUnbind(new Intent());
        assertSame(surface, window.getChildAt(0));
    }

    private static Message ask(Binder token, Messenger replyTo) {
        Message m = Message.obtain(null, 1);
        Bundle b = new Bundle();
        b.putBinder("token", token);
        b.putInt("display", 0);
        b.putInt("w", 400);
        b.putInt("h", 450);
        m.setData(b);
        m.replyTo = replyTo;
        return m;
    }

    // ---- slot 2's prefs and keep-online service -------------------------------------------

    @Test public void slot2KeepsItsOwnPrefsAndService() throws Exception {
        Game.install("1.0.7");
        ActivityController<CylavikActivity2> c = Robolectric.buildActivity(CylavikActivity2.class).setup();
        CylavikActivity2 two = c.get();
        // The character's files are slot 2's own; the phone's settings are shared.
        two.getSharedPreferences("charselect", 0).edit().putLong("last", 2).commit();
        two.getSharedPreferences("controls", 0).edit().putBoolean("hidden", true).commit();
        two.getSharedPreferences("sound", 0).edit().putInt("bgm", 10).commit();
        assertEquals(2, app.getSharedPreferences("charselect_slot2", 0).getLong("last", 0));
        assertFalse(app.getSharedPreferences("controls", 0).contains("hidden"));
        assertTrue(app.getSharedPreferences("controls_slot2", 0).getBoolean("hidden", false));
        assertEquals(10, app.getSharedPreferences("sound", 0).getInt("bgm", 0));

        // In the background slot 2 keeps itself online with its own service and notification.
        c.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepOnlineService2.class.getName(), started.getComponent().getClassName());
        KeepOnlineService2 s = Robolectric.buildService(KeepOnlineService2.class, started).create().startCommand(0, 1).get();
        assertEquals(8, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("CYLAVIK Slot 2 is still online", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CylavikActivity2.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        c.restart();
        assertEquals(KeepOnlineService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ---- helpers --------------------------------------------------------------------------

    /** The other slot's task as the system lists it: running, started at base. */
    private ActivityManager.AppTask running(Class<?> base) {
        ActivityManager.AppTask t = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo i = new ActivityManager.RecentTaskInfo();
        i.baseIntent = new Intent(app, base);
        i.isRunning = true;
        shadowOf(t).setTaskInfo(i);
        tasks.add(t);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(tasks);
        return t;
    }

    /** The character is in the world: the HUD and its menu are up. */
    private static <T extends CylavikActivity> T world(T game) {
        CylavikActivity.enterWorld();
        Game.idle();
        return game;
    }

    /** Whether the activity shows a text reading s. */
    private static boolean shows(Activity a, String s) { return text(a.getWindow().getDecorView(), s); }

    /** Taps the view reading s, shown or not (menu tiles sit in the closed menu). */
    private static void tap(Activity a, String s) {
        TextView v = any(a.getWindow().getDecorView(), s);
        assertNotNull(s, v);
        v.performClick();
    }

    /** The split's half for slot n: the layer its LIVE pill sits on. */
    private static View half(Activity a, int n) {
        return (View) any(a.getWindow().getDecorView(), "\u25CF  LIVE  \u00B7  SLOT " + n).getParent();
    }
}
