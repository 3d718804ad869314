/*
 * Callbacks that ChromecastDevice posts to the main thread. onConnectionFailed receives a
 * ServiceError, possibly null, while onDeviceDisconnected receives the raw Error and is also used
 * for pairing failures.
 */
package device;

import java.util.List;

import adb.connection.DeviceService;
import command.ServiceError;

/** Events of one device, delivered on the main thread. */
public interface DeviceListener {
    void onDeviceReady(ChromecastDevice device);

    void onDeviceDisconnected(ChromecastDevice device, Error error);

    void onPairingRequired(ChromecastDevice device, DeviceService service, DeviceService.PairingType pairingType);

    void onCapabilityUpdated(ChromecastDevice device, List<String> added, List<String> removed);

    void onConnectionFailed(ChromecastDevice device, ServiceError error);
}
