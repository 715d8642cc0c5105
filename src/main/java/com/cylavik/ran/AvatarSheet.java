/*
 * Shows a modal dialog where a player previews and confirms a character portrait, using one set of
 * static fields for the dialog, its views and the pending image. open builds the views and calls
 * showStart, which fills the three reusable buttons with their start-state actions. picked
 * receives an image from outside and switches the same buttons to a confirm state. Commit and
 * reset results arrive through callbacks that clear the busy flag, redraw a state and notify the
 * onChanged runnable. open must run before any other entry point, since the helpers read the
 * static views.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Modal preview/confirmation dialog for character portraits. */
final class AvatarSheet {
    private static final int GOLD = 0xFFE7C77F;
    private static final int GREEN = 0xFF7DFFA0;
    private static final int LINE = 0xFF4A3F6B;
    private static final int PURPLE = 0xFF5B3FA8;
    private static final int RED = 0xFFFF7A7A;
    private static final int SOFT = 0xFFB8AED6;
    private static final int WHITE = 0xFFF2EEFF;
    /**
     * All sheet state is static, so only one sheet exists at a time and each open call overwrites
     * what the previous one set.
     */
    private static Activity act;
    private static Dialog dialog;
    private static String name;
    private static int klass;
    private static Bitmap picked;
    /**
     * Set by busyState and cleared in the result callbacks; while true, the click wrapper
     * installed by set ignores taps on every button.
     */
    private static boolean busy;
    private static Runnable changed;
    private static Preview preview;
    private static TextView status, primary, second, third;

    static boolean isOpen() { return dialog != null && dialog.isShowing(); }

    static void open(Activity activity, String who, int chosenClass, Runnable onChanged) {
        // A missing activity or empty name returns without building or showing a dialog.
        if (activity == null || who == null || who.isEmpty()) return;
        if (isOpen()) dialog.dismiss();
        act = activity;
        name = who;
        klass = chosenClass;
        changed = onChanged;
        picked = null;
        busy = false;

        // Screen density scales every size below; at density 2.0, px(d, 22) gives 44 pixels.
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(px(d, 22), px(d, 18), px(d, 22), px(d, 18));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x96271D45, 0x961C1630});
        background.setCornerRadius(18f * d);
        // Keeps the border at least one pixel wide; at density 0.75, px(d, 1.5f) rounds 1.125 to
        // 1.
        background.setStroke(Math.max(1, px(d, 1.5f)), LINE);
        root.setBackground(background);

        root.addView(text(activity, "Character Picture", 20, GOLD, true));
        TextView subtitle = text(activity, who, 14, SOFT, false);
        subtitle.setPadding(0, px(d, 2), 0, px(d, 12));
        root.addView(subtitle);

        preview = new Preview(activity);
        root.addView(preview, new LinearLayout.LayoutParams(px(d, 150), px(d, 150)));
        status = text(activity, "Friends, your club and the website rankings show this picture.", 13, SOFT, false);
        status.setPadding(0, px(d, 12), 0, px(d, 14));
        root.addView(status, new LinearLayout.LayoutParams(px(d, 280),
                LinearLayout.LayoutParams.WRAP_CONTENT));

        primary = button(activity, d, true);
        second = button(activity, d, false);
        third = button(activity, d, false);
        root.addView(primary, buttonParams(d));
        root.addView(second, buttonParams(d));
        root.addView(third, buttonParams(d));

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded gradient of root visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setDimAmount(0.60f);
        }
        dialog.setOnDismissListener(d2 -> {
            // Comparing with the field keeps the dismissal of an older, replaced dialog from
            // clearing the state of the dialog now showing.
            if (dialog == d2) { dialog = null; picked = null; }
        });
        // Fills the button labels and actions before the dialog first appears.
        showStart();
        dialog.show();
    }

    /**
     * Resets to the start state: previews the saved or class picture, and shows the second button
     * only when the name has its own picture, hiding it otherwise.
     */
    private static void showStart() {
        picked = null;
        preview.set(current());
        status.setTextColor(SOFT);
        status.setText("Friends, your club and the website rankings show this picture.");
        set(primary, "Choose from Gallery", v -> AvatarPicker.pick(act, name));
        if (AvatarPicker.hasOwn(name)) {
            set(second, "Use class picture", v -> {
                // The callback first redraws the start state, then overwrites its default status
                // with the result text and colour.
                AvatarPicker.useClassPicture(act, name, (ok, message) -> {
                    busy = false;
                    showStart();
                    status.setTextColor(ok ? GREEN : RED);
                    status.setText(message);
                    if (changed != null) changed.run();
                });
                // Disables the buttons until the callback clears busy.
                busyState("Changing...");
            });
        } else second.setVisibility(View.GONE);
        set(third, "Close", v -> dialog.dismiss());
    }

    /**
     * A null image only shows an error and leaves the buttons as they were; a real image becomes
     * the pending pick and the buttons switch to confirm, pick again or cancel.
     */
    static void picked(Bitmap image) {
        if (!isOpen()) return;
        if (image == null) {
            status.setTextColor(RED);
            status.setText("That picture could not be used. Choose another one.");
            return;
        }
        picked = image;
        preview.set(image);
        status.setTextColor(WHITE);
        status.setText("Looks good? Your new picture is shown to everyone at once.");
        set(primary, "Use this picture", v -> {
            // Reads the pending image at click time rather than the image passed in.
            Bitmap bitmap = picked;
            if (bitmap == null) return;
            busyState("Uploading...");
            AvatarPicker.commit(act, name, bitmap, (ok, message) -> {
                busy = false;
                // The result can arrive after the dialog closed; it then returns without touching
                // any views.
                if (!isOpen()) return;
                if (ok) {
                    if (changed != null) changed.run();
                    // showStart previews current(), so the uploaded bitmap is set again right
                    // after to show the new picture.
                    showStart();
                    preview.set(bitmap);
                    status.setTextColor(GREEN);
                    status.setText("Done! " + message);
                } else {
                    // Rebuilds the confirm state with the same bitmap so the player can retry,
                    // then replaces its status with the failure message.
                    picked(bitmap);
                    status.setTextColor(RED);
                    status.setText(message);
                }
            });
        });
        set(second, "Choose another", v -> AvatarPicker.pick(act, name));
        set(third, "Cancel", v -> showStart());
    }

    /**
     * The dimmed primary button and the hidden other two stay that way until a later set call
     * restores visibility, enabled state and alpha.
     */
    private static void busyState(String label) {
        busy = true;
        status.setTextColor(GOLD);
        status.setText(label);
        primary.setEnabled(false);
        primary.setAlpha(0.5f);
        second.setVisibility(View.GONE);
        third.setVisibility(View.GONE);
    }

    /**
     * Falls back to the class portrait when the name has no picture of its own.
     */
    private static Bitmap current() {
        Bitmap image = AvatarPicker.own(name);
        return image != null ? image : HudViews.avatar(klass);
    }

    private static int px(float d, float v) { return Math.round(v * d); }

    private static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private static TextView button(Context context, float d, boolean accent) {
        TextView view = text(context, "", 16, accent ? 0xFF1A1206 : WHITE, true);
        view.setPadding(px(d, 16), px(d, 12), px(d, 16), px(d, 12));
        GradientDrawable drawable = accent
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF6DB95, 0xFFD9AE4F})
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF3A2C66, 0xFF2A2050});
        // A radius far beyond any button height rounds both ends into a pill shape.
        drawable.setCornerRadius(999f);
        if (!accent) drawable.setStroke(Math.max(1, px(d, 1)), PURPLE);
        view.setBackground(drawable);
        return view;
    }

    private static LinearLayout.LayoutParams buttonParams(float d) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(d, 260),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = px(d, 8);
        return params;
    }

    /**
     * Relabels a button, wraps its action behind the busy check and undoes any busyState dimming
     * or hiding.
     */
    private static void set(TextView button, String label, View.OnClickListener action) {
        button.setText(label);
        button.setOnClickListener(view -> {
            if (!busy) action.onClick(view);
        });
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        button.setAlpha(1f);
    }

    /**
     * Draws the image cropped to a circle on a dark disc, inside a gold ring.
     */
    private static final class Preview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Bitmap bmp;

        Preview(Context context) { super(context); }

        void set(Bitmap bitmap) {
            bmp = bitmap;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            float radius = Math.min(width, height) / 2f;
            // The ring width is 6% of the radius; at 300 pixels wide the radius is 150, the inset
            // 9, the disc radius 141 and the ring centred at 145.5, so the ring spans 141 to 150.
            float inset = radius * 0.06f;
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF0A0812);
            canvas.drawCircle(width / 2f, height / 2f, radius - inset, paint);
            if (bmp != null) {
                BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // Scales the shorter image side to the disc diameter and centres the result; a 400
                // by 300 bitmap in a 300 pixel view scales by 282/300 = 0.94 to 376 by 282 and
                // shifts by -38 and 9.
                float side = 2f * (radius - inset) / Math.min(bmp.getWidth(), bmp.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(side, side);
                matrix.postTranslate(width / 2f - bmp.getWidth() * side / 2f,
                        height / 2f - bmp.getHeight() * side / 2f);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawCircle(width / 2f, height / 2f, radius - inset, paint);
                // Clears the shader so the ring below is drawn in plain gold.
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(inset);
            paint.setColor(GOLD);
            canvas.drawCircle(width / 2f, height / 2f, radius - inset / 2f, paint);
        }
    }

    /**
     * Private constructor: the class is only used through its static methods.
     */
    private AvatarSheet() {}
}
