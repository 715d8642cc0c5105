package com.android.billingclient.api;

/** Stand-in for Play Billing's ProductDetails of a one-time product. */
public final class ProductDetails {
    private final String id;
    private final OneTimePurchaseOfferDetails offer;

    /**
     * Only id and price; Play's also carries title, description and type.
     */
    ProductDetails(String id, String price) {
        this.id = id;
        offer = new OneTimePurchaseOfferDetails(price);
    }

    public String getProductId() { return id; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String price;
        OneTimePurchaseOfferDetails(String price) { this.price = price; }
        public String getFormattedPrice() { return price; }
    }
}
