/*
 * Base class for one protocol connection to a device. It holds the discovery description and
 * config, a connection flag, a pairing type and a list of capability names, and reports changes to
 * a single Listener. Every operation here is a no-op or answers not-supported, so a subclass
 * overrides only what its protocol has. The listener stays null until setListener is called, and
 * state changes made before that are applied without any report.
 */
package adb.connection;

import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;

import capability.Capability;
import capability.Capability.CapabilityLevel;
import command.ServiceCommand;
import command.ServiceError;
import core.ResponseUtil;
import listeners.ResponseListener;

/**
 * One protocol of one device. Subclasses connect, pair and report through {@link #listener};
 * the capability interfaces they implement are what a {@link device.ChromecastDevice} offers.
 */
public class DeviceService {

    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE }

    /** What a service reports to its device; the aliases are the names the services call. */
    public interface Listener {
        void onConnectionSuccess(DeviceService service);

        void onCapabilityUpdated(DeviceService service, List<String> added, List<String> removed);

        void onDisconnect(DeviceService service, Error error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);

        void onPairingFailed(DeviceService service, Error error);

        void onConnectionFailure(DeviceService service, Error error);

        /**
         * These alias defaults route to the base callbacks, so an implementer writes only the six
         * abstract methods.
         */
        default void onDisconnected(DeviceService service, Error error) {
            onDisconnect(service, error);
        }

        /**
         * Errors reported under this name or notifyError end up in onDisconnect, not in
         * onConnectionFailure.
         */
        default void onError(DeviceService service, Error error) {
            onDisconnect(service, error);
        }

        default void notifyError(DeviceService service, Error error) {
            onDisconnect(service, error);
        }

        default void pairingRequired(DeviceService service, PairingType pairingType, Object pairingData) {
            onPairingRequired(service, pairingType, pairingData);
        }
    }

    protected ServiceDescription serviceDescription;
    protected ServiceConfig serviceConfig;
    protected PairingType pairingType = PairingType.NONE;
    protected boolean connected;
    protected Listener listener;
    /**
     * Capability names in the order they were added; addCapabilities skips names already held.
     */
    private final List<String> capabilities = new ArrayList<>();

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceDescription = serviceDescription;
        this.serviceConfig = serviceConfig;
        // The three hooks run from the superclass constructor, before any subclass field
        // initializers, so overrides must not depend on subclass fields.
        initCapabilities();
        setCapabilities();
        registerCapabilities();
    }

    protected DeviceService(ServiceDescription serviceDescription) {
        this(serviceDescription, null);
    }

    protected void initCapabilities() {
    }

    protected void setCapabilities() {
    }

    protected void registerCapabilities() {
    }

    /**
     * Replaces the whole list. Example: held [A,B], new [B,C]. Removed is computed first as [A].
     * The list is then cleared, so addCapabilities reports [B,C] as added, including B, which was
     * held before.
     */
    public void setCapabilities(List<String> capabilities) {
        List<String> removed = new ArrayList<>(this.capabilities);
        removed.removeAll(capabilities);
        this.capabilities.clear();
        addCapabilities(capabilities);
        // The removed event fires after the added event from addCapabilities, and only when
        // something was actually dropped.
        if (listener != null && !removed.isEmpty()) {
            listener.onCapabilityUpdated(this, new ArrayList<>(), removed);
        }
    }

    /**
     * Only the names not already held are appended and reported; an empty difference sends no
     * event. The list still changes when no listener is set.
     */
    public void addCapabilities(List<String> capabilities) {
        List<String> added = new ArrayList<>(capabilities);
        added.removeAll(this.capabilities);
        this.capabilities.addAll(added);
        if (listener != null && !added.isEmpty()) {
            listener.onCapabilityUpdated(this, added, new ArrayList<>());
        }
    }

    /**
     * The base answer for every capability class; a service that supports one overrides this.
     */
    public CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        return CapabilityLevel.NOT_SUPPORTED;
    }

    /** The service id its discovery filter gives ("GoogleTVV2", "Roku", ...). */
    public String getServiceName() {
        // A service without a description has no name and returns null.
        return serviceDescription == null ? null : serviceDescription.getServiceID();
    }

    public void connect() {
    }

    /**
     * Clears the flag without telling the listener, unlike notifyConnected(false).
     */
    public void disconnect() {
        connected = false;
    }

    public boolean isConnectable() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Reports the connection as ready (true) or gone (false) to the listener. */
    public void notifyConnected(boolean connected) {
        // The flag is stored even when no listener is set; a false report passes a null error to
        // onDisconnect.
        this.connected = connected;
        if (listener == null) {
            return;
        }
        if (connected) {
            listener.onConnectionSuccess(this);
        } else {
            listener.onDisconnect(this, null);
        }
    }

    /**
     * This method, setConnected and notifyConnectionChanged are plain aliases of notifyConnected.
     */
    public void reportConnected(boolean connected) {
        notifyConnected(connected);
    }

    public void setConnected(boolean connected) {
        notifyConnected(connected);
    }

    public void notifyConnectionChanged(boolean connected) {
        notifyConnected(connected);
    }

    public void sendPairingKey(String pairingKey) {
    }

    /**
     * Cancelling pairing drops the connection through disconnect, so a subclass's disconnect
     * override runs here too.
     */
    public void cancelPairing() {
        disconnect();
    }

    public void setPairingType(PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public void sendCommand(ServiceCommand<?> command) {
        // Default for services without a command channel: the command's own listener receives the
        // not-supported error.
        ResponseUtil.postError(command.getResponseListener(), ServiceError.notSupported());
    }

    /** Declared here too, as KeyControl and PowerControl both have it. */
    public void powerOff(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
