// Stand-in for the Connect SDK's ServiceDescription: where a discovered service is and what it is called.
package com.connectsdk.service.config;

/**
 * Unlike the Connect SDK class, this stub has no setters for ID, UUID or address and no
 * manufacturer field.
 */
public class ServiceDescription {
    private String serviceID;
    private String ipAddress;
    private int port;
    private String uuid;
    private String friendlyName;
    private String modelName;

    public ServiceDescription(String serviceID, String uuid, String ipAddress, int port) {
        this.serviceID = serviceID;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getServiceID() {
        return serviceID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUUID() {
        return uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
