package com.cylavik.ran;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating on-screen controls and their layout editor.
 */
public class ControlsOverlay extends FrameLayout {
    private final Ui.RoundButton[] skills = new Ui.RoundButton[10];
    /**
     * Saved settings are keyed by each piece's index in this list ("hud" + index + x, y, s or h,
     * and "slot" + n + "_hud" + index + the same suffix), so reordering or inserting entries moves
     * stored positions, sizes and hidden flags onto other pieces.
     */
    private final List<View> custom = new ArrayList<>();
    private final float dp;
    private final float alpha;
    private Ui.RoundButton menuButton;

    /** Full-screen layer for moving, resizing, hiding and saving the HUD pieces. */
    private final class EditLayer extends FrameLayout {
        /**
         * chosen is the target of the hide and size controls and stays set between touches.
         * grabbed is set only while a drag is in progress.
         */
        private View chosen;
        private float downX;
        private float downY;
        private View grabbed;
        /**
         * These hold the piece's stored x and y offsets at touch-down, as fractions of the screen
         * size.
         */
        private float startDx;
        private float startDy;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean allSkills = false;
        /**
         * These arrays are indexed by slot number minus one.
         */
        private final TextView[] slotState = new TextView[3];
        private final TextView[] slotLoad = new TextView[3];
        private final TextView[] slotDel = new TextView[3];
        /** Slot waiting for a second tap to confirm deletion; 0 when none. */
        private int delArmed = 0;
        private SeekBar sizeBar;
        private TextView sizePct;
        private TextView allSkillsButton;
        private final TextView hideButton;

        EditLayer(Context context) {
            super(context);
            // A FrameLayout skips its own drawing by default; without this, the invalidate() calls
            // in this class would not redraw the layer itself.
            setWillNotDraw(false);
            setBackgroundColor(1073741824);
            float pictureScale = ServerCard.pictureScale(context);
            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable panelBg = new GradientDrawable();
            panelBg.setColor(-266989274);
            float corner = pictureScale * 10.0F;
            panelBg.setCornerRadius(corner);
            panelBg.setStroke(Math.max(1, Math.round(3.0F * pictureScale)), -7705400);
            panel.setBackground(panelBg);
            // A clickable panel consumes taps that land on it, so they do not fall through to
            // onTouchEvent() and change or grab a piece behind the panel.
            panel.setClickable(true);

            TextView title = Ui.text(context, "HUD Layout", 15.0F, -1, false);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setPadding(Math.round(16.0F * pictureScale), 0, 0, 0);
            GradientDrawable titleBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{-9812560, -12901264});
            titleBg.setCornerRadii(new float[]{corner, corner, corner, corner, 0.0F, 0.0F, 0.0F, 0.0F});
            title.setBackground(titleBg);
            title.setText("HUD Layout      \u2725 drag to move");
            panel.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Math.round(52.0F * pictureScale)));

            // The panel remembers where it was dragged to.
            SharedPreferences pp = ControlsOverlay.this.prefs();
            panel.setTranslationX(pp.getFloat("editPanelX", 0.0F));
            panel.setTranslationY(pp.getFloat("editPanelY", 0.0F));
            LinearLayout barRef = panel;
            title.setOnTouchListener(new View.OnTouchListener() {
                float rx;
                float ry;
                float tx;
                float ty;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates are used because the title moves with the
                            // panel; view-relative coordinates would shift under the finger while
                            // dragging.
                            rx = event.getRawX();
                            ry = event.getRawY();
                            tx = barRef.getTranslationX();
                            ty = barRef.getTranslationY();
                            return true;
                        case MotionEvent.ACTION_MOVE: {
                            // Keep the panel inside the layer while dragging.
                            int width = EditLayer.this.getWidth();
                            int height = EditLayer.this.getHeight();
                            int left = barRef.getLeft();
                            int top = barRef.getTop();
                            // Translation is relative to the panel's laid-out position, so the
                            // limits subtract left. For example, on a 1080 px layer with a 660 px
                            // panel laid out at left 210, x stays within -206..206, keeping a 4 px
                            // margin on both sides.
                            float newX = Math.max(4 - left,
                                    Math.min(width - barRef.getWidth() - 4 - left, tx + event.getRawX() - rx));
                            // Vertically, the top edge may move down to 120 px above the bottom,
                            // so most of the panel can be pushed below the screen.
                            float newY = Math.max(4 - top, Math.min(height - top - 120, ty + event.getRawY() - ry));
                            barRef.setTranslationX(newX);
                            barRef.setTranslationY(newY);
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The position is saved only when the drag ends, not on every move.
                            pp.edit().putFloat("editPanelX", barRef.getTranslationX())
                                    .putFloat("editPanelY", barRef.getTranslationY()).apply();
                            return true;
                        default:
                            return false;
                    }
                }
            });

            int pad = Math.round(14.0F * pictureScale);
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(pad, pad, pad, pad);
            body.addView(Ui.text(context, "Drag a button to move it. Tap one to choose it.", 11.0F, -3554595, false));
            TextView settingsTitle = Ui.text(context, "Layout Settings", 13.0F, -1, false);
            float gap = pictureScale * 6.0F;
            settingsTitle.setPadding(0, pad, 0, Math.round(gap));
            body.addView(settingsTitle);
            body.addView(Ui.text(context, "Button Size", 12.0F, -3554595, false));

            // Size slider: progress 0..200 maps to 50%..250%.
            LinearLayout sizeRow = new LinearLayout(context);
            sizeRow.setGravity(Gravity.CENTER_VERTICAL);
            sizeBar = new SeekBar(context);
            sizeBar.setMax(200);
            sizeBar.setProgressTintList(ColorStateList.valueOf(-6652968));
            sizeBar.setProgressBackgroundTintList(ColorStateList.valueOf(-14015688));
            sizePct = Ui.text(context, "100%", 12.0F, -1, false);
            sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Progress 0..200 becomes 50..250 percent; for example, progress 75 gives 125%
                    // and a scale of 1.25.
                    int percent = progress + 50;
                    EditLayer.this.sizePct.setText(percent + "%");
                    // The fromUser guard matters because showSize() calls setProgress() when a
                    // piece is chosen; without it, just selecting a piece would write its scale
                    // back, and with all skills on it would copy the chosen scale onto every
                    // skill.
                    if (fromUser) {
                        EditLayer.this.setSize(percent / 100.0F);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            sizeRow.addView(sizeBar, new LinearLayout.LayoutParams(0, Math.round(48.0F * pictureScale), 1.0F));
            sizePct.setSingleLine(true);
            sizePct.setGravity(Gravity.END);
            sizeRow.addView(sizePct, new LinearLayout.LayoutParams(Math.round(100.0F * pictureScale),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            body.addView(sizeRow);

            allSkillsButton = barButton(context, "All skills: OFF", () -> EditLayer.this.toggleAllSkills());
            body.addView(allSkillsButton);
            hideButton = barButton(context, "Hide", () -> EditLayer.this.toggleHide());
            body.addView(hideButton);
            body.addView(barButton(context, "Hidden pieces", () -> ControlsOverlay.this.showHiddenList()));

            TextView layoutsTitle = Ui.text(context, "MY LAYOUTS", 13.0F, -14489857, true);
            float smallGap = 4.0F * pictureScale;
            layoutsTitle.setPadding(0, pad, 0, Math.round(smallGap));
            body.addView(layoutsTitle);

            // Three saved-layout slots, each with save, load and delete icons.
            for (int slotNumber = 1; slotNumber <= 3; slotNumber++) {
                LinearLayout slotRow = new LinearLayout(context);
                slotRow.setGravity(Gravity.CENTER_VERTICAL);
                slotRow.setPadding(Math.round(corner), Math.round(gap), Math.round(gap), Math.round(gap));
                GradientDrawable slotBg = new GradientDrawable();
                slotBg.setColor(-870706122);
                slotBg.setCornerRadius(corner);
                slotBg.setStroke(Math.max(1, Math.round(1.5F * pictureScale)), 1713563391);
                slotRow.setBackground(slotBg);
                LinearLayout slotText = new LinearLayout(context);
                slotText.setOrientation(LinearLayout.VERTICAL);
                slotText.addView(Ui.text(context, "Layout " + slotNumber, 13.0F, -1, true));
                int index = slotNumber - 1;
                slotState[index] = Ui.text(context, "Empty", 10.0F, -7371080, false);
                slotText.addView(slotState[index]);
                slotRow.addView(slotText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView[] icons = new TextView[3];
                // The icons are added in save, load, delete order, matching the legend below.
                TextView saveIcon = icons[0] = slotIcon(context, '\ueb62', -14489857, pictureScale);
                TextView loadIcon = slotIcon(context, '\ufafd', -4952833, pictureScale);
                TextView deleteIcon = slotIcon(context, '\ueb41', -41862, pictureScale);
                slotLoad[index] = loadIcon;
                icons[1] = loadIcon;
                slotDel[index] = deleteIcon;
                icons[2] = deleteIcon;
                // The lambdas need a per-iteration copy, because slotNumber changes as the loop
                // runs.
                int slot = slotNumber;
                saveIcon.setOnClickListener(v -> {
                    EditLayer.this.saveSlot(slot);
                    EditLayer.this.flash(slot, "Saved!");
                });
                loadIcon.setOnClickListener(v -> {
                    if (EditLayer.this.loadSlot(slot)) {
                        EditLayer.this.flash(slot, "Loaded!");
                    }
                });
                // Deleting needs two taps on the same slot.
                deleteIcon.setOnClickListener(v -> {
                    // Deleting an empty slot does nothing and does not arm it.
                    if (!ControlsOverlay.this.prefs().getBoolean("slot" + slot, false)) {
                        return;
                    }
                    // A first tap, or a tap on a different slot than the one armed, only arms this
                    // slot. The second tap on the same slot deletes.
                    if (EditLayer.this.delArmed != slot) {
                        EditLayer.this.delArmed = slot;
                        EditLayer.this.flash(slot, "Tap again to delete");
                        return;
                    }
                    // The slot is disarmed before deleting, so a third tap starts over.
                    EditLayer.this.delArmed = 0;
                    EditLayer.this.deleteSlot(slot);
                    EditLayer.this.flash(slot, "Deleted");
                });
                int iconSize = Math.round(44.0F * pictureScale);
                for (int j = 0; j < 3; j++) {
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                    iconParams.leftMargin = Math.round(gap);
                    slotRow.addView(icons[j], iconParams);
                }
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = Math.round(gap);
                body.addView(slotRow, rowParams);
            }
            TextView legend = Ui.text(context, "Save  \u00b7  Load  \u00b7  Delete", 10.0F, -3554595, false);
            legend.setGravity(Gravity.END);
            legend.setPadding(0, Math.round(smallGap), Math.round(smallGap), 0);
            body.addView(legend);
            paintSlots();

            LinearLayout buttonRow = new LinearLayout(context);
            TextView resetButton = barButton(context, "Reset", () -> ControlsOverlay.this.resetAll());
            TextView doneButton = barButton(context, "Done", () -> ControlsOverlay.this.endEdit());
            float buttonHeight;
            buttonRow.addView(resetButton, new LinearLayout.LayoutParams(0,
                    Math.round(buttonHeight = 56.0F * pictureScale), 1.0F));
            LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, Math.round(buttonHeight), 1.0F);
            doneParams.leftMargin = Math.round(corner);
            buttonRow.addView(doneButton, doneParams);
            LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonRowParams.topMargin = Math.round(corner);
            body.addView(buttonRow, buttonRowParams);
            panel.addView(body);

            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(Math.round(pictureScale * 330.0F),
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            panelParams.topMargin = (int) (ControlsOverlay.this.dp * 6.0F);
            addView(panel, panelParams);
            // The bar stays disabled until a piece is chosen or all skills is turned on;
            // showSize() re-enables it.
            sizeBar.setEnabled(false);
            line.setStyle(Paint.Style.STROKE);
        }

        void refreshChosen() {
            View chosen = this.chosen;
            if (chosen != null) {
                // The label reflects the chosen piece's current user-hidden state.
                hideButton.setText(ControlsOverlay.this.userHidden(chosen) ? "Show" : "Hide");
            }
            invalidate();
        }

        private void toggleAllSkills() {
            allSkills = !allSkills;
            allSkillsButton.setText(allSkills ? "All skills: ON" : "All skills: OFF");
            allSkillsButton.setTextColor(allSkills ? -1587329 : -1);
            if (allSkills) {
                // With all skills on, skills[0] becomes chosen so the size bar has a scale to
                // show. Turning it off leaves that button chosen.
                chosen = ControlsOverlay.this.skills[0];
            }
            showSize();
            invalidate();
        }

        /** The pieces the size controls act on: every skill button, or just the chosen piece. */
        private List<View> sized() {
            List<View> list = new ArrayList<>();
            if (allSkills) {
                for (Ui.RoundButton button : ControlsOverlay.this.skills) {
                    if (button != null) {
                        list.add(button);
                    }
                }
            } else {
                View chosen = this.chosen;
                if (chosen != null) {
                    list.add(chosen);
                }
            }
            return list;
        }

        private TextView barButton(Context context, String text, Runnable action) {
            float pictureScale = ServerCard.pictureScale(context);
            TextView view = Ui.text(context, text, 13.0F, -1, false);
            view.setGravity(Gravity.CENTER);
            view.setBackground(Chrome.metal(pictureScale));
            Ui.pressEffect(view);
            // A null action leaves the button without a click listener.
            if (action != null) {
                view.setOnClickListener(v -> action.run());
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.round(52.0F * pictureScale));
            params.topMargin = Math.round(pictureScale * 6.0F);
            // These params apply when the button is added without its own params; the Reset and
            // Done buttons replace them.
            view.setLayoutParams(params);
            return view;
        }

        /**
         * This sets an absolute scale, clamped to 0.5..2.5, on every piece the size controls act
         * on.
         */
        private void setSize(float scale) {
            for (View view : sized()) {
                ControlsOverlay.this.prefs().edit()
                        .putFloat("hud" + ControlsOverlay.this.custom.indexOf(view) + "s",
                        Math.max(0.5F, Math.min(2.5F, scale))).apply();
                ControlsOverlay.this.applyCustom(view);
            }
            invalidate();
        }

        private void showSize() {
            // With nothing chosen and all skills off, the bar is disabled and shows 100%.
            boolean enabled = chosen != null || allSkills;
            this.sizeBar.setEnabled(enabled);
            float scale = enabled
                    ? ControlsOverlay.this.prefs()
                    .getFloat("hud" + ControlsOverlay.this.custom.indexOf(chosen) + "s", 1.0F) : 1.0F;
            float percent = scale * 100.0F;
            // This is the inverse mapping: a scale of 1.25 gives 125% and progress 75. It reads
            // only the chosen piece's scale, even when all skills is on.
            this.sizeBar.setProgress(Math.round(percent) - 50);
            sizePct.setText(Math.round(percent) + "%");
        }

        /** The topmost visible piece under the given point, or null. */
        private View at(float x, float y) {
            // This walks backwards so that where pieces overlap, the later entry in custom wins.
            // The hit box is the margin rectangle from the FrameLayout.LayoutParams, not the drawn
            // bounds. Only VISIBLE pieces count, so user-hidden pieces, dimmed to 0.25 alpha, can
            // still be picked.
            for (int i = ControlsOverlay.this.custom.size() - 1; i >= 0; i--) {
                View view = ControlsOverlay.this.custom.get(i);
                if (view.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    if (x >= params.leftMargin && x < params.leftMargin + params.width
                            && y >= params.topMargin && y < params.topMargin + params.height) {
                        // The result is what lead() gives for the hit view, so the chosen piece
                        // need not be the view that was touched.
                        return ControlsOverlay.this.lead(view);
                    }
                }
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // A tap on empty space ends any grab but keeps the current choice.
                    View view = at(x, y);
                    grabbed = view;
                    if (view != null) {
                        chosen = view;
                        int index = ControlsOverlay.this.custom.indexOf(grabbed);
                        // The drag start offsets are captured once at ACTION_DOWN, and each move
                        // adds the total delta from the down point, so rounding does not build up
                        // over many move events.
                        startDx = ControlsOverlay.this.prefs().getFloat("hud" + index + "x", 0.0F);
                        startDy = ControlsOverlay.this.prefs().getFloat("hud" + index + "y", 0.0F);
                        downX = x;
                        downY = y;
                        hideButton.setText(ControlsOverlay.this.userHidden(chosen) ? "Show" : "Hide");
                        showSize();
                    }
                    invalidate();
                    // Returning true for ACTION_DOWN is what delivers the later move and up events
                    // here.
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                    if (grabbed != null) {
                        // Offsets are stored as fractions of the screen size.
                        int index = ControlsOverlay.this.custom.indexOf(grabbed);
                        ControlsOverlay.this.prefs().edit()
                                .putFloat("hud" + index + "x",
                                startDx + (x - downX) / ControlsOverlay.this.screenW())
                                .putFloat("hud" + index + "y",
                                startDy + (y - downY) / ControlsOverlay.this.screenH()).apply();
                        ControlsOverlay.this.applyCustom(grabbed);
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    grabbed = null;
                    return true;
                default:
                    return true;
            }
        }

        private void resize(float factor) {
            for (View view : sized()) {
                int index = ControlsOverlay.this.custom.indexOf(view);
                // The current scale is multiplied and then clamped, e.g. 2.0 × 1.5 gives 3.0,
                // which is stored as 2.5.
                float scale = Math.max(0.5F,
                        Math.min(2.5F, ControlsOverlay.this.prefs().getFloat("hud" + index + "s", 1.0F) * factor));
                ControlsOverlay.this.prefs().edit().putFloat("hud" + index + "s", scale).apply();
                ControlsOverlay.this.applyCustom(view);
            }
            invalidate();
        }

        private void toggleHide() {
            View chosen = this.chosen;
            // The menu button can never be hidden.
            if (chosen != null && chosen != ControlsOverlay.this.menuButton) {
                int index = ControlsOverlay.this.custom.indexOf(this.chosen);
                boolean hidden = !ControlsOverlay.this.userHidden(this.chosen);
                ControlsOverlay.this.prefs().edit().putBoolean("hud" + index + "h", hidden).apply();
                // In the editor, hidden pieces stay on screen at 0.25 alpha so they can be chosen
                // again. Shown pieces go back to the overlay's alpha.
                this.chosen.setAlpha(hidden ? 0.25F : ControlsOverlay.this.alpha);
                hideButton.setText(hidden ? "Show" : "Hide");
                invalidate();
            }
        }

        private TextView slotIcon(Context context, char glyph, int color, float pictureScale) {
            TextView view = new TextView(context);
            view.setText(String.valueOf(glyph));
            Typeface typeface = Ui.tabler();
            // Without the icon typeface, the glyph falls back to the default font.
            if (typeface != null) {
                view.setTypeface(typeface);
            }
            // The size is in pixels because it is already multiplied by pictureScale.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24.0F * pictureScale);
            view.setTextColor(color);
            view.setGravity(Gravity.CENTER);
            view.setIncludeFontPadding(false);
            GradientDrawable background = new GradientDrawable();
            // The fill and the border keep the icon colour's RGB, with alpha 0x26 for the fill and
            // 0xaa for the border.
            int rgb = 0xffffff & color;
            background.setColor(0x26000000 | rgb);
            background.setCornerRadius(10.0F * pictureScale);
            background.setStroke(Math.max(1, Math.round(pictureScale * 1.5F)), rgb | 0xaa000000);
            view.setBackground(background);
            Ui.pressEffect(view);
            return view;
        }

        private void paintSlots() {
            for (int slot = 1; slot <= 3; slot++) {
                boolean saved = ControlsOverlay.this.prefs().getBoolean("slot" + slot, false);
                int index = slot - 1;
                TextView state = slotState[index];
                if (state != null) {
                    state.setText(saved ? "Saved" : "Empty");
                    state.setTextColor(saved ? -9506656 : -7371080);
                }
                TextView load = slotLoad[index];
                if (load != null) {
                    // Empty slots only dim their load and delete icons; taps on them are still
                    // handled, and the handlers ignore empty slots.
                    load.setAlpha(saved ? 1.0F : 0.3F);
                }
                TextView delete = slotDel[index];
                if (delete != null) {
                    delete.setAlpha(saved ? 1.0F : 0.3F);
                }
            }
        }

        /** Shows a short message in the slot's state line, then repaints the slots. */
        private void flash(int slot, String message) {
            TextView view = slotState[slot - 1];
            if (view == null) {
                return;
            }
            view.setText(message);
            // The "Tap" prefix is what marks the armed-delete message: it picks the warning colour
            // and the 2.5 s timeout. Rewording that message without keeping the prefix changes
            // this behaviour.
            boolean arm = message.startsWith("Tap");
            view.setTextColor(arm ? -41862 : -14489857);
            view.postDelayed(() -> {
                // This disarms only if the same slot is still armed, so a later tap on another
                // slot's delete icon is not cancelled by this timer. paintSlots() then replaces
                // whatever message is showing.
                if (arm && EditLayer.this.delArmed == slot) {
                    EditLayer.this.delArmed = 0;
                }
                EditLayer.this.paintSlots();
            }, arm ? 2500L : 1200L);
        }

        private void deleteSlot(int slot) {
            SharedPreferences.Editor editor = ControlsOverlay.this.prefs().edit();
            // Per-piece slot keys are removed only for indexes below the current size of custom.
            // Removing the "slot" flag is what makes the slot read as empty.
            for (int i = 0; i < ControlsOverlay.this.custom.size(); i++) {
                String key = "slot" + slot + "_hud" + i;
                editor.remove(key + "x").remove(key + "y").remove(key + "s").remove(key + "h");
            }
            editor.remove("slot" + slot).apply();
            paintSlots();
        }

        /** Copies the current position, size and hidden state of every piece into the slot. */
        private void saveSlot(int slot) {
            // The slot mirrors which live keys exist: a key absent from the live layout is removed
            // from the slot, so defaults survive a save and load round trip instead of being
            // frozen as explicit values.
            SharedPreferences preferences = ControlsOverlay.this.prefs();
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < ControlsOverlay.this.custom.size(); i++) {
                String key = "hud" + i;
                String slotKey = "slot" + slot + "_hud" + i;
                if (preferences.contains(key + "x")) {
                    editor.putFloat(slotKey + "x", preferences.getFloat(key + "x", 0.0F));
                } else {
                    editor.remove(slotKey + "x");
                }
                if (preferences.contains(key + "y")) {
                    editor.putFloat(slotKey + "y", preferences.getFloat(key + "y", 0.0F));
                } else {
                    editor.remove(slotKey + "y");
                }
                if (preferences.contains(key + "s")) {
                    editor.putFloat(slotKey + "s", preferences.getFloat(key + "s", 1.0F));
                } else {
                    editor.remove(slotKey + "s");
                }
                if (preferences.contains(key + "h")) {
                    editor.putBoolean(slotKey + "h", preferences.getBoolean(key + "h", false));
                } else {
                    editor.remove(slotKey + "h");
                }
            }
            // The slot flag is written in the same edit as the per-piece values, so the slot never
            // shows as saved without its data.
            editor.putBoolean("slot" + slot, true).apply();
        }

        /** Restores a saved slot onto the live layout; false when the slot is empty. */
        private boolean loadSlot(int slot) {
            SharedPreferences preferences = ControlsOverlay.this.prefs();
            // An empty slot returns false, so no "Loaded!" flash appears and the live layout is
            // left untouched.
            if (!preferences.getBoolean("slot" + slot, false)) {
                return false;
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < ControlsOverlay.this.custom.size(); i++) {
                String key = "hud" + i;
                String slotKey = "slot" + slot + "_hud" + i;
                // Keys missing from the slot are removed from the live layout, putting those
                // pieces back on their defaults.
                if (preferences.contains(slotKey + "x")) {
                    editor.putFloat(key + "x", preferences.getFloat(slotKey + "x", 0.0F));
                } else {
                    editor.remove(key + "x");
                }
                if (preferences.contains(slotKey + "y")) {
                    editor.putFloat(key + "y", preferences.getFloat(slotKey + "y", 0.0F));
                } else {
                    editor.remove(key + "y");
                }
                if (preferences.contains(slotKey + "s")) {
                    editor.putFloat(key + "s", preferences.getFloat(slotKey + "s", 1.0F));
                } else {
                    editor.remove(key + "s");
                }
                if (preferences.contains(slotKey + "h")) {
                    editor.putBoolean(key + "h", preferences.getBoolean(slotKey + "h", false));
                } else {
                    editor.remove(key + "h");
                }
            }
            // commit() writes before returning, and the loop below reads the restored values back
            // through applyCustom() and userHidden().
            editor.commit();
            for (View view : ControlsOverlay.this.custom) {
                ControlsOverlay.this.applyCustom(view);
                view.setAlpha(ControlsOverlay.this.userHidden(view) ? 0.25F : ControlsOverlay.this.alpha);
            }
            // Loading clears the selection, so the size bar is disabled again unless all skills is
            // on.
            chosen = null;
            hideButton.setText("Hide");
            showSize();
            invalidate();
            return true;
        }
    }
}
