/*
 * Static helpers that each send one event with a fixed name to the FirebaseAnalytics instance the
 * caller passes in. The events cover the ad lifecycle, page views, a premium purchase, the rate
 * prompt, PIN scanning, remote signals and widget taps. Most send no parameters;
 * logRemoteSignalSend and logWidgetOpenChannel attach one string in a Bundle. The class keeps no
 * state, so the helpers can be called in any order by anything that holds an analytics instance.
 */
package app.connect;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsEvents {
    public static void logAdsUserClick(FirebaseAnalytics analytics) {
        // A null Bundle logs the event with no parameters. Every other no-argument helper here
        // follows the same pattern.
        analytics.logEvent("ADS_USER_CLICK", null);
    }

    public static void logAdsUserDismiss(FirebaseAnalytics analytics) {
        analytics.logEvent("ADS_USER_DISMISS", null);
    }

    public static void logAdsShowFailed(FirebaseAnalytics analytics) {
        analytics.logEvent("ADS_SHOW_FAILED", null);
    }

    public static void logAdsFailLoad(FirebaseAnalytics analytics) {
        analytics.logEvent("ADS_FAIL_LOAD", null);
    }

    /**
     * Logged when an ad presentation is attempted. It sits beside the click, dismiss, show-failed
     * and load-failed events, which report how that attempt ended.
     */
    public static void logAdsTryPresent(FirebaseAnalytics analytics) {
        analytics.logEvent("ADS_TRY_PRESENT", null);
    }

    public static void logPageViewInteraction(FirebaseAnalytics analytics) {
        analytics.logEvent("PAGE_VIEW_INTERACTION", null);
    }

    public static void logPremiumPurchase(FirebaseAnalytics analytics) {
        analytics.logEvent("PREMIUM_PURCHASE", null);
    }

    public static void logRateAppPressed(FirebaseAnalytics analytics) {
        analytics.logEvent("BUTTON_PRESSED_RATE_APP", null);
    }

    public static void logSendFeedbackPressed(FirebaseAnalytics analytics) {
        analytics.logEvent("BUTTON_PRESSED_SEND_FEEDBACK", null);
    }

    /**
     * The four RATE_ events cover the rate alert being displayed and the user's three answers:
     * accept, decline or remind later.
     */
    public static void logRateAccept(FirebaseAnalytics analytics) {
        analytics.logEvent("RATE_ACCEPT_TO_RATE", null);
    }

    public static void logRateDecline(FirebaseAnalytics analytics) {
        analytics.logEvent("RATE_DECLINE_TO_RATE", null);
    }

    public static void logRateRemindLater(FirebaseAnalytics analytics) {
        analytics.logEvent("RATE_DID_REMIND_LATER", null);
    }

    public static void logRateDisplayAlert(FirebaseAnalytics analytics) {
        analytics.logEvent("RATE_DISPLAY_ALERT", null);
    }

    public static void logPageViewRemoteContainer(FirebaseAnalytics analytics) {
        analytics.logEvent("PAGE_VIEW_REMOTE_CONTAINER", null);
    }

    /**
     * The name is stored under REMOTE_SIGNAL_NAME. Bundle.putString accepts null, so a null name
     * still reaches logEvent as a null-valued parameter.
     */
    public static void logRemoteSignalSend(FirebaseAnalytics analytics, String remoteSignalName) {
        Bundle parameters = new Bundle();
        parameters.putString("REMOTE_SIGNAL_NAME", remoteSignalName);
        analytics.logEvent("REMOTE_SIGNAL_SEND", parameters);
    }

    public static void logScanPinCaptured(FirebaseAnalytics analytics) {
        analytics.logEvent("SCAN_PIN_CAPTURED", null);
    }

    public static void logScanPinOpen(FirebaseAnalytics analytics) {
        analytics.logEvent("SCAN_PIN_OPEN", null);
    }

    public static void logPageViewSettings(FirebaseAnalytics analytics) {
        // The event name is sent exactly as written. Dashboards that read this event must use the
        // same string.
        analytics.logEvent("PAGE_VIEW_SETTIGS", null);
    }

    public static void logPageViewStore(FirebaseAnalytics analytics) {
        analytics.logEvent("PAGE_VIEW_STORE", null);
    }

    /**
     * The caller chooses the text form of premiumString. It is logged unchanged under the
     * TEMPORARY_PREMIUM_USER key.
     */
    public static void logWidgetOpenChannel(FirebaseAnalytics analytics, String premiumString) {
        Bundle parameters = new Bundle();
        parameters.putString("TEMPORARY_PREMIUM_USER", premiumString);
        analytics.logEvent("WIDGET_OPEN_CHANNEL", parameters);
    }
}
