package remote.googletv;

import android.content.Context;
import android.os.Build;

import com.google.protobuf.InvalidProtocolBufferException;
import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.net.ssl.TrustManager;

import command.ServiceError;
import remote.PairingListener;
import remote.SslHelper;
import remote.googletv.PairingProto.PairingConfiguration;
import remote.googletv.PairingProto.PairingEncoding;
import remote.googletv.PairingProto.PairingMessage;
import remote.googletv.PairingProto.PairingOption;
import remote.googletv.PairingProto.PairingRequest;
import remote.googletv.PairingProto.PairingSecret;
import remote.googletv.PairingProto.RoleType;
import util.ByteUtils;

/**
 * PIN pairing with a TV over TLS on port 6467, with the app's client certificate. The TV shows a
 * 6-hex-digit PIN; its first byte checks, and its last two bytes are the nonce of, the secret:
 * SHA-256 over both certificates' RSA modulus and exponent and that nonce.
 */
public class PairingSession {
    private static final int PORT = 6467;
    private static final String INVALID_PIN = "Invalid pin code";
    private static final PairingEncoding HEX_PIN = PairingEncoding.newBuilder()
            .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL)
            .setSymbolLength(6)
            .build();

    private final Context context;
    private final String host;
    private volatile PairingListener listener;
    private volatile AsyncSSLSocket socket;
    private byte[] receiveBuffer = new byte[0];

    public PairingSession(Context context, String host, PairingListener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    public void start() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, PORT), this::onConnected);
    }

    /** Hashes the PIN with both certificates and sends the secret; a PIN that fails its check byte fails the pairing. */
    public void sendCode(String pin) {
        AsyncSSLSocket current = socket;
        try {
            Certificate[] local = current.getSSLEngine().getSession().getLocalCertificates();
            byte[] secret = secret((RSAPublicKey) local[0].getPublicKey(),
                    (RSAPublicKey) current.getPeerCertificates()[0].getPublicKey(), pin);
            if (secret == null) {
                fail(INVALID_PIN);
                return;
            }
            send(PairingMessage.newBuilder().setPairingSecret(PairingSecret.newBuilder()
                    .setSecret(com.google.protobuf.ByteString.copyFrom(secret))));
        } catch (Exception e) {
            fail(INVALID_PIN);
        }
    }

    /** Closes the connection and drops the listener; safe to call more than once. */
    public void cancel() {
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
        send(PairingMessage.newBuilder().setPairingRequest(PairingRequest.newBuilder()
                .setServiceName("atvremote")
                .setClientName(Build.MODEL)));
    }

    private void onData(byte[] data) {
        receiveBuffer = ByteUtils.concat(receiveBuffer, data);
        while (true) {
            int length = ByteUtils.readVarint(receiveBuffer);
            int prefix = ByteUtils.varintSize(length);
            if (length < 0 || length + prefix > receiveBuffer.length) {
                return;
            }
            byte[] message = Arrays.copyOfRange(receiveBuffer, prefix, prefix + length);
            receiveBuffer = Arrays.copyOfRange(receiveBuffer, prefix + length, receiveBuffer.length);
            try {
                handleMessage(PairingMessage.parseFrom(message));
            } catch (InvalidProtocolBufferException e) {
                fail(e.getMessage());
            }
        }
    }

    private void handleMessage(PairingMessage message) {
        PairingListener current = listener;
        if (current == null) {
            return;
        }
        if (message.getStatus() != PairingMessage.Status.STATUS_OK) {
            fail(message.getStatus() == PairingMessage.Status.STATUS_BAD_SECRET
                    ? INVALID_PIN : "Pairing failed: " + message.getStatus());
        } else if (message.hasPairingRequestAck()) {
            send(PairingMessage.newBuilder().setPairingOption(PairingOption.newBuilder()
                    .addInputEncodings(HEX_PIN)
                    .setPreferredRole(RoleType.ROLE_TYPE_INPUT)));
        } else if (message.hasPairingOption()) {
            send(PairingMessage.newBuilder().setPairingConfiguration(PairingConfiguration.newBuilder()
                    .setEncoding(HEX_PIN)
                    .setClientRole(RoleType.ROLE_TYPE_INPUT)));
        } else if (message.hasPairingConfigurationAck()) {
            current.pairingNotifyUser();
        } else if (message.hasPairingSecretAck()) {
            // Dropped first, so the close that follows is not reported as a failure.
            listener = null;
            current.pairingDidFinish(message.getPairingSecretAck().getSecret().toByteArray());
        }
    }

    private void send(PairingMessage.Builder message) {
        AsyncSSLSocket current = socket;
        if (current == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            message.setProtocolVersion(2).setStatus(PairingMessage.Status.STATUS_OK).build().writeDelimitedTo(out);
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        current.getServer().run(() -> Util.writeAll(current, out.toByteArray(), null));
    }

    private void fail(String message) {
        PairingListener current = listener;
        cancel();
        if (current != null) {
            current.pairingDidFail(new ServiceError(message != null ? message : "Pairing failed"));
        }
    }

    /** The secret for the PIN, or null when the PIN's check byte does not match. */
    private static byte[] secret(RSAPublicKey client, RSAPublicKey server, String pin) throws Exception {
        if (pin == null || pin.length() != 6) {
            return null;
        }
        int nonce = Integer.parseInt(pin.substring(2), 16);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (BigInteger n : new BigInteger[] {client.getModulus(), client.getPublicExponent(),
                server.getModulus(), server.getPublicExponent()}) {
            byte[] bytes = n.toByteArray();
            sha.update(bytes, bytes[0] == 0 ? 1 : 0, bytes[0] == 0 ? bytes.length - 1 : bytes.length);
        }
        sha.update(new byte[] {(byte) (nonce >> 8), (byte) nonce});
        byte[] hash = sha.digest();
        return (hash[0] & 0xFF) == Integer.parseInt(pin.substring(0, 2), 16) ? hash : null;
    }
}
