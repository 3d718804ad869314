/*
 * Provides the device list, starts connections and is told of dismissal.
 */
package com.zallevex.chromecast.ui;

import java.util.List;

import device.ChromecastDevice;

interface DiscoverListener {
    List<ChromecastDevice> getDevices();
    void connect(ChromecastDevice device);
    void onDismissed();
}
