/*
 * Keeps process-wide static state: a cached pool of daemon threads named device-io, one
 * SecureRandom, and a cached install id. Every main-thread alias funnels into runOnUiThread, and
 * every background alias funnels into runInBackground. The result and error helpers skip a null
 * listener and hand the callback to runOnUiThread. getDeviceId takes its context from
 * DiscoveryManager, so it can store the id only once that manager has a context.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import command.ServiceError;
import listeners.ResponseListener;
import session.LaunchSession;

/**
 * Thread helpers of the device core: one main-thread poster and one background executor, each
 * under the names the services call, and null-safe delivery of results and errors on the main
 * thread.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ResponseUtil {
    public static final String TAG = "ConnectDevice";

    // The cached pool reuses idle threads and creates new ones with no upper bound. Its threads
    // are daemons, so they do not keep the JVM alive.
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "device-io");
        t.setDaemon(true);
        return t;
    });
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String installId;

    private ResponseUtil() {
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns. From any other
        // thread it is queued on the main looper and runs later, so callers must not assume it has
        // already run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void runOnUI(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runOnUi(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void postRunnable(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void postToMain(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public static void runAsync(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void postNetwork(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void postSuccess(ResponseListener listener, Object value) {
        if (listener != null) {
            // The value is captured now, but onSuccess runs on the main thread, possibly after
            // this method has returned.
            runOnUiThread(() -> listener.onSuccess(value));
        }
    }

    public static void sendSuccess(ResponseListener listener, Object value) {
        postSuccess(listener, value);
    }

    public static <T> void sendResult(ResponseListener<T> listener, T value) {
        postSuccess(listener, value);
    }

    public static <T> void notifyListener(ResponseListener<T> listener, T value) {
        postSuccess(listener, value);
    }

    public static void postError(ResponseListener listener, ServiceError error) {
        if (listener != null) {
            runOnUiThread(() -> listener.onError(error));
        }
    }

    public static void sendError(ResponseListener listener, ServiceError error) {
        postError(listener, error);
    }

    /** A command's listener that reports the command's answer to a launch listener. */
    public static <T> ResponseListener<T> launchResult(ResponseListener<LaunchSession> listener) {
        // Wraps a listener of any result type. On success the response is dropped and a new, empty
        // LaunchSession is reported; errors pass through unchanged. Both paths use the
        // null-checking post helpers, so a null launch listener is allowed.
        return new ResponseListener<T>() {
            @Override
            public void onSuccess(T response) {
                postSuccess(listener, new LaunchSession());
            }

            @Override
            public void onError(ServiceError error) {
                postError(listener, error);
            }
        };
    }

    /** Random lower-case hex of the given length. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each step draws a value from 0 to 15 and turns it into one hex digit, so
            // randomString(4) gives four characters such as 3fa0. A length of 0 returns an empty
            // string.
            sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return sb.toString();
    }

    /** An id of this installation, kept in the app's preferences so it stays the same. */
    public static synchronized String getDeviceId() {
        // Synchronized on the class, so two threads cannot create different ids. The lookup order
        // is the cached value, then the stored preference, then a new random UUID saved with
        // apply(). With no context, the UUID is kept only in memory and is replaced after a
        // restart.
        if (installId == null) {
            Context context = DiscoveryManager.getInstance().getContext();
            SharedPreferences prefs = context == null ? null
                    : context.getSharedPreferences("device_core", Context.MODE_PRIVATE);
            installId = prefs == null ? null : prefs.getString("install_id", null);
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString("install_id", installId).apply();
                }
            }
        }
        return installId;
    }

    public static String getClientId() {
        return getDeviceId();
    }
}
