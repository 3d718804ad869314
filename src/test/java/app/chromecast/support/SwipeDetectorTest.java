/*
 * Checks SwipeDetector's direction callbacks on a 1000x600 view under Robolectric by feeding it
 * synthetic down and move events. Each callback is recorded as a word in swipes, in call order.
 * The inline numbers trace the travel threshold, which shrinks as sensitivity rises.
 */
package app.chromecast.support;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeDetectorTest {

    private final List<String> swipes = new ArrayList<>();

    private SwipeDetector detector(float sensitivity) {
        View view = new View(RuntimeEnvironment.getApplication());
        // layout gives the view its 1000 px width, and the detector's threshold is derived from
        // that width.
        view.layout(0, 0, 1000, 600);
        return new SwipeDetector(view, sensitivity, new SwipeDetector.SwipeListener() {
            public void onSwipeUp() { swipes.add("up"); }
            public void onSwipeLeft() { swipes.add("left"); }
            public void onSwipeDown() { swipes.add("down"); }
            public void onSwipeRight() { swipes.add("right"); }
        });
    }

    private static void touch(SwipeDetector d, int action, float x, float y) {
        // Each event is obtained and recycled at once, so the detector must not hold on to a
        // MotionEvent after onTouchEvent returns.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        d.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void eachThresholdOfTravelFiresOneSwipePerAxis() {
        SwipeDetector d = detector(1.5f); // threshold 1000 / 4 = 250 px
        touch(d, MotionEvent.ACTION_DOWN, 500, 300);
        touch(d, MotionEvent.ACTION_MOVE, 740, 300);   // 240 px: below the threshold
        touch(d, MotionEvent.ACTION_MOVE, 760, 300);   // 260 px: right
        touch(d, MotionEvent.ACTION_MOVE, 1020, 300);  // a further 260 px from the new start
        touch(d, MotionEvent.ACTION_MOVE, 700, 30);    // left and up in one event
        // From the start reset at 1020, the move to (700, 30) is 320 px left and 270 px up, both
        // over 250, so both axes fire in one event, horizontal first.
        assertEquals(List.of("right", "right", "left", "up"), swipes);
    }

    @Test
    public void higherSensitivityLowersTheThreshold() {
        SwipeDetector d = detector(1.5f);
        d.setSensitivity(7.5f); // threshold 1000 / 10 = 100 px
        touch(d, MotionEvent.ACTION_DOWN, 100, 100);
        // 110 px of downward travel passes the 100 px threshold but would have stayed below 250 px
        // at sensitivity 1.5.
        touch(d, MotionEvent.ACTION_MOVE, 100, 210);
        assertEquals(List.of("down"), swipes);
    }
}
