/*
 * Tests for the way into the game: the loading view, the server list, the login card and its
 * registration WebView. The login card is driven by touches at points of its design art, mapped to
 * the screen through DesignScreen, and by GameKeyboard key presses. Registration is simulated by
 * hand, step by step. The form is fetched over HTTP, and the WebViewClient's onPageFinished is
 * called directly. The injected script's result is fed back as evaluateJavascript would return it,
 * and the bridge's annotated methods are called by reflection. Each test then checks Engine.LOG
 * counts, for example that every register open (command 62) is answered by one close (63).
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.count;
import static com.cylavik.ran.Game.field;
import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.later;
import static com.cylavik.ran.Game.request;
import static com.cylavik.ran.Game.shown;
import static com.cylavik.ran.Game.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.cylavik.engine.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The way in: loading screen, server list, login card with its saved login, registration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    /**
     * Set by each test through Game.start or login(); tapArt, nextPage and the Back presses all
     * use it.
     */
    private CylavikActivity game;

    // ---- loading ----------------------------------------------------------------------------

    @Test public void loadingScreenFollowsTheEngineAndGoes() throws Exception {
        // Progress 40 shows as 40% and the finished bar as 100%. Reviving during the fade keeps
        // the view at full alpha, while a second dismiss removes it from the layout for good, so a
        // later progress call does not bring it back.
        game = Game.start();
        LoadingView loading = find(CylavikActivity.layout(), LoadingView.class);
        assertTrue(loading.isShown());
        CylavikActivity.loadingProgress(40);
        later(2000);
        assertNotNull(shown(loading, "40%"));
        CylavikActivity.loadingFinishBar();
        later(2000);
        assertNotNull(shown(loading, "100%"));
        // Revived while the fade is under way, it stays.
        CylavikActivity.loadingDismiss();
        CylavikActivity.loadingRevive();
        later(1000);
        assertTrue(loading.isShown());
        assertEquals(1f, loading.getAlpha(), 0f);
        // Dismissed, it fades and leaves the layout.
        CylavikActivity.loadingDismiss();
        later(1000);
        assertNull(loading.getParent());
        assertNull(find(CylavikActivity.layout(), LoadingView.class));
        CylavikActivity.loadingProgress(10);
        Game.idle();
        assertNull(find(CylavikActivity.layout(), LoadingView.class));
        Game.shot(game, "loading-gone");
    }

    // ---- server list ------------------------------------------------------------------------

    @Test public void serverRowTapPicksItsChannelOncePerThreeSeconds() throws Exception {
        game = Game.start();
        // Two valid seven-field rows, one per channel. The first tap sends nativeServer(1, 3), and
        // a second tap within 3 s is ignored, so exactly one server call is logged until the clock
        // moves 3000 ms.
        CylavikActivity.showServers("1\t2\tCylavik\t0\t-\t1\t45\n1\t3\tCylavik\t2\t-\t0\t80\n");
        Game.idle();
        Game.shot(game, "servers");
        tap(game.getWindow().getDecorView(), "Channel 3");
        tap(game.getWindow().getDecorView(), "Channel 2");
        assertEquals(1, count("nativeServer("));
        assertTrue(Engine.LOG.contains("nativeServer(1, 3)"));
        later(3000);
        tap(game.getWindow().getDecorView(), "Channel 2");
        assertTrue(Engine.LOG.contains("nativeServer(1, 2)"));
        CylavikActivity.hideServers();
        Game.idle();
        assertNull(shown(game, "SELECT SERVER"));
    }

    @Test public void aListWithNoValidLineWaitsForTheServers() throws Exception {
        game = Game.start();
        // The first row has a non-numeric first field and the second is too short, so neither is
        // listed and the waiting text stays until a valid line comes.
        CylavikActivity.showServers("x\t2\tCylavik\t0\t-\t0\t45\n1\t2\tshort line\n");
        Game.idle();
        assertNotNull(shown(game, "Getting the server list..."));
        CylavikActivity.showServers("1\t2\tCylavik\t0\t-\t0\t45");
        Game.idle();
        assertNull(shown(game, "Getting the server list..."));
        assertNotNull(shown(game, "Channel 2"));
    }

    /**
     * QUIT sends nativeServer(-1, -1). The activity is not finishing 2400 ms later but is by 2600
     * ms, and 900 ms after that the process has been killed.
     */
    @Test public void quitTellsTheEngineThenEndsTheTask() throws Exception {
        game = Game.start();
        CylavikActivity.showServers("");
        Game.idle();
        tap(game.getWindow().getDecorView(), "QUIT GAME");
        assertTrue(Engine.LOG.contains("nativeServer(-1, -1)"));
        later(2400);
        assertFalse(game.isFinishing());
        later(200);
        assertTrue(game.isFinishing());
        later(900);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // ---- login ------------------------------------------------------------------------------

    @Test public void logInSendsTheAccountAndARememberedPasswordComesBack() throws Exception {
        game = Game.start();
        CylavikActivity.showLogin("", false, 16, 20);
        Game.idle();
        LoginCard card = find(CylavikActivity.layout(), LoginCard.class);
        Game.shot(game, "login");
        // The point 1361, 418 of the design art is the username field; tapping it opens typing,
        // and NEXT moves on to the password.
        tapArt(game, card, 1361, 418);   // the username field on the art opens the typing bar
        assertTrue(card.isTyping());
        GameKeyboard keys = find(card, GameKeyboard.class);
        assertTrue(keys.isShown());
        type(keys, "hero");
        press(keys, "NEXT");
        type(keys, "s3cret");
        Game.shot(game, "login-typing");
        // Ticking Remember me makes the third login argument true.
        tap(card, "\u2610  Remember me");
        press(keys, "LOG IN");
        assertTrue(Engine.LOG.contains("nativeLogin(hero, s3cret, true, false)"));
        assertFalse(card.isTyping());
        // The password is kept encrypted, never as typed.
        assertFalse(game.getSharedPreferences("cylavik_login", Context.MODE_PRIVATE).getAll().toString().contains("s3cret"));

        CylavikActivity.hideLogin();
        Game.idle();
        // Hiding the card clears the password. Shown again with the engine's "someone", the card
        // fills in the saved "hero" and its password instead.
        assertEquals("", field(card, "Password").getText().toString());
        CylavikActivity.showLogin("someone", false, 0, 0);
        Game.idle();
        assertEquals("hero", field(card, "Username").getText().toString());
        assertEquals("s3cret", field(card, "Password").getText().toString());
    }

    @Test public void forgettingTheLoginLeavesNothingToPrefill() throws Exception {
        LoginCard card = login("", true);
        tapArt(game, card, 1361, 418);
        GameKeyboard keys = find(card, GameKeyboard.class);
        type(keys, "hero");
        press(keys, "NEXT");
        type(keys, "pw1");
        press(keys, "LOG IN");
        assertTrue(Engine.LOG.contains("nativeLogin(hero, pw1, true, false)"));
        // Remember turned off on the art's box: the saved login is gone at once.
        tapArt(game, card, 1160, 567);
        CylavikActivity.hideLogin();
        CylavikActivity.showLogin("engine-name", false, 0, 0);
        Game.idle();
        assertEquals("hero", field(card, "Username").getText().toString());
        assertEquals("", field(card, "Password").getText().toString());
        assertTrue(game.getSharedPreferences("cylavik_login", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test public void anEmptyUserOrPasswordIsRefusedOnTheCard() throws Exception {
        LoginCard card = login("", false);
        // With both fields empty, LOG IN shows the username prompt and opens typing. With only a
        // name, the card's LOG IN asks for the password, and no login is sent either time.
        tapArt(game, card, 1360, 637);   // LOG IN on the art
        assertNotNull(shown(card, "Enter your username."));
        assertTrue(card.isTyping());
        type(find(card, GameKeyboard.class), "hero");
        tap(card, "LOG IN");
        assertNotNull(shown(card, "Enter your password."));
        assertEquals(0, count("nativeLogin("));
    }

    @Test public void serversButtonGoesBackAndLinksOpenTheSite() throws Exception {
        LoginCard card = login("olduser", true);
        assertEquals("olduser", field(card, "Username").getText().toString());
        tap(card, "\u2039  Servers");
        // The Servers button sends a login with empty fields and a true fourth argument, and the
        // art's links open web pages.
        assertTrue(Engine.LOG.contains("nativeLogin(, , true, true)"));
        tapArt(game, card, 1508, 567);   // forgot password
        assertEquals("https://game.example/webshop/forgot", nextPage(game));
        tapArt(game, card, 1236, 826);
        assertEquals("https://game.example/", nextPage(game));
    }

    /**
     * The first Back closes typing, and the second closes the register panel, which sends 63 once
     * for its one 62. The third Back leaves the card shown.
     */
    @Test public void backKeyClosesTypingThenTheRegisterPanel() throws Exception {
        LoginCard card = login("", false);
        tapArt(game, card, 1361, 502);   // password field
        assertTrue(card.isTyping());
        game.onBackPressed();
        assertFalse(card.isTyping());
        createAccount(card);
        assertTrue(card.isRegisterOpen());
        game.onBackPressed();
        assertFalse(card.isRegisterOpen());
        assertEquals(1, count("nativeCommand(62)"));
        assertEquals(1, count("nativeCommand(63)"));
        game.onBackPressed();
        assertTrue(card.isShown());
    }

    /** The register panel's close command (63) only answers its open (62). */
    @Test public void hidingTheLoginClosesTheRegisterPanelOnlyWhenOpen() throws Exception {
        game = Game.start();
        CylavikActivity.showLogin("", false, 0, 0);
        Game.idle();
        CylavikActivity.hideLogin();
        Game.idle();
        assertEquals(0, count("nativeCommand(63)"));
        CylavikActivity.showLogin("", false, 0, 0);
        Game.idle();
        LoginCard card = find(CylavikActivity.layout(), LoginCard.class);
        createAccount(card);
        CylavikActivity.hideLogin();
        Game.idle();
        assertFalse(card.isRegisterOpen());
        assertEquals(1, count("nativeCommand(62)"));
        assertEquals(1, count("nativeCommand(63)"));
    }

    // ---- registration -----------------------------------------------------------------------

    /** The script the panel injects calls the bridge by the name it is registered under. */
    @Test public void theFormScriptReachesTheBridge() throws Exception {
        // onPageFinished is called directly, making the panel inject its script, and bridge()
        // checks that the names the script calls are registered.
        LoginCard card = login("", false);
        createAccount(card);
        WebView web = find(card, WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://game-portal.example/register");
        assertNotNull(bridge(shadowOf(web)));
    }

    @Test public void registeringAnAccountFillsTheLoginCard() throws Exception {
        LoginCard card = login("", false);
        createAccount(card);
        assertEquals(1, count("nativeCommand(62)"));
        RegisterPanel panel = find(card, RegisterPanel.class);
        WebView web = find(panel, WebView.class);
        ShadowWebView page = shadowOf(web);
        String form = page.getLastLoadedUrl();
        assertEquals("https://game-portal.example/register", form);

        // The form as the WebView gets it, with what the injected script looks for.
        String html = get(form);
        assertTrue(html.contains("<form method=\"post\" action=\"/register\">"));
        assertTrue(html.contains("name=\"username\""));
        page.getWebViewClient().onPageFinished(web, form);
        Object js = bridge(page);
        // The evaluated script's callback gets the form page as result() encodes it, with "form"
        // true, and the panel stays open.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(result(html));
        assertTrue(card.isRegisterOpen());

        // A page input takes focus: the game keys type into the page through the bridge.
        call(js, "field", "", false);
        Game.idle();
        GameKeyboard keys = find(card, GameKeyboard.class);
        assertTrue(keys.isShown());
        type(keys, "newbie");
        assertEquals("window.aethSet&&aethSet(\"newbie\")", page.getLastEvaluatedJavascript());
        Game.shot(game, "register");
        call(js, "blur");
        Game.idle();
        assertFalse(keys.isShown());

        // Submitted: the page's answer closes the panel and hands the name to the card.
        call(js, "name", "newbie");
        String done = post(form, "username=newbie&password=pw1");
        page.getWebViewClient().onPageFinished(web, form);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(result(done));
        Game.idle();
        assertFalse(card.isRegisterOpen());
        assertEquals(1, count("nativeCommand(63)"));
        assertEquals("newbie", field(card, "Username").getText().toString());
        assertNotNull(shown(card, "Account created! Log in with your password."));

        // The same name again: the site's error shows over the form, which loads again.
        game.onBackPressed();   // the card waits with the password field open
        createAccount(card);
        call(js, "name", "NewBie");
        String taken = post(form, "username=NewBie&password=pw2");
        page.getWebViewClient().onPageFinished(web, form);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(result(taken));
        assertTrue(card.isRegisterOpen());
        assertNotNull(shown(panel, "That username is taken."));
        assertEquals(form, page.getLastLoadedUrl());
        // Closed by hand: 63 answers the second 62, and no name reaches the card.
        tap(panel, "\u2715");
        assertFalse(card.isRegisterOpen());
        assertEquals(2, count("nativeCommand(62)"));
        assertEquals(2, count("nativeCommand(63)"));
        assertEquals("newbie", field(card, "Username").getText().toString());
    }

    @Test public void otherPagesLeaveThePanel() throws Exception {
        LoginCard card = login("", false);
        createAccount(card);
        WebView web = find(card, WebView.class);
        ShadowWebView page = shadowOf(web);
        // The form itself stays in the panel; an outside link opens as a web page.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://game-portal.example/register")));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://help.example/terms")));
        assertEquals("https://help.example/terms", nextPage(game));
        assertTrue(card.isRegisterOpen());
        // Forgot password leaves the panel for the web page.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://game-portal.example/webshop/forgot")));
        assertEquals("https://game-portal.example/webshop/forgot", nextPage(game));
        assertFalse(card.isRegisterOpen());
        assertEquals(1, count("nativeCommand(63)"));
        // Another page of the portal counts as done.
        createAccount(card);
        // Any other portal page closes the panel without starting an activity, giving the second
        // 63.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://game-portal.example/account")));
        assertFalse(card.isRegisterOpen());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(2, count("nativeCommand(63)"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The game with the engine's login card up. */
    private LoginCard login(String user, boolean remember) throws Exception {
        // Starts a fresh game, shows the engine's login card with the given name and remember
        // flag, and returns it after the UI has settled.
        game = Game.start();
        CylavikActivity.showLogin(user, remember, 0, 0);
        Game.idle();
        return find(CylavikActivity.layout(), LoginCard.class);
    }

    /** A finger on the card's art, at a point of its 1672x941 design. */
    static void tapArt(Activity a, LoginCard card, float x, float y) {
        // The card's first child is the DesignScreen art. toScreen maps the design point to view
        // coordinates, and adding the view's window location gives the point that touch()
        // dispatches.
        DesignScreen art = (DesignScreen) card.getChildAt(0);
        RectF r = art.toScreen(new RectF(x, y, x, y));
        int[] at = new int[2];
        art.getLocationInWindow(at);
        touch(a, at[0] + r.left, at[1] + r.top);
    }

    /** Create account on the art: the register panel. */
    private void createAccount(LoginCard card) { tapArt(game, card, 1360, 716); }

    static void touch(Activity a, float x, float y) {
        // Sends a down and an up 60 ms apart at the same point through the activity, so normal
        // touch dispatch reaches whatever view lies there, and then runs pending UI work.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0);
        a.dispatchTouchEvent(down);
        a.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        Game.idle();
    }

    /** Presses the game keyboard's keys, one a character. */
    static void type(GameKeyboard keys, String s) {
        // One press per character, so every character needs a key labelled with it; press fails
        // with "key <label>" for any that is missing.
        for (char c : s.toCharArray()) press(keys, String.valueOf(c));
    }

    /**
     * Finds the shown key by its label and dispatches a down and then the same event as an up
     * straight to that key at 0,0, without going through the activity's touch routing.
     */
    static void press(GameKeyboard keys, String label) {
        TextView key = shown(keys, label);
        assertNotNull("key " + label, key);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0);
        key.dispatchTouchEvent(down);
        down.setAction(MotionEvent.ACTION_UP);
        key.dispatchTouchEvent(down);
        down.recycle();
        Game.idle();
    }

    /** The address of the web page the game opened last. */
    static String nextPage(Activity a) {
        // Takes the next started intent, which also removes it from the queue, and requires it to
        // target WebPageActivity before returning its EXTRA_URL.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(WebPageActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra(WebPageActivity.EXTRA_URL);
    }

    /** Calls a method of the page's JavaScript bridge, as the page's script does. */
    static void call(Object bridge, String name, Object... args) throws Exception {
        // Looks for a public method with the given name that carries @JavascriptInterface and
        // invokes the first one found with args as given; overloads are not told apart, and a
        // missing name fails the test.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        throw new AssertionError("no bridge method " + name);
    }

    /** The bridge object the script last injected calls; every name it calls must be registered. */
    static Object bridge(ShadowWebView page) {
        // The pattern takes an identifier followed by .field(, .blur( or .name( that is not itself
        // preceded by a word character, $ or dot. For script text "b.name(v)" the set holds b.
        // Every name found must be a registered interface, and the first in script order is
        // returned.
        Set<String> names = new LinkedHashSet<>();
        Matcher m = Pattern.compile("(?<![\\w$.])([A-Za-z_$][\\w$]*)\\.(field|blur|name)\\(").matcher(page.getLastEvaluatedJavascript());
        while (m.find()) names.add(m.group(1));
        assertFalse(names.isEmpty());
        for (String n : names) assertNotNull("bridge " + n, page.getJavascriptInterface(n));
        return page.getJavascriptInterface(names.iterator().next());
    }

    /**
     * Reads the whole response body as UTF-8; getInputStream throws on an error status, which
     * fails the test.
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** Submits the form as the WebView does. */
    static String post(String url, String form) throws Exception {
        // Sends the body URL-encoded as a POST, the way a browser submits the form, and returns
        // the answer page's text.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** What the injected script hands back for a page: a JSON text, JSON-quoted as evaluateJavascript gives it. */
    static String result(String html) throws Exception {
        // The fields mirror what the panel's script reports: whether the register form is present,
        // the first h1 and p, and the body text. The body drops the head and tags, collapses
        // whitespace, and is cut to 400 characters, so a 500-character body keeps its first 400.
        // The JSON is then quoted once more because evaluateJavascript hands back a JSON string.
        JSONObject r = new JSONObject();
        r.put("form", html.contains("action=\"/register\""));
        r.put("h1", tag(html, "h1"));
        r.put("p", tag(html, "p"));
        String body = html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        r.put("body", body.substring(0, Math.min(400, body.length())));
        return JSONObject.quote(r.toString());
    }

    private static String tag(String html, String name) {
        // Takes the first matching element's inner text across lines and strips any nested tags;
        // it returns "" when the tag is absent.
        Matcher m = Pattern.compile("(?s)<" + name + "[^>]*>(.*?)</" + name + ">").matcher(html);
        return m.find() ? m.group(1).replaceAll("<[^>]+>", "") : "";
    }
}
