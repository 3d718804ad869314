// Stand-in for the Connect SDK's DiscoveryManagerListener: device list events of the DiscoveryManager.
package com.connectsdk.discovery;

import command.ServiceError;
import device.ChromecastDevice;

public interface DiscoveryManagerListener {
    void onDeviceAdded(DiscoveryManager manager, ChromecastDevice device);

    void onDeviceUpdated(DiscoveryManager manager, ChromecastDevice device);

    void onDeviceRemoved(DiscoveryManager manager, ChromecastDevice device);

    void onDiscoveryFailed(DiscoveryManager manager, ServiceError error);
}
