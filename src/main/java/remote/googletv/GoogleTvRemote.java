/*
 * Runs a remote-control session with a TV over a TLS socket. openConnection opens the socket,
 * connect runs the TLS handshake, and only after the handshake succeeds is the socket stored in
 * connection with data, close and end callbacks attached. Incoming bytes collect in receiveBuffer
 * and are split into protobuf RemoteMessage frames, each with a varint length prefix.
 * handleMessage answers pings, configure and set-active requests, and passes app, power, error and
 * connection events to the RemoteListener. Key and app-link calls build messages that sendMessage
 * frames the same way and writes on the socket's server thread; while no connection is stored, a
 * send is dropped and reported as a disconnect if a listener is set.
 */
package remote.googletv;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import util.ByteUtils;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.AsyncSSLSocketWrapper;

import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass;
import com.google.protobuf.InvalidProtocolBufferException;

import com.koushikdutta.async.callback.CompletedCallback;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import capability.KeyCode;
import capability.PowerControl;

import org.apache.http.conn.ssl.SSLSocketFactory;

import command.ServiceError;

import remote.RemoteListener;
import remote.SslHelper;
import tlv.TlvLength;

public class GoogleTvRemote {
    /**
     * Fixed port, used both to open the socket and as the peer port given to the TLS handshake.
     */
    private final int port = 6466;

    private final String host;
    private final Context context;
    private AsyncSocket connection;
    /**
     * May be null; every callback checks it before use, and disconnect sets it to null so later
     * socket events report nothing.
     */
    private RemoteListener listener;
    /**
     * Bytes received but not yet split into frames; when handleData returns, it is either empty or
     * holds the start of one unfinished frame.
     */
    private byte[] receiveBuffer = new byte[0];
    /**
     * Taken from the TV's configure message and sent back in sendDeviceInfo and sendSetActive; it
     * is 0 until such a message arrives.
     */
    private int deviceCode;

    public GoogleTvRemote(Context context, String host, RemoteListener listener) {
        this.context = context;
        this.listener = listener;
        this.host = host;
    }

    /**
     * Returns at once; the result arrives later in connect on the default AsyncServer thread, and
     * the listener hears of success or failure only from there.
     */
    public void openConnection() {
        AsyncServer.getDefault().connectSocket(
                new InetSocketAddress(host, port),
                (error, socket) -> connect(error, socket)
        );
    }

    private void connect(Exception error, AsyncSocket socket) {
        // A failure to open the plain socket is reported without a status code, unlike the
        // handshake failure below.
        if (error != null) {
            ServiceError connectionError = new ServiceError(error.getMessage());

            if (listener != null) {
                listener.remoteDidFailConnect(connectionError);
            }
            return;
        }

        try {
            // Building the trust manager and engine can throw; any exception here goes to the
            // catch below, which closes the raw socket before reporting.
            TrustManager[] trustAllCerts = new TrustManager[] {
                    SslHelper.getTrustManager()
            };

            SSLEngine sslEngine = SslHelper.createSslEngine(context);

            // Returns before the handshake ends, so nothing here may use connection yet; the
            // result arrives in onHandshakeCompleted.
            AsyncSSLSocketWrapper.handshake(
                    socket,
                    host,
                    port,
                    sslEngine,
                    trustAllCerts,
                    SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER,
                    true,
                    new AsyncSSLSocketWrapper.HandshakeCallback() {

                        @Override
                        public void onHandshakeCompleted(Exception error, AsyncSSLSocket socket) {
                            if (error != null) {
                                // The TV refused the TLS session (as one that no longer knows the client
                                // certificate does): reported as unauthorized, unlike a TV out of reach.
                                ServiceError connectionError = new ServiceError(401, error.getMessage(), null);

                                if (listener != null) {
                                    listener.remoteDidFailConnect(connectionError);
                                }
                                return;
                            }

                            // The callbacks are attached before connection is stored, so the
                            // reader is already in place by the time any send can succeed.
                            socket.setDataCallback((emitter, packet) -> this.handleData(emitter, packet));
                            socket.setClosedCallback(e -> this.handleClose(e));
                            socket.setEndCallback(e -> this.handleError(e));

                            // From here on sendMessage writes; before this point every send is
                            // treated as disconnected.
                            connection = socket;
                        }

                        // Appends each packet to receiveBuffer, then loops, taking one whole frame
                        // per pass, so one packet may give several messages or none. Example: a
                        // 10-byte buffer whose one-byte prefix reads 5 gives bytes 1 to 5 as the
                        // message and keeps the last 4 bytes for the next pass.
                        private void handleData(DataEmitter socket, ByteBufferList packet) {
                            byte[] data = packet.getAllByteArray();
                            receiveBuffer = ByteUtils.concat(receiveBuffer, data);

                            while (receiveBuffer.length != 0) {
                                // The length is read from the start of the buffer on each pass; a
                                // negative result is treated as a prefix that has not fully
                                // arrived.
                                int messageLength = ByteUtils.readVarint(receiveBuffer);
                                // The prefix size is worked out from the decoded value rather than
                                // counted while reading, so the sender's prefix must use the
                                // shortest varint for its value.
                                int prefixLength = ByteUtils.varintSize(messageLength);

                                if (messageLength < 0 || (messageLength + prefixLength) > receiveBuffer.length) {
                                    // Received incomplete message. Wait until the rest is also received.
                                    break;
                                }

                                byte[] message = Arrays.copyOfRange(receiveBuffer, prefixLength, messageLength + prefixLength);

                                if (message.length + prefixLength == receiveBuffer.length) {
                                    // Receive buffer had one message only.
                                    receiveBuffer = new byte[0];
                                }
                                else {
                                    // Receive buffer has remaining messages to process.
                                    receiveBuffer = Arrays.copyOfRange(receiveBuffer, messageLength + prefixLength, receiveBuffer.length);
                                }
                                // Handled after it leaves the buffer: a disconnect while handling it empties the buffer.
                                handleMessage(message);
                            }
                        }

                        // A null error is passed on as a null ServiceError.
                        private void handleClose(Exception error) {
                            ServiceError disconnectionError = error != null ? new ServiceError(error.getMessage()) : null;

                            if (listener != null) {
                                listener.remoteDidDisconnect(disconnectionError);
                            }
                        }

                        // Reports the end of the data stream the same way handleClose reports a
                        // close, through remoteDidDisconnect.
                        private void handleError(Exception error) {
                            ServiceError disconnectionError = error != null ? new ServiceError(error.getMessage()) : null;

                            if (listener != null) {
                                listener.remoteDidDisconnect(disconnectionError);
                            }
                        }
                    });
        } catch (Exception e) {
            // Reached when TLS setup throws before the handshake starts; the raw socket is closed
            // so it does not stay open with no reader.
            e.printStackTrace();
            socket.close();

            ServiceError connectionError = new ServiceError(e.getMessage());

            if (listener != null) {
                listener.remoteDidFailConnect(connectionError);
            }
        }
    }

    /**
     * Parses one frame and acts on the first field found set, checked in the order below. A frame
     * that fails to parse is logged and dropped, and handleData's loop goes on to the next frame.
     */
    private void handleMessage(byte[] data) {
        try {
            RemoteMessageOuterClass.RemoteMessage message = RemoteMessageOuterClass.RemoteMessage
                    .parseFrom(data);

            // A ping is answered with the same value and returns before logging, so pings stay out
            // of the debug log.
            if (message.hasRemotePingRequest()) {
                this.sendPingResponse(message.getRemotePingRequest().getVal1());
                return;
            }

            Log.d("GoogleTVV2", "Received message:" + message);

            if (message.hasRemoteSetActive()) {
                this.sendSetActive();
            } else if (message.hasRemoteConfigure()) {
                // remoteDidConnect fires on the configure message, not on the TLS handshake, so
                // the listener learns of a connection only once the TV starts the remote exchange.
                if (listener != null) {
                    listener.remoteDidConnect();
                }

                // Stored before sendDeviceInfo, which reads it to send the code back.
                deviceCode = message.getRemoteConfigure().getCode1();

                sendDeviceInfo();
            } else if (message.hasRemoteImeKeyInject()) {
                // Only the app package is used from this message.
                String currentAppPackage = message
                        .getRemoteImeKeyInject()
                        .getAppInfo()
                        .getAppPackage();

                if (listener != null) {
                    listener.remoteDidReceiveCurrentAppID(currentAppPackage);
                }
            } else if (message.hasRemoteStart()) {
                // A false started flag is reported as off; no other status is produced here.
                PowerControl.PowerStatus powerStatus = message.getRemoteStart().getStarted()
                        ? PowerControl.PowerStatus.ActivePowerStatus
                        : PowerControl.PowerStatus.OffPowerStatus;

                if (listener != null) {
                    listener.remoteDidReceivePowerStatus(powerStatus);
                }
            } else if (message.hasRemoteError()) {
                if (listener != null) {
                    // The error's message field is turned into text for the ServiceError; the
                    // connection stays open.
                    ServiceError error = new ServiceError(message.getRemoteError().getMessage().toString());
                    listener.remoteDidReceiveError(error);
                }
            }
        }
        catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys that toKeyCode cannot map become KEYCODE_UNKNOWN and are dropped in sendKey with no
     * frame and no report.
     */
    public void pressKey(KeyCode key) {
        this.sendKey(toKeyCode(key), RemoteMessageOuterClass.RemoteDirection.SHORT);
    }

    /**
     * Sends only the START_LONG direction; endLongPress sends the matching END_LONG as a separate
     * frame.
     */
    public void startLongPress(KeyCode key) {
        this.sendKey(toKeyCode(key), RemoteMessageOuterClass.RemoteDirection.START_LONG);
    }

    public void endLongPress(KeyCode key) {
        this.sendKey(toKeyCode(key), RemoteMessageOuterClass.RemoteDirection.END_LONG);
    }

    public void launchAppLink(String appLink) {
        // A null or empty link is ignored, and nothing is sent or reported.
        if (appLink == null || appLink.isEmpty()) {
            return;
        }

        RemoteMessageOuterClass.RemoteAppLinkLaunchRequest launchRequest = RemoteMessageOuterClass.RemoteAppLinkLaunchRequest
                .newBuilder()
                .setAppLink(appLink)
                .build();

        this.send(RemoteMessageOuterClass.RemoteMessage
                .newBuilder()
                .setRemoteAppLinkLaunchRequest(launchRequest)
                .build());
    }

    /**
     * Reply to the TV's configure message: describes this device from Build and the app's package
     * name, puts the Android release string in the appVersion field, and sends deviceCode back.
     */
    private void sendDeviceInfo() {
        RemoteMessageOuterClass.RemoteDeviceInfo deviceInfo = RemoteMessageOuterClass.RemoteDeviceInfo
                .newBuilder()
                .setModel(Build.MODEL)
                .setVendor(Build.MANUFACTURER)
                .setAppVersion(Build.VERSION.RELEASE)
                .setPackageName(context.getPackageName())
                .setUnknown1(1)
                .setUnknown2("1")
                .build();

        RemoteMessageOuterClass.RemoteConfigure configureInfo = RemoteMessageOuterClass.RemoteConfigure
                .newBuilder()
                .setCode1(this.deviceCode)
                .setDeviceInfo(deviceInfo)
                .build();

        RemoteMessageOuterClass.RemoteMessage messageInfo = RemoteMessageOuterClass.RemoteMessage
                .newBuilder()
                .setRemoteConfigure(configureInfo)
                .build();

        this.send(messageInfo);
    }

    /**
     * Sends the ping's value back unchanged.
     */
    private void sendPingResponse(int value) {
        RemoteMessageOuterClass.RemotePingResponse pingResponse = RemoteMessageOuterClass.RemotePingResponse
                .newBuilder()
                .setVal1(value)
                .build();

        RemoteMessageOuterClass.RemoteMessage messagePing = RemoteMessageOuterClass.RemoteMessage
                .newBuilder()
                .setRemotePingResponse(pingResponse)
                .build();

        this.send(messagePing);
    }

    private void sendKey(RemoteMessageOuterClass.RemoteKeyCode code, RemoteMessageOuterClass.RemoteDirection direction) {
        // Unmapped keys are filtered out here, so no key frame with KEYCODE_UNKNOWN is ever sent.
        if (code == RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_UNKNOWN) {
            return;
        }

        RemoteMessageOuterClass.RemoteKeyInject keyInject = RemoteMessageOuterClass.RemoteKeyInject
                .newBuilder()
                .setKeyCode(code)
                .setDirection(direction)
                .build();

        RemoteMessageOuterClass.RemoteMessage messageWithKey = RemoteMessageOuterClass.RemoteMessage
                .newBuilder()
                .setRemoteKeyInject(keyInject)
                .build();

        this.send(messageWithKey);
    }

    /**
     * Answer to the TV's set-active message, carrying deviceCode, which is 0 if no configure
     * message came first.
     */
    private void sendSetActive() {
        RemoteMessageOuterClass.RemoteSetActive remoteSetActive = RemoteMessageOuterClass.RemoteSetActive
                .newBuilder()
                .setActive(this.deviceCode)
                .build();

        RemoteMessageOuterClass.RemoteMessage messageActive = RemoteMessageOuterClass.RemoteMessage
                .newBuilder()
                .setRemoteSetActive(remoteSetActive)
                .build();

        this.send(messageActive);
    }

    /**
     * Sends without a completion callback.
     */
    private void send(RemoteMessageOuterClass.RemoteMessage message) {
        this.sendMessage(message, null);
    }

    /**
     * Frames the message as its serialized bytes preceded by their length as a varint, the framing
     * handleData reads. Example: a 5-byte message with a one-byte prefix holding 5 goes out as 6
     * bytes.
     */
    private void sendMessage(RemoteMessageOuterClass.RemoteMessage message, CompletedCallback callback) {
        if (connection != null) {
            byte[] dataBuffer = message.toByteArray();
            // The buffer is sized to exactly the prefix length, so array() returns only the prefix
            // bytes written by TlvLength.write.
            ByteBuffer lengthBuffer = ByteBuffer.allocate(ByteUtils.varintSize(dataBuffer.length));
            TlvLength.write(lengthBuffer, dataBuffer.length);
            byte[] finalBuffer = ByteUtils.concat(lengthBuffer.array(), dataBuffer);

            // Written on the socket's own thread: AndroidAsync drops a write made from another thread
            // while an earlier one is still pending.
            AsyncSocket socket = connection;
            // The socket is copied to a local first, so the queued write uses this socket even if
            // disconnect clears connection before the write runs.
            socket.getServer().run(() -> Util.writeAll(socket, finalBuffer, callback));
        }
        else if (listener != null) {
            listener.remoteDidDisconnect(null);
        }
    }

    /**
     * Maps each supported KeyCode to the protocol key code. Any KeyCode not listed keeps
     * KEYCODE_UNKNOWN, and a null key throws NullPointerException at the switch.
     */
    private RemoteMessageOuterClass.RemoteKeyCode toKeyCode(KeyCode key) {
        RemoteMessageOuterClass.RemoteKeyCode code = RemoteMessageOuterClass.RemoteKeyCode
                .KEYCODE_UNKNOWN;

        switch (key) {
            // POWER and POWER_ON both send the one power key, so POWER_ON is the same key press as
            // POWER.
            case POWER:
            case POWER_ON:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_POWER;
                break;
            case NUM_0:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_0;
                break;
            case NUM_1:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_1;
                break;
            case NUM_2:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_2;
                break;
            case NUM_3:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_3;
                break;
            case NUM_4:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_4;
                break;
            case NUM_5:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_5;
                break;
            case NUM_6:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_6;
                break;
            case NUM_7:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_7;
                break;
            case NUM_8:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_8;
                break;
            case NUM_9:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_9;
                break;
            case KEY_LEFT:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_LEFT;
                break;
            case KEY_RIGHT:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_RIGHT;
                break;
            case KEY_UP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_UP;
                break;
            case KEY_DOWN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_DOWN;
                break;
            case HOME:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_HOME;
                break;
            // KEY_HDMI is sent as the first HDMI input, the same as HDMI1.
            case KEY_HDMI:
            case HDMI1:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_1;
                break;
            case HDMI2:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_2;
                break;
            case HDMI3:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_3;
                break;
            case HDMI4:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_4;
                break;
            case MENU:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MENU;
                break;
            case BACK:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_BACK;
                break;
            case GUIDE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_GUIDE;
                break;
            case PREVIOUS_CHANNEL:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_LAST_CHANNEL;
                break;
            case SOURCE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT;
                break;
            case SEARCH:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_SEARCH;
                break;
            case INFO:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_INFO;
                break;
            case THREED:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_3D_MODE;
                break;
            case SUBTITLE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_CAPTIONS;
                break;
            case PLAY:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_PLAY;
                break;
            case PAUSE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_PAUSE;
                break;
            case PLAY_PAUSE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case STOP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_STOP;
                break;
            case FAST_FORWARD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_FAST_FORWARD;
                break;
            case REWIND:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_REWIND;
                break;
            case SKIP_FORWARD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_SKIP_FORWARD;
                break;
            case SKIP_BACKWARD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_SKIP_BACKWARD;
                break;
            case RECORD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_RECORD;
                break;
            case VOLUME_UP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_VOLUME_UP;
                break;
            case VOLUME_DOWN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_VOLUME_DOWN;
                break;
            case MUTE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_VOLUME_MUTE;
                break;
            case CHANNEL_UP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_CHANNEL_UP;
                break;
            case CHANNEL_DOWN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_CHANNEL_DOWN;
                break;
            case BLUE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_BLUE;
                break;
            case GREEN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_GREEN;
                break;
            case RED:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_RED;
                break;
            case YELLOW:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_YELLOW;
                break;
            // CONFIRM and ENTER both press the D-pad center key.
            case CONFIRM:
            case ENTER:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_CENTER;
                break;
            // EXIT is sent as the TV key, not as BACK.
            case EXIT:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV;
                break;
            case SETTINGS:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_SETTINGS;
                break;
        }

        return code;
    }

    /**
     * Stops the default AsyncServer, the same server openConnection uses, then closes the socket.
     * It then clears the buffer and the listener, so later socket events find no listener to
     * report to.
     */
    public void disconnect() {
        AsyncServer.getDefault().stop();

        if (connection != null) {
            connection.close();
            connection = null;
        }

        // Cleared so that a partial frame from this session cannot prefix data from the next one.
        receiveBuffer = new byte[0];
        listener = null;
    }
}
