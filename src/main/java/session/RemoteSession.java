/*
 * Drives a TV remote channel. open starts the TLS connection in TlsSession, and onHandshake keeps
 * the socket, hooks its callbacks, sends a configuration frame and tells the listener. Keys and
 * launches become frames in send, which queues them on the AsyncServer thread and flushes them to
 * the socket; bytes the TV sends back are discarded. A failed connect drops the listener, so only
 * one failure is reported and a later handshake just closes.
 */
package session;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import capability.KeyCode;
import command.ServiceError;
import remote.RemoteListener;
import remote.TlsSession;

/**
 * Remote channel of the legacy Android TV remote protocol (v1): binary frames
 * [version 1, type, 2-byte big-endian length, payload] over TLS on port 6466 with the paired
 * client certificate. Keys carry Android key codes; apps start by component.
 */
public class RemoteSession extends TlsSession<RemoteListener> {
    private static final int PORT = 6466;
    private static final int CONFIGURE = 0, KEY = 2, LAUNCH = 16;
    private static final int DOWN = 0, UP = 1;

    // frames not yet taken by the socket; touched on the AsyncServer thread only
    private final ByteBufferList pending = new ByteBufferList();

    public RemoteSession(Context context, String host, RemoteListener listener) {
        super(context, host, PORT, listener);
    }

    public void connect() {
        open();
    }

    /** Closes the channel without reporting it to the listener. */
    public void disconnect() {
        closeSocket();
    }

    /**
     * Sends a down frame and then an up frame, queued in that order; a key with no Android code
     * sends neither.
     */
    public void sendKeyCode(KeyCode keyCode) {
        pressKeyCode(keyCode);
        releaseKeyCode(keyCode);
    }

    public void pressKeyCode(KeyCode keyCode) {
        sendKey(keyCode, DOWN);
    }

    public void releaseKeyCode(KeyCode keyCode) {
        sendKey(keyCode, UP);
    }

    /** Starts the activity "package/activity" on the TV. */
    public void launchApp(String launchPath) {
        // A null path sends nothing; "com.example/.Main" goes out as
        // "intent:#Intent;component=com.example/.Main;end".
        if (launchPath != null) {
            send(LAUNCH, ("intent:#Intent;component=" + launchPath + ";end").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendKey(KeyCode keyCode, int action) {
        int code = androidKeyCode(keyCode);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            return;
        }
        // Absolute puts on a zeroed 16-byte buffer: byte 7 and the int at 8 hold the action, and
        // the int at 12 holds the key code. Pressing KEY_UP puts code 19 at bytes 12-15 with zeros
        // elsewhere, and the frame is 01 02 00 10 followed by the payload.
        ByteBuffer payload = ByteBuffer.allocate(16);
        payload.put(7, (byte) action);
        payload.putInt(8, action).putInt(12, code);
        send(KEY, payload.array());
    }

    @Override
    protected void onHandshake(Exception error, AsyncSSLSocket ssl) {
        // Closes a socket that failed or that arrived after the listener was dropped. Only a real
        // error is reported, so a handshake finishing after failConnect stays silent.
        if (error != null || listener == null) {
            if (ssl != null) {
                ssl.close();
            }
            if (error != null) {
                failConnect(error);
            }
            return;
        }
        // Set here so the flush that runs after the send below can reach the socket.
        socket = ssl;
        ssl.setDataCallback((emitter, data) -> data.recycle());
        ssl.setClosedCallback(this::onClosed);
        ssl.setEndCallback(this::onClosed);
        // Writes whatever the socket left in pending once it can take more.
        ssl.setWriteableCallback(this::flush);
        byte[] name = Build.MODEL.getBytes(StandardCharsets.UTF_8);
        // 17 fixed bytes (two ints of 1, then 32, 3, six zeros and the name length) followed by
        // the model name; a 5-byte name gives a 22-byte payload.
        send(CONFIGURE, ByteBuffer.allocate(17 + name.length).putInt(1).putInt(1).put((byte) 32)
                .put((byte) 3).put(new byte[6]).put((byte) name.length).put(name).array());
        RemoteListener current = listener;
        if (current != null) {
            current.remoteDidConnect();
        }
    }

    private void onClosed(Exception error) {
        RemoteListener current = listener;
        // The listener is read before the socket is closed. A null error passed on means the
        // stream closed without an exception.
        disconnect();
        if (current != null) {
            current.remoteDidDisconnect(error != null ? new ServiceError(error.getMessage()) : null);
        }
    }

    private void failConnect(Exception error) {
        RemoteListener current = listener;
        // Cleared before the call, so any later close or handshake callback finds no listener.
        listener = null;
        if (current != null) {
            // A TV that refused the TLS session (one that no longer knows the client certificate)
            // is reported as unauthorized, unlike a TV out of reach.
            current.remoteDidFailConnect(new ServiceError(error instanceof SSLException ? 401 : 0, error.getMessage(), null));
        }
    }

    private void send(int type, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(4 + payload.length).put((byte) 1).put((byte) type)
                .putShort((short) payload.length).put(payload);
        // Flip rewinds the position to 0 so the whole frame can be read; without it the write
        // would send nothing.
        frame.flip();
        AsyncServer.getDefault().post(() -> {
            pending.add(frame);
            flush();
        });
    }

    private void flush() {
        AsyncSSLSocket current = socket;
        // While the socket is null, frames wait in pending. They go out, ahead of later frames, at
        // the first flush after the handshake.
        if (current != null) {
            current.write(pending);
        }
    }

    /**
     * Several KeyCodes share one Android code. Any other key maps to KEYCODE_UNKNOWN, which
     * sendKey drops.
     */
    private static int androidKeyCode(KeyCode keyCode) {
        switch (keyCode) {
            case KEY_UP: return KeyEvent.KEYCODE_DPAD_UP;
            case KEY_DOWN: return KeyEvent.KEYCODE_DPAD_DOWN;
            case KEY_LEFT: return KeyEvent.KEYCODE_DPAD_LEFT;
            case KEY_RIGHT: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case CONFIRM: case ENTER: case DPAD_CENTER: return KeyEvent.KEYCODE_DPAD_CENTER;
            case BACK: return KeyEvent.KEYCODE_BACK;
            case HOME: return KeyEvent.KEYCODE_HOME;
            case MENU: return KeyEvent.KEYCODE_MENU;
            case VOLUME_UP: return KeyEvent.KEYCODE_VOLUME_UP;
            case VOLUME_DOWN: return KeyEvent.KEYCODE_VOLUME_DOWN;
            case MUTE: return KeyEvent.KEYCODE_VOLUME_MUTE;
            case POWER: return KeyEvent.KEYCODE_POWER;
            case POWER_ON: return KeyEvent.KEYCODE_WAKEUP;
            case SOURCE: case TV_INPUT: return KeyEvent.KEYCODE_TV_INPUT;
            case CHANNEL_UP: return KeyEvent.KEYCODE_CHANNEL_UP;
            case CHANNEL_DOWN: return KeyEvent.KEYCODE_CHANNEL_DOWN;
            case INFO: return KeyEvent.KEYCODE_INFO;
            case PLAY: return KeyEvent.KEYCODE_MEDIA_PLAY;
            case PAUSE: return KeyEvent.KEYCODE_MEDIA_PAUSE;
            case PLAY_PAUSE: return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case STOP: return KeyEvent.KEYCODE_MEDIA_STOP;
            case REWIND: return KeyEvent.KEYCODE_MEDIA_REWIND;
            case FAST_FORWARD: return KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            case SKIP_FORWARD: return KeyEvent.KEYCODE_MEDIA_NEXT;
            case SKIP_BACKWARD: return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            default: return KeyEvent.KEYCODE_UNKNOWN;
        }
    }
}
