/*
 * Shows a modal RGB picker whose three sliders run 0..31 each. show() reads a "K" line to set the
 * title (hair or pet) and the starting slider values. changed() then redraws the number labels and
 * the colour swatch. Only slider moves made by the user send "r g b" to native code (220); Apply
 * sends 221, and both Cancel and close() send 222. None of these hide the panel; it stays visible
 * until hide() is called, which also clears the repeat check on the show data.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Modal RGB picker for hair or pet color. Slider changes made by the user
 *  are sent to native code as they happen; Apply and Cancel are forwarded too. */
public class ColorPanel extends FrameLayout {
    private static final int WHITE = 0xFFF3F0FA;
    private static final int SOFT = 0xFFC9C2DD;
    private final float scale;
    private final TextView title;
    /**
     * Index 0 is red, 1 green and 2 blue, in both arrays and in the message sent to native code.
     */
    private final SeekBar[] bars = new SeekBar[3];
    private final TextView[] values = new TextView[3];
    private final View swatch;
    private String last = "";
    /**
     * Set while show() writes the sliders, so changed() sends nothing for those updates even if a
     * listener fires.
     */
    private boolean loading;

    public ColorPanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        setClickable(true);
        setBackgroundColor(0x33000000);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The inner panel is clickable too, so taps on it are used up there instead of landing on
        // the dimmed frame around it.
        panel.setClickable(true);
        panel.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        panel.setElevation(Ui.dp(context) * 14);

        FrameLayout header = new FrameLayout(context);
        GradientDrawable headerBox = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float radius = 8 * scale;
        // Only the two top corners are rounded; the bottom corners are square so the header meets
        // the body below it flush.
        headerBox.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        header.setBackground(headerBox);
        title = text(context, "Hair Color", 30, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108), 0, px(80), 0);
        header.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(context, scale, header, new Runnable() {
            @Override public void run() { close(); }
        });
        panel.addView(header, new LinearLayout.LayoutParams(-1, px(60)));

        LinearLayout body = new LinearLayout(context);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(px(24), px(18), px(24), px(8));
        swatch = new View(context);
        body.addView(swatch, new LinearLayout.LayoutParams(px(120), px(120)));

        LinearLayout sliders = new LinearLayout(context);
        sliders.setOrientation(LinearLayout.VERTICAL);
        String[] labels = {"Red", "Green", "Blue"};
        for (int i = 0; i < 3; ++i) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(text(context, labels[i], 22, SOFT, true),
                    new LinearLayout.LayoutParams(px(90), -2));
            bars[i] = new SeekBar(context);
            // A maximum of 31 gives 32 steps per channel, which changed() spreads over 0..255.
            bars[i].setMax(31);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                    changed(fromUser);
                }
                @Override public void onStartTrackingTouch(SeekBar seek) {}
                @Override public void onStopTrackingTouch(SeekBar seek) {}
            });
            row.addView(bars[i], new LinearLayout.LayoutParams(0, px(56), 1));
            values[i] = text(context, "0", 22, WHITE, true);
            values[i].setGravity(Gravity.END);
            row.addView(values[i], new LinearLayout.LayoutParams(px(50), -2));
            sliders.addView(row);
        }
        LinearLayout.LayoutParams sliderParam =
                new LinearLayout.LayoutParams(0, -2, 1);
        sliderParam.setMargins(px(20), 0, 0, 0);
        body.addView(sliders, sliderParam);
        panel.addView(body);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(px(24), px(6), px(24), px(20));
        TextView cancel = button(context, "Cancel", false);
        TextView apply = button(context, "Apply", true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { CylavikActivity.nativeText(222, ""); }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { CylavikActivity.nativeText(221, ""); }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(px(180), px(58)));
        LinearLayout.LayoutParams keep = new LinearLayout.LayoutParams(px(200), px(58));
        keep.setMargins(px(12), 0, 0, 0);
        buttons.addView(apply, keep);
        panel.addView(buttons);

        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // The panel is half the longer screen side, so it keeps one width when the screen rotates;
        // on a 2400x1080 display that is 1200 pixels.
        addView(panel, new FrameLayout.LayoutParams((int) (Math.max(screenW, screenH) * 0.50f), -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private int px(float dp) { return Math.round(dp * scale); }
    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        return view;
    }
    private GradientDrawable box(int fill, int stroke, float radius, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius * scale);
        // A stroke colour of 0 means no border; otherwise the border is at least 1 pixel thick at
        // any scale.
        if (stroke != 0) drawable.setStroke(Math.max(1, px(strokeDp)), stroke);
        return drawable;
    }
    private TextView button(Context context, String value, boolean primary) {
        TextView view = text(context, value, 24, WHITE, false);
        view.setGravity(Gravity.CENTER);
        view.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        view.setBackground(Chrome.metal(scale));
        Ui.pressEffect(view);
        return view;
    }

    /**
     * Each call reads all three sliders afresh, so one listener can serve every bar.
     */
    private void changed(boolean fromUser) {
        int r = bars[0].getProgress(), g = bars[1].getProgress(),
                b = bars[2].getProgress();
        for (int i = 0; i < 3; ++i) values[i].setText(String.valueOf(bars[i].getProgress()));
        // Sliders run 0..31 per channel; scale each to 0..255 for the preview.
        swatch.setBackground(box(0xFF000000 | (r * 255 / 31) << 16 |
                (g * 255 / 31) << 8 | (b * 255 / 31), 0xFFC6B2F0, 8, 2));
        // Sends the raw slider values, not the 0..255 preview values, for example "31 16 0".
        if (fromUser && !loading)
            CylavikActivity.nativeText(220, r + " " + g + " " + b);
    }

    /**
     * last is updated before the line is checked, so a repeat of rejected data is skipped too
     * until hide() clears it.
     */
    void show(String data) {
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        bringToFront();
        if (data == null || data.equals(last)) return;
        last = data;
        // Expected first line: "K\t<H|P>\t<r>\t<g>\t<b>".
        String[] parts = data.split("\n")[0].split("\t", -1);
        if (parts.length < 5 || !"K".equals(parts[0])) return;
        // Any second field other than "P" gives the hair title.
        title.setText("P".equals(parts[1]) ? "Pet Color" : "Hair Color");
        loading = true;
        for (int i = 0; i < 3; ++i) {
            // A value that cannot be parsed sets that slider to 0; the SeekBar itself clamps
            // numbers outside 0..31.
            try { bars[i].setProgress(Integer.parseInt(parts[i + 2].trim())); }
            catch (Exception ignored) { bars[i].setProgress(0); }
        }
        loading = false;
        // Called directly because setProgress with an unchanged value triggers no callback; this
        // keeps the labels and the swatch in step with the data without sending anything.
        changed(false);
    }

    /**
     * Sends the same 222 code as the Cancel button; the panel stays visible until hide() is
     * called.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeText(222, "");
    }

    /**
     * Clearing last makes the next show() apply its data even if it matches the data shown last
     * time.
     */
    void hide() {
        last = "";
        setVisibility(GONE);
    }
}
