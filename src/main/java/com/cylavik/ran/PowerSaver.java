/*
 * Shows a full-screen overlay over a landscape screen: a dark frame with a translucent rounded
 * window in the middle, a record box and a status box on either side of it, a title and timer bar
 * above, and a swipe slider below. start or startShop builds the views, adds them through
 * CylavikActivity, resets the session counters, sends a native command and starts a one-second
 * clock; stop sends a second command and removes the overlay. While it is showing, the native
 * layer pushes tab-separated samples into stats and shop figures into shopStats, and both write
 * into TextViews that build stored in static fields. All state is static and start refuses while a
 * view exists, so at most one overlay is up at a time.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Power-saving screen. Two flavors share one full-screen overlay:
 *   - hunting : shows a hunting record (kills, EXP, gold, items) and status.
 *   - my shop : shows items sold / left and gold earned, plus status.
 * A slider at the bottom closes the overlay.
 */
final class PowerSaver {
    private PowerSaver() {}

    /** Central hole of the screen. */
    private static final float HOLE_TOP_FRAC    = 0.24f;
    /**
     * These fractions are shared by Root.hole(), which cuts the window, and by build(), which
     * sizes the top bar from the top fraction, the bottom strip from one minus the bottom fraction
     * and the side boxes from the left and right fractions, so the widgets frame the drawn window.
     */
    private static final float HOLE_BOTTOM_FRAC = 0.80f;
    private static final float HOLE_LEFT_FRAC   = 0.34f;
    private static final float HOLE_RIGHT_FRAC  = 0.66f;

    /**
     * Non-null exactly while an overlay is up: start and startShop return early when it is set,
     * and stop clears it before the removal runs so on(), shopOn(), stats and the clock go quiet
     * at once.
     */
    private static FrameLayout view;
    /**
     * Read by build to pick the left box and title, by stats to skip the hunting rows, and by the
     * clock to choose the status text; it must be set before build runs.
     */
    private static boolean shop;
    private static long shopGold0 = -1;          // my shop: gold when the shop opened

    // live display
    private static TextView timer;
    /**
     * Written both by the clock every second and by shopStats when the shop empties.
     */
    private static TextView status;
    // hunting mode rows
    private static TextView kills, exp, expHour, goldGot, items, hp, mp, bag;
    // my shop mode rows
    private static TextView soldV, leftV, earnedV, goldNowV;

    /**
     * Uptime in milliseconds at which the session began; the timer and the EXP-per-hour rate both
     * count from here.
     */
    private static long started;
    /**
     * A value of -1 means no sample has arrived yet, so the first sample only sets the baselines
     * and adds nothing to the gains.
     */
    private static long lastExp = -1, lastExpMax, lastGold = -1, lastItems = -1;
    private static long gainItems, gainGold, gainExp;
    /**
     * Counts samples in which EXP rose, so several kills between two samples add one.
     */
    private static int killCount;
    /**
     * Zero until the first EXP gain; the clock shows HUNTING while the last gain is under 60
     * seconds old.
     */
    private static long lastGainAt;
    private static int level;
    private static Activity act;
    private static float oldBright = -1f;

    /** Start in "my shop" mode. */
    static void startShop(Activity act) {
        if (view != null) return;
        // Set before start because build reads the flag to lay out the shop box; it is cleared
        // again if the overlay could not be added.
        shop = true;
        shopGold0 = -1;
        start(act);
        if (view == null) shop = false;
    }

    static boolean shopOn() {
        return view != null && shop;
    }

    /** Update the shop record from the native layer's shop state. */
    static void shopStats(int sold, int left, long gold) {
        // The shop rows only exist in the shop layout, so the TextViews are not touched in hunting
        // mode.
        if (!shopOn()) return;
        // The first figure after opening becomes the baseline for the gold earned.
        if (shopGold0 < 0) shopGold0 = gold;
        soldV.setText(String.format(Locale.US, "%,d", sold));
        leftV.setText(String.format(Locale.US, "%,d", left));
        goldNowV.setText(String.format(Locale.US, "%,d", gold));
        // With a baseline of 10,000 and gold at 12,500 this shows "+2,500"; if gold falls below
        // the baseline it shows "+0".
        earnedV.setText("+" + String.format(Locale.US, "%,d", Math.max(0L, gold - shopGold0)));
        // Once set, ALL SOLD stays, because the clock skips the status while it reads ALL SOLD,
        // even if a later call has items left.
        if (left == 0) {
            status.setText("ALL SOLD");
            status.setTextColor(0xFFFFD75E);
        }
    }

    static void start(Activity a) {
        if (view != null) return;
        // A hunting session drops any shop baseline; startShop has already reset it for a shop
        // session.
        if (!shop) shopGold0 = -1;
        act = a;
        // Every size in the overlay is multiplied by this factor, both text sizes and the padding
        // from dp().
        float k = ServerCard.pictureScale(a);
        view = build(a, k);
        // When the overlay cannot be added nothing else is set up: no counter reset, no native
        // command and no clock.
        if (!CylavikActivity.addOverlay(view)) {
            view = null;
            return;
        }
        started = SystemClock.uptimeMillis();
        // Counters start from zero each session, so totals never carry over from an earlier
        // overlay.
        lastExp = lastGold = lastItems = -1;
        gainExp = gainGold = gainItems = 0;
        killCount = 0;
        lastGainAt = 0;
        // Paired with command 63 in stop(), so each added overlay is matched by one stop.
        CylavikActivity.nativeCommand(62);
        // Posting rather than calling runs the first tick after the view is attached.
        view.post(clock);
    }

    static void stop() {
        if (view == null) return;
        // The command goes out and the clock is cancelled before the view is dropped, so no
        // further tick reaches the TextViews.
        CylavikActivity.nativeCommand(63);
        view.removeCallbacks(clock);
        final FrameLayout v = view;
        view = null;
        shop = false;
        // Removal is posted to a later turn of the message loop, so a stop called from the
        // slider's own touch handler does not detach the view in the middle of that dispatch.
        v.post(new Runnable() {
            @Override
            public void run() {
                CylavikActivity.removeOverlay(v);
            }
        });
    }

    static boolean on() { return view != null; }

    /**
     * Update the record from the native layer's sample string.
     * Layout: "exp \t expMax \t gold \t items \t hp \t hpMax \t mp \t mpMax"
     *         " \t inv \t invMax \t lv".
     */
    static void stats(String s) {
        if (view == null || s == null) return;
        // The limit -1 keeps trailing empty fields, so a sample whose last values are blank still
        // counts 11 fields and those values parse to 0.
        String[] f = s.split("\t", -1);
        if (f.length < 11) return;

        long expNow = n(f[0]), expMax = n(f[1]), gold = n(f[2]), itemsNow = n(f[3]);
        // Kept for the clock, which prefixes "LV. n" to the status when it is above zero.
        level = (int) n(f[10]);

        // Accumulate gains from deltas between samples. When EXP goes down it
        // is taken as a roll-over past the previous max.
        if (lastExp >= 0) {
            // Example of a roll-over: with lastExp 900, lastExpMax 1000 and expNow 50, the gain is
            // (1000 − 900) + 50 = 150.
            long dExp = expNow >= lastExp
                    ? expNow - lastExp
                    : Math.max(0, lastExpMax - lastExp) + expNow;   // rolled over max
            if (dExp > 0) {
                gainExp += dExp;
                killCount++;
                lastGainAt = SystemClock.uptimeMillis();
            }
        }
        // Only rises count: spending gold or dropping items lowers the baseline without reducing
        // the gains.
        if (lastGold >= 0 && gold > lastGold) gainGold += gold - lastGold;
        if (lastItems >= 0 && itemsNow > lastItems) gainItems += itemsNow - lastItems;
        lastExp = expNow;
        lastExpMax = expMax;
        lastGold = gold;
        lastItems = itemsNow;

        // HP, MP and the bag row sit in the status box, which both modes show, so they are updated
        // before the shop check.
        hp.setText(pct(n(f[4]), n(f[5])));
        mp.setText(pct(n(f[6]), n(f[7])));
        bag.setText(f[8] + " / " + f[9]);

        if (shop) return;   // hunting record is hidden in shop mode
        kills.setText(String.format(Locale.US, "%,d", killCount));
        exp.setText(String.format(Locale.US, "%,d", gainExp));
        goldGot.setText(String.format(Locale.US, "%,d", gainGold));
        items.setText(String.format(Locale.US, "%,d", gainItems));
        hp.setText(pct(n(f[4]), n(f[5])));
        mp.setText(pct(n(f[6]), n(f[7])));
        bag.setText(f[8] + " / " + f[9]);
    }

    private static String pct(long v, long max) {
        // Integer division truncates: 999 of 1000 gives "99%"; a max of zero or below shows "-"
        // instead of dividing.
        return max > 0 ? (v * 100 / max) + "%" : "-";
    }

    private static long n(String s) {
        try {
            // Blank or non-numeric fields read as 0 instead of throwing.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (view == null) return;
            // Example: 3,725 seconds shows as 01:02:05; hours are not wrapped, so they keep
            // growing past 99.
            long sec = (SystemClock.uptimeMillis() - started) / 1000L;
            timer.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    sec / 3600, (sec / 60) % 60, sec % 60));
            if (shop) {
                // status was set to ALL SOLD by shopStats; leave it alone
                if (!"ALL SOLD".contentEquals(status.getText())) {
                    status.setText((level > 0 ? "LV. " + level + "  •  " : "")
                            + "SHOP OPEN");
                    status.setTextColor(0xFF7DFF9A);
                }
                // In shop mode the tick ends here, after rescheduling, without the EXP rate.
                view.postDelayed(this, 1000);
                return;
            }
            // Status shows HUNTING only while the last EXP gain is under a minute old; before any
            // gain it is IDLE.
            boolean hunting = lastGainAt > 0
                    && SystemClock.uptimeMillis() - lastGainAt < 60000;
            status.setText((level > 0 ? "LV. " + level + "  •  " : "")
                    + (hunting ? "HUNTING" : "IDLE"));
            status.setTextColor(hunting ? 0xFF7DFF9A : 0xFFB8BCC6);

            // EXP per hour from the session average.
            double hours = Math.max(1 / 60.0, sec / 3600.0);
            // Elapsed time is floored at one minute so early readings stay bounded: 500 EXP after
            // 30 seconds gives 30,000 per hour, while 10,000 EXP after two hours gives 5,000.
            expHour.setText(String.format(Locale.US, "%,d", (long) (gainExp / hours)));
            view.postDelayed(this, 1000);
        }
    };

    // ---- UI ---------------------------------------------------------------

    private static FrameLayout build(Context ctx, float k) {
        Root root = new Root(ctx, k);
        // A clickable view consumes the touches that land on it, so presses on the overlay are not
        // passed to views below it.
        root.setClickable(true);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The longer side is taken as width and the shorter as height, so the layout is computed
        // for landscape whatever the current orientation.
        int sw = Math.max(dm.widthPixels, dm.heightPixels);
        int sh = Math.min(dm.widthPixels, dm.heightPixels);

        // Top bar: title + live timer.
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = text(ctx, k, shop
                ? "CYLAVIK   •   POWER SAVING  •  MY SHOP"
                : "CYLAVIK   •   POWER SAVING MODE", 30f, 0xFFE8C46A, true);
        top.addView(title);
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        status = text(ctx, k, "IDLE", 22f, 0xFFB8BCC6, true);
        bar.addView(status);
        timer = text(ctx, k, "00:00:00", 46f, 0xFFFFE9A0, true);
        timer.setPadding(dp(k, 24), 0, 0, 0);
        bar.addView(timer);
        top.addView(bar);
        // The top bar fills the band above the window, 24% of the short side.
        root.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (sh * HOLE_TOP_FRAC), Gravity.TOP));

        // Two boxes along the sides of the wide screen, beside the hole. Both
        // take their width from the left side, capped per box.
        top.setGravity(Gravity.CENTER);
        final int rightGap = dp(k, 24);                          // minimum margin from the screen edge
        int leftWidth = (int) (sw * HOLE_LEFT_FRAC);             // from screen edge to the hole
        int rightWidth = (int) (sw * (1f - HOLE_RIGHT_FRAC));    // from the hole to screen edge
        // Boxes are never narrower than this.
        final int minBoxWidth = dp(k, 300);
        // Example with k = 1 and a 2400-pixel long side: leftWidth is 816, rightGap 24, and
        // leftContent is max(300, 816 − 48) = 768.
        int leftContent = Math.max(minBoxWidth, leftWidth - rightGap * 2);

        // Left side: hunting record (or my shop).
        LinearLayout rec;
        if (shop) {
            rec = box(ctx, k, "MY SHOP");
            soldV = row(ctx, k, rec, "Items sold");
            leftV = row(ctx, k, rec, "Items left");
            earnedV = row(ctx, k, rec, "Gold earned");
            goldNowV = row(ctx, k, rec, "Gold now");
        } else {
            rec = box(ctx, k, "HUNTING RECORD");
            kills = row(ctx, k, rec, "Monsters defeated");
            exp = row(ctx, k, rec, "EXP gained");
            expHour = row(ctx, k, rec, "EXP per hour");
            goldGot = row(ctx, k, rec, "Gold gained");
            items = row(ctx, k, rec, "Items picked up");
        }
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                Math.min(leftContent, dp(k, 620)), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL);
        // Centres the box in the band left of the window: with the example above the width is
        // min(768, 620) = 620 and the margin max(24, (816 − 620) / 2) = 98.
        rlp.leftMargin = Math.max(rightGap, (leftWidth - rlp.width) / 2);
        // Offset of the hole's centre below the screen's centre.
        rlp.topMargin = (int) (0.01999998f * sh);
        root.addView(rec, rlp);

        // Right side: status.
        LinearLayout st = box(ctx, k, "STATUS");
        hp = row(ctx, k, st, "HP");
        mp = row(ctx, k, st, "MP");
        bag = row(ctx, k, st, "Bag");
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                Math.min(leftContent, dp(k, 520)), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        // With the same example rightWidth is 2400 × 0.34 = 816, the width min(768, 520) = 520 and
        // the margin (816 − 520) / 2 = 148.
        slp.rightMargin = Math.max(rightGap, (rightWidth - slp.width) / 2);
        // Both boxes shift down by the same amount: the window's centre is at (0.24 + 0.80) / 2 =
        // 0.52 of the short side, 0.02 below the screen's centre.
        slp.topMargin = rlp.topMargin;
        root.addView(st, slp);

        // Slider, bottom center.
        LinearLayout bottom = new LinearLayout(ctx);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER);
        Slider slider = new Slider(ctx, k);
        bottom.addView(slider, new LinearLayout.LayoutParams(
                dp(k, 640), dp(k, 70)));
        TextView hint = text(ctx, k, shop
                ? "Your shop stays open and players can buy. The game runs at 10 fps to save battery."
                : "The game keeps playing (auto hunt) at 10 fps to save battery.", 18f, 0xFF8A8F9A, false);
        hint.setPadding(0, dp(k, 8), 0, 0);
        bottom.addView(hint);
        // The bottom strip covers the band below the window, 20% of the short side, and centres
        // the slider and hint in it.
        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (sh * (1f - HOLE_BOTTOM_FRAC)), Gravity.BOTTOM));

        return root;
    }

    // ---- view helpers -----------------------------------------------------

    private static LinearLayout box(Context ctx, float k, String heading) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xCC10141C);
        gd.setCornerRadius(6f * k);
        // Stroke width is at least one pixel even when k is small.
        gd.setStroke(Math.max(1, dp(k, 2)), 0xFF3A3F4A);
        c.setBackground(gd);
        c.setPadding(dp(k, 20), dp(k, 12), dp(k, 20), dp(k, 14));
        TextView h = text(ctx, k, heading, 22f, 0xFFF2F2F2, true);
        h.setGravity(Gravity.START);
        h.setPadding(0, 0, 0, dp(k, 8));
        c.addView(h, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return c;
    }

    private static TextView row(Context ctx, float k, LinearLayout parent, String label) {
        LinearLayout r = new LinearLayout(ctx);
        r.setPadding(0, dp(k, 6), 0, dp(k, 6));
        TextView l = text(ctx, k, label, 21f, 0xFFC8CCD6, false);
        l.setGravity(Gravity.START);
        // Zero width with weight 1 lets the label take all the space left over, which pushes the
        // value to the right edge of the row.
        r.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView v = text(ctx, k, "0", 21f, 0xFFFFD75E, true);
        r.addView(v);
        parent.addView(r, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    private static TextView text(Context ctx, float k, String s, float sp,
                                 int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Sizes are raw pixels times k, not scaled-pixel units, so the system font scale does not
        // change them.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * k);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Rounds to the nearest pixel: with k = 1.5, dp(k, 24) is 36.
     */
    private static int dp(float k, float d) { return Math.round(d * k); }

    /** Full-screen frame with a rounded hole in the middle. */
    private static final class Root extends FrameLayout {
        private final float k;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();

        Root(Context c, float k) {
            super(c);
            this.k = k;
            // A FrameLayout skips onDraw by default; without this the frame and window would not
            // be painted.
            setWillNotDraw(false);
        }

        private RectF hole() {
            float w = getWidth(), h = getHeight();
            return new RectF(HOLE_LEFT_FRAC * w, HOLE_TOP_FRAC * h,
                    HOLE_RIGHT_FRAC * w, HOLE_BOTTOM_FRAC * h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float r = 14f * k;
            RectF hole = hole();
            path.reset();
            // Even-odd filling paints the full rectangle minus the rounded window, so the dark
            // surround leaves the window to the lighter glass drawn next.
            path.setFillType(android.graphics.Path.FillType.EVEN_ODD);
            path.addRect(0, 0, w, h, android.graphics.Path.Direction.CW);
            path.addRoundRect(hole, r, r, android.graphics.Path.Direction.CW);
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            p.setColor(0xF204060A);     // dark surround
            canvas.drawPath(path, p);
            // Glass inside the hole.
            p.setColor(0x8C000000);     // translucent black
            canvas.drawRoundRect(hole, r, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(2f, 3f * k));
            p.setColor(0xFFC9A85A);
            canvas.drawRoundRect(hole, r, r, p);

            // "LIVE" pill at the hole's top-left.
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xE0101418);
            float pw = 120f * k, ph = 40f * k;
            // The badge is inset 14 scaled pixels from the window's top-left corner, with ends
            // rounded by half its height.
            RectF badge = new RectF(hole.left + 14f * k, hole.top + 14f * k,
                    hole.left + 14f * k + pw, hole.top + 14f * k + ph);
            canvas.drawRoundRect(badge, ph / 2f, ph / 2f, p);
            p.setColor(0xFFFF4D4D);
            canvas.drawCircle(badge.left + 22f * k, badge.centerY(), 7f * k, p);
            p.setColor(0xFFF2F2F2);
            p.setTextSize(22f * k);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("LIVE", badge.left + 38f * k,
                    badge.centerY() + 8f * k, p);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawing after super.dispatchDraw puts the tint above the child views, so the boxes,
            // timer and slider are dimmed with the frame.
            super.dispatchDraw(canvas);
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            p.setColor(0x59000000);     // black tint over everything, children included
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        }
    }

    /** Slider: drag the knob to the right, release past 85% to close. */
    private static final class Slider extends View {
        private final float k;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float knob;             // 0..1
        /**
         * True only when the press began near the knob; moves and releases are ignored otherwise.
         */
        private boolean drag;

        Slider(Context c, float k) {
            super(c);
            this.k = k;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            // Track.
            p.setShader(new LinearGradient(0, 0, 0, h, 0xFF6A5326, 0xFF3A2C12,
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, 2f * k));
            p.setColor(0xFFC9A85A);
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), r, r, p);
            p.setStyle(Paint.Style.FILL);
            // Hint text fades as you drag.
            p.setColor(0xFFF2E3B8);
            p.setTextSize(h * 0.36f);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            // Text fades with the knob: at 0.5 the alpha is 127, and at the right end it is fully
            // transparent.
            p.setAlpha((int) (255 * (1f - knob)));
            canvas.drawText("SWIPE TO RETURN  »", w / 2f + h * 0.4f,
                    r + p.getTextSize() * 0.36f, p);
            p.setAlpha(255);
            // Knob: slides from left to right.
            float kw = h * 1.4f;
            // The knob's left edge moves from 0 to w − kw, so at 1 its right edge meets the end of
            // the track.
            float kx = knob * (w - kw);
            p.setShader(new LinearGradient(0, 0, 0, h, 0xFFFFE9A0, 0xFFC88A1A,
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(kx + 4f * k, 4f * k,
                    kx + kw - 4f * k, h - 4f * k), r, r, p);
            p.setShader(null);
            p.setColor(0xFF3A2C12);
            p.setTextSize(h * 0.42f);
            canvas.drawText("»", kx + kw / 2f, r + p.getTextSize() * 0.36f, p);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float w = getWidth(), kw = getHeight() * 1.4f;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only grab near the knob.
                    drag = ev.getX() < knob * (w - kw) + kw * 1.5f;
                    // Returning true on the down event is what keeps the move and up events coming
                    // to this view.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (drag) {
                        // The knob's centre follows the finger: with w 640 and h 70 (kw 98), a
                        // finger at x 500 gives (500 − 49) / 542 ≈ 0.83; the divisor is floored at
                        // 1 so a track narrower than the knob cannot divide by zero or a negative.
                        knob = Math.max(0f, Math.min(1f,
                                (ev.getX() - kw / 2f) / Math.max(1f, w - kw)));
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a drag released beyond 85% of the travel closes the overlay; anything
                    // less, including a cancel, returns the knob to the start.
                    if (drag && knob > 0.85f) {
                        stop();               // close the overlay
                    } else {
                        knob = 0;             // snap back
                        drag = false;
                        invalidate();
                    }
                    return true;
            }
            return true;
        }
    }
}
