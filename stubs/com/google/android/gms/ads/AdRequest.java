// Stand-in for Google Mobile Ads' AdRequest (not served): a request built by AdRequest.Builder.
package com.google.android.gms.ads;

import java.util.UUID;

public final class AdRequest {
    private final String requestId = UUID.randomUUID().toString();

    private AdRequest() {
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
