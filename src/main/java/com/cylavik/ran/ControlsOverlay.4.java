package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;

public class ControlsOverlay extends FrameLayout {

    /** What each buff does, shown while it is not running. */
    static final String[] BUFF_WHAT = {
            "+attack, -defense", "+defense", "+move speed, regen",
            "+SP regen", "+MP regen (uses HP)", "cures bad effects",
    };

    private final float dp;

    /** The talk button, shown while an NPC is near. */
    private TextView talkButton;
    /** Potion panel with its tabs. */
    private LinearLayout potPanel;
    /** Sections by tab: 0 = auto pot, 1 = pet feed, 2 = buffs. */
    private View[] potSecs;
    private ScrollView potScroll;
    private boolean petPotOn;
    private final int[] petLine = new int[3];
    private TextView buffGold;
    private final TextView[] buffSub = new TextView[6];
    private final TextView[] buffAuto = new TextView[6];
    private final TextView[] potTabs = new TextView[3];
    private int potTab = 0;
    /** Remaining seconds per buff slot, -1 when the buff is off. */
    private final int[] buffLeft = {-1, -1, -1, -1, -1, -1};
    private AutoPotBar autoPot;
    private PetCard petCard;

    /** Shows the talk button for the nearby NPC, or hides it when the name is null or empty. */
    void hudNearNpc(String name) {
        // Built on the first call only; later calls just change the text and visibility.
        if (talkButton == null) {
            Context cx = getContext();
            float dp = cx.getResources().getDisplayMetrics().density;
            talkButton = new TextView(cx);
            talkButton.setTextColor(0xFFF2E3B8);
            talkButton.setTextSize(15);
            talkButton.setTypeface(Typeface.DEFAULT_BOLD);
            talkButton.setGravity(Gravity.CENTER);
            talkButton.setPadding((int) (16 * dp), (int) (6 * dp), (int) (18 * dp), (int) (6 * dp));
            talkButton.setBackground(Ui.box(0xE0141820, 0xFFC9A85A, 10 * dp, 1.5f * dp));
            talkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CylavikActivity.nativeCommand(64);
                }
            });
            Ui.pressEffect(talkButton);
            FrameLayout.LayoutParams lpkt = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lpkt.topMargin = (int) (screenH() * 0.24f);
            addView(talkButton, lpkt);
        }
        boolean show = name != null && !name.isEmpty();
        if (show) {
            // Only the "TALK" label gets the highlight color.
            SpannableStringBuilder sp = new SpannableStringBuilder("TALK   " + name);
            // Characters 0 to 4 cover "TALK" only, not the name.
            sp.setSpan(new ForegroundColorSpan(0xFFFFD75E), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            talkButton.setText(sp);
        }
        talkButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The pet potion line; a negative slot turns it off and keeps the last line. */
    void hudPetPotion(int slot, int id, int grade) {
        // The last slot, id and grade stay stored and are still passed to the bar while the line
        // is off.
        petPotOn = slot >= 0;
        if (slot >= 0) {
            petLine[0] = slot;
            petLine[1] = id;
            petLine[2] = grade;
        }
        if (autoPot != null) autoPot.set(petPotOn, petLine);
        // Repaints only while the panel is attached to a parent.
        if (potPanel != null && potPanel.getParent() != null) paintPotPanel();
    }

    /** Master switch of the auto-pot. */
    void hudAutoPotOn(boolean on) {
        if (autoPot != null) autoPot.setMaster(on);
        if (potPanel != null && potPanel.getParent() != null) paintPotPanel();
    }

    /** The pet card's bars. */
    void hudPet(int hp, int mp) {
        if (petCard != null) petCard.set(hp, mp);
    }

    private void showPotTab(int tab) {
        potTab = tab;
        if (potSecs != null) for (int i = 0; i < potSecs.length; i++)
            potSecs[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
        // A tab taller than the screen scrolls instead of running off it:
        // the ScrollView is capped at what fits, never below 80dp.
        if (potScroll != null) {
            // Reset before measuring, so a cap from an earlier tab does not shrink this tab's
            // natural height.
            potScroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            potPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int natural = potPanel.getMeasuredHeight();
            int avail = (int) (screenH() - dp * 8);
            if (natural > avail) potScroll.getLayoutParams().height =
                    Math.max((int) (80 * dp), potScroll.getMeasuredHeight() - (natural - avail));
            potScroll.scrollTo(0, 0);
            potScroll.requestLayout();
        }
        // Place the panel's top at 40% of the screen, moved up as far as
        // needed to fit, but never above 4dp.
        if (potPanel != null && potPanel.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            // Measured again because the scroll height may have just changed above.
            potPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) potPanel.getLayoutParams();
            float want = screenH() * 0.4f;
            float room = screenH() - potPanel.getMeasuredHeight() - dp * 4;
            // E.g. screen 1000px at dp 2 with a 700px panel: want 400, room 292, so top is 292; a
            // panel taller than the screen gives the 8px floor.
            lp.topMargin = (int) Math.max(dp * 4, Math.min(want, room));
            potPanel.setLayoutParams(lp);
        }
        paintTabs();
    }

    /** ● marks an armed tab; the active tab is drawn filled. */
    private void paintTabs() {
        // Order matches the names and the potTabs slots: auto pot, pet feed, buffs.
        boolean[] armed = { autoPot != null && autoPot.isMaster(), autoFeedOn(getContext()),
                buffMask(getContext()) != 0 };
        String[] names = { "AUTO POT", "PET FEED", "BUFFS" };
        for (int i = 0; i < 3; i++) {
            if (potTabs[i] == null) continue;
            boolean on = i == potTab;
            String s = armed[i] ? "\u25CF " + names[i] : names[i];
            SpannableString sp = new SpannableString(s);
            // Colors only the "●" mark, not the tab name.
            if (armed[i]) sp.setSpan(new ForegroundColorSpan(0xFF2EC26A), 0, 1, 0);
            potTabs[i].setText(sp);
            potTabs[i].setTextColor(on ? 0xFF1C1630 : armed[i] ? 0xFFFFFFFF : 0xFFD3C6F5);
            potTabs[i].setBackground(on
                ? Ui.box(0xFFF4C850, 0xFFB98A2C, 8 * dp, 1f * dp)
                : Ui.box(armed[i] ? 0x402E9E5A : 0x40433280,
                         armed[i] ? 0xAA2EC26A : 0x55C9A85A, 8 * dp, 1f * dp));
        }
        // Tells the bar whether pet feed and buffs are armed.
        if (autoPot != null) autoPot.setSupport(armed[1], armed[2]);
    }

    // -- buffs: the server's timers and gold --
    /** Bit i set = auto re-cast for buff i; six buffs. */
    static int buffMask(Context cx) {
        // Only the six low bits are kept, so stored higher bits never reach a buff slot.
        return cx.getSharedPreferences("buffs", 0).getInt("auto", 0) & 0x3f;
    }

    /** "on,secs|on,secs|...;...;gold" — timers per buff slot and the gold amount. */
    void buffState(String data) {
        if (data == null) return;
        String[] p = data.split(";");
        String[] slots = p[0].split("\\|");
        // Extra slots past six are ignored; if fewer come, the later slots keep their old timers.
        for (int i = 0; i < 6 && i < slots.length; i++) {
            String[] f = slots[i].split(",");
            // A slot counts as running only when its flag is "1" and its seconds parse; a missing
            // or bad field turns it off (-1).
            try { buffLeft[i] = "1".equals(f[0]) ? Integer.parseInt(f[1]) : -1; }
            catch (Exception ignored) { buffLeft[i] = -1; }
        }
        // Gold updates only when a third field is present; a bad number leaves the old text. E.g.
        // "1234567" shows "Gold: 1,234,567".
        if (buffGold != null && p.length > 2) try {
            buffGold.setText(String.format(java.util.Locale.US, "Gold: %,d", Long.parseLong(p[2].trim())));
        } catch (Exception ignored) {}
        paintBuffs();
    }

    /** "ON  m:ss" for a running buff, otherwise what it does; AUTO shows the re-cast bit. */
    private void paintBuffs() {
        // Repaints the tabs first so the BUFFS marker follows the current mask.
        paintTabs();
        int bits = buffMask(getContext());
        for (int i = 0; i < 6; i++) {
            if (buffSub[i] != null) {
                boolean on = buffLeft[i] >= 0;
                buffSub[i].setText(on
                    ? String.format(java.util.Locale.US, "ON  %d:%02d", buffLeft[i] / 60, buffLeft[i] % 60)
                    : BUFF_WHAT[i]);
                buffSub[i].setTextColor(on ? 0xFF7DFFA0 : 0xFF8F86B8);
            }
            if (buffAuto[i] != null) {
                boolean a = (bits & (1 << i)) != 0;
                buffAuto[i].setText(a ? "\u2713 AUTO" : "AUTO");
                buffAuto[i].setTextColor(a ? 0xFFFFFFFF : 0xFF8F86B8);
                buffAuto[i].setBackground(a
                    ? Ui.box(0xFF2E9E5A, 0xFFF4C850, 7 * dp, 1.5f * dp)
                    : Ui.box(0x40433280, 0x55C9A85A, 7 * dp, 1f * dp));
            }
        }
    }

    // -- auto-feed --
    /** Feed threshold, at least 5 (default 50). */
    static int autoFeedAt(Context cx) {
        // A stored value below 5 reads as 5.
        return Math.max(5, cx.getSharedPreferences("autofeed", 0).getInt("at", 50));
    }
    static boolean autoFeedOn(Context cx) {
        return cx.getSharedPreferences("autofeed", 0).getBoolean("on", false);
    }
    /** Stores the switch and sends "on threshold" to the native side. */
    static void autoFeed(Context cx, boolean on) {
        cx.getSharedPreferences("autofeed", 0).edit().putBoolean("on", on).apply();
        // E.g. switching on with the default threshold sends "1 50".
        CylavikActivity.nativeText(297, (on ? "1" : "0") + " " + autoFeedAt(cx));
    }

}
