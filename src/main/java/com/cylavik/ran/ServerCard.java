/*
 * Builds a server-selection overlay drawn over the login picture, where a DesignScreen positions a
 * framed panel in design coordinates and most sizes are multiplied by the factor from
 * pictureScale. show parses tab-separated server lines into tappable rows, each built by row. A
 * tap passes that row's group and channel to CylavikActivity.nativeServer and locks every row for
 * three seconds through the shared busy flag. The quit button sends -1, -1, then finishes the task
 * and kills the process. The drawable helpers are static and take scale as a parameter, so they
 * need no instance.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The server-select overlay, placed in the design space of the login picture. Each row shows the server
 * name, channel, PK flag, state and load; tapping a row sends its group/channel to the native layer. */
public class ServerCard extends FrameLayout {

    /**
     * NAVY and NAVY_LINE fill and stroke each row, GOLD_TEXT colours the title and the ornament
     * diamond, CREAM the server name and DIM the channel and waiting text.
     */
    static final int NAVY = 0xFF081529, NAVY_LINE = 0xFF56627C;
    static final int GOLD_TEXT = 0xFFE7C77F;
    static final int CREAM = 0xFFF1E6CC;
    static final int DIM = 0xFF97A0B6;

    private final DesignScreen screen;
    private final LinearLayout rows;
    private final ScrollView scroll;
    /**
     * Computed once in the constructor; px and serif multiply by it, so it must be set before any
     * view is sized.
     */
    private final float scale;

    /**
     * Both arrays are indexed by the state clamped to 0..3, so each must keep four entries in the
     * same order.
     */
    private static final String[] STATE_WORD = {"Smooth", "Normal", "Busy", "Full"};
    private static final int[] STATE_COLOR = {0xFF6BD68A, 0xFFE8C46A, 0xFFFF8A65, 0xFFFF5252};
    /**
     * Set by a row tap and cleared by the three-second timer or by show; while it is true, further
     * row taps are ignored.
     */
    private boolean busy;

    public ServerCard(Context c) {
        super(c);
        setClickable(true);
        // Assigned first because every px call below reads it.
        scale = pictureScale(c);

        screen = new DesignScreen(c, "cylavik_login");
        addView(screen, new LayoutParams(-1, -1));

        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(panel(scale));
        panel.setPadding(px(46), px(34), px(46), px(30));
        // DesignScreen maps this design-space rectangle onto the real picture, so the panel
        // follows the login art at any screen size.
        screen.place(panel, 1095f, 262f, 1627f, 786f);

        TextView title = serif(c, "SELECT SERVER", 30, GOLD_TEXT, true);
        title.setLetterSpacing(0.18f);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        panel.addView(ornament(c, scale), new LinearLayout.LayoutParams(-1, px(30)));

        rows = new LinearLayout(c);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(rows);
        // Zero height with weight 1 lets the list take the height left between the ornament and
        // the quit button, and scroll when the rows need more.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollLp.setMargins(0, px(12), 0, px(12));
        panel.addView(scroll, scrollLp);

        TextView quit = serif(c, "QUIT GAME", 21, 0xFFD9DFEE, false);
        quit.setLetterSpacing(0.22f);
        quit.setGravity(Gravity.CENTER);
        quit.setBackground(outlined(scale));
        Ui.pressEffect(quit);
        quit.setOnClickListener(v -> {
            // The native call comes first; the task is finished 2.5 s later and the process is
            // killed 0.8 s after that.
            CylavikActivity.nativeServer(-1, -1);
            postDelayed(() -> {
                ((Activity) getContext()).finishAndRemoveTask();
                postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 800);
            }, 2500);
        });
        panel.addView(quit, new LinearLayout.LayoutParams(-1, px(58)));
    }

    /** Scale from the 1672x941 design space to the picture size, or to the physical screen when no
     * picture size is known. */
    static float pictureScale(Context c) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        // Taking max and min treats the display as landscape whatever its current rotation.
        int physicalW = Math.max(metrics.widthPixels, metrics.heightPixels);
        int physicalH = Math.min(metrics.widthPixels, metrics.heightPixels);
        int pictureW = physicalW;
        int pictureH = physicalH;
        if (CylavikActivity.picW > 0 && CylavikActivity.picH > 0) {
            pictureW = CylavikActivity.picW;
            pictureH = CylavikActivity.picH;
        }
        // The smaller ratio keeps the whole design inside the picture; for example, 2400x1080
        // gives min(1.435, 1.148) = 1.148.
        return Math.min(pictureW / 1672f, pictureH / 941f);
    }

    /**
     * Rounds to whole pixels; with scale 1.148, px(84) = 96.4, which becomes 96.
     */
    private int px(float logicalPx) { return Math.round(logicalPx * scale); }

    private TextView serif(Context c, String s, float size, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Raw pixel units make text follow the picture scale instead of the user's font-size
        // setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        t.setIncludeFontPadding(false);
        return t;
    }

    /** Dark panel with a gold outer stroke and a thinner inset inner stroke. */
    static Drawable panel(float scale) {
        GradientDrawable outer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0C1A33, 0xFF07101F});
        outer.setCornerRadius(16 * scale);
        // The floor keeps the gold stroke at least 2 px wide when the scale is small.
        outer.setStroke(Math.max(2, Math.round(3 * scale)), 0xFFC9A55A);
        GradientDrawable inner = new GradientDrawable();
        inner.setCornerRadius(10 * scale);
        inner.setStroke(Math.max(1, Math.round(1.2f * scale)), 0x99C9A55A);
        LayerDrawable frame = new LayerDrawable(new Drawable[]{outer, inner});
        int inset = Math.round(9 * scale);
        // Layer 1 is the inner frame; insetting it by 9 design units draws its thinner stroke
        // inside the outer one.
        frame.setLayerInset(1, inset, inset, inset, inset);
        return frame;
    }

    static GradientDrawable outlined(float scale) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0B1A33, 0xFF071226});
        d.setCornerRadius(8 * scale);
        d.setStroke(Math.max(2, Math.round(2.2f * scale)), 0xFFC9A55A);
        return d;
    }

    static View ornament(Context c, float scale) {
        return new View(c) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), mid = getHeight() / 2f;
                // The gradient is rebuilt from the current width on each draw, so the line fades
                // to transparent at both ends at any size.
                paint.setShader(new LinearGradient(0, 0, w, 0,
                        new int[]{0x00C9A55A, 0xFFC9A55A, 0x00C9A55A}, null, Shader.TileMode.CLAMP));
                // The line covers the middle 80% of the width and is 1.2 scaled pixels thick.
                canvas.drawRect(w * 0.10f, mid - 0.6f * scale, w * 0.90f, mid + 0.6f * scale, paint);
                paint.setShader(null);
                paint.setColor(GOLD_TEXT);
                Path d = new Path();
                // Diamond centred on the line, with half-height s and half-width 0.7 s.
                float s = 6 * scale, cx = w / 2f;
                d.moveTo(cx, mid - s); d.lineTo(cx + 0.7f * s, mid);
                d.lineTo(cx, mid + s); d.lineTo(cx - 0.7f * s, mid); d.close();
                canvas.drawPath(d, paint);
            }
        };
    }

    void show(String servers) {
        Context c = getContext();
        // Each call rebuilds the list from scratch and clears busy, so a fresh list is always
        // tappable.
        rows.removeAllViews();
        busy = false;
        int count = 0;                    // index among the valid rows, not input lines
        String data = servers == null ? "" : servers;
        // Each line needs at least seven tab fields: 0 group, 1 channel, 2 name, 3 state, 5 PK
        // flag ("1" means on), 6 load; field 4 is not read. Shorter or non-numeric lines are
        // skipped, and null or empty input yields no rows.
        for (String line : data.split("\n")) {
            String[] f = line.split("\t");
            if (f.length < 7) continue;
            int group, channel, member, load, state;
            try {
                group = Integer.parseInt(f[0]);
                channel = Integer.parseInt(f[1]);
                member = Integer.parseInt(f[3]);
                load = Integer.parseInt(f[6]);
            } catch (NumberFormatException ignored) {
                continue;
            }
            // An out-of-range state is clamped, so 7 becomes 3 ("Full") and -2 becomes 0
            // ("Smooth").
            state = Math.max(0, Math.min(3, member));
            TestLoop.serverList(this, group, channel);
            View row = row(c, f[2], channel, state, STATE_WORD[state], "1".equals(f[5]), load);
            // Effectively-final copies for the click lambda.
            final int g = group, chn = channel;
            row.setOnClickListener(v -> {
                if (busy) return;
                busy = true;
                v.setAlpha(0.6f);
                // Re-enable the rows after 3 seconds.
                postDelayed(() -> {
                    busy = false;
                    // Restores every row, not only the tapped one, because the lock covered the
                    // whole list.
                    for (int i = 0; i < rows.getChildCount(); i++) rows.getChildAt(i).setAlpha(1f);
                }, 3000);
                // Sent after the lock is armed, so a second tap during the native call is ignored.
                CylavikActivity.nativeServer(g, chn);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(84));
            // Only the first valid row gets no top gap, since count skips rejected lines.
            lp.setMargins(0, count == 0 ? 0 : px(14), 0, 0);
            rows.addView(row, lp);
            count++;
        }
        // A placeholder stands in when no line parsed, whether the data is empty or all malformed.
        if (count == 0) {
            TextView wait = serif(c, "Getting the server list...", 22, DIM, false);
            wait.setGravity(Gravity.CENTER);
            rows.addView(wait, new LinearLayout.LayoutParams(-1, px(84)));
        }
        // Fades in only when the overlay becomes visible; later calls while it is shown just swap
        // the rows.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(220).start();
        }
    }

    private View row(Context c, String name, int ch, int st, String word, boolean pk, int load) {
        // Clamped again so the STATE_COLOR lookup stays in range whatever the caller passes.
        st = Math.max(0, Math.min(3, st));
        int color = STATE_COLOR[st];
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(px(22), 0, px(22), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(NAVY);
        bg.setCornerRadius(8 * scale);
        bg.setStroke(Math.max(1, Math.round(1.6f * scale)), NAVY_LINE);
        r.setBackground(bg);
        Ui.pressEffect(r);

        View dot = new View(c);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        dot.setBackground(d);
        r.addView(dot, new LinearLayout.LayoutParams(px(14), px(14)));

        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the name column all the space between the dot and the
        // status column.
        LinearLayout.LayoutParams txLp = new LinearLayout.LayoutParams(0, -2, 1);
        txLp.setMargins(px(18), 0, px(10), 0);
        TextView nm = serif(c, name, 25, CREAM, true);
        texts.addView(nm);
        LinearLayout ch2 = new LinearLayout(c);
        ch2.setGravity(Gravity.CENTER_VERTICAL);
        ch2.setPadding(0, px(6), 0, 0);
        ch2.addView(serif(c, "Channel " + ch, 18, DIM, false));
        if (pk) {
            TextView pkBadge = serif(c, " PK ", 14, 0xFFFFFFFF, true);
            pkBadge.setBackground(Ui.box(0xFFB3261E, 0, 4 * scale, 0));
            pkBadge.setPadding(px(4), px(2), px(4), px(2));
            LinearLayout.LayoutParams pkLp = new LinearLayout.LayoutParams(-2, -2);
            pkLp.setMargins(px(10), 0, 0, 0);
            ch2.addView(pkBadge, pkLp);
        }
        texts.addView(ch2);
        r.addView(texts, txLp);

        LinearLayout st2 = new LinearLayout(c);
        st2.setOrientation(LinearLayout.VERTICAL);
        st2.setGravity(Gravity.END);
        TextView wd = serif(c, word, 19, color, true);
        wd.setGravity(Gravity.END);
        st2.addView(wd);
        // load bar: fill width is the load percentage, at least a small stub
        FrameLayout loadBar = new FrameLayout(c);
        loadBar.setBackground(Ui.box(0xFF1E2538, 0, 3 * scale, 0));
        View loadFill = new View(c);
        loadFill.setBackground(Ui.box(color, 0, 3 * scale, 0));
        int barW = px(100);
        // Load is clamped to 0..100 and scaled with integer maths, with a px(8) minimum; at scale
        // 1, load 45 gives 45 px, and load 0 or below gives the 8 px stub.
        loadBar.addView(loadFill, new FrameLayout.LayoutParams(Math.max(px(8), barW * Math.max(0, Math.min(100, load)) / 100), px(7)));
        LinearLayout.LayoutParams loadLp = new LinearLayout.LayoutParams(barW, px(7));
        loadLp.setMargins(0, px(8), 0, 0);
        st2.addView(loadBar, loadLp);
        r.addView(st2);
        return r;
    }
}
