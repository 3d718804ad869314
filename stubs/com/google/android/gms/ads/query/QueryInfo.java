// Stand-in for Google Mobile Ads' QueryInfo (not served): builds the query signal for a format
// and request locally (no network) and hands it to the callback.
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request,
            QueryInfoGenerationCallback callback) {
        if (context == null || format == null || request == null) {
            callback.onFailure("Internal error: context, format and request are required.");
            return;
        }
        String json = "{\"format\":\"" + format.name() + "\",\"app\":\"" + context.getPackageName()
                + "\",\"request_id\":\"" + request.getRequestId() + "\",\"timestamp\":"
                + System.currentTimeMillis() + "}";
        callback.onSuccess(new QueryInfo(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8))));
    }
}
