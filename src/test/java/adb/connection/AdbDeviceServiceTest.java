/*
 * Runs the ADB device service against a local AdbDaemon on port 5555 under Robolectric. The first
 * test connects, presses keys and launches two apps, checking in order the shell command the
 * daemon records for each action. The second connects with no daemon listening and expects exactly
 * one error while the key file stays on disk.
 */
package adb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.config.ServiceDescription;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adbd.AdbDaemon;
import capability.KeyCode;
import capability.Launcher;
import device.ChromecastDevice;

/** The ADB service against a stand-in adbd on 127.0.0.1:5555. */
@RunWith(RobolectricTestRunner.class)
public class AdbDeviceServiceTest {
    /**
     * Component names passed to the daemon and expected in the am start commands.
     */
    private static final String NETFLIX = "com.netflix.ninja/.MainActivity";
    private static final String YOUTUBE = "com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity";
    private final DeviceEvents events = new DeviceEvents();

    @Test(timeout = 60000)
    public void keysAndLaunchesReachTheShell() throws Exception {
        try (AdbDaemon tv = new AdbDaemon(5555, List.of(NETFLIX, YOUTUBE))) {
            ChromecastDevice device = connect();
            events.await("ready");
            DeviceEvents.pressKeys(device, KeyCode.VOLUME_UP, KeyCode.VOLUME_DOWN).powerOff(null);
            // Up, down, left, right, OK, back and home from pressKeys give 19, 20, 21, 22, 23, 4
            // and 3; volume up and down give 24 and 25; powerOff gives 26.
            for (int code : new int[] {19, 20, 21, 22, 23, 4, 3, 24, 25, 26}) {
                assertEquals("input keyevent " + code, tv.commands.poll(10, TimeUnit.SECONDS));
            }
            Launcher launcher = device.getCapability(Launcher.class);
            launcher.launchNetflix(null, null);
            // Each launch first queries packages with dumpsys, then starts the component.
            assertTrue(tv.commands.poll(10, TimeUnit.SECONDS).startsWith("dumpsys package"));
            assertEquals("am start " + NETFLIX, tv.commands.poll(10, TimeUnit.SECONDS));
            launcher.launchYouTube(null, null);
            assertTrue(tv.commands.poll(10, TimeUnit.SECONDS).startsWith("dumpsys package"));
            assertEquals("am start " + YOUTUBE, tv.commands.poll(10, TimeUnit.SECONDS));
            device.disconnect();
        }
    }

    @Test(timeout = 30000)
    public void refusedConnectionIsAFailure() throws Exception {
        // No daemon runs in this test, so the connection to port 5555 is refused.
        connect();
        events.await("error");
        // Exactly one event, the error, is expected; the assertion message lists every recorded
        // event.
        assertEquals(events.events.toString(), 1, events.events.size());
        // the key pair survives, so a TV that authorized it needs no new authorization
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "privFile.txt").exists());
    }

    private ChromecastDevice connect() {
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        AdbDeviceService service = new AdbDeviceService();
        service.setServiceDescription(new ServiceDescription(null, "adb", "127.0.0.1", 5555));
        ChromecastDevice device = new ChromecastDevice(service);
        device.addListener(events);
        device.connect();
        return device;
    }
}
