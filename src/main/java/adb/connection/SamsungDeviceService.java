/*
 * Controls a TV over two channels: plain HTTP requests for PIN pairing, closing the PIN page and
 * launching apps, and a RemoteSocket for remote-control keys and TV events. connect() picks a path
 * from the model series. PIN-pairing models walk steps 0 to 3 of the pairing service, with each
 * step's reply feeding the next, and only then open the socket. Other models open the socket
 * directly. The HTTP exchange itself happens in sendHttpCommand, which sendCommand runs
 * asynchronously. pairingState guards connect() against re-entry, and socket callbacks are passed
 * to listeners on the UI thread.
 */
package adb.connection;

import android.util.Log;

import capability.Capability;
import capability.Capability.CapabilityLevel;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.Launcher.AppListListener;
import capability.Launcher.LaunchListener;
import capability.MediaControl;
import capability.MouseControl;
import capability.PowerControl;
import capability.PowerControl.PowerStatus;
import capability.TextInputControl;
import capability.TextInputControl.TextInputListener;

import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import command.ServiceCommand;
import command.ServiceError;

import core.AppInfo;
import core.ResponseUtil;
import core.TextInputStatus;

import http.HttpRequest;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import listeners.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import samsung.ModelSeries;
import samsung.RemoteKey;
import samsung.RemoteSocket;
import samsung.RemoteSocketFactory;
import samsung.SmartViewListener;

import session.LaunchSession;

public class SamsungDeviceService extends DeviceService implements PowerControl, KeyControl, TextInputControl, MouseControl, MediaControl, Launcher, SmartViewListener {
	/**
	 * Builds the client payloads for pairing steps 1 and 2 and derives step 3's session data from
	 * the step-2 reply. It is also exposed through getPairingApi.
	 */
	private SecurePairingApi pairingApi = new SecurePairingApi();
	/**
	 * Null until connectWebSocket creates it. It is set back to null on disconnect, permission
	 * denial or popup dismissal. While it is null, sendRemoteKey drops keys without reporting
	 * anything.
	 */
	private RemoteSocket connection;
	/**
	 * Each listener here is called for every text input and keyboard status. disconnectInternal is
	 * the only place that clears them.
	 */
	private ArrayList<TextInputListener> textInputListeners = new ArrayList<>();
	/**
	 * Listeners waiting for the next app list. notifyListSuccess clears them after one delivery,
	 * so each listener hears about one list at most.
	 */
	private ArrayList<AppListListener> appListListeners = new ArrayList<>();

	/**
	 * Progress of the connect and pairing flow. connect() proceeds only from INITIAL; any other
	 * value makes it log and return.
	 */
	private enum PairingState {
		NONE,
		INITIAL,
		CONNECTING,
		PAIRING,
		PAIRED,
		DISCONNECTING
	};

	/**
	 * Starts at INITIAL so the first connect() is allowed. cancelPairing, disconnectInternal,
	 * onPopupDismissed and onPermissionDenied all set it back to INITIAL.
	 */
	private PairingState pairingState = PairingState.INITIAL;

	/**
	 * Reports the disconnect with a null error. disconnectInternal calls it on the UI thread.
	 */
	private void notifyDisconnected() {
		if (listener != null) {
			listener.onDisconnect(this, null);
		}
	}

	/**
	 * Re-announces that pairing is needed, using the pairingType that setServiceDescription chose.
	 */
	private void notifyPairingStateChanged() {
		if (listener != null) {
			listener.onPairingRequired(this, pairingType, null);
		}
	}

	private void notifyTextInputSuccess(TextInputStatus status) {
		for (TextInputListener listener : textInputListeners) {
			listener.onSuccess(status);
		}
	}

	/**
	 * Delivers one app list to every waiting listener and then empties the list, so the next list
	 * reaches only listeners added after this one.
	 */
	private void notifyListSuccess(List apps) {
		for (AppListListener listener : appListListeners) {
			listener.onSuccess(apps);
		}

		appListListeners.clear();
	}

	private void notifyKeyboardSuccess(TextInputStatus status) {
		for(TextInputListener listener : textInputListeners) {
			listener.onSuccess(status);
		}
	}

	/**
	 * Reports the refusal and then drops the socket, so a later connect() creates a fresh one.
	 * onPermissionDenied runs this on the UI thread.
	 */
	private void handlePermissionDenied() {
		if (listener != null) {
			Error error = new Error("User has not granted permission to connect");
			listener.onConnectionFailure(this, error);
		}

		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Same teardown as handlePermissionDenied, differing only in the failure message.
	 */
	private void handlePopupDismissed() {
		if (listener != null) {
			Error error = new Error("User has dismissed connect popup by pressing exit button or by any other reason like timeout");
			listener.onConnectionFailure(this, error);
		}

		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Runs one ServiceCommand as a blocking HTTP request and reports the outcome through its
	 * listener. Only status 200 is success, and it passes the response body as a string. Any other
	 * status becomes ServiceError.fromCode(code), and an IOException becomes an error with code 0.
	 * The method is static, so it reads no service state.
	 */
	private static void sendHttpCommand(ServiceCommand command) {
		Object payload = command.getPayload();

		try {
			HttpRequest request = HttpRequest.create(URI.create(command.getTarget()));

			// Commands with no payload, such as the step-0 GET or the PIN page DELETE, go out with
			// no body and no JSON headers.
			if (payload != null) {
				request.setBody(payload.toString());
				request.setHeader("Content-Type", "application/json");
				request.setHeader("Content-Length", String.valueOf(payload.toString().length()));
			}

            // A method name other than these four sets no method here, so HttpRequest's own
            // default is used.
            if (command.getHttpMethod().equalsIgnoreCase("POST"))
                request.setMethod(HttpRequest.HttpMethod.POST);
            else if (command.getHttpMethod().equalsIgnoreCase("DELETE"))
                request.setMethod(HttpRequest.HttpMethod.DELETE);
            else if (command.getHttpMethod().equalsIgnoreCase("GET"))
                request.setMethod(HttpRequest.HttpMethod.GET);
            else if (command.getHttpMethod().equalsIgnoreCase("PUT"))
                request.setMethod(HttpRequest.HttpMethod.PUT);

            request.execute();

            int code = request.getResponseCode();
            // A 201 or 204 reply therefore reaches the listener as an error.
            if (code == 200) {
                ResponseUtil.sendSuccess(command.getResponseListener(), request.getResponseString());
            } else {
                ResponseUtil.sendError(command.getResponseListener(), ServiceError.fromCode(code));
            }

        } catch (IOException e) {
            e.printStackTrace();
            ResponseUtil.sendError(command.getResponseListener(), new ServiceError(0, e.getMessage(), null));
		}
	}

	/**
	 * Second pairing step. It turns the TV's step-1 reply and the PIN into the step-2 payload and
	 * POSTs it, and the step-2 reply goes on to completePairing. A null or empty step-1 reply is
	 * treated as a network failure and cancels pairing before any request is made.
	 */
	private void sendPairingStep2(String responseData, final String pinCode) {
		if(responseData == null || responseData.length() == 0) {
			if(listener != null) {
				Error error = new Error("Network error occurred during pairing");
				listener.onConnectionFailure(this, error);
			}
			cancelPairing();
			return;
		}

		pairingState = PairingState.PAIRING;

		ResponseListener<Object> clientStep2Listener = new ResponseListener<Object>() {
			@Override
			public void onError(ServiceError error) {
				if(listener != null) {
					Error failure = new Error("Network error occurred during pairing");
					listener.onConnectionFailure(SamsungDeviceService.this, failure);
				}
				cancelPairing();
			}

			@Override
			public void onSuccess(Object object) {
				String step2Reply = (String) object;
                completePairing(step2Reply, pinCode);
            }
		};
		
		String uri = buildPairingUrl("2");
		// Backslashes are stripped before the pairing API reads the reply, so an escaped {\"k\":1}
		// arrives as {"k":1}.
		String step1Reply = responseData.replace("\\", "");
		String payload = pairingApi.clientstep2(step1Reply, pinCode);

        ServiceCommand command = new ServiceCommand(this, uri, payload, clientStep2Listener);
        command.setHttpMethod("POST");
        command.send();
	}

	/**
	 * Final pairing step. It derives the session from the step-2 reply and stores the session ID,
	 * the session key and the PIN (as the pairing key) in the SamsungServiceConfig. It then marks
	 * the state PAIRED and opens the socket. A missing session_key or session_id throws
	 * JSONException, which is handled like a network error and cancels pairing.
	 */
	private void completePairing(String data, String pinCode) {
		if (data == null || data.length() == 0) {
			if (listener != null) {
				Error error = new Error("Network error occurred during pairing");
				listener.onConnectionFailure(this, error);
			}
			cancelPairing();
			return;
		}

		pairingState = PairingState.PAIRING;

		// The PIN page is closed before parsing, so it closes even when the parse below fails.
		stopPinPage();

		String session = data.replace("\\", "");
		String clientStep3 = pairingApi.clientstep3(session);

		try {
			JSONObject step3data = new JSONObject(clientStep3);
			String sessionKey = step3data.getString("session_key");
			String sessionID = step3data.getString("session_id");
			// The cast holds because connect() has already replaced any other config type with a
			// SamsungServiceConfig before pairing starts.
			SamsungServiceConfig samsungServiceConfig = (SamsungServiceConfig) this.serviceConfig;
			samsungServiceConfig.setSessionID(sessionID);
			samsungServiceConfig.setSessionKey(sessionKey);
			samsungServiceConfig.setPairingKey(pinCode);
			pairingState = PairingState.PAIRED;
			connectWebSocket();
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null) {
				Error error = new Error("Network error occurred during pairing");
				listener.onConnectionFailure(this, error);
			}
			cancelPairing();
		}
	}

	// Closes the PIN page shown on the TV
	private void stopPinPage() {
		// Uses the same host and port 8080 as the pairing URLs. The command has no listener, so
		// its outcome is not reported.
		String uri = "http://" + getServiceDescription().getIpAddress() + ":8080/ws/apps/CloudPINPage/run";
        ServiceCommand command = new ServiceCommand(this, uri, null, null);
        command.setHttpMethod("DELETE");
        command.send();
	}

	/**
	 * Wraps one key code with the socket's message builder and sends it. Without a socket, the key
	 * is dropped.
	 */
	private void sendRemoteKey(String key) {
		if (connection == null) {
			return;
		}

		Object payload = connection.getMessageBuilder().build(key);
		connection.send(payload);
	}

	/**
	 * Step 0 of PIN pairing: a GET that asks the TV to start its pairing service. On success, the
	 * listener is told a PIN is needed, and the PIN comes back through sendPairingKey. The state
	 * moves to CONNECTING first, so a repeated connect() is ignored meanwhile.
	 */
	private void requestPairingStart() {
		pairingState = PairingState.CONNECTING;
		ResponseListener<Object> pairingStartListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {
				if(listener != null) {
					Error failure = new Error("Network error occurred during sending PIN code. Pairing service is not running yet");
					listener.onConnectionFailure(SamsungDeviceService.this, failure);
				}
				cancelPairing();
            }

            @Override
            public void onSuccess(Object o) {
				if(listener != null) {
					listener.onPairingRequired(SamsungDeviceService.this, pairingType, null);
				}
			}
		};
		
		String uri = buildPairingUrl("0");
        ServiceCommand command = new ServiceCommand(this, uri, null, pairingStartListener);
        command.setHttpMethod("GET");
        command.send();
	}

	// URL of the given step of the TV's PIN pairing service
	private String buildPairingUrl(String step) {
		ServiceDescription serviceDescription = getServiceDescription();
        return "http://" + serviceDescription.getIpAddress() + ":8080/ws/pairing?step=" + step + "&app_id=YOUR_APP_ID&device_id=" + ResponseUtil.getDeviceId();
    }

	/**
	 * Creates the socket on first use and registers this service for its callbacks. An existing
	 * socket that is already connected is left alone, and an existing one that is not connected is
	 * told to connect again.
	 */
	private void connectWebSocket() {
		if (connection == null) {
			connection = RemoteSocketFactory.getInstance().create(this);
            connection.setListener(this);
        } else if (connection.isConnected()) {
			return;
		}

		connection.connect();
	}

	/**
	 * SamsungDeviceServiceSubclass's implicit constructor reaches this one, which hands the
	 * superclass a null description.
	 */
	protected SamsungDeviceService() {
		super(null);
	}

	/** The constructor the discovery library calls. */
	public SamsungDeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
		super(serviceDescription, serviceConfig);
	}

	public SecurePairingApi getPairingApi() {
		return pairingApi;
	}

	/**
	 * The socket has already closed, so passing true skips calling disconnect on it while still
	 * notifying listeners and resetting state.
	 */
	@Override
	public void onSocketClosed() {
		disconnectInternal(true);
	}

	public CapabilityLevel getPowerControlCapabilityLevel() {
		return CapabilityLevel.HIGH;
	}

	public CapabilityLevel getMouseControlCapabilityLevel() {
		return CapabilityLevel.HIGH;
	}

	public CapabilityLevel getTextInputControlCapabilityLevel() {
		return CapabilityLevel.HIGH;
	}

	public CapabilityLevel getKeyControlCapabilityLevel() {
		return CapabilityLevel.HIGH;
	}

	public CapabilityLevel getMediaControlCapabilityLevel() {
		return CapabilityLevel.HIGH;
	}

	public CapabilityLevel getLauncherCapabilityLevel() {
		return CapabilityLevel.HIGH;
	}

	/**
	 * Compares the exact interface class. MouseControl.class yields HIGH, for example, while any
	 * class not tested here yields NOT_SUPPORTED.
	 */
	@Override
	public CapabilityLevel getPriorityLevel(Class<? extends Capability> capabilityClass) {
		if (capabilityClass.equals(MouseControl.class)) {
			return getMouseControlCapabilityLevel();
		}
		if (capabilityClass.equals(TextInputControl.class)) {
			return getTextInputControlCapabilityLevel();
		}
		if (capabilityClass.equals(PowerControl.class)) {
			return getPowerControlCapabilityLevel();
		}
		if (capabilityClass.equals(KeyControl.class)) {
			return getKeyControlCapabilityLevel();
		}
		if (capabilityClass.equals(MediaControl.class)) {
			return getMediaControlCapabilityLevel();
		}
		if (capabilityClass.equals(Launcher.class)) {
			return getLauncherCapabilityLevel();
		}
		return CapabilityLevel.NOT_SUPPORTED;
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	/**
	 * Closes the PIN page and blanks all three stored pairing values, so the next connect()
	 * requests a new PIN instead of replaying the old key. It then returns the state to INITIAL.
	 * The cast relies on connect() having installed a SamsungServiceConfig.
	 */
	@Override
	public void cancelPairing() {
		stopPinPage();
		SamsungServiceConfig serviceConfig = (SamsungServiceConfig) this.serviceConfig;
		serviceConfig.setSessionID("");
		serviceConfig.setSessionKey("");
		serviceConfig.setPairingKey("");
		pairingState = PairingState.INITIAL;
	}

	@Override
	public void connect() {
		// A second call during PIN entry, while the state is CONNECTING, is logged and ignored
		// here.
		if (pairingState != PairingState.INITIAL) {
			Log.w(ResponseUtil.TAG, "already connecting; not trying to connect again: " + this.pairingState);
			return;
		}

		// Swaps a generic config for a SamsungServiceConfig with the same UUID and keeps its
		// listener, so pairing results have somewhere to be stored.
		if (!(this.serviceConfig instanceof SamsungServiceConfig)) {
			ServiceConfig.ServiceConfigListener listener = this.serviceConfig.getListener();
			this.serviceConfig = new SamsungServiceConfig(this.serviceConfig.getServiceUUID());
			this.serviceConfig.setListener(listener);
		}

		ModelSeries series = ModelSeries.fromModelName(getServiceDescription().getModelName());
		if (ModelSeries.usesPinPairing(series)) {
			SamsungServiceConfig config = (SamsungServiceConfig) this.serviceConfig;
			String pairingKey = config.getPairingKey();
			// A pairing key stored by an earlier successful pairing skips step 0 and the PIN
			// prompt and replays step 1 with that key.
			if (pairingKey != null && !pairingKey.isEmpty()) {
				sendPairingKey(pairingKey);
				return;
			}
			requestPairingStart();
		} else {
			connectWebSocket();
		}
	}

	@Override
	public void disconnect() {
		disconnectInternal(false);
	}

	/**
	 * Shared teardown for disconnect() and a closed socket. It clears the socket's listener before
	 * dropping it and notifies the listener on the UI thread. It also forgets pending text and
	 * app-list listeners and returns to INITIAL. Stored pairing values are kept, so a later
	 * connect() can reuse the pairing key.
	 */
	public void disconnectInternal(boolean socketClosed) {
		if (connection != null) {
			Log.d(ResponseUtil.TAG, "attempting to disconnect to " + serviceDescription.getIpAddress());
			connection.setListener(null);
			// A socket that has already closed needs no explicit disconnect
			if (!socketClosed) {
				connection.disconnect();
			}
			connection = null;
		}

		ResponseUtil.runOnUi(new Runnable() {
			@Override
			public void run() {
				notifyDisconnected();
			}
		});
		textInputListeners.clear();
		appListListeners.clear();
		pairingState = PairingState.INITIAL;
	}

	@Override
	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	/**
	 * up, down, left, right, ok, back, home and powerOff all forward the matching KeyCode to
	 * sendKeyCode.
	 */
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
		sendKeyCode(KeyCode.ENTER, listener);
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
	public void powerOff(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.POWER, listener);
	}

	/**
	 * Powering on is not offered by this service, so the listener gets an unsupported error.
	 * powerStatus below does the same.
	 */
	@Override
	public void powerOn(ResponseListener<Object> listener) {
		ResponseUtil.sendError(listener, ServiceError.unsupported());
	}

	@Override
	public void powerStatus(ResponseListener<PowerStatus> listener) {
		ResponseUtil.sendError(listener, ServiceError.unsupported());
	}

	/**
	 * Hands the command to a background task, so the caller returns at once. Results then arrive
	 * through the command's listener from that task.
	 */
	@Override
	public void sendCommand(ServiceCommand<?> command) {
		ResponseUtil.runAsync(() -> sendHttpCommand(command));
	}

	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		// Each case maps a KeyCode to the TV's RemoteKey code and sends it over the socket. A
		// KeyCode not listed here reaches default and sends nothing.
		switch (keyCode) {
		case NUM_0:
			sendRemoteKey(RemoteKey.NUMBER_0.getCode());
			break;
		case NUM_1:
			sendRemoteKey(RemoteKey.NUMBER_1.getCode());
			break;
		case NUM_2:
			sendRemoteKey(RemoteKey.NUMBER_2.getCode());
			break;
		case NUM_3:
			sendRemoteKey(RemoteKey.NUMBER_3.getCode());
			break;
		case NUM_4:
			sendRemoteKey(RemoteKey.NUMBER_4.getCode());
			break;
		case NUM_5:
			sendRemoteKey(RemoteKey.NUMBER_5.getCode());
			break;
		case NUM_6:
			sendRemoteKey(RemoteKey.NUMBER_6.getCode());
			break;
		case NUM_7:
			sendRemoteKey(RemoteKey.NUMBER_7.getCode());
			break;
		case NUM_8:
			sendRemoteKey(RemoteKey.NUMBER_8.getCode());
			break;
		case NUM_9:
			sendRemoteKey(RemoteKey.NUMBER_9.getCode());
			break;
		// H-series and legacy models take the POWER_2014 code; every other series takes POWER.
		case POWER: {
			ModelSeries series = ModelSeries.fromModelName(this.serviceDescription.getModelName());
			if (series == ModelSeries.H_SERIES || ModelSeries.isLegacySeries(series)) {
				sendRemoteKey(RemoteKey.POWER_2014.getCode());
			} else {
				sendRemoteKey(RemoteKey.POWER.getCode());
			}
			break;
		}
		case ENTER:
			sendRemoteKey(RemoteKey.OK.getCode());
			break;
		case KEY_LEFT:
			sendRemoteKey(RemoteKey.KEY_LEFT.getCode());
			break;
		case KEY_RIGHT:
			sendRemoteKey(RemoteKey.KEY_RIGHT.getCode());
			break;
		case KEY_UP:
			sendRemoteKey(RemoteKey.KEY_UP.getCode());
			break;
		case KEY_DOWN:
			sendRemoteKey(RemoteKey.KEY_DOWN.getCode());
			break;
		case HOME:
			// Web-API models use HOME and all others use HOME_2015. SEARCH below follows the same
			// split.
			if (ModelSeries.usesWebApi(ModelSeries.fromModelName(this.serviceDescription.getModelName()))) {
				sendRemoteKey(RemoteKey.HOME.getCode());
			} else {
				sendRemoteKey(RemoteKey.HOME_2015.getCode());
			}
			break;
		case KEY_HDMI:
			sendRemoteKey(RemoteKey.KEY_HDMI.getCode());
			break;
		case MENU:
			sendRemoteKey(RemoteKey.MENU.getCode());
			break;
		case TOOLS:
			sendRemoteKey(RemoteKey.TOOLS.getCode());
			break;
		case BACK:
			sendRemoteKey(RemoteKey.BACK.getCode());
			break;
		case GUIDE:
			sendRemoteKey(RemoteKey.GUIDE.getCode());
			break;
		case EXIT:
			sendRemoteKey(RemoteKey.EXIT.getCode());
			break;
		case PREVIOUS_CHANNEL:
			sendRemoteKey(RemoteKey.PREVIOUS_CHANNEL.getCode());
			break;
		case SOURCE:
			sendRemoteKey(RemoteKey.SOURCE.getCode());
			break;
		case SEARCH:
			if (ModelSeries.usesWebApi(ModelSeries.fromModelName(this.serviceDescription.getModelName()))) {
				sendRemoteKey(RemoteKey.SEARCH.getCode());
			} else {
				sendRemoteKey(RemoteKey.SEARCH_2015.getCode());
			}
			break;
		case MANUAL: {
			ModelSeries series = ModelSeries.fromModelName(this.serviceDescription.getModelName());
			boolean usesWebApi = ModelSeries.usesWebApi(series);
			// Web-API models and the J series use MANUAL; every other series uses MANUAL_2014.
			sendRemoteKey((usesWebApi || series == ModelSeries.J_SERIES) ? RemoteKey.MANUAL.getCode() : RemoteKey.MANUAL_2014.getCode());
			break;
		}
		case INFO:
			sendRemoteKey(RemoteKey.INFO.getCode());
			break;
		case STATUS:
			sendRemoteKey(RemoteKey.STATUS.getCode());
			break;
		case WWW:
			sendRemoteKey(RemoteKey.WWW.getCode());
			break;
		case THREED:
			sendRemoteKey(RemoteKey.THREED.getCode());
			break;
		case SUBTITLE:
			sendRemoteKey(RemoteKey.SUBTITLE.getCode());
			break;
		case TTX_MIX:
			sendRemoteKey(RemoteKey.TTX_MIX.getCode());
			break;
		case ASPECT_RATIO:
			sendRemoteKey(RemoteKey.ASPECT_RATIO.getCode());
			break;
		case ANTENA:
			sendRemoteKey(RemoteKey.ANTENA.getCode());
			break;
		case CH_LIST:
			sendRemoteKey(RemoteKey.CH_LIST.getCode());
			break;
		case PLAY:
			sendRemoteKey(RemoteKey.PLAY.getCode());
			break;
		case PAUSE:
			sendRemoteKey(RemoteKey.PAUSE.getCode());
			break;
		case STOP:
			sendRemoteKey(RemoteKey.STOP.getCode());
			break;
		case FAST_FORWARD:
			sendRemoteKey(RemoteKey.FAST_FORWARD.getCode());
			break;
		case REWIND:
			sendRemoteKey(RemoteKey.REWIND.getCode());
			break;
		case SKIP_FORWARD:
			sendRemoteKey(RemoteKey.SKIP_FORWARD.getCode());
			break;
		case SKIP_BACKWARD:
			sendRemoteKey(RemoteKey.SKIP_BACKWARD.getCode());
			break;
		case RECORD:
			sendRemoteKey(RemoteKey.RECORD.getCode());
			break;
		case REPEAT:
			sendRemoteKey(RemoteKey.REPEAT.getCode());
			break;
		case VOLUME_UP:
			sendRemoteKey(RemoteKey.VOLUME_UP.getCode());
			break;
		case VOLUME_DOWN:
			sendRemoteKey(RemoteKey.VOLUME_DOWN.getCode());
			break;
		case MUTE:
			sendRemoteKey(RemoteKey.MUTE.getCode());
			break;
		case CHANNEL_UP:
			sendRemoteKey(RemoteKey.CHANNEL_UP.getCode());
			break;
		case CHANNEL_DOWN:
			sendRemoteKey(RemoteKey.CHANNEL_DOWN.getCode());
			break;
		case BLUE:
			sendRemoteKey(RemoteKey.BLUE.getCode());
			break;
		case GREEN:
			sendRemoteKey(RemoteKey.GREEN.getCode());
			break;
		case RED:
			sendRemoteKey(RemoteKey.RED.getCode());
			break;
		case YELLOW:
			sendRemoteKey(RemoteKey.YELLOW.getCode());
			break;
		default:
			break;
		}
	}

	@Override
	public void launchYouTube(String contentId, LaunchListener listener) {
		launchYouTube(contentId, 0, listener);
	}

	/**
	 * Only web-API models can launch apps, so other models get an unsupported error. The launch
	 * request carries only the app ID.
	 */
	public void launchYouTube(String contentId, float startTime, LaunchListener listener) {
		ModelSeries model = ModelSeries.fromModelName(this.serviceDescription.getModelName());
		if (!ModelSeries.usesWebApi(model)) {
			ResponseUtil.sendError(listener, ServiceError.unsupported());
		} else {
			launchAppWithInfo(new AppInfo("111299001912", "YouTube"), listener);
		}
	}

	@Override
	public void launchNetflix(String contentId, LaunchListener listener) {
		ModelSeries model = ModelSeries.fromModelName(this.serviceDescription.getModelName());
		if (!ModelSeries.usesWebApi(model)) {
			ResponseUtil.sendError(listener, ServiceError.unsupported());
			return;
		}

		// Models flagged by usesNewAppIds get one Netflix ID, and the remaining web-API models get
		// the other.
		String netflixId = ModelSeries.usesNewAppIds(model) ? "3201907018807" : "11101200001";

		launchAppWithInfo(new AppInfo(netflixId, "Netflix"), listener);
	}

	@Override
	public void launchAmazonPrime(String contentId, LaunchListener listener) {
		ModelSeries model = ModelSeries.fromModelName(this.serviceDescription.getModelName());
		if (!ModelSeries.usesWebApi(model)) {
			ResponseUtil.sendError(listener, ServiceError.unsupported());
		} else {
			// Goes through the same applications endpoint as YouTube and Netflix, using this
			// AppInfo's ID.
			launchAppWithInfo(new AppInfo("amazon"), listener);
		}
	}

	@Override
	public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
		ResponseUtil.sendError(listener, ServiceError.unsupported());
	}

	public void launchAppWithInfo(AppInfo appInfo, LaunchListener listener) {
		launchAppWithInfo(appInfo, null, listener);
	}

	public void launchAppWithInfo(AppInfo appInfo, Object params, LaunchListener listener) {
		String appId = appInfo.getId();
		if (appId == null) {
			return;
		}

		ModelSeries model = ModelSeries.fromModelName(this.serviceDescription.getModelName());
		if (!ModelSeries.usesWebApi(model)) {
			return;
		}

		String uri = "http://" + this.serviceDescription.getIpAddress() + ":8001/";
		uri += "api/v2/applications/" + appId;

        ServiceCommand command = new ServiceCommand(this, uri, null, ResponseUtil.launchResult(listener));
        command.setHttpMethod("POST");
        command.send();
	}

	/**
	 * Picks the port and pairing type from the model series, checked in order. Legacy models get
	 * 55000 and FIRST_SCREEN, PIN-pairing models get 8000 and PIN_CODE, and web-API models get
	 * 8001 and FIRST_SCREEN. A missing model name or a series matching none of these leaves both
	 * the port and pairingType unchanged.
	 */
	@Override
	public void setServiceDescription(ServiceDescription description) {
		super.setServiceDescription(description);

		if (description.getModelName() == null) {
			Log.d(ResponseUtil.TAG, "Model name is empty. Unable detect series.");
            return;
		}

        ModelSeries model = ModelSeries.fromModelName(description.getModelName());
        if (ModelSeries.isLegacySeries(model)) {
            description.setPort(55000);
            pairingType = DeviceService.PairingType.FIRST_SCREEN;
        } else if (ModelSeries.usesPinPairing(model)) {
            description.setPort(8000);
            pairingType = DeviceService.PairingType.PIN_CODE;
        } else if (ModelSeries.usesWebApi(model)) {
            description.setPort(8001);
            pairingType = DeviceService.PairingType.FIRST_SCREEN;
        } else {
			Log.d(ResponseUtil.TAG, "Check service description setter in Samsung series. Unable detect series.");
		}
	}

	/**
	 * The failure is reported on the UI thread, but pairingState is reset on the calling thread
	 * without waiting for that report.
	 */
	@Override
	public void onPopupDismissed() {
		ResponseUtil.runOnUi(new Runnable() {
			@Override
			public void run() {
				handlePopupDismissed();
			}
		});
		pairingState = PairingState.INITIAL;
	}

	@Override
	public void onPairingStateChanged() {
		ResponseUtil.runOnUi(new Runnable() {
			@Override
			public void run() {
				notifyPairingStateChanged();
			}
		});
	}

	/**
	 * Reports the open socket through the inherited reportConnected.
	 */
	@Override
	public void onConnected() {
		reportConnected(true);
	}

	/**
	 * Step 1 of PIN pairing. It is called with the PIN the user typed, or by connect() with a
	 * stored pairing key. A null or empty PIN is reported as a failure and cancels pairing.
	 * Otherwise the PIN-derived payload is POSTed, and the TV's reply drives step 2.
	 */
	@Override
	public void sendPairingKey(String pinCode) {
		if (pinCode == null || pinCode.length() == 0) {
			if (listener != null) {
				Error error = new Error("User has entered empty pairing pin code");
				listener.onConnectionFailure(this, error);
			}
			cancelPairing();
			return;
		}

		pairingState = PairingState.PAIRING;

		ResponseListener<Object> clientStep1Listener = new ResponseListener<Object>() {
			@Override
			public void onError(ServiceError error) {
				if (listener != null) {
					Error failure = new Error("Network error occurred during sending PIN code. Pairing service is not running yet");
					listener.onConnectionFailure(SamsungDeviceService.this, failure);
				}
				cancelPairing();
			}

			@Override
			public void onSuccess(Object object) {
				String step1Reply = (String)object;
				// The PIN is carried through step 2 to step 3, where it is stored as the pairing
				// key.
				sendPairingStep2(step1Reply, pinCode);
			}
		};
		
		String uri = buildPairingUrl("1");
		String payload = pairingApi.clientstep1(pinCode);

        ServiceCommand command = new ServiceCommand(this, uri, payload, clientStep1Listener);
        command.setHttpMethod("POST");
        command.send();
	}

	/**
	 * Same pattern as onPopupDismissed: the report runs on the UI thread, and the state resets
	 * immediately.
	 */
	@Override
	public void onPermissionDenied() {
		ResponseUtil.runOnUi(new Runnable() {
			@Override
			public void run() {
				handlePermissionDenied();
			}
		});
		pairingState = PairingState.INITIAL;
	}

	/**
	 * Relays the status to every text input listener on the UI thread.
	 */
	@Override
	public void onTextInputStatus(TextInputStatus status) {
		ResponseUtil.runOnUi(new Runnable() {
			@Override
			public void run() {
				notifyTextInputSuccess(status);
			}
		});
	}

	/**
	 * Hands the list to the waiting app-list listeners on the UI thread, where they are then
	 * cleared.
	 */
	@Override
	public void onAppList(List<AppInfo> list) {
		ResponseUtil.runOnUi(new Runnable() {
			@Override
			public void run() {
				notifyListSuccess(list);
			}
		});
	}

	/**
	 * Keyboard status reaches the same text input listeners as onTextInputStatus, also on the UI
	 * thread.
	 */
	@Override
	public void onKeyboardStatus(TextInputStatus status) {
		ResponseUtil.runOnUi(new Runnable() {
			@Override
			public void run() {
				notifyKeyboardSuccess(status);
			}
		});
	}
}
