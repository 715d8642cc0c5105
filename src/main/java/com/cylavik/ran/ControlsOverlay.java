package com.cylavik.ran;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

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
}
