/*
 * Provides an on-screen keyboard that types into one EditText at a time by editing its Editable
 * directly, and bypasses the system input method unless the globe key hands the field over.
 * install() keeps one keyboard per panel, docks it at the panel's bottom, and wires the field's
 * focus and click to show it; Send closes it and fires the field's IME action. build() recreates
 * all key views whenever shift, caps, the symbol layer, the theme or the Send label changes, and
 * each key acts on touch-down through press(). A field's showSoftInputOnFocus flag records which
 * keyboard owns it: false means this one, true means the system's.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

// In-game on-screen keyboard for the panels' text fields: a letter and a
// symbol layer, shift/caps lock, a globe key that hands the field over to the
// system keyboard, and a Send key.
public class GameKeyboard extends LinearLayout {
    /**
     * Each layer has five rows. build() and key() size and style keys, and press() dispatches
     * them, by matching these exact label strings, so a renamed key needs matching changes in all
     * three.
     */
    private static final String[][] LETTERS = {
        {"1","2","3","4","5","6","7","8","9","0"},
        {"q","w","e","r","t","y","u","i","o","p"},
        {"a","s","d","f","g","h","j","k","l"},
        {"\u21e7","z","x","c","v","b","n","m","\u232b"},
        {"?123","\uD83C\uDF10",","," ",".","Send"}
    };
    // Symbols layer.
    private static final String[][] SYMBOLS = {
        {"1","2","3","4","5","6","7","8","9","0"},
        {"@","#","$","%","&","-","+","(",")","/"},
        {"*","\"","'",":",";","!","?","_","="},
        {"~","[","]","{","}","<",">","^","\u232b"},
        {"ABC","\uD83C\uDF10",","," ",".","Send"}
    };
    /**
     * Scale factor applied to key heights, margins and text sizes.
     */
    private final float scale;
    /**
     * Weak keys and weakly held keyboards, so this table alone does not keep a discarded panel
     * alive; each panel gets at most one keyboard.
     */
    private static final WeakHashMap<ViewGroup, WeakReference<GameKeyboard>> panels = new WeakHashMap<>();
    /**
     * Field that the keys edit; it is null until use() or attach() runs, and press() and open() do
     * nothing while it is null.
     */
    private EditText box;
    private Runnable send;
    /**
     * Label drawn on the Send key; use() rebuilds the keys only when this changes.
     */
    private String action = "Send";
    /**
     * shift is a one-shot upper case, caps is a lock, symbols selects the layer, and gold selects
     * the key style.
     */
    private boolean shift, caps, symbols, gold;
    /**
     * Time of the previous shift tap, used to detect a double tap.
     */
    private long lastShift;

    public GameKeyboard(Context context) {
        super(context);
        scale = ServerCard.pictureScale(context);
        setOrientation(VERTICAL);
        setClickable(true);
        setPadding(px(10), px(10), px(10), px(12));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x8c221a3c, 0x9c120e20});
        bg.setStroke(Math.max(1, px(2)), 0xff8a6cc8);
        setBackground(bg);
        build();
        // The keyboard starts hidden; onToggle is still null at this point, so no callback is
        // posted.
        setVisibility(GONE);
    }
    private int px(float dp) { return Math.round(dp * scale); }

    // Posted whenever the keyboard is shown or hidden.
    private Runnable onToggle;
    void onToggle(Runnable task) { onToggle = task; }
    @Override public void setVisibility(int visibility) {
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        // The callback is posted, so it runs after this call returns, and only when the visibility
        // actually changed; repeated GONE calls post nothing.
        if (changed && onToggle != null) post(onToggle);
    }
    // One keyboard per panel; the field is wired to show it on focus or click.
    static GameKeyboard install(ViewGroup panel, EditText field) {
        // A reference whose keyboard has been cleared counts as no keyboard, so a new one is made
        // and registered.
        WeakReference<GameKeyboard> ref = panels.get(panel);
        GameKeyboard keyboard = ref == null ? null : ref.get();
        // This setup runs only when a keyboard is created, so repeated installs for the same panel
        // do not add more layout listeners.
        if (keyboard == null) {
            keyboard = new GameKeyboard(panel.getContext());
            keyboard.goldTheme();
            keyboard.setElevation(com.cylavik.ran.Ui.dp(panel.getContext()) * 40);
            KeyboardLift.attach(panel, keyboard);
            panels.put(panel, new WeakReference<>(keyboard));
            final GameKeyboard kb = keyboard;
            // Hide the keyboard once its panel is no longer shown.
            final ViewGroup host = panel;
            // Runs on every layout of the panel: once the panel or one of its ancestors stops
            // being shown, a visible keyboard is hidden, which also posts onToggle.
            panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (!host.isShown() && kb.getVisibility() == VISIBLE) {
                        kb.setVisibility(GONE);
                    }
                }
            });
        }
        // A keyboard held by another parent is moved here; it spans the panel's width and sits at
        // the bottom.
        if (keyboard.getParent() != panel) {
            if (keyboard.getParent() != null) {
                ((ViewGroup) keyboard.getParent()).removeView(keyboard);
            }
            panel.addView(keyboard, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        final GameKeyboard kb = keyboard;
        final Runnable done = () -> {
            // Uses the field's own IME action, or DONE when none is set. GamblePanel's bet field
            // declares DONE, so Send closes the keyboard and then calls onEditorAction with DONE.
            int ime = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            kb.close();
            field.onEditorAction(ime == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : ime);
        };
        // Reinstalling returns the field to this keyboard even if the globe key had handed it to
        // the system keyboard.
        field.setShowSoftInputOnFocus(false);
        // Shows this keyboard for the field unless it was switched to the
        // system keyboard.
        final Runnable here = () -> {
            // After a hand-over to the system keyboard this does nothing. Each call rebinds the
            // keyboard to this field, so when a panel has several fields the most recently focused
            // or clicked one receives keys.
            if (!field.getShowSoftInputOnFocus()) {
                kb.use(field, "DONE", done);
                kb.setVisibility(VISIBLE);
                kb.bringToFront();
            }
        };
        // These listeners replace any focus or click listener set on the field earlier.
        field.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) here.run(); });
        field.setOnClickListener(v -> here.run());
        // A field that already has focus gets no focus-change event, so the keyboard is shown
        // directly.
        if (field.hasFocus()) here.run();
        return keyboard;
    }
    /**
     * Does nothing when the panel has no live keyboard or when the keyboard is already hidden.
     */
    static void closeIn(ViewGroup panel) {
        WeakReference<GameKeyboard> ref = panels.get(panel);
        GameKeyboard keyboard = ref == null ? null : ref.get();
        if (keyboard != null && keyboard.getVisibility() == VISIBLE) {
            keyboard.setVisibility(GONE);
        }
    }

    // Focuses the current field and shows whichever keyboard it uses.
    void open() {
        if (box == null) return;
        box.requestFocus();
        // A field handed to the system keyboard gets an implicit show request instead of this
        // keyboard.
        if (box.getShowSoftInputOnFocus()) {
            InputMethodManager im = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(box, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        } else {
            setVisibility(VISIBLE);
            bringToFront();
        }
    }
    /**
     * Also hides any system soft keyboard for the window, so the field closes after a globe
     * hand-over as well.
     */
    void close() {
        setVisibility(GONE);
        InputMethodManager im = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    // Binds a field: it stops requesting the system IME, and focus or a click
    // on it shows this keyboard.
    void attach(final EditText field, Runnable send) {
        // Unlike use(), this keeps the current Send label, does not rebuild the keys, and does not
        // bring the keyboard to the front when showing it.
        box = field;
        this.send = send;
        field.setShowSoftInputOnFocus(false);
        field.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !field.getShowSoftInputOnFocus()) setVisibility(VISIBLE);
        });
        field.setOnClickListener(v -> {
            if (!field.getShowSoftInputOnFocus()) setVisibility(VISIBLE);
        });
    }

    // Switches to the gold key style.
    void goldTheme() {
        // The key faces depend on gold, so the keys are rebuilt after the flag is set.
        gold = true;
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66101828, 0x80060a14});
        bg.setStroke(Math.max(1, px(2)), 0xcce8c46a);
        setBackground(bg);
        build();
    }

    // Points the keyboard at a field and sets the Send key's label.
    void use(EditText field, String label, Runnable verified) {
        box = field;
        send = verified;
        // use() runs on every focus and click, so rebuilding only on a label change avoids
        // recreating every key each time.
        if (!label.equals(action)) { action = label; build(); }
    }
    void hideAll() {
        setVisibility(GONE);
        if (box != null) {
            // Returns the field to this keyboard, so its next focus shows the in-game keys rather
            // than the system keyboard.
            box.setShowSoftInputOnFocus(false);
            InputMethodManager im = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(box.getWindowToken(), 0);
        }
    }

    private void build() {
        removeAllViews();
        // All key views are recreated, so labels and highlights are read fresh from the current
        // flags.
        String[][] layout = symbols ? SYMBOLS : LETTERS;
        for (int row = 0; row < layout.length; row++) {
            LinearLayout line = new LinearLayout(getContext());
            line.setGravity(Gravity.CENTER);
            for (String key : layout[row]) {
                // Weights split each row's width. The bottom row sums to 1.5+1+1+4.2+1+1.9 = 10.6,
                // so space takes about 40% of the row before margins; the globe key falls through
                // to 1.
                float weight = key.equals(" ") ? 4.2f : key.equals("Send") ? 1.9f
                        : key.equals("?123") || key.equals("ABC") ? 1.5f
                        : key.equals("\u21e7") || key.equals("\u232b") ? 1.40f : 1f;
                LinearLayout.LayoutParams keyLayout = new LinearLayout.LayoutParams(0, px(84), weight);
                keyLayout.setMargins(px(4), px(4), px(4), px(4));
                line.addView(key(key), keyLayout);
            }
            // The nine-key third row gets side padding, which centres it between the ten-key rows.
            if (row == 2) line.setPadding(px(36), 0, px(36), 0);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView key(String label) {
        TextView key = new TextView(getContext());
        boolean plainLetter = label.length() == 1 && Character.isLetter(label.charAt(0));
        // Single letters show in upper case while shift or caps is on; the space key shows the
        // word "space", and the Send key shows the current action label.
        key.setText(plainLetter && (shift || caps) ? label.toUpperCase()
                : label.equals(" ") ? "space" : label.equals("Send") ? action : label);
        key.setTextColor(0xfff3f0fa);
        key.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // Multi-character labels use the smaller size: at scale 1.5, "?123" gets 39 px text and a
        // letter gets 54 px.
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * (label.length() > 1 && !label.equals("\u21e7")
                && !label.equals("\u232b") ? 26 : 36));
        key.setGravity(Gravity.CENTER);
        key.setIncludeFontPadding(false);
        // && binds tighter than ||, so function keys are every label longer than one character,
        // plus shift and backspace.
        boolean model = !plainLetter && !label.matches("[0-9]") && label.length() > 1 || label.equals("\u21e7") || label.equals("\u232b");
        // Send, and shift while it is active, get the highlighted face. In the gold theme this
        // face takes precedence over the function face; otherwise purple takes precedence over
        // darker.
        boolean purpose = label.equals("Send") || (label.equals("\u21e7") && (shift || caps));
        key.setBackground(gold ? goldKey(purpose, model)
                : purpose ? Chrome.purple(scale) : model ? darker() : Chrome.metal(scale));
        if (label.equals(" ")) key.setTextColor(0xffc9c2dd);
        if (gold) {
            key.setTextColor(purpose ? 0xff1a1206 : model ? 0xffe8c46a : 0xfff1e6cc);
            if (!purpose) key.setShadowLayer(3, 0, 1, 0xd9000000);
            if (purpose) key.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        }
        // Keys act on touch-down and return true for every event, so they never receive click
        // events.
        key.setOnTouchListener(new OnTouchListener() {
            final Runnable repeat = new Runnable() {
                public void run() { press(label); key.postDelayed(this, 70); }
            };  // hold backspace erases like a real keyboard
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setScaleX(0.92f); view.setScaleY(0.92f);
                        view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                        press(label);
                        // Backspace starts repeating 420 ms after touch-down and then deletes
                        // every 70 ms until release or cancel.
                        if (label.equals("\u232b")) key.postDelayed(repeat, 420);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setScaleX(1f); view.setScaleY(1f);
                        key.removeCallbacks(repeat);
                        return true;
                }
                return true;
            }
        });
        return key;
    }
    // Gold key faces: Send/active shift, function keys, plain keys.
    private GradientDrawable goldKey(boolean purpose, boolean model) {
        // Alpha-blended gradients let the panel show through the plain and function keys; the
        // highlighted face is nearly opaque.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                purpose ? new int[]{0xe6ebcb82, 0xe6a97d31}
                : model ? new int[]{0xb81a2236, 0xb80e1422} : new int[]{0xb8222c44, 0xb8161d2f});
        drawable.setCornerRadius(8f * scale);
        drawable.setStroke(Math.max(1, Math.round(2 * scale)),
                purpose ? 0xfff5dda0 : model ? 0x88e8c46a : 0x55e8c46a);
        return drawable;
    }
    /**
     * Dark face used for function keys outside the gold theme.
     */
    private GradientDrawable darker() {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff3e3a4a, 0xff24212d});
        drawable.setCornerRadius(5f * scale);
        drawable.setStroke(Math.max(1, Math.round(2 * scale)), 0xff6e6a7c);
        return drawable;
    }

    /**
     * Does nothing while no field is bound.
     */
    private void press(String label) {
        if (box == null) return;
        Editable text = box.getText();
        // The selection is normalised so that start is at most end, whichever direction it was
        // dragged; when there is no selection (end below 0), edits go to the end of the text.
        int selectionStart = Math.max(0, Math.min(box.getSelectionStart(), box.getSelectionEnd()));
        int selectionEnd = Math.max(box.getSelectionStart(), box.getSelectionEnd());
        if (selectionEnd < 0) { selectionStart = text.length(); selectionEnd = text.length(); }
        switch (label) {
            case "\u232b":
                // With a selection, backspace deletes it; otherwise it deletes one character
                // before the cursor. For example, "1234" with the cursor at 3 becomes "124".
                if (selectionStart != selectionEnd) text.delete(selectionStart, selectionEnd);
                else if (selectionStart > 0) text.delete(selectionStart - 1, selectionStart);
                break;
            case "\u21e7":
                // Shift cycle: a tap at 0 ms turns shift on, a tap at 200 ms sets caps, and a
                // third tap turns both off. A second tap at 500 ms instead just turns shift off.
                long now = System.currentTimeMillis();
                if (caps) { caps = false; shift = false; }          // third tap: off
                else if (shift && now - lastShift < 350) caps = true;  // double tap: caps lock
                else shift = !shift;                                // single tap: one-shot
                lastShift = now;
                // The rebuild makes letter labels and the shift highlight match the new state.
                build();
                break;
            case "ABC": symbols = false; build(); break;
            case "?123": symbols = true; build(); break;
            case "\uD83C\uDF10": {
                // Globe: hand the field over to the system keyboard.
                setVisibility(GONE);
                // From here on, the focus and click hooks from install() and attach() skip this
                // keyboard until install() or hideAll() clears the flag again.
                box.setShowSoftInputOnFocus(true);
                box.requestFocus();
                InputMethodManager im = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) im.showSoftInput(box, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                break;
            }
            case "Send":
                if (send != null) send.run();
                break;
            default:
                String out = (shift || caps) && label.length() == 1
                        ? label.toUpperCase() : label;
                int max = box.getFilters().length;
                // Typed text replaces any selection. A one-shot shift upper-cases one letter and
                // then returns the keys to lower case, while caps stays on.
                text.replace(selectionStart, selectionEnd, out);
                if (shift && !caps) { shift = false; build(); }
                break;
        }
    }
}
