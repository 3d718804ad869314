/*
 * Base for tests that run NavigationActivity under Robolectric. Before each test, it resets the
 * billing client and remote config and clears the static instance of RateDialogManager and
 * RatingManager. It then starts a VerifyServer with port 0, publishes its URL under
 * app_metadata_api_host and marks first launch as done. Subclasses call launch, drive the UI with
 * click, text and the idle helpers that run the main looper, and can connect a LoopbackTv that is
 * ready at once.
 */
package app.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.connectsdk.service.config.ServiceDescription;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.chromecast.AppPreferences;
import com.zallevex.chromecast.R;
import com.zallevex.chromecast.ui.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adb.connection.DeviceService;
import app.connect.RateDialogManager;
import app.rating.RatingManager;
import capability.KeyCode;
import capability.KeyControl;
import device.ChromecastDevice;
import listeners.ResponseListener;
import verify.VerifyServer;

/** Runs NavigationActivity against the billing, remote-config and verification stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class MoneyTestBase {
    protected VerifyServer server;
    protected ActivityController<NavigationActivity> controller;
    protected NavigationActivity activity;

    @Before
    public void resetStandIns() throws Exception {
        BillingClient.reset();
        FirebaseRemoteConfig.reset();
        // Clears each static instance by reflection, so every test builds these singletons anew
        // instead of inheriting an earlier test's state.
        for (Class<?> c : new Class<?>[]{RateDialogManager.class, RatingManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new VerifyServer(0);
        FirebaseRemoteConfig.publish("app_metadata_api_host", server.url());
        // Set before any launch, so the activity starts as it would on a later run.
        prefs().putBoolean("app_first_launch", false);
    }

    @After
    public void stop() {
        server.close();
        // controller stays null when a test never launched the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    protected NavigationActivity launch() {
        // A second launch tears down the previous activity first, as a relaunch would.
        if (controller != null) controller.pause().stop().destroy();
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // what those steps posted to the main looper.
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock by the given time, running tasks that fall due, for
        // work posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so work posted by click handlers finishes before the test reads
        // the UI.
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Fragment fullScreen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_content);
    }

    protected List<String> events() {
        List<String> names = new ArrayList<>();
        // Keeps only each logged event's name, in the order getLoggedEvents returns them.
        for (Pair<String, ?> e : FirebaseAnalytics.getInstance(activity).getLoggedEvents()) names.add(e.first);
        return names;
    }

    /** Connects a TV through the picker's path and waits until the app has it ready. */
    protected ChromecastDevice connectTv() {
        // Its own id, so a TV that discovery finds on 127.0.0.1 is never taken for it.
        ChromecastDevice tv = new ChromecastDevice("loopback-tv");
        // The device gets its capabilities from this one service, so key control is all it offers.
        tv.addService(new LoopbackTv());
        activity.connect(tv);
        idle();
        return tv;
    }

    /** A TV on loopback that is ready as soon as it is connected and accepts every key. */
    static class LoopbackTv extends DeviceService implements KeyControl {
        /**
         * Port 0 and a null config: connect and disconnect below only notify, so no socket is ever
         * opened.
         */
        LoopbackTv() {
            super(new ServiceDescription("LoopbackTV", "loopback-tv", "127.0.0.1", 0), null);
        }

        @Override public boolean isConnectable() { return true; }
        /**
         * Reports success immediately, so the device becomes connected with no network exchange.
         */
        @Override public void connect() { notifyConnected(true); }
        @Override public void disconnect() { notifyConnected(false); }
        @Override public CapabilityLevel getPriorityLevel(Class<? extends capability.Capability> c) {
            // Claims only KeyControl, at HIGH; every other capability is NOT_SUPPORTED.
            return c == KeyControl.class ? CapabilityLevel.HIGH : CapabilityLevel.NOT_SUPPORTED;
        }
        /**
         * The key methods drop each key and never call the listener back.
         */
        @Override public void up(ResponseListener<Object> l) {}
        @Override public void down(ResponseListener<Object> l) {}
        @Override public void left(ResponseListener<Object> l) {}
        @Override public void right(ResponseListener<Object> l) {}
        @Override public void ok(ResponseListener<Object> l) {}
        @Override public void back(ResponseListener<Object> l) {}
        @Override public void home(ResponseListener<Object> l) {}
        @Override public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> l) {}
    }
}
