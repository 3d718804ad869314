/*
 * Drives a TV as a DeviceService over a network remote protocol. connect() either runs a PIN
 * pairing session or, when the config already holds a secret, opens a remote session directly.
 * Pairing and remote callbacks come back through the PairingListener and RemoteListener methods:
 * these hand over from the pairing session to the remote session and route connection failures
 * into disconnect(Error). Supported key, media, power and launch commands become key codes or
 * launch paths on the single RemoteSession, and most are skipped while it is null. The state field
 * decides isConnected(), and commands the protocol lacks answer ServiceError.notSupported().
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

import capability.MediaControl;

import command.ServiceError;

import session.PairingSession;
import session.RemoteSession;

public class GoogleTVService extends DeviceService
  implements MediaControl, capability.KeyControl, capability.Launcher,
    capability.PowerControl, remote.PairingListener, remote.RemoteListener {

  /**
   * Built once when the class loads and shared by every instance. getAppList hands out this same
   * list and launchApp searches it in order, so the order decides which entry wins when two ids
   * match.
   */
  private static final ArrayList<core.AppInfo> apps = createAppList();

  /**
   * INITIAL means no session is open. PAIRING and CONNECTED both make isConnected() true, so in
   * either one connect() does nothing and disconnect(Error) goes ahead.
   */
  private ConnectionState state = ConnectionState.INITIAL;
  /**
   * Open only from a connect() without a secret until pairingDidFinish or disconnect(Error) closes
   * it. sendPairingKey forwards PINs only while this is non-null.
   */
  private PairingSession pairingRemote;
  /**
   * Target of every key and launch command. It is created in connect() or pairingDidFinish and set
   * back to null by disconnect(Error).
   */
  private RemoteSession remote;


  /**
   * The config may be any ServiceConfig; connect() swaps it for a GoogleTVServiceConfig before it
   * is first cast.
   */
  public GoogleTVService(ServiceDescription description,
                         ServiceConfig serviceConfig) {
    super(description, serviceConfig);
  }

  public static DiscoveryFilter discoveryFilter() {
    // Discovery reports matches for this mDNS service type under the id string given first.
    return new DiscoveryFilter("GoogleTVV1","_androidtvremote._tcp.local.");
  }

  /**
   * Each entry pairs the id that launchApp compares with a launch path in package/activity form,
   * which is what RemoteSession.launchApp receives. A path whose activity starts with a dot names
   * that activity relative to the package. The id and the package in the path need not be the same
   * string, and only the path is ever sent.
   */
  private static ArrayList<core.AppInfo> createAppList() {
    ArrayList<core.AppInfo> ret = new ArrayList<>();
    core.AppInfo app = new core.AppInfo("com.netflix.ninja");
    app.setLaunchPath("com.netflix.ninja/.MainActivity");
    ret.add(app);

    app = new core.AppInfo("com.google.android.youtube.tv");
    app.setLaunchPath("com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity");
    ret.add(app);

    app = new core.AppInfo("com.amazon.amazonvideo.livingroom");
    app.setLaunchPath("com.amazon.amazonvideo.livingroom/com.amazon.ignition.IgnitionActivity");
    ret.add(app);

    app = new core.AppInfo("com.apple.atve.androidtv.appletv");
    app.setLaunchPath("com.apple.atve.androidtv.appletv/.MainActivity");
    ret.add(app);

    app = new core.AppInfo("tv.twitch.android.app");
    app.setLaunchPath("tv.twitch.android.app/tv.twitch.starshot64.app.StarshotActivity");
    ret.add(app);

    app = new core.AppInfo("tunein.player");
    app.setLaunchPath("tunein.player/tunein.ui.activities.TuneInHomeActivity");
    ret.add(app);

    app = new core.AppInfo("deezer.android.app");
    app.setLaunchPath("deezer.android.tv/com.deezer.android.tv.ui.feature.launch.LauncherActivityTv");
    ret.add(app);

    app = new core.AppInfo("com.spotify.music");
    app.setLaunchPath("com.spotify.tv.android/.SpotifyTVActivity");
    ret.add(app);

    app = new core.AppInfo("com.nbaimd.gametime.nba2011");
    app.setLaunchPath("com.nbaimd.gametime.nba2011/com.nba.tv.ui.splash.SplashActivity");
    ret.add(app);

    app = new core.AppInfo("com.nousguide.android.rbtv");
    app.setLaunchPath("com.nousguide.android.rbtv/com.redbull.launch.SplashActivity");
    ret.add(app);

    app = new core.AppInfo("com.bamnetworks.mobile.android.gameday.atbat");
    app.setLaunchPath("com.bamnetworks.mobile.android.gameday.atbat/mlb.atbat.activity.MainActivity");
    ret.add(app);

    app = new core.AppInfo("com.neulion.smartphone.ufc.android");
    app.setLaunchPath("com.neulion.smartphone.ufc.android/com.dicetv.MainActivity");
    ret.add(app);

    app = new core.AppInfo("com.dorna.officialmotogp");
    app.setLaunchPath("com.dorna.officialmotogp/com.dorna.motogpapp.ui.view.tv.splash.SplashTVActivity");
    ret.add(app);

    app = new core.AppInfo("com.dazn");
    app.setLaunchPath("com.dazn/com.dazn.MainActivity");
    ret.add(app);

    app = new core.AppInfo("com.abc.abcnews");
    app.setLaunchPath("com.abc.abcnews/com.disney.datg.android.androidtv.splash.AbcNewsSplashScreenActivity");
    ret.add(app);

    return ret;
  }

  /**
   * Case-insensitive, so an id that differs only in letter case still finds the entry. A null
   * appId yields false.
   */
  private static boolean matchesAppId(final String appId, final core.AppInfo appInfo) {
    return appInfo.getId().equalsIgnoreCase(appId);
  }

  /**
   * Posted to the UI thread by pairingNotifyUser. The listener is asked for a PIN of type
   * PIN_CODE, which has to come back through sendPairingKey.
   */
  private void showPinCode() {
    listener.onPairingRequired(this, PairingType.PIN_CODE, null);
  }

  /**
   * Posted from remoteDidConnect, so the base class learns of the connection only once the remote
   * session is up, not when connect() sets state.
   */
  private void notifyConnected() {
    setConnected(true);
  }

  private void notifyFailure(Error error) {
    // The field is read once into a local, so the null check and the call use the same listener
    // even if the field changes in between.
    final Listener listener = this.listener;
    if (listener != null) {
      listener.onError(this, error);
    }
  }

  /**
   * These listener methods answer notSupported at once and keep no reference; the matching remove
   * methods do the same.
   */
  public void addDurationListener(MediaControl.DurationListener durationListener) {
    core.ResponseUtil.sendError(durationListener, ServiceError.notSupported());
  }

  public void addPlayStateListener(MediaControl.PlayStateListener playStateListener) {
    core.ResponseUtil.sendError(playStateListener, ServiceError.notSupported());
  }

  public void addPositionListener(MediaControl.PositionListener positionListener) {
    core.ResponseUtil.sendError(positionListener, ServiceError.notSupported());
  }

  /**
   * Like each key method here, this ignores responseListener and sends through
   * sendKeyCode(KeyCode), which does nothing while no remote session exists.
   */
  @Override
  public void back(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.BACK);
  }

  public void channelDown(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.CHANNEL_DOWN);
  }

  public void channelUp(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.CHANNEL_UP);
  }

  @Override
  public void closeApp(session.LaunchSession launchSession, listeners.ResponseListener<Object> responseListener) {
    core.ResponseUtil.sendError(responseListener, ServiceError.notSupported());
  }

  @Override
  public void connect() {
    // This also returns while pairing, because isConnected() only tests for INITIAL, so a second
    // call cannot start a second session.
    if (isConnected()) { return; }
    // Later steps cast serviceConfig to GoogleTVServiceConfig to read and store the secret. A
    // config of another type is replaced by a new one that keeps only its UUID and listener.
    if (!(this.serviceConfig instanceof GoogleTVServiceConfig)) {
      ServiceConfig.ServiceConfigListener configListener = this.serviceConfig.getListener();
      this.serviceConfig = new GoogleTVServiceConfig(this.serviceConfig.getServiceUUID());
      this.serviceConfig.setListener(configListener);
    }

    String serviceAddress = serviceDescription.getIpAddress();
    // Both session types need an Android Context, taken from the DiscoveryManager singleton.
    Context context = DiscoveryManager.getInstance().getContext();

    // Without a stored secret the device has to be paired first
    if (((GoogleTVServiceConfig) serviceConfig).getSecret() == null) {
      // Set before start() so isConnected() is already true when a pairing callback arrives.
      // Otherwise disconnect(Error), called from pairingDidFail, would return early and leave the
      // pairing session open.
      state = ConnectionState.PAIRING;
      pairingRemote = new PairingSession(context, serviceAddress, this);
      pairingRemote.start();
    } else {
      // Marked CONNECTED before connect() for the same reason. setConnected(true) happens only
      // later, in remoteDidConnect.
      state = ConnectionState.CONNECTED;
      remote = new RemoteSession(context, serviceAddress, this);
      remote.connect();
    }
  }

  @Override
  public void disconnect() {
    // With a null error the 401 check fails, so the stored secret survives and the next connect()
    // skips pairing.
    disconnect(null);
  }

  @Override
  public void down(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.KEY_DOWN);
  }

  public void fastForward(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.FAST_FORWARD);
  }

  public void getAppList(final capability.Launcher.AppListListener appListListener) {
    // Always succeeds with the shared static list, whatever the connection state.
    core.ResponseUtil.sendResult(appListListener, apps);
  }

  public void getAppState(session.LaunchSession launchSession, final capability.Launcher.AppStateListener appStateListener) {
    core.ResponseUtil.sendError(appStateListener, ServiceError.notSupported());
  }

  /**
   * The service itself implements each capability interface, so these getters return this.
   */
  public capability.KeyControl getKeyControl() {
    return this;
  }

  public capability.Capability.CapabilityLevel getKeyControlCapabilityLevel() {
    return capability.Capability.CapabilityLevel.HIGH;
  }

  public capability.Launcher getLauncher() {
    return this;
  }

  public capability.Capability.CapabilityLevel getLauncherCapabilityLevel() {
    return capability.Capability.CapabilityLevel.HIGH;
  }

  public MediaControl getMediaControl() {
    return this;
  }

  public capability.Capability.CapabilityLevel getMediaControlCapabilityLevel() {
    return capability.Capability.CapabilityLevel.HIGH;
  }

  public capability.PowerControl getPowerControl() {
    return this;
  }

  public capability.Capability.CapabilityLevel getPowerControlCapabilityLevel() {
    return capability.Capability.CapabilityLevel.HIGH;
  }

  @Override
  public capability.Capability.CapabilityLevel getPriorityLevel(Class<? extends capability.Capability> clazz) {
    // Compared with equals, so only these four exact interfaces rate HIGH. A subinterface or any
    // other class gets NOT_SUPPORTED.
    if (clazz.equals(capability.KeyControl.class)) {
      return getKeyControlCapabilityLevel();
    } else if (clazz.equals(MediaControl.class)) {
      return getMediaControlCapabilityLevel();
    } else if (clazz.equals(capability.PowerControl.class)) {
      return getPowerControlCapabilityLevel();
    } else if (clazz.equals(capability.Launcher.class)) {
      return getLauncherCapabilityLevel();
    }
    return capability.Capability.CapabilityLevel.NOT_SUPPORTED;
  }

  public void getRunningApp(final capability.Launcher.RunningAppListener runningAppListener) {
    core.ResponseUtil.sendError(runningAppListener, ServiceError.notSupported());
  }

  @Override
  public void home(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.HOME);
  }

  public void info(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.INFO);
  }

  public void instantReplay(listeners.ResponseListener<Object> responseListener) {
    core.ResponseUtil.sendError(responseListener, ServiceError.notSupported());
  }

  @Override
  public boolean isConnectable() {
    return true;
  }

  @Override
  public boolean isConnected() {
    // Based on state alone, so this is true while pairing and before remoteDidConnect fires.
    return state != ConnectionState.INITIAL;
  }

  @Override
  public void launchAmazonPrime(String contentId, final capability.Launcher.LaunchListener launchListener) {
    // contentId is ignored and launchListener is never called. Only the fixed launch path is sent,
    // the same one the app list holds for this app, and nothing happens without a session.
    if (remote == null) { return; }
    remote.launchApp("com.amazon.amazonvideo.livingroom/com.amazon.ignition.IgnitionActivity");
  }

  public void launchApp(final String appId, final capability.Launcher.LaunchListener launchListener) {
    // Searches the static list linearly and launches the first case-insensitive id match. An
    // unknown id answers notSupported without touching the session.
    Optional<core.AppInfo> optional = apps.stream()
        .filter(appInfo -> matchesAppId(appId, appInfo))
        .findFirst();

    if (optional.isPresent()) {
      launchAppWithInfo(optional.get(), launchListener);
    } else {
      core.ResponseUtil.sendError(launchListener, ServiceError.notSupported());
    }
  }

  public void launchAppStore(String appId, final capability.Launcher.LaunchListener launchListener) {
    core.ResponseUtil.sendError(launchListener, ServiceError.notSupported());
  }

  public void launchAppWithInfo(final core.AppInfo appInfo, final capability.Launcher.LaunchListener launchListener) {
    launchAppWithInfo(appInfo, null, launchListener);
  }

  public void launchAppWithInfo(final core.AppInfo appInfo, Object params, final capability.Launcher.LaunchListener launchListener) {
    // Unlike the fixed-app launchers, a missing session is reported here as notSupported. params
    // is not used, and on success launchListener is not called.
    if (appInfo == null || remote == null) {
      core.ResponseUtil.sendError(launchListener, ServiceError.notSupported());
      return;
    }
    String launchPath = appInfo.getLaunchPath();
    remote.launchApp(launchPath);
  }

  public void launchBrowser(String url, final capability.Launcher.LaunchListener launchListener) {
    core.ResponseUtil.sendError(launchListener, ServiceError.notSupported());
  }

  public void launchHulu(String contentId, final capability.Launcher.LaunchListener launchListener) {
    core.ResponseUtil.sendError(launchListener, ServiceError.notSupported());
  }

  @Override
  public void launchNetflix(String contentId, final capability.Launcher.LaunchListener launchListener) {
    if (remote == null) { return; }
    // As with the other fixed launchers, contentId is not forwarded and the listener is not
    // called.
    remote.launchApp("com.netflix.ninja/.MainActivity");
  }

  @Override
  public void launchYouTube(String contentId, final capability.Launcher.LaunchListener launchListener) {
    // Delegates with a start time of 0. The three-argument form ignores the start time as well as
    // contentId.
    launchYouTube(contentId, 0, launchListener);
  }

  public void launchYouTube(String contentId, float startTime, final capability.Launcher.LaunchListener launchListener) {
    if (remote == null) { return; }
    remote.launchApp("com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity");
  }

  @Override
  public void left(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.KEY_LEFT);
  }

  @Override
  protected void setCapabilities() {
    // The key-driven media commands are advertised alongside any key or power command. Seek, the
    // media listeners and the subscriptions, which answer notSupported, are not in this list.
    List<String> caps = new ArrayList<String>();
    caps.add("KeyControl.Any");
    caps.add("PowerControl.Any");

    caps.add("MediaControl.Play");
    caps.add("MediaControl.Pause");

    caps.add("MediaControl.Stop");
    caps.add("MediaControl.FastForward");
    caps.add("MediaControl.Rewind");

    addCapabilities(caps);
  }

  public void next(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.SKIP_FORWARD);
  }

  @Override
  public void ok(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.CONFIRM);
  }

  @Override
  public void pairingDidFail(command.ServiceError error) {
    // Goes through disconnect(Error), so the pairing session is closed and state returns to
    // INITIAL. A 401 error also clears any stored secret.
    disconnect(error);
  }

  @Override
  public void pairingDidFinish(byte[] secret) {
    // The pairing session is closed first, so sendPairingKey stops forwarding PINs. The secret is
    // stored before the remote session opens, so a later connect() skips pairing. state stays
    // PAIRING here, and isConnected() is true either way.
    if (pairingRemote != null) {
      pairingRemote.close();
      pairingRemote = null;
    }
    ((GoogleTVServiceConfig) serviceConfig).setSecret(secret);
    String serviceAddress = serviceDescription.getIpAddress();
    Context context = DiscoveryManager.getInstance().getContext();
    remote = new RemoteSession(context, serviceAddress, this);
    remote.connect();
  }

  @Override
  public void pairingDidStart() {}

  @Override
  public void pairingNotifyUser() {
    // Posted to the UI thread, where showPinCode asks the listener for the PIN.
    core.ResponseUtil.runOnUiThread(this::showPinCode);
  }

  public void pause(listeners.ResponseListener<Object> listener) {
    sendKeyCode(capability.KeyCode.PAUSE);
  }

  public void play(listeners.ResponseListener<Object> listener) {
    sendKeyCode(capability.KeyCode.PLAY);
  }

  @Override
  public void powerOff(listeners.ResponseListener<Object> responseListener) {
    // powerOff sends POWER while powerOn sends the distinct POWER_ON code.
    sendKeyCode(capability.KeyCode.POWER);
  }

  @Override
  public void powerOn(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.POWER_ON);
  }

  @Override
  public void powerStatus(final listeners.ResponseListener<capability.PowerControl.PowerStatus> responseListener) {
    core.ResponseUtil.sendError(responseListener, ServiceError.notSupported());
  }

  public void previous(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.SKIP_BACKWARD);
  }

  @Override
  public void remoteDidConnect() {
    // Only here does the base class get setConnected(true), and it runs on the UI thread.
    core.ResponseUtil.runOnUiThread(this::notifyConnected);
  }

  @Override
  public void remoteDidDisconnect(command.ServiceError error) {
    // Any drop of the remote session resets the state to INITIAL. With code 401 the secret is also
    // cleared, so the next connect() pairs again.
    disconnect(error);
  }

  @Override
  public void remoteDidFailConnect(command.ServiceError error) {
    disconnect(error);
  }

  @Override
  public void remoteDidReceiveCurrentAppID(String appId) {}

  @Override
  public void remoteDidReceiveError(command.ServiceError error) {
    // Errors here are only logged, under the same tag string the discovery filter uses. The
    // session stays open and no listener is told.
    if (error != null) {
      Log.d("GoogleTVV1", "Did receive error: "  + error);
    }
  }

  @Override
  public void remoteDidReceivePowerStatus(capability.PowerControl.PowerStatus powerStatus) {}

  public void removeDurationListener(MediaControl.DurationListener durationListener) {
    core.ResponseUtil.sendError(durationListener, ServiceError.notSupported());
  }

  public void removePlayStateListener(MediaControl.PlayStateListener playStateListener) {
    core.ResponseUtil.sendError(playStateListener, ServiceError.notSupported());
  }

  public void removePositionListener(MediaControl.PositionListener positionListener) {
    core.ResponseUtil.sendError(positionListener, ServiceError.notSupported());
  }

  public void rewind(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.REWIND);
  }

  @Override
  public void right(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.KEY_RIGHT);
  }

  public void seek(long position, listeners.ResponseListener<Object> responseListener) {
    core.ResponseUtil.sendError(responseListener, ServiceError.notSupported());
  }

  @Override
  public void sendKeyCode(capability.KeyCode keyCode, listeners.ResponseListener<Object> responseListener) {
    // The public form ignores responseListener and delegates to the private overload.
    sendKeyCode(keyCode);
  }

  private void sendKeyCode(capability.KeyCode keyCode) {
    // Does nothing while remote is null, that is before a remote session opens or after
    // disconnect, and callers get no error back.
    if (remote == null) { return; }
    remote.sendKeyCode(keyCode);
  }

  @Override
  public void sendPairingKey(String pin) {
    // Valid only while pairing, between pairingNotifyUser and pairingDidFinish; pairingRemote is
    // null at any other time, and a PIN sent then is dropped.
    if (pairingRemote == null) { return; }
    pairingRemote.sendPairingCode(pin);
  }

  public void sendPressKeyCode(capability.KeyCode keyCode, listeners.ResponseListener<Object> responseListener) {
    // Press and release go out as separate calls, so a held key stays pressed until
    // sendReleaseKeyCode is called. Both are skipped without a session.
    if (remote == null) { return; }
    remote.pressKeyCode(keyCode);
  }

  public void sendReleaseKeyCode(capability.KeyCode keyCode, listeners.ResponseListener<Object> responseListener) {
    if (remote == null) { return; }
    remote.releaseKeyCode(keyCode);
  }

  // Only PIN code pairing is supported, whatever type is requested
  @Override
  public void setPairingType(PairingType pairingType) {
    this.pairingType = PairingType.PIN_CODE;
  }

  public void stop(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.STOP);
  }

  /**
   * Reports notSupported to the listener and returns null, so callers get no subscription object.
   * The other two subscribe methods do the same.
   */
  public command.ServiceSubscription<capability.Launcher.AppStateListener> subscribeAppState(session.LaunchSession launchSession, final capability.Launcher.AppStateListener listener) {
    core.ResponseUtil.sendError(listener, ServiceError.notSupported());
    return null;
  }

  public command.ServiceSubscription<MediaControl.PlayStateListener> subscribePlayState(final MediaControl.PlayStateListener listener) {
    core.ResponseUtil.sendError(listener, ServiceError.notSupported());
    return null;
  }

  public command.ServiceSubscription<capability.Launcher.RunningAppListener> subscribeRunningApp(final capability.Launcher.RunningAppListener runningAppListener) {
    core.ResponseUtil.sendError(runningAppListener, ServiceError.notSupported());
    return null;
  }

  @Override
  public void up(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.KEY_UP);
  }

  public void volumeDown(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.VOLUME_DOWN);
  }

  public void volumeMute(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.MUTE);
  }

  public void volumeUp(listeners.ResponseListener<Object> responseListener) {
    sendKeyCode(capability.KeyCode.VOLUME_UP);
  }

  /**
   * Only connect() sets PAIRING or CONNECTED, and only disconnect(Error) returns the state to
   * INITIAL.
   */
  private enum ConnectionState {
    INITIAL,
    PAIRING,
    CONNECTED
  }

  /**
   * Does nothing when already INITIAL. Closes whichever sessions exist, clears the secret only
   * when the TV refused the session, then resets the state. The listener is notified last, on the UI
   * thread, even when error is null.
   */
  public void disconnect(Error error) {
    if (!isConnected()) { return; }

    Log.d(core.ResponseUtil.TAG, "Attempting to disconnect from " + serviceDescription.getIpAddress());

    // The pairing session is closed first, then the remote session. Each is set to null so the
    // command methods see no session afterwards.
    if (pairingRemote != null) {
      pairingRemote.close();
      pairingRemote = null;
    }
    if (remote != null) {
      remote.disconnect();
      remote = null;
    }
    // A TV that refused the session (401) invalidates the stored pairing secret; one that is off
    // or out of reach keeps it.
    if (error instanceof ServiceError && ((ServiceError) error).getCode() == 401) {
      ((GoogleTVServiceConfig) serviceConfig).setSecret(null);
    }
    // Going back to INITIAL lets the next connect() start over and makes repeated disconnects
    // return early.
    state = ConnectionState.INITIAL;
    connected = false;
    // The lambda captures error, so the listener gets the same value even though the call runs
    // later on the UI thread.
    core.ResponseUtil.runOnUiThread(() -> notifyFailure(error));
  }
}
