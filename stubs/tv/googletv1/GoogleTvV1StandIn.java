// Stands in for an Android TV speaking the legacy remote protocol (v1) on 127.0.0.1: PIN pairing
// (JSON messages, 4-hex-digit PIN) over TLS on 6467, the binary remote channel over TLS on 6466
// (only for a paired client certificate), and, run as a program, the _androidtvremote._tcp advert.
package tv.googletv1;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;

import org.json.JSONObject;

import tv.googletv.TlsStandIn;

public class GoogleTvV1StandIn extends TlsStandIn {
    public static final String NAME = "Stand-in Android TV v1";

    /** Listens on 127.0.0.1:6467 and 6466; each PIN the TV shows goes to pinListener. */
    public GoogleTvV1StandIn(Consumer<String> pinListener) throws Exception {
        super(NAME, "_androidtvremote._tcp.local.", pinListener);
    }

    @Override
    protected void pair(DataInputStream in, OutputStream out, X509Certificate client) throws Exception {
        byte[] secret = null;
        while (true) {
            byte[] json = new byte[in.readInt()];
            in.readFully(json);
            JSONObject m = new JSONObject(new String(json, StandardCharsets.UTF_8));
            JSONObject payload = m.optJSONObject("payload");
            int type = m.getInt("type");
            String pin = null;
            JSONObject reply = new JSONObject();
            if (type == 10) {
                reply.put("server_name", NAME);
            } else if (type == 20) {
                reply = payload;
            } else if (type == 30 && isHexPin(payload.getJSONObject("encoding"))) {
                byte nonce = (byte) random.nextInt(256);
                secret = secret(client, nonce);
                pin = String.format("%02X%02X", secret[0], nonce);
            } else if (type == 40 && secret != null
                    && Arrays.equals(secret, Base64.getDecoder().decode(payload.getString("secret")))) {
                paired.add(client);
                reply.put("secret", payload.getString("secret"));
            } else {
                send(out, type == 40 ? 402 : 401, type + 1, reply);
                return;
            }
            send(out, 200, type == 20 ? 20 : type + 1, reply);
            if (pin != null) {
                pinListener.accept(pin);
            }
        }
    }

    private static boolean isHexPin(JSONObject encoding) {
        return encoding.optInt("type") == 3 && encoding.optInt("symbol_length") == 4;
    }

    private static void send(OutputStream out, int status, int type, JSONObject payload) throws Exception {
        byte[] json = new JSONObject().put("protocol_version", 1).put("status", status).put("type", type)
                .put("payload", payload).toString().getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array());
        out.flush();
    }

    @Override
    protected void remote(DataInputStream in, OutputStream out, X509Certificate client) throws Exception {
        if (!paired.contains(client)) {
            return;
        }
        while (true) {
            if (in.readUnsignedByte() != 1) {
                return;
            }
            int type = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            ByteBuffer b = ByteBuffer.wrap(payload);
            if (type == 2 && payload.length == 16) {
                received.add(b.getInt(12) + (b.getInt(8) == 0 ? " down" : " up"));
            } else if (type == 16) {
                String intent = new String(payload, StandardCharsets.UTF_8);
                int at = intent.indexOf("component=");
                if (at >= 0) {
                    received.add("start " + intent.substring(at + 10, intent.indexOf(';', at)));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        run(new GoogleTvV1StandIn(pin -> System.out.println("PIN " + pin)));
    }
}
