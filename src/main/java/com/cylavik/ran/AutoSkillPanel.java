/*
 * Shows a modal overlay for editing auto-skill settings, saves them to the "autoskill"
 * SharedPreferences and passes them to native code through CylavikActivity.nativeText. open()
 * loads the stored values into fields and repaints every control. It then shows "Loading..." in
 * the rotation list and calls nativeText with code 281. A later skills() call fills the list,
 * ordering rows by the saved order. Control clicks only change fields and repaint, except the
 * ON/OFF buttons, which send an F6 key press, and the page buttons, which send their bitmask at
 * once. Save runs store(), then send(), then close().
 */
package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

/**
 * A FrameLayout that fills its parent and acts as the dim scrim, with one centered child window
 * that holds every row.
 */
public class AutoSkillPanel extends FrameLayout {

    private static final int GOLD  = 0xFFE7C77F;
    private static final int WHITE = 0xFFF3F0FA;
    private static final int SOFT  = 0xFFC9C2DD;

    /**
     * Design-unit multiplier from ServerCard.pictureScale; px() and every text size multiply by
     * it, so all numbers passed to px() and text() are design units, not dp.
     */
    private final float scale;
    /**
     * Only set by open() and toggleAuto(); the panel never reads the native state back.
     */
    private boolean autoOn;
    private final TextView on, off;
    private final LinearLayout list;
    private final TextView mpNum;

    /**
     * Row order here is the rotation order that store() writes; rebuild() draws one row per entry
     * in this order.
     */
    private final ArrayList<String[]> skills = new ArrayList<>(); // ["S", id(L), label, rank]
    /**
     * Ids are kept as the raw strings of field 1, compared with equals(); store() keeps ids for
     * skills not currently listed.
     */
    private final ArrayList<String> disabled = new ArrayList<>(); // skill ids toggled OFF
    private boolean buffs = true, rotate = true, stay = true;
    /**
     * Reset to false on every open() and never stored; only paintMode() reads it.
     */
    private boolean buffMode = false;
    // 0 Near / 1 Medium / 2 Far.
    private int range = 1;
    // Bitmask of Fkey pages: bit0=F1, bit1=F2, bit2=F3.
    // 0 = follow the skill bar page currently shown.
    private int pages = 0;
    private final TextView[] pageBtn = new TextView[3];
    // 0 Fast / 1 Normal / 2 Slow.
    private int speed = 1;
    // 0 Macro / 1 Smart.
    private int smart = 0;
    // Keep auto on after a revive.
    private boolean keepRevive = false;

    // minimum mp% required before the bot is allowed to use a skill
    private int minMp = 0;
    /**
     * Range 0..100 (setMax below); its listener is the only writer of minMp apart from open().
     */
    private final SeekBar mp;
    private final TextView[] rangeBtn = new TextView[3];
    private final TextView[] speedBtn = new TextView[3];
    private final TextView[] modeBtn = new TextView[2];

    /**
     * Checkbox-style rows; their text and switch drawable are always set through setCheck().
     */
    private final TextView stayBox, rotBox, modeBox, reviveBox, buffBox;

    public AutoSkillPanel(Context ctx) {
        super(ctx);
        scale = ServerCard.pictureScale(ctx);
        // Starts hidden; open() is the only method here that makes it visible.
        setVisibility(GONE);
        setClickable(true);
        // Handheld window scales with the screen: centered, scrim outside.
        setBackgroundColor(0x66000000);
        // A tap on the scrim closes without saving, so unsaved edits are lost; open() reloads from
        // preferences next time.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { close(); }
        });

        // Window = one rounded panel, centered; rows share separators/padding.
        LinearLayout win = new LinearLayout(ctx);
        win.setOrientation(LinearLayout.VERTICAL);
        // Eat any tap inside the window so a stray touch never reaches the
        // scrim (which would close the window). Only the scrim dismisses.
        win.setClickable(true);
        // Translucent fill, 10-unit corners and a 3-unit border.
        win.setBackground(box(0x94161126, 0xFF8A6CC8, 10, 3));
        win.setElevation(14 * Ui.dp(ctx));

        // ---- title bar ----
        FrameLayout titleBar = new FrameLayout(ctx);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        // Radii come as x,y pairs for top-left, top-right, bottom-right, bottom-left, so only the
        // top corners round to match the window's top edge.
        hb.setCornerRadii(new float[]{
                10 * scale, 10 * scale, 10 * scale, 10 * scale, 0, 0, 0, 0});
        titleBar.setBackground(hb);
        TextView title = text(ctx, "Auto Skill Settings", 34, WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(110), 0, px(80), 0);
        titleBar.addView(title, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Back and close both dismiss through close(), like Cancel, with nothing stored.
        Chrome.backAndClose(ctx, scale, titleBar, new Runnable() {
            public void run() { close(); }
        });
        win.addView(titleBar, new LinearLayout.LayoutParams(-1, px(64)));

        // ---- Auto Skill on/off ----
        LinearLayout top = new LinearLayout(ctx);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(px(22), px(12), px(22), px(6));
        top.addView(text(ctx, "Auto Skill", 28, WHITE),
                new LinearLayout.LayoutParams(px(220), -2));
        on = metal(ctx, "ON");
        off = metal(ctx, "OFF");
        // The guards make a tap on the already selected button do nothing, so each F6 press
        // matches a real change of autoOn.
        on.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (!autoOn) toggleAuto(); }
        });
        off.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (autoOn) toggleAuto(); }
        });
        top.addView(on, new LinearLayout.LayoutParams(px(200), px(52)));
        LinearLayout.LayoutParams off1 = new LinearLayout.LayoutParams(px(200), px(52));
        off1.leftMargin = px(12);
        top.addView(off, off1);
        win.addView(top);

        // ---- Skill Rotation list ----
        LinearLayout area = new LinearLayout(ctx);
        area.setOrientation(LinearLayout.VERTICAL);
        area.setBackground(box(0x93100C1C, 0x664A3A70, 6, 2));
        TextView cap = text(ctx, "Skill Rotation  (active skills of the skill bar page shown)", 24, WHITE);
        cap.setGravity(Gravity.CENTER_VERTICAL);
        cap.setPadding(px(14), 0, 0, 0);
        // Title bar spans the area's top edge, rounded to match it.
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF4B3480, 0xFF2E2050});
        cb.setCornerRadii(new float[]{
                6 * scale, 6 * scale, 6 * scale, 6 * scale, 0, 0, 0, 0});
        cap.setBackground(cb);
        area.addView(cap, new LinearLayout.LayoutParams(-1, px(42)));
        ScrollView sv = new ScrollView(ctx);
        list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(8), px(6), px(8), px(6));
        sv.addView(list);
        // Height 0 with weight 1 lets the scroll view take whatever height the caption leaves
        // inside the area.
        area.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        // The area is weighted too, so the list absorbs the window height left over after the
        // fixed rows.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, 0, 1);
        ap.setMargins(px(14), px(6), px(14), px(6));
        win.addView(area, ap);

        // ---- Minimum MP ----
        LinearLayout mpRow = new LinearLayout(ctx);
        mpRow.setGravity(Gravity.CENTER_VERTICAL);
        mpRow.setPadding(px(22), px(4), px(22), px(4));
        mpRow.addView(text(ctx, "Minimum MP to use skills", 24, WHITE),
                new LinearLayout.LayoutParams(px(330), -2));
        mp = new SeekBar(ctx);
        mp.setMax(100);
        mp.setProgressTintList(ColorStateList.valueOf(0xFF9A7BD8));
        mp.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF2A2338));
        mp.getThumb().setColorFilter(0xFFE0E0E8, PorterDuff.Mode.SRC_IN);
        mpNum = text(ctx, "0%", 24, WHITE);
        mpNum.setGravity(Gravity.END);
        // Fires for user drags and also for mp.setProgress() in open(), so minMp and the label
        // stay in step either way; the fromUser flag is ignored.
        mp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                minMp = p;
                mpNum.setText(p + "%");
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        mpRow.addView(mp, new LinearLayout.LayoutParams(0, px(50), 1));
        mpRow.addView(mpNum, new LinearLayout.LayoutParams(px(80), -2));
        win.addView(mpRow);

        // ---- Fight range + Pages ----
        LinearLayout rrow = new LinearLayout(ctx);
        rrow.setGravity(Gravity.CENTER_VERTICAL);
        rrow.setPadding(px(22), px(4), px(22), px(4));
        rrow.addView(text(ctx, "Fight range", 24, WHITE),
                new LinearLayout.LayoutParams(px(190), -2));
        String[] names = {"Near", "Medium", "Far"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            rangeBtn[i] = metal(ctx, names[i]);
            rangeBtn[i].setOnClickListener(new View.OnClickListener() {
                // Only the field and highlight change; the value reaches native code on Save.
                public void onClick(View v) { range = idx; paintRange(); }
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(px(150), px(50));
            if (i > 0) rp.leftMargin = px(8);
            rrow.addView(rangeBtn[i], rp);
        }
        TextView pagesLbl = text(ctx, "Pages", 24, WHITE);
        pagesLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        pagesLbl.setPadding(0, 0, px(12), 0);
        rrow.addView(pagesLbl, new LinearLayout.LayoutParams(0, -2, 1));
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            pageBtn[i] = metal(ctx, "F" + (i + 1));
            pageBtn[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Starting from pagesNow() means the first tap in follow mode (pages 0) builds
                    // on the shown page's bit. Example: shown page F2 gives 2; tapping F1 gives
                    // 2^1 = 3 (F1+F2). Clearing the last bit (pages 2, tap F2) gives 0, which is
                    // follow mode again. The & 7 keeps three bits.
                    pages = (pagesNow() ^ (1 << idx)) & 7;
                    paintPages();
                    // Unlike the other settings, pages go out immediately under code 282. Then the
                    // same 281 call that open() makes is sent.
                    CylavikActivity.nativeText(282, String.valueOf(pages));
                    CylavikActivity.nativeText(281, "");
                }
            });
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(px(84), px(50));
            if (i > 0) pp.leftMargin = px(6);
            rrow.addView(pageBtn[i], pp);
        }
        win.addView(rrow);

        // ---- Stay at my spot / Speed ----
        LinearLayout bt1 = new LinearLayout(ctx);
        bt1.setGravity(Gravity.CENTER_VERTICAL);
        bt1.setPadding(px(22), px(4), px(22), 0);
        stayBox = text(ctx, "", 24, WHITE);
        stayBox.setOnClickListener(new View.OnClickListener() {
            // Flips and repaints only; stored on Save.
            public void onClick(View v) { stay = !stay; paintStay(); }
        });
        bt1.addView(stayBox, new LinearLayout.LayoutParams(0, -2, 1));
        // Not added to the layout; only painted by paintRotate().
        rotBox = text(ctx, "", 24, WHITE);
        // Not added to the layout; only painted by paintMode().
        modeBox = text(ctx, "", 24, WHITE);
        TextView spdLbl = text(ctx, "Speed", 24, WHITE);
        spdLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        spdLbl.setPadding(0, 0, px(12), 0);
        bt1.addView(spdLbl, new LinearLayout.LayoutParams(-2, -2));
        String[] spd = {"Fast", "Normal", "Slow"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            speedBtn[i] = metal(ctx, spd[i]);
            speedBtn[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { speed = idx; paintSpeed(); }
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(px(130), px(50));
            if (i > 0) sp.leftMargin = px(6);
            bt1.addView(speedBtn[i], sp);
        }
        win.addView(bt1);

        // ---- Mode: Macro / Smart ----
        LinearLayout modeRow = new LinearLayout(ctx);
        modeRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        modeRow.setPadding(px(22), px(4), px(22), 0);
        TextView mlbl = text(ctx, "Mode", 24, WHITE);
        mlbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mlbl.setPadding(0, 0, px(12), 0);
        modeRow.addView(mlbl, new LinearLayout.LayoutParams(0, -2, 1));
        String[] mode = {"Macro", "Smart"};
        for (int i = 0; i < 2; i++) {
            final int idx = i;
            modeBtn[i] = metal(ctx, mode[i]);
            modeBtn[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { smart = idx; paintSmart(); }
            });
            LinearLayout.LayoutParams mp0 = new LinearLayout.LayoutParams(px(198), px(50));
            if (i > 0) mp0.leftMargin = px(6);
            modeRow.addView(modeBtn[i], mp0);
        }
        win.addView(modeRow);

        // ---- Keep ON after revive ----
        LinearLayout bt2 = new LinearLayout(ctx);
        bt2.setGravity(Gravity.CENTER_VERTICAL);
        bt2.setPadding(px(22), px(2), px(22), 0);
        reviveBox = text(ctx, "", 24, WHITE);
        reviveBox.setOnClickListener(new View.OnClickListener() {
            // Flips and repaints only; stored on Save.
            public void onClick(View v) { keepRevive = !keepRevive; paintRevive(); }
        });
        bt2.addView(reviveBox, new LinearLayout.LayoutParams(0, -2, 1));
        win.addView(bt2);

        // ---- Use Buff + Heal Skills (hidden) + Save / Cancel ----
        LinearLayout bt3 = new LinearLayout(ctx);
        bt3.setGravity(Gravity.CENTER_VERTICAL);
        bt3.setPadding(px(22), px(4), px(22), px(14));
        buffBox = text(ctx, "", 24, WHITE);
        buffBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { buffs = !buffs; paintBuff(); }
        });
        bt3.addView(buffBox, new LinearLayout.LayoutParams(0, -2, 1));
        buffBox.setVisibility(View.INVISIBLE); // laid out, never drawn
        TextView save = metal(ctx, "Save");
        save.setOnClickListener(new View.OnClickListener() {
            // store() must run first because send() reads its values back from preferences, not
            // from the fields.
            public void onClick(View v) { store(); send(getContext()); close(); }
        });
        bt3.addView(save, new LinearLayout.LayoutParams(px(200), px(56)));
        TextView cancel = metal(ctx, "Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            // Drops edits; fields hold unsaved values until the next open() reloads them.
            public void onClick(View v) { close(); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(px(200), px(56));
        cp.leftMargin = px(12);
        bt3.addView(cancel, cp);
        win.addView(bt3);

        // Center the window; widescreen-friendly but small enough for a phone.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int sw = dm.widthPixels, sh = dm.heightPixels;
        // Width is 66% of the longer screen side, capped at 1100 design units; height is 94% of
        // the shorter side. Example with scale 1 on 2400x1080: min(1584, 1100) = 1100 wide, 1015
        // tall.
        int winW = Math.min((int) (Math.max(sw, sh) * 0.66f), px(1100));
        int winH = (int) (Math.min(sw, sh) * 0.94f);
        addView(win, new LayoutParams(winW, winH, Gravity.CENTER));
    }

    /**
     * Rounds to whole pixels; callers needing at least one pixel wrap it in Math.max(1, ...).
     */
    private int px(float dp) { return Math.round(dp * scale); }

    /**
     * Size is given in raw pixels (design units times scale), so the system font-size setting
     * doesn't change it. Text is single-line and ellipsized; callers that need wrapping call
     * setSingleLine(false) afterwards.
     */
    private TextView text(Context c, String s, float sizePx, int color) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * A stroke colour of 0 means no border; a border is never thinner than 1 pixel.
     */
    private GradientDrawable box(int fill, int stroke, float r, float sw) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(r * scale);
        if (stroke != 0) d.setStroke(Math.max(1, px(sw)), stroke);
        return d;
    }

    /**
     * Shared look for all buttons: centered 25-unit text on Chrome.metal with a dark drop shadow
     * and Ui.pressEffect.
     */
    private TextView metal(Context c, String s) {
        TextView b = text(c, s, 25, WHITE);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Chrome.metal(scale));
        b.setShadowLayer(2 * scale, 0, 1 * scale, 0xFF000000);
        Ui.pressEffect(b);
        return b;
    }

    // -------- persistence --------
    private static SharedPreferences prefs(Context c) {
        SharedPreferences p =
                c.getSharedPreferences("autoskill", Context.MODE_PRIVATE);
        // One-shot: clear a stored buff mode flag.
        if (!p.getBoolean("bmreset1120", false)) {
            p.edit().putBoolean("buffmode", false)
                    .putBoolean("bmreset1120", true).apply();
        }
        return p;
    }

    /**
     * Static and reads only stored preferences, so it works without an open panel. It sends 11
     * space-separated fields: minmp, buffs, order, off, rotate, range, stay, pages, speed, smart,
     * revive. Empty lists become "-" so the field count stays fixed. Speed is clamped to 0..2 and
     * smart collapsed to 0/1; range and pages go as stored. Defaults give "0 1 - - 1 1 1 0 1 0 0".
     */
    static void send(Context c) {
        SharedPreferences p = prefs(c);
        String order = p.getString("order", "");
        String offs = p.getString("off", "");
        CylavikActivity.nativeText(280,
                p.getInt("minmp", 0) + " "
                        + (p.getBoolean("buffs", true) ? 1 : 0) + " "
                        + (order.isEmpty() ? "-" : order) + " "
                        + (offs.isEmpty() ? "-" : offs) + " "
                        + (p.getBoolean("rotate", true) ? 1 : 0) + " "
                        + p.getInt("range", 1) + " "   // 0 Near / 1 Medium / 2 Far
                        + (p.getBoolean("stay", true) ? 1 : 0) + " "
                        + p.getInt("pages", 0) + " "
                        + Math.max(0, Math.min(2, p.getInt("speed", 1))) + " " // saved speed: Fast/Normal/Slow
                        + (p.getInt("smart", 0) == 0 ? 0 : 1) + " "
                        + (p.getBoolean("revive", false) ? 1 : 0));
    }

    /**
     * Order lists the ids of the rows currently loaded, comma-joined (ids 12 then 7 give "12,7").
     * Off lists every disabled id, including ones not shown now. apply() writes asynchronously,
     * but send() reads through the same SharedPreferences, which already holds the new values in
     * memory.
     */
    private void store() {
        StringBuilder order = new StringBuilder(), off = new StringBuilder();
        for (String[] s : skills) {
            if (order.length() > 0) order.append(',');
            order.append(s[1]);
        }
        for (String id : disabled) {
            if (off.length() > 0) off.append(',');
            off.append(id);
        }
        prefs(getContext()).edit()
                .putString("order", order.toString())
                .putString("off", off.toString())
                .putInt("minmp", minMp)
                .putBoolean("buffs", buffs)
                .putBoolean("rotate", rotate)
                .putInt("range", range)
                .putBoolean("stay", stay)
                .putInt("pages", pages)
                .putInt("speed", speed)
                .putInt("smart", smart)
                .putBoolean("revive", keepRevive)
                .apply();
    }

    // -------- behaviour --------
    private void toggleAuto() {
        // Toggle auto through the native side with an F6 key press.
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_F6);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_F6);
        // The flag flips to match the press without any reply from native code; paintOn() then
        // swaps which button is highlighted.
        autoOn ^= true;
        paintOn();
    }

    private void paintOn() {
        // The selected button gets the purple background, the other the metal one; both are fresh
        // drawables on each call.
        on.setBackground(autoOn ? Chrome.purple(scale) : Chrome.metal(scale));
        off.setBackground(autoOn ? Chrome.metal(scale) : Chrome.purple(scale));
    }

    // Checkbox row: label with a drawn switch as its left compound drawable.
    private void setCheck(TextView v, boolean checked, String label) {
        v.setText(label);
        v.setTextColor(checked ? 0xFFFFFFFF : 0xFFB8B0CC);
        ToggleSwitch sw = new ToggleSwitch(checked);
        sw.setBounds(0, 0, px(78), px(40));
        v.setCompoundDrawables(sw, null, null, null);
        v.setCompoundDrawablePadding(px(14));
        v.setPadding(0, px(6), px(8), px(6));
        v.setGravity(Gravity.CENTER_VERTICAL);
    }

    /** A pill toggle: rounded track with an ON/OFF word and a round knob,
     *  parked left when off and right when on. */
    private final class ToggleSwitch extends Drawable {
        /**
         * Fixed for the drawable's life; a state change replaces the whole drawable through
         * setCheck().
         */
        private final boolean on;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        ToggleSwitch(boolean on) { this.on = on; }

        /**
         * Alpha and colour filters are ignored; TRANSLUCENT because the area outside the rounded
         * track is left transparent.
         */
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter c) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override
        public void draw(Canvas c) {
            // All geometry scales from the height. Example h=40: pad = max(2, 2.4) = 2.4, track
            // radius r = 17.6, knob radius kr = 17.6 - 2.88 = 14.72.
            Rect b = getBounds();
            float h = b.height();
            float pad = Math.max(2f, h * 0.06f);
            float r = h * 0.5f - pad; // track corner radius
            float trackTop = b.top + pad, trackBot = b.bottom - pad;
            float trackL = b.left + pad, trackR = b.right - pad;
            RectF track = new RectF(trackL, trackTop, trackR, trackBot);

            // Track: gradient fill, with a glow when on.
            p.setStyle(Paint.Style.FILL);
            if (on) {
                p.setShader(new LinearGradient(track.left, 0, track.right, 0,
                        0xFF3A1E86, 0xFF8A4CF0, Shader.TileMode.CLAMP));
                p.setShadowLayer(h * 0.22f, 0, 0, 0xCCB07CFF);
            } else {
                p.setShader(new LinearGradient(0, track.top, 0, track.bottom,
                        0xFF0E0B18, 0xFF221B36, Shader.TileMode.CLAMP));
            }
            c.drawRoundRect(track, r, r, p);
            // The one Paint is reused for every layer, so the shader and shadow are cleared before
            // the rim and text.
            p.setShader(null);
            p.clearShadowLayer();

            // Rim.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(pad);
            p.setColor(on ? 0xFFF4C850 : 0xFF5A5270);
            c.drawRoundRect(track, r, r, p);
            p.setStyle(Paint.Style.FILL);

            // State word, on the side away from the knob.
            p.setTextSize(h * 0.3f);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(on ? 0xFFFFFFFF : 0xFF8A82A0);
            // Ascent is negative, so subtracting half of (descent + ascent) from the center puts
            // the glyphs' vertical middle on the track center.
            float by = track.centerY() - (p.descent() + p.ascent()) * 0.5f;
            String word = on ? "ON" : "OFF";
            // At 32% of the width when on (knob on the right) and 66% when off (knob on the left),
            // so the word never sits under the knob.
            float bx = on ? track.left + track.width() * 0.32f
                          : track.left + track.width() * 0.66f;
            c.drawText(word, bx, by, p);
            p.setFakeBoldText(false);

            // Knob — left when off, right when on, lit from its top-left.
            float kr = r - pad * 1.2f;
            // The knob center is inset pad + kr from the chosen track end, so the knob keeps a gap
            // of pad inside the track.
            float kx = on ? track.right - pad - kr : track.left + pad + kr;
            float ky = track.centerY();
            // The gradient center is shifted 30% of the radius up and left and reaches 1.3 radii,
            // which puts the highlight at the knob's top-left.
            float gx = kx - kr * 0.3f, gy = ky - kr * 0.3f;
            p.setShader(new RadialGradient(gx, gy, kr * 1.3f,
                    on ? 0xFFFFFFFF : 0xFFB0AABE,
                    on ? 0xFFE6D6FF : 0xFF6E6880,
                    Shader.TileMode.CLAMP));
            if (on) p.setShadowLayer(h * 0.15f, 0, 0, 0xFFF4C850);
            c.drawCircle(kx, ky, kr, p);
            p.setShader(null);
            p.clearShadowLayer();
        }
    }

    /**
     * Each paint helper redraws one row from its field; open() calls all of them so the controls
     * match the loaded values.
     */
    private void paintBuff()  { setCheck(buffBox,   buffs,  "Use Buff + Heal Skills"); }
    private void paintRotate(){ setCheck(rotBox,    rotate, "Use All Skills in Turn"); }
    private void paintStay()  { setCheck(stayBox,   stay,   "Stay at my spot"); }
    private void paintRevive(){
        setCheck(reviveBox, keepRevive, "Keep ON after revive (same spot)");
    }
    private void paintMode()  { setCheck(modeBox,   buffMode, "Buff mode (buffs + heals only)"); }
    private void paintSmart() {
        for (int i = 0; i < 2; i++)
            modeBtn[i].setBackground(i == smart ? Chrome.purple(scale) : Chrome.metal(scale));
    }
    private void paintSpeed() {
        for (int i = 0; i < 3; i++)
            speedBtn[i].setBackground(i == speed ? Chrome.purple(scale) : Chrome.metal(scale));
    }
    private void paintRange(){
        for (int i = 0; i < 3; i++)
            rangeBtn[i].setBackground(i == range ? Chrome.purple(scale) : Chrome.metal(scale));
    }
    /**
     * Goes through pagesNow(), so in follow mode the shown page's button is lit even though pages
     * is 0.
     */
    private void paintPages() {
        int sel = pagesNow();
        for (int i = 0; i < 3; i++)
            pageBtn[i].setBackground((sel & (1 << i)) != 0
                    ? Chrome.purple(scale) : Chrome.metal(scale));
    }
    /** Snapshot the bitmask: 0 = follow the shown skill bar page, else the stored
     *  selection. Single source for paint + toggle so they can't disagree. */
    private int pagesNow() {
        // ControlsOverlay.shownPage() is clamped to 0..2 before shifting, so any out-of-range page
        // still maps to one of the three bits (5 gives bit 2, F3).
        return pages == 0 ? (1 << Math.max(0, Math.min(2, ControlsOverlay.shownPage()))) : pages;
    }

    // -------- state --------
    void open(boolean initiallyOn) {
        // Each value is clamped as it loads: range to 0..2, pages to three bits, speed to 0..2,
        // smart to 0 or 1.
        SharedPreferences p = prefs(getContext());
        minMp = p.getInt("minmp", 0);
        buffs = p.getBoolean("buffs", true);
        rotate = p.getBoolean("rotate", true);
        range = Math.max(0, Math.min(2, p.getInt("range", 1)));
        stay = p.getBoolean("stay", true);
        pages = p.getInt("pages", 0) & 7;
        buffMode = false;
        speed = Math.max(0, Math.min(2, p.getInt("speed", 1)));
        smart = p.getInt("smart", 0) == 0 ? 0 : 1;
        keepRevive = p.getBoolean("revive", false);
        disabled.clear();
        // Splitting "" yields one empty string, which the check below keeps out of the list.
        for (String s : p.getString("off", "").split(","))
            if (!s.isEmpty()) disabled.add(s);

        mp.setProgress(minMp);
        mpNum.setText(minMp + "%");
        // Comes from the caller, not from preferences; paintOn() needs it set first.
        autoOn = initiallyOn;
        paintOn(); paintBuff(); paintRotate(); paintStay(); paintMode();
        paintRange(); paintPages(); paintSpeed();
        paintSmart(); paintRevive();

        // Old rows are discarded, so the list shows "Loading..." until skills() delivers data.
        skills.clear();
        list.removeAllViews();
        TextView loading = text(getContext(), "Loading...", 22, SOFT);
        list.addView(loading);
        setVisibility(View.VISIBLE);
        // Raises the panel above its sibling views so it covers them.
        bringToFront();
        CylavikActivity.nativeText(281, "");
    }

    /** Fills the list from tab-separated "S" lines, saved order first. */
    void skills(String data) {
        // Data arriving while the panel is hidden is dropped, as is null.
        if (getVisibility() != VISIBLE || data == null) return;
        ArrayList<String[]> incoming = new ArrayList<>();
        for (String line : data.split("\n")) {
            // The -1 limit keeps trailing empty fields, so a line with a blank rank still has four
            // fields. Lines with fewer fields or a first field other than "S" are skipped.
            String[] f = line.split("\t", -1);
            if (f.length >= 4 && "S".equals(f[0])) incoming.add(f);
        }
        // Re-apply the saved order (what Save stores) so the list
        // doesn't reshuffle every time the panel opens.
        skills.clear();
        String order = prefs(getContext()).getString("order", "");
        // Each saved id moves its first matching entry across; ids no longer present are skipped.
        // Example: saved "7,12", incoming ids [12, 3, 7] gives [7, 12], then the leftover 3 is
        // appended.
        for (String id : order.split(",")) {
            for (int i = 0; i < incoming.size(); i++) {
                if (incoming.get(i)[1].equals(id)) {
                    skills.add(incoming.remove(i));
                    break;
                }
            }
        }
        skills.addAll(incoming); // anything not in the saved order
        rebuild();
    }

    /**
     * Rebuilds every row from scratch. Each row's listeners capture that row's index, so any
     * reorder must call this again to keep those indexes right.
     */
    private void rebuild() {
        final Context ctx = getContext();
        list.removeAllViews();
        if (skills.isEmpty()) {
            TextView none = text(ctx,
                    "No attack skills on the skill bar page shown. Put skills "
                            + "on it (Skills > Assign).", 22, SOFT);
            // The only multi-line label here, so it wraps inside the list.
            none.setSingleLine(false);
            none.setPadding(px(10), px(10), px(10), px(10));
            list.addView(none);
            return;
        }
        for (int i = 0; i < skills.size(); i++) {
            final int idx = i;
            final String[] s = skills.get(i);
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(8), 0, px(8), 0);

            // Rows are numbered from 1 in rotation order.
            TextView num = text(ctx, String.valueOf(i + 1), 24, WHITE);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Chrome.metal(scale));
            row.addView(num, new LinearLayout.LayoutParams(px(44), px(44)));

            // Non-numeric ids parse to -1; Icon then finds no bitmap and draws an empty framed
            // square.
            Icon ic = new Icon(ctx, parseL(s[1]));
            LinearLayout.LayoutParams icp = new LinearLayout.LayoutParams(px(60), px(60));
            icp.leftMargin = px(12);
            row.addView(ic, icp);

            TextView info = text(ctx, "[" + s[2] + "] Rank." + s[3], 23, WHITE);
            info.setPadding(px(14), 0, px(8), 0);
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

            // Up arrow — move the active skill up in Active Skill List
            TextView up = metal(ctx, "▲");
            // The first row's up arrow is only dimmed, not disabled; the idx > 0 check makes its
            // tap do nothing.
            up.setAlpha(i == 0 ? 0.4f : 1f);
            up.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idx > 0) {
                        // Removing at idx and inserting at idx - 1 swaps the row with the one
                        // above.
                        skills.add(idx - 1, skills.remove(idx));
                        rebuild();
                    }
                }
            });
            row.addView(up, new LinearLayout.LayoutParams(px(60), px(46)));

            // Down arrow — move the active skill down in Active Skill List
            TextView down = metal(ctx, "▼");
            down.setAlpha(i == skills.size() - 1 ? 0.4f : 1f);
            down.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idx < skills.size() - 1) {
                        // Mirror of the up move: swaps with the row below; the last row's tap does
                        // nothing.
                        skills.add(idx + 1, skills.remove(idx));
                        rebuild();
                    }
                }
            });
            LinearLayout.LayoutParams dnp = new LinearLayout.LayoutParams(px(60), px(46));
            dnp.leftMargin = px(8);
            row.addView(down, dnp);

            // Enable/disable toggle
            boolean enabled = !disabled.contains(s[1]);
            TextView tog = text(ctx, (enabled ? "☑" : "☐") + " Enable", 23,
                    enabled ? WHITE : SOFT);
            tog.setGravity(Gravity.CENTER);
            tog.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // remove() returns true if the id was there, so one tap re-enables a disabled
                    // skill and the next disables it again.
                    if (!disabled.remove(s[1])) disabled.add(s[1]);
                    rebuild();
                }
            });
            row.addView(tog, new LinearLayout.LayoutParams(px(150), px(46)));

            // The row, then a thin separator line.
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, px(70));
            // Each row is 70 design units tall, followed by a separator at least 1 pixel high.
            list.addView(row, rp);
            View sep = new View(ctx);
            sep.setBackgroundColor(0xFF3E3358);
            list.addView(sep, new LinearLayout.LayoutParams(-1,
                    Math.max(1, px(1.5f))));
        }
    }

    /** Skill icons changed — rebuild the rows so the thumbnails repaint. */
    void iconsChanged() {
        // Skipped while hidden or empty, so it never replaces the "Loading..." or empty-list
        // message.
        if (getVisibility() == VISIBLE && !skills.isEmpty()) rebuild();
    }

    /**
     * Neither close() nor hide() saves; both only hide the panel.
     */
    void close() { setVisibility(GONE); }

    void hide() { setVisibility(GONE); }

    private static long parseL(String s) {
        // Any failure, including a null string, gives -1.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
    }

    private final class Icon extends View {
        final long id;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Icon(Context c, long id) { super(c); this.id = id; }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0C0A14);
            c.drawRect(0, 0, w, h, p);
            // The id is masked to its low 32 bits as an unsigned value before lookup, so -1 looks
            // up 0xFFFFFFFF. With no bitmap, only the dark square and border are drawn.
            Bitmap bmp = ControlsOverlay.ICONS.get(id & 0xFFFFFFFFL);
            if (bmp != null)
                c.drawBitmap(bmp, null, new RectF(2, 2, w - 2, h - 2), p);
            p.setStyle(Paint.Style.STROKE);
            // The border is 2 design units wide and never thinner than 1 pixel.
            p.setStrokeWidth(Math.max(1, 2 * scale));
            p.setColor(0xFF9A7BD8);
            c.drawRect(1, 1, w - 1, h - 1, p);
        }
    }
}
