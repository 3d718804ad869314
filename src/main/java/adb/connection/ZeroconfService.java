package adb.connection;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/** Discovery only: marks a device found by the Apple companion-link type, which the picker hands to its own app. */
public class ZeroconfService extends DeviceService {
    public ZeroconfService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("AirPlayCompanion", "_companion-link._tcp.local.");
    }
}
