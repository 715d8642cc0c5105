/*
 * Builds the character panel's shared chrome: a tab bar with a back button, three tab plates and a
 * title supplied by the caller, plus bordered panels laid into a row. Every size goes through px
 * with the caller's scale k, so the same layout numbers serve any screen. Clicking a tab other
 * than the current one runs the caller's close action. After a delay it then sends a native key
 * down and key up through SDLActivity, using the KEY entry at that tab's index.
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

import org.libsdl.app.SDLActivity;

/** The shared Equipment | Info | Skills tab bar of the character panel.
 * Switching tabs closes the panel and replays the key code that opens the
 * chosen tab in the game. The active tab draws as a highlighted plate; click
 * feedback comes from Ui.pressEffect. */
final class MainTabs {
    private MainTabs() {}

    /**
     * Tab indices; they index NAME and KEY and are compared against bar's current.
     */
    static final int EQUIPMENT = 0, INFO = 1, SKILLS = 2;
    static final int ICE = 0xffdff7ff;                 // panel titles
    static final int CYAN = 0xff39d5ff;
    static final int BAR = 0xd80a0f1e;
    static final int LINE = 0xff39d5ff;
    static final int PURPLE = 0xff8a5cff;
    static final int PANEL = 0xb80a1020;
    static final int PANEL_EDGE = 0xaa39d5ff;

    private static final String[] NAME = {"EQUIPMENT", "INFO", "SKILLS"};
    /**
     * Parallel to NAME: KEY[i] is the key code replayed to open tab i.
     */
    private static final int[] KEY = {37, 31, 39};

    /** Builds the tab-bar view: the back "<" plus Equipment | Info | Skills.
     * `current` is EQUIPMENT, INFO or SKILLS; `close` dismisses the panel
     * (back button); the `title` view (which the caller drives) goes on the right. */
    static View bar(Context c, final float k, final int current,
                    final Runnable close, TextView title) {
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(c);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(px(k, 14), 0, px(k, 18), 0);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xe60a0f1e, 0xe6101830, 0xe6160e2c}));
        // Height 0 with weight 1 gives the bar all of the column's height that the line below does
        // not use.
        column.addView(bar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        View line = new View(c);
        line.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{LINE, PURPLE, 0x338a5cff}));
        // At least 2 px so the line stays visible at small scales: k 0.3 gives px 1, which is
        // raised to 2.
        column.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            Math.max(2, px(k, 3))));

        TextView back = button(c, k, "<", 30f, false);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close.run(); }
        });
        bar.addView(back, lp(k, 84, 56, 0));

        for (int i = 0; i < 3; i++) {
            // Copied into a final local so the click listener can capture it.
            final int kindex = i;
            TextView tab = button(c, k, NAME[i], 26f, i == current);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the tab that is already shown does nothing, so the panel is not
                    // closed and reopened.
                    if (kindex == current) return;
                    close.run();
                    // Both key events are posted through the root view, which is taken before
                    // close has any later effect; key down fires 180 ms after the click and key up
                    // 80 ms later, at 260 ms.
                    final View root = v.getRootView();
                    root.postDelayed(new Runnable() {
                        @Override public void run() { SDLActivity.onNativeKeyDown(KEY[kindex]); }
                    }, 180);
                    root.postDelayed(new Runnable() {
                        @Override public void run() { SDLActivity.onNativeKeyUp(KEY[kindex]); }
                    }, 260);
                }
            });
            bar.addView(tab, lp(k, 210, 56, 12));
        }
        // A weighted empty spacer takes the leftover width and pushes title to the right end.
        bar.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
        title.setTextColor(ICE);
        title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * k);
        title.setSingleLine(true);
        bar.addView(title);
        return column;
    }

    /** One tab label/back button - glossy plate, selected fills brighter. */
    static TextView button(Context c, float k, String label, float textDp, boolean selected) {
        TextView b = new TextView(c);
        b.setText(label);
        b.setTextColor(selected ? 0xffffffff : 0xffcfefff);
        b.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        b.setLetterSpacing(0.04f);
        // textDp is multiplied by k and applied in pixels, so 26 at k 1.5 gives 39 px text.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDp * k);
        b.setIncludeFontPadding(false);
        b.setSingleLine(true);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(2f * k, 0, 1f * k, 0xff000000);
        // A selected plate gets a left-to-right blue-to-violet fill, white text and a brighter
        // stroke; the others get a darker top-to-bottom fill.
        GradientDrawable d = new GradientDrawable(selected
            ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM,
            selected ? new int[]{0xff1f86d8, 0xff5b3fd0} : new int[]{0xe61b2440, 0xe6121830});
        d.setCornerRadius(8f * k);
        // Stroke width never drops below 1 px, whatever k is.
        d.setStroke(Math.max(1, px(k, 2)), selected ? 0xff8fe9ff : 0x8839d5ff);
        b.setBackground(d);
        Ui.pressEffect(b);
        return b;
    }

    /** One panel: a glossy frame with a gradient title sash, laid into `row`
     * with the given weight and left margin. Returns the content area the
     * panel fills. */
    static FrameLayout panel(Context c, float k, LinearLayout row, String title,
                             float weight, int leftMarginDp) {
        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xc00c1428, 0xb8090d1c});
        d.setCornerRadius(10f * k);
        d.setStroke(Math.max(1, px(k, 2)), 0xaa39d5ff);
        panel.setBackground(d);
        TextView name = new TextView(c);
        name.setText(title);
        name.setTextColor(ICE);
        name.setLetterSpacing(0.12f);
        name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * k);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setPadding(px(k, 16), 0, px(k, 16), 0);
        name.setShadowLayer(2f * k, 0, 1f * k, 0xff000000);
        GradientDrawable sash = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x8839d5ff, 0x448a5cff, 0x00000000});
        // Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded and the sash meets the body squarely.
        sash.setCornerRadii(new float[]{10f * k, 10f * k, 10f * k, 10f * k, 0, 0, 0, 0});
        name.setBackground(sash);
        panel.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            px(k, 46)));
        FrameLayout body = new FrameLayout(c);
        body.setPadding(px(k, 12), px(k, 12), px(k, 12), px(k, 12));
        panel.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1f));
        // Width 0 with a weight shares out the row: panels weighted 2 and 1 take two-thirds and
        // one-third of the width left after margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, weight);
        lp.leftMargin = px(k, leftMarginDp);
        row.addView(panel, lp);
        // Callers fill the padded body, not the outer panel, so the title sash stays above their
        // content.
        return body;
    }

    /**
     * Scales a design size to whole pixels by rounding; for example dp 14 at k 1.5 gives 21.
     */
    static int px(float k, float dp) { return Math.round(dp * k); }

    /**
     * Fixed-size params with a left margin, all given in design units and scaled by k.
     */
    private static LinearLayout.LayoutParams lp(float k, float w, float h, float left) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(px(k, w), px(k, h));
        p.leftMargin = px(k, left);
        return p;
    }
}
