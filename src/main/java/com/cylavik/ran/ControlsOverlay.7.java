package com.cylavik.ran;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlsOverlay extends FrameLayout {

    private final float dp;
    private final float scale;
    private EditLayer editor;
    private final List<View> custom = new ArrayList<>();
    private final HashMap<View, String> pieceName = new HashMap<>();
    private final HashMap<View, int[]> base = new HashMap<>();
    private final HashMap<View, View> follows = new HashMap<>();
    /**
     * Starting at -1 makes the first sendPieces call always send both boxes, because the fifth
     * value is 0 to 2.
     */
    private final float[][] pieceSent = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
    private final float alpha;
    private boolean hidden = false;
    private final LinkedHashMap<String, TextView> tiles = new LinkedHashMap<>();
    private final ArrayList<String> menuOrder = new ArrayList<>();
    private boolean arranging;
    private LinearLayout menu;
    private GridLayout menuGrid;
    private TextView pickedTile;
    private TextView menuTitle;
    private TextView menuArrange;
    private TextView menuReset;
    private final float[] topSent = new float[4];
    private View help;
    private final float[] questSent = new float[4];
    private HudViews.Party party;
    private ChatLog chatLog;
    private QuestTracker questTracker;

    private void showMenu(boolean on) {
        // Leaving arrange mode first clears a half-made pick and resets the menu title before the
        // menu hides.
        if (!on && arranging) arrange(false);
        menu.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) menu.bringToFront();
    }

    /**
     * Every key in order must be a key of tiles.
     */
    private void placeTiles(List<String> order) {
        menuOrder.clear();
        menuOrder.addAll(order);
        menuGrid.removeAllViews();
        for (String key : order) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = (int) (48 * dp); lp.height = (int) (40 * dp);
            lp.setMargins((int) (2*dp), (int) (2*dp), (int) (2*dp), (int) (2*dp));
            menuGrid.addView(tiles.get(key), lp);
        }
    }

    private void arrange(boolean on) {
        arranging = on;
        if (pickedTile != null) {
            pickedTile.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 12 * dp, 1 * dp));
            pickedTile = null;
        }
        menuTitle.setText(on ? "Tap two tiles to swap" : "Menu");
        menuArrange.setText(on ? "Done" : "Arrange");
        menuReset.setVisibility(on ? View.VISIBLE : View.GONE);
        for (TextView tile : tiles.values()) tile.setAlpha(on ? 0.85f : 1f);
    }

    /**
     * The first tap marks a tile, and the second tap swaps the two tiles. Tapping the same tile
     * twice only clears the mark.
     */
    private void pickTile(TextView tile) {
        TextView first = pickedTile;
        if (first == null) {
            pickedTile = tile;
            tile.setAlpha(1f);
            tile.setBackground(Ui.box(0x55E8C46A, 0xFFE8C46A, 12 * dp, 2 * dp));
            return;
        }
        first.setBackground(Ui.box(0x22FFFFFF, 0x55E8C46A, 12 * dp, 1 * dp));
        first.setAlpha(0.85f);
        pickedTile = null;
        if (first == tile) return;
        String a = null, b = null;
        for (Map.Entry<String, TextView> e : tiles.entrySet()) {
            if (e.getValue() == first) a = e.getKey();
            if (e.getValue() == tile) b = e.getKey();
        }
        int ia = menuOrder.indexOf(a), ib = menuOrder.indexOf(b);
        // A tile whose key is not in the current order leaves the order unchanged.
        if (ia < 0 || ib < 0) return;
        ArrayList<String> next = new ArrayList<>(menuOrder);
        // For example, the order A,B,C with A then C picked becomes C,B,A. It is saved as one key
        // per line.
        next.set(ia, b); next.set(ib, a);
        placeTiles(next);
        StringBuilder layout = new StringBuilder();
        for (String key : next) layout.append(layout.length() > 0 ? "\n" : "").append(key);
        prefs().edit().putString("menuOrder", layout.toString()).apply();
        for (TextView t : tiles.values()) t.setAlpha(0.85f);
    }

    private PieceView twPiece;
    private PieceView feedPiece;
    private View[] topRow;

    /**
     * A following piece resolves to its leader. Any other view, including null, resolves to
     * itself.
     */
    private View lead(View v) {
        View l = v == null ? null : follows.get(v);
        return l != null ? l : v;
    }

    /**
     * This sends the union of the visible top-row buttons as fractions of the overlay size.
     * Changes of 0.002 or less are not sent again.
     */
    private void sendTopButtons() {
        int W = getWidth(), H = getHeight();
        sendPieces(W, H);
        View[] row = topRow;
        if (row == null || W <= 0 || H <= 0) return;
        float l = 1e9f, t = 1e9f, r = -1e9f, b = -1e9f;
        for (View v : row) {
            if (v == null || v.getWidth() <= 0) continue;
            // The half sizes include view scale, but the centre uses the unscaled size, so scaling
            // grows a button about its centre. For example, x 100, width 40 and scale 1.5 give 90
            // to 150.
            float hw = v.getWidth() * v.getScaleX() * 0.5f;
            float hh = v.getHeight() * v.getScaleY() * 0.5f;
            float cx = v.getX() + 0.5f * v.getWidth();
            float cy = v.getY() + 0.5f * v.getHeight();
            l = Math.min(l, cx - hw); r = Math.max(r, cx + hw);
            t = Math.min(t, cy - hh); b = Math.max(b, cy + hh);
        }
        float[] q = new float[4];
        // A hidden or unmeasured tracker leaves an all-zero box. Since questSent also starts at
        // zero, nothing is sent until the tracker first appears.
        if (questTracker != null && questTracker.getVisibility() == View.VISIBLE && questTracker.getWidth() > 0) {
            q[0] = questTracker.getX() / W;
            q[1] = questTracker.getY() / H;
            q[2] = (questTracker.getX() + questTracker.getWidth()) / W;
            q[3] = (questTracker.getY() + questTracker.getHeight()) / H;
        }
        boolean qsame = true;
        for (int i = 0; i < 4; i++) if (Math.abs(q[i] - questSent[i]) > 0.002f) qsame = false;
        if (!qsame) {
            System.arraycopy(q, 0, questSent, 0, 4);
            CylavikActivity.nativeQuestBox(q[0], q[1], q[2], q[3]);
        }
        // With no laid-out button in the row, the last sent box stays in effect.
        if (r <= l) return;
        float[] box = {l / W, t / H, r / W, b / H};
        boolean same = true;
        for (int i = 0; i < 4; i++) if (Math.abs(box[i] - topSent[i]) > 0.002f) same = false;
        if (same) return;
        System.arraycopy(box, 0, topSent, 0, 4);
        CylavikActivity.nativeTopButtons(box[0], box[1], box[2], box[3]);
    }

    /**
     * The position of v in custom is the number in every "hud<i>x/y/s/h" preference key, so the
     * order of customizable calls fixes which saved offsets belong to which piece. Reordering
     * those calls moves saved layouts onto other pieces. The layout params must already be
     * FrameLayout.LayoutParams.
     */
    private void customizable(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        base.put(v, new int[]{lp.leftMargin, lp.topMargin, lp.width, lp.height});
        custom.add(v);
        applyCustom(v);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("controls", 0);
    }

    private boolean userHidden(View piece) {
        int i = custom.indexOf(lead(piece));
        return i >= 0 && prefs().getBoolean("hud" + i + "h", false);
    }

    /**
     * Saved x and y are offsets as fractions of the screen size, and s is a scale. For example, dx
     * 0.1 on a 2000 px wide screen moves the piece 200 px. A piece that follows another uses its
     * leader's index, so it takes the leader's offset and hidden flag but keeps scale 1.
     */
    private void applyCustom(View v) {
        int i = custom.indexOf(lead(v));
        int[] b = base.get(v);
        if (i < 0 || b == null) return;
        SharedPreferences p = prefs();
        float dx = p.getFloat("hud" + i + "x", 0f);
        float dy = p.getFloat("hud" + i + "y", 0f);
        float s = p.getFloat("hud" + i + "s", 1f);
        if (lead(v) != v) s = 1f;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.width = Math.max(8, Math.round(b[2] * s));
        lp.height = Math.max(8, Math.round(b[3] * s));
        // Scaling keeps the base centre fixed. A 100 px base at s 1.5 becomes 150 px wide, and its
        // margin moves 25 px left.
        lp.leftMargin = Math.round(b[0] + (b[2] - lp.width) / 2f + dx * screenW());
        lp.topMargin  = Math.round(b[1] + (b[3] - lp.height) / 2f + dy * screenH());
        // Clamping keeps at least half of the piece on screen. The margin stays between -width/2
        // and screen width minus width/2.
        lp.leftMargin = Math.max(-lp.width / 2, Math.min((int) screenW() - lp.width / 2, lp.leftMargin));
        lp.topMargin  = Math.max(-lp.height / 2, Math.min((int) screenH() - lp.height / 2, lp.topMargin));
        v.setLayoutParams(lp);
        if (v == chatLog) chatLog.setScale(s);
        // This only hides a piece outside edit mode, and it never makes one visible again.
        if (editor == null && p.getBoolean("hud" + i + "h", false)) v.setVisibility(View.GONE);
        // Followers of v are laid out again after their leader moves. The follows map must not
        // form a cycle, or this recursion never ends.
        for (Map.Entry<View, View> e : follows.entrySet()) {
            if (e.getValue() == v && custom.contains(e.getKey())) applyCustom(e.getKey());
        }
    }

    /**
     * The native piece id is idx + 1: twPiece is 1 and feedPiece is 2. The fifth value is 2 when
     * the user hid the piece, 1 when it is moved or scaled, and 0 when it is at its default. Boxes
     * come from layout params as fractions of the overlay size. feedPiece must be set whenever
     * twPiece is.
     */
    private void sendPieces(int W, int H) {
        if (twPiece == null || W <= 0 || H <= 0) return;
        PieceView[] aux = {twPiece, feedPiece};
        for (int idx = 0; idx < 2; idx++) {
            PieceView v = aux[idx];
            int i = custom.indexOf(v);
            SharedPreferences p = prefs();
            boolean moved = i >= 0 && (p.getFloat("hud" + i + "x", 0f) != 0f
                    || p.getFloat("hud" + i + "y", 0f) != 0f
                    || p.getFloat("hud" + i + "s", 1f) != 1f);
            int vis = userHidden(v) ? 2 : moved ? 1 : 0;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            float[] box = {lp.leftMargin / (float) W, lp.topMargin / (float) H,
                    (lp.leftMargin + lp.width) / (float) W, (lp.topMargin + lp.height) / (float) H, vis};
            boolean same = true;
            for (int j = 0; j < 5; j++) if (Math.abs(box[j] - pieceSent[idx][j]) > 0.002f) same = false;
            if (!same) {
                System.arraycopy(box, 0, pieceSent[idx], 0, 5);
                CylavikActivity.nativeHudPiece(idx + 1, box[0], box[1], box[2], box[3], vis);
            }
        }
    }

    /**
     * Names and pieces are added together, so the dialog's item index matches the hidden list. A
     * piece with no stored name is listed by its 1-based index.
     */
    private void showHiddenList() {
        ArrayList<View> hidden = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < custom.size(); i++) {
            View piece = custom.get(i);
            if (prefs().getBoolean("hud" + i + "h", false)) {
                hidden.add(piece);
                String n = pieceName.get(piece);
                names.add(n != null ? n : "Button " + (i + 1));
            }
        }
        if (hidden.isEmpty()) {
            Toast.makeText(getContext(), "Nothing is hidden.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Hidden pieces - tap one to show it")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        View piece = hidden.get(which);
                        int i = custom.indexOf(piece);
                        if (i < 0) return;
                        prefs().edit().putBoolean("hud" + i + "h", false).apply();
                        piece.setVisibility(View.VISIBLE);
                        // This restores the normal alpha, replacing the 0.25 that edit mode gives
                        // hidden pieces.
                        piece.setAlpha(alpha);
                        if (editor != null) editor.refreshChosen();
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * A second call does nothing while the editor is open. Hidden pieces are shown at 0.25 alpha
     * so they can be found and shown again. The party view's visibility is not touched here.
     */
    void startEdit() {
        if (editor != null) return;
        PieceView.editing = true;
        showMenu(false);
        if (hidden) setHidden(false);
        for (View v : custom) {
            if (v == party) continue;
            v.setVisibility(View.VISIBLE);
            v.setAlpha(userHidden(v) ? 0.25f : alpha);
        }
        editor = new EditLayer(getContext());
        addView(editor, new FrameLayout.LayoutParams(-1, -1));
    }

    private void exportLayout() {
        try {
            if (!(getContext() instanceof Activity)) return;
            File f = new File(MobileSettings.gameDir((Activity) getContext()), "hud-layout.txt");
            StringBuilder sb = new StringBuilder();
            sb.append("screen ").append((int) screenW()).append(' ')
              .append((int) screenH()).append(" scale ").append(scale).append('\n');
            SharedPreferences p = prefs();
            for (int i = 0; i < custom.size(); i++) {
                View v = custom.get(i);
                int[] b = base.get(v);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                String n = pieceName.get(v);
                sb.append(i).append('\t')
                  .append(n != null ? n : v.getClass().getSimpleName()).append('\t')
                  .append(b == null ? "-" : b[0] + "," + b[1] + "," + b[2] + "," + b[3]).append('\t')
                  .append(lp.leftMargin).append(',').append(lp.topMargin).append(',')
                  .append(lp.width).append(',').append(lp.height).append('\t')
                  .append(p.getFloat("hud" + i + "x", 0f)).append(',')
                  .append(p.getFloat("hud" + i + "y", 0f)).append(',')
                  .append(p.getFloat("hud" + i + "s", 1f)).append('\t')
                  .append(p.getBoolean("hud" + i + "h", false) ? "hidden" : "shown")
                  .append('\n');
            }
            FileOutputStream o = new FileOutputStream(f);
            o.write(sb.toString().getBytes("UTF-8"));
            o.close();
        } catch (Exception e) {}
    }

    /**
     * Clearing the static editing flag comes before the invalidates so both pieces redraw in
     * normal mode.
     */
    private void endEdit() {
        if (editor == null) return;
        PieceView.editing = false;
        if (twPiece != null) { twPiece.invalidate(); feedPiece.invalidate(); }
        removeView(editor);
        editor = null;
        for (View v : custom) {
            v.setAlpha(alpha);
            if (v != party) v.setVisibility(userHidden(v) ? View.GONE : View.VISIBLE);
        }
        // The file is rewritten on every edit end. It holds a header line, then one tab-separated
        // line per piece index.
        exportLayout();
    }

    private void showHelp() {
        // The help sheet is built once and only shown again after that.
        if (help != null) { help.setVisibility(View.VISIBLE); help.bringToFront(); return; }
        Context c = getContext();
        FrameLayout scrim = new FrameLayout(c);
        scrim.setBackgroundColor(0x99000000);
        // A clickable scrim keeps taps from reaching the controls under the help card.
        scrim.setClickable(true);

        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.box(0x93141B2D, 0xFFE8C46A, 20 * dp, 2 * dp));
        int up = (int) (22 * dp);
        card.setPadding(up, up, up, up);
        card.addView(Ui.text(c, "How to play", 22, 0xFFE8C46A, true));

        String[][] rows = {
            {"Tap", "talk to an NPC, attack a monster, pick up an item (walk with the stick)"},
            {"Hold", "on a player: their menu"},
            {"One finger", "drag on the world to turn the camera; two fingers pinch to zoom"},
            {"ATK", "attacks the nearest monster"},
            {"1 - 6", "tap a skill: it hits your target, or the nearest monster"},
            {"", "buffs and heals go on you (the arrows button: skills 7 - 0)"},
            {"Q W E", "your item slots (potions)"},
            {"\u2630 Menu", "bag, character, skills, quests, map, settings"},
        };
        for (String[] row : rows) {
            LinearLayout r = new LinearLayout(c);
            r.setPadding(0, (int) (8 * dp), 0, 0);
            TextView key = Ui.text(c, row[0], 15, 0xFFF2F2F2, true);
            key.setMinWidth((int) (120 * dp));
            r.addView(key);
            r.addView(Ui.text(c, row[1], 15, 0xFFA9B0C2, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(r);
        }
        Button ok = Ui.button(c, "Got it", true);
        LinearLayout.LayoutParams ob = new LinearLayout.LayoutParams(-2, -2);
        ob.topMargin = (int) (18 * dp);
        ob.gravity = Gravity.END;
        card.addView(ok, ob);

        ScrollView sc = new ScrollView(c);
        sc.addView(card);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                (int) Math.min(560 * dp, getResources().getDisplayMetrics().widthPixels * 0.9f),
                -2, Gravity.CENTER);
        scrim.addView(sc, cp);
        ok.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            help.setVisibility(View.GONE);
            getContext().getSharedPreferences("controls", 0)
                    .edit().putBoolean("helpSeen", true).apply();
        }});
        help = scrim;
        addView(scrim, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * x and y are screen coordinates. A visible help sheet claims every touch. During editing the
     * full-size edit layer is a visible child, so every point hits.
     */
    boolean hitsControl(float x, float y) {
        if (getVisibility() != View.VISIBLE) return false;
        if (help != null && help.getVisibility() == View.VISIBLE) return true;
        int[] loc = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != View.VISIBLE || c == help) continue;
            c.getLocationOnScreen(loc);
            if (x >= loc[0] && x < loc[0] + c.getWidth()
                    && y >= loc[1] && y < loc[1] + c.getHeight()) return true;
        }
        return false;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int l = 0, t = 0, r = 0, b = 0;
        // Each side uses the larger of the cutout safe inset and the navigation bar. The status
        // bar counts only in multi-window mode when CylavikActivity.picW is not positive, and it
        // never adds to the bottom.
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            DisplayCutout cut = insets.getDisplayCutout();
            l = cut.getSafeInsetLeft(); t = cut.getSafeInsetTop();
            r = cut.getSafeInsetRight(); b = cut.getSafeInsetBottom();
        }
        if (Build.VERSION.SDK_INT >= 30) {
            Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
            l = Math.max(l, nav.left); t = Math.max(t, nav.top);
            r = Math.max(r, nav.right); b = Math.max(b, nav.bottom);
        }
        if (Build.VERSION.SDK_INT >= 30
                && getContext() instanceof Activity
                && ((Activity) getContext()).isInMultiWindowMode()
                && CylavikActivity.picW <= 0) {
            Insets sb = insets.getInsets(WindowInsets.Type.statusBars());
            l = Math.max(l, sb.left); t = Math.max(t, sb.top);
            r = Math.max(r, sb.right);
        }
        setPadding(l, t, r, b);
        int sw = (int) screenW();
        // The native side gets only the left inset, as a fraction of screen width.
        if (sw > 0) CylavikActivity.nativeHudInset(l / (float) sw);
        return super.onApplyWindowInsets(insets);
    }

    /** Layout params that fill the parent. */
    static ViewGroup.LayoutParams fill() {
        // Minus one in both dimensions means MATCH_PARENT.
        return new ViewGroup.LayoutParams(-1, -1);
    }

    /** Layer laid over the HUD while its pieces are being arranged. */
    private final class EditLayer extends FrameLayout {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private View chosen;
        private boolean allSkills = false;
        private final TextView[] slotState = new TextView[3];
        private View grabbed;
        private float downX, downY, startDx, startDy;

        EditLayer(Context context) {
            super(context);
        }

        void refreshChosen() {
            invalidate();
        }
    }

    private boolean emptySlot(Ui.RoundButton slot, MotionEvent e, int i, String action) {
        return true;
    }
}
