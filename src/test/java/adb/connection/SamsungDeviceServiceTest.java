/*
 * Runs three devices with different model names against one local TV. The first pairs by PIN after
 * a wrong one and then reconnects with no new prompt. The second is first refused and then allowed
 * by toggling the TV's allow flag, and the third sends a single volume key. Each phase clears the
 * TV's received list and checks its own expected strings with containsAll, so order is never
 * asserted.
 */
package adb.connection;

import static org.junit.Assert.assertFalse;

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
import tv.samsung.SamsungTv;

@RunWith(RobolectricTestRunner.class)
public class SamsungDeviceServiceTest {
    @Test(timeout = 90000)
    public void pairsByPinOrPopupThenKeysPowerAndAppsReachTheTv() throws Exception {
        try (SamsungTv tv = new SamsungTv()) {
            DeviceEvents events = new DeviceEvents();
            // The model string is all that differs between the three devices, yet the expected
            // strings differ: power off is KEY_POWEROFF for this one and KEY_POWER for the second.
            ChromecastDevice device = DeviceEvents.device(SamsungDeviceService.class, "UE40H6400", events);
            events.pairAfterAWrongPin(device, tv::awaitPin, tv.received);
            DeviceEvents.pressKeys(device, KeyCode.VOLUME_UP, KeyCode.VOLUME_DOWN, KeyCode.MUTE);
            device.getCapability(PowerControl.class).powerOff(null);
            List<String> expected = Arrays.asList("paired", "key: KEY_UP", "key: KEY_DOWN", "key: KEY_LEFT", "key: KEY_RIGHT",
                    "key: KEY_ENTER", "key: KEY_RETURN", "key: KEY_CONTENTS", "key: KEY_VOLUP", "key: KEY_VOLDOWN", "key: KEY_MUTE",
                    "key: KEY_POWEROFF");
            DeviceEvents.await(() -> expected + ", has " + tv.received, () -> tv.received.containsAll(expected));
            device.disconnect();
            events.events.clear();
            // Reconnecting the same device must reach ready with no pairing event, so the pairing
            // from the first connect is reused.
            device.connect();
            events.await("ready");
            assertFalse(events.events.toString(), events.events.stream().anyMatch(e -> e.startsWith("pairing")));
            device.disconnect();

            tv.received.clear();
            DeviceEvents events2 = new DeviceEvents();
            ChromecastDevice device2 = DeviceEvents.device(SamsungDeviceService.class, "UE55MU6100", events2);
            // With allow off, the TV refuses the connection, and the service must report the
            // permission error and then disconnect before the retry with allow back on.
            tv.allow = false;
            device2.connect();
            events2.await("error: User has not granted permission");
            events2.await("disconnected");
            tv.allow = true;
            device2.connect();
            events2.await("ready");
            device2.getCapability(KeyControl.class).home(null);
            device2.getCapability(PowerControl.class).powerOff(null);
            Launcher launcher = device2.getCapability(Launcher.class);
            launcher.launchYouTube(null, events2.launched());
            launcher.launchNetflix(null, null);
            launcher.launchAmazonPrime(null, null);
            // For this model, launches are recorded by app id and home is sent as KEY_HOME.
            List<String> expected2 = Arrays.asList("key: KEY_HOME", "key: KEY_POWER",
                    "launch: 111299001912", "launch: 11101200001", "launch: amazon");
            DeviceEvents.await(() -> expected2 + ", has " + tv.received, () -> tv.received.containsAll(expected2));
            events2.await("launched");
            device2.disconnect();

            tv.received.clear();
            DeviceEvents events3 = new DeviceEvents();
            // The test sends no PIN for this third model, so it must reach ready without one and
            // still deliver its volume key as KEY_VOLUP.
            ChromecastDevice device3 = DeviceEvents.device(SamsungDeviceService.class, "UE40F6400", events3);
            device3.connect();
            events3.await("ready");
            device3.getCapability(KeyControl.class).sendKeyCode(KeyCode.VOLUME_UP, null);
            DeviceEvents.await(() -> "legacy key, has " + tv.received, () -> tv.received.contains("key: KEY_VOLUP"));
            device3.disconnect();
        }
    }
}
