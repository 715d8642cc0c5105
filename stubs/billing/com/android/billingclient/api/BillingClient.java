package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), with only the
 * members PlayBilling uses. It answers unpaid: it connects, lists the products it is asked for at
 * prices read from their ids, owns no purchases, and every purchase sheet ends cancelled. Callbacks
 * come on the main looper, as Play's do.
 */
public final class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** Where purchase results go; kept so a test can deliver one. */
    final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener l) { listener = l; }

    public static Builder newBuilder(Context c) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() { return ready; }

    public void startConnection(final BillingClientStateListener l) {
        main.post(new Runnable() { public void run() {
            ready = true;
            l.onBillingSetupFinished(result(BillingResponseCode.OK));
        }});
    }

    /** Nothing was ever bought through the stand-in. */
    public void queryPurchasesAsync(QueryPurchasesParams p, final PurchasesResponseListener l) {
        main.post(new Runnable() { public void run() {
            l.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<Purchase>());
        }});
    }

    /** Every one-time "ep_<n>" product is on sale for n pesos (the pack window's 1 peso = 1 E-Point);
     *  other ids are unknown to the store and left out, as Play leaves them out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams p,
                                         final ProductDetailsResponseListener l) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product q : p.products) {
            if (ProductType.INAPP.equals(q.type) && q.id != null && q.id.matches("ep_[0-9]{1,9}"))
                found.add(new ProductDetails(q.id, String.format(java.util.Locale.US,
                    "\u20B1%,d.00", Long.parseLong(q.id.substring(3)))));
        }
        main.post(new Runnable() { public void run() {
            l.onProductDetailsResponse(result(BillingResponseCode.OK),
                new QueryProductDetailsResult(Collections.unmodifiableList(found)));
        }});
    }

    /** The sheet "opens", then the player backs out: no purchase ever completes here. */
    public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
        main.post(new Runnable() { public void run() {
            if (listener != null)
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        }});
        return result(BillingResponseCode.OK);
    }
}
