/*
 * Pairs with a local TV by PIN, then checks that key presses, power off with status reads before
 * and after, and three app launches reach the TV as strings in its received list. The first
 * pairing prompt is cancelled once the TV has shown its PIN, and a second pairing succeeds after
 * one wrong PIN. Around the first connect, the default HTTPS hostname verifier and socket factory
 * must stay the same objects.
 */
package adb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import capability.KeyCode;
import capability.Launcher;
import capability.PowerControl;
import device.ChromecastDevice;
import tv.philips.PhilipsTv;

@RunWith(RobolectricTestRunner.class)
public class PhilipsTvServiceTest {
    @Test(timeout = 90000)
    public void pairsByPinThenKeysPowerAndAppsReachTheTv() throws Exception {
        try (PhilipsTv tv = new PhilipsTv()) {
            DeviceEvents events = new DeviceEvents();
            ChromecastDevice device = DeviceEvents.device(PhilipsTvService.class, null, events);
            // Captured before connecting, so the checks after the prompt can tell whether the
            // connection replaced the process-wide defaults.
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            device.connect();
            events.await("pairing PIN_CODE");
            // the TV's own certificate is trusted for its requests alone
            assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
            assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
            tv.awaitPin();
            // Cancels the first prompt after the TV has shown its PIN; events is cleared so the
            // retry's waits see only new events.
            device.cancelPairing();
            events.events.clear();
            events.pairAfterAWrongPin(device, tv::awaitPin, tv.received);

            DeviceEvents.pressKeys(device, KeyCode.VOLUME_UP, KeyCode.VOLUME_DOWN, KeyCode.MUTE);
            PowerControl power = device.getCapability(PowerControl.class);
            // The status must read active before power off, and off once the TV has recorded
            // Standby.
            assertEquals(PowerControl.PowerStatus.ActivePowerStatus, DeviceEvents.powerStatus(power));
            power.powerOff(null);
            DeviceEvents.await(() -> "power off", () -> tv.received.contains("key: Standby"));
            assertEquals(PowerControl.PowerStatus.OffPowerStatus, DeviceEvents.powerStatus(power));
            Launcher launcher = device.getCapability(Launcher.class);
            launcher.launchYouTube(null, events.launched());
            launcher.launchNetflix(null, null);
            launcher.launchAmazonPrime(null, null);
            List<String> expected = Arrays.asList("key: CursorUp", "key: CursorDown", "key: CursorLeft", "key: CursorRight",
                    "key: Confirm", "key: Back", "key: Home", "key: VolumeUp", "key: VolumeDown", "key: Mute", "key: Standby",
                    "launch: com.google.android.youtube.tv", "launch: com.netflix.ninja", "launch: com.amazon.amazonvideo.livingroom");
            // containsAll ignores order and any extra entries the TV recorded.
            DeviceEvents.await(() -> expected + ", has " + tv.received, () -> tv.received.containsAll(expected));
            // Waits for the event raised through the listener passed to the first launch, which is
            // the only launch given one.
            events.await("launched");
            device.disconnect();
        }
    }
}
