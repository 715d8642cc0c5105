package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Caps the frame rate when the phone gets hot. It listens for thermal status
 * changes and polls the thermal headroom every 30 s (first reading 5 s after
 * start).
 *
 * Two FPS targets (native heat cap; 0 = off):
 *   COOLING (30 FPS) while the phone is hot; it ends only after the phone has
 *     stayed cool for 60 s;
 *   WATCH (20 FPS) while watching is switched on.
 * Watch takes precedence over cooling. While cooling, effects are also reduced
 * and other players hidden, unless the user already chose otherwise.
 *
 * Enabled by default; the Battery/HeatGuard key in mobile.ini can switch it off.
 */
final class HeatGuard {
	private static final int HOT_CAP = 30; /* cooling cap */
	private static final int WATCH_CAP = 20; /* watch cap */
	private static final long COOL_FOR_MS = 60_000L; /* how long it must stay cool before cooling ends */

	private static boolean enabled = true;
	private static Object listener;
	private static PowerManager pm;
	private static Activity act;
	private static final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Stays 0 below API 30 and keeps its last value when a reading is NaN. In those cases the
	 * decision rests on status alone.
	 */
	private static float headroom;
	private static int status;
	private static boolean watched;
	private static boolean hot; /* currently cooling */
	private static long coolSince; /* 0 = not yet continuously cool */

	/**
	 * Runs on the main looper and reposts itself every 30 s even when a reading throws, until
	 * stop() removes it.
	 */
	private static final Runnable poll = new Runnable() {
		@Override public void run() {
			try {
				if (pm != null && Build.VERSION.SDK_INT >= 30) {
					float h = pm.getThermalHeadroom(10); /* 10 s forecast */
					if (!Float.isNaN(h)) headroom = h;
				}
				if (pm != null && Build.VERSION.SDK_INT >= 29) status = pm.getCurrentThermalStatus();
			} catch (Throwable t) {
			}
			check();
			ui.postDelayed(this, 30_000);
		}
	};

	private HeatGuard() {
	}

	/* Sets the enabled flag from mobile.ini and starts observing thermal status. */
	static void start(Activity a) {
		act = a;
		if (hot) {
			ui.post(new Runnable() {
				@Override public void run() {
					showChip(true);
				}
			});
		}
		enabled = !"0".equals(new MobileSettings.Ini(new File(MobileSettings.gameDir(a), "mobile.ini"))
				.get("Battery", "HeatGuard", "1"));
		if (Build.VERSION.SDK_INT < 29 || listener != null) {
			return; /* thermal status API needs 29+ */
		}
		try {
			pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
			if (pm == null) return;
			PowerManager.OnThermalStatusChangedListener l = new PowerManager.OnThermalStatusChangedListener() {
				@Override public void onThermalStatusChanged(int s) {
					status = s;
					check();
				}
			};
			// The main executor means status changes run check() on the main thread, the same
			// thread as poll.
			pm.addThermalStatusListener(a.getMainExecutor(), l);
			listener = l;
			status = pm.getCurrentThermalStatus();
			ui.postDelayed(poll, 5_000); /* first headroom reading */
			check();
		} catch (Throwable t) {
			Log.w("CYLAVIK", "heat guard: " + t);
		}
	}

	static void stop() {
		ui.removeCallbacks(poll);
		try {
			if (pm != null && listener != null && Build.VERSION.SDK_INT >= 29) {
				pm.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) listener);
			}
		} catch (Throwable t) {
		}
		// Cleared so a later start() can register again.
		listener = null;
		if (chipHolder != null && chipHolder.getParent() instanceof ViewGroup) {
			((ViewGroup) chipHolder.getParent()).removeView(chipHolder);
		}
		chipHolder = null;
		chip = null;
	}

	/* Watch mode: 20 FPS cap while on. */
	static void watching(boolean on) {
		// Not gated by enabled, so watch mode caps the frame rate even with the guard switched
		// off.
		watched = on;
		applyCap();
	}

	/* Applies the cap: watch 20, else cooling 30, else 0. */
	private static void applyCap() {
		try {
			CylavikActivity.nativeHeat(watched ? WATCH_CAP : hot ? HOT_CAP : 0);
		} catch (Throwable t) {
			Log.w("CYLAVIK", "heat cap: " + t);
		}
	}

	/* While cooling, reduces effects and hides other players unless the user
	 * already set these; otherwise the saved settings are put back. */
	private static void lightEffects(boolean light) {
		if (act == null) return;
		try {
			File iniFile = new File(MobileSettings.gameDir(act), "performance.ini");
			MobileSettings.Ini ini = new MobileSettings.Ini(iniFile);
			// The saved values are reread on every call. A value the user already changed from "0"
			// is passed through unchanged, and ending cooling resends the saved values.
			String er = ini.get("Client", "ReduceEffects", "0");
			String re = ini.get("Client", "OtherPlayers", "0");
			CylavikActivity.nativeText(291, light && er.equals("0") ? "2" : er); /* ReduceEffects */
			CylavikActivity.nativeText(295, light && re.equals("0") ? "1" : re); /* OtherPlayers */
		} catch (Throwable t) {
			Log.w("CYLAVIK", "heat effects: " + t);
		}
	}

	/* Settings switch. */
	static void setEnabled(Activity a, boolean on) {
		enabled = on;
		if (!on && hot) setHot(false); /* switching off releases the cooling cap */
		else check();
	}

	private static void check() {
		if (!enabled) return;
		// This is a hysteresis band. Cooling starts at status 2 or more, or at headroom 0.95 or
		// more. It can end only at status 1 or less with headroom under 0.85. Status 1 with
		// headroom 0.9 is neither, so the current mode holds.
		boolean coolHot = status >= 2 || headroom >= 0.95f;  /* moderate or worse, or near throttling */
		boolean coolCool = status <= 1 && headroom < 0.85f; /* light or less and headroom below 0.85 */
		if (coolHot) {
			coolSince = 0;
			if (!hot) setHot(true);
		} else if (hot && coolCool) {
			long now = SystemClock.elapsedRealtime();
			// The cool timer restarts only on a hot reading; readings in the hold band leave it
			// running. Checks come every 30 s or on a status change, so cooling ends at the first
			// check at least 60 s after the first cool reading. Cool readings at 0, 30 and 60 s
			// end it at 60 s.
			if (coolSince == 0) coolSince = now;
			else if (now - coolSince >= COOL_FOR_MS) setHot(false);
		}
		/* otherwise hold the current mode */
	}

	private static void setHot(final boolean on) {
		hot = on;
		coolSince = 0;
		applyCap();
		lightEffects(on);
		Log.i("CYLAVIK", "cooling mode " + (on ? "ON" : "off") + " (thermal status " + status
			+ ", headroom " + headroom + ")");
		// The chip is always updated through the main-thread handler, whichever thread set the
		// mode.
		ui.post(new Runnable() {
			@Override public void run() {
				showChip(on);
			}
		});
	}

	/* Top-centre chip shown while cooling; its text shortens after 6 s. */
	private static FrameLayout chipHolder;
	private static TextView chip;

	/**
	 * Built lazily on the first ON; an OFF before that does nothing. If the overlay cannot be
	 * added, the holder is dropped and the next ON retries. OFF only hides the chip.
	 */
	private static void showChip(boolean on) {
		Activity a = act;
		if (a == null) return;
		if (chipHolder == null) {
			if (!on) return;
			chipHolder = new FrameLayout(a);
			chip = new TextView(a);
			float d = a.getResources().getDisplayMetrics().density;
			chip.setTextColor(0xFFE8FBFF); /* icy near-white */
			chip.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			chip.setLetterSpacing(0.08f);
			chip.setShadowLayer(4 * d, 0, 0, 0xFF00D8FF);
			chip.setPadding((int) (12 * d), (int) (4 * d), (int) (12 * d), (int) (4 * d));
			GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{0xCC0B3A55, 0xCC123060, 0xCC0B3A55});
			pill.setCornerRadius(20 * d);
			pill.setStroke(Math.max(1, (int) d), 0xFF36D6FF);
			chip.setBackground(pill);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			// The top margin is 8.5% of the screen height, truncated, so 1080 px gives 91 px.
			lp.topMargin = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.085f);
			chipHolder.addView(chip, lp);
			if (!CylavikActivity.addOverlay(chipHolder)) {
				chipHolder = null;
				return; /* overlay could not be added */
			}
		}
		if (!on) {
			chip.setVisibility(View.GONE);
			return;
		}
		chip.setText("\u2744  PHONE IS HOT \u2022 COOLING MODE ON \u2022 " + HOT_CAP + " FPS");
		chip.setVisibility(View.VISIBLE);
		chipHolder.bringToFront();
		ui.postDelayed(new Runnable() {
			@Override public void run() {
				// Skipped if cooling ended within the 6 s.
				if (!hot || chip == null) return;
				chip.setText("\u2744  COOLING \u2022 " + HOT_CAP + " FPS");
			}
		}, 6000);
	}
}
