/*
 * Builds a dimmed full-screen overlay that holds a centred panel with a title bar, a scrolling
 * text box and a scrolling column of answer buttons, then fills it from the newline-separated
 * string given to show. The first line becomes the speech text, or the title in the player-menu
 * variant, which also hides the speech box. Every later non-empty line becomes a button that sends
 * base plus its running index through CylavikActivity.nativeCommand. The last string shown is kept
 * in last, so a repeated show with the same data only raises the panel again. close and hide both
 * clear it, and only close also sends closeCmd.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A dialogue panel: the words on top plus the answers as buttons. The data is
 * "talk\n<answer>\t<flag>" lines; answer k is chosen with the command
 * base + k, closing sends closeCmd.
 */
public class TalkPanel extends FrameLayout {
    /**
     * Text colour of ordinary answer buttons; highlighted rows use their own colour instead.
     */
    private static final int WHITE = 0xFFF3F0FA;
    private static final int SOFT = 0xFFC9C2DD;

    private final TextView talk;
    private final boolean titleFromData;   // player menu: the first line goes into the title bar
    private TextView title;
    private final LinearLayout answers;
    /**
     * Packed string of the last rebuild. Because it starts empty, an empty packed string builds
     * nothing until some other data has been shown.
     */
    private String last = "";

    private final int base;      // answer k -> command base + k
    private final int closeCmd;  // back/close command
    /**
     * Multiplier from ServerCard.pictureScale that every size in this class passes through, by way
     * of px, box and text.
     */
    private final float scale;

    /**
     * Builds the whole view tree once; show only replaces the texts and the answer buttons.
     */
    private TalkPanel(Context context, String title, int base, int closeCmd, boolean titleFromData) {
        super(context);
        this.base = base;
        this.closeCmd = closeCmd;
        this.titleFromData = titleFromData;
        scale = ServerCard.pictureScale(context);
        setClickable(true);        // full-screen dim acts as the dismiss area
        setBackgroundColor(0x55000000);
        // A tap anywhere on the dim layer outside the panel calls close, which sends closeCmd.
        setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); } });

        // The panel sits wide and centred.
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel is clickable, so taps on it are consumed there and do not reach the dim
        // layer's close listener.
        panel.setClickable(true);
        panel.setBackground(box(0x8E191428, 0xFF8A6CC8, 8f, 3f));
        panel.setElevation(14f * Ui.dp(context));

        // Title bar with back and close buttons.
        android.widget.FrameLayout bar = new android.widget.FrameLayout(context);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float cr = 8f * scale;
        // Only the top-left and top-right corners are rounded, so the bar meets the body with a
        // square bottom edge.
        bg.setCornerRadii(new float[]{cr, cr, cr, cr, 0f, 0f, 0f, 0f});
        bar.setBackground(bg);
        this.title = text(context, title, 32f, 0xFFF3F0FA, false);
        this.title.setShadowLayer(4f * scale, 0f, 2f * scale, 0xCC000000);
        this.title.setGravity(Gravity.CENTER_VERTICAL);
        this.title.setPadding(px(108), 0, px(80), 0);
        bar.addView(this.title, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The runnable handed to Chrome.backAndClose calls close, so it also sends closeCmd.
        Chrome.backAndClose(context, scale, bar, new Runnable() {
            @Override public void run() { close(); }
        });
        panel.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(60)));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(px(24), px(18), px(24), px(20));
        talk = text(context, "", 25f, 0xFFE9DFC6, false);
        talk.setSingleLine(false);
        talk.setEllipsize(null);
        talk.setLineSpacing(0f, 1.2f);
        ScrollView talkScroll = new ScrollView(context);
        // A framed box for the words.
        talkScroll.setBackground(box(0x93120E20, 0x664A3A70, 4f, 2f));
        talkScroll.setPadding(px(20), px(16), px(20), px(16));
        talkScroll.addView(talk);
        // With height 0, the weights 45 and 55 split the body between the speech box and the
        // answer list; when the player menu hides the speech box, the list gets the whole body.
        body.addView(talkScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 45));

        answers = new LinearLayout(context);
        answers.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(answers);
        LinearLayout.LayoutParams list = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 55);
        list.setMargins(0, px(14), 0, 0);
        body.addView(scroll, list);

        // Height 0 with weight 1 lets the body fill whatever the fixed-height title bar leaves.
        panel.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Centred: half the long side wide, 86% of the short side high.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // On a 2400x1080 screen this gives 1200 by 928 pixels, the same in either orientation.
        FrameLayout.LayoutParams geo = new FrameLayout.LayoutParams(
                (int) (Math.max(screenW, screenH) * 0.50f),
                (int) (Math.min(screenW, screenH) * 0.86f), Gravity.CENTER);
        addView(panel, geo);
    }

    /**
     * Dialogue variant: the title reads Talk, answers start at command 1000, close sends 999, and
     * the speech box stays visible.
     */
    public TalkPanel(Context context) { this(context, "Talk", 1000, 999, false); }

    /** The player menu: same window, answers from command 2000, close 1999. */
    static TalkPanel playerMenu(Context context) {
        return new TalkPanel(context, "", 2000, 1999, true);
    }

    /**
     * Scales a size and rounds it to whole pixels, e.g. 24 at scale 1.5 gives 36.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    /**
     * Sizes are raw pixels times scale rather than sp, so text follows the picture scale and not
     * the user's font setting; multi-line callers undo the single-line and ellipsis defaults set
     * here.
     */
    private TextView text(Context context, String s, float sizePx, int color, boolean bold) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * scale);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    private GradientDrawable box(int fill, int stroke, float radiusDp, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusDp * scale);
        // A stroke colour of 0 means no border; any other border is at least 1 pixel wide, even
        // when px rounds to 0.
        if (stroke != 0) g.setStroke(Math.max(1, px(strokeDp)), stroke);
        return g;
    }

    /** Shows the panel; rebuilds its content only when the data changed. */
    void show(String packed) {
        // Only a hidden panel fades in; calling show while it is already visible skips the
        // animation.
        boolean firstShow = getVisibility() != VISIBLE;
        if (firstShow) {
            // Short fade-in when the panel appears.
            setVisibility(VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(150).start();
        }
        // Stay on top while visible: the player menu shares this window.
        bringToFront();
        // Null or unchanged data returns here, after the visibility and ordering steps, so a
        // repeat call only raises the panel again.
        if (packed == null || packed.equals(last)) return;
        last = packed;
        // Limit -1 keeps trailing empty lines; they become empty rows, which the loop skips.
        String[] lines = packed.split("\n", -1);
        if (titleFromData) {
            // Player menu: the first line is the heading, there is no speech.
            title.setText(lines.length > 0 ? lines[0].trim() : "");
            ((View) talk.getParent()).setVisibility(GONE);
        } else {
            talk.setText(lines.length > 0 ? lines[0].trim() : "");
        }
        // Old buttons are removed before the rebuild, so answer indexes restart at 0 on every new
        // data set.
        answers.removeAllViews();
        Context context = getContext();
        int answer = 0;
        for (int i = 1; i < lines.length; i++) {
            // Limit -1 keeps an empty flag field, so "Yes\t" splits into two items.
            String[] item = lines[i].split("\t", -1);
            if (item[0].trim().isEmpty()) continue;   // empty rows are skipped and take no index
            {
            // For the lines "Hello", "", "Yes\t1", "No" the empty row is skipped, Yes gets index 0
            // and No index 1; with base 1000 they send 1000 and 1001.
            final int index = answer;
            final int cmd = base + index;
            answer++;
            // item[1] = 1 marks a highlighted row: bold text and its own colours.
            boolean quest = item.length > 1 && "1".equals(item[1]);
            TextView button = text(context, item[0].trim(), 24f,
                    quest ? 0xFF9FE6FF : WHITE, quest);
            // Answers may wrap, unlike the single-line default from text.
            button.setSingleLine(false);
            button.setEllipsize(null);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setPadding(px(22), px(14), px(18), px(14));
            android.graphics.drawable.GradientDrawable bar = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    quest ? new int[]{0xFF2C3A6A, 0xFF1D2650} : new int[]{0xFF2E2350, 0xFF1F1838});
            bar.setCornerRadius(6f * scale);
            bar.setStroke(Math.max(1, px(2)), quest ? 0xFF6FA8E8 : 0xFF5A4A88);
            button.setBackground(bar);
            Ui.pressEffect(button);
            button.setOnClickListener(new View.OnClickListener() {
                // A click only sends the command; the panel stays open until the next show, close
                // or hide.
                @Override public void onClick(View v) { CylavikActivity.nativeCommand(cmd); }
            });
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setMargins(0, 0, 0, px(10));
            answers.addView(button, row);
            }
        }
    }

    /**
     * A hidden panel returns at once, so closeCmd goes out at most once per showing; otherwise it
     * sends the command, clears last and hides.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeCommand(closeCmd);
        last = "";
        setVisibility(GONE);
    }

    /** Hides the panel without sending the close command. */
    void hide() {
        // Clearing last makes the next show rebuild even when the data is unchanged.
        last = "";
        setVisibility(GONE);
    }
}
