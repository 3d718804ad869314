/*
 * Makes a view repeat a click listener while it is held: install creates a repeater and attaches a
 * touch listener to the view. Touch down marks the view pressed, fires the listener once and
 * starts a Timer that fires it again every period ms after a 250 ms delay. Touch up or cancel
 * stops the timer and clears the pressed state. Timer ticks are posted to the main thread and
 * dropped if their timer is no longer the current one. The touch listener consumes every event, so
 * the view's normal click handling never runs.
 */
package app.chromecast.support;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import core.ResponseUtil;

public class HoldRepeater  {
    public static String TAG = "l8.d";
    private Timer timer;
    /**
     * Both values are milliseconds; install overrides period, while delay stays at 250.
     */
    private long period = 250, delay = 250;

    private boolean onTouch(View v, View.OnClickListener dpadListener, View touchedView, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "setOnTouchListener: ACTION_DOWN");
                v.setPressed(true);
                dpadListener.onClick(v);
                startRepeat(event, v, dpadListener);
                break;

            case MotionEvent.ACTION_UP:

                Log.d(TAG, "setOnTouchListener: ACTION_UP");
                v.setPressed(false);
                stopRepeat();
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "setOnTouchListener: ACTION_CANCEL");

                stopRepeat();
                v.setPressed(false);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "setOnTouchListener: ACTION_MOVE");
                break;
        }

        // Returning true for every action, including the ignored MOVE events, claims the gesture
        // so that the later MOVE, UP and CANCEL events keep reaching this listener.
        return true;
    }

    public static void install(View v, long period, View.OnClickListener dpadListener) {

        HoldRepeater repeater = new HoldRepeater();
        repeater.period = period;
        repeater.bindTouch(v, dpadListener);
    }

    /**
     * Bind a on touch listener to the view
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindTouch(View v, View.OnClickListener dpadListener) {
        v.setOnTouchListener((View touchedView, MotionEvent event) -> onTouch(v, dpadListener, touchedView, event));

    }

    public void startRepeat(final MotionEvent event, final View v, View.OnClickListener dpadListener) {
        // Cancelling any earlier timer keeps a single repeat running if a second down arrives
        // before an up.
        if (timer != null) {
            timer.cancel();
        }
        Log.d(TAG, "setOnTouchListener: STARTED");
        timer = new Timer();
        // Kept so that each queued tick can check whether its own timer is still the active one.
        final Timer current = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            private void runTick(MotionEvent event, View v, View.OnClickListener dpadListener) {
                Log.d(TAG, "setOnTouchListener: RUNNING");
                Log.d(TAG, "setOnTouchListener: event: "+event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRepeat();
                    v.setPressed(false);
                }
                dpadListener.onClick(v);
            }
            @Override
            public void run() {
                // TimerTask.run is called on the Timer's own thread, so the tick is handed to
                // ResponseUtil.postToMain instead of calling the view from here. A tick still
                // queued when this timer is stopped or replaced is dropped.
                ResponseUtil.postToMain(() -> {
                    if (timer == current) {
                        runTick(event, v, dpadListener);
                    }
                });
            }
        }, delay, period);
    }

    public void stopRepeat() {
        Log.d(TAG, "setOnTouchListener: STOPPED");
        // Does nothing beyond logging when no timer is running; setting the field to null also
        // makes any tick still queued fail the timer == current check.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
