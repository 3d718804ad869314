/*
 * Keeps the app's premium flag in step with Play Billing: the inner listener receives product
 * details and purchase lists from BillingManager, and each purchase of a known product is checked
 * by a remote verification endpoint before premium is granted. The flag is saved in the activity's
 * preferences and read back by the constructor. Cached details serve price lookups, and optional
 * listeners hear when details load or a new purchase earns premium.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.chromecast.ui.NavigationActivity;

import java.util.HashSet;
import java.util.List;

import app.api.ApiClient;
import app.chromecast.support.AppActions;
import app.chromecast.support.DebugLog;
import app.connect.AnalyticsEvents;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PremiumManager {
    private NavigationActivity activity;
    private boolean premium;
    /**
     * Grows with every details list received and is never cleared here.
     */
    private HashSet<ProductDetails> skuDetails = new HashSet<>();
    /**
     * Holds purchases the server confirmed, or the whole list from an update that reported fewer
     * purchases than were stored; hasLifetime and the new-grant check read it.
     */
    private HashSet<Purchase> purchases = new HashSet<>();
    private SkuDetailsListener skuListener;
    private PremiumStatusListener statusListener;
    private final PremiumBillingListener billingListener = new PremiumBillingListener();

    public interface SkuDetailsListener {
        void onSkuDetailsLoaded(HashSet<ProductDetails> skuDetails);
    }

    public interface PremiumStatusListener {
        void onPremiumGranted();
    }

    public class PremiumBillingListener implements BillingManager.BillingEvents {
        private PremiumBillingListener() {}

        @Override
        public void onSetupFinished() {

        }

        @Override
        public void onSkuDetailsReceived2(List<ProductDetails> skuDetails) {
            Log.d("ChromeCastTVLog", "onSkuDetailsReceived()");
            PremiumManager.this.skuDetails.addAll(skuDetails);
            if (PremiumManager.this.skuListener != null) {
                PremiumManager.this.skuListener.onSkuDetailsLoaded(PremiumManager.this.skuDetails);
            }
        }

        @Override
        public void onPurchasesUpdated2(List<Purchase> purchaseList) {
            DebugLog.trace("showBanner onPurchasesUpdated");
            if (purchaseList != null && !purchaseList.isEmpty()) {
                // The set is replaced only when the new list is shorter, e.g. 3 stored and 2
                // reported leaves those 2; otherwise new purchases enter it only after validation
                // succeeds.
                if (purchaseList.size() < purchases.size()) {
                    purchases.clear();
                    purchases.addAll(purchaseList);
                }
                // Only the four known ids are validated; weekly and monthly use the subscription
                // endpoint, the lifetime ids the in-app one.
                for (Purchase purchase : purchaseList) {
                    if (isAnyOf(
                            AppActions.getFirstSku(purchase),
                            "com.zallevex.chromecast.subs.weekly",
                            "com.zallevex.chromecast.subs.monthly",
                            "com.zallevex.chromecast.lifetime",
                            "com.zallevex.chromecast.lifetime.discount"
                    )) {
                        validatePurchase(
                                purchase,
                                isAnyOf(
                                        AppActions.getFirstSku(purchase),
                                        "com.zallevex.chromecast.subs.weekly",
                                        "com.zallevex.chromecast.subs.monthly"
                                )
                        );
                    }
                }
            } else {
                // A null or empty list, which BillingManager also sends once its client is
                // destroyed, revokes premium; this is the only place premium is set false.
                DebugLog.trace("showBanner onPurchasesUpdated purchaseList == null");
                setPremium(false);
                purchases.clear();
            }
        }
    }

    /**
     * Starting from the saved flag keeps premium in effect before any billing result arrives.
     */
    public PremiumManager(NavigationActivity activity) {
        this.activity = activity;
        this.premium = activity.getPrefs().getBoolean("is_premium", false);
    }

    /**
     * The remote config host is used as a prefix with nothing inserted, so it must end in a slash;
     * it yields <host>widgets/verifysubs/<token>/<sku>/com.zallevex.chromecast for a subscription.
     */
    private void validatePurchase(Purchase purchase, boolean isSubscription) {
        Log.d("ChromeCastTVLog", "Purchase validation");
        String url = FirebaseRemoteConfig.getInstance().getString("app_metadata_api_host");
        String sku = AppActions.getFirstSku(purchase);
        if (sku == null) {
            return;
        }
        url += (isSubscription) ? "widgets/verifysubs/" : "widgets/verifyinapp/";
        url += purchase.getPurchaseToken() + "/" + sku + "/" + "com.zallevex.chromecast";
        // The purchase token is masked so it never ends up in the log
        Log.d("ChromeCastTVLog", "Full url: " + url.replace(String.valueOf(purchase.getPurchaseToken()), "***"));
        ApiClient.getService().get(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                // Any successful HTTP status counts as verified and the body is not read; failures
                // and network errors leave premium unchanged.
                if (response.isSuccessful()) {
                    Log.d("ChromeCastTVLog", "Purchase validation Success");
                    grantPremium();
                    // The status listener fires only for a purchase not yet in the set, so
                    // revalidating the same purchase on each reload does not repeat it.
                    if (statusListener != null && !purchases.contains(purchase)) {
                        Log.d("ChromeCastTVLog", "premiumStatusListener onPremiumGranted");
                        statusListener.onPremiumGranted();
                    }
                    purchases.add(purchase);
                } else {
                    Log.d("ChromeCastTVLog", "Purchase validation Failure");
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable throwable) {
                Log.d("ChromeCastTVLog", "Api call Purchase validation Failure");
            }
        });
    }

    private void grantPremium() {
        Log.d("ChromeCastTVLog", "You are Premium! Congratulations!");
        setPremium(true);
        // The flag defaults to true, so the analytics event is logged on the first grant and
        // suppressed once the flag is false.
        if (activity.getPrefs().getBoolean("premium_event_required", true)) {
            activity.getPrefs().putBoolean("premium_event_required", false);
            AnalyticsEvents.logPremiumPurchase(activity.getAnalytics());
        }
    }

    public void setStatusListener(PremiumStatusListener premiumStatusListener) {
        this.statusListener = premiumStatusListener;
    }

    public void setSkuListener(SkuDetailsListener skuListener) {
        this.skuListener = skuListener;
    }

    /**
     * Returns the live set itself, which later updates keep changing.
     */
    public HashSet<Purchase> getPurchases() {
        return purchases;
    }

    /**
     * A subscription is priced by its base offer's first pricing phase, anything else by its
     * one-time offer. A missing offer, an exception or an id not yet loaded all give null.
     */
    public String getPrice(String productId) {
        for (ProductDetails productDetails: skuDetails) {
            Log.d("ChromeCastTVLog", "getPriceBySubscriptionType ProductDetails " + productDetails);
            Log.d("ChromeCastTVLog", "getPriceBySubscriptionType ProductDetails " + productDetails.getProductType());
            try {
                if (productDetails.getProductId().equals(productId)) {
                    if (productDetails.getProductType().equals("subs")) {
                        ProductDetails.SubscriptionOfferDetails subsOfferDetails = findBaseOffer(productDetails);
                        if (subsOfferDetails == null) {
                            break;
                        }
                        return getPriceFromOffer(subsOfferDetails);
                    } else {
                        ProductDetails.OneTimePurchaseOfferDetails oneTimeProductDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (oneTimeProductDetails == null) {
                            break;
                        }
                        return oneTimeProductDetails.getFormattedPrice();
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public PremiumBillingListener getBillingListener() {
        return billingListener;
    }

    /**
     * An empty pricing phase list throws here, which getPrice turns into null.
     */
    public String getPriceFromOffer(ProductDetails.SubscriptionOfferDetails offerDetails) {
        if (offerDetails == null) {
            return "";
        }
        return offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
    }

    /**
     * The base plan is the offer with no offer id; null when there is none or no offers at all.
     */
    public ProductDetails.SubscriptionOfferDetails findBaseOffer(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offerDetails : offers) {
            if (offerDetails.getOfferId() == null) {
                return offerDetails;
            }
        }
        return null;
    }

    /**
     * Reads only the stored set, so a lifetime purchase counts once validated or once it arrives
     * in a replacing list.
     */
    public boolean hasLifetime() {
        for (Purchase purchase : getPurchases()) {
            if (isAnyOf(
                    AppActions.getFirstSku(purchase),
                    "com.zallevex.chromecast.lifetime",
                    "com.zallevex.chromecast.lifetime.discount"
            )) {
                return true;
            }
        }
        return false;
    }

    public boolean isPremium() {
        return premium;
    }

    private boolean isAnyOf(String value, String ... options) {
        if (value == null) {
            return false;
        }
        for (String item : options) {
            if (value.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes memory and preferences together so the constructor restores the same value.
     */
    private void setPremium(boolean premium) {
        this.premium = premium;
        Log.d("ChromeCastTVLog", "showBanner SET PREMIUM" + this.premium);
        activity.getPrefs().putBoolean("is_premium", premium);
    }

    public void clearStatusListener() {
        this.statusListener = null;
    }

    public void clearSkuListener() {
        this.skuListener = null;
    }
}
