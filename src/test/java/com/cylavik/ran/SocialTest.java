package com.cylavik.ran;

import static com.cylavik.ran.Game.draw;
import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.jpeg;
import static com.cylavik.ran.Game.later;
import static com.cylavik.ran.Game.layout;
import static com.cylavik.ran.Game.menu;
import static com.cylavik.ran.Game.sent;
import static com.cylavik.ran.Game.shown;
import static com.cylavik.ran.Game.tap;
import static com.cylavik.ran.Game.text;
import static com.cylavik.ran.Game.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cylavik.engine.Engine;
import com.cylavik.server.Accounts;
import com.cylavik.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Social windows from the engine's entry points: club, friends, party, party finder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest {
    private static final String CLUB = "C\tBlades\tHero\t5\tWelcome\u0001all\t1\t1\t1\t0\t0\t0\nR\t3\t1\t0\n"
            + "M\t11\tHero\t1\t-\t-\t0\t2\t5\t0\nM\t12\tAna\t1\t-\t-\t1\t1\t3\t0\nM\t13\tBob\t0\t-\t-\t0\t-1\t0\t0\n"
            + "B\t77\tRivals\t4\t2";
    private CylavikActivity game;

    @Before public void start() throws Exception {
        game = Game.start();
        CylavikActivity.enterWorld();
        Accounts.add("tester", "secret1");
        AvatarPicker.account("tester", "secret1");
        CylavikActivity.hudPlayer("Hero", 100, 100, 50, 50, 10, 10, 0, 0L, 100L, 0, "");
        Game.idle();
        Engine.LOG.clear();
    }

    // ---- club -----------------------------------------------------------------------------

    @Test public void clubMemberActionsWantTwoTaps() throws Exception {
        menu("Club");
        ClubPanel club = club();
        assertTrue(text(club, "3W  1L  0D"));
        assertTrue(text(club, "2 / 3 online"));
        Game.shot(game, "club");
        tap(club, "Bob");
        tap(club, "Kick");
        tap(club, "Sure?");
        tap(club, "★ Ana");
        tap(club, "Whisper");
        tap(club, "Master");
        assertTrue(text(club, "Sure?"));
        tap(club, "Sure?");
        assertEquals("[nativeText(90, ), nativeText(92, 13), nativeText(94, Ana), nativeText(95, 12)]", sent());

        // A pending kick is forgotten when the club window opens again.
        tap(club, "Kick");
        CylavikActivity.hideClub();
        CylavikActivity.showClub(CLUB);
        Game.idle();
        assertTrue(text(club, "Kick"));
        assertFalse(text(club, "Sure?"));

        tap(club, "\u2715");
        CylavikActivity.showClub("C\tBlades\tZed\t5\tHi\t0\t0\nM\t11\tHero\t1\t-\t-\t0");
        Game.idle();
        assertFalse(text(club, "Kick"));
        tap(club, "Leave");
        tap(club, "Sure?");
        assertTrue(sent().endsWith("nativeText(91, ), nativeText(93, )]"));
    }

    @Test public void clubMoreMenuSendsTheMastersOrders() throws Exception {
        ClubPanel club = club();
        tap(club, "★ Ana");
        tap(club, "More");
        assertArrayEquals(new CharSequence[] { "Edit club notice", "Set my club alias", "Make Sub-Master: Ana",
                "Truce with Rivals (4-2)", "Surrender to Rivals", "Dismiss the club" }, dialog().getItems());
        dialog().clickOnItem(2);
        more(club, 3);
        yes();
        more(club, 5);
        yes();
        more(club, 0);
        EditText notice = (EditText) dialog().getView();
        assertEquals("Welcome\nall", notice.getText().toString());
        notice.setText("Meet at\nthe gate");
        yes();
        more(club, 1);
        ((EditText) dialog().getView()).setText("Sword");
        yes();
        assertEquals("[nativeText(263, 12), nativeText(267, 77), nativeText(269, 1), nativeText(261, Meet at the gate), "
                + "nativeText(262, Sword)]", sent());
    }

    @Test public void clubVoiceOpensOnlyTheGamesOrTheChatServicesLink() throws Exception {
        ClubPanel club = club();
        ShadowActivity activity = shadowOf((Activity) game);
        File own = new File(StandInServer.root, "clubvoice/Hero.txt");
        try {
            tap(club, "Voice");
            Game.until(() -> activity.peekNextStartedActivity() != null);
            Intent view = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("https://game.example/clubvoice/link?t="));

            StandInServer.put("clubvoice/Hero.txt", "https://discord.gg/blades");
            tap(club, "Voice");
            Game.until(() -> activity.peekNextStartedActivity() != null);
            assertEquals("https://discord.gg/blades", activity.getNextStartedActivity().getDataString());

            StandInServer.put("clubvoice/Hero.txt", "https://elsewhere.example/join");
            tap(club, "Voice");
            Game.until(() -> "Club voice could not be opened. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(activity.getNextStartedActivity());

            AvatarPicker.account("", "");
            tap(club, "Voice");
            assertEquals("Log in again to use club voice.", ShadowToast.getTextOfLatestToast());
        } finally {
            own.delete();
        }
    }

    @Test public void clubMarkGoesToTheEngineAndTheAvatarsHost() throws Exception {
        File picture = new File(game.getCacheDir(), "mark.png");
        Bitmap red = Bitmap.createBitmap(320, 220, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(picture)) { red.compress(Bitmap.CompressFormat.PNG, 100, o); }
        tap(club(), "Mark");
        ShadowActivity.IntentForResult pick = shadowOf((Activity) game).getNextStartedActivityForResult();
        assertEquals(ClubPanel.MARK_REQUEST, pick.requestCode);
        shadowOf((Activity) game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        String grid = "nativeText(96, " + "FFFF0000".repeat(ClubPanel.MARK_W * ClubPanel.MARK_H) + ")";
        Game.until(() -> Engine.LOG.contains(grid));
        File uploaded = new File(StandInServer.root, "clubmark/c/Hero.png");
        Game.until(uploaded::isFile);
        byte[] jpeg = Files.readAllBytes(uploaded.toPath());
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
    }

    /** A champion's picture is looked up by the name without its "★ ". */
    @Test public void championPortraitIsFetchedByTheMembersOwnName() throws Exception {
        File avatar = new File(StandInServer.root, "avatar/Ace.jpg");
        avatar.getParentFile().mkdirs();
        Files.write(avatar.toPath(), jpeg(64, 64, Color.GREEN));

        CylavikActivity.showClub("C\tBlades\tZed\t5\tHi\t0\t0\nM\t21\tAce\t1\t-\t-\t1\t2\t0\t0");
        Game.idle();
        // Pictures are asked for at most once a minute of the clock, which starts near zero here.
        later(61_000);
        layout(game);
        View portrait = ((ViewGroup) shown(top(ClubPanel.class), "★ Ace").getParent()).getChildAt(0);
        Game.until(() -> {
            Bitmap drawn = draw(portrait);
            int c = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
            return Color.green(c) > 200 && Color.red(c) < 80;
        });
    }

    // ---- friends and party ----------------------------------------------------------------

    @Test public void friendsSendTheirCommands() throws Exception {
        menu("Friends");
        CylavikActivity.showFriends("F\tBob\t1\t-\t0\t2\t50\nF\tCat\t0\t-\t1\nQ\tBob\t2\t50\t1\nQ\tHero\t1\t45\t0");
        Game.idle();
        FriendPanel friends = top(FriendPanel.class);
        assertTrue(text(friends, "Friends List (1/50)"));
        assertTrue(text(friends, "Party (2/8)"));
        tap(friends, "Bob");
        for (String b : new String[] { "Whisper", "Invite", "Teleport", "Block", "Delete", "Sure?" }) tap(friends, b);
        find(friends, EditText.class).setText(" Eve ");
        tap(friends, "Add friend");
        tap(friends, "Blocked");
        assertTrue(text(friends, "Blocked (1)"));
        tap(friends, "Cat");
        tap(friends, "Unblock");
        tap(friends, "Party");
        assertEquals(View.GONE, friends.getVisibility());
        assertEquals("[nativeText(80, ), nativeText(5, Bob), nativeText(6, Bob), nativeText(7, Bob), nativeText(3, Bob), "
                + "nativeText(2, Bob), nativeText(1, Eve), nativeText(4, Cat), nativeText(81, ), nativeText(100, )]", sent());
    }

    /** A party member with no class (-1) is not shown as a Brawler. */
    @Test public void partyMemberWithoutClassGetsNoClassName() throws Exception {
        CylavikActivity.showFriends("Q\tDan\t-1\t0\t0");
        Game.idle();
        FriendPanel friends = top(FriendPanel.class);
        assertTrue(text(friends, "Dan"));
        assertFalse(text(friends, "Brawler"));
    }

    @Test public void partyWindowSendsItsCommands() throws Exception {
        menu("Party");
        CylavikActivity.showParty("P\t1\tFree for all\tShare\nQ\t1\n"
                + "M\t5\tHero\t90\t80\t1\t1\tCampus\nM\t6\tAna\t50\t40\t0\t0\tHarbour");
        Game.idle();
        PartyPanel party = top(PartyPanel.class);
        assertTrue(text(party, "2 / 8 members · Items: Free for all · Money: Share"));
        assertTrue(text(party, "Harbour · other map"));
        tap(party, "Whisper");
        tap(party, "Leader");
        tap(party, "Sure?");
        tap(party, "Kick");
        tap(party, "Sure?");
        tap(party, "Q-Box: ON");
        tap(party, "Disband party");
        tap(party, "Sure? Disband");
        tap(party, "\u2715");
        assertEquals("[nativeText(100, ), nativeText(105, Ana), nativeText(103, 6), nativeText(102, 6), nativeText(106, ), "
                + "nativeText(104, ), nativeText(101, )]", sent());

        Engine.LOG.clear();
        CylavikActivity.showParty("P\t0\t-\t-\nM\t5\tHero\t90\t80\t1\t1\t\nM\t6\tAna\t50\t40\t1\t0\t");
        Game.idle();
        assertFalse(text(party, "Kick"));
        tap(party, "Leave party");
        tap(party, "Sure? Leave");
        CylavikActivity.showParty("Q\t0");
        Game.idle();
        assertTrue(text(party, "You are not in a party. Hold a player and choose Invite to party."));
        CylavikActivity.hideParty();
        Game.idle();
        assertEquals(View.GONE, party.getVisibility());
        assertEquals("[nativeText(102, 5)]", sent());
    }

    @Test public void partyFinderFromTheMenuRefreshesWhileOpen() throws Exception {
        menu("Finder");
        PartyFinderPanel finder = top(PartyFinderPanel.class);
        CylavikActivity.partyFinder("0\t1\t1\t0\t0\n"
                + "L\t1\t0\t55\tZed\t40\tArcher\tHarbour\t2\t1\t0\t2\n"
                + "L\t0\t66\t0\tMax\t50\tShaman\tCampus\t0\t3\t65535\t1\n"
                + "R\t88\t99\tYan\t30\tBrawler\tCampus");
        Game.idle();
        assertTrue(text(finder, "REQUESTS  1  ●"));
        Game.shot(game, "partyfinder");
        tap(finder, "INVITE");
        tap(finder, "IGNORE");
        tap(finder, "PLAYERS  1");
        tap(finder, "INVITE");
        tap(finder, "PARTIES  1");
        assertTrue(text(finder, "OPEN PARTY"));
        tap(finder, "REQUEST");
        tap(finder, "POST PARTY");
        tap(finder, "<  Hunting  >");
        tap(finder, "POST PARTY");
        tap(finder, "AUTO ACCEPT: OFF");
        tap(finder, "REFRESH");
        assertEquals("[nativeText(341, ), nativeText(345, 99), nativeText(346, 88), nativeText(345, 55), nativeText(344, 66), "
                + "nativeText(342, 0), nativeText(342, 1), nativeText(347, ), nativeText(341, )]", sent());

        Engine.LOG.clear();
        later(10_000);
        assertTrue(Engine.LOG.contains("nativeText(341, )"));
        tap(finder, "CLOSE");
        Engine.LOG.clear();
        later(30_000);
        assertFalse(Engine.LOG.contains("nativeText(341, )"));

        // A request waiting for the leader opens the board by itself.
        CylavikActivity.partyFinder("1\t1\t1\t1\t0\nR\t88\t99\tYan\t30\tBrawler\tCampus\tJOINED");
        Game.idle();
        assertEquals(View.VISIBLE, finder.getVisibility());
        assertTrue(text(finder, "JOINED"));
        assertTrue(text(finder, "LISTED (30 MIN)"));
    }

    /** The engine's club window with CLUB. */
    private static ClubPanel club() {
        CylavikActivity.showClub(CLUB);
        Game.idle();
        return top(ClubPanel.class);
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens the More menu and picks the item at that index. */
    private static void more(ClubPanel club, int item) {
        tap(club, "More");
        dialog().clickOnItem(item);
        Game.idle();
    }

    /** The positive answer of the latest dialog. */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
    }
}
