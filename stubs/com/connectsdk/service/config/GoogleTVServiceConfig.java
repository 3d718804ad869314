// Stand-in for the Connect SDK's GoogleTVServiceConfig: the Google TV pairing secret.
package com.connectsdk.service.config;

public class GoogleTVServiceConfig extends ServiceConfig {
    public GoogleTVServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public byte[] getSecret() {
        return getBytes("secret");
    }

    public void setSecret(byte[] secret) {
        putBytes("secret", secret);
    }
}
