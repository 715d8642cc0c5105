/*
 * Builds a dimmed full-screen overlay holding a centred two-column travel dialog, fills it from a
 * text payload, and reports the player's choices to the native side. show() parses the payload
 * into map rows, stop rows, a taxi flag and a gold total, and settles which map is selected.
 * rebuild() then recreates the map chips and the stop rows for that map. A chip click only changes
 * selectedMap and rebuilds; a Go button sends code 150 with fields from its stop, and close()
 * sends code 151. The shown field caches the last payload so an identical one is not parsed again,
 * and close() and hide() both clear it so the next show() rebuilds.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

// The travel panel (bus or taxi): a map chooser on the left and the selected
// map's stops on the right. The payload is one row per line, TAB-separated:
// "T\t<T if taxi>\t<gold>", "M\t<map>\t<name>" and "S\t<map>\t...".
public class TravelPanel extends FrameLayout {

  /**
   * Scale factor from ServerCard.pictureScale; px() and the text sizes multiply by it, so every
   * dimension in the panel follows it.
   */
  private final float s;
  private final TextView title, info;
  private final LinearLayout maps, stops;
  private final ArrayList<String[]> mapRows = new ArrayList<>();
  private final ArrayList<String[]> stopRows = new ArrayList<>();
  /**
   * shown holds the last parsed payload, and an empty value makes the next show() rebuild;
   * selectedMap holds column 1 of the chosen map row.
   */
  private String shown = "", selectedMap = "";
  private boolean taxi;
  /**
   * Gold total from the T row, or -1 when that field is not a number.
   */
  private long gold;

  private static final int GOLD = 0xFFE7C77F, CREAM = 0xFFF3F0FA, SOFT = 0xFFC9C2DD;

  public TravelPanel(Context ctx) {
    super(ctx);
    s = ServerCard.pictureScale(ctx);
    setClickable(true);
    setBackgroundColor(0x66000000);
    // Tapping the dimmed area outside the dialog goes through close(), so the native side is told
    // the panel was dismissed.
    setOnClickListener(new android.view.View.OnClickListener() {
      @Override public void onClick(android.view.View v) { close(); }
    });

    LinearLayout root = new LinearLayout(ctx);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setClickable(true); // clicks on the panel don't reach the scrim
    root.setBackground(box(0x8E191428, 0xFF8A6CC8, 8f, 3f));
    root.setElevation(Ui.dp(ctx) * 14f);

    FrameLayout top = new FrameLayout(ctx);
    GradientDrawable topBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xFF6A45B0, 0xFF3B2470});
    float topR = 8f * s;
    // The radii come in pairs starting top-left and running clockwise, so only the header's top
    // corners are rounded and its bottom meets the body squarely.
    topBg.setCornerRadii(new float[] {topR, topR, topR, topR, 0, 0, 0, 0});
    top.setBackground(topBg);
    title = text(ctx, "Bus", 32, CREAM, false);
    title.setGravity(Gravity.CENTER_VERTICAL);
    title.setPadding(px(108), 0, px(80), 0);
    top.addView(title, new FrameLayout.LayoutParams(-1, -1));
    Chrome.backAndClose(ctx, s, top, new Runnable() {
      @Override public void run() { close(); }
    });
    root.addView(top, new LinearLayout.LayoutParams(-1, px(60)));

    info = text(ctx, "", 21, SOFT, false);
    info.setPadding(px(22), px(10), px(22), px(4));
    root.addView(info);

    LinearLayout body = new LinearLayout(ctx);
    body.setPadding(px(16), px(6), px(16), px(16));
    maps = new LinearLayout(ctx);
    maps.setOrientation(LinearLayout.VERTICAL);
    // The weights 2 and 3 give the map column two fifths of the width and the stop column three
    // fifths.
    body.addView(scroller(ctx, maps), new LinearLayout.LayoutParams(0, -1, 2f));
    stops = new LinearLayout(ctx);
    stops.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams stopsLp = new LinearLayout.LayoutParams(0, -1, 3f);
    stopsLp.setMargins(px(14), 0, 0, 0);
    body.addView(scroller(ctx, stops), stopsLp);
    // Height 0 with weight 1 lets the body take whatever height the header and info line leave.
    root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

    android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
    int longSide = Math.max(dm.widthPixels, dm.heightPixels);
    int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
    // Sizing from the long and short sides keeps the same proportions in either orientation; a
    // 2400x1080 screen gives a 1584x1015 dialog.
    addView(root, new FrameLayout.LayoutParams(
        (int) (longSide * 0.66f), (int) (shortSide * 0.94f), Gravity.CENTER));
  }

  /**
   * Converts a design size to pixels; with s = 1.5, px(60) gives 90.
   */
  private int px(float dp) { return Math.round(dp * s); }

  private TextView text(Context ctx, String v, float sp, int color, boolean bold) {
    TextView t = new TextView(ctx);
    t.setText(v);
    t.setTextColor(color);
    t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
    // The size is scaled by s and applied in raw pixels, so text follows the same scale as the
    // layout.
    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * s);
    t.setIncludeFontPadding(false);
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    return t;
  }

  private GradientDrawable box(int fill, int stroke, float rDp, float strokeDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(rDp * s);
    // A stroke of 0 means no border; otherwise the border is at least 1 px even at small scales.
    if (stroke != 0) d.setStroke(Math.max(1, px(strokeDp)), stroke);
    return d;
  }

  private android.view.View scroller(Context ctx, android.view.View child) {
    ScrollView sv = new ScrollView(ctx);
    sv.setBackground(box(0x93120E20, 0x664A3A70, 4f, 2f));
    sv.setPadding(px(6), px(6), px(6), px(6));
    sv.addView(child);
    return sv;
  }

  // A map entry in the left column.
  private TextView chip(Context ctx, String v, boolean active) {
    TextView t = text(ctx, v, 23, active ? CREAM : SOFT, true);
    t.setGravity(Gravity.CENTER_VERTICAL);
    t.setPadding(px(16), 0, px(16), 0);
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        active ? new int[] {0xFF8A62D6, 0xFF5B3D99} : new int[] {0xFF4A4756, 0xFF2A2833});
    d.setCornerRadius(6f * s);
    d.setStroke(Math.max(1, px(2)), active ? 0xFFC6B2F0 : 0xFF6E6A7C);
    t.setBackground(d);
    Ui.pressEffect(t);
    return t;
  }

  private TextView createGoButton(Context ctx) {
    TextView t = text(ctx, "Go", 22, CREAM, true);
    t.setGravity(Gravity.CENTER);
    t.setShadowLayer(3f * s, 0, 2f * s, 0xFF000000);
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xFF8A62D6, 0xFF6A45B0, 0xFF4E3290});
    d.setCornerRadius(6f * s);
    d.setStroke(Math.max(1, px(2)), 0xFFC6B2F0);
    t.setBackground(d);
    Ui.pressEffect(t);
    return t;
  }

  // Opens the panel and rebuilds it when the payload changed.
  void show(String payload) {
    // The selection resets only when the panel was hidden, so a new payload arriving while it is
    // open keeps the current map if that map is still listed.
    if (getVisibility() != VISIBLE) {
      setVisibility(VISIBLE);
      selectedMap = "";
    }
    bringToFront();
    // The panel is raised even when the payload is null or unchanged, and in those cases its
    // content is left as it is.
    if (payload == null || payload.equals(shown)) return;
    shown = payload;
    mapRows.clear();
    stopRows.clear();
    for (String line : payload.split("\n")) {
      // Limit -1 keeps trailing empty fields, so "T", "" and "500" still give three columns, with
      // the empty flag meaning bus.
      String[] c = line.split("\t", -1);
      if (c.length >= 3 && "T".equals(c[0])) {
        taxi = "T".equals(c[1]);
        gold = parse(c[2]);
      } else if (c.length >= 3 && "M".equals(c[0])) {
        mapRows.add(c);
      } else if (c.length >= 6 && "S".equals(c[0])) {
        stopRows.add(c);
      }
    }
    title.setText(taxi ? "Taxi" : "Bus");
    info.setText("Pick a map, then a stop. You have "
        + String.format(Locale.US, "%,d", Math.max(0, gold)) + " gold.");
    boolean present = false;
    for (String[] mr : mapRows) if (mr[1].equals(selectedMap)) present = true;
    // If the selected map is no longer listed, the first map is selected instead; with no maps the
    // empty id matches no stops.
    if (!present) selectedMap = mapRows.isEmpty() ? "" : mapRows.get(0)[1];
    rebuild();
  }

  // Map chips on the left, the selected map's stops on the right.
  private void rebuild() {
    Context ctx = getContext();
    maps.removeAllViews();
    for (final String[] mr : mapRows) {
      TextView c = chip(ctx, mr[2], mr[1].equals(selectedMap));
      c.setOnClickListener(new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          // The listener captures its own row, so the click selects that row's map and redraws
          // both columns.
          selectedMap = mr[1];
          rebuild();
        }
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(62));
      lp.setMargins(0, 0, 0, px(6));
      maps.addView(c, lp);
    }
    stops.removeAllViews();
    for (final String[] sr : stopRows) {
      if (!sr[1].equals(selectedMap)) continue;
      LinearLayout t = new LinearLayout(ctx);
      t.setGravity(Gravity.CENTER_VERTICAL);
      t.setPadding(px(14), px(4), px(8), px(4));
      t.setBackground(box(0xFF1A1430, 0xFF3A2D5C, 5f, 1.5f));
      LinearLayout main = new LinearLayout(ctx);
      main.setOrientation(LinearLayout.VERTICAL);
      main.addView(text(ctx, sr[3], 23, CREAM, true));
      long cost = parse(sr[5]);
      if (taxi) { // only taxis show a fare
        // The fare turns red when it exceeds the gold total; a cost of 1200 against 1000 gold
        // shows "1,200 gold" in red, and an unparseable cost shows as 0.
        TextView cp = text(ctx,
            String.format(Locale.US, "%,d gold", Math.max(0, cost)),
            19, cost > gold ? 0xFFE07F7F : GOLD, false);
        cp.setPadding(0, px(4), 0, 0);
        main.addView(cp);
      }
      t.addView(main, new LinearLayout.LayoutParams(0, -2, 1f));
      TextView go = createGoButton(ctx);
      go.setOnClickListener(new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          // Sends the map id, column 2 and column 4 joined by single spaces.
          CylavikActivity.nativeText(150, sr[1] + " " + sr[2] + " " + sr[4]);
        }
      });
      t.addView(go, new LinearLayout.LayoutParams(px(120), px(54)));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(80));
      lp.setMargins(0, 0, 0, px(6));
      stops.addView(t, lp);
    }
  }

  void close() {
    // The guard keeps code 151 from being sent again for a panel that is already hidden.
    if (getVisibility() != VISIBLE) return;
    CylavikActivity.nativeText(151, ""); // tell the native side the panel was dismissed
    shown = "";
    setVisibility(GONE);
  }

  // Hides the panel without notifying the native side.
  void hide() {
    shown = "";
    setVisibility(GONE);
  }

  /**
   * Returns -1 for null, blank or non-numeric input; callers clamp it to 0 for display.
   */
  private static long parse(String v) {
    try {
      return Long.parseLong(v.trim());
    } catch (Exception e) {
      return -1;
    }
  }
}
