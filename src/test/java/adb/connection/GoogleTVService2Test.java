/*
 * Drives pairing and reconnecting through DeviceConnectionManager against a local TV that
 * advertises itself by mDNS and puts each PIN it shows into the pins queue. setUp starts the TV
 * before the app, and the listener that startApp installs turns each connection callback into a
 * string in events. The same listener keeps the latest added device that carries the GoogleTVV2
 * service in found. Tests block on those strings with await, and tearDown shuts the manager down
 * before closing the TV.
 */
package adb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.config.GoogleTVServiceConfig;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.connect.DeviceConnectionManager;
import capability.KeyCode;
import capability.Launcher;
import capability.PowerControl;
import command.ServiceError;
import device.ChromecastDevice;
import tv.googletv.GoogleTvStandIn;

/** Google TV v2 through the connection manager against the stand-in TV found by mDNS on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTVService2Test {
    /**
     * Filled by the TV's PIN callback on its own thread and drained by pair, which waits at most
     * 20 seconds for each PIN.
     */
    private final BlockingQueue<String> pins = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write because listener callbacks append from other threads while the test thread
     * scans the list in await and in assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the test thread polling in awaitDevice sees the device that the discovery
     * listener sets; startApp resets it to null, so a restarted app has to rediscover the TV.
     */
    private volatile ChromecastDevice found;
    private DeviceConnectionManager manager;
    private GoogleTvStandIn tv;

    @Before
    public void setUp() throws Exception {
        tv = new GoogleTvStandIn(pins::add);
        tv.advertise();
        manager = startApp();
    }

    @After
    public void tearDown() {
        // The null checks cover a setUp that threw before these fields were assigned.
        if (manager != null) {
            manager.shutdown(false);
        }
        if (tv != null) {
            tv.close();
        }
    }

    @Test(timeout = 120_000)
    public void pairsThenKeysAppsAndPowerReachTheTvAndARestartConnectsWithoutPairing() throws Exception {
        // NAME followed by 20 copies of " 4K UHD", each 7 characters, so the model alone adds 140
        // characters to the device info the TV reports.
        tv.model = GoogleTvStandIn.NAME + " 4K UHD".repeat(20); // device info longer than 127 bytes
        // A null typo sends the PIN the TV showed unchanged, so this pairing succeeds.
        ChromecastDevice device = pair(null);
        await("ready");
        DeviceEvents.pressKeys(device, KeyCode.VOLUME_UP, KeyCode.VOLUME_DOWN, KeyCode.MUTE, KeyCode.SOURCE);
        PowerControl power = device.getCapability(PowerControl.class);
        power.powerOff(null);
        power.powerOn(null);
        Launcher launcher = device.getCapability(Launcher.class);
        launcher.launchNetflix(null, null);
        launcher.launchYouTube(null, null);
        launcher.launchAmazonPrime(null, null);
        // These are Android KeyEvent codes followed by SHORT: 19 to 23 the D-pad and centre, 4
        // back, 3 home, 24 and 25 volume, 164 mute and 178 TV input. 26 (power) appears twice,
        // once for powerOff and once for powerOn, and each launch is recorded as a link entry.
        List<String> expected = Arrays.asList("19 SHORT", "20 SHORT", "21 SHORT", "22 SHORT", "23 SHORT", "4 SHORT",
                "3 SHORT", "24 SHORT", "25 SHORT", "164 SHORT", "178 SHORT", "26 SHORT", "26 SHORT",
                "link https://www.netflix.com/title.*", "link vnd.youtube://", "link https://app.primevideo.com");
        // Waits by count before comparing, so the exact, ordered equality below sees the whole
        // list and not just a prefix.
        DeviceEvents.await(() -> "keys and links", () -> tv.received().size() >= expected.size());
        assertEquals(expected, tv.received());

        // Shuts down and rebuilds everything as an app restart would; events is cleared so the
        // check below sees only the second connect.
        manager.shutdown(false);
        events.clear();
        manager = startApp();
        // The rediscovered device must reach ready on the stored pairing, with no PIN prompt.
        manager.connect(awaitDevice());
        await("ready");
        assertFalse(events.toString(), events.contains("pairing PIN_CODE"));

        tv.close(); // the TV goes off: a failed connect keeps the pairing
        // Closing the TV must first surface as a disconnected event on the live connection.
        DeviceEvents.await(() -> "disconnected in " + events, () -> events.stream().anyMatch(e -> e.startsWith("disconnected")));
        events.clear();
        // A connect to the TV that is now gone must also end in disconnected, and the secret
        // stored by the first pairing must still be set afterwards.
        manager.connect(found);
        DeviceEvents.await(() -> "disconnected in " + events, () -> events.stream().anyMatch(e -> e.startsWith("disconnected")));
        assertNotNull(((GoogleTVServiceConfig) found.getServiceByName("GoogleTVV2").getServiceConfig()).getSecret());
    }

    @Test(timeout = 60_000)
    public void aWrongPinDisconnectsWithAnError() throws Exception {
        // Keeps the first two characters and replaces the rest with 0001 if they start with 0000,
        // or with 0000 otherwise, so the PIN sent always differs. For example, AB0000 becomes
        // AB0001 and AB12CD becomes AB0000.
        pair(pin -> pin.substring(0, 2) + (pin.startsWith("0000", 2) ? "0001" : "0000"));
        // The wrong PIN must end the connection with this message.
        await("disconnected Invalid pin code");
        found.getServiceByName("GoogleTVV2").sendPairingKey("000000"); // the PIN prompt's late submit
    }

    /** A fresh discovery manager, as after an app restart, and a connection manager discovering. */
    private DeviceConnectionManager startApp() throws Exception {
        // Clears DiscoveryManager's static instance by reflection, so init below builds a new one
        // as a fresh process would.
        Field instance = DiscoveryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        found = null;
        DeviceConnectionManager connections = new DeviceConnectionManager();
        // Each callback becomes a string that the tests wait for: the pairing type, ready,
        // disconnected with the error message or null, or failed with the error.
        connections.setListener(new DeviceConnectionManager.DeviceEvents() {
            public void onPairingRequired(ChromecastDevice d, DeviceService s, DeviceService.PairingType t) {
                events.add("pairing " + t);
            }

            public void onDeviceReady(ChromecastDevice d) {
                events.add("ready");
            }

            public void onDeviceListChanged(ChromecastDevice d, boolean removed) {
                // Only additions carrying the v2 service set found, and removals never clear it,
                // so found holds the latest matching device.
                if (!removed && d.getServiceByName("GoogleTVV2") != null) {
                    found = d;
                }
            }

            public void onDeviceDisconnected(ChromecastDevice d, Error e) {
                events.add("disconnected " + (e == null ? null : e.getMessage()));
            }

            public void onConnectionFailed(ChromecastDevice d, ServiceError e) {
                events.add("failed " + e);
            }
        });
        connections.startDiscovery();
        return connections;
    }

    private ChromecastDevice pair(java.util.function.UnaryOperator<String> typo) throws Exception {
        ChromecastDevice device = awaitDevice();
        manager.connect(device);
        await("pairing PIN_CODE");
        // Returns null if the TV reported no PIN within 20 seconds.
        String pin = pins.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        // When typo is given, it turns the real PIN into the one that is sent.
        device.sendPin(typo == null ? pin : typo.apply(pin));
        return device;
    }

    private ChromecastDevice awaitDevice() throws InterruptedException {
        DeviceEvents.await(() -> "the stand-in TV found", () -> found != null);
        return found;
    }

    private void await(String event) throws InterruptedException {
        // The supplier puts the current events into the failure message, so a timeout shows what
        // did arrive.
        DeviceEvents.await(() -> event + " in " + events, () -> events.contains(event));
    }
}
