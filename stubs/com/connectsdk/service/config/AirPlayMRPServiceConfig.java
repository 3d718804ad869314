// Stand-in for the Connect SDK's AirPlayMRPServiceConfig: the Apple TV pairing identity and keys.
package com.connectsdk.service.config;

public class AirPlayMRPServiceConfig extends ServiceConfig {
    public AirPlayMRPServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public byte[] getPairingUUID() {
        return getBytes("pairingUUID");
    }

    public void setPairingUUID(byte[] pairingUUID) {
        putBytes("pairingUUID", pairingUUID);
    }

    public byte[] getUsername() {
        return getBytes("username");
    }

    public void setUsername(byte[] username) {
        putBytes("username", username);
    }

    public byte[] getPublicKey() {
        return getBytes("publicKey");
    }

    public void setPublicKey(byte[] publicKey) {
        putBytes("publicKey", publicKey);
    }

    public byte[] getSeed() {
        return getBytes("seed");
    }

    public void setSeed(byte[] seed) {
        putBytes("seed", seed);
    }
}
