/*
 * Shows a modal costume picker fed by text payloads. update() parses a header line and one line
 * per costume, rebuilds a two-column grid of tiles, and resets the selection. A tapped tile
 * becomes the selection and is repainted. TAKE only swaps itself for CONFIRM, and CONFIRM sends
 * the native take request and sets waiting, which blocks further picks until the next update. A
 * delayed Runnable keeps pulling tile pictures from the shared icon cache until every tile has one
 * or the panel is hidden.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Costume Choice Box. Two steps, CONFIRM only once something is
 * selected:
 *   351  view costume    350  take item
 * The pictures load through ControlsOverlay.ICONS.
 */
final class CostumeChoicePanel extends FrameLayout {

    private final float scale;
    private final TextView title;
    private final TextView note;
    private final TextView take;
    private final TextView confirm;
    private final LinearLayout list;
    private final ArrayList<ImageView> icons = new ArrayList<>();
    private final ArrayList<LinearLayout> cells = new ArrayList<>();
    /**
     * Costume ids in tile order; ids[i] belongs to cells.get(i) and icons.get(i), and an id of 0
     * marks a line whose id did not parse.
     */
    private long[] ids = new long[0];
    /**
     * Index into cells of the chosen tile, or -1 for none; VIEW, TAKE and CONFIRM do nothing while
     * it is -1.
     */
    private int selected = -1;
    /** Set once CONFIRM sent the take; cleared when the next update arrives. */
    private boolean waiting;

    CostumeChoicePanel(Context context) {
        super(context);
        this.scale = ServerCard.pictureScale(context);
        // A clickable view consumes the touches it receives, so taps on the dimmed backdrop do not
        // reach views behind the panel.
        setClickable(true);
        setBackgroundColor(0x7E05070B);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(px(30), px(22), px(30), px(22));
        GradientDrawable shell = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x9B211A3A, 0x9B120E22 });
        shell.setCornerRadius(14f * scale);
        shell.setStroke(Math.max(1, px(3)), 0xFFC9A24A);
        body.setBackground(shell);

        title = text(context, "COSTUME CHOICE BOX", 30, 0xFFF4C850, true);
        body.addView(title);
        TextView hint = text(context, "Pick ONE costume. Tap it, VIEW to see what is inside, then TAKE.",
                20, 0xFFB8BCCB, false);
        hint.setSingleLine(false);
        hint.setPadding(0, px(6), 0, px(14));
        body.addView(hint);

        ScrollView scrollView = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        // The scroll area has a fixed scaled size, so long lists scroll inside it instead of
        // growing the card.
        body.addView(scrollView, new LinearLayout.LayoutParams(px(1080), px(470)));

        note = text(context, "", 22, 0xFFD3C6F5, true);
        note.setPadding(0, px(14), 0, px(6));
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants.
        body.addView(note, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, px(8), 0, 0);
        TextView view = MainTabs.button(context, scale, "VIEW", 24, false);
        view.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            if (selected >= 0) CylavikActivity.nativeText(351, Integer.toString(selected));
        }});
        buttons.addView(view, new LinearLayout.LayoutParams(px(170), px(62)));

        take = MainTabs.button(context, scale, "TAKE", 24, true);
        take.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            if (selected < 0 || waiting) return;
            // A choice box cannot be undone: TAKE opens a confirm step first.
            take.setVisibility(View.GONE);
            confirm.setVisibility(View.VISIBLE);
            note.setText("Take " + nameOf(selected) + "? The box is used up.");
            note.setTextColor(0xFFF4C850);
        }});
        LinearLayout.LayoutParams takeLp = new LinearLayout.LayoutParams(px(170), px(62));
        takeLp.leftMargin = px(14);
        buttons.addView(take, takeLp);

        confirm = MainTabs.button(context, scale, "CONFIRM", 24, true);
        confirm.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            if (selected < 0 || waiting) return;
            waiting = true;
            CylavikActivity.nativeText(350, Integer.toString(selected));
            note.setText("Please wait...");
            confirm.setVisibility(View.GONE);
        }});
        // CONFIRM starts hidden and is only revealed by TAKE.
        confirm.setVisibility(View.GONE);
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(px(190), px(62));
        confirmLp.leftMargin = px(14);
        buttons.addView(confirm, confirmLp);

        TextView close = MainTabs.button(context, scale, "CLOSE", 24, false);
        close.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { hide(); } });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(px(170), px(62));
        closeLp.leftMargin = px(14);
        buttons.addView(close, closeLp);

        body.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        addView(body, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    }

    /**
     * Converts a design size to pixels with the panel's own scale, so at scale 1.5 a value of 30
     * becomes 45.
     */
    private int px(float dp) {
        return Math.round(dp * scale);
    }

    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Sizes are set in raw pixels from the same scale as px(), so text grows in step with the
        // layout rather than with the system font setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** The costume name of a row, or "" when the row is unknown. */
    private String nameOf(int index) {
        if (index < 0 || index >= cells.size()) return "";
        View child = cells.get(index).getChildAt(1);
        return child instanceof TextView ? ((TextView) child).getText().toString() : "";
    }

    private void paint(int index) {
        boolean on = index == selected;
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                on ? new int[] { 0xFF4A3486, 0xFF2A1F52 } : new int[] { 0xFF262040, 0xFF1A1630 });
        card.setCornerRadius(10f * scale);
        // The selected tile gets a gold stroke of 4 instead of 2; Math.max keeps the stroke at
        // least one pixel even when the scale rounds it to 0.
        card.setStroke(Math.max(1, px(on ? 4 : 2)), on ? 0xFFF4C850 : 0xFF4A4370);
        cells.get(index).setBackground(card);
        ((TextView) cells.get(index).getChildAt(1)).setTextColor(on ? 0xFFF4C850 : 0xFFE6E8F0);
    }

    /**
     * While a take is pending, the selection is frozen so the confirmed index cannot change under
     * it.
     */
    private void select(int index) {
        if (waiting) return;
        int previous = selected;
        selected = index;
        // Only the old tile and the new one are repainted; the bounds check skips repainting when
        // nothing was selected before.
        if (previous >= 0 && previous < cells.size()) paint(previous);
        paint(index);
        // Choosing again undoes a half-finished TAKE step by showing TAKE and hiding CONFIRM.
        take.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.GONE);
        note.setText("Selected: " + nameOf(index));
        note.setTextColor(0xFFD3C6F5);
    }

    /**
     * Applies a costume list: a tab-separated header line, then one
     * tab-separated id/name line per costume.
     */
    void update(String payload) {
        if (payload == null) return;
        // Java's split drops trailing empty strings, so a payload of only newlines yields no lines
        // at all, which the next check catches.
        String[] lines = payload.split("\n");
        if (lines.length < 1) return;
        // The -1 limit keeps empty trailing fields, so the positions of header fields stay fixed
        // even when the last ones are blank.
        String[] head = lines[0].split("\t", -1);
        // The header's field 0 is a version, field 2 a done flag, field 3 a reset flag and field 4
        // a notice. For example "4\t\t1\t0\t" gives version 4, done true, no reset and no notice.
        int version = head.length > 0 ? parse(head[0]) : 0;
        boolean done = head.length > 2 && "1".equals(head[2]);
        boolean reset = head.length > 3 && "1".equals(head[3]);
        String dialog = head.length > 4 ? head[4] : "";
        // A reset closes the panel and leaves the current list untouched.
        if (reset) { hide(); return; }
        if (!dialog.isEmpty()) {
            // A notice from the server: show it and let the player pick again.
            waiting = false;
            note.setText(dialog);
            note.setTextColor(0xFFFF6A6A);
            if (selected >= 0) take.setVisibility(View.VISIBLE);
            confirm.setVisibility(View.GONE);
            // The notice keeps the current tiles and selection, and opens the panel only when the
            // done flag is set and it is not already showing.
            if (done && getVisibility() != View.VISIBLE) show();
            return;
        }
        title.setText(version > 0 ? "COSTUME CHOICE BOX  [" + version + "D]" : "COSTUME CHOICE BOX");
        list.removeAllViews();
        icons.clear();
        cells.clear();
        // One id slot per costume line; Math.max guards the size against a line count of zero.
        ids = new long[Math.max(0, lines.length - 1)];
        LinearLayout row = null;
        for (int i = 1; i < lines.length; i++) {
            String[] parts = lines[i].split("\t", -1);
            ids[i - 1] = parts.length > 0 ? parseLong(parts[0]) : 0;
            // Even indexes start a new horizontal row, so costumes 0 and 1 share row one, costumes
            // 2 and 3 share row two, and so on.
            if ((i - 1) % 2 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                if (i > 1) rowLp.topMargin = px(8);
                list.addView(row, rowLp);
            }
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(LinearLayout.HORIZONTAL);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setPadding(px(10), px(8), px(10), px(8));
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            GradientDrawable ivBg = new GradientDrawable();
            ivBg.setColor(0x66000000);
            ivBg.setCornerRadius(6f * scale);
            iv.setBackground(ivBg);
            iv.setPadding(px(4), px(4), px(4), px(4));
            cell.addView(iv, new LinearLayout.LayoutParams(px(64), px(64)));
            TextView name = text(getContext(), parts.length > 1 ? parts[1] : "", 22, 0xFFE6E8F0, false);
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, -2, 1f);
            nameLp.leftMargin = px(12);
            cell.addView(name, nameLp);
            // A copy of the index is captured for the click handler, because the loop variable i
            // is not effectively final.
            final int index = i - 1;
            cell.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { select(index); } });
            // Width 0 with weight 1 splits each row into two equal columns.
            LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, -2, 1f);
            if ((i - 1) % 2 == 1) cellLp.leftMargin = px(10);
            row.addView(cell, cellLp);
            icons.add(iv);
            cells.add(cell);
            paint(index);
        }
        // With an odd count the last row holds a single tile, so an empty weighted spacer keeps
        // that tile at half width instead of stretching it.
        if (row != null && row.getChildCount() == 1) {
            row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1f));
        }
        // A rebuilt list starts with no selection, and any pending take is cleared.
        selected = -1;
        waiting = false;
        take.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.GONE);
        note.setText(ids.length + " costumes - tap one.");
        note.setTextColor(0xFFD3C6F5);
        if (done && getVisibility() != View.VISIBLE) show();
        // Cancelling before running keeps only one retry chain posted, so repeated updates do not
        // stack 300 ms loops.
        removeCallbacks(iconRetry);
        iconRetry.run();
    }

    void show() {
        setVisibility(View.VISIBLE);
        setAlpha(0f);
        // The panel fades in over 160 ms from fully transparent.
        animate().alpha(1f).setDuration(160).start();
        // Raises the panel above its siblings so it covers them while shown.
        bringToFront();
        removeCallbacks(iconRetry);
        iconRetry.run();
    }

    void hide() {
        // Stopping the retry here ends the icon polling once the panel is gone.
        removeCallbacks(iconRetry);
        setVisibility(View.GONE);
    }

    /** Re-applies cached icons to the tiles, retrying while any is missing and the panel is shown. */
    private final Runnable iconRetry = new Runnable() {
        @Override public void run() {
            boolean missing = false;
            // Stops at the shorter of ids and icons, so a mismatch in length cannot index past
            // either list.
            for (int i = 0; i < ids.length && i < icons.size(); i++) {
                if (ids[i] == 0) continue;
                // The cache key is the low 32 bits of the id with bit 32 set, so id 5 looks up
                // 0x100000005.
                Bitmap bm = ControlsOverlay.ICONS.get(0x100000000L | (ids[i] & 0xFFFFFFFFL));
                if (bm != null) {
                    icons.get(i).setImageBitmap(bm);
                } else {
                    missing = true;
                }
            }
            // While any tile still lacks a picture and the panel is visible, the check runs again
            // after 300 ms; hiding the panel ends the loop.
            if (missing && getVisibility() == View.VISIBLE) postDelayed(this, 300);
        }
    };

    /**
     * Any blank or malformed text parses to 0, which callers treat as no version or no id.
     */
    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }
}
