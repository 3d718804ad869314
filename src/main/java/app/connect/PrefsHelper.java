/*
 * Reads and writes the rate-prompt state in the private SharedPreferences file
 * "FireTV.Preferences". It stores three values: the state name, the launch count and the time the
 * prompt window started. Every write uses apply(), which updates memory at once and saves to disk
 * in the background, so a read right after a write sees the new value.
 */
package app.connect;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

final class PrefsHelper {

    private static final String PREF_DISCOUNT_STATE = "PREF_DISCOUNT_STATE";
    private static final String SPECIAL_OFFER_PREFS_INSTALL_DATE = "special_rate_install_date";
    private static final String SPECIAL_OFFER_PREFS_LAUNCH_TIMES = "special_rate_launch_times";

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                "FireTV.Preferences", Context.MODE_PRIVATE);
    }

    static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static String getDiscountState(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Returns "" if the state was never stored. RateState.parse turns "" into NOT_SHOWED_YET,
        // because valueOf throws on it.
        return prefs.getString(PREF_DISCOUNT_STATE, "");
    }

    public static void setDiscountState(Context context, RateDialogManager.RateState discountState) {
        SharedPreferences.Editor editor = getEditor(context);
        // The enum's name() is stored so that RateState.parse can read it back with valueOf.
        editor.putString(PREF_DISCOUNT_STATE, discountState.name());
        editor.apply();
    }


    static int getLaunchTimes(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        // Returns 0 when no launch has been counted yet.
        int launchTimes = sharedPrefs.getInt(SPECIAL_OFFER_PREFS_LAUNCH_TIMES, 0);
        return launchTimes;
    }

    static long getInstallDate(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        // Returns 0 if the value was never set. Otherwise it is epoch milliseconds written by
        // setInstallDateNow, which RateDialogManager calls when the rate window opens.
        long installDate = sharedPrefs.getLong(SPECIAL_OFFER_PREFS_INSTALL_DATE, 0);
        return installDate;
    }

    static void setLaunchTimes(Context context, int launchTimes) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putInt(SPECIAL_OFFER_PREFS_LAUNCH_TIMES, launchTimes);
        edit.apply();
    }

    public static void setInstallDateNow(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        Date now = new Date();
        edit.putLong(SPECIAL_OFFER_PREFS_INSTALL_DATE, now.getTime());
        edit.apply();
    }
}
