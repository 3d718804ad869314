/*
 * Resolves the launch intent's component to a class, builds and sets up that activity, and lets
 * its main looper run. It alternates 50 ms sleeps with 50 ms of looper idling, so timers and
 * posted work advance in step with wall time. After that it reads the screen through
 * NavigationActivity, so the launcher activity must be one. It renders the decor view into an ARGB
 * bitmap for the saved PNG.
 */
package com.zallevex.chromecast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zallevex.chromecast.ui.NavigationActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import device.ChromecastDevice;

/**
 * The app's start with Robolectric as its Android host (README "Start"): launches the launcher
 * activity, runs the main looper for -Dseconds (default 10) of real time, prints the screen and
 * saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Loading the class named by the launch intent keeps the run tied to the manifest's
        // launcher; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Long.getLong reads -Dseconds, for example -Dseconds=3 gives a 3000 ms run, and falls
        // back to 10 when the property is absent.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Sleeping and idling in turn lets background threads deliver results while the looper
            // clock moves on by the same 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The cast throws ClassCastException if the launcher activity is not a NavigationActivity.
        NavigationActivity nav = (NavigationActivity) activity;
        BottomNavigationView navigation = nav.findViewById(R.id.navigation);
        Fragment full = nav.getSupportFragmentManager().findFragmentById(R.id.full_screen_content);
        System.out.println("title: " + shown(nav.findViewById(R.id.toolbar_title)));
        System.out.println("subtitle: " + shown(nav.findViewById(R.id.toolbar_subtitle)));
        System.out.println("prompt: " + shown(nav.findViewById(R.id.tv_select_device)));
        // When bottom navigation is hidden the page prints as a dash, and any fragment in the
        // full-screen container is named after it.
        System.out.println("page: " + (navigation.getVisibility() == View.VISIBLE ? navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle() : "-")
                + (full != null ? " (over it: " + full.getClass().getSimpleName() + ")" : ""));
        System.out.println("devices: " + nav.getDevices().size());
        for (ChromecastDevice device : nav.getDevices()) {
            System.out.println("  " + device.getFriendlyName() + (device.isConnected() ? " (connected)" : ""));
        }
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + root.getWidth() + "x" + root.getHeight() + ", saved target/start.png");
    }

    private static String shown(TextView view) {
        // isShown is true only if the view and all its ancestors are visible and it is attached to
        // a window.
        return view.isShown() ? "\"" + view.getText() + "\"" : "(hidden)";
    }
}
