/*
 * Exercises DeviceConnectionManager's discovery against two local responders: an SSDP answerer on
 * a multicast socket and an mDNS service registered through JmDNS. Both are bound to the address
 * named by the discovery.address system property. The manager's listener sorts devices into added
 * and removed lists, and await and waitFor poll those lists while idling the Robolectric main
 * looper. The test finds both devices, closes the SSDP socket and expects only that device to be
 * dropped. It then restarts discovery and expects the same device object back.
 */
package app.connect;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adb.connection.DeviceService;
import command.ServiceError;
import device.ChromecastDevice;

/** A Roku answering SSDP and a Fire TV on mDNS, both on loopback, found through the manager. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    /**
     * Copy-on-write lists, because listener callbacks can arrive on other threads while await
     * streams over them.
     */
    private final List<ChromecastDevice> added = new CopyOnWriteArrayList<>();
    private final List<ChromecastDevice> removed = new CopyOnWriteArrayList<>();
    private final DeviceConnectionManager manager = new DeviceConnectionManager();
    private MulticastSocket roku;
    private JmDNS fireTv;

    @After
    public void tearDown() throws Exception {
        manager.shutdown(false);
        // The null checks cover a test that failed before either responder was created.
        if (roku != null) roku.close();
        if (fireTv != null) fireTv.close();
    }

    @Test
    public void findsRokuAndFireTvLosesRokuAndFindsThemAgainAfterRestart() throws Exception {
        // A missing property gives getByName(null), which returns a loopback address.
        InetAddress loopback = InetAddress.getByName(System.getProperty("discovery.address"));
        startRoku(loopback);
        fireTv = JmDNS.create(loopback, "firetv");
        // Registers a _amzn-wplay._tcp service on port 8009 with empty text; await later finds its
        // device by service name.
        fireTv.registerService(ServiceInfo.create("_amzn-wplay._tcp.local.", "Test Fire TV", 8009, ""));
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        manager.setListener(new DeviceConnectionManager.DeviceEvents() {
            public void onPairingRequired(ChromecastDevice d, DeviceService s, DeviceService.PairingType t) { }
            public void onDeviceReady(ChromecastDevice d) { }
            // One callback covers both directions: gone sends the device to removed, otherwise to
            // added.
            public void onDeviceListChanged(ChromecastDevice d, boolean gone) { (gone ? removed : added).add(d); }
            public void onDeviceDisconnected(ChromecastDevice d, Error e) { }
            public void onConnectionFailed(ChromecastDevice d, ServiceError e) { }
        });

        manager.startDiscovery();
        ChromecastDevice rokuDevice = await("Roku");
        ChromecastDevice fireTvDevice = await("FireTV");
        assertTrue(manager.getDevices().contains(rokuDevice));

        // Closing the socket also ends the responder thread, whose loop checks isClosed, so
        // searches go unanswered and the manager must drop the device within waitFor's 30 s.
        roku.close();
        waitFor(() -> removed.contains(rokuDevice), "Roku removed");
        assertTrue(manager.getDevices().contains(fireTvDevice) && !manager.getDevices().contains(rokuDevice));

        manager.shutdown(false);
        // Clearing added after shutdown makes the next await calls see only devices reported by
        // the second discovery run.
        added.clear();
        startRoku(loopback);
        manager.startDiscovery();
        // assertSame expects the manager to hand back the earlier ChromecastDevice for the
        // restarted responder rather than build a new one.
        assertSame(rokuDevice, await("Roku"));
        await("FireTV");
    }

    /** Answers M-SEARCH for Roku's search target, naming a second loopback address as the Roku's. */
    private void startRoku(InetAddress loopback) throws Exception {
        MulticastSocket socket = new MulticastSocket(1900);
        roku = socket;
        NetworkInterface lo = NetworkInterface.getByInetAddress(loopback);
        socket.setNetworkInterface(lo);
        socket.joinGroup(new InetSocketAddress("239.255.255.250", 1900), lo);
        // The 200 ms receive timeout lets the loop recheck isClosed instead of blocking in receive
        // forever.
        socket.setSoTimeout(200);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    String search = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                    // Other datagrams and other search targets are ignored; the answer goes back
                    // to the searcher's own address and port.
                    if (search.startsWith("M-SEARCH") && search.contains("ST: roku:ecp")) {
                        byte[] answer = ("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:TEST1\r\n"
                                + "LOCATION: http://127.0.0.2:8060/\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (SocketTimeoutException e) {
                    // poll again
                } catch (Exception e) {
                    // Any other failure, such as the exception receive throws once the socket is
                    // closed, ends the thread.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if a failed test leaves it running.
        thread.setDaemon(true);
        thread.start();
    }

    private ChromecastDevice await(String serviceId) throws InterruptedException {
        waitFor(() -> added.stream().anyMatch(d -> d.getServiceByName(serviceId) != null), serviceId);
        // A device counts as found when it has a service with the given name, and the first such
        // device in added order is returned.
        return added.stream().filter(d -> d.getServiceByName(serviceId) != null).findFirst().get();
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Robolectric's main looper does not run posted work on its own, so each pass idles it
            // before checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
