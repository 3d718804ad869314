package session;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.net.ssl.TrustManager;

import command.ServiceError;
import remote.PairingListener;
import remote.SslHelper;
import util.ByteUtils;

/**
 * PIN pairing of the legacy Android TV remote protocol (v1): JSON messages with a 4-byte
 * big-endian length, over TLS on port 6467 with the app's client certificate. The TV shows a
 * 4-hex-digit PIN; its first byte checks, and its second byte is the nonce of, the secret:
 * SHA-256 over both certificates' RSA modulus and exponent and that nonce.
 */
public class PairingSession {
    private static final int PORT = 6467;
    private static final int OK = 200, BAD_SECRET = 402;
    private static final int REQUEST = 10, REQUEST_ACK = 11, OPTIONS = 20, CONFIGURATION = 30,
            CONFIGURATION_ACK = 31, SECRET = 40, SECRET_ACK = 41;
    private static final String INVALID_PIN = "Invalid pin code";

    private final Context context;
    private final String host;
    private volatile PairingListener listener;
    private volatile AsyncSSLSocket socket;
    private byte[] receiveBuffer = new byte[0];
    private byte[] secret;

    public PairingSession(Context context, String host, PairingListener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    public void start() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, PORT), this::onConnected);
    }

    /** Hashes the PIN with both certificates and sends the secret; a PIN that fails its check byte fails the pairing. */
    public void sendPairingCode(String pin) {
        AsyncSSLSocket current = socket;
        try {
            RSAPublicKey client = (RSAPublicKey) current.getSSLEngine().getSession().getLocalCertificates()[0].getPublicKey();
            RSAPublicKey server = (RSAPublicKey) current.getPeerCertificates()[0].getPublicKey();
            secret = secret(client, server, pin);
            if (secret == null) {
                fail(INVALID_PIN);
                return;
            }
            send(SECRET, new JSONObject().put("secret", Base64.encodeToString(secret, Base64.NO_WRAP)));
        } catch (Exception e) {
            fail(INVALID_PIN);
        }
    }

    /** Closes the connection and drops the listener; safe to call more than once. */
    public void close() {
        listener = null;
        AsyncSSLSocket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }

    private void onConnected(Exception error, AsyncSocket tcp) {
        if (error != null || listener == null) {
            if (tcp != null) {
                tcp.close();
            }
            fail(error != null ? error.getMessage() : null);
            return;
        }
        try {
            AsyncSSLSocketWrapper.handshake(tcp, host, PORT, SslHelper.createSslEngine(context),
                    new TrustManager[] {SslHelper.getTrustManager()}, (hostname, session) -> true, true,
                    this::onHandshake);
        } catch (Exception e) {
            tcp.close();
            fail(e.getMessage());
        }
    }

    private void onHandshake(Exception error, AsyncSSLSocket ssl) {
        PairingListener current = listener;
        if (error != null || current == null) {
            if (ssl != null) {
                ssl.close();
            }
            fail(error != null ? error.getMessage() : null);
            return;
        }
        socket = ssl;
        ssl.setDataCallback((emitter, data) -> onData(data.getAllByteArray()));
        CompletedCallback closed = e -> fail(e != null ? e.getMessage() : "Pairing connection closed");
        ssl.setClosedCallback(closed);
        ssl.setEndCallback(closed);
        current.pairingDidStart();
        try {
            send(REQUEST, new JSONObject().put("service_name", "androidtvremote").put("client_name", Build.MODEL));
        } catch (JSONException e) {
            fail(e.getMessage());
        }
    }

    private void onData(byte[] data) {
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
        Util.writeAll(current, ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array(), null);
    }

    private void fail(String message) {
        PairingListener current = listener;
        close();
        if (current != null) {
            current.pairingDidFail(new ServiceError(message != null ? message : "Pairing failed"));
        }
    }

    /** The secret for the PIN, or null when the PIN's check byte does not match. */
    private static byte[] secret(RSAPublicKey client, RSAPublicKey server, String pin) throws Exception {
        if (pin == null || pin.length() != 4) {
            return null;
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (BigInteger n : new BigInteger[] {client.getModulus(), client.getPublicExponent(),
                server.getModulus(), server.getPublicExponent()}) {
            byte[] bytes = n.toByteArray();
            sha.update(bytes, bytes[0] == 0 ? 1 : 0, bytes[0] == 0 ? bytes.length - 1 : bytes.length);
        }
        sha.update((byte) Integer.parseInt(pin.substring(2), 16));
        byte[] hash = sha.digest();
        return (hash[0] & 0xFF) == Integer.parseInt(pin.substring(0, 2), 16) ? hash : null;
    }
}
