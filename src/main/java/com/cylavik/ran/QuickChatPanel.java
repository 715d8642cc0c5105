/*
 * A modal quick-chat overlay: a dimmed full-screen frame holds a centered box with a header and a
 * scrolling list of numbered chat lines. The show method takes a newline-separated blob of
 * tab-separated "M" records (index, text), keeps it in last, and rebuilds the rows only when it
 * changes. Each row shows its line with Say and Edit buttons. The single row whose index matches
 * editing shows an input field with Save instead. Say, Save and close report to the native side
 * through CylavikActivity.nativeText, and close and hide both clear last so the next show always
 * rebuilds.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class QuickChatPanel extends FrameLayout {
    private final LinearLayout list;
    private String last = "";
    /**
     * Index of the row in edit mode, or -1 for none. It is compared as a string against each
     * record's index field, so -1 matches no row.
     */
    private int editing = -1;
    /**
     * Design-unit sizes throughout are multiplied by this factor, and px rounds the result; with
     * scale 1.5, px(60) gives 90.
     */
    private final float scale;

    public QuickChatPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        // The overlay consumes taps on the dimmed area and closes; the box below is clickable too,
        // so taps inside it stop there instead of closing the panel.
        setClickable(true);
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });

        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClickable(true);
        box.setBackground(box(0x8E191428, 0xFF8A6CC8, 8, 3));
        box.setElevation(Ui.dp(c) * 14f);

        FrameLayout header = new FrameLayout(c);
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF6A45B0, 0xFF3B2470});
        hg.setCornerRadii(new float[]{8 * scale, 8 * scale, 8 * scale, 8 * scale, 0, 0, 0, 0});
        header.setBackground(hg);
        TextView title = text(c, "Quick chat", 32, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(108), 0, px(80), 0);
        header.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(c, scale, header, new Runnable() { public void run() { close(); } });
        box.addView(header, new LinearLayout.LayoutParams(-1, px(60)));

        ScrollView scroll = new ScrollView(c);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(16), px(12), px(16), px(16));
        scroll.addView(list);
        box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The box is sized from the screen's longer and shorter sides, so orientation doesn't
        // matter; a 2400x1080 screen gives a 1440x1015 box.
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        int bw = (int) (Math.max(sw, sh) * 0.60f);
        int bh = (int) (Math.min(sw, sh) * 0.94f);
        addView(box, new LayoutParams(bw, bh, Gravity.CENTER));
    }

    private int px(float v) { return Math.round(v * scale); }
    private TextView text(Context c, String s, float px, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }
    private GradientDrawable box(int fill, int stroke, float radius, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius * scale);
        if (stroke != 0) g.setStroke(Math.max(1, px(strokeDp)), stroke);
        return g;
    }
    private TextView button(Context c, String s, boolean fill) {
        TextView b = text(c, s, 20, WHITE, false);
        b.setGravity(Gravity.CENTER);
        b.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        b.setBackground(Chrome.metal(scale));
        Ui.pressEffect(b);
        return b;
    }

    void show(String text) {
        // Becoming visible resets editing so a reopened panel starts with no row open. This runs
        // before the unchanged-text check, so the panel is still shown and raised when the text is
        // the same.
        if (getVisibility() != VISIBLE) { setVisibility(VISIBLE); editing = -1; }
        bringToFront();
        if (text == null || text.equals(last)) return;
        last = text;
        rebuild();
    }

    private void rebuild() {
        final Context c = getContext();
        list.removeAllViews();
        for (String line : last.split("\n")) {
            // The -1 limit keeps trailing empty fields, so "M\t3\t" still yields three fields and
            // its row shows "(empty)".
            final String[] f = line.split("\t", -1);
            if (f.length >= 3 && "M".equals(f[0])) {
                boolean edit = String.valueOf(editing).equals(f[1]);
                LinearLayout row = new LinearLayout(c);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(px(14), px(6), px(8), px(6));
                row.setBackground(box(0xFF1A1430, 0xFF3A2D5C, 5, 1.5f));
                // Rows are numbered from the index plus one; an index that fails to parse becomes
                // -1 and shows as 0.
                TextView n = text(c, String.valueOf(parse(f[1]) + 1), 22, SOFT, true);
                n.setPadding(0, 0, px(12), 0);
                row.addView(n);
                final EditText field = new EditText(c);
                GameKeyboard.install(this, field);
                if (edit) {
                    field.setSingleLine(true);
                    field.setText(f[2]);
                    field.setHint("Type a line");
                    field.setHintTextColor(0xFF7D7598);
                    field.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                    // These flags keep the soft keyboard from switching to a full-screen editor
                    // and give it a Done action.
                    field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_ACTION_DONE);
                    field.setTextColor(WHITE);
                    field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale);
                    field.setBackground(box(0xFF0C0A14, 0xFF6A5A98, 5, 2));
                    field.setPadding(px(10), 0, px(10), 0);
                    row.addView(field, new LinearLayout.LayoutParams(0, px(54), 1));
                } else {
                    row.addView(text(c, f[2].isEmpty() ? "(empty)" : f[2], 22,
                        f[2].isEmpty() ? SOFT : WHITE, false),
                        new LinearLayout.LayoutParams(0, -2, 1));
                }
                if (edit) {
                    TextView save = button(c, "Save", true);
                    final EditText box = field;
                    save.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                        keyboard();
                        // Sends the index, a space, then the typed text. Tabs become spaces so
                        // they can't split fields when the line comes back in a blob. The rebuild
                        // below reads last, so the row shows its old text until a new blob
                        // arrives.
                        CylavikActivity.nativeText(QUICK_CHAT_SET,
                            f[1] + " " + box.getText().toString().replace('\t', ' '));
                        editing = -1;
                        rebuild();
                    } });
                    row.addView(save, lp());
                } else {
                    TextView speak = button(c, "Say", true);
                    // Blank or whitespace-only lines get a dimmed Say button, and the click
                    // handler ignores them.
                    speak.setAlpha(f[2].trim().isEmpty() ? 0.45f : 1f);
                    speak.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                        if (f[2].trim().isEmpty()) return;
                        CylavikActivity.nativeText(QUICK_CHAT_SEND, f[1]);
                        // hide, not close, so sending a line doesn't also send the close code.
                        hide();
                    } });
                    row.addView(speak, lp());
                    TextView change = button(c, "Edit", false);
                    change.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                        // A failed parse gives -1, which leaves no row in edit mode.
                        editing = (int) QuickChatPanel.parse(f[1]);
                        rebuild();
                    } });
                    row.addView(change, lp());
                }
                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, px(72));
                rl.setMargins(0, 0, 0, px(6));
                list.addView(row, rl);
            }
        }
    }

    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(px(110), px(52));
        p.setMargins(px(8), 0, 0, 0);
        return p;
    }

    /**
     * Returning early when already hidden means the close code goes out at most once per showing,
     * even if the back button and the outside tap both fire.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        keyboard();
        CylavikActivity.nativeText(QUICK_CHAT_CLOSE, "");
        last = "";
        setVisibility(GONE);
    }
    void hide() {
        keyboard();
        last = "";
        setVisibility(GONE);
    }
    /**
     * Both the in-game keyboard and the system input method are dismissed, the latter through this
     * panel's window token.
     */
    private void keyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        GameKeyboard.closeIn(this);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
    /**
     * Returns -1 for any text Long.parseLong rejects, and for null, since the exception from trim
     * is caught too.
     */
    private static long parse(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
    }
    private static final int WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD;
    /**
     * Command codes passed as the first argument to nativeText.
     */
    private static final int QUICK_CHAT_SEND = 200, QUICK_CHAT_SET = 201, QUICK_CHAT_CLOSE = 202;
}
