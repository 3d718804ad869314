/*
 * Records a device's listener callbacks as short strings such as "ready", "pairing PIN_CODE" or
 * "error: ..." and lets tests wait for them. Waiting polls a condition while idling the
 * Robolectric main looper, so callbacks posted there can run, and fails after 20 seconds. Static
 * helpers build a service and its device by reflection, read the power status and press keys.
 * Instance helpers wait for events, pair after a wrong PIN and record launch results.
 */
package adb.connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.PowerControl;
import command.ServiceError;
import device.ChromecastDevice;
import device.DeviceListener;
import listeners.ResponseListener;
import session.LaunchSession;

/** A device's events as the app sees them, and waiting (with the main looper running) for them. */
class DeviceEvents implements DeviceListener {
    /**
     * Copy-on-write because callbacks add to it while the test thread streams over it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** Builds a service on 127.0.0.1 as the discovery library does, and its device. */
    static ChromecastDevice device(Class<? extends DeviceService> type, String modelName, DeviceEvents events) throws Exception {
        // The service type's simple name gives the service id and, with a "uuid-" prefix, the
        // UUID; the port is fixed at 80.
        ServiceDescription description = new ServiceDescription(type.getSimpleName(), "uuid-" + type.getSimpleName(), "127.0.0.1", 80);
        description.setModelName(modelName);
        // The type needs a public (ServiceDescription, ServiceConfig) constructor, or the
        // reflective lookup throws.
        DeviceService service = type.getConstructor(ServiceDescription.class, ServiceConfig.class)
                .newInstance(description, new ServiceConfig(description.getUUID()));
        service.setServiceDescription(description);
        ChromecastDevice device = new ChromecastDevice(service);
        device.addListener(events);
        return device;
    }

    static void await(Supplier<String> what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // A condition that is already true returns at once, without idling the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what.get(), System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper so callbacks posted there can reach the
            // listeners.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The power status the service reports, as the app's power button asks for it. */
    static PowerControl.PowerStatus powerStatus(PowerControl power) throws InterruptedException {
        List<PowerControl.PowerStatus> status = new CopyOnWriteArrayList<>();
        power.powerStatus(new ResponseListener<PowerControl.PowerStatus>() {
            @Override
            public void onSuccess(PowerControl.PowerStatus value) {
                status.add(value);
            }

            @Override
            public void onError(ServiceError error) {
            }
        });
        // An error leaves the list empty, so this wait fails at its timeout.
        await(() -> "power status", () -> !status.isEmpty());
        return status.get(0);
    }

    /** The app's arrow, OK, back and home buttons, then these keys. */
    static KeyControl pressKeys(ChromecastDevice device, KeyCode... more) {
        KeyControl keys = device.getCapability(KeyControl.class);
        keys.up(null);
        keys.down(null);
        keys.left(null);
        keys.right(null);
        keys.ok(null);
        keys.back(null);
        keys.home(null);
        // Extra keys follow the seven buttons in the order given.
        for (KeyCode key : more) {
            keys.sendKeyCode(key, null);
        }
        return keys;
    }

    /** Connects and pairs with a wrong PIN, which the TV refuses, then with the TV's PIN until ready. */
    void pairAfterAWrongPin(ChromecastDevice device, Callable<String> pin, List<String> received) throws Exception {
        device.connect();
        // Matches by prefix against all recorded events, so an event recorded before this call
        // also counts.
        await("pairing PIN_CODE");
        device.sendPin(pin.call().equals("0000") ? "1111" : "0000");
        // "error" matches both a disconnect with an error and a failed connection.
        await("error");
        // The TV side must have recorded that it refused the wrong PIN.
        assertTrue(received.contains("pairing: wrong PIN"));
        // Cleared so the waits that follow match only events of the second connect.
        events.clear();
        device.connect();
        await("pairing PIN_CODE");
        device.sendPin(pin.call());
        await("ready");
    }

    /** A launch listener that records "launched" or "launch error" among the events. */
    Launcher.LaunchListener launched() {
        return new Launcher.LaunchListener() {
            @Override
            public void onSuccess(LaunchSession session) {
                events.add("launched");
            }

            @Override
            public void onError(ServiceError error) {
                events.add("launch error");
            }
        };
    }

    void await(String event) throws InterruptedException {
        await(() -> event + " in " + events, () -> events.stream().anyMatch(e -> e.startsWith(event)));
    }

    @Override
    public void onDeviceReady(ChromecastDevice device) {
        events.add("ready");
    }

    @Override
    public void onDeviceDisconnected(ChromecastDevice device, Error error) {
        // Error disconnects share the "error: " prefix with onConnectionFailed.
        events.add(error == null ? "disconnected" : "error: " + error.getMessage());
    }

    @Override
    public void onPairingRequired(ChromecastDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        events.add("pairing " + pairingType);
    }

    @Override
    public void onCapabilityUpdated(ChromecastDevice device, List<String> added, List<String> removed) {
    }

    @Override
    public void onConnectionFailed(ChromecastDevice device, ServiceError error) {
        events.add("error: " + error.getMessage());
    }
}
