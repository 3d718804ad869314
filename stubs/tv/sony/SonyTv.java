// Stand-in for a Sony TV's REST API on 127.0.0.1:80: client registration with the PIN it shows
// (Basic auth, then an auth cookie), its IRCC code table, IRCC keys over SOAP, power status and the
// DIAL app list and launch.
package tv.sony;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.PinTv;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keys, launches and pairing events go to {@link #received}.
 */
public class SonyTv extends PinTv {
    private static final String[] KEYS = {"PowerOff", "WakeUp", "Up", "Down", "Left", "Right", "Confirm",
            "Return", "Home", "VolumeUp", "VolumeDown", "Mute", "Input", "Exit", "Netflix"};
    private static final String[][] APPS = {
            {"com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.ShellActivity", "YouTube"},
            {"com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity", "Netflix"},
            {"com.sony.dtv.com.amazon.amazonvideo.livingroom.com.amazon.ignition.IgnitionActivity", "Prime Video"}};
    private final Map<String, String> codes = new HashMap<>();
    private final HttpServer server;
    private String pin;
    private String cookie;
    private String power = "active";

    public SonyTv() throws IOException {
        // Each code is the Base64 of "IRCC:" plus a key name, not the TV's own code values, so
        // only codes taken from this stub's table are accepted.
        for (String key : KEYS) codes.put(Base64.getEncoder().encodeToString(("IRCC:" + key).getBytes(UTF_8)), key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        boolean authorised = cookie != null && cookies != null && cookies.contains(cookie);
        try {
            if (path.equals("/sony/accessControl")) {
                // The request body is never read, so any call here counts as registration; the
                // real TV expects an actRegister JSON request.
                if (auth == null) {
                    pin = String.format("%04d", random.nextInt(10000));
                    shownPins.add(pin);
                    reply(exchange, 401, "{\"error\":[401,\"Unauthorized\"],\"id\":1}");
                } else if (pin != null && auth.equals("Basic " + Base64.getEncoder().encodeToString((":" + pin).getBytes(UTF_8)))) {
                    pin = null;
                    cookie = "auth=" + Long.toHexString(random.nextLong());
                    received.add("paired");
                    exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/sony/");
                    reply(exchange, 200, "{\"result\":[],\"id\":1}");
                } else {
                    received.add("pairing: wrong PIN");
                    reply(exchange, 401, "{\"error\":[401,\"Unauthorized\"],\"id\":1}");
                }
            } else if (path.startsWith("/sony/") && !authorised) {
                reply(exchange, 403, "{\"error\":[403,\"Forbidden\"],\"id\":1}");
            } else if (path.equals("/sony/system")) {
                String method = new JSONObject(body).getString("method");
                if (method.equals("getRemoteControllerInfo")) {
                    JSONArray table = new JSONArray();
                    codes.forEach((code, name) -> table.put(new JSONObject(Map.of("name", name, "value", code))));
                    reply(exchange, 200, new JSONObject().put("result", new JSONArray().put(new JSONObject()).put(table)).put("id", 1).toString());
                } else {
                    reply(exchange, 200, "{\"result\":[{\"status\":\"" + power + "\"}],\"id\":1}");
                }
            } else if (path.equals("/sony/appControl")) {
                // Every appControl method gets this same text-input status, whatever it asks.
                reply(exchange, 200, "{\"result\":[[{\"name\":\"textInput\",\"status\":\"off\"}]],\"id\":1}");
            } else if (path.equals("/sony/IRCC")) {
                Matcher m = Pattern.compile("<IRCCCode>(.*)</IRCCCode>").matcher(body);
                String key = m.find() ? codes.get(m.group(1)) : null;
                if (key == null || exchange.getRequestHeaders().getFirst("SOAPACTION") == null) {
                    reply(exchange, 500, "");
                    return;
                }
                received.add("key: " + key);
                if (key.equals("PowerOff")) power = "standby";
                if (key.equals("WakeUp")) power = "active";
                reply(exchange, 200, "");
            } else if (path.equals("/DIAL/sony/applist")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><service><list>");
                for (String[] app : APPS) xml.append("<app><id>").append(app[0]).append("</id><name>").append(app[1]).append("</name></app>");
                reply(exchange, 200, xml.append("</list></service>").toString());
            } else if (path.startsWith("/DIAL/apps/") && exchange.getRequestMethod().equals("POST")) {
                received.add("launch: " + path.substring(11));
                reply(exchange, 201, "");
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
