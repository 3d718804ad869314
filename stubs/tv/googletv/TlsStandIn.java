// Shared part of the stand-in Google TVs (remote protocol v1 and v2) on 127.0.0.1: the TLS
// listeners on 6467 (pairing) and 6466 (remote) that require the client certificate, the pairing
// secret and the set of paired certificates.
package tv.googletv;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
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

import remote.SslHelper;

public abstract class TlsStandIn implements Closeable {
    protected final Consumer<String> pinListener;
    protected final Set<X509Certificate> paired = ConcurrentHashMap.newKeySet();
    protected final List<String> received = new CopyOnWriteArrayList<>();
    protected final SecureRandom random = new SecureRandom();
    private JmDNS jmdns;
    private final String name;
    private final String type;
    private final SSLContext ssl;
    private final X509Certificate certificate;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    private interface Handler {
        void handle(DataInputStream in, OutputStream out, X509Certificate client) throws Exception;
    }

    /** Listens on 127.0.0.1:6467 and 6466; each PIN the TV shows goes to pinListener. */
    protected TlsStandIn(String name, String type, Consumer<String> pinListener) throws Exception {
        KeyStore keyStore = SslHelper.createKeyStore(name);
        ssl = SslHelper.createSslContext(keyStore);
        certificate = (X509Certificate) keyStore.getCertificate("remote");
        this.name = name;
        this.type = type;
        this.pinListener = pinListener;
        listen(6467, this::pair);
        listen(6466, this::remote);
    }

    protected abstract void pair(DataInputStream in, OutputStream out, X509Certificate client) throws Exception;

    protected abstract void remote(DataInputStream in, OutputStream out, X509Certificate client) throws Exception;

    /** Advertises the TV's mDNS service type on loopback. */
    public void advertise() throws IOException {
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "standin");
        jmdns.registerService(ServiceInfo.create(type, name, 6466, ""));
    }

    /** What the TV received on the remote channel, in arrival order. */
    public List<String> received() {
        return received;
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
        }, name + " " + port);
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

    /** SHA-256 over client and TV RSA modulus and exponent (unsigned, no leading zero) and the nonce. */
    protected byte[] secret(X509Certificate client, byte... nonce) throws Exception {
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

    /** Runs the TV as a program: advertised, printing each PIN, until Ctrl-C. */
    protected static void run(TlsStandIn tv) throws Exception {
        tv.advertise();
        Runtime.getRuntime().addShutdownHook(new Thread(tv::close));
        System.out.println(tv.name + " on 127.0.0.1:6467 (pairing) and 6466 (remote); Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
