/*
 * Builds a full-screen upgrade overlay: a dimmed backdrop holding a card with gear, stone and
 * result slots, a success-chance label, Upgrade and Cancel buttons, and a scrolling picker grid.
 * open() resets the selection, shows the panel and sends request 300. data() parses the
 * tab-separated reply into gear rows, stone rows, the resistance cap and the rate table, re-binds
 * earlier choices to the new rows and calls rebuild(). rebuild() derives every label and grid cell
 * from chosenGear, chosenStone and pickingStone, and each tap changes that state and calls
 * rebuild() again. doUpgrade() sends request 301 after two taps and asks for fresh rows 1.5
 * seconds later.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

// The gear upgrade panel: choose a gear item, choose a grinding stone that fits it, see the
// success chance, confirm with two taps; native code performs the upgrade.
public class UpgradePanel extends FrameLayout {

    /**
     * GOLD colours a selected slot's border and a filled result slot; WHITE and SOFT are the main
     * and muted text colours.
     */
    private static final int GOLD = 0xFFE7C77F;
    private static final int WHITE = 0xFFF3F0FA;
    private static final int SOFT = 0xFFC9C2DD;

    // Refreshes the three slots, their captions, the chance, the button and the picker grid.
    private void rebuild() {
        final Context cx = getContext();
        // Every rebuild cancels a pending confirmation, so a new gear, a new stone, a mode switch
        // or a fresh data() reply all require two new taps on Upgrade.
        asked = false;
        upgrade.setText("Upgrade");
        // With a resistance stone the grade comes from a resistance column, so the same gear can
        // show different grades depending on which stone is chosen.
        final int grade = gradeFor(chosenGear, chosenStone);
        // A resistance stone is capped by the server's limit, any other stone by MAX_GRADE.
        final int cap = resist(chosenStone) ? maxResist : MAX_GRADE;
        // Slot ids come from column 3 of a row; -1 leaves the slot empty, and it is then drawn
        // with a "+" placeholder.
        gearSlot.id = chosenGear == null ? -1 : parse(chosenGear[3]);
        // Grade 0 leaves the corner blank, so grade 3 shows "+3" while an unupgraded item shows
        // nothing.
        gearSlot.corner = chosenGear == null || grade <= 0 ? "" : ("+" + grade);
        // Only the slot whose kind the grid is currently listing gets the gold border.
        gearSlot.on = !pickingStone;
        gearName.setText(chosenGear == null ? "Tap to choose"
            : ((grade > 0 ? ("+" + grade + " ") : "") + chosenGear[4]));
        stoneSlot.id = chosenStone == null ? -1 : parse(chosenStone[3]);
        stoneSlot.corner = chosenStone == null ? "" : chosenStone[5];
        stoneSlot.on = pickingStone;
        // The stone caption stays blank until gear is chosen, because the stone list cannot open
        // before that.
        stoneName.setText(chosenStone == null ? (chosenGear == null ? "" : "Tap to choose") : chosenStone[4]);
        // The result slot previews the chosen gear one grade up, once both gear and stone are chosen.
        final boolean atMax = chosenGear != null && grade >= cap;
        // Reuses the gear slot's id so the result shows the same icon; at the cap, or with either
        // choice missing, it stays empty.
        resultSlot.id = (chosenGear != null && chosenStone != null && !atMax) ? gearSlot.id : -1;
        // With a current grade of 4 the result corner and caption both read "+5".
        resultSlot.corner = resultSlot.id >= 0 ? ("+" + (grade + 1)) : "";
        resultName.setText(resultSlot.id >= 0 ? ("+" + (grade + 1) + " " + chosenGear[4]) : "");
        resultName.setTextColor(atMax ? 0xFFFF7A7A : WHITE);
        if (atMax) {
            resultName.setText("+" + cap + " is the highest upgrade"
                + (resist(chosenStone) ? " of this resistance." : ". This item cannot be upgraded anymore."));
            chance.setText("MAX");
        } else if (chosenGear == null || grade < 0 || grade >= rates.length || rates[grade] < 0) {
            chance.setText("-");
        } else {
            // %.0f rounds to a whole percent, so 62.4 shows "62%".
            chance.setText(String.format(Locale.US, "%.0f%%", rates[grade]));
        }
        final boolean ready = chosenGear != null && chosenStone != null && !atMax;
        // The dimmed button still takes taps; doUpgrade() repeats its own checks and returns
        // early.
        upgrade.setAlpha(ready ? 1f : 0.45f);
        // Slots draw only from their fields, so they must be invalidated after those fields
        // change.
        gearSlot.invalidate(); stoneSlot.invalidate(); resultSlot.invalidate();
        // The picker grid: stones that fit the chosen gear while picking a stone, otherwise all gear.
        grid.removeAllViews();
        ArrayList<String[]> shown = new ArrayList<>();
        if (pickingStone) {
            // With no gear chosen, fits() rejects every stone and the list is empty.
            for (String[] s : stones) if (fits(s, chosenGear)) shown.add(s);
        } else {
            shown.addAll(gear);
        }
        pickHead.setText((pickingStone ? "Grinding stones for this item (" : "Gear that can be upgraded (")
            + shown.size() + ")");
        if (shown.isEmpty()) {
            TextView none = text(cx, pickingStone ? "No stone in the bag fits this item."
                : "No gear in the bag can be upgraded.", 22, SOFT);
            none.setPadding(pic(8), pic(8), pic(8), pic(8));
            grid.addView(none);
        }
        for (final String[] it : shown) {
            Slot cell = new Slot(cx);
            cell.id = parse(it[3]);
            // Gear cells show the grade from column 5 with a plus sign only when it is above zero;
            // stone cells show column 5 as it stands.
            cell.corner = pickingStone ? it[5] : ((int) parse(it[5]) > 0 ? ("+" + it[5]) : "");
            // Identity comparison works because the chosen rows are the very arrays held in gear
            // and stones; data() re-binds choices through again() to keep it so.
            cell.on = it == chosenGear || it == chosenStone;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (pickingStone) chosenStone = it;
                    else {
                        chosenGear = it;
                        if (chosenStone != null && !fits(chosenStone, it)) chosenStone = null; // stale pick
                        pickingStone = true; // gear is in; the natural next step is choosing a stone
                    }
                    rebuild();
                }
            });
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            // Cells are 88 units with 4-unit margins; at scale 1.5 that is 132 px plus 6 px on
            // each side.
            gp.width = pic(88); gp.height = pic(88); gp.setMargins(pic(4), pic(4), pic(4), pic(4));
            grid.addView(cell, gp);
        }
    }

    // A stone whose type (column 6) lies between 3 and 7 works on a resistance grade.
    private static boolean resist(String[] stone) {
        // A missing stone gives 0 and an unparsable type -1, both outside 3 to 7, so it counts as
        // a plain stone.
        int t = stone == null ? 0 : (int) parse(stone[6]);
        return t >= 3 && t <= 7;
    }

    private static boolean fits(String[] stone, String[] gear) {
        // A stone fits when its column 7 and the gear's column 6 agree on being "1": both "1", or
        // both something else. A null gear never fits.
        return gear != null && ("1".equals(stone[7]) == "1".equals(gear[6]));
    }

    // The gear's current grade for `stone`: a resistance stone reads the resistance column
    // (stone type + 4), any other stone the plain grade in column 5.
    private static int gradeFor(String[] gear, String[] stone) {
        if (gear == null) return 0;
        if (resist(stone)) {
            // Type 3 reads gear column 7 and type 7 reads column 11; gear rows need only 7
            // columns, so a missing column counts as grade 0.
            int slot = (int) parse(stone[6]) + 4;
            return slot < gear.length ? (int) parse(gear[slot]) : 0;
        }
        // A non-numeric column yields -1, which rebuild() shows as "-" for the chance.
        return (int) parse(gear[5]);
    }

    private static final int EMGRINDING_DAMAGE = 1;
    private static final int EMGRINDING_DEFENSE = 2;
    private static final int MAX_GRADE = 9;

    private final Slot gearSlot, stoneSlot, resultSlot;
    private final TextView gearName, stoneName, resultName, chance, upgrade, pickHead;
    private final GridLayout grid;
    private final ArrayList<String[]> gear = new ArrayList<>();
    private final ArrayList<String[]> stones = new ArrayList<>();
    private final float scale;
    /**
     * Starts empty, so the chance shows "-" until an R row arrives.
     */
    private float[] rates = new float[0];
    private int maxResist = 9; // from the X row: the cap for resistance stones
    private String[] chosenGear, chosenStone;
    // Two-tap confirm: the first tap only asks ("Sure? Tap again"), the second commits.
    private boolean asked;
    /**
     * True while the grid lists stones for the chosen gear, false while it lists gear.
     */
    private boolean pickingStone;

    public UpgradePanel(final Context context) {
        super(context);
        this.scale = ServerCard.pictureScale(context);
        // The clickable overlay takes touches meant for views beneath it, and a tap on it outside
        // the card closes the panel.
        setClickable(true);
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { close(); } });

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Clickable so that taps inside the card are consumed there and never reach the overlay's
        // close listener.
        card.setClickable(true);
        card.setBackground(box(0x94161126, 0xFF8A6CC8, 10, 3));
        card.setElevation(Ui.dp(context) * 14);

        FrameLayout head = new FrameLayout(context);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF6A45B0, 0xFF3B2470});
        // Only the top two corners are rounded, so the header meets the card body with a straight
        // edge.
        float hr = 10 * scale; hb.setCornerRadii(new float[] {hr, hr, hr, hr, 0, 0, 0, 0});
        head.setBackground(hb);
        TextView title = text(context, "Upgrade", 34, WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(pic(110), 0, pic(80), 0);
        head.addView(title, new FrameLayout.LayoutParams(-1, -1));
        Chrome.backAndClose(context, scale, head, new Runnable() { @Override public void run() { close(); } });
        card.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pic(64)));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(pic(14), pic(12), pic(14), pic(6));
        LinearLayout gearColumn = column(context, row, "Equipment");
        gearSlot = new Slot(context);
        gearSlot.setOnClickListener(new OnClickListener() {
            // Switches the grid back to gear without clearing the chosen stone; picking new gear
            // drops that stone if it no longer fits.
            @Override public void onClick(View v) { pickingStone = false; rebuild(); }
        });
        gearColumn.addView(gearSlot, new LinearLayout.LayoutParams(pic(110), pic(110)));
        gearName = caption(context, gearColumn);

        LinearLayout stoneColumn = column(context, row, "Materials");
        stoneSlot = new Slot(context);
        stoneSlot.setOnClickListener(new OnClickListener() {
            // Ignored until gear is chosen, since the stone list is filtered by that gear.
            @Override public void onClick(View v) { if (chosenGear != null) { pickingStone = true; rebuild(); } }
        });
        stoneColumn.addView(stoneSlot, new LinearLayout.LayoutParams(pic(110), pic(110)));
        stoneName = caption(context, stoneColumn);

        TextView arrow = text(context, "\u279C", 60, 0xFF9A96A8);
        arrow.setGravity(Gravity.CENTER);
        row.addView(arrow, new LinearLayout.LayoutParams(pic(90), pic(110)));

        LinearLayout resultColumn = column(context, row, "Result");
        resultSlot = new Slot(context);
        // The result slot gets no click listener and draws no "+" while empty.
        resultSlot.result = true;
        resultColumn.addView(resultSlot, new LinearLayout.LayoutParams(pic(110), pic(110)));
        resultName = caption(context, resultColumn);
        card.addView(row);

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(pic(24), pic(4), pic(24), pic(8));
        bottom.addView(text(context, "Success Chance", 24, WHITE), new LinearLayout.LayoutParams(pic(220), -2));
        chance = text(context, "-", 26, 0xFFF0D048);
        // Width 0 with weight 1 lets the chance label take the room left between its fixed-width
        // neighbours.
        bottom.addView(chance, new LinearLayout.LayoutParams(0, -2, 1));
        upgrade = metal(context, "Upgrade");
        upgrade.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { doUpgrade(); } });
        bottom.addView(upgrade, new LinearLayout.LayoutParams(pic(220), pic(58)));
        TextView cancel = metal(context, "Cancel");
        cancel.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { close(); } });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(pic(220), pic(58));
        clp.leftMargin = pic(12);
        bottom.addView(cancel, clp);
        card.addView(bottom);

        // The grid area: pick a gear first, then a grinding stone (stones are filtered by fit).
        LinearLayout pick = new LinearLayout(context);
        pick.setOrientation(LinearLayout.VERTICAL);
        pick.setBackground(box(0x93100C1C, 0x664A3A70, 6, 2));
        pickHead = text(context, "", 24, WHITE);
        pickHead.setGravity(Gravity.CENTER_VERTICAL);
        pickHead.setPadding(pic(14), 0, 0, 0);
        GradientDrawable pb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF4B3480, 0xFF2E2050});
        float pr = 6 * scale; pb.setCornerRadii(new float[] {pr, pr, pr, pr, 0, 0, 0, 0});
        pickHead.setBackground(pb);
        pick.addView(pickHead, new LinearLayout.LayoutParams(-1, pic(40)));
        grid = new GridLayout(context);
        // Ten columns of fixed cells; the ScrollView lets a long list scroll vertically.
        grid.setColumnCount(10);
        grid.setPadding(pic(8), pic(8), pic(8), pic(8));
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        scroll.addView(grid);
        // Height 0 with weight 1 lets the picker fill whatever height the card has left below the
        // bottom row.
        pick.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, 0, 1f);
        glp.setMargins(pic(14), 0, pic(14), pic(14));
        card.addView(pick, glp);

        int screenW = context.getResources().getDisplayMetrics().widthPixels;
        int screenH = context.getResources().getDisplayMetrics().heightPixels;
        // Width follows the long side of the screen (capped), height nearly fills the short side.
        int side = Math.min((int) (Math.max(screenW, screenH) * 0.72f), pic(1220));
        int h = (int) (Math.min(screenW, screenH) * 0.95f);
        addView(card, new FrameLayout.LayoutParams(side, h, Gravity.CENTER));
        // Stays hidden until open() is called.
        setVisibility(GONE);
    }

    /**
     * Adds a fixed-width labelled column to the slot row and returns it so the caller can append a
     * slot and a caption below the label.
     */
    private LinearLayout column(Context context, LinearLayout line, String label) {
        LinearLayout c = new LinearLayout(context);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView l = text(context, label, 23, SOFT);
        l.setPadding(0, 0, 0, pic(8));
        c.addView(l);
        line.addView(c, new LinearLayout.LayoutParams(pic(260), -2));
        return c;
    }

    private TextView caption(Context context, LinearLayout col) {
        TextView t = text(context, "", 21, WHITE);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, pic(8), 0, 0);
        col.addView(t, new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    /**
     * Sizes are design units times scale, applied as raw pixels; labels stay on one line and are
     * cut with an ellipsis.
     */
    private TextView text(Context context, String s, float size, int color) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * Converts design units to whole pixels: pic(88) at scale 1.5 is 132.
     */
    private int pic(float dp) { return Math.round(dp * scale); }

    private GradientDrawable box(int fill, int stroke, float radiusDp, float strokeDp) {
        GradientDrawable b = new GradientDrawable();
        b.setColor(fill);
        b.setCornerRadius(radiusDp * scale);
        // A stroke colour of 0 means no border; otherwise the border is at least 1 px even at tiny
        // scales.
        if (stroke != 0) b.setStroke(Math.max(1, pic(strokeDp)), stroke);
        return b;
    }

    private TextView metal(Context context, String label) {
        TextView t = text(context, label, 25, WHITE);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Chrome.metal(scale));
        t.setShadowLayer(2 * scale, 0, 1 * scale, 0xFF000000);
        Ui.pressEffect(t);
        return t;
    }

    // Tab-separated rows: E = a gear item, G = a grinding stone, X = the resistance cap,
    // R = the success rates by grade.
    void data(String payload) {
        // Replies that arrive while the panel is hidden are dropped; the next open() requests them
        // again.
        if (getVisibility() != VISIBLE || payload == null) return;
        gear.clear();
        stones.clear();
        for (String line : payload.split("\n")) {
            // The -1 limit keeps trailing empty fields, so column positions and counts hold even
            // when the last fields are blank.
            String[] f = line.split("\t", -1);
            // Rows with too few fields are skipped: gear rows need 7 fields, stone rows 9.
            if (f.length >= 7 && "E".equals(f[0])) gear.add(f);
            else if (f.length >= 9 && "G".equals(f[0])) stones.add(f);
            else if (f.length >= 2 && "X".equals(f[0])) {            // resistance grade cap
                int m = (int) parse(f[1]);
                // A zero, negative or unparsable cap leaves the previous cap in place; the cap
                // also carries over between payloads.
                if (m > 0) maxResist = m;
            } else if (f.length >= 2 && "R".equals(f[0])) {          // the success table by grade
                // A new R row replaces the whole table; a payload without one keeps the previous
                // table.
                rates = new float[f.length - 1];
                for (int i = 1; i < f.length; i++)
                    try { rates[i - 1] = Float.parseFloat(f[i]); } catch (Exception e) { rates[i - 1] = -1; }
            }
        }
        // Re-bind the previous choices to the fresh rows; a requested gear position wins.
        chosenGear = again(gear, chosenGear);
        if (want != null) {
            // The requested position is applied once and cleared, so later refreshes only re-bind
            // by position and item.
            for (String[] g : gear) if (g[1].equals(want) && g[2].equals(wantY)) { chosenGear = g; break; }
            want = null; wantY = null;
        }
        String[] s = again(stones, chosenStone);
        chosenStone = s != null && fits(s, chosenGear) ? s : null; // never keep a mismatching stone
        rebuild();
    }

    // Finds the fresh row with the same position and item as the old choice.
    private static String[] again(ArrayList<String[]> pool, String[] old) {
        if (old == null) return null;
        // Matches on position (columns 1 and 2) and item id (column 3), so an item that moved to
        // another position counts as gone.
        for (String[] t : pool) if (t[1].equals(old[1]) && t[2].equals(old[2]) && t[3].equals(old[3])) return t;
        return null;                                // no longer carried: drop the selection
    }

    // An icon arrived in ControlsOverlay.ICONS: repaint the three slots and every grid cell.
    void iconsChanged() {
        if (getVisibility() != VISIBLE) return;
        gearSlot.invalidate(); stoneSlot.invalidate(); resultSlot.invalidate();
        // Grid cells are Slots too, so each one repaints and looks up its icon again.
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).invalidate();
    }

    private static long parse(String s) {
        // Any failure, including a null string, yields -1, which callers treat as an empty or
        // unknown value.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; }
    }

    // A drawn item slot: a framed background, the item icon and a grade label in the corner.
    private final class Slot extends View {
        /**
         * -1 means no item; any other value is the key for the icon lookup.
         */
        long id = -1;
        String corner = "";
        /**
         * on selects the gold border; result marks the result slot, which skips the "+"
         * placeholder and turns gold whenever it holds an item.
         */
        boolean on, result;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Slot(Context context) { super(context); Ui.pressEffect(this); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), b = 3 * scale;
            // A new gradient is built on each frame so it follows the current height.
            paint.setShader(new LinearGradient(0, 0, 0, h, 0xFF2A2338, 0xFF100C18, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, w, h), 5 * scale, 5 * scale, paint);
            // Cleared so the icon, the border and the text draw with plain colour.
            paint.setShader(null);
            // the icon inset by two border widths; an empty slot shows a "+", except the result slot
            Bitmap big = id < 0 ? null : ControlsOverlay.ICONS.get((id & 0xFFFFFFFFL) | 0x100000000L);
            // The lookup key keeps the id's low 32 bits and sets bit 32, so id 5 looks up
            // 0x100000005; until that icon is present the slot draws as empty, and iconsChanged()
            // repaints it.
            if (big != null) {
                canvas.drawBitmap(big, null, new RectF(b * 2, b * 2, w - b * 2, h - b * 2), paint);
            } else if (!result) {
                paint.setColor(0xFF6A5A98);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(h * 0.4f);
                // A baseline at 64% of the height roughly centres the glyph vertically.
                canvas.drawText("+", w / 2f, h * 0.64f, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(b);
            // && binds before ||, so the border is gold when the slot is on, or when it is the
            // result slot holding an item.
            paint.setColor(on || result && id >= 0 ? GOLD : 0xFF9A7BD8);
            canvas.drawRoundRect(new RectF(b / 2, b / 2, w - b / 2, h - b / 2), 5 * scale, 5 * scale, paint);
            // Set back to FILL because the paint is reused, and the next frame's background is
            // drawn with whatever style it holds.
            paint.setStyle(Paint.Style.FILL);
            if (!corner.isEmpty()) {
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setTextSize(h * 0.24f);
                paint.setFakeBoldText(true);
                paint.setShadowLayer(3 * scale, 0, 0, 0xFF000000);
                paint.setColor(0xFFFFD84A);
                canvas.drawText(corner, w - 6 * scale, h - 8 * scale, paint);
                // Shadow and bold are reset so they do not carry into the next frame's drawing.
                paint.clearShadowLayer();
                paint.setFakeBoldText(false);
            }
        }
    }

    void open() { open(null, null); }

    // Position (columns 1 and 2) of a gear row to select once the data arrives.
    private String want;
    private String wantY;

    void open(String wantCode, String wantCoord) {
        want = wantCode;
        wantY = wantCoord;
        // Earlier choices are cleared, so the first data() reply only applies the requested
        // position.
        chosenGear = null; chosenStone = null; pickingStone = false; asked = false;
        setVisibility(VISIBLE);
        // Keeps the overlay above its sibling views in the parent.
        bringToFront();
        rebuild();
        // native request 300; the same request is repeated after an upgrade
        CylavikActivity.nativeText(300, "");
    }

    // Needs both gear and stone; refuses at the cap, asks on the first tap, sends on the second.
    private void doUpgrade() {
        if (chosenGear == null || chosenStone == null) return;
        int cap = resist(chosenStone) ? maxResist : MAX_GRADE;
        // Checked before the confirm step, so an item at the cap never reaches the second tap.
        if (gradeFor(chosenGear, chosenStone) >= cap) {
            Toast.makeText(getContext(), "This item is already +" + cap
                + (resist(chosenStone) ? " in this resistance, the highest." : ", the highest upgrade. It cannot be upgraded anymore."), Toast.LENGTH_LONG).show();
            return;
        }
        if (!asked) {
            asked = true;
            upgrade.setText("Sure? Tap again");
            return;
        }
        asked = false;
        upgrade.setText("Upgrade");
        // 301 carries the stone's position, then the gear's position
        CylavikActivity.nativeText(301, chosenStone[1] + " " + chosenStone[2] + " " + chosenGear[1] + " " + chosenGear[2]);
        // The refresh waits 1.5 seconds and is skipped if the panel closed meanwhile; its data()
        // reply re-binds the choices and shows the new grades.
        postDelayed(new Runnable() { @Override public void run() {
            // the panel stays open: request fresh rows if it is still shown
            if (getVisibility() == VISIBLE) CylavikActivity.nativeText(300, "");
        } }, 1500);
    }

    /**
     * Only hides the panel; the lists and choices stay until the next open() resets them.
     */
    void close() { setVisibility(GONE); }

    void hide() { setVisibility(GONE); }
}
