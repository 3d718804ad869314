package adb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.config.GoogleTVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import capability.KeyCode;
import capability.Launcher;
import capability.PowerControl;
import command.ServiceError;
import core.AppInfo;
import device.ChromecastDevice;
import tv.googletv1.GoogleTvV1StandIn;

/** Google TV protocol v1 against the stand-in v1 TV on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTVServiceTest {
    private final DeviceEvents events = new DeviceEvents();
    private final BlockingQueue<String> pins = new LinkedBlockingQueue<>();

    @Test(timeout = 60000)
    public void pairsThenSendsKeysAndLaunches() throws Exception {
        try (GoogleTvV1StandIn tv = new GoogleTvV1StandIn(pins::add)) {
            ChromecastDevice device = connect();
            events.await("pairing PIN_CODE");
            // poll returns null if no PIN arrives within 10 seconds.
            device.sendPin(pins.poll(10, TimeUnit.SECONDS));
            events.await("ready");
            DeviceEvents.pressKeys(device, KeyCode.VOLUME_UP, KeyCode.VOLUME_DOWN);
            device.getCapability(PowerControl.class).powerOff(null);
            Launcher launcher = device.getCapability(Launcher.class);
            launcher.launchNetflix(null, null);
            launcher.launchYouTube(null, null);
            // The app list callback runs when the main looper is idled below, which fills apps
            // before its last entry is launched.
            List<AppInfo> apps = new ArrayList<>();
            launcher.getAppList(new Launcher.AppListListener() {
                public void onSuccess(List<AppInfo> list) { apps.addAll(list); }
                public void onError(ServiceError e) { }
            });
            shadowOf(Looper.getMainLooper()).idle();
            // Launches the last app in the list; the final expected entry names the activity that
            // start produces.
            launcher.launchApp(apps.get(apps.size() - 1).getId(), null);

            // Each key is a down and then an up event carrying its Android key code: 19 to 23 the
            // D-pad and centre, 4 back, 3 home, 24 and 25 volume, and 26 power.
            List<String> expected = new ArrayList<>();
            for (int code : new int[] {19, 20, 21, 22, 23, 4, 3, 24, 25, 26}) {
                expected.add(code + " down");
                expected.add(code + " up");
            }
            expected.add("start com.netflix.ninja/.MainActivity");
            expected.add("start com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity");
            expected.add("start com.abc.abcnews/com.disney.datg.android.androidtv.splash.AbcNewsSplashScreenActivity");
            // Polls for up to 10 seconds until enough entries arrive; on timeout, the equality
            // check below fails and shows what the TV did receive.
            long deadline = System.currentTimeMillis() + 10000;
            while (tv.received().size() < expected.size() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(expected, tv.received());
            device.disconnect();
        }
    }

    @Test(timeout = 30000)
    public void aConnectWithTheTvOffKeepsThePairing() throws Exception {
        // A config that already holds a secret counts as paired. With no TV listening, the connect
        // must report an error without clearing that secret.
        GoogleTVServiceConfig paired = new GoogleTVServiceConfig("gtv1");
        paired.setSecret(new byte[] {1});
        connect(paired);
        events.await("error");
        assertNotNull(paired.getSecret());
    }

    @Test(timeout = 60000)
    public void wrongPinFails() throws Exception {
        try (GoogleTvV1StandIn tv = new GoogleTvV1StandIn(pins::add)) {
            ChromecastDevice device = connect();
            events.await("pairing PIN_CODE");
            String pin = pins.poll(10, TimeUnit.SECONDS);
            // Reads the part after the first two characters as hex, adds one and wraps at 256,
            // then writes it as two upper-case hex digits. For example, 12FF is sent as 1200 and
            // 123A as 123B.
            int nonce = Integer.parseInt(pin.substring(2), 16);
            device.sendPin(pin.substring(0, 2) + String.format("%02X", (nonce + 1) % 256));
            events.await("error: Invalid pin code");
            assertFalse(events.events.contains("ready"));
        }
    }

    private ChromecastDevice connect() {
        return connect(new ServiceConfig("gtv1"));
    }

    private ChromecastDevice connect(ServiceConfig config) {
        // init runs on every connect, and the service is built directly from a fixed description
        // instead of being found.
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        ChromecastDevice device = new ChromecastDevice(new GoogleTVService(
                new ServiceDescription("GoogleTVV1", "gtv1", "127.0.0.1", 6466), config));
        device.addListener(events);
        device.connect();
        return device;
    }
}
