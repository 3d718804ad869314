/*
 * Checks interstitial pacing and Remote Config loading through MoneyTestBase's helpers.
 * Interstitial attempts are counted as ADS_TRY_PRESENT entries in events(). readyOnRemotePage
 * publishes a zero first interval and a 120 s second interval and keeps the discount and rating
 * prompts away. It then connects a TV and idles 1.5 s before the test acts.
 */
package com.zallevex.chromecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.chromecast.R;

import org.junit.Test;

import java.util.Collections;

import app.billing.MoneyTestBase;

public class AdsAndRemoteConfigTest extends MoneyTestBase {

    private int shownAds() {
        return Collections.frequency(events(), "ADS_TRY_PRESENT");
    }

    private void readyOnRemotePage() {
        FirebaseRemoteConfig.publish("prod_ad_first_interval", "0");
        FirebaseRemoteConfig.publish("prod_ad_second_interval", "120");
        FirebaseRemoteConfig.publish("prod_special_offer_uses_until_prompt", "99");
        FirebaseRemoteConfig.publish("prod_rate_enable", "false");
        launch();
        connectTv();
        idleFor(1500);
    }

    @Test
    public void interstitialOnOkOrHomeOnlyAfterItsInterval() {
        readyOnRemotePage();
        click(R.id.btn_close);
        int before = shownAds();
        click(R.id.btn_remote_ok);
        // With a first interval of 0, the first OK press shows an interstitial right away.
        assertEquals(before + 1, shownAds());
        click(R.id.btn_remote_home);
        // Home right after that falls inside the 120 s second interval, so the count does not
        // change.
        assertEquals(before + 1, shownAds());
        // Backdating the last show by 121 s passes the 120 s interval, so the next Home press
        // shows again.
        prefs().putLong("ads_show_last_time", System.currentTimeMillis() - 121000);
        click(R.id.btn_remote_home);
        assertEquals(before + 2, shownAds());
    }

    @Test
    public void premiumUserGetsNoInterstitial() {
        prefs().putBoolean("is_premium", true);
        // The stored flag and an owned weekly purchase both mark the user premium before launch.
        BillingClient.addPurchase("com.zallevex.chromecast.subs.weekly");
        readyOnRemotePage();
        int before = shownAds();
        click(R.id.btn_remote_ok);
        assertEquals(before, shownAds());
    }

    @Test
    public void staleConfigIsFetchedAndActivated() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfig.publish("prod_ad_second_interval", "7");
        // -1 before the first launch means no fetch has happened yet.
        assertEquals(-1, config.getInfo().getFetchTimeMillis());
        launch();
        long fetched = config.getInfo().getFetchTimeMillis();
        assertTrue(fetched > 0);
        assertEquals(7, config.getLong("prod_ad_second_interval"));
        // prod_ad_first_interval was never published, so it reads the app's default of 60.
        assertEquals(60, config.getLong("prod_ad_first_interval"));

        FirebaseRemoteConfig.publish("prod_ad_second_interval", "8");
        launch();
        // The second launch keeps the earlier fetch time and the value 7, so config fetched once
        // is not fetched again and the newly published 8 is not activated.
        assertEquals(fetched, config.getInfo().getFetchTimeMillis());
        assertEquals(7, config.getLong("prod_ad_second_interval"));
    }
}
