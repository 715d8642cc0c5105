/*
 * Builds the character-creation overlay and turns taps and drags into numeric commands for the
 * native layer through CylavikActivity.nativeChar and nativeCreate. The fields school, gender and
 * cls hold the current picks. Every click handler changes one of them, calls mark() to restyle the
 * school, gender and class controls, then calls send() to push all three packed into one integer.
 * Horizontal drags on bare screen area become rotation commands. The name field uses an in-game
 * keyboard that the create, back and hide paths close, and the empty-name path opens.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/* Character-creation screen: title panel, class list with portraits, name,
   school, gender and appearance options, create/back buttons. The picked
   options are sent to the native side, which renders the results. */
public class CreateCharScreen extends FrameLayout {
    /**
     * WHITE marks selected or primary text and SOFT marks unselected text; mark() and chip() swap
     * between the two.
     */
    private static final int WHITE = 0xFFF3F0FA, SOFT = 0xFFC9C2DD;
    private static final String[] SCHOOL = {"Sacred Gate", "Mystic Peak", "Phoenix"};
    private static final String[] GENDER = {"Male", "Female"};
    private static final String[] CLASS = {
            "Brawler", "Swordsman", "Archer", "Shaman", "Extreme", "Gunner"};

    private final DesignScreen screen;
    private final EditText name;
    private final GameKeyboard keys;
    private final TextView[] schoolB = new TextView[3], genderB = new TextView[2];
    private final LinearLayout[] classCard = new LinearLayout[6];
    private final float scale;
    /**
     * cls holds the native class code, not the card index; see the mapping in the card click
     * handler. With the default 1, card 0 (Brawler) starts highlighted.
     */
    private int school = 0, gender = 0, cls = 1;

    public CreateCharScreen(Context context) {
        super(context);
        // Every pixel size on this screen is a design value multiplied by this scale, through px()
        // or directly.
        scale = ServerCard.pictureScale(context);
        screen = new DesignScreen(context, "none"); // transparent, the scene behind shows through
        screen.setBackgroundColor(0x00000000);
        addView(screen, new LayoutParams(-1, -1));

        screen.place(panel(context, "Create Character"), 55, 40, 760, 96);

        // Class cards with portraits
        LinearLayout classes = new LinearLayout(context);
        classes.setOrientation(LinearLayout.VERTICAL);
        // Each card gets two numbers from its index: a portrait flag for HudViews.avatar and a
        // class code for cls. For example, index 2 gives flag 4 and code 3.
        for (int code = 0; code < CLASS.length; code++) {
            // Indices 0 to 4 map to single bits 1, 2, 4, 8 and 16; index 5 skips to 1024.
            final int picked = code == 5 ? 1024 : 1 << code;
            final int index = code;
            LinearLayout card = new LinearLayout(context);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(px(8), px(8), px(14), px(8));
            Portrait portrait = new Portrait(context, picked);
            card.addView(portrait, new LinearLayout.LayoutParams(px(68), px(68)));
            TextView label = text(context, CLASS[code], 30, WHITE, false);
            label.setPadding(px(18), 0, 0, 0);
            card.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            Ui.pressEffect(card);
            card.setOnClickListener(view -> {
                // Maps card index to class code: 0→1, 1→2, 2→3, 3→4, 4→0 (wraps through % 5), 5→5.
                // mark() repeats this formula, so the two must change together.
                cls = index == 5 ? 5 : (index + 1) % 5;
                mark();
                send();
            });
            classCard[code] = card;
            LinearLayout.LayoutParams entry =
                    new LinearLayout.LayoutParams(-1, px(84));
            entry.bottomMargin = px(8);
            classes.addView(card, entry);
        }
        screen.place(classes, 55, 130, 400, 690);

        // Right side: name, school, gender and appearance options
        LinearLayout options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        options.setBackground(box(0x8E191428, 0xFF8A6CC8, 6, 2));
        options.setClickable(true);
        options.setElevation(Ui.dp(context) * 10);
        LinearLayout optionsBody = body(context);
        optionsBody.setPadding(0, 0, 0, px(12));

        optionsBody.addView(header(context, "Character Name"), new LinearLayout.LayoutParams(-1, px(44)));
        name = new EditText(context);
        name.setSingleLine(true);
        name.setTextColor(WHITE);
        name.setHintTextColor(0xFF7D7598);
        name.setHint("Character name");
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * scale);
        // The visible-password variation together with NO_SUGGESTIONS keeps the system keyboard
        // from offering suggestions or autocorrect on the name.
        name.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // No extract UI and no fullscreen stop the system IME from replacing the screen with its
        // own full-screen edit box in landscape.
        name.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Input stops at 16 characters; the create handler trims the text but applies no other
        // length check.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        name.setBackground(box(0xFF0C0A14, 0xFF6A5A98, 5, 2));
        name.setPadding(px(16), 0, px(16), 0);
        LinearLayout.LayoutParams nm = new LinearLayout.LayoutParams(-1, px(60));
        nm.setMargins(px(18), px(10), px(18), px(10));
        optionsBody.addView(name, nm);

        optionsBody.addView(header(context, "School"), new LinearLayout.LayoutParams(-1, px(44)));
        for (int code = 0; code < 3; code++) {
            final int picked = code;
            schoolB[code] = text(context, SCHOOL[code], 25, WHITE, false);
            schoolB[code].setGravity(Gravity.CENTER_VERTICAL);
            schoolB[code].setPadding(px(22), 0, 0, 0);
            schoolB[code].setOnClickListener(view -> {
                school = picked;
                mark();
                send();
            });
            optionsBody.addView(schoolB[code], new LinearLayout.LayoutParams(-1, px(46)));
        }

        optionsBody.addView(header(context, "Gender"), new LinearLayout.LayoutParams(-1, px(44)));
        LinearLayout sexes = row(context, GENDER, genderB, 1);
        sexes.setPadding(px(18), px(8), px(18), 0);
        optionsBody.addView(sexes);

        // Hair style and face: arrow steppers
        optionsBody.addView(header(context, "Appearance"), new LinearLayout.LayoutParams(-1, px(44)));
        LinearLayout looks = new LinearLayout(context);
        looks.setOrientation(LinearLayout.VERTICAL);
        looks.setPadding(px(18), 0, px(18), 0);
        looks.addView(stepper(context, "Hair Style", 23, 24));
        looks.addView(stepper(context, "Face", 21, 22));
        optionsBody.addView(looks);
        options.addView(optionsBody);
        screen.place(options, 1120, 40, 1615, 760);

        // Create / Back as metal buttons
        TextView create = metal(context, "Create Character", 32);
        create.setOnClickListener(view -> {
            // The name is trimmed before both the emptiness check and the native call, so leading
            // or trailing spaces never reach nativeCreate.
            String typed = this.name.getText().toString().trim();
            // A blank or all-space name sends nothing; it focuses the field and opens the in-game
            // keyboard so the player can type.
            if (typed.isEmpty()) {
                this.name.requestFocus();
                keyboard(true);
                return;
            }
            keyboard(false);
            CylavikActivity.nativeCreate(typed);
        });
        screen.place(create, 1120, 790, 1615, 870);
        TextView back = metal(context, "Back", 30);
        back.setOnClickListener(view -> {
            keyboard(false);
            // Back sends command 28 with no argument after closing the keyboard.
            CylavikActivity.nativeChar(28, 0);
        });
        screen.place(back, 60, 822, 302, 884);

        // In-game keyboard for the name field
        keys = new GameKeyboard(context);
        keys.goldTheme();
        // Elevation 40 is well above the panels' 10, so the keyboard draws over them where they
        // overlap.
        keys.setElevation(Ui.dp(context) * 40);
        keys.attach(name, null);
        // The keyboard's DONE key only closes the keyboard; creating still needs the Create
        // button.
        keys.use(name, "DONE", () -> keyboard(false));
        addView(keys, new LayoutParams(-1, -2, Gravity.BOTTOM));
        KeyboardLift.attach(this, keys);

        // Applies the initial picks to the controls; no send() runs here, so the native side gets
        // no selection until the first tap.
        mark();
    }

    /**
     * Converts a design size to whole pixels, e.g. 68 at scale 1.5 gives 102.
     */
    private int px(float dp) {
        return Math.round(dp * scale);
    }

    /**
     * X position of the last drag point that sent a rotation; it moves only when a step is sent.
     */
    private float turnX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN is needed for MOVE events of the same gesture to arrive
                // here.
                turnX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float delta = event.getX() - turnX;
                // Moves under 3 px are ignored but turnX stays put, so small moves add up until
                // they pass the threshold. The width check avoids dividing by zero before layout.
                if (Math.abs(delta) < 3 || getWidth() <= 0) return true;
                turnX = event.getX();
                // Horizontal drag turns the preview: 70% of the width is a full turn (milliradians).
                CylavikActivity.nativeChar(29,
                        Math.round(-delta / (getWidth() * 0.70f) * 6283.2f));
                return true;
        }
        return super.onTouchEvent(event);
    }

    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        return view;
    }

    /**
     * Builds a rounded fill with an optional border. A stroke colour of 0 means no border, and a
     * nonzero border is at least 1 px wide even at tiny scales.
     */
    private GradientDrawable box(int fill, int stroke, float radius, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius * scale);
        if (stroke != 0) drawable.setStroke(Math.max(1, px(strokeWidth)), stroke);
        return drawable;
    }

    private LinearLayout panel(Context context, String title) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(box(0x8E191428, 0xFF8A6CC8, 6, 2));
        // Clickable so touches on the panel don't pass through to the view behind it.
        card.setClickable(true);
        card.setElevation(Ui.dp(context) * 10);
        TextView heading = text(context, title, 30, WHITE, false);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(px(26), 0, 0, 0);
        GradientDrawable banner = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF6A45B0, 0xFF3B2470});
        float r = 6 * scale;
        // Radii go in pairs from top-left clockwise, so only the banner's top corners are rounded
        // to match the panel box.
        banner.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        heading.setBackground(banner);
        card.addView(heading, new LinearLayout.LayoutParams(-1, px(56)));
        return card;
    }

    private TextView header(Context context, String title) {
        TextView view = text(context, title, 25, WHITE, false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(px(18), 0, 0, 0);
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF4B3480, 0xFF2E2050}));
        return view;
    }

    private LinearLayout body(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(px(22), px(10), px(22), px(20));
        return view;
    }

    private TextView label(Context context, String title) {
        TextView view = text(context, title, 23, SOFT, false);
        view.setPadding(0, px(16), 0, px(8));
        return view;
    }

    /**
     * Builds a row of equal-width bold chips, one per option. The group argument picks the field a
     * tap writes: 0 sets school, 1 sets gender, 2 sets cls to 1 plus the index, and any other
     * value sets cls to 3 plus the index. When store is non-null, the chips are kept there so
     * mark() can restyle them.
     */
    private LinearLayout row(Context context, String[] options, TextView[] store, int group) {
        LinearLayout view = new LinearLayout(context);
        for (int code = 0; code < options.length; code++) {
            final int picked = code;
            TextView option = text(context, options[code], 23, WHITE, true);
            option.setGravity(Gravity.CENTER);
            Ui.pressEffect(option);
            option.setOnClickListener(view1 -> {
                if (group == 0) school = picked;
                else if (group == 1) gender = picked;
                else cls = (group == 2 ? 1 : 3) + picked;
                mark();
                send();
            });
            if (store != null) store[code] = option;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, px(62), 1);
            // Gaps go only before the second and later chips, so the row has no left margin.
            if (code > 0) params.setMargins(px(10), 0, 0, 0);
            view.addView(option, params);
        }
        // The row sets its own LayoutParams because the caller adds it without any, and this sets
        // a 10 px bottom gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, px(10));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Restyles all three control groups from school, gender and cls; it only changes appearance
     * and sends nothing. The null checks let it run even if an array slot was never filled.
     */
    private void mark() {
        for (int code = 0; code < 3; code++)
            if (schoolB[code] != null) {
                // The school rows act as radio buttons: a filled or hollow circle is put before
                // the name, and the text is rebuilt on every call.
                schoolB[code].setText((code == school ? "\u25c9   " : "\u25cb   ") + SCHOOL[code]);
                schoolB[code].setTextColor(code == school ? WHITE : SOFT);
            }
        for (int code = 0; code < 2; code++) chip(genderB[code], code == gender);
        for (int code = 0; code < 6; code++)
            if (classCard[code] != null) {
                // Card index is converted to class code the same way as in the card click handler,
                // so code 0 matches card 4 and code 5 matches card 5.
                boolean chosen = (code == 5 ? 5 : (code + 1) % 5) == cls;
                GradientDrawable plate = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        chosen ? new int[]{0xFF8A62D6, 0xFF5B3D99} : new int[]{0xFF65626F, 0xFF2A2833});
                plate.setCornerRadius(6 * scale);
                plate.setStroke(Math.max(1, px(2)), chosen ? 0xFFC6B2F0 : 0xFF8E8A9C);
                classCard[code].setBackground(plate);
            }
    }

    /**
     * Gives a chip the purple selected plate or the dark plate, and matching text colour; null
     * views are skipped.
     */
    private void chip(TextView view, boolean chosen) {
        if (view == null) return;
        GradientDrawable plate = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                chosen ? new int[]{0xFF8A62D6, 0xFF5B3D99} : new int[]{0xFF2E2350, 0xFF1F1838});
        plate.setCornerRadius(6 * scale);
        plate.setStroke(Math.max(1, px(2)), chosen ? 0xFFC6B2F0 : 0xFF6E6A7C);
        view.setBackground(plate);
        view.setTextColor(chosen ? WHITE : SOFT);
    }

    /**
     * Packs the picks into one value: school in bits 0 to 3, gender from bit 4, class from bit 8.
     * Example: school 2, gender 1, cls 5 give 2 | 16 | 1280 = 1298, sent as command 20.
     */
    private void send() {
        CylavikActivity.nativeChar(20, school | (gender << 4) | (cls << 8));
    }

    /**
     * A title with left and right arrow buttons. The arrows send the given previous or next
     * command with argument 0 and keep no index here, so the current style is tracked outside this
     * class.
     */
    private LinearLayout stepper(Context context, String title, int previous, int next) {
        LinearLayout view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(0, px(8), 0, px(8));
        view.addView(text(context, title, 25, WHITE, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView left = metal(context, "\u25c0", 26), right = metal(context, "\u25b6", 26);
        left.setOnClickListener(view1 -> CylavikActivity.nativeChar(previous, 0));
        right.setOnClickListener(view1 -> CylavikActivity.nativeChar(next, 0));
        view.addView(left, new LinearLayout.LayoutParams(px(96), px(58)));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(px(96), px(58));
        rightParams.setMargins(px(12), 0, 0, 0);
        view.addView(right, rightParams);
        return view;
    }

    private TextView metal(Context context, String value, float size) {
        TextView view = text(context, value, size, WHITE, false);
        view.setGravity(Gravity.CENTER);
        view.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
        view.setBackground(Chrome.metal(scale));
        Ui.pressEffect(view);
        return view;
    }

    /**
     * Controls only the in-game keyboard, not the system IME.
     */
    private void keyboard(boolean show) {
        if (show) keys.open(); else keys.close();
    }

    /**
     * Resets picks and fades in only when the screen was not already visible, so repeat calls keep
     * the player's current choices. TestLoop.createChar runs on every call.
     */
    void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            school = 0;
            gender = 0;
            // show() sets class 2, which highlights card 1 (Swordsman), while the constructor
            // default of 1 highlights Brawler.
            cls = 2;
            mark();
            setAlpha(0f);
            animate().alpha(1f).setDuration(220).start();
        }
        TestLoop.createChar(this);
    }

    /**
     * Closes the keyboard before hiding, so it is not left open on a screen that is gone.
     */
    void hide() {
        keyboard(false);
        setVisibility(GONE);
    }

    /** Class portrait drawn inside a thin frame. */
    private final class Portrait extends View {
        /**
         * The class's portrait flag, passed unchanged to HudViews.avatar each time the view draws.
         */
        private final int flag;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Portrait(Context context, int flag) { super(context); this.flag = flag; }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The avatar is scaled to fill the whole view. A null bitmap skips the picture but
            // still draws the gold frame.
            Bitmap image = HudViews.avatar(flag);
            if (image != null) canvas.drawBitmap(image, null, new RectF(0, 0, w, h), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 2f * scale));
            paint.setColor(0xFFE7C77F);
            canvas.drawRect(1, 1, w - 1, h - 1, paint);
            // The paint is shared across draws, so its style goes back to FILL for the next
            // onDraw.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
