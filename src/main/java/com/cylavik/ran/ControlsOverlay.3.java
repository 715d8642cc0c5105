package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class ControlsOverlay extends FrameLayout {

    /* Icon of every hud/quick-slot icon, keyed by (kind<<32)|id. */
    static final HashMap<Long, Bitmap> ICONS = new HashMap<Long, Bitmap>();
    /* Slot contents from the last hudState(), read by a settings grid. */
    static int[] qsSkill = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    static int[] qsItem  = {-1,-1,-1,-1,-1,-1};
    static int qsPage;                            // hud page the qsSkill/qsItem above belong to
    static int shownPage() { return qsPage; }     // which hud page is currently shown
    /* Run whenever the quick-slot contents or page change. */
    static Runnable onSlots;

    private final float dp, scale, alpha;
    private final Ui.RoundButton[] skills = new Ui.RoundButton[10];
    private final Ui.RoundButton[] items = new Ui.RoundButton[6];
    /* What occupies each slot, from hudState(); -1 is empty. */
    private int[] hudSkill = {-1,-1,-1,-1,-1,-1,-1,-1, -1,-1}, hudItem = {-1,-1,-1,-1,-1,-1};
    /* Key codes sent for the ten skill slots: 1..9, then 0. */
    private static final int[] SKILL_KEYS = {8, 9, 10, 11, 12, 13, 14, 15, 16, 7};
    private final List<View> game = new ArrayList<View>(); // game HUD views
    private AutoBar autoBar;
    private Ui.RoundButton pageButton, chatBubble, chatView, runButton, questButton;
    private SideTab peaceTab;
    private ChatLog chatLog;
    private QuestTracker questTracker;
    private TextView walkStop;   // "Going to X" banner with a STOP tap
    private int chatUnread = 0;
    private boolean hidden = false;                                  // whole HUD hidden
    private int skillPage = 0; // page shown on the page button
    private int lastSkill = -1;
    private int leftWin = 1;

    void hudPeace(boolean peaceful) {
        if (peaceTab != null)
            peaceTab.set(ActionIcons.get(peaceful ? 5 : 6, 160), peaceful ? "PEACE" : "BATTLE");
    }

    void chatLine(String text, int mode) {
        if (chatLog != null) chatLog.add(text, mode);
        if (chatBubble != null && text != null && !text.trim().isEmpty() && !CylavikActivity.chatShown()) {
            chatUnread++;
            chatBubble.setBadge(chatUnread > 99 ? "99+" : String.valueOf(chatUnread));
        }
    }

    void chatRead() {   // the panel opened: the messages are seen
        chatUnread = 0;
        if (chatBubble != null) chatBubble.setBadge("");
    }

    void chatTyping(boolean typing) {
        if (chatLog != null) chatLog.setTyping(typing);
    }

    private int chatMode = 0;
    private void sendChatMode() { CylavikActivity.nativeCommand(10 + (chatMode == 3 ? 0 : chatMode)); if (chatLog != null) chatLog.setMode(chatMode); chatView.icon(chatMode == 1 ? Ui.IconType.EYE_OFF : Ui.IconType.EYE); chatView.setAlpha(chatMode == 1 ? 0.55f : chatMode == 2 ? 1.0f : 0.75f); chatView.invalidate(); }

    void questTracker(String info) {
        if (questTracker != null) {
            questTracker.show(info);
            if (hidden || leftWin != 1 || userHidden(questTracker)) questTracker.setVisibility(GONE);
        }
        walkStop(info);
    }

    /* Shows a "Going to X" banner with a STOP tap for the tracker's "N" line; hides it when there is none. */
    private void walkStop(String info) {
        String dest = null;
        if (info != null) for (String ln : info.split("\n")) if (ln.startsWith("N\t")) { dest = ln.substring(2).replace('\u0001', ' ').trim(); break; }
        if (dest == null) { if (walkStop != null) walkStop.setVisibility(GONE); return; }
        if (walkStop == null) {
            Context ctx = getContext();
            walkStop = new TextView(ctx);
            walkStop.setTextColor(Color.WHITE);
            walkStop.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            walkStop.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenH() * 0.034f);
            walkStop.setGravity(Gravity.CENTER);
            walkStop.setSingleLine(true);
            walkStop.setEllipsize(TextUtils.TruncateAt.END);
            walkStop.setMaxWidth((int) (screenW() * 0.50f));
            int ph = (int) (screenH() * 0.030f), pv = (int) (screenH() * 0.014f);
            walkStop.setPadding(ph, pv, ph, pv);
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFD8583C, 0xFF8A2E1E});
            bg.setCornerRadius(screenH() * 0.05f);
            bg.setStroke(Math.max(1, (int) (dp * 1.5f)), 0xFFFFC2B0);
            walkStop.setBackground(bg);
            Ui.pressEffect(walkStop);
            walkStop.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { CylavikActivity.nativeText(252, "0"); walkStop.setVisibility(GONE); }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = (int) (screenH() * 0.16f);
            addView(walkStop, lp);
        }
        walkStop.setText("\u25A0  STOP   \u00B7   Going to " + dest);
        walkStop.setVisibility(VISIBLE);
        walkStop.bringToFront();
    }

    // Size of the game picture, or of the display while it is not known.
    private float screenW() { return CylavikActivity.picW > 0 ? CylavikActivity.picW : getResources().getDisplayMetrics().widthPixels; }
    private float screenH() { return CylavikActivity.picH > 0 ? CylavikActivity.picH : getResources().getDisplayMetrics().heightPixels; }

    /* A game-HUD control whose diameter is a fraction of the view HEIGHT, placed so the
       circle's centre lands on (fx,fy) as a fraction of the view. */
    private void placeAt(View v, float fx, float fy, float diaF) {
        int d = (int) (diaF * scale * screenH());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(d, d, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = (int) (fx * screenW() - d / 2f);
        lp.topMargin  = (int) (fy * screenH() - d / 2f);
        v.setAlpha(alpha); addView(v, lp); game.add(v); customizable(v);
    }

    /* Layout for a view at fractional bounds of the screen. */
    private FrameLayout.LayoutParams rectParams(float x0, float y0, float x1, float y1) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) ((x1 - x0) * screenW()), (int) ((y1 - y0) * screenH()), Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = (int) (x0 * screenW()); lp.topMargin = (int) (y0 * screenH());
        return lp;
    }
    private void placeRect(View v, float x0, float y0, float x1, float y1) {
        v.setAlpha(alpha); addView(v, rectParams(x0, y0, x1, y1)); game.add(v); customizable(v);
    }

    private FrameLayout.LayoutParams lp(float dpSize, int gravity, float mx, float my) {
        int sz = (int) (dpSize * scale * dp);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sz, sz, gravity);
        int x = (int) (mx * scale * dp), y = (int) (my * scale * dp);
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) p.rightMargin = x; else p.leftMargin = x;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) p.bottomMargin = y;
        else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) p.topMargin = y;
        else p.topMargin = y;
        return p;
    }

    private void place(View v, float dpSize, int gravity, float mx, float my) {
        v.setAlpha(alpha); addView(v, lp(dpSize, gravity, mx, my)); game.add(v);
    }

    /* A press-and-hold button that sends the real keypress to the game. */
    private Ui.RoundButton key(final Ui.RoundButton b, final int code) {
        b.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return press(b, e, code); }
        });
        return b;
    }

    /* An empty item slot does not send its keypress; it is handed to emptySlot() instead. */
    private Ui.RoundButton itemKey(final Ui.RoundButton b, final int code, final int i) {
        b.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (i < hudItem.length && hudItem[i] < 0)
                    return emptySlot(b, e, 37, "Bag: tap an item, then Q W E A S D to put it on a slot");
                return press(b, e, code);
            }
        });
        return b;
    }

    /* Sends key DOWN the instant the finger lands and key UP on release or cancel,
       like holding the real key. */
    private boolean press(final Ui.RoundButton b, MotionEvent e, int code) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                b.setDown(true);
                b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                SDLActivity.onNativeKeyDown(code);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                b.setDown(false);
                SDLActivity.onNativeKeyUp(code);
                break;
        }
        return true;
    }

    /* A full key press: down, then up. */
    private void tap(int code) {
        SDLActivity.onNativeKeyDown(code);
        SDLActivity.onNativeKeyUp(code);
    }

    /* Drag off a skill slot to aim it: a line sets a direction, a reticle sets a point, and
       the skill is cast on release. A tap, or a hold without dragging, casts it at once. */
    private Runnable aimHold;
    private View aimMark;
    private boolean aiming, aimFired;
    private float aimDownX, aimDownY;
    private long aimPreviewAt;
    private boolean aimDir;                               // dragging sets a DIRECTION, not a point
    private float aimAngle;                               // current aim direction, radians on screen
    private View aimLine;
    // Skill commands for a drag: 35 previews a direction, 33 casts along it
    // (the value is the angle in hundredths of a degree).
    private static final int CAST_REQ=33, CAST_PREVIEW=35;

    private boolean aimSkill(final Ui.RoundButton b, MotionEvent e, final int i) {
        final float rxn = e.getRawX(), ryn = e.getRawY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                b.setDown(true);
                b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                aiming = false; aimFired = false; aimDownX = rxn; aimDownY = ryn;
                if (aimHold != null) removeCallbacks(aimHold);
                postDelayed(aimHold = new Runnable() {
                    @Override public void run() {
                        if (aiming || aimFired) return;
                        aimFired = true;                // held still: cast at once
                        tap(SKILL_KEYS[i]);
                    }
                }, 160);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!aiming && !aimFired && Math.hypot(rxn - aimDownX, ryn - aimDownY) > b.getWidth() * 0.7f) {
                    aiming = true;                      // dragged off the slot: aim
                    if (aimHold != null) removeCallbacks(aimHold);
                    b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                if (aiming) {
                    // Near the slot, or over the right side of the screen, the drag sets a
                    // direction; anywhere else it sets a point.
                    boolean dir = Math.hypot(rxn - aimDownX, ryn - aimDownY) < b.getWidth() * 4.5f
                               || rxn > screenW() * 0.62f;
                    aimDir = dir;
                    if (dir) {
                        if (aimMark != null) aimMark.setVisibility(GONE);
                        showAimLine((float) Math.atan2(ryn - aimDownY, rxn - aimDownX));
                        long tMv = SystemClock.uptimeMillis();
                        if (tMv - aimPreviewAt > 120) {     // preview at most every 120 ms
                            aimPreviewAt = tMv;
                            int d100 = (int) Math.round(Math.toDegrees(Math.atan2(ryn - aimDownY, rxn - aimDownX)) * 100);
                            CylavikActivity.nativeSkill(CAST_PREVIEW, i, d100);
                        }
                    } else {
                        if (aimLine != null) aimLine.setVisibility(GONE);
                        showAim(rxn, ryn);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                b.setDown(false);
                if (aimHold != null) removeCallbacks(aimHold);
                if (aimMark != null) aimMark.setVisibility(GONE);
                if (aimLine != null) aimLine.setVisibility(GONE);
                if (aiming && aimDir) {
                    // cast along the final direction
                    int th = (int) Math.round(Math.toDegrees(
                        Math.atan2(ryn - aimDownY, rxn - aimDownX)) * 100);
                    CylavikActivity.nativeSkill(CAST_REQ, i, th);
                } else if (aiming) {
                    int vx = Math.max(0, Math.min(10000, (int) (rxn / screenW() * 10000)));
                    int vy = Math.max(0, Math.min(10000, (int) (ryn / screenH() * 10000)));
                    int xy = (vx << 16) | vy;           // point cast, 0..10000 viewport coords
                    CylavikActivity.nativeSkill(24, i, xy);
                } else if (!aimFired) {
                    tap(SKILL_KEYS[i]);
                }
                aiming = false; aimFired = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                b.setDown(false);
                if (aimHold != null) removeCallbacks(aimHold);
                if (aimMark != null) aimMark.setVisibility(GONE);
                if (aimLine != null) aimLine.setVisibility(GONE);
                aiming = false; aimFired = true;
                break;
        }
        return true;
    }

    /* Shows the aim direction as a line with an arrowhead, drawn from near the
       screen centre along the aim angle. */
    private void showAimLine(float ang) {
        final float dPx = dp;
        aimAngle = ang;
        if (aimLine == null) {
            aimLine = new View(getContext()) {
                private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) {
                    float w = getWidth(), h = getHeight();
                    float x0 = w * 0.5f, y0 = h * 0.52f;        // start, near centre
                    float len = h * 0.38f;
                    float x1 = x0 + (float) Math.cos(aimAngle) * len;
                    float y1 = y0 + (float) Math.sin(aimAngle) * len;
                    p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
                    p.setColor(0x55FF4040); p.setStrokeWidth(14 * dPx);
                    c.drawLine(x0, y0, x1, y1, p);               // soft halo
                    p.setColor(0xEEFF4040); p.setStrokeWidth(4 * dPx);
                    c.drawLine(x0, y0, x1, y1, p);               // the line itself
                    float head = aimAngle, ww = 2.6f;            // small arrowhead barbs at the end
                    float bl = 18 * dPx;
                    c.drawLine(x1, y1, x1 + (float) Math.cos(head + ww) * bl, y1 + (float) Math.sin(head + ww) * bl, p);
                    c.drawLine(x1, y1, x1 + (float) Math.cos(head - ww) * bl, y1 + (float) Math.sin(head - ww) * bl, p);
                }
            };
            aimLine.setClickable(false);
            addView(aimLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        aimLine.setVisibility(VISIBLE); aimLine.invalidate();
    }

    /* Reticle view following the finger (added once, reused). */
    private void showAim(float rx, float ry) {
        final float dPx = dp;
        if (aimMark == null) {
            View v = new View(getContext()) {
                private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) {
                    float w = getWidth(), h = getHeight();
                    float r = Math.min(w, h) / 2f - 2 * dPx;
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3 * dPx);
                    p.setColor(0xEEFF4040);
                    c.drawCircle(w / 2f, h / 2f, r, p);
                    float g = r * 0.4f;
                    c.drawLine(w / 2f, h / 2f - r - 2 * dPx, w / 2f, h / 2f - g, p);
                    c.drawLine(w / 2f, h / 2f + g, w / 2f, h / 2f + r + 2 * dPx, p);
                    c.drawLine(w / 2f - r - 2 * dPx, h / 2f, w / 2f - g, h / 2f, p);
                    c.drawLine(w / 2f + g, h / 2f, w / 2f + r + 2 * dPx, h / 2f, p);
                }
            };
            aimMark = v;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int) (56 * dPx), (int) (56 * dPx));
            addView(v, lp);
        }
        aimMark.setVisibility(VISIBLE);
        aimMark.bringToFront();
        aimMark.setX(rx - aimMark.getLayoutParams().width / 2f);
        aimMark.setY(ry - aimMark.getLayoutParams().height / 2f);
    }

    void setSkillArmed(boolean on) {
        for (int i = 0; i < skills.length; i++) skills[i].setArmed(on && i == lastSkill);
    }

    void hudIcon(int kind, int id, Bitmap b) {  // an icon arrived for a slot
        ICONS.put(((long) kind << 32) | (id & 0xffffffffL), b);
        hudRefresh();
    }
    void hudState(int[] skillId, float[] cool, float[] maxc, int[] itemId, int[] itemQty, boolean an, int page) {
        if (pageButton != null && page != skillPage) { skillPage = page; pageButton.small(String.valueOf(page + 1)); pageButton.invalidate(); }
        hudSkill = skillId; hudItem = itemId;
        boolean changed = page != qsPage || !Arrays.equals(skillId, qsSkill) || !Arrays.equals(itemId, qsItem);
        qsSkill = skillId; qsItem = itemId; qsPage = page; if (changed && onSlots != null) onSlots.run();   // tell an open grid
        for (int i = 0; i < 10 && i < skillId.length; i++) {
            float frac = maxc[i] > 0 ? cool[i] / maxc[i] : 0f;
            skills[i].setCooldown(skillId[i] < 0 ? 0f : frac, skillId[i] < 0 ? 0f : cool[i]);
        }
        for (int i = 0; i < items.length && i < itemId.length; i++) {
            if (items[i] != null) items[i].setCount(itemId[i] < 0 ? "" : String.valueOf(itemQty[i]));
        }
        autoBar.setOn(an);
        hudRefresh();
    }

    /* The tile shows the action it does (walking -> "Run", running -> "Walk"). */
    void hudRun(boolean walking) {
        if (runButton == null) return;
        runButton.picture(ActionIcons.get(walking ? 2 : 3, 192)).small(walking ? "Run" : "Walk");
        runButton.invalidate();
    }

    private TextView rideButton;
    /* 0 hides the button, 2 shows "GET OFF", any other state "RIDE". */
    void hudVehicle(int state) {
        if (rideButton == null) {
            if (state == 0) return;
            Context ctx = getContext();
            float d = ctx.getResources().getDisplayMetrics().density;
            rideButton = new TextView(ctx);
            rideButton.setTextColor(0xFFF2E3B8);
            rideButton.setTextSize(14);
            rideButton.setTypeface(Typeface.DEFAULT_BOLD);
            rideButton.setGravity(Gravity.CENTER);
            rideButton.setPadding((int) (14 * d), (int) (6 * d), (int) (14 * d), (int) (6 * d));
            rideButton.setBackground(Ui.box(0xE0141820, 0xFFC9A85A, 10 * d, 1.5f * d));
            rideButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { CylavikActivity.nativeText(164, ""); }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
            lp.leftMargin = (int) (Math.max(screenW(), screenH()) * 0.355f);
            lp.topMargin = (int) (Math.min(screenW(), screenH()) * 0.665f);
            addView(rideButton, lp);
        }
        rideButton.setText(state == 2 ? "GET OFF" : "RIDE");
        rideButton.setVisibility(state == 0 ? GONE : VISIBLE);
    }

    void hudQuestAlarm(boolean on) { if (questButton != null) questButton.setDot(on); }

}
