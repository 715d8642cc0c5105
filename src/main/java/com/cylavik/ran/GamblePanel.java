/*
 * Shows a modal overlay for an odd-or-even wager that is driven by tab-separated state strings
 * passed to show(), and reports button presses through CylavikActivity.nativeText with numeric
 * codes. show() parses the step, prize cap, payout rate and countdown, then sets which widgets are
 * visible and relabels the two buttons. press() maps the same step and the pressed side to a code.
 * The bet field's text watcher recomputes the prize line from the cap and rate stored by show(),
 * so that line is only meaningful after a show() call. An in-game keyboard is installed into the
 * panel and is closed on every press and on hide().
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

// The Odd/Even gamble panel.  Bet step: amount + Bet/Cancel; select step:
// Odd/Even; after a win: Play again/Stop.  The info text also shows the
// roll result.
public class GamblePanel extends FrameLayout {
    /**
     * Density factor from ServerCard.pictureScale; every size below is converted by px() or
     * multiplied by it.
     */
    private final float scale;
    private static final int GOLD = 0xffe7c77f, WHITE = 0xfff3f0fa, SOFT = 0xffc9c2dd;

    private final TextView info;
    private final EditText bet;
    private final TextView prize, left, right;
    /**
     * step is empty until the first show(), so press() ignores clicks made before then; last holds
     * the last state string that was applied, for de-duplication.
     */
    private String step = "", last = "";
    /**
     * Prize cap in gold, taken from the state string; it is 0 when that field does not parse.
     */
    private long max;
    /**
     * Payout multiplier; it falls back to 2.0 when the field does not parse.
     */
    private double rate;

    public GamblePanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        // The panel and the card both consume touches, so taps outside the card land on the dimmed
        // backdrop and do nothing, and views behind the overlay receive none of them.
        setClickable(true);
        setBackgroundColor(0x66000000);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setBackground(box(0x8e191428, 0xff8a6cc8, 8, 3));
        card.setElevation(Ui.dp(context) * 14);

        FrameLayout bar = new FrameLayout(context);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff6a45b0, 0xff3b2470});
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // two top corners are rounded to match the card's top edge.
        g.setCornerRadii(new float[]{8 * scale,8 * scale,8 * scale,8 * scale,0,0,0,0});
        bar.setBackground(g);
        TextView title = text(context, "Odd or Even", 32, WHITE, false);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // The side padding keeps the title clear of both ends of the bar; Chrome.backAndClose
        // receives close() as its callback.
        title.setPadding(px(108), 0, px(80), 0);
        bar.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(context, scale, bar, this::close);
        card.addView(bar, new LinearLayout.LayoutParams(-1, px(60)));

        info = text(context, "", 24, WHITE, true);
        info.setSingleLine(false);
        info.setGravity(Gravity.CENTER);
        info.setPadding(px(24), px(22), px(24), px(10));
        card.addView(info);

        bet = new EditText(context);
        // Installing makes focus on the field, or a click on it, show the in-game keyboard; its
        // Send key is relabelled DONE and fires the field's IME action.
        GameKeyboard.install(this, bet);
        bet.setSingleLine(true);
        bet.setHint("Your bet (gold)");
        bet.setHintTextColor(0xff7d7598);
        bet.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The Send handler of the in-game keyboard reads this DONE action: it closes the keyboard
        // and then calls onEditorAction with DONE.
        bet.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        bet.setTextColor(WHITE);
        bet.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
        bet.setBackground(box(0xff0c0a14, 0xff6a5a98, 5, 2));
        bet.setPadding(px(12), 0, px(12), 0);
        bet.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit, including the clear done in show(), refreshes the prize line.
            public void afterTextChanged(Editable s) { showPrize(); }
        });
        LinearLayout.LayoutParams betLp = new LinearLayout.LayoutParams(-1, px(60));
        betLp.setMargins(px(40), px(4), px(40), px(4));
        card.addView(bet, betLp);
        prize = text(context, "", 21, GOLD, false);
        prize.setGravity(Gravity.CENTER);
        card.addView(prize, new LinearLayout.LayoutParams(-1, px(36)));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(px(24), px(10), px(24), px(22));
        left = button(context, "", true);
        right = button(context, "", false);
        left.setOnClickListener(v -> press(true));
        right.setOnClickListener(v -> press(false));
        row.addView(left, new LinearLayout.LayoutParams(px(230), px(64)));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(px(230), px(64));
        rlp.setMargins(px(20), 0, 0, 0);
        row.addView(right, rlp);
        card.addView(row);

        // The card is 44% of the longer screen side, so its width is the same in either
        // orientation; for example 2400 by 1080 gives 1056 px.
        int W = getResources().getDisplayMetrics().widthPixels, H = getResources().getDisplayMetrics().heightPixels;
        addView(card, new FrameLayout.LayoutParams(
                (int) (Math.max(W,H) * 0.44f), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
    /**
     * Rounds the scaled size; 10 at scale 1.5 gives 15 px.
     */
    private int px(float dp) { return Math.round(dp * scale); }
    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale); t.setIncludeFontPadding(false);
        // Labels default to one ellipsized line; info overrides this so it can wrap.
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }
    private GradientDrawable box(int fill, int stroke, float r, float w) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(r * scale);
        // A stroke colour of 0 means no border; otherwise the border is at least 1 px even when
        // the scaled width rounds to 0.
        if (stroke != 0) d.setStroke(Math.max(1, px(w)), stroke);
        return d;
    }
    private TextView button(Context context, String label, boolean blue) {
        TextView t = text(context, label, 25, WHITE, false);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(3 * scale, 0, 2 * scale, 0xff000000);
        t.setBackground(Chrome.metal(scale));
        Ui.pressEffect(t); return t;
    }
    private void showPrize() {
        // Empty or non-numeric text, or a number outside long range, gives 0, which selects the
        // "Up to" line.
        long value; try { value = Long.parseLong(bet.getText().toString().trim()); } catch (Exception error) { value = 0; }
        if (value > max) value = max;
        // The win is stake times rate, truncated. With max 5000 and rate 1.9, typing 3000 shows
        // "Win: 5,700 gold", typing 9000 is clamped to 5000 and shows "Win: 9,500 gold", and an
        // empty field shows "Up to 5,000 gold".
        prize.setText(value > 0
            ? String.format(Locale.US, "Win: %,d gold", (long)(value * rate))
            : String.format(Locale.US, "Up to %,d gold", max));
    }
    private void press(boolean primary) {
        // Both keyboards are closed before any code is sent, whatever the step.
        keyboard();
        if ("B".equals(step)) {
            if (primary) {
                String stake = bet.getText().toString().trim();
                // An empty stake sends nothing, so the panel stays on the bet step; Cancel sends
                // 184, the same code as close(). The other steps send an empty payload, and steps
                // R, O, E or any unknown step send nothing.
                if (!stake.isEmpty()) CylavikActivity.nativeText(180, stake);
            } else CylavikActivity.nativeText(184, "");
        } else if ("S".equals(step)) CylavikActivity.nativeText(primary ? 181 : 182, "");
        else if ("A".equals(step)) CylavikActivity.nativeText(primary ? 183 : 184, "");
    }
    // X/Escape: sends the cancel/stop code to the native side.
    void close() {
        // Does nothing while the panel is hidden.
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeText(184, "");
    }
    /**
     * Makes the panel visible on every call, but reapplies state only when the text differs from
     * the last text applied.
     */
    void show(String text) {
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        bringToFront();
        // Null or repeated text leaves the widgets alone, so a repeated state does not clear a
        // stake the player is typing.
        if (text == null || text.equals(last)) return;
        last = text;
        // Only the first line is read, and the -1 limit keeps trailing empty fields. Text that
        // lacks the leading "G" or has fewer than six fields is ignored, but it is still recorded
        // in last.
        String[] lines = text.split("\n")[0].split("\t", -1);
        if (lines.length < 6 || !"G".equals(lines[0])) return;
        // For example, "G", "B", "5000", "1.9", "10" and one more field select the bet step with a
        // cap of 5000, a rate of 1.9 and the text "within 10 seconds".
        step = lines[1];
        try { max = Long.parseLong(lines[2]); } catch (Exception error) { max = 0; }
        try { rate = Double.parseDouble(lines[3]); } catch (Exception error) { rate = 2.0; }
        boolean bettingStep = "B".equals(step);
        boolean choosing = "S".equals(step) || "A".equals(step);
        bet.setVisibility(bettingStep ? VISIBLE : GONE);
        prize.setVisibility(bettingStep ? VISIBLE : GONE);
        // Buttons are shown only in steps B, S and A; in R, O and E they are hidden together with
        // the field, which leaves only the info text.
        left.setVisibility(bettingStep || choosing ? VISIBLE : GONE);
        right.setVisibility(bettingStep || choosing ? VISIBLE : GONE);
        // The countdown is shown as received, without parsing.
        String seconds = lines[4];
        if (bettingStep) {
            info.setText("Place your bet within " + seconds + " seconds.");
            // The explicit showPrize() call refreshes the prize line so it uses the newly parsed
            // cap.
            left.setText("Bet"); right.setText("Cancel"); bet.setText(""); showPrize();
        } else if ("S".equals(step)) {
            info.setText("Odd or even? Pick within " + seconds + " seconds.");
            left.setText("Odd"); right.setText("Even");
        } else if ("R".equals(step)) info.setText("Rolling...");
        else if ("O".equals(step)) info.setText("It came out ODD!");
        else if ("E".equals(step)) info.setText("It came out EVEN!");
        else if ("A".equals(step)) {
            info.setText("You won! Play again for a bigger prize, or stop and keep it.");
            left.setText("Play again"); right.setText("Stop");
        }
    }
    /**
     * Clearing last makes the next show() reapply its state even when the text matches what was
     * shown before hiding.
     */
    void hide() { keyboard(); last = ""; setVisibility(GONE); }
    /**
     * Hides this panel's in-game keyboard and asks the system to hide any soft keyboard for the
     * window.
     */
    private void keyboard() {
        InputMethodManager im = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        GameKeyboard.closeIn(this);
        if (im != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
