/*
 * Runs the main screen of a device remote: it discovers devices through DeviceConnectionManager,
 * shows connection progress in the toolbar titles, and swaps remote, touchpad and settings
 * fragments in R.id.content from the bottom navigation bar. onCreate builds the premium and
 * billing objects, ads, the device listener and Firebase Remote Config before the views, because
 * view setup already reads premium state and remote values drive rating, offer and ad timing.
 * DiscoveryEventsListener turns device callbacks into UI steps, and onDeviceReady chains saving,
 * state, rating, offer and intent handling. Two delayed runnables posted on contentView, a 10 s
 * connect timeout and a 3 s first-launch redirect, are cancelled in onStop unless the device
 * picker is scanning. getPrefs keeps the recent device, recent tab, first-launch flag and last ad
 * time across runs.
 */
package com.zallevex.chromecast.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.billing.BillingManager;
import app.billing.PremiumManager;

import app.connect.AnalyticsEvents;
import app.connect.DeviceConnectionManager;
import app.connect.PendingActionHolder;
import app.connect.RateDialogManager;

import app.styleable.DeviceSelectionListener;

import device.ChromecastDevice;

import command.ServiceError;

import app.rating.RatingManager;
import app.rating.Store;

import app.screens.DiscountDialog;
import app.screens.InteractionFragment;
import app.screens.RemoteControlFragment;
import app.screens.SettingFragment;
import app.screens.StorePageFragment;
import app.screens.WelcomeFragment;

import adb.connection.DeviceService;

import app.chromecast.support.AppActions;
import app.chromecast.support.DebugLog;
import app.chromecast.support.ScreenMetrics;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zallevex.chromecast.BaseActivity;
import com.zallevex.chromecast.R;
import com.zallevex.chromecast.views.ExpandableLayout;

import java.util.List;
import java.util.Objects;

/**
 * connect, getDevices and onDismissed implement DiscoverListener, and the activity passes itself
 * to DiscoverFragment.newInstance.
 */
public class NavigationActivity extends BaseActivity implements DiscoverListener {

    private final String TAG = "NavLogic";

    private View contentView;

    /**
     * Toolbar title state; setConnectionState compares the previous value to decide whether to run
     * fade animations, and the field starts at DISCONNECTED.
     */
    enum ConnectionState {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    /**
     * castManager holds the BillingManager and adsController the PremiumManager; isAdShowing and
     * isAdLoaded read adsController, so it must exist before setupViews runs.
     */
    private BillingManager castManager;
    private PremiumManager adsController;
    private DeviceConnectionManager deviceManager;
    /**
     * Each getter call below replaces these references with a new lambda, so removeCallbacks
     * cancels only the instance most recently created; cleanupRunnables nulls them so onStart can
     * tell that no redirect is pending.
     */
    private Runnable connectTimeoutRunnable;
    private Runnable fullScreenRunnable;
    /**
     * isResumed gates showInterstitial; adShowing is set by the Appodeal callbacks and by
     * showInterstitial, and is passed to deviceManager.shutdown in onStop.
     */
    private boolean isResumed = false;
    private boolean adShowing = false;
    /**
     * Picks prod_ad_first_interval on the first interval read in this activity instance and
     * prod_ad_second_interval afterwards.
     */
    private boolean isFirstAdInterval = true;

    /**
     * Tab fragments are created once and reused on later tab switches.
     */
    private RemoteControlFragment remoteFragment;
    private SettingFragment settingsFragment;
    private InteractionFragment touchpadFragment;

    private String pendingAction;
    private BottomNavigationView bottomNavigation;

    private ConstraintLayout toolbarContainer;
    private ConstraintLayout navigationContainer;
    private View bannerContainer;

    private TextView selectDeviceText;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView subtitleDot;

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    private FirebaseRemoteConfig remoteConfig;
    private View arrowDown;
    private ExpandableLayout expandableTitle;

    /**
     * Forwards interstitial events to analytics and keeps adShowing true from shown until closed
     * or failed to load.
     */
    private class AppodealCallbacks implements InterstitialCallbacks {
        @Override
        public void onInterstitialClicked() {
            DebugLog.logDebug("Appodeal: onInterstitialClicked");
            AnalyticsEvents.logAdsUserClick(analytics);
        }

        @Override
        public void onInterstitialClosed() {
            DebugLog.logDebug("Appodeal: onInterstitialClosed");
            AnalyticsEvents.logAdsUserDismiss(analytics);
            adShowing = false;
        }

        @Override
        public void onInterstitialExpired() {
        }

        @Override
        public void onInterstitialFailedToLoad() {
            DebugLog.logDebug("Appodeal: onInterstitialFailedToLoad");
            AnalyticsEvents.logAdsFailLoad(analytics);
            adShowing = false;
        }

        @Override
        public void onInterstitialLoaded(boolean isPrecache) {
        }

        @Override
        public void onInterstitialShowFailed() {
            DebugLog.logDebug("Appodeal: onInterstitialShowFailed");
            AnalyticsEvents.logAdsShowFailed(analytics);
        }

        @Override
        public void onInterstitialShown() {
            DebugLog.logDebug("Appodeal: onInterstitialShown");
            AnalyticsEvents.logAdsTryPresent(analytics);
            adShowing = true;
        }
    }

    /**
     * Registers the callbacks right after initialize; only the interstitial ad type is requested.
     */
    private void initAds() {
        Appodeal.initialize(this, getString(R.string.appodeal_sdk_key), Appodeal.INTERSTITIAL, true);
        Appodeal.setInterstitialCallbacks(new AppodealCallbacks());
    }

    /**
     * Receives device events from deviceManager; attached in initDeviceListener and removed in
     * onDestroy through clearListener.
     */
    private class DiscoveryEventsListener implements DeviceConnectionManager.DeviceEvents {

        @Override
        public void onDeviceReady(ChromecastDevice chromecastDevice) {
            DebugLog.trace("NavigationActivity onDeviceReady");
            // Must run before saveRecentDevice: it compares against the id stored for the previous
            // device. Example: stored id A, ready device B opens the store page after 1 s, and B
            // is stored afterwards.
            showDeviceSelectionIfNew(chromecastDevice);
            saveRecentDevice(chromecastDevice);
            dismissDevicePicker();
            // Cancels the connect timeout and moves the toolbar to CONNECTED.
            updateConnectionState();
            bindPowerButton(chromecastDevice);
            initRateDialog();
            updateSpecialOffer();
            // Runs any action kept from the launch intent or from onNewIntent now that a current
            // device exists.
            handleIntent(getIntent());
        }

        @Override
        public void onDeviceDisconnected(ChromecastDevice chromecastDevice, Error error) {
            DebugLog.logDebug("NavigationActivity: onDeviceDisconnected");
            showConnectionError(chromecastDevice, error);
            setConnectionState(ConnectionState.DISCONNECTED);
            // Runs whatever PendingActionHolder holds, both here and after a failed connect.
            PendingActionHolder.getInstance().runAction();
        }

        @Override
        public void onDeviceListChanged(ChromecastDevice chromecastDevice, boolean removed) {
            // The picker, when present, refreshes its list for both additions and removals.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(DiscoverFragment.TAG);
            if (fragment != null) {
                ((DiscoverFragment) fragment).scheduleRefresh();
            }
            if (removed) {
                return;
            }
            // Auto-reconnect: only an added device whose id equals the stored RECENT_DEVICE_ID,
            // ignoring case, is connected. Example: stored "abc" and discovered "ABC" connects; an
            // empty stored id or any other id does nothing.
            String recentDeviceId = getPrefs().getString("RECENT_DEVICE_ID", "");
            if (!chromecastDevice.getId().equalsIgnoreCase(recentDeviceId) || recentDeviceId.equals("")) {
                return;
            }
            deviceManager.connect(chromecastDevice);
        }

        @Override
        public void onPairingRequired(ChromecastDevice chromecastDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {
            DebugLog.logDebug("NavigationActivity: onPairingRequired" + pairingType);
            // Only PIN pairing puts the picker into its PIN_CODE state; other pairing types are
            // only logged.
            if (pairingType == DeviceService.PairingType.PIN_CODE) {
                showPairingPrompt(DiscoverFragment.DiscoverState.PIN_CODE, chromecastDevice);
            }
        }

        @Override
        public void onConnectionFailed(ChromecastDevice chromecastDevice, ServiceError serviceError) {
            DebugLog.logDebug("NavigationActivity: onConnectFailed");
            PendingActionHolder.getInstance().runAction();
        }
    }

    private void initDeviceListener() {
        com.connectsdk.discovery.DiscoveryManager.init(getApplicationContext());
        this.deviceManager = new DeviceConnectionManager();
        this.deviceManager.setListener(new DiscoveryEventsListener());
    }

    /**
     * True only when a DiscoverFragment occupies R.id.content; setBannerVisible and onBackPressed
     * use it.
     */
    private boolean isDevicePickerVisible() {
        return getSupportFragmentManager().findFragmentById(R.id.content) instanceof DiscoverFragment;
    }

    /**
     * Fragment transactions committed after onSaveInstanceState throw, so callers skip their
     * commit while this is false.
     */
    private boolean canCommitFragments() {
        return !getSupportFragmentManager().isStateSaved();
    }

    /**
     * The getters return the remote_config_defaults values until a fetched set is activated in
     * onFetchComplete.
     */
    private void initRemoteConfig() {
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        this.remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().build());
        this.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * Reads both offer values at creation; updateSpecialOffer repeats this when a device becomes
     * ready and then counts a launch.
     */
    private void initSpecialOffer() {
        int usesUntilPrompt = getOfferUsesUntilPrompt();
        int duration = getOfferDuration();
        RateDialogManager.getInstance(this).setMinLaunchTimes(usesUntilPrompt).setWindowSeconds(duration);
    }

    /**
     * A fetch time of -1 means no fetch has been recorded, which forces the first fetch.
     */
    private boolean shouldFetchRemoteConfig() {
        long lastFetchTime = this.remoteConfig.getInfo().getFetchTimeMillis();
        if (lastFetchTime == -1) {
            DebugLog.logDebug("NavigationActivity: No fetch attempt has been made yet. Start fetching");
            return true;
        } else if (System.currentTimeMillis() - lastFetchTime > 43200000) {
            // Cached values older than 12 hours are fetched again
            DebugLog.logDebug("NavigationActivity: Fetched data is outdated... Start fetching");
            return true;
        } else {
            DebugLog.logDebug("NavigationActivity: Fetched data is OK... Skip fetching");
            return false;
        }
    }

    /**
     * Example: with ads enabled, no stored ads_show_last_time (0) and a 30 s interval, now minus 0
     * is far above 30000 ms, so the first check passes; after a show, the stored time must age by
     * the interval. The interval is read only when ads are enabled, because && stops early.
     */
    private boolean shouldShowAd() {
        return isAdsEnabled() && System.currentTimeMillis() - getPrefs().getLong("ads_show_last_time", 0L) >= getAdIntervalMillis();
    }

    private boolean isAdsEnabled() {
        DebugLog.logDebug("NavigationActivity: isAdsEnabled: " + this.remoteConfig.getBoolean("prod_ad_enable"));
        return this.remoteConfig.getBoolean("prod_ad_enable");
    }

    /**
     * The first call that gets here uses prod_ad_first_interval and clears the flag, so every
     * later call, whether or not an ad was shown, uses prod_ad_second_interval. Seconds become
     * milliseconds: 45 gives 45000.
     */
    private long getAdIntervalMillis() {
        long intervalSeconds;
        if (this.isFirstAdInterval) {
            intervalSeconds = this.remoteConfig.getLong("prod_ad_first_interval");
            this.isFirstAdInterval = false;
        } else {
            intervalSeconds = this.remoteConfig.getLong("prod_ad_second_interval");
        }
        return intervalSeconds * 1000;
    }

    /**
     * Narrow screens get the thin banner layout; refreshBanner inflates the chosen one.
     */
    private int getBannerLayout() {
        return ScreenMetrics.isNarrowScreen(this) ? R.layout.banner_view_thin : R.layout.banner_view;
    }

    /**
     * Ignored while the banner is absent or the picker fills the content area; extra-large tablets
     * keep the banner hidden even when visible is true.
     */
    private void setBannerVisible(boolean visible) {
        View view = this.bannerContainer;
        if (view == null || isDevicePickerVisible()) {
            return;
        }
        Log.d(this.TAG, "showBanner: " + visible);
        if (visible) {
            if (ScreenMetrics.isXLargeTablet(this)) {
                this.bannerContainer.setVisibility(View.GONE);
                return;
            } else {
                this.bannerContainer.setVisibility(View.VISIBLE);
                return;
            }
        }
        this.bannerContainer.setVisibility(View.GONE);
    }

    /**
     * Restores the tab saved in RECENT_MENU_ID; setSelectedItemId runs onNavigationItemSelected,
     * which swaps the fragment. Power controls are hidden only for the settings tab.
     */
    private void showMainContent() {
        int recentMenuItemId = getRecentMenuItemId();
        this.bottomNavigation.setSelectedItemId(recentMenuItemId);
        setToolbarVisibility(true);
        setNavigationVisible(true);
        setPowerControlsVisible(recentMenuItemId != R.id.navigation_settings);
        setBannerVisible(!isAdShowing());
        removeFullScreenFragment();
        // Only devices with a navigation bar, or with navigation hidden, rebuild the toolbar
        // padding and reinflate the banner here.
        if (ScreenMetrics.hasNavigationBar(this) || ScreenMetrics.isNavigationHidden(this)) {
            updateToolbarLayout();
            refreshBanner();
        }
    }

    /**
     * Uses commitNow so the welcome screen is gone before this returns; while state is saved
     * nothing is removed. requireNonNull holds because isFullScreenFragmentShown just found a
     * WelcomeFragment there.
     */
    private void removeFullScreenFragment() {
        if (isFullScreenFragmentShown() && canCommitFragments()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.full_screen_content);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Objects.requireNonNull(fragment);
            transaction.remove(fragment).commitNow();
        }
    }

    /**
     * Matches only WelcomeFragment; a store page in the same container counts as not shown.
     */
    private boolean isFullScreenFragmentShown() {
        return getSupportFragmentManager().findFragmentById(R.id.full_screen_content) instanceof WelcomeFragment;
    }

    /**
     * Activation happens only on success; a failed fetch keeps the values that were already active
     * or the defaults.
     */
    private void onFetchComplete(Task task) {
        if (task.isSuccessful()) {
            this.remoteConfig.activate();
        }
    }

    /**
     * Maps the rate dialog button to one analytics event; any other value logs nothing.
     */
    private void onRateDialogResult(int which) {
        if(which != AlertDialog.BUTTON_POSITIVE) {
            if(which == AlertDialog.BUTTON_NEGATIVE) {
                DebugLog.logDebug("No, Thanks pressed");
                AnalyticsEvents.logRateDecline(analytics);
            } else if(which == AlertDialog.BUTTON_NEUTRAL) {
                DebugLog.logDebug("Remind me later pressed");
                AnalyticsEvents.logRateRemindLater(analytics);
            }
        } else {
            DebugLog.logDebug("Rate it now pressed");
            AnalyticsEvents.logRateAccept(analytics);
        }
    }

    /**
     * Returns false, leaving the selection unchanged, while state is saved. Otherwise it first
     * pops the whole back stack, so a welcome or store page entry is gone before the tab fragment
     * is replaced.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        if (!canCommitFragments()) {
            return false;
        }
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = null;
        String menuId = "";
        switch (menuItem.getItemId()) {
            case R.id.navigation_interaction:
                AnalyticsEvents.logPageViewInteraction(this.analytics);
                if (this.touchpadFragment == null) {
                    this.touchpadFragment = InteractionFragment.newInstance();
                }
                fragment = this.touchpadFragment;
                setPowerControlsVisible(true);
                setBannerVisible(!isAdShowing());
                menuId = "TOUCHPAD";
                break;
            case R.id.navigation_remote_control:
                AnalyticsEvents.logPageViewRemoteContainer(this.analytics);
                if (this.remoteFragment == null) {
                    this.remoteFragment = RemoteControlFragment.newInstance();
                }
                fragment = this.remoteFragment;
                setPowerControlsVisible(true);
                setBannerVisible(!isAdShowing());
                menuId = "REMOTE";
                break;
            case R.id.navigation_settings:
                AnalyticsEvents.logPageViewSettings(this.analytics);
                if (this.settingsFragment == null) {
                    this.settingsFragment = SettingFragment.newInstance();
                }
                fragment = this.settingsFragment;
                setPowerControlsVisible(false);
                setBannerVisible(!isAdShowing());
                menuId = "SETTINGS";
                break;
        }
        // An unmatched item id stores "", which getRecentMenuItemId later maps to the remote tab.
        getPrefs().putString("RECENT_MENU_ID", menuId);
        if (fragment == null) {
            return false;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment, fragment.getTag());
        // commit is asynchronous; the swap runs on a later main-loop pass.
        transaction.commit();
        return true;
    }

    private void onBannerClicked(View view) {
        openFullScreenFragment();
    }

    private void onPowerClicked(ChromecastDevice chromecastDevice, View view) {
        AppActions.togglePower(this, chromecastDevice);
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Opens the picker and turns the arrow to 180 degrees; onDismissed turns it back to 0.
     */
    private void onDeviceListClicked(View view) {
        showDevicePicker();
        rotateArrow(true);
    }

    private void rotateArrow(boolean expanded) {
        if(arrowDown != null) {
            if(expanded) {
                arrowDown.animate().rotation(180).setDuration(300).start();
            } else {
                arrowDown.animate().rotation(0).setDuration(300).start();
            }
        }
    }

    private void onBannerViewClicked(View view) {
        openFullScreenFragment();
    }

    /**
     * Skipped while state is saved, so a dialog scheduled by scheduleAdShow is dropped rather than
     * deferred.
     */
    private void showIntroDialog() {
        if (canCommitFragments()) {
            new DiscountDialog().show(getSupportFragmentManager(), DiscountDialog.class.getName());
        }
    }

    /**
     * Net rule: sw600dp devices, or any device whose navigation is hidden, follow the sensor in
     * all directions; the rest are locked to portrait.
     */
    private void updateOrientation() {
        if (!ScreenMetrics.isSw600dp(this) && ScreenMetrics.isNavigationHidden(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if (ScreenMetrics.isSw600dp(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Small phones get 5 padding units and truncated select-device text, others get 15; large
     * tablets then hide both the toolbar and the bottom bar.
     */
    private void updateToolbarLayout() {
        if (ScreenMetrics.isSmallPhone(this)) {
            AppActions.setHorizontalPadding(this.toolbarContainer, 5);
            AppActions.setTruncatedText(this.selectDeviceText, R.string.select_a_device, true);
        } else {
            AppActions.setHorizontalPadding(this.toolbarContainer, 15);
            AppActions.setTruncatedText(this.selectDeviceText, R.string.select_a_device, false);
        }
        if (ScreenMetrics.isLargeTablet(this)) {
            setToolbarVisibility(false);
            setNavigationVisible(false);
            return;
        }
        setToolbarVisibility(true);
        setNavigationVisible(true);
    }

    /**
     * Dismisses the picker and cancels both pending runnables; nulling fullScreenRunnable lets
     * onStart reschedule the welcome redirect.
     */
    private void cleanupRunnables() {
        dismissDevicePicker();
        this.contentView.removeCallbacks(this.connectTimeoutRunnable);
        this.contentView.removeCallbacks(this.fullScreenRunnable);
        this.connectTimeoutRunnable = null;
        this.fullScreenRunnable = null;
    }

    /**
     * A non-null intent action replaces pendingAction. The action is kept until a newer one
     * arrives and only runs while a device is current. Names that are not StreamingApp
     * constants make valueOf throw; that is caught and logged.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            this.pendingAction = intent.getAction();
        }
        if (this.pendingAction != null && !this.pendingAction.isEmpty() && this.deviceManager.getCurrentDevice() != null) {
            try {
                DeviceSelectionListener.StreamingApp action = DeviceSelectionListener.StreamingApp.valueOf(this.pendingAction);
                AnalyticsEvents.logWidgetOpenChannel(getAnalytics(), action.name());
                AppActions.launchStreamingApp(this.deviceManager.getCurrentDevice(), action);
            } catch (Exception unused) {
                DebugLog.trace("Enum: No such enum: ");
            }
        }
    }

    /**
     * After 3 s, showMainContent replaces the welcome screen.
     */
    private void scheduleFullScreenRedirect() {
        this.contentView.postDelayed(getFullScreenRunnable(), 3000L);
    }

    /**
     * When premium is granted, the banner is hidden and a store page on top of the back stack is
     * popped. onStop clears this listener and onStart registers a new one.
     */
    private void registerAdListener() {
        getAdsController().setStatusListener(new PremiumManager.PremiumStatusListener() {
            @Override
            public void onPremiumGranted() {
                NavigationActivity.this.setBannerVisible(false);
                NavigationActivity.this.popTopFragment();
            }
        });
    }

    /**
     * Swaps in the banner layout for the current width: the old view is removed, the new one is
     * inflated and attached to navigationContainer, and the field and click listener are rebound
     * because the ids now resolve to the new views.
     */
    private void refreshBanner() {
        LayoutInflater inflater = LayoutInflater.from(this);
        this.navigationContainer.removeView(this.bannerContainer);
        inflater.inflate(getBannerLayout(), this.navigationContainer, true);
        this.bannerContainer = findViewById(R.id.banner_container);
        findViewById(R.id.banner_view).setOnClickListener(v -> onBannerViewClicked(v));
        setBannerVisible(!isAdShowing());
    }

    /**
     * Order matters: setContentView comes first so every findViewById resolves, and the listeners
     * are set before showMainContent selects a tab, so that selection already swaps in the
     * fragment.
     */
    private void setupViews() {
        setContentView(R.layout.activity_navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar above makes this non-null.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowTitleEnabled(false);
        this.toolbarContainer = findViewById(R.id.toolbar_container);
        this.selectDeviceText = findViewById(R.id.tv_select_device);
        this.titleView = toolbar.findViewById(R.id.toolbar_title);
        this.subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        this.subtitleDot = toolbar.findViewById(R.id.subtitle_dot);
        this.contentView = findViewById(R.id.content);
        this.navigationContainer = findViewById(R.id.navigation_container);
        this.bottomNavigation = findViewById(R.id.navigation);
        this.bannerContainer = findViewById(R.id.banner_container);
        View bannerView = findViewById(R.id.banner_view);
        View deviceListButton = findViewById(R.id.btn_device_list);
        this.arrowDown = findViewById(R.id.iv_arrow_down);
        this.expandableTitle = findViewById(R.id.expandable_title);
        deviceListButton.setOnClickListener(v -> onDeviceListClicked(v));
        bannerView.setOnClickListener(v -> onBannerClicked(v));
        this.bottomNavigation.setOnItemSelectedListener(this.navigationItemListener);
        this.bottomNavigation.setItemIconTintList(null);
        // app_first_launch defaults to true, so only the first run sees the welcome screen;
        // showFirstLaunchScreen then stores false.
        if (isFirstLaunch()) {
            showFirstLaunchScreen();
        } else {
            showMainContent();
        }
    }

    private boolean isFirstLaunch() {
        return getPrefs().getBoolean("app_first_launch", true);
    }

    /**
     * Both the connect timeout and onDeviceReady end here: the state follows whether a current
     * device exists, and the content area is made visible.
     */
    private void updateConnectionState() {
        this.contentView.removeCallbacks(this.connectTimeoutRunnable);
        if (this.deviceManager.getCurrentDevice() == null) {
            setConnectionState(ConnectionState.DISCONNECTED);
        } else {
            setConnectionState(ConnectionState.CONNECTED);
        }
        this.contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Example: 5 stays 5; 3000000000 is above Integer.MAX_VALUE and becomes 10.
     */
    private int getRateValue(String key) {
        int value;
        long remoteValue = this.remoteConfig.getLong(key);
        // Values outside the int range fall back to 10
        if (remoteValue >= Integer.MIN_VALUE && remoteValue <= Integer.MAX_VALUE) {
            value = (int) remoteValue;
        } else {
            value = 10;
        }
        DebugLog.trace("getRatePopupValue firebaseKey " + key);
        DebugLog.trace("getRatePopupValue value " + value);
        return value;
    }

    /**
     * Shows CONNECTING and arms a 10 s timeout; unless onDeviceReady cancels it first,
     * updateConnectionState then shows DISCONNECTED if no device is current.
     */
    private void startConnecting() {
        setConnectionState(ConnectionState.CONNECTING);
        if (this.connectTimeoutRunnable != null) {
            this.contentView.removeCallbacks(this.connectTimeoutRunnable);
        }
        this.contentView.postDelayed(getConnectTimeoutRunnable(), 10000L);
    }

    private int getOfferDuration() {
        return (int) this.remoteConfig.getLong("prod_special_offer_uses_seconds_duration");
    }

    /**
     * Same range rule as getRateValue: 2147483648, one above Integer.MAX_VALUE, gives 10.
     */
    private int getOfferUsesUntilPrompt() {
        long l = this.remoteConfig.getLong("prod_special_offer_uses_until_prompt");
        return (l < -2147483648L || l > 2147483647L) ? 10 : (int) l;
    }

    /**
     * The welcome fragment goes on the back stack in the full-screen container. The flag is stored
     * at once, so the next process start goes straight to showMainContent even if the redirect
     * never ran.
     */
    private void showFirstLaunchScreen() {
        Fragment fragment = WelcomeFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(fragment.getTag());
        transaction.replace(R.id.full_screen_content, fragment, fragment.getTag());
        transaction.commit();
        getPrefs().putBoolean("app_first_launch", false);
        setToolbarVisibility(false);
        setNavigationVisible(false);
        scheduleFullScreenRedirect();
    }

    /**
     * Each call builds and stores a new lambda, so the stored reference is the one removeCallbacks
     * can cancel.
     */
    private Runnable getConnectTimeoutRunnable() {
        this.connectTimeoutRunnable = () -> updateConnectionState();
        return this.connectTimeoutRunnable;
    }

    private Runnable getFullScreenRunnable() {
        this.fullScreenRunnable = () -> showMainContent();
        return this.fullScreenRunnable;
    }

    /**
     * The listener is bound to this activity, so it is removed if the activity stops before the
     * fetch completes.
     */
    private void fetchRemoteConfig() {
        if (shouldFetchRemoteConfig()) {
            this.remoteConfig.fetch().addOnCompleteListener(this, task -> onFetchComplete(task));
        }
    }

    /**
     * Counts one launch per ready device. The discount dialog is scheduled only when the rate
     * manager reports its conditions met and isAdLoaded is false.
     */
    private void updateSpecialOffer() {
        int usesUntilPrompt = getOfferUsesUntilPrompt();
        int duration = getOfferDuration();
        RateDialogManager.getInstance(this).setMinLaunchTimes(usesUntilPrompt).setWindowSeconds(duration).incrementLaunchCount();
        if (RateDialogManager.showIfConditionsMet(this) && !isAdLoaded()) {
            scheduleAdShow();
        }
    }

    /**
     * Does nothing when the picker is not attached; otherwise the picker shows the state, device
     * and message.
     */
    public void showPairingMessage(DiscoverFragment.DiscoverState discoverState, ChromecastDevice chromecastDevice, String message) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DiscoverFragment.TAG);
        if (fragment != null) {
            ((DiscoverFragment) fragment).setState(discoverState, chromecastDevice, message);
        }
    }

    /**
     * Fades run only when leaving DISCONNECTED: DISCONNECTED to CONNECTING fades the title,
     * subtitle and dot in over 700 ms at once, DISCONNECTED to CONNECTED does the same after 300
     * ms, and CONNECTING to CONNECTED only updates texts and colours. Entering DISCONNECTED
     * expands expandableTitle and fades the three views out over 300 ms; a repeated DISCONNECTED
     * returns early.
     */
    public void setConnectionState(ConnectionState connectionState) {
        switch (connectionState) {
            case DISCONNECTED:
                if (this.connectionState == connectionState) {
                    return;
                }
                this.expandableTitle.expand();
                AppActions.fadeViewWithDelay(this.titleView, false, 300, 0);
                AppActions.fadeViewWithDelay(this.subtitleView, false, 300, 0);
                AppActions.fadeViewWithDelay(this.subtitleDot, false, 300, 0);
                break;
            case CONNECTED:
                setConnectionIndicator(true);
                setTitles(getConnectedDeviceName(), getString(R.string.connected));
                // this.connectionState still holds the previous value here; it is replaced only
                // after the switch.
                if (this.connectionState != connectionState && this.connectionState == ConnectionState.DISCONNECTED) {
                    if(this.expandableTitle.isExpanded()) {
                        this.expandableTitle.collapse();
                    }
                    AppActions.fadeViewWithDelay(this.titleView, true, 700, 300);
                    AppActions.fadeViewWithDelay(this.subtitleView, true, 700, 300);
                    AppActions.fadeViewWithDelay(this.subtitleDot, true, 700, 300);
                    break;
                }
                break;
            case CONNECTING:
                // Uses the stored friendly name because no device is current yet; the fallback
                // string covers an empty store.
                String recentDeviceName = getPrefs().getString("RECENT_DEVICE_FRIENDLY_NAME", "Chromecast TV");
                setConnectionIndicator(false);
                setTitles(recentDeviceName, getString(R.string.connecting));
                if (this.connectionState != connectionState && this.connectionState == ConnectionState.DISCONNECTED) {
                    if(this.expandableTitle.isExpanded()) {
                        this.expandableTitle.collapse();
                    }
                    this.subtitleDot.setImageResource(R.drawable.shape_circle_connecting);
                    AppActions.fadeViewWithDelay(this.titleView, true, 700, 0);
                    AppActions.fadeViewWithDelay(this.subtitleView, true, 700, 0);
                    AppActions.fadeViewWithDelay(this.subtitleDot, true, 700, 0);
                    break;
                }
                break;
        }
        this.connectionState = connectionState;
    }

    public void setTitles(String title, String subtitle){
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
        if (this.subtitleView != null) {
            this.subtitleView.setText(subtitle);
        }
    }

    /**
     * Launch counting runs on each device ready even when prod_rate_enable is false; when it is
     * true, the display event is logged before showIfNeeded decides whether to show.
     */
    public void initRateDialog() {
        RatingManager.getInstance(this).setDaysUntilPrompt(getRateValue("prod_rate_days_until_prompt")).setLaunchesUntilPrompt(getRateValue("prod_rate_uses_until_prompt")).setRemindIntervalDays(2)
                .setShowNeutralButton(true).setStore(Store.GOOGLEPLAY).setForced(false).setListener(which -> onRateDialogResult(which)).incrementLaunchCount();
        if (this.remoteConfig.getBoolean("prod_rate_enable")) {
            AnalyticsEvents.logRateDisplayAlert(this.analytics);
            RatingManager.showIfNeeded(this);
        }
    }

    public PremiumManager getAdsController() {
        return this.adsController;
    }

    public BillingManager getCastManager() {
        return this.castManager;
    }

    /**
     * True when adsController reports hasLifetime; updateSpecialOffer uses it to skip the discount
     * dialog.
     */
    public boolean isAdLoaded() {
        return this.adsController.hasLifetime();
    }

    /**
     * True when adsController reports premium; callers use it to hide the banner and to skip
     * interstitials and the store page.
     */
    public boolean isAdShowing() {
        return this.adsController.isPremium();
    }

    /**
     * Null before onCreate builds deviceManager or after onDestroy clears it.
     */
    public ChromecastDevice getCurrentDevice() {
        if (this.deviceManager != null) {
            return this.deviceManager.getCurrentDevice();
        }
        return null;
    }

    /**
     * True only while a DiscoverFragment is attached and its scanning flag is set; onStop then
     * keeps discovery and the runnables alive.
     */
    public boolean isPickerOnTop() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DiscoverFragment.TAG);
        if(fragment instanceof DiscoverFragment) {
            return ((DiscoverFragment) fragment).scanning;
        }
        return false;
    }

    /**
     * Devices exposing one of the named services are handed to a separate app by package name
     * instead of being connected here. Other devices are switched to only when not already
     * connected, so a connected device changes nothing. When a device is already current, the
     * stored preferences are cleared before switching.
     */
    @Override
    public void connect(ChromecastDevice chromecastDevice) {
        if (chromecastDevice == null) {
            return;
        }
        if (chromecastDevice.getServiceByName("Roku") != null) {
            AppActions.launchApp(this, "com.zallevex.rokie");
        } else if (chromecastDevice.getServiceByName("FireTV") != null) {
            AppActions.launchApp(this, "com.zallevex.firetv");
        } else if (chromecastDevice.getServiceByName("AirPlayMRPService") != null || chromecastDevice.getServiceByName("AirPlayDMAPService") != null || chromecastDevice.getServiceByName("AirPlayCompanion") != null) {
            AppActions.launchApp(this, "com.zallevex.appletv");
        } else if (!chromecastDevice.isConnected()) {
            if (this.deviceManager.getCurrentDevice() != null) {
                getPrefs().clear();
            }
            this.deviceManager.switchDevice(chromecastDevice);
        }
    }

    public void openFullScreenFragment() {
        Fragment fragment = new StorePageFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        transaction.addToBackStack(StorePageFragment.class.getName());
        transaction.replace(R.id.full_screen_content, fragment, fragment.getTag());
        // showDeviceSelectionIfNew calls this 1 s late, possibly after the state was saved; no
        // fragment state is restored anyway (onCreate passes null).
        transaction.commitAllowingStateLoss();
    }

    /**
     * An interstitial attempt needs a current device that reports connected; showInterstitial then
     * applies its own checks.
     */
    public void showAdIfConnected() {
        if (this.deviceManager.getCurrentDevice() != null && this.deviceManager.getCurrentDevice().isConnected()) {
            showInterstitial(Appodeal.INTERSTITIAL);
        }
    }

    /**
     * Only a device id that differs from the stored one, and only while isAdShowing is false,
     * opens the store page after 1 s. The comparison is case-sensitive here, unlike in
     * onDeviceListChanged.
     */
    public void showDeviceSelectionIfNew(ChromecastDevice chromecastDevice) {
        String recentDeviceId = getPrefs().getString("RECENT_DEVICE_ID", "");
        boolean equals = chromecastDevice.getId().equals(recentDeviceId);
        if (!isAdShowing() && !equals) {
            new Handler().postDelayed(this::openFullScreenFragment, 1000L);
        }
    }

    /**
     * Opens the discount dialog after 3 s through showIntroDialog.
     */
    public void scheduleAdShow() {
        new Handler().postDelayed(() -> showIntroDialog(), 3000L);
    }

    /**
     * Example: stored "TOUCHPAD" gives the touchpad item; a missing key, "" or any unknown value
     * gives the remote control item.
     */
    public int getRecentMenuItemId() {
        String recentMenuId = getPrefs().getString("RECENT_MENU_ID", "REMOTE");
        switch (recentMenuId) {
            case "SETTINGS":
                return R.id.navigation_settings;
            case "TOUCHPAD":
                return R.id.navigation_interaction;
            default:
                return R.id.navigation_remote_control;
        }
    }

    /**
     * z is true while the store page fills the full-screen container. All four checks must pass;
     * the time is stored right after Appodeal.show is called, so the next interval counts from
     * this attempt.
     */
    public void showInterstitial(int adType) {
        boolean z = getSupportFragmentManager().findFragmentById(R.id.full_screen_content) instanceof StorePageFragment;
        if (shouldShowAd() && !isAdShowing() && !z && this.isResumed) {
            this.adShowing = true;
            Appodeal.show(this, adType);
            getPrefs().putLong("ads_show_last_time", System.currentTimeMillis());
        }
    }

    /**
     * Only shows the connecting state and arms the timeout; the actual reconnect happens when
     * discovery reports the stored device to onDeviceListChanged.
     */
    public void reconnectRecentDevice() {
        if (!getPrefs().getString("RECENT_DEVICE_ID", "").equals("")) {
            startConnecting();
        }
    }

    /**
     * Swaps the power button and device area with the settings title; the call does nothing when
     * the layout has no power button.
     */
    public void setPowerControlsVisible(boolean visible) {
        View powerButton = findViewById(R.id.btn_power);
        View deviceContent = findViewById(R.id.device_content);
        View settingsTitle = findViewById(R.id.tv_settings_title);
        if (powerButton == null) {
            return;
        }
        if (visible) {
            powerButton.setVisibility(View.VISIBLE);
            deviceContent.setVisibility(View.VISIBLE);
            settingsTitle.setVisibility(View.GONE);
            return;
        }
        powerButton.setVisibility(View.GONE);
        deviceContent.setVisibility(View.GONE);
        settingsTitle.setVisibility(View.VISIBLE);
    }

    /**
     * The bottom bar stays hidden on large tablets with a navigation bar, whatever visible says;
     * setToolbarVisibility applies the same rule.
     */
    public void setNavigationVisible(boolean visible) {
        if (this.bottomNavigation == null) {
            return;
        }
        if (ScreenMetrics.hasNavigationBar(this) && ScreenMetrics.isLargeTablet(this)) {
            this.bottomNavigation.setVisibility(View.GONE);
        } else {
            this.bottomNavigation.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Connected uses the connected dot and colour; anything else uses the connecting pair.
     */
    public void setConnectionIndicator(boolean connected) {
        if (this.subtitleDot == null || this.subtitleView == null) {
            return;
        }
        int dotRes = R.drawable.shape_circle_connected;
        int colorRes = R.color.color_connected;
        if (!connected) {
            dotRes = R.drawable.shape_circle_connecting;
            colorRes = R.color.color_connecting;
        }
        int color = ContextCompat.getColor(this, colorRes);
        this.subtitleDot.setImageResource(dotRes);
        this.subtitleView.setTextColor(color);
    }

    public void setToolbarVisibility(boolean visible) {
        Log.d(this.TAG, "setToolbarVisibility: " + visible);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (ScreenMetrics.hasNavigationBar(this) && ScreenMetrics.isLargeTablet(this)) {
            actionBar.hide();
        } else if (visible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * Rebinds on each ready device so the button toggles power on that device.
     */
    public void bindPowerButton(ChromecastDevice chromecastDevice) {
        findViewById(R.id.btn_power).setOnClickListener(v -> onPowerClicked(chromecastDevice, v));
    }

    /**
     * Returns "" rather than null when there is no manager or no current device.
     */
    public String getConnectedDeviceName() {
        return (this.deviceManager == null || this.deviceManager.getCurrentDevice() == null) ? "" : this.deviceManager.getCurrentDevice().getFriendlyName();
    }

    @Override
    public List<ChromecastDevice> getDevices() {
        return this.deviceManager.getDevices();
    }

    public void showDevicePicker() {
        DiscoverFragment.newInstance(this).show(getSupportFragmentManager(), DiscoverFragment.TAG);
    }

    /**
     * Skipped while state is saved, so the picker can stay open past onDeviceReady in that case.
     */
    public void dismissDevicePicker() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DiscoverFragment.TAG);
        if (fragment != null && canCommitFragments()) {
            ((DiscoverFragment) fragment).dismiss();
        }
    }

    /**
     * These keys feed auto-reconnect, showDeviceSelectionIfNew, reconnectRecentDevice and the
     * CONNECTING title.
     */
    public void saveRecentDevice(ChromecastDevice chromecastDevice) {
        getPrefs().putString("RECENT_DEVICE_ID", chromecastDevice.getId());
        getPrefs().putString("RECENT_DEVICE_FRIENDLY_NAME", chromecastDevice.getFriendlyName());
    }

    @Override
    public void onDismissed() {
        rotateArrow(false);
    }

    /**
     * Pops only when the top back stack entry carries StorePageFragment's class name, the name
     * openFullScreenFragment uses; super.onBackPressed bypasses this class's own override.
     */
    public void popTopFragment() {
        int lastIndex = getSupportFragmentManager().getBackStackEntryCount() - 1;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String name = getSupportFragmentManager().getBackStackEntryAt(lastIndex).getName();
            if (StorePageFragment.class.getName().equals(name) && canCommitFragments()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Nothing is shown when the error, its message or the device is null. The exact text "Invalid
     * pin code" is replaced by the localised pair_error string; other messages pass through.
     */
    public void showConnectionError(ChromecastDevice chromecastDevice, Error error) {
        String message;
        if (error != null && error.getLocalizedMessage() != null && chromecastDevice != null) {
            String localizedMessage = error.getLocalizedMessage();
            Objects.requireNonNull(localizedMessage);
            if (!"Invalid pin code".equals(localizedMessage)) {
                message = error.getLocalizedMessage();
            } else {
                message = getString(R.string.pair_error);
            }
            showPairingMessage(DiscoverFragment.DiscoverState.ERROR, chromecastDevice, message);
        }
    }

    public void showPairingPrompt(DiscoverFragment.DiscoverState discoverState, ChromecastDevice chromecastDevice) {
        showPairingMessage(discoverState, chromecastDevice, null);
    }

    /**
     * Orientation is re-evaluated, then the banner is reinflated for the new width before the
     * toolbar padding and bar visibility are recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        updateOrientation();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        refreshBanner();
        updateToolbarLayout();
        super.onConfigurationChanged(configuration);
    }

    /**
     * updateOrientation runs before super.onCreate so the requested orientation applies from the
     * start. super.onCreate(null) discards saved state, so no fragment is restored after
     * recreation and setupViews rebuilds the screen. adsController is built before castManager,
     * which takes its billing listener, and Remote Config is set up before initSpecialOffer reads
     * it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        updateOrientation();
        super.onCreate(null);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.adsController = new PremiumManager(this);
        this.castManager = new BillingManager(this, this.adsController.getBillingListener());
        initAds();
        initDeviceListener();
        initRemoteConfig();
        fetchRemoteConfig();
        initSpecialOffer();
        setupViews();
    }

    /**
     * deviceManager is nulled after its listener is cleared; getCurrentDevice and
     * getConnectedDeviceName check for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingManager billingManager = this.castManager;
        if (billingManager != null) {
            billingManager.destroy();
        }
        if (this.deviceManager != null) {
            this.deviceManager.clearListener();
            this.deviceManager = null;
        }
    }

    /**
     * The new action is copied onto the stored intent, so a later onDeviceReady, which reads
     * getIntent(), sees it too.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getIntent() != null) {
            getIntent().setAction(intent.getAction());
        }
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isResumed = false;
    }

    /**
     * Purchases are queried only when the billing setup code is 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.isResumed = true;
        BillingManager billingManager = this.castManager;
        if (billingManager != null && billingManager.getSetupResponseCode() == 0) {
            this.castManager.queryPurchases();
        }
    }

    /**
     * With no current device, discovery restarts and the recent device is shown as connecting. A
     * welcome screen that is still showing with no redirect pending, for example after onStop
     * cleared it, gets a new 3 s redirect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerAdListener();
        RateDialogManager.getInstance(this).resumeTimer();
        if (this.deviceManager.getCurrentDevice() == null) {
            this.deviceManager.startDiscovery();
            reconnectRecentDevice();
        }
        if (isFullScreenFragmentShown() && this.fullScreenRunnable == null) {
            scheduleFullScreenRedirect();
        }
    }

    /**
     * While the picker is scanning, shutdown and cleanup are skipped, so discovery, the runnables
     * and the premium listener stay active across the stop.
     */
    @Override
    protected void onStop() {
        if (!isPickerOnTop()) {
            this.deviceManager.shutdown(adShowing);
            cleanupRunnables();
            getAdsController().clearStatusListener();
        }
        super.onStop();
    }

    /**
     * A store page in the full-screen container is popped by the default handling; a picker in the
     * content area closes the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        Fragment fullScreenFragment = getSupportFragmentManager().findFragmentById(R.id.full_screen_content);
        if(fullScreenFragment instanceof StorePageFragment) {
            super.onBackPressed();
        } else if(contentFragment instanceof DiscoverFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The field initialiser runs before onCreate, so setupViews can attach it.
     */
    private final NavigationBarView.OnItemSelectedListener navigationItemListener = item -> onNavigationItemSelected(item);
}
