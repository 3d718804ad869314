/*
 * Test helper that clears DiscoveryManager's singleton, builds NavigationActivity from the
 * launcher intent and keeps its controller for lifecycle steps. Robolectric's main looper moves
 * only when idled, so the action helpers call run(). run() alternates 20 ms of looper time with 20
 * ms of sleep, which lets background threads post results back. await polls a condition in 50 ms
 * runs until its timeout, and the lookup helpers read views and fragments from the activity and
 * its fragment manager.
 */
package com.zallevex.chromecast.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.connectsdk.discovery.DiscoveryManager;
import com.zallevex.chromecast.R;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts NavigationActivity from the launcher intent and runs its main looper in real time. */
class AppDriver {
    final ActivityController<NavigationActivity> controller;
    final NavigationActivity activity;

    AppDriver() {
        // As in a new app process, discovery starts without the services (and pairing secrets) of earlier runs.
        try {
            Field discovery = DiscoveryManager.class.getDeclaredField("instance");
            discovery.setAccessible(true);
            discovery.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here instead of leaving a manager from an
            // earlier run in place.
            throw new AssertionError(e);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // when the constructor returns.
        controller = Robolectric.buildActivity(NavigationActivity.class, launch).setup();
        activity = controller.get();
    }

    /** Runs the main looper for ms of real time. */
    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Looper time and wall time advance together in 20 ms steps, so run(100) gives at most
            // five steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that is
            // already true returns at once, even with a zero timeout.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            run(50);
        }
    }

    /** The picker's row showing name, or null. */
    View pickerRow(String name) {
        // Expects the picker to be attached under DiscoverFragment.TAG with its view created;
        // otherwise this throws.
        androidx.fragment.app.Fragment picker = activity.getSupportFragmentManager().findFragmentByTag(DiscoverFragment.TAG);
        androidx.recyclerview.widget.RecyclerView list = picker.getView().findViewById(R.id.rv_discover);
        // Only rows currently laid out as children are searched, and each child is cast to
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((android.widget.TextView) list.getChildAt(i)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        // The 100 ms run lets work posted by the click finish before the caller inspects the
        // screen.
        run(100);
    }

    Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    Fragment fullScreen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_content);
    }

    void finish() {
        // Pause, stop and destroy in lifecycle order, then 100 ms of looper time so posted
        // teardown work runs.
        controller.pause().stop().destroy();
        run(100);
    }
}
