// Stand-in for the Connect SDK's ZeroconfDiscoveryProvider: browses the filters' mDNS types with JmDNS.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import core.ResponseUtil;

public class ZeroconfDiscoveryProvider extends DiscoveryProvider {
    private JmDNS jmdns;
    private boolean running;
    private final Map<String, ServiceDescription> found = new ConcurrentHashMap<>();

    private final ServiceListener browser = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 3000);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            ServiceDescription description = found.remove(event.getInfo().getQualifiedName());
            if (description != null) {
                serviceLost(description);
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            DiscoveryFilter filter = filterFor(event.getType());
            InetAddress[] addresses = info.getInet4Addresses();
            if (filter == null || addresses.length == 0) {
                return;
            }
            ServiceDescription description = new ServiceDescription(filter.getServiceId(), info.getQualifiedName(),
                    addresses[0].getHostAddress(), info.getPort());
            description.setFriendlyName(info.getName());
            String model = info.getPropertyString("md");
            description.setModelName(model != null ? model : info.getPropertyString("model"));
            found.put(info.getQualifiedName(), description);
            serviceFound(description);
        }
    };

    @Override
    public synchronized void start() {
        running = true;
        ResponseUtil.runInBackground(() -> {
            try {
                JmDNS dns = JmDNS.create(bindAddress());
                synchronized (this) {
                    if (!running) {
                        dns.close();
                        return;
                    }
                    jmdns = dns;
                }
                for (DiscoveryFilter filter : filters) {
                    dns.addServiceListener(filter.getServiceFilter(), browser);
                }
            } catch (IOException e) {
                failed(e);
            }
        });
    }

    @Override
    public synchronized void stop() {
        running = false;
        JmDNS dns = jmdns;
        jmdns = null;
        found.clear();
        if (dns != null) {
            ResponseUtil.runInBackground(() -> {
                try {
                    dns.close();
                } catch (IOException ignored) {
                }
            });
        }
    }
}
