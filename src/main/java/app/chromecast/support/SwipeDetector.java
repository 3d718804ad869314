/*
 * Turns a stream of touch events into separate swipe callbacks. ACTION_DOWN records a start point;
 * each ACTION_MOVE that has travelled past the threshold on an axis fires one callback for that
 * direction and resets the start on that axis, so a long drag fires again and again. The threshold
 * is the view's width, read once at construction, divided by sensitivity plus 2.5.
 */
package app.chromecast.support;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector {

    private String TAG = SwipeDetector.class.getName();

    private int width;
    private int height;
    private float threshold;

    private SwipeListener listener;

    private float startX = 0f;
    private float startY = 0f;

    public SwipeDetector(View view, float sensitivity, SwipeListener listener) {



        width = view.getWidth();
        height = view.getHeight();
        this.listener = listener;
        // Example: a 1000 px wide view with sensitivity 1.5 gives a threshold of 250 px.
        threshold = width / (sensitivity + 2.5f);
    }

    public void onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                startX = x;
                startY = y;

                break;

            case MotionEvent.ACTION_MOVE:

                float swipeLengthX = x - startX;
                // The axes are checked independently, so one diagonal move can fire both a
                // horizontal and a vertical callback.
                if (Math.abs(swipeLengthX) > threshold) {
                    startX = x;
                    if (swipeLengthX > 0) {
                        listener.onSwipeRight();
                    } else {
                        listener.onSwipeLeft();
                    }
                }

                float swipeLengthY = y - startY;
                if (Math.abs(swipeLengthY) > threshold) {
                    startY = y;
                    if (swipeLengthY > 0) {
                        listener.onSwipeDown();
                    } else {
                        listener.onSwipeUp();
                    }
                }

                break;

        }
    }

    /**
     * Higher values lower the swipe threshold (more sensitive).
     */
    public void setSensitivity(float sensitivity) {
        threshold = width / (sensitivity + 2.5f);
    }

    public interface SwipeListener {
        void onSwipeUp();
        void onSwipeLeft();
        void onSwipeDown();
        void onSwipeRight();
    }
}
