/*
 * Controls a networked TV through its HTTPS JSON interface on port 1926, covering PIN pairing,
 * remote key presses, power state, and listing and launching apps. connect() either reuses stored
 * credentials and reports connected at once, or starts pairing: a pair request returns an auth key
 * and a timestamp, the user's PIN is signed with MD5 and sent as a grant, and the state field
 * moves from INITIAL through CONNECTING and PAIRING to PAIRED. Each feature builds a
 * ServiceCommand with buildRequest and sends it. sendCommand hands the command to executeCommand,
 * which makes the HTTP call, answers a 401 digest challenge with one retry, and posts the result
 * to the command's listener. Auth key, nonce and realm live in the shared PhilipsServiceConfig,
 * which cancelPairing, and disconnect during pairing, reset.
 */
package adb.connection;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.connectsdk.service.config.PhilipsServiceConfig;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import capability.Capability;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.PowerControl;
import capability.TextInputControl;
import command.ServiceCommand;
import command.ServiceError;
import core.AppInfo;
import core.ResponseUtil;
import http.HttpRequest;
import listeners.ResponseListener;
import remote.RemoteKey;
import session.LaunchSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhilipsTvService extends DeviceService implements MediaControl, KeyControl, PowerControl, Launcher, TextInputControl {

    /**
     * Lifecycle of the connection. startPairing sets CONNECTING, sendPairingKey sets PAIRING, and
     * a successful grant or stored credentials set PAIRED. Both disconnect methods and
     * cancelPairing return it to INITIAL.
     */
    private enum ConnectionState {
        INITIAL,
        CONNECTING,
        PAIRING,
        PAIRED
    }

    /**
     * Starts as null until setServiceDescription sets INITIAL. isConnected and the guards in
     * connect, cancelPairing, disconnect and sendPairingKey all read it.
     */
    private ConnectionState state;

    /**
     * JSON body of the pair/request reply, kept so that sendPairingKey can read its "timestamp".
     * It is cleared whenever pairing is cancelled or a disconnect happens before PAIRED.
     */
    private JSONObject pairingResponse;

    /**
     * Filled in during connect() and applied to every request in executeCommand, including the
     * digest retry.
     */
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    /**
     * Passes a null description to the superclass, so getServiceDescription() has nothing to build
     * URLs from until one is set.
     */
    protected PhilipsTvService() {
        super(null);
    }

    /** The constructor the discovery library calls. */
    public PhilipsTvService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /* 1. COMMON CODE */

    private void executeCommand(ServiceCommand command) {
        // The payload is cast to String. buildRequest always stores either null or the JSON text,
        // so a null payload means a bodiless request such as the GET calls.
        try {
            String data = (String) command.getPayload();
            HttpRequest request = HttpRequest.newInstance(URI.create(command.getTarget()));
            request.setSsl(sslSocketFactory, hostnameVerifier);

            if (data != null) {
                request.setHeader("Content-Length", String.valueOf(data.length()));
                request.setHeader("Content-Type", "application/json");
                request.setPayload(data);
            }

            // Only "POST" and "GET" are mapped, case-insensitively. Any other method string leaves
            // HttpRequest's own default in place.
            if (command.getHttpMethod().equalsIgnoreCase("POST"))
                request.setMethod(HttpRequest.HttpMethod.POST);
            else if (command.getHttpMethod().equalsIgnoreCase("GET"))
                request.setMethod(HttpRequest.HttpMethod.GET);

            // The cast relies on connect() having replaced a generic config with a
            // PhilipsServiceConfig. If it has not, the ClassCastException lands in the catch below
            // and becomes an error with code 0.
            PhilipsServiceConfig config = (PhilipsServiceConfig) serviceConfig;
            String nonce = config.getNonce();
            String realm = config.getRealm();

            // Once an earlier 401 has stored nonce and realm on the config, later commands send
            // Authorization on the first attempt and skip the challenge round trip.
            if (nonce != null && realm != null) {
                // The auth key that startPairing stored from the pair/request reply serves as the
                // digest password, paired with the config's username.
                String authValue = digestAuthHeader(realm, nonce, config.getUsername(), config.getAuthKey(), command);
                request.setHeader("Authorization", authValue);
            }

            request.execute();
            int responseCode = request.getResponseCode();
            // Only 200 counts as success. The body text goes to the listener unparsed, and each
            // caller's listener decodes its own JSON.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                ResponseUtil.postSuccess(command.getResponseListener(), request.getResponseString());
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Both values come from the 401's WWW-Authenticate header. They are written to the
                // config so that the retry below and all later commands use them.
                nonce = getDigestParam(request, "nonce");
                realm = getDigestParam(request, "realm");

                config.setNonce(nonce);
                config.setRealm(realm);

                String authValue = digestAuthHeader(realm, nonce, config.getUsername(), config.getAuthKey(), command);

                // A new request object is needed because the first one has already executed. The
                // retry happens once: a second failure, including another 401, is reported as an
                // error.
                HttpRequest retryRequest = HttpRequest.newInstance(URI.create(command.getTarget()));
                retryRequest.setSsl(sslSocketFactory, hostnameVerifier);
                // The retry uses the same method that the digest was computed for
                retryRequest.setMethod(command.getHttpMethod().equalsIgnoreCase("GET")
                        ? HttpRequest.HttpMethod.GET : HttpRequest.HttpMethod.POST);
                retryRequest.setHeader("Authorization", authValue);

                if (data != null) {
                    retryRequest.setHeader("Content-Length", String.valueOf(data.length()));
                    retryRequest.setHeader("Content-Type", "application/json");
                    retryRequest.setPayload(data);
                }

                retryRequest.execute();
                if (retryRequest.getResponseCode() == HttpURLConnection.HTTP_OK)
                    ResponseUtil.postSuccess(command.getResponseListener(), retryRequest.getResponseString());
                else ResponseUtil.postError(command.getResponseListener(), ServiceError.getError(retryRequest.getResponseCode()));

            } else if ((responseCode == HttpURLConnection.HTTP_FORBIDDEN) && (state == ConnectionState.PAIRING)) {
                ResponseUtil.postError(command.getResponseListener(), ServiceError.getError(responseCode));
                disconnect(ServiceError.getError(responseCode));
            } else {
                ResponseUtil.postError(command.getResponseListener(), ServiceError.getError(responseCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including network failure or a bad cast, reaches the listener as a
            // ServiceError with code 0 and the exception message.
            ResponseUtil.postError(command.getResponseListener(), new ServiceError(0, e.getMessage(), null));
        }
    }


    private static boolean verifyHostname(String hostname, SSLSession session) {
        return !TextUtils.isEmpty(hostname);
    }

    private void trustAllCertificates() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @SuppressLint("TrustAllX509TrustManager")
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @SuppressLint("TrustAllX509TrustManager")
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};

        // The all-trusting host verifier
        HostnameVerifier allHostsValid = (hostname, session) -> verifyHostname(hostname, session);

        try {
            // Both are kept for this TV's own requests; the process-wide defaults stay as they are.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();
            hostnameVerifier = allHostsValid;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 2. HELPER METHODS */

    private void notifyError(Error error) {
        // Forwards a pairing failure to the device listener. cancelPairing calls it on the UI
        // thread and only when listener is non-null.
        listener.onPairingFailed(this, error);
    }

    /* 3. PAIRING CODE SECTION */

    private void startPairing() {
        // Sets CONNECTING before any request goes out, so a second connect() call returns early,
        // and cancelPairing and disconnect see a state other than INITIAL and do their work.
        state = ConnectionState.CONNECTING;

        ResponseListener<String> responseListener = new ResponseListener<String>() {
            private void notifyPairingRequired() {
                // Passes this service and the PIN_CODE pairing type set in setServiceDescription.
                // The app is then expected to collect the PIN shown on the TV and pass it to
                // sendPairingKey.
                listener.onPairingRequired(PhilipsTvService.this, pairingType, null);
            }

            @Override
            public void onError(ServiceError error) {
                cancelPairing(error);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    pairingResponse = new JSONObject(response);
                    // getString throws when "error_id" is missing, so a reply without that key
                    // goes to the catch and cancels pairing. Any value other than the two checked
                    // below counts as success.
                    String pairingErrorID = pairingResponse.getString("error_id").toUpperCase();
                    if (pairingErrorID.equalsIgnoreCase("CONCURRENT_PAIRING")) {
                        Error error = new Error("PIN code already displayed on TV");
                        cancelPairing(error);
                    } else if (pairingErrorID.equalsIgnoreCase("TIMEOUT")) {
                        Error error = new Error("Pin code entry timeout");
                        cancelPairing(error);
                    } else {
                        // This auth_key becomes the digest password that executeCommand uses for
                        // every authenticated request from then on.
                        String authKey = (String) pairingResponse.get("auth_key");
                        ((PhilipsServiceConfig) serviceConfig).setAuthKey(authKey);
                        // Pairing successful - Enter pin code. Prompt user to give the pin code
                        ResponseUtil.runOnUI(() -> notifyPairingRequired());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Error error = new Error(e);
                    cancelPairing(error);
                }
            }
        };

        PhilipsServiceConfig philipsServiceConfig = (PhilipsServiceConfig) serviceConfig;
        String port = ":1926";
        String path = "/6/pair/request";
        String method = "POST";
        JSONObject payload = new JSONObject();
        try {
            JSONArray scopes = new JSONArray();
            scopes.put("read");
            scopes.put("write");
            scopes.put("control");
            payload.put("scope", scopes);
            payload.put("device", createDeviceInfo(philipsServiceConfig.getUsername()));
            ServiceCommand command = buildRequest(port + path, method, responseListener, payload);
            command.send();
        } catch (Exception e) {
            // Failure while building or sending arrives here while state is CONNECTING, so
            // cancelPairing goes on to notify the listener and disconnect.
            Error error = new Error(e);
            cancelPairing(error);
        }
    }

    /**
     * Parses the comma-separated name=value list of a Digest challenge. Each piece is split only
     * at its first '=', and quotes, tabs and spaces are trimmed. For example, realm="tv",
     * nonce="ab==" gives {realm=tv, nonce=ab==}, so '=' inside a value is kept. A piece with no
     * '=' yields a one-element array, and pair[1] then throws. Commas inside quoted values would
     * split a value apart.
     */
    private static HashMap<String, String> parseDigestParams(String authHeader) {
        HashMap<String, String> params = Maps.newHashMap();
        CharMatcher trimmer = CharMatcher.anyOf("\"\t ");
        Splitter pieces = Splitter.on(',').trimResults().omitEmptyStrings();
        Splitter keyValue = Splitter.on('=').trimResults(trimmer).limit(2);
        for (String headerPart : pieces.split(authHeader)) {
            String[] pair = Iterables.toArray(keyValue.split(headerPart), String.class);
            params.put(pair[0], pair[1]);
        }
        return params;
    }

    private <T> ServiceCommand<ResponseListener<T>> buildRequest(String path, String method, ResponseListener<T> responseListener, JSONObject jsonBody) {
        String body = jsonBody == null ? null : jsonBody.toString();
        String url = "https://" + getServiceDescription().getIpAddress() + path;
        ServiceCommand<ResponseListener<T>> serviceCommand = new ServiceCommand(this, url, body, responseListener);
        serviceCommand.setHttpMethod(method);
        return serviceCommand;
    }

    private <T> ServiceCommand<ResponseListener<T>> buildGetRequest(String path, ResponseListener<T> responseListener) {
        return buildRequest(path, "GET", responseListener, null);
    }

    /**
     * Builds an MD5 Digest Authorization value with qop auth. A1 is MD5 of
     * username:realm:password, A2 is MD5 of method:path, and response is MD5 of
     * A1:nonce:nc:cnonce:auth:A2, each written as lowercase hex. Returns null if the platform has
     * no MD5.
     */
    private static String digestAuthHeader(String realm, String nonce, String username, String password, ServiceCommand command) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        Joiner joiner = Joiner.on(':');

        digester.reset();
        digester.update(joiner.join(username, realm, password).getBytes(StandardCharsets.ISO_8859_1));
        String digestA1 = toHex(digester.digest());

        String url = command.getTarget();
        String path = URI.create(url).getPath();
        String method = command.getHttpMethod();
        digester.reset();
        digester.update(joiner.join(method, path).getBytes(StandardCharsets.ISO_8859_1));
        String digestA2 = toHex(digester.digest());

        // The nonce count is always 1 and a new 8-character cnonce is made on every call. Each
        // header therefore looks like the first use of the stored nonce.
        String nc = "00000001";
        String cnonce = ResponseUtil.randomString(8);
        digester.reset();
        digester.update(
                joiner.join(digestA1, nonce, nc, cnonce, "auth", digestA2).getBytes(StandardCharsets.ISO_8859_1));
        String response = toHex(digester.digest());

        // Now, put the credentials together
        return "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", " +
                "cnonce=\"" + cnonce + "\", nc=" + nc + ", uri=\"" + path + "\", response=\"" + response + "\", " +
                "qop=\"auth\", algorithm=\"MD5\"";
    }

    /**
     * Device block sent in both pair/request and pair/grant. Its "id" is the config username, the
     * same name used in the digest, so both requests name the same client.
     */
    private JSONObject createDeviceInfo(String username) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("device_name", "heliotrope");
            deviceInfo.put("device_os", "Android");
            deviceInfo.put("app_name", "ApplicationName");
            deviceInfo.put("type", "native");
            deviceInfo.put("app_id", "app.id");
            deviceInfo.put("id", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Writes each byte as two lowercase hex digits. For example, byte 0xA7 gives (0xA0 >> 4) = 10,
     * which is 'a', and 0xA7 & 0xF = 7, which is '7', so the output is "a7". Masking first keeps
     * negative bytes in range 0 to 15.
     */
    private static String toHex(byte[] buf) {
        StringBuilder output = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            int bi = b & 0xf0;
            output.append("0123456789abcdef".charAt(bi >> 4));
            output.append("0123456789abcdef".charAt(b & 0xf));
        }
        return output.toString();
    }

    /**
     * Returns the named parameter of the response's Digest challenge. It returns null when the
     * request, key or header is missing, when the header does not start with "Digest "
     * (case-sensitive), or when the key is absent.
     */
    private static String getDigestParam(HttpRequest request, String key) {
        if (request == null) {
            return null;
        }
        if (key == null) {
            return null;
        }
        String authInfo = request.getResponseHeader("WWW-Authenticate");
        if (authInfo == null) {
            return null;
        }
        if (authInfo.startsWith("Digest ")) {
            // Removes the 7-character "Digest " prefix so that only the parameter list reaches
            // parseDigestParams.
            authInfo = authInfo.substring(7);
            HashMap values = parseDigestParams(authInfo);
            return (String) values.get(key);
        }
        return null;
    }

    /**
     * Does nothing when already INITIAL, so repeated failures report only once. Otherwise it
     * notifies onPairingFailed, drops the pairing reply and stored auth, and then disconnects,
     * which also fires onDisconnect with the same error.
     */
    public void cancelPairing(Error error) {
        if (state == ConnectionState.INITIAL) {
            return;
        }

        if (listener != null)
            ResponseUtil.runOnUI(() -> notifyError(error));
        pairingResponse = null;
        ((PhilipsServiceConfig) serviceConfig).resetAuth();
        disconnect(error);
    }

    /**
     * Resets stored auth only when pairing had not finished. Disconnecting from PAIRED keeps the
     * credentials, so the next connect() skips pairing.
     */
    public void disconnect(Error error) {
        ConnectionState previousState = state;

        if (state == ConnectionState.INITIAL) {
            return;
        }

        if ((previousState == ConnectionState.CONNECTING) || (previousState == ConnectionState.PAIRING)) {
            ((PhilipsServiceConfig) serviceConfig).resetAuth();
            pairingResponse = null;
        }

        // State is reset before the listener runs, so a connect() called from onDisconnect is not
        // rejected as already connecting.
        state = ConnectionState.INITIAL;

        if (listener != null) {
            listener.onDisconnect(this, error);
        }
    }

    /* 4. DEVICE SERVICE OVERRIDE METHODS */

    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        // Puts the service into INITIAL with PIN pairing. Until this runs, state is null, and
        // connect() would treat that as already connecting.
        super.setServiceDescription(serviceDescription);
        pairingType = PairingType.PIN_CODE;
        state = ConnectionState.INITIAL;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Also true during CONNECTING and PAIRING, not only once PAIRED.
        return state != ConnectionState.INITIAL;
    }

    @Override
    public void connect() {
        // Guards against a second pairing flow. While a pair request or grant is in progress, or
        // once paired, the call only logs a warning.
        if (state != ConnectionState.INITIAL) {
            Log.w(ResponseUtil.TAG, "already connecting; not trying to connect again: " + String.valueOf(state));
            return;
        }

        // Replaces a generic config with a PhilipsServiceConfig for the same service UUID and
        // keeps its listener. executeCommand and the pairing code all cast to that type.
        if (!(serviceConfig instanceof PhilipsServiceConfig)) {
            ServiceConfig.ServiceConfigListener configListener = serviceConfig.getListener();
            serviceConfig = new PhilipsServiceConfig(serviceConfig.getServiceUUID());
            ((PhilipsServiceConfig) serviceConfig).setListener(configListener);
        }

        // Sets up the socket factory and hostname verifier before the first request, since
        // executeCommand applies them to every call.
        trustAllCertificates();

        // Empty auth means the TV has never granted this client, so the PIN flow starts. Otherwise
        // the stored credentials are assumed valid and reportConnected runs with no request sent.
        if (((PhilipsServiceConfig) serviceConfig).isAuthEmpty()) {
            startPairing();
        } else {
            state = ConnectionState.PAIRED;
            reportConnected(true);
        }
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /* 5. MEDIA CONTROL METHODS */

    public CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /* 6. KEY CONTROL METHODS */

    public CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP, listener);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN, listener);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT, listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM, listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK, listener);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        String remoteKey = null;
        // Maps the generic KeyCode to the TV's own key name. Key codes with no case here leave
        // remoteKey null, and the method then returns without sending anything or calling the
        // listener.
        switch (keyCode) {
            case POWER_ON:
                remoteKey = RemoteKey.POWER_ON.getValue();
                break;

                case POWER:
                    remoteKey = RemoteKey.POWER.getValue();
                    break;
                case MENU:
                    remoteKey = RemoteKey.MENU.getValue();
                    break;
                case NUM_0:
                    remoteKey = RemoteKey.NUMBER_0.getValue();
                    break;
                case NUM_1:
                    remoteKey = RemoteKey.NUMBER_1.getValue();
                    break;
                case NUM_2:
                    remoteKey = RemoteKey.NUMBER_2.getValue();
                    break;
                case NUM_3:
                    remoteKey = RemoteKey.NUMBER_3.getValue();
                    break;
                case NUM_4:
                    remoteKey = RemoteKey.NUMBER_4.getValue();
                    break;
                case NUM_5:
                    remoteKey = RemoteKey.NUMBER_5.getValue();
                    break;
                case NUM_6:
                    remoteKey = RemoteKey.NUMBER_6.getValue();
                    break;
                case NUM_7:
                    remoteKey = RemoteKey.NUMBER_7.getValue();
                    break;
                case NUM_8:
                    remoteKey = RemoteKey.NUMBER_8.getValue();
                    break;
                case NUM_9:
                    remoteKey = RemoteKey.NUMBER_9.getValue();
                    break;
                case DOT:
                    remoteKey = RemoteKey.DOT.getValue();
                    break;
                case GUIDE:
                    remoteKey = RemoteKey.GUIDE.getValue();
                    break;
                case INFO:
                    remoteKey = RemoteKey.INFO.getValue();
                    break;
                case CH_LIST:
                    remoteKey = RemoteKey.CH_LIST.getValue();
                    break;
                case VIEWMODE:
                    remoteKey = RemoteKey.VIEWMODE.getValue();
                    break;
                case KEY_LEFT:
                    remoteKey = RemoteKey.KEY_LEFT.getValue();
                    break;
                case KEY_RIGHT:
                    remoteKey = RemoteKey.KEY_RIGHT.getValue();
                    break;
                case KEY_UP:
                    remoteKey = RemoteKey.KEY_UP.getValue();
                    break;
                case KEY_DOWN:
                    remoteKey = RemoteKey.KEY_DOWN.getValue();
                    break;
                case HOME:
                    remoteKey = RemoteKey.HOME.getValue();
                    break;
                case SEARCH:
                    remoteKey = RemoteKey.SEARCH.getValue();
                    break;
                case ADJUST:
                    remoteKey = RemoteKey.ADJUST.getValue();
                    break;
                case AMBILIGHTONOFF:
                    remoteKey = RemoteKey.AMBILIGHTONOFF.getValue();
                    break;
                case WATCHTV:
                    remoteKey = RemoteKey.WATCHTV.getValue();
                    break;
                case ONLINE:
                    remoteKey = RemoteKey.ONLINE.getValue();
                    break;
                case BACK:
                    remoteKey = RemoteKey.BACK.getValue();
                    break;
                case EXIT:
                    remoteKey = RemoteKey.EXIT.getValue();
                    break;
                case SOURCE:
                    remoteKey = RemoteKey.SOURCE.getValue();
                    break;
                case SUBTITLE:
                    remoteKey = RemoteKey.SUBTITLE.getValue();
                    break;
                case PLAY:
                    remoteKey = RemoteKey.PLAY.getValue();
                    break;
                case PAUSE:
                    remoteKey = RemoteKey.PAUSE.getValue();
                    break;
                case STOP:
                    remoteKey = RemoteKey.STOP.getValue();
                    break;
                case FAST_FORWARD:
                    remoteKey = RemoteKey.FAST_FORWARD.getValue();
                    break;
                case REWIND:
                    remoteKey = RemoteKey.REWIND.getValue();
                    break;
                case SKIP_FORWARD:
                    remoteKey = RemoteKey.SKIP_FORWARD.getValue();
                    break;
                case SKIP_BACKWARD:
                    remoteKey = RemoteKey.SKIP_BACKWARD.getValue();
                    break;
                case RECORD:
                    remoteKey = RemoteKey.RECORD.getValue();
                    break;
                case VOLUME_UP:
                    remoteKey = RemoteKey.VOLUME_UP.getValue();
                    break;
                case VOLUME_DOWN:
                    remoteKey = RemoteKey.VOLUME_DOWN.getValue();
                    break;
                case MUTE:
                    remoteKey = RemoteKey.MUTE.getValue();
                    break;
                case CHANNEL_UP:
                    remoteKey = RemoteKey.CHANNEL_UP.getValue();
                    break;
                case CHANNEL_DOWN:
                    remoteKey = RemoteKey.CHANNEL_DOWN.getValue();
                    break;
                case BLUE:
                    remoteKey = RemoteKey.BLUE.getValue();
                    break;
                case GREEN:
                    remoteKey = RemoteKey.GREEN.getValue();
                    break;
                case RED:
                    remoteKey = RemoteKey.RED.getValue();
                    break;
                case YELLOW:
                    remoteKey = RemoteKey.YELLOW.getValue();
                    break;
                case OPTIONS:
                    remoteKey = RemoteKey.OPTIONS.getValue();
                    break;
                case CONFIRM:
                    remoteKey = RemoteKey.CONFIRM.getValue();
                    break;
                case TELE_TEXT:
                    remoteKey = RemoteKey.TELE_TEXT.getValue();
                    break;
                default:
            }

        if (remoteKey == null) {
            return;
        }

        // Sends {"key": <name>} as POST to /6/input/key. The response body goes to the caller's
        // listener unchanged. A JSONException while building is only printed, and the listener is
        // not called.
        String port = ":1926";
        String path = "/6/input/key";
        String method = "POST";
        JSONObject payload = new JSONObject();
        try {
            payload.put("key", remoteKey);
            ServiceCommand command = buildRequest(port + path, method, listener, payload);
            command.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* 7. POWER CONTROL METHODS */

    public CapabilityLevel getPowerControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        // Power off reuses the key path with the POWER key, and power on below uses POWER_ON.
        sendKeyCode(KeyCode.POWER, listener);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    @Override
    public void powerStatus(ResponseListener<PowerControl.PowerStatus> listener) {
        // Without a listener there is nothing to report, so no request is sent.
        if (listener == null)
            return;

        String port = ":1926";
        String path = "/6/powerstate";
        ServiceCommand powerStatusCommand = buildGetRequest(port + path,
                new ResponseListener<String>() {
                    @Override
                    public void onError(ServiceError error) {
                        ResponseUtil.postError(listener, error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String powerState = jsonObject.getString("powerstate");
                            // Only a "powerstate" of "on" in any letter case counts as active.
                            // Every other value, standby included, reports OffPowerStatus. A
                            // missing key reports an error instead.
                            if (powerState.equalsIgnoreCase("on")) {
                                listener.onSuccess(PowerStatus.ActivePowerStatus);
                            } else {
                                listener.onSuccess(PowerStatus.OffPowerStatus);
                            }
                        } catch (JSONException e) {
                            ServiceError serviceError = new ServiceError(e.getMessage());
                            ResponseUtil.postError(listener, serviceError);
                        }
                    }
                });
        powerStatusCommand.send();
    }

    /* 8. LAUNCHER CONTROL METHODS */

    public CapabilityLevel getLauncherCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void launchYouTube(String contentId, LaunchListener listener) {
        launchApp("youtube", listener);
    }

    @Override
    public void launchNetflix(String contentId, LaunchListener listener) {
        launchApp("netflix", listener);
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * Fetches /6/applications and turns each entry into an AppInfo whose raw JSON is kept, because
     * launchAppWithInfo posts that JSON back as the launch body.
     */
    public void getAppList(Launcher.AppListListener listener) {
        if (listener == null)
            return;

        String port = ":1926";
        String path = "/6/applications";

        ServiceCommand appListCommand = buildGetRequest(port + path,
                new ResponseListener<String>() {

                    @Override
                    public void onError(ServiceError error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            JSONArray jArray = jObject.getJSONArray("applications");
                            List<AppInfo> applications = new ArrayList();
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject application = jArray.getJSONObject(i);
                                String id = application.getString("id");
                                String name;
                                // These two entry IDs get fixed display names in place of their
                                // labels, so launchApp can find them by those names.
                                if (id.equalsIgnoreCase("org.droidtv.zapster.browse.BrowseActivity2-org.droidtv.zapster"))
                                    name = "Sources";
                                else if (id.equalsIgnoreCase("org.droidtv.zapster.browse.LeanbackLauncherDummyEpgActivity-org.droidtv.zapster"))
                                    name = "Watch TV";
                                else name = application.getString("label");

                                AppInfo appInfo = new AppInfo(id);
                                appInfo.setName(name);
                                appInfo.setRawData(application);
                                applications.add(appInfo);
                            }

                            // The list is delivered through runOnUI. A JSONException on any entry
                            // discards the whole list and reports a code-0 error instead.
                            ResponseUtil.runOnUI(() -> listener.onSuccess(applications));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(new ServiceError(0, e.getMessage(), null));
                        }
                    }
                });

        appListCommand.send();
    }

    /**
     * Resolves a display name to an app by fetching the full list and launching the first entry
     * whose name matches case-insensitively. An empty name, a list error, an empty list or no
     * match all report notSupported.
     */
    public void launchApp(String appName, LaunchListener listener) {
        if ((appName == null) || (appName.isEmpty())) {
            ResponseUtil.postError(listener, ServiceError.notSupported());
        } else {
            getAppList(new Launcher.AppListListener() {
                @Override
                public void onError(ServiceError error) {
                    ResponseUtil.postError(listener, ServiceError.notSupported());
                }

                @Override
                public void onSuccess(List<AppInfo> list) {
                    if ((list == null) || (list.isEmpty())) {
                        ResponseUtil.postError(listener, ServiceError.notSupported());
                    } else {
                        for (AppInfo app : list) {
                            if (appName.equalsIgnoreCase(app.getName())) {
                                launchAppWithInfo(app, listener);
                                return;
                            }
                        }
                        ResponseUtil.postError(listener, ServiceError.notSupported());
                    }
                }
            });
        }
    }

    /**
     * The launch body is the app's raw entry from getAppList, so an AppInfo built without raw data
     * cannot be launched and reports notSupported.
     */
    public void launchAppWithInfo(AppInfo appInfo, LaunchListener listener) {
        if (appInfo == null)
            ResponseUtil.postError(listener, ServiceError.notSupported());
        else if (appInfo.getRawData() == null) {
            ResponseUtil.postError(listener, ServiceError.notSupported());
        } else {
            ServiceCommand appStartCommand = buildRequest(":1926/6/activities/launch", "POST", ResponseUtil.launchResult(listener), appInfo.getRawData());
            appStartCommand.send();
        }
    }

    @Override
    public void launchAmazonPrime(String contentId, LaunchListener listener) {
        // Like the other fixed-name launchers, this launches by display name through launchApp.
        launchApp("prime video", listener);
    }

    @Override
    public Capability.CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        // Each supported interface maps to its capability getter, and all of these return HIGH.
        // TextInputControl uses getTVControlCapabilityLevel. Any other capability class is
        // NOT_SUPPORTED.
        if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }

        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }

        if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }

        if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }

        if (clazz.equals(TextInputControl.class)) {
            return getTVControlCapabilityLevel();
        }

        return CapabilityLevel.NOT_SUPPORTED;
    }

    /* 9. SEND COMMAND OVERRIDE METHODS */

    @Override
    public void sendCommand(ServiceCommand<?> command) {
        // Every ServiceCommand built in this class reaches executeCommand through here, by way of
        // ResponseUtil.runInBackground, so the HTTP call is not made on the caller's thread.
        ResponseUtil.runInBackground(() -> executeCommand(command));
    }

    /* 10. TEXT INPUT CONTROL AND PAIRING METHODS */

    public CapabilityLevel getTVControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void sendPairingKey(String pin) {
        // Ignores a second PIN while a grant request is already in flight.
        if (state == ConnectionState.PAIRING)
            return;

        if ((pin == null) || (pin.isEmpty())) {
            cancelPairing(new Error("User has entered empty pairing pin code"));
            return;
        } else {
            // Switching to PAIRING here also makes executeCommand treat a 403 on the grant as
            // fatal and disconnect.
            state = ConnectionState.PAIRING;
        }

        PhilipsServiceConfig philipsServiceConfig = (PhilipsServiceConfig) serviceConfig;

        ResponseListener<String> listener = new ResponseListener<String>() {
            @Override
            public void onError(ServiceError error) {
                Error pairingError = new Error("Incorrect PIN code");
                cancelPairing(pairingError);
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing "error_id" throws and is treated as a wrong PIN. Only a reply
                        // that has error_id with a value other than INVALID_PIN completes pairing.
                        String errorId = jsonResponse.getString("error_id");
                        if (errorId.equalsIgnoreCase("INVALID_PIN")) {
                            Error pairingError = new Error("Incorrect PIN code");
                            cancelPairing(pairingError);
                        } else {
                            state = ConnectionState.PAIRED;
                            reportConnected(true);
                        }
                    } catch (Exception e) {
                        Error pairingError = new Error("Incorrect PIN code");
                        cancelPairing(pairingError);
                    }
                }
            }
        };

        try {
            // Needs the reply saved by startPairing. If the pair request has not succeeded,
            // pairingResponse is null, and the exception here is caught below and cancels pairing.
            Object timestamp = pairingResponse.get("timestamp") ;
            // Signature input is the timestamp's text followed by the PIN. For example, timestamp
            // 12345 and PIN 6789 give "123456789", which is hashed with MD5 and written as 32 hex
            // digits.
            String text = timestamp.toString() + pin;

            MessageDigest digester = MessageDigest.getInstance("MD5");

            digester.reset();
            digester.update(text.getBytes(StandardCharsets.ISO_8859_1));

            String signature = toHex(digester.digest());

            JSONObject jAuthSection = new JSONObject();
            jAuthSection.put("auth_AppId", "1");
            jAuthSection.put("pin", pin);
            jAuthSection.put("auth_timestamp", timestamp);
            jAuthSection.put("auth_signature", signature);

            // Grant body: {"auth":{...pin, timestamp, signature...},"device":{...}}, with the same
            // device block as the pair request, POSTed to /6/pair/grant.
            JSONObject grantRequestJsonObject = new JSONObject();
            grantRequestJsonObject.put("auth", jAuthSection);
            grantRequestJsonObject.put("device", createDeviceInfo(philipsServiceConfig.getUsername()));

            String port = ":1926";
            String path = "/6/pair/grant";
            String method = "POST";
            ServiceCommand command = buildRequest(port + path, method, listener, grantRequestJsonObject);
            command.send();
        } catch (Exception e) {
            // Any failure while building or sending the grant is reported to the user as an
            // incorrect PIN and ends pairing.
            Error pairingError = new Error("Incorrect PIN code");
            cancelPairing(pairingError);
        }
    }
}
