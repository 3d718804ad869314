/*
 * Runs the pairing message exchange on the TLS connection that TlsPairing opens. After the
 * handshake, sendRequest sends a pairing request. handleMessage answers the request ack with
 * options and the option reply with a configuration, and tells the listener to show the PIN when
 * the configuration is acknowledged. The user's PIN comes back through sendCode, which hashes it
 * into the secret, and the TV's secret ack finishes the pairing. onData buffers incoming bytes and
 * splits them into varint-length-prefixed protobuf messages, and send writes messages in the same
 * framing, with protocol version 2 and an OK status.
 */
package remote.googletv;

import android.content.Context;
import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import remote.PairingListener;
import remote.TlsPairing;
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
public class PairingSession extends TlsPairing {
    /**
     * This is the only encoding offered and then configured: six hexadecimal symbols, matching the
     * length that sendCode passes to secret().
     */
    private static final PairingEncoding HEX_PIN = PairingEncoding.newBuilder()
            .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL)
            .setSymbolLength(6)
            .build();

    /**
     * Holds received bytes that do not yet form a whole message. It starts empty and is changed
     * only in onData.
     */
    private byte[] receiveBuffer = new byte[0];

    public PairingSession(Context context, String host, PairingListener listener) {
        super(context, host, listener);
    }

    /** Hashes the PIN with both certificates and sends the secret; a PIN that fails its check byte fails the pairing. */
    public void sendCode(String pin) {
        // When secret() returns null it has already closed the socket and reported the failure, so
        // a bad PIN needs no further handling here.
        byte[] secret = secret(pin, 6);
        if (secret != null) {
            send(PairingMessage.newBuilder().setPairingSecret(PairingSecret.newBuilder()
                    .setSecret(ByteString.copyFrom(secret))));
        }
    }

    public void cancel() {
        closeSocket();
    }

    @Override
    protected void sendRequest() {
        send(PairingMessage.newBuilder().setPairingRequest(PairingRequest.newBuilder()
                .setServiceName("atvremote")
                .setClientName(Build.MODEL)));
    }

    @Override
    protected void onData(byte[] data) {
        receiveBuffer = ByteUtils.concat(receiveBuffer, data);
        while (true) {
            // Each pass reads the length varint at the front of the buffer. For example, a first
            // byte 0x05 followed by five bytes gives length 5 and prefix 1, so bytes 1 to 5 form
            // one message.
            int length = ByteUtils.readVarint(receiveBuffer);
            int prefix = ByteUtils.varintSize(length);
            // A negative length, or a message not yet fully received, ends the loop until the next
            // data callback adds more bytes.
            if (length < 0 || length + prefix > receiveBuffer.length) {
                return;
            }
            byte[] message = Arrays.copyOfRange(receiveBuffer, prefix, prefix + length);
            // Whatever follows the message stays buffered, so several messages arriving in one
            // read are all handled and a partial one waits.
            receiveBuffer = Arrays.copyOfRange(receiveBuffer, prefix + length, receiveBuffer.length);
            try {
                handleMessage(PairingMessage.parseFrom(message));
            } catch (InvalidProtocolBufferException e) {
                // A message that fails to parse fails the pairing. The loop still consumes any
                // remaining buffered messages, but handleMessage drops them because fail has
                // cleared the listener.
                fail(e.getMessage());
            }
        }
    }

    private void handleMessage(PairingMessage message) {
        PairingListener current = listener;
        // A null listener means the session was cancelled, failed or already finished, so any
        // later message is ignored.
        if (current == null) {
            return;
        }
        if (message.getStatus() != PairingMessage.Status.STATUS_OK) {
            // STATUS_BAD_SECRET is reported with the same invalid-PIN text that secret() uses, so
            // both kinds of wrong PIN look alike to the listener.
            fail(message.getStatus() == PairingMessage.Status.STATUS_BAD_SECRET
                    ? INVALID_PIN : "Pairing failed: " + message.getStatus());
        } else if (message.hasPairingRequestAck()) {
            // Reply to the request ack: offer hex PIN input, with this client taking the input
            // role.
            send(PairingMessage.newBuilder().setPairingOption(PairingOption.newBuilder()
                    .addInputEncodings(HEX_PIN)
                    .setPreferredRole(RoleType.ROLE_TYPE_INPUT)));
        } else if (message.hasPairingOption()) {
            send(PairingMessage.newBuilder().setPairingConfiguration(PairingConfiguration.newBuilder()
                    .setEncoding(HEX_PIN)
                    .setClientRole(RoleType.ROLE_TYPE_INPUT)));
        } else if (message.hasPairingConfigurationAck()) {
            // The TV now shows the PIN, and the user's entry returns through sendCode.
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
            // Every outgoing message gets version 2 and an OK status here, so callers fill in only
            // the payload. writeDelimitedTo adds the same varint length prefix that onData
            // expects.
            message.setProtocolVersion(2).setStatus(PairingMessage.Status.STATUS_OK).build().writeDelimitedTo(out);
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        // The write runs on the socket's own server thread, because sendCode can call send from
        // another thread.
        current.getServer().run(() -> Util.writeAll(current, out.toByteArray(), null));
    }
}
