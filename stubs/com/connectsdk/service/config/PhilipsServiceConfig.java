// Stand-in for the Connect SDK's PhilipsServiceConfig: the Philips digest-auth credentials.
package com.connectsdk.service.config;

import core.ResponseUtil;

public class PhilipsServiceConfig extends ServiceConfig {
    public PhilipsServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public String getNonce() {
        return get("nonce");
    }

    public void setNonce(String nonce) {
        put("nonce", nonce);
    }

    public String getRealm() {
        return get("realm");
    }

    public void setRealm(String realm) {
        put("realm", realm);
    }

    /** The device id this app pairs under; made once and kept. */
    public String getUsername() {
        if (get("username") == null) {
            put("username", ResponseUtil.randomString(16));
        }
        return get("username");
    }

    public String getAuthKey() {
        return get("authKey");
    }

    public void setAuthKey(String authKey) {
        put("authKey", authKey);
    }

    public void resetAuth() {
        put("authKey", null);
        put("nonce", null);
        put("realm", null);
    }

    public boolean isAuthEmpty() {
        return getAuthKey() == null || getAuthKey().isEmpty();
    }
}
