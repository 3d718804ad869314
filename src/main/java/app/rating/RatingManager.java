/*
 * Decides when to show the rating dialog and shows it. A process-wide singleton keeps the
 * thresholds and a RatingDialogConfig, while persisted counters and timestamps sit behind
 * MediaPlayer's static methods. Callers get the instance first, configure it through chained
 * setters, call incrementLaunchCount per launch, then call showIfNeeded, which shows the dialog
 * when forced or when every check in shouldShow holds.
 */
package app.rating;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

public final class RatingManager {

    private static RatingManager instance;
    private final Context appContext;
    private final RatingDialogConfig dialogConfig = new RatingDialogConfig();
    private int daysUntilPrompt = 10;
    private int launchesUntilPrompt = 10;
    private int remindIntervalDays = 1;
    private boolean forced = false;

    private RatingManager(Context context) {
        // The application context is kept so the static instance does not hold on to an activity.
        appContext = context.getApplicationContext();
    }

    private static boolean hasElapsed(long timestamp, int minimumDays) {
        long now = new Date().getTime();
        long elapsed = now - timestamp;
        // Cast to long before multiplying so large day counts cannot overflow int: 30 days gives
        // 2,592,000,000 ms, above Integer.MAX_VALUE, and the default 10 days gives 864,000,000 ms.
        long thresholdMs = (long) minimumDays * 24 * 60 * 60 * 1000;
        return elapsed >= thresholdMs;
    }

    private boolean isInstallAgeReached() {
        return hasElapsed(MediaPlayer.getInstallTime(appContext), daysUntilPrompt);
    }

    private boolean isLaunchCountReached() {
        return MediaPlayer.getLaunchCount(appContext) >= launchesUntilPrompt;
    }

    private boolean isReminderDue() {
        long lastPrompt = MediaPlayer.getLastPromptTime(appContext);
        return hasElapsed(lastPrompt, remindIntervalDays);
    }

    public static boolean showIfNeeded(Activity activity) {
        // Reads the static instance directly, so getInstance must have run first; forced skips
        // every check in shouldShow.
        boolean ready = instance.forced || instance.shouldShow();

        if (ready) {
            instance.showDialog(activity);
        }

        return ready;
    }

    public static RatingManager getInstance(Context context) {
        if (instance == null) {
            // The lock is taken only while no instance exists; later calls ignore their context
            // argument.
            synchronized (RatingManager.class) {
                if (instance == null) {
                    instance = new RatingManager(context);
                }
            }
        }

        return instance;
    }

    public void incrementLaunchCount() {
        if (MediaPlayer.isReminderSet(appContext)) {
            MediaPlayer.clearReminder(appContext);
        }

        MediaPlayer.setLaunchCount(appContext, MediaPlayer.getLaunchCount(appContext) + 1);
    }

    public RatingManager setForced(boolean force) {
        forced = force;
        return this;
    }

    public RatingManager setDaysUntilPrompt(int days) {
        daysUntilPrompt = days;
        return this;
    }

    public RatingManager setLaunchesUntilPrompt(int launches) {
        launchesUntilPrompt = launches;
        return this;
    }

    public RatingManager setListener(MediaControl listener) {
        dialogConfig.setListener(listener);
        return this;
    }

    public RatingManager setRemindIntervalDays(int interval) {
        remindIntervalDays = interval;
        return this;
    }

    public RatingManager setShowNeutralButton(boolean show) {
        dialogConfig.setShowNeutralButton(show);
        return this;
    }

    public RatingManager setStore(Store store) {
        dialogConfig.setStore(store);
        return this;
    }

    public boolean shouldShow() {
        // Short-circuits in this order: enabled flag, launch count (default 10), install age
        // (default 10 days), time since the last prompt (default 1 day).
        return MediaPlayer.isEnabled(appContext) &&
                isLaunchCountReached() &&
                isInstallAgeReached() &&
                isReminderDue();
    }

    public void showDialog(Activity activity) {
        // A finishing activity gets no dialog, yet showIfNeeded still returns true for that call.
        if (!activity.isFinishing()) {
            RatingDialogBuilder.buildDialog(activity, dialogConfig).show();
        }
    }

}
