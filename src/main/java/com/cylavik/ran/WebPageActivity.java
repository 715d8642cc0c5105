package com.cylavik.ran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * In-app web page viewer. Loads the page in a WebView inside a rounded panel over
 * a dimmed backdrop, with a desktop-width viewport.
 */
public class WebPageActivity extends Activity {
    static final String EXTRA_URL = "url";

    private WebView web;
    private String host;
    private String lastGm = "";   // dedupes the repeating GM signal in the page title

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the capped font scale applies to every view built here.
        super.attachBaseContext(Ui.capFontScale(base));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Any other scheme finishes before the WebView is built, so web stays null. That is why
        // onBackPressed and onDestroy check it.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            finish();
            return;
        }
        // When host is null, no navigation counts as same-host, so every link goes to an external
        // app.
        host = Uri.parse(url).getHost();
        final String scheme = Uri.parse(url).getScheme();

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Keep navigation on the same host inside the view.
                if (host != null && host.equalsIgnoreCase(u.getHost())) return false;
                // Anything else opens externally, not here.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                // Returning true stops the WebView from loading the URL. If no app can open it,
                // the exception is swallowed and the tap does nothing.
                return true;
            }
            @Override public void onPageFinished(WebView view, String loaded) {
                // Force the desktop-width viewport once the page exists.
                view.evaluateJavascript(
                        "(function(){var m=document.querySelector('meta[name=viewport]');"
                        + "if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}"
                        + "m.content='width=1240';})()", null);
            }
        });

        // Layout proportions: everything derives from one density factor.
        float d = Ui.dp(this);

        // The viewer: a rounded dark panel holding a title bar + the web view. Rounding clips
        // the children via clipToOutline, so the square web view sits flush inside the corners.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF0B0F1A);
        bar.setPadding((int) (16 * d), (int) (6 * d), (int) (8 * d), (int) (6 * d));
        TextView title = Ui.text(this, "CYLAVIK", 15, 0xFFE8C46A, true);
        title.setSingleLine(true);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = Ui.button(this, "Close  ✕", false);
        close.setOnClickListener(v -> finish());
        close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        close.setMinHeight(0); close.setMinimumHeight(0);
        close.setMinWidth(0); close.setMinimumWidth(0);
        close.setPadding((int) (14 * d), (int) (4 * d), (int) (14 * d), (int) (4 * d));
        bar.addView(close);
        root.addView(bar);

        // Zero height with weight 1 lets the page fill everything below the bar.
        root.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // A page title starting with CYLAVIK_GM| carries a GM command for the game;
        // any other title is shown in the bar.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView view, String t) {
                if (t == null || t.isEmpty()) return;
                if (t.startsWith("CYLAVIK_GM|")) {
                    // Only the page that was opened here (same scheme and host) may send commands.
                    String pageUrl = view.getUrl();
                    Uri page = pageUrl == null ? null : Uri.parse(pageUrl);
                    if (page == null || host == null || scheme == null
                            || !host.equalsIgnoreCase(page.getHost())
                            || !scheme.equalsIgnoreCase(page.getScheme())) return;
                    // Only a change of title is acted on. Re-sending the same title does nothing
                    // until a different GM title arrives in between.
                    if (t.equals(lastGm)) return;      // same signal as last time
                    lastGm = t;
                    // "CYLAVIK_GM|" is 11 characters, so the search starts just past the prefix.
                    // For "CYLAVIK_GM|abc|cmd", q is 14 and "cmd" is sent. A title with no second
                    // '|' sends nothing but is still remembered in lastGm.
                    int q = t.indexOf('|', 11);        // separator after the first field
                    if (q > 0) {
                        CylavikActivity.nativeText(335, t.substring(q + 1));
                        Toast.makeText(WebPageActivity.this,
                                "GM command sent - it runs when you go back to the game (Close).",
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                title.setText(t);
            }
        });

        // The rounded panel, then a dimmed click-to-close backdrop.
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFF0B0F1A);
        panel.setCornerRadius(14 * d);
        // The stroke is never thinner than 2 px on low-density screens.
        panel.setStroke(Math.max(2, (int) (1.5f * d)), 0xCCE8C46A);
        root.setBackground(panel);
        root.setClipToOutline(true);
        root.setPadding((int) (2*d), (int) (2*d), (int) (2*d), (int) (2*d));
        // A clickable panel consumes its own taps, so only taps on the backdrop reach the
        // overlay's finish().
        root.setClickable(true);

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0x8C000000);
        overlay.setOnClickListener(v -> finish());

        // 84% of the long side by 86% of the short side, whatever the orientation.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 2400x1080 screen, the panel is 2016 by 928 px in either orientation.
        int sw = Math.max(dm.widthPixels, dm.heightPixels);
        int sh = Math.min(dm.widthPixels, dm.heightPixels);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (sw * 0.84f), (int) (sh * 0.86f), Gravity.CENTER);
        overlay.addView(root, lp);

        setContentView(overlay);
        web.loadUrl(url);
        immersive();
    }

    private void immersive() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and edge swipes can bring the system bars back, so they are hidden again
        // whenever focus returns.
        if (hasFocus) immersive();
    }

    /** Back navigates the page history first; when there's none, closes the viewer. */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else finish();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super and then cleared, so a later back press cannot
        // touch it.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
