// Stand-in for the Appodeal ads SDK (com.appodeal.ads), written from the app's calls.
// It shows nothing: an initialised interstitial reports loaded, and each show reports shown and
// then closed through the callbacks (on the main thread); a show before initialising fails.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static int adTypes;
    private static InterstitialCallbacks callbacks;

    private Appodeal() {}

    public static void initialize(Activity activity, String appKey, int types, boolean hasConsent) {
        adTypes = types;
        if ((types & INTERSTITIAL) != 0) post(c -> c.onInterstitialLoaded(false));
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks c) { callbacks = c; }

    public static boolean show(Activity activity, int types) {
        boolean shown = (adTypes & types & INTERSTITIAL) != 0;
        post(c -> {
            if (shown) {
                c.onInterstitialShown();
                c.onInterstitialClosed();
            } else {
                c.onInterstitialShowFailed();
            }
        });
        return shown;
    }

    private interface Call { void on(InterstitialCallbacks c); }

    private static void post(Call call) {
        main.post(() -> {
            InterstitialCallbacks c = callbacks;
            if (c != null) call.on(c);
        });
    }
}
