/*
 * Advertises a _viziocast._tcp service on loopback with JmDNS, registers VizioService with the
 * Zeroconf discovery provider and waits until a found device carries that service. It then calls
 * six commands from four capability interfaces directly on the service. Each must report the
 * not-supported error, while the device itself offers no KeyControl.
 */
package adb.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.PowerControl;
import command.ServiceError;
import device.ChromecastDevice;
import listeners.ResponseListener;

/** A Vizio advertised on loopback is found with its service, which supports no command. */
@RunWith(RobolectricTestRunner.class)
public class VizioServiceTest {

    @Test(timeout = 60000)
    public void foundOnLoopbackAndAnswersNotSupported() throws Exception {
        List<ChromecastDevice> found = new CopyOnWriteArrayList<>();
        DiscoveryManager manager = DiscoveryManager.getInstance();
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        DiscoveryManagerListener listener = new DiscoveryManagerListener() {
            public void onDeviceAdded(DiscoveryManager m, ChromecastDevice d) { found.add(d); }
            public void onDeviceUpdated(DiscoveryManager m, ChromecastDevice d) { }
            public void onDeviceRemoved(DiscoveryManager m, ChromecastDevice d) { }
            public void onDiscoveryFailed(DiscoveryManager m, ServiceError e) { }
        };
        try (JmDNS tv = JmDNS.create(InetAddress.getByName("127.0.0.1"), "vizio")) {
            tv.registerService(ServiceInfo.create("_viziocast._tcp.local.", "Test Vizio", 7345, ""));
            manager.registerDeviceService(VizioService.class, ZeroconfDiscoveryProvider.class);
            manager.addListener(listener);
            manager.start();
            // The loop has no limit of its own and ends only on the test's 60 second timeout.
            // Idling runs callbacks posted to the main looper, and the sleep keeps the loop from
            // spinning.
            while (found.stream().noneMatch(d -> d.getServiceByName("Vizio") != null)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            manager.removeListener(listener);
            manager.stop();
        }
        ChromecastDevice device = found.stream().filter(d -> d.getServiceByName("Vizio") != null).findFirst().get();
        VizioService vizio = (VizioService) device.getServiceByName("Vizio");
        // getCapability returns null here, so the calls below bypass the device and cast the
        // service itself to each interface.
        assertNull(device.getCapability(KeyControl.class));
        List<ServiceError> errors = new CopyOnWriteArrayList<>();
        ResponseListener<Object> answer = new ResponseListener<Object>() {
            public void onSuccess(Object o) { }
            public void onError(ServiceError e) { errors.add(e); }
        };
        ((KeyControl) vizio).up(answer);
        ((KeyControl) vizio).sendKeyCode(capability.KeyCode.VOLUME_UP, answer);
        ((PowerControl) vizio).powerOff(answer);
        ((PowerControl) vizio).powerOn(answer);
        ((Launcher) vizio).launchNetflix(null, new Launcher.LaunchListener() {
            public void onSuccess(session.LaunchSession s) { }
            public void onError(ServiceError e) { errors.add(e); }
        });
        ((MediaControl) vizio).play(answer);
        // Idled before counting, so errors delivered through the main looper have arrived.
        shadowOf(Looper.getMainLooper()).idle();
        // Six calls and six errors: up, sendKeyCode, powerOff, powerOn, launchNetflix and play.
        assertEquals(6, errors.size());
        for (ServiceError e : errors) {
            // Compared by message, not identity, because each call may build its own error object.
            assertEquals(ServiceError.notSupported().getMessage(), e.getMessage());
        }
    }
}
