package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

// A full screen drawn straight from a design picture: the picture is fit-scaled and
// centred, the space around it is filled with a darkened blurred copy, and every
// control sits on top at the coordinates its frame has in the picture's own pixels.
public class DesignScreen extends FrameLayout {

    /**
     * Static and keyed by resource id, with no entries removed here. Each drawable is decoded and
     * blurred once, and every instance shares the result.
     */
    private static final HashMap<Integer, Bitmap[]> CACHE = new HashMap<Integer, Bitmap[]>();

    private final Bitmap pic;    // full resolution, used for the centred plate
    private final Bitmap blur;   // heavily blurred, used only for the background fill
    private final Paint sharp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint soft = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final HashMap<View, RectF> frames = new HashMap<View, RectF>();
    private float scale = 1f, ox, oy;

    public DesignScreen(Context c, String drawableName) {
        super(c);
        setWillNotDraw(false);
        setBackgroundColor(0xff05070d);
        // An unknown name gives 0. Then nothing is decoded, pic stays null and onDraw draws
        // nothing.
        int id = getResources().getIdentifier(drawableName, "drawable", c.getPackageName());
        Bitmap[] pair = CACHE.get(id);
        if (pair == null && id != 0) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Turns off density scaling so bitmap pixels equal the file's pixels, which is the
            // space the frame coordinates use.
            o.inScaled = false;
            Bitmap src = BitmapFactory.decodeResource(getResources(), id, o);
            if (src != null) {
                // cheap blur: shrink 2x five times, then scale back up 2x three times
                Bitmap b = src;
                // Math.max(1, ...) avoids a zero-sized bitmap. A 1672x941 source shrinks to 52x29
                // and then grows back to 416x232.
                for (int i = 0; i < 5; i++)
                    b = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() / 2),
                            Math.max(1, b.getHeight() / 2), true);
                for (int i = 0; i < 3; i++)
                    b = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, true);
                pair = new Bitmap[]{src, b};
                CACHE.put(id, pair);
            }
        }
        pic = pair != null ? pair[0] : null;
        blur = pair != null ? pair[1] : null;
        // keep the blurred fill darker so the plate still reads against it
        ColorMatrix cm = new ColorMatrix();
        // Darkens red and green to 55% and blue to 60%, leaving alpha untouched.
        cm.setScale(0.55f, 0.55f, 0.60f, 1f);
        soft.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    // Intrinsic size of the source design, in pixels - the frame coordinates live in
    // this space.
    public int picWidth()  { return pic != null ? pic.getWidth()  : 1672; }
    public int picHeight() { return pic != null ? pic.getHeight() : 941;  }

    public float scale() { return scale; }

    // Put a child at the given design-pixel rectangle.
    public void place(View v, float left, float top, float right, float bottom) {
        frames.put(v, new RectF(left, top, right, bottom));
        // Calling place() again for the same view only moves it; it is not added twice.
        if (v.getParent() != this) addView(v);
        requestLayout();
    }

    // A RectF in design pixels converted to on-screen pixels (for drawing overlays).
    public RectF toScreen(RectF design) {
        // Uses the scale and offset from the latest onSizeChanged, so results are stale before the
        // first layout.
        return new RectF(ox + design.left * scale, oy + design.top * scale,
                ox + design.right * scale, oy + design.bottom * scale);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // 'fit' scaling: the whole plate is always visible and centred
        float sw = picWidth(), sh = picHeight();
        // For a 2400x1080 view and a 1672x941 picture, scale is about 1.148, ox is about 240.5 and
        // oy is 0.
        scale = Math.min(w / sw, h / sh);
        ox = (w - sw * scale) / 2f;
        oy = (h - sh * scale) / 2f;
        if (pic != null) {
            BitmapShader sSharp = new BitmapShader(pic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate(ox, oy);
            sSharp.setLocalMatrix(m);

            // fade the plate's left and right edges with a horizontal alpha ramp, so
            // it dissolves into the blurred fill instead of meeting a hard edge
            float fadePx = Math.min(ox, 60 * getResources().getDisplayMetrics().density);
            if (fadePx > 1f) {
                float xStart = ox, xEnd = ox + sw * scale;
                // Gives the ramp's share of the plate width. For example, 165 px over a 1919 px
                // plate is about 0.086 at each side.
                float stop = fadePx / (xEnd - xStart);
                LinearGradient fade = new LinearGradient(xStart, 0, xEnd, 0,
                        new int[]{0x00000000, 0xff000000, 0xff000000, 0x00000000},
                        new float[]{0f, stop, 1f - stop, 1f}, Shader.TileMode.CLAMP);
                // DST_IN keeps the picture only where the ramp is opaque, so the edges turn
                // transparent.
                sharp.setShader(new ComposeShader(sSharp, fade, PorterDuff.Mode.DST_IN));
            } else {
                sharp.setShader(sSharp);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pic == null) return;
        int w = getWidth(), h = getHeight();

        // blurred art, cover-fitted behind the plate; only drawn when the plate
        // does not fill the screen
        if (ox > 0.5f || oy > 0.5f) {
            // Uses cover scaling so the blur fills both dimensions, with any overflow cropped
            // equally on both sides.
            float cover = Math.max(w / (float) blur.getWidth(), h / (float) blur.getHeight());
            float bw = blur.getWidth() * cover, bh = blur.getHeight() * cover;
            canvas.drawBitmap(blur, new Rect(0, 0, blur.getWidth(), blur.getHeight()),
                    new RectF((w - bw) / 2f, (h - bh) / 2f, (w + bw) / 2f, (h + bh) / 2f), soft);
        }
        // the sharp plate, faded to nothing where it meets the blur
        canvas.drawRect(ox, oy, ox + picWidth() * scale, oy + picHeight() * scale, sharp);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        // Guard against onMeasure running before onSizeChanged has the real size;
        // the design maths needs the actual width to stay aligned with onDraw.
        int mw = getMeasuredWidth(), mh = getMeasuredHeight();
        if (mw > 0 && mh > 0) {
            float want = Math.min((float) mw / picWidth(), (float) mh / picHeight());
            // The tolerance stops every measure pass from rebuilding the shaders. The resize
            // happens before the children are sized, so they use the new scale.
            if (Math.abs(want - scale) > 1e-4f) onSizeChanged(mw, mh, 0, 0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            RectF r = frames.get(v);
            if (r == null) continue;
            // Children get exactly their frame size at the current scale and cannot choose their
            // own.
            v.measure(View.MeasureSpec.makeMeasureSpec(Math.round(r.width() * scale), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.round(r.height() * scale), View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // onLayout can run before onSizeChanged on the first pass - recompute here too.
        if (getWidth() > 0 && (scale == 1f && ox == 0f)) onSizeChanged(getWidth(), getHeight(), 0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            RectF r2 = frames.get(v);
            if (r2 == null) continue;
            // Left and top are rounded separately from the measured size, so adjacent frames may
            // differ by a pixel.
            int x = Math.round(ox + r2.left * scale);
            int y = Math.round(oy + r2.top * scale);
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
    }
}
