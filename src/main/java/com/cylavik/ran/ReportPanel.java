/*
 * Builds the report overlay and sends its report. show() creates one panel, keeps it in the static
 * open field and reuses it on later calls. pick() moves the selection between the kind buttons.
 * send() checks the input on the UI thread, then hands the work to a background thread that calls
 * the static send(). That call's JSON answer is posted back to the UI thread to update the status
 * line. The sending flag is set before the thread starts and cleared only in that posted callback,
 * so only one report is in flight at a time.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** The in-game problem report: a kind, a description, and a SEND button that posts it for the
 *  logged-in account. */
final class ReportPanel extends FrameLayout {

    /**
     * The single panel that show() creates and then reuses on later calls. closeIfOpen() looks
     * here. It is null until the first show() that succeeds.
     */
    static ReportPanel open;

    /**
     * KIND and KIND_NAME are parallel by index: KIND is the key sent to the server and KIND_NAME
     * is the button label. The kind field indexes both arrays, so they must keep the same length
     * and order.
     */
    private static final String[] KIND = {"bug", "player", "account", "payment", "other"};
    private static final String[] KIND_NAME = {"Bug", "Player", "Account", "Item Shop", "Other"};

    /**
     * Multiplier from ServerCard.pictureScale. px() and text() turn every layout size and text
     * size into pixels with it.
     */
    private final float scale;
    private final TextView[] kinds = new TextView[KIND.length];
    /**
     * Index of the selected kind in KIND. It starts at 0, so a report defaults to "bug".
     */
    private int kind = 0;
    private final EditText text;
    private final TextView status;
    private final TextView send;
    /**
     * Guards against a second send while a request is running. It is set in send() and cleared
     * only when the answer is posted back.
     */
    private boolean sending;

    ReportPanel(Context c) {
        super(c);
        scale = ServerCard.pictureScale(c);
        // Being clickable lets the full-screen dim backdrop take touches itself, so they do not
        // fall through to views underneath.
        setClickable(true);
        setBackgroundColor(0xCC000000);

        LinearLayout sheet = new LinearLayout(c);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(px(28), px(20), px(28), px(22));
        GradientDrawable back = new GradientDrawable();
        back.setColor(0x97141820);
        back.setCornerRadius(scale * 10);
        back.setStroke(Math.max(1, px(2)), 0xFFC9A85A);
        sheet.setBackground(back);
        // The sheet has a fixed scaled width of 1100 and is centred in the overlay. Its height
        // follows its content.
        addView(sheet, new LayoutParams(px(1100), LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(c, "REPORT A PROBLEM", 30, 0xFFFFD75E, true),
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView x = MainTabs.button(c, scale, "\u2715", 26, false);
        // The close button only hides the panel. It stays attached and keeps its typed text for
        // the next show().
        x.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { close(); } });
        head.addView(x, new LinearLayout.LayoutParams(px(60), px(54)));
        sheet.addView(head);

        TextView why = text(c, "The staff read every report. Never write your password here.", 21, 0xFF9AA0AC, false);
        why.setPadding(0, px(8), 0, px(14));
        sheet.addView(why);

        /* The kind is a row of buttons, one per report kind. */
        LinearLayout kindRow = new LinearLayout(c);
        for (int i = 0; i < KIND.length; i++) {
            kinds[i] = MainTabs.button(c, scale, KIND_NAME[i], 23, i == kind);
            final int k = i;
            kinds[i].setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { pick(k); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(56), 1);
            if (i > 0) lp.leftMargin = px(10);
            kindRow.addView(kinds[i], lp);
        }
        sheet.addView(kindRow);

        text = new EditText(c);
        GameKeyboard.install(this, text);
        text.setHint("What happened? Where, when, and the name of the player if you report one.");
        text.setHintTextColor(0xFF6E7380);
        text.setTextColor(0xFFF0F0F0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 24);
        text.setGravity(Gravity.TOP | Gravity.START);
        text.setMinLines(4);
        text.setMaxLines(6);
        // The description is capped at 1000 characters as it is typed.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        text.setPadding(px(16), px(12), px(16), px(12));
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xFF0D1016);
        box.setCornerRadius(scale * 6);
        box.setStroke(Math.max(1, px(2)), 0xFF464B55);
        text.setBackground(box);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(220));
        tl.topMargin = px(14);
        sheet.addView(text, tl);

        LinearLayout foot = new LinearLayout(c);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        status = text(c, "", 22, 0xFF9AA0AC, false);
        foot.addView(status, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        send = MainTabs.button(c, scale, "SEND", 26, true);
        send.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { send(); } });
        foot.addView(send, new LinearLayout.LayoutParams(px(200), px(60)));
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fl.topMargin = px(14);
        sheet.addView(foot, fl);
    }

    /**
     * Rounds a scaled size to whole pixels. For example, with scale 1.5, px(28) = 42.
     */
    private int px(float dp) { return Math.round(dp * scale); }

    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Records the new kind, then restyles every button. The picked one gets the selected
     * background and bold type, and the rest get the plain style.
     */
    private void pick(int k) {
        kind = k;
        for (int i = 0; i < kinds.length; i++) {
            /* Take a fresh button's background so only the picked kind looks selected. */
            TextView fresh = MainTabs.button(getContext(), scale, "", 23, i == k);
            kinds[i].setBackground(fresh.getBackground());
            kinds[i].setTypeface(Typeface.SANS_SERIF, i == k ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void say(String s, int color) {
        status.setText(s);
        status.setTextColor(color);
    }

    private void send() {
        if (sending) return;
        final String what = text.getText().toString().trim();
        // The text is trimmed before its length is checked. For example, "bug  " trims to "bug",
        // which is 3 characters, so it is rejected for being under 5.
        if (what.length() < 5) { say("Please describe the problem.", 0xFFFF8A80); return; }
        final String auth = AvatarPicker.auth();
        // An empty web identity means no account is logged in, so nothing is sent.
        if (auth.isEmpty()) { say("Please log in first.", 0xFFFF8A80); return; }
        sending = true;
        send.setAlpha(0.5f);
        say("Sending...", 0xFF9AA0AC);

        final String kindKey = KIND[kind];
        final String who = HudViews.myName == null ? "" : HudViews.myName;
        String v = "";
        // The app's version name goes with the report. It stays "" if the package lookup throws.
        try { v = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName; }
        catch (Exception ignored) { }
        final String ver = v;

        new Thread(new Runnable() { @Override public void run() {
            // This default message is shown for any exception, whether from the network, the
            // stream or the JSON parse.
            String message = "Could not send. Check your connection.";
            boolean good = false;
            try {
                JSONObject r = send(auth, kindKey, what, who, ver);
                // Only a JSON "ok" of true counts as success. On success the server's "message" is
                // shown, and on failure its "error" is shown.
                good = r.optBoolean("ok");
                message = good ? r.optString("message", "Sent.") : r.optString("error", "Could not send.");
            } catch (Exception e) { /* message already says it */ }
            final String m = message;
            final boolean ok = good;
            // post() runs this on the view's UI thread, where the widgets may be touched. The text
            // is cleared only on success, so a failed report can be sent again unchanged.
            post(new Runnable() { @Override public void run() {
                sending = false;
                send.setAlpha(1.0f);
                say(m, ok ? 0xFF7DFF9A : 0xFFFF8A80);
                if (ok) text.setText("");
            }});
        }}).start();
    }

    /* Posts one report for the web identity auth and gives the server's JSON answer;
     * PhoneProblemReport sends its reports through here too. */
    static JSONObject send(String auth, String kindKey, String what, String who, String ver) throws Exception {
        // The auth string is appended as the query string as it is. The connect timeout is 10 s
        // and the read timeout is 15 s, and either one surfaces as an exception to the caller.
        HttpURLConnection c = (HttpURLConnection) new URL("https://game-server.example/api/report?" + auth).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String body = "kind=" + enc(kindKey) + "&text=" + enc(what) + "&character=" + enc(who) + "&version=" + enc(ver);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // For a status of 400 or above the error stream is read instead, so the server's JSON
        // explanation still reaches the caller.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        try {
            // The loop reads 2048-byte chunks until read() returns -1 or 0. A null stream leaves
            // the body empty, and the JSONObject parse below then throws.
            for (int n; in != null && (n = in.read(b)) > 0; ) out.write(b, 0, n);
        } finally {
            if (in != null) in.close();
            c.disconnect();
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    private static String enc(String s) {
        // Falls back to "" if encoding throws, so one bad field does not stop the whole request.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    void close() {
        // The panel is hidden and the game keyboard and system keyboard are both closed. The view
        // stays in the overlay for reuse.
        setVisibility(GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        GameKeyboard.closeIn(this);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    static void show(Activity a) {
        // The panel is created and added only when open is null. If addOverlay refuses it, open is
        // reset to null so the next call tries again. The status line is cleared on every show,
        // but the description is not.
        if (open == null && !CylavikActivity.addOverlay(open = new ReportPanel(a))) { open = null; return; }
        open.status.setText("");
        open.setVisibility(VISIBLE);
        open.bringToFront();
    }

    static boolean closeIfOpen() {
        // Returns whether a visible panel was actually closed.
        if (open != null && open.getVisibility() == VISIBLE) { open.close(); return true; }
        return false;
    }
}
