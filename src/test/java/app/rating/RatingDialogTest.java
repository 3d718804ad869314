/*
 * Walks the rating dialog through its gates and its three buttons, with Remote Config asking for 2
 * launches and 1 day. The discount offer is pushed out to 99 launches, so it stays away.
 * relaunch() reconnects the same TV to count one more launch and returns the dialog only if it is
 * showing. pressAndGetEvent clicks a button and returns the last entry of events().
 */
package app.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.chromecast.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.billing.MoneyTestBase;
import device.ChromecastDevice;

public class RatingDialogTest extends MoneyTestBase {
    private ChromecastDevice tv;

    /** Another ready TV, i.e. one more launch; returns the rating dialog if it is now up. */
    private AlertDialog relaunch() {
        tv.disconnect();
        idle();
        activity.connect(tv);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    private String pressAndGetEvent(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        List<String> events = events();
        return events.get(events.size() - 1);
    }

    @Test
    public void dialogWaitsForLaunchesAndDaysThenEachButtonActs() {
        FirebaseRemoteConfig.publish("prod_rate_uses_until_prompt", "2");
        FirebaseRemoteConfig.publish("prod_rate_days_until_prompt", "1");
        FirebaseRemoteConfig.publish("prod_special_offer_uses_until_prompt", "99");
        launch();
        tv = connectTv();
        idleFor(1500);
        click(R.id.btn_close);
        // The second launch meets the launch count, but the install is less than a day old, so no
        // dialog appears yet.
        assertNull(relaunch());
        // Backdating the stored install time by 2 days passes the 1-day gate; commit() writes it
        // before the next relaunch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app.rating", 0).edit()
                .putLong("rate_install_time", System.currentTimeMillis() - 2 * 86400000L).commit();

        assertEquals("RATE_DID_REMIND_LATER", pressAndGetEvent(relaunch(), DialogInterface.BUTTON_NEUTRAL));
        // Remind-later sets a reminder and leaves the dialog enabled, so the next launch shows it
        // again.
        assertTrue(MediaPlayer.isReminderSet(activity));
        assertEquals("RATE_DECLINE_TO_RATE", pressAndGetEvent(relaunch(), DialogInterface.BUTTON_NEGATIVE));
        assertFalse(MediaPlayer.isEnabled(activity));
        // Declining disables the dialog, so later launches show nothing until it is enabled again.
        assertNull(relaunch());

        MediaPlayer.setEnabled(activity, true);
        assertEquals("RATE_ACCEPT_TO_RATE", pressAndGetEvent(relaunch(), DialogInterface.BUTTON_POSITIVE));
        // Accepting disables the dialog as well.
        assertFalse(MediaPlayer.isEnabled(activity));
    }
}
