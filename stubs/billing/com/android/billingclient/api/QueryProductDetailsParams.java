package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play Billing's QueryProductDetailsParams: the products to price. */
public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> p) { products = p; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<Product> products = new ArrayList<Product>();
        public Builder setProductList(List<Product> p) {
            products.clear();
            products.addAll(p);
            return this;
        }
        /**
         * Empty or mixed-type lists pass here; Play's build throws for either.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(new ArrayList<Product>(products));
        }
    }

    public static final class Product {
        final String id, type;

        private Product(String id, String type) { this.id = id; this.type = type; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;
            public Builder setProductId(String s) { id = s; return this; }
            public Builder setProductType(String s) { type = s; return this; }
            /**
             * Unchecked; Play's throws without id or type.
             */
            public Product build() { return new Product(id, type); }
        }
    }
}
