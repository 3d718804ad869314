// Stands in for Samsung's SmartView secure-pairing library (the client side of the 2014/2015 TVs'
// PIN pairing).
package com.samsung.smartview.service.pairing.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Its exchange: step 1 sends a client hello with a proof of the PIN, step 2 answers the TV's hello
 * with an acknowledgement, step 3 checks the TV's acknowledgement and derives the session key
 * locally. Every proof and the key are HMAC-SHA256 keyed by the PIN over both hellos.
 */
public class SecurePairingApi {
    private final SecureRandom random = new SecureRandom();
    private String pin;
    private String clientHello;
    private String serverHello;

    public String clientstep1(String pin) {
        this.pin = pin;
        byte[] hello = new byte[16];
        random.nextBytes(hello);
        clientHello = hex(hello);
        return "{\"auth_Data\":{\"auth_type\":\"SPC\",\"GeneratorServerHello\":\"" + clientHello
                + hex(mac(pin, "hello", clientHello)) + "\"}}";
    }

    public String clientstep2(String step1Reply, String pin) {
        this.pin = pin;
        serverHello = field(step1Reply, "GeneratorClientHello");
        return "{\"auth_Data\":{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"ServerAckMsg\":\""
                + hex(mac(pin, "ack", clientHello, serverHello)) + "\"}}";
    }

    /** The session as JSON, or "" when the TV's acknowledgement does not prove the same PIN. */
    public String clientstep3(String step2Reply) {
        String ack = field(step2Reply, "ClientAckMsg");
        String expected = hex(mac(pin, "confirm", clientHello, serverHello));
        String sessionId = field(step2Reply, "session_id");
        if (ack == null || sessionId == null || !MessageDigest.isEqual(ack.getBytes(), expected.getBytes())) {
            return "";
        }
        String key = hex(mac(pin, "key", clientHello, serverHello)).substring(0, 32);
        return "{\"session_key\":\"" + key + "\",\"session_id\":\"" + sessionId + "\"}";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] mac(String pin, String label, String... hellos) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pin.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.UTF_8));
            for (String hello : hellos) {
                mac.update(String.valueOf(hello).getBytes(StandardCharsets.UTF_8));
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
