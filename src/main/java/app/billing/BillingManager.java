/*
 * Wraps the Play Billing client for a fixed set of subscription and one-time products and reports
 * to a single BillingEvents listener. The constructor connects, and an OK setup triggers a
 * purchase reload and a product details query. Owned purchases are read subscriptions first, then
 * in-app, into one list. That list is replayed through onPurchasesUpdated as an OK result, so
 * reloaded and newly bought purchases share one path that stores, acknowledges and reports them.
 * Product details are cached for launchPurchaseFlow, and queries made while disconnected reconnect
 * first.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private final BillingEvents listener;
    private Activity activity;
    /**
     * Every details list returned by a query is added here; findSkuDetails searches it, so a
     * purchase flow can only start once details for that id have arrived.
     */
    private final HashSet<ProductDetails> skuDetails = new HashSet<>();
    /**
     * Emptied by processPurchases before a full reload, while purchases from a live update are
     * appended; the listener receives this same list object.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;
    /**
     * Stays -1 until the first setup callback, then holds the last setup response code, OK or not.
     */
    private int setupResponseCode = -1;
    /**
     * Keyed by the product type strings the client expects; getSkus returns null for any other
     * key.
     */
    private static final HashMap<String, List<String>> skusByType = new HashMap<>();
    static {
        skusByType.put("inapp", Arrays.asList("com.zallevex.chromecast.lifetime", "com.zallevex.chromecast.lifetime.discount"));
        skusByType.put("subs", Arrays.asList("com.zallevex.chromecast.subs.monthly", "com.zallevex.chromecast.subs.weekly"));
    }

    private BillingClient billingClient;

    public interface BillingEvents {

        /**
         * Called when the billing setup has finished successfully.
         */
        void onSetupFinished();

        void onSkuDetailsReceived2(List<ProductDetails> skuDetails);

        void onPurchasesUpdated2(List<Purchase> purchaseList);
    }

    /**
     * The manager registers itself as the purchase listener, so results of launchPurchaseFlow
     * arrive in onPurchasesUpdated; onSetupComplete runs only if this first connection answers OK.
     */
    public BillingManager(Activity activity, BillingEvents listener) {
        Log.d("ChromeCastTVLog", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        Log.d("ChromeCastTVLog", "Starting setup.");
        startConnection(this::onSetupComplete);
    }

    /**
     * Final step of queryPurchases: in-app purchases are added only on OK (0), but the merged list
     * is processed either way, so a failed query gives a shorter or empty list rather than no
     * report.
     */
    private void onInAppPurchasesQueried(List mergedList, BillingResult inAppResult, List inAppPurchases) {
        if (inAppResult.getResponseCode() == 0) {
            mergedList.addAll(inAppPurchases);
        }
        processPurchases(mergedList);
    }

    /**
     * Subscriptions are kept only on OK, then the in-app query is chained so both results land in
     * the same list before processing.
     */
    private void onSubsPurchasesQueried(List mergedList, BillingResult result, List subsPurchases) {
        if (result.getResponseCode() == 0) {
            mergedList.addAll(subsPurchases);
        }

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                (inAppResult, inAppPurchases) -> {
                    onInAppPurchasesQueried(mergedList, inAppResult, inAppPurchases);
                }
        );
    }

    /**
     * Forwards only on OK; on failure the listener hears nothing, though onProductDetailsQueried
     * has already cached the returned list.
     */
    private void onSubsDetailsQueried(BillingResult result, List details) {
        if (result.getResponseCode() == 0) {
            notifySkuDetails(details);
        }
    }

    private void onInAppDetailsQueried(BillingResult result, List details) {
        if (result.getResponseCode() == 0) {
            notifySkuDetails(details);
        }
    }

    /**
     * Clearing first makes a reload replace the stored purchases instead of adding to them, e.g.
     * two owned purchases reloaded twice still give a list of two.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (billingClient == null) {
            return;
        }
        Log.d("ChromeCastTVLog", "Query inventory was successful.");
        purchases.clear();
        // Handle the queried purchases like an update with an OK result
        onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), purchasesList);
    }

    private void notifySkuDetails(List<ProductDetails> skuList) {
        if (skuList != null) {
            Log.d("BillingManager", "SKUDetails received: " + new Gson().toJson(skuList));
        }
        listener.onSkuDetailsReceived2(skuList);
    }

    private void querySkuDetails() {
        queryProductDetails("subs", getSkus("subs"), this::onSubsDetailsQueried);
        queryProductDetails("inapp", getSkus("inapp"), this::onInAppDetailsQueried);
    }

    private QueryProductDetailsParams.Product buildProduct(String sku, String productType) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(productType)
                .build();
    }

    private List<QueryProductDetailsParams.Product> buildProductList(String productType, List<String> skuList) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku: skuList) {
            productList.add(buildProduct(sku, productType));
        }
        return productList;
    }

    /**
     * Runs at once when connected; otherwise opens a new connection and runs the task only if that
     * setup answers OK, so a failed reconnect drops the task without notice.
     */
    private void runWhenReady(Runnable runnable) {
        if (ready) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    private void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * Only logs; a purchase still unacknowledged is tried again on the next reload, since
     * onPurchasesUpdated acknowledges every purchase it gets.
     */
    private static void onAcknowledgeResult(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            Log.d("ChromeCastTVLog", "Purchase is acknowledged: success!");
        } else {
            Log.d("ChromeCastTVLog", "Purchase is acknowledged: fail: " + billingResult.getResponseCode());
        }
    }

    /**
     * The listener is told first, then purchases and details are queried asynchronously, so their
     * results may arrive in either order.
     */
    private void onSetupComplete() {
        listener.onSetupFinished();
        Log.d("ChromeCastTVLog", "Setup successful. Querying inventory.");
        queryPurchases();
        Log.d("ChromeCastTVLog", "Setup successful. Querying SKU details");
        querySkuDetails();
    }

    /**
     * Caching before the callback means findSkuDetails already sees these details when the
     * callback runs.
     */
    private void onProductDetailsQueried(ProductDetailsResponseListener callback, BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        skuDetails.addAll(skuDetailsList);
        callback.onProductDetailsResponse(billingResult, skuDetailsList);
        Log.d("ChromeCastTVLog", "Product details: " + skuDetailsList);
        for (ProductDetails skuDetails: skuDetailsList) {
            Log.d("ChromeCastTVLog", "\nProduct detail:=======================\n" + skuDetails);
        }
    }

    /**
     * Each id becomes a product of the given type; returns without any callback once destroy has
     * dropped the client.
     */
    private void doQueryProductDetails(
            String productType,
            List<String> skuList,
            ProductDetailsResponseListener callback
    ) {
        if (billingClient == null) {
            return;
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(buildProductList(productType, skuList)).build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, skuDetailsList) -> onProductDetailsQueried(
                        callback,
                        billingResult,
                        skuDetailsList
                )
        );
    }

    public void queryProductDetails(String productType, List<String> skuList, ProductDetailsResponseListener callback) {
        runWhenReady(() -> doQueryProductDetails(productType, skuList, callback));
    }

    /**
     * Starts the chain subscriptions, then in-app, then processPurchases. A destroyed client is
     * reported as a null list.
     */
    public void queryPurchases() {
        if (billingClient == null) {
            listener.onPurchasesUpdated2(null);
            return;
        }
        final List<Purchase> mergedList = new ArrayList<>();
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build(),
                (result, subsPurchases) -> {
                    onSubsPurchasesQueried(mergedList, result, subsPurchases);
                }
        );
    }

    /**
     * The response code is stored after the callback runs, so inside onSetupFinished
     * getSetupResponseCode still returns the previous value, -1 on the first connection.
     */
    public void startConnection(Runnable onSetupFinished) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d("ChromeCastTVLog", "Setup finished. Response code: " + responseCode);
                if (responseCode == 0) {
                    ready = true;
                    if (onSetupFinished != null) {
                        onSetupFinished.run();
                    }
                }
                setupResponseCode = responseCode;
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only marks the client not ready; reconnection happens later, through
                // runWhenReady.
                ready = false;
            }
        });
    }

    /**
     * On OK (0) each purchase is stored and acknowledged if needed, then the whole stored list is
     * reported; user cancel (1) and other codes are only logged and the listener is not called.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchaseList
    ) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode == 0) {
            for (Purchase purchase : purchaseList) {
                addPurchase(purchase);
                acknowledgePurchase(purchase);
            }
            listener.onPurchasesUpdated2(purchases);
        } else if (responseCode == 1) {
            Log.d("ChromeCastTVLog", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.d("ChromeCastTVLog", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            Log.d("ChromeCastTVLog", "onPurchasesUpdated() debug message: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Acknowledged purchases are skipped, so replaying the same purchase on every reload sends no
     * extra request.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, BillingManager::onAcknowledgeResult);
        }
    }

    /**
     * The client is ended and dropped only while connected; afterwards the methods that check for
     * a null client return early.
     */
    public void destroy() {
        Log.d("ChromeCastTVLog", "Destroying the manager.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public int getSetupResponseCode() {
        return setupResponseCode;
    }

    /**
     * Subscriptions use the first offer's token and other types an empty string. Any exception,
     * such as null details or a subscription with no offers, yields null, which stops
     * launchPurchaseFlow.
     */
    public String getOfferToken(ProductDetails productDetails) {
        try {
            if (productDetails.getProductType().equals("subs")) {
                return productDetails.getSubscriptionOfferDetails()
                        .get(0)
                        .getOfferToken();
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ProductDetails findSkuDetails(String productId) {
        for (ProductDetails details: skuDetails) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    public List<String> getSkus(String type) {
        return skusByType.get(type);
    }

    /**
     * Returns without action when the id is not cached or no token was found; otherwise opens the
     * purchase screen for that one product.
     */
    public void launchPurchaseFlow(String productId) {
        ProductDetails productDetails = findSkuDetails(productId);
        String offerToken = getOfferToken(productDetails);
        if (productDetails == null || offerToken == null) {
            return;
        }

        // Construct the ProductDetailsParams object
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.copyOf(
                        new BillingFlowParams.ProductDetailsParams[]{
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        }
                );

        // Launch the billing flow
        billingClient.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()
        );
    }
}
