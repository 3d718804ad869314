/*
 * Controls a networked TV over HTTP. It pairs through a JSON-RPC access-control endpoint with a
 * PIN, sends remote keys as SOAP IRCC requests, launches apps through DIAL paths, and polls app
 * status to track whether the TV's text input is shown. The flow is: connect calls requestPairing,
 * and a 401 reply asks for a PIN. sendPairingKey resends the register call with Basic auth, and
 * onPaired then loads the app list and key table and starts polling. sendCommand runs
 * executeRequest through ResponseUtil.postNetwork, and executeRequest stores and replays cookies
 * in one static store shared by every instance. Keys only go out once the key table has loaded.
 */
package adb.connection;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import capability.Capability;
import capability.Capability.CapabilityLevel;
import capability.ExternalInputControl;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.MediaPlayer;
import capability.MouseControl;
import capability.PowerControl;
import capability.TextInputControl;

import http.HttpRequest;
import listeners.ResponseListener;
import command.ServiceCommand;
import command.ServiceError;
import session.LaunchSession;
import sony.AppListParser;
import sony.IrccCommand;
import core.AppInfo;
import core.ResponseUtil;
import core.TextInputStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance state (pairing state, app list, key table, poll timer, text input state) lives in
 * fields, but cookies sit in a static manager, so the pairing cookie from one instance is sent by
 * every instance.
 */
public class SonyTvService extends DeviceService implements
        Launcher, MediaPlayer, MediaControl,
        KeyControl, MouseControl, TextInputControl, PowerControl, ExternalInputControl
{
    /**
     * INITIAL means not paired and not waiting; PAIRING means waiting for the PIN after a 401;
     * PAIRED means access control accepted us. isConnected is true only in PAIRED.
     */
    private enum PairingState {
        INITIAL,
        PAIRING,
        PAIRED,
    }

    /**
     * Sent as the nickname in the actRegister request that the TV shows for this client.
     */
    private static final String SONY_APPNAME = "Sonyfy";
    /**
     * Uppercased key name from the TV mapped to the TV's IRCC code string; filled by
     * loadRemoteControllerInfo and read by sendKeyCode.
     */
    private HashMap<String,String> irccCodes;
    /**
     * Static, so cancelPairing's removeAll clears cookies for all instances, not just this one.
     */
    private static final CookieManager cookieManager = new CookieManager();
    /**
     * Null until the first app list load succeeds; findApp returns null meanwhile, so launches by
     * lookup fall back or fail.
     */
    private List<AppInfo> appList;
    private PairingState pairingState;
    /**
     * Non-null exactly while polling is scheduled; startPolling and stopPolling use null as their
     * guard.
     */
    private Timer pollTimer;
    /**
     * Created lazily by getTextInputState and reset to null on disconnect, so a new session starts
     * with no known visibility.
     */
    private TextInputStatus textInputState;
    /**
     * Created only in setServiceDescription; notifyTextInputListeners and disconnect use it
     * without a null check.
     */
    private ArrayList<TextInputListener> textInputListeners;

    /**
     * Starts two independent requests whose replies may arrive in either order; an app list error
     * is ignored and leaves appList as it was.
     */
    private void loadAppsAndRemoteInfo()
    {
        // Success replaces appList with the parsed list, so a reload after re-pairing overwrites
        // the old one.
        getAppList(new AppListListener() {
            @Override
            public void onSuccess(List<AppInfo> object) {
                appList = object;
            }

            @Override
            public void onError(ServiceError error) {

            }
        });
        loadRemoteControllerInfo();
    }

    /**
     * Lazily creates the map so key codes can be stored even if nothing initialized it earlier.
     */
    private HashMap<String, String> getIrccCodes() {
        if (irccCodes == null){
            irccCodes = new HashMap<>();
        }
        return irccCodes;
    }

    /**
     * POSTs getRemoteControllerInfo to /sony/system. A successful parse stores every key and then
     * reports the service connected; the error path does nothing.
     */
    private void loadRemoteControllerInfo() {
       String command = createSimpleRequest("getRemoteControllerInfo");
       String uri = "http://" + getServiceDescription().getIpAddress() + "/sony/system";

       ResponseListener<Object> listener = new ResponseListener<Object>() {
           @Override
           public void onSuccess(Object object) {
               try {
                   // The body arrives as a String; "result" element 1 holds the array of {name,
                   // value} key objects, and element 0 is not read.
                   JSONObject jsonObj = new JSONObject((String) object);
                   JSONArray jsonContentArray = jsonObj.getJSONArray("result");
                   JSONArray jsonRc = (JSONArray) jsonContentArray.get(1);

                   for (int i = 0; i < jsonRc.length(); ++i) {
                       JSONObject tvCmdObj = jsonRc.getJSONObject(i);
                       String cmdName = tvCmdObj.getString("name");
                       String cmdValue = tvCmdObj.getString("value");
                       // Names are uppercased before storing, e.g. a name "VolumeUp" is stored
                       // under "VOLUMEUP"; sendKeyCode looks keys up using IrccCommand codes as
                       // they are.
                       getIrccCodes().put(cmdName.toUpperCase(), cmdValue);
                   }
                   // mark the remote controller info as loaded
                   setRemoteInfoLoaded(true);
               } catch (Exception e) {
                   // Any failure mid-loop leaves the map partly filled and skips
                   // setRemoteInfoLoaded, so reportConnected is never called for this load.
                   e.printStackTrace();
               }
           }

           @Override
           public void onError(ServiceError error) {

           }
       };

        ServiceCommand<ResponseListener<Object>> serviceCommand = new ServiceCommand<>(this, uri, command, listener);
        serviceCommand.setMethod("POST");
        serviceCommand.execute();
    }

    /**
     * Lazily creates the shared status object that pollApplicationStatus mutates and passes to
     * listeners.
     */
    private TextInputStatus getTextInputState() {
        if (textInputState == null) {
            textInputState = new TextInputStatus();
        }
        return textInputState;
    }

    /**
     * Scans appList in order and returns the first app whose id matches packageName or whose name
     * matches appName, both ignoring case; for each app the id test comes first. A null argument
     * skips its test. Example: with packageName "x.y" and appName "youtube", an app with id "a.b"
     * and name "YouTube" matches by name.
     */
    private AppInfo findApp(String packageName, String appName){
        if (appList == null)
            return null;
        for (AppInfo app: appList) {
            if (packageName != null && app.getId().equalsIgnoreCase(packageName))
                return app;
            else if (appName != null && app.getName().equalsIgnoreCase(appName))
                return app;
        }
        return null;
    }

    /**
     * Calls every registered listener on the current thread; notifyTextInput is what posts this
     * call via ResponseUtil.postRunnable.
     */
    private void notifyTextInputListeners(final TextInputStatus stateChange){
        for (TextInputListener listener : textInputListeners) {
            listener.onSuccess(stateChange);
        }
    }

    /**
     * Wraps the message in a java.lang.Error for onPairingFailed; with no listener set the message
     * is dropped.
     */
    private void notifyError(String message){
        if (listener != null) {
            Error error = new Error(message);
            listener.onPairingFailed(this, error);
        }
    }

    /**
     * Passes the pairing type set in setServiceDescription (PIN_CODE) so the listener can prompt
     * for the PIN shown on the TV.
     */
    private void notifyPairingCodeRequired() {
        if(listener != null) {
            listener.onPairingRequired(this, this.pairingType, null);
        }
    }

    /**
     * Turns a ServiceCommand into a blocking HttpRequest, sends it, saves a returned cookie, and
     * posts the result to the command's listener. It is static because it only touches the static
     * cookie store.
     */
    private static void executeRequest(ServiceCommand<?> command) {
        Object payload = command.getPayload();
        HttpRequest request;
        try {
            request = HttpRequest.create(URI.create(command.getUrl()));

            // Method names match ignoring case; a string other than POST, DELETE, GET or PUT sets
            // no method on the request.
            if (command.getMethod().equalsIgnoreCase("POST")) {
                // A null payload, as with the DIAL launch, sends a POST with no body and no
                // Content-Length header.
                if (payload != null) {
                    request.addHeader("Content-Length", String.valueOf(payload.toString().length()));
                    request.setBody(payload.toString());
                }
                request.setMethod(HttpRequest.HttpMethod.POST);
            } else if (command.getMethod().equalsIgnoreCase("DELETE")) {
                request.setMethod(HttpRequest.HttpMethod.DELETE);
            } else if (command.getMethod().equalsIgnoreCase("GET")) {
                request.setMethod(HttpRequest.HttpMethod.GET);
            }
            else if (command.getMethod().equalsIgnoreCase("PUT")) {
                request.setMethod(HttpRequest.HttpMethod.PUT);
            }

            // Command headers such as SOAPACTION or Authorization are copied before cookies are
            // added, so both reach the TV.
            HashMap<String, String> headers = command.getHeaders();
            if (!headers.isEmpty()) {
                for (String headerName : headers.keySet()) {
                    String headerValue = headers.get(headerName);
                    request.addHeader(headerName, headerValue);
                }
            }

            // Every stored cookie is joined with ";" from its toString text, so two cookies a=1
            // and b=2 produce "a=1;b=2".
            if (cookieManager.getCookieStore().getCookies().size() > 0) {
                request.addHeader("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
            }

            request.send();
            int responseCode = request.getStatusCode();
            // Only the first cookie parsed from the Set-Cookie header is kept, and it is stored
            // with a null URI, so it is replayed to every host this class contacts.
            String setCookie = request.getHeader("Set-Cookie");
            if (setCookie != null) {
                // The cookie is stored even when the status is not 2xx.
                cookieManager.getCookieStore().add(null, HttpCookie.parse(setCookie).get(0));
            }

            // Any 2xx counts as success (a DIAL launch answers 201 Created). Every other status
            // reaches the listener as an error built from that code.
            if (responseCode / 100 == 2) {
                ResponseUtil.postSuccess(command.getListener(), request.getBody());
            } else {
                // requestPairing's onError checks the error code for 401 from this path to decide
                // that a PIN is needed.
                ResponseUtil.postError(command.getListener(), ServiceError.fromHttpCode(responseCode));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A network failure reaches the listener as a ServiceError with code 0 and the
            // exception message.
            ResponseUtil.postError(command.getListener(), new ServiceError(0, e.getMessage(), null));
        }
    }

    /**
     * Does nothing if a timer already exists, so repeated onPaired calls never stack timers.
     */
    private void startPolling(){
        if (pollTimer != null)
            return;

        // poll the application status every 3 seconds
        pollTimer = new Timer();
        // Delay 0 makes the first poll run at once; all polls run on the Timer's own thread.
        pollTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                pollApplicationStatus();
            }
        }, 0, 3000);
    }

    /**
     * Sends actRegister without auth; the "0000" pin goes unused because withAuth is false. A JSON
     * error of [40005, msg] reports msg and resets to INITIAL, and any other JSON body marks the
     * service paired. A 401 starts PIN entry unless cancel is set; disconnect sets cancel so the
     * TV's reply is ignored. Other errors change nothing.
     */
    private void requestPairing(boolean cancel) {
        createAccessControlRequest("0000", new ResponseListener<String>() {
            @Override
            public void onSuccess(String object) {
                try {
                    JSONObject jsonObj = new JSONObject(object);
                    JSONArray jsonContentArray = jsonObj.getJSONArray("error");
                    // Matches only a two-element error array whose first element equals the
                    // Integer 40005; any other error array falls through to the paired branch.
                    if (jsonContentArray.length() == 2 && jsonContentArray.get(0).equals(40005) ) {
                        Error error = new Error((String) jsonContentArray.get(1));
                        ResponseUtil.postRunnable(()->reportError(error));
                        pairingState = PairingState.INITIAL;
                    } else {
                        pairingState = PairingState.PAIRED;
                        onPaired();
                    }
                }
                catch (JSONException ex){

                    pairingState = PairingState.PAIRED;
                    onPaired();
                }
            }

            @Override
            public void onError(ServiceError error) {
                // A 401 means the TV wants a PIN; other error codes leave pairingState unchanged.
                if (error.getCode() == 401 && !cancel) {
                    pairingState = PairingState.PAIRING;
                    notifyPairingStart();
                }
            }

            // Runs through postRunnable, so listener.onError is invoked off the network thread
            // that delivered the reply.
            private void reportError(Error error)
            {
                if (listener != null)
                    listener.onError(SonyTvService.this, error);
            }
        }, false).execute();
    }

    /**
     * Clears the field after cancel so a later startPolling can create a new timer.
     */
    private void stopPolling() {
        if (pollTimer == null)
            return;

        pollTimer.cancel();
        pollTimer = null;
    }

    /**
     * Matches devices advertising the IRCC service URN, the same URN that sendKeyCode names in its
     * SOAP body and header.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("Sony", "urn:schemas-sony-com:service:IRCC:1");
    }

    /**
     * Builds, but does not send, an actRegister POST to /sony/accessControl; callers must call
     * execute. The body is the same with or without auth. With auth the header is Basic with an
     * empty user and the pin as password, e.g. pin "1234" gives Base64 of ":1234", "OjEyMzQ=".
     * NO_WRAP keeps a newline out of the header value.
     */
    private <T> ServiceCommand<ResponseListener<T>> createAccessControlRequest(final String pin, final ResponseListener<T> listener, boolean withAuth ){
        String payload = buildRegisterRequest();
        String requestUri = "http://" + getServiceDescription().getIpAddress() + "/sony/accessControl";

        ServiceCommand<ResponseListener<T>> command = new ServiceCommand<>(this, requestUri, payload, listener);
        command.setMethod("POST");

        if (withAuth) {
            command.addHeader("Authorization", "Basic " + Base64.encodeToString((":" + pin).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            command.addHeader("Connection", "keep-alive");
        }
        return command;
    }

    /**
     * Builds a call with an empty params array, e.g. "getPowerStatus" gives method getPowerStatus,
     * params [], id 1, version "1.0".
     */
    private String createSimpleRequest(String method) {
        return buildRequestJson(method, null);
    }

    /**
     * The id is always 1, so replies are not matched by id; each request has its own listener
     * instead.
     */
    private String buildRequestJson(String method, JSONArray parameters) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", method);
            if (parameters == null)
                parameters = new JSONArray();
            json.put("params", parameters);
            json.put("id", 1);
            json.put("version", "1.0");
            return new String(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A null payload makes executeRequest send the POST with no body.
            return null;
        }
    }

    /**
     * The params array is [ {clientid, nickname, level "private"}, [ {value "yes", function "WOL"}
     * ] ]: a client record followed by a list of requested functions.
     */
    private String buildRegisterRequest(){
        try {
            JSONObject param1 = new JSONObject();
            // The client id comes from ResponseUtil, so the TV sees the same client on the PIN
            // call and on later reconnects.
            param1.put("clientid", ResponseUtil.getClientId());
            param1.put("nickname", SONY_APPNAME);
            param1.put("level", "private");

            JSONObject wolObj = new JSONObject();
            wolObj.put("value", "yes");
            wolObj.put("function", "WOL");
            JSONArray arrayObj = new JSONArray();
            arrayObj.put(wolObj);

            JSONArray parameters = new JSONArray();
            parameters.put(param1);
            parameters.put(arrayObj);

            return buildRequestJson("actRegister", parameters);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the poll timer's thread every tick. It asks /sony/appControl for the application
     * status list and notifies text-input listeners only when the "textinput" entry changes.
     * Errors are ignored, so a failed poll just waits for the next one.
     */
    public void pollApplicationStatus(){
        String payload = createSimpleRequest("getApplicationStatusList");
        String uri = "http://" + getServiceDescription().getIpAddress() + "/sony/appControl";

        ResponseListener<String> listener = new ResponseListener<String>() {
            @Override
            public void onSuccess(String object) {
                try {
                    // An empty body ends the poll quietly.
                    if (object == null || object.isEmpty())
                        return;

                    JSONObject json = new JSONObject(object);
                    // Element 0 of "result" is the array of {name, status} entries.
                    JSONArray appArray = json.getJSONArray("result").getJSONArray(0);
                    if (appArray ==null || appArray.length() == 0)
                        return;

                    for(int i = 0; i < appArray.length(); ++i) {
                        JSONObject appStatus = appArray.getJSONObject(i);
                        String name = appStatus.getString("name");
                        TextInputStatus status = getTextInputState();
                        TextInputStatus.Visibility currentStatus = status.getStatus();

                        // Only the "textinput" entry is read; status values other than "on" and
                        // "off" are ignored.
                        if (name.equalsIgnoreCase("textinput")){
                            String value = appStatus.getString("status");

                            // Notifies only on a change: "on" while HIDDEN sets VISIBLE and
                            // notifies, and another "on" on the next poll does nothing. The same
                            // mutated status object is passed to listeners each time.
                            if (value.equalsIgnoreCase("on") && currentStatus != TextInputStatus.Visibility.VISIBLE){
                                status.setStatus(TextInputStatus.Visibility.VISIBLE);
                                notifyTextInput(status);
                            }
                            else if (value.equalsIgnoreCase("off") && currentStatus != TextInputStatus.Visibility.HIDDEN){
                                status.setStatus(TextInputStatus.Visibility.HIDDEN);
                                notifyTextInput(status);
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ServiceError error) {}
        };

        ServiceCommand<ResponseListener<String>> serviceCommand = new ServiceCommand<>(this, uri, payload, listener);
        serviceCommand.setMethod("POST");
        serviceCommand.execute();
    }

    /**
     * Posts the notification so listeners are not called on the poll timer thread.
     */
    public void notifyTextInput(TextInputStatus status) {
        ResponseUtil.postRunnable(()-> notifyTextInputListeners(status));
    }

    /**
     * The state resets at once on the caller's thread, while the failure callback runs later
     * through postRunnable.
     */
    public void notifyPairingError(String message) {
        ResponseUtil.postRunnable(()->notifyError(message));
        this.pairingState = PairingState.INITIAL;
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK, listener);
    }

    /**
     * Polling and listeners are left as they are; only the state and the shared cookies are reset.
     */
    @Override
    public void cancelPairing() {
        pairingState = PairingState.INITIAL;
        cookieManager.getCookieStore().removeAll();
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.EXIT, listener);
    }

    /**
     * Input picker control is not offered here, so the listener always gets an unsupported error.
     */
    @Override
    public void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.unsupported());
    }

    /**
     * Media sessions are not tracked, so closing media always reports unsupported.
     */
    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.unsupported());
    }

    /**
     * Only PAIRED returns early; from INITIAL or PAIRING it sends a fresh register request.
     */
    @Override
    public void connect() {
        if (pairingState == PairingState.PAIRED) {
            Log.w(ResponseUtil.TAG, "already connecting; not trying to connect again: " + this.pairingState);
            return;
        }
        requestPairing(false);
    }

    @Override
    public void disconnect() {
        // From INITIAL there is nothing to stop, so listeners and text state are kept.
        if (this.pairingState == PairingState.INITIAL) {
            return;
        }
        if (this.pairingState == PairingState.PAIRING){
            // Sends one more register request with cancel set, so the TV's 401 reply no longer
            // prompts for a PIN.
            requestPairing(true);
        }
        stopPolling();
        // appList and irccCodes are kept; a later onPaired reloads and overwrites them.
        this.textInputListeners.clear();
        this.pairingState = PairingState.INITIAL;
        this.textInputState = null;
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN, listener);
    }

    /**
     * Called from requestPairing and sendPairingKey success callbacks. startPolling's null guard
     * makes repeat calls harmless for the timer, but the app list and key table are requested
     * again each time.
     */
    public void onPaired() {
        loadAppsAndRemoteInfo();
        startPolling();
    }

    /**
     * GETs the DIAL app list XML, parses it with SAX into AppInfo items via AppListParser, and
     * posts the list; an HTTP error is forwarded to appListListener.
     */
    public void getAppList(final AppListListener appListListener) {
        final ResponseListener<Object> listener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                String response = (String) object;
                // An empty body reaches neither callback of appListListener.
                if (TextUtils.isEmpty(response))
                    return;

                SAXParserFactory spf = SAXParserFactory.newInstance();

                try {
                    // Turns off external general and parameter entities so the parser does not
                    // load outside resources named in the XML.
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                    SAXParser parser = spf.newSAXParser();
                    AppListParser appListParser = new AppListParser();
                    parser.parse(inputStream, appListParser);
                    List<AppInfo> apps = appListParser.getApps();
                    ResponseUtil.postSuccess(appListListener, apps);
                } catch (Exception e) {
                    // A parse failure is only logged, and appListListener gets no callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ServiceError error) {
                ResponseUtil.postError(appListListener, error);
            }
        };

        String uri = "http://" + getServiceDescription().getIpAddress() + "/DIAL/sony/applist";

        ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<>(this, uri, null, listener);
        request.setMethod("GET");
        request.execute();
    }

    public CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public CapabilityLevel getLauncherCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Returns null rather than NOT_SUPPORTED, so getPriorityLevel gives null for MediaPlayer.
     */
    public CapabilityLevel getMediaPlayerCapabilityLevel() {
        return null;
    }

    public CapabilityLevel getMouseControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public CapabilityLevel getPowerControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        }
        else if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        }
        else if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }
        else if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }
        else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }
        else if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        }
        else if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }
        else if (clazz.equals(ExternalInputControl.class)) {
            return getLauncherCapabilityLevel();
        }
        return CapabilityLevel.NOT_SUPPORTED;
    }

    public CapabilityLevel getTextInputControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * True as soon as pairing is accepted, which can be before the key table arrives and keys can
     * be sent.
     */
    @Override
    public boolean isConnected() {
        return (this.pairingState == PairingState.PAIRED);
    }

    /**
     * Posts the PIN request to the listener through postRunnable rather than calling it on the
     * network reply's thread.
     */
    public void notifyPairingStart() {
        ResponseUtil.postRunnable(()-> notifyPairingCodeRequired());
    }
    @Override
    public void launchAmazonPrime(String contentId, LaunchListener listener) {
        AppInfo amazonInfo = new AppInfo("com.sony.dtv.com.amazon.amazonvideo.livingroom.com.amazon.ignition.IgnitionActivity");
        launchAppWithInfo(amazonInfo, listener);
    }

    /**
     * A null id returns at once and the listener gets no callback. Otherwise it POSTs with no body
     * to /DIAL/apps/<id>, where a 201 reply counts as success; ResponseUtil.launchResult adapts
     * the reply for the LaunchListener.
     */
    public void launchApp(String appId, LaunchListener listener) {
        if (appId == null) return;

        String uri = "http://" + getServiceDescription().getIpAddress() + "/DIAL/apps/" + appId;
        ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<>(this, uri, null, ResponseUtil.launchResult(listener));
        request.setMethod("POST");
        request.execute();
    }

    /**
     * A null appInfo gives a notSupported error; launchYouTube reaches this branch when findApp
     * finds nothing.
     */
    public void launchAppWithInfo(AppInfo appInfo, LaunchListener listener) {
        if (appInfo == null) {
            ResponseUtil.sendError(listener, ServiceError.notSupported());
            return;
        }
        launchApp(appInfo.getId(), listener);
    }

    @Override
    public void launchNetflix(String contentId, LaunchListener listener) {
        // Looks the app up by id or by name in appList; if it is not found, or the list has not
        // loaded, it falls back to the remote key, which needs the key table.
        AppInfo netflixAppInfo = findApp("com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity", "Netflix");
        if (netflixAppInfo != null){
            launchAppWithInfo(netflixAppInfo, listener);
        }
        else {
            sendKeyCode(KeyCode.NETFLIX, ResponseUtil.launchResult(listener));
        }
    }

    @Override
    public void launchYouTube(String contentId, LaunchListener listener) {
        launchYouTube(null, 0, listener);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT, listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM, listener);
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER, listener);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    @Override
    public void powerStatus(final ResponseListener<PowerStatus> statusListener) {
        ResponseListener<Object> listener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                PowerStatus status;

                try {
                    JSONObject jsonObj = new JSONObject((String) object);
                    // Reads "status" from the first object of the "result" array; a missing
                    // "result" or "status" throws JSONException.
                    String responseStatus = (String) jsonObj.getJSONArray("result").optJSONObject(0).get("status");
                    if (responseStatus.equalsIgnoreCase("active")) {
                        status = PowerStatus.ActivePowerStatus;
                        ResponseUtil.postSuccess(statusListener, status);
                    } else if (responseStatus.equalsIgnoreCase("off")){
                        status = PowerStatus.OffPowerStatus;
                        ResponseUtil.postSuccess(statusListener, status);
                    }
                    else if (responseStatus.equalsIgnoreCase("standby")){
                        status = PowerStatus.StandByPowerStatus;
                        ResponseUtil.postSuccess(statusListener, status);
                    }
                }
                catch (JSONException e) {
                    // The parse failure reaches statusListener as a null ServiceError.
                    ResponseUtil.postError(statusListener, null);
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(ServiceError error) {
                ResponseUtil.postError(statusListener, error);
            }
        };

        String payload = createSimpleRequest("getPowerStatus");
        String requestUri = "http://" + getServiceDescription().getIpAddress() + "/sony/system";

        ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<>(this, requestUri, payload, listener);
        request.setMethod("POST");
        request.execute();
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT, listener);
    }

    @Override
    public void sendCommand(ServiceCommand<?> command) {
        ResponseUtil.postNetwork(()->executeRequest(command));
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        String command = null;
        switch (keyCode) {
            case POWER:
                command = IrccCommand.POWER.getCode();
                break;
            case POWER_ON:
                command = IrccCommand.POWER_ON.getCode();
                break;
            case NUM_0:
                command = IrccCommand.NUMBER_0.getCode();
                break;
            case NUM_1:
                command = IrccCommand.NUMBER_1.getCode();
                break;
            case NUM_2:
                command = IrccCommand.NUMBER_2.getCode();
                break;
            case NUM_3:
                command = IrccCommand.NUMBER_3.getCode();
                break;
            case NUM_4:
                command = IrccCommand.NUMBER_4.getCode();
                break;
            case NUM_5:
                command = IrccCommand.NUMBER_5.getCode();
                break;
            case NUM_6:
                command = IrccCommand.NUMBER_6.getCode();
                break;
            case NUM_7:
                command = IrccCommand.NUMBER_7.getCode();
                break;
            case NUM_8:
                command = IrccCommand.NUMBER_8.getCode();
                break;
            case NUM_9:
                command = IrccCommand.NUMBER_9.getCode();
                break;
            case NUMBER_11:
                command = IrccCommand.NUMBER_11.getCode();
                break;
            case NUMBER_12:
                command = IrccCommand.NUMBER_12.getCode();
                break;
            case KEY_LEFT:
                command = IrccCommand.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                command = IrccCommand.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                command = IrccCommand.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                command = IrccCommand.KEY_DOWN.getCode();
                break;
            case HOME:
                command = IrccCommand.HOME.getCode();
                break;
            case COMPONENT1:
                command = IrccCommand.COMPONENT1.getCode();
                break;
            case COMPONENT2:
                command = IrccCommand.COMPONENT2.getCode();
                break;
            case HDMI1:
                command = IrccCommand.HDMI1.getCode();
                break;
            case AV1:
                command = IrccCommand.ANALOGRGB1.getCode();
                break;
            case HDMI2:
                command = IrccCommand.HDMI2.getCode();
                break;
            case HDMI3:
                command = IrccCommand.HDMI3.getCode();
                break;
            case HDMI4:
                command = IrccCommand.HDMI4.getCode();
                break;
            case TOP_MENU:
                command = IrccCommand.TOP_MENU.getCode();
                break;
            case BACK:
                command = IrccCommand.BACK.getCode();
                break;
            case ENTER:
                command = IrccCommand.ENTER.getCode();
                break;
            case GUIDE:
                command = IrccCommand.GUIDE.getCode();
                break;
            case EXIT:
                command = IrccCommand.EXIT.getCode();
                break;
            case SOURCE:
                command = IrccCommand.SOURCE.getCode();
                break;
            case THREED:
                command = IrccCommand.THREED.getCode();
                break;
            case SUBTITLE:
                command = IrccCommand.SUBTITLE.getCode();
                break;
            case PLAY:
                command = IrccCommand.PLAY.getCode();
                break;
            case PAUSE:
                command = IrccCommand.PAUSE.getCode();
                break;
            case STOP:
                command = IrccCommand.STOP.getCode();
                break;
            case FAST_FORWARD:
                command = IrccCommand.FAST_FORWARD.getCode();
                break;
            case REWIND:
                command = IrccCommand.REWIND.getCode();
                break;
            case SKIP_FORWARD:
                command = IrccCommand.SKIP_FORWARD.getCode();
                break;
            case SKIP_BACKWARD:
                command = IrccCommand.SKIP_BACKWARD.getCode();
                break;
            case RECORD:
                command = IrccCommand.RECORD.getCode();
                break;
            case VOLUME_UP:
                command = IrccCommand.VOLUME_UP.getCode();
                break;
            case VOLUME_DOWN:
                command = IrccCommand.VOLUME_DOWN.getCode();
                break;
            case MUTE:
                command = IrccCommand.MUTE.getCode();
                break;
            case CHANNEL_UP:
                command = IrccCommand.CHANNEL_UP.getCode();
                break;
            case CHANNEL_DOWN:
                command = IrccCommand.CHANNEL_DOWN.getCode();
                break;
            case BLUE:
                command = IrccCommand.BLUE.getCode();
                break;
            case GREEN:
                command = IrccCommand.GREEN.getCode();
                break;
            case RED:
                command = IrccCommand.RED.getCode();
                break;
            case YELLOW:
                command = IrccCommand.YELLOW.getCode();
                break;
            case KEY_CURSOR_DOWN:
                command  = IrccCommand.KEY_CURSOR_DOWN.getCode();
                break;
            case KEY_CURSOR_UP:
                command = IrccCommand.KEY_CURSOR_UP.getCode();
                break;
            case KEY_CURSOR_LEFT:
                command = IrccCommand.KEY_CURSOR_LEFT.getCode();
                break;
            case KEY_CURSOR_RIGHT:
                command = IrccCommand.KEY_CURSOR_RIGHT.getCode();
                break;
            case DPAD_CENTER:
                command = IrccCommand.DPAD_CENTER.getCode();
                break;
            case TV_RADIO:
                command = IrccCommand.TV_RADIO.getCode();
                break;
            case TV:
                command = IrccCommand.TV.getCode();
                break;
            case TV_INPUT:
                command = IrccCommand.TV_INPUT.getCode();
                break;
            case SYNC_MENU:
                command = IrccCommand.SYNC_MENU.getCode();
                break;
            case CLOSED_CAPTION:
                command = IrccCommand.CLOSED_CAPTION.getCode();
                break;
            case WIDE:
                command = IrccCommand.WIDE.getCode();
                break;
            case ACTIONMENU:
                command = IrccCommand.ACTIONMENU.getCode();
                break;
            case NETFLIX:
                command = IrccCommand.NETFLIX.getCode();
                break;
            case HELP:
                command = IrccCommand.HELP.getCode();
                break;
            case OPTIONS:
                command = IrccCommand.OPTIONS.getCode();
                break;
            case DIGITALTOGGLE:
                command = IrccCommand.DIGITALTOGGLE.getCode();
                break;
            case DIGITAL:
                command = IrccCommand.DIGITAL.getCode();
                break;
            case AUDIO:
                command = IrccCommand.AUDIO.getCode();
                break;
            case CONFIRM:
                command = IrccCommand.CONFIRM.getCode();
                break;
            case INFO:
                command = IrccCommand.DISPLAY.getCode();
                break;
            case PREVIOUS_CHANNEL:
                command = IrccCommand.JUMP.getCode();
                break;
            case DUX:
                command = IrccCommand.DUX.getCode();
                break;
            case ONETOUCHVIEW:
                command = IrccCommand.ONETOUCHVIEW.getCode();
                break;
        }
        // A key with no case above leaves command null, and the listener gets no callback.
        if (command == null) return;
        String commandCode = getIrccCodes().get(command);
        // Before loadRemoteControllerInfo succeeds, or for a key the TV did not list, the code is
        // missing and the method returns without calling the listener.
        if (commandCode == null) return;
        // Wraps the code in an X_SendIRCC SOAP envelope; the SOAPACTION header added below names
        // the same action and URN.
        String soapXml = "<?xml version=\"1.0\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body>" +
                "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">" +
                "<IRCCCode>" +
                commandCode +
                "</IRCCCode>" +
                "</u:X_SendIRCC>" +
                "</s:Body>" +
                "</s:Envelope>";
        String payload = new String(soapXml.getBytes(StandardCharsets.UTF_8));
        // Goes to /sony/IRCC; executeRequest replays the pairing cookie with it, which is how the
        // key request carries the pairing.
        String uri = "http://" + getServiceDescription().getIpAddress() + "/sony/IRCC";
        ServiceCommand<ResponseListener<Object>> request = new ServiceCommand<>(this, uri, payload, listener);
        request.addHeader("SOAPACTION", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
        request.setMethod("POST");
        request.execute();
    }

    @Override
    public void sendPairingKey(final String pairingKey) {
        if (pairingKey == null || pairingKey.length() == 0) {
            notifyPairingError("User has entered empty pairing pin code");
            this.cancelPairing();
        }
        else {
            this.pairingState = PairingState.PAIRING;

            ResponseListener<Object> pinListener = new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    pairingState = PairingState.PAIRED;
                    onPaired();
                }

                @Override
                public void onError(ServiceError error) {

                    notifyPairingError("Network error occured during pairing. Probably incorrect PIN code");
                    cancelPairing();
                }
            };

            ServiceCommand<ResponseListener<Object>> command = createAccessControlRequest(pairingKey, pinListener, true);
            command.execute();
        }
    }

    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);

        pairingType = PairingType.PIN_CODE;
        pairingState = PairingState.INITIAL;
        textInputListeners = new ArrayList<>();
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP, listener);
    }

    public void launchYouTube(String contentId, float startTime, LaunchListener listener) {
        // Looks up the app by id or by name; if it is not found, launchAppWithInfo reports
        // notSupported. contentId and startTime are not used.
        AppInfo youTubeInfo = findApp("com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.ShellActivity", "YouTube");
        launchAppWithInfo(youTubeInfo, listener);
    }

    // The TV's key table has loaded: keys can be sent, so the service is ready.
    private void setRemoteInfoLoaded(boolean loaded) {
        // Calls reportConnected with the flag as given.
        reportConnected(loaded);
    }

    /**
     * Passes a null description; pairingState, pairingType and textInputListeners stay unset until
     * setServiceDescription is called.
     */
    protected SonyTvService() {
        super(null);
    }

    /** The constructor the discovery library calls. */
    public SonyTvService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }
}
