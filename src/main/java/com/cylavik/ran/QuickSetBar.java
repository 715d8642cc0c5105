/*
 * Builds the bottom quick-set strip as one horizontal row: a title, a page button, ten skill
 * slots, a spacer, six item slots and a hint that fills the remaining width. Tapping a skill slot
 * while the chosen skill is assignable sends it to the native side via nativeSkill, and
 * long-pressing a filled slot sends a clear request. Slot contents are not set by taps: refresh
 * copies them from ControlsOverlay.qsSkill and qsItem, and ControlsOverlay.onSlots is pointed at
 * refresh while the bar is attached. The flashSlot and flashUntil fields are shared by every
 * slot's onDraw to time border flashes.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;

/** The bottom QUICK SET strip: ten skill slots and six item slots, each
 *  drawn with its icon and key letter. Tapping a skill slot assigns the
 *  chosen skill to it; long-press clears a filled slot. */
final class QuickSetBar extends LinearLayout {

    /**
     * Labels indexed by item slot index 0 to 5, so its length must match the items array.
     */
    private static final String[] ITEM_KEY = {"Q", "W", "E", "A", "S", "D"};

    /** Supplies the currently selected skill and whether it can be assigned. */
    interface Chosen {
        long skill();
        boolean assignable();
        String name();
        String why();
    }

    /**
     * Scale factor applied to every dp and text size; px rounds the product, so with scale 1.5
     * px(18) gives 27.
     */
    private final float s;
    private final Chosen chosen;
    private final Slot[] skills = new Slot[10];
    private final Slot[] items = new Slot[6];
    private final TextView hint, page;
    /**
     * -1 means no flash, a slot index flashes that one slot, and -2 flashes every skill slot;
     * flashUntil is the uptimeMillis deadline.
     */
    private int flashSlot = -1;
    private long flashUntil;

    QuickSetBar(Context c, float scale, Chosen chosen) {
        super(c);
        this.s = scale;
        this.chosen = chosen;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(px(18), 0, px(18), 0);
        setBackgroundColor(0xF0101319);

        TextView head = text(c, "QUICK SET", 22, 0xFFF2E3B8, true);
        head.setPadding(0, 0, px(14), 0);
        addView(head);

        page = MainTabs.button(c, scale, "P1  ›", 22, true);
        page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Synthesize F1/F2/F3 to switch to the next quick-set page.
                int key = new int[]{
                        android.view.KeyEvent.KEYCODE_F1,
                        android.view.KeyEvent.KEYCODE_F2,
                        android.view.KeyEvent.KEYCODE_F3}[
                        (ControlsOverlay.qsPage + 1) % 3];
                // The next page wraps around: with qsPage at 2, (2 + 1) % 3 = 0 selects F1. Down
                // then up acts as one key press, and the label only changes when refresh runs.
                SDLActivity.onNativeKeyDown(key);
                SDLActivity.onNativeKeyUp(key);
            }
        });
        addView(page, new LinearLayout.LayoutParams(px(110), px(62)));

        for (int i = 0; i < 10; i++) {
            skills[i] = new Slot(c, false, i);
            // The first skill slot gets a wider 14 dp gap after the page button; the others are 6
            // dp apart.
            addView(skills[i], cellLp(i == 0 ? 14 : 6));
        }
        // A 22 dp wide, 1 px tall empty view separates the skill group from the item group.
        addView(new View(c), new LinearLayout.LayoutParams(px(22), 1));
        for (int i = 0; i < 6; i++) {
            items[i] = new Slot(c, true, i);
            // No margin on the first item slot because the spacer already provides the gap.
            addView(items[i], cellLp(i == 0 ? 0 : 6));
        }

        hint = text(c, "", 19, 0xFFB8BCC6, false);
        hint.setSingleLine(false);
        hint.setMaxLines(2);
        hint.setPadding(px(16), 0, 0, 0);
        // Zero width with weight 1 lets the hint take whatever width the fixed-size cells leave.
        addView(hint, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
    }

    private int px(float dp) { return Math.round(dp * s); }

    private LinearLayout.LayoutParams cellLp(float gapDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                px(66), px(66));
        lp.leftMargin = px(gapDp);
        return lp;
    }

    private TextView text(Context c, String t, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(t);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.SANS_SERIF,
                bold ? Typeface.BOLD : Typeface.NORMAL);
        // Size is given in pixels scaled by s, so the system font scale setting does not change
        // it.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * s);
        tv.setIncludeFontPadding(false);
        return tv;
    }

    private final class Slot extends View {
        final boolean item;
        final int index;
        /**
         * -1 marks an empty slot; refresh overwrites it from ControlsOverlay.
         */
        long id = -1;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Slot(Context c, boolean item, int index) {
            super(c);
            this.item = item;
            this.index = index;
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (item) return; // item slots are not assigned by tap
                    long k = chosen.skill();
                    // Nothing happens unless a skill is selected and currently assignable.
                    if (k < 0 || !chosen.assignable()) return;
                    // Assign the chosen skill to this quick slot.
                    CylavikActivity.nativeSkill(2, (int) k, index);
                    // Only this slot flashes, for 700 ms; onDraw keeps invalidating until the
                    // deadline passes.
                    flashSlot = index;
                    flashUntil = SystemClock.uptimeMillis() + 700;
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    invalidate();
                }
            });
            setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Returning true on an empty slot still consumes the long press, so the click
                    // listener does not also fire.
                    if (id < 0) return true;
                    // Code 4 clears an item slot and 3 a skill slot. The local id is left as is
                    // until refresh reloads it.
                    CylavikActivity.nativeSkill(item ? 4 : 3, 0, index);
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
            });
            Ui.pressEffect(this);
        }

        @Override
        protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF14171D);
            cv.drawRoundRect(new RectF(0, 0, w, h), 6 * s, 6 * s, p);
            Bitmap ic = id < 0 ? null : ControlsOverlay.ICONS.get(
                    item ? (id & 0xFFFFFFFFL) | (1L << 32) : id & 0xFFFFFFFFL);
            if (ic != null) {
                cv.drawBitmap(ic, null, new RectF(3, 3, w - 3, h - 3), p);
            }
            p.setTextAlign(Paint.Align.LEFT);
            p.setFakeBoldText(true);
            p.setTextSize(h * 0.26f);
            String key = item ? ITEM_KEY[index]
                    : String.valueOf((index + 1) % 10);
            // Black text one pixel down and right is a shadow under the coloured key.
            p.setColor(0xFF000000);
            cv.drawText(key, 5 * s + 1, h * 0.30f + 1, p);
            p.setColor(item ? 0xFFE0A8D0 : 0xFFFFD75E);
            cv.drawText(key, 5 * s, h * 0.30f, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, 2f * s));
            p.setColor(id >= 0 ? 0xFF7C808A : 0xFF33363E);
            long now = SystemClock.uptimeMillis();
            boolean pending = !item && chosen.skill() >= 0 && chosen.assignable();
            // Flashing only applies to skill slots and wins over the pending glow; the invalidate
            // inside onDraw repeats the draw every frame until flashUntil passes.
            if (!item && now < flashUntil
                    && (flashSlot == index || flashSlot == -2)) {
                p.setStrokeWidth(Math.max(2f, 4f * s));
                p.setColor(flashSlot == -2 ? 0xFFFFD75E : 0xFF6BFF8F);
                invalidate();
            } else if (pending) {
                // One subtle glow pulse while a selection waits to be placed.
                float a = 0.55f + 0.45f * (float) Math.sin(now / 260.0);
                p.setStrokeWidth(Math.max(2f, 3f * s));
                p.setColor(((int) (120 + 135 * a) << 24) | 0xE8C46A);
                // Redraws every 50 ms for as long as a selection stays pending.
                postInvalidateDelayed(50);
            }
            cv.drawRoundRect(new RectF(1, 1, w - 1, h - 1), 6 * s, 6 * s, p);
        }
    }

    /** Updates the hint text and slot glow after the chosen skill or its
     *  validity changes. */
    void chosenChanged() {
        long k = chosen.skill();
        boolean canAssign = k >= 0 && chosen.assignable();
        String name = chosen.name();
        if (chosen.skill() < 0) {
            hint.setText("① Tap a skill above\n② Then tap a slot 1-0");
            hint.setTextColor(0xFFB8BCC6);
        } else if (!canAssign) {
            hint.setText(chosen.why());
            hint.setTextColor(0xFF9A9FAA);
        } else {
            android.text.SpannableString ss = new android.text.SpannableString(
                    "Tap a slot for\n" + name + "   (hold = clear)");
            // 15 is the length of "Tap a slot for\n", so the span covers exactly the name;
            // changing that prefix means changing this offset.
            int start = 15, end = 15 + name.length();
            ss.setSpan(new android.text.style.ForegroundColorSpan(0xFFFFD75E),
                    start, end, 0);
            ss.setSpan(new android.text.style.StyleSpan(Typeface.BOLD),
                    start, end, 0);
            hint.setText(ss);
            hint.setTextColor(0xFFF2F2F2);
        }
        for (Slot sl : skills) sl.invalidate();
        // Schedules a redraw of the bar itself on the next animation frame while a placement is
        // possible.
        if (canAssign) postInvalidateOnAnimation();
    }

    /** Briefly flashes every skill slot to draw attention to the strip. */
    void attention() {
        // -2 makes every skill slot flash gold for 900 ms.
        flashSlot = -2;
        flashUntil = SystemClock.uptimeMillis() + 900;
        for (Slot sl : skills) sl.invalidate();
    }

    void refresh() {
        chosenChanged();
        page.setText("P" + (ControlsOverlay.qsPage + 1) + "  ›");
        for (int i = 0; i < 10; i++) {
            // The bar keeps no slot state of its own; ids are copied from ControlsOverlay on every
            // refresh.
            skills[i].id = ControlsOverlay.qsSkill[i];
            skills[i].invalidate();
        }
        for (int i = 0; i < 6; i++) {
            items[i].id = ControlsOverlay.qsItem[i];
            items[i].invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only one callback can be registered at a time, so the most recently attached bar is the
        // one refreshed.
        ControlsOverlay.onSlots = new Runnable() { public void run() { refresh(); } };
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before detaching so ControlsOverlay no longer calls refresh on a view that has
        // left the window.
        ControlsOverlay.onSlots = null;
        super.onDetachedFromWindow();
    }
}
