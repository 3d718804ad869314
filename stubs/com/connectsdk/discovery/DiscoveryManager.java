// Stand-in for the Connect SDK's DiscoveryManager: runs the providers, makes a service for each one found and groups the services into one ChromecastDevice per IP address.
package com.connectsdk.discovery;

import android.content.Context;
import android.content.SharedPreferences;

import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import adb.connection.DeviceService;
import command.ServiceError;
import core.ResponseUtil;
import device.ChromecastDevice;

public class DiscoveryManager {
    private static DiscoveryManager instance;

    private Context context;
    private final Map<Class<? extends DiscoveryProvider>, DiscoveryProvider> providers = new LinkedHashMap<>();
    private final Map<String, Class<? extends DeviceService>> serviceClasses = new HashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    /** Every device seen, by IP address, kept across stop and start so each stays one object. */
    private final Map<String, ChromecastDevice> knownDevices = new HashMap<>();
    /** The devices found since the last start. */
    private final Map<String, ChromecastDevice> devices = new LinkedHashMap<>();

    /**
     * Without an earlier init this makes a manager with no Context, so service configs go unsaved;
     * the Connect SDK's getInstance throws instead.
     */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    /** Gives discovery the app's Context, where service configs are kept. */
    public static void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        List<ChromecastDevice> found;
        synchronized (this) {
            found = new ArrayList<>(devices.values());
        }
        ResponseUtil.runOnUiThread(() -> {
            for (ChromecastDevice device : found) {
                listener.onDeviceAdded(this, device);
            }
        });
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<DiscoveryProvider> getDiscoveryProviders() {
        return new ArrayList<>(providers.values());
    }

    /** Finds serviceClass, by the filter of its static discoveryFilter(), with a provider of providerClass. */
    public synchronized void registerDeviceService(Class<? extends DeviceService> serviceClass,
                                                   Class<? extends DiscoveryProvider> providerClass) {
        try {
            DiscoveryFilter filter = (DiscoveryFilter) serviceClass.getMethod("discoveryFilter").invoke(null);
            DiscoveryProvider provider = providers.get(providerClass);
            if (provider == null) {
                provider = providerClass.getDeclaredConstructor().newInstance();
                provider.setManager(this);
                providers.put(providerClass, provider);
            }
            provider.addDeviceFilter(filter);
            serviceClasses.put(filter.getServiceId(), serviceClass);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(serviceClass.getName(), e);
        }
    }

    /**
     * Runs only the registered providers; the Connect SDK's start registers its default services
     * when none are.
     */
    public void start() {
        for (DiscoveryProvider provider : getDiscoveryProviders()) {
            provider.start();
        }
    }

    /** Stops and drops the providers and forgets the found list; the next start registers anew. */
    public void stop() {
        List<DiscoveryProvider> stopped;
        // Unlike the Connect SDK, whose stop only halts the providers, this drops them, so start
        // does nothing until services are registered again.
        synchronized (this) {
            stopped = new ArrayList<>(providers.values());
            providers.clear();
            devices.clear();
        }
        for (DiscoveryProvider provider : stopped) {
            provider.stop();
        }
    }

    void serviceAdded(ServiceDescription description) {
        ChromecastDevice device;
        boolean added;
        synchronized (this) {
            Class<? extends DeviceService> serviceClass = serviceClasses.get(description.getServiceID());
            if (serviceClass == null) {
                return;
            }
            device = knownDevices.get(description.getIpAddress());
            if (device == null) {
                device = new ChromecastDevice(description.getIpAddress());
                knownDevices.put(description.getIpAddress(), device);
            }
            DeviceService service = device.getServiceByName(description.getServiceID());
            if (service == null) {
                service = createService(serviceClass, description);
                if (service == null) {
                    return;
                }
                device.addService(service);
            } else {
                service.setServiceDescription(description);
            }
            added = devices.put(description.getIpAddress(), device) == null;
        }
        ChromecastDevice found = device;
        ResponseUtil.runOnUiThread(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (added) {
                    listener.onDeviceAdded(this, found);
                } else {
                    listener.onDeviceUpdated(this, found);
                }
            }
        });
    }

    void serviceRemoved(ServiceDescription description) {
        ChromecastDevice device;
        boolean removed;
        synchronized (this) {
            device = devices.get(description.getIpAddress());
            if (device == null || device.getServiceByName(description.getServiceID()) == null) {
                return;
            }
            device.removeService(description.getServiceID());
            removed = device.getServices().isEmpty();
            if (removed) {
                devices.remove(description.getIpAddress());
            }
        }
        ChromecastDevice lost = device;
        ResponseUtil.runOnUiThread(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (removed) {
                    listener.onDeviceRemoved(this, lost);
                } else {
                    listener.onDeviceUpdated(this, lost);
                }
            }
        });
    }

    void discoveryFailed(Exception e) {
        ServiceError error = new ServiceError(e.toString());
        ResponseUtil.runOnUiThread(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDiscoveryFailed(this, error);
            }
        });
    }

    private DeviceService createService(Class<? extends DeviceService> serviceClass, ServiceDescription description) {
        try {
            DeviceService service = serviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class)
                    .newInstance(description, loadConfig(description.getUUID()));
            service.setServiceDescription(description);
            return service;
        } catch (ReflectiveOperationException e) {
            discoveryFailed(e);
            return null;
        }
    }

    /** The stored config of the service (of the class it was saved as), else a new one; saved on every change. */
    private ServiceConfig loadConfig(String uuid) {
        SharedPreferences prefs = context == null ? null
                : context.getSharedPreferences("connectsdk_service_configs", Context.MODE_PRIVATE);
        ServiceConfig config = null;
        String stored = prefs == null ? null : prefs.getString(uuid, null);
        if (stored != null) {
            try {
                config = ServiceConfig.fromJSONObject(new JSONObject(stored));
            } catch (Exception e) {
                config = null;
            }
        }
        if (config == null) {
            config = new ServiceConfig(uuid);
        }
        if (prefs != null) {
            config.setListener(changed -> {
                try {
                    prefs.edit().putString(changed.getServiceUUID(), changed.toJSONObject().toString()).apply();
                } catch (Exception e) {
                    discoveryFailed(e);
                }
            });
        }
        return config;
    }
}
