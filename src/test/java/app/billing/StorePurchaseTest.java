/*
 * Drives the store screen through the test base's launch and click helpers, against a fake billing
 * client and a server that records requests. The first test checks the three price labels and that
 * each buy slot launches its own product id. It also checks that launching a purchase flow leaves
 * premium off. The second test seeds an owned purchase before launch and waits for the app's own
 * verification request. It then expects the purchase acknowledged while premium and the banner
 * stay as for a free user. The third connects a loopback TV, sends the app to the background and
 * back, and expects the store on return.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zallevex.chromecast.R;

import org.junit.Test;

import java.util.Arrays;

import app.screens.StorePageFragment;
import device.ChromecastDevice;

public class StorePurchaseTest extends MoneyTestBase {

    @Test
    public void storeShowsPricesAndEachSlotBuysItsProduct() {
        launch();
        click(R.id.banner_view);
        assertTrue(fullScreen() instanceof StorePageFragment);
        assertEquals("$2.99", text(R.id.tv_subs1_price));
        assertEquals("$6.99", text(R.id.tv_subs2_price));
        assertEquals("$19.99", text(R.id.tv_subs3_price));
        // Without an active discount, the old lifetime price label stays hidden; DiscountOfferTest
        // shows it visible once an offer has run.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_subs_lifetime_old_price).getVisibility());

        click(R.id.iv_subs1);
        click(R.id.iv_subs2);
        click(R.id.iv_subs3);
        // launchedProducts keeps launches in call order, so this list pins slots 1, 2 and 3 to the
        // weekly, monthly and lifetime ids in that order.
        assertEquals(Arrays.asList("com.zallevex.chromecast.subs.weekly", "com.zallevex.chromecast.subs.monthly",
                "com.zallevex.chromecast.lifetime"), BillingClient.launchedProducts());
        // Launching a billing flow alone must not grant premium, because nothing completes a
        // purchase in this test.
        assertFalse(activity.getAdsController().isPremium());

        click(R.id.btn_close);
        assertFalse(fullScreen() instanceof StorePageFragment);
    }

    @Test
    public void ownedPurchaseIsAcknowledgedAndRefusedSoPremiumStaysOff() throws Exception {
        Purchase purchase = BillingClient.addPurchase("com.zallevex.chromecast.lifetime");
        launch();
        // Polls for up to 5 s and stops as soon as the server has recorded the first request the
        // app sends by itself after launch.
        for (long end = System.currentTimeMillis() + 5000; server.requests().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Gives the server's reply time to come back before idle() drains the main looper.
        Thread.sleep(200);
        idle();
        assertTrue(purchase.isAcknowledged());
        assertEquals(Arrays.asList("GET /widgets/verifyinapp/" + purchase.getPurchaseToken()
                + "/com.zallevex.chromecast.lifetime/com.zallevex.chromecast"), server.requests());
        // The reply is expected not to confirm the purchase, so the ads controller still reports
        // no premium and the banner container stays visible.
        assertFalse(activity.getAdsController().isPremium());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_container).getVisibility());

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_interaction);
        idle();
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (50, 50) on the interaction page's touch area is expected to
        // open the store for a user without premium.
        activity.findViewById(R.id.touch_area).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        idle();
        assertTrue(fullScreen() instanceof StorePageFragment);
    }

    @Test
    public void storePageForANewTvOpensWhenTheAppWasLeftFirst() {
        launch();
        ChromecastDevice tv = new ChromecastDevice("loopback-tv");
        tv.addService(new LoopbackTv());
        activity.connect(tv);
        // The TV was connected while the app was in front; after 1 s in the background and a
        // resume, the store is expected on top.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idleFor(1000);
        controller.start().resume();
        idle();
        assertTrue(fullScreen() instanceof StorePageFragment);
    }
}
