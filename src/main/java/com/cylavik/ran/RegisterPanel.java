/*
 * Hosts the site's registration page in a WebView inside a framed panel and routes typing for the
 * page's inputs through a hidden EditText. Each page load on the site's host gets injected CSS and
 * a script. The script's focusin events reach onField, which copies the input's value into the
 * proxy and hands the proxy to the game keyboard. Proxy edits go back to the page through aethSet,
 * and NEXT or DONE goes through aethNext. useKeyboard must be called first, because onField
 * ignores focus reports while no keyboard is set. Leaving /register within the host ends the panel
 * through finish, which reports the lastName captured on submit.
 */
package com.cylavik.ran;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The website's registration form shown as a panel over the game, restyled to match.
 *
 * The page's inputs are made read-only so the phone keyboard does not open; focusing one is reported through a
 * JavaScript bridge, and the game keyboard types into a hidden EditText whose text is copied back into the page.
 * NEXT moves to the following input in document order.
 *
 * After a successful submit the panel reports the username back and closes. Errors are shown above the form,
 * which is then reloaded; other pages of the site leave the panel.
 */
public class RegisterPanel extends FrameLayout {

    /**
     * Receives the username captured from the form; finish calls it only when that name is
     * non-empty.
     */
    public interface Done {
        void registered(String username);
    }

    /**
     * Base address whose host decides, in ours, which links belong to the site; /register is
     * appended to it to load the form.
     */
    private static final String SITE = "https://game-portal.example";

    private final WebView web;
    private final EditText proxy;
    private final FrameLayout head;
    private final TextView title;
    private final View line;
    private final TextView message;
    private final Done done;

    /**
     * Set by useKeyboard; while it is null, onField ignores focus reports and keysUp returns
     * false.
     */
    private GameKeyboard keys;
    /**
     * Run after the game keyboard is shown by a focus report or hidden by a blur, so the game can
     * lay itself out around it; may be null.
     */
    private Runnable relayout;
    /**
     * Run at the end of every close call.
     */
    private Runnable closed;
    /**
     * Username reported by the page's submit listener; cleared on open and by showError so that a
     * failed attempt is not reported.
     */
    private String lastName = "";
    /**
     * True only while onField writes a page value into the proxy, so the TextWatcher does not send
     * that value back to the page.
     */
    private boolean syncing;

    public RegisterPanel(final Context ctx, Done done) {
        super(ctx);
        this.done = done;
        // Multiplier from Ui.dp; each size below is a dp count times this factor, so 14 gives the
        // corner radius.
        float d = Ui.dp(ctx);
        // A clickable view consumes its touches, so taps on the panel's margins do not reach the
        // views beneath it.
        setClickable(true);
        GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x9B0D1830, 0x9B060C1A});
        frame.setCornerRadius(d * 14);
        frame.setStroke((int) (2 * d), 0xFFD9B266);
        setBackground(frame);
        setElevation(18f * d);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        head = new FrameLayout(ctx);
        title = new TextView(ctx);
        title.setText("CREATE ACCOUNT");
        title.setTextColor(0xFFE8C46A);
        title.setTextSize(17);
        title.setLetterSpacing(0.18f);
        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        // -1 is MATCH_PARENT: the title spans the whole header, and the close button overlaps its
        // end.
        head.addView(title, new FrameLayout.LayoutParams(-1, (int) (46 * d)));
        TextView close = new TextView(ctx);
        close.setText("\u2715");
        close.setTextColor(0xFFD8C79E);
        close.setTextSize(20);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                close();
            }
        });
        // Added second, so typing finds the close button as child index 1 of head.
        head.addView(close, new FrameLayout.LayoutParams((int) (52 * d), (int) (52 * d), Gravity.END));
        col.addView(head);
        line = new View(ctx);
        line.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0x00E8C46A, 0xCCE8C46A, 0x00E8C46A}));
        // Math.max keeps the divider at least one pixel tall when the factor d is below 1.
        col.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, (int) d)));

        message = new TextView(ctx);
        message.setTextColor(0xFFFF8A80);
        message.setTextSize(14);
        message.setGravity(Gravity.CENTER);
        int pad = (int) (12 * d);
        message.setPadding(pad, (int) (8 * d), pad, 0);
        // Stays hidden until showError puts text in it.
        message.setVisibility(GONE);
        col.addView(message);

        web = new WebView(ctx) {
            // No system soft keyboard over the page; typing goes through the proxy below.
            @Override public InputConnection onCreateInputConnection(EditorInfo info) {
                return null;
            }
            @Override public boolean onCheckIsTextEditor() {
                return false;
            }
        };
        // Transparent so that the panel's gradient shows through the page, whose background the
        // injected CSS also clears.
        web.setBackgroundColor(0);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Shrinks the page text to 85 percent to fit the panel.
        s.setTextZoom(85);
        // Exposed to page scripts as CylavikApp. These methods are called off the UI thread, so
        // field and blur post their work to it, while name only stores a string.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void name(String n) {
                // A null from the page becomes empty, which finish treats as nothing to report.
                lastName = n == null ? "" : n;
            }
            @JavascriptInterface public void field(final String value, final boolean last) {
                post(new Runnable() {
                    @Override public void run() {
                        onField(value, last);
                    }
                });
            }
            @JavascriptInterface public void blur() {
                post(new Runnable() {
                    @Override public void run() {
                        onBlur();
                    }
                });
            }
        }, "CylavikApp");
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true cancels that
            // load.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // Only the registration path on the site's host stays inside the panel, so the
                // form can post back to /register.
                if (ours(u) && "/register".equals(u.getPath()))
                    return false;
                // The forgot-password page closes the panel, reporting any captured name, and is
                // then opened through CylavikActivity.
                if (ours(u) && "/webshop/forgot".equals(u.getPath())) {
                    finish();
                    CylavikActivity.openWebPage(u.toString());
                    return true;
                }
                // Any other page on the host ends the panel through finish; links to other hosts
                // open through CylavikActivity while the panel stays up.
                if (ours(u))
                    finish();
                else
                    CylavikActivity.openWebPage(u.toString());
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                onPage(url);
            }
        });
        // Height 0 with weight 1 gives the WebView whatever height the header, divider and message
        // leave.
        col.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));

        addView(col, new FrameLayout.LayoutParams(-1, -1));

        // Hidden text field that owns the keyboard connection for whichever input is active.
        proxy = new EditText(ctx);
        // Starts with the phone keyboard suppressed; onField reads this flag to tell whether the
        // phone keyboard is in use, and close resets it to false.
        proxy.setShowSoftInputOnFocus(false);
        // Fully transparent but still focusable, so it can own the input connection.
        proxy.setAlpha(0f);
        proxy.setSingleLine(true);
        // The visible-password variation combined with no suggestions turns off prediction and
        // autocorrect for the proxy.
        proxy.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        proxy.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override public void afterTextChanged(Editable s) {
                // Skips writes made by onField, since those values came from the page.
                if (syncing)
                    return;
                // Each edit sends the whole text, quoted as a JSON string literal, to aethSet,
                // which replaces the current input's value and fires an input event; the
                // window.aethSet guard skips the call until the script is present.
                web.evaluateJavascript("window.aethSet&&aethSet(" + quote(s.toString()) + ")", null);
            }
        });
        // Any editor action from the phone keyboard, NEXT or DONE, goes through aethNext, which
        // focuses the following input or blurs the last one.
        proxy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                web.evaluateJavascript("window.aethNext&&aethNext()", null);
                return true;
            }
        });
        // One pixel square and added last, so it sits above the content without covering it.
        addView(proxy, new FrameLayout.LayoutParams(1, 1));
    }

    /**
     * Stores the game keyboard and callbacks; onField acts only after this call, and onClosed runs
     * from close.
     */
    void useKeyboard(GameKeyboard keyboard, Runnable relayoutGame, Runnable onClosed) {
        keys = keyboard;
        relayout = relayoutGame;
        closed = onClosed;
    }

    /**
     * True only while both the panel and the game keyboard are visible.
     */
    boolean keysUp() {
        return keys != null && keys.getVisibility() == VISIBLE && getVisibility() == VISIBLE;
    }

    /**
     * Runs on the UI thread with the focused input's value and whether that input is the last
     * editable one in document order.
     */
    private void onField(String value, boolean last) {
        if (keys == null || getVisibility() != VISIBLE)
            return;
        syncing = true;
        proxy.setText(value);
        // Puts the cursor at the end of the text, so "abc" leaves it at position 3.
        proxy.setSelection(proxy.length());
        syncing = false;
        // The last input gets DONE and the others NEXT; the game keyboard receives the same label
        // together with a runnable that advances through aethNext.
        proxy.setImeOptions(last ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        keys.use(proxy, last ? "DONE" : "NEXT", new Runnable() {
            @Override public void run() {
                web.evaluateJavascript("window.aethNext&&aethNext()", null);
            }
        });
        if (proxy.getShowSoftInputOnFocus())
            return; // Phone keyboard in use: it types straight into the proxy.
        // Hide the phone keyboard now and once more shortly after, in case it shows up late.
        hidePhoneKeyboard();
        postDelayed(new Runnable() {
            @Override public void run() {
                if (!proxy.getShowSoftInputOnFocus())
                    hidePhoneKeyboard();
            }
        }, 250);
        // The keyboard is shown and raised only if hidden, so moving between inputs does not raise
        // it again.
        if (keys.getVisibility() != VISIBLE) {
            keys.setVisibility(VISIBLE);
            keys.bringToFront();
        }
        // Relayout runs on every focus handled here, even when the keyboard was already visible.
        if (relayout != null)
            relayout.run();
    }

    // Keeps the phone keyboard away while the game keyboard owns input.
    private void hidePhoneKeyboard() {
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null)
            im.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * The page reports blur 150 ms after focus leaves an input with no other input focused, or
     * when aethNext passes the last input.
     */
    private void onBlur() {
        // Focus is going to the proxy - typing continues. Otherwise the active input lost focus (submit, page change): hide the keys.
        if (proxy.hasFocus())
            return;
        // Only a visible keyboard is hidden and followed by a relayout, so repeated blurs run
        // relayout only once.
        if (keys != null && keys.getVisibility() == VISIBLE) {
            keys.setVisibility(GONE);
            if (relayout != null)
                relayout.run();
        }
    }

    // Shrinks the header and its close button while typing, restores them otherwise.
    void typing(boolean on) {
        float d = Ui.dp(getContext());
        ViewGroup.LayoutParams hp = head.getLayoutParams();
        // The header is 30 dp tall while typing and 46 dp otherwise; its layout params are
        // replaced only when the height changes.
        int height = (int) ((on ? 30 : 46) * d);
        if (hp.height != height) {
            hp.height = height;
            head.setLayoutParams(hp);
        }
        title.setTextSize(on ? 12 : 17);
        // The title height is changed in place; the requestLayout below applies it along with the
        // close button's new size.
        title.getLayoutParams().height = height;
        // Index 1 is the close button that the constructor added after the title.
        TextView x = (TextView) head.getChildAt(1);
        // The close button goes from 52 dp square to 34 dp square while typing.
        x.getLayoutParams().width = x.getLayoutParams().height = (int) ((on ? 34 : 52) * d);
        x.setTextSize(on ? 15 : 20);
        head.requestLayout();
    }

    /**
     * True when the URL's host matches the configured host, ignoring case; a null URL or a URL
     * without a host gives false.
     */
    private static boolean ours(Uri u) {
        Uri b = Uri.parse(SITE);
        return u != null && b.getHost() != null && b.getHost().equalsIgnoreCase(u.getHost());
    }

    /**
     * Clears the previous message and captured name, loads the form, then fades and scales the
     * panel in from 96 percent over 200 ms.
     */
    void open() {
        message.setVisibility(GONE);
        lastName = "";
        web.loadUrl(SITE + "/register");
        setVisibility(VISIBLE);
        setAlpha(0f);
        setScaleX(0.96f);
        setScaleY(0.96f);
        animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    /**
     * Hides the phone keyboard, stops the page and loads about:blank to drop the form, then hides
     * the panel and game keyboard, makes the proxy suppress the phone keyboard again, and runs the
     * closed callback.
     */
    void close() {
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null)
            im.hideSoftInputFromWindow(getWindowToken(), 0);
        web.clearFocus();
        web.stopLoading();
        web.loadUrl("about:blank");
        setVisibility(GONE);
        proxy.setShowSoftInputOnFocus(false);
        proxy.clearFocus();
        if (keys != null)
            keys.setVisibility(GONE);
        if (closed != null)
            closed.run();
    }

    /**
     * Closes the panel, then reports the captured username; an empty name closes the panel without
     * reporting.
     */
    private void finish() {
        String name = lastName;
        close();
        if (done != null && !name.isEmpty())
            done.registered(name);
    }

    /**
     * Pages off the site's host, such as the about:blank loaded by close, get no styling or
     * script.
     */
    private void onPage(String url) {
        if (url == null || !ours(Uri.parse(url)))
            return;
        // Hides the page's own h1 because the panel has its own title, and restyles labels, inputs
        // and buttons; every rule uses !important to override the site's styles.
        String css = "html,body{background:transparent!important;color:#E9DFC6!important;font-family:Georgia,serif!important}"
                + "body{margin:0 auto!important;padding:4px 18px 20px!important;max-width:560px!important}"
                + "h1{display:none!important}"
                + "input{padding:9px!important;margin:4px 0!important}"
                + "small{margin:0 0 6px!important}label{margin-top:4px!important}"
                + "label{color:#D8C79E!important;font-size:15px!important}input{background:#081529!important;border:1px solid #56627C!important;border-radius:10px!important;color:#F1E6CC!important;font-size:16px!important}"
                + "input:focus{border-color:#E8C46A!important;outline:none!important}"
                + "button{background:linear-gradient(#EBCB82,#A97D31)!important;color:#1A1206!important;font-weight:bold!important;letter-spacing:3px!important;text-transform:uppercase!important;border:1px solid #F5DDA0!important;border-radius:10px!important;padding:14px!important;margin-top:14px!important}"
                + "small{color:#97A0B6!important}";
        // Restyles the page, scrolls the focused input into view, makes the inputs read-only and reports focus,
        // blur and the submitted username to the app, then returns a summary of the loaded page.
        String js = "(function(){var st=document.createElement('style');st.textContent=" + quote(css)
                + ";document.head&&document.head.appendChild(st);"
                + "document.addEventListener('focusin',function(e){var t=e.target;if(!t||!t.scrollIntoView)return;"
                + "setTimeout(function(){t.scrollIntoView({block:'center',behavior:'smooth'})},280)});"
                + "var bx=function(){return [].slice.call(document.querySelectorAll("
                + "'input:not([type=hidden]):not([type=checkbox]):not([type=submit])'))};"
                + "bx().forEach(function(i){i.readOnly=true;i.setAttribute('inputmode','none');i.setAttribute('autocomplete','off')});"
                // Inputs are writable only for the moment a button is clicked, so the form can be submitted.
                + "document.addEventListener('click',function(e){var t=e.target&&e.target.closest?e.target.closest("
                + "'button,input[type=submit],.sendcode'):null;if(!t)return;"
                + "bx().forEach(function(i){i.readOnly=false});setTimeout(function(){bx().forEach(function(i){i.readOnly=true})},0)},true);"
                + "document.addEventListener('focusin',function(e){"
                + "var t=e.target;if(t.tagName!='INPUT'||bx().indexOf(t)<0)return;window.aethCur=t;var a=bx();"
                + "CylavikApp.field(t.value||'',a.indexOf(t)==a.length-1)});"
                + "document.addEventListener('focusout',function(){setTimeout(function(){var a=document.activeElement;"
                + "if(!a||a.tagName!='INPUT')CylavikApp.blur()},150)});"
                + "window.aethSet=function(v){var c=window.aethCur;if(c){c.value=v;"
                + "c.dispatchEvent(new Event('input',{bubbles:true}))}};"
                + "window.aethNext=function(){var a=bx(),i=a.indexOf(window.aethCur);"
                + "if(i>=0&&i<a.length-1)a[i+1].focus();else{if(window.aethCur)window.aethCur.blur();window.aethCur=null;CylavikApp.blur()}};"
                + "var f=document.querySelector('form[action=\"/register\"]');"
                + "if(f)f.addEventListener('submit',function(){var u=f.querySelector('input[name=username]');"
                + "CylavikApp.name(u?u.value:'')});"
                + "var h=document.querySelector('h1');"
                + "var b=(document.body&&document.body.innerText||'').trim();"
                + "return JSON.stringify({form:!!f,h1:h?h.textContent:'',p:(document.querySelector('p')||{}).textContent||'',body:b.charAt(0)=='{'?b:b.substring(0,400)});})()";
        web.evaluateJavascript(js, new ValueCallback<String>() {
            @Override public void onReceiveValue(String result) {
                try {
                    // The callback receives the script's string result as a JSON literal; wrapping
                    // it as an array and reading element 0 unquotes it into the summary JSON text,
                    // which is then parsed.
                    JSONObject r = new JSONObject(new JSONArray("[" + result + "]").getString(0));
                    // A page that still contains the registration form needs nothing more.
                    if (r.optBoolean("form"))
                        return;
                    String h1 = r.optString("h1");
                    String body = r.optString("body");
                    // A heading that starts with "Account created" counts as success: the panel
                    // closes, and the captured name is reported.
                    if (h1.startsWith("Account created")) {
                        message.setTextColor(0xFF7EE2A0);
                        finish();
                        return;
                    }
                    // A page with an h1 carries its message in the first paragraph; otherwise the
                    // body text is used. The script cuts a body that is not JSON to 400 characters.
                    String text = h1.length() > 0 ? r.optString("p") : body;
                    // A body that starts with a brace is parsed for its error field, falling back
                    // to the whole body if that field is missing.
                    if (body.startsWith("{"))
                        text = new JSONObject(body).optString("error", body);
                    // Empty text falls back to a generic message; any parse failure is caught,
                    // leaving the page as loaded.
                    showError(text.isEmpty() ? "Could not create the account." : text);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Shows the text in red and forgets the captured name, so the reload of the form cannot report
     * the failed username.
     */
    private void showError(String text) {
        message.setTextColor(0xFFFF8A80);
        message.setText(text);
        message.setVisibility(VISIBLE);
        lastName = "";
        web.loadUrl(SITE + "/register");
    }

    /**
     * JSONObject.quote returns a double-quoted literal with quotes, backslashes and control
     * characters escaped, which the page scripts can read as a JavaScript string.
     */
    private static String quote(String in) {
        return JSONObject.quote(in);
    }
}
