package com.cylavik.ran;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceControlViewHost;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/* The in-app split-screen. Slot 2 is drawn inside slot 1's layout, on the
   right half, through a SurfaceView that shows the surface package
   DualEmbedService hands back. Needs Android 11 (API 30); below that the
   other way of seeing both slots is used. */
final class DualSplit {
	private DualSplit() {}

	private static SurfaceView slot2View;       /* the live surface slot 2 draws into */
	private static android.widget.FrameLayout overlay;
	private static CylavikActivity act;        /* the page slot 2 is drawn over */
	private static boolean bound;
	static boolean on;
	private static Messenger service;

	/* Android 11 is API 30, the release that added SurfaceControlViewHost. */
	static boolean supported() { return Build.VERSION.SDK_INT >= 30; }

	static void start(final CylavikActivity activity) {
		// A repeat call does nothing while the split is up.
		if (on) return;
		if (!supported()) {   /* below Android 11 there is no host to give to slot 2 */
			DualClient.seeBoth(activity);
			return;
		}
		final ViewGroup h = CylavikActivity.layout();
		if (h == null) return;
		act = activity;
		on = true;
		activity.ownSplit(true);
		DualClient.hideBar();   /* shown again by stop() */

		/* The width is split in half; slot 2 is the right half. */
		float d = activity.getResources().getDisplayMetrics().density;
		final int W = h.getWidth(), H = h.getHeight();
		// An odd width gives the extra pixel to slot 2. For example, 1081 gives 540 and 541.
		int leftW = W / 2, rightW = W - leftW;

		/* slot 2: a SurfaceView, since setChildSurfacePackage attaches the
		   service's surface to it; media-overlay Z order puts it above the
		   rest of the window's content. */
		slot2View = new SurfaceView(activity);
		slot2View.setZOrderMediaOverlay(true);
		RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(rightW, H);
		slp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		slp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Index 1 puts the surface view below the overlay, which is added later and therefore on
		// top.
		h.addView(slot2View, 1, slp);

		/* A full-size click layer: one half per slot with its badge and
		   tap hint, and a thin divider in the middle. */
		overlay = new android.widget.FrameLayout(activity);
		// Being clickable, the overlay takes every touch, so taps never reach the surface below.
		overlay.setClickable(true);
		android.view.View slot1A = half(activity, d, 1), slot2A = half(activity, d, 2);
		overlay.addView(slot1A, new android.widget.FrameLayout.LayoutParams(
			leftW, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		overlay.addView(slot2A, new android.widget.FrameLayout.LayoutParams(
			rightW, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		android.view.View rule = new android.view.View(activity);
		rule.setBackground(new android.graphics.drawable.GradientDrawable(
			android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{ 0x0036D6FF, 0xFF36D6FF, 0xFF8A62D6, 0x008A62D6 }));
		// The width is at least 2 px. For example, density 1.5 gives 3 and density 0.75 gives 2.
		int rw = Math.max(2, Math.round(2 * d));
		overlay.addView(rule, new android.widget.FrameLayout.LayoutParams(
			rw, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		h.addView(overlay, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT));

		/* The surface exists only once layout has a size; ask for a picture
		   then, not here. */
		slot2View.post(new Runnable() { public void run() {
			try {
				// Binding waits until after layout, because askPicture sends the view's width and
				// height, which are 0 before layout.
				bound = activity.bindService(
					new Intent(activity, DualEmbedService.class), conn,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			} catch (Throwable e) {
				Log.w("CYLAVIK", "own split bind: " + e);
				stop();
			}
		} });
	}

	private static final ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName n, IBinder b) {
			service = new Messenger(b);
			askPicture();
		}
		public void onServiceDisconnected(ComponentName n) {
			/* The service went away; give the panel back rather than
			   leave a dead rectangle drawn. */
			service = null;
			// The panel is torn down only if the split is still on. stop() itself also returns
			// early when it is off.
			if (on) stop();
		}
	};

	private static void askPicture() {
		if (!on || service == null || slot2View == null || !supported()) return;
		try {
			Message m = Message.obtain(null, 1);
			android.os.Bundle b = new android.os.Bundle();
			b.putBinder("token", slot2View.getHostToken());
			// Display 0 is used when the activity has no display.
			b.putInt("display", act.getDisplay() != null
				? act.getDisplay().getDisplayId() : 0);
			b.putInt("w", slot2View.getWidth());
			b.putInt("h", slot2View.getHeight());
			m.setData(b);
			m.replyTo = replies;
			service.send(m);
		} catch (Throwable e) {
			Log.w("CYLAVIK", "own split ask: " + e);
			stop();
		}
	}

	private static final Messenger replies;
	static {
		replies = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message m) {
				// A reply that arrives after stop() is ignored, because `on` is false by then.
				if (!on || slot2View == null || !supported()) return;
				android.os.Bundle b = m.getData();
				b.setClassLoader(DualSplit.class.getClassLoader()); /* the parcelable needs the app's class loader */
				Parcelable pkg = b.getParcelable("pkg");
				if (pkg == null) {
					Toast.makeText(act, "Slot 2 is not ready yet - open it first",
						Toast.LENGTH_SHORT).show();
					stop();
					return;
				}
				/* The panel starts drawing whatever the service paints. */
				slot2View.setChildSurfacePackage((SurfaceControlViewHost.SurfacePackage) pkg);
			}
		});
	}

	static void stop() {
		if (!on) return;
		on = false;
		// Release is sent before unbinding, while the messenger can still reach the service. The
		// service also releases on unbind.
		try { if (service != null) service.send(Message.obtain(null, 2)); } catch (Throwable ignored) {}
		try { if (bound && act != null) act.unbindService(conn); } catch (Throwable ignored) {}
		bound = false;
		service = null;
		ViewGroup h = CylavikActivity.layout();
		if (h != null) {
			// The views are removed from the current layout, which may differ from the one start()
			// added them to.
			if (overlay != null) h.removeView(overlay);
			if (slot2View != null) h.removeView(slot2View);
		}
		overlay = null;
		slot2View = null;
		if (act != null) {
			act.ownSplit(false);
			/* Bring back the bar this split took down. */
			try { if (DualClient.dual(act)) DualClient.showBar(act); } catch (Throwable ignored) {}
		}
	}

	private static android.widget.FrameLayout half(final CylavikActivity act, float d, final int slot) {
		android.widget.FrameLayout fr = new android.widget.FrameLayout(act);
		/* The LIVE badge in the top-left corner. */
		int dot = 0xFFFF4D6A;
		TextView pill = new TextView(act);
		pill.setText(slot == 2 ? "\u25CF  LIVE  \u00B7  SLOT 2" : "\u25CF  LIVE  \u00B7  SLOT 1");
		pill.setTextColor(0xFFFFFFFF);
		pill.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		pill.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		pill.setLetterSpacing(0.14f);
		int ph = (int) (14 * d), pv = (int) (5 * d);
		pill.setPadding(ph, pv, ph, pv);
		android.graphics.drawable.GradientDrawable cap = new android.graphics.drawable.GradientDrawable();
		cap.setColor(0xCC0B1226);
		cap.setCornerRadius(14 * d);
		// The stroke is at least 1 px on low-density screens.
		cap.setStroke(Math.max(1, (int) d), dot);
		pill.setBackground(cap);
		android.widget.FrameLayout.LayoutParams plp = new android.widget.FrameLayout.LayoutParams(
			android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
			android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		plp.topMargin = plp.leftMargin = ph;
		fr.addView(pill, plp);

		TextView hint = new TextView(act);
		hint.setText("\u26F6   TAP TO PLAY");
		hint.setTextColor(0xFF0B0F1A);
		hint.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		hint.setLetterSpacing(0.12f);
		int hh = (int) (20 * d), hv = (int) (8 * d);
		hint.setPadding(hh, hv, hh, hv);
		android.graphics.drawable.GradientDrawable pg = new android.graphics.drawable.GradientDrawable(
			android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] { 0xFF36D6FF, 0xFF8A62D6 });
		pg.setCornerRadius(18 * d);
		hint.setBackground(pg);
		android.widget.FrameLayout.LayoutParams hlp = new android.widget.FrameLayout.LayoutParams(
			android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
			android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
		hlp.rightMargin = hlp.bottomMargin = (int) (16 * d);
		fr.addView(hint, hlp);
		fr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The split is torn down first. Only for slot 2 does the app then switch to the
				// other slot.
				stop();
				if (slot == 2) DualClient.switchOther(act);
			}
		});
		return fr;
	}

}
