/*
 * Shows a TV remote whose buttons send key commands through the fragment's KeyControl and log each
 * press to analytics. onCreateView returns a bare FrameLayout host, and inflateLayout fills it
 * with a layout picked from screen metrics and binds every button to one shared listener.
 * onConfigurationChanged repeats that inside the same host, so the bindings follow each new
 * layout. onRemoteButtonClick does nothing unless a KeyControl, a NavigationActivity and its
 * analytics instance are all present, and then dispatches on the view id. The fragment's menu is
 * visible only while it is resumed.
 */
package app.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.chromecast.R;
import com.zallevex.chromecast.ui.NavigationActivity;

import app.chromecast.support.HoldRepeater;
import app.chromecast.support.NavBackgroundOutlineProvider;
import app.chromecast.support.ScreenMetrics;
import app.connect.AnalyticsEvents;
import app.styleable.BaseFragment;

import capability.KeyCode;
import capability.KeyControl;

public class RemoteControlFragment extends BaseFragment {

    /**
     * remote is the host container, because inflate with a root returns that root, so each lookup
     * searches the whole inflated layout.
     */
    private void bindRemoteButtons(View remote) {
        View.OnClickListener listener = view -> onRemoteButtonClick(view);
        remote.findViewById(R.id.btn_remote_ok).setOnClickListener(listener);
        remote.findViewById(R.id.btn_remote_nav_right).setOnClickListener(listener);
        remote.findViewById(R.id.btn_remote_nav_left).setOnClickListener(listener);
        remote.findViewById(R.id.btn_remote_nav_down).setOnClickListener(listener);
        remote.findViewById(R.id.btn_remote_nav_up).setOnClickListener(listener);

        // The volume buttons get HoldRepeater with the same listener instead of a plain click
        // listener, so their presses still reach onRemoteButtonClick.
        HoldRepeater.install(remote.findViewById(R.id.btn_volume_up), 400L, listener);
        HoldRepeater.install(remote.findViewById(R.id.btn_volume_down), 400L, listener);

        remote.findViewById(R.id.btn_remote_back).setOnClickListener(listener);
        remote.findViewById(R.id.btn_remote_home).setOnClickListener(listener);
        remote.findViewById(R.id.btn_remote_input).setOnClickListener(listener);
        remote.findViewById(R.id.btn_remote_mute).setOnClickListener(listener);

        // Gives the navigation pad background the outline computed by
        // NavBackgroundOutlineProvider.
        remote.findViewById(R.id.iv_nav_background).setOutlineProvider(new NavBackgroundOutlineProvider());
    }


    private void onRemoteButtonClick(View view) {
        KeyControl keyControl = getKeyControl();
        if (keyControl == null)
            return;

        // The cast assumes the host is a NavigationActivity.
        NavigationActivity activity = (NavigationActivity) getActivity();
        if (activity == null)
            return;

        FirebaseAnalytics analytics = activity.getFirebaseAnalytics();
        if (analytics == null)
            return;

        // Each case logs a label and then sends one command with a null callback; Home and OK call
        // showAdIfConnected first, and an id without a case does nothing. Mute and both volume
        // cases log through getAnalytics() instead of the local analytics.
        switch (view.getId()) {

            case R.id.btn_remote_back:
                AnalyticsEvents.logRemoteSignalSend(analytics, "Back");
                keyControl.back(null);
                break;
            case R.id.btn_remote_home:
                activity.showAdIfConnected();
                AnalyticsEvents.logRemoteSignalSend(analytics, "Home");
                keyControl.home(null);
                break;
            case R.id.btn_remote_input:
                AnalyticsEvents.logRemoteSignalSend(analytics, "Input");
                keyControl.sendKeyCode(KeyCode.SOURCE, null);
                break;
            case R.id.btn_remote_mute:
                AnalyticsEvents.logRemoteSignalSend(getAnalytics(), "Mute");
                keyControl.sendKeyCode(KeyCode.MUTE, null);
                break;
            case R.id.btn_remote_nav_down:
                AnalyticsEvents.logRemoteSignalSend(analytics, "Down");
                keyControl.down(null);
                break;
            case R.id.btn_remote_nav_left:
                AnalyticsEvents.logRemoteSignalSend(analytics, "Left");
                keyControl.left(null);
                break;
            case R.id.btn_remote_nav_right:
                AnalyticsEvents.logRemoteSignalSend(analytics, "Right");
                keyControl.right(null);
                break;
            case R.id.btn_remote_nav_up:
                AnalyticsEvents.logRemoteSignalSend(analytics, "Up");
                keyControl.up(null);
                break;
            case R.id.btn_remote_ok:
                activity.showAdIfConnected();
                AnalyticsEvents.logRemoteSignalSend(analytics, "OK");
                keyControl.ok(null);
                break;
            case R.id.btn_volume_down:
                AnalyticsEvents.logRemoteSignalSend(getAnalytics(), "Volume Down");
                keyControl.sendKeyCode(KeyCode.VOLUME_DOWN, null);
                break;
            case R.id.btn_volume_up:
                AnalyticsEvents.logRemoteSignalSend(getAnalytics(), "Volume Up");
                keyControl.sendKeyCode(KeyCode.VOLUME_UP, null);
                break;
        }
    }

    public static RemoteControlFragment newInstance() {
        return new RemoteControlFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // getView() is the FrameLayout built in onCreateView, so the cast holds and the new layout
        // replaces the old one inside the same host.
        ViewGroup frameLayout = (ViewGroup) getView();
        inflateLayout(inflater, frameLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        inflateLayout(inflater, frameLayout);
        return frameLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides this fragment's menu while paused; onResume shows it again.
        setMenuVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    private void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // Clears the previous layout first; otherwise a re-inflation would stack a second remote
        // over the first.
        container.removeAllViewsInLayout();
        int layoutId = layoutId();
        View v = inflater.inflate(layoutId, container);
        bindRemoteButtons(v);
    }

    /**
     * Trace: a tablet that passes the first test gets the small layout in any orientation. A phone
     * with a navigation bar gets land in landscape, portrait_thin when narrow, and the default
     * layout otherwise. A device failing both first tests always gets the default layout.
     */
    private int layoutId() {
        if (ScreenMetrics.isSw600dp(getActivity())
                || ScreenMetrics.hasNavigationBar(getActivity())) {
            if (ScreenMetrics.isTablet(getActivity())) {
                return R.layout.fragment_remote_control_small;
            } else if (!ScreenMetrics.isPortrait(getActivity())) {
                return R.layout.fragment_remote_control_land;
            } else if (ScreenMetrics.isNarrowScreen(getActivity())) {
                return R.layout.fragment_remote_control_portrait_thin;
            } else {
                return R.layout.fragment_remote_control;
            }
        } else {
            return R.layout.fragment_remote_control;
        }
    }
}
