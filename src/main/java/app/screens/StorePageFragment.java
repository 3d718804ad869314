/*
 * Shows the purchase screen with three tiles, weekly and monthly subscriptions and a lifetime
 * purchase, priced and marked from the activity's PremiumManager. onCreate fixes isDiscountVariant
 * once. Each inflateLayout then binds the views, attaches the store and its SKU listener, loads
 * the about text, fills in prices and marks owned products, in that order. The SKU listener reruns
 * the price and purchase steps whenever the store reports, and onDestroyView detaches it. A
 * configuration change inflates a fresh layout into the same FrameLayout host and repeats the
 * whole sequence.
 */
package app.screens;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.billing.PremiumManager;
import app.chromecast.support.AppActions;
import app.chromecast.support.ScreenMetrics;
import app.connect.RateDialogManager;
import app.styleable.BaseFragment;

import com.android.billingclient.api.Purchase;
import com.zallevex.chromecast.R;
import com.zallevex.chromecast.ui.NavigationActivity;

import java.util.HashSet;

public class StorePageFragment extends BaseFragment {

    /**
     * Shared by the price, purchase and destroy steps; it stays null until observeStore finds a
     * store controller.
     */
    PremiumManager billingStore;

    ImageView btnClose;

    View btnSubs1, btnSubs2, btnSubs3;

    TextView subs1Name, subs1Price, subs1Desc;

    TextView subs2Name, subs2Price, subs2Desc;

    TextView subs3Name, subs3Price, subs3Desc;

    ImageView promoteSubs;

    View lifetimePaddingStart;

    TextView lifetimeOldPrice;

    WebView tcWebView;

    /**
     * When true, the lifetime tile sells the discounted product and shows the regular price struck
     * through; it is set in onCreate and read on every inflation and every lifetime click.
     */
    boolean isDiscountVariant = false;

    private void observeStore() {
        // Leaves billingStore and the listener untouched when there is no activity or no store
        // controller.
        if (getNavigationActivity()==null || getNavigationActivity().getAdsController()==null)
            return;

        billingStore = getNavigationActivity().getAdsController();
        // Called on every inflation, so after a layout change the listener's refreshes write to
        // the newly bound views.
        billingStore.setSkuListener(skus -> onSkuDetailsLoaded(skus));
    }

    private void bindViews(View v) {
        btnClose = v.findViewById(R.id.btn_close);
        tcWebView = v.findViewById(R.id.tv_store_tc);
        promoteSubs = v.findViewById(R.id.iv_promote_subs);
        lifetimePaddingStart = v.findViewById(R.id.lifetime_padding_start);
        btnSubs1 = v.findViewById(R.id.iv_subs1);
        btnSubs2 = v.findViewById(R.id.iv_subs2);
        btnSubs3 = v.findViewById(R.id.iv_subs3);
        subs1Name = v.findViewById(R.id.tv_subs1_name);
        subs1Price = v.findViewById(R.id.tv_subs1_price);
        subs1Desc = v.findViewById(R.id.tv_subs1_desc);
        subs2Name = v.findViewById(R.id.tv_subs2_name);
        subs2Price = v.findViewById(R.id.tv_subs2_price);
        subs2Desc = v.findViewById(R.id.tv_subs2_desc);
        subs3Name = v.findViewById(R.id.tv_subs3_name);
        subs3Price = v.findViewById(R.id.tv_subs3_price);
        subs3Desc = v.findViewById(R.id.tv_subs3_desc);
        lifetimeOldPrice = v.findViewById(R.id.tv_subs_lifetime_old_price);
        // Tiles 1, 2 and 3 map to the weekly, monthly and lifetime products; the purchased states
        // later remove these listeners.
        btnSubs1.setOnClickListener(view -> onWeeklyClick(view));
        btnSubs2.setOnClickListener(view -> onMonthlyClick(view));
        btnSubs3.setOnClickListener(view -> onLifetimeClick(view));
        // A layout may lack a close button, so its listener is set only when one is found.
        if (btnClose!=null)
            btnClose.setOnClickListener(view -> onCloseClick(view));
    }

    /**
     * Refreshes prices and purchases when the store reports a change.
     */
    private void onSkuDetailsLoaded(HashSet skus) {
        // The skus argument is ignored; both steps reread everything from the store.
        updatePrices();
        updatePurchases();
    }

    private void onWeeklyClick(View v) {
        getNavigationActivity().getCastManager()
                .launchPurchaseFlow("com.zallevex.chromecast.subs.weekly");
    }

    private void onMonthlyClick(View v) {
        getNavigationActivity().getCastManager()
                .launchPurchaseFlow("com.zallevex.chromecast.subs.monthly");
    }

    private void onLifetimeClick(View v) {
        // The product id follows isDiscountVariant, matching the price that updatePrices put on
        // the lifetime tile.
        getNavigationActivity().getCastManager()
                .launchPurchaseFlow(isDiscountVariant ?
                        "com.zallevex.chromecast.lifetime.discount" : "com.zallevex.chromecast.lifetime");
    }

    private void onCloseClick(View v) {
        NavigationActivity activity = getNavigationActivity();
        // Removes the top fragment from the activity; with no activity attached the click does
        // nothing.
        if (activity != null)
            activity.popTopFragment();
    }

    /**
     * Strike through the price and return SpannableStringBuilder.
     *
     * @return The original price with a strikethrough
     */
    private SpannableStringBuilder strikethroughPrice(String price) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(price);
        // The span covers the whole string, so "9.99" is struck through over [0,4).
        spannableString.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // Removing the old children first keeps a configuration change from stacking layouts. The
        // steps after bindViews need the bound views, and the price steps need observeStore to
        // have set billingStore.
        container.removeAllViewsInLayout();
        int layoutId = layoutId();
        View v = inflater.inflate(layoutId, container);
        bindViews(v);
        observeStore();
        loadAboutText();
        updatePrices();
        updatePurchases();
        onLayoutReady(v);
    }

    /**
     * When we know a SKU has already been purchased, rearrange the screen as
     * necessary.
     */
    private void updatePurchases() {
        if (getContext() == null)
            return;

        PremiumManager store = billingStore;
        // Each purchase is matched by its first SKU. Owning either lifetime product marks all
        // three tiles, while a subscription marks only its own tile. The show methods set fixed
        // values, so order does not matter: owning monthly and lifetime marks every tile whichever
        // comes first.
        for (Purchase purchase : store.getPurchases()) {
            String sku = AppActions.getFirstSku(purchase);
            switch (sku) {
                // The discounted lifetime purchase also shows the discounted price on the lifetime
                // tile with the regular price struck through, then hides the promotion image and
                // the start padding.
                case "com.zallevex.chromecast.lifetime.discount":
                    showWeeklyPurchased();
                    showMonthlyPurchased();
                    showLifetimePurchased();

                    String lifetimeOldPrice = store.getPrice("com.zallevex.chromecast.lifetime");
                    String lifetimeNewPrice = store.getPrice("com.zallevex.chromecast.lifetime.discount");

                    subs3Price.setText(lifetimeNewPrice);
                    this.lifetimeOldPrice.setText(strikethroughPrice(lifetimeOldPrice));
                    promoteSubs.setVisibility(View.GONE);
                    lifetimePaddingStart.setVisibility(View.GONE);
                    break;
                case "com.zallevex.chromecast.lifetime":
                    showWeeklyPurchased();
                    showMonthlyPurchased();
                    showLifetimePurchased();
                    promoteSubs.setVisibility(View.GONE);
                    lifetimePaddingStart.setVisibility(View.GONE);
                    break;
                case "com.zallevex.chromecast.subs.monthly":
                    showMonthlyPurchased();
                    break;
                case "com.zallevex.chromecast.subs.weekly":
                    showWeeklyPurchased();
                    break;
            }

        }
    }

    /**
     * Each purchased state removes the tile's click listener and disables it, so a second purchase
     * flow cannot start, then relabels the tile and turns its texts white; it returns early
     * without a context.
     */
    private void showWeeklyPurchased() {
        Context context = getContext();
        if (context == null)
            return;

        btnSubs1.setOnClickListener(null);
        btnSubs1.setEnabled(false);
        btnSubs1.setBackgroundResource(R.drawable.ic_purchased_white);
        subs1Name.setText(R.string.purchased);
        subs1Desc.setText(R.string.weekly_sub);
        subs1Price.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
        subs1Name.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
        subs1Desc.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
    }

    private void showMonthlyPurchased() {
        Context context = getContext();
        if (context == null)
            return;

        btnSubs2.setOnClickListener(null);
        btnSubs2.setEnabled(false);
        btnSubs2.setBackgroundResource(R.drawable.ic_purchased_white);
        subs2Desc.setVisibility(View.VISIBLE);
        subs2Name.setText(R.string.purchased);
        subs2Desc.setText(R.string.monthly_sub);
        subs2Price.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
        subs2Name.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
        subs2Desc.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
    }

    /**
     * The lifetime state uses the green purchased background, shrinks the description to size 10
     * and also hides the promotion image.
     */
    private void showLifetimePurchased() {
        Context context = getContext();
        if (context == null)
            return;

        btnSubs3.setOnClickListener(null);
        btnSubs3.setEnabled(false);
        btnSubs3.setBackgroundResource(R.drawable.ic_purchased_green);
        subs3Name.setText(R.string.purchased);
        subs3Desc.setText(R.string.lifetime_sub);
        subs3Desc.setTextSize(10);
        subs3Price.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
        subs3Name.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
        subs3Desc.setTextColor(ContextCompat.getColor(context, R.color.textColorWhite));
        promoteSubs.setVisibility(View.GONE);
    }

    /**
     * Weekly and monthly keep their current text when the store has no price for them; the
     * lifetime tile changes only once the regular lifetime price is known.
     */
    private void updatePrices() {
        if (billingStore == null)
            return;

        String weeklyPrice = billingStore.getPrice("com.zallevex.chromecast.subs.weekly");
        if (weeklyPrice != null)
            subs1Price.setText(weeklyPrice);

        String monthlyPrice = billingStore.getPrice("com.zallevex.chromecast.subs.monthly");
        if (monthlyPrice != null)
            subs2Price.setText(monthlyPrice);

        String lifetimeOldPrice = billingStore.getPrice("com.zallevex.chromecast.lifetime");
        String lifetimeNewPrice = billingStore.getPrice("com.zallevex.chromecast.lifetime.discount");

        if (lifetimeOldPrice == null)
            return;

        // In the discount variant, the discounted price goes in the main field and the regular
        // price is shown struck through, along with the start padding and the promotion image.
        // Otherwise only the regular price shows, and the struck line, padding and promotion are
        // hidden.
        if (isDiscountVariant) {
            subs3Price.setText(lifetimeNewPrice);
            this.lifetimeOldPrice.setText(strikethroughPrice(lifetimeOldPrice));
            this.lifetimeOldPrice.setVisibility(View.VISIBLE);
            lifetimePaddingStart.setVisibility(View.VISIBLE);
            promoteSubs.setVisibility(View.VISIBLE);
        } else {
            subs3Price.setText(lifetimeOldPrice);
            this.lifetimeOldPrice.setVisibility(View.GONE);
            promoteSubs.setVisibility(View.GONE);
            lifetimePaddingStart.setVisibility(View.GONE);
        }

    }

    /**
     * Loads the about text into the terms web view.
     */
    private void loadAboutText() {
        String text = getString(R.string.about_text);
        // The transparent background lets the screen show behind the about HTML, which loadData
        // renders from the string resource as UTF-8.
        tcWebView.setBackgroundColor(Color.TRANSPARENT);
        tcWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tcWebView.loadData(text, "text/html", "utf-8");
    }

    private void onLayoutReady(View root) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // getView() is the FrameLayout host from onCreateView, so the new layout and its bindings
        // replace the old ones in place.
        ViewGroup frameLayout = (ViewGroup) getView();
        inflateLayout(inflater, frameLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        inflateLayout(inflater, frameLayout);
        return frameLayout;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the first inflation already knows the variant;
        // configuration changes reuse this value rather than computing it again.
        isDiscountVariant = RateDialogManager.getInstance(getContext()).isWithinWindow();
    }

    /**
     * A device with a visible or hidden navigation bar gets the thin layout on medium screens and
     * the standard one otherwise. Only devices failing that test and matching sw600dp get the
     * tablet layout.
     */
    private int layoutId() {
        if (ScreenMetrics.hasNavigationBar(getActivity())
                || ScreenMetrics.isNavigationHidden(getActivity())) {
            if (ScreenMetrics.isMediumScreen(getActivity())) {
                return R.layout.fragment_store_thin;
            }
            return R.layout.fragment_store;
        } else if (ScreenMetrics.isSw600dp(getActivity())) {
            return R.layout.fragment_store_tab;
        } else {
            return R.layout.fragment_store;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the SKU listener so that later store updates no longer refresh this fragment's
        // released views.
        billingStore.clearSkuListener();
    }

}
