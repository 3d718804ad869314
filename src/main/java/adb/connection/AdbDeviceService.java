/*
 * Controls an Android device over ADB: openConnection() loads or creates a key pair, opens a
 * socket and an ADB shell stream, then starts a writer thread that feeds queued command bytes into
 * the shell and a reader thread that hands each output chunk to the current response callback.
 * Remote keys, app launches and power queries all become shell command lines passed through
 * enqueueCommand(). The queue, the stream, the single callback slot and the connected flag are
 * shared between the caller's thread and both worker threads. connect() must run first, and
 * disconnect() stops both threads, closes the stream and connection, and swaps in an empty queue.
 */
package adb.connection;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.discovery.DiscoveryManager;

import java.io.Closeable;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import capability.Capability;
import capability.Capability.CapabilityLevel;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.Launcher.LaunchListener;
import capability.MediaControl;
import capability.PowerControl;
import capability.PowerControl.PowerStatus;
import capability.TextInputControl2;
import command.ServiceError;
import core.AppInfo;
import core.ResponseUtil;
import keys.AdbKeyCode;
import listeners.ResponseListener;
import session.LaunchSession;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

/**
 * Service for managing ADB connection.
 */
public class AdbDeviceService extends DeviceService
        implements MediaControl, KeyControl, TextInputControl2, Launcher, PowerControl, AdbBase64 {

    /**
     * Created empty on each successful connection and set to null on disconnect.
     */
    private  HashSet<AppInfo> apps;
    private AdbConnection connection;
    private AdbStream shellStream;
    private Thread readerThread;
    private Thread writerThread;
    /**
     * Filled by enqueueCommand() on the caller's thread and drained by the writer thread.
     * disconnect() replaces it, so lines queued before a disconnect are never written to a later
     * connection.
     */
    private LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    /**
     * One slot for the whole service: each enqueueCommand() overwrites it, so output from an
     * earlier command that is still arriving goes to the newest listener, and a plain
     * sendCommand() clears it.
     */
    private ResponseListener<String> responseCallback;
    /**
     * Loaded from or saved to the key files in openConnection() and passed to
     * AdbConnection.create().
     */
    private AdbCrypto keyPair;

    private void startReaderThread() {
        // A Thread object can be started only once, so a new one is built whenever
        // stopReaderThread() has cleared the field; a second call without a stop in between would
        // throw IllegalThreadStateException.
        if (readerThread == null) {
            readerThread = new Thread(() -> readShellOutput());
        }
        readerThread.start();
    }

    //region Parser
    private void readShellOutput() {
        // Each chunk returned by read() goes separately to whichever callback is current, so one
        // command's output may arrive in several onSuccess calls. The loop ends when the stream
        // closes or a read throws. The stream is read once, as disconnect() nulls the field.
        AdbStream stream = shellStream;
        while (!stream.isClosed()) {
            try {
                String result = new String(stream.read(), StandardCharsets.UTF_8);
                Log.d("ADB: ", result);
                ResponseListener<String> callback = responseCallback;
                if (callback != null) {
                    callback.onSuccess(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }
    //endregion

    //region Connection Management

    private void startWriterThread() {
        // As with the reader, a stopped writer must first be cleared by stopWriterThread() before
        // a new thread can be started here.
        if (writerThread == null) {
            writerThread = new Thread(() -> writeQueuedBytes());
        }
        writerThread.start();
    }

    private void writeQueuedBytes() {
        Thread currentThread = Thread.currentThread();
        // stopWriterThread() nulls writerThread before interrupting it. The interrupt makes take()
        // throw, which ends the loop; a thread that was not blocked stops at this check. Keep that
        // order.
        while (currentThread == writerThread) {
            try {
                byte[] commandBytes = writeQueue.take();
                // When the shell stream has closed, the thread clears its own field and quits, so
                // the next startWriterThread() builds a new thread; a null shellStream throws here
                // and also ends the loop through the catch.
                if (!shellStream.isClosed()) {
                    shellStream.write(commandBytes);
                } else {
                    writerThread = null;
                    break;
                }
            } catch (Exception e) {
                // A failed write ends the loop, as a failed read ends the reader's.
                break;
            }
        }
    }

    /**
     * Passing a null listener clears responseCallback, so shell output produced after this call
     * reaches no listener.
     */
    public void sendCommand(String input) {
        enqueueCommand(input, null);
    }

    public void enqueueCommand(String input, ResponseListener<String> response) {
        // A null input returns before the callback slot is touched, so the previous listener stays
        // in place.
        if (input == null)
            return;
        this.responseCallback = response;
        // The bytes reach the shell as typed text, so callers end each command with a newline to
        // have it run.
        byte[] data = input.getBytes(StandardCharsets.UTF_8);
        writeQueue.add(data);
    }

    /**
     * Base64 encoder used for the ADB key pair.
     */
    @Override
    public String encodeToString(byte[] data) {
        // AdbCrypto calls this through the AdbBase64 interface when generating or loading the
        // pair; NO_WRAP keeps the encoded key on a single line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
    private void stopReaderThread() {
        if (readerThread == null)
            return;
        Thread tmp = readerThread;
        // The field is cleared before the interrupt, matching the writer. The reader loop itself
        // ends only when disconnect() closes the stream or a read throws.
        readerThread = null;
        tmp.interrupt();
    }

    private void stopWriterThread() {
        if (writerThread == null)
            return;
        Thread tmp = writerThread;
        writerThread = null;
        tmp.interrupt();
    }

    private void openConnection() {
        // The key pair is kept as two files in the app's private files directory, found through
        // the discovery manager's context.
        Context context = DiscoveryManager.getInstance().getContext();
        File prFile = new File(context.getFilesDir(), "privFile.txt");
        File pbFile = new File(context.getFilesDir(), "publicFile.txt");

        Socket socket = null;
        boolean keysReady = false;
        try {
            // If either file is missing, a new pair is generated and both files are written; only
            // when both exist is the saved pair loaded.
            if (!prFile.exists() || !pbFile.exists()) {
                keyPair = AdbCrypto.generateAdbKeyPair(this);
                keyPair.saveAdbKeyPair(prFile, pbFile);
            } else {
                keyPair = AdbCrypto.loadAdbKeyPair(this, prFile, pbFile);

            }
            keysReady = true;
            socket = new Socket(getServiceDescription().getIpAddress(), 5555);
            // A stream and connection left from an earlier attempt are closed before the fields
            // are replaced.
            closeQuietly(connection);
            closeQuietly(shellStream);
            connection = AdbConnection.create(socket, keyPair);
            connection.connect();
            // The "shell:" service opens an interactive shell, so every line written to this
            // stream afterwards runs as a shell command.
            shellStream = connection.open("shell:");
            // The flag and app set are set up before the threads start, and the change is
            // reported only once both threads are running.
            connected = true;
            apps = new HashSet<>();
            startWriterThread();
            startReaderThread();
            notifyConnectionChanged(true);
        } catch (Exception ex) {
            // When the key pair failed to load or save, both key files are deleted, so the next
            // attempt generates a fresh pair instead of reusing possibly partial files. A pair that
            // the TV may have authorized survives a failed connect.
            if (!keysReady && prFile.exists())prFile.delete();
            if (!keysReady && pbFile.exists()) pbFile.delete();
            closeQuietly(socket);
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null to the error.
            disconnect(new ServiceError(String.valueOf(ex.getMessage())));
        }
    }

    /**
     * Null is accepted and close failures are ignored, so teardown steps can follow each other
     * without checks.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception ex) {
        }
    }
    //endregion

    @Override
    public void connect() {
        super.connect();
        // An existing connection is kept as is; otherwise openConnection() is handed to
        // ResponseUtil.runInBackground, keeping its blocking key and socket work off the caller's
        // thread.
        if (isConnected())
            return;
        ResponseUtil.runInBackground(() -> openConnection());
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    private void disconnect(ServiceError error) {
        super.disconnect();
        // The callback is cleared first so no late output reaches a listener of the closed
        // session. The threads are stopped before the stream and connection close, and closing the
        // stream also ends a reader blocked on it.
        responseCallback = null;
        stopWriterThread();
        stopReaderThread();
        closeQuietly(shellStream);
        shellStream = null;
        closeQuietly(connection);
        connection = null;
        apps = null;
        // A fresh queue drops any command still pending, so it is not replayed on the next
        // connection.
        writeQueue = new LinkedBlockingQueue<>();
        connected = false;
        // The listener is notified on the UI thread with the error, which is null when
        // disconnect() was called directly.
        ResponseUtil.runOnUI(() -> notifyDisconnected(error));
    }

    private void notifyDisconnected(ServiceError error) {
        // With no listener set, the disconnect goes unreported.
        if (listener != null) {
            listener.onDisconnected(this, error);
        }
    }

    protected AdbDeviceService() {
        super(null);
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Reads the flag that openConnection() sets once the shell stream is open and disconnect()
        // clears.
        return connected;
    }

    public CapabilityLevel getLauncherCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void launchAmazonPrime(String contentId, LaunchListener listener) {
        // Like the other launch methods, this forwards only a package name to launchApp().
        launchApp("com.amazon.amazonvideo.livingroom", null);
    }

    /**
     * A null or empty name does nothing. The shell pipeline filters dumpsys package for lines
     * where whitespace, a hex id and whitespace precede appName followed by a slash and a
     * component, then keeps each line's last whitespace-free token, so the output is
     * package/activity entries for that package.
     */
    public void launchApp(String appName, LaunchListener listener) {
        if (appName == null || appName.length() == 0)
            return;
        // Looks up the package's launchable component and starts it with "am start".
        enqueueCommand("dumpsys package | grep -Eo \"^[[:space:]]+[0-9a-f]+[[:space:]]"+appName+"/[^[:space:]]+\" | grep -oE \"[^[:space:]]+$\"\n", new ResponseListener<String>() {
            @Override
            public void onSuccess(String output) {
                // Without MULTILINE, ^ anchors only at the chunk's start, so the chunk must begin
                // with the package name, and dots in appName match any character. The match stops
                // at the first newline: output "com.example.app/.Main\n" sends "am start
                // com.example.app/.Main\n".
                Pattern pattern = Pattern.compile("^" + appName + ".*");
                Matcher matcher = pattern.matcher(output);
                if (matcher.find()) {
                    String startCommand = "am start " + matcher.group() + "\n";
                    // sendCommand() clears responseCallback, so later chunks are not matched
                    // again; a chunk that did not match leaves this listener waiting for the next
                    // one.
                    sendCommand(startCommand);
                }
            }

            @Override
            public void onError(ServiceError error) {

            }
        });
    }

    @Override
    public void launchNetflix(String contentId, LaunchListener listener) {
        launchApp("com.netflix.ninja", null);
    }

    @Override
    public void launchYouTube(String contentId, LaunchListener listener) {
        // Forwards to the three-argument overload with no content id, a start time of 0 and no
        // listener.
        launchYouTube(null, 0, null);
    }

    public CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public CapabilityLevel getTextInputControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        // Only these four capability classes report HIGH; any other class, or null, yields
        // NOT_SUPPORTED.
        if (clazz != null) {
            if (clazz.equals(KeyControl.class)) {
                return getKeyControlCapabilityLevel();
            } else if (clazz.equals(MediaControl.class)) {
                return getMediaControlCapabilityLevel();
            } else if (clazz.equals(TextInputControl2.class)) {
                return getTextInputControlCapabilityLevel();
            } else if (clazz.equals(Launcher.class)) {
                return getLauncherCapabilityLevel();
            }
        }
        return CapabilityLevel.NOT_SUPPORTED;
    }

    @Override
    public void back(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.BACK, response);
    }

    @Override
    public void up(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.KEY_UP, response);
    }

    public void launchYouTube(String contentId, float startTime, LaunchListener listener) {
        launchApp("com.google.android.youtube.tv", null);
    }

    @Override
    public void down(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.KEY_DOWN, response);
    }

    @Override
    public void left(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.KEY_LEFT, response);
    }

    @Override
    public void right(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.KEY_RIGHT, response);
    }

    @Override
    public void ok(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.ENTER, response);
    }

    @Override
    public void powerOff(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.POWER, response);
    }

    @Override
    public void home(ResponseListener<Object> response) {
        sendKeyCode(KeyCode.HOME, response);
    }


    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> responseListener) {
        // While disconnected the key is dropped, nothing is queued and the listener is not called.
        if (!isConnected()) {
            return;
        }
        String command = null;
        // A null keyCode makes this switch throw NullPointerException. Several KeyCode values
        // share one ADB code: CONFIRM and ENTER send OK, TV_INPUT and SOURCE send SOURCE, SUBTITLE
        // and CLOSED_CAPTION send SUBTITLE, and ASPECT_RATIO sends TV_ZOOM_MODE.
        switch (keyCode) {
            case POWER:
                command = AdbKeyCode.POWER.getCode();
                break;
            case POWER_ON:
                command = AdbKeyCode.POWER_ON.getCode();
                break;
            case NUM_0:
                command = AdbKeyCode.NUMBER_0.getCode();
                break;
            case NUM_1:
                command = AdbKeyCode.NUMBER_1.getCode();
                break;
            case NUM_2:
                command = AdbKeyCode.NUMBER_2.getCode();
                break;
            case NUM_3:
                command = AdbKeyCode.NUMBER_3.getCode();
                break;
            case NUM_4:
                command = AdbKeyCode.NUMBER_4.getCode();
                break;
            case NUM_5:
                command = AdbKeyCode.NUMBER_5.getCode();
                break;
            case NUM_6:
                command = AdbKeyCode.NUMBER_6.getCode();
                break;
            case NUM_7:
                command = AdbKeyCode.NUMBER_7.getCode();
                break;
            case NUM_8:
                command = AdbKeyCode.NUMBER_8.getCode();
                break;
            case NUM_9:
                command = AdbKeyCode.NUMBER_9.getCode();
                break;
            case KEY_LEFT:
                command = AdbKeyCode.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                command = AdbKeyCode.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                command = AdbKeyCode.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                command = AdbKeyCode.KEY_DOWN.getCode();
                break;
            case HOME:
                command = AdbKeyCode.HOME.getCode();
                break;
            case MENU:
                command = AdbKeyCode.MENU.getCode();
                break;

            case BACK:
                command = AdbKeyCode.BACK.getCode();
                break;
            case CONFIRM:
            case ENTER:
                command = AdbKeyCode.OK.getCode();
                break;
            case EXIT:
                command = AdbKeyCode.EXIT.getCode();
                break;
            case SEARCH:
                command = AdbKeyCode.SEARCH.getCode();
                break;
            case TV_INPUT:
            case SOURCE:
                command = AdbKeyCode.SOURCE.getCode();
                break;
            case TV_ANTENNA_CABLE:
                command = AdbKeyCode.TV_ANTENNA_CABLE.getCode();
                break;
            case SETTINGS:
                command = AdbKeyCode.SETTINGS.getCode();
                break;
            case ASPECT_RATIO:
                command = AdbKeyCode.TV_ZOOM_MODE.getCode();
                break;
            case THREED:
                command = AdbKeyCode.THREED.getCode();
                break;
            case GUIDE:
                command = AdbKeyCode.GUIDE.getCode();
                break;
            case SUBTITLE:
            case CLOSED_CAPTION:
                command = AdbKeyCode.SUBTITLE.getCode();
                break;

            case PLAY:
                command = AdbKeyCode.PLAY.getCode();
                break;
            case PAUSE:
                command = AdbKeyCode.PAUSE.getCode();
                break;
            case PLAY_PAUSE:
                command = AdbKeyCode.PLAY_PAUSE.getCode();
                break;
            case STOP:
                command = AdbKeyCode.STOP.getCode();
                break;
            case FAST_FORWARD:
                command = AdbKeyCode.FAST_FORWARD.getCode();
                break;
            case REWIND:
                command = AdbKeyCode.REWIND.getCode();
                break;
            case VOLUME_UP:
                command = AdbKeyCode.VOLUME_UP.getCode();
                break;
            case VOLUME_DOWN:
                command = AdbKeyCode.VOLUME_DOWN.getCode();
                break;
            case MUTE:
                command = AdbKeyCode.MUTE.getCode();
                break;
            case CHANNEL_UP:
                command = AdbKeyCode.CHANNEL_UP.getCode();
                break;
            case CHANNEL_DOWN:
                command = AdbKeyCode.CHANNEL_DOWN.getCode();
                break;
            case PREVIOUS_CHANNEL:
                command = AdbKeyCode.PREVIOUS_CHANNEL.getCode();
                break;

            case INFO:
                command = AdbKeyCode.INFO.getCode();
                break;
            case RED:
                command = AdbKeyCode.RED.getCode();
                break;
            case GREEN:
                command = AdbKeyCode.GREEN.getCode();
                break;
            case YELLOW:
                command = AdbKeyCode.YELLOW.getCode();
                break;
            case BLUE:
                command = AdbKeyCode.BLUE.getCode();
                break;
        }
        // KeyCode values without a case leave command null and are ignored without any report to
        // the listener.
        if (command == null)
            return;
        // For example KEY_UP becomes "input keyevent " plus AdbKeyCode.KEY_UP's code and a
        // newline; sendCommand() also clears any pending response callback.
        command = "input keyevent " + command + "\n";
        sendCommand(command);
    }

    @Override
    protected void initCapabilities() {
        // The superclass capabilities are set up first, then these names are passed to
        // setCapabilities().
        super.initCapabilities();
        List<String> commands = new ArrayList<>();
        commands.add("MediaControl.Play");
        commands.add("MediaControl.Pause");
        commands.add("MediaControl.Stop");
        commands.add("MediaControl.Rewind");
        commands.add("MediaControl.FastForward");
        commands.add("KeyControl.Any");
        commands.add("TextInputControl.Enter");
        commands.add("TextInputControl.Send");
        commands.add("TextInputControl.Delete");
        commands.add("Launcher.App");
        commands.add("Launcher.App.List");
        commands.add("PowerControl.Off");
        commands.add("PowerControl.On");
        setCapabilities(commands);
    }


    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    @Override
    public void powerStatus(final ResponseListener<PowerStatus> listener) {
        // Without a listener there is nothing to report to, so no command is sent.
        if (listener == null) {
            return;
        }
        enqueueCommand("dumpsys power | grep 'Display Power' \n", new ResponseListener<String>() {
            @Override
            public void onSuccess(String output) {
                // Chunks lacking the "Display Power: state=" marker are skipped and the listener
                // stays installed for the next chunk. On a match the slot is cleared so later
                // chunks do not report again; "state=ON" gives ActivePowerStatus and any other
                // state, for example "state=OFF", gives OffPowerStatus.
                if (output != null && output.contains("Display Power: state=")) {
                    responseCallback = null;
                    PowerStatus status = output.contains("state=ON") ? PowerStatus.ActivePowerStatus
                            : PowerStatus.OffPowerStatus;
                    listener.onSuccess(status);
                }
            }

            @Override
            public void onError(ServiceError error) {
                // Whatever the error, the caller receives a not-supported error instead of the
                // original one.
                ResponseUtil.postError(listener, ServiceError.notSupported());
            }
        });
    }

    @Override
    public void closeApp(
            LaunchSession launchSession,
            ResponseListener<Object> response) {
// It is not supported to close opened applications.
        ResponseUtil.postError(response, ServiceError.notSupported());
    }
}
