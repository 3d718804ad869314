package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;

import g6.c0_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import q1.i_2;

public class BillingManager implements i_2 {
    private final BillingEvents listener;
    private Activity activity;
    private final HashSet<e_2> skuDetails = new HashSet<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;
    private int setupResponseCode = -1;
    private static final HashMap<String, List<String>> skusByType = new HashMap<>();
    static {
        skusByType.put("inapp", Arrays.asList("com.zallevex.chromecast.lifetime", "com.zallevex.chromecast.lifetime.discount"));
        skusByType.put("subs", Arrays.asList("com.zallevex.chromecast.subs.monthly", "com.zallevex.chromecast.subs.weekly"));
    }

    private com.android.billingclient.api.a_2 billingClient;

    public interface BillingEvents {

        /**
         * Called when the billing setup has finished successfully.
         */
        void onSetupFinished();

        void onSkuDetailsReceived2(List<e_2> skuDetails);

        void onPurchasesUpdated2(List<Purchase> purchaseList);
    }

    public BillingManager(Activity activity, BillingEvents listener) {
        Log.d("ChromeCastTVLog", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        billingClient = com.android.billingclient.api.a_2.e(activity)
                .b()
                .c(this)
                .a();
        Log.d("ChromeCastTVLog", "Starting setup.");
        startConnection(this::onSetupComplete);
    }

    private void onInAppPurchasesQueried(List mergedList, d_2 inAppResult, List inAppPurchases) {
        if (inAppResult.b() == 0) {
            mergedList.addAll(inAppPurchases);
        }
        processPurchases(mergedList);
    }

    private void onSubsPurchasesQueried(List mergedList, d_2 result, List subsPurchases) {
        if (result.b() == 0) {
            mergedList.addAll(subsPurchases);
        }

        billingClient.g(
                q1.j_2.a()
                        .b("inapp")
                        .a(),
                (inAppResult, inAppPurchases) -> {
                    onInAppPurchasesQueried(mergedList, inAppResult, inAppPurchases);
                }
        );
    }

    private void onSubsDetailsQueried(d_2 result, List details) {
        if (result.b() == 0) {
            notifySkuDetails(details);
        }
    }

    private void onInAppDetailsQueried(d_2 result, List details) {
        if (result.b() == 0) {
            notifySkuDetails(details);
        }
    }

    private void processPurchases(List<Purchase> purchasesList) {
        if (billingClient == null) {
            return;
        }
        Log.d("ChromeCastTVLog", "Query inventory was successful.");
        purchases.clear();
        // Handle the queried purchases like an update with an OK result
        a(d_2.c().c(0).a(), purchasesList);
    }

    private void notifySkuDetails(List<e_2> skuList) {
        if (skuList != null) {
            Log.d("BillingManager", "SKUDetails received: " + new i7.e_2().u(skuList));
        }
        listener.onSkuDetailsReceived2(skuList);
    }

    private void querySkuDetails() {
        queryProductDetails("subs", getSkus("subs"), this::onSubsDetailsQueried);
        queryProductDetails("inapp", getSkus("inapp"), this::onInAppDetailsQueried);
    }

    private f_2.b_2 buildProduct(String sku, String productType) {
        return f_2.b_2.a()
                .b(sku)
                .c(productType)
                .a();
    }

    private List<f_2.b_2> buildProductList(String productType, List<String> skuList) {
        List<f_2.b_2> productList = new ArrayList<>();
        for (String sku: skuList) {
            productList.add(buildProduct(sku, productType));
        }
        return productList;
    }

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

    private static void onAcknowledgeResult(d_2 billingResult) {
        int responseCode = billingResult.b();
        if (responseCode == 0) {
            Log.d("ChromeCastTVLog", "Purchase is acknowledged: success!");
        } else {
            Log.d("ChromeCastTVLog", "Purchase is acknowledged: fail: " + billingResult.b());
        }
    }

    private void onSetupComplete() {
        listener.onSetupFinished();
        Log.d("ChromeCastTVLog", "Setup successful. Querying inventory.");
        queryPurchases();
        Log.d("ChromeCastTVLog", "Setup successful. Querying SKU details");
        querySkuDetails();
    }

    private void onProductDetailsQueried(q1.f_2 callback, d_2 billingResult, List<e_2> skuDetailsList) {
        skuDetails.addAll(skuDetailsList);
        callback.a(billingResult, skuDetailsList);
        Log.d("ChromeCastTVLog", "Product details: " + skuDetailsList);
        for (e_2 skuDetails: skuDetailsList) {
            Log.d("ChromeCastTVLog", "\nProduct detail:=======================\n" + skuDetails);
        }
    }

    private void doQueryProductDetails(
            String productType,
            List<String> skuList,
            q1.f_2 callback
    ) {
        if (billingClient == null) {
            return;
        }
        f_2 queryProductDetailsParams =
                f_2.a().b(buildProductList(productType, skuList)).a();

        billingClient.f(
                queryProductDetailsParams,
                (billingResult, skuDetailsList) -> onProductDetailsQueried(
                        callback,
                        billingResult,
                        skuDetailsList
                )
        );
    }

    public void queryProductDetails(String productType, List<String> skuList, q1.f_2 callback) {
        runWhenReady(() -> doQueryProductDetails(productType, skuList, callback));
    }

    public void queryPurchases() {
        if (billingClient == null) {
            listener.onPurchasesUpdated2(null);
            return;
        }
        final List<Purchase> mergedList = new ArrayList<>();
        billingClient.g(
                q1.j_2.a()
                        .b("subs")
                        .a(),
                (result, subsPurchases) -> {
                    onSubsPurchasesQueried(mergedList, result, subsPurchases);
                }
        );
    }

    public void startConnection(Runnable onSetupFinished) {
        billingClient.h(new q1.d_2() {
            @Override
            public void a(d_2 billingResult) {
                int responseCode = billingResult.b();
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
                ready = false;
            }
        });
    }

    @Override
    public void a(
            d_2 billingResult,
            List<Purchase> purchaseList
    ) {
        int responseCode = billingResult.b();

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
            Log.d("ChromeCastTVLog", "onPurchasesUpdated() debug message: " + billingResult.a());
        }
    }

    public void acknowledgePurchase(Purchase purchase) {
        if (!purchase.e()) {
            q1.a_2 acknowledgePurchaseParams =
                    q1.a_2.b()
                            .b(purchase.c())
                            .a();
            billingClient.a(acknowledgePurchaseParams, BillingManager::onAcknowledgeResult);
        }
    }

    public void destroy() {
        Log.d("ChromeCastTVLog", "Destroying the manager.");
        if (billingClient != null && billingClient.c()) {
            billingClient.b();
            billingClient = null;
        }
    }

    public int getSetupResponseCode() {
        return setupResponseCode;
    }

    public String getOfferToken(e_2 productDetails) {
        try {
            if (productDetails.c().equals("subs")) {
                return productDetails.d()
                        .get(0)
                        .b();
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public e_2 findSkuDetails(String productId) {
        for (e_2 details: skuDetails) {
            if (details.b().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    public List<String> getSkus(String type) {
        return skusByType.get(type);
    }

    public void launchPurchaseFlow(String productId) {
        e_2 productDetails = findSkuDetails(productId);
        String offerToken = getOfferToken(productDetails);
        if (productDetails == null || offerToken == null) {
            return;
        }

        // Construct the ProductDetailsParams object
        c0_2<c_2.b_2> productDetailsParamsList =
                c0_2.c(
                        new c_2.b_2[]{
                                c_2.b_2.a()
                                        .c(productDetails)
                                        .b(offerToken)
                                        .a()
                        }
                );

        // Launch the billing flow
        billingClient.d(
                activity,
                c_2.a()
                        .b(productDetailsParamsList)
                        .a()
        );
    }
}
