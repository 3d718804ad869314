package adb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adbd.AdbDaemon;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import command.ServiceError;
import device.ChromecastDevice;
import device.DeviceListener;

/** The ADB service against a stand-in adbd on 127.0.0.1:5555. */
@RunWith(RobolectricTestRunner.class)
public class AdbDeviceServiceTest {
    private static final String NETFLIX = "com.netflix.ninja/.MainActivity";
    private static final String YOUTUBE = "com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity";
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test(timeout = 60000)
    public void keysAndLaunchesReachTheShell() throws Exception {
        try (AdbDaemon tv = new AdbDaemon(5555, List.of(NETFLIX, YOUTUBE))) {
            ChromecastDevice device = connect();
            waitFor("ready");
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
            keys.powerOff(null);
            for (int code : new int[] {19, 20, 21, 22, 23, 4, 3, 24, 25, 26}) {
                assertEquals("input keyevent " + code, tv.commands.poll(10, TimeUnit.SECONDS));
            }
            Launcher launcher = device.getCapability(Launcher.class);
            launcher.launchNetflix(null, null);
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
        connect();
        waitFor("failed");
        assertEquals(List.of("failed"), events);
    }

    private ChromecastDevice connect() {
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        AdbDeviceService service = new AdbDeviceService();
        service.setServiceDescription(new ServiceDescription(null, "adb", "127.0.0.1", 5555));
        ChromecastDevice device = new ChromecastDevice(service);
        device.addListener(new DeviceListener() {
            public void onDeviceReady(ChromecastDevice d) { events.add("ready"); }
            public void onDeviceDisconnected(ChromecastDevice d, Error e) { events.add(e == null ? "disconnected" : "failed"); }
            public void onPairingRequired(ChromecastDevice d, DeviceService s, DeviceService.PairingType t) { }
            public void onCapabilityUpdated(ChromecastDevice d, List<String> a, List<String> r) { }
            public void onConnectionFailed(ChromecastDevice d, ServiceError e) { events.add("failed"); }
        });
        device.connect();
        return device;
    }

    private void waitFor(String event) throws InterruptedException {
        while (!events.contains(event)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
