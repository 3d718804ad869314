/*
 * Pairs with a local TV by PIN after one wrong PIN, then checks that keys, power off and on, and
 * three launches reach the TV as strings in its received list. Power status is read before and
 * after power off, and the launches wait until an app list has loaded. At the end, the device must
 * have become ready exactly once over the whole test.
 */
package adb.connection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import capability.KeyCode;
import capability.Launcher;
import capability.PowerControl;
import command.ServiceError;
import core.AppInfo;
import device.ChromecastDevice;
import tv.sony.SonyTv;

@RunWith(RobolectricTestRunner.class)
public class SonyTvServiceTest {
    @Test(timeout = 90000)
    public void pairsByPinThenKeysPowerAndAppsReachTheTv() throws Exception {
        try (SonyTv tv = new SonyTv()) {
            DeviceEvents events = new DeviceEvents();
            ChromecastDevice device = DeviceEvents.device(SonyTvService.class, null, events);
            events.pairAfterAWrongPin(device, tv::awaitPin, tv.received);

            DeviceEvents.pressKeys(device, KeyCode.VOLUME_UP, KeyCode.VOLUME_DOWN, KeyCode.MUTE);
            PowerControl power = device.getCapability(PowerControl.class);
            // The status must be active before power off, and standby once the TV has recorded
            // PowerOff.
            assertEquals(PowerControl.PowerStatus.ActivePowerStatus, DeviceEvents.powerStatus(power));
            power.powerOff(null);
            DeviceEvents.await(() -> "power off", () -> tv.received.contains("key: PowerOff"));
            assertEquals(PowerControl.PowerStatus.StandByPowerStatus, DeviceEvents.powerStatus(power));
            power.powerOn(null);
            Launcher launcher = device.getCapability(Launcher.class);
            // the launches look the apps up in the list the service loads on pairing; one more load here waits for it
            List<List<AppInfo>> lists = new ArrayList<>();
            launcher.getAppList(new Launcher.AppListListener() {
                @Override
                public void onSuccess(List<AppInfo> apps) {
                    lists.add(apps);
                }

                @Override
                public void onError(ServiceError error) {
                }
            });
            DeviceEvents.await(() -> "the app list", () -> !lists.isEmpty());
            launcher.launchYouTube(null, events.launched());
            launcher.launchNetflix(null, null);
            launcher.launchAmazonPrime(null, null);
            // Each launch string joins the app's package and activity names behind the same
            // prefix.
            List<String> expected = Arrays.asList("key: Up", "key: Down", "key: Left", "key: Right", "key: Confirm",
                    "key: Return", "key: Home", "key: VolumeUp", "key: VolumeDown", "key: Mute", "key: PowerOff", "key: WakeUp",
                    "launch: com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.ShellActivity",
                    "launch: com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity",
                    "launch: com.sony.dtv.com.amazon.amazonvideo.livingroom.com.amazon.ignition.IgnitionActivity");
            // containsAll ignores order and extra entries, so only presence is checked.
            DeviceEvents.await(() -> expected + ", has " + tv.received, () -> tv.received.containsAll(expected));
            events.await("launched");
            // Counts every ready event since the first connect; anything other than one fails.
            assertEquals("ready once", 1, events.events.stream().filter("ready"::equals).count());
            device.disconnect();
        }
    }
}
