/*
 * Stores the rating prompt's counters in a private SharedPreferences file named app.rating. Every
 * method takes a Context and looks the file up afresh. Writes use apply, so they return before the
 * data reaches disk. The reminder time doubles as a flag: isReminderSet tests whether it is
 * present, clearReminder removes it, and getLastPromptTime returns 0 while it is absent.
 */
package app.rating;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The rating dialog's stored state: install time (recorded with the first launch count), launch
 * count, the remind-later time and whether prompting is still enabled.
 */
final class MediaPlayer {
    private static final String INSTALL_TIME = "rate_install_time";
    private static final String LAUNCH_COUNT = "rate_launch_count";
    private static final String REMIND_TIME = "rate_remind_time";
    private static final String ENABLED = "rate_enabled";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app.rating", Context.MODE_PRIVATE);
    }

    static long getInstallTime(Context context) {
        // Stays 0 until the first setLaunchCount call stamps the time.
        return prefs(context).getLong(INSTALL_TIME, 0);
    }

    static int getLaunchCount(Context context) {
        return prefs(context).getInt(LAUNCH_COUNT, 0);
    }

    static void setLaunchCount(Context context, int count) {
        SharedPreferences.Editor editor = prefs(context).edit().putInt(LAUNCH_COUNT, count);
        // Only the first call writes the install time; later counts leave it unchanged, so it
        // marks the first recorded launch rather than the install itself.
        if (!prefs(context).contains(INSTALL_TIME)) {
            editor.putLong(INSTALL_TIME, new Date().getTime());
        }
        editor.apply();
    }

    static long getLastPromptTime(Context context) {
        return prefs(context).getLong(REMIND_TIME, 0);
    }

    static boolean isReminderSet(Context context) {
        return prefs(context).contains(REMIND_TIME);
    }

    static void clearReminder(Context context) {
        prefs(context).edit().remove(REMIND_TIME).apply();
    }

    static void setRemindLater(Context context) {
        prefs(context).edit().putLong(REMIND_TIME, new Date().getTime()).apply();
    }

    static boolean isEnabled(Context context) {
        // Defaults to true, so prompting stays on until setEnabled(false) is stored.
        return prefs(context).getBoolean(ENABLED, true);
    }

    /** false stops all later prompts. */
    static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(ENABLED, enabled).apply();
    }
}
