/*
 * Keeps a list of discovered cast devices and manages a connection to one device at a time.
 * startDiscovery attaches discoveryListener to the shared DiscoveryManager, which adds devices to
 * the list, removes them and reports each change to the optional DeviceEvents listener. connect
 * and switchDevice attach connectListener to a device and start it. That listener's callbacks
 * update currentDevice and pairingDevice and forward each event to DeviceEvents. Switching while
 * connected stores the new device as deferredDevice and disconnects the old one; the disconnect
 * callback then connects the deferred device 700 ms later. shutdown disconnects and stops
 * discovery.
 */
package app.connect;

import device.ChromecastDevice;

import android.os.Handler;

import adb.connection.AirPlayMrpService;
import adb.connection.DeviceService;
import adb.connection.GoogleTVService;
import adb.connection.GoogleTVService2;
import adb.connection.ZeroconfService;
import adb.connection.BonjourService;
import adb.connection.MdnsService;
import adb.connection.SsdpService;

import app.chromecast.support.DebugLog;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;

import java.util.ArrayList;
import java.util.List;

import device.DeviceListener;
import command.ServiceError;
import core.ResponseUtil;

public class DeviceConnectionManager {

    /**
     * These callbacks are forwarded from discovery and from connectListener. The listener is
     * optional, and every forward checks it for null first.
     */
    public interface DeviceEvents {
        void onPairingRequired(ChromecastDevice device, DeviceService service, DeviceService.PairingType pairingType);
        void onDeviceReady(ChromecastDevice device);
        void onDeviceListChanged(ChromecastDevice device, boolean removed);
        void onDeviceDisconnected(ChromecastDevice device, Error clientConnectableError);
        void onConnectionFailed(ChromecastDevice device, ServiceError error);
    }

    /**
     * This listener is attached to each device this manager connects. It is removed again when
     * that device disconnects or when disconnect(false) runs.
     */
    public DeviceListener connectListener;
    public DiscoveryManagerListener discoveryListener;
    public DeviceEvents listener;
    /**
     * connectDevice sets this before the device reports ready, so a non-null value means a
     * connection has started, not that it has finished.
     */
    public ChromecastDevice currentDevice;
    /**
     * Set when a device asks for pairing and cleared on ready or disconnect. disconnect()
     * disconnects it even during rotation.
     */
    private ChromecastDevice pairingDevice;
    /**
     * The device to connect after the current one has finished disconnecting.
     * connectDeferredDevice uses it once and then sets it to null.
     */
    public ChromecastDevice deferredDevice;


    /**
     * Discovered devices in the order they were added, with no duplicates under equals. getDevices
     * returns this same live list, and a non-rotating disconnect clears it.
     */
    private List<ChromecastDevice> devices = new ArrayList<>();

    public DeviceConnectionManager() {
        createListeners();
    }

    private void createListeners() {
        discoveryListener = new DiscoveryManagerListener() {

            @Override
            public void onDeviceAdded(DiscoveryManager manager, ChromecastDevice device) {
                DebugLog.logDebug("NavigationActivity: discoveryManagerListener.onDeviceAdded: " + device.getFriendlyName());
                // A device reported twice is ignored, so DeviceEvents hears of each addition only
                // once.
                if (devices.contains(device)) {
                    return;
                }
                devices.add(device);
                if (listener != null) {
                    listener.onDeviceListChanged(device, false);
                }
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ChromecastDevice device) {
                DebugLog.logDebug("NavigationActivity: discoveryManagerListener.onDeviceUpdated: " + device.getFriendlyName());

            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ChromecastDevice device) {
                DebugLog.logDebug("NavigationActivity: discoveryManagerListener.onDeviceRemoved: " + device.getFriendlyName());
                // Removals of devices that were never added, or were already cleared by
                // disconnect, produce no callback.
                if (!devices.contains(device)) {
                    return;
                }
                devices.remove(device);
                if (listener != null) {
                    listener.onDeviceListChanged(device, true);
                }
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceError error) {
                DebugLog.logDebug("NavigationActivity: discoveryManagerListener.onDiscoveryFailed: " + error.getLocalizedMessage());
            }

        };

        connectListener = new DeviceListener() {
            @Override
            public void onDeviceReady(ChromecastDevice connectableDevice) {
                DebugLog.logDebug("NavigationActivity: onDeviceReady");
                // The state change and the callback run inside ResponseUtil.runOnMainThread, as in
                // onDeviceDisconnected. onPairingRequired and onConnectionFailed instead act on
                // the thread that calls them.
                ResponseUtil.runOnMainThread(() -> {
                    setCurrentDevice(connectableDevice);
                    pairingDevice = null;
                    if (listener != null) {
                        listener.onDeviceReady(connectableDevice);
                    }
                });
            }

            @Override
            public void onDeviceDisconnected(ChromecastDevice connectableDevice, Error clientConnectableError) {
                ResponseUtil.runOnMainThread(() -> {
                    DebugLog.logDebug("NavigationActivity: onDeviceDisconnected " + DeviceConnectionManager.this.hashCode());
                    pairingDevice = null;
                    // The listener is detached before currentDevice is cleared, so later callbacks
                    // from this device no longer reach this manager.
                    connectableDevice.removeListener(connectListener);
                    setCurrentDevice(null);
                    if (listener != null) {
                        listener.onDeviceDisconnected(connectableDevice, clientConnectableError);
                    }
                    // This is scheduled after every disconnect. If no device was deferred, the
                    // delayed call does nothing.
                    scheduleDeferredConnect();
                });
            }

            @Override
            public void onPairingRequired(final ChromecastDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                DebugLog.logDebug("NavigationActivity: onPairingRequired" + pairingType);
                // The device is remembered so that disconnect() can abort a pairing that is still
                // in progress.
                pairingDevice = device;
                if (listener != null) {
                    listener.onPairingRequired(device, service, pairingType);
                }
            }

            @Override
            public void onCapabilityUpdated(ChromecastDevice connectableDevice, List<String> added, List<String> removed) {
            }

            @Override
            public void onConnectionFailed(ChromecastDevice connectableDevice, ServiceError error) {
                DebugLog.logDebug("NavigationActivity: onConnectFailed");
                // The action stored in PendingActionHolder runs before DeviceEvents is told.
                // runAction does not clear the action afterwards.
                PendingActionHolder.getInstance().runAction();
                if (listener != null) {
                    listener.onConnectionFailed(connectableDevice, error);
                }
            }
        };
    }


    private void connectDeferredDevice() {
        if (deferredDevice != null) {
            // connectDevice sets currentDevice to the deferred device, and then the deferred slot
            // is emptied.
            connectDevice(deferredDevice, connectListener);
            deferredDevice = null;
        }
    }

    /**
     * currentDevice is set and the listener attached before connect() runs, so callbacks that
     * arrive during connect find both already in place.
     */
    private void connectDevice(ChromecastDevice device, DeviceListener connectListener) {
        setCurrentDevice(device);
        device.addListener(connectListener);
        device.connect();
    }


    private void beginDiscovery(DiscoveryManagerListener listener) {
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.addListener(listener);
        // Providers are registered and discovery started only while none are registered: on the
        // first call and after endDiscovery, whose stop() drops them. Other calls only add the
        // listener to the shared DiscoveryManager.
        if (discoveryManager.getDiscoveryProviders().size() == 0) {
            DiscoveryManager.getInstance().registerDeviceService(GoogleTVService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(GoogleTVService2.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(SsdpService.class, SSDPDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(MdnsService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(AirPlayMrpService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(BonjourService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(ZeroconfService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().start();
        }
    }

    /**
     * stop() acts on the shared DiscoveryManager, so discovery ends for every listener, not only
     * the one removed here.
     */
    private void endDiscovery(DiscoveryManagerListener listener) {
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.removeListener(listener);
        discoveryManager.stop();
    }

    public void scheduleDeferredConnect() {
        // new Handler() binds to the Looper of the calling thread, so the caller needs one. Here
        // it is called inside the runOnMainThread block of onDeviceDisconnected.
        new Handler().postDelayed(this::connectDeferredDevice, 700);
    }

    public ChromecastDevice getCurrentDevice() {
        return currentDevice;
    }

    public List<ChromecastDevice> getDevices() {
        return devices;
    }


    /**
     * Example: A is connected and switchDevice(B) runs. deferredDevice becomes B, A disconnects
     * and currentDevice becomes null. A's onDeviceDisconnected then schedules
     * connectDeferredDevice, and 700 ms later B connects. connectListener stays on A here, so that
     * disconnect callback still arrives. If no device is current, B connects at once.
     */
    public void switchDevice(ChromecastDevice newDevice) {
        if (getCurrentDevice() != null) {
            setDeferredDevice(newDevice);
            getCurrentDevice().disconnect();
            // currentDevice is cleared immediately, so getCurrentDevice returns null while the old
            // device is still disconnecting.
            currentDevice = null;
        } else {
            connectDevice(newDevice, connectListener);
        }
    }

    // Mutators

    public void setListener(DeviceEvents listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void setCurrentDevice(ChromecastDevice currentDevice) {
        this.currentDevice = currentDevice;
    }

    public void setDeferredDevice(ChromecastDevice deferredDevice) {
        this.deferredDevice = deferredDevice;
    }

    // Behavior

    public void connect(ChromecastDevice device) {
        connectDevice(device, connectListener);
    }

    public void startDiscovery() {
        beginDiscovery(discoveryListener);
    }

    /**
     * Discovery always ends here. With isRotating true, the connected device and the device list
     * survive.
     */
    public void shutdown(boolean isRotating) {
        disconnect(isRotating);
        endDiscovery(discoveryListener);
    }

    public void disconnect(boolean isRotating) {
        // A rotation keeps the connection and the list. Otherwise the listener is detached before
        // disconnect(), so this manager's onDeviceDisconnected handler is removed first.
        if (!isRotating) {

            if (getCurrentDevice() != null) {
                getCurrentDevice().removeListener(connectListener);
                getCurrentDevice().disconnect();
                setCurrentDevice(null);
            }

            devices.clear();
        }

        // Any device still pairing is disconnected whether or not the screen is rotating.
        if (pairingDevice != null) {
            pairingDevice.disconnect();
        }
    }
}
