// Stand-in for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> params;

    private BillingFlowParams(List<ProductDetailsParams> params) { this.params = params; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<ProductDetailsParams> list = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) { list.clear(); list.addAll(params); return this; }

        /**
         * An empty list is accepted; Play Billing's build rejects it.
         */
        public BillingFlowParams build() { return new BillingFlowParams(new ArrayList<>(list)); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) {
            this.details = details;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails productDetails) { details = productDetails; return this; }

            /**
             * The offer token is dropped; Play Billing requires one for a subscription product.
             */
            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}
