/*
 * The game activity: SDL's activity, which runs the native engine, with Java-made screens stacked
 * over its picture in mLayout. The engine's static calls arrive on the SDL thread and go through
 * ui() to the UI thread. on() then finds or builds the screen through screen(), which caches one
 * view per key in the static screens map and adds it hidden. made() reaches only screens that
 * already exist, so a hide or an update for a screen never opened builds nothing. front() runs
 * after each addition or show to keep the badge and the maintenance screen on top. onCreate resets
 * the statics because a new activity instance sees the same class fields.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;

import java.io.File;
import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The game: SDL's activity carrying the native engine, with the HUD and the
 * panels drawn in code over its picture.
 *
 * Java reaches the engine through the natives below. The engine reaches Java
 * through the static methods further down, one per call, named for what it
 * does; they arrive on the SDL thread, so each one posts itself to the UI
 * thread, makes its screen the first time (hidden, over the picture) and
 * hands on to the screen's own method.
 */
public class CylavikActivity extends SDLActivity {

    /** The game picture's size in px; 0 until the surface is laid out. */
    static int picW, picH;

    // ---- Java -> engine -------------------------------------------------------------------

    static native void nativeText(int id, String payload);
    static native void nativeSkill(int op, int a, int b);
    static native void nativeCommand(int cmd);
    static native void nativeChar(int op, int arg);
    static native void nativeCreate(String name);
    static native void nativeLogin(String user, String pw, boolean remember, boolean backToServerList);
    static native void nativeServer(int group, int channel);
    static native void nativeStick(float x, float y, boolean down);
    static native void nativeHeat(int fpsCap);
    static native void nativeHudPiece(int piece, float l, float t, float r, float b, int visible);
    static native void nativeQuestBox(float l, float t, float r, float b);
    static native void nativeTopButtons(float l, float t, float r, float b);
    static native void nativeHudInset(float leftFractionOfWidth);

    // ---- screens --------------------------------------------------------------------------

    /** One screen of each kind over the picture, made on first use. */
    private static final HashMap<Object, View> screens = new HashMap<>();
    /** The bag while the style chooser holds it aside. */
    private static View bagAside;
    /** The title bar of a preview and what its Back runs. */
    private static View previewBar;
    /**
     * Set together with previewBar in showPreview. closePreview clears both before running this,
     * so a Back action that opens a new preview keeps the new bar and action.
     */
    private static Runnable previewBack;
    /** Slot 2's badge, kept above the HUD and the panels as the maintenance screen is. */
    static View badge;

    /**
     * mSingleton is SDL's current activity. It is null when no game activity exists, and then ui()
     * drops the work.
     */
    private static Activity game() { return mSingleton; }

    /** Runs on the UI thread, at once when already there. */
    static void ui(Runnable r) {
        // With no activity the Runnable is dropped without running, so engine calls made between
        // activities are lost rather than queued.
        Activity a = game();
        if (a != null) a.runOnUiThread(r);
    }

    /** Finds the screen under key, or makes it hidden over the picture. UI thread only. */
    @SuppressWarnings("unchecked")
    static <T extends View> T screen(Object key, Function<Context, T> make) {
        // Keys are usually the screen's class, but string keys ("player", "playerMenu") let two
        // views of one class live side by side.
        T v = (T) screens.get(key);
        // Before SDL has made mLayout nothing is built or cached, and the caller gets null; on()
        // checks for this.
        if (v == null && mLayout != null) {
            v = make.apply(game());
            // Hidden before it is added, so a new screen never shows before its own show method
            // fills it.
            v.setVisibility(View.GONE);
            // Full-size params (-1 is match_parent). Adding puts the view on top of the stack.
            mLayout.addView(v, new RelativeLayout.LayoutParams(-1, -1));
            screens.put(key, v);
            // The new view was added above the badge and the maintenance screen, so they are
            // raised again.
            front();
        }
        // Returns null only when the key is not cached and mLayout is missing.
        return v;
    }

    /** Hands on to the screen under key, made the first time; the engine's calls go through here. */
    static <T extends View> void on(Object key, Function<Context, T> make, Consumer<T> then) {
        // A screen that raises itself on show goes under the badge and the maintenance screen again.
        ui(() -> { T v = screen(key, make); if (v != null) { then.accept(v); front(); } });
    }

    /** The badge, then the maintenance screen, over everything else. */
    private static void front() {
        if (badge != null) badge.bringToFront();
        MaintenanceScreen.front();
    }

    /** Hands on to a screen only if it was made already (used for hide). */
    @SuppressWarnings("unchecked")
    static <T extends View> void made(Object key, Consumer<T> then) {
        // No factory here, so a hide for a screen that was never shown does nothing and builds
        // nothing.
        ui(() -> { T v = (T) screens.get(key); if (v != null) then.accept(v); });
    }

    /**
     * Every HUD update builds the HUD if it is missing. It stays hidden until enterWorld makes it
     * visible.
     */
    private static void hud(Consumer<ControlsOverlay> then) { on(ControlsOverlay.class, ControlsOverlay::new, then); }

    /**
     * False both for a key never made and for a made screen that is GONE or INVISIBLE.
     */
    private static boolean shown(Object key) {
        View v = screens.get(key);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    // ---- life cycle -----------------------------------------------------------------------

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Ui.capFontScale(base)); }

    /**
     * The statics outlive the activity. Views from an earlier instance hang off its destroyed
     * layout, so they are forgotten before SDL builds the new one.
     */
    @Override protected void onCreate(Bundle state) {
        screens.clear();
        bagAside = previewBar = badge = null;
        GuidePanel.open = null;
        ReportPanel.open = null;
        // Set before super.onCreate, so it is ready for anything SDL's start-up reaches.
        HudViews.appContext = getApplicationContext();
        // SDL creates mSurface and mLayout here; the lines below need both.
        super.onCreate(state);
        hideSystemBars(this);
        // Keeps picW/picH in px from each layout pass. For example, a surface from l=0 to r=2400
        // gives picW 2400.
        mSurface.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { picW = r - l; picH = b - t; });
        // The loading screen is the first screen and is shown at once. loadingGone later drops it
        // from the map.
        screen(LoadingView.class, LoadingView::new).setVisibility(View.VISIBLE);
        DualConnection.setEnabled(this, DualConnection.isOn(this));
        MaintenanceScreen.start(this);
        MobileSettings.applyRefreshRate(this);
        // The Tyranny War reminder follows mobile.ini [Notify]; "Enabled" 0 clears it.
        MobileSettings.Ini ini = new MobileSettings.Ini(new File(MobileSettings.gameDir(this), "mobile.ini"));
        // Any value but "0", including a missing key (default "1"), keeps the reminder on. Off
        // saves an empty hour list.
        boolean alarm = !"0".equals(ini.get("Notify", "Enabled", "1"));
        // Bad numbers fall back to defaults: a minute of "x5" gives 0, and a minutes-before of
        // "abc" gives 10.
        EventAlarm.save(this, alarm ? ini.get("Notify", "TyrannyHours", "0,4,8,12,16,20") : "",
                parse(ini.get("Notify", "TyrannyMinute", "0"), 0), parse(ini.get("Notify", "MinutesBefore", "10"), 10),
                ini.get("Notify", "TimeZone", "America/St_Johns"), null, null);
        // Runs after save so the next reminder is planned from the settings just written.
        EventAlarm.scheduleNext(this);
    }

    /**
     * Trims before parsing, so " 15 " gives 15. A null string throws a NullPointerException, which
     * is a RuntimeException, so it also gives def.
     */
    private static int parse(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
    }

    /** SDL loads these; the last one is the engine, which Renderer chooses. */
    @Override protected String[] getLibraries() { return new String[] { "SDL2", Renderer.choose(this) }; }

    // Back in front: the keep-online service is not needed; in the background it keeps the game.
    @Override protected void onStart() { super.onStart(); KeepOnlineService.stop(this); }
    /**
     * isFinishing is false when the activity only goes to the background, so the service starts
     * only then and not when the game is closing.
     */
    @Override protected void onStop() { super.onStop(); if (!isFinishing()) KeepOnlineService.start(this); }
    @Override protected void onResume() {
        super.onResume();
        // Paired with HeatGuard.stop in onPause, so the guard runs only while the game is in
        // front.
        HeatGuard.start(this);
        // The Switch / Split bar shows while the other slot runs; the split has its own halves instead.
        if (!DualSplit.on && DualClient.dual(this)) DualClient.showBar(this); else DualClient.hideBar();
    }
    /**
     * Stopped before super.onPause, the reverse of the order in onResume.
     */
    @Override protected void onPause() { HeatGuard.stop(); super.onPause(); }

    /**
     * The keep-online service is stopped even when the activity is finishing, since onStop does
     * not start it then.
     */
    @Override protected void onDestroy() {
        KeepOnlineService.stop(this);
        // Cleared only if this instance is still SDL's current one. Otherwise a newer instance's
        // onCreate has already refilled the map with its own screens.
        if (mSingleton == this) screens.clear();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The other request codes are routed by value. made() means a picture chosen before the
        // HUD exists redraws nothing.
        super.onActivityResult(request, result, data);
        // A new own picture: the HUD's pieces (the player card) draw again.
        if (request == AvatarPicker.REQUEST) AvatarPicker.onResult(this, result, data, () -> made(ControlsOverlay.class,
                (ControlsOverlay h) -> { for (int i = 0; i < h.getChildCount(); i++) h.getChildAt(i).invalidate(); }));
        else if (request == ClubPanel.MARK_REQUEST) ClubPanel.onMarkPicked(this, result, data);
    }

    /**
     * Always passes the event on to super, so the ring never takes a touch from the game or the
     * HUD.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        // A finger held on the picture, not on a HUD control, shows the hold ring.
        if (shown(ControlsOverlay.class)) {
            // The ring is built on first use like any screen, hidden and on top.
            PressRing ring = screen(PressRing.class, PressRing::new);
            // Masked action: a second finger (ACTION_POINTER_DOWN), lifting or a cancel stops the
            // ring, and only MOVE keeps it running.
            int a = e.getActionMasked();
            // Raw screen coordinates are used both to hit-test the HUD and to place the ring. The
            // cast holds because shown() found the HUD in the map.
            if (a == MotionEvent.ACTION_DOWN && !((ControlsOverlay) screens.get(ControlsOverlay.class)).hitsControl(e.getRawX(), e.getRawY())) {
                ring.setVisibility(View.VISIBLE);
                ring.start(e.getRawX(), e.getRawY());
            } else if (a != MotionEvent.ACTION_MOVE) ring.stop();
        }
        // Reached for every touch, whether or not the HUD is shown.
        return super.dispatchTouchEvent(e);
    }

    /**
     * Order of Back handling: a preview, then a visible login card, then the guide or report
     * panel, then the topmost visible screen that has a close step. super.onBackPressed is never
     * called, so Back never leaves the game through SDL.
     */
    @Override public void onBackPressed() {
        // closePreview also runs the preview's own Back action.
        if (previewBar != null) { closePreview(); return; }
        LoginCard login = (LoginCard) screens.get(LoginCard.class);
        if (login != null && login.getVisibility() == View.VISIBLE) { login.back(); return; }
        // Each closeIfOpen returns true only when it closed something, so the second is tried only
        // if the first had nothing open.
        if (GuidePanel.closeIfOpen() || ReportPanel.closeIfOpen()) return;
        // The top open panel closes the way its own Close does.
        for (int i = mLayout.getChildCount() - 1; i >= 0; i--) {
            View v = mLayout.getChildAt(i);
            // A visible screen with no close step (for example the HUD) makes close() return
            // false, and the walk moves to the next lower child.
            if (v.getVisibility() == View.VISIBLE && screens.containsValue(v) && close(v)) return;
        }
    }

    /**
     * Dispatches on the view's class to the call its own Close or Back control uses. The two
     * character screens are closed by a call to the engine rather than on the view.
     */
    private static boolean close(View v) {
        if (v instanceof TradePanel) ((TradePanel) v).back();
        else if (v instanceof ChoicePanel) ((ChoicePanel) v).close();
        else if (v instanceof BagPanel) ((BagPanel) v).close();
        else if (v instanceof CharPanel) ((CharPanel) v).close();
        else if (v instanceof SkillPanel) ((SkillPanel) v).close();
        else if (v instanceof AutoSkillPanel) ((AutoSkillPanel) v).close();
        else if (v instanceof UpgradePanel) ((UpgradePanel) v).close();
        else if (v instanceof CostumePanel) ((CostumePanel) v).close();
        else if (v instanceof CostumeChoicePanel) ((CostumeChoicePanel) v).hide();
        else if (v instanceof ColorPanel) ((ColorPanel) v).close();
        else if (v instanceof PetPanel) ((PetPanel) v).close();
        else if (v instanceof WorkbenchPanel) ((WorkbenchPanel) v).close();
        else if (v instanceof ItemBankPanel) ((ItemBankPanel) v).close();
        else if (v instanceof StoragePanel) ((StoragePanel) v).close();
        else if (v instanceof GamblePanel) ((GamblePanel) v).close();
        else if (v instanceof ChatPanel) ((ChatPanel) v).close();
        else if (v instanceof QuickChatPanel) ((QuickChatPanel) v).close();
        else if (v instanceof EmotePanel) ((EmotePanel) v).close();
        else if (v instanceof FriendPanel) ((FriendPanel) v).close();
        else if (v instanceof PartyPanel) ((PartyPanel) v).close();
        else if (v instanceof PartyFinderPanel) ((PartyFinderPanel) v).hide();
        else if (v instanceof ClubPanel) ((ClubPanel) v).close();
        else if (v instanceof CinematicTalk) ((CinematicTalk) v).close();
        else if (v instanceof TalkPanel) ((TalkPanel) v).close();
        else if (v instanceof ShopPanel) ((ShopPanel) v).close();
        else if (v instanceof MarketPanel) ((MarketPanel) v).close();
        else if (v instanceof TravelPanel) ((TravelPanel) v).close();
        else if (v instanceof SearchPanel) ((SearchPanel) v).close();
        else if (v instanceof ItemShopPanel) ((ItemShopPanel) v).close();
        else if (v instanceof QuestPanel) ((QuestPanel) v).close();
        else if (v instanceof MapPanel) ((MapPanel) v).close();
        else if (v instanceof BattlefieldPanel) ((BattlefieldPanel) v).close();
        else if (v instanceof DailyPanel) ((DailyPanel) v).hide();
        else if (v instanceof SystemSheet) ((SystemSheet) v).hide();
        else if (v instanceof CreateCharScreen) nativeChar(28, 0);
        else if (v instanceof CharSelectScreen) nativeChar(5, 0);
        else return false;
        // True tells onBackPressed the Back press was used up.
        return true;
    }

    // ---- what the project's classes call --------------------------------------------------

    /** A full-screen view over the game; false when there is no game window. */
    static boolean addOverlay(View v) {
        // False before SDL has a layout. showPreview relies on this to keep nothing.
        if (mLayout == null) return false;
        // Not put in screens, so Back handling and icon refreshes ignore it. removeOverlay is the
        // way to take it off.
        mLayout.addView(v, new RelativeLayout.LayoutParams(-1, -1));
        // Raises the badge and the maintenance screen above the new overlay.
        front();
        return true;
    }

    static void removeOverlay(View v) {
        // Works for any parent, not only mLayout. Null or an already detached view is a no-op.
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * May be null until SDL has built its layout.
     */
    static ViewGroup layout() { return mLayout; }

    static void hideSystemBars(Activity a) {
        // Android 11+ uses the insets controller, and bars come back only for a swipe. A null
        // controller leaves the bars as they are.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = a.getWindow().getInsetsController();
            if (c == null) return;
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // Older versions use the sticky immersive flags together with the layout flags, so
            // content keeps the full screen while bars are hidden.
            a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /** Tells the system the rate the game draws at (Android 11+). */
    static void surfaceFrameRate(float hz) {
        // Surface.setFrameRate exists from API 30. Before the surface exists this is a no-op.
        if (Build.VERSION.SDK_INT < 30 || mSurface == null) return;
        // Any Throwable is swallowed, so a rate hint can never stop the game.
        try { mSurface.getHolder().getSurface().setFrameRate(hz, android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT); }
        catch (Throwable ignored) { /* no valid surface yet */ }
    }

    /**
     * Builds the HUD if it is missing, then switches it into edit mode.
     */
    static void editHud() { hud(ControlsOverlay::startEdit); }

    /** Builds the HUD again, so it takes the "controls" prefs. */
    static void reloadControls() {
        // A new ControlsOverlay takes the old one's place in the stack and keeps its visibility,
        // so panels above it stay above. If no HUD was ever made nothing happens, and it reads the
        // prefs when it is first built.
        ui(() -> {
            // Removed from the map first, so no other screen lookup on this thread sees the old
            // view.
            View old = screens.remove(ControlsOverlay.class);
            if (old == null) return;
            // The index is taken before removal and reused, which keeps the z-order without a
            // front() call.
            int index = mLayout.indexOfChild(old);
            mLayout.removeView(old);
            View hud = new ControlsOverlay(game());
            hud.setVisibility(old.getVisibility());
            mLayout.addView(hud, index, new RelativeLayout.LayoutParams(-1, -1));
            screens.put(ControlsOverlay.class, hud);
        });
    }

    static void openWebPage(String url) {
        // Runs on the calling thread with no ui() hop, and does nothing when no activity exists.
        Activity a = game();
        if (a != null) a.startActivity(new Intent(a, WebPageActivity.class).putExtra(WebPageActivity.EXTRA_URL, url));
    }

    /**
     * Here it goes through the same WebPageActivity path as openWebPage.
     */
    static void openWebPageDirect(String url) { openWebPage(url); }

    /**
     * Removes the entry whose value is v. The loading calls then find nothing, and Back handling
     * ignores the view.
     */
    static void loadingGone(LoadingView v) { screens.values().remove(v); }

    /**
     * Reads the map directly, on whatever thread calls it.
     */
    static boolean chatShown() { return shown(ChatPanel.class); }

    static void openChat() { openChat(0); }

    static void openChat(int tab) {
        on(ChatPanel.class, ChatPanel::new, p -> p.open(tab));
        // Opening chat also tells the HUD the chat was read, building the HUD if needed.
        hud(ControlsOverlay::chatRead);
    }

    static void openEmotes() { on(EmotePanel.class, EmotePanel::new, EmotePanel::open); }
    static void openDaily() { on(DailyPanel.class, DailyPanel::new, DailyPanel::show); }
    /** The board opens at once and asks for its rows; its own refresh comes only 10 s later. */
    static void openPartyFinder() { on(PartyFinderPanel.class, PartyFinderPanel::new, PartyFinderPanel::show); nativeText(341, ""); }
    static void openUpgrade() { on(UpgradePanel.class, UpgradePanel::new, UpgradePanel::open); }
    static void openUpgrade(String col, String row) { on(UpgradePanel.class, UpgradePanel::new, p -> p.open(col, row)); }
    static void openAutoSkill(boolean autoOn) { on(AutoSkillPanel.class, AutoSkillPanel::new, p -> p.open(autoOn)); }
    static void openCostume(String serial) { on(CostumePanel.class, CostumePanel::new, p -> p.open(serial)); }

    /** The engine shows the preview in the world; over it a title and Back, which runs onBack. */
    static void showPreview(String title, Runnable onBack) {
        // closePreviewBar first, so at most one preview bar exists at a time.
        ui(() -> {
            closePreviewBar();
            Activity a = game();
            LinearLayout bar = new LinearLayout(a);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            float d = Ui.dp(a);
            bar.setBackground(Ui.box(0xD80B0F1A, 0x88E8C46A, 12 * d, 1.5f * d));
            TextView back = Ui.button(a, "\u2039 Back", true);
            back.setOnClickListener(v -> closePreview());
            bar.addView(back);
            TextView t = Ui.text(a, "  " + title + "  ", 18, 0xFFE8C46A, true);
            bar.addView(t);
            FrameLayout holder = new FrameLayout(a);
            // The bar sits top-centre at its own size inside a full-screen holder, and the holder
            // is what goes in as the overlay.
            holder.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            // With no layout nothing is stored, so previewBar and previewBack are not replaced.
            if (!addOverlay(holder)) return;
            previewBar = holder;
            previewBack = onBack;
        });
    }

    private static void closePreviewBar() {
        // removeOverlay accepts null, so this is safe when no bar is up.
        removeOverlay(previewBar);
        previewBar = null;
    }

    private static void closePreview() {
        // Taken and cleared before it runs. A Back action that shows a new preview at once keeps
        // the new bar and action.
        Runnable back = previewBack;
        closePreviewBar();
        previewBack = null;
        if (back != null) back.run();
    }

    /** After a try-on the bag opens again the way its key opens it, with the engine's fresh contents. */
    static void reopenBag() {
        // A key press and release is sent through SDL, so the engine reopens the bag by its normal
        // key path.
        onNativeKeyDown(37);
        onNativeKeyUp(37);
    }

    /** The style chooser takes the bag's place while it is up. */
    static void bagStepAside(boolean aside) {
        ui(() -> {
            View bag = screens.get(BagPanel.class);
            // Only a visible bag is set aside; if the bag is closed, nothing is remembered to
            // bring back.
            if (aside && bag != null && bag.getVisibility() == View.VISIBLE) {
                bag.setVisibility(View.GONE);
                bagAside = bag;
            } else if (!aside && bagAside != null) {
                bagAside.setVisibility(View.VISIBLE);
                bagAside = null;
            }
        });
    }

    /** Choices, previews and the maintenance screen stay above the bag. */
    static void modalFront() {
        ui(() -> {
            // Order sets the stack: choice, then preview bar, then front() puts the badge and the
            // maintenance screen highest.
            if (shown(ChoicePanel.class)) screens.get(ChoicePanel.class).bringToFront();
            if (previewBar != null) previewBar.bringToFront();
            front();
        });
    }

    /** In the split, this slot's picture takes the left half. */
    void ownSplit(boolean on) {
        if (mSurface == null || mLayout == null) return;
        // Half of mLayout's current width when on, for example 2400 → 1200 px; off goes back to
        // match_parent (-1).
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(on ? mLayout.getWidth() / 2 : -1, -1);
        // Pinned to the left edge, so the half-width picture takes the left half.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mSurface.setLayoutParams(lp);
    }

    /** Sound on or off for this slot: the player's volumes, or silence (270 = "bgm sfx"). */
    void splitSound(boolean on) {
        android.content.SharedPreferences s = getSharedPreferences("sound", MODE_PRIVATE);
        // Sends the saved volumes with defaults of 80 each. For example bgm 80 and sfx 65 give "80
        // 65"; off always sends "0 0".
        nativeText(270, on ? s.getInt("bgm", 80) + " " + s.getInt("sfx", 80) : "0 0");
    }

    // ---- engine -> Java: start and login --------------------------------------------------

    static void loadingProgress(int percent) { made(LoadingView.class, (LoadingView v) -> v.setProgress(percent)); }
    /**
     * These loading calls use made(), so after loadingGone has taken the view out of the map they
     * do nothing.
     */
    static void loadingFinishBar() { made(LoadingView.class, LoadingView::finishBar); }
    static void loadingRevive() { made(LoadingView.class, LoadingView::revive); }
    static void loadingDismiss() { made(LoadingView.class, LoadingView::dismiss); }

    static void showServers(String servers) { on(ServerCard.class, ServerCard::new, p -> p.show(servers)); }
    /**
     * Hides the view directly rather than through a method of the card.
     */
    static void hideServers() { made(ServerCard.class, (View v) -> v.setVisibility(View.GONE)); }

    static void showLogin(String user, boolean remembered, int maxUser, int maxPass) {
        // The limits go to the card as the engine passes them.
        on(LoginCard.class, LoginCard::new, p -> p.show(user, remembered, maxUser, maxPass));
    }
    static void hideLogin() { made(LoginCard.class, LoginCard::hide); }

    static void showCharSelect(String list) { on(CharSelectScreen.class, CharSelectScreen::new, p -> p.show(list)); }
    static void hideCharSelect() { made(CharSelectScreen.class, CharSelectScreen::hide); }
    static void showCreateChar() { on(CreateCharScreen.class, CreateCharScreen::new, CreateCharScreen::show); }
    static void hideCreateChar() { made(CreateCharScreen.class, CreateCharScreen::hide); }

    /** The character is in the world: the HUD comes up (and the Test Lab loop starts walking). */
    static void enterWorld() {
        // The HUD may already exist, built hidden by earlier hud updates. Here it is made visible.
        hud(h -> {
            h.setVisibility(View.VISIBLE);
            // Added after the window got its insets: ask again, so cutouts pad it and the engine hears.
            h.requestApplyInsets();
            // Runs after the HUD is visible and is passed the HUD itself.
            TestLoop.inGame(game(), h);
        });
    }

    /**
     * Only hidden, so the HUD and its state stay in the map for the next enterWorld.
     */
    static void leaveWorld() { made(ControlsOverlay.class, (View v) -> v.setVisibility(View.GONE)); }

    // ---- engine -> Java: HUD --------------------------------------------------------------

    static void hudState(int[] skillId, float[] cool, float[] maxc, int[] itemId, int[] itemQty, boolean autoOn, int page) {
        // The arrays are handed to the UI thread as they are, without a copy here.
        hud(h -> h.hudState(skillId, cool, maxc, itemId, itemQty, autoOn, page));
    }

    /** An icon for a skill (kind 0) or an item (1): into ICONS, then every open panel draws it. */
    static void hudIcon(int kind, int id, Bitmap b) {
        // Builds the HUD if needed, then only visible panels redraw. Hidden ones are not told
        // here.
        hud(h -> {
            h.hudIcon(kind, id, b);
            for (View v : screens.values()) {
                if (v.getVisibility() != View.VISIBLE) continue;
                if (v instanceof BagPanel) ((BagPanel) v).iconsChanged();
                else if (v instanceof CharPanel) ((CharPanel) v).iconsChanged();
                else if (v instanceof SkillPanel) ((SkillPanel) v).iconsChanged();
                else if (v instanceof AutoSkillPanel) ((AutoSkillPanel) v).iconsChanged();
                else if (v instanceof CostumePanel) ((CostumePanel) v).iconsChanged();
                else if (v instanceof UpgradePanel) ((UpgradePanel) v).iconsChanged();
                else if (v instanceof PetPanel) ((PetPanel) v).iconsChanged();
                else if (v instanceof WorkbenchPanel) ((WorkbenchPanel) v).iconsChanged();
                else if (v instanceof ItemBankPanel) ((ItemBankPanel) v).iconsChanged();
                else if (v instanceof StoragePanel) ((StoragePanel) v).iconsChanged();
                else if (v instanceof ShopPanel) ((ShopPanel) v).iconsChanged();
                else if (v instanceof MarketPanel) ((MarketPanel) v).iconsChanged();
                else if (v instanceof TradePanel) ((TradePanel) v).iconsChanged();
            }
        });
    }

    static void hudPlayer(String name, int hp, int hpMax, int sp, int spMax, int atk, int matk, int weight,
                          long exp, long expNext, int expPct, String party) {
        // Stored at once on the engine's thread, before the HUD gets the same values on the UI
        // thread.
        HudViews.myName = name;
        hud(h -> h.hudPlayer(name, hp, hpMax, sp, spMax, atk, matk, weight, exp, expNext, expPct, party));
    }

    /**
     * Each of these HUD calls builds the HUD hidden if it is missing, then passes the values on
     * unchanged.
     */
    static void hudStats(int a, int b) { hud(h -> h.hudStats(a, b)); }
    static void hudUpdate(String text, float part, boolean ready) { hud(h -> h.hudUpdate(text, part, ready)); }
    static void hudBonus(int value, int sub, int max) { hud(h -> h.hudBonus(value, sub, max)); }
    static void hudPoints(int base, int skill) { hud(h -> h.hudPoints(base, skill)); }
    static void hudPortal(String dest) { hud(h -> h.hudPortal(dest)); }
    static void hudGM(boolean on) { hud(h -> h.hudGM(on)); }
    static void hudQBox(boolean on) { hud(h -> h.hudQBox(on)); }
    static void hudQItem(int effect, int value) { hud(h -> h.hudQItem(effect, value)); }
    static void hudRun(boolean walking) { hud(h -> h.hudRun(walking)); }
    static void hudVehicle(int state) { hud(h -> h.hudVehicle(state)); }
    static void hudQuestAlarm(boolean on) { hud(h -> h.hudQuestAlarm(on)); }
    static void hudPeace(boolean peaceful) { hud(h -> h.hudPeace(peaceful)); }
    static void hudNearNpc(String name) { hud(h -> h.hudNearNpc(name)); }
    static void hudPetPotion(int slot, int id, int grade) { hud(h -> h.hudPetPotion(slot, id, grade)); }
    static void hudAutoPotOn(boolean on) { hud(h -> h.hudAutoPotOn(on)); }
    static void hudPet(int a, int b) { hud(h -> h.hudPet(a, b)); }
    static void buffState(String data) { hud(h -> h.buffState(data)); }
    static void questTracker(String info) { hud(h -> h.questTracker(info)); }
    static void chatTyping(boolean typing) { hud(h -> h.chatTyping(typing)); }
    static void setSkillArmed(boolean on) { hud(h -> h.setSkillArmed(on)); }

    /** A chat line: kept for the chat window, shown live in it and in the HUD's log. */
    static void chatLine(String text, int tint, long item) {
        // The list is written from the engine's thread, so it is locked on the list itself.
        synchronized (ControlsOverlay.CHAT_HISTORY) {
            // Entries with an item carry three values (text, tint, item); others carry two.
            ControlsOverlay.CHAT_HISTORY.add(item > 0 ? new Object[] { text, tint, item } : new Object[] { text, tint });
        }
        // Live lines reach only a chat panel that was already made.
        made(ChatPanel.class, (ChatPanel p) -> p.line(text, tint, item));
        // The HUD log gets the line without the item.
        hud(h -> h.chatLine(text, tint));
    }

    static void showTarget(String packed) {
        ui(() -> {
            // Unlike on(), new layout params replace the full-screen ones on every show, so the
            // card's size follows wantWidth and wantHeight each time.
            TargetCard t = screen(TargetCard.class, TargetCard::new);
            Activity a = game();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(TargetCard.wantWidth(a), TargetCard.wantHeight(a));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            t.setLayoutParams(lp);
            t.show(packed);
        });
    }

    /**
     * Passed straight to ItemInfoView on the UI thread, with no screen lookup.
     */
    static void itemInfo(String body) { ui(() -> ItemInfoView.deliver(body)); }
    static void showSystem() { on(SystemSheet.class, SystemSheet::new, SystemSheet::show); }
    static void hideSystem() { made(SystemSheet.class, SystemSheet::hide); }

    // ---- engine -> Java: chat and social --------------------------------------------------

    static void showQuickChat(String text) { on(QuickChatPanel.class, QuickChatPanel::new, p -> p.show(text)); }
    static void hideQuickChat() { made(QuickChatPanel.class, QuickChatPanel::hide); }
    static void showFriends(String data) { on(FriendPanel.class, FriendPanel::new, p -> p.show(data)); }
    static void hideFriends() { made(FriendPanel.class, FriendPanel::hide); }
    static void showParty(String data) { on(PartyPanel.class, PartyPanel::new, p -> p.show(data)); }
    static void hideParty() { made(PartyPanel.class, PartyPanel::hide); }
    /**
     * A board update builds the panel if it was never opened.
     */
    static void partyFinder(String data) { on(PartyFinderPanel.class, PartyFinderPanel::new, p -> p.update(data)); }
    static void hidePartyFinder() { made(PartyFinderPanel.class, PartyFinderPanel::hide); }
    static void showClub(String data) { on(ClubPanel.class, ClubPanel::new, p -> p.show(data)); }
    static void hideClub() { made(ClubPanel.class, ClubPanel::hide); }

    // ---- engine -> Java: character, items, skills, looks ----------------------------------

    static void showBag(String data) { on(BagPanel.class, BagPanel::new, p -> p.show(data)); }
    /**
     * Model pictures build the bag panel if it is missing, as showBag does.
     */
    static void bagModel(Bitmap b) { on(BagPanel.class, BagPanel::new, p -> p.model(b)); }
    static void bagModelFrame(int direction, int count, Bitmap b) { on(BagPanel.class, BagPanel::new, p -> p.modelFrame(direction, count, b)); }
    static void hideBag() { made(BagPanel.class, BagPanel::hide); }

    static void showChar(String data) { on(CharPanel.class, CharPanel::new, p -> p.show(data)); }
    static void hideChar() { made(CharPanel.class, CharPanel::hide); }
    /** Another player's sheet: a second CharPanel in view mode. */
    static void showPlayer(String data) { on("player", c -> new CharPanel(c, true), p -> p.show(data)); }
    /**
     * Frames for another player go only to a sheet that already exists.
     */
    static void playerModelFrame(int frame, int total, Bitmap b) { made("player", (CharPanel p) -> p.modelFrame(frame, total, b)); }
    static void hidePlayer() { made("player", CharPanel::hide); }

    static void showSkills(String data) { on(SkillPanel.class, SkillPanel::new, p -> p.show(data)); }
    static void hideSkills() { made(SkillPanel.class, SkillPanel::hide); }
    static void autoSkillList(String data) { on(AutoSkillPanel.class, AutoSkillPanel::new, p -> p.skills(data)); }
    static void costumeData(String data) { on(CostumePanel.class, CostumePanel::new, p -> p.data(data)); }
    static void upgradeData(String data) { on(UpgradePanel.class, UpgradePanel::new, p -> p.data(data)); }
    static void costumeChoice(String data) { on(CostumeChoicePanel.class, CostumeChoicePanel::new, p -> p.update(data)); }
    static void showColor(String data) { on(ColorPanel.class, ColorPanel::new, p -> p.show(data)); }
    static void hideColor() { made(ColorPanel.class, ColorPanel::hide); }
    static void showChoice(String data) { on(ChoicePanel.class, ChoicePanel::new, p -> p.show(data)); }
    /**
     * A model picture without a made choice panel is dropped.
     */
    static void choiceModel(Bitmap b) { made(ChoicePanel.class, (ChoicePanel p) -> p.model(b)); }
    static void hideChoice() { made(ChoicePanel.class, ChoicePanel::hide); }
    static void showPet(String data) { on(PetPanel.class, PetPanel::new, p -> p.show(data)); }
    static void hidePet() { made(PetPanel.class, PetPanel::hide); }
    static void showVehicle(String data) { on(VehiclePanel.class, VehiclePanel::new, p -> p.show(data)); }
    static void hideVehicle() { made(VehiclePanel.class, VehiclePanel::hide); }
    static void showWorkbench(String data) { on(WorkbenchPanel.class, WorkbenchPanel::new, p -> p.show(data)); }
    static void hideWorkbench() { made(WorkbenchPanel.class, WorkbenchPanel::hide); }
    static void showItemBank(String data) { on(ItemBankPanel.class, ItemBankPanel::new, p -> p.show(data)); }
    static void hideItemBank() { made(ItemBankPanel.class, ItemBankPanel::hide); }
    static void showStorage(String data) { on(StoragePanel.class, StoragePanel::new, p -> p.show(data)); }
    static void hideStorage() { made(StoragePanel.class, StoragePanel::hide); }
    static void showGamble(String data) { on(GamblePanel.class, GamblePanel::new, p -> p.show(data)); }
    static void hideGamble() { made(GamblePanel.class, GamblePanel::hide); }

    // ---- engine -> Java: NPC talk, trade, shops -------------------------------------------

    static void showCinematic(String text) { on(CinematicTalk.class, CinematicTalk::new, p -> p.show(text)); }
    static void cinematicImage(String speaker) { made(CinematicTalk.class, (CinematicTalk p) -> p.image(speaker)); }
    static void hideCinematic() { made(CinematicTalk.class, CinematicTalk::hide); }
    static void showTalk(String text) { on(TalkPanel.class, TalkPanel::new, p -> p.show(text)); }
    static void hideTalk() { made(TalkPanel.class, TalkPanel::hide); }
    /**
     * Its own key keeps the player menu apart from the NPC talk panel, though both are TalkPanels.
     */
    static void showPlayerMenu(String text) { on("playerMenu", TalkPanel::playerMenu, p -> p.show(text)); }
    static void hidePlayerMenu() { made("playerMenu", TalkPanel::hide); }
    static void showShop(String data) { on(ShopPanel.class, ShopPanel::new, p -> p.show(data)); }
    static void hideShop() { made(ShopPanel.class, ShopPanel::hide); }
    static void showMarket(String data) { on(MarketPanel.class, MarketPanel::new, p -> p.show(data)); }
    static void hideMarket() { made(MarketPanel.class, MarketPanel::hide); }
    static void showTrade(String data) { on(TradePanel.class, TradePanel::new, p -> p.show(data)); }
    static void hideTrade() { made(TradePanel.class, TradePanel::hide); }
    static void showTravel(String data) { on(TravelPanel.class, TravelPanel::new, p -> p.show(data)); }
    static void hideTravel() { made(TravelPanel.class, TravelPanel::hide); }
    static void showSearch(String data) { on(SearchPanel.class, SearchPanel::new, p -> p.show(data)); }
    static void hideSearch() { made(SearchPanel.class, SearchPanel::hide); }
    static void openItemShop(String url) { on(ItemShopPanel.class, ItemShopPanel::new, p -> p.open(url)); }
    static void hideItemShop() { made(ItemShopPanel.class, ItemShopPanel::hide); }
    /**
     * Builds the panel if needed and passes the open flag to its update.
     */
    static void dailyState(String state, boolean open) { on(DailyPanel.class, DailyPanel::new, p -> p.update(state, open)); }
    static void hideDaily() { made(DailyPanel.class, DailyPanel::hide); }

    // ---- engine -> Java: world --------------------------------------------------------------

    static void showQuests(String data) { on(QuestPanel.class, QuestPanel::new, p -> p.show(data)); }
    static void hideQuests() { made(QuestPanel.class, QuestPanel::hide); }
    static void mapImage(String zone, Bitmap image) { on(MapPanel.class, MapPanel::new, p -> p.image(zone, image)); }
    /**
     * Map position and party updates go only to a map panel already made by mapImage.
     */
    static void mapPlayer(float x, float y) { made(MapPanel.class, (MapPanel p) -> p.player(x, y)); }
    static void mapParty(String data) { made(MapPanel.class, (MapPanel p) -> p.party(data)); }
    static void showBattlefield(String data) { on(BattlefieldPanel.class, BattlefieldPanel::new, p -> p.show(data)); }
    static void hideBattlefield() { made(BattlefieldPanel.class, BattlefieldPanel::hide); }
    /**
     * Passed to PowerSaver on the UI thread, with no screen lookup.
     */
    static void saverStats(String s) { ui(() -> PowerSaver.stats(s)); }

    /** Before each game connection: a loopback port to connect to instead (0 = directly). */
    static int routeConnection(String host, int port) { return DualConnection.route(host, port); }
}
