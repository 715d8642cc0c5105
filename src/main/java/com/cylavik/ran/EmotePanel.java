/*
 * Builds a full-screen dimmed overlay with a centred panel that holds two grids, stickers and
 * gestures, with header tabs that switch between them. Tapping a cell calls
 * CylavikActivity.nativeText, with code 276 and the sticker's row index or code 275 with the
 * gesture's id, and then hides the overlay. Every size goes through the scale factor from
 * ServerCard.pictureScale via px, text and box. The overlay starts hidden, open shows it and
 * brings it to the front, and close hides it again.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Chat emote picker - two tabs. STICKERS send server #276 with the sticker's row index;
 *  GESTURES send #275 with the emote id. Clicks just send the text and close. {EMOTES} rows are
 *  {id, label, emoji}; STICKERS rows are {drawable, label, color}. */
public class EmotePanel extends FrameLayout {
    static final int HAPPY = 0xFF22E6FF;   // cyan
    static final int LOVE  = 0xFFFF5C8A;   // pink
    static final int TEASE = 0xFFFF3DF0;   // magenta

    /**
     * The id in column 0 is sent as given, so gaps such as 4 and 6 are fine; the order of rows
     * only sets each cell's place in the grid.
     */
    private static final Object[][] EMOTES = {
            {1,"Greet","👋"},{2,"Hi","🙋"},{3,"Laugh","😄"},{5,"Taunt","😤"},
            {7,"Warm Up","🤸"},{8,"Clap","👏"},{9,"Cheer","🎉"},{10,"Worry","😟"},
            {11,"There","👉"},{12,"Here","👇"},{13,"Awkward","😅"},{14,"Despair","😩"},
            {15,"Question","❓"},{16,"Cry","😢"},{17,"Yawn","🥱"},{18,"No","🙅"},
            {19,"Hungry","🍜"},{20,"Kiss","😘"},{21,"Yes","👍"},{22,"Dance","💃"},
            {23,"Rock","🤘"},{24,"Music","🎵"},{25,"Step","🕺"},{26,"La La","🎶"},
            {27,"Tech 1","⚡"},{28,"Tech 2","✨"},{29,"Sit","🪑"},{30,"Monkey","🐒"},
    };

    /** The sticker decals. Each is {drawable, label, color}; clicking sends #276 with the row
     *  index as the sticker id, so the order matters. */
    static final Object[][] STICKERS = {
            {"emo_1f61c","BLEH",TEASE},{"emo_1f923","LOL",TEASE},{"emo_1f60f","EZ",TEASE},{"emo_1f644","WEH",TEASE},
            {"emo_1f921","NOOB",TEASE},{"emo_1faf5","IKAW",TEASE},{"emo_1f44b","BYE",TEASE},{"emo_1f971","BORING",TEASE},
            {"emo_1f480","RIP",TEASE},
            {"emo_1f602","HAHA",HAPPY},{"emo_1f60e","COOL",HAPPY},{"emo_1f973","GG",HAPPY},{"emo_1f44d","NICE",HAPPY},
            {"emo_1f44f","GALING",HAPPY},{"emo_1f525","LIT",HAPPY},
            {"emo_1f60d","CRUSH",LOVE},{"emo_1f970","LOVE",LOVE},{"emo_1f618","MWAH",LOVE},{"emo_2764","LAB U",LOVE},
            {"emo_1f97a","PLS",LOVE},
    };

    /**
     * The two grids are built once in the constructor, and show switches which one is visible.
     */
    private final GridLayout gestures;
    private final GridLayout stickers;
    private final TextView tabGestures;
    private final TextView tabStickers;
    private final TextView sub;
    /**
     * Read once from ServerCard.pictureScale, then used for every pixel size, text size and corner
     * radius.
     */
    private final float scale;

    public EmotePanel(Context ctx) {
        super(ctx);
        scale = ServerCard.pictureScale(ctx);
        // Being clickable, the backdrop takes every touch outside the panel so views behind it get
        // none, and its listener closes the overlay.
        setClickable(true);
        setBackgroundColor(0x44000000);
        setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Clickable so that taps on empty parts of the panel are consumed there and do not fall
        // through to the backdrop's close listener.
        panel.setClickable(true);
        panel.setPadding(px(20), px(12), px(20), px(20));
        GradientDrawable pbg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xC0141030, 0xC00A0818});
        pbg.setCornerRadius(16 * scale);
        // A floor of 1 keeps the border visible at small scales, e.g. scale 0.2 gives round(0.4) =
        // 0, which is raised to 1.
        pbg.setStroke(Math.max(1, px(2)), 0xAA22E6FF);
        panel.setBackground(pbg);
        // Elevation uses Ui.dp, not the picture scale used elsewhere.
        panel.setElevation(14 * Ui.dp(ctx));

        // Header tabs: EMOTES · STICKERS | GESTURES, with a big ✕.
        LinearLayout header = new LinearLayout(ctx);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(ctx, "EMOTES", 28, HAPPY);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(-2, -2));
        tabStickers = tab(ctx, "STICKERS");
        tabGestures = tab(ctx, "GESTURES");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(px(150), px(50));
        tlp.setMargins(px(18), 0, 0, 0);
        header.addView(tabStickers, tlp);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(px(150), px(50));
        glp.setMargins(px(8), 0, 0, 0);
        header.addView(tabGestures, glp);
        // A zero-width spacer with weight 1 takes the free width and pushes the close button to
        // the right edge.
        header.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = text(ctx, "✕", 28, 0xFFFFFFFF);
        close.setGravity(Gravity.CENTER);
        close.setBackground(box(0x33FFFFFF, 0x66FFFFFF, 10));
        Ui.pressEffect(close);
        close.setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });
        header.addView(close, new LinearLayout.LayoutParams(px(54), px(54)));
        panel.addView(header);

        // Starts empty; show fills it with the hint for the active tab.
        sub = text(ctx, "", 18, 0xFFB8B0D8);
        sub.setPadding(0, px(6), 0, px(12));
        panel.addView(sub);

        // STICKERS grid - same 7-wide layout as GESTURES so the two tabs match. Each cell is
        // tinted with the sticker's color, with a small name tag underneath the decal.
        stickers = new GridLayout(ctx);
        stickers.setColumnCount(7);
        for (int i = 0; i < STICKERS.length; i++) {
            // Copied to a final local so the listener keeps this row's index, which is the sticker
            // id sent; reordering STICKERS changes what each cell sends.
            final int idx = i;
            int color = (Integer) STICKERS[i][2];
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // Keeps the colour's RGB and swaps in a new alpha, e.g. TEASE 0xFFFF3DF0 gives fill
            // 0x2AFF3DF0 and stroke 0x88FF3DF0.
            cell.setBackground(box((color & 0x00FFFFFF) | 0x2A000000, (color & 0x00FFFFFF) | 0x88000000, 14));
            ImageView img = new ImageView(ctx);
            // getIdentifier returns 0 when no drawable has that name; the image is then left
            // empty, but the cell still shows its label and still sends its index.
            int resId = ctx.getResources().getIdentifier((String) STICKERS[i][0], "drawable", ctx.getPackageName());
            if (resId != 0) img.setImageResource(resId);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(img, new LinearLayout.LayoutParams(px(70), px(70)));
            TextView label = text(ctx, (String) STICKERS[i][1], 17, 0xFFFFFFFF);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setGravity(Gravity.CENTER);
            label.setPadding(px(10), px(1), px(10), px(2));
            label.setBackground(box(0xE0140F2A, color, 20));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(0, px(2), 0, 0);
            cell.addView(label, lp);
            Ui.pressEffect(cell);
            cell.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    v.performHapticFeedback(1);
                    // The index goes out as a decimal string, e.g. the "GG" row is index 11 and
                    // sends "11".
                    CylavikActivity.nativeText(276, String.valueOf(idx));
                    close();
                }
            });
            GridLayout.LayoutParams glpS = new GridLayout.LayoutParams();
            // Fixed 112 by 112 cells; 20 stickers in 7 columns fill two rows and six cells of a
            // third.
            glpS.width = px(112); glpS.height = px(112);
            glpS.setMargins(px(5), px(5), px(5), px(5));
            stickers.addView(cell, glpS);
        }
        panel.addView(stickers);

        gestures = new GridLayout(ctx);
        gestures.setColumnCount(7);
        // The row variable is final so the click listener can read this row's id.
        for (final Object[] e : EMOTES) {
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(box(0x22FFFFFF, 0x4422E6FF, 12));
            TextView glyph = text(ctx, (String) e[2], 40, 0xFFFFFFFF);
            glyph.setGravity(Gravity.CENTER);
            cell.addView(glyph);
            TextView name = text(ctx, (String) e[1], 16, 0xFFE4E4E8);
            name.setGravity(Gravity.CENTER);
            name.setPadding(0, px(4), 0, 0);
            cell.addView(name);
            Ui.pressEffect(cell);
            cell.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    v.performHapticFeedback(1);
                    // Sends the row's id, not its position, e.g. "Kiss" sends "20".
                    CylavikActivity.nativeText(275, String.valueOf(e[0]));
                    close();
                }
            });
            GridLayout.LayoutParams glp2 = new GridLayout.LayoutParams();
            // Gesture cells are 100 tall against 112 for stickers; 28 gestures fill exactly four
            // rows of seven.
            glp2.width = px(112); glp2.height = px(100);
            glp2.setMargins(px(5), px(5), px(5), px(5));
            gestures.addView(cell, glp2);
        }
        panel.addView(gestures);

        tabStickers.setOnClickListener(new OnClickListener() { public void onClick(View v) { show(true); } });
        tabGestures.setOnClickListener(new OnClickListener() { public void onClick(View v) { show(false); } });
        // Makes STICKERS the default tab and sets the hint text before the panel is first shown.
        show(true);

        // -2 is WRAP_CONTENT, so the panel sizes to its content and sits in the centre of the
        // overlay.
        addView(panel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // Hidden until open is called.
        setVisibility(GONE);
    }

    /**
     * Hides one grid and shows the other; the chosen tab gets a solid cyan fill with dark text,
     * the other a faint cyan fill with cyan text, and both keep the same cyan border.
     */
    private void show(boolean stickerTab) {
        stickers.setVisibility(stickerTab ? VISIBLE : GONE);
        gestures.setVisibility(stickerTab ? GONE : VISIBLE);
        tabStickers.setTextColor(stickerTab ? 0xFF0A0818 : HAPPY);
        tabStickers.setBackground(box(stickerTab ? HAPPY : 0x2222E6FF, HAPPY, 25));
        tabGestures.setTextColor(stickerTab ? HAPPY : 0xFF0A0818);
        tabGestures.setBackground(box(stickerTab ? 0x2222E6FF : HAPPY, HAPPY, 25));
        sub.setText(stickerTab
                ? "Tap one - it pops up over your head and everyone around sees it."
                : "Tap one - everyone around sees it (in a safe zone or peace mode).");
    }

    private TextView tab(Context ctx, String s) {
        TextView t = text(ctx, s, 19, HAPPY);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        Ui.pressEffect(t);
        return t;
    }

    /**
     * Rounds to whole pixels, e.g. with scale 1.5, px(20) gives 30.
     */
    private int px(float v) { return Math.round(v * scale); }

    private TextView text(Context ctx, String s, float sp, int color) {
        TextView t = new TextView(ctx);
        t.setText(s); t.setTextColor(color);
        // Text size is set in raw pixels scaled by the same factor as the layout, so the system
        // font-size setting does not change it.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        // Removing font padding lets the small tab and label boxes centre their text tightly.
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        return t;
    }

    /**
     * Radius is scaled here, so callers pass design units; a stroke colour of 0 leaves the shape
     * without a border.
     */
    private GradientDrawable box(int fill, int stroke, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(radius * scale);
        if (stroke != 0) gd.setStroke(Math.max(1, px(2)), stroke);
        return gd;
    }

    /**
     * bringToFront moves the overlay to the top of its parent's drawing order, so it covers its
     * siblings.
     */
    void open() { setVisibility(VISIBLE); bringToFront(); }
    /**
     * Only hides the overlay; the grids and the chosen tab are kept, so the next open shows the
     * same tab.
     */
    void close() { setVisibility(GONE); }
}
