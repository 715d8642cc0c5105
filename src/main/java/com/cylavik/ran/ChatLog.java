package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * On-screen chat log. Four modes:
 *   HIDDEN  — not visible
 *   CLEAR   — no backdrop, just line-shadowed glyphs over the world
 *   FULL    — every recent line with a soft backdrop, scrollable
 *   COMPACT — the newest lines only, each fading out when its lifetime ends (default)
 * Tap the log to open the chat window.
 */
public class ChatLog extends FrameLayout {

    static final int HIDDEN = 1, FULL = 2, COMPACT = 3, CLEAR = 0;
    private static final int COMPACT_LINES = 2;   // at most this many lines in COMPACT mode
    private static final int MAX_LINES = 80;
    private static final long LIFE_MS = 8000L;         // lifetime of a plain white line
    private static final long LIFE_SYSTEM_MS = 15000L; // colored lines stay longer
    private static final long FADE_MS = 600L;
    // channel chips: tapping one opens the chat window at that channel's tab
    private static final String[] CHANNEL = {"All", "Party", "Club", "Whisper", "Shout"};
    /**
     * Must stay the same length and order as CHANNEL. The chip at position i opens tab
     * CHAT_TAB[i].
     */
    private static final int[] CHAT_TAB = {0, 3, 4, 2, 1}; // chat window tab index per chip

    private final SharedPreferences prefs;
    private final HorizontalScrollView chipScroll;
    private final LinearLayout chips;
    private final LinearLayout lines;
    private final ScrollView scroll;
    private final float density;
    private int mode;
    private boolean typing;
    private float scale = 1f;
    private float chatTextSize; // player-chosen font size (sp); persisted under chatSp2
    private final Runnable fitLater = new Runnable() {
        @Override public void run() { fitNow(); }
    };

    public ChatLog(Context context, final SharedPreferences prefs) {
        super(context);
        this.prefs = prefs;
        this.density = Ui.dp(context);
        chatTextSize = prefs.getFloat("chatSp2", 11.5f);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        // channel chips: single-line, horizontally scrollable
        chipScroll = new HorizontalScrollView(context);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(context);
        for (int i = 0; i < CHANNEL.length; i++) {
            TextView chip = new TextView(context);
            chip.setText(CHANNEL[i]);
            chip.setTextColor(0xFFF3F0FA);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            Ui.pressEffect(chip);
            final int index = i;
            chip.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { CylavikActivity.openChat(CHAT_TAB[index]); }
            });
            chips.addView(chip, new LinearLayout.LayoutParams(-2, -1));
        }
        chipScroll.addView(chips, new FrameLayout.LayoutParams(-2, -1));
        // A starting height only. styleChips replaces it once the row is shown.
        column.addView(chipScroll, new LinearLayout.LayoutParams(-1, (int) (24 * density)));
        chipScroll.setVisibility(View.VISIBLE);

        lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity together with fillViewport keeps a short log anchored at the bottom edge.
        lines.setGravity(Gravity.BOTTOM);
        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.addView(lines, new FrameLayout.LayoutParams(-1, -2));

        // a tap on the log opens the chat window; the touch itself still reaches the scroll view
        final GestureDetector tap = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) { CylavikActivity.openChat(0); return true; }
        });
        scroll.setOnTouchListener(new OnTouchListener() {
            // Returning false leaves the event to the scroll view, so dragging still scrolls. Only
            // a clean single tap opens the chat.
            @Override public boolean onTouch(View v, MotionEvent e) { tap.onTouchEvent(e); return false; }
        });

        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        addView(column, new FrameLayout.LayoutParams(-1, -1));
        styleChips();
        setMode(prefs.getInt("chatMode2", COMPACT));
    }

    // FULL gets a dark gradient backdrop with a thin rim; the other modes are transparent and
    // rely on the line shadow set in add().
    void setMode(int m) {
        mode = m;
        int[] tint;
        // Goes from left to right, most opaque on the left. The other modes use a fully
        // transparent pair of colors.
        if (mode == FULL) tint = new int[]{0xB80B0F1A, 0x800B0F1A, 0x200B0F1A};
        else tint = new int[]{0, 0};
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, tint);
        bg.setCornerRadius(10 * density);
        if (mode == FULL) bg.setStroke(Math.max(1, (int) density), 0x44E8C46A);
        scroll.setBackground(bg);
        scroll.setPadding((int) (8 * density), (int) (3 * density), (int) (8 * density), (int) (3 * density));
        // reset any residual fade-out alpha from a previous COMPACT mode so every line shows
        for (int i = 0; i < lines.getChildCount(); i++) {
            View c = lines.getChildAt(i);
            c.animate().cancel();
            c.setAlpha(1f);
            // COMPACT hides older lines with GONE, so they have to be made visible again as well.
            c.setVisibility(View.VISIBLE);
        }
        apply();
        fit();
    }

    void setTyping(boolean value) { typing = value; apply(); }

    // the log is hidden in HIDDEN mode and while the player is typing
    private void apply() {
        setVisibility(mode == HIDDEN || typing ? GONE : VISIBLE);
    }

    // ---- appearance scale (text + the channel-row strip) ----

    void setScale(float value) {
        float next = Math.max(0.5f, Math.min(2.5f, value));
        if (Math.abs(next - scale) < 0.001f) return; // only a real change re-flows the chips and fonts
        scale = next;
        styleChips();
        textSize();
    }

    // nudges the log font size; clamped and remembered
    void bigger(boolean up) {
        // Steps of 1.5sp, clamped to 9 to 24. For example, 23.5 goes up to 24, not 25.
        chatTextSize = Math.max(9f, Math.min(24f, chatTextSize + (up ? 1.5f : -1.5f)));
        prefs.edit().putFloat("chatSp2", chatTextSize).apply();
        textSize();
    }

    // applies the current font size to every line, then re-fits the log
    private void textSize() {
        for (int i = 0; i < lines.getChildCount(); i++)
            ((TextView) lines.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, chatTextSize * scale);
        fit();
    }

    // Sizes the chip row for the current scale and shrinks the chip text (down to 8sp) when the
    // row would overflow the log's width; it never grows past the designed size.
    private void styleChips() {
        // The chip scale has its own, narrower clamp than setScale's 0.5 to 2.5 range.
        float s = Math.max(0.6f, Math.min(1.6f, scale));
        int h = (int) (22 * density * s);
        if (chipScroll.getVisibility() == View.GONE) return; // chip row hidden: nothing to size
        chipScroll.getLayoutParams().height = h;
        chipScroll.requestLayout();
        final float designed = 11f * s;
        float sp = designed;
        int avail = getWidth();
        for (int i = 0; i < 6; i++) {
            int measured = 0;
            for (int c = 0; c < chips.getChildCount(); c++) {
                TextView chip = (TextView) chips.getChildAt(c);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
                chip.setPadding((int) (8 * density * s), 0, (int) (8 * density * s), 0);
                chip.setBackground(Ui.box(0xB31B1430, 0x99C6B2F0, h / 2f, density)); // dark fill + light rim
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) chip.getLayoutParams();
                p.setMargins(0, 0, (int) (4 * density * s), 0);
                chip.setLayoutParams(p);
                chip.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                measured += chip.getMeasuredWidth() + p.rightMargin;
            }
            // stop when the width is unknown, the row fits, or the font is at its floor
            if (avail <= 0 || measured <= avail || sp <= 8f) break;
            // Shrinks in proportion to the overflow, for example 11sp at 400px into 300px gives
            // 8.25sp. The outer loop re-measures up to 6 times because padding and margins do not
            // scale with the text.
            sp = Math.max(8f, sp * avail / measured);
        }
    }

    @Override protected void onSizeChanged(final int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Posted so the layout pass finishes first and the scroll view reports its new size before
        // the lines are fitted.
        post(new Runnable() { @Override public void run() { styleChips(); fit(); } }); // re-size the chips and re-fit the lines at the new size
    }

    void add(String text, int color) {
        if (text == null || text.trim().isEmpty()) return;
        TextView line = new TextView(getContext());
        line.setLineSpacing(0, 1.05f);
        line.setText(text);
        // The alpha byte of color is ignored. Black (rgb 0) is shown as white.
        int rgb = color & 0xFFFFFF;
        line.setTextColor(0xFF000000 | (rgb == 0 ? 0xFFFFFF : rgb));
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, chatTextSize * scale);
        // every line floats on a dark glyph-hugging shadow so it stays legible over any terrain
        line.setShadowLayer(3 * density, 0, 1 * density, 0xEE000000);
        line.setPadding(0, 0, 0, (int) (2 * density));
        // tag: {time added, lifetime}
        line.setTag(new long[]{SystemClock.uptimeMillis(), rgb != 0 && rgb != 0xFFFFFF ? LIFE_SYSTEM_MS : LIFE_MS});
        lines.addView(line);
        while (lines.getChildCount() > MAX_LINES) lines.removeViewAt(0);
        fit();
        scrollDown();
    }

    private void fit() {
        // Coalesces many calls in one frame into a single pass. It also drops any pending delayed
        // re-check, because fitNow schedules a new one.
        removeCallbacks(fitLater);
        post(fitLater);
    }

    private void fitNow() {
        // A delayed re-check may still be queued when this runs directly, so it is dropped here to
        // avoid a duplicate.
        removeCallbacks(fitLater);
        if (mode != COMPACT) {
            scrollDown();
            return;
        }
        int availW = scroll.getWidth() - scroll.getPaddingLeft() - scroll.getPaddingRight();
        int availH = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        long now = SystemClock.uptimeMillis();
        // Walk newest -> oldest: keep at most COMPACT_LINES unexpired lines that fit the visible
        // height (the newest kept line always stays); every older line is hidden. A kept line fades
        // out over its last FADE_MS.
        boolean push = false;
        int usedH = 0, kept = 0;
        long pendingMax = Long.MAX_VALUE;
        // Walks from the newest line backwards. Once a line is dropped for lack of height, push
        // hides every older line too, so the kept lines are always the newest ones and never have
        // gaps between them.
        for (int i = lines.getChildCount() - 1; i >= 0; i--) {
            TextView tv = (TextView) lines.getChildAt(i);
            long[] tag = (long[]) tv.getTag();
            // A line without a tag counts as expired and is hidden.
            long remaining = tag == null ? 0 : (tag[0] + tag[1]) - now;
            boolean keep = !push && remaining > 0 && kept < COMPACT_LINES;
            // Before the first layout the size is 0, so lines are kept without measuring.
            if (keep && availW > 0 && availH > 0) {
                tv.measure(View.MeasureSpec.makeMeasureSpec(availW, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h = tv.getMeasuredHeight() + usedH;
                // The kept > 0 test means the newest line stays even if it alone is taller than
                // the log.
                if (h > availH && kept > 0) {
                    keep = false;
                    push = true;
                } else
                    usedH = h;
            }
            if (!keep) {
                push = push || kept >= COMPACT_LINES;
                tv.animate().cancel();
                tv.setVisibility(View.GONE);
            } else {
                kept++;
                tv.setVisibility(View.VISIBLE);
                if (remaining <= FADE_MS) {
                    // Only starts the fade from full opacity, so a later re-fit never restarts a
                    // fade that is already running.
                    if (tv.getAlpha() == 1f)
                        tv.animate().alpha(0f).setDuration(Math.max(1L, remaining)).start();
                } else {
                    tv.animate().cancel();
                    tv.setAlpha(1f);
                    // Schedules a wake-up at the moment this line should begin fading.
                    pendingMax = Math.min(pendingMax, remaining - FADE_MS);
                }
                pendingMax = Math.min(pendingMax, remaining);
            }
        }
        // re-check when the next kept line starts fading or expires
        if (pendingMax != Long.MAX_VALUE) postDelayed(fitLater, Math.max(50, pendingMax));
        scrollDown();
    }

    // Scroll to the newest line; posted so it runs after the layout pass that laid out a new line.
    private void scrollDown() { scroll.post(new Runnable() { @Override public void run() { scroll.fullScroll(View.FOCUS_DOWN); } }); }
}
