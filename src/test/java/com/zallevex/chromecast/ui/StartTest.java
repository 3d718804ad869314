package com.zallevex.chromecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.screens.RemoteControlFragment;
import app.screens.SettingFragment;
import app.screens.WelcomeFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zallevex.chromecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchWelcomesThenLaterLaunchOpensLastPage() {
        AppDriver app = new AppDriver();
        assertTrue(app.fullScreen() instanceof WelcomeFragment);
        assertEquals(View.GONE, app.view(R.id.navigation).getVisibility());
        AppDriver.run(3500);
        assertEquals(null, app.fullScreen());
        assertTrue(app.page() instanceof RemoteControlFragment);
        assertEquals(View.VISIBLE, app.view(R.id.navigation).getVisibility());
        ((BottomNavigationView) app.view(R.id.navigation)).setSelectedItemId(R.id.navigation_settings);
        AppDriver.run(200);
        app.finish();

        AppDriver again = new AppDriver();
        AppDriver.run(200);
        assertEquals(null, again.fullScreen());
        assertTrue(again.page() instanceof SettingFragment);
        assertEquals(R.id.navigation_settings, ((BottomNavigationView) again.view(R.id.navigation)).getSelectedItemId());
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    public void rotationReinflatesPage() {
        AppDriver app = new AppDriver();
        AppDriver.run(3500);
        ViewGroup root = (ViewGroup) app.page().getView();
        View landscape = root.getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) landscape).getOrientation());

        RuntimeEnvironment.setQualifiers("w700dp-h900dp-port");
        app.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        AppDriver.run(200);
        View portrait = root.getChildAt(0);
        assertNotSame(landscape, portrait);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) portrait).getOrientation());
        assertTrue(portrait.findViewById(R.id.btn_remote_ok).hasOnClickListeners());
    }
}
