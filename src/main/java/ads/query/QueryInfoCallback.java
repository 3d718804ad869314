/*
 * Adapts the Google Mobile Ads query-info callback: on success it passes the stored ad unit id,
 * the query string and the QueryInfo to the wrapped callback, and on failure it forwards the error
 * text.
 */
package ads.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

public class QueryInfoCallback extends QueryInfoGenerationCallback {
    private z9.a_2 callback;
    private String adUnitId;

    public QueryInfoCallback(String adUnitId, z9.a_2 callback) {
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        // Query is done successfully.
        callback.a(adUnitId, queryInfo.getQuery(), queryInfo);

    }

    @Override
    public void onFailure(String error) {
        callback.onFailure(error);
    }
}
