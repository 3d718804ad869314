package session;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import remote.PairingListener;
import remote.TlsPairing;
import util.ByteUtils;

/**
 * PIN pairing of the legacy Android TV remote protocol (v1): JSON messages with a 4-byte
 * big-endian length, over TLS on port 6467 with the app's client certificate. The TV shows a
 * 4-hex-digit PIN; its first byte checks, and its second byte is the nonce of, the secret:
 * SHA-256 over both certificates' RSA modulus and exponent and that nonce.
 */
public class PairingSession extends TlsPairing {
    private static final int OK = 200, BAD_SECRET = 402;
    private static final int REQUEST = 10, REQUEST_ACK = 11, OPTIONS = 20, CONFIGURATION = 30,
            CONFIGURATION_ACK = 31, SECRET = 40, SECRET_ACK = 41;

    private byte[] receiveBuffer = new byte[0];
    private byte[] secret;

    public PairingSession(Context context, String host, PairingListener listener) {
        super(context, host, listener);
    }

    /** Hashes the PIN with both certificates and sends the secret; a PIN that fails its check byte fails the pairing. */
    public void sendPairingCode(String pin) {
        secret = secret(pin, 4);
        try {
            if (secret != null) {
                send(SECRET, new JSONObject().put("secret", Base64.encodeToString(secret, Base64.NO_WRAP)));
            }
        } catch (JSONException e) {
            fail(INVALID_PIN);
        }
    }

    public void close() {
        closeSocket();
    }

    @Override
    protected void sendRequest() {
        try {
            send(REQUEST, new JSONObject().put("service_name", "androidtvremote").put("client_name", Build.MODEL));
        } catch (JSONException e) {
            fail(e.getMessage());
        }
    }

    @Override
    protected void onData(byte[] data) {
        receiveBuffer = ByteUtils.concat(receiveBuffer, data);
        while (receiveBuffer.length >= 4) {
            int length = ByteBuffer.wrap(receiveBuffer).getInt();
            if (length + 4 > receiveBuffer.length) {
                return;
            }
            String message = new String(receiveBuffer, 4, length, StandardCharsets.UTF_8);
            receiveBuffer = Arrays.copyOfRange(receiveBuffer, length + 4, receiveBuffer.length);
            try {
                handleMessage(new JSONObject(message));
            } catch (JSONException e) {
                fail(e.getMessage());
            }
        }
    }

    private void handleMessage(JSONObject message) throws JSONException {
        PairingListener current = listener;
        if (current == null) {
            return;
        }
        int status = message.optInt("status");
        int type = message.optInt("type");
        if (status != OK) {
            fail(status == BAD_SECRET ? INVALID_PIN : "Pairing failed: " + status);
        } else if (type == REQUEST_ACK) {
            JSONArray encodings = new JSONArray().put(hexPin());
            send(OPTIONS, new JSONObject().put("input_encodings", encodings)
                    .put("output_encodings", encodings).put("preferred_role", 1));
        } else if (type == OPTIONS) {
            send(CONFIGURATION, new JSONObject().put("encoding", hexPin()).put("client_role", 1));
        } else if (type == CONFIGURATION_ACK) {
            current.pairingNotifyUser();
        } else if (type == SECRET_ACK) {
            // Dropped first, so the close that follows is not reported as a failure.
            listener = null;
            current.pairingDidFinish(secret);
        }
    }

    private static JSONObject hexPin() throws JSONException {
        return new JSONObject().put("symbol_length", 4).put("type", 3);
    }

    private void send(int type, JSONObject payload) throws JSONException {
        AsyncSSLSocket current = socket;
        if (current == null) {
            return;
        }
        byte[] json = new JSONObject().put("protocol_version", 1).put("status", OK).put("type", type)
                .put("payload", payload).toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
        current.getServer().run(() -> Util.writeAll(current, frame, null));
    }
}
