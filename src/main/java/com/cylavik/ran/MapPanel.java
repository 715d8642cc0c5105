/*
 * Builds a modal map window over a dimmed backdrop, with a header, a zoomable and pannable map
 * view, and a side column holding the zone name, a legend, zoom buttons and a locate button.
 * Callers feed it through image(), player() and party(). Of these, only image() shows the panel;
 * the other two store their data and redraw only while it is visible. The inner view keeps zoom
 * and the view centre in map-normalized units, and rect() turns them into the on-screen image
 * rectangle that both drawing and touch handling use. A tap on the image sends a packed walk
 * command through CylavikActivity.nativeCommand, and closing sends another command and hides the
 * panel.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The zone map window. */
public class MapPanel extends FrameLayout {
    private static final int BG = 0x94161126, WHITE = 0xfff3f0fa, SOFT = 0xffc9c2dd, GOLD = 0xffffd36a;

    private final MapView map;
    private final TextView title, zone;
    /**
     * Scale factor applied to every size in this panel, taken once from ServerCard.pictureScale in
     * the constructor.
     */
    private final float s;

    /**
     * Scales a design size by s and rounds to whole pixels, so with s = 1.5 a value of 14 gives
     * 21.
     */
    private int px(float dp) {
        return Math.round(dp * s);
    }

    public MapPanel(Context context) {
        super(context);
        s = ServerCard.pictureScale(context);
        // The full-screen backdrop is clickable, so a tap outside the window closes the panel.
        setClickable(true);
        setBackgroundColor(0x77000000);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        LinearLayout window = new LinearLayout(context);
        window.setOrientation(LinearLayout.VERTICAL);
        // The window is clickable too, so it consumes taps on its own area and those never reach
        // the backdrop's close listener.
        window.setClickable(true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(BG);
        background.setCornerRadius(10 * s);
        background.setStroke(Math.max(1, Math.round(3 * s)), 0xff8a6cc8);
        window.setBackground(background);
        window.setElevation(14 * Ui.dp(context));

        FrameLayout header = new FrameLayout(context);
        GradientDrawable headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xff6a45b0, 0xff3b2470 });
        float radius = 10 * s;
        // Corner radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners of the header are rounded.
        headerBackground.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
        header.setBackground(headerBackground);
        title = text(context, "Map", 34, WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(px(110), 0, px(80), 0);
        header.addView(title, new LayoutParams(-1, -1));
        Chrome.backAndClose(context, s, header, new Runnable() {
            public void run() {
                close();
            }
        });
        window.addView(header, new LinearLayout.LayoutParams(-1, px(64)));

        LinearLayout body = new LinearLayout(context);
        body.setPadding(px(14), px(14), px(14), px(14));
        map = new MapView(context);
        // Width 0 with weight 1 makes the map fill whatever horizontal space the fixed-width side
        // column leaves.
        body.addView(map, new LinearLayout.LayoutParams(0, -1, 1f));

        LinearLayout side = new LinearLayout(context);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setBackground(box(0x93100c1c, 0x664a3a70, 6, 2));
        TextView zoneHead = text(context, "Zone", 24, WHITE);
        zoneHead.setGravity(Gravity.CENTER_VERTICAL);
        zoneHead.setPadding(px(14), 0, 0, 0);
        GradientDrawable headBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xff4b3480, 0xff2e2050 });
        float small = 6 * s;
        headBackground.setCornerRadii(new float[] { small, small, small, small, 0, 0, 0, 0 });
        zoneHead.setBackground(headBackground);
        side.addView(zoneHead, new LinearLayout.LayoutParams(-1, px(42)));
        zone = text(context, "", 23, WHITE);
        zone.setSingleLine(false);
        zone.setPadding(px(14), px(8), px(10), px(8));
        zone.setBackground(Chrome.purple(s));
        LinearLayout.LayoutParams zoneParams = new LinearLayout.LayoutParams(-1, -2);
        zoneParams.setMargins(px(8), px(8), px(8), px(8));
        side.addView(zone, zoneParams);
        TextView legend = text(context, "\u25cf  You\n\u271a  Tap: walk there", 21, SOFT);
        legend.setSingleLine(false);
        legend.setLineSpacing(px(8), 1);
        legend.setPadding(px(16), px(10), px(10), px(10));
        side.addView(legend);
        // Weighted empty spacer that pushes the zoom row and the locate button to the bottom of
        // the side column.
        side.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1f));

        LinearLayout zoomRow = new LinearLayout(context);
        zoomRow.setPadding(px(12), 0, px(12), 0);
        TextView zoomIn = Chrome.box(context, s, "+", 36);
        TextView zoomOut = Chrome.box(context, s, "\u2212", 36);
        zoomIn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Each tap multiplies zoom by 1.5, and zoomBy clamps the result to 1..6, so from 4
                // one tap gives 6 rather than 9.
                map.zoomBy(1.5f);
            }
        });
        zoomOut.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                map.zoomBy(1f / 1.5f);
            }
        });
        zoomRow.addView(zoomIn, new LinearLayout.LayoutParams(0, px(62), 1f));
        LinearLayout.LayoutParams outParams = new LinearLayout.LayoutParams(0, px(62), 1f);
        outParams.leftMargin = px(12);
        zoomRow.addView(zoomOut, outParams);
        side.addView(zoomRow);
        TextView locate = Chrome.box(context, s, "Locate", 26);
        locate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                map.locate();
            }
        });
        LinearLayout.LayoutParams locateParams = new LinearLayout.LayoutParams(-1, px(62));
        locateParams.setMargins(px(12), px(12), px(12), px(14));
        side.addView(locate, locateParams);
        LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(px(250), -1);
        sideParams.leftMargin = px(12);
        body.addView(side, sideParams);
        window.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

        int metricWidth = context.getResources().getDisplayMetrics().widthPixels;
        int metricHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Height is 94% of the shorter screen side, and width adds room for the 250-wide side
        // column plus margins. For example, a short side of 1080 gives height 1015, and with s = 1
        // the width is 1015 * 1.05 + 264, truncated to 1329.
        int height = (int) (Math.min(metricWidth, metricHeight) * 0.94f);
        int width = (int) (height * 1.05f + px(264));
        addView(window, new LayoutParams(width, height, Gravity.CENTER));

    }

    private TextView text(Context context, String value, float size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // The size is given in raw pixels scaled by s, so the system font-size setting does not
        // change it.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * s);
        view.setIncludeFontPadding(false);
        return view;
    }

    private GradientDrawable box(int background, int border, float radius, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setCornerRadius(radius * s);
        // A border of 0 means no outline, and the stroke width never drops below one pixel.
        if (border != 0) drawable.setStroke(Math.max(1, Math.round(strokeDp * s)), border);
        return drawable;
    }

    void image(String requestedZone, Bitmap image) {
        // A null or blank zone name falls back to "Map", and the title is always "Map".
        String label = requestedZone == null || requestedZone.trim().isEmpty() ? "Map" : requestedZone.trim();
        title.setText("Map");
        zone.setText(label);
        // The view is reset only when a different bitmap arrives. Resending the same bitmap keeps
        // the current zoom, pan and target marker, while a new one re-centres at zoom 1 and hides
        // the marker by setting tx to -1.
        if (map.pic != image) {
            map.zoom = 1f;
            map.cx = map.cy = .5f;
            map.tx = -1f;
        }
        map.pic = image;
        map.invalidate();
        setVisibility(VISIBLE);
        bringToFront();
    }

    /**
     * Coordinates are map-normalized and are stored even while hidden. A negative x marks the
     * position as unknown, which makes locate() do nothing, and onDraw skips the marker unless
     * both values lie in 0..1.
     */
    void player(float x, float y) {
        map.px = x;
        map.py = y;
        if (getVisibility() == VISIBLE) map.invalidate();
    }

    /**
     * Decodes the wire format, "x|y|name" per line, where x and y are map-normalized floats.
     *
     * <p>A malformed line is skipped rather than thrown.
     */
    void party(String data) {
        List<float[]> next = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (data != null) {
            for (String line : data.split("\n")) {
                // The limit of 3 keeps any further '|' inside the name, so "0.5|0.25|Scout|B"
                // yields the name "Scout|B".
                String[] parts = line.split("\\|", 3);
                if (parts.length < 3) continue;
                try {
                    float px = Float.parseFloat(parts[0]);
                    float py = Float.parseFloat(parts[1]);
                    // Anything outside the map is dropped rather than clamped.
                    if (px < 0f || py < 0f || px > 1f || py > 1f) continue;
                    next.add(new float[] { px, py });
                    labels.add(parts[2].trim());
                } catch (NumberFormatException ignored) {
                    // Skip this line; keep the rest.
                }
            }
        }
        // The three parallel arrays are replaced together and share one length, which onDraw
        // relies on when it indexes partyName by the partyX index. A null or empty input leaves
        // all three empty and clears the party markers.
        map.partyX = new float[next.size()];
        map.partyY = new float[next.size()];
        map.partyName = labels.toArray(new String[0]);
        for (int i = 0; i < next.size(); i++) {
            map.partyX[i] = next.get(i)[0];
            map.partyY[i] = next.get(i)[1];
        }
        if (getVisibility() == VISIBLE) map.invalidate();
    }

    void close() {
        // The early return makes the native command fire only once per opening, even if both the
        // backdrop and the close button are tapped.
        if (getVisibility() != VISIBLE) return;
        CylavikActivity.nativeCommand(60);
        setVisibility(GONE);
    }

    private final class MapView extends View {
        Bitmap pic;
        /**
         * px/py hold the player position and tx/ty the last tapped target, both in 0..1 with -1
         * meaning none. cx/cy are the map point shown at the view centre, and zoom ranges from 1
         * to 6.
         */
        float px = -1, py = -1, tx = -1, ty = -1, zoom = 1f, cx = .5f, cy = .5f, downX, downY,
                startCx, startCy;
        float[] partyX = new float[0]; // map-normalized, 0..1
        float[] partyY = new float[0];
        String[] partyName = new String[0];
        boolean dragged, pinching;
        float pinchDist, pinchZoom, pinchU, pinchV; // what was under the fingers when the pinch began
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        MapView(Context context) {
            super(context);
        }

        /**
         * Fits the bitmap inside the view, scales it by zoom and places it so that map point (cx,
         * cy) sits at the view centre. At zoom 1 or below it simply centres the image. It
         * dereferences pic, so callers must check for null first. Example: in a 400x300 view with
         * a 200x100 bitmap, fit is 2, giving a 400x200 image at left 0, top 50. At zoom 2 the
         * image is 800x400 at left -200, top -50.
         */
        RectF rect() {
            float w = getWidth(), h = getHeight();
            float ow = pic.getWidth(), oh = pic.getHeight();
            float fit = Math.min(w / ow, h / oh) * zoom;
            float dw = ow * fit, dh = oh * fit;
            float left = w / 2 - cx * dw, top = h / 2 - cy * dh;
            if (zoom <= 1f) {
                left = (w - dw) / 2;
                top = (h - dh) / 2;
            }
            return new RectF(left, top, left + dw, top + dh);
        }

        void zoomBy(float factor) {
            zoom = Math.max(1f, Math.min(6f, zoom * factor));
            // At zoom 1 rect() ignores the centre, so resetting it here makes a later zoom-in
            // start from the middle of the map.
            if (zoom == 1f) cx = cy = .5f;
            invalidate();
        }

        void locate() {
            if (px < 0) return;
            // Zooms in to 2.25 only when the current zoom is below 2, then centres on the player.
            // The centre is not clamped against the edges, so the image may not fill the view.
            if (zoom < 2f) zoom = 2.25f;
            cx = px;
            cy = py;
            invalidate();
        }

        float fingerDist(MotionEvent e) {
            return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // With no bitmap, every touch is consumed and ignored, which also keeps rect() from
            // being called with a null pic.
            if (pic == null) return true;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    startCx = cx;
                    startCy = cy;
                    dragged = false;
                    pinching = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the arrival of exactly the second finger starts a pinch, and a third
                    // finger is ignored.
                    if (e.getPointerCount() != 2) break;
                    {
                        RectF r = rect();
                        float fx = (e.getX(0) + e.getX(1)) / 2f;
                        float fy = (e.getY(0) + e.getY(1)) / 2f;
                        pinching = true;
                        dragged = true; // a pinch is never a tap to move
                        // Clamped to at least 1 so that the zoom ratio in ACTION_MOVE never
                        // divides by zero when both fingers land on the same point.
                        pinchDist = Math.max(1, fingerDist(e));
                        pinchZoom = zoom;
                        // Remember which map point the fingers were over, so that point stays
                        // under them as the zoom changes -- the usual pinch feel.
                        pinchU = (fx - r.left) / r.width();
                        pinchV = (fy - r.top) / r.height();
                        // Stops parent views from taking over the gesture while the two fingers
                        // move.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    if (pinching) {
                        // The pinch flag stays set until the next ACTION_DOWN, so once a finger
                        // lifts, single-finger moves do nothing for the rest of this gesture.
                        if (e.getPointerCount() < 2) break;
                        float fx = (e.getX(0) + e.getX(1)) / 2f;
                        float fy = (e.getY(0) + e.getY(1)) / 2f;
                        zoom = Math.max(1f, Math.min(6f,
                                pinchZoom * fingerDist(e) / pinchDist));
                        if (zoom <= 1f) {
                            cx = cy = .5f;
                            invalidate();
                            break;
                        }
                        float nw = getWidth(), nh = getHeight();
                        float fit = Math.min(nw / pic.getWidth(), nh / pic.getHeight()) * zoom;
                        // With the new scale, let the recorded map point follow the midpoint.
                        cx = Math.max(0f, Math.min(1f, pinchU + (nw / 2 - fx) / (pic.getWidth() * fit)));
                        cy = Math.max(0f, Math.min(1f, pinchV + (nh / 2 - fy) / (pic.getHeight() * fit)));
                        invalidate();
                        break;
                    }
                    {
                        float mx = e.getX() - downX, my = e.getY() - downY;
                        // Movement is measured as the sum of the x and y distances. Once it
                        // exceeds 12 scaled units the gesture counts as a drag and can no longer
                        // become a tap-to-walk.
                        if (Math.abs(mx) + Math.abs(my) > 12 * s) dragged = true;
                        // Panning applies only when zoomed in, because at zoom 1 rect() centres
                        // the image and ignores cx and cy.
                        if (dragged && zoom > 1f) {
                            RectF r = rect();
                            // Dragging right by a quarter of the drawn image width moves the
                            // centre a quarter of the map to the left, so the image follows the
                            // finger.
                            cx = Math.max(0f, Math.min(1f, startCx - mx / r.width()));
                            cy = Math.max(0f, Math.min(1f, startCy - my / r.height()));
                            invalidate();
                        }
                        break;
                    }
                case MotionEvent.ACTION_UP:
                    if (!dragged) {
                        RectF r = rect();
                        float fx = (e.getX() - r.left) / r.width();
                        float fy = (e.getY() - r.top) / r.height();
                        // Taps on the letterboxed area outside the image fall outside 0..1 and are
                        // ignored.
                        if (fx >= 0 && fx <= 1 && fy >= 0 && fy <= 1) {
                            tx = fx;
                            ty = fy;
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            // Walk command: base plus both map coordinates packed as four digits each.
                            CylavikActivity.nativeCommand(100000000
                                    + Math.round(fx * 9999) * 10000 + Math.round(fy * 9999));
                            invalidate();
                        }
                    }
                    break;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The single Paint is shared by every shape, so its shader, style and alignment are
            // set explicitly before each use and the style is put back to FILL after each stroke.
            p.setShader(null);
            p.setColor(0xff0c0a14);
            c.drawRect(0, 0, w, h, p);
            if (pic == null) {
                p.setColor(SOFT);
                p.setTextSize(24 * s);
                p.setTextAlign(Paint.Align.CENTER);
                c.drawText("No map for this area", w / 2, h / 2, p);
                return;
            }
            c.save();
            // Clipping keeps a zoomed image and markers that spill past the view from drawing
            // outside it. It is restored before the frame is drawn.
            c.clipRect(0, 0, w, h);
            RectF r = rect();
            c.drawBitmap(pic, null, r, p);
            // Target crosshair for the last accepted tap, drawn in the same normalized-to-screen
            // mapping that the tap used.
            if (tx >= 0) {
                float x = r.left + r.width() * tx, y = r.top + r.height() * ty, arm = 10 * s;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1, 3 * s));
                p.setColor(0xff7ee2ff);
                c.drawLine(x - arm, y, x + arm, y, p);
                c.drawLine(x, y - arm, x, y + arm, p);
                c.drawCircle(x, y, arm * 1.3f, p);
                p.setStyle(Paint.Style.FILL);
            }
            for (int i = 0; i < partyX.length; i++) {
                float x = r.left + r.width() * partyX[i], y = r.top + r.height() * partyY[i], dot = 9 * s;
                p.setShader(new RadialGradient(x, y, dot * 2.2f,
                        0x997ee2ff, 0x007ee2ff, Shader.TileMode.CLAMP));
                c.drawCircle(x, y, dot * 2.2f, p);
                p.setShader(null);
                p.setColor(0xff7ee2ff);
                c.drawCircle(x, y, dot * .75f, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1, 2 * s));
                p.setColor(0xff0c2a3a);
                c.drawCircle(x, y, dot * .75f, p);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(18 * s);
                p.setTextAlign(Paint.Align.CENTER);
                p.setFakeBoldText(true);
                p.setColor(0xcc000000);
                // A dark copy of the name offset by 1.5 scaled units is drawn first, as a shadow
                // beneath the light text.
                c.drawText(partyName[i], x + 1.5f * s, y - dot * 1.6f + 1.5f * s, p);
                p.setColor(0xffbff2ff);
                c.drawText(partyName[i], x, y - dot * 1.6f, p);
                p.setFakeBoldText(false);
            }
            // The player marker is drawn after the party markers so it stays on top of them.
            if (px >= 0 && py >= 0 && px <= 1 && py <= 1) {
                float x = r.left + r.width() * px, y = r.top + r.height() * py, dot = 14 * s;
                p.setShader(new RadialGradient(x, y, dot * 2.2f, 0xaaffd36a, 0x00ffd36a, Shader.TileMode.CLAMP));
                c.drawCircle(x, y, dot * 2.2f, p);
                p.setShader(null);
                p.setColor(GOLD);
                c.drawCircle(x, y, dot * .6f, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1, 3 * s));
                p.setColor(0xff3a2466);
                c.drawCircle(x, y, dot * .6f, p);
                p.setStyle(Paint.Style.FILL);
            }
            c.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1, 2 * s));
            p.setColor(0xff6a5a98);
            c.drawRect(1, 1, w - 1, h - 1, p);
            p.setStyle(Paint.Style.FILL);
        }
    }
}
