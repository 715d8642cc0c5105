/*
 * Shows the system menu as a full-screen dim layer whose taps outside the panel hide it. The panel
 * comes from titled, a static builder that draws the bordered box and title banner and that
 * callers add their body to. Each button hides the sheet first, then sends its command through
 * CylavikActivity.nativeCommand: 50 for Character select, 51 for Exit game, and none for Cancel,
 * whose command is 0.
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
import android.widget.TextView;

/** The system menu: character select, exit game, or cancel. */
public class SystemSheet extends FrameLayout {
    private final float scale;

    public SystemSheet(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        // Clickable so taps on the dim area reach the listener below and hide the sheet.
        setClickable(true);
        setBackgroundColor(0x88000000);
        setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { hide(); } });

        LinearLayout panel = titled(context, scale, "System");

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setPadding(Math.round(28 * scale), Math.round(24 * scale), Math.round(28 * scale),
                Math.round(24 * scale));
        buttons.addView(button(context, "Character select", true, 50));
        buttons.addView(button(context, "Exit game", true, 51));
        buttons.addView(button(context, "Cancel", false, 0));
        panel.addView(buttons);

        // Centered at a fixed scaled width.
        addView(panel, new FrameLayout.LayoutParams(Math.round(560 * scale), -2, Gravity.CENTER));
    }

    /* The purple-bordered panel under its title banner; DualClient's panel shares this look.
     * Callers add their body below the banner. */
    static LinearLayout titled(Context context, float scale, String title) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);                        // taps on the panel are not "outside"
        GradientDrawable box = new GradientDrawable();
        box.setColor(0x8E191428);
        box.setCornerRadius(8 * scale);
        box.setStroke(Math.max(1, Math.round(3 * scale)), 0xFF8A6CC8);
        panel.setBackground(box);
        panel.setElevation(Ui.dp(context) * 16);

        // Title bar.
        TextView head = new TextView(context);
        head.setText(title);
        head.setTextColor(0xFFF3F0FA);
        head.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        head.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * scale);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Math.round(28 * scale), 0, 0, 0);
        GradientDrawable banner = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF6A45B0, 0xFF3B2470 });
        float cr = 8 * scale;
        // Pairs run top-left, top-right, bottom-right, bottom-left, so only the banner's top
        // corners round to meet the box's 8-unit corners.
        banner.setCornerRadii(new float[] { cr, cr, cr, cr, 0, 0, 0, 0 });
        head.setBackground(banner);
        panel.addView(head, new LinearLayout.LayoutParams(-1, Math.round(64 * scale)));
        return panel;
    }

    /**
     * danger picks the purple gradient and light border; otherwise grey with a dark border.
     */
    private View button(Context context, String label, boolean danger, final int command) {
        TextView b = new TextView(context);
        b.setText(label);
        b.setTextColor(0xFFF3F0FA);
        b.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * scale);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                danger ? new int[] { 0xFF8A62D6, 0xFF6A45B0, 0xFF4E3290 }
                       : new int[] { 0xFF8E9096, 0xFF5E6168, 0xFF45474D });
        g.setCornerRadius(6 * scale);
        g.setStroke(Math.max(1, Math.round(2 * scale)), danger ? 0xFFC6B2F0 : 0xFF26272B);
        b.setBackground(g);
        Ui.pressEffect(b);
        b.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                hide();
                // Command 0 means the button only hides the sheet.
                if (command != 0) CylavikActivity.nativeCommand(command);
            }
        });
        // Full width and 72 scaled units high, with a 14-unit gap below each button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.round(72 * scale));
        lp.setMargins(0, 0, 0, Math.round(14 * scale));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Raised to the front so the sheet covers sibling views.
     */
    void show() { setVisibility(VISIBLE); bringToFront(); }
    void hide() { setVisibility(GONE); }
}
