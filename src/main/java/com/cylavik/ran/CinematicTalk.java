/*
 * Shows a full-screen dialogue overlay, built once in the constructor. show() parses a node string
 * into the spoken text and a list of answer rows. It rebuilds the rows only when the string
 * differs from the one in last. Tapping a row sends 1000 plus that row's index to native code, and
 * LEAVE calls close(), which sends 999. image() only renames the speaker while the overlay is
 * showing. close() and hide() both clear last, so the same node shown again after closing is
 * rebuilt rather than skipped.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Full-screen dialogue overlay: speaker name and text in a panel at the
 *  bottom, with the answer choices listed above it. */
public class CinematicTalk extends FrameLayout {
    /**
     * Pixels per layout unit from ServerCard.pictureScale; every size in this view goes through
     * px() or is multiplied by it directly.
     */
    private final float scale;
    private final TextView name;
    private final TextView talk;
    private final LinearLayout answers;
    private final View answersBox;
    private String last = "";

    public CinematicTalk(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        // A clickable root takes every touch on the dimmed area, so taps do not reach the views
        // underneath while the dialogue is open.
        setClickable(true);
        setBackgroundColor(0x73000000);

        LinearLayout answersPanel = new LinearLayout(context);
        answersPanel.setOrientation(LinearLayout.VERTICAL);
        answersPanel.setPadding(px(22), px(16), px(22), px(18));
        GradientDrawable answerBack = new GradientDrawable();
        answerBack.setColor(0xB80B0D12);
        answerBack.setCornerRadius(6 * scale);
        answersPanel.setBackground(answerBack);
        TextView answersTitle = text(context, "YOUR RESPONSE", 22, 0xFFF2E3B8, true);
        answersTitle.setPadding(0, 0, 0, px(10));
        answersPanel.addView(answersTitle);
        answers = new LinearLayout(context);
        answers.setOrientation(LinearLayout.VERTICAL);
        ScrollView answerScroll = new ScrollView(context);
        answerScroll.addView(answers);
        answersPanel.addView(answerScroll, new LinearLayout.LayoutParams(-1, -2));
        answersBox = answersPanel;
        // The answer panel is a fixed 820 units wide, centred horizontally and placed 190 units
        // from the top, above the dialogue panel at the bottom.
        LayoutParams answerParams = new LayoutParams(px(820), -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        answerParams.topMargin = px(190);
        addView(answersBox, answerParams);

        TextView leave = MainTabs.button(context, scale, "LEAVE", 22, false);
        leave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { close(); }
        });
        LayoutParams close = new LayoutParams(px(150), px(56), Gravity.TOP | Gravity.END);
        close.topMargin = px(22);
        close.rightMargin = px(26);
        addView(leave, close);

        LinearLayout dialogue = new LinearLayout(context);
        dialogue.setOrientation(LinearLayout.VERTICAL);
        dialogue.setPadding(px(40), px(22), px(40), px(16));
        dialogue.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF5090B10, 0xFF050608}));

        name = text(context, "", 28, 0xFFF2C76A, true);
        dialogue.addView(name);
        talk = text(context, "", 25, 0xFFE8E8EC, false);
        talk.setSingleLine(false);
        talk.setEllipsize(null);
        talk.setLineSpacing(0, 1.25f);
        talk.setPadding(0, px(10), 0, 0);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(talk);
        // Zero height with weight 1 lets the scrolled text take whatever height of the 280-unit
        // panel is left after the name and the hint line.
        dialogue.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView hint = text(context, "CHOOSE YOUR RESPONSE", 18, 0xFF8A8F9A, true);
        hint.setGravity(Gravity.END);
        dialogue.addView(hint, new LinearLayout.LayoutParams(-1, -2));
        addView(dialogue, new LayoutParams(-1, px(280), Gravity.BOTTOM));

        // Thin accent line along the top edge of the dialogue panel.
        View rim = new View(context);
        rim.setBackgroundColor(0xFFE8A13A);
        // The accent line is at least 2 pixels thick even at small scales. Its bottom margin
        // equals the dialogue panel's 280-unit height, so it sits on that panel's top edge, and
        // the two values must change together.
        LayoutParams rimParams = new LayoutParams(-1, Math.max(2, px(3)), Gravity.BOTTOM);
        rimParams.bottomMargin = px(280);
        addView(rim, rimParams);
    }

    /**
     * Rounds to whole pixels; with scale 1.5, px(22) gives 33.
     */
    private int px(float dp) { return Math.round(dp * scale); }
    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Calls are ignored while the overlay is hidden. A null or empty speaker, or the name already
     * shown, leaves the label untouched.
     */
    void image(String speaker) {
        if (getVisibility() != VISIBLE) return;
        if (speaker != null && !speaker.isEmpty() && !speaker.contentEquals(name.getText()))
            name.setText(speaker);
    }

    /**
     * The 180 ms fade-in runs only when the overlay goes from hidden to visible. bringToFront runs
     * on every call, even when the text is unchanged and nothing is rebuilt.
     */
    void show(String nodeText) {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(180).start();
        }
        bringToFront();
        if (nodeText == null || nodeText.equals(last)) return;
        last = nodeText;
        // First line is the spoken text, each further line is "answer\tquestFlag".
        String[] lines = nodeText.split("\n", -1);
        talk.setText(lines.length > 0 ? lines[0].trim() : "");
        answers.removeAllViews();
        Context context = getContext();
        int item = 0;
        for (int i = 1; i < lines.length; ++i) {
            String[] parts = lines[i].split("\t", -1);
            // Blank answers are skipped without using up an index, so indices count shown rows
            // only. "Hi\nYes\t1\n\nNo" gives Yes as index 0 (a quest row) and No as index 1, which
            // send 1000 and 1001.
            if (parts[0].trim().isEmpty()) continue;
            // A final copy is needed so each row's click listener captures its own index.
            final int index = item++;
            // A row counts as a quest only when its second tab field is exactly "1"; a missing
            // field or any other value gives a plain row.
            boolean quest = parts.length > 1 && "1".equals(parts[1]);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(18), px(14), px(18), px(14));
            GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    quest ? new int[]{0xE0453614, 0xA0281F0B} : new int[]{0xC0262A33, 0x90181B22});
            back.setCornerRadius(4 * scale);
            back.setStroke(Math.max(1, px(2)), quest ? 0xFFC9A85A : 0xFF4A4F5A);
            row.setBackground(back);
            TextView mark = text(context, quest ? "+" : "›", 26, quest ? 0xFFF2C76A : 0xFFB8BCC6, true);
            mark.setPadding(0, 0, px(16), 0);
            row.addView(mark);
            TextView label = text(context, parts[0].trim(), 24, 0xFFF0F0F0, false);
            label.setSingleLine(false);
            label.setEllipsize(null);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            if (quest) row.addView(text(context, "QUEST", 18, 0xFFF2C76A, true));
            Ui.pressEffect(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    CylavikActivity.nativeCommand(1000 + index);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = px(10);
            answers.addView(row, params);
        }
        // With no answer rows, the whole response panel is removed from layout, not just left
        // empty.
        answersBox.setVisibility(item > 0 ? VISIBLE : GONE);
    }

    /**
     * Does nothing while hidden, so 999 is sent only once per open. last is cleared so that
     * reopening with the same node rebuilds the rows.
     */
    void close() {
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeCommand(999);
        last = "";
        setVisibility(GONE);
    }

    /**
     * Hides and clears last like close(), but sends nothing to native code.
     */
    void hide() {
        last = "";
        setVisibility(GONE);
    }
}
