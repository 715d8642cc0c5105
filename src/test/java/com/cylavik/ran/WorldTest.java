/*
 * Drives the game's world windows under Robolectric: each test feeds CylavikActivity's static
 * entry points a tab- and newline-separated payload, taps the panel that appears and checks which
 * engine calls reach Engine.LOG. The Engine shadow records every native call as a string such as
 * nativeSkill(31, 7, 0), so the assertions compare exact text. Each test starts from start(),
 * which builds a game, enters the world, waits for idle and empties the log, so a test sees only
 * its own calls. Tests that check call order clear the log again part way through.
 */
package com.cylavik.ran;

import static com.cylavik.ran.Game.find;
import static com.cylavik.ran.Game.layout;
import static com.cylavik.ran.Game.menu;
import static com.cylavik.ran.Game.named;
import static com.cylavik.ran.Game.panel;
import static com.cylavik.ran.Game.sent;
import static com.cylavik.ran.Game.shown;
import static com.cylavik.ran.Game.tap;
import static com.cylavik.ran.Game.text;
import static com.cylavik.ran.Game.top;
import static com.cylavik.ran.Game.touch;
import static com.cylavik.ran.Game.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylavik.engine.Engine;
import com.cylavik.server.Accounts;
import com.cylavik.server.WorldHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** World windows from the engine's entry points: quests, guide, report, NPC talk, choices, map, travel, battlefield. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTest {
    /**
     * The activity of the latest start(); onBackPressed in each test goes to this one, and calling
     * start() again replaces it.
     */
    private CylavikActivity game;

    /**
     * Runs before every test, and once more by hand in the guide test; the log is cleared last so
     * calls made while entering the world never reach an assertion.
     */
    @Before public void start() throws Exception {
        game = Game.start();
        CylavikActivity.enterWorld();
        Game.idle();
        Engine.LOG.clear();
    }

    // ---- quests ---------------------------------------------------------------------------

    @Test public void questJournalSendsItsActions() throws Exception {
        // Two quest rows, ids 7 and 8, plus an O row for quest 7; those ids come back as the
        // second argument of the nativeSkill and nativeText calls asserted below.
        CylavikActivity.showQuests("W\t0\t30\n"
                + "Q\t7\tWolves at the gate\t1\t1\t2\t3\tHunt\tKill 5 wolves\tThe wolves came down.\t12\n"
                + "Q\t8\tHerbs\t0\t1\t1\t2\tPick\tPick herbs\tFor the healer.\t5\n"
                + "O\t7\tWolves 3/5\t0\nD\t5001");
        Game.idle();
        QuestPanel quests = top(QuestPanel.class);
        assertTrue(text(quests, "Wolves at the gate"));
        Game.shot(game, "quests");
        // Complete is tapped twice, yet the count below must stay 1, so a second tap on the same
        // quest sends nothing more.
        tap(quests, "Complete");
        tap(quests, "Complete");
        assertEquals(1, Engine.LOG.stream().filter("nativeSkill(31, 7, 0)"::equals).count());
        // Give up takes two taps: the first only relabels the button and sends nothing, and the
        // second sends the call for quest 7.
        tap(quests, "Give up");
        assertTrue(text(quests, "Sure? Tap again"));
        assertFalse(Engine.LOG.contains("nativeSkill(32, 7, 0)"));
        tap(quests, "Sure? Tap again");
        assertTrue(Engine.LOG.contains("nativeSkill(32, 7, 0)"));

        // Another quest picked: its own Track; the journal closes with 30 once.
        tap(quests, "Herbs");
        tap(quests, "Track");
        // Track sends the picked quest's id, 8, not the id of the quest listed first.
        assertTrue(Engine.LOG.contains("nativeText(250, 8)"));
        assertEquals(View.GONE, quests.getVisibility());
        assertTrue(Engine.LOG.contains("nativeSkill(30, 0, 0)"));

        // The journal comes back on the same panel, because the old quests reference still takes
        // the Show Map tap.
        CylavikActivity.showQuests("Q\t7\tWolves at the gate\t0\t1\t2\t3\tHunt\tKill\tDesc\t12");
        Game.idle();
        // Cleared so that sent() holds only Show Map's calls, which must come in this order: the
        // journal closing with 30, then command 61.
        Engine.LOG.clear();
        tap(quests, "Show Map");
        assertEquals("[nativeSkill(30, 0, 0), nativeCommand(61)]", sent());
    }

    @Test public void questGuidePagesComeFromTheAssetForTheOwnSchool() throws Exception {
        // The D line gives 5001, shown on the Spheres page as done, and the G line gives 2102,
        // shown with a STOP button.
        CylavikActivity.showQuests("W\t0\t30\nD\t5001\nG\t2102");
        Game.idle();
        QuestPanel quests = top(QuestPanel.class);
        tap(quests, "Spheres");
        assertTrue(text(quests, "First Sphere"));
        assertTrue(text(quests, "Sphere of the Deep"));          // school 0 = the character's
        assertTrue(text(quests, "✓ Done"));                      // 5001 is done
        tap(quests, "STOP");                                     // 2102 is being walked to
        assertTrue(Engine.LOG.contains("nativeText(251, 2102)"));
        tap(quests, "GO");
        // GO sends the same call as STOP did, so it now appears twice, and the journal closes.
        assertEquals(2, Engine.LOG.stream().filter("nativeText(251, 2102)"::equals).count());
        assertEquals(View.GONE, quests.getVisibility());

        // A payload with no D or G lines; the Skill Points page shows level-band headings such as
        // LEVEL 50 - 99.
        CylavikActivity.showQuests("W\t0\t30");
        Game.idle();
        tap(quests, "Skill Points");
        assertTrue(text(quests, "Training Grounds"));
        assertFalse(text(quests, "Mountain Pass"));              // school 1 only
        assertTrue(text(quests, "LEVEL 50 - 99"));
    }

    @Test public void questGuideFileInTheGameDirWins() throws Exception {
        // Written before the journal opens, so the panel reads this file rather than the bundled
        // asset: its single S row fills Skill Points, hides the asset's Training Grounds and
        // leaves Spheres empty.
        File data = new File(MobileSettings.gameDir(game), "data/cylavik-questguide.txt");
        Files.write(data.toPath(), "S\t1\t7001\tDock Work\t40\t3\t2301\tCarry crates\t\tHarbour quest\n".getBytes("UTF-8"));
        CylavikActivity.showQuests("W\t0\t30");
        Game.idle();
        QuestPanel quests = top(QuestPanel.class);
        tap(quests, "Skill Points");
        assertTrue(text(quests, "Dock Work"));
        assertFalse(text(quests, "Training Grounds"));
        tap(quests, "Spheres");
        assertTrue(text(quests, "No quests here."));
    }

    // ---- guide and report (HUD menu) ------------------------------------------------------

    @Test public void guideFromTheMenuSearchesAndClosesWithBack() throws Exception {
        menu("Guide");
        View guide = panel(GuidePanel.class);
        assertTrue(text(guide, "Welcome to CYLAVIK"));
        tap(guide, "The HUD");
        assertTrue(views(guide, TextView.class).stream().anyMatch(t -> t.isShown() && t.getText().toString().contains("TALK button")));
        EditText search = find(guide, EditText.class);
        // Typing filters the sections once the looper is idle: two fingers leaves Controls and
        // drops The HUD.
        search.setText("two fingers");
        Game.idle();
        assertTrue(text(guide, "Controls"));
        assertFalse(text(guide, "The HUD"));
        // A phrase found nowhere gives the empty-result message rather than an empty list.
        search.setText("no such words here");
        Game.idle();
        assertTrue(text(guide, "Nothing found."));
        // Back closes the guide, as it does the report and the player menu below.
        game.onBackPressed();
        assertEquals(View.GONE, guide.getVisibility());

        start();   // a second game window of the process has its own guide
        menu("Guide");
        assertTrue(text(panel(GuidePanel.class), "Welcome to CYLAVIK"));
    }

    @Test public void reportFromTheMenuReachesTheServer() throws Exception {
        // A server account, and the picker logged in with it; the report is sent under this login,
        // so the stored id is tester.
        Accounts.add("tester", "secret1");
        AvatarPicker.account("tester", "secret1");
        // The HUD name, Hero, is what the report carries as its character.
        CylavikActivity.hudPlayer("Hero", 100, 100, 50, 50, 10, 10, 0, 0L, 100L, 0, "");
        menu("Report");
        View report = panel(ReportPanel.class);
        // REPORTS is static and may already hold entries, so every count here is taken relative to
        // this one.
        int before = WorldHost.REPORTS.size();
        EditText text = find(report, EditText.class);

        // Two letters padded with spaces count as no description: the form refuses before sending,
        // as the later before + 1 count shows.
        text.setText("  hi ");
        tap(report, "SEND");
        assertTrue(text(report, "Please describe the problem."));

        // Choosing Player sets the kind, which the server records in lower case.
        tap(report, "Player");
        text.setText("A bot farms the north gate all day.");
        tap(report, "SEND");
        // Sending finishes asynchronously; the field clearing after success is the signal the test
        // waits for.
        Game.until(() -> !text.getText().toString().startsWith("A bot"));
        Map<String, String> got = WorldHost.REPORTS.get(WorldHost.REPORTS.size() - 1);
        assertEquals(before + 1, WorldHost.REPORTS.size());
        assertEquals("player", got.get("kind"));
        assertEquals("A bot farms the north gate all day.", got.get("text"));
        assertEquals("Hero", got.get("character"));
        assertEquals("tester", got.get("id"));
        // The number shown is the new size of REPORTS: with 2 reports before, this reads Report
        // #3.
        assertTrue(text(report, "Report #" + (before + 1) + " reached the staff."));

        // The server's refusal shows, and the text stays to send again.
        text.setText("A bot farms the north gate all day.");
        tap(report, "SEND");
        // The server's refusal also arrives asynchronously, so the test waits for its message
        // before counting.
        Game.until(() -> text(report, "This report was sent already."));
        assertEquals(before + 1, WorldHost.REPORTS.size());
        assertEquals("A bot farms the north gate all day.", text.getText().toString());

        game.onBackPressed();
        assertEquals(View.GONE, report.getVisibility());
    }

    @Test public void reportWantsALogin() throws Exception {
        // With no account set, the form stops at the login message instead of sending.
        AvatarPicker.account("", "");
        menu("Report");
        View report = panel(ReportPanel.class);
        find(report, EditText.class).setText("The shop does not open.");
        tap(report, "SEND");
        assertTrue(text(report, "Please log in first."));
    }

    // ---- NPC talk -------------------------------------------------------------------------

    @Test public void npcTalkSendsAnswersAndLeave() throws Exception {
        // Answer lines get commands from 1000 upward in order, skipping the blank line: Tell me of
        // the war is 1000 and Goodbye is 1001, while LEAVE sends 999.
        CylavikActivity.showCinematic("Welcome, traveller.\nTell me of the war\t1\n\nGoodbye");
        // The image name is also the title the talk window shows.
        CylavikActivity.cinematicImage("Elder Rho");
        Game.idle();
        CinematicTalk talk = top(CinematicTalk.class);
        assertTrue(text(talk, "Elder Rho"));
        assertTrue(text(talk, "QUEST"));
        tap(talk, "Goodbye");                                    // the blank line takes no index
        tap(talk, "Tell me of the war");
        tap(talk, "LEAVE");
        assertEquals("[nativeCommand(1001), nativeCommand(1000), nativeCommand(999)]", sent());

        Engine.LOG.clear();
        // The first line is the question; answers count from 1000 again, so No thanks is 1001, and
        // the close button sends 999 like LEAVE.
        CylavikActivity.showTalk("Potions for the road?\nYes please\nNo thanks");
        Game.idle();
        TalkPanel window = top(TalkPanel.class);
        assertTrue(text(window, "Potions for the road?"));
        tap(window, "No thanks");
        tap(window, "\u2715");
        assertEquals("[nativeCommand(1001), nativeCommand(999)]", sent());

        Engine.LOG.clear();
        // The first line is the player's name; items count from 2000, so Invite to party is 2001,
        // and Back sends 1999.
        CylavikActivity.showPlayerMenu("Ana\nTrade\nInvite to party");
        Game.idle();
        TalkPanel menu = top(TalkPanel.class);
        assertTrue(text(menu, "Ana"));
        tap(menu, "Invite to party");
        game.onBackPressed();
        assertEquals("[nativeCommand(2001), nativeCommand(1999)]", sent());
        // Reopened, then hidden from the engine side: hidePlayerMenu closes the menu without
        // sending, so the log stays the same.
        CylavikActivity.showPlayerMenu("Ana\nTrade");
        CylavikActivity.hidePlayerMenu();
        Game.idle();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("[nativeCommand(2001), nativeCommand(1999)]", sent());
    }

    // ---- choices --------------------------------------------------------------------------

    @Test public void choicesSendFilterAndId() throws Exception {
        // A bag is opened first so the test can check that Back on the chooser leaves the bag
        // shown.
        CylavikActivity.showBag("1000\t5\t10\tHero\t1");
        CylavikActivity.showChoice("O\t4\tChoose a reward\nT\tPick one\nC\t11\tGold\nC\t12\tEXP scroll");
        Game.idle();
        ChoicePanel choice = top(ChoicePanel.class);
        // Back stops at the chooser, which has nothing to send; the bag beneath stays.
        Engine.LOG.clear();
        game.onBackPressed();
        assertTrue(choice.isShown() && top(BagPanel.class).isShown());
        assertEquals("[]", sent());
        tap(choice, "EXP scroll");
        // The pick goes out as the O line's id followed by the chosen C line's id: 4 and 12.
        assertTrue(Engine.LOG.contains("nativeText(190, 4 12)"));

        // For O id 1 the panel shows its own texts in place of the - labels; Revive Here is C id
        // 1.
        CylavikActivity.showChoice("O\t1\tRevive\nC\t0\t-\nC\t1\t-\nC\t2\t-");
        Game.idle();
        assertTrue(text(choice, "Your character has fallen."));
        tap(choice, "Revive Here");
        assertTrue(Engine.LOG.contains("nativeText(190, 1 1)"));
        CylavikActivity.hideChoice();
        Game.idle();
        assertEquals(View.GONE, choice.getVisibility());
    }

    @Test public void styleChooserHoldsTheBagAside() throws Exception {
        CylavikActivity.showBag("1000\t5\t10\tHero\t1");
        Game.idle();
        BagPanel bag = top(BagPanel.class);
        // A style chooser opened over the bag hides it at once, unlike the reward chooser in the
        // test above.
        CylavikActivity.showChoice("O\t3\tHair Style\nT\tTry\nC\t21\t< Previous\nC\t22\tNext >\nC\t23\tApply\nC\t24\tCancel");
        Game.idle();
        ChoicePanel choice = top(ChoicePanel.class);
        assertEquals(View.GONE, bag.getVisibility());
        assertTrue(text(choice, "Style"));
        // The arrow buttons stand for Next > and < Previous: the right arrow sends 22 and the left
        // one sends 21.
        tap(choice, "\u25B6");
        tap(choice, "\u25C0");
        tap(choice, "Apply");
        assertTrue(Engine.LOG.containsAll(java.util.List.of("nativeText(190, 3 22)", "nativeText(190, 3 21)", "nativeText(190, 3 23)")));
        // A model picture is handed in while the chooser is open; after hideChoice the bag is
        // shown again.
        Bitmap look = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        CylavikActivity.choiceModel(look);
        CylavikActivity.hideChoice();
        Game.idle();
        assertEquals(View.VISIBLE, bag.getVisibility());
    }

    // ---- map, travel, battlefield ---------------------------------------------------------

    @Test public void mapOpensFromTheMenuAndWalksWhereTapped() throws Exception {
        menu("Map");
        // Opening the map from the menu sends command 61 to the engine before any map data
        // arrives.
        assertTrue(Engine.LOG.contains("nativeCommand(61)"));
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF336633);
        CylavikActivity.mapImage("Campus", picture);
        CylavikActivity.mapPlayer(0.4f, 0.6f);
        // Party lines are pipe-separated; among them are a malformed line and one whose first
        // value is 2, and the panel must still open with its title.
        CylavikActivity.mapParty("0.2|0.3|Ana\nbad line\n2|0.5|Far");
        Game.idle();
        MapPanel map = top(MapPanel.class);
        assertTrue(text(map, "Campus"));
        Game.shot(game, "map");
        View view = named(map, "MapView").get(0);
        // A view's width and height are 0 until it is laid out, so without this the touch would
        // land at 0,0.
        layout(game);
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertTrue(Engine.LOG.contains("nativeCommand(150005000)"));
        tap(map, "\u2715");
        assertEquals(View.GONE, map.getVisibility());
        assertTrue(Engine.LOG.contains("nativeCommand(60)"));
    }

    @Test public void travelGoesToTheChosenStop() throws Exception {
        // M lines are map tabs and S lines are stops; Campus, the first tab, shows North Gate, and
        // Harbour shows Pier with its last field, 9000, as 9,000 gold.
        CylavikActivity.showTravel("T\tT\t5000\nM\t1\tCampus\nM\t2\tHarbour\n"
                + "S\t1\t10\tNorth Gate\t3\t200\nS\t2\t20\tPier\t4\t9000");
        Game.idle();
        TravelPanel travel = top(TravelPanel.class);
        assertTrue(text(travel, "Taxi"));
        assertTrue(text(travel, "North Gate"));
        tap(travel, "Harbour");
        assertTrue(text(travel, "Pier"));
        assertTrue(text(travel, "9,000 gold"));
        tap(travel, "Go");
        tap(travel, "\u2715");
        // Go sends the S line's first, second and fifth fields, 2 20 4; closing sends 151 with an
        // empty payload.
        assertEquals("[nativeText(150, 2 20 4), nativeText(151, )]", sent());
    }

    @Test public void battlefieldSendsItsCommands() throws Exception {
        menu("Battlefield");
        // The Battlefield menu item goes through SDL's key path, key 138, not through a native
        // command.
        assertTrue(Engine.LOG.contains("onNativeKeyDown(138)"));
        // The M line's two numbers appear as 3 / 1.
        CylavikActivity.showBattlefield("H\t1\t0\t0\t1\t5\nF\tNorth Tower\tNeutral\t0\nM\t3\t1");
        Game.idle();
        BattlefieldPanel war = top(BattlefieldPanel.class);
        assertTrue(text(war, "North Tower"));
        assertTrue(text(war, "3 / 1"));
        Engine.LOG.clear();
        tap(war, "Register");
        tap(war, "GM: Start");
        assertFalse(shown(war, "GM: Stop").isEnabled());         // no battle running
        tap(war, "Season");
        assertTrue(text(war, "Loading..."));
        tap(war, "Tyranny War");
        tap(war, "Full Result");
        assertTrue(text(war, "Loading the last war's result..."));
        // Five taps give four calls: the Tyranny War tab sends nothing, while Register, GM: Start,
        // Season and Full Result send 210, 212, 215 and 211 in that order.
        assertEquals("[nativeText(210, ), nativeText(212, ), nativeText(215, ), nativeText(211, )]", sent());

        // A war in progress: Register closes, the GM may stop it.
        CylavikActivity.showBattlefield("H\t1\t2\t1\t0\t5");
        Game.idle();
        tap(war, "Tyranny War");
        assertTrue(text(war, "In the War"));
        assertTrue(shown(war, "GM: Stop").isEnabled());
        // A new result counter turns to the Result tab.
        CylavikActivity.showBattlefield("H\t1\t0\t0\t0\t6\nX\tBlue\t-16776961\nQ\tAna\tMystic\t-1\t9\t2\t1500");
        Game.idle();
        assertTrue(text(war, "Last war"));
        assertTrue(text(war, "Ana"));
        Engine.LOG.clear();
        game.onBackPressed();
        // Back on the battlefield sends 214 with an empty payload.
        assertEquals("[nativeText(214, )]", sent());
    }
}
