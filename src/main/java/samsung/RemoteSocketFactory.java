/*
 * Builds the remote-key connection for a Samsung TV from the series read off its model name:
 * PIN-paired models get SecureSocket with the stored session id and key, legacy models get
 * LegacySocket, and every other series, including UNKNOWN, gets WebApiSocket. The two websocket
 * kinds share WsSocket, which creates a new client on a new thread in connect() and passes text
 * frames to the subclass's received. The TCP kind runs its own reader thread. Each kind reports
 * only through the listener set on RemoteSocket, and getMessageBuilder turns a key name into the
 * exact payload that send writes.
 */
package samsung;

import android.util.Log;

import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import adb.connection.SamsungDeviceService;
import core.ResponseUtil;
import core.TextInputStatus;
import http.HttpRequest;

/**
 * Makes the socket a TV's series speaks: the TCP remote of 2010-2013 models (port 55000), the
 * encrypted socket.io channel of PIN-paired H/J models (port 8000), else the websocket
 * remote-control channel (port 8001). The port is the one setServiceDescription put in the
 * description.
 */
public class RemoteSocketFactory {
    /**
     * The factory holds no state, and each call to create returns a new socket.
     */
    private static final RemoteSocketFactory INSTANCE = new RemoteSocketFactory();

    public static RemoteSocketFactory getInstance() {
        return INSTANCE;
    }

    public RemoteSocket create(SamsungDeviceService service) {
        ServiceDescription description = service.getServiceDescription();
        // The websocket kinds use this host:port string in their URLs, while LegacySocket takes
        // the address and port separately.
        String host = description.getIpAddress() + ":" + description.getPort();
        ModelSeries series = ModelSeries.fromModelName(description.getModelName());
        if (ModelSeries.usesPinPairing(series)) {
            SamsungServiceConfig config = (SamsungServiceConfig) service.getServiceConfig();
            // For these models the service config must be a SamsungServiceConfig, or this cast
            // throws ClassCastException. It supplies the pairing's session id and hex session key.
            return new SecureSocket(host, config.getSessionID(), config.getSessionKey());
        }
        if (ModelSeries.isLegacySeries(series)) {
            return new LegacySocket(description.getIpAddress(), description.getPort());
        }
        // Any series not matched above, UNKNOWN included, falls through to the websocket API.
        return new WebApiSocket(host);
    }

    /** A websocket made afresh on each connect(); its close reaches the listener as onSocketClosed. */
    private abstract static class WsSocket extends RemoteSocket {
        /**
         * Volatile because connect's thread assigns the client while disconnect, isConnected and
         * send read it from callers' threads.
         */
        private volatile WebSocketClient client;

        abstract URI uri() throws Exception;

        abstract void opened();

        abstract void received(String text) throws Exception;

        @Override
        public void connect() {
            // The work runs on a new thread because uri() can block: SecureSocket performs an HTTP
            // handshake there before the client can be built.
            new Thread(() -> {
                try {
                    client = new WebSocketClient(uri()) {
                        @Override
                        public void onOpen(ServerHandshake handshake) {
                            opened();
                        }

                        @Override
                        public void onMessage(String text) {
                            try {
                                received(text);
                            } catch (Exception e) {
                                // A frame that fails to parse is logged and skipped, and the
                                // connection stays open.
                                Log.w(ResponseUtil.TAG, "bad message from TV: " + text, e);
                            }
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            // The listener is read once into a local, so the null check and the
                            // call use the same object even if setListener runs meanwhile.
                            SmartViewListener l = listener;
                            if (l != null) l.onSocketClosed();
                        }

                        @Override
                        public void onError(Exception e) {
                            // Errors are only logged here, and the listener hears of the end of
                            // the connection only through onClose.
                            Log.w(ResponseUtil.TAG, "socket error", e);
                        }
                    };
                    client.connect();
                } catch (Exception e) {
                    // Any failure before the client connects, including a failed socket.io
                    // handshake in uri(), reaches the listener as a closed socket.
                    Log.w(ResponseUtil.TAG, "socket connect failed", e);
                    SmartViewListener l = listener;
                    if (l != null) l.onSocketClosed();
                }
            }).start();
        }

        @Override
        public void disconnect() {
            // Until connect's thread has assigned a client, this does nothing.
            if (client != null) client.close();
        }

        @Override
        public boolean isConnected() {
            return client != null && client.isOpen();
        }

        @Override
        public void send(Object payload) {
            // Payloads are dropped silently while the socket is not open. Each one is sent as its
            // toString, the string a MessageBuilder produced.
            if (isConnected()) client.send(payload.toString());
        }
    }

    /** The websocket API: the TV asks its user to allow the client, then takes key clicks. */
    private static class WebApiSocket extends WsSocket {
        private final String host;

        WebApiSocket(String host) {
            this.host = host;
        }

        @Override
        URI uri() {
            // The client name is sent as Base64 of its UTF-8 bytes in the name query parameter.
            String name = Base64.getEncoder().encodeToString("TV Remote".getBytes(StandardCharsets.UTF_8));
            return URI.create("ws://" + host + "/api/v2/channels/samsung.remote.control?name=" + name);
        }

        /**
         * Nothing is sent on open, because the connect, unauthorized or timeout event that
         * received() handles comes from the TV.
         */
        @Override
        void opened() {
        }

        @Override
        void received(String text) throws JSONException {
            // optString returns an empty string when the event field is missing, and an empty
            // string matches no branch, so such frames are ignored.
            String event = new JSONObject(text).optString("event");
            SmartViewListener l = listener;
            if (l == null) return;
            if (event.equals("ms.channel.connect")) l.onConnected();
            else if (event.equals("ms.channel.unauthorized")) l.onPermissionDenied();
            else if (event.equals("ms.channel.timeOut")) l.onPopupDismissed();
            else if (event.equals("ms.remote.imeStart") || event.equals("ms.remote.imeEnd")) {
                TextInputStatus status = new TextInputStatus();
                // Both IME events share the suffix test: imeStart maps to VISIBLE and imeEnd to
                // HIDDEN.
                status.setStatus(event.endsWith("Start") ? TextInputStatus.Visibility.VISIBLE : TextInputStatus.Visibility.HIDDEN);
                l.onTextInputStatus(status);
            }
        }

        @Override
        public MessageBuilder getMessageBuilder() {
            return key -> {
                try {
                    // The key name goes in DataOfCmd, and Option is the string "false", not a
                    // boolean.
                    JSONObject params = new JSONObject().put("Cmd", "Click").put("DataOfCmd", key)
                            .put("Option", "false").put("TypeOfRemote", "SendRemoteKey");
                    return new JSONObject().put("method", "ms.remote.control").put("params", params).toString();
                } catch (JSONException e) {
                    // The checked JSONException is wrapped because MessageBuilder.build declares
                    // none.
                    throw new IllegalStateException(e);
                }
            };
        }
    }

    /**
     * socket.io 0.9 on the PIN-paired models: a handshake GET gives the session token, the client
     * joins the companion channel, and each key is AES-encrypted with the pairing's session key.
     */
    private static class SecureSocket extends WsSocket {
        private static final String CHANNEL = "/com.samsung.companion";
        private final String host;
        private final String sessionId;
        private final String sessionKey;

        SecureSocket(String host, String sessionId, String sessionKey) {
            this.host = host;
            this.sessionId = sessionId;
            this.sessionKey = sessionKey;
        }

        @Override
        URI uri() throws Exception {
            // The handshake response body is colon-separated, and its first field is the session
            // token that names the websocket path.
            HttpRequest handshake = HttpRequest.create(URI.create("http://" + host + "/socket.io/1/"));
            handshake.execute();
            if (handshake.getResponseCode() != 200) {
                // A non-200 reply throws, and connect reports that to the listener as a closed
                // socket.
                throw new IllegalStateException("socket.io handshake: " + handshake.getResponseCode());
            }
            String token = handshake.getResponseString().split(":")[0];
            return URI.create("ws://" + host + "/socket.io/1/websocket/" + token);
        }

        @Override
        void opened() {
            // The "1::" frame joins the companion endpoint, and the TV's matching reply in
            // received() marks the connection usable.
            send("1::" + CHANNEL);
        }

        @Override
        void received(String text) {
            SmartViewListener l = listener;
            // Only the join reply counts as connected. A "2::" frame is a socket.io heartbeat, and
            // answering with "2::" keeps the session alive.
            if (text.startsWith("1::" + CHANNEL) && l != null) l.onConnected();
            else if (text.startsWith("2::")) send("2::");
        }

        @Override
        public MessageBuilder getMessageBuilder() {
            return key -> {
                try {
                    JSONObject body = new JSONObject().put("plugin", "RemoteControl").put("param1", "uuid:" + ResponseUtil.getDeviceId())
                            .put("param2", "Click").put("param3", key).put("param4", false).put("api", "SendRemoteKey").put("version", "1.000");
                    String plain = new JSONObject().put("method", "POST").put("body", body).toString();
                    Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    // The session key is hex, and its decoded length picks the AES size; for
                    // example, 32 hex digits give a 16-byte AES-128 key.
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(sessionKey), "AES"));
                    StringBuilder bytes = new StringBuilder();
                    for (byte b : aes.doFinal(plain.getBytes(StandardCharsets.UTF_8))) {
                        // The ciphertext becomes unsigned decimal values joined by commas, so
                        // bytes 0x0A and 0xFF become "10,255"; the brackets are added below.
                        bytes.append(bytes.length() == 0 ? "" : ",").append(b & 0xff);
                    }
                    // The session id must be a decimal string, or parseInt throws and the builder
                    // rethrows it as IllegalStateException.
                    JSONObject arg = new JSONObject().put("Session_Id", Integer.parseInt(sessionId)).put("body", "[" + bytes + "]");
                    // "5::" frames a socket.io event on the channel, naming callCommon with the
                    // one encrypted argument.
                    return "5::" + CHANNEL + ":" + new JSONObject().put("name", "callCommon").put("args", new JSONArray().put(arg));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
        }
    }

    /**
     * The TCP remote of 2010-2013 models: packets of a type byte, the app name and a payload, each
     * string with a little-endian length. The TV asks its user to allow the client's auth packet.
     */
    private static class LegacySocket extends RemoteSocket {
        private static final String APP = "iphone..iapp.samsung";
        private final String host;
        private final int port;
        /**
         * Set once the TCP connection is up and cleared when the reader thread ends with an
         * IOException. isConnected and send both rely on it.
         */
        private volatile Socket socket;

        LegacySocket(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void connect() {
            new Thread(() -> {
                try (Socket s = new Socket()) {
                    // The connect attempt times out after 10,000 ms.
                    s.connect(new InetSocketAddress(host, port), 10000);
                    socket = s;
                    ByteArrayOutputStream auth = new ByteArrayOutputStream();
                    // The auth payload is two lead bytes followed by three Base64 fields: the
                    // local IP address, the device id and the client name.
                    auth.write(new byte[] {0x64, 0});
                    for (String value : new String[] {s.getLocalAddress().getHostAddress(), ResponseUtil.getDeviceId(), "TV Remote"}) {
                        field(auth, Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_8)));
                    }
                    // The auth packet goes out before the read loop starts, so the loop sees the
                    // TV's answer to it.
                    send(packet(auth.toByteArray()));
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        in.readByte();
                        // Each incoming packet mirrors packet(): a type byte, then a
                        // length-prefixed app name that is skipped, then a length-prefixed
                        // payload. Lengths are little-endian, so bytes 0x05 0x01 give 5 + 256 =
                        // 261.
                        in.skipBytes(in.readUnsignedByte() | in.readUnsignedByte() << 8);
                        byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                        in.readFully(payload);
                        SmartViewListener l = listener;
                        // Payloads shorter than two bytes are read and then ignored, and so is
                        // every packet while no listener is set.
                        if (l == null || payload.length < 2) continue;
                        // A payload that starts with the auth packet's lead byte answers the auth:
                        // a third byte of 1 reports connected, and any other value reports denied.
                        if (payload[0] == 0x64 && payload.length > 2) {
                            if (payload[2] == 1) l.onConnected();
                            else l.onPermissionDenied();
                        } else if (payload[0] == 0x65) {
                            l.onPopupDismissed();
                        }
                    }
                } catch (IOException e) {
                    // The loop ends only through an IOException, which includes end of stream and
                    // a close from disconnect, and the listener sees this as a closed socket.
                    socket = null;
                    SmartViewListener l = listener;
                    if (l != null) l.onSocketClosed();
                }
            }).start();
        }

        private static void field(ByteArrayOutputStream out, byte[] value) {
            // The length is written low byte first, and only its low 16 bits are kept; for
            // example, 300 is written as 0x2C 0x01.
            out.write(value.length & 0xff);
            out.write(value.length >> 8);
            out.write(value, 0, value.length);
        }

        private static byte[] packet(byte[] payload) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Outgoing packets start with type byte 0, followed by the app name and the payload as
            // length-prefixed fields.
            out.write(0);
            field(out, APP.getBytes(StandardCharsets.UTF_8));
            field(out, payload);
            return out.toByteArray();
        }

        @Override
        public void disconnect() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.w(ResponseUtil.TAG, "socket close", e);
            }
        }

        @Override
        public boolean isConnected() {
            return socket != null;
        }

        @Override
        public MessageBuilder getMessageBuilder() {
            return key -> {
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                // A key payload is three zero bytes followed by the Base64 key name as one field.
                // The builder returns a byte array, which send expects.
                payload.write(new byte[] {0, 0, 0}, 0, 3);
                field(payload, Base64.getEncoder().encode(key.getBytes(StandardCharsets.UTF_8)));
                return packet(payload.toByteArray());
            };
        }

        @Override
        public void send(Object payload) {
            Socket s = socket;
            if (s == null) return;
            try {
                // Writes are synchronized so that bytes of two packets sent from different threads
                // cannot interleave.
                synchronized (this) {
                    // The payload must be the byte array this class's MessageBuilder returns, or
                    // the cast throws ClassCastException.
                    s.getOutputStream().write((byte[]) payload);
                }
            } catch (IOException e) {
                // A failed write is only logged, and the socket field is left as it was.
                Log.w(ResponseUtil.TAG, "socket write", e);
            }
        }
    }
}
