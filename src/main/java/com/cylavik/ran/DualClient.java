package com.cylavik.ran;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

/* Two game slots at once. Slot 1 is CylavikActivity in the app's main task and
   process; slot 2 is CylavikActivity2 in its own process (":slot2") and task
   (its own affinity). The two processes share no statics, so whether the other
   slot is open is read from the app's task list, which both of them see. */
final class DualClient {
	private DualClient() {}

	/* Prefs files slot 2 keeps apart (as <name>_slot2). These are the ones that
	   belong to the character or account played, or that both slots write while
	   playing: each process caches a prefs file and rewrites it whole, so two
	   processes writing one file lose each other's changes.
	     controls      HUD layout, chat mode, hidden HUD, quest tracker fold
	     charselect    the last character picked (auto-pick on select)
	     cylavik_login the remembered account (slot 2 may log in to another)
	     autoskill     skill rotation of the character
	     buffs         auto-buff choices of the character
	     autofeed      pet auto-feed of the character
	   Shared: renderer (phone GPU facts and crash counts), sound, net (dual
	   connection), event_alarm (one alarm chain, read by the receiver in slot 1's
	   process). */
	private static final List<String> OWN = Arrays.asList(
		"controls", "charselect", "cylavik_login", "autoskill", "buffs", "autofeed");

	private static FrameLayout bar;   /* this process's Switch / Split bar; null until shown */

	static boolean ownPrefs(String name) { return OWN.contains(name); }

	/* The "2nd Char" panel: open slot 2, or switch / see both once both run. */
	static void show(Activity activity) {
		// The menu that opens this lives only in the game's HUD.
		if (!(activity instanceof CylavikActivity)) return;
		final CylavikActivity a = (CylavikActivity) activity;
		final boolean two = a instanceof CylavikActivity2;
		final boolean both = dual(a);
		final float scale = ServerCard.pictureScale(a);

		final FrameLayout sheet = new FrameLayout(a);
		// Taps on the dim backdrop close the panel.
		sheet.setClickable(true);
		sheet.setBackgroundColor(0x88000000);
		final Runnable close = new Runnable() { @Override public void run() { CylavikActivity.removeOverlay(sheet); } };
		sheet.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { close.run(); } });

		LinearLayout panel = SystemSheet.titled(a, scale, two ? "2nd Character \u2022 Slot 2" : "2nd Character");

		LinearLayout body = new LinearLayout(a);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(Math.round(28 * scale), Math.round(20 * scale), Math.round(28 * scale),
			Math.round(24 * scale));
		TextView say = new TextView(a);
		say.setText(two ? "This is your second character. Slot 1 keeps playing while you are here."
			: both ? "Your second character is online in slot 2."
			: "Play a second character on this phone at the same time, in its own window.");
		say.setTextColor(0xFFD8D2EA);
		say.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
		say.setPadding(0, 0, 0, Math.round(18 * scale));
		body.addView(say);

		// Slot 1 with no slot 2 can only open it; otherwise the two slots are joined.
		if (!two && !both) {
			body.addView(button(a, scale, "Open 2nd character", true, close, new Runnable() {
				@Override public void run() { open(a); } }));
		} else {
			body.addView(button(a, scale, two ? "Switch to slot 1" : "Switch to slot 2", true, close,
				new Runnable() { @Override public void run() { switchOther(a); } }));
			body.addView(button(a, scale, "See both", true, close, new Runnable() {
				@Override public void run() { split(a); } }));
		}
		body.addView(button(a, scale, "Cancel", false, close, null));
		panel.addView(body);

		sheet.addView(panel, new FrameLayout.LayoutParams(Math.round(560 * scale), -2, Gravity.CENTER));
		if (CylavikActivity.addOverlay(sheet)) sheet.bringToFront();
	}

	private static View button(Context c, float scale, String label, boolean main,
			final Runnable close, final Runnable act) {
		TextView b = Chrome.box(c, scale, label, 27);
		if (main) b.setBackground(Chrome.purple(scale));
		b.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The panel goes first, so it is not left over the slot that comes to the front.
				close.run();
				if (act != null) act.run();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.round(72 * scale));
		lp.setMargins(0, 0, 0, Math.round(14 * scale));
		b.setLayoutParams(lp);
		return b;
	}

	/* The other slot's start intent. Both activities are singleTask, so an open
	   slot is brought back rather than started twice. */
	private static Intent other(CylavikActivity a) {
		if (a instanceof CylavikActivity2)
			return new Intent(a, CylavikActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return new Intent(a, CylavikActivity2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	}

	/* Slot 1 opens slot 2; the bar waits in slot 1 for the player's return. */
	private static void open(CylavikActivity a) {
		a.startActivity(other(a));
		showBar(a);
	}

	/* In-app split from slot 1 (DualSplit falls back to seeBoth below API 30);
	   slot 2 cannot host slot 1's picture, so it asks the system. */
	private static void split(CylavikActivity a) {
		if (a instanceof CylavikActivity2) seeBoth(a);
		else DualSplit.start(a);
	}

	/* The other slot's task, or null when it is not open. Slot 2's task is the
	   one started at CylavikActivity2; every other task of the app is slot 1's. */
	private static ActivityManager.AppTask otherTask(CylavikActivity a) {
		ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return null;
		boolean two = a instanceof CylavikActivity2;
		for (ActivityManager.AppTask t : am.getAppTasks()) {
			try {
				ActivityManager.RecentTaskInfo i = t.getTaskInfo();
				ComponentName c = i.baseIntent != null ? i.baseIntent.getComponent() : null;
				boolean slot2 = c != null && CylavikActivity2.class.getName().equals(c.getClassName());
				// From API 29 a task left in Recents after its activities ended says so.
				if (slot2 != two && (Build.VERSION.SDK_INT < 29 || i.isRunning)) return t;
			} catch (IllegalArgumentException gone) { /* the task ended while we looked */ }
		}
		return null;
	}

	static boolean dual(CylavikActivity a) { return otherTask(a) != null; }

	/* Bring the other slot to the front, or open it when it is not running. */
	static void switchOther(CylavikActivity a) {
		ActivityManager.AppTask t = otherTask(a);
		if (t != null) t.moveToFront();
		else a.startActivity(other(a));
	}

	/* Below API 30: the system's split screen, with the other slot launched
	   beside this one. Android only places it beside when split screen is on. */
	static void seeBoth(CylavikActivity a) {
		if (!a.isInMultiWindowMode()) {
			Toast.makeText(a, "Open split screen from Recents first, then choose See both again.",
				Toast.LENGTH_LONG).show();
			return;
		}
		a.startActivity(other(a).addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT));
	}

	/* A small bar over the game while both slots run: Switch and Split. Placed
	   in the free strip between the player card and the clock pill. */
	static void showBar(final CylavikActivity a) {
		// A bar left from an earlier window of this process is built again.
		if (bar != null && (bar.getContext() != a || bar.getParent() == null)) bar = null;
		if (bar == null) {
			float s = ServerCard.pictureScale(a);
			FrameLayout holder = new FrameLayout(a);   /* not clickable: touches pass to the game */
			LinearLayout row = new LinearLayout(a);
			TextView sw = Chrome.box(a, s, a instanceof CylavikActivity2 ? "\u21C4 Slot 1" : "\u21C4 Slot 2", 20);
			sw.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { switchOther(a); } });
			TextView sp = Chrome.box(a, s, "Split", 20);
			sp.setBackground(Chrome.purple(s));
			sp.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { split(a); } });
			LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(Math.round(104 * s), Math.round(40 * s));
			bl.rightMargin = Math.round(6 * s);
			row.addView(sw, bl);
			row.addView(sp, new LinearLayout.LayoutParams(Math.round(104 * s), Math.round(40 * s)));
			android.util.DisplayMetrics m = a.getResources().getDisplayMetrics();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
			lp.leftMargin = Math.round(m.widthPixels * 0.245f);
			lp.topMargin = Math.round(m.heightPixels * 0.008f);
			holder.addView(row, lp);
			if (!CylavikActivity.addOverlay(holder)) return;   /* no game layout yet */
			bar = holder;
		}
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
	}

	static void hideBar() {
		if (bar != null) bar.setVisibility(View.GONE);
	}

	/* A "2" disc at the top-left corner of slot 2's window, so the player
	   always knows which character this is. */
	static void slotBadge(CylavikActivity2 a) {
		float d = a.getResources().getDisplayMetrics().density;
		FrameLayout holder = new FrameLayout(a);   /* not clickable: touches pass to the game */
		TextView badge = new TextView(a);
		badge.setText("2");
		badge.setTextColor(0xFFFFFFFF);
		badge.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		badge.setGravity(Gravity.CENTER);
		badge.setShadowLayer(3 * d, 0, 1 * d, 0xFF000000);
		GradientDrawable disc = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0xFF36D6FF, 0xFF8A62D6 });
		disc.setShape(GradientDrawable.OVAL);
		disc.setStroke(Math.max(1, (int) d), 0xFFE8FBFF);
		badge.setBackground(disc);
		int size = Math.round(24 * d);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
		lp.leftMargin = lp.topMargin = Math.round(2 * d);
		holder.addView(badge, lp);
		if (CylavikActivity.addOverlay(holder)) CylavikActivity.badge = holder;
	}
}
