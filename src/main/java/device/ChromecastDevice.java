/*
 * Groups the services found at one IP address and acts as the listener for each of them. It turns
 * service callbacks into DeviceListener events posted through runOnUiThread. Services are keyed by
 * name, so adding a service whose name is already present replaces the old one. The service that
 * last asked for pairing is remembered so that sendPin and cancelPairing reach it. Both lists are
 * copy-on-write, so iterating them while entries are added or removed does not throw.
 */
package device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adb.connection.DeviceService;
import capability.Capability;
import capability.Capability.CapabilityLevel;
import command.ServiceError;
import core.ResponseUtil;

/**
 * One physical device (one IP address) with the services found on it. Service events reach the
 * device listeners on the main thread.
 */
public class ChromecastDevice implements DeviceService.Listener {
    private final String id;
    private final List<DeviceService> services = new CopyOnWriteArrayList<>();
    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by onPairingRequired. Cleared by cancelPairing, and when that same service connects,
     * disconnects or fails pairing.
     */
    private DeviceService pairingService;

    public ChromecastDevice(String id) {
        this.id = id;
    }

    /** A device holding this one service, with the service's IP address as its id. */
    public ChromecastDevice(DeviceService service) {
        this(service.getServiceDescription().getIpAddress());
        addService(service);
    }

    /** Its IP address, which stays the same across launches while the network keeps it. */
    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        // Returns the first non-empty friendly name in list order, where a replaced service moves
        // to the end. If no service has a name, the IP address id is returned.
        for (DeviceService service : services) {
            String name = service.getServiceDescription().getFriendlyName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return id;
    }

    public String getName() {
        return getFriendlyName();
    }

    public void addService(DeviceService service) {
        // A service with a null name never matches here, so each such service is appended
        // alongside the others.
        DeviceService old = getServiceByName(service.getServiceName());
        if (old != null) {
            services.remove(old);
        }
        services.add(service);
        service.setListener(this);
    }

    public void removeService(String serviceId) {
        DeviceService service = getServiceByName(serviceId);
        if (service != null) {
            services.remove(service);
        }
    }

    public List<DeviceService> getServices() {
        // Returns a snapshot; changing the returned list does not change the device.
        return new ArrayList<>(services);
    }

    public DeviceService getServiceByName(String serviceId) {
        for (DeviceService service : services) {
            if (service.getServiceName() != null && service.getServiceName().equals(serviceId)) {
                return service;
            }
        }
        return null;
    }

    /** The service implementing the capability at the highest level, or null. */
    public <T extends Capability> T getCapability(Class<T> capability) {
        DeviceService best = null;
        // With a strict greater-than, only a level ordered above NOT_SUPPORTED can be chosen, and
        // on a tie the earlier service in the list wins.
        CapabilityLevel bestLevel = CapabilityLevel.NOT_SUPPORTED;
        for (DeviceService service : services) {
            if (!capability.isInstance(service)) {
                continue;
            }
            CapabilityLevel level = service.getPriorityLevel(capability);
            if (level != null && level.compareTo(bestLevel) > 0) {
                best = service;
                bestLevel = level;
            }
        }
        return best == null ? null : capability.cast(best);
    }

    public boolean isConnected() {
        for (DeviceService service : services) {
            if (service.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnectable() {
        for (DeviceService service : services) {
            if (service.isConnectable()) {
                return true;
            }
        }
        return false;
    }

    public void connect() {
        for (DeviceService service : services) {
            // Services that are already connected or not connectable are skipped, so calling
            // connect again does not reconnect the ones that are up.
            if (service.isConnectable() && !service.isConnected()) {
                service.connect();
            }
        }
    }

    public void disconnect() {
        for (DeviceService service : services) {
            service.disconnect();
        }
    }

    public void sendPin(String pin) {
        DeviceService service = pairingService;
        if (service != null) {
            service.sendPairingKey(pin);
        }
    }

    public void cancelPairing() {
        // The service is read into a local and the field is cleared first. A second call then does
        // nothing, and sendPin after cancelling sends nothing.
        DeviceService service = pairingService;
        pairingService = null;
        if (service != null) {
            service.cancelPairing();
        }
    }

    public void addListener(DeviceListener listener) {
        // Adding the same listener twice keeps a single entry, so each event reaches it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnectionSuccess(DeviceService service) {
        if (service == pairingService) {
            pairingService = null;
        }
        ResponseUtil.runOnUiThread(() -> {
            for (DeviceListener listener : listeners) {
                listener.onDeviceReady(this);
            }
        });
    }

    @Override
    public void onCapabilityUpdated(DeviceService service, List<String> added, List<String> removed) {
        ResponseUtil.runOnUiThread(() -> {
            for (DeviceListener listener : listeners) {
                listener.onCapabilityUpdated(this, added, removed);
            }
        });
    }

    @Override
    public void onDisconnect(DeviceService service, Error error) {
        if (service == pairingService) {
            pairingService = null;
        }
        ResponseUtil.runOnUiThread(() -> {
            for (DeviceListener listener : listeners) {
                listener.onDeviceDisconnected(this, error);
            }
        });
    }

    @Override
    public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
        // Remembers the asking service before the event is posted, so a listener that calls
        // sendPin from onPairingRequired reaches it. pairingData is not passed on to listeners.
        pairingService = service;
        ResponseUtil.runOnUiThread(() -> {
            for (DeviceListener listener : listeners) {
                listener.onPairingRequired(this, service, pairingType);
            }
        });
    }

    @Override
    public void onPairingFailed(DeviceService service, Error error) {
        // A pairing failure reaches listeners as a disconnect and clears the pairing service in
        // the same way.
        onDisconnect(service, error);
    }

    @Override
    public void onConnectionFailure(DeviceService service, Error error) {
        // A ServiceError or a null passes through as it is. Any other Error is wrapped using only
        // its message, so its original type is lost.
        ServiceError serviceError = error instanceof ServiceError || error == null
                ? (ServiceError) error : new ServiceError(error.getMessage());
        ResponseUtil.runOnUiThread(() -> {
            for (DeviceListener listener : listeners) {
                listener.onConnectionFailed(this, serviceError);
            }
        });
    }
}
