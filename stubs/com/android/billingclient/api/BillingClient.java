// Stand-in for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
// The store sells the app's four products and takes no payment: a purchase flow ends as cancelled,
// and the account holds no purchase unless a test adds one with addPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8, DISCONNECTED = -1;
    /** Product id to {type, formatted price}. */
    private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<>();
    static {
        CATALOGUE.put("com.zallevex.chromecast.subs.weekly", new String[]{"subs", "$2.99"});
        CATALOGUE.put("com.zallevex.chromecast.subs.monthly", new String[]{"subs", "$6.99"});
        CATALOGUE.put("com.zallevex.chromecast.lifetime", new String[]{"inapp", "$19.99"});
        CATALOGUE.put("com.zallevex.chromecast.lifetime.discount", new String[]{"inapp", "$9.99"});
    }
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> launched = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored; nothing binds to the Play Store.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }

        /**
         * A missing listener is accepted here; Play Billing's build throws without one.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    /** Test hook: the account owns productId from now on; returns the new purchase. */
    public static synchronized Purchase addPurchase(String productId) {
        Purchase p = new Purchase(productId, CATALOGUE.get(productId)[0], UUID.randomUUID().toString());
        owned.add(p);
        return p;
    }

    /** Test hook: the product ids of every purchase flow launched so far. */
    public static synchronized List<String> launchedProducts() { return new ArrayList<>(launched); }

    /** Test hook: forgets all purchases and launches. */
    public static synchronized void reset() {
        owned.clear();
        launched.clear();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private BillingResult state() { return result(ready ? OK : DISCONNECTED, ready ? "" : "not connected"); }

    /**
     * Setup always succeeds, on a later main-loop turn, and onBillingServiceDisconnected is never
     * called; the real client binds to the Play Store service, which can fail or drop.
     */
    public void startConnection(BillingClientStateListener l) {
        ready = true;
        main.post(() -> l.onBillingSetupFinished(state()));
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            String[] entry = CATALOGUE.get(p.productId);
            if (ready && entry != null && entry[0].equals(p.productType))
                found.add(new ProductDetails(p.productId, entry[0], entry[1]));
        }
        BillingResult r = state();
        main.post(() -> l.onProductDetailsResponse(r, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned)
                if (ready && p.productType.equals(params.productType)) found.add(p);
        }
        BillingResult r = state();
        main.post(() -> l.onQueryPurchasesResponse(r, found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = ready ? ITEM_NOT_OWNED : DISCONNECTED;
        synchronized (BillingClient.class) {
            for (Purchase p : owned)
                if (ready && p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    code = OK;
                }
        }
        BillingResult r = result(code, "");
        main.post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return state();
        synchronized (BillingClient.class) {
            launched.add(params.params.get(0).details.getProductId());
        }
        main.post(() -> listener.onPurchasesUpdated(result(USER_CANCELED, "no payment taken"), null));
        return result(OK, "");
    }
}
