package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** Skill Info window (details + quick assign). All game data from the native side. */
public class SkillPanel extends FrameLayout {
    private static final int WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD, GOLD = 0xFFE7C77F, BODY = 0x8E191428;
    private final float scale;
    private final TextView tabs[] = new TextView[4];
    private final LinearLayout list;
    private final TextView dName, dRank, dPassive, dNeed, topRight, points;
    private final TextView fact[] = new TextView[5];
    private final IconView dIcon;
    private final TextView upButton, assignButton;
    private final LinearLayout slots;
    private QuickSetBar quick;
    private String chosenName = "";
    private boolean chosenAssignable;
    private String chosenWhy = "";

    private int tab;
    private long chosen = -1;
    private final ArrayList<String[]> skills = new ArrayList<>();
    private String last = "";

    public SkillPanel(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        setClickable(true);
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                close();
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        panel.setBackground(box(BODY, 0xFF8A6CC8, 8, 3));
        panel.setElevation(Ui.dp(context) * 14f);

        //title bar (kept hidden)
        FrameLayout bar = new FrameLayout(context);
        final android.graphics.drawable.GradientDrawable barBack = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float r8 = scale * 8f;
        barBack.setCornerRadii(new float[]{r8, r8, r8, r8, 0, 0, 0, 0});
        bar.setBackground(barBack);
        TextView barTitle = text(context, "Skills", 34f, WHITE, false);
        barTitle.setShadowLayer(scale * 4f, 0, scale * 2f, 0xCC000000);
        barTitle.setGravity(Gravity.CENTER_VERTICAL);
        barTitle.setPadding(toPixels(108f), 0, toPixels(80f), 0);
        bar.addView(barTitle, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Chrome.backAndClose(context, scale, bar, new Runnable() {
            @Override public void run() { close(); }
        });
        panel.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(64f)));
        bar.setVisibility(View.GONE);

        //tabs
        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setPadding(toPixels(18f), toPixels(14f), toPixels(18f), 0);
        for (int i = 0; i < 4; i++) {
            final int tabIndex = i;
            tabs[i] = text(context, "", 26f, WHITE, true);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    tab = tabIndex;
                    chosen = -1;
                    rebuild();
                }
            });
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) tabParams.setMargins(toPixels(8f), 0, 0, 0);
            tabRow.addView(tabs[i], tabParams);
        }
        panel.addView(tabRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(66f)));

        LinearLayout content = new LinearLayout(context);
        content.setPadding(toPixels(18f), toPixels(12f), toPixels(18f), toPixels(12f));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView listScroll = new ScrollView(context);
        listScroll.setScrollbarFadingEnabled(false);
        listScroll.setVerticalScrollBarEnabled(true);
        listScroll.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        listScroll.setPadding(toPixels(8f), toPixels(8f), toPixels(8f), toPixels(8f));
        listScroll.addView(list);
        content.addView(listScroll, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 62f));

        LinearLayout detail = new LinearLayout(context);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setGravity(Gravity.CENTER_HORIZONTAL);
        detail.setBackground(box(0x93120E20, 0x664A3A70, 4, 2));
        detail.setPadding(toPixels(18f), toPixels(18f), toPixels(18f), toPixels(18f));
        dName = text(context, "", 27f, WHITE, false);
        detail.addView(dName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dRank = text(context, "", 22f, SOFT, false);
        dRank.setPadding(0, toPixels(4f), 0, 0);
        detail.addView(dRank);

        //divider, icon + facts, divider, then requirements and description
        View div1 = new View(context);
        div1.setBackgroundColor(0xFF3E3358);
        LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, toPixels(2f)));
        dParams.setMargins(0, toPixels(8f), 0, toPixels(10f));
        detail.addView(div1, dParams);

        LinearLayout midRow = new LinearLayout(context);
        midRow.setGravity(Gravity.CENTER_VERTICAL);
        dIcon = new IconView(context);
        midRow.addView(dIcon, new LinearLayout.LayoutParams(toPixels(104f), toPixels(104f)));
        LinearLayout stats = new LinearLayout(context);
        stats.setOrientation(LinearLayout.VERTICAL);
        stats.setPadding(toPixels(20f), 0, 0, 0);
        String[] factLabels = {"Type", "Target", "Range", "MP Cost", "Cool Down"};
        for (int i = 0; i < 5; i++) {
            LinearLayout row = new LinearLayout(context);
            row.addView(text(context, factLabels[i], 20f, SOFT, false),
                    new LinearLayout.LayoutParams(toPixels(118f), LayoutParams.WRAP_CONTENT));
            row.addView(text(context, ":  ", 20f, SOFT, false));
            fact[i] = text(context, "", 20f, WHITE, false);
            row.addView(fact[i]);
            stats.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(25f)));
        }
        midRow.addView(stats, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        detail.addView(midRow);

        View div2 = new View(context);
        div2.setBackgroundColor(0xFF3E3358);
        LinearLayout.LayoutParams d2Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, toPixels(2f)));
        d2Params.setMargins(0, toPixels(10f), 0, toPixels(8f));
        detail.addView(div2, d2Params);

        dPassive = text(context, "", 21f, GOLD, false);
        dPassive.setSingleLine(false);
        dPassive.setEllipsize(null);
        detail.addView(dPassive);

        ScrollView needScroll = new ScrollView(context);
        needScroll.setVerticalScrollBarEnabled(false);
        dNeed = text(context, "", 21f, WHITE, false);
        dNeed.setSingleLine(false);
        dNeed.setLineSpacing(toPixels(4f), 1f);
        dNeed.setPadding(0, toPixels(4f), 0, toPixels(4f));
        needScroll.addView(dNeed);
        detail.addView(needScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        upButton = button(context, "Level Up", true);
        detail.addView(upButton, buttonParams());
        assignButton = button(context, "Put on Skill Bar  \u2193", false);
        LinearLayout.LayoutParams a2 = buttonParams();
        a2.setMargins(0, toPixels(12f), 0, 0);
        detail.addView(assignButton, a2);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 38f);
        detailParams.setMargins(toPixels(14f), 0, 0, 0);
        content.addView(detail, detailParams);
        panel.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        //slot picker (hidden); buttons are labelled 1..9, 0 for slots 0..9
        slots = new LinearLayout(context);
        slots.setGravity(Gravity.CENTER_VERTICAL);
        slots.setPadding(toPixels(18f), 0, toPixels(18f), 0);
        slots.setVisibility(View.GONE);
        slots.addView(text(context, "Assign to:", 23f, SOFT, false));
        for (int i = 0; i < 10; i++) {
            final int s = i;
            TextView slot = button(context, String.valueOf((i + 1) % 10), false);
            slot.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    if (chosen >= 0) CylavikActivity.nativeSkill(2, (int) chosen, s);
                    slots.setVisibility(View.GONE);
                }
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, toPixels(54f), 1f);
            sp.setMargins(toPixels(8f), 0, 0, 0);
            slots.addView(slot, sp);
        }
        panel.addView(slots, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(70f)));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(toPixels(28f), 0, toPixels(28f), 0);
        final android.graphics.drawable.GradientDrawable bottomBack = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF3B2470, 0xFF2A1A52});
        bottomBack.setCornerRadii(new float[]{0, 0, 0, 0, r8, r8, r8, r8});
        bottom.setBackground(bottomBack);
        bottom.addView(text(context, "Skill Points", 26f, WHITE, false),
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        points = text(context, "0", 28f, GOLD, true);
        bottom.addView(points);
        bottom.setVisibility(View.GONE);
        panel.addView(bottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(60f)));

        quick = new QuickSetBar(context, scale, new QuickSetBar.Chosen() {
            @Override public long skill() { return chosen; }
            @Override public String name() { return chosenName; }
            @Override public boolean assignable() { return chosenAssignable; }
            @Override public String why() { return chosenWhy; }
        });
        panel.addView(quick, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(96f)));

        upButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                //armed once; fires once.
                if (chosen < 0 || !upButton.isEnabled()) return;
                CylavikActivity.nativeSkill(1, (int) chosen, 0);
                upButton.setEnabled(false);
                upButton.setAlpha(0.45f);
            }
        });
        assignButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                if (chosen < 0 || !assignButton.isEnabled() || quick == null) return;
                quick.attention();
            }
        });

        setBackgroundColor(0x9307090D);
        setOnClickListener(null);
        topRight = new TextView(context);
        addView(MainTabs.bar(context, scale, 2, new Runnable() {
            @Override public void run() { close(); }
        }, topRight), new LayoutParams(LayoutParams.MATCH_PARENT, toPixels(80f), Gravity.TOP));

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = toPixels(94f); lp.leftMargin = toPixels(16f); lp.rightMargin = toPixels(16f);
        lp.bottomMargin = toPixels(14f);
        addView(panel, lp);
    }

    private int toPixels(float value) { return Math.round(value * scale); }

    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value); text.setTextColor(color);
        text.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        text.setIncludeFontPadding(false); text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private GradientDrawable box(int fill, int stroke, float radiusDp, float strokeDp) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(fill); box.setCornerRadius(radiusDp * scale);
        if (stroke != 0) box.setStroke(Math.max(1, toPixels(strokeDp)), stroke);
        return box;
    }

    private TextView button(Context context, String value, boolean primary) {
        TextView button = text(context, value, 25f, WHITE, false);
        button.setGravity(Gravity.CENTER);
        button.setShadowLayer(3f * scale, 0, 2f * scale, 0xFF000000);
        button.setBackground(Chrome.metal(scale));
        Ui.pressEffect(button);
        return button;
    }

    private LinearLayout.LayoutParams buttonParams() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(62f));
    }

    void show(String data) {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            slots.setVisibility(View.GONE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(160L).start();
        }
        bringToFront();
        if (data == null || data.equals(last)) return;
        last = data;
        String[] lines = data.split("\n");
        if (lines.length == 0) return;
        //first line: skill points, then the four tab titles
        String[] head = lines[0].split("\t", -1);
        points.setText(head[0]);
        topRight.setText(head[0] + " skill points left");
        for (int i = 0; i < 4; i++) tabs[i].setText(i + 1 < head.length ? head[i + 1] : "");
        skills.clear();
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split("\t", -1);
            if (row.length >= 12) skills.add(row);
        }
        rebuild();
    }

    /** Redraws every visible icon. */
    void iconsChanged() {
        if (getVisibility() != View.VISIBLE) return;
        //row icons inside list; detail icon direct.
        for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).invalidate();
        dIcon.invalidate();
        invalidateRows(list);
    }

    private static void invalidateRows(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.invalidate();
            if (child instanceof ViewGroup) invalidateRows((ViewGroup) child);
        }
    }

    private void rebuild() {
        Context context = getContext();
        for (int i = 0; i < 4; i++) {
            boolean active = i == tab;
            GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    active ? new int[]{0xFF8A62D6, 0xFF5B3D99} : new int[]{0xFF4A4756, 0xFF2A2833});
            fill.setCornerRadius(6f * scale);
            fill.setStroke(Math.max(1, toPixels(2f)), active ? 0xFFC6B2F0 : 0xFF6E6A7C);
            tabs[i].setBackground(fill);
            tabs[i].setTextColor(active ? WHITE : SOFT);
        }
        list.removeAllViews();
        String[] shown = null;
        for (String[] skill : skills) {
            if (parse(skill[1]) != tab) continue;
            long id = parseL(skill[0]);
            if (chosen < 0) chosen = id;
            if (id == chosen) shown = skill;
            list.addView(row(context, skill, id == chosen), rowParams());
        }
        //chosen skill not on this tab: fall back to the first one
        if (shown == null && list.getChildCount() > 0) {
            chosen = -1;
            rebuild();
            return;
        }
        if (shown == null) {
            dName.setText(""); dRank.setText(""); dNeed.setText(""); dPassive.setText("");
            dIcon.id = -1; dIcon.invalidate();
            for (TextView f : fact) f.setText("");
            upButton.setEnabled(false); upButton.setAlpha(0.45f);
            assignButton.setEnabled(false); assignButton.setAlpha(0.45f);
            chosenName = ""; chosenAssignable = false; chosenWhy = "";
            if (quick != null) quick.chosenChanged();
            return;
        }
        boolean learned = "1".equals(shown[4]), max = "1".equals(shown[7]), canUp = "1".equals(shown[8]);
        boolean passive = "1".equals(shown[10]);
        dName.setText("[" + shown[2] + "]Rank." + shown[3]);
        dIcon.id = parseL(shown[0]);
        dIcon.dim = !learned;
        dIcon.invalidate();
        dRank.setText(!learned ? "Not learned" : max ? "Master"
                : "Lv. " + shown[5] + " / " + shown[6]);
        dRank.setTextColor(learned ? GOLD : SOFT);
        String[] targets = {"Self", "Enemy", "Ally", "Anyone"};
        int target = shown.length > 12 ? parse(shown[12]) : -1;
        fact[0].setText(passive ? "Passive" : "Active");
        fact[1].setText(target >= 0 && target < 4 ? targets[target] : "-");
        fact[2].setText(shown.length > 13 ? shown[13] : "-");
        fact[3].setText(shown.length > 14 ? shown[14] : "-");
        //cool down comes in tenths of a second
        int cooldown = shown.length > 15 ? parse(shown[15]) : -1;
        fact[4].setText(cooldown >= 0 ? String.format(Locale.US, "%.1f sec", cooldown / 10f) : "-");
        SpannableStringBuilder tail = new SpannableStringBuilder();
        if (!max) {
            tail.append(!learned ? "Not learned yet (skill book / NPC). To learn it:"
                    : "Next level needs:");
            if (shown.length > 17 && shown[17].length() > 0) {
                //requirements: '+' prefix = met, anything else = missing
                for (String req : shown[17].split("\u0001")) {
                    if (req.length() < 2) continue;
                    boolean done = req.charAt(0) == '+';
                    int at = tail.length();
                    tail.append("\n").append(done ? "\u2713 " : "\u2717 ").append(req.substring(1));
                    tail.setSpan(new ForegroundColorSpan(done ? 0xFF7EE08A : 0xFFFF6B6B), at,
                            tail.length(), 0);
                }
            } else {
                tail.append(" ").append(shown[9]).append(" skill points")
                        .append(parse(shown[11]) > 0 ? ",  character level " + shown[11] : "");
            }
        }
        dPassive.setText(tail);
        dPassive.setVisibility(dPassive.getText().length() > 0 ? View.VISIBLE : View.GONE);
        dNeed.setText(shown.length > 16 ? shown[16].replace('\u0001', '\n') : "");
        upButton.setEnabled(canUp); upButton.setAlpha(canUp ? 1f : 0.45f);
        assignButton.setEnabled(learned && !passive);
        assignButton.setAlpha(learned && !passive ? 1f : 0.45f);
        slots.setVisibility(View.GONE);
        chosenName = shown[2]; chosenAssignable = learned && !passive;
        chosenWhy = !learned ? "Learn this skill first,\nthen put it on a slot."
                : passive ? "A passive skill works by itself:\nno slot needed." : "";
        if (quick != null) quick.chosenChanged();
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(92f));
        params.setMargins(0, 0, 0, toPixels(6f));
        return params;
    }

    private View row(Context context, final String[] skill, boolean selected) {
        final long id = parseL(skill[0]);
        boolean learned = "1".equals(skill[4]), max = "1".equals(skill[7]), canUp = "1".equals(skill[8]);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(toPixels(8f), 0, toPixels(10f), 0);
        if (selected) {
            GradientDrawable box = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF7652B8, 0xFF5B3D99});
            box.setCornerRadius(5f * scale);
            box.setStroke(Math.max(1, toPixels(2f)), 0xFFC6B2F0);
            row.setBackground(box);
        } else row.setBackground(box(0x93231C38, 0xFF3E3358, 5, 2));

        IconView icon = new IconView(context);
        icon.id = id;
        icon.dim = !learned;
        row.addView(icon, new LinearLayout.LayoutParams(toPixels(74f), toPixels(74f)));
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(toPixels(16f), 0, toPixels(8f), 0);
        labels.addView(text(context, "[" + skill[2] + "] Rank." + skill[3], 25f,
                learned ? WHITE : SOFT, false));
        TextView sub = text(context, !learned ? "Not learned  \u00b7  " + skill[9] + " SP"
                : max ? "Master" : "Lv. " + skill[5] + "  \u00b7  next " + skill[9] + " SP",
                21f, max ? GOLD : SOFT, false);
        sub.setPadding(0, toPixels(8f), 0, 0);
        labels.addView(sub);
        row.addView(labels, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView plus = text(context, canUp ? "+" : "", 34f, WHITE, true);
        plus.setGravity(Gravity.CENTER);
        plus.setBackground(canUp ? box(0xFF5B3D99, 0xFFC6B2F0, 5, 2)
                : box(0xFF1A1428, 0xFF3E3358, 5, 2));
        if (canUp) {
            plus.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    CylavikActivity.nativeSkill(1, (int) id, 0);
                    view.setAlpha(0.45f);
                    view.setEnabled(false);
                }
            });
        }
        row.addView(plus, new LinearLayout.LayoutParams(toPixels(58f), toPixels(58f)));
        Ui.pressEffect(row);
        row.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                chosen = id;
                slots.setVisibility(View.GONE);
                rebuild();
            }
        });
        return row;
    }

    void close() {
        if (getVisibility() != View.VISIBLE) return;
        CylavikActivity.nativeSkill(0, 0, 0);
        last = "";
        setVisibility(View.GONE);
    }

    void hide() { last = ""; setVisibility(View.GONE); }

    private static int parse(String value) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return -1; }
    }

    private static long parseL(String value) {
        try { return Long.parseLong(value); } catch (Exception ignored) { return -1; }
    }

    private final class IconView extends View {
        long id = -1;
        boolean dim;
        IconView(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(0xFF0C0A14);
            canvas.drawRect(0, 0, w, h, paint);
            Bitmap bitmap = id < 0 ? null : ControlsOverlay.ICONS.get(id & 0xFFFFFFFFL);
            if (bitmap != null) {
                if (dim) paint.setAlpha(110);
                canvas.drawBitmap(bitmap, null, new RectF(2f, 2f, w - 2f, h - 2f), paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, SkillPanel.this.scale * 2f));
            paint.setColor(0xFF8D8A99);
            canvas.drawRect(1, 1, w - 1, h - 1, paint);
        }
    }
}
