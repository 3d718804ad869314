package adb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import capability.KeyCode;
import capability.KeyControl;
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
            device.connect();
            events.await("pairing PIN_CODE");
            tv.awaitPin();
            device.cancelPairing();
            events.events.clear();
            device.connect();
            events.await("pairing PIN_CODE");
            String pin = tv.awaitPin();
            device.sendPin(pin.equals("0000") ? "1111" : "0000");
            events.await("error");
            assertTrue(tv.received.contains("pairing: wrong PIN"));

            events.events.clear();
            device.connect();
            events.await("pairing PIN_CODE");
            device.sendPin(tv.awaitPin());
            events.await("ready");

            KeyControl keys = device.getCapability(KeyControl.class);
            keys.up(null);
            keys.down(null);
            keys.left(null);
            keys.right(null);
            keys.ok(null);
            keys.back(null);
            keys.home(null);
            keys.sendKeyCode(KeyCode.VOLUME_UP, null);
            keys.sendKeyCode(KeyCode.VOLUME_DOWN, null);
            keys.sendKeyCode(KeyCode.MUTE, null);
            PowerControl power = device.getCapability(PowerControl.class);
            assertEquals(PowerControl.PowerStatus.ActivePowerStatus, DeviceEvents.powerStatus(power));
            power.powerOff(null);
            DeviceEvents.await(() -> "power off", () -> tv.received.contains("key: Standby"));
            assertEquals(PowerControl.PowerStatus.OffPowerStatus, DeviceEvents.powerStatus(power));
            Launcher launcher = device.getCapability(Launcher.class);
            launcher.launchYouTube(null, null);
            launcher.launchNetflix(null, null);
            launcher.launchAmazonPrime(null, null);
            List<String> expected = Arrays.asList("key: CursorUp", "key: CursorDown", "key: CursorLeft", "key: CursorRight",
                    "key: Confirm", "key: Back", "key: Home", "key: VolumeUp", "key: VolumeDown", "key: Mute", "key: Standby",
                    "launch: com.google.android.youtube.tv", "launch: com.netflix.ninja", "launch: com.amazon.amazonvideo.livingroom");
            DeviceEvents.await(() -> expected + ", has " + tv.received, () -> tv.received.containsAll(expected));
            device.disconnect();
        }
    }
}
