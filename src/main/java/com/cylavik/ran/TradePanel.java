package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The player trade window.
 *   [ YOUR side – on the LEFT ]  ⇄  [ OTHER PLAYER – on the RIGHT ]
 *   — and the player's bag at the bottom. Tap one of your bag items to put it in;
 *   tap an offered item to take it back.
 * Step flow: 1) put items/gold in  2) LOCK  3) once BOTH are locked, CONFIRM.
 */
public class TradePanel extends FrameLayout {
	private final float scale;
	private final TextView title;
	private final GridLayout myGrid, tarGrid, bagGrid;
	private final EditText myGold; // the gold amount box
	private final TextView tarGold;
	private final TextView myState, tarState, bagGold, steps, lock, agree;
	private TextView goldNote; // colour-coded "you are offering" (live feedback)
	private TextView setGold;  // the OFFER button – goes GOLD when your box differs from what's offered
	private long offeredGold = 0, bagGoldNow = 0;
	private boolean goldLocked = false;
	private String last = "";

	/** Accent colours. */
	private static final int OK = 0xFF7EE2A0, GOLD = 0xFFE7C77F, WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD;

	public TradePanel(Context ctx) {
		super(ctx);
		scale = ServerCard.pictureScale(ctx);
		// Clickable so taps on the dimmed backdrop are consumed rather than passed to the world
		// beneath.
		setClickable(true);
		setBackgroundColor(0x77000000); // dim the world; the CANVAS sits centred

		// the panel — big rectangle in the middle
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setClickable(true);
		root.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
		root.setElevation(Ui.dp(ctx) * 14);

		// ---- titlebar — gradient + title + BACK and close
		GradientDrawable titleGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF6A45B0, 0xFF3B2470});
		// Radii run top-left, top-right, bottom-right, bottom-left as x,y pairs: only the top
		// corners are rounded.
		titleGrad.setCornerRadii(new float[]{8 * scale, 8 * scale, 8 * scale, 8 * scale, 0, 0, 0, 0});
		FrameLayout tBar = new FrameLayout(ctx);
		tBar.setBackground(titleGrad);
		title = text(ctx, "Player Trade", 34, WHITE, false);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(px(110), 0, px(80), 0);
		tBar.addView(title, new FrameLayout.LayoutParams(-1, -1));
		Chrome.backAndClose(ctx, scale, tBar, new Runnable() { public void run() { back(); } });
		root.addView(tBar, new LinearLayout.LayoutParams(-1, px(64)));

		// ============ the two sides, same size: yours on the left, the other player's on the right ============
		LinearLayout body = new LinearLayout(ctx);
		body.setPadding(px(16), px(12), px(16), px(6));

		LinearLayout tSide = side(ctx, "Other Player");
		tarHead = (TextView) tSide.getChildAt(0); // "Other Player (name)" once the name arrives
		tarGrid = grid(ctx, 6);
		tSide.addView(tarGrid);
		tarGold = text(ctx, "Gold: 0", 23, GOLD, true);
		tarGold.setPadding(0, px(8), 0, 0);
		tSide.addView(tarGold);
		tarState = text(ctx, "", 23, SOFT, false);
		tarState.setPadding(0, px(8), 0, 0);
		tSide.addView(tarState);

		// ---- your side
		LinearLayout mySide = side(ctx, "You (tap an item to take it back)");
		myGrid = grid(ctx, 6);
		mySide.addView(myGrid);

		// gold: type/tap an amount into "myGold", then OFFER commits it
		LinearLayout goldRow = new LinearLayout(ctx);
		goldRow.setGravity(Gravity.CENTER_VERTICAL);
		goldRow.setPadding(0, px(8), 0, 0);
		goldRow.addView(text(ctx, "Gold to give", 21, GOLD, true));
		// our gold box: digits + commas only, no extract UI / fullscreen editor
		myGold = new EditText(ctx);
		GameKeyboard.install(this, myGold); // ← the game's own keypad
		myGold.setSingleLine(true);
		myGold.setInputType(InputType.TYPE_CLASS_NUMBER);
		myGold.setKeyListener(DigitsKeyListener.getInstance("0123456789,"));
		myGold.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_ACTION_DONE);
		myGold.setTextColor(WHITE); myGold.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23 * scale);
		myGold.setBackground(box(0xFF0C0A14, 0xFF6A5A98, 5, 2)); myGold.setPadding(px(12), 0, px(12), 0);
		LinearLayout.LayoutParams goldInP = new LinearLayout.LayoutParams(0, px(52), 1);
		goldInP.setMargins(px(10), 0, px(10), 0);
		goldRow.addView(myGold, goldInP);
		setGold = button(ctx, "OFFER", false, 22);
		setGold.setOnClickListener(new OnClickListener() { public void onClick(View v) { sendGold(); } });
		goldRow.addView(setGold, new LinearLayout.LayoutParams(px(120), px(52)));
		mySide.addView(goldRow);

		// quick-add buttons — they build toward the typed amount so the typed value survives a tap
		LinearLayout goldQuick = new LinearLayout(ctx);
		goldQuick.setPadding(0, px(8), 0, 0);
		// ALL sets the whole bag's gold; every quick button also offers the result
		final String[] qLab = {"+1M", "+10M", "+100M", "ALL", "CLEAR"};
		final long[] qAdd = {1000000L, 10000000L, 100000000L, -1L, 0L};
		for (int i = 0; i < qLab.length; i++) {
			TextView q = button(ctx, qLab[i], false, 18);
			final int qi = i;
			q.setOnClickListener(new OnClickListener() { public void onClick(View v) {
				long typed = typedGold();
				// -1 means ALL (the whole bag's gold), 0 means CLEAR; others add to the typed
				// value but never past the bag: typed 2,500,000 plus 10M with 8,000,000 in the bag
				// gives 8,000,000.
				long set = qAdd[qi] == -1L ? bagGoldNow
						: qAdd[qi] == 0L ? 0L : Math.min(bagGoldNow, Math.max(0, typed) + qAdd[qi]);
				// A zero result leaves the box empty, so typedGold reads 0 and the offer sent is
				// 0.
				myGold.setText(set > 0 ? commas(set) : "");
				sendGold();
			} });
			LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(0, px(44), 1);
			if (i > 0) qp.leftMargin = px(6);
			goldQuick.addView(q, qp);
		}
		mySide.addView(goldQuick);
		// the LIVE "what you're offering" line – colour-coded
		goldNote = text(ctx, "No gold offered", 21, SOFT, true);
		goldNote.setPadding(0, px(8), 0, 0);
		mySide.addView(goldNote);
		// live, DIGIT-GROUPED gold box: commas as you type
		myGold.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
			public void onTextChanged(CharSequence s, int a, int b, int c) { }
			public void afterTextChanged(Editable e) {
				// setText below re-enters this listener; on that pass the text is already grouped,
				// so fmt equals raw and the note is painted, which ends the loop. A box with only
				// commas is emptied.
				String raw = e.toString(), fmt = raw.replace(",", "").isEmpty() ? "" : commas(typedGold());
				if (!fmt.equals(raw)) { myGold.setText(fmt);
					// The caret goes to the end because inserting commas would otherwise leave it
					// at a stale offset.
					myGold.setSelection(fmt.length()); }
				else paintGoldNote();
			}
		});
		myState = text(ctx, "", 23, SOFT, false);
		myState.setPadding(0, px(8), 0, 0);
		mySide.addView(myState);
		body.addView(mySide, new LinearLayout.LayoutParams(0, -2, 1));

		// ---- the ⇄ between the two sides
		TextView arrow = text(ctx, "⇄", 54, 0xFFB79AF0, false);
		arrow.setGravity(Gravity.CENTER);
		body.addView(arrow, new LinearLayout.LayoutParams(px(70), -1));

		body.addView(tSide, new LinearLayout.LayoutParams(0, -2, 1));
		root.addView(body);

		// ============ your bag — every item you own, click one to put it in ======
		LinearLayout bagHead = new LinearLayout(ctx);
		bagHead.setPadding(px(18), px(4), px(18), px(4));
		bagHead.addView(text(ctx, "Your bag (tap to put in)", 22, SOFT, false), new LinearLayout.LayoutParams(0, -2, 1));
		bagGold = text(ctx, "", 22, GOLD, false);
		bagHead.addView(bagGold);
		root.addView(bagHead);

		bagGrid = grid(ctx, 12);
		ScrollView bagScroll = new ScrollView(ctx);
		bagScroll.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
		bagScroll.setPadding(px(6), px(6), px(6), px(6));
		bagScroll.addView(bagGrid);
		LinearLayout.LayoutParams bgP = new LinearLayout.LayoutParams(-1, 0, 1);
		bgP.setMargins(px(16), 0, px(16), 0);
		root.addView(bagScroll, bgP);

		// ---- bottom bar: the next step on the left, LOCK + CONFIRM + Cancel on the right ----
		LinearLayout bar = new LinearLayout(ctx);
		bar.setPadding(px(16), px(10), px(16), px(14));
		steps = text(ctx, "", 22, SOFT, false);
		steps.setSingleLine(false);
		steps.setMaxLines(2);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.addView(steps, new LinearLayout.LayoutParams(0, -2, 2));

		TextView cancel = button(ctx, "Cancel", false, 26);
		cancel.setOnClickListener(new OnClickListener() { public void onClick(View v) {
			keyboard(false); CylavikActivity.nativeSkill(54, 0, 0); } });
		lock = button(ctx, "🔒  LOCK", true, 26); // a GOLD accent until locked
		lock.setOnClickListener(new OnClickListener() { public void onClick(View v) {
			keyboard(false); CylavikActivity.nativeSkill(55, 0, 0); } });
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(px(200), px(60));
		lp4.setMargins(px(16), 0, 0, 0);
		bar.addView(lock, lp4);
		agree = button(ctx, "✔  CONFIRM", true, 26);
		agree.setOnClickListener(new OnClickListener() { public void onClick(View v) {
			keyboard(false); CylavikActivity.nativeSkill(53, 0, 0); } });
		LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(px(200), px(60));
		lpA.setMargins(px(14), 0, 0, 0);
		bar.addView(agree, lpA);
		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(px(200), px(60));
		lp5.setMargins(px(14), 0, 0, 0);
		bar.addView(cancel, lp5);
		root.addView(bar);

		// the panel itself — big and centred
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int sw = dm.widthPixels, sh = dm.heightPixels;
		// 80% of the longer screen side by 95% of the shorter, so the size is the same in either
		// orientation.
		addView(root, new LayoutParams((int) (Math.max(sw, sh) * 0.80f),
				(int) (Math.min(sw, sh) * 0.95f), Gravity.CENTER));
	}

	// ---------------------------------------------------------------------------
	private TextView tarHead;

	private int px(float dp) { return Math.round(dp * scale); }

	private TextView text(Context c, String s, float sp, int color, boolean centre) {
		TextView t = new TextView(c);
		t.setText(s);
		t.setTextColor(color);
		t.setTypeface(Typeface.SANS_SERIF, centre ? Typeface.BOLD : Typeface.NORMAL);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
		t.setIncludeFontPadding(false);
		t.setSingleLine(true);
		t.setEllipsize(TextUtils.TruncateAt.END); // never bleed past the rectangle
		return t;
	}

	private GradientDrawable box(int fill, int stroke, float radius, float strokePx) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(fill);
		g.setCornerRadius(radius * scale);
		if (stroke != 0) g.setStroke(Math.max(1, px(strokePx)), stroke);
		return g;
	}

	// every button is the SAME metal bar
	private TextView button(Context c, String s, boolean bold, float sp) {
		TextView t = text(c, s, sp, WHITE, false);
		t.setGravity(Gravity.CENTER);
		t.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
		t.setBackground(Chrome.metal(scale));
		Ui.pressEffect(t);
		return t;
	}

	/** the gold accent for the button that is the next step */
	private GradientDrawable gold() {
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{0xFFEBCB82, 0xFFA97D31});
		g.setCornerRadius(6f * scale);
		return g;
	}

	/** the trade's 3-step flow, as one line above the buttons, with the CURRENT step lit.
	 *    ① put items/gold in  →  ② LOCK  →  ③ both locked: CONFIRM */
	private CharSequence steps(int state) {
		// states: 2 you're putting things in        3 waiting for the other to lock
		//         4 both locked: CONFIRM             5 waiting for the other to confirm
		String sub;
		switch (state) {
			case 2: sub = "Put in items / gold, then tap LOCK."; break;
			case 3: sub = "Waiting for the other player to LOCK."; break;
			case 4: sub = "Both locked - check the items, then CONFIRM."; break;
			default: sub = "Waiting for the other player to confirm."; break;
		}
		String s = "① Items & gold   ›   ② LOCK   ›   ③ CONFIRM\n" + sub;
		SpannableString ss = new SpannableString(s);
		// Only states 4 and 5 look for CONFIRM; states 2 and 3 start at "② LOCK", and state 2 is
		// overridden just below.
		int a = s.indexOf(state > 2 && state != 3 ? "③ CONFIRM" : "② LOCK");
		// "② LOCK" is 6 chars and "③ CONFIRM" is 9, so b ends exactly on the lit label; state 3
		// lights LOCK, states 4 and 5 light CONFIRM.
		int b = state <= 3 ? a + 6 : a + 9; // the lit step's label
		// 27 spans "① Items & gold" (14), the 7-char separator and "② LOCK" (6), so in state 2
		// both the first two steps are lit.
		if (state == 2) { a = 0; b = 27; } // "① Items & gold" while you set up
		ss.setSpan(new ForegroundColorSpan(0xFFFFD27A), a, b, 0);
		ss.setSpan(new StyleSpan(Typeface.BOLD), a, b, 0);
		ss.setSpan(new ForegroundColorSpan(WHITE), s.indexOf('\n') + 1, s.length(), 0);
		return ss;
	}

	/** one player's column: dark box + title; the caller adds grid, gold and state line */
	private LinearLayout side(Context c, String heading) {
		LinearLayout col = new LinearLayout(c);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setBackground(box(0x93120E20, 0x664A3A70, 4, 2)); // dark box
		col.setPadding(px(14), px(10), px(14), px(10));
		TextView h = text(c, heading, 24, WHITE, false);
		h.setGravity(Gravity.CENTER);
		GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF4B3480, 0xFF2E2050});
		hb.setCornerRadius(4f * scale);
		h.setBackground(hb);
		LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, px(40));
		hp.setMargins(0, 0, 0, px(10));
		col.addView(h, hp);
		return col;
	}

	private GridLayout grid(Context c, int cols) {
		GridLayout g = new GridLayout(c);
		g.setColumnCount(cols);
		return g;
	}

	private GridLayout.LayoutParams cellParams() {
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		lp.width = px(84);
		lp.height = px(84);
		lp.setMargins(px(3), px(3), px(3), px(3));
		return lp;
	}

	/** the icon box — paints the item picture once it's in the icon cache */
	private final class Cell extends View {
		final long isk;
		final int count;
		final boolean dim;
		final String opt;
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		Cell(Context c, long isk, int count, boolean dim, String opt) {
			super(c);
			this.isk = isk;
			this.count = count;
			this.dim = dim;
			this.opt = opt;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float w = getWidth(), h = getHeight();
			p.setStyle(Paint.Style.FILL);
			p.setColor(0xFF0C0A14);
			canvas.drawRect(0, 0, w, h, p);
			// empty cells (negative id) have no icon; item icons are keyed with bit 32 set
			Bitmap ico = isk < 0 ? null : ControlsOverlay.ICONS.get((isk & 0xFFFFFFFFL) | 0x100000000L);
			if (ico != null) {
				// Dim cells draw their icon at alpha 80 of 255; alpha is restored so the count and
				// border stay opaque.
				p.setAlpha(dim ? 80 : 255);
				canvas.drawBitmap(ico, null, new RectF(2, 2, w - 2, h - 2), p);
				p.setAlpha(255);
			}
			if (count > 1) { // stack count
				p.setTextSize(0.28f * h);
				p.setTextAlign(Paint.Align.RIGHT);
				p.setFakeBoldText(true);
				p.setColor(0xFF000000);
				// The black copy one pixel down-right acts as a shadow under the white count.
				canvas.drawText(String.valueOf(count), w - 3 * scale + 1, h - 4 * scale + 1, p);
				p.setColor(WHITE);
				canvas.drawText(String.valueOf(count), w - 3 * scale, h - 4 * scale, p);
			}
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(Math.max(1, 2 * scale));
			// A real item gets a light border, an empty cell a darker one.
			p.setColor(isk >= 0 ? 0xFF8D7BB8 : 0xFF3E3358);
			canvas.drawRect(1, 1, w - 1, h - 1, p);
		}
	}

	private static long parse(String s) {
		// -1 marks an unparsable field; callers clamp or test it.
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
	}

	/** what you typed, in gold – 0 when it isn't a number */
	private long typedGold() {
		try {
			String t = myGold.getText().toString().replace(",", "").trim();
			if (t.isEmpty()) return 0;
			// cap the digits so Long.parseLong can't overflow
			if (t.length() > 15) t = t.substring(0, 15);
			return Math.min(Long.parseLong(t), 999_999_999_999_999L);
		} catch (Exception e) { return 0; }
	}

	/** 100000000 -> "100,000,000" — every gold figure in the trade */
	private static String commas(long n) {
		// pinned to US so the grouping is always commas
		return String.format(Locale.US, "%,d", n);
	}

	/** the live line + the OFFER button, from the typed box vs what was last confirmed as offered.
	 *  Highlighted = difference NOT committed (nothing is offered until you tap OFFER) */
	private void paintGoldNote() {
		// Returns early if the gold note hasn't been created yet.
		if (goldNote == null) return;
		long l = typedGold();
		String server = commas(offeredGold);
		// Once locked, the box never counts as differing, so the OFFER highlight and the "Tap
		// OFFER" line can't come back.
		boolean differ = !goldLocked && l != offeredGold;
		if (differ) {
			goldNote.setText("▲  Tap OFFER to give " + commas(Math.max(0, l)) + " gold"
					+ (offeredGold > 0 ? "  (now: " + server + ")" : ""));
			goldNote.setTextColor(0xFFFFB347);
		} else if (offeredGold > 0) {
			goldNote.setText("✔  Your offer: " + server + " gold" + (goldLocked ? "  (locked)" : ""));
			goldNote.setTextColor(OK);
		} else {
			goldNote.setText("No gold offered");
			goldNote.setTextColor(SOFT);
		}
		if (setGold != null) { // the OFFER button lights gold the moment there's something to commit
			setGold.setBackground(differ ? gold() : Chrome.metal(scale));
			setGold.setTextColor(differ ? 0xFF1A1206 : WHITE);
			setGold.setShadowLayer(differ ? 0 : 3 * scale, 0, differ ? 0 : 2 * scale, 0xFF000000);
		}
	}

	/** commit the typed amount: low and high 32 bits as two ints. */
	private void sendGold() {
		keyboard(false);
		long g = typedGold();
		if (g < 0) g = 0;
		// The amount goes as two ints, low 32 bits then high: 5,000,000,000 gives low 705,032,704
		// and high 1. The cast keeps the bits, so a low half with bit 31 set reads negative as an
		// int.
		CylavikActivity.nativeSkill(52, (int) (g & 0xFFFFFFFFL), (int) (g >>> 32));
	}

	/** Shows or refreshes the trade from the tab-separated lines sent by the native side. */
	void show(String s) {
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			// Gold state is reset only when the panel was hidden, so a reopened trade never shows
			// the previous offer.
			offeredGold = 0; goldLocked = false; myGold.setText("");
		}
		bringToFront(); // above the world + overlays — the trade eats all touches
		// bringToFront runs before this check so every call restacks the panel, even when the data
		// is unchanged.
		if (s == null || s.equals(last)) return; // same data → don't rebuild the grids
		last = s;
		Context c = getContext();
		ArrayList<String[]> my = new ArrayList<>(), tar = new ArrayList<>(), bag = new ArrayList<>();
		for (String l : s.split("\n")) {
			// The -1 limit keeps trailing empty fields, so field positions stay fixed even when
			// the last columns are blank.
			String[] f = l.split("\t", -1);
			if (f.length >= 2 && "N".equals(f[0])) {
				tarHead.setText(f[1].trim().isEmpty() ? "Other Player" : "Other Player (" + f[1].trim() + ")");
				continue;
			}
			// Every row other than N needs at least 6 fields; M rows read lock flags only with 8
			// and the confirm counter only with 10, so shorter rows still update gold and state.
			if (f.length < 6) continue;
			if ("M".equals(f[0])) {
				tarGold.setText("Gold: " + commas(parse(f[2])));
				boolean meC = "1".equals(f[3]), tarC = "1".equals(f[4]);
				boolean meL = f.length >= 8 && "1".equals(f[6]), tarL = f.length >= 8 && "1".equals(f[7]);
				tarState.setText(tarC ? "✔  Confirmed" : (tarL ? "🔒  Locked" : "○  Not locked yet"));
				tarState.setTextColor(tarL ? OK : SOFT);
				myState.setText(meC ? "✔  Confirmed" : (meL ? "🔒  Locked - your offer can't change now" : "○  Not locked yet"));
				myState.setTextColor(meL ? OK : SOFT);
				// LOCK greys out once fired; CONFIRM lights only when both are locked
				lock.setText(meL ? "🔒  LOCKED" : "🔒  LOCK");
				lock.setBackground(meL ? box(0xFF1E3A2A, OK, 6, 2) : gold());
				lock.setTextColor(meL ? OK : 0xFF1A1206);
				lock.setShadowLayer(0, 0, 0, 0); // flat facing
				// Disabling stops repeat LOCK taps while locked; it re-enables if a later M row
				// clears your lock flag.
				lock.setEnabled(!meL); // LOCK can't be pressed again once locked
				// CONFIRM is lit only when both sides are locked and you haven't confirmed yet;
				// after you confirm it stays at full alpha but no longer gold.
				boolean canAgree = meL && tarL && !meC;
				agree.setBackground(canAgree ? gold() : Chrome.metal(scale));
				agree.setTextColor(canAgree ? 0xFF1A1206 : WHITE);
				agree.setAlpha(canAgree || meC ? 1f : 0.45f);
				int yours = f.length >= 10 ? (int) parse(f[8]) : 0;
				boolean confirming = f.length >= 10 && "1".equals(f[9]);
				agree.setText(meC ? "✔  CONFIRMED"
						: confirming ? "CONFIRMING" + (yours > 0 ? " (" + yours + ")" : "")
						: "✔  CONFIRM" + (canAgree && yours > 0 ? " (" + yours + ")" : ""));
				// ONE line calling the NEXT move, with the current step lit
				int st = !meL ? 2              // you're still putting things in  → ① lit
						: !tarL ? 3            // you locked, they haven't        → ② (wait)
						: !meC ? 4             // both locked                    → ③ CONFIRM
						: 5;
				steps.setText(steps(st), TextView.BufferType.SPANNABLE);
				// M fields: 1 your offered gold, 2 their gold, 3 and 4 confirmed flags, 5 bag
				// gold, 6 and 7 lock flags, 8 counter, 9 confirming. Gold is clamped at 0 because
				// parse returns -1 on bad input.
				offeredGold = Math.max(0, parse(f[1])); bagGoldNow = Math.max(0, parse(f[5]));
				goldLocked = meL;
				// While the box has focus the typed value is left alone, so an update from the
				// other side can't wipe what you are entering.
				if (!myGold.hasFocus())
					myGold.setText(offeredGold > 0 ? commas(offeredGold) : ""); // keep your typing
				// Locked disables the box, so no new gold amount can be typed.
				myGold.setEnabled(!meL); // locked = no more changes
				bagGold.setText("You have " + commas(parse(f[5])) + " gold");
				paintGoldNote();
			}
			else if ("A".equals(f[0])) my.add(f);
			else if ("T".equals(f[0])) tar.add(f);
			else if (f.length >= 8 && "B".equals(f[0])) bag.add(f);
		}
		tarGrid.removeAllViews();
		for (String[] r : tar) tarGrid.addView(new Cell(c, parse(r[3]), (int) parse(r[4]), false, r[5]), cellParams());
		while (tarGrid.getChildCount() < 12) tarGrid.addView(new Cell(c, -1, 0, false, ""), cellParams());
		myGrid.removeAllViews();
		for (String[] r : my) {
			View cell = new Cell(c, parse(r[3]), (int) parse(r[4]), false, r[5]);
			cell.setOnClickListener(new OnClickListener() { public void onClick(View v) {
				// take the item back: slot packed as low byte | next byte << 8
				CylavikActivity.nativeSkill(51, (int) (parse(r[1]) | (parse(r[2]) << 8)), 0);
			} });
			myGrid.addView(cell, cellParams());
		}
		while (myGrid.getChildCount() < 12) myGrid.addView(new Cell(c, -1, 0, false, ""), cellParams());
		bagGrid.removeAllViews();
		for (String[] r : bag) {
			boolean taken = "1".equals(r[6]), fits = "1".equals(r[7]);
			View cell = new Cell(c, parse(r[3]), (int) parse(r[4]), taken || !fits, r[5]);
			// Items already put in or that don't fit are drawn dim and get no click handler.
			if (!taken && fits) cell.setOnClickListener(new OnClickListener() { public void onClick(View v) {
				// put the item in, same slot packing
				CylavikActivity.nativeSkill(50, (int) (parse(r[1]) | (parse(r[2]) << 8)), 0);
			} });
			bagGrid.addView(cell, cellParams());
		}
	}

	/** The icon cache just changed: repaint every cell. */
	void iconsChanged() {
		if (getVisibility() != VISIBLE) return;
		GridLayout[] grids = {tarGrid, myGrid, bagGrid};
		// Only repaints; each Cell looks its icon up again in onDraw, so nothing is rebuilt.
		for (GridLayout g : grids) for (int i = 0, n = g.getChildCount(); i < n; i++) g.getChildAt(i).invalidate();
	}

	/** closes the panel */
	void hide() {
		keyboard(false);
		setVisibility(GONE);
		// Clearing last makes the first show after reopening rebuild the grids even if the data
		// string matches the one before.
		last = ""; // the next open starts from a clean slate
	}

	/** Leaves the trade — the BACK chrome does the same as the Cancel button. */
	void back() {
		keyboard(false);
		// Same native call as the Cancel button, so BACK and Cancel leave the trade the same way.
		CylavikActivity.nativeSkill(54, 0, 0);
	}

	private void keyboard(boolean show) {
		InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!show) GameKeyboard.closeIn(this);
		if (im != null && !show) im.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
