// Stand-in for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId, productType;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    /** A one-time product ("inapp") at formattedPrice, or a subscription ("subs") whose base plan costs it. */
    ProductDetails(String productId, String productType, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        boolean subs = "subs".equals(productType);
        oneTime = subs ? null : new OneTimePurchaseOfferDetails(formattedPrice);
        // A subscription gets one base-plan offer with one phase and a token made from its id;
        // Play Billing's offer tokens are opaque store values.
        offers = subs ? Collections.singletonList(new SubscriptionOfferDetails(productId + ":base", formattedPrice)) : null;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTime; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    @Override
    public String toString() { return "ProductDetails{" + productId + ", " + productType + "}"; }

    public static final class OneTimePurchaseOfferDetails {
        private final String price;

        OneTimePurchaseOfferDetails(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, String price) {
            this.offerToken = offerToken;
            phases = new PricingPhases(Collections.singletonList(new PricingPhase(price)));
        }

        /** Null for a base plan. */
        public String getOfferId() { return null; }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String price;

        PricingPhase(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }
}
