/*
 * Builds a modal overlay of seven day-cards and refreshes it from a newline- and tab-separated
 * state string given to update, which fills each card's name and count, recolours it through
 * paintCard, and picks the footer text and whether CLAIM shows. The item ids parsed there stay in
 * ids so iconRetry can fill the icons from ControlsOverlay.ICONS, polling every 300 ms until all
 * are found or the panel is hidden. show and hide start and stop that polling, CLAIM calls
 * CylavikActivity.nativeText, and CLOSE calls hide.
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
import android.widget.TextView;

// The daily login rewards panel: seven day-cards, each with the day's item icon, name,
// count and whether it is claimed, today or locked, plus CLAIM and CLOSE buttons.
final class DailyPanel extends FrameLayout {

    /**
     * Sizes every per-card array and loop; update reads exactly this many item lines after the
     * header line.
     */
    private static final int DAYS = 7;

    /**
     * Multiplies every size and text size through px and text; it is set first in the constructor
     * because every later px call depends on it.
     */
    private final float scale;
    private final LinearLayout[] cards = new LinearLayout[DAYS];
    private final TextView[] dayText = new TextView[DAYS];
    private final TextView[] nameText = new TextView[DAYS];
    private final TextView[] countText = new TextView[DAYS];
    private final TextView[] stateText = new TextView[DAYS];
    private final ImageView[] icons = new ImageView[DAYS];
    /**
     * The raw item id of each card, or 0 when its line is missing or unparsable; iconRetry skips
     * cards whose id is 0.
     */
    private final long[] ids = new long[DAYS];
    private final TextView footer;
    private final TextView claim;
    private String last = "";

    // Short display names for the special items (low word 900, high word 120..126).
    private static final String[] SHORT = {
            "HP/MP/SP\nPotion", "Megaphone", "Lucky Box",
            "Power Up\nBox", "Crazy\nTime Box", "2x EXP\n5 hours", "Pet Food\n100%"};

    DailyPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        // Being clickable makes the panel consume touches on the dim backdrop, so they do not
        // reach views underneath.
        setClickable(true);
        setBackgroundColor(0x7e05070b);

        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(px(34), px(24), px(34), px(24));
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x9b211a3a, 0x9b120e22});
        cardBg.setCornerRadius(14 * scale);
        // Math.max keeps the border at least 1 pixel wide even when scale rounds px(3) down to 0.
        cardBg.setStroke(Math.max(1, px(3)), 0xffc9a24a);
        card.setBackground(cardBg);

        card.addView(text(c, "DAILY LOGIN REWARDS", 30, 0xfff4c850, true));
        TextView sub = text(c, "One reward a day per account. After Day 7 it starts again.", 20, 0xffb8bccb, false);
        sub.setSingleLine(false);
        sub.setPadding(0, px(6), 0, px(18));
        card.addView(sub);

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < DAYS; i++) {
            LinearLayout gridCard = new LinearLayout(c);
            gridCard.setOrientation(LinearLayout.VERTICAL);
            gridCard.setGravity(Gravity.CENTER_HORIZONTAL);
            gridCard.setPadding(px(6), px(10), px(6), px(10));

            dayText[i] = text(c, "DAY " + (i + 1), 24, 0xfff4c850, true);
            dayText[i].setGravity(Gravity.CENTER);
            gridCard.addView(dayText[i], new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // the item's icon on a dark rounded square
            icons[i] = new ImageView(c);
            icons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            GradientDrawable iconBg = new GradientDrawable();
            iconBg.setColor(0x66000000);
            iconBg.setCornerRadius(6 * scale);
            icons[i].setBackground(iconBg);
            icons[i].setPadding(px(4), px(4), px(4), px(4));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(px(80), px(80));
            ip.topMargin = px(10);
            ip.bottomMargin = px(8);
            gridCard.addView(icons[i], ip);

            nameText[i] = text(c, "", 19, 0xffe6e8f0, false);
            nameText[i].setSingleLine(false);
            nameText[i].setMaxLines(2);
            nameText[i].setGravity(Gravity.CENTER);
            gridCard.addView(nameText[i], new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, px(56)));

            countText[i] = text(c, "", 22, 0xfff4c850, true);
            countText[i].setGravity(Gravity.CENTER);
            gridCard.addView(countText[i], new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            stateText[i] = text(c, "", 20, 0xff8f86b8, true);
            stateText[i].setGravity(Gravity.CENTER);
            stateText[i].setPadding(0, px(10), 0, 0);
            gridCard.addView(stateText[i], new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            cards[i] = gridCard;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    px(156), LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only cards after the first get a left margin, so the row is 7 × 156 + 6 × 10 = 1152
            // design pixels wide before scaling.
            if (i > 0) lp.leftMargin = px(10);
            row.addView(gridCard, lp);
        }
        card.addView(row);

        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, px(22), 0, 0);
        footer = text(c, "Loading...", 22, 0xffd3c6f5, false);
        footer.setSingleLine(false);
        buttons.addView(footer, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        claim = MainTabs.button(c, scale, "CLAIM", 24, true);
        claim.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The click does not change the panel itself; the cards and button change only
                // when update runs again.
                CylavikActivity.nativeText(349, "");
            }
        });
        // Stays hidden until update sees rewards enabled and today's reward unclaimed.
        claim.setVisibility(GONE);
        buttons.addView(claim, new LinearLayout.LayoutParams(px(170), px(62)));
        TextView close = MainTabs.button(c, scale, "CLOSE", 24, false);
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(px(170), px(62));
        cl.leftMargin = px(14);
        buttons.addView(close, cl);
        card.addView(buttons);

        addView(card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Paints every card as LOCKED so the panel looks complete before the first update arrives.
        for (int i = 0; i < DAYS; i++) paintCard(i, false, false, false);
    }

    private int px(float v) {
        // Converts design pixels to screen pixels with rounding, e.g. at scale 0.5, px(34) gives
        // 17 and px(3) gives 2.
        return Math.round(v * scale);
    }

    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Pixel units skip the system font-size setting, so text scales only with the panel's own
        // scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private void paintCard(int i, boolean claimed, boolean today, boolean full) {
        // Today's colours win over claimed ones, so a claimed today card keeps the purple fill and
        // gold border while its state text still says CLAIMED.
        int[] colors = today
                ? new int[]{0xff4a3486, 0xff2a1f52}
                : (claimed ? new int[]{0xff203226, 0xff17221b} : new int[]{0xff262040, 0xff1a1630});
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bg.setCornerRadius(10 * scale);
        bg.setStroke(Math.max(1, px(today ? 4 : 2)),
                today ? 0xfff4c850 : (claimed ? 0xff4d9a62 : 0xff4a4370));
        cards[i].setBackground(bg);
        // The full flag only matters on the today card while it is unclaimed; claimed is tested
        // first.
        stateText[i].setText(claimed ? "CLAIMED" : (today ? (full ? "BAG FULL" : "TODAY") : "LOCKED"));
        stateText[i].setTextColor(claimed ? 0xff7dffa0 : (today ? (full ? 0xffff6a6a : 0xfff4c850) : 0xff8f86b8));
        dayText[i].setTextColor(today ? 0xffffffff : 0xfff4c850);
        // Locked future days are dimmed to 55% opacity.
        icons[i].setAlpha(claimed || today ? 1f : 0.55f);
    }

    // first line: current day, claimed, bag full, enabled, open
    // then 7 lines of item id<TAB>name<TAB>count
    void update(String state, boolean open) {
        // A null state leaves the previous content on screen.
        if (state == null) return;
        String[] lines = state.split("\n");
        // This is true only for a string made solely of newlines, since split drops trailing empty
        // strings; an empty string still yields one element.
        if (lines.length < 1) return;
        // Limit -1 keeps trailing empty fields, so each flag stays at its fixed position.
        String[] p = lines[0].split("\t", -1);
        // An unparsable day gives 0, which makes no card today or claimed, so all seven show
        // LOCKED.
        int current = p.length > 0 ? parse(p[0]) : 0;
        boolean claimed = p.length > 1 && "1".equals(p[1]);
        boolean full = p.length > 2 && "1".equals(p[2]);
        boolean enabled = p.length > 3 && "1".equals(p[3]);
        boolean wantOpen = p.length > 4 && "1".equals(p[4]);
        for (int i = 0; i < DAYS; i++) {
            // Missing item lines give an empty array, so that card gets id 0 and a blank name and
            // count.
            String[] item = (i + 1 < lines.length) ? lines[i + 1].split("\t", -1) : new String[0];
            ids[i] = item.length > 0 ? parseLong(item[0]) : 0;
            String name = item.length > 1 ? item[1].replace(" [Bound]", "").trim() : "";
            // special items get a short display name instead of the sent one
            String shortName = shortName(ids[i]);
            nameText[i].setText(shortName != null ? shortName : name);
            // A count of "3" shows as "x3"; an empty or missing count shows nothing.
            countText[i].setText(item.length > 2 && !item[2].isEmpty() ? "x" + item[2] : "");
            // With current 3 and claimed false, days 1 to 2 are CLAIMED, day 3 is TODAY and days 4
            // to 7 are LOCKED; with claimed true, day 3 shows CLAIMED as well.
            paintCard(i, (i + 1 < current) || (i + 1 == current && claimed),
                    (i + 1 == current), full && !claimed);
        }
        // Checked in order: switched off, bag full, claimed, ready. The next day wraps, so a
        // claimed Day 7 gives (7 % 7) + 1 = Day 1.
        footer.setText(!enabled ? "Daily rewards are switched off right now."
                : (full && !claimed ? "Your bag is full - free a slot, then press CLAIM."
                : (claimed ? "Claimed! Come back tomorrow for Day " + ((current % DAYS) + 1) + "."
                : "Day " + current + " is ready - press CLAIM.")));
        footer.setTextColor((full && !claimed) ? 0xffff6a6a : 0xffd3c6f5);
        claim.setVisibility(enabled && !claimed ? VISIBLE : GONE);
        last = state;
        // Opens only when the state or the caller asks and the panel is not already visible, so
        // repeated updates do not replay the fade.
        if ((wantOpen || open) && getVisibility() != VISIBLE) show();
        // Removing any pending run first keeps at most one retry chain queued.
        removeCallbacks(iconRetry);
        iconRetry.run();
    }

    private final Runnable iconRetry = new Runnable() {
        public void run() {
            // icons may not be cached yet - retry every 300 ms while the panel is visible
            boolean missing = false;
            for (int i = 0; i < DAYS; i++) {
                if (ids[i] == 0) continue;
                // The cache key is the id's low 32 bits with bit 32 set.
                Bitmap b = ControlsOverlay.ICONS.get(0x100000000L | (ids[i] & 0xffffffffL));
                if (b != null) icons[i].setImageBitmap(b);
                else missing = true;
            }
            // The chain ends once every icon is found or the panel is no longer visible; hide also
            // removes any queued run.
            if (missing && getVisibility() == VISIBLE) postDelayed(this, 300);
        }
    };

    void show() {
        setVisibility(VISIBLE);
        // Resetting alpha to 0 makes every show replay the 160 ms fade-in.
        setAlpha(0f);
        animate().alpha(1f).setDuration(160).start();
        // Raises the panel above its siblings in the parent so it covers them.
        bringToFront();
        removeCallbacks(iconRetry);
        iconRetry.run();
    }

    void hide() {
        removeCallbacks(iconRetry);
        setVisibility(GONE);
    }

    private static int parse(String s) {
        // Any failure, including a null argument, gives 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static String shortName(long id) {
        // For id (121 << 16) | 900 = 7930756, the low word is 900 and the group is 121, so the
        // result is SHORT[1].
        long group = (id >> 16) & 0xffff;
        if ((id & 0xffff) != 900 || group < 120 || group > 126) return null;
        return SHORT[(int) (group - 120)];
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }
}
