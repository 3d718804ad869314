/*
 * Checks the timed discount window and what it leaves in the store, with Firebase Remote Config
 * values published before launch. These values set how many launches come before the offer and how
 * many seconds it lasts. The rating prompt is switched off, so only the discount dialog can
 * appear. dialog() finds DiscountDialog by its class-name tag, and dialogText reads one label from
 * its view.
 */
package app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.chromecast.R;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.billing.MoneyTestBase;
import app.screens.DiscountDialog;
import device.ChromecastDevice;

public class DiscountOfferTest extends MoneyTestBase {

    private DiscountDialog dialog() {
        return (DiscountDialog) activity.getSupportFragmentManager().findFragmentByTag(DiscountDialog.class.getName());
    }

    private String dialogText(int id) {
        return ((TextView) dialog().requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void windowOpensAfterEnoughLaunchesWithCountdownAndDiscountedPrice() {
        FirebaseRemoteConfig.publish("prod_special_offer_uses_until_prompt", "2");
        FirebaseRemoteConfig.publish("prod_special_offer_uses_seconds_duration", "60");
        FirebaseRemoteConfig.publish("prod_rate_enable", "false");
        launch();
        ChromecastDevice tv = connectTv();
        // With the threshold at 2, the first connected TV is not enough, so 4 s later no dialog is
        // up.
        idleFor(4000);
        assertNull(dialog());
        click(R.id.btn_close);

        tv.disconnect();
        idle();
        activity.connect(tv);
        // Reconnecting the same TV counts as the second launch and opens the offer; 3.1 s into the
        // 60 s window the countdown reads 00:57, and 10 s later 00:47.
        idleFor(3100);
        assertNotNull(dialog());
        assertEquals("$19.99 $9.99", dialogText(R.id.tv_price));
        assertEquals("00:57", dialogText(R.id.tv_minutes) + ":" + dialogText(R.id.tv_seconds));
        idleFor(10000);
        assertEquals("00:47", dialogText(R.id.tv_minutes) + ":" + dialogText(R.id.tv_seconds));
        controller.pause().saveInstanceState(new Bundle()).stop();
        // 3.1 + 10 + 48 = 61.1 s passes the 60 s duration, so the dialog is gone when the app
        // returns.
        idleFor(48000);
        controller.start().resume();
        assertNull(dialog());

        click(R.id.banner_view);
        // After the window has ended, the store still prices the lifetime slot at the discount and
        // shows the regular price as the old price.
        assertEquals("$9.99", text(R.id.tv_subs3_price));
        assertEquals("$19.99", text(R.id.tv_subs_lifetime_old_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_subs_lifetime_old_price).getVisibility());
        click(R.id.iv_subs3);
        assertEquals(Collections.singletonList("com.zallevex.chromecast.lifetime.discount"), BillingClient.launchedProducts());
    }

    @Test
    public void windowCloseIsToldOnceAfterTheAppStartsAgain() throws Exception {
        FirebaseRemoteConfig.publish("prod_special_offer_uses_until_prompt", "1");
        FirebaseRemoteConfig.publish("prod_special_offer_uses_seconds_duration", "2");
        FirebaseRemoteConfig.publish("prod_rate_enable", "false");
        launch();
        List<Boolean> told = new CopyOnWriteArrayList<>();
        RateDialogManager.getInstance(activity).addListener(told::add);
        connectTv();
        // With one launch needed and a 2 s window, a single stop and start and then 4 s of wall
        // time are expected to end the window, and the listener hears exactly one false.
        controller.pause().stop().start().resume();
        Thread.sleep(4000);
        assertEquals(Collections.singletonList(false), told);
    }
}
