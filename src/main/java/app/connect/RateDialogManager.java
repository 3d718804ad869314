/*
 * Decides when the rate prompt may be shown and when its window ends, keeping its state in
 * PrefsHelper as NOT_SHOWED_YET, RUNNING or FINISHED. showIfConditionsMet moves to RUNNING once
 * launches reach minLaunchTimes, records the start time and starts a once-per-second timer. Each
 * tick calls isWithinWindow. After windowSeconds that call marks the state FINISHED, and the tick
 * cancels the timer and notifies listeners with false. getInstance must be called before the
 * static showIfConditionsMet, which reads the instance field.
 */
package app.connect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.chromecast.support.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RateDialogManager {
    public interface RateStateListener {
        void onRateStateChanged(boolean show);
    }

    enum RateState {
        NOT_SHOWED_YET, RUNNING, FINISHED;

        /**
         * Enum.valueOf throws on null, empty or unknown names, and all of these fall back to
         * NOT_SHOWED_YET.
         */
        public static RateState parse(String state) {
            try {
                return valueOf(state);
            } catch (Exception e) {
            }
            return NOT_SHOWED_YET;
        }
    }


    private static RateDialogManager instance;
    private Timer timer;
    private final Context appContext;
    /**
     * With the default 0, any stored launch count, including 0, meets the condition.
     */
    private int minLaunchTimes = 0;
    private int windowSeconds = 3600;
    private ArrayList<RateStateListener> listeners = new ArrayList<RateStateListener>();

    private RateDialogManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    private boolean hasEnoughLaunches() {
        return PrefsHelper.getLaunchTimes(appContext) >= minLaunchTimes;
    }

    /**
     * Returns true only on the call that moves the state to RUNNING. Later calls, while RUNNING or
     * FINISHED, return false and change nothing.
     */
    public static boolean showIfConditionsMet(Activity activity) {
        boolean showRateDialog = false;
        RateState rateState = RateState.parse(PrefsHelper.getDiscountState(activity));
        if (rateState == RateState.FINISHED || rateState == RateState.RUNNING) {
            // nothing to do
        } else {
            boolean isMeetsConditions = instance.meetsConditions();
            Log.d("SpecialOffer", "showRateDialogIfMeetsConditions: isMeetsConditions" + isMeetsConditions);
            if (isMeetsConditions) {
                // The start time is written before the state becomes RUNNING, so the window is
                // measured from this call.
                PrefsHelper.setInstallDateNow(activity);
                PrefsHelper.setDiscountState(activity, RateState.RUNNING);
                showRateDialog = true;
                instance.startTimer();
            } else {
                PrefsHelper.setDiscountState(activity, RateState.NOT_SHOWED_YET);
                showRateDialog = false;
            }
        }
        return showRateDialog;
    }

    private void startTimer() {
        // One timer at a time: the task below cancels whatever timer the field holds, so an older
        // one left running would never be stopped.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first tick runs at once and then every 1000 ms on the Timer's own thread, so
        // listeners are notified on that thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                if (!isWithinWindow()) {
                    timer.cancel();
                    notifyListeners(false);
                }
            }
        }, 0, 1000);
    }

    /**
     * The context is used only on the first call, and only its application context is kept.
     */
    public static RateDialogManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RateDialogManager.class) {
                if (instance == null) {
                    instance = new RateDialogManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * This reads the stored count and writes back count + 1.
     */
    public void incrementLaunchCount() {
        int launchTimes = PrefsHelper.getLaunchTimes(appContext);

        PrefsHelper.setLaunchTimes(appContext, launchTimes + 1);
    }

    public void addListener(RateStateListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners(boolean show) {
        for (RateStateListener it : listeners) {
            it.onRateStateChanged(show);
        }
    }

    /**
     * Returns this, so setters can be chained after getInstance.
     */
    public RateDialogManager setMinLaunchTimes(int value) {
        minLaunchTimes = value;
        return this;
    }

    public RateDialogManager setWindowSeconds(int value) {
        windowSeconds = value;
        return this;
    }

    public boolean meetsConditions() {
        return hasEnoughLaunches();
    }

    public boolean isWithinWindow() {
        RateState rateState = RateState.parse(PrefsHelper.getDiscountState(appContext));

        if (rateState == RateState.FINISHED || rateState == RateState.NOT_SHOWED_YET) {
            DebugLog.trace("Show discount: SpecialOfferState.NOT_SHOWED_YET OR SpecialOfferState.FINISHED");
            return false;
        }
        if (rateState == RateState.RUNNING) {
            long installDate = PrefsHelper.getInstallDate(appContext);
            Date date = new Date();
            // Example: with windowSeconds 3600 the limit is 3,600,000 ms. An elapsed time of
            // 3,600,000 is still inside the window, while 3,600,001 sets FINISHED and returns
            // false.
            if (date.getTime() - installDate > windowSeconds * 1000) {
                PrefsHelper.setDiscountState(appContext, RateState.FINISHED);
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Restarts the per-second check after a relaunch if the window was still RUNNING. For any
     * other state, no timer starts.
     */
    public void resumeTimer() {
        RateState rateState = RateState.parse(PrefsHelper.getDiscountState(appContext));
        if (rateState == RateState.RUNNING)
            startTimer();
    }

}
