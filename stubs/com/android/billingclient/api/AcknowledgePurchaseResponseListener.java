// Stand-in for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
