package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Full-screen overlay holding the in-game touch controls and HUD. Positions are fractions of the
 * screen width (x) and height (y), and offsets given in screen-height units are divided by
 * screenW() to keep shapes square.
 */
public class ControlsOverlay extends FrameLayout {

    // Recent chat lines, kept statically so a rebuilt overlay restores its chat.
    static final ArrayList<Object[]> CHAT_HISTORY = new ArrayList<Object[]>(); // [0]=text, [1]=Integer colour

    private final Ui.RoundButton[] skills = new Ui.RoundButton[10]; // skill buttons 1-0
    private final Ui.RoundButton[] items = new Ui.RoundButton[6]; // potions: Q/W/E row + A/S/D row
    private final java.util.HashMap<View, String> pieceName = new java.util.HashMap<View, String>(); // display names of the HUD pieces
    private int[] hudSkill = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}; // per skill button: mapped skill, -1 when empty
    private final List<View> game = new ArrayList<View>(); // in-game-only views
    private EditLayer editor;      // layout editing layer
    private LinearLayout menu;     // menu panel toggled by the menu button
    private final List<View> custom = new ArrayList<View>(); // movable/resizable pieces
    private boolean hidden = false;      // hide-HUD toggle
    private boolean pkOn = false;        // PK mode toggle
    private int skillPage = 0;            // hotbar page 0..2
    private int lastSkill = -1;          // skill slot the finger last pressed
    private int leftWin = 1;            // left window: 0 off, 1 Quest, 2 Party
    private final HashMap<View, View> follows = new HashMap<View, View>(); // button -> view it follows
    private final float dp;
    private final float scale;
    private final float alpha;
    private HudViews.PlayerCard card;
    private HudViews.Party party;
    private HudViews.Stats stats;
    private HudViews.BonusPill bonusPill;
    private HudViews.UpdatePill updatePill;
    private HudViews.ExpBar exp;
    private AutoBar autoBar;
    private AutoPotBar autoPot;
    private PetCard petCard;
    private Ui.RoundButton questButton;
    private Ui.RoundButton charButton;
    private Ui.RoundButton skillButton;
    private ChatLog chatLog;
    private Ui.RoundButton chatBubble;
    private int chatMode;
    private Ui.RoundButton chatView;
    private Ui.RoundButton menuButton;
    private Ui.RoundButton hide;
    private QuestTracker questTracker;
    private SideTab questTab;
    private SideTab partyTab;
    private SideTab qboxTab;
    private SideTab emoteTab;
    private SideTab peaceTab;
    private Ui.RoundButton pageButton;
    private Ui.RoundButton runButton;
    private PieceView twPiece;
    private PieceView feedPiece;
    private View[] topRow;
    private TextView portal;

    public ControlsOverlay(Context c) {
        super(c);
        SharedPreferences sp = c.getSharedPreferences("controls", 0);

        dp = Ui.dp(c);
        // The saved index is clamped to 0..2 so the lookup below can never go out of bounds. A
        // stored 5 gives index 2 and scale 1.2.
        final int sz = Math.max(0, Math.min(2, sp.getInt("size", 1)));
        scale = new float[]{0.85f, 1f, 1.2f}[sz]; // size slider
        // Clamped the same way. A stored -1 gives index 0 and alpha 0.55.
        final int op = Math.max(0, Math.min(2, sp.getInt("opacity", 1)));
        alpha = new float[]{0.55f, 0.8f, 1f}[op]; // opacity slider

        // One-time: drop the saved HUD positions of older layouts so every control falls back
        // to its default; layout 2 is marked once done.
        if (sp.getInt("hudLayout", 0) < 2) {
            SharedPreferences.Editor red = sp.edit();
            // Matches keys made of "hud", digits and one of x, y, s or h, such as "hud3x" or
            // "hud12s". Any other key is kept.
            for (String k : sp.getAll().keySet())
                if (k.matches("hud\\d+[xysh]"))
                    red.remove(k);
            // Writing 2 makes this clear run only once. Later launches skip the loop.
            red.putInt("hudLayout", 2).apply();
        }

        final Ui.RoundButton atk = key(new Ui.AttackButton(c), 139); // Normal Attack
        // This is the only control added with key() at code 139.
        placeAt(atk, 0.912f / 1.0f, 0.787f / 1.0f, 0.165f);

        // -- top bar --
        card = new HudViews.PlayerCard(c);
        placeRect(card, 0.006f, 0.012f, 0.235f, 0.132f);
        party = new HudViews.Party(c);
        placeRect(party, 0.008f, 0.142f, 0.330f, 0.442f);
        party.setVisibility(View.GONE);
        stats = new HudViews.Stats(c);
        stats.showFps = sp.getBoolean("showStats", true);
        stats.showPing = sp.getBoolean("showPing", false);
        placeRect(stats, 0.380f, 0.008f, 0.620f, 0.058f);
        bonusPill = new HudViews.BonusPill(c);
        bonusPill.setAlpha(alpha);
        // The left edge is the pet card's right edge plus 10 dp, never less than 0.290 of the
        // width. For example, on a 2400x1080 screen at dp 3: (588 + 79.56 + 30) / 2400 = 0.2907.
        addView(bonusPill, stats.showPing
                // when the ping readout is showing, start past it so the two don't collide
                ? rectParams(Math.max(0.290f,(0.245f * screenW() + 34f * screenH() / 600f * 1.3f +dp * 10f) / screenW()),0.013f, 0.372f, 0.053f): rectParams(0.376f, 0.013f, 0.452f, 0.053f));
        updatePill = new HudViews.UpdatePill(c);
        placeRect(updatePill, 0.625f, 0.008f, 0.725f, 0.058f);
        exp = new HudViews.ExpBar(c); // docked to the very bottom edge
        placeRect(exp, 0.000f, 0.962f, 1.000f, 1.000f);
        exp.setVisibility(View.GONE);

        // -- skill buttons 1-0 around the attack button; the first five slightly larger --
        final float[][] sk = {
                {0.800f, 0.911f}, {0.813f, 0.814f}, {0.835f, 0.716f}, {0.880f, 0.673f}, {0.924f, 0.667f},
                {0.761f, 0.833f}, {0.772f, 0.725f}, {0.800f, 0.624f}, {0.851f, 0.581f}, {0.903f, 0.569f}};
        for (int k = 0; k < 10; k++) {
            final Ui.RoundButton b = new Ui.RoundButton(c, 0xFF1A3A6B)
                    .big(String.valueOf((k + 1) % 10)).badge(String.valueOf(k + 1));
            final int slot = k;
            // a mapped slot fires its skill; an empty slot shows how to assign one
            b.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // The armed state is cleared and the slot recorded on every press, including
                    // presses on an empty slot, before the mapped or empty branch is chosen.
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        setSkillArmed(false);
                        lastSkill = slot;
                    }
                    // A negative entry means nothing is mapped. 39 is the same code the Skills
                    // button taps.
                    if (hudSkill[slot] < 0)
                        return emptySlot((Ui.RoundButton) v, e, 39, "Skills: choose a skill, then Assign and a button 1-0");
                    return aimSkill((Ui.RoundButton) v, e, slot);
                }
            });
            final float[] p = sk[k];
            // Slots 0-4 get diameter 0.092 and slots 5-9 get 0.086.
            placeAt(b, p[0], p[1], k < 5 ? 0.092f: 0.086f);
            skills[k] = b;
        }

        // -- Auto Skill bar: tap opens the auto-skill panel, long-press sends tap 136 --
        autoBar = new AutoBar(c);
        autoBar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                autoBar.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                CylavikActivity.openAutoSkill(autoBar.isOn());
            }
        });
        autoBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                tap(136);
                autoBar.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
        });
        // seed the native side from the saved auto-skill and support settings
        AutoSkillPanel.send(c);
        // The payload is the on flag and the threshold separated by a space, e.g. "1 40" or "0
        // 40".
        CylavikActivity.nativeText(297, (autoFeedOn(c) ? "1" : "0") + " " + autoFeedAt(c));
        CylavikActivity.nativeText(299, String.valueOf(buffMask(c)));
        placeRect(autoBar, 0.500f, 0.905f, 0.606f, 0.953f);
        autoPot = new AutoPotBar(c); // tap = configure, hold = native command 74
        autoPot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                autoPot.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                openAutoPot();
            }
        });
        autoPot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                autoPot.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                CylavikActivity.nativeCommand(74);
                return true;
            }
        });
        autoPot.setAlpha(alpha);
        addView(autoPot, rectParams(0.612f, 0.905f, 0.714f, 0.953f));
        game.add(autoPot);
        // The second flag is true when any bit of the buff mask is set.
        autoPot.setSupport(autoFeedOn(c), buffMask(c) != 0);
        petCard = new PetCard(c);
        petCard.setVisibility(View.GONE);
        // tap sends native text 130
        petCard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                CylavikActivity.nativeText(130, "");
            }
        });
        // pet card, right of the player card
        {
            final float screenW = screenW(), screenH = screenH();
            // The pet card is a square of 34/600 of the screen height, widened 1.3 times. At 1080
            // px high that is 61 px high and 79 px wide. The bonus pill's offset repeats this
            // formula, so change both together.
            final float pw = 34f * screenH / 600f, ph = pw;
            FrameLayout.LayoutParams petLp = new FrameLayout.LayoutParams((int)(pw * 1.3f), (int)ph,
                    Gravity.TOP | Gravity.LEFT);
            petLp.leftMargin = (int)(screenW * 0.245f);
            petLp.topMargin = (int)(screenH * 0.032f);
            addView(petCard, petLp);
        }

        // -- potions: Q/W/E row --
        final String[] ilab = {"Q", "W", "E"};
        final int[] ikey = {45, 51, 33};
        final float[][] itemPos = {{0.864f / 1.0f, 0.468f / 1.0f}, {0.921f / 1.0f, 0.468f / 1.0f}, {0.978f / 1.0f, 0.468f / 1.0f}};
        for (int k = 0; k < 3; k++) {
            items[k] = itemKey(new Ui.RoundButton(c, 0xFF5A1A45)
                    .icon(Ui.IconType.POTION).small(ilab[k]), ikey[k], k);
            placeAt(items[k], itemPos[k][0], itemPos[k][1], 0.085f);
        }

        // -- pick up and PK --
        final Ui.RoundButton pick = key(new Ui.RoundButton(c, 0xFF1F5A2E)
                .picture(ActionIcons.get(1, 192)).small("PICK"), 62);
        // Pick, Run and PK share x 0.705 and size 0.080, stacked at y 0.525, 0.635 and 0.745.
        placeAt(pick, 0.705f / 1.0f, 0.745f / 1.0f, 0.080f);
        final Ui.RoundButton pk = new Ui.RoundButton(c, 0xFF6B1A1A).picture(ActionIcons.get(0, 192)).small("PK");
        pk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pkOn = !pkOn;
                pk.setArmed(pkOn);
                pk.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                CylavikActivity.nativeText(pkOn ? 240 : 241, ""); // 240 = PK on, 241 = PK off
            }
        });
        placeAt(pk, 0.705f / 1.0f, 0.525f / 1.0f, 0.080f);
        // start with PK off on the native side too
        CylavikActivity.nativeText(241, "");

        // 0.288 is the height of the stick's own box (0.958 - 0.670), so the stick's size is taken
        // relative to that box, scaled by the size setting.
        final MoveStick stick = new MoveStick(c, 0.33333334f, 0.4513889f, scale * 0.205f/ 0.288f);
        placeRect(stick, 0.000f, 0.670f, 0.270f, 0.958f);

        // -- Bag / Character / Skills / Quest buttons --
        final Ui.IconType[] tic = {Ui.IconType.BAG, Ui.IconType.PERSON, Ui.IconType.STAR, Ui.IconType.QUEST};
        final String[] tla = {"Bag", "Character", "Skills", "Quest"};
        final int[] tkey = {37, 31, 39, 48};
        final float[] tx = {0.293f, 0.352f, 0.410f, 0.468f};
        for (int k = 0; k < 4; k++) {
            final int ki = tkey[k];
            final Ui.RoundButton t = new Ui.RoundButton(c, 0xFF22283A)
                    .icon(tic[k]).small(tla[k]);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap(ki);
                }
            });
            placeAt(t, tx[k], 0.872f / 1.0f, 0.090f);
            // Bag (37) is not kept. The other three are kept so they can be named in pieceName
            // below.
            if (ki == 48)
                questButton = t;
            if (ki == 31)
                charButton = t;
            if (ki == 39)
                skillButton = t;
        }

        // -- chat box and the buttons beside it --
        chatLog = new ChatLog(c, sp);
        // The left edge is pulled left by 0.029 of the screen height, converted to a width
        // fraction so the offset stays the same size on any aspect ratio.
        addView(chatLog, rectParams((0.180f * 1.0f) - (screenH() * 0.029f / screenW()), 0.545f, 0.500f, 0.655f));
        game.add(chatLog);
        if (!sp.getBoolean("chatBox3", false)) { // one-time reset of the chat box's saved position and size
            // ci is read before customizable(chatLog) because it has to be the index the chat box
            // is about to take in custom, which is the number in its saved "hud<ci>" keys. Moving
            // this block below that call would clear the next piece's saved position instead.
            int ci = custom.size();
            sp.edit().remove("hud" + ci + "x").remove("hud" + ci + "y").remove("hud" + ci + "s")
                    .putBoolean("chatBox3", true).apply();
        }
        customizable(chatLog);
        // CHAT_HISTORY is static and shared, so it is read under its own lock. Writers must lock
        // on the same list.
        synchronized (CHAT_HISTORY) { // restore recent lines across a view rebuild
            for (Object[] line : CHAT_HISTORY)
                chatLog.add((String) line[0], ((Integer) line[1]).intValue());
        }
        // chat bubble opens the chat input
        chatBubble = new Ui.RoundButton(c, 0xFF2A3550).icon(Ui.IconType.BUBBLE);
        follows.put(chatBubble, chatLog);
        chatBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CylavikActivity.openChat();
            }
        });
        placeAt(chatBubble, 0.180f, 0.705f, 0.058f);
        // chat view toggle: mode 1 or 3, persisted; anything else falls back to 3
        chatMode = sp.getInt("chatMode2", 3);
        // Only 1 and 3 are valid. A missing or any other saved value becomes 3.
        if (chatMode != 1)
            chatMode = 3;
        chatView = new Ui.RoundButton(c, 0xFF1B2133);
        follows.put(chatView, chatLog);
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles only between 1 and 3, saves the new mode, then sends it.
                chatMode = (chatMode == 1) ? 3 : 1;
                sp.edit().putInt("chatMode2", chatMode).apply();
                sendChatMode();
            }
        });
        placeAt(chatView, 0.228f, 0.705f, 0.056f);
        // The saved mode is sent once here so the native side starts in step with the button.
        sendChatMode();

        // -- chat text size: A- / A+ --
        final Ui.RoundButton chatSmall = new Ui.RoundButton(c, 0xFF1B2133).big("A-");
        final Ui.RoundButton chatBig = new Ui.RoundButton(c, 0xFF1B2133).big("A+");
        follows.put(chatSmall, chatLog);
        follows.put(chatBig, chatLog);
        chatSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatLog.bigger(false);
                CylavikActivity.nativeCommand(30);
            }
        });
        chatBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatLog.bigger(true);
                CylavikActivity.nativeCommand(31);
            }
        });
        placeAt(chatBig, 0.324f, 0.705f, 0.052f);
        placeAt(chatSmall, 0.276f, 0.705f, 0.052f);

        // -- top-right cluster: Menu and hide toggle --
        menuButton = new Ui.RoundButton(c, 0xFF2A3550).icon(Ui.IconType.MENU);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(menu.getVisibility() != View.VISIBLE);
            }
        });
        placeAt(menuButton, 0.805f, 0.075f, 0.090f);
        hide = new Ui.RoundButton(c, 0xFF1B2133).icon(Ui.IconType.EYE);
        hide.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setHidden(!hidden); }
        });
        hide.setAlpha(alpha);
        // square button centred at x 0.755
        addView(hide, rectParams(0.755f - (screenH() * 0.04f / screenW()), 0.035f,
                0.755f + (screenH() * 0.04f / screenW()), 0.115f));
        customizable(hide);
        questTracker = new QuestTracker(c);
        placeRect(questTracker, 0.550f, 0.165f, 0.800f, 0.325f);
        // one-time reset of the saved positions and sizes of the quest tracker and party window
        if (!sp.getBoolean("leftWin3", false)) {
            SharedPreferences.Editor e = sp.edit();
            for (View cv : new View[] {questTracker, party}) {
                // As with the chat box, the saved keys are numbered by the view's index in custom.
                int ci = custom.indexOf(cv);
                e.remove("hud" + ci + "x").remove("hud" + ci + "y").remove("hud" + ci + "s");
            }
            e.putBoolean("leftWin3", true).apply();
        }
        // leftWin: 0 = nothing, 1 = Quest (default), 2 = Party
        leftWin = sp.getInt("leftWin", 1);

        // left-side tabs: tapping a tab opens its window, tapping the open one closes it
        questTab = new SideTab(c, Ui.IconType.QUEST, "QUEST");
        partyTab = new SideTab(c, Ui.IconType.GROUP, "PARTY");
        for (int k = 0; k < 2; k++) {
            final int win = k + 1; // 1 = Quest, 2 = Party
            final View t = (k == 0) ? (View) questTab: partyTab;
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftWin = (leftWin == win) ? 0 : win; // tap the active tab -> close
                    prefs().edit().putInt("leftWin", leftWin).apply();
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    layoutLeft();
                }
            });
            {
                final float tw = (0.066f * screenH()) / screenW(); // square tab
                t.setAlpha(alpha);
                // Tabs stack 0.102 of the height apart from 0.150. Quest is at 0.150, Party at
                // 0.252, the Q-Box at 0.354, and Emote and Peace at 0.456 and 0.558.
                final float ty = k * 0.102000006f + 0.150f;
                addView(t, rectParams(0.006f, ty, 0.006f + tw, ty + 0.090f));
            }
            game.add(t);
        }

        // Q-Box tab: sends native text 106
        qboxTab = new SideTab(c, Ui.IconType.CHEST, "Q-BOX");
        qboxTab.offLabel = "LOCKED";
        qboxTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); CylavikActivity.nativeText(106, ""); }
        });
        {
            final float tw = (0.066f * screenH()) / screenW(); // square tab
            qboxTab.setAlpha(alpha);
            // These fixed edges are slot 2 of the same tab column (0.150 + 2 * 0.102). Keep them
            // in step if the spacing changes.
            addView(qboxTab, rectParams(0.006f, 0.35400003f, 0.006f + tw, 0.44400004f));
        }
        game.add(qboxTab);

        // the two lowest tabs: EMOTE opens the emotes, PEACE sends tap 52
        emoteTab = new SideTab(c, ActionIcons.get(4, 160), "EMOTE");
        emoteTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); CylavikActivity.openEmotes(); }
        });
        peaceTab = new SideTab(c, ActionIcons.get(5, 160), "PEACE");
        peaceTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); tap(52); }
        });
        for (int k = 0; k < 2; k++) {
            final float tw = (0.066f * screenH()) / screenW(); // square tab
            // Slots 3 and 4 follow the Q-Box, at 0.456 and 0.558.
            final float ty = (k + 3) * 0.102000006f + 0.150f;
            final View t = (k == 0) ? (View) emoteTab: peaceTab;
            t.setAlpha(alpha);
            addView(t, rectParams(0.006f, ty, 0.006f + tw, ty + 0.090f));
            game.add(t);
        }
        // This runs after every left-side tab exists, so the saved choice can be shown on them.
        layoutLeft(); // apply the saved window choice

        // -- potions: A/S/D row --
        final String[] slab = {"A", "S", "D"};
        final int[] skey = {29, 47, 32};
        final float[][] slotPos = {{0.864f / 1.0f, 0.372f / 1.0f}, {0.921f / 1.0f, 0.372f / 1.0f}, {0.978f / 1.0f, 0.372f / 1.0f}};
        for (int k = 0; k < 3; k++) {
            items[k + 3] = itemKey(new Ui.RoundButton(c, 0xFF5A1A45)
                    .icon(Ui.IconType.POTION).small(slab[k]), skey[k], k + 3);
            placeAt(items[k + 3], slotPos[k][0], slotPos[k][1], 0.085f);
        }

        // hotbar page switch: cycles 1->2->3->1 by sending the next page's code (131/132/133)
        pageButton = new Ui.RoundButton(c, 0xFF2A3550).icon(Ui.IconType.SWAP).small("1");
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int[] next = {131, 132, 133};
                // This sends the code of the page after skillPage and wraps around: page index 2
                // sends 131. The handler leaves skillPage itself unchanged.
                tap(next[(skillPage + 1) % 3]);
                pageButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });
        placeAt(pageButton, 0.975f, 0.835f, 0.068f);

        // Run button, key 46
        runButton = key(new Ui.RoundButton(c, 0xFF2A3550).picture(ActionIcons.get(2, 192)).small("Run"), 46);
        placeAt(runButton, 0.705f / 1.0f, 0.635f / 1.0f, 0.080f);

        // -- Rankings button, left of the hide button --
        final Ui.RoundButton rank = new Ui.RoundButton(c, 0xFF1B2133).icon(Ui.IconType.TROPHY);
        rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CylavikActivity.nativeCommand(4);
            }
        });
        rank.setAlpha(alpha);
        {
            // The rank button is centred 0.095 of the screen height left of the hide button's
            // centre. With the same 0.04 half-widths, that leaves a gap of 0.015 of the height
            // between them.
            float cx = (0.755f - (screenH() * 0.095f / screenW()));
            addView(rank, rectParams(cx - (screenH() * 0.04f / screenW()), 0.035f,
                    cx + (screenH() * 0.04f / screenW()), 0.115f));
        }
        game.add(rank);
        customizable(rank);
        customizable(autoPot);
        customizable(bonusPill);

        // movable placeholder pieces for the TW buffs and the kill feed
        twPiece = new PieceView(c, "TW Buffs");
        addView(twPiece, rectParams(0.400f, 0.075f, 0.600f, 0.135f));
        game.add(twPiece);
        customizable(twPiece);
        feedPiece = new PieceView(c, "Kill Feed");
        addView(feedPiece, rectParams(0.430f, 0.340f, 0.670f, 0.500f));
        game.add(feedPiece);
        customizable(feedPiece);

        pieceName.put(card, "Player card");
        pieceName.put(party, "Party");
        pieceName.put(stats, "Clock / FPS");
        pieceName.put(updatePill, "Update");
        pieceName.put(exp, "EXP bar");
        pieceName.put(autoBar, "Auto Skill");
        pieceName.put(stick, "Joystick");
        pieceName.put(chatLog, "Chat");
        pieceName.put(hide, "Hide HUD button");
        pieceName.put(questTracker, "Quest tracker");
        pieceName.put(rank, "Rankings");
        pieceName.put(autoPot, "Auto Pot");
        pieceName.put(bonusPill, "BTG");
        pieceName.put(questButton, "Quest button");
        pieceName.put(charButton, "Character button");
        pieceName.put(skillButton, "Skills button");
        pieceName.put(twPiece, "TW Buffs");
        pieceName.put(feedPiece, "Kill Feed");
        // Left-to-right order of the top-right cluster.
        topRow = new View[]{rank, hide, menuButton};
        // This fires after every layout pass, so the top buttons are re-sent whenever any view
        // moves or resizes.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() { sendTopButtons(); }
        });
        // also re-send the top buttons once a second
        postDelayed(new Runnable() { @Override public void run() { sendTopButtons(); postDelayed(this, 1000); } }, 1000);


        // Portal button: hidden by default; tap sends native text 260
        portal = new TextView(c);
        portal.setTextColor(0xFFFFFFFF);
        portal.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // The size is in pixels and scales with the screen height, like the rest of the layout.
        portal.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenH() * 0.036f);
        portal.setGravity(Gravity.CENTER);
        portal.setSingleLine(true);
        portal.setEllipsize(TextUtils.TruncateAt.END);
        portal.setPadding((int) (screenH() * 0.030f), 0, (int) (screenH() * 0.030f), 0);
        GradientDrawable pg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xF08A62D6, 0xF05B3D99});
        pg.setCornerRadius(screenH() * 0.045f);
        // The stroke is at least 2 px, even on short screens where 0.003 of the height rounds
        // lower.
        pg.setStroke(Math.max(2, (int) (screenH() * 0.003f)), 0xFFE7C77F);
        portal.setBackground(pg);
        Ui.pressEffect(portal);
        portal.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                CylavikActivity.nativeText(260, "");
            }
        });
        portal.setVisibility(View.GONE);
        addView(portal, rectParams(0.490f, 0.760f, 0.665f, 0.850f));
        buildMenu(c);
        // The hidden state is restored only after every view has been added and the menu built.
        setHidden(sp.getBoolean("hidden", false));
        // first launch: show the help once
        if (!sp.getBoolean("helpSeen", false))
            showHelp();
    }

}
