// Stand-in for a Philips Android TV's JointSpace API (v6) on https://127.0.0.1:1926, with a
// self-signed certificate made by keytool: pairing with the PIN it shows, HTTP digest auth with the
// pairing's key, keys, power state, the app list and launches.
package tv.philips;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tv.PinTv;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keys, launches and pairing events go to {@link #received}.
 */
public class PhilipsTv extends PinTv {
    private static final String REALM = "XTV";
    private static final String[][] APPS = {{"YouTube", "com.google.android.youtube.tv"},
            {"Netflix", "com.netflix.ninja"}, {"Prime Video", "com.amazon.amazonvideo.livingroom"}};
    private final String nonce = Long.toHexString(random.nextLong());
    private final HttpsServer server;
    private String pin;
    private String user;
    private String authKey;
    private boolean paired;
    private String power = "On";

    public PhilipsTv() throws Exception {
        File store = File.createTempFile("philips-tv", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tv",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1926), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/6/", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        try {
            if (path.equals("/6/pair/request")) {
                JSONObject request = new JSONObject(body);
                user = request.getJSONObject("device").getString("id");
                authKey = Long.toHexString(random.nextLong());
                pin = String.format("%04d", random.nextInt(10000));
                paired = false;
                shownPins.add(pin);
                reply(exchange, 200, new JSONObject().put("error_id", "SUCCESS").put("auth_key", authKey)
                        .put("timestamp", System.currentTimeMillis() / 1000).put("timeout", 60).toString());
                return;
            }
            if (!digestValid(exchange.getRequestHeaders().getFirst("Authorization"), method, path)
                    || (!paired && !path.equals("/6/pair/grant"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"");
                reply(exchange, 401, "");
                return;
            }
            if (path.equals("/6/pair/grant")) {
                paired = pin != null && pin.equals(new JSONObject(body).getJSONObject("auth").getString("pin"));
                received.add(paired ? "paired" : "pairing: wrong PIN");
                reply(exchange, 200, "{\"error_id\":\"" + (paired ? "SUCCESS" : "INVALID_PIN") + "\"}");
            } else if (path.equals("/6/input/key")) {
                String key = new JSONObject(body).getString("key");
                received.add("key: " + key);
                if (key.equals("Standby")) power = power.equals("On") ? "Standby" : "On";
                reply(exchange, 200, "");
            } else if (path.equals("/6/powerstate")) {
                reply(exchange, 200, "{\"powerstate\":\"" + power + "\"}");
            } else if (path.equals("/6/applications")) {
                JSONArray apps = new JSONArray();
                for (String[] app : APPS) {
                    JSONObject component = new JSONObject().put("packageName", app[1]).put("className", app[1] + ".Main");
                    apps.put(new JSONObject().put("id", app[1]).put("label", app[0])
                            .put("intent", new JSONObject().put("component", component).put("action", "android.intent.action.MAIN")));
                }
                reply(exchange, 200, new JSONObject().put("version", 1).put("applications", apps).toString());
            } else if (path.equals("/6/activities/launch") && method.equals("POST")) {
                received.add("launch: " + new JSONObject(body).getJSONObject("intent").getJSONObject("component").getString("packageName"));
                reply(exchange, 200, "");
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private boolean digestValid(String header, String method, String path) throws Exception {
        if (header == null || !header.startsWith("Digest ") || user == null) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2));
        String ha1 = md5(user + ":" + REALM + ":" + authKey);
        String ha2 = md5(method + ":" + path);
        return user.equals(p.get("username")) && nonce.equals(p.get("nonce")) && path.equals(p.get("uri"))
                && md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    private static String md5(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
