package com.cylavik.engine;

import com.cylavik.ran.CylavikActivity;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine (libmain.so) under Robolectric: a shadow of
 * CylavikActivity's natives and SDL's key calls. It runs no game; it records
 * each call, name and arguments, in one log that is printed and that tests
 * read. Natives not shadowed here return defaults. The shadows extend
 * ShadowActivity, as Robolectric wants of a shadowed activity.
 */
@Implements(CylavikActivity.class)
public class Engine extends ShadowActivity {
    /** Every call the Java side made into the engine, oldest first. */
    public static final List<String> LOG = new ArrayList<>();

    static void call(String name, Object... args) {
        String line = name + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
        synchronized (LOG) { LOG.add(line); }
        System.out.println("engine: " + line);
    }

    /** The calls so far, one a line. */
    public static String log() {
        synchronized (LOG) { return String.join("\n", LOG); }
    }

    @Implementation protected static void nativeText(int id, String payload) { call("nativeText", id, payload); }
    @Implementation protected static void nativeSkill(int op, int a, int b) { call("nativeSkill", op, a, b); }
    @Implementation protected static void nativeCommand(int cmd) { call("nativeCommand", cmd); }
    @Implementation protected static void nativeChar(int op, int arg) { call("nativeChar", op, arg); }
    @Implementation protected static void nativeCreate(String name) { call("nativeCreate", name); }
    @Implementation protected static void nativeLogin(String user, String pw, boolean remember, boolean back) { call("nativeLogin", user, pw, remember, back); }
    @Implementation protected static void nativeServer(int group, int channel) { call("nativeServer", group, channel); }
    @Implementation protected static void nativeStick(float x, float y, boolean down) { call("nativeStick", x, y, down); }
    @Implementation protected static void nativeHeat(int fpsCap) { call("nativeHeat", fpsCap); }
    @Implementation protected static void nativeHudPiece(int piece, float l, float t, float r, float b, int visible) { call("nativeHudPiece", piece, l, t, r, b, visible); }
    @Implementation protected static void nativeQuestBox(float l, float t, float r, float b) { call("nativeQuestBox", l, t, r, b); }
    @Implementation protected static void nativeTopButtons(float l, float t, float r, float b) { call("nativeTopButtons", l, t, r, b); }
    @Implementation protected static void nativeHudInset(float left) { call("nativeHudInset", left); }

    /** SDL's key calls into the engine go to the same log. */
    @Implements(SDLActivity.class)
    public static class Keys extends ShadowActivity {
        @Implementation protected static void onNativeKeyDown(int keycode) { call("onNativeKeyDown", keycode); }
        @Implementation protected static void onNativeKeyUp(int keycode) { call("onNativeKeyUp", keycode); }
    }
}
