package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase. The stand-in client never makes one; the public
 * constructor is there so a test can hand a purchase to the listener itself.
 */
public final class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products;
    private final String token;
    private final int state;

    public Purchase(List<String> products, String token, int state) {
        this.products = new ArrayList<String>(products);
        this.token = token;
        this.state = state;
    }

    public int getPurchaseState() { return state; }

    public List<String> getProducts() { return products; }

    public String getPurchaseToken() { return token; }
}
