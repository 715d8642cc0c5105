package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryPurchasesParams. */
public final class QueryPurchasesParams {
    private QueryPurchasesParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * The type is dropped; Play's build requires it.
         */
        public Builder setProductType(String type) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
