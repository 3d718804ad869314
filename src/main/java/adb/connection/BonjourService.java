package adb.connection;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/** Discovery only: marks a device found by the AirPlay DMAP remote type, which the picker hands to its own app. */
public class BonjourService extends DeviceService {
    public BonjourService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("AirPlayDMAPService", "_touch-able._tcp.local.");
    }
}
