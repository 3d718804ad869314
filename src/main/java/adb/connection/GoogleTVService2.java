/*
 * Controls a Google TV through its remote protocol, pairing first when no secret is stored and
 * then holding a remote session that turns media, key, launcher and power calls into key presses
 * or app links. connect() chooses between a PairingSession and a GoogleTvRemote by whether the
 * GoogleTVServiceConfig holds a secret. The pairing and remote callbacks on this same object move
 * that flow on, storing the secret on success and then opening the remote. pairingState, the two
 * session fields and powerStatus are shared by every path, and disconnect(Error) is the teardown
 * that resets them all. Calls this service cannot serve answer their listener with a not-supported
 * error.
 */
package adb.connection;

import android.content.Context;
import android.util.Log;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.config.GoogleTVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import capability.Capability;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.PowerControl;
import listeners.ResponseListener;
import command.ServiceError;
import command.ServiceSubscription;
import remote.PairingListener;
import remote.RemoteListener;
import remote.googletv.GoogleTvRemote;
import remote.googletv.PairingSession;
import session.LaunchSession;
import core.AppInfo;
import core.ResponseUtil;

public class GoogleTVService2 extends DeviceService implements MediaControl, KeyControl, Launcher, PowerControl, PairingListener, RemoteListener {

    /**
     * Fixed catalogue of launchable apps, built once when the class loads and shared by every
     * instance; getAppList returns it and launchApp searches it by package ID.
     */
    private static final ArrayList<AppInfo> APPS = buildAppList();

    /**
     * Cached from the last remoteDidReceivePowerStatus callback and reset to Unknown on
     * disconnect; powerStatus() reports this value without asking the TV.
     */
    private PowerStatus powerStatus = PowerStatus.Unknown;

    /**
     * Drives isConnected(): any state but INITIAL counts as connected, so a service that is still
     * pairing already reports itself connected.
     */
    private PairingState pairingState = PairingState.INITIAL;
    /**
     * Set only while a pairing exchange is running; it is cleared once pairing finishes or the
     * service disconnects.
     */
    private PairingSession pairingSession;
    /**
     * Non-null only after a secret exists; every key, long-press and link call returns silently
     * while it is null.
     */
    private GoogleTvRemote remoteSession;

    public GoogleTVService2(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        // The discovery layer uses this filter to match this service; its ID is the same string
        // used as the log tag in remoteDidReceiveError.
        return new DiscoveryFilter("GoogleTVV2", "_androidtvremote2._tcp.local.");
    }

    /**
     * Each entry pairs an Android package ID with the URL pattern set on it; the order matters
     * because launchApp takes the first case-insensitive ID match.
     */
    private static ArrayList<AppInfo> buildAppList() {
        ArrayList<AppInfo> list = new ArrayList<>();

        AppInfo netflix = new AppInfo("com.netflix.ninja");
        netflix.setUrlPattern("https://www.netflix.com/title.*");
        list.add(netflix);

        AppInfo youtube = new AppInfo("com.google.android.youtube.tv");
        youtube.setUrlPattern("vnd.youtube://");
        list.add(youtube);

        AppInfo amazonPrime = new AppInfo("com.amazon.amazonvideo.livingroom");
        amazonPrime.setUrlPattern("https://app.primevideo.com");
        list.add(amazonPrime);

        AppInfo appleTv = new AppInfo("com.apple.atve.androidtv.appletv");
        appleTv.setUrlPattern("https://tv.apple.com");
        list.add(appleTv);

        AppInfo twitch = new AppInfo("tv.twitch.android.app");
        twitch.setUrlPattern("twitch://home");
        list.add(twitch);

        AppInfo tuneIn = new AppInfo("tunein.player");
        tuneIn.setUrlPattern("tunein://home");
        list.add(tuneIn);

        AppInfo deezer = new AppInfo("deezer.android.app");
        deezer.setUrlPattern("deezer://www.deezer.com");
        list.add(deezer);

        AppInfo spotify = new AppInfo("com.spotify.music");
        spotify.setUrlPattern("spotify://");
        list.add(spotify);

        AppInfo nba = new AppInfo("com.nbaimd.gametime.nba2011");
        nba.setUrlPattern("gametime://*");
        list.add(nba);

        AppInfo redBull = new AppInfo("com.nousguide.android.rbtv");
        redBull.setUrlPattern("redbulltv://");
        list.add(redBull);

        AppInfo mlbAtBat = new AppInfo("com.bamnetworks.mobile.android.gameday.atbat");
        mlbAtBat.setUrlPattern("mlbatbat://");
        list.add(mlbAtBat);

        AppInfo ufc = new AppInfo("com.neulion.smartphone.ufc.android");
        ufc.setUrlPattern("ufcfightpass://");
        list.add(ufc);

        AppInfo moto = new AppInfo("com.dorna.officialmotogp");
        moto.setUrlPattern("motogp://home");
        list.add(moto);

        AppInfo dazn = new AppInfo("com.dazn");
        dazn.setUrlPattern("https://open.dazn.com");
        list.add(dazn);

        AppInfo abcNews = new AppInfo("com.abc.abcnews");
        abcNews.setUrlPattern("abcnews://");
        list.add(abcNews);

        return list;
    }

    @Override
    public void connect() {
        // A second connect() while pairing or connected does nothing, so it never opens a
        // duplicate session.
        if (isConnected())
            return;

        // The casts below and in the pairing and disconnect callbacks need a
        // GoogleTVServiceConfig, so a plain config is replaced by one with the same service UUID,
        // carrying over its listener so it is still told about config changes.
        if (!(serviceConfig instanceof GoogleTVServiceConfig)) {
            ServiceConfig.ServiceConfigListener configListener = serviceConfig.getListener();

            this.serviceConfig = new GoogleTVServiceConfig(serviceConfig.getServiceUUID());
            this.serviceConfig.setListener(configListener);
        }

        String host = serviceDescription.getIpAddress();
        Context context = DiscoveryManager.getInstance().getContext();

        // With no stored secret the TV must be paired first; the remote is then opened from
        // pairingDidFinish rather than here.
        if (((GoogleTVServiceConfig) serviceConfig).getSecret() == null) {
            pairingState = PairingState.PAIRING;
            pairingSession = new PairingSession(context, host, this);

            pairingSession.start();
        } else {
            remoteSession = new GoogleTvRemote(context, host, this);

            // The state is set to CONNECTED before openConnection, so a failure reported at once
            // gets past the isConnected() check in disconnect(error). Callers are told later,
            // through remoteDidConnect, or the service is torn down through remoteDidFailConnect.
            pairingState = PairingState.CONNECTED;
            remoteSession.openConnection();
        }
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return pairingState != PairingState.INITIAL;
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    @Override
    protected void initCapabilities() {
        List<String> caps = new ArrayList<>();

        caps.add("KeyControl.Any");
        caps.add("PowerControl.Any");
        caps.add("MediaControl.Play");
        caps.add("MediaControl.Pause");
        caps.add("MediaControl.Stop");
        caps.add("MediaControl.FastForward");
        caps.add("MediaControl.Rewind");

        setCapabilities(caps);
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public PowerControl getPowerControl() {
        return this;
    }

    @Override
    public CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public CapabilityLevel getLauncherCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public CapabilityLevel getPowerControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public CapabilityLevel getPriorityLevel(Class<? extends Capability> capabilityClass) {
        // Checks each capability interface in turn; any other class is reported as not supported.
        if (capabilityClass.equals(KeyControl.class))
            return getKeyControlCapabilityLevel();
        else if (capabilityClass.equals(MediaControl.class))
            return getMediaControlCapabilityLevel();
        else if (capabilityClass.equals(PowerControl.class))
            return getPowerControlCapabilityLevel();
        else if (capabilityClass.equals(Launcher.class))
            return getPowerControlCapabilityLevel();

        return CapabilityLevel.NOT_SUPPORTED;
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        // Media controls are sent as plain key presses; as with every key method here, the
        // listener gets no result either way.
        sendKeyCode(KeyCode.PLAY);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PAUSE);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.STOP);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD);
    }

    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD);
    }

    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD);
    }

    public void instantReplay(ResponseListener<Object> listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void addDurationListener(MediaControl.DurationListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void addPlayStateListener(MediaControl.PlayStateListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void addPositionListener(MediaControl.PositionListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void removeDurationListener(MediaControl.DurationListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void removePlayStateListener(MediaControl.PlayStateListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void removePositionListener(MediaControl.PositionListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    @Override
    public ServiceSubscription<MediaControl.PlayStateListener> subscribePlayState(MediaControl.PlayStateListener listener) {
        // No subscription object is created, so callers receive null after the error is sent.
        ResponseUtil.sendError(listener, ServiceError.notSupported());

        return null;
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME);
    }

    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP);
    }

    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN);
    }

    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP);
    }

    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN);
    }

    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE);
    }

    /**
     * The listener is dropped; the key goes through the private sendKeyCode, which does nothing
     * without a remote session.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKeyCode(keyCode);
    }

    /**
     * Paired with sendReleaseKeyCode: the remote holds the key from startLongPress until
     * endLongPress with the same key code.
     */
    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        if (remoteSession == null)
            return;

        remoteSession.startLongPress(keyCode);
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        if (remoteSession == null)
            return;

        remoteSession.endLongPress(keyCode);
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.INFO);
    }

    @Override
    public void getAppList(Launcher.AppListListener listener) {
        // Always answers with the fixed catalogue, whatever is actually installed on the TV.
        ResponseUtil.sendResult(listener, APPS);
    }

    @Override
    public void getRunningApp(Launcher.RunningAppListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    @Override
    public void launchApp(String appId, Launcher.LaunchListener listener) {
        // IDs compare case-insensitively, so "COM.DAZN" finds the com.dazn entry; an ID not in the
        // catalogue gets a not-supported error rather than a launch attempt.
        Optional<AppInfo> first = APPS.stream().filter(appInfo -> matchesAppId(appId, appInfo)).findFirst();
        if (first.isPresent()) {
            launchAppWithInfo(first.get(), listener);
        } else {
            ResponseUtil.sendError(listener, ServiceError.notSupported());
        }
    }

    @Override
    public void launchAppStore(String appId, Launcher.LaunchListener listener) {

    }

    /**
     * Any URL, including app deep-link schemes, is handed to the TV as an app link; with no remote
     * session the call returns without telling the listener.
     */
    @Override
    public void launchBrowser(String url, Launcher.LaunchListener listener) {
        if (remoteSession == null)
            return;

        remoteSession.launchAppLink(url);
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    @Override
    public void launchYouTube(String contentId, Launcher.LaunchListener listener) {
        launchYouTube(contentId, 0f, listener);
    }

    @Override
    public void launchYouTube(String contentId, float startTime, Launcher.LaunchListener listener) {
        String url = "vnd.youtube://";

        if (contentId != null && !contentId.isEmpty())
            url += contentId;

        launchBrowser(url, listener);
    }

    @Override
    public void launchHulu(String contentId, Launcher.LaunchListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    @Override
    public void launchNetflix(String contentId, Launcher.LaunchListener listener) {
        // The content ID is not used; the call opens the same link that the Netflix entry in the
        // catalogue uses as its pattern.
        launchBrowser("https://www.netflix.com/title.*", listener);
    }

    @Override
    public void launchAmazonPrime(String contentId, Launcher.LaunchListener listener) {
        launchBrowser("https://app.primevideo.com", listener);
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Launcher.LaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, Launcher.LaunchListener listener) {
        // A null AppInfo, which launchApp never passes, is answered with not-supported before
        // getUrl() would be called on it.
        if (appInfo == null) {
            ResponseUtil.sendError(listener, ServiceError.notSupported());
            return;
        }

        launchBrowser(appInfo.getUrl(), listener);
    }

    @Override
    public void getAppState(LaunchSession launchSession, Launcher.AppStateListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    @Override
    public ServiceSubscription<Launcher.AppStateListener> subscribeAppState(LaunchSession launchSession, Launcher.AppStateListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());

        return null;
    }

    @Override
    public ServiceSubscription<Launcher.RunningAppListener> subscribeRunningApp(Launcher.RunningAppListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());

        return null;
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        // A code typed by the user is forwarded only while a pairing exchange is running; after
        // pairing ends or the service disconnects, it is dropped.
        if (pairingSession == null)
            return;

        pairingSession.sendCode(pairingKey);
    }

    @Override
    public void setPairingType(DeviceService.PairingType pairingType) {
        // The argument is ignored: this service only pairs with a PIN code.
        this.pairingType = DeviceService.PairingType.PIN_CODE;
    }

    @Override
    public void pairingNotifyUser() {
        // The pairing session calls this when the TV shows a code; the request is moved to the UI
        // thread so the listener can prompt the user, who answers through sendPairingKey.
        ResponseUtil.runOnUiThread(this::requestPairingCode);
    }

    @Override
    public void pairingDidStart() {}

    @Override
    public void pairingDidFinish(byte[] secret) {
        if (pairingSession != null) {
            pairingSession.cancel();
            pairingSession = null;
        }

        ((GoogleTVServiceConfig) serviceConfig).setSecret(secret);

        String host = serviceDescription.getIpAddress();
        Context context = DiscoveryManager.getInstance().getContext();

        remoteSession = new GoogleTvRemote(context, host, this);
        remoteSession.openConnection();
    }

    @Override
    public void pairingDidFail(ServiceError error) {
        // No secret is stored yet, so the next connect() pairs again.
        disconnect(error);
    }

    @Override
    public void remoteDidFailConnect(ServiceError error) {
        disconnect(error);
    }

    @Override
    public void remoteDidConnect() {
        // Callers are told the service is connected only here, once the remote link is up, not
        // when connect() returns.
        notifyConnected(true);
    }

    @Override
    public void remoteDidDisconnect(ServiceError error) {
        // The TV closing the session is handled like any other failure, through the same teardown.
        disconnect(error);
    }

    @Override
    public void remoteDidReceiveError(ServiceError error) {
        if (error != null)
            Log.d("GoogleTVV2", "Did receive error: " + error);
    }

    @Override
    public void remoteDidReceiveCurrentAppID(String id) {}

    @Override
    public void remoteDidReceivePowerStatus(PowerStatus powerStatus) {
        // Only caches the reported value; nothing is forwarded to listeners until someone calls
        // powerStatus().
        this.powerStatus = powerStatus;
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        // Off and on are sent as two different key codes, POWER and POWER_ON.
        sendKeyCode(KeyCode.POWER);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON);
    }

    @Override
    public void powerStatus(ResponseListener<PowerStatus> listener) {
        // With no listener there is nothing to report, so the cached value is not read.
        if (listener == null)
            return;

        ResponseUtil.sendResult(listener, powerStatus);
    }

    /**
     * All single key presses pass through here; with no remote session, because of pairing or
     * after a disconnect, the key is dropped without an error.
     */
    private void sendKeyCode(KeyCode keyCode) {
        if (remoteSession == null)
            return;

        remoteSession.pressKey(keyCode);
    }

    /**
     * Shared teardown for user calls and every failure callback. The isConnected() guard makes
     * repeated calls harmless, so a second failure callback after teardown does nothing.
     */
    public void disconnect(Error error) {
        if (!isConnected())
            return;

        Log.d(ResponseUtil.TAG, "Attempting to disconnect from " + serviceDescription.getIpAddress());

        // Either session may be live depending on how far connect() got, so each is closed and
        // cleared on its own.
        if (pairingSession != null) {
            pairingSession.cancel();
            pairingSession = null;
        }

        if (remoteSession != null) {
            remoteSession.disconnect();
            remoteSession = null;
        }

        // Dropping the secret makes the next connect() start pairing again. Only a TV that refused
        // the session (401) loses it; one that is off or out of reach keeps its pairing.
        if (error instanceof ServiceError && ((ServiceError) error).getCode() == 401)
            ((GoogleTVServiceConfig) serviceConfig).setSecret(null);

        // Resetting to INITIAL lets the next connect() run again; the inherited connected flag and
        // the cached power status are cleared with it.
        pairingState = PairingState.INITIAL;
        connected = false;
        powerStatus = PowerStatus.Unknown;

        // The error, which is null for a user-requested disconnect, is passed to the listener on
        // the UI thread, after all state has been reset.
        ResponseUtil.runOnUiThread(() -> notifyDisconnect(error));
    }

    private void notifyDisconnect(Error error) {
        // The listener is optional here, so a service with no listener disconnects without telling
        // anyone.
        if (listener != null)
            listener.notifyError(this, error);
    }

    private static boolean matchesAppId(String appId, AppInfo appInfo) {
        return appInfo.getId().equalsIgnoreCase(appId);
    }

    private void requestPairingCode() {
        // Runs on the UI thread via pairingNotifyUser; the listener is asked for a PIN code with
        // no extra data.
        listener.pairingRequired(this, PairingType.PIN_CODE, null);
    }

    /**
     * INITIAL means idle, PAIRING means a code exchange is under way, and CONNECTED is set just
     * before the remote is opened.
     */
    private enum PairingState {
        INITIAL,
        PAIRING,
        CONNECTED
    }

}
