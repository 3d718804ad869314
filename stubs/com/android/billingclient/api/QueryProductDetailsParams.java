// Stand-in for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<Product> products = new ArrayList<>();

        public Builder setProductList(List<Product> list) { products.clear(); products.addAll(list); return this; }

        /**
         * Empty or mixed-type product lists are accepted; Play Billing's build throws on both.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(new ArrayList<>(products)); }
    }

    public static final class Product {
        final String productId, productType;

        private Product(String id, String type) { productId = id; productType = type; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;

            public Builder setProductId(String productId) { id = productId; return this; }

            public Builder setProductType(String productType) { type = productType; return this; }

            /**
             * A missing id or type is accepted; Play Billing throws.
             */
            public Product build() { return new Product(id, type); }
        }
    }
}
