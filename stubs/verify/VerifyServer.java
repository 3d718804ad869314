// Stand-in for the app's purchase-verification server (GET <host>widgets/verifysubs|verifyinapp/
// <token>/<sku>/<package>): an HTTP server on 127.0.0.1 that refuses every purchase with 403.
package verify;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VerifyServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public VerifyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = "{\"valid\":false}".getBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The base URL for the app_metadata_api_host setting, ending in "/". */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** Every request received so far, as "METHOD path". */
    public List<String> requests() { return requests; }

    @Override
    public void close() { server.stop(0); }

    /** Runs the server on the port given (default 8095) until the process ends. */
    public static void main(String[] args) throws IOException {
        System.out.println(new VerifyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8095).url());
    }
}
