package app.styleable;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.chromecast.AppPreferences;
import com.zallevex.chromecast.BaseActivity;
import com.zallevex.chromecast.ui.NavigationActivity;

import capability.KeyControl;
import device.ChromecastDevice;

/**
 * Base of the page fragments: access to the hosting activity, its analytics and preferences, and
 * the TV it is connected to.
 */
public class BaseFragment extends Fragment {

    /** Whether a TV is connected. */
    public interface CastState {
        boolean isConnected();
    }

    public NavigationActivity getNavigationActivity() {
        return getActivity() instanceof NavigationActivity ? (NavigationActivity) getActivity() : null;
    }

    /** The connected TV's key control, or null without a TV. */
    public KeyControl getKeyControl() {
        ChromecastDevice device = getCurrentDevice();
        return device == null ? null : device.getCapability(KeyControl.class);
    }

    public FirebaseAnalytics getAnalytics() {
        return ((BaseActivity) requireActivity()).getAnalytics();
    }

    public AppPreferences getPreferences() {
        return ((BaseActivity) requireActivity()).getPrefs();
    }

    public CastState getCastState() {
        return () -> {
            ChromecastDevice device = getCurrentDevice();
            return device != null && device.isConnected();
        };
    }

    /** The current TV, or null. */
    public ChromecastDevice getCurrentDevice() {
        NavigationActivity activity = getNavigationActivity();
        return activity == null ? null : activity.getCurrentDevice();
    }
}
