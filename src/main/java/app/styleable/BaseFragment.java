package app.styleable;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.chromecast.AppPreferences;
import com.zallevex.chromecast.BaseActivity;

/**
 * Base of the page fragments: access to the hosting activity's analytics and preferences.
 */
public class BaseFragment extends Fragment {

    public FirebaseAnalytics getAnalytics() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getAnalytics();
        }
        return FirebaseAnalytics.getInstance(requireContext());
    }

    public AppPreferences getPreferences() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getPrefs();
        }
        return new AppPreferences(requireContext());
    }
}
