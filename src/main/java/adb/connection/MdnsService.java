package adb.connection;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/** Discovery only: marks a device found by Fire TV's mDNS type, which the picker hands to its own app. */
public class MdnsService extends DeviceService {
    public MdnsService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("FireTV", "_amzn-wplay._tcp.local.");
    }
}
