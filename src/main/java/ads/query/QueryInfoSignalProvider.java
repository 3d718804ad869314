package ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import z9.d_2;
import z9.e_2;
import z9.f_2;

/**
 * Generates a query signal for one request per call. Each call gets its own AdRequest from the
 * factory.
 */
public class QueryInfoSignalProvider extends e_2 {
    private ka.a_2 adRequestFactory;
    public QueryInfoSignalProvider(ka.a_2 adRequestFactory) {
        this.adRequestFactory = adRequestFactory;
    }

    @Override
    public void b(Context context, String placementId, boolean isInterstitial, com.unity3d.scar.adapter.common.a_2 callback, f_2 creationCallbacks) {
        AdRequest adRequest = adRequestFactory.a();
        // The boolean picks the format: true gives INTERSTITIAL, false gives REWARDED. The
        // placementId is not part of that choice. It only serves as the key reported back
        // through QueryInfoCallback.
        QueryInfo.generate(context, isInterstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED, adRequest, new QueryInfoCallback(placementId,new d_2<>(callback, creationCallbacks)));


    }
}
