package com.cylavik.ran;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Full-screen overlay holding the in-game touch controls and HUD. Positions are fractions of the
 * screen width (x) and height (y), and offsets given in screen-height units are divided by
 * screenW() to keep shapes square.
 */
public class ControlsOverlay extends FrameLayout {
    private static final float ACT_X = 0.705F;
    private static final float PARTY_ROW = 0.075F;
    private static final float PARTY_T = 0.142F;
    static final String PREFS = "controls";
    // quick-use skill / item slots; -1 marks an empty slot
    static int[] qsSkill = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, qsItem = {-1, -1, -1, -1, -1, -1};
    static int qsPage = 0;
    static Runnable onSlots;

    private static final long HOLD_MS = 160;
    // Skill commands for a drag: 35 previews a direction, 33 casts along it
    // (the value is the angle in hundredths of a degree).
    private static final int CAST_REQ=33, CAST_PREVIEW=35;

    static final ArrayList<Object[]> CHAT_HISTORY = new ArrayList<>();
    /**
     * Static, so these icons stay in memory after this view is gone and are shared by every
     * instance; HashMap is not synchronized, so touch it from one thread.
     */
    static final HashMap<Long, Bitmap> ICONS = new HashMap<>();
    /**
     * One key per skill slot, in slot order, so the length must stay 10 to match qsSkill and
     * skills.
     */
    private static final int[] SKILL_KEYS = {8, 9, 10, 11, 12, 13, 14, 15, 16, 7};
    private static final int[] PET_STEPS = {0, 3, 4, 5, 6, 7, 8, 9};
    /**
     * BUFF_NAME, BUFF_WHAT and BUFF_COLOR are parallel by index with buffSub, buffAuto and
     * buffLeft; all six must keep the same length and order.
     */
    static final String[] BUFF_NAME = {"Berserk Aura", "Fortify", "Massive Haste", "Inspire", "Arcane Recovery",
            "Revitalize"};
    static final String[] BUFF_WHAT = {"+attack, -defense", "+defense", "+move speed, regen", "+SP regen",
            "+MP regen (uses HP)", "cures bad effects"};
    /**
     * Packed ARGB ints; they are negative because the alpha byte's top bit is set.
     */
    static final int[] BUFF_COLOR = {-38070, -9719553, -8527729, -10402, -3831041, -10559264};
    /**
     * One threshold per entry in feedChips, so both arrays hold five.
     */
    static final int[] FEED_AT = {5, 10, 30, 50, 80};

    private float aimAngle;
    private boolean aimDir;
    private float aimDownX;
    private float aimDownY;
    private boolean aimFired;
    private Runnable aimHold;
    private View aimLine;
    private View aimMark;
    private long aimPreviewAt;
    private boolean aiming;
    private boolean arranging;
    private TextView buffGold;
    private int chatUnread;
    private EditLayer editor;
    private TextView feedOff;
    private TextView feedOn;
    private View gmTile;
    private View help;
    private LinearLayout menu;
    private TextView menuArrange;
    private GridLayout menuGrid;
    private TextView menuReset;
    private TextView menuTitle;
    private boolean petPotOn;
    private TextView pickedTile;
    private TextView potOff;
    private TextView potOn;
    private LinearLayout potPanel;
    private ScrollView potScroll;
    private View[] potSecs;
    private TextView rideButton;
    private TextView talkButton;
    private TextView walkStop;

    private final Ui.RoundButton[] skills = new Ui.RoundButton[10];
    private final Ui.RoundButton[] items = new Ui.RoundButton[6];

    private final HashMap<View, String> pieceName = new HashMap<>();
    private final float[][] pieceSent = {{-1.0F, -1.0F, -1.0F, -1.0F, -1.0F}, {-1.0F, -1.0F, -1.0F, -1.0F, -1.0F}};
    /**
     * Sized like qsSkill and qsItem and using the same -1 for an empty slot; not final, so the
     * array can be swapped out.
     */
    private int[] hudSkill = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private int[] hudItem = {-1, -1, -1, -1, -1, -1};
    private final List<View> game = new ArrayList<>();
    private boolean hidden = false;
    private boolean pkOn = false;
    private int skillPage = 0;
    private int lastSkill = -1;
    private final int[] petLine = new int[3];
    private final TextView[][] potChips = new TextView[3][];
    private final TextView[] buffSub = new TextView[6];
    private final TextView[] buffAuto = new TextView[6];
    /**
     * potTab indexes these three tabs and the three rows of potChips, so it stays within 0 to 2.
     */
    private final TextView[] potTabs = new TextView[3];
    private int potTab = 0;
    private final int[] buffLeft = {-1, -1, -1, -1, -1, -1};
    private final TextView[] feedChips = new TextView[5];
    private int partyRows = -1;
    private int leftWin = 1;
    /**
     * Insertion order is kept, so iterating the tiles follows the order they were added.
     */
    private final LinkedHashMap<String, TextView> tiles = new LinkedHashMap<>();
    private final ArrayList<String> defaultOrder = new ArrayList<>();
    private final ArrayList<String> menuOrder = new ArrayList<>();
    private final List<View> custom = new ArrayList<>();
    private final HashMap<View, int[]> base = new HashMap<>();
    private final HashMap<View, View> follows = new HashMap<>();
    private final float[] topSent = new float[4];
    private final float[] questSent = new float[4];

    /**
     * Final, so every constructor must assign all three.
     */
    private final float dp, scale, alpha;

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
        game.add(bonusPill);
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

    static int shownPage() { return qsPage; }     // which hud page is currently shown

    void hudPeace(boolean peaceful) {
        if (peaceTab != null)
            peaceTab.set(ActionIcons.get(peaceful ? 5 : 6, 160), peaceful ? "PEACE" : "BATTLE");
    }

    void chatLine(String text, int mode) {
        if (chatLog != null) chatLog.add(text, mode);
        if (chatBubble != null && text != null && !text.trim().isEmpty() && !CylavikActivity.chatShown()) {
            chatUnread++;
            chatBubble.setBadge(chatUnread > 99 ? "99+" : String.valueOf(chatUnread));
        }
    }

    void chatRead() {   // the panel opened: the messages are seen
        chatUnread = 0;
        if (chatBubble != null) chatBubble.setBadge("");
    }

    void chatTyping(boolean typing) {
        if (chatLog != null) chatLog.setTyping(typing);
    }
    private void sendChatMode() { CylavikActivity.nativeCommand(10 + (chatMode == 3 ? 0 : chatMode)); if (chatLog != null) chatLog.setMode(chatMode); chatView.icon(chatMode == 1 ? Ui.IconType.EYE_OFF : Ui.IconType.EYE); chatView.setAlpha(chatMode == 1 ? 0.55f : chatMode == 2 ? 1.0f : 0.75f); chatView.invalidate(); }

    void questTracker(String info) {
        if (questTracker != null) {
            questTracker.show(info);
            if (hidden || leftWin != 1 || userHidden(questTracker)) questTracker.setVisibility(GONE);
        }
        walkStop(info);
    }

    /* Shows a "Going to X" banner with a STOP tap for the tracker's "N" line; hides it when there is none. */
    private void walkStop(String info) {
        String dest = null;
        if (info != null) for (String ln : info.split("\n")) if (ln.startsWith("N\t")) { dest = ln.substring(2).replace('\u0001', ' ').trim(); break; }
        if (dest == null) { if (walkStop != null) walkStop.setVisibility(GONE); return; }
        if (walkStop == null) {
            Context ctx = getContext();
            walkStop = new TextView(ctx);
            walkStop.setTextColor(Color.WHITE);
            walkStop.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            walkStop.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenH() * 0.034f);
            walkStop.setGravity(Gravity.CENTER);
            walkStop.setSingleLine(true);
            walkStop.setEllipsize(TextUtils.TruncateAt.END);
            walkStop.setMaxWidth((int) (screenW() * 0.50f));
            int ph = (int) (screenH() * 0.030f), pv = (int) (screenH() * 0.014f);
            walkStop.setPadding(ph, pv, ph, pv);
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFD8583C, 0xFF8A2E1E});
            bg.setCornerRadius(screenH() * 0.05f);
            bg.setStroke(Math.max(1, (int) (dp * 1.5f)), 0xFFFFC2B0);
            walkStop.setBackground(bg);
            Ui.pressEffect(walkStop);
            walkStop.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { CylavikActivity.nativeText(252, "0"); walkStop.setVisibility(GONE); }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = (int) (screenH() * 0.16f);
            addView(walkStop, lp);
        }
        walkStop.setText("\u25A0  STOP   \u00B7   Going to " + dest);
        walkStop.setVisibility(VISIBLE);
        walkStop.bringToFront();
    }

    // Size of the game picture, or of the display while it is not known.
    private float screenW() { return CylavikActivity.picW > 0 ? CylavikActivity.picW : getResources().getDisplayMetrics().widthPixels; }
    private float screenH() { return CylavikActivity.picH > 0 ? CylavikActivity.picH : getResources().getDisplayMetrics().heightPixels; }

    /* A game-HUD control whose diameter is a fraction of the view HEIGHT, placed so the
       circle's centre lands on (fx,fy) as a fraction of the view. */
    private void placeAt(View v, float fx, float fy, float diaF) {
        int d = (int) (diaF * scale * screenH());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(d, d, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = (int) (fx * screenW() - d / 2f);
        lp.topMargin  = (int) (fy * screenH() - d / 2f);
        v.setAlpha(alpha); addView(v, lp); game.add(v); customizable(v);
    }

    /* Layout for a view at fractional bounds of the screen. */
    private FrameLayout.LayoutParams rectParams(float x0, float y0, float x1, float y1) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) ((x1 - x0) * screenW()), (int) ((y1 - y0) * screenH()), Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = (int) (x0 * screenW()); lp.topMargin = (int) (y0 * screenH());
        return lp;
    }
    private void placeRect(View v, float x0, float y0, float x1, float y1) {
        v.setAlpha(alpha); addView(v, rectParams(x0, y0, x1, y1)); game.add(v); customizable(v);
    }

    private FrameLayout.LayoutParams lp(float dpSize, int gravity, float mx, float my) {
        int sz = (int) (dpSize * scale * dp);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sz, sz, gravity);
        int x = (int) (mx * scale * dp), y = (int) (my * scale * dp);
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) p.rightMargin = x; else p.leftMargin = x;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) p.bottomMargin = y;
        else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) p.topMargin = y;
        else p.topMargin = y;
        return p;
    }

    private void place(View v, float dpSize, int gravity, float mx, float my) {
        v.setAlpha(alpha); addView(v, lp(dpSize, gravity, mx, my)); game.add(v);
    }

    /* A press-and-hold button that sends the real keypress to the game. */
    private Ui.RoundButton key(final Ui.RoundButton b, final int code) {
        b.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return press(b, e, code); }
        });
        return b;
    }

    /* An empty item slot does not send its keypress; it is handed to emptySlot() instead. */
    private Ui.RoundButton itemKey(final Ui.RoundButton b, final int code, final int i) {
        b.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (i < hudItem.length && hudItem[i] < 0)
                    return emptySlot(b, e, 37, "Bag: tap an item, then Q W E A S D to put it on a slot");
                return press(b, e, code);
            }
        });
        return b;
    }

    /* Sends key DOWN the instant the finger lands and key UP on release or cancel,
       like holding the real key. */
    private boolean press(final Ui.RoundButton b, MotionEvent e, int code) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                b.setDown(true);
                b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                SDLActivity.onNativeKeyDown(code);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                b.setDown(false);
                SDLActivity.onNativeKeyUp(code);
                break;
        }
        return true;
    }

    /* A full key press: down, then up. */
    private void tap(int code) {
        SDLActivity.onNativeKeyDown(code);
        SDLActivity.onNativeKeyUp(code);
    }

    private boolean aimSkill(final Ui.RoundButton b, MotionEvent e, final int i) {
        final float rxn = e.getRawX(), ryn = e.getRawY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                b.setDown(true);
                b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                aiming = false; aimFired = false; aimDownX = rxn; aimDownY = ryn;
                if (aimHold != null) removeCallbacks(aimHold);
                postDelayed(aimHold = new Runnable() {
                    @Override public void run() {
                        if (aiming || aimFired) return;
                        aimFired = true;                // held still: cast at once
                        tap(SKILL_KEYS[i]);
                    }
                }, HOLD_MS);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!aiming && !aimFired && Math.hypot(rxn - aimDownX, ryn - aimDownY) > b.getWidth() * 0.7f) {
                    aiming = true;                      // dragged off the slot: aim
                    if (aimHold != null) removeCallbacks(aimHold);
                    b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                if (aiming) {
                    // Near the slot, or over the right side of the screen, the drag sets a
                    // direction; anywhere else it sets a point.
                    boolean dir = Math.hypot(rxn - aimDownX, ryn - aimDownY) < b.getWidth() * 4.5f
                               || rxn > screenW() * 0.62f;
                    aimDir = dir;
                    if (dir) {
                        if (aimMark != null) aimMark.setVisibility(GONE);
                        showAimLine((float) Math.atan2(ryn - aimDownY, rxn - aimDownX));
                        long tMv = SystemClock.uptimeMillis();
                        if (tMv - aimPreviewAt > 120) {     // preview at most every 120 ms
                            aimPreviewAt = tMv;
                            int d100 = (int) Math.round(Math.toDegrees(Math.atan2(ryn - aimDownY, rxn - aimDownX)) * 100);
                            CylavikActivity.nativeSkill(CAST_PREVIEW, i, d100);
                        }
                    } else {
                        if (aimLine != null) aimLine.setVisibility(GONE);
                        showAim(rxn, ryn);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                b.setDown(false);
                if (aimHold != null) removeCallbacks(aimHold);
                if (aimMark != null) aimMark.setVisibility(GONE);
                if (aimLine != null) aimLine.setVisibility(GONE);
                if (aiming && aimDir) {
                    // cast along the final direction
                    int th = (int) Math.round(Math.toDegrees(
                        Math.atan2(ryn - aimDownY, rxn - aimDownX)) * 100);
                    CylavikActivity.nativeSkill(CAST_REQ, i, th);
                } else if (aiming) {
                    int vx = Math.max(0, Math.min(10000, (int) (rxn / screenW() * 10000)));
                    int vy = Math.max(0, Math.min(10000, (int) (ryn / screenH() * 10000)));
                    int xy = (vx << 16) | vy;           // point cast, 0..10000 viewport coords
                    CylavikActivity.nativeSkill(24, i, xy);
                } else if (!aimFired) {
                    tap(SKILL_KEYS[i]);
                }
                aiming = false; aimFired = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                b.setDown(false);
                if (aimHold != null) removeCallbacks(aimHold);
                if (aimMark != null) aimMark.setVisibility(GONE);
                if (aimLine != null) aimLine.setVisibility(GONE);
                aiming = false; aimFired = true;
                break;
        }
        return true;
    }

    /* Shows the aim direction as a line with an arrowhead, drawn from near the
       screen centre along the aim angle. */
    private void showAimLine(float ang) {
        final float dPx = dp;
        aimAngle = ang;
        if (aimLine == null) {
            aimLine = new View(getContext()) {
                private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) {
                    float w = getWidth(), h = getHeight();
                    float x0 = w * 0.5f, y0 = h * 0.52f;        // start, near centre
                    float len = h * 0.38f;
                    float x1 = x0 + (float) Math.cos(aimAngle) * len;
                    float y1 = y0 + (float) Math.sin(aimAngle) * len;
                    p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
                    p.setColor(0x55FF4040); p.setStrokeWidth(14 * dPx);
                    c.drawLine(x0, y0, x1, y1, p);               // soft halo
                    p.setColor(0xEEFF4040); p.setStrokeWidth(4 * dPx);
                    c.drawLine(x0, y0, x1, y1, p);               // the line itself
                    float head = aimAngle, ww = 2.6f;            // small arrowhead barbs at the end
                    float bl = 18 * dPx;
                    c.drawLine(x1, y1, x1 + (float) Math.cos(head + ww) * bl, y1 + (float) Math.sin(head + ww) * bl, p);
                    c.drawLine(x1, y1, x1 + (float) Math.cos(head - ww) * bl, y1 + (float) Math.sin(head - ww) * bl, p);
                }
            };
            aimLine.setClickable(false);
            addView(aimLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        aimLine.setVisibility(VISIBLE); aimLine.invalidate();
    }

    /* Reticle view following the finger (added once, reused). */
    private void showAim(float rx, float ry) {
        final float dPx = dp;
        if (aimMark == null) {
            View v = new View(getContext()) {
                private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) {
                    float w = getWidth(), h = getHeight();
                    float r = Math.min(w, h) / 2f - 2 * dPx;
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3 * dPx);
                    p.setColor(0xEEFF4040);
                    c.drawCircle(w / 2f, h / 2f, r, p);
                    float g = r * 0.4f;
                    c.drawLine(w / 2f, h / 2f - r - 2 * dPx, w / 2f, h / 2f - g, p);
                    c.drawLine(w / 2f, h / 2f + g, w / 2f, h / 2f + r + 2 * dPx, p);
                    c.drawLine(w / 2f - r - 2 * dPx, h / 2f, w / 2f - g, h / 2f, p);
                    c.drawLine(w / 2f + g, h / 2f, w / 2f + r + 2 * dPx, h / 2f, p);
                }
            };
            aimMark = v;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int) (56 * dPx), (int) (56 * dPx));
            addView(v, lp);
        }
        aimMark.setVisibility(VISIBLE);
        aimMark.bringToFront();
        aimMark.setX(rx - aimMark.getLayoutParams().width / 2f);
        aimMark.setY(ry - aimMark.getLayoutParams().height / 2f);
    }

    void setSkillArmed(boolean on) {
        for (int i = 0; i < skills.length; i++) skills[i].setArmed(on && i == lastSkill);
    }

    void hudIcon(int kind, int id, Bitmap b) {  // an icon arrived for a slot
        ICONS.put(((long) kind << 32) | (id & 0xffffffffL), b);
        hudRefresh();
    }
    void hudState(int[] skillId, float[] cool, float[] maxc, int[] itemId, int[] itemQty, boolean an, int page) {
        if (pageButton != null && page != skillPage) { skillPage = page; pageButton.small(String.valueOf(page + 1)); pageButton.invalidate(); }
        hudSkill = skillId; hudItem = itemId;
        boolean changed = page != qsPage || !Arrays.equals(skillId, qsSkill) || !Arrays.equals(itemId, qsItem);
        qsSkill = skillId; qsItem = itemId; qsPage = page; if (changed && onSlots != null) onSlots.run();   // tell an open grid
        for (int i = 0; i < 10 && i < skillId.length; i++) {
            float frac = maxc[i] > 0 ? cool[i] / maxc[i] : 0f;
            skills[i].setCooldown(skillId[i] < 0 ? 0f : frac, skillId[i] < 0 ? 0f : cool[i]);
        }
        for (int i = 0; i < items.length && i < itemId.length; i++) {
            if (items[i] != null) items[i].setCount(itemId[i] < 0 ? "" : String.valueOf(itemQty[i]));
        }
        autoBar.setOn(an);
        hudRefresh();
    }

    /* The tile shows the action it does (walking -> "Run", running -> "Walk"). */
    void hudRun(boolean walking) {
        if (runButton == null) return;
        runButton.picture(ActionIcons.get(walking ? 2 : 3, 192)).small(walking ? "Run" : "Walk");
        runButton.invalidate();
    }
    /* 0 hides the button, 2 shows "GET OFF", any other state "RIDE". */
    void hudVehicle(int state) {
        if (rideButton == null) {
            if (state == 0) return;
            Context ctx = getContext();
            float d = ctx.getResources().getDisplayMetrics().density;
            rideButton = new TextView(ctx);
            rideButton.setTextColor(0xFFF2E3B8);
            rideButton.setTextSize(14);
            rideButton.setTypeface(Typeface.DEFAULT_BOLD);
            rideButton.setGravity(Gravity.CENTER);
            rideButton.setPadding((int) (14 * d), (int) (6 * d), (int) (14 * d), (int) (6 * d));
            rideButton.setBackground(Ui.box(0xE0141820, 0xFFC9A85A, 10 * d, 1.5f * d));
            rideButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { CylavikActivity.nativeText(164, ""); }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
            lp.leftMargin = (int) (Math.max(screenW(), screenH()) * 0.355f);
            lp.topMargin = (int) (Math.min(screenW(), screenH()) * 0.665f);
            addView(rideButton, lp);
        }
        rideButton.setText(state == 2 ? "GET OFF" : "RIDE");
        rideButton.setVisibility(state == 0 ? GONE : VISIBLE);
    }

    void hudQuestAlarm(boolean on) { if (questButton != null) questButton.setDot(on); }

    /** Shows the talk button for the nearby NPC, or hides it when the name is null or empty. */
    void hudNearNpc(String name) {
        // Built on the first call only; later calls just change the text and visibility.
        if (talkButton == null) {
            Context cx = getContext();
            float dp = cx.getResources().getDisplayMetrics().density;
            talkButton = new TextView(cx);
            talkButton.setTextColor(0xFFF2E3B8);
            talkButton.setTextSize(15);
            talkButton.setTypeface(Typeface.DEFAULT_BOLD);
            talkButton.setGravity(Gravity.CENTER);
            talkButton.setPadding((int) (16 * dp), (int) (6 * dp), (int) (18 * dp), (int) (6 * dp));
            talkButton.setBackground(Ui.box(0xE0141820, 0xFFC9A85A, 10 * dp, 1.5f * dp));
            talkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CylavikActivity.nativeCommand(64);
                }
            });
            Ui.pressEffect(talkButton);
            FrameLayout.LayoutParams lpkt = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lpkt.topMargin = (int) (screenH() * 0.24f);
            addView(talkButton, lpkt);
        }
        boolean show = name != null && !name.isEmpty();
        if (show) {
            // Only the "TALK" label gets the highlight color.
            SpannableStringBuilder sp = new SpannableStringBuilder("TALK   " + name);
            // Characters 0 to 4 cover "TALK" only, not the name.
            sp.setSpan(new ForegroundColorSpan(0xFFFFD75E), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            talkButton.setText(sp);
        }
        talkButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The pet potion line; a negative slot turns it off and keeps the last line. */
    void hudPetPotion(int slot, int id, int grade) {
        // The last slot, id and grade stay stored and are still passed to the bar while the line
        // is off.
        petPotOn = slot >= 0;
        if (slot >= 0) {
            petLine[0] = slot;
            petLine[1] = id;
            petLine[2] = grade;
        }
        if (autoPot != null) autoPot.set(petPotOn, petLine);
        // Repaints only while the panel is attached to a parent.
        if (potPanel != null && potPanel.getParent() != null) paintPotPanel();
    }

    /** Master switch of the auto-pot. */
    void hudAutoPotOn(boolean on) {
        if (autoPot != null) autoPot.setMaster(on);
        if (potPanel != null && potPanel.getParent() != null) paintPotPanel();
    }

    /** The pet card's bars. */
    void hudPet(int hp, int mp) {
        if (petCard != null) petCard.set(hp, mp);
    }

    private void showPotTab(int tab) {
        potTab = tab;
        if (potSecs != null) for (int i = 0; i < potSecs.length; i++)
            potSecs[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
        // A tab taller than the screen scrolls instead of running off it:
        // the ScrollView is capped at what fits, never below 80dp.
        if (potScroll != null) {
            // Reset before measuring, so a cap from an earlier tab does not shrink this tab's
            // natural height.
            potScroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            potPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int natural = potPanel.getMeasuredHeight();
            int avail = (int) (screenH() - dp * 8);
            if (natural > avail) potScroll.getLayoutParams().height =
                    Math.max((int) (80 * dp), potScroll.getMeasuredHeight() - (natural - avail));
            potScroll.scrollTo(0, 0);
            potScroll.requestLayout();
        }
        // Place the panel's top at 40% of the screen, moved up as far as
        // needed to fit, but never above 4dp.
        if (potPanel != null && potPanel.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            // Measured again because the scroll height may have just changed above.
            potPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) potPanel.getLayoutParams();
            float want = screenH() * 0.4f;
            float room = screenH() - potPanel.getMeasuredHeight() - dp * 4;
            // E.g. screen 1000px at dp 2 with a 700px panel: want 400, room 292, so top is 292; a
            // panel taller than the screen gives the 8px floor.
            lp.topMargin = (int) Math.max(dp * 4, Math.min(want, room));
            potPanel.setLayoutParams(lp);
        }
        paintTabs();
    }

    /** ● marks an armed tab; the active tab is drawn filled. */
    private void paintTabs() {
        // Order matches the names and the potTabs slots: auto pot, pet feed, buffs.
        boolean[] armed = { autoPot != null && autoPot.isMaster(), autoFeedOn(getContext()),
                buffMask(getContext()) != 0 };
        String[] names = { "AUTO POT", "PET FEED", "BUFFS" };
        for (int i = 0; i < 3; i++) {
            if (potTabs[i] == null) continue;
            boolean on = i == potTab;
            String s = armed[i] ? "\u25CF " + names[i] : names[i];
            SpannableString sp = new SpannableString(s);
            // Colors only the "●" mark, not the tab name.
            if (armed[i]) sp.setSpan(new ForegroundColorSpan(0xFF2EC26A), 0, 1, 0);
            potTabs[i].setText(sp);
            potTabs[i].setTextColor(on ? 0xFF1C1630 : armed[i] ? 0xFFFFFFFF : 0xFFD3C6F5);
            potTabs[i].setBackground(on
                ? Ui.box(0xFFF4C850, 0xFFB98A2C, 8 * dp, 1f * dp)
                : Ui.box(armed[i] ? 0x402E9E5A : 0x40433280,
                         armed[i] ? 0xAA2EC26A : 0x55C9A85A, 8 * dp, 1f * dp));
        }
        // Tells the bar whether pet feed and buffs are armed.
        if (autoPot != null) autoPot.setSupport(armed[1], armed[2]);
    }

    // -- buffs: the server's timers and gold --
    /** Bit i set = auto re-cast for buff i; six buffs. */
    static int buffMask(Context cx) {
        // Only the six low bits are kept, so stored higher bits never reach a buff slot.
        return cx.getSharedPreferences("buffs", 0).getInt("auto", 0) & 0x3f;
    }

    /** "on,secs|on,secs|...;...;gold" — timers per buff slot and the gold amount. */
    void buffState(String data) {
        if (data == null) return;
        String[] p = data.split(";");
        String[] slots = p[0].split("\\|");
        // Extra slots past six are ignored; if fewer come, the later slots keep their old timers.
        for (int i = 0; i < 6 && i < slots.length; i++) {
            String[] f = slots[i].split(",");
            // A slot counts as running only when its flag is "1" and its seconds parse; a missing
            // or bad field turns it off (-1).
            try { buffLeft[i] = "1".equals(f[0]) ? Integer.parseInt(f[1]) : -1; }
            catch (Exception ignored) { buffLeft[i] = -1; }
        }
        // Gold updates only when a third field is present; a bad number leaves the old text. E.g.
        // "1234567" shows "Gold: 1,234,567".
        if (buffGold != null && p.length > 2) try {
            buffGold.setText(String.format(java.util.Locale.US, "Gold: %,d", Long.parseLong(p[2].trim())));
        } catch (Exception ignored) {}
        paintBuffs();
    }

    /** "ON  m:ss" for a running buff, otherwise what it does; AUTO shows the re-cast bit. */
    private void paintBuffs() {
        // Repaints the tabs first so the BUFFS marker follows the current mask.
        paintTabs();
        int bits = buffMask(getContext());
        for (int i = 0; i < 6; i++) {
            if (buffSub[i] != null) {
                boolean on = buffLeft[i] >= 0;
                buffSub[i].setText(on
                    ? String.format(java.util.Locale.US, "ON  %d:%02d", buffLeft[i] / 60, buffLeft[i] % 60)
                    : BUFF_WHAT[i]);
                buffSub[i].setTextColor(on ? 0xFF7DFFA0 : 0xFF8F86B8);
            }
            if (buffAuto[i] != null) {
                boolean a = (bits & (1 << i)) != 0;
                buffAuto[i].setText(a ? "\u2713 AUTO" : "AUTO");
                buffAuto[i].setTextColor(a ? 0xFFFFFFFF : 0xFF8F86B8);
                buffAuto[i].setBackground(a
                    ? Ui.box(0xFF2E9E5A, 0xFFF4C850, 7 * dp, 1.5f * dp)
                    : Ui.box(0x40433280, 0x55C9A85A, 7 * dp, 1f * dp));
            }
        }
    }

    // -- auto-feed --
    /** Feed threshold, at least 5 (default 50). */
    static int autoFeedAt(Context cx) {
        // A stored value below 5 reads as 5.
        return Math.max(5, cx.getSharedPreferences("autofeed", 0).getInt("at", 50));
    }
    static boolean autoFeedOn(Context cx) {
        return cx.getSharedPreferences("autofeed", 0).getBoolean("on", false);
    }
    /** Stores the switch and sends "on threshold" to the native side. */
    static void autoFeed(Context cx, boolean on) {
        cx.getSharedPreferences("autofeed", 0).edit().putBoolean("on", on).apply();
        // E.g. switching on with the default threshold sends "1 50".
        CylavikActivity.nativeText(297, (on ? "1" : "0") + " " + autoFeedAt(cx));
    }

    /** Opens the auto-support panel (auto pot, pet feed and shaman buffs tabs), building it on first use. */
    private void openAutoPot() {
        // Without a pet that has the skill, the panel is neither built nor shown. Only a long
        // toast appears.
        if (!petPotOn) {
            Toast.makeText(getContext(),
                    "Summon a pet that has the Auto Use Potion skill (Pet window: its skill) to use Auto Pot.", 1)
                    .show();
            return;
        }
        Context context = getContext();
        // Built once. Later opens reuse the same views and only repaint, and the last chosen tab
        // is restored through potTab.
        if (this.potPanel == null) {
            float dp = this.dp;
            (this.potPanel = new LinearLayout(context)).setOrientation(1);
            this.potPanel.setClickable(true);
            int pad10 = (int) (dp * 10.0F);
            float px7 = 7.0F * dp;
            int pad7 = (int) px7;
            float px8 = dp * 8.0F;
            int pad8 = (int) px8;
            this.potPanel.setPadding(pad10, pad7, pad10, pad8);
            float px12 = dp * 12.0F;
            this.potPanel.setBackground(Ui.box(-267252190, -3561382, px12, dp * 1.5F));
            this.potPanel.setElevation(px12);

            // Header: title and close cross.
            TextView title = new TextView(context);
            title.setText("AUTO SUPPORT");
            title.setTextColor(-735152);
            title.setTextSize(13.0F);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout header = new LinearLayout(context);
            header.setGravity(16);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
            TextView closeCross = new TextView(context);
            closeCross.setText("\u2715");
            closeCross.setTextColor(-735152);
            closeCross.setTextSize(15.0F);
            closeCross.setTypeface(Typeface.DEFAULT_BOLD);
            float px2 = 2.0F * dp;
            int pad2 = (int) px2;
            int pad4 = (int) (dp * 4.0F);
            closeCross.setPadding((int) px12, pad2, pad4, pad2);
            closeCross.setOnClickListener(v -> closeAutoPot());
            header.addView(closeCross);
            this.potPanel.addView(header);

            // Auto pot master switch.
            LinearLayout masterRow = new LinearLayout(context);
            float px1 = dp * 1.0F;
            int pad1 = (int) px1;
            masterRow.setPadding(0, pad4, 0, pad1);
            for (int k = 0; k < 2; k++) {
                boolean wantOn = k == 0;
                TextView toggle = new TextView(context);
                toggle.setText(wantOn ? "ON" : "OFF");
                toggle.setTextSize(11.5F);
                toggle.setTypeface(Typeface.DEFAULT_BOLD);
                toggle.setGravity(17);
                toggle.setPadding(0, pad4, 0, pad4);
                toggle.setOnClickListener(v -> {
                    // Command 74 carries no on/off value. It is sent only when the requested state
                    // differs from the current one. Pressing the side that is already selected
                    // just repaints.
                    if (autoPot != null && autoPot.isMaster() != wantOn) {
                        CylavikActivity.nativeCommand(74);
                        autoPot.setMaster(wantOn);
                    }
                    paintPotPanel();
                });
                Ui.pressEffect(toggle);
                LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                if (k == 1) {
                    toggleParams.leftMargin = (int) (dp * 6.0F);
                }
                masterRow.addView(toggle, toggleParams);
                if (wantOn) {
                    potOn = toggle;
                } else {
                    potOff = toggle;
                }
            }
            this.potPanel.addView(masterRow);
            TextView potHint = new TextView(context);
            potHint.setText("Drinks your Q-D slot potions when you go under:");
            potHint.setTextColor(-4673320);
            potHint.setTextSize(10.0F);
            int pad5 = (int) (5.0F * dp);
            potHint.setPadding(0, pad2, 0, pad5);
            this.potPanel.addView(potHint);

            // One row of threshold chips per HP / MP / SP.
            String[] barNames = {"HP", "MP", "SP"};
            int[] barColors = {-34182, -8736513, -8527729};
            for (int bar = 0; bar < 3; bar++) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(16);
                row.setPadding(0, pad2, 0, pad2);
                TextView barLabel = new TextView(context);
                barLabel.setText(barNames[bar]);
                barLabel.setTextColor(barColors[bar]);
                barLabel.setTextSize(11.5F);
                barLabel.setTypeface(Typeface.DEFAULT_BOLD);
                row.addView(barLabel, new LinearLayout.LayoutParams((int) (dp * 28.0F), -2));
                // One chip per step in each row. paintPotPanel can index potChips[bar][s] in the
                // same order as PET_STEPS.
                potChips[bar] = new TextView[PET_STEPS.length];
                for (int s = 0; s < PET_STEPS.length; s++) {
                    int step = PET_STEPS[s];
                    TextView chip = new TextView(context);
                    chip.setText(step > 0 ? step * 10 + "%" : "OFF");
                    chip.setTextSize(10.0F);
                    chip.setTypeface(Typeface.DEFAULT_BOLD);
                    chip.setGravity(17);
                    int pad3 = (int) (3.0F * dp);
                    chip.setPadding(pad5, pad3, pad5, pad3);
                    // Lambdas need an effectively final copy of the loop counter. The same applies
                    // to `buff` and `tab` below.
                    int line = bar;
                    chip.setOnClickListener(v -> {
                        // Index 0 is HP, 1 is MP and 2 is SP. Message 292 then sends the three
                        // steps space-separated, e.g. "3 0 5".
                        petLine[line] = step;
                        paintPotPanel();
                        if (autoPot != null) {
                            // Passes the pet flag and all three current steps, not just the
                            // changed bar.
                            autoPot.set(petPotOn, petLine);
                        }
                        CylavikActivity.nativeText(292, petLine[0] + " " + petLine[1] + " " + petLine[2]);
                    });
                    Ui.pressEffect(chip);
                    LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                    chipParams.leftMargin = pad3;
                    row.addView(chip, chipParams);
                    potChips[bar][s] = chip;
                }
                this.potPanel.addView(row);
            }
            // Children before this index belong to the auto pot section.
            int childCount = this.potPanel.getChildCount();
            View divider = new View(context);
            divider.setBackgroundColor(1439279194);
            // Kept at least one pixel so the divider stays visible when dp is below 1.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, pad1));
            dividerParams.topMargin = pad7;
            dividerParams.bottomMargin = pad5;
            this.potPanel.addView(divider, dividerParams);

            // Pet feed section.
            TextView feedTitle = new TextView(context);
            feedTitle.setText("PET FEED");
            feedTitle.setTextColor(-735152);
            feedTitle.setTextSize(12.0F);
            feedTitle.setTypeface(Typeface.DEFAULT_BOLD);
            this.potPanel.addView(feedTitle);
            TextView feedHint = new TextView(context);
            feedHint.setText("Your summoned pet eats pet food from your bag when it is hungry.");
            feedHint.setTextColor(-4673320);
            feedHint.setTextSize(10.0F);
            feedHint.setPadding(0, pad2, 0, pad4);
            this.potPanel.addView(feedHint);
            LinearLayout feedRow = new LinearLayout(context);
            for (int k = 0; k < 2; k++) {
                boolean wantOn = k == 0;
                TextView toggle = new TextView(context);
                toggle.setText(wantOn ? "ON" : "OFF");
                toggle.setTextSize(11.5F);
                toggle.setTypeface(Typeface.DEFAULT_BOLD);
                toggle.setGravity(17);
                toggle.setPadding(0, pad4, 0, pad4);
                toggle.setOnClickListener(v -> {
                    // The feed state itself is changed in autoFeed. Here the panel is only
                    // repainted afterwards.
                    autoFeed(getContext(), wantOn);
                    paintPotPanel();
                });
                Ui.pressEffect(toggle);
                LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                if (k == 1) {
                    toggleParams.leftMargin = (int) (dp * 6.0F);
                }
                feedRow.addView(toggle, toggleParams);
                if (wantOn) {
                    feedOn = toggle;
                } else {
                    feedOff = toggle;
                }
            }
            this.potPanel.addView(feedRow);
            LinearLayout feedAtRow = new LinearLayout(context);
            feedAtRow.setGravity(16);
            int pad6 = (int) (dp * 6.0F);
            feedAtRow.setPadding(0, pad6, 0, 0);
            TextView feedUnder = new TextView(context);
            feedUnder.setText("Feed under");
            feedUnder.setTextColor(-4673320);
            feedUnder.setTextSize(10.5F);
            feedAtRow.addView(feedUnder, new LinearLayout.LayoutParams(-2, -2));
            for (int a = 0; a < FEED_AT.length; a++) {
                int at = FEED_AT[a];
                TextView chip = new TextView(context);
                chip.setText(at + "%");
                chip.setTextSize(10.5F);
                chip.setTypeface(Typeface.DEFAULT_BOLD);
                chip.setGravity(17);
                int pad3 = (int) (3.0F * dp);
                chip.setPadding(pad6, pad3, pad6, pad3);
                chip.setOnClickListener(v -> {
                    // The chosen threshold is saved before the message, so the "at" preference and
                    // the value sent agree. Message 297 has the form "1 30": the feed on flag,
                    // then the percent.
                    getContext().getSharedPreferences("autofeed", 0).edit().putInt("at", at).apply();
                    CylavikActivity.nativeText(297, (autoFeedOn(getContext()) ? "1" : "0") + " " + at);
                    paintPotPanel();
                });
                Ui.pressEffect(chip);
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                chipParams.leftMargin = pad4;
                feedAtRow.addView(chip, chipParams);
                feedChips[a] = chip;
            }
            this.potPanel.addView(feedAtRow);

            // Move everything below the header into the pot and feed sections; the divider is dropped.
            LinearLayout potSection = new LinearLayout(context);
            LinearLayout feedSection = new LinearLayout(context);
            potSection.setOrientation(1);
            feedSection.setOrientation(1);
            ArrayList<View> moved = new ArrayList<>();
            // Always removes index 1 until only the header is left. Removing index 0 would move
            // the header into a section.
            while (this.potPanel.getChildCount() > 1) {
                View child = this.potPanel.getChildAt(1);
                this.potPanel.removeViewAt(1);
                moved.add(child);
            }
            // The header stays at index 0, so moved item k was panel child k + 1. The item whose
            // original index equals childCount is the divider, and it is skipped.
            for (int k = 0; k < moved.size(); k++) {
                int index = k + 1;
                if (index < childCount) {
                    potSection.addView(moved.get(k));
                } else if (index > childCount) {
                    feedSection.addView(moved.get(k));
                }
            }

            // Shaman buffs section.
            LinearLayout buffSection = new LinearLayout(context);
            buffSection.setOrientation(1);
            LinearLayout buffHeader = new LinearLayout(context);
            buffHeader.setGravity(16);
            TextView buffTitle = new TextView(context);
            buffTitle.setText("SHAMAN BUFFS  Lv 9");
            buffTitle.setTextColor(-735152);
            buffTitle.setTextSize(14.0F);
            buffTitle.setTypeface(Typeface.DEFAULT_BOLD);
            buffHeader.addView(buffTitle, new LinearLayout.LayoutParams(0, -2, 1.0F));
            (buffGold = new TextView(context)).setTextColor(-4673320);
            buffGold.setTextSize(12.0F);
            buffHeader.addView(buffGold);
            buffSection.addView(buffHeader);
            TextView buffHint = new TextView(context);
            buffHint.setText("1,000 gold each \u00b7 any map \u00b7 AUTO buys it again when it runs out");
            buffHint.setTextColor(-4673320);
            buffHint.setTextSize(11.5F);
            buffHint.setPadding(0, pad1, 0, pad2);
            buffSection.addView(buffHint);
            for (int b = 0; b < 6; b++) {
                LinearLayout buffRow = new LinearLayout(context);
                buffRow.setGravity(16);
                buffRow.setPadding(pad8, pad5, pad8, pad5);
                buffRow.setBackground(Ui.box(809710208, 868853850, px8, px1));
                View swatch = new View(context);
                swatch.setBackground(Ui.box(BUFF_COLOR[b], 0, px2, 0.0F));
                buffRow.addView(swatch, new LinearLayout.LayoutParams(pad5, (int) (30.0F * dp)));
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(1);
                texts.setPadding(pad8, 0, pad6, 0);
                TextView buffName = new TextView(context);
                buffName.setText(BUFF_NAME[b]);
                buffName.setTextColor(-1);
                buffName.setTextSize(14.0F);
                buffName.setTypeface(Typeface.DEFAULT_BOLD);
                texts.addView(buffName);
                buffSub[b] = new TextView(context);
                buffSub[b].setText(BUFF_WHAT[b]);
                buffSub[b].setTextColor(-7371080);
                buffSub[b].setTextSize(11.5F);
                texts.addView(buffSub[b]);
                buffRow.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
                TextView buy = new TextView(context);
                buy.setText("BUY 1,000");
                buy.setTextColor(-14936528);
                buy.setTextSize(13.0F);
                buy.setTypeface(Typeface.DEFAULT_BOLD);
                buy.setGravity(17);
                buy.setPadding(pad10, pad7, pad10, pad7);
                buy.setBackground(Ui.box(-735152, -4617684, px7, px1));
                int buff = b;
                buy.setOnClickListener(v -> {
                    v.performHapticFeedback(1);
                    // Sends a one-time purchase of this buff as "B" plus its index, e.g. "B2".
                    CylavikActivity.nativeText(298, "B" + buff);
                });
                Ui.pressEffect(buy);
                buffRow.addView(buy);
                buffAuto[b] = new TextView(context);
                buffAuto[b].setText("AUTO");
                buffAuto[b].setTextSize(13.0F);
                buffAuto[b].setTypeface(Typeface.DEFAULT_BOLD);
                buffAuto[b].setGravity(17);
                buffAuto[b].setPadding(pad10, pad7, pad10, pad7);
                buffAuto[b].setOnClickListener(v -> {
                    v.performHapticFeedback(1);
                    // Toggle this buff's bit in the saved auto mask.
                    int mask = buffMask(getContext()) ^ 1 << buff;
                    getContext().getSharedPreferences("buffs", 0).edit().putInt("auto", mask).apply();
                    // The whole mask is sent as a decimal string, e.g. "5", not just the flipped
                    // bit.
                    CylavikActivity.nativeText(299, String.valueOf(mask));
                    paintBuffs();
                });
                Ui.pressEffect(buffAuto[b]);
                LinearLayout.LayoutParams autoParams = new LinearLayout.LayoutParams(-2, -2);
                autoParams.leftMargin = pad6;
                buffRow.addView(buffAuto[b], autoParams);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = pad5;
                buffSection.addView(buffRow, rowParams);
            }
            // The order here is the tab order. Tab t refers to potSecs[t], so tabNames must follow
            // the same order.
            this.potSecs = new View[]{potSection, feedSection, buffSection};

            // Tab strip.
            LinearLayout tabRow = new LinearLayout(context);
            tabRow.setPadding(0, pad4, 0, pad4);
            String[] tabNames = {"AUTO POT", "PET FEED", "BUFFS"};
            for (int t = 0; t < 3; t++) {
                potTabs[t] = new TextView(context);
                potTabs[t].setText(tabNames[t]);
                potTabs[t].setTextSize(13.5F);
                potTabs[t].setTypeface(Typeface.DEFAULT_BOLD);
                potTabs[t].setGravity(17);
                potTabs[t].setPadding(0, pad8, 0, pad8);
                int tab = t;
                potTabs[t].setOnClickListener(v -> {
                    v.performHapticFeedback(1);
                    showPotTab(tab);
                });
                Ui.pressEffect(potTabs[t]);
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                if (t > 0) {
                    tabParams.leftMargin = pad6;
                }
                tabRow.addView(potTabs[t], tabParams);
            }
            this.potPanel.addView(tabRow);
            (potScroll = new ScrollView(context)).setVerticalScrollBarEnabled(true);
            potScroll.setScrollbarFadingEnabled(false);
            LinearLayout sections = new LinearLayout(context);
            sections.setOrientation(1);
            for (View section : this.potSecs) {
                // All three sections share one scroll view at a fixed 380 dp width, matching the
                // scroll view itself.
                sections.addView(section, new LinearLayout.LayoutParams((int) (380.0F * dp), -2));
            }
            potScroll.addView(sections);
            this.potPanel.addView(potScroll, new LinearLayout.LayoutParams((int) (380.0F * dp), -2));
            // Runs before the CLOSE button exists. It only concerns the tabs and the sections.
            showPotTab(potTab);
            TextView closeButton = new TextView(context);
            closeButton.setText("CLOSE");
            closeButton.setTextColor(-14936528);
            closeButton.setTextSize(11.5F);
            closeButton.setTypeface(Typeface.DEFAULT_BOLD);
            closeButton.setGravity(17);
            closeButton.setPadding(pad8, pad4, pad8, pad4);
            closeButton.setBackground(Ui.box(-735152, -4617684, px8, px1));
            closeButton.setOnClickListener(v -> closeAutoPot());
            Ui.pressEffect(closeButton);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, -2);
            closeParams.topMargin = pad6;
            this.potPanel.addView(closeButton, closeParams);
        }
        paintPotPanel();
        paintBuffs();
        // "O" is sent on every open, including reopening the already built panel.
        CylavikActivity.nativeText(298, "O");
        if (this.potPanel.getParent() == null) {
            // Place the panel near the screen centre, kept inside the screen edges.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 51);
            // Both specs use mode 0 (UNSPECIFIED), so the panel reports its natural size before it
            // is attached. The margins below need that size.
            this.potPanel.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            // Left edge is the smaller of 36% of screen width and the position that keeps the
            // right edge 8 dp inside, but never less than 8 dp. With screen 2000 px, panel 1000 px
            // and dp 2: min(720, 984) = 720. A panel wider than the screen sits at 16 px.
            params.leftMargin = (int) Math.max(this.dp * 8.0F,
                    Math.min(screenW() * 0.36F, screenW() - this.potPanel.getMeasuredWidth() - this.dp * 8.0F));
            // Same clamp vertically, starting from 40% of screen height.
            params.topMargin = (int) Math.max(this.dp * 8.0F,
                    Math.min(screenH() * 0.4F, screenH() - this.potPanel.getMeasuredHeight() - this.dp * 8.0F));
            addView(this.potPanel, params);
        }
        // Also runs when the panel is already attached, so it stays above other overlay children.
        this.potPanel.bringToFront();
    }

    /**
     * Detaches the panel but keeps it for reuse. "C" is sent only when the panel was actually
     * showing, so a second close sends nothing.
     */
    private void closeAutoPot() {
        LinearLayout potPanel = this.potPanel;
        if (potPanel != null && potPanel.getParent() != null) {
            removeView(this.potPanel);
            CylavikActivity.nativeText(298, "C");
        }
    }

    private void paintPotPanel() {
        paintTabs();
        if (potOn != null && autoPot != null) {
            boolean master = autoPot.isMaster();
            potOn.setTextColor(master ? 0xFFFFFFFF : 0xFF8F86B8);
            potOn.setBackground(master ? Ui.box(0xFF2E9E5A, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
            potOff.setTextColor(!master ? 0xFFFFFFFF : 0xFF8F86B8);
            potOff.setBackground(!master ? Ui.box(0xFF4A3F66, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
        }
        if (feedOn != null) {
            // ON/OFF toggle, then the threshold chips.
            boolean autoFeedOn = autoFeedOn(getContext());
            feedOn.setTextColor(autoFeedOn ? 0xFFFFFFFF : 0xFF8F86B8);
            feedOn.setBackground(autoFeedOn ? Ui.box(0xFF2E9E5A, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
            feedOff.setTextColor(!autoFeedOn ? 0xFFFFFFFF : 0xFF8F86B8);
            feedOff.setBackground(!autoFeedOn ? Ui.box(0xFF4A3F66, 0xFFF4C850, 8 * dp, 1.5f * dp)
                : Ui.box(0x40433280, 0x55C9A85A, 8 * dp, 1 * dp));
            int at = autoFeedAt(getContext());
            for (int i = 0; i < FEED_AT.length; i++) {
                if (feedChips[i] == null) continue;
                // If the stored threshold is not one of FEED_AT, no chip is highlighted.
                boolean sel = FEED_AT[i] == at;
                feedChips[i].setTextColor(sel ? 0xFF1C1630 : 0xFFF4C850);
                feedChips[i].setBackground(sel ? Ui.box(0xFFF4C850, 0, 6 * dp, 0)
                    : Ui.box(0x40433280, 0x55C9A85A, 6 * dp, 1 * dp));
            }
        }
        // One colour per pot line, indexed like petLine and potChips.
        int[] lineColor = { 0xFFFF7A7A, 0xFF7AB0FF, 0xFF7DE08F };
        for (int line = 0; line < 3; line++) {
            if (potChips[line] == null) continue;
            for (int s = 0; s < PET_STEPS.length; s++) {
                int want = PET_STEPS[s];
                // The chip equal to the line's current step is filled with the line colour.
                // Unselected step 0 is grey, and other steps use the line colour as text.
                boolean sel = want == petLine[line];
                TextView t = potChips[line][s];
                t.setTextColor(sel ? 0xFF1C1630 : want > 0 ? lineColor[line] : 0xFF8F86B8);
                t.setBackground(sel ? Ui.box(lineColor[line], 0, 6 * dp, 0)
                    : Ui.box(0x40433280, 0x55C9A85A, 6 * dp, 1 * dp));
            }
        }
    }

    /** Badges the character and skill buttons with a count (capped at "999+"); 0 or less clears it. */
    void hudPoints(int deltaBase, int deltaSkill) {
        // For example, 1500 shows "999+", 12 shows "12", and 0 or a negative value clears the
        // badge.
        if (charButton != null) { int v = deltaBase; charButton.setBadge(v > 0 ? (v > 999 ? "999+" : String.valueOf(v)) : ""); }
        if (skillButton != null) { int v = deltaSkill; skillButton.setBadge(v > 0 ? (v > 999 ? "999+" : String.valueOf(v)) : ""); }
    }

    /** Shows the portal hint with its destination name; null or empty hides it. */
    void hudPortal(String dest) {
        if (portal == null) return;
        if (dest == null || dest.isEmpty()) { portal.setVisibility(GONE); return; }
        portal.setText("Enter  \u203a  " + dest);
        portal.setVisibility(VISIBLE);
        // Raised so the hint draws above the other HUD views.
        portal.bringToFront();
    }

    /** Shows or hides the GM Tools menu tile. */
    void hudGM(boolean on) {
        if (gmTile != null) gmTile.setVisibility(on ? VISIBLE : GONE);
    }

    void hudStats(int hunger, int intimacy) { stats.set(hunger, intimacy); }

    /** The top status pill. */
    void hudUpdate(String text, float cookPct, boolean workOn) { if (updatePill != null) updatePill.set(text, cookPct, workOn); }

    /** The player status card, the party list and the exp bar. */
    void hudPlayer(String name, int hp, int hpMax, int sp, int spMax, int atk, int matk, int weight, long exp, long expNext, int expPct, String party) {
        card.set(name, hp, hpMax, sp, spMax, atk, matk, weight, expPct);
        // While the HUD is hidden, the party list gets empty text and no rows are counted.
        this.party.set(hidden ? "" : party);
        this.party.bringToFront();
        // This only hides the list. Showing it is left to layoutLeft and setHidden.
        if (hidden || leftWin != 2) this.party.setVisibility(GONE);
        // Party rows: lines with at least 6 tab-separated fields.
        int rows = 0;
        if (!hidden && party != null) {
            for (String line : party.split("\n")) {
                // String.split drops trailing empty strings, so a line only counts if its sixth
                // field or a later one is non-empty.
                if (line.split("\t").length >= 6) rows++;
            }
        }
        // At most four party rows are laid out, however many lines arrive.
        fitPartyAndChat(Math.min(4, rows));
        this.exp.set(exp, expNext);
        if (this.card != null) this.card.setExp(exp, expNext);
    }

    /** Re-lays out the left panes when the party row count changes. */
    private void fitPartyAndChat(int rows) {
        // partyRows starts at -1, so the first call always lays out. While chatLog is null,
        // partyRows is left unchanged so a later call retries.
        if (rows != partyRows && chatLog != null) {
            partyRows = rows;
            layoutLeft();
        }
    }

    private void hudRefresh() {
        for (int i = 0; i < skills.length; i++) {
            // Skill icons are keyed by the id read as unsigned 32 bits, so id 42 maps to key 42. A
            // negative id marks an empty slot, which gets no icon and is dimmed to 45% of the
            // overlay alpha.
            Bitmap b = hudSkill[i] < 0 ? null : ICONS.get((long) hudSkill[i] & 0xFFFFFFFFL);
            skills[i].picture(b);
            skills[i].setAlpha(alpha * (hudSkill[i] < 0 ? 0.45f : 1f));
        }
        // Item icons are keyed with bit 32 set to keep them apart from skill icons.
        for (int i = 0; i < items.length && i < hudItem.length; i++) {
            if (items[i] == null) continue;
            // Item id 42 maps to key 0x10000002A (4294967338), so it can never collide with skill
            // 42.
            Bitmap b = hudItem[i] < 0 ? null : ICONS.get(0x100000000L | ((long) hudItem[i] & 0xFFFFFFFFL));
            items[i].picture(b);
            items[i].setAlpha(alpha * (hudItem[i] < 0 ? 0.45f : 1f));
        }
    }

    void hudQBox(boolean on) {
        if (qboxTab != null) qboxTab.setOn(on);
    }

    void hudBonus(int value, int sub, int max) {
        if (bonusPill != null) {
            bonusPill.set(value, sub, max);
            // The pill stays untouched while the HUD or this pill is user-hidden, even as its
            // values change.
            if (!hidden && !userHidden(bonusPill)) bonusPill.setVisibility(value > 0 ? VISIBLE : GONE);
        }
    }

    void hudQItem(int effect, int value) {
        if (qboxTab != null) qboxTab.setEffect(effect, value);
    }

    /** Places the quest tracker and the party list and shows the one picked by leftWin. */
    private void layoutLeft() {
        if (questTracker == null || party == null || questTab == null) return;
        // Fraction of screen width for the left panes: 0.066 of the height, converted to a width
        // fraction, plus 0.014 of margin. At 1920x1080 that is 0.0371 + 0.014 = 0.0511, about 98
        // px.
        float left = screenH() * 0.066f / screenW() + 0.006f + 0.008f;
        // The stock placement is overwritten in place before applyCustom runs. A pane with no base
        // entry keeps its current layout.
        int[] q = base.get(questTracker);
        int[] p = base.get(party);
        if (q != null) {
            q[0] = (int) (screenW() * left);
            q[1] = (int) (screenH() * 0.2f);
            q[2] = (int) (screenW() * 0.25f);
            q[3] = (int) (screenH() * 0.33f);
            applyCustom(questTracker);
        }
        if (p != null) {
            p[0] = (int) (left * screenW());
            p[1] = (int) (screenH() * 0.2f);
            p[2] = (int) (screenW() * 0.3f);
            p[3] = (int) (screenH() * 0.3f);
            applyCustom(party);
        }
        // While hidden, pane visibility is left alone, but the tab states are still updated.
        if (!hidden) {
            questTracker.setVisibility(leftWin == 1 && !userHidden(questTracker) ? VISIBLE : GONE);
            // The party list is raised above the quest tracker when shown.
            if (leftWin != 2) party.setVisibility(GONE);
            else if (!userHidden(party)) { party.setVisibility(VISIBLE); party.bringToFront(); }
        }
        questTab.setOn(leftWin == 1);
        partyTab.setOn(leftWin == 2);
    }

    /** Hides or shows the whole game HUD and remembers the choice. */
    private void setHidden(boolean hidden) {
        this.hidden = hidden;
        for (View v : game) {
            // A view shows only if the HUD and that view are not hidden and it belongs to the
            // active left pane. The update pill also needs text, and the bonus pill must be on.
            boolean show = !hidden && !userHidden(v)
                && (v != questTracker || leftWin == 1)
                && (v != party || leftWin == 2)
                && (v != updatePill || updatePill.hasText())
                && (v != bonusPill || bonusPill.on());
            v.setVisibility(show ? VISIBLE : GONE);
        }
        if (hidden) showMenu(false);
        hide.icon(hidden ? Ui.IconType.EYE_OFF : Ui.IconType.EYE);
        // Persisted so the hidden state can be restored on the next start.
        getContext().getSharedPreferences("controls", Context.MODE_PRIVATE).edit().putBoolean("hidden", hidden).apply();
    }

    private void buildMenu(Context ctx) {
        menu = new LinearLayout(ctx);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(Ui.box(0x93141B2D, 0x88E8C46A, 16 * dp, 1.5f * dp));
        int pad = (int) (8 * dp);
        menu.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        menuTitle = Ui.text(ctx, "Menu", 15, 0xFFE8C46A, true);
        menuTitle.setPadding((int) (4 * dp), 0, 0, 0);
        head.addView(menuTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // Reset is shown only while arranging.
        menuReset = Ui.text(ctx, "Reset", 13, 0xFFF2F2F2, true);
        menuReset.setPadding((int) (10 * dp), (int) (4 * dp), (int) (10 * dp), (int) (4 * dp));
        menuReset.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 8 * dp, 1 * dp));
        menuReset.setVisibility(GONE);
        menuReset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dropping the saved order makes the next build use the table order again.
                prefs().edit().remove("menuOrder").apply();
                placeTiles(defaultOrder);
            }
        });
        head.addView(menuReset);
        menuArrange = Ui.text(ctx, "Arrange", 13, 0xFFF2F2F2, true);
        menuArrange.setPadding((int) (10 * dp), (int) (4 * dp), (int) (10 * dp), (int) (4 * dp));
        menuArrange.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 8 * dp, 1 * dp));
        menuArrange.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { arrange(!arranging); }
        });
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-2, -2);
        rLp.leftMargin = (int) (6 * dp);
        head.addView(menuArrange, rLp);
        head.setPadding(0, 0, 0, (int) (6 * dp));
        menu.addView(head, new LinearLayout.LayoutParams(-1, -2));

        menuGrid = new GridLayout(ctx);
        menuGrid.setColumnCount(6);
        // {icon, label, command}: > 0 taps a key, -1/-2/... open app panels, <= -100 native commands.
        Object[][] items = {
            { Ui.IconType.BAG, "Bag", 37}, { Ui.IconType.PERSON, "Character", 31},
            { Ui.IconType.STAR, "Skills", 39}, { Ui.IconType.QUEST, "Quests", 48},
            { Ui.IconType.MAP, "Map", -161}, { Ui.IconType.QUEST, "Quest", 48},
            { Ui.IconType.MACRO, "Quick chat", 38}, { Ui.IconType.GROUP, "Party", -202},
            { Ui.IconType.GROUP, "Finder", -212}, {Ui.IconType.TROPHY, "Battlefield", 138},
            { Ui.IconType.CART, "Item Shop", -101}, { Ui.IconType.PERSON, "Friends", -200},
            { Ui.IconType.SHIELD, "Club", -201}, { Ui.IconType.PAW, "Pet", -203},
            { Ui.IconType.CHEST, "Item Bank", -204}, { Ui.IconType.WHEEL, "Vehicle", -205},
            { Ui.IconType.POWER, "System", 111}, {Ui.IconType.GEAR, "Settings", -1},
            { Ui.IconType.SWAP, "Edit HUD", -206}, { Ui.IconType.FIST, "Auto Skill", -207},
            { Ui.IconType.SWORD, "Upgrade", -208}, { Ui.IconType.HELP, "Guide", -2},
            { Ui.IconType.POWER, "Saver", -209}, { Ui.IconType.BUBBLE, "Report", -210},
            { Ui.IconType.CHEST, "Daily", -211},
            { Ui.IconType.TROPHY, "My Rewards", -213},
            { Ui.IconType.GROUP, "2nd Char", -214},
            { Ui.IconType.STAR, "GM Tools", -103},
        };
        for (Object[] row : items) {
            final Ui.IconType icon = (Ui.IconType) row[0];
            final String label = (String) row[1];
            final int command = (Integer) row[2];
            final TextView tile = Ui.tile(ctx, icon, label);
            // Labels are the map keys and the saved-order tokens, so every label in the table must
            // be unique.
            tiles.put(label, tile);
            defaultOrder.add(label);
            tile.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the tile's click does not also
                    // fire.
                    if (!arranging) { arrange(true); pickTile(tile); }
                    return true;
                }
            });
            tile.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // While arranging, taps pick tiles instead of running their commands.
                    if (arranging) { pickTile(tile); return; }
                    showMenu(false);
                    // Panels that need an Activity; without one the command falls through.
                    if (command == -1 && ctx instanceof Activity) { MobileSettings.show((Activity) ctx); return; }
                    if (command == -2 && ctx instanceof Activity) { GuidePanel.show((Activity) ctx); return; }
                    if (command == -210 && ctx instanceof Activity) { ReportPanel.show((Activity) ctx); return; }
                    if (command == -206) { startEdit(); return; }
                    if (command == -214 && ctx instanceof Activity) { DualClient.show((Activity) ctx); return; }
                    if (command == -211) { CylavikActivity.openDaily(); return; }
                    if (command == -213) { CylavikActivity.nativeCommand(5); return; }
                    if (command == -212) { CylavikActivity.openPartyFinder(); return; }
                    if (command == -208) { CylavikActivity.openUpgrade(); return; }
                    if (command == -209 && ctx instanceof Activity) { PowerSaver.start((Activity) ctx); return; }
                    if (command == -207) { CylavikActivity.openAutoSkill(autoBar.isOn()); return; }
                    if (command == -200) { CylavikActivity.nativeText(80, ""); return; }
                    if (command == -201) { CylavikActivity.nativeText(90, ""); return; }
                    if (command == -202) { CylavikActivity.nativeText(100, ""); return; }
                    if (command == -203) { CylavikActivity.nativeText(130, ""); return; }
                    if (command == -204) { CylavikActivity.nativeText(140, ""); return; }
                    if (command == -205) { CylavikActivity.nativeText(160, ""); return; }
                    // Every specific negative code, including -200 to -214, must be tested above
                    // this line. Otherwise they would reach here and become native commands 100 to
                    // 114. Here -161 becomes nativeCommand(61) and -101 becomes nativeCommand(1).
                    if (command <= -100) { CylavikActivity.nativeCommand(-command - 100); return; }
                    if (command > 0) tap(command);
                }
            });
            // The GM tile is hidden from the start; only hudGM(true) reveals it.
            if (command == -103) { gmTile = tile; tile.setVisibility(GONE); } // GM-gated (hudGM shows it)
        }
        // Apply the saved tile order (by label), then any tiles missing from it in default order.
        ArrayList<String> order = new ArrayList<>();
        // The saved order is newline-separated labels. Unknown labels and repeats are dropped, and
        // an empty preference yields no labels.
        for (String l : prefs().getString("menuOrder", "").split("\n"))
            if (tiles.containsKey(l) && !order.contains(l)) order.add(l);
        // Tiles added since the order was saved are appended in table order.
        for (String l : defaultOrder) if (!order.contains(l)) order.add(l);
        placeTiles(order);
        menu.addView(menuGrid);

        LayoutParams mLp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        // The top margin scales with both scale and dp, while the right margin uses dp only.
        mLp.topMargin = (int) (62 * scale * dp);
        mLp.rightMargin = (int) (8 * dp);
        menu.setVisibility(GONE);
        addView(menu, mLp);
    }

    private void showMenu(boolean on) {
        // Leaving arrange mode first clears a half-made pick and resets the menu title before the
        // menu hides.
        if (!on && arranging) arrange(false);
        menu.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) menu.bringToFront();
    }

    /**
     * Every key in order must be a key of tiles.
     */
    private void placeTiles(List<String> order) {
        menuOrder.clear();
        menuOrder.addAll(order);
        menuGrid.removeAllViews();
        for (String key : order) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = (int) (48 * dp); lp.height = (int) (40 * dp);
            lp.setMargins((int) (2*dp), (int) (2*dp), (int) (2*dp), (int) (2*dp));
            menuGrid.addView(tiles.get(key), lp);
        }
    }

    private void arrange(boolean on) {
        arranging = on;
        if (pickedTile != null) {
            pickedTile.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 12 * dp, 1 * dp));
            pickedTile = null;
        }
        menuTitle.setText(on ? "Tap two tiles to swap" : "Menu");
        menuArrange.setText(on ? "Done" : "Arrange");
        menuReset.setVisibility(on ? View.VISIBLE : View.GONE);
        for (TextView tile : tiles.values()) tile.setAlpha(on ? 0.85f : 1f);
    }

    /**
     * The first tap marks a tile, and the second tap swaps the two tiles. Tapping the same tile
     * twice only clears the mark.
     */
    private void pickTile(TextView tile) {
        TextView first = pickedTile;
        if (first == null) {
            pickedTile = tile;
            tile.setAlpha(1f);
            tile.setBackground(Ui.box(0x55E8C46A, 0xFFE8C46A, 12 * dp, 2 * dp));
            return;
        }
        first.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 12 * dp, 1 * dp));
        first.setAlpha(0.85f);
        pickedTile = null;
        if (first == tile) return;
        String a = null, b = null;
        for (Map.Entry<String, TextView> e : tiles.entrySet()) {
            if (e.getValue() == first) a = e.getKey();
            if (e.getValue() == tile) b = e.getKey();
        }
        int ia = menuOrder.indexOf(a), ib = menuOrder.indexOf(b);
        // A tile whose key is not in the current order leaves the order unchanged.
        if (ia < 0 || ib < 0) return;
        ArrayList<String> next = new ArrayList<>(menuOrder);
        // For example, the order A,B,C with A then C picked becomes C,B,A. It is saved as one key
        // per line.
        next.set(ia, b); next.set(ib, a);
        placeTiles(next);
        StringBuilder layout = new StringBuilder();
        for (String key : next) layout.append(layout.length() > 0 ? "\n" : "").append(key);
        prefs().edit().putString("menuOrder", layout.toString()).apply();
        for (TextView t : tiles.values()) t.setAlpha(0.85f);
    }

    /**
     * A following piece resolves to its leader. Any other view, including null, resolves to
     * itself.
     */
    private View lead(View v) {
        View l = v == null ? null : follows.get(v);
        return l != null ? l : v;
    }

    /**
     * This sends the union of the visible top-row buttons as fractions of the overlay size.
     * Changes of 0.002 or less are not sent again.
     */
    private void sendTopButtons() {
        int W = getWidth(), H = getHeight();
        sendPieces(W, H);
        View[] row = topRow;
        if (row == null || W <= 0 || H <= 0) return;
        float l = 1e9f, t = 1e9f, r = -1e9f, b = -1e9f;
        for (View v : row) {
            if (v == null || v.getWidth() <= 0) continue;
            // The half sizes include view scale, but the centre uses the unscaled size, so scaling
            // grows a button about its centre. For example, x 100, width 40 and scale 1.5 give 90
            // to 150.
            float hw = v.getWidth() * v.getScaleX() * 0.5f;
            float hh = v.getHeight() * v.getScaleY() * 0.5f;
            float cx = v.getX() + 0.5f * v.getWidth();
            float cy = v.getY() + 0.5f * v.getHeight();
            l = Math.min(l, cx - hw); r = Math.max(r, cx + hw);
            t = Math.min(t, cy - hh); b = Math.max(b, cy + hh);
        }
        float[] q = new float[4];
        // A hidden or unmeasured tracker leaves an all-zero box. Since questSent also starts at
        // zero, nothing is sent until the tracker first appears.
        if (questTracker != null && questTracker.getVisibility() == View.VISIBLE && questTracker.getWidth() > 0) {
            q[0] = questTracker.getX() / W;
            q[1] = questTracker.getY() / H;
            q[2] = (questTracker.getX() + questTracker.getWidth()) / W;
            q[3] = (questTracker.getY() + questTracker.getHeight()) / H;
        }
        boolean qsame = true;
        for (int i = 0; i < 4; i++) if (Math.abs(q[i] - questSent[i]) > 0.002f) qsame = false;
        if (!qsame) {
            System.arraycopy(q, 0, questSent, 0, 4);
            CylavikActivity.nativeQuestBox(q[0], q[1], q[2], q[3]);
        }
        // With no laid-out button in the row, the last sent box stays in effect.
        if (r <= l) return;
        float[] box = {l / W, t / H, r / W, b / H};
        boolean same = true;
        for (int i = 0; i < 4; i++) if (Math.abs(box[i] - topSent[i]) > 0.002f) same = false;
        if (same) return;
        System.arraycopy(box, 0, topSent, 0, 4);
        CylavikActivity.nativeTopButtons(box[0], box[1], box[2], box[3]);
    }

    /**
     * The position of v in custom is the number in every "hud<i>x/y/s/h" preference key, so the
     * order of customizable calls fixes which saved offsets belong to which piece. Reordering
     * those calls moves saved layouts onto other pieces. The layout params must already be
     * FrameLayout.LayoutParams.
     */
    private void customizable(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        base.put(v, new int[]{lp.leftMargin, lp.topMargin, lp.width, lp.height});
        custom.add(v);
        applyCustom(v);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("controls", 0);
    }

    private boolean userHidden(View piece) {
        int i = custom.indexOf(lead(piece));
        return i >= 0 && prefs().getBoolean("hud" + i + "h", false);
    }

    /**
     * Saved x and y are offsets as fractions of the screen size, and s is a scale. For example, dx
     * 0.1 on a 2000 px wide screen moves the piece 200 px. A piece that follows another uses its
     * leader's index, so it takes the leader's offset and hidden flag but keeps scale 1.
     */
    private void applyCustom(View v) {
        int i = custom.indexOf(lead(v));
        int[] b = base.get(v);
        if (i < 0 || b == null) return;
        SharedPreferences p = prefs();
        float dx = p.getFloat("hud" + i + "x", 0f);
        float dy = p.getFloat("hud" + i + "y", 0f);
        float s = p.getFloat("hud" + i + "s", 1f);
        if (lead(v) != v) s = 1f;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.width = Math.max(8, Math.round(b[2] * s));
        lp.height = Math.max(8, Math.round(b[3] * s));
        // Scaling keeps the base centre fixed. A 100 px base at s 1.5 becomes 150 px wide, and its
        // margin moves 25 px left.
        lp.leftMargin = Math.round(b[0] + (b[2] - lp.width) / 2f + dx * screenW());
        lp.topMargin  = Math.round(b[1] + (b[3] - lp.height) / 2f + dy * screenH());
        // Clamping keeps at least half of the piece on screen. The margin stays between -width/2
        // and screen width minus width/2.
        lp.leftMargin = Math.max(-lp.width / 2, Math.min((int) screenW() - lp.width / 2, lp.leftMargin));
        lp.topMargin  = Math.max(-lp.height / 2, Math.min((int) screenH() - lp.height / 2, lp.topMargin));
        v.setLayoutParams(lp);
        if (v == chatLog) chatLog.setScale(s);
        // This only hides a piece outside edit mode, and it never makes one visible again.
        if (editor == null && p.getBoolean("hud" + i + "h", false)) v.setVisibility(View.GONE);
        // Followers of v are laid out again after their leader moves. The follows map must not
        // form a cycle, or this recursion never ends.
        for (Map.Entry<View, View> e : follows.entrySet()) {
            if (e.getValue() == v && custom.contains(e.getKey())) applyCustom(e.getKey());
        }
    }

    /**
     * The native piece id is idx + 1: twPiece is 1 and feedPiece is 2. The fifth value is 2 when
     * the user hid the piece, 1 when it is moved or scaled, and 0 when it is at its default. Boxes
     * come from layout params as fractions of the overlay size. feedPiece must be set whenever
     * twPiece is.
     */
    private void sendPieces(int W, int H) {
        if (twPiece == null || W <= 0 || H <= 0) return;
        PieceView[] aux = {twPiece, feedPiece};
        for (int idx = 0; idx < 2; idx++) {
            PieceView v = aux[idx];
            int i = custom.indexOf(v);
            SharedPreferences p = prefs();
            boolean moved = i >= 0 && (p.getFloat("hud" + i + "x", 0f) != 0f
                    || p.getFloat("hud" + i + "y", 0f) != 0f
                    || p.getFloat("hud" + i + "s", 1f) != 1f);
            int vis = userHidden(v) ? 2 : moved ? 1 : 0;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            float[] box = {lp.leftMargin / (float) W, lp.topMargin / (float) H,
                    (lp.leftMargin + lp.width) / (float) W, (lp.topMargin + lp.height) / (float) H, vis};
            boolean same = true;
            for (int j = 0; j < 5; j++) if (Math.abs(box[j] - pieceSent[idx][j]) > 0.002f) same = false;
            if (!same) {
                System.arraycopy(box, 0, pieceSent[idx], 0, 5);
                CylavikActivity.nativeHudPiece(idx + 1, box[0], box[1], box[2], box[3], vis);
            }
        }
    }

    /**
     * Names and pieces are added together, so the dialog's item index matches the hidden list. A
     * piece with no stored name is listed by its 1-based index.
     */
    private void showHiddenList() {
        ArrayList<View> hidden = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < custom.size(); i++) {
            View piece = custom.get(i);
            if (prefs().getBoolean("hud" + i + "h", false)) {
                hidden.add(piece);
                String n = pieceName.get(piece);
                names.add(n != null ? n : "Button " + (i + 1));
            }
        }
        if (hidden.isEmpty()) {
            Toast.makeText(getContext(), "Nothing is hidden.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Hidden pieces - tap one to show it")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        View piece = hidden.get(which);
                        int i = custom.indexOf(piece);
                        if (i < 0) return;
                        prefs().edit().putBoolean("hud" + i + "h", false).apply();
                        piece.setVisibility(View.VISIBLE);
                        // This restores the normal alpha, replacing the 0.25 that edit mode gives
                        // hidden pieces.
                        piece.setAlpha(alpha);
                        if (editor != null) editor.refreshChosen();
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * A second call does nothing while the editor is open. Hidden pieces are shown at 0.25 alpha
     * so they can be found and shown again. The party view's visibility is not touched here.
     */
    void startEdit() {
        if (editor != null) return;
        PieceView.editing = true;
        showMenu(false);
        if (hidden) setHidden(false);
        for (View v : custom) {
            if (v == party) continue;
            v.setVisibility(View.VISIBLE);
            v.setAlpha(userHidden(v) ? 0.25f : alpha);
        }
        editor = new EditLayer(getContext());
        addView(editor, new FrameLayout.LayoutParams(-1, -1));
    }

    private void exportLayout() {
        try {
            if (!(getContext() instanceof Activity)) return;
            File f = new File(MobileSettings.gameDir((Activity) getContext()), "hud-layout.txt");
            StringBuilder sb = new StringBuilder();
            sb.append("screen ").append((int) screenW()).append(' ')
              .append((int) screenH()).append(" scale ").append(scale).append('\n');
            SharedPreferences p = prefs();
            for (int i = 0; i < custom.size(); i++) {
                View v = custom.get(i);
                int[] b = base.get(v);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                String n = pieceName.get(v);
                sb.append(i).append('\t')
                  .append(n != null ? n : v.getClass().getSimpleName()).append('\t')
                  .append(b == null ? "-" : b[0] + "," + b[1] + "," + b[2] + "," + b[3]).append('\t')
                  .append(lp.leftMargin).append(',').append(lp.topMargin).append(',')
                  .append(lp.width).append(',').append(lp.height).append('\t')
                  .append(p.getFloat("hud" + i + "x", 0f)).append(',')
                  .append(p.getFloat("hud" + i + "y", 0f)).append(',')
                  .append(p.getFloat("hud" + i + "s", 1f)).append('\t')
                  .append(p.getBoolean("hud" + i + "h", false) ? "hidden" : "shown")
                  .append('\n');
            }
            FileOutputStream o = new FileOutputStream(f);
            o.write(sb.toString().getBytes("UTF-8"));
            o.close();
        } catch (Exception e) {}
    }

    /**
     * Clearing the static editing flag comes before the invalidates so both pieces redraw in
     * normal mode.
     */
    private void endEdit() {
        if (editor == null) return;
        PieceView.editing = false;
        if (twPiece != null) { twPiece.invalidate(); feedPiece.invalidate(); }
        removeView(editor);
        editor = null;
        for (View v : custom) {
            v.setAlpha(alpha);
            if (v != party) v.setVisibility(userHidden(v) ? View.GONE : View.VISIBLE);
        }
        setHidden(hidden);
        // The file is rewritten on every edit end. It holds a header line, then one tab-separated
        // line per piece index.
        exportLayout();
    }

    private void showHelp() {
        // The help sheet is built once and only shown again after that.
        if (help != null) { help.setVisibility(View.VISIBLE); help.bringToFront(); return; }
        Context c = getContext();
        FrameLayout scrim = new FrameLayout(c);
        scrim.setBackgroundColor(0x99000000);
        // A clickable scrim keeps taps from reaching the controls under the help card.
        scrim.setClickable(true);

        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.box(0x93141B2D, 0xFFE8C46A, 20 * dp, 2 * dp));
        int up = (int) (22 * dp);
        card.setPadding(up, up, up, up);
        card.addView(Ui.text(c, "How to play", 22, 0xFFE8C46A, true));

        String[][] rows = {
            {"Tap", "talk to an NPC, attack a monster, pick up an item (walk with the stick)"},
            {"Hold", "on a player: their menu"},
            {"One finger", "drag on the world to turn the camera; two fingers pinch to zoom"},
            {"ATK", "attacks the nearest monster"},
            {"1 - 6", "tap a skill: it hits your target, or the nearest monster"},
            {"", "buffs and heals go on you (the arrows button: skills 7 - 0)"},
            {"Q W E", "your item slots (potions)"},
            {"\u2630 Menu", "bag, character, skills, quests, map, settings"},
        };
        for (String[] row : rows) {
            LinearLayout r = new LinearLayout(c);
            r.setPadding(0, (int) (8 * dp), 0, 0);
            TextView key = Ui.text(c, row[0], 15, 0xFFF2F2F2, true);
            key.setMinWidth((int) (120 * dp));
            r.addView(key);
            r.addView(Ui.text(c, row[1], 15, 0xFFA9B0C2, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(r);
        }
        Button ok = Ui.button(c, "Got it", true);
        LinearLayout.LayoutParams ob = new LinearLayout.LayoutParams(-2, -2);
        ob.topMargin = (int) (18 * dp);
        ob.gravity = Gravity.END;
        card.addView(ok, ob);

        ScrollView sc = new ScrollView(c);
        sc.addView(card);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                (int) Math.min(560 * dp, getResources().getDisplayMetrics().widthPixels * 0.9f),
                -2, Gravity.CENTER);
        scrim.addView(sc, cp);
        ok.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            help.setVisibility(View.GONE);
            getContext().getSharedPreferences("controls", 0)
                    .edit().putBoolean("helpSeen", true).apply();
        }});
        help = scrim;
        addView(scrim, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * x and y are screen coordinates. A visible help sheet claims every touch. During editing the
     * full-size edit layer is a visible child, so every point hits.
     */
    boolean hitsControl(float x, float y) {
        if (getVisibility() != View.VISIBLE) return false;
        if (help != null && help.getVisibility() == View.VISIBLE) return true;
        int[] loc = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != View.VISIBLE || c == help) continue;
            c.getLocationOnScreen(loc);
            if (x >= loc[0] && x < loc[0] + c.getWidth()
                    && y >= loc[1] && y < loc[1] + c.getHeight()) return true;
        }
        return false;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int l = 0, t = 0, r = 0, b = 0;
        // Each side uses the larger of the cutout safe inset and the navigation bar. The status
        // bar counts only in multi-window mode when CylavikActivity.picW is not positive, and it
        // never adds to the bottom.
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            DisplayCutout cut = insets.getDisplayCutout();
            l = cut.getSafeInsetLeft(); t = cut.getSafeInsetTop();
            r = cut.getSafeInsetRight(); b = cut.getSafeInsetBottom();
        }
        if (Build.VERSION.SDK_INT >= 30) {
            Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
            l = Math.max(l, nav.left); t = Math.max(t, nav.top);
            r = Math.max(r, nav.right); b = Math.max(b, nav.bottom);
        }
        if (Build.VERSION.SDK_INT >= 30
                && getContext() instanceof Activity
                && ((Activity) getContext()).isInMultiWindowMode()
                && CylavikActivity.picW <= 0) {
            Insets sb = insets.getInsets(WindowInsets.Type.statusBars());
            l = Math.max(l, sb.left); t = Math.max(t, sb.top);
            r = Math.max(r, sb.right);
        }
        setPadding(l, t, r, b);
        int sw = (int) screenW();
        // The native side gets only the left inset, as a fraction of screen width.
        if (sw > 0) CylavikActivity.nativeHudInset(l / (float) sw);
        return super.onApplyWindowInsets(insets);
    }

    /** Layout params that fill the parent. */
    static ViewGroup.LayoutParams fill() {
        // Minus one in both dimensions means MATCH_PARENT.
        return new ViewGroup.LayoutParams(-1, -1);
    }

    /* A tap on an empty slot opens the window that fills it (its key: Skills or Bag) and says how. */
    private boolean emptySlot(Ui.RoundButton slot, MotionEvent e, int code, String action) {
        int a = e.getActionMasked();
        slot.setDown(a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE);
        if (a == MotionEvent.ACTION_UP) {
            slot.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            tap(code);
            Toast.makeText(getContext(), action, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /** Full-screen layer for moving, resizing, hiding and saving the HUD pieces. */
    private final class EditLayer extends FrameLayout {
        /**
         * chosen is the target of the hide and size controls and stays set between touches.
         * grabbed is set only while a drag is in progress.
         */
        private View chosen;
        private float downX;
        private float downY;
        private View grabbed;
        /**
         * These hold the piece's stored x and y offsets at touch-down, as fractions of the screen
         * size.
         */
        private float startDx;
        private float startDy;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean allSkills = false;
        /**
         * These arrays are indexed by slot number minus one.
         */
        private final TextView[] slotState = new TextView[3];
        private final TextView[] slotLoad = new TextView[3];
        private final TextView[] slotDel = new TextView[3];
        /** Slot waiting for a second tap to confirm deletion; 0 when none. */
        private int delArmed = 0;
        private SeekBar sizeBar;
        private TextView sizePct;
        private TextView allSkillsButton;
        private final TextView hideButton;

        EditLayer(Context context) {
            super(context);
            // A FrameLayout skips its own drawing by default; without this, the invalidate() calls
            // in this class would not redraw the layer itself.
            setWillNotDraw(false);
            setBackgroundColor(1073741824);
            float pictureScale = ServerCard.pictureScale(context);
            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable panelBg = new GradientDrawable();
            panelBg.setColor(-266989274);
            float corner = pictureScale * 10.0F;
            panelBg.setCornerRadius(corner);
            panelBg.setStroke(Math.max(1, Math.round(3.0F * pictureScale)), -7705400);
            panel.setBackground(panelBg);
            // A clickable panel consumes taps that land on it, so they do not fall through to
            // onTouchEvent() and change or grab a piece behind the panel.
            panel.setClickable(true);

            TextView title = Ui.text(context, "HUD Layout", 15.0F, -1, false);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setPadding(Math.round(16.0F * pictureScale), 0, 0, 0);
            GradientDrawable titleBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{-9812560, -12901264});
            titleBg.setCornerRadii(new float[]{corner, corner, corner, corner, 0.0F, 0.0F, 0.0F, 0.0F});
            title.setBackground(titleBg);
            title.setText("HUD Layout      \u2725 drag to move");
            panel.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Math.round(52.0F * pictureScale)));

            // The panel remembers where it was dragged to.
            SharedPreferences pp = ControlsOverlay.this.prefs();
            panel.setTranslationX(pp.getFloat("editPanelX", 0.0F));
            panel.setTranslationY(pp.getFloat("editPanelY", 0.0F));
            LinearLayout barRef = panel;
            title.setOnTouchListener(new View.OnTouchListener() {
                float rx;
                float ry;
                float tx;
                float ty;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates are used because the title moves with the
                            // panel; view-relative coordinates would shift under the finger while
                            // dragging.
                            rx = event.getRawX();
                            ry = event.getRawY();
                            tx = barRef.getTranslationX();
                            ty = barRef.getTranslationY();
                            return true;
                        case MotionEvent.ACTION_MOVE: {
                            // Keep the panel inside the layer while dragging.
                            int width = EditLayer.this.getWidth();
                            int height = EditLayer.this.getHeight();
                            int left = barRef.getLeft();
                            int top = barRef.getTop();
                            // Translation is relative to the panel's laid-out position, so the
                            // limits subtract left. For example, on a 1080 px layer with a 660 px
                            // panel laid out at left 210, x stays within -206..206, keeping a 4 px
                            // margin on both sides.
                            float newX = Math.max(4 - left,
                                    Math.min(width - barRef.getWidth() - 4 - left, tx + event.getRawX() - rx));
                            // Vertically, the top edge may move down to 120 px above the bottom,
                            // so most of the panel can be pushed below the screen.
                            float newY = Math.max(4 - top, Math.min(height - top - 120, ty + event.getRawY() - ry));
                            barRef.setTranslationX(newX);
                            barRef.setTranslationY(newY);
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The position is saved only when the drag ends, not on every move.
                            pp.edit().putFloat("editPanelX", barRef.getTranslationX())
                                    .putFloat("editPanelY", barRef.getTranslationY()).apply();
                            return true;
                        default:
                            return false;
                    }
                }
            });

            int pad = Math.round(14.0F * pictureScale);
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(pad, pad, pad, pad);
            body.addView(Ui.text(context, "Drag a button to move it. Tap one to choose it.", 11.0F, -3554595, false));
            TextView settingsTitle = Ui.text(context, "Layout Settings", 13.0F, -1, false);
            float gap = pictureScale * 6.0F;
            settingsTitle.setPadding(0, pad, 0, Math.round(gap));
            body.addView(settingsTitle);
            body.addView(Ui.text(context, "Button Size", 12.0F, -3554595, false));

            // Size slider: progress 0..200 maps to 50%..250%.
            LinearLayout sizeRow = new LinearLayout(context);
            sizeRow.setGravity(Gravity.CENTER_VERTICAL);
            sizeBar = new SeekBar(context);
            sizeBar.setMax(200);
            sizeBar.setProgressTintList(ColorStateList.valueOf(-6652968));
            sizeBar.setProgressBackgroundTintList(ColorStateList.valueOf(-14015688));
            sizePct = Ui.text(context, "100%", 12.0F, -1, false);
            sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Progress 0..200 becomes 50..250 percent; for example, progress 75 gives 125%
                    // and a scale of 1.25.
                    int percent = progress + 50;
                    EditLayer.this.sizePct.setText(percent + "%");
                    // The fromUser guard matters because showSize() calls setProgress() when a
                    // piece is chosen; without it, just selecting a piece would write its scale
                    // back, and with all skills on it would copy the chosen scale onto every
                    // skill.
                    if (fromUser) {
                        EditLayer.this.setSize(percent / 100.0F);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            sizeRow.addView(sizeBar, new LinearLayout.LayoutParams(0, Math.round(48.0F * pictureScale), 1.0F));
            sizePct.setSingleLine(true);
            sizePct.setGravity(Gravity.END);
            sizeRow.addView(sizePct, new LinearLayout.LayoutParams(Math.round(100.0F * pictureScale),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            body.addView(sizeRow);

            allSkillsButton = barButton(context, "All skills: OFF", () -> EditLayer.this.toggleAllSkills());
            body.addView(allSkillsButton);
            hideButton = barButton(context, "Hide", () -> EditLayer.this.toggleHide());
            body.addView(hideButton);
            body.addView(barButton(context, "Hidden pieces", () -> ControlsOverlay.this.showHiddenList()));

            TextView layoutsTitle = Ui.text(context, "MY LAYOUTS", 13.0F, -14489857, true);
            float smallGap = 4.0F * pictureScale;
            layoutsTitle.setPadding(0, pad, 0, Math.round(smallGap));
            body.addView(layoutsTitle);

            // Three saved-layout slots, each with save, load and delete icons.
            for (int slotNumber = 1; slotNumber <= 3; slotNumber++) {
                LinearLayout slotRow = new LinearLayout(context);
                slotRow.setGravity(Gravity.CENTER_VERTICAL);
                slotRow.setPadding(Math.round(corner), Math.round(gap), Math.round(gap), Math.round(gap));
                GradientDrawable slotBg = new GradientDrawable();
                slotBg.setColor(-870706122);
                slotBg.setCornerRadius(corner);
                slotBg.setStroke(Math.max(1, Math.round(1.5F * pictureScale)), 1713563391);
                slotRow.setBackground(slotBg);
                LinearLayout slotText = new LinearLayout(context);
                slotText.setOrientation(LinearLayout.VERTICAL);
                slotText.addView(Ui.text(context, "Layout " + slotNumber, 13.0F, -1, true));
                int index = slotNumber - 1;
                slotState[index] = Ui.text(context, "Empty", 10.0F, -7371080, false);
                slotText.addView(slotState[index]);
                slotRow.addView(slotText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView[] icons = new TextView[3];
                // The icons are added in save, load, delete order, matching the legend below.
                TextView saveIcon = icons[0] = slotIcon(context, '\ueb62', -14489857, pictureScale);
                TextView loadIcon = slotIcon(context, '\ufafd', -4952833, pictureScale);
                TextView deleteIcon = slotIcon(context, '\ueb41', -41862, pictureScale);
                slotLoad[index] = loadIcon;
                icons[1] = loadIcon;
                slotDel[index] = deleteIcon;
                icons[2] = deleteIcon;
                // The lambdas need a per-iteration copy, because slotNumber changes as the loop
                // runs.
                int slot = slotNumber;
                saveIcon.setOnClickListener(v -> {
                    EditLayer.this.saveSlot(slot);
                    EditLayer.this.flash(slot, "Saved!");
                });
                loadIcon.setOnClickListener(v -> {
                    if (EditLayer.this.loadSlot(slot)) {
                        EditLayer.this.flash(slot, "Loaded!");
                    }
                });
                // Deleting needs two taps on the same slot.
                deleteIcon.setOnClickListener(v -> {
                    // Deleting an empty slot does nothing and does not arm it.
                    if (!ControlsOverlay.this.prefs().getBoolean("slot" + slot, false)) {
                        return;
                    }
                    // A first tap, or a tap on a different slot than the one armed, only arms this
                    // slot. The second tap on the same slot deletes.
                    if (EditLayer.this.delArmed != slot) {
                        EditLayer.this.delArmed = slot;
                        EditLayer.this.flash(slot, "Tap again to delete");
                        return;
                    }
                    // The slot is disarmed before deleting, so a third tap starts over.
                    EditLayer.this.delArmed = 0;
                    EditLayer.this.deleteSlot(slot);
                    EditLayer.this.flash(slot, "Deleted");
                });
                int iconSize = Math.round(44.0F * pictureScale);
                for (int j = 0; j < 3; j++) {
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                    iconParams.leftMargin = Math.round(gap);
                    slotRow.addView(icons[j], iconParams);
                }
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = Math.round(gap);
                body.addView(slotRow, rowParams);
            }
            TextView legend = Ui.text(context, "Save  \u00b7  Load  \u00b7  Delete", 10.0F, -3554595, false);
            legend.setGravity(Gravity.END);
            legend.setPadding(0, Math.round(smallGap), Math.round(smallGap), 0);
            body.addView(legend);
            paintSlots();

            LinearLayout buttonRow = new LinearLayout(context);
            TextView resetButton = barButton(context, "Reset", () -> resetAll());
            TextView doneButton = barButton(context, "Done", () -> ControlsOverlay.this.endEdit());
            float buttonHeight;
            buttonRow.addView(resetButton, new LinearLayout.LayoutParams(0,
                    Math.round(buttonHeight = 56.0F * pictureScale), 1.0F));
            LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, Math.round(buttonHeight), 1.0F);
            doneParams.leftMargin = Math.round(corner);
            buttonRow.addView(doneButton, doneParams);
            LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonRowParams.topMargin = Math.round(corner);
            body.addView(buttonRow, buttonRowParams);
            panel.addView(body);

            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(Math.round(pictureScale * 330.0F),
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            panelParams.topMargin = (int) (ControlsOverlay.this.dp * 6.0F);
            addView(panel, panelParams);
            // The bar stays disabled until a piece is chosen or all skills is turned on;
            // showSize() re-enables it.
            sizeBar.setEnabled(false);
            line.setStyle(Paint.Style.STROKE);
        }

        void refreshChosen() {
            View chosen = this.chosen;
            if (chosen != null) {
                // The label reflects the chosen piece's current user-hidden state.
                hideButton.setText(ControlsOverlay.this.userHidden(chosen) ? "Show" : "Hide");
            }
            invalidate();
        }

        private void toggleAllSkills() {
            allSkills = !allSkills;
            allSkillsButton.setText(allSkills ? "All skills: ON" : "All skills: OFF");
            allSkillsButton.setTextColor(allSkills ? -1587329 : -1);
            if (allSkills) {
                // With all skills on, skills[0] becomes chosen so the size bar has a scale to
                // show. Turning it off leaves that button chosen.
                chosen = ControlsOverlay.this.skills[0];
            }
            showSize();
            invalidate();
        }

        /** The pieces the size controls act on: every skill button, or just the chosen piece. */
        private List<View> sized() {
            List<View> list = new ArrayList<>();
            if (allSkills) {
                for (Ui.RoundButton button : ControlsOverlay.this.skills) {
                    if (button != null) {
                        list.add(button);
                    }
                }
            } else {
                View chosen = this.chosen;
                if (chosen != null) {
                    list.add(chosen);
                }
            }
            return list;
        }

        private TextView barButton(Context context, String text, Runnable action) {
            float pictureScale = ServerCard.pictureScale(context);
            TextView view = Ui.text(context, text, 13.0F, -1, false);
            view.setGravity(Gravity.CENTER);
            view.setBackground(Chrome.metal(pictureScale));
            Ui.pressEffect(view);
            // A null action leaves the button without a click listener.
            if (action != null) {
                view.setOnClickListener(v -> action.run());
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.round(52.0F * pictureScale));
            params.topMargin = Math.round(pictureScale * 6.0F);
            // These params apply when the button is added without its own params; the Reset and
            // Done buttons replace them.
            view.setLayoutParams(params);
            return view;
        }

        /**
         * This sets an absolute scale, clamped to 0.5..2.5, on every piece the size controls act
         * on.
         */
        private void setSize(float scale) {
            for (View view : sized()) {
                ControlsOverlay.this.prefs().edit()
                        .putFloat("hud" + ControlsOverlay.this.custom.indexOf(view) + "s",
                        Math.max(0.5F, Math.min(2.5F, scale))).apply();
                ControlsOverlay.this.applyCustom(view);
            }
            invalidate();
        }

        private void showSize() {
            // With nothing chosen and all skills off, the bar is disabled and shows 100%.
            boolean enabled = chosen != null || allSkills;
            this.sizeBar.setEnabled(enabled);
            float scale = enabled
                    ? ControlsOverlay.this.prefs()
                    .getFloat("hud" + ControlsOverlay.this.custom.indexOf(chosen) + "s", 1.0F) : 1.0F;
            float percent = scale * 100.0F;
            // This is the inverse mapping: a scale of 1.25 gives 125% and progress 75. It reads
            // only the chosen piece's scale, even when all skills is on.
            this.sizeBar.setProgress(Math.round(percent) - 50);
            sizePct.setText(Math.round(percent) + "%");
        }

        /** The topmost visible piece under the given point, or null. */
        private View at(float x, float y) {
            // This walks backwards so that where pieces overlap, the later entry in custom wins.
            // The hit box is the margin rectangle from the FrameLayout.LayoutParams, not the drawn
            // bounds. Only VISIBLE pieces count, so user-hidden pieces, dimmed to 0.25 alpha, can
            // still be picked.
            for (int i = ControlsOverlay.this.custom.size() - 1; i >= 0; i--) {
                View view = ControlsOverlay.this.custom.get(i);
                if (view.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    if (x >= params.leftMargin && x < params.leftMargin + params.width
                            && y >= params.topMargin && y < params.topMargin + params.height) {
                        // The result is what lead() gives for the hit view, so the chosen piece
                        // need not be the view that was touched.
                        return ControlsOverlay.this.lead(view);
                    }
                }
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // A tap on empty space ends any grab but keeps the current choice.
                    View view = at(x, y);
                    grabbed = view;
                    if (view != null) {
                        chosen = view;
                        int index = ControlsOverlay.this.custom.indexOf(grabbed);
                        // The drag start offsets are captured once at ACTION_DOWN, and each move
                        // adds the total delta from the down point, so rounding does not build up
                        // over many move events.
                        startDx = ControlsOverlay.this.prefs().getFloat("hud" + index + "x", 0.0F);
                        startDy = ControlsOverlay.this.prefs().getFloat("hud" + index + "y", 0.0F);
                        downX = x;
                        downY = y;
                        hideButton.setText(ControlsOverlay.this.userHidden(chosen) ? "Show" : "Hide");
                        showSize();
                    }
                    invalidate();
                    // Returning true for ACTION_DOWN is what delivers the later move and up events
                    // here.
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                    if (grabbed != null) {
                        // Offsets are stored as fractions of the screen size.
                        int index = ControlsOverlay.this.custom.indexOf(grabbed);
                        ControlsOverlay.this.prefs().edit()
                                .putFloat("hud" + index + "x",
                                startDx + (x - downX) / ControlsOverlay.this.screenW())
                                .putFloat("hud" + index + "y",
                                startDy + (y - downY) / ControlsOverlay.this.screenH()).apply();
                        ControlsOverlay.this.applyCustom(grabbed);
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    grabbed = null;
                    return true;
                default:
                    return true;
            }
        }

        private void resize(float factor) {
            for (View view : sized()) {
                int index = ControlsOverlay.this.custom.indexOf(view);
                // The current scale is multiplied and then clamped, e.g. 2.0 × 1.5 gives 3.0,
                // which is stored as 2.5.
                float scale = Math.max(0.5F,
                        Math.min(2.5F, ControlsOverlay.this.prefs().getFloat("hud" + index + "s", 1.0F) * factor));
                ControlsOverlay.this.prefs().edit().putFloat("hud" + index + "s", scale).apply();
                ControlsOverlay.this.applyCustom(view);
            }
            invalidate();
        }

        private void toggleHide() {
            View chosen = this.chosen;
            // The menu button can never be hidden.
            if (chosen != null && chosen != ControlsOverlay.this.menuButton) {
                int index = ControlsOverlay.this.custom.indexOf(this.chosen);
                boolean hidden = !ControlsOverlay.this.userHidden(this.chosen);
                ControlsOverlay.this.prefs().edit().putBoolean("hud" + index + "h", hidden).apply();
                // In the editor, hidden pieces stay on screen at 0.25 alpha so they can be chosen
                // again. Shown pieces go back to the overlay's alpha.
                this.chosen.setAlpha(hidden ? 0.25F : ControlsOverlay.this.alpha);
                hideButton.setText(hidden ? "Show" : "Hide");
                invalidate();
            }
        }

        private TextView slotIcon(Context context, char glyph, int color, float pictureScale) {
            TextView view = new TextView(context);
            view.setText(String.valueOf(glyph));
            Typeface typeface = Ui.tabler();
            // Without the icon typeface, the glyph falls back to the default font.
            if (typeface != null) {
                view.setTypeface(typeface);
            }
            // The size is in pixels because it is already multiplied by pictureScale.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24.0F * pictureScale);
            view.setTextColor(color);
            view.setGravity(Gravity.CENTER);
            view.setIncludeFontPadding(false);
            GradientDrawable background = new GradientDrawable();
            // The fill and the border keep the icon colour's RGB, with alpha 0x26 for the fill and
            // 0xaa for the border.
            int rgb = 0xffffff & color;
            background.setColor(0x26000000 | rgb);
            background.setCornerRadius(10.0F * pictureScale);
            background.setStroke(Math.max(1, Math.round(pictureScale * 1.5F)), rgb | 0xaa000000);
            view.setBackground(background);
            Ui.pressEffect(view);
            return view;
        }

        private void paintSlots() {
            for (int slot = 1; slot <= 3; slot++) {
                boolean saved = ControlsOverlay.this.prefs().getBoolean("slot" + slot, false);
                int index = slot - 1;
                TextView state = slotState[index];
                if (state != null) {
                    state.setText(saved ? "Saved" : "Empty");
                    state.setTextColor(saved ? -9506656 : -7371080);
                }
                TextView load = slotLoad[index];
                if (load != null) {
                    // Empty slots only dim their load and delete icons; taps on them are still
                    // handled, and the handlers ignore empty slots.
                    load.setAlpha(saved ? 1.0F : 0.3F);
                }
                TextView delete = slotDel[index];
                if (delete != null) {
                    delete.setAlpha(saved ? 1.0F : 0.3F);
                }
            }
        }

        /** Shows a short message in the slot's state line, then repaints the slots. */
        private void flash(int slot, String message) {
            TextView view = slotState[slot - 1];
            if (view == null) {
                return;
            }
            view.setText(message);
            // The "Tap" prefix is what marks the armed-delete message: it picks the warning colour
            // and the 2.5 s timeout. Rewording that message without keeping the prefix changes
            // this behaviour.
            boolean arm = message.startsWith("Tap");
            view.setTextColor(arm ? -41862 : -14489857);
            view.postDelayed(() -> {
                // This disarms only if the same slot is still armed, so a later tap on another
                // slot's delete icon is not cancelled by this timer. paintSlots() then replaces
                // whatever message is showing.
                if (arm && EditLayer.this.delArmed == slot) {
                    EditLayer.this.delArmed = 0;
                }
                EditLayer.this.paintSlots();
            }, arm ? 2500L : 1200L);
        }

        private void deleteSlot(int slot) {
            SharedPreferences.Editor editor = ControlsOverlay.this.prefs().edit();
            // Per-piece slot keys are removed only for indexes below the current size of custom.
            // Removing the "slot" flag is what makes the slot read as empty.
            for (int i = 0; i < ControlsOverlay.this.custom.size(); i++) {
                String key = "slot" + slot + "_hud" + i;
                editor.remove(key + "x").remove(key + "y").remove(key + "s").remove(key + "h");
            }
            editor.remove("slot" + slot).apply();
            paintSlots();
        }

        /** Copies the current position, size and hidden state of every piece into the slot. */
        private void saveSlot(int slot) {
            // The slot mirrors which live keys exist: a key absent from the live layout is removed
            // from the slot, so defaults survive a save and load round trip instead of being
            // frozen as explicit values.
            SharedPreferences preferences = ControlsOverlay.this.prefs();
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < ControlsOverlay.this.custom.size(); i++) {
                String key = "hud" + i;
                String slotKey = "slot" + slot + "_hud" + i;
                if (preferences.contains(key + "x")) {
                    editor.putFloat(slotKey + "x", preferences.getFloat(key + "x", 0.0F));
                } else {
                    editor.remove(slotKey + "x");
                }
                if (preferences.contains(key + "y")) {
                    editor.putFloat(slotKey + "y", preferences.getFloat(key + "y", 0.0F));
                } else {
                    editor.remove(slotKey + "y");
                }
                if (preferences.contains(key + "s")) {
                    editor.putFloat(slotKey + "s", preferences.getFloat(key + "s", 1.0F));
                } else {
                    editor.remove(slotKey + "s");
                }
                if (preferences.contains(key + "h")) {
                    editor.putBoolean(slotKey + "h", preferences.getBoolean(key + "h", false));
                } else {
                    editor.remove(slotKey + "h");
                }
            }
            // The slot flag is written in the same edit as the per-piece values, so the slot never
            // shows as saved without its data.
            editor.putBoolean("slot" + slot, true).apply();
        }

        /** Restores a saved slot onto the live layout; false when the slot is empty. */
        private boolean loadSlot(int slot) {
            SharedPreferences preferences = ControlsOverlay.this.prefs();
            // An empty slot returns false, so no "Loaded!" flash appears and the live layout is
            // left untouched.
            if (!preferences.getBoolean("slot" + slot, false)) {
                return false;
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < ControlsOverlay.this.custom.size(); i++) {
                String key = "hud" + i;
                String slotKey = "slot" + slot + "_hud" + i;
                // Keys missing from the slot are removed from the live layout, putting those
                // pieces back on their defaults.
                if (preferences.contains(slotKey + "x")) {
                    editor.putFloat(key + "x", preferences.getFloat(slotKey + "x", 0.0F));
                } else {
                    editor.remove(key + "x");
                }
                if (preferences.contains(slotKey + "y")) {
                    editor.putFloat(key + "y", preferences.getFloat(slotKey + "y", 0.0F));
                } else {
                    editor.remove(key + "y");
                }
                if (preferences.contains(slotKey + "s")) {
                    editor.putFloat(key + "s", preferences.getFloat(slotKey + "s", 1.0F));
                } else {
                    editor.remove(key + "s");
                }
                if (preferences.contains(slotKey + "h")) {
                    editor.putBoolean(key + "h", preferences.getBoolean(slotKey + "h", false));
                } else {
                    editor.remove(key + "h");
                }
            }
            // commit() writes before returning, and the loop below reads the restored values back
            // through applyCustom() and userHidden().
            editor.commit();
            for (View view : ControlsOverlay.this.custom) {
                ControlsOverlay.this.applyCustom(view);
                view.setAlpha(ControlsOverlay.this.userHidden(view) ? 0.25F : ControlsOverlay.this.alpha);
            }
            // Loading clears the selection, so the size bar is disabled again unless all skills is
            // on.
            chosen = null;
            hideButton.setText("Hide");
            showSize();
            invalidate();
            return true;
        }

        /** Drops every saved hudN setting and lays the pieces out again. */
        private void resetAll() {
            SharedPreferences.Editor editor = ControlsOverlay.this.prefs().edit();
            // Saved keys are tied to each piece's index in custom, so reordering that list moves
            // saved settings onto other pieces.
            for (int i = 0; i < ControlsOverlay.this.custom.size(); i++) {
                editor.remove("hud" + i + "x").remove("hud" + i + "y").remove("hud" + i + "s").remove("hud" + i + "h");
            }
            // apply() updates the in-memory preferences at once, so the reads that follow already
            // see the keys gone.
            editor.apply();
            for (View view : ControlsOverlay.this.custom) {
                ControlsOverlay.this.applyCustom(view);
                // Resetting restores the overlay's common alpha on every piece.
                view.setAlpha(ControlsOverlay.this.alpha);
            }
            // The selection is cleared, so the Hide button goes back to its default text.
            chosen = null;
            hideButton.setText("Hide");
            showSize();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (View view : ControlsOverlay.this.custom) {
                // Hidden and gone pieces get no outline.
                if (view.getVisibility() != View.VISIBLE) {
                    continue;
                }
                // The outline is drawn from the margins and size, so it follows the saved position
                // even before a layout pass. This cast expects FrameLayout.LayoutParams.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                // the chosen piece, or every skill button when all skills are selected
                boolean marked = view == chosen
                        || (allSkills && Arrays.asList(ControlsOverlay.this.skills).contains(view));
                // Marked pieces get a stroke twice as thick, scaled by dp so it looks the same on
                // every density.
                line.setStrokeWidth((marked ? 3f : 1.5f) * ControlsOverlay.this.dp);
                line.setColor(marked ? 0xFFE7C77F : 0x99C6B2F0);
                canvas.drawRect(lp.leftMargin, lp.topMargin,
                        lp.leftMargin + lp.width, lp.topMargin + lp.height, line);
            }
        }
    }

/** The Auto Pot bar: a drawn emblem, the POT/FEED/BUFF labels and the master switch. */
    static final class AutoPotBar extends View {
        private boolean on, master = true, feedOn, buffOn;
        private float downX;
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] line = new int[3];

        AutoPotBar(Context context) {
            super(context);
            setClickable(true);
            text.setFakeBoldText(true);
        }

        void setSupport(boolean feedOn, boolean buffOn) {
            // Redraws only when a flag actually changes.
            if (feedOn != this.feedOn || buffOn != this.buffOn) {
                this.feedOn = feedOn;
                this.buffOn = buffOn;
                invalidate();
            }
        }

        void set(boolean on, int[] percents) {
            this.on = on;
            // percents must hold at least three values, or arraycopy throws
            // ArrayIndexOutOfBoundsException. Values past the third are ignored.
            System.arraycopy(percents, 0, line, 0, 3);
            invalidate();
        }

        /** Sets the master POT/FEED/BUFF switch. */
        void setMaster(boolean master) {
            this.master = master;
            invalidate();
        }

        boolean isMaster() {
            return master;
        }

        boolean onSwitch() {
            // A press counts as being on the switch when it started within the last 1.9 heights of
            // the bar. At h = 40 that zone starts at w - 76, slightly wider than the track, which
            // starts at w - 70.8.
            return downX >= getWidth() - getHeight() * 1.9f;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Only the down position is kept, so a click handler can ask onSwitch() where the
                // press began.
                downX = event.getX();
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            bg.setShader(new LinearGradient(0, 0, 0, h, 0xEE1C2540, 0xEE0D1220, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, bg);
            bg.setShader(null);
            bg.setStyle(Paint.Style.STROKE);
            bg.setStrokeWidth(h * 0.05f);
            bg.setColor(on ? 0xCCE8C46A : 0x66E8C46A);
            // The stroke is inset one pixel so its outer edge stays inside the view.
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), r, r, bg);
            bg.setStyle(Paint.Style.FILL);

            // the drawn auto-pot emblem: a drop shape with a small highlight
            float ex = h * 0.62f, es = h * 0.27f;
            bg.setColor(on ? 0xFFE84A4A : 0xFF6A4A55);
            android.graphics.Path bolt = new android.graphics.Path();
            bolt.moveTo(ex, r - es * 1.35f);
            bolt.quadTo(ex + es * 1.05f, r - es * 0.05f, ex + es * 0.72f, r + es * 0.55f);
            bolt.quadTo(ex, r + es * 1.25f, ex - es * 0.72f, r + es * 0.55f);
            bolt.quadTo(ex - es * 1.05f, r - es * 0.05f, ex, r - es * 1.35f);
            canvas.drawPath(bolt, bg);
            bg.setColor(0x88FFFFFF);
            canvas.drawCircle(ex - es * 0.28f, r + es * 0.10f, es * 0.18f, bg);

            // segments, each lit according to its switch; the font shrinks to fit
            // whatever width the switch leaves.
            text.setColor(on && master ? 0xFFF2F2F2 : 0xFF8A8FA0);
            text.setTextSize(h * 0.36f);
            text.setTextAlign(Paint.Align.LEFT);
            String[] seg = {"POT", " \u00b7 ", "FEED", " \u00b7 ", "BUFF"};
            // POT is lit only while the bar is on and the master switch is on as well. Separator
            // entries are never lit.
            boolean[] emph = {on && master, false, feedOn, false, buffOn};

            // on/off switch with a sliding knob
            float knob = h * 0.56f, knobY = (h - knob) / 2f;
            float trackW = h * 1.55f, trackX = w - trackW - h * 0.22f;
            float textLeft = h * 1.05f, textRight = trackX - h * 0.12f;
            float avail = textRight - textLeft;
            float segSize = h * 0.30f;
            text.setTextSize(segSize);
            float need = 0;
            for (String s : seg) {
                need += text.measureText(s);
            }
            // The font shrinks in proportion when the labels overflow, and the avail > 0 check
            // keeps the size from becoming zero or negative. For example, need 200 and avail 150
            // scale the size by 0.75.
            if (need > avail && avail > 0) {
                text.setTextSize(segSize * (avail / need));
            }
            float textY = r + text.getTextSize() * 0.36f;
            for (int i = 0; i < seg.length; i++) {
                // Odd indices are the dot separators, which always stay grey.
                text.setColor(i % 2 == 1 ? 0xFF8A8FA0 : (emph[i] ? 0xFF7DFFA0 : 0xFF8A8FA0));
                canvas.drawText(seg[i], textLeft, textY, text);
                textLeft += text.measureText(seg[i]);
            }
            bg.setColor(master ? 0xFF2E9E5A : 0xFF3A3F4C);
            canvas.drawRoundRect(new RectF(trackX, knobY, trackX + trackW, knobY + knob), knob / 2f, knob / 2f, bg);
            bg.setColor(0xFFF2F2F2);
            float kr = knob * 0.40f;
            // The knob sits at the right end when on and at the left end when off.
            float kcx = master ? trackX + trackW - knob / 2f : trackX + knob / 2f;
            canvas.drawCircle(kcx, knobY + knob / 2f, kr, bg);
            text.setColor(0xFFFFFFFF);
            text.setTextSize(knob * 0.50f);
            text.setTextAlign(Paint.Align.CENTER);
            // The ON/OFF text is centred in the part of the track the knob leaves free, so it sits
            // left of the knob when on and right of it when off.
            canvas.drawText(master ? "ON" : "OFF", trackX + (master ? 0f : knob) + (trackW - knob) / 2f, knobY + knob / 2f + text.getTextSize() * 0.36f, text);
        }
    }

    /** The AUTO SKILL pill with its on/off switch. */
    static final class AutoBar extends View {
        private boolean on;
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);

        AutoBar(Context context) {
            super(context);
            setClickable(true);
            text.setColor(0xFFF2F2F2);
            text.setFakeBoldText(true);
        }

        void setOn(boolean on) {
            if (on != this.on) {
                this.on = on;
                invalidate();
            }
        }

        boolean isOn() {
            return on;
        }

        private final Ui.Icon cycle = new Ui.Icon(Ui.IconType.SWAP, 0xFFF2F2F2);

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            bg.setShader(new LinearGradient(0, 0, 0, h, 0xEE1C2540, 0xEE0D1220, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, bg);
            bg.setShader(null);
            bg.setStyle(Paint.Style.STROKE);
            bg.setStrokeWidth(h * 0.05f);
            bg.setColor(0xCCE8C46A);
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), r, r, bg);
            bg.setStyle(Paint.Style.FILL);

            int iconSize = (int) (h * 0.62f);
            cycle.setBounds((int) (h * 0.30f), (int) ((h - iconSize) / 2f), (int) (h * 0.30f) + iconSize, (int) ((h + iconSize) / 2f));
            cycle.draw(canvas);
            // left label and a switch with sliding knob, like the Auto Pot master switch
            text.setTextSize(h * 0.36f);
            text.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("AUTO SKILL", h * 0.30f + iconSize + h * 0.18f, r + text.getTextSize() * 0.36f, text);
            // k is the track height, 0.64 h, and y = 0.18 h centres it vertically.
            float trackW = h * 1.5f, trackX = w - trackW - h * 0.18f, k = h - h * 0.36f, y = h * 0.18f;
            bg.setColor(on ? 0xFF2A7FD6 : 0xFF3A3F4E);
            canvas.drawRoundRect(new RectF(trackX, y, trackX + trackW, y + k), k / 2, k / 2, bg);
            text.setTextSize(h * 0.34f);
            text.setTextAlign(Paint.Align.CENTER);
            // The label sits on the side away from the knob.
            canvas.drawText(on ? "ON" : "OFF", trackX + (on ? trackW * 0.36f : trackW * 0.64f), r + text.getTextSize() * 0.36f, text);
            knob.setColor(0xFFF2F2F2);
            canvas.drawCircle(on ? trackX + trackW - k / 2f : trackX + k / 2f, r, k * 0.42f, knob);
        }
    }

    /** A left-hand tab with a picture or icon and a name; an active effect turns it into a timer. */
    static final class SideTab extends View {
        private Bitmap pic;
        private String name;
        private boolean on = true;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Ui.Icon icon, dim;
        /** Label shown instead of the name while the tab is off. */
        String offLabel;

        /** A tab with a drawn vector icon instead of a bitmap, same tab shell. */
        SideTab(Context context, Ui.IconType type, String name) {
            super(context);
            this.icon = new Ui.Icon(type, 0xFFF4C850);
            this.dim = new Ui.Icon(type, 0xFF8A8FA0);
            this.name = name;
            setClickable(true);
        }

        private int fxType, fxSec;

        /** Live effect info: effect type and seconds left; nothing is shown while either is 0. */
        void setEffect(int type, int sec) {
            if (type != fxType || sec != fxSec) {
                fxType = type;
                fxSec = sec;
                invalidate();
            }
        }

        private static String fxName(int type) {
            switch (type) {
                case 1: case 9: return "SPEED";
                case 2: return "CRAZY";
                case 3: case 11: return "POWER";
                case 4: case 5: return "EXP";
                case 6: return "LUCKY";
                case 10: return "MAD";
                case 12: return "HEAL";
                default: return "BUFF";
            }
        }

        /** Top and bottom gradient colours per effect type. */
        private static int[] fxColors(int type) {
            switch (type) {
                case 1: case 9: return new int[]{0xFF6FD3FF, 0xFF1F6FC8}; // speed: sky
                case 2: return new int[]{0xFFFFB35C, 0xFFC8621A}; // crazy: ember
                case 3: case 11: return new int[]{0xFFFF6A6A, 0xFFB81C1C}; // power: blood
                case 4: case 5: return new int[]{0xFF7DFF9A, 0xFF1F9C3C}; // exp: green
                case 6: return new int[]{0xFFFFE27A, 0xFFC8961A}; // lucky: gold
                case 10: return new int[]{0xFFFF6AA8, 0xFFA01C5A}; // mad: magenta
                case 12: return new int[]{0xFFFFA8D8, 0xFFC83C8C}; // heal: pink
                default: return new int[]{0xFF8A93A8, 0xFF4A5266}; // others: slate
            }
        }

        SideTab(Context context, Bitmap pic, String name) {
            super(context);
            this.icon = null;
            this.dim = null;
            this.pic = pic;
            this.name = name;
            setClickable(true);
        }

        void set(Bitmap pic, String name) {
            this.pic = pic;
            this.name = name;
            invalidate();
        }

        void setOn(boolean on) {
            if (on != this.on) {
                this.on = on;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float corner = Math.min(w, h) * 0.22f;
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, 0, 0, h,
                    on ? 0xEE2A2150 : 0xCC141826, on ? 0xEE140F2A : 0xCC0B0E16, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), corner, corner, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, h * 0.03f));
            p.setColor(on ? 0xFFE8C46A : 0x557A7F90);
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), corner, corner, p);
            p.setStyle(Paint.Style.FILL);

            float ic = Math.min(w, h) * 0.50f;
            if (pic != null) {
                Path clip = new Path();
                // circular portrait, slightly wider than the icon area
                clip.addCircle(w / 2f, h * 0.12f + ic / 2f, ic / 2f * 1.08f, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(clip);
                // The destination is a square of side 1.08 ic centred on the clip circle, so the
                // bitmap fills the circular portrait exactly.
                float pw = ic * 1.08f, ph = ic * 0.54f;
                RectF dst = new RectF((w - pw) / 2f, h * 0.12f + ic / 2f - ph, (w + pw) / 2f, h * 0.12f + ic / 2f + ph);
                canvas.drawBitmap(pic, null, dst, p);
                canvas.restore();
            } else {
                // Tabs built with a bitmap have no icons, so pic must stay non-null for them.
                Ui.Icon use = on ? icon : dim;
                use.setBounds((int) ((w - ic) / 2f), (int) (h * 0.12f), (int) ((w + ic) / 2f), (int) (h * 0.12f + ic));
                use.draw(canvas);
            }
            p.setColor(on ? 0xFFF4C850 : 0xFF8A8FA0);
            p.setTextSize(h * 0.17f);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            // The timer replaces the normal face only while both the type and the seconds are
            // positive.
            if (fxType > 0 && fxSec > 0) {
                // an active buff transforms the whole tab into a colour-graded timer
                int[] c = fxColors(fxType);
                p.setShader(new LinearGradient(0, 0, 0, h, c[0], c[1], Shader.TileMode.CLAMP));
                canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), corner, corner, p);
                p.setShader(null);
                // the lower part gets a dark band so the timer reads at a glance
                p.setColor(0x99000000);
                canvas.drawRoundRect(new RectF(1, h * 0.60f, w - 1, h - 1), corner, corner, p);
                String nm = fxName(fxType);
                // Times of a minute or more read as m:ss and shorter ones in seconds. For example,
                // 125 gives "2:05" and 45 gives "45s".
                String sec = fxSec >= 60 ? (fxSec / 60 + ":" + String.format(Locale.US, "%02d", fxSec % 60)) : (fxSec + "s");
                // the effect name, sized to its length
                p.setShadowLayer(h * 0.04f, 0, 0, 0xFF000000);
                p.setColor(0xFFFFFFFF);
                // The size is the smaller of 0.20 h and a width-per-character limit, and
                // Math.max(1, ...) avoids a division by zero on an empty name. For example, with w
                // = 100, "SPEED" allows 30.4, so at h = 120 the cap of 24 wins.
                p.setTextSize(Math.min(h * 0.20f, w * 0.95f / Math.max(1, nm.length()) * 1.6f));
                canvas.drawText(nm, w / 2f, h * 0.42f, p);
                // The last ten seconds show in red.
                p.setColor(fxSec <= 10 ? 0xFFFF6060 : 0xFFFFD75E);
                p.setTextSize(h * 0.22f);
                canvas.drawText(sec, w / 2f, h * 0.88f, p);
                p.clearShadowLayer();
                // Returning here skips the name and the off label, so the timer is all the tab
                // shows.
                return;
            }
            // The off label is used only when the tab is off and a label has been set; otherwise
            // the name is shown.
            if (!on && offLabel != null) {
                // the off label in red, sized to its length
                p.setColor(0xFFFF5A5A);
                p.setTextSize(Math.min(h * 0.17f, w * 0.92f / Math.max(1, offLabel.length()) * 1.7f));
                canvas.drawText(offLabel, w / 2f, h * 0.88f, p);
            } else {
                canvas.drawText(name, w / 2f, h * 0.88f, p);
            }
        }

    }
/** The pet card: a square icon panel and a fullness bar beside it. */
    static final class PetCard extends View {
        /**
         * -1 means no data yet, so the first set() with real values always counts as a change.
         */
        private int item = -1, full = -1;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private boolean asked;

        PetCard(Context context) {
            super(context);
        }

        void set(int item, int full) {
            if (item != this.item || full != this.full) {
                this.item = item;
                this.full = full;
                // A negative fullness hides the whole card, and any value of zero or more shows
                // it.
                setVisibility(full < 0 ? View.GONE : View.VISIBLE);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            RectF tab = new RectF(1, 1, h - 1, h - 1);
            p.setColor(0xE0120C24);
            canvas.drawRoundRect(tab, h * 0.18f, h * 0.18f, p);
            // Pet icons share ICONS with other keys through bit 32; the mask keeps the int from
            // sign-extending into the high bits. For example, item 7 gives key 0x100000007.
            Bitmap b = item < 0 ? null : ICONS.get(0x100000000L | (item & 0xFFFFFFFFL));
            if (b != null) {
                float ip = h * 0.08f;
                canvas.drawBitmap(b, null, new RectF(tab.left + ip, tab.top + ip, tab.right - ip, tab.bottom - ip), p);
            } else {
                // A missing icon schedules a retry instead of failing, so the picture appears once
                // ICONS is filled.
                invalidateLater();
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, h * 0.05f));
            p.setColor(0xFFC9A24A);
            canvas.drawRoundRect(tab, h * 0.18f, h * 0.18f, p);
            p.setStyle(Paint.Style.FILL);

            // the fullness bar: 0..1000
            float fill = full < 0 ? 0f : Math.max(0, Math.min(1000, full)) / 1000f;
            float bl = h + h * 0.06f, br = w - 1f;
            float bt = 0f, bb = h - 1f, rad = (br - bl) / 2f;
            p.setColor(0xFF70050F);
            canvas.drawRoundRect(new RectF(bl - 1, bt, br + 1, bb + 1), rad, rad, p);
            p.setColor(0xFF2A2440);
            canvas.drawRoundRect(new RectF(bl, 1, br, bb), rad, rad, p);
            // Below 30% (300 of 1000) the fill switches from green to red.
            int top = fill >= 0.3f ? 0xFF8CFFB0 : 0xFFFF8A8A;
            int bot = fill >= 0.3f ? 0xFF1F9C4C : 0xFFB81C1C;
            float level = fill * (bb - 1);
            // A level of one pixel or less draws no fill, which leaves an empty track for
            // near-zero fullness.
            if (level > 1) {
                p.setShader(new LinearGradient(bl, 0, br, 0, top, bot, Shader.TileMode.CLAMP));
                // The filled part is never shorter than the bar is wide, so with radius half the
                // width it is at least a full circle. For example, in a bar 20 wide, a level of 8
                // is still drawn 20 tall.
                canvas.drawRoundRect(new RectF(bl, bb - Math.max(level, br - bl), br, bb), rad, rad, p);
                p.setShader(null);
            }

        }

        /** Redraws once after a short delay while the icon is not loaded yet. */
        private void invalidateLater() {
            // The flag allows only one pending redraw, even though onDraw calls this on every pass
            // while the icon is missing.
            if (!asked) {
                asked = true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        asked = false;
                        invalidate();
                    }
                }, 500);
            }
        }
    }

    /** An edit-mode placeholder: a dashed frame with its label, drawn only while editing. */
    static final class PieceView extends View {
        /**
         * This flag is shared by every PieceView, so changing it only shows after each one is
         * invalidated.
         */
        static boolean editing;
        private final String label;

        PieceView(Context context, String label) {
            super(context);
            this.label = label;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Outside edit mode the placeholder draws nothing but still keeps its size and
            // position.
            if (!editing) {
                return;
            }
            float w = getWidth(), h = getHeight();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0x552A1D52);
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), 8, 8, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(2f, h * 0.03f));
            p.setColor(0xFFF4C850);
            p.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), 8, 8, p);
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setColor(0xFFF4C850);
            t.setFakeBoldText(true);
            t.setTextAlign(Paint.Align.CENTER);
            // Text is capped by both height and width, so long labels in narrow pieces stay inside
            // the frame.
            t.setTextSize(Math.min(h * 0.35f, w * 0.16f));
            t.setShadowLayer(4, 0, 0, 0xFF000000);
            canvas.drawText(label, w / 2f, h / 2f + t.getTextSize() * 0.36f, t);
        }

    }
}
