package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingResult: a response code (see BillingClient.BillingResponseCode). */
public final class BillingResult {
    /**
     * Holds only the code, without Play's debug message.
     */
    private final int code;

    private BillingResult(int code) { this.code = code; }

    public int getResponseCode() { return code; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int code;
        public Builder setResponseCode(int c) { code = c; return this; }
        public BillingResult build() { return new BillingResult(code); }
    }
}
