/*
 * Sells E-Point packs through the Play Billing client and has a web shop credit each completed
 * purchase. A single instance from get holds the billing client, the shop base URL and wallet
 * callback stored by shopOpened, and the set of tokens now being posted. showPacks connects,
 * queries the eight products, sorts them by the number in their id and builds a dialog of cards;
 * tapping a card starts the billing flow under a full-screen cover. Play reports results to
 * onPurchasesUpdated, which hands each purchase to deliver; deliver posts it on one background
 * thread and reports back on the main thread. Until shopOpened runs, base is empty and deliver
 * uses a fixed fallback site.
 */
package com.cylavik.ran;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * E-Points purchases through Google Play Billing.
 *
 * The flow:
 *   1. The pack window queries the store for the localized prices of the
 *      e-point products.
 *   2. The player picks one, Play shows its own payment sheet.
 *   3. On purchase, the purchase token is posted to the shop's
 *      /shop/playbuy, which credits the E-Points.
 *   4. Purchases from before the shop opened get sent again on shop open,
 *      so a payment that went through earlier is still credited.
 *
 * One instance is reused for the whole run.
 */
final class PlayBilling implements PurchasesUpdatedListener {

    /** The eight SKUs. */
    static final String[] PRODUCTS = {
        "ep_49", "ep_99", "ep_249", "ep_499", "ep_999",
        "ep_1999", "ep_2999", "ep_4999"
    };

    /**
     * One background thread for all shop requests, so posts go out one after another in the order
     * they were submitted.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();

    /**
     * Created on the first call to get and kept for the rest of the process.
     */
    private static PlayBilling instance;

    private final Activity act;
    private final BillingClient client;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds purchase tokens whose shop request has not returned yet; guarded by synchronizing on
     * the set itself because the background thread removes entries.
     */
    private final HashSet<String> sending = new HashSet<>(); // tokens on the wire
    private String base = "";     // shop base url of the current call
    /**
     * Set by shopOpened and run on the main thread after each successful credit; may be null.
     */
    private Runnable onCredit;    // update the wallet after a credit
    /**
     * Non-null only while the cover is attached to the content view; showCover and hideCover use
     * it to avoid stacking covers or removing one twice.
     */
    private View cover;           // the waiting cover, while a sheet is open

    /**
     * Builds a billing client that reports purchases to this object's onPurchasesUpdated, accepts
     * pending one-time purchases and reconnects on its own after the service drops.
     */
    private PlayBilling(Activity a) {
        act = a;
        client = BillingClient.newBuilder(a)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    /**
     * Synchronized so two threads cannot build two clients; the Activity passed on later calls is
     * ignored and the first one stays in use.
     */
    static synchronized PlayBilling get(Activity a) {
        if (instance == null) instance = new PlayBilling(a);
        return instance;
    }

    /** SHA-256 hex of the logged account name, or empty when nobody is
     *  logged in. */
    static String accountHash() {
        // Trimmed and lower-cased with the US locale, so the same name typed with different case
        // or surrounding spaces gives the same hash.
        String name = AvatarPicker.accountName().trim().toLowerCase(Locale.US);
        if (name.isEmpty()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for the
            // 32-byte SHA-256 digest; a byte of -1 formats as "ff".
            for (byte b : md.digest(name.getBytes("UTF-8")))
                sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives the same empty result as a logged-out player, which showPacks
            // treats as not logged in.
            return "";
        }
    }

    /**
     * Callback for connect: ok is true when the billing service is ready for use.
     */
    private interface Ready { void run(boolean ok); }

    private void connect(final Ready ready) {
        // An already connected client calls back at once on the caller's thread; otherwise the
        // answer arrives later on the main thread through ui.
        if (client.isReady()) { ready.run(true); return; }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                final boolean ok = r.getResponseCode() == BillingResponseCode.OK;
                // Posted to the main looper so the callback can touch views and show toasts.
                ui.post(new Runnable() { public void run() { ready.run(ok); } });
            }
            @Override public void onBillingServiceDisconnected() {
                // the auto reconnection takes care of the next action
            }
        });
    }

    /** Called when the shop opens: remember its base + the wallet refresher,
     *  and try to recover payments that came through without the shop being
     *  open. */
    void shopOpened(String baseUrl, Runnable onCredited) {
        // A null URL is stored as empty, which deliver treats as "use the fallback site".
        base = baseUrl == null ? "" : baseUrl;
        onCredit = onCredited;
        connect(new Ready() { public void run(boolean ok) {
            if (!ok) return;
            // Asks Play for the in-app purchases it still lists for the user, so a purchase that
            // was paid but never credited by the shop comes through deliver again.
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override public void onQueryPurchasesResponse(BillingResult r,
                                                                   List<Purchase> list) {
                        if (list == null) return;
                        // With fresh set to false, pending or failed purchases give no toast, and
                        // a token the shop already credited gives no balance toast.
                        for (Purchase p : list) deliver(p, false); // silent recovery
                    }
                });
        }});
    }

    /** Open the pack window: ask Play for the prices, then show the packs
     *  or say why not. */
    void showPacks() {
        // Checked before contacting Play because the purchase flow attaches this hash to the
        // order; an empty hash means nobody is logged in.
        if (accountHash().isEmpty()) {
            toast("Log in first.");
            return;
        }
        connect(new Ready() { public void run(boolean ok) {
            if (!ok) { toast("Google Play is not available on this phone."); return; }
            List<QueryProductDetailsParams.Product> products =
                new ArrayList<QueryProductDetailsParams.Product>();
            // One INAPP product entry per SKU, all eight asked for in a single query.
            for (String sku : PRODUCTS) products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP).build());
            client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                    .setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override public void onProductDetailsResponse(BillingResult r,
                            QueryProductDetailsResult result) {
                        // A null result and a null list both reach packs as null, which shows the
                        // not-on-sale toast.
                        final List<ProductDetails> list = result == null ? null
                            : result.getProductDetailsList();
                        ui.post(new Runnable() { public void run() { packs(list); } });
                    }
                });
        }});
    }

    /**
     * Pack size from the id: for "ep_249", indexOf('_') is 2, the text after it is "249", giving
     * 249. An id without '_' tries to parse the whole id and, failing, gives 0.
     */
    private static long ep(String sku) {
        try {
            return Long.parseLong(sku.substring(sku.indexOf('_') + 1));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Bonus E-Points given on top of a pack of the given size. */
    static long bonus(long ep) {
        // Thresholds are tested from the largest down, so each size gets the highest bonus it
        // reaches: 999 gives 150, 1000 also 150, and 49 gives 0.
        return ep >= 4999 ? 1250 : ep >= 2999 ? 600 : ep >= 1999 ? 350
             : ep >= 999  ? 150  : ep >= 499  ? 50   : ep >= 249  ? 20
             : ep >= 99   ? 5    : 0;
    }

    private void packs(List<ProductDetails> list) {
        if (list == null || list.isEmpty()) {
            toast("E-Points are not on sale yet. Please try again later.");
            return;
        }
        // Copied before sorting so the list from Play is left untouched; ordering by the number in
        // the id puts "ep_49" before "ep_249", where a text sort would put it after.
        List<ProductDetails> sorted = new ArrayList<ProductDetails>(list);
        Collections.sort(sorted, new java.util.Comparator<ProductDetails>() {
            public int compare(ProductDetails a, ProductDetails b) {
                return Long.compare(ep(a.getProductId()), ep(b.getProductId()));
            }
        });
        showPackWindow(sorted);
    }

    /**
     * Converts density-independent pixels to whole pixels; at density 2.75, dp(14) is round(38.5)
     * = 39.
     */
    private int dp(float v) {
        return Math.round(v * act.getResources().getDisplayMetrics().density);
    }

    /**
     * Two-colour gradient from top to bottom with rounded corners and an outline; shared by the
     * panel and the cards.
     */
    private static GradientDrawable box(int top, int bottom, int stroke,
                                        int radius, int strokeWidth) {
        GradientDrawable g = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top, bottom });
        g.setCornerRadius(radius);
        g.setStroke(strokeWidth, stroke);
        return g;
    }

    /**
     * Size is in scaled pixels, so labels follow the user's font size setting.
     */
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** The item-shop style window: pack cards in rows of four under a
     *  glowing title. */
    private void showPackWindow(List<ProductDetails> list) {
        // Dialog without a title bar; every view inside it is built in code below.
        final Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(14), dp(18), dp(14));
        root.setBackground(box(0xFF1D1736, 0xFF0F111B, 0xFF8A7130, dp(14), dp(1)));

        // title + close
        FrameLayout head = new FrameLayout(act);
        TextView title = text("GET E-POINTS", 20, 0xFFF4C850, true);
        title.setLetterSpacing(0.12f);
        title.setShadowLayer(dp(6), 0, 0, 0x99F4C850);
        head.addView(title, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
        // The close cross only dismisses the dialog; no purchase starts.
        TextView close = text("\u2715", 18, 0xFF9A8FC4, true);
        close.setPadding(dp(10), dp(2), dp(4), dp(2));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); }
        });
        head.addView(close, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        root.addView(head);

        TextView sub = text("1 peso = 1 E-Point + bonus on bigger packs  \u00b7  "
            + "added right after paying", 12, 0xFF9AA0B8, false);
        sub.setPadding(0, dp(2), 0, dp(12));
        root.addView(sub);

        // row stays null only for an empty list, which packs never passes here.
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new horizontal row starts at every fourth card, so eight packs give two rows of
            // four.
            if (i % 4 == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = dp(10);
                root.addView(row, rp);
            }
            final ProductDetails d = list.get(i);
            ProductDetails.OneTimePurchaseOfferDetails offer =
                d.getOneTimePurchaseOfferDetails();
            // Size from the id drives the total, the bonus line, the badge and the border.
            long ep = ep(d.getProductId());

            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(6), dp(10), dp(6), dp(10));
            // bigger packs get the warmer border
            boolean premium = ep >= 999;
            card.setBackground(box(0xFF1B1F2E, 0xFF121520,
                premium ? 0xFFB08A2E : 0xFF343C54, dp(10),
                dp(premium ? 2 : 1)));

            // Headline is pack plus bonus: the 249 pack shows "269 EP" and the 4999 pack "6,249
            // EP".
            card.addView(text(String.format(Locale.US, "%,d EP", ep + bonus(ep)),
                19, 0xFF86F5AA, true));
            long bonus = bonus(ep);
            // Packs without a bonus get a single space, so every card keeps the same number of
            // text lines and the same height.
            card.addView(text(bonus > 0
                ? String.format(Locale.US, "%,d + %,d BONUS", ep, bonus) : " ",
                10, 0xFFF4C850, true));
            // Localized price text as Play formats it; empty when the product has no one-time
            // offer.
            card.addView(text(offer == null ? "" : offer.getFormattedPrice(),
                15, 0xFFFFD75E, true));
            // Badge by size: 4999 and up best, 999 and up great, exactly 99 popular, all others a
            // blank line.
            String badge = ep >= 4999 ? "BEST VALUE"
                : ep >= 999 ? "GREAT VALUE" : ep == 99 ? "POPULAR" : " ";
            TextView b = text(badge, 10, 0xFFC9C3E0, true);
            b.setLetterSpacing(0.08f);
            card.addView(b);

            card.setClickable(true);
            card.setForeground(act.getDrawable(
                android.R.drawable.list_selector_background));
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismissed before launching so the Play sheet does not open over the pack
                    // window.
                    dlg.dismiss();
                    launch(d);
                }
            });
            // Zero width with weight 1 splits the row width evenly among the cards.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                0, FrameLayout.LayoutParams.WRAP_CONTENT, 1f);
            cp.leftMargin = cp.rightMargin = dp(5);
            row.addView(card, cp);
        }
        // last row keeps equal card widths
        if (row != null) for (int i = list.size() % 4; i > 0 && i < 4; i++) {
            View spacer = new View(act);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                0, 1, 1f);
            sp.leftMargin = sp.rightMargin = dp(5);
            row.addView(spacer, sp);
        }

        TextView foot = text("Paid with Google Play. E-Points are for this "
            + "account only and cannot be refunded once added.",
            10, 0xFF7D849A, false);
        foot.setPadding(0, dp(2), 0, 0);
        root.addView(foot);

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            // the dialog window must paint nothing of its own, the rounded
            // panel above would otherwise sit on a square frame of the
            // stock dialog background
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            int width = act.getResources().getDisplayMetrics().widthPixels;
            // Width is 82% of the screen capped at 720 dp; on a 1080 px screen at density 2.75
            // that is min(885, 1980) = 885 px.
            w.setLayout(Math.min(width * 82 / 100, dp(720)),
                FrameLayout.LayoutParams.WRAP_CONTENT);
            w.setDimAmount(0.70f);
            // not focusable while being shown, and with the activity's
            // system UI flags, so the dialog keeps the game's bar state
            w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            w.getDecorView().setSystemUiVisibility(
                act.getWindow().getDecorView().getSystemUiVisibility());
        }
        dlg.show();
        if (w != null) {
            // focusable again once shown
            w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Flow for a single product, tagged with the account hash of the logged-in player.
     */
    private void launch(ProductDetails d) {
        BillingFlowParams.ProductDetailsParams p =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(d).build();
        BillingFlowParams flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(p))
            .setObfuscatedAccountId(accountHash())
            .build();
        // cover the game while the Play sheet is open
        showCover();
        // When Play refuses to start the flow, no purchase callback follows, so the cover is
        // removed at once; otherwise onPurchasesUpdated removes it.
        if (client.launchBillingFlow(act, flow).getResponseCode()
                != BillingResponseCode.OK) hideCover();
    }

    private void showCover() {
        // A second call while a cover is up keeps the first one.
        if (cover != null) return;
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundColor(0xFF0C0E15);
        // Clickable so touches stop at the cover instead of reaching the game underneath.
        c.setClickable(true);
        TextView t = text("CYLAVIK", 30, 0xFFF4C850, true);
        t.setLetterSpacing(0.25f);
        t.setShadowLayer(dp(10), 0, 0, 0x99F4C850);
        c.addView(t);
        TextView s = text("Completing payment with Google Play\u2026",
            14, 0xFF9AA0B8, false);
        s.setPadding(0, dp(8), 0, 0);
        c.addView(s);
        ViewGroup decor = act.findViewById(android.R.id.content);
        // Without a content view the cover is built but never attached, and cover stays null.
        if (decor == null) return;
        decor.addView(c, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        cover = c;
        // take the cover away after ten minutes in case no callback comes
        ui.postDelayed(new Runnable() { public void run() { hideCover(); } }, 600000L);
    }

    private void hideCover() {
        // Posted to the main thread so callers on any thread can use it; the null check makes
        // repeated calls do nothing.
        ui.post(new Runnable() { public void run() {
            if (cover == null) return;
            ViewParent parent = cover.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(cover);
            cover = null;
        }});
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        // Every result, success or failure, ends the payment wait, so the cover goes first.
        hideCover();
        int code = result.getResponseCode();
        if (code == BillingResponseCode.OK && list != null) {
            for (Purchase p : list) deliver(p, true);
        } else if (code == BillingResponseCode.USER_CANCELED) {
            // closed the sheet: nothing happened, say nothing
        } else if (code == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // some purchase is still open: recover it
            toast("A purchase is still being added - open the Item Shop again in a moment.");
            // Reruns the recovery query with the stored shop base and callback, so the purchase
            // Play still holds is posted again.
            shopOpened(base, onCredit);
        } else {
            // Any other response is reported by its numeric code.
            toast("The purchase did not go through (" + code + ").");
        }
    }

    /** Send one purchase to the shop for crediting, one request per token
     *  at a time. */
    private void deliver(final Purchase p, final boolean fresh) {
        // Pending payments are not sent; they are picked up on a later call once Play reports them
        // as purchased.
        if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (fresh) toast("Payment pending: the E-Points come when it is paid.");
            return;
        }
        // Only completed purchases with at least one product go on, and only the first product id
        // is sent.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || p.getProducts().isEmpty()) return;
        final String product = p.getProducts().get(0);
        final String token = p.getPurchaseToken();
        synchronized (sending) {
            // add returns false when the token is already in the set, so a purchase reported by
            // both onPurchasesUpdated and the recovery query is not posted twice at once.
            if (!sending.add(token)) return; // already on the wire
        }
        // The auth string is read on the calling thread and put at the front of the body as it is;
        // only product and token are URL-encoded.
        final String auth = AvatarPicker.auth();
        final String site = base.isEmpty() ? "https://game-shop.example" : base;
        NET.execute(new Runnable() { public void run() {
            JSONObject r = null;
            try {
                String body = auth
                    + "&product=" + URLEncoder.encode(product, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
                // A network failure, an HTTP error status or a reply that is not JSON all leave r
                // null.
                r = new JSONObject(post(site + "/shop/playbuy", body));
            } catch (Exception e) {
                // no usable reply: handled below as a missing answer
            }
            // The token is released whatever the outcome, so a failed credit can be sent again on
            // a later shop open.
            synchronized (sending) { sending.remove(token); }
            final JSONObject got = r;
            ui.post(new Runnable() { public void run() {
                if (got != null && got.optBoolean("ok")) {
                    // A reply marked already (credited before) gives a toast only for a purchase
                    // made just now, so recovery of old tokens stays quiet; the wallet refresher
                    // runs in both cases.
                    if (!got.optBoolean("already") || fresh)
                        toast(String.format(Locale.US,
                            "+%,d E-Points added. Balance: %,d EP",
                            got.optLong("ep"), got.optLong("points")));
                    if (onCredit != null) onCredit.run();
                } else if (fresh) {
                    toast(got == null
                        ? "Bought - the E-Points are added when the shop is reachable again."
                        : got.optString("error", "Please try again."));
                }
            }});
        }});
    }

    /** Blocking form POST, to be called off the main thread. Returns the
     *  response body. */
    private static String post(String url, String body) throws Exception {
        // Timeouts are in milliseconds: up to 15 s to connect and 30 s of waiting for reply data.
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(15000);
        h.setReadTimeout(30000);
        h.setDoOutput(true);
        h.setRequestMethod("POST");
        h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] data = body.getBytes("UTF-8");
        // Writing the body sends the request; the stream is closed before the reply is read.
        try (OutputStream os = h.getOutputStream()) {
            os.write(data);
        }
        // getInputStream throws for an HTTP error status, so such replies reach the caller as an
        // exception.
        try (InputStream is = h.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on exception alike, releasing the connection.
            h.disconnect();
        }
    }

    /**
     * Posts to the main thread so billing and network callbacks can call it from their own
     * threads.
     */
    private void toast(final String s) {
        ui.post(new Runnable() { public void run() {
            Toast.makeText(act, s, Toast.LENGTH_LONG).show();
        }});
    }
}
