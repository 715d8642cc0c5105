package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/** Scrolling, colored text with an item's information as the engine
 *  formats it. Only the most recently armed widget receives answers, and
 *  it accepts only the answer for the id it asked for. */
public class ItemInfoView extends ScrollView {
    private final TextView text;
    private int want = -1; // the item id this widget is waiting for

    private static ItemInfoView waiting; // the widget in flight (one at a time)

    public ItemInfoView(Context c, float scale, float sizeDp) {
        super(c);
        setVerticalScrollBarEnabled(false);
        text = new TextView(c);
        text.setTextColor(0xFFF3F0FA);
        text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDp * scale);
        text.setLineSpacing(3 * scale, 1f);
        addView(text);
    }

    /** Asks the engine for this item's information. */
    void request(int itemId) {
        want = itemId;
        waiting = this;
        text.setText("");
        scrollTo(0, 0);
        CylavikActivity.nativeSkill(25, itemId, 0);
    }

    /** Asks the engine for a linked item's information. */
    void requestLink(long guid) {
        want = (int) guid;
        waiting = this;
        text.setText("...");
        scrollTo(0, 0);
        CylavikActivity.nativeSkill(38, want, 0);
    }

    void clear() {
        want = -1;
        text.setText("");
    }

    /** The engine answered: "id\ncolor\tline\ncolor\tline\n...". */
    static void deliver(String body) {
        ItemInfoView w = waiting;
        if (w == null || body == null) return;
        int nl = body.indexOf('\n');
        if (nl < 0) return;
        long id;
        try {
            id = Long.parseLong(body.substring(0, nl).trim());
        } catch (Exception e) {
            return;
        }
        if ((int) id != w.want) {
            Log.i("CYLAVIK", "item info " + (int) id + " not for the view (wants " + w.want + ")");
            return; // not for this one
        }
        SpannableStringBuilder b = new SpannableStringBuilder();
        for (String row : body.substring(nl + 1).split("\n")) {
            int tab = row.indexOf('\t');
            if (tab < 0) continue;
            int col = 0xFFF3F0FA;
            try {
                col = (int) Long.parseLong(row.substring(0, tab), 16) | 0xFF000000;
            } catch (Exception ignored) {
            }
            String line = row.substring(tab + 1).replace('\u0001', '\n');
            if (line.trim().isEmpty()) continue;
            if (b.length() > 0) b.append('\n');
            int s = b.length();
            b.append(line);
            b.setSpan(new ForegroundColorSpan(col), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        w.text.setText(b);
    }
}
