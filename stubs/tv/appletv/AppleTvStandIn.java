// Stands in for an Apple TV's Media Remote Protocol service (_mediaremotetv._tcp) on 127.0.0.1:
// device info, PIN pair-setup (SRP-6a 3072/SHA-512, TLV8, Ed25519), pair-verify (X25519, Ed25519),
// then the ChaCha20-Poly1305 session. It records what the client sends and reports a playback state.
package tv.appletv;

import app.client.CryptoPairingProto;
import app.client.DeviceInfoProto;
import app.client.DeviceInfoProto.DeviceInfoMessage;
import app.client.HidEventProto;
import app.client.NowPlayingInfoProto.NowPlayingInfoMessage;
import app.client.OptionsProto.ProtocolOptions;
import app.client.OptionsProto.ProtocolOptions.MessageType;
import app.client.RegisterHidDeviceResultProto;
import app.client.RegisterHidDeviceResultProto.RegisterHidDeviceResultMessage;
import app.client.SendCommandProto;
import app.client.SendCommandProto.SendCommandMessage;
import app.client.SetStateProto;
import app.client.SetStateProto.SetStateMessage;
import app.client.TextInputProto;
import app.client.TextInputProto.TextInputMessage;
import app.client.VirtualTouchProto;
import app.client.VirtualTouchProto.VirtualTouchMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.GeneratedExtension;
import com.google.protobuf.Message;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6ServerSession;
import com.nimbusds.srp6.SRP6VerifierGenerator;
import crypto.SrpHashFunction;
import crypto.SrpKeyGenerator;
import crypto.SrpProofFunction;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.util.BigIntegers;
import tlv.TlvBuilder;
import tlv.TlvItem;
import tlv.TlvParser;
import tlv.TlvType;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One client at a time. {@link #getPin()} is the PIN of the running pair-setup (the screen of a
 * real device). {@link #received} holds one line per event: "hid 1:8c down", "command Play",
 * "text Insert abc", "touch 2 10.0,20.0", "pair-setup ok|failed", "pair-verify ok|failed", or the
 * message type of anything else.
 */
public class AppleTvStandIn implements Closeable {
    private static final SRP6CryptoParams SRP = SRP6CryptoParams.getInstance(3072, "SHA-512");
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    private final SecureRandom random = new SecureRandom();
    private final ExtensionRegistry registry = ExtensionRegistry.newInstance();
    private final byte[] id = "58:55:CA:00:00:01".getBytes();
    private final byte[] seed = random(32);
    private final byte[] publicKey = new byte[32];
    /**
     * Pairings are held only in this map and the Ed25519 identity comes from a fresh seed, so both
     * end with the instance, whereas an Apple TV keeps its paired controllers and its long-term
     * key across restarts; a controller paired with one instance fails pair-verify against
     * another.
     */
    private final Map<String, byte[]> pairings = new ConcurrentHashMap<>();
    private volatile String pin;
    private volatile String title;
    private volatile boolean playing;
    // Per connection.
    private volatile Socket socket;
    private SRP6ServerSession srp;
    private byte[] clientEph;
    private byte[] ownEph;
    private byte[] shared;
    private volatile byte[] readKey;
    private byte[] writeKey;
    private long readCount;
    private long writeCount;

    public AppleTvStandIn() throws IOException {
        Ed25519.generatePublicKey(seed, 0, publicKey, 0);
        registry.add(CryptoPairingProto.cryptoPairingExtension);
        registry.add(HidEventProto.hidEventExtension);
        registry.add(SendCommandProto.sendCommandExtension);
        registry.add(TextInputProto.textInputExtension);
        registry.add(VirtualTouchProto.virtualTouchExtension);
        Thread thread = new Thread(this::serve, "AppleTvStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getPin() {
        return pin;
    }

    /** What is playing; pushed to a connected client at once and sent on every queue request. */
    public void setNowPlaying(String title, boolean playing) throws Exception {
        this.title = title;
        this.playing = playing;
        if (readKey != null) {
            sendState();
        }
    }

    /** Closes the client's connection from the device's side. */
    public void dropConnection() throws IOException {
        socket.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                socket = s;
                srp = null;
                readKey = writeKey = null;
                readCount = writeCount = 0;
                DataInputStream in = new DataInputStream(s.getInputStream());
                for (int first; (first = in.read()) != -1; ) {
                    byte[] frame = new byte[CodedInputStream.readRawVarint32(first, in)];
                    in.readFully(frame);
                    if (readKey != null) {
                        frame = aead(Cipher.DECRYPT_MODE, readKey, counter(readCount++), frame);
                    }
                    handle(ProtocolOptions.parseFrom(frame, registry));
                }
            } catch (Exception e) {
                if (!server.isClosed() && !socket.isClosed()) {
                    received.add("error " + e);
                }
            }
        }
    }

    private void handle(ProtocolOptions m) throws Exception {
        switch (m.getType()) {
            case DEVICE_INFO_MESSAGE:
                // Answers with only an identifier, manufacturer and model, far fewer fields than
                // an Apple TV's device info, which also carries the device name and its system
                // version.
                send(MessageType.DEVICE_INFO_MESSAGE, DeviceInfoProto.deviceInfoExtension, DeviceInfoMessage.newBuilder()
                        .setUniqueIdentifier(new String(id)).setManufacturer("Apple Inc.").setModel("AppleTV6,2").build());
                break;
            case CRYPTO_PAIRING_MESSAGE:
                pairing(new TlvParser().parse(m.getExtension(CryptoPairingProto.cryptoPairingExtension).getPairingData().toByteArray()));
                break;
            case SEND_HID_EVENT_MESSAGE:
                byte[] p = m.getExtension(HidEventProto.hidEventExtension).getPayload().toByteArray();
                received.add(String.format("hid %d:%02x %s", u16(p, 43), u16(p, 45), u16(p, 47) == 1 ? "down" : "up"));
                break;
            case SEND_COMMAND_MESSAGE:
                SendCommandMessage command = m.getExtension(SendCommandProto.sendCommandExtension);
                received.add("command " + command.getCommand() + (command.hasSeekOptions() ? " " + command.getSeekOptions().getPosition() : ""));
                break;
            case TEXT_INPUT_MESSAGE:
                TextInputMessage text = m.getExtension(TextInputProto.textInputExtension);
                received.add("text " + text.getAction() + " " + text.getText());
                break;
            case SEND_VIRTUAL_TOUCH_EVENT_MESSAGE:
                VirtualTouchMessage touch = m.getExtension(VirtualTouchProto.virtualTouchExtension);
                received.add("touch " + touch.getMeasurement().getCount() + " " + touch.getMeasurement().getWeight() + "," + touch.getMeasurement().getBias());
                break;
            case REGISTER_HID_DEVICE_MESSAGE:
                received.add(m.getType().name());
                send(MessageType.REGISTER_HID_DEVICE_RESULT_MESSAGE, RegisterHidDeviceResultProto.registerHidDeviceResultExtension,
                        RegisterHidDeviceResultMessage.newBuilder().setStatus(0).setHidDeviceId(1).build());
                break;
            case PLAYBACK_QUEUE_REQUEST_MESSAGE:
                received.add(m.getType().name());
                if (title != null) {
                    sendState();
                }
                break;
            default:
                received.add(m.getType().name());
        }
    }

    private void pairing(List<TlvItem> items) throws Exception {
        // The step is picked from which items are present and from the sequence byte, with no
        // check that it follows the previous step as in an Apple TV's ordered exchange; for
        // example an M3 sent before any M1 finds srp null, throws a NullPointerException and so
        // ends the connection.
        int sequence = item(items, 6)[0];
        TlvBuilder reply = new TlvBuilder().addByte(new TlvType(6), (byte) (sequence + 1));
        if (item(items, 0) != null) {
            // Pair-setup M1: a new PIN, salt and SRP verifier.
            pin = String.format("%04d", random.nextInt(10000));
            byte[] salt = random(16);
            SRP6VerifierGenerator generator = new SRP6VerifierGenerator(SRP);
            generator.setXRoutine(new SrpHashFunction());
            srp = new SRP6ServerSession(SRP);
            srp.setHashedKeysRoutine(new SrpKeyGenerator());
            srp.setClientEvidenceRoutine(new SrpProofFunction());
            srp.setServerEvidenceRoutine(new SrpProofFunction());
            BigInteger b = srp.step1("Pair-Setup", new BigInteger(1, salt), generator.generateVerifier(salt, "Pair-Setup".getBytes(), pin.getBytes()));
            reply.addBytes(new TlvType(2), salt).addBytes(new TlvType(3), BigIntegers.asUnsignedByteArray(384, b));
        } else if (item(items, 4) != null) {
            // M3: the client's public key and proof.
            try {
                BigInteger m2 = srp.step2(new BigInteger(1, item(items, 3)), new BigInteger(1, item(items, 4)));
                reply.addBytes(new TlvType(4), BigIntegers.asUnsignedByteArray(64, m2));
            } catch (SRP6Exception e) {
                received.add("pair-setup failed");
                reply.addByte(new TlvType(7), (byte) 2);
            }
        } else if (sequence == 5) {
            // M5: the client's identifier and long-term key, signed; answered with ours.
            byte[] k = srp.getSessionKeyHash();
            byte[] key = hkdf(k, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info");
            List<TlvItem> sub = new TlvParser().parse(aead(Cipher.DECRYPT_MODE, key, label("PS-Msg05"), item(items, 5)));
            byte[] client = item(sub, 1);
            byte[] ltpk = item(sub, 3);
            byte[] x = hkdf(k, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info");
            if (!verify(item(sub, 10), ltpk, x, client, ltpk)) {
                received.add("pair-setup failed");
                reply.addByte(new TlvType(7), (byte) 2);
            } else {
                pairings.put(new String(client), ltpk);
                received.add("pair-setup ok");
                byte[] inner = new TlvBuilder().addBytes(new TlvType(1), id).addBytes(new TlvType(3), publicKey)
                        .addBytes(new TlvType(10), sign(hkdf(k, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info"), id, publicKey)).build();
                reply.addBytes(new TlvType(5), aead(Cipher.ENCRYPT_MODE, key, label("PS-Msg06"), inner));
            }
        } else if (sequence == 1) {
            // Pair-verify V1: ephemeral keys, our identity signed.
            clientEph = item(items, 3);
            byte[] ephSecret = random(32);
            ownEph = new byte[32];
            shared = new byte[32];
            X25519.generatePublicKey(ephSecret, 0, ownEph, 0);
            X25519.calculateAgreement(ephSecret, 0, clientEph, 0, shared, 0);
            byte[] inner = new TlvBuilder().addBytes(new TlvType(1), id).addBytes(new TlvType(10), sign(ownEph, id, clientEph)).build();
            reply.addBytes(new TlvType(3), ownEph).addBytes(new TlvType(5), aead(Cipher.ENCRYPT_MODE, verifyKey(), label("PV-Msg02"), inner));
        } else {
            // V3: the client's identity must be a paired one, signed with its long-term key.
            List<TlvItem> sub = new TlvParser().parse(aead(Cipher.DECRYPT_MODE, verifyKey(), label("PV-Msg03"), item(items, 5)));
            byte[] client = item(sub, 1);
            byte[] ltpk = pairings.get(new String(client));
            boolean ok = ltpk != null && verify(item(sub, 10), ltpk, clientEph, client, ownEph);
            received.add(ok ? "pair-verify ok" : "pair-verify failed");
            if (!ok) {
                reply.addByte(new TlvType(7), (byte) 2);
            }
            send(MessageType.CRYPTO_PAIRING_MESSAGE, CryptoPairingProto.cryptoPairingExtension, CryptoPairingProto.CryptoPairingMessage.newBuilder()
                    .setPairingData(ByteString.copyFrom(reply.build())).build());
            if (ok) {
                readKey = hkdf(shared, "MediaRemote-Salt", "MediaRemote-Write-Encryption-Key");
                writeKey = hkdf(shared, "MediaRemote-Salt", "MediaRemote-Read-Encryption-Key");
            }
            return;
        }
        send(MessageType.CRYPTO_PAIRING_MESSAGE, CryptoPairingProto.cryptoPairingExtension, CryptoPairingProto.CryptoPairingMessage.newBuilder()
                .setPairingData(ByteString.copyFrom(reply.build())).build());
    }

    private void sendState() throws Exception {
        // The state carries only a title and playing or paused, whereas an Apple TV's
        // SetStateMessage also carries the playback queue, the supported commands and the player
        // path.
        send(MessageType.SET_STATE_MESSAGE, SetStateProto.setStateExtension, SetStateMessage.newBuilder()
                .setNowPlayingInfo(NowPlayingInfoMessage.newBuilder().setTitle(title))
                .setPlaybackState(playing ? SetStateMessage.PlaybackState.Playing : SetStateMessage.PlaybackState.Paused).build());
    }

    private synchronized <T extends Message> void send(MessageType type, GeneratedExtension<ProtocolOptions, T> extension, T value) throws Exception {
        byte[] frame = ProtocolOptions.newBuilder().setType(type).setExtension(extension, value).build().toByteArray();
        if (writeKey != null) {
            frame = aead(Cipher.ENCRYPT_MODE, writeKey, counter(writeCount++), frame);
        }
        OutputStream out = socket.getOutputStream();
        for (int n = frame.length; ; n >>>= 7) {
            out.write(n > 0x7F ? (n & 0x7F) | 0x80 : n);
            if (n <= 0x7F) {
                break;
            }
        }
        out.write(frame);
        out.flush();
    }

    private byte[] verifyKey() {
        return hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info");
    }

    private byte[] sign(byte[]... parts) {
        byte[] message = concat(parts);
        byte[] signature = new byte[64];
        Ed25519.sign(seed, 0, message, 0, message.length, signature, 0);
        return signature;
    }

    private static boolean verify(byte[] signature, byte[] key, byte[]... parts) {
        byte[] message = concat(parts);
        return signature != null && key != null && Ed25519.verify(signature, 0, key, 0, message, 0, message.length);
    }

    private static byte[] item(List<TlvItem> items, int type) {
        TlvItem item = new TlvParser().find(items, new TlvType(type));
        return item == null ? null : item.getValue();
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    private byte[] random(int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    private static byte[] hkdf(byte[] ikm, String salt, String info) {
        HKDFBytesGenerator generator = new HKDFBytesGenerator(new SHA512Digest());
        generator.init(new HKDFParameters(ikm, salt.getBytes(), info.getBytes()));
        byte[] out = new byte[32];
        generator.generateBytes(out, 0, 32);
        return out;
    }

    private static byte[] label(String label) {
        byte[] nonce = new byte[12];
        System.arraycopy(label.getBytes(), 0, nonce, 4, 8);
        return nonce;
    }

    private static byte[] counter(long count) {
        byte[] nonce = new byte[12];
        for (int i = 0; i < 8; i++) {
            nonce[4 + i] = (byte) (count >>> (8 * i));
        }
        return nonce;
    }

    private static byte[] aead(int mode, byte[] key, byte[] nonce, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
        cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        return cipher.doFinal(data);
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
