package remote;

import android.content.Context;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;

import java.net.InetSocketAddress;

import javax.net.ssl.TrustManager;

/** A TLS connection with the app's client certificate to a TV port, on AndroidAsync. */
public abstract class TlsSession<L> {
    private final Context context;
    private final String host;
    private final int port;
    protected volatile L listener;
    protected volatile AsyncSSLSocket socket;

    protected TlsSession(Context context, String host, int port, L listener) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /** Connects and hands the socket, or the connect or handshake error, to onHandshake. */
    protected void open() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), (error, tcp) -> {
            if (error != null) {
                onHandshake(error, null);
                return;
            }
            try {
                AsyncSSLSocketWrapper.handshake(tcp, host, port, SslHelper.createSslEngine(context),
                        new TrustManager[] {SslHelper.getTrustManager()}, (hostname, session) -> true, true,
                        this::onHandshake);
            } catch (Exception e) {
                tcp.close();
                onHandshake(e, null);
            }
        });
    }

    protected abstract void onHandshake(Exception error, AsyncSSLSocket ssl);

    /** Closes the connection and drops the listener; safe to call more than once. */
    protected void closeSocket() {
        listener = null;
        AsyncSSLSocket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }
}
