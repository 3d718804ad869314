// Stand-in for the Connect SDK's SamsungServiceConfig: the Samsung pairing session.
package com.connectsdk.service.config;

public class SamsungServiceConfig extends ServiceConfig {
    public SamsungServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public String getSessionID() {
        return get("sessionID");
    }

    public String getSessionKey() {
        return get("sessionKey");
    }

    public void setSessionID(String sessionID) {
        put("sessionID", sessionID);
    }

    public void setSessionKey(String sessionKey) {
        put("sessionKey", sessionKey);
    }

    public String getPairingKey() {
        return get("pairingKey");
    }

    public void setPairingKey(String pairingKey) {
        put("pairingKey", pairingKey);
    }
}
