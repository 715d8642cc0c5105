package com.cylavik.ran;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The on-screen controller overlay, with its edit layer and the custom-drawn bars, tabs,
 * pet card and edit-mode pieces.
 */
public class ControlsOverlay extends FrameLayout {

    /** Icon bitmaps by key; pet items are stored under 0x100000000 | item id. */
    static final HashMap<Long, Bitmap> ICONS = new HashMap<>();

    private TextView feedOn;
    private final Ui.RoundButton[] skills = new Ui.RoundButton[10];
    private final List<View> custom = new ArrayList<>();
    private final float dp;
    private final float alpha;

    /** The edit-mode layer: outlines every visible custom piece, the chosen ones brighter. */
    private final class EditLayer extends FrameLayout {
        private View chosen;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean allSkills = false;
        private final TextView hideButton;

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
