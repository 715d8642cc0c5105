package com.cylavik.ran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Login screen: tap targets placed over the designed artwork, plus a typing
 * bar that rises above the keyboard (in-game or system) while a field is
 * being edited.
 */
public class LoginCard extends FrameLayout {

    private static final String SITE = "https://game.example";

    private final DesignScreen screen;

    // The edits receive the text (they live in the typing bar); the captions
    // beside them paint the same text on the artwork in design coordinates.
    private final EditText id;
    private final EditText pw;
    private final TextView idShow;
    private final TextView pwShow;
    private Tap eye;
    private final Tap remember;
    private final Tap login;

    private final TextView error;
    private final View dim;
    private final LinearLayout bar;   // typing bar:
    private final TextView barNote;   //   note + remember toggle, then
    private final TextView barRemember; // username, password and LOG IN.
    private final TextView barEye;
    private final GameKeyboard keys;
    private final RegisterPanel register;
    private boolean rememberOn;
    private boolean busy;   // one login round-trip at a time — spam taps ignored
    private int imeBottom;            // system keyboard inset
    private int navLeft, navRight;
    private boolean sawIme;          // the keyboard really was open, so this
                                     // height reaching 0 means it CLOSED
    private boolean pwShown;

    public LoginCard(Context c) {
        super(c);
        final float d = Ui.dp(c);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The card takes focus ahead of its children, so the requestFocus in closeBar lands on the
        // card and neither edit keeps focus.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setBackgroundColor(0xFF05070D);
        setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
                int ime;
                if (Build.VERSION.SDK_INT >= 30) {
                    ime = ins.getInsets(WindowInsets.Type.ime()).bottom;
                    // Side insets (navigation bar, cutout) keep the bar
                    // clear of them.
                    Insets ni = ins.getInsets(
                            WindowInsets.Type.navigationBars()
                                    | WindowInsets.Type.displayCutout());
                    if (ni.left != navLeft || ni.right != navRight) {
                        navLeft = ni.left;
                        navRight = ni.right;
                        // The bar is re-placed in a posted task, after this inset dispatch, rather
                        // than from inside it.
                        post(new Runnable() {
                            public void run() { barFollowKeyboard(); }
                        });
                    }
                } else {
                    // Below API 30 only the bottom inset is read, and the side insets stay 0.
                    ime = ins.getSystemWindowInsetBottom();
                }
                // The bar and panel are re-placed only when the keyboard inset actually changes.
                if (ime != imeBottom) {
                    imeBottom = ime;
                    post(new Runnable() {
                        public void run() {
                            barFollowKeyboard();
                            placeRegister();
                        }
                    });
                }
                // Returned unconsumed, so children still receive the insets.
                return ins;
            }
        });

        // ---------- screen background ----------
        screen = new DesignScreen(c, "cylavik_login");
        addView(screen, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // ---------- fields and their real hosts ----------
        id = field(c, "Username", false);
        pw = field(c, "Password", true);
        idShow = shown(c);
        pwShow = shown(c);

        Tap idHost = new Tap(c, 0) {
            void tap() { focus(id); }
        };
        screen.place(idHost, 1139f, 386f, 1583f, 450f);
        screen.place(new Tap(c, 0) {
            void tap() { focus(pw); }
        }, 1139f, 470f, 1583f, 534f);
        // The captions are placed after their hosts and are not clickable, so a tap on one falls
        // through to the host beneath.
        screen.place(idShow, 1208f, 388f, 1575f, 448f);
        screen.place(pwShow, 1208f, 472f, 1518f, 532f);
        eye = new Tap(c, 0) {
            void tap() {
                setPwShown(!pwShown);
                invalidate();
            }

            protected void onDraw(Canvas g) {
                // The eye is transparent while the password is masked and the artwork shows
                // through; a slash is drawn only when the password is shown.
                if (!pwShown) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFFE8C46A);
                // The stroke is 6% of the height, e.g. a 56px-tall eye gets a 3.36px line.
                p.setStrokeWidth(getHeight() * 0.06f);
                p.setStrokeCap(Paint.Cap.ROUND);
                g.drawLine(getWidth() * 0.3f, getHeight() * 0.25f,
                        getWidth() * 0.72f, getHeight() * 0.75f, p);
            }
        };
        // The eye is placed after the password host, which covers the same area, so the eye takes
        // taps there; it starts at 1522, just right of the caption's 1518 edge.
        screen.place(eye, 1522f, 474f, 1580f, 530f);

        // ---------- checkbox + links ----------
        remember = new Tap(c, 0) {
            void tap() {
                rememberOn = !rememberOn;
                // Turning remember off deletes the saved login immediately, not at the next
                // submit.
                if (!rememberOn) SavedLogin.forget(getContext());
                invalidate();
            }

            protected void onDraw(Canvas g) {
                if (!rememberOn) return;
                float s = screen.scale();
                // Painted only when on: a soft plate on the box, then a
                // gold check.
                float x = 7 * s, b = 24 * s;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0x33E8C46A);
                g.drawRoundRect(new RectF(x, x, x + b, x + b), 3 * s, 3 * s, p);
                p.setColor(0xFFE8C46A);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3.2f * s);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                Path tick = new Path();
                tick.moveTo(x + b * 0.20f, x + b * 0.52f);
                tick.lineTo(x + b * 0.42f, x + b * 0.74f);
                tick.lineTo(x + b * 0.82f, x + b * 0.26f);
                g.drawPath(tick, p);
            }
        };
        screen.place(remember, 1136f, 548f, 1300f, 586f);
        // Forgot-password opens the web page.
        screen.place(new Tap(c, 0x22FFFFFF) {
            void tap() { CylavikActivity.openWebPage(SITE + "/webshop/forgot"); }
        }, 1430f, 550f, 1586f, 584f);

        login = new Tap(c, 0x33000000) {
            void tap() { submit(); }
        };
        screen.place(login, 1138f, 604f, 1583f, 670f);
        screen.place(new Tap(c, 0x22FFFFFF) {
            void tap() {
                // Create account: close typing, drop the layer type and
                // open the register panel.
                closeTyping();
                // The layer type and command 62 switch here are undone by the close callback below
                // (software layer plus command 63); keep the two sides matched.
                setLayerType(View.LAYER_TYPE_NONE, null);
                CylavikActivity.nativeCommand(62);
                register.open();
                placeRegister();
            }
        }, 1138f, 687f, 1583f, 745f);

        // ---------- status line: only for validation and errors ----------
        error = new TextView(c);
        error.setTextColor(0xFFFF8A80);
        error.setGravity(Gravity.CENTER);
        error.setTypeface(Typeface.SERIF, Typeface.BOLD);
        error.setShadowLayer(4, 0, 0, 0xFF000000);
        error.setVisibility(GONE);
        screen.place(error, 1100f, 780f, 1620f, 806f);

        // Two more web links over the artwork.
        screen.place(new Tap(c, 0x22FFFFFF) {
            void tap() { CylavikActivity.openWebPage(SITE + "/"); }
        }, 1140f, 804f, 1332f, 848f);
        screen.place(new Tap(c, 0x22FFFFFF) {
            void tap() { CylavikActivity.openWebPage(SITE + "/"); }
        }, 1426f, 804f, 1564f, 848f);

        // Servers — the only control outside the artwork.
        TextView srv = Ui.text(c, "\u2039  Servers", 15, 0xFFF2F2F2, true);
        srv.setGravity(Gravity.CENTER);
        srv.setBackground(Ui.box(0x990B0F1A, 0x88E8C46A, 22 * d, 1.2f * d));
        srv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeKeyboard();
                // empty credentials with the last flag set: back to the
                // server list
                CylavikActivity.nativeLogin("", "", rememberOn, true);
            }
        });
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                (int) (120 * d), (int) (44 * d), Gravity.TOP | Gravity.START);
        sp.setMargins((int) (16 * d), (int) (14 * d), 0, 0);
        addView(srv, sp);

        // ================= Typing surface =================
        // A dim scrim over the card (a tap on it closes typing) and the bar
        // above the keyboard.
        dim = new View(c);
        dim.setBackgroundColor(0xB3000000);
        dim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { closeTyping(); }
        });
        dim.setVisibility(GONE);
        addView(dim, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(Ui.box(0xF20B0F1A, 0xCCE8C46A, 16 * d, 1.5f * d));
        bar.setPadding((int) (16 * d), (int) (8 * d), (int) (16 * d), (int) (12 * d));
        bar.setClickable(true);   // never falls through to the scrim

        // =========== note + REMEMBER ME ===========
        LinearLayout noteRow = new LinearLayout(c);
        noteRow.setGravity(Gravity.CENTER_VERTICAL);
        barNote = Ui.text(c, "", 13, 0xFFA9B0C2, true);
        barNote.setGravity(Gravity.CENTER_VERTICAL);
        barNote.setTypeface(android.graphics.Typeface.SERIF, android.graphics.Typeface.BOLD);
        barNote.setLetterSpacing(0.08f);
        noteRow.addView(barNote, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        barRemember = Ui.text(c, "", 14, 0xFFE8C46A, true);
        barRemember.setGravity(Gravity.CENTER_VERTICAL);
        barRemember.setPadding((int) (12 * d), 0, (int) (4 * d), 0);
        barRemember.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rememberOn = !rememberOn;
                if (!rememberOn) SavedLogin.forget(getContext());
                remember.invalidate();
                barNote(null);   // refresh the toggle's text
            }
        });
        noteRow.addView(barRemember, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        bar.addView(noteRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (30 * d)));

        // =========== ID * PASS * LOG IN — one real row ===========
        LinearLayout fieldRow = new LinearLayout(c);
        fieldRow.setGravity(Gravity.CENTER_VERTICAL);
        int fieldH = (int) (52 * d);
        fieldRow.addView(fieldBox(c, "\uD83D\uDC64", id, null),
                new LinearLayout.LayoutParams(0, fieldH, 1));
        barEye = Ui.text(c, "SHOW", 12, 0xFFE8C46A, true);
        barEye.setGravity(Gravity.CENTER);
        barEye.setPadding((int) (10 * d), 0, (int) (10 * d), 0);
        barEye.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setPwShown(!pwShown); }
        });
        LinearLayout.LayoutParams pwLp =
                new LinearLayout.LayoutParams(0, fieldH, 1);
        pwLp.leftMargin = (int) (10 * d);
        fieldRow.addView(fieldBox(c, "\uD83D\uDD12", pw, barEye), pwLp);
        TextView act = Ui.text(c, "LOG IN", 17, 0xFF0B0F1A, true);
        act.setGravity(Gravity.CENTER);
        act.setBackground(Ui.box(0xFFE8C46A, 0, 12 * d, 0));
        act.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(); }
        });
        Ui.pressEffect(act);
        LinearLayout.LayoutParams actLp = new LinearLayout.LayoutParams(
                (int) (150 * d), fieldH);
        actLp.leftMargin = (int) (12 * d);
        fieldRow.addView(act, actLp);
        bar.addView(fieldRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, fieldH));
        bar.setVisibility(GONE);

        // In-game keyboard in the gold theme.
        keys = new GameKeyboard(c);
        keys.goldTheme();
        // The bar is added before the keys, so the keys draw above it, and the bar is lifted clear
        // of them by its margin.
        addView(bar, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        addView(keys, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        keys.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                    int ol, int ot, int or, int ob) {
                // Only a height change re-places the bar and panel; a pure move is ignored.
                if (b - t != ob - ot) {
                    // the keyboard's height changed: keep the bar and the
                    // register panel above it
                    barFollowKeyboard();
                    placeRegister();
                }
            }
        });
        // The keyboard's toggle re-places the bar and the register panel.
        keys.onToggle(new Runnable() {
            public void run() { barFollowKeyboard(); placeRegister(); }
        });
        // The in-game keys are the default, so focusing a field must not raise the system
        // keyboard.
        id.setShowSoftInputOnFocus(false);
        pw.setShowSoftInputOnFocus(false);

        // ============ register panel ============
        register = new RegisterPanel(c, new RegisterPanel.Done() {
            public void registered(String user) {
                // The login screen is ready with the new account typed in.
                id.setText(user);
                pw.setText("");
                // The watcher clears the status line on every edit, so both setText calls must
                // come before the message is shown; swapping the order would hide it straight
                // away.
                error.setTextColor(0xFF7EE2A0);
                error.setText("Account created! Log in with your password.");
                error.setVisibility(VISIBLE);
                setAlpha(1f);
                bringToFront();
                Toast.makeText(getContext(),
                        "Account created! You can log in now.",
                        Toast.LENGTH_LONG).show();
                focus(pw);
            }
        });
        register.setVisibility(GONE);
        // This 1x1 size is a placeholder; placeRegister sets the real size and position once the
        // panel is visible.
        addView(register, new LayoutParams(1, 1));
        register.useKeyboard(keys, new Runnable() {
            public void run() { placeRegister(); }
        }, new Runnable() {
            // back to the login card: restore the software layer
            public void run() {
                // This is the counterpart of the switch made when the register panel opens.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                CylavikActivity.nativeCommand(63);
            }
        });

        // Enter walks the credentials, then acts
        id.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                focus(pw);
                // Returning true consumes the action, so the default handling doesn't move focus
                // or close the keyboard on top of this.
                return true;
            }
        });
        pw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                submit();
                return true;
            }
        });
        TextWatcher clear = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Any edit clears the status line, resets its colour to the error red after a green
            // success message, and restores the bar note.
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                error.setVisibility(GONE);
                error.setTextColor(0xFFFF8A80);
                barNote(null);
            }

            // every keystroke repaints the captions
            public void afterTextChanged(Editable s) {
                refreshShown();
            }
        };
        id.addTextChangedListener(clear);
        pw.addTextChangedListener(clear);
        // Focus frames the field's box and aims the keyboard at the field.
        OnFocusChangeListener fg = new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                ((View) v.getParent()).setBackground(fieldFrame(has));
                if (has) keyTarget((EditText) v);
            }
        };
        id.setOnFocusChangeListener(fg);
        pw.setOnFocusChangeListener(fg);

        refreshShown();
    }

    private static TextView shown(Context c) {
        TextView t = new TextView(c);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTypeface(Typeface.SERIF);
        // A long value is cut at the start, so the end where typing happens stays visible.
        t.setEllipsize(TextUtils.TruncateAt.START);
        return t;
    }

    /** Paints the captions: the hint while empty, the password as dots
     * unless SHOW is on. */
    private void refreshShown() {
        boolean uEmpty = id.length() == 0;
        boolean pEmpty = pw.length() == 0;
        idShow.setText(uEmpty ? "Username" : id.getText());
        idShow.setTextColor(uEmpty ? 0xFF7D869C : 0xFFF1E6CC);
        StringBuilder dots = new StringBuilder();
        // There is one dot per char, e.g. "abc" gives three dots; a surrogate pair counts as two.
        for (int i = 0; i < pw.length(); i++) dots.append('\u2022');
        pwShow.setText(pEmpty ? "Password" : (pwShown ? pw.getText() : dots));
        pwShow.setTextColor(pEmpty ? 0xFF7D869C : 0xFFF1E6CC);
    }

    private void setPwShown(boolean on) {
        pwShown = on;
        // setInputType resets the selection and the typeface, so the caret end is saved first and
        // clamped back afterwards; with no selection it is -1, which the clamp turns into 0.
        int sel = pw.getSelectionEnd();
        pw.setInputType(InputType.TYPE_CLASS_TEXT
                | (pwShown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // A password input type switches the edit to monospace, so the typeface is set again after
        // each switch.
        pw.setTypeface(Typeface.DEFAULT);
        pw.setSelection(Math.max(0, Math.min(sel, pw.length())));
        barEye.setText(pwShown ? "HIDE" : "SHOW");
        if (eye != null) eye.invalidate();   // the on-field eye mirrors the bar
        refreshShown();
    }

    private LinearLayout fieldBox(Context c, String who, EditText e, View trailing) {
        float d = Ui.dp(c);
        LinearLayout box = new LinearLayout(c);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackground(fieldFrame(false));
        box.setPadding((int) (12 * d), 0, (int) (4 * d), 0);
        TextView lead = Ui.text(c, who, 15, 0xFFA9B0C2, false);
        box.addView(lead, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        lead.setGravity(Gravity.CENTER_VERTICAL);
        e.setTextSize(18);
        e.setTypeface(Typeface.DEFAULT);
        e.setPadding((int) (10 * d), 0, 0, 0);
        box.addView(e, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        if (trailing != null) {
            box.addView(trailing, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // tapping anywhere in the box focuses its edit
        box.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // This relies on the box's child order being icon, edit, then optional
                        // trailing view; inserting a child before the edit would break the cast.
                        focus((EditText) ((LinearLayout) v).getChildAt(1));
                    }
                });
        return box;
    }

    private GradientDrawable fieldFrame(boolean focused) {
        float d = Ui.dp(getContext());
        return Ui.box(0xFF151B2B, focused ? 0xFFE8C46A : 0x55E8C46A,
                10 * d, (focused ? 2f : 1f) * d);
    }

    // ---------- the login bar: the one input surface ----------

    private void barNote(String e) {
        barRemember.setText((rememberOn ? "\u2611" : "\u2610") + "  Remember me");
        barRemember.setTextColor(rememberOn ? 0xFFE8C46A : 0xFFA9B0C2);
        if (e != null) {
            barNote.setText(e);
            barNote.setTextColor(0xFFFF8A80);
        } else {
            barNote.setText("LOG IN TO CYLAVIK");
            barNote.setTextColor(0xFFD8C79E);
        }
    }

    /** The keyboard fills whichever field has focus. The action key is
     * contextual: NEXT on the username, LOG IN on the password. */
    private void keyTarget(final EditText e) {
        // once either field uses the system keyboard, both do
        if (id.getShowSoftInputOnFocus() || pw.getShowSoftInputOnFocus()) {
            id.setShowSoftInputOnFocus(true);
            pw.setShowSoftInputOnFocus(true);
        }
        keys.use(e, e == id ? "NEXT" : "LOG IN", new Runnable() {
            public void run() {
                if (e == id) focus(pw);
                else submit();
            }
        });
        // without the system keyboard, the in-game keys show
        if (!e.getShowSoftInputOnFocus() && keys.getVisibility() != VISIBLE) {
            keys.setVisibility(VISIBLE);
            keys.bringToFront();
        }
    }

    boolean isTyping() { return bar.getVisibility() == VISIBLE; }

    private void closeTyping() {
        closeKeyboard();     // the system keyboard
        closeBar();          // the scrim, the bar and the in-game keys
    }

    private void barFollowKeyboard() {
        // nothing to adjust while typing is closed
        if (bar.getVisibility() != VISIBLE) return;
        // keys.getHeight() can be 0 while the keys are being laid out
        boolean on = keys.getVisibility() == VISIBLE;
        int keysH = on ? keys.getHeight() : imeBottom;
        if (on && keysH == 0) return;   // mid-layout: keep last pose
        if (keysH > 0) {
            if (!on) sawIme = true;   // the system keyboard is open
            android.widget.FrameLayout.LayoutParams lp =
                    (android.widget.FrameLayout.LayoutParams) bar.getLayoutParams();
            float d = Ui.dp(getContext());
            // centred, at most 980dp wide, between the side insets
            int side = (int) Math.max(12 * d, (getWidth() - navLeft - navRight - 980 * d) / 2f);
            lp.setMargins(navLeft + side,
                    0, navRight + side, keysH + (int) (8 * d));
            bar.setLayoutParams(lp);
        } else if (sawIme) {
            // The system keyboard we saw open has closed: close the typing
            // surface too.
            closeBar();
        }
    }

    private void openBar() {
        if (bar.getVisibility() == VISIBLE) return;
        // Each opening starts with no keyboard seen, so a stale flag can't close the new session.
        sawIme = false;
        barNote(null);
        dim.setVisibility(VISIBLE);
        bar.setVisibility(VISIBLE);
        bar.bringToFront();
        // fade in
        bar.setAlpha(0f);
        bar.animate().alpha(1f).setDuration(140).start();
        barFollowKeyboard();
    }

    private void closeBar() {
        sawIme = false;
        bar.setVisibility(GONE);
        dim.setVisibility(GONE);
        keys.setVisibility(GONE);
        // back to the in-game keys for the next field tap
        id.setShowSoftInputOnFocus(false);
        pw.setShowSoftInputOnFocus(false);
        id.clearFocus();
        pw.clearFocus();
        // Focus returns to the card so no edit keeps it.
        requestFocus();
    }

    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // caption sizes follow the design scale
        post(new Runnable() {
            public void run() {
                float s = screen.scale();
                // The size is 25 design units, e.g. 12.5px at scale 0.5.
                idShow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * s);
                pwShow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * s);
                error.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * s);
            }
        });
    }

    private static EditText field(Context c, String hint, boolean password) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(0xFF7D869C);
        e.setTextColor(0xFFF1E6CC);
        e.setSingleLine(true);
        e.setBackground(null);
        e.setPadding(0, 0, 0, 0);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setInputType(InputType.TYPE_CLASS_TEXT
                | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                  | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        e.setTypeface(Typeface.SERIF);
        e.setImeOptions((password ? EditorInfo.IME_ACTION_DONE
                : EditorInfo.IME_ACTION_NEXT)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        return e;
    }

    // ---------- register panel placement above the live keyboard ----------

    private void placeRegister() {
        if (register.getVisibility() != VISIBLE) return;
        // This uses the in-game keys' height or the system inset, depending on which keyboard the
        // panel uses.
        int keysH = register.keysUp() ? keys.getHeight() : imeBottom;
        float d = Ui.dp(getContext());
        // ride right above the keys
        final float gap = (keysH > 0 ? 6 : 10) * d;
        boolean tuck = keysH > 0;
        register.typing(tuck);
        // full width between the side insets while typing, else a centred
        // panel
        int w = (int) (tuck ? getWidth() - navLeft - navRight - 24 * d
                : Math.min(620 * d, getWidth() * 0.62f));
        // For example, a 1080px height with 400px of keys at 2px per dp gives gap 12 and h 668.
        // The panel is then 656px tall from top 12, ending 12px above the keys. It is never
        // shorter than 120dp.
        int h = (int) (getHeight() - keysH - gap);
        LayoutParams lp = new LayoutParams(
                w, Math.max((int) (120 * d), h - (int) gap),
                Gravity.TOP | Gravity.LEFT);
        lp.topMargin = (int) gap;
        // While typing the panel spans the full width between the insets with 12dp margins.
        // Otherwise it is centred.
        lp.leftMargin = tuck ? navLeft + (int) (12 * d) : (getWidth() - w) / 2;
        register.setLayoutParams(lp);
        register.bringToFront();
        // The in-game keys must stay above the panel they type into.
        if (register.keysUp()) keys.bringToFront();
    }

    boolean isRegisterOpen() { return register.getVisibility() == VISIBLE; }

    /** Back closes the typing surface (when the register panel isn't
     * open), else the register panel; false when neither was open. */
    boolean back() {
        if (isTyping() && register.getVisibility() != VISIBLE) {
            closeTyping();
            return true;
        }
        if (register.getVisibility() == VISIBLE) {
            register.close();
            return true;
        }
        return false;
    }

    private void focus(final EditText e) {
        // open the bar, focus the field and aim the keyboard at it
        openBar();
        e.requestFocus();
        // The caret goes to the end of any existing text.
        e.setSelection(e.length());
        keyTarget(e);
        // The system keyboard is opened explicitly only for a field set to use it.
        if (e.getShowSoftInputOnFocus()) openKeyboard(e);
    }

    private void submit() {
        // one round-trip at a time: a login in flight ignores further taps
        if (busy) return;
        String u = id.getText().toString().trim();
        String p = pw.getText().toString();
        // The username is trimmed, while the password is used exactly as typed, spaces included.
        if (u.isEmpty() || p.isEmpty()) {
            error.setText(u.isEmpty() ? "Enter your username." : "Enter your password.");
            error.setVisibility(VISIBLE);
            // back to the field the message names, with the message in the bar
            focus(u.isEmpty() ? id : pw);
            // This must follow focus(), because opening a closed bar resets the note to its
            // default text.
            barNote(error.getText().toString());
            shake();
            return;
        }
        closeKeyboard();
        closeBar();
        // remember the choice before handing over
        if (rememberOn) SavedLogin.save(getContext(), u, p);
        else SavedLogin.forget(getContext());
        busy = true;
        // Safety valve: re-arm after a while.
        login.postDelayed(new Runnable() {
            public void run() { busy = false; }
        }, 2500);
        AvatarPicker.account(u, p);
        CylavikActivity.nativeLogin(u, p, rememberOn, false);
    }

    private void shake() {
        error.animate().translationX(12 * Ui.dp(getContext())).setDuration(50)
                .withEndAction(new Runnable() {
                    public void run() {
                        error.animate().translationX(0).setDuration(120).start();
                    }
                }).start();
        performHapticFeedback(HapticFeedbackConstants.REJECT);
    }

    /** Host shows the card: prefill the account, apply the length limits
     * and drop any stale error.
     */
    void show(String user, boolean remembered, int maxUser, int maxPass) {
        TestLoop.login(this);
        // A limit is applied only when positive, and it replaces any filters already set; 0 keeps
        // the previous ones.
        if (maxUser > 0) id.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxUser)});
        if (maxPass > 0) pw.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxPass)});
        // prefill from our saved login, else from the given user name
        boolean mine = SavedLogin.isOn(getContext());
        if (mine) {
            // Only empty fields are prefilled, so text already typed survives a re-show.
            if (id.length() == 0) id.setText(SavedLogin.user(getContext()));
            if (pw.length() == 0) pw.setText(SavedLogin.password(getContext()));
        } else if (id.length() == 0 && user != null) {
            id.setText(user);
        }
        rememberOn = mine || remembered;
        remember.invalidate();
        if (pwShown) setPwShown(false);   // each visit opens MASKED
        refreshShown();
        busy = false;
        error.setVisibility(GONE);
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            requestFocus();
            // Fade rather than pop.
            animate().cancel();
            setAlpha(0f);
            animate().alpha(1f).setDuration(220).withEndAction(new Runnable() {
                // The end action pins full opacity.
                public void run() { setAlpha(1f); }
            }).start();
            // Safety net: a cancelled animation must never leave us invisible.
            postDelayed(new Runnable() {
                public void run() {
                    if (getVisibility() == VISIBLE && getAlpha() < 1f) {
                        animate().cancel();
                        setAlpha(1f);
                    }
                }
            }, 600);
        }
    }

    void hide() {
        closeKeyboard();
        // the typed password doesn't outlive the card
        pw.setText("");
        closeBar();
        // The artwork's vertical offset is reset.
        screen.setTranslationY(0);
        // Only an open panel closes: its close sends 63, which must follow a 62.
        if (isRegisterOpen()) register.close();
        setVisibility(GONE);
    }

    private void openKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding by window token works whichever child has focus.
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    // ---------- tap target with press feedback ----------

    private abstract static class Tap extends View {
        /**
         * A tint of 0 means no press feedback.
         */
        private final int pressTint;
        Tap(Context c, int pressTint) {
            super(c);
            this.pressTint = pressTint;
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { tap(); }
            });
        }

        public boolean onTouchEvent(MotionEvent e) {
            // tinted while pressed
            if (pressTint != 0) {
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) {
                    // The corner radius is 12% of the height, e.g. 7.2px on a 60px target.
                    setBackground(Ui.box(pressTint, 0, getHeight() * 0.12f, 0));
                } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                    setBackground(null);
                }
            }
            // super still handles the click, which calls tap().
            return super.onTouchEvent(e);
        }
        abstract void tap();
    }
}
