package com.zallevex.chromecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import app.screens.StorePageFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zallevex.chromecast.R;
import com.zallevex.chromecast.views.ExpandableLayout;
import com.zallevex.chromecast.widgets.ChannelsWidgetProvider3x1;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import tv.googletv.GoogleTvStandIn;

/** The app against the stand-in Google TV on 127.0.0.1, driven through NavigationActivity. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
    private final LinkedBlockingQueue<String> pins = new LinkedBlockingQueue<>();
    private GoogleTvStandIn tv;
    private AppDriver app;

    @Before
    public void startTv() throws Exception {
        tv = new GoogleTvStandIn(pins::add);
        tv.advertise();
        app = new AppDriver();
        AppDriver.run(3500);
    }

    @After
    public void stopTv() {
        app.finish();
        tv.close();
    }

    private View picker(int id) {
        return app.activity.getSupportFragmentManager().findFragmentByTag(DiscoverFragment.TAG).getView().findViewById(id);
    }

    /** Opens the picker, taps the TV and waits for the PIN prompt; returns the PIN the TV shows. */
    private String tapTv() throws Exception {
        app.click(R.id.btn_device_list);
        AppDriver.await("the TV in the list", 15000, () -> app.pickerRow(GoogleTvStandIn.NAME) != null);
        app.pickerRow(GoogleTvStandIn.NAME).performClick();
        return awaitPrompt();
    }

    private String awaitPrompt() throws Exception {
        AppDriver.await("the PIN prompt", 10000, () -> picker(R.id.dialog_pin_view).getVisibility() == View.VISIBLE && !pins.isEmpty());
        return pins.poll(1, TimeUnit.SECONDS);
    }

    private void submit(String pin) {
        ((EditText) picker(R.id.pin_input)).setText(pin);
        picker(R.id.btn_pin_ok).performClick();
    }

    private void awaitConnected() {
        AppDriver.await("the connected header", 10000, () -> "connected".equals(((TextView) app.view(R.id.toolbar_subtitle)).getText().toString()));
        assertEquals(GoogleTvStandIn.NAME, ((TextView) app.view(R.id.toolbar_title)).getText().toString());
        assertEquals(View.VISIBLE, app.view(R.id.toolbar_title).getVisibility());
        AppDriver.run(1500);
    }

    private void connect() throws Exception {
        submit(tapTv());
        awaitConnected();
    }

    private void awaitKeys(String... keys) {
        AppDriver.await("keys at the TV", 5000, () -> tv.received().size() >= keys.length);
        AppDriver.run(300);
        assertEquals(List.of(keys), tv.received());
        tv.received().clear();
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void show(int menuId) {
        ((BottomNavigationView) app.view(R.id.navigation)).setSelectedItemId(menuId);
        AppDriver.run(300);
    }

    private static void handle(String action, String scheme) {
        ComponentName handler = new ComponentName("handler." + scheme, "Handler");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void wrongAndEmptyPinShowErrorAndRetryConnects() throws Exception {
        tapTv();
        submit("000000");
        AppDriver.await("the error panel", 10000, () -> picker(R.id.dialog_error_view).getVisibility() == View.VISIBLE);
        assertEquals(app.activity.getString(R.string.pair_error), ((TextView) picker(R.id.tv_error_description)).getText().toString());
        picker(R.id.btn_error_ok).performClick();
        awaitPrompt();
        submit("");
        AppDriver.await("the error panel", 10000, () -> picker(R.id.dialog_error_view).getVisibility() == View.VISIBLE);
        picker(R.id.btn_error_ok).performClick();
        submit(awaitPrompt());
        awaitConnected();
    }

    @Test
    public void remoteButtonsPowerAndWidgetReachTv() throws Exception {
        connect();
        tv.received().clear();
        View page = app.page().getView();
        for (int id : new int[] {R.id.btn_remote_nav_up, R.id.btn_remote_nav_down, R.id.btn_remote_nav_left,
                R.id.btn_remote_nav_right, R.id.btn_remote_ok, R.id.btn_remote_back, R.id.btn_remote_home,
                R.id.btn_remote_input, R.id.btn_remote_mute}) {
            page.findViewById(id).performClick();
            AppDriver.run(100);
        }
        awaitKeys("19 SHORT", "20 SHORT", "21 SHORT", "22 SHORT", "23 SHORT", "4 SHORT", "3 SHORT", "178 SHORT", "164 SHORT");

        View volumeUp = page.findViewById(R.id.btn_volume_up);
        touch(volumeUp, MotionEvent.ACTION_DOWN, 5);
        AppDriver.run(1000);
        touch(volumeUp, MotionEvent.ACTION_UP, 5);
        AppDriver.run(500);
        assertTrue(tv.received().toString(), tv.received().size() >= 3);
        assertTrue(tv.received().stream().allMatch("24 SHORT"::equals));
        tv.received().clear();
        View volumeDown = page.findViewById(R.id.btn_volume_down);
        touch(volumeDown, MotionEvent.ACTION_DOWN, 5);
        touch(volumeDown, MotionEvent.ACTION_UP, 5);
        awaitKeys("25 SHORT");

        app.click(R.id.btn_power);
        awaitKeys("26 SHORT");

        int widget = shadowOf(AppWidgetManager.getInstance(app.activity)).createWidget(ChannelsWidgetProvider3x1.class, R.layout.widget_layout_3_1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.activity));
        widgets.getViewFor(widget).findViewById(R.id.btn_netflix).performClick();
        Intent intent = started();
        assertEquals("APP_NETFLIX", intent.getAction());
        app.controller.newIntent(intent);
        AppDriver.await("the app link", 5000, () -> !tv.received().isEmpty());
        assertTrue(tv.received().get(0), tv.received().get(0).startsWith("link ") && tv.received().get(0).contains("netflix"));
    }

    @Test
    public void touchpadGateAndSettings() throws Exception {
        connect();
        show(R.id.navigation_interaction);
        while (app.fullScreen() != null) {
            app.activity.popTopFragment();
            AppDriver.run(300);
        }
        View pad = app.page().getView().findViewById(R.id.touch_area);
        touch(pad, MotionEvent.ACTION_DOWN, 5);
        touch(pad, MotionEvent.ACTION_UP, 5);
        AppDriver.run(500);
        assertTrue(app.fullScreen() instanceof StorePageFragment);
        app.activity.popTopFragment();
        AppDriver.run(500);

        show(R.id.navigation_settings);
        View page = app.page().getView();
        started();
        handle(Intent.ACTION_SENDTO, "mailto");
        page.findViewById(R.id.rate_container).performClick();
        assertEquals("market", started().getData().getScheme());
        page.findViewById(R.id.send_feedback_container).performClick();
        Intent mail = started();
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length > 0);
        page.findViewById(R.id.privacy_policy_container).performClick();
        assertEquals("https", started().getData().getScheme());
        page.findViewById(R.id.store_container).performClick();
        AppDriver.run(500);
        assertTrue(app.fullScreen() instanceof StorePageFragment);
        app.activity.popTopFragment();
        AppDriver.run(500);

        SeekBar bar = page.findViewById(R.id.sb_sens);
        touch(bar, MotionEvent.ACTION_DOWN, 10);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.75f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f);
        float saved = app.activity.getPrefs().getFloat("TOUCH_PAD_SENSITIVITY", 4.0f);
        assertEquals(bar.getProgress() / 10f, saved, 0.001f);
        assertTrue(saved != 4.0f);

        page.findViewById(R.id.disconnectTV).performClick();
        AppDriver.await("the disconnect", 5000, () -> app.activity.getCurrentDevice() == null);
        AppDriver.run(500);
        assertTrue(((ExpandableLayout) app.view(R.id.expandable_title)).isExpanded());
    }
}
