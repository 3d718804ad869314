// Stands in for an Android TV speaking the legacy remote protocol (v1) on 127.0.0.1: PIN pairing
// (JSON messages, 4-hex-digit PIN) over TLS on 6467, the binary remote channel over TLS on 6466
// (only for a paired client certificate), and, run as a program, the _androidtvremote._tcp advert.
package tv.googletv1;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

import remote.SslHelper;

public class GoogleTvV1StandIn implements Closeable {
    public static final String NAME = "Stand-in Android TV v1";

    private final SSLContext ssl;
    private final X509Certificate certificate;
    private final Consumer<String> pinListener;
    private final Set<X509Certificate> paired = ConcurrentHashMap.newKeySet();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private JmDNS jmdns;

    private interface Handler {
        void handle(DataInputStream in, OutputStream out, X509Certificate client) throws Exception;
    }

    /** Listens on 127.0.0.1:6467 and 6466; each PIN the TV shows goes to pinListener. */
    public GoogleTvV1StandIn(Consumer<String> pinListener) throws Exception {
        KeyStore keyStore = SslHelper.createKeyStore(NAME);
        ssl = SslHelper.createSslContext(keyStore);
        certificate = (X509Certificate) keyStore.getCertificate("remote");
        this.pinListener = pinListener;
        listen(6467, this::pair);
        listen(6466, this::remote);
    }

    /** Keys as "keyCode down|up" (Android key codes) and launches as "start component", in order. */
    public List<String> received() {
        return received;
    }

    public void advertise() throws IOException {
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "androidtv-v1-standin");
        jmdns.registerService(ServiceInfo.create("_androidtvremote._tcp.local.", NAME, 6466, ""));
    }

    @Override
    public void close() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void listen(int port, Handler handler) throws IOException {
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        server.setNeedClientAuth(true);
        open.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    open.add(socket);
                    Thread t = new Thread(() -> serve(socket, handler));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "androidtv-v1-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(SSLSocket socket, Handler handler) {
        try (SSLSocket s = socket) {
            s.startHandshake();
            handler.handle(new DataInputStream(s.getInputStream()), s.getOutputStream(),
                    (X509Certificate) s.getSession().getPeerCertificates()[0]);
        } catch (Exception clientGone) {
            // the client closed or broke the connection
        } finally {
            open.remove(socket);
        }
    }

    private void pair(DataInputStream in, OutputStream out, X509Certificate client) throws Exception {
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

    /** SHA-256 over client and TV RSA modulus and exponent (unsigned, no leading zero) and the nonce. */
    private byte[] secret(X509Certificate client, byte nonce) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (X509Certificate c : new X509Certificate[] {client, certificate}) {
            RSAPublicKey key = (RSAPublicKey) c.getPublicKey();
            for (BigInteger n : new BigInteger[] {key.getModulus(), key.getPublicExponent()}) {
                byte[] b = n.toByteArray();
                sha.update(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
            }
        }
        sha.update(nonce);
        return sha.digest();
    }

    private void remote(DataInputStream in, OutputStream out, X509Certificate client) throws Exception {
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
        GoogleTvV1StandIn tv = new GoogleTvV1StandIn(pin -> System.out.println("PIN " + pin));
        tv.advertise();
        Runtime.getRuntime().addShutdownHook(new Thread(tv::close));
        System.out.println(NAME + " on 127.0.0.1:6467 (pairing) and 6466 (remote); Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
