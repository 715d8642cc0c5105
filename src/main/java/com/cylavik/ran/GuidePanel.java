/*
 * Builds and runs the in-game player guide as a full-screen overlay over the game view, from the
 * fixed TOPICS table. The constructor lays out a header (back arrow, title, search field) over two
 * panels: a scrolling chapter list and a scrolling topic view. Every edit of the search field
 * rebuilds the chapter list through fillList, which can open the first matching topic through
 * show(int). Only one panel exists at a time, kept in the static open field: show(Activity)
 * creates and attaches it once and afterwards only makes it visible again. close() hides it and
 * dismisses the keyboards, and closeIfOpen() tells its caller whether a visible panel was closed.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * In-game player guide: chapter list on the left, topic text on the right,
 * a search field over topic titles and texts, and a back arrow that closes it.
 */
final class GuidePanel extends FrameLayout {
	/**
	 * Screen scale factor from ServerCard.pictureScale; every size in this class is given in
	 * design units and multiplied by it, through px() or directly for text sizes.
	 */
	private final float scale;
	private final LinearLayout chapters;
	private final TextView title;
	private final TextView body;
	private final EditText search;
	/**
	 * Single shared panel, built by the first show(Activity) of a game window. close() hides it
	 * instead of removing it, so the search text and the current topic are still there when it reopens.
	 */
	static GuidePanel open;

	/* {chapter, title, text} — order is the reading order. */
	private static final String[][] TOPICS = {
		{"Getting Started", "Welcome to CYLAVIK",
			"CYLAVIK RAN Online Classic is a classic Ran server for PC and Android: one account, the same characters on both.\n"
			+ "We are in BETA TEST: things may change, and beta progress may be reset at the official launch.\n"
			+ "# First steps\n"
			+ "Talk to the NPCs of your school campus, follow the quests in the tracker (tap Go to walk there), and pick a class path that fits you."},
		{"Getting Started", "Controls",
			"Walk with the move stick. Tap an NPC to talk, a monster to attack, an item to pick it up.\n"
			+ "Tap a player: their card at the top - ACTIONS has trade, party, friend, duel, whisper.\n"
			+ "One finger drag on the world: turn the camera. Two fingers: zoom.\n"
			+ "ATK attacks the nearest monster. Skills 1-0 hit your target or the nearest monster; buffs and heals go on you.\n"
			+ "Q W E A S D are your item slots (potions, cards)."},
		{"Getting Started", "The HUD",
			"Top left: your HP, MP and SP. Top centre: ping, battery, clock and FPS; the Bonus Time gauge when an event runs.\n"
			+ "Top right: the minimap (tap it for the big map) and your quests.\n"
			+ "Bottom: Bag, Character, Skills and Quest; a red number means points to spend.\n"
			+ "Near an NPC a TALK button appears: tap it to talk."},
		{"Getting Started", "Auto Quest",
			"In the quest tracker, tap Go on a quest: your character walks to the monsters, the place or the NPC it needs, even through other maps. Tap Stop, attack or move to end it."},
		{"Character", "Stats",
			"Each level gives stat points. Open Character (INFO): use - / + / +10 to plan, then Apply.\n"
			+ "# What they do\n"
			+ "POW: melee attack. DEX: accuracy, shooting and evasion. INT: magic and MP. VIT: HP. STM: SP and defense."},
		{"Character", "Skills",
			"Open SKILLS: pick a skill, Level Up with skill points, then Assign it to a button 1-0.\n"
			+ "Skills you have not learned show where to get them (skill book or NPC)."},
		{"Character", "Equipment and Bag",
			"EQUIPMENT shows what you wear around your character, the chosen item's full information and the bag.\n"
			+ "Tap an item: Equip / Use, Upgrade, Try On, or put potions on Q-D. Delete drops an item (tap twice). Sort tidies the bag."},
		{"Character", "Avatar",
			"Set your own character picture: tap your portrait (top left). Other players see it in game, on the website and in the rankings."},
		{"Items", "Upgrading",
			"Upgrade weapons and armor with grinding stones in the Upgrade window (Menu > Upgrade, or Upgrade on an item). The highest grade is +9."},
		{"Items", "Item Shop and E-Points",
			"The Item Shop sells costumes, boxes and more for E-Points. Bought items go to your Item Bank: open Item Bank to claim them."},
		{"Items", "Free starter sets",
			"New players can get Amplified starter sets for free from the merchant (Special tab), so you can catch up fast."},
		{"Battle", "Tyranny War",
			"Every 4 hours the three schools fight for the towers. Winners get buffs for 2 hours, and the top killers of the Wednesday and Saturday 8 PM wars get rewards.\n"
			+ "When you fall, wait 5 seconds, then press Revive (no EXP lost in the war)."},
		{"Battle", "Club War",
			"Club War is every Wednesday and Saturday at 9 PM. Join or make a club to take part."},
		{"Battle", "PK",
			"Use the PK button to attack other players where it is allowed. Safe zones protect you. Be careful: PK can make you a target too.\n"
			+ "# School PK Period\n"
			+ "During the school PK period you can attack students of the other schools outside the campuses. Your own school only with forced PK (with its penalty)."},
		{"Items", "Daily login rewards",
			"Log in every day for a reward: Day 1 potions, Day 2 megaphones, Day 3-5 Fate Boxes, Day 6 a 2x EXP rosary, Day 7 pet food. One a day for your account; after Day 7 it starts again. Menu > Daily shows them. Rewards are bound to your account."},
		{"Social", "Party",
			"Tap a player, then ACTIONS and Party to invite them. Party members share EXP and can see each other on the map. Players of every school can party and join the same club.\n"
			+ "# Party Finder\n"
			+ "Menu > Finder lists parties looking for members and players looking for a party. Post yourself (or your party, as its leader) with a purpose. REQUEST asks a party's leader to invite you; INVITE sends a player a party invite."},
		{"Social", "Club and Club Voice",
			"In the Club window you can manage your club, set an HD club mark, and press Voice: your club has its own voice channel on our Discord."},
		{"Social", "Friends",
			"Add friends in the Friend list. You can whisper, invite and teleport to a friend (10 second countdown)."},
		{"Tools", "Power Saver",
			"Menu > Saver dims the game and shows your hunting record (monsters, EXP, EXP an hour, gold, items) while you keep playing. Swipe to return."},
		{"Tools", "Settings",
			"Menu > Settings: resolution, graphics, frame rate, player skill effects (Only me / Party / Everyone), sound, battery saver and HUD size."},
		{"Tools", "Account help",
			"Forgot your password? Use Forgot password on the login screen or the website: a code is sent to your e-mail.\n"
			+ "Stuck at 'already connected'? On the website, My Account > Fix already connected."},
		{"Tools", "Contact",
			"Website: playserver.example\nDiscord: discord.gg/EXAMPLE - news, help and bug reports. Staff never ask for your password."},
	};

	/**
	 * Builds the whole view tree once, then lists every topic and opens the first, so the panel
	 * never appears with an empty topic area.
	 */
	GuidePanel(Context context) {
		super(context);
		scale = ServerCard.pictureScale(context);
		// A clickable view consumes the touches it receives, so taps on the translucent background
		// do not fall through to the game underneath.
		setClickable(true);
		setBackgroundColor(0x9307090D);

		LinearLayout outer = new LinearLayout(context);
		outer.setOrientation(LinearLayout.VERTICAL);
		// -1 is MATCH_PARENT, so the panel fills the overlay it is added to.
		addView(outer, new LayoutParams(-1, -1));

		/* Header: back arrow, title, search field. */
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(px(14), 0, px(18), 0);
		header.setBackgroundColor(0xD80A0F1E);
		TextView back = MainTabs.button(context, scale, "<", 30, false);
		back.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				close();
			}
		});
		header.addView(back, new LinearLayout.LayoutParams(px(84), px(56)));

		TextView guideTitle = text(context, "GUIDE", 30, 0xFFF0E6CC, true);
		guideTitle.setPadding(px(20), 0, 0, 0);
		header.addView(guideTitle, new LinearLayout.LayoutParams(0, -2, 1));

		search = new EditText(context);
		GameKeyboard.install(this, search);
		search.setHint("Search");
		search.setHintTextColor(0xFF8A8F9A);
		search.setTextColor(0xFFF0F0F0);
		search.setSingleLine(true);
		// Sizes are given in raw pixels and already scaled, so the text follows the same scale as
		// the layout rather than the system font size.
		search.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
		search.setPadding(px(18), 0, px(18), 0);
		GradientDrawable box = new GradientDrawable();
		box.setColor(0xFF1A1E26);
		box.setCornerRadius(8 * scale);
		// Keeps the border at least one pixel wide, even when a small scale would round px(2) down
		// to zero.
		box.setStroke(Math.max(1, px(2)), 0xFF464B55);
		search.setBackground(box);
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
			// The filter runs on each change to the text, so the chapter list follows every typed
			// or deleted character.
			@Override public void afterTextChanged(Editable editable) {
				fillList(editable.toString());
			}
			@Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
		});
		header.addView(search, new LinearLayout.LayoutParams(px(420), px(56)));
		outer.addView(header, new LinearLayout.LayoutParams(-1, px(80)));

		View divider = new View(context);
		divider.setBackgroundColor(0xFF39D5FF);
		outer.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(2, px(3))));

		/* Body: chapter list (narrow) + topic (wide). */
		LinearLayout lower = new LinearLayout(context);
		lower.setPadding(px(16), px(14), px(16), px(14));
		// Height 0 with weight 1 lets the body take all the height left below the 80-unit header
		// and the divider.
		outer.addView(lower, new LinearLayout.LayoutParams(-1, 0, 1));

		FrameLayout list = MainTabs.panel(context, scale, lower, "CHAPTERS", 32, 0);
		ScrollView listScroll = new ScrollView(context);
		chapters = new LinearLayout(context);
		chapters.setOrientation(LinearLayout.VERTICAL);
		listScroll.addView(chapters);
		list.addView(listScroll);

		FrameLayout topicPanel = MainTabs.panel(context, scale, lower, "TOPIC", 68, 14);
		LinearLayout topicBox = new LinearLayout(context);
		topicBox.setOrientation(LinearLayout.VERTICAL);
		title = text(context, "", 32, 0xFFFFD75E, true);
		topicBox.addView(title);
		ScrollView textScroll = new ScrollView(context);
		body = new TextView(context);
		body.setTextColor(0xFFDDE1EA);
		body.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * scale);
		body.setLineSpacing(8 * scale, 1f);
		body.setPadding(0, px(14), 0, 0);
		textScroll.addView(body);
		topicBox.addView(textScroll, new LinearLayout.LayoutParams(-1, 0, 1));
		topicPanel.addView(topicBox);

		// With an empty filter fillList lists all topics but opens none, so the first topic is
		// opened explicitly.
		fillList("");
		show(0);
	}

	/**
	 * Rounds to the nearest pixel; for example, at scale 1.5 px(14) is 21 and px(3) is 4.5,
	 * rounded to 5.
	 */
	private int px(float units) {
		return Math.round(units * scale);
	}

	/**
	 * Font padding is switched off so labels sit exactly inside the heights and paddings set by
	 * the callers.
	 */
	private TextView text(Context context, String value, float units, int color, boolean bold) {
		TextView view = new TextView(context);
		view.setText(value);
		view.setTextColor(color);
		view.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, units * scale);
		view.setIncludeFontPadding(false);
		return view;
	}

	/* Lists chapters with their matching topics; an empty filter shows all,
	 * otherwise the first match is opened. */
	private void fillList(String filter) {
		// Matching ignores case and surrounding spaces, and a null filter is treated like an empty
		// one; Locale.US keeps the lowercasing the same on every device language.
		String query = filter == null ? "" : filter.trim().toLowerCase(Locale.US);
		chapters.removeAllViews();
		String shown = null;
		int firstHit = -1;
		for (int i = 0; i < TOPICS.length; i++) {
			String[] topic = TOPICS[i];
			// Only the title and text are searched, not the chapter name. For example, "club"
			// first matches "Club War" (index 12), then "Party" because its text mentions a club,
			// then "Club and Club Voice", so Club War is opened.
			if (!query.isEmpty()
					&& !(topic[1] + " " + topic[2]).toLowerCase(Locale.US).contains(query)) {
				continue;
			}
			if (firstHit < 0) {
				firstHit = i;
			}
			// A heading is written whenever the chapter differs from the one of the last listed
			// topic. Items topics are not contiguous in TOPICS, so without a filter "ITEMS" is
			// headed twice, the second time above Daily login rewards.
			if (!topic[0].equals(shown)) {
				shown = topic[0];
				TextView heading = text(getContext(), shown.toUpperCase(Locale.US), 22, 0xFFE8A13A, true);
				// Only a first heading for the opening chapter gets the small 4-unit top gap; any
				// other heading, including a first one under a filter that skips Getting Started,
				// gets 18.
				heading.setPadding(px(8), px(shown.equals(TOPICS[0][0]) && chapters.getChildCount() == 0 ? 4 : 18), 0, px(8));
				chapters.addView(heading);
			}
			// The loop index is copied into a final local so the anonymous click listener can
			// capture it.
			final int index = i;
			TextView label = MainTabs.button(getContext(), scale, topic[1], 23, false);
			label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			label.setPadding(px(18), 0, px(12), 0);
			label.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					show(index);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, px(56));
			params.bottomMargin = px(6);
			chapters.addView(label, params);
		}
		// No topic matched, so a note replaces the list; the topic on the right keeps whatever it
		// last showed.
		if (firstHit < 0) {
			TextView empty = text(getContext(), "Nothing found.", 22, 0xFF8A8F9A, false);
			empty.setPadding(px(8), px(8), 0, 0);
			chapters.addView(empty);
		} else if (!query.isEmpty()) {
			show(firstHit);
		}
	}

	/**
	 * Shows one TOPICS entry. Text lines are kept as separate lines, and a line starting with "# "
	 * becomes a subheading: a blank line, then the text without the marker in bold gold. So
	 * "Intro\n# First steps\nTalk" renders as Intro, an empty line, a gold "First steps", then
	 * Talk.
	 */
	private void show(int index) {
		String[] topic = TOPICS[index];
		title.setText(topic[1]);
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (String line : topic[2].split("\n")) {
			// The separator goes only between lines, so the text never starts with an empty line
			// unless its first line is a subheading.
			if (text.length() > 0) {
				text.append('\n');
			}
			if (line.startsWith("# ")) {
				text.append('\n');
				int start = text.length();
				text.append(line.substring(2));
				// EXCLUSIVE_EXCLUSIVE keeps the span from growing over the newline and line
				// appended right after it, so only the heading text is styled.
				text.setSpan(new ForegroundColorSpan(0xFFFFD75E), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				text.append(line);
			}
		}
		body.setText(text);
	}

	/**
	 * GONE hides the panel but leaves it attached, so the search text and open topic survive until
	 * the next show(Activity).
	 */
	void close() {
		setVisibility(GONE);
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		GameKeyboard.closeIn(this);
		if (keyboard != null) {
			// Uses the panel's window token to hide the system keyboard, which may still be up
			// from typing in the search field.
			keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/**
	 * The first call creates the panel and hands it to CylavikActivity.addOverlay; if that fails
	 * the field is reset, so a later call tries again instead of showing a panel that was never
	 * attached.
	 */
	static void show(Activity activity) {
		if (open == null) {
			open = new GuidePanel(activity);
			if (!CylavikActivity.addOverlay(open)) {
				open = null;
				return;
			}
		}
		open.setVisibility(VISIBLE);
		// Raises the panel above any overlay added after it was first created, such as the heat
		// chip.
		open.bringToFront();
	}

	/**
	 * Returns true only when a visible panel was just closed, so the caller can tell whether this
	 * call closed anything.
	 */
	static boolean closeIfOpen() {
		if (open != null && open.getVisibility() == VISIBLE) {
			open.close();
			return true;
		}
		return false;
	}
}
