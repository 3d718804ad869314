/*
 * Shows a full-screen discount offer: a price line that strikes through the regular lifetime price
 * and bolds the discounted one, next to a minutes:seconds countdown. onCreateView inflates and
 * wires the views. onViewCreated then fetches the store from the hosting NavigationActivity,
 * renders the prices and posts the countdown start, and onDestroyView cancels the timer. The
 * dialog closes on the close button, on any tap of the outer container, on the offer button after
 * the full-screen fragment opens, or when the countdown finishes. Back presses and outside touches
 * do not cancel it.
 */
package app.screens;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.chromecast.R;
import com.zallevex.chromecast.ui.NavigationActivity;

import app.billing.PremiumManager;

/**
 * Contains code to show discount dialog.
 */
public class DiscountDialog extends AppCompatDialogFragment {

    TextView priceView, minutesView, secondsView, getOfferButton;

    ImageView closeButton;

    FrameLayout mainContainer;

    /**
     * Created in startCountdown, then cancelled and cleared in onDestroyView; it stays null until
     * the posted start has run.
     */
    CountDownTimer countDownTimer;
    /**
     * Taken from the activity's getAdsController in loadStore and read by showOfferPrice for both
     * lifetime prices.
     */
    PremiumManager offerStore;

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onGetOfferClick(View view) {
        if (getActivity()==null)
            return;

        // The host must be a NavigationActivity, since the activity is cast without a type check.
        NavigationActivity navActivity = (NavigationActivity) getActivity();
        navActivity.openFullScreenFragment();
        dismiss();
    }

    /**
     * Taps on the surrounding container dismiss the dialog.
     */
    private void onContainerClick(View view) {
        dismiss();
    }

    /**
     * Leaves offerStore unchanged when the view, the activity or its store controller is missing.
     */
    private void loadStore() {
        if (getView()==null
                || getActivity()==null
                || ((NavigationActivity)getActivity()).getAdsController()==null)
            return;

        offerStore = ((NavigationActivity)getActivity()).getAdsController();
    }

    private void showOfferPrice() {
        String oldPrice = offerStore.getPrice("com.zallevex.chromecast.lifetime");
        String newPrice = offerStore.getPrice("com.zallevex.chromecast.lifetime.discount");

        // If either store price is unknown, both fall back to string resources, so one line never
        // mixes a store price with a resource price.
        if (oldPrice==null
                || newPrice ==null) {
            oldPrice = getString(R.string.store_lifetime_price);
            newPrice = getString(R.string.store_lifetime_discount_price);
        }

        setStrikethroughPrice(priceView, newPrice, oldPrice);
    }

    /**
     * Shows the old price struck through, followed by the new price in bold.
     */
    private void setStrikethroughPrice(TextView view, String newPrice, String oldPrice) {
        if (newPrice ==null
                || oldPrice==null) {
            return;
        }

        // Example: old "9.99" and new "4.99" give "9.99 4.99"; the strikethrough spans [0,4) and
        // the bold span runs over [5,9), skipping the separating space.
        String finalPriceText = oldPrice + " " + newPrice;
        SpannableStringBuilder spannableString = new SpannableStringBuilder(finalPriceText);
        spannableString.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), oldPrice.length() + 1, finalPriceText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannableString);
    }

    private void updateCountdown(long millis) {
        // Only minutes and seconds are shown, and whole hours drop out through % 60, so 3,900,000
        // ms draws as 05:00.
        long seconds = millis / 1000 % 60;
        long minutes = millis / (60*1000) % 60;
        if (minutesView==null || secondsView==null)
            return;
        minutesView.setText(String.format("%02d", minutes));
        secondsView.setText(String.format("%02d", seconds));
    }

    private void startCountdown() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The remote config value is in seconds, and three seconds are taken off before use; for
        // example, 300 gives 297,000 ms, first drawn as 04:57.
        long millis = config.getLong("prod_special_offer_uses_seconds_duration") * 1000;
        millis -= 3 * 1000;
        // Draws the starting value at once, before the timer begins ticking every 1000 ms.
        updateCountdown(millis);
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateCountdown(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The countdown runs on in the background, where the state may already be saved.
                DiscountDialog.this.dismissAllowingStateLoss();
            }
        };

        countDownTimer.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_disount, container, false);
        priceView = view.findViewById(R.id.tv_price);
        minutesView = view.findViewById(R.id.tv_minutes);
        secondsView = view.findViewById(R.id.tv_seconds);
        closeButton = view.findViewById(R.id.btn_close);
        getOfferButton = view.findViewById(R.id.btn_get_offer);
        mainContainer = view.findViewById(R.id.main_container);

        closeButton.setOnClickListener(view1 -> onCloseClick(view1));
        getOfferButton.setOnClickListener(view1 -> onGetOfferClick(view1));
        mainContainer.setOnClickListener(view1 -> onContainerClick(view1));

        // Turns off cancelling by back press and outside touch, so dismissal only happens through
        // the click handlers and the timer.
        setCancelable(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops further ticks writing to released views and keeps onFinish from dismissing
        // afterwards.
        // Null when the view goes before the posted startCountdown has run.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window fills the screen with a transparent background, so the inflated layout,
            // not the default dialog frame, decides what is visible.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The countdown start is posted to the view's queue and runs after this method returns;
        // loadStore must come before showOfferPrice because the latter reads offerStore.
        view.post(() -> startCountdown());
        loadStore();
        showOfferPrice();
    }
}
