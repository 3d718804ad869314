package remote;

import android.content.Context;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.callback.CompletedCallback;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

import command.ServiceError;

/**
 * PIN pairing with a TV over TLS on port 6467. The TV shows a PIN of hex digits; its first byte
 * checks, and its other bytes are the nonce of, the secret: SHA-256 over both certificates' RSA
 * modulus and exponent and that nonce.
 */
public abstract class TlsPairing extends TlsSession<PairingListener> {
    protected static final String INVALID_PIN = "Invalid pin code";

    protected TlsPairing(Context context, String host, PairingListener listener) {
        super(context, host, 6467, listener);
    }

    public void start() {
        open();
    }

    /** Sends the first message once the TLS connection is up. */
    protected abstract void sendRequest();

    protected abstract void onData(byte[] data);

    @Override
    protected void onHandshake(Exception error, AsyncSSLSocket ssl) {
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
        sendRequest();
    }

    protected void fail(String message) {
        PairingListener current = listener;
        closeSocket();
        if (current != null) {
            current.pairingDidFail(new ServiceError(message != null ? message : "Pairing failed"));
        }
    }

    /** The secret for a PIN of this length, or null (and the pairing failed) when the PIN's check byte does not match. */
    protected byte[] secret(String pin, int length) {
        try {
            AsyncSSLSocket current = socket;
            if (pin != null && pin.length() == length) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                for (Certificate c : new Certificate[] {current.getSSLEngine().getSession().getLocalCertificates()[0],
                        current.getPeerCertificates()[0]}) {
                    RSAPublicKey key = (RSAPublicKey) c.getPublicKey();
                    for (BigInteger n : new BigInteger[] {key.getModulus(), key.getPublicExponent()}) {
                        byte[] bytes = n.toByteArray();
                        sha.update(bytes, bytes[0] == 0 ? 1 : 0, bytes[0] == 0 ? bytes.length - 1 : bytes.length);
                    }
                }
                for (int i = 2; i < length; i += 2) {
                    sha.update((byte) Integer.parseInt(pin.substring(i, i + 2), 16));
                }
                byte[] hash = sha.digest();
                if ((hash[0] & 0xFF) == Integer.parseInt(pin.substring(0, 2), 16)) {
                    return hash;
                }
            }
        } catch (Exception e) {
            // not a PIN of hex digits, or no connection
        }
        fail(INVALID_PIN);
        return null;
    }
}
