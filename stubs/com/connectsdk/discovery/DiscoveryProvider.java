// Stand-in for the Connect SDK's DiscoveryProvider: one discovery protocol, reporting services it finds or loses to the manager.
package com.connectsdk.discovery;

import com.connectsdk.service.config.ServiceDescription;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DiscoveryProvider {
    protected final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    protected DiscoveryManager manager;

    public void addDeviceFilter(DiscoveryFilter filter) {
        filters.add(filter);
    }

    void setManager(DiscoveryManager manager) {
        this.manager = manager;
    }

    public abstract void start();

    public abstract void stop();

    /** The registered filter whose mDNS type or SSDP search target is the given one, or null. */
    protected DiscoveryFilter filterFor(String type) {
        for (DiscoveryFilter filter : filters) {
            if (filter.getServiceFilter().equalsIgnoreCase(type)) {
                return filter;
            }
        }
        return null;
    }

    protected void serviceFound(ServiceDescription description) {
        manager.serviceAdded(description);
    }

    protected void serviceLost(ServiceDescription description) {
        manager.serviceRemoved(description);
    }

    protected void failed(Exception e) {
        manager.discoveryFailed(e);
    }

    /** The address the system property discovery.address names, or null for the default. */
    protected static InetAddress bindAddress() throws UnknownHostException {
        String address = System.getProperty("discovery.address");
        return address == null || address.isEmpty() ? null : InetAddress.getByName(address);
    }
}
