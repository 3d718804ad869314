/*
 * Passes click() through to a callback at most once per second and drops the other calls.
 */
package app.chromecast.support;

public class ClickThrottle {
    private volatile long lastClickTime;
    private Callback callback;

    public ClickThrottle(Callback callback) {
        this.callback = callback;
    }

    public void click() {
        // Strictly more than 1000 ms must pass; lastClickTime starts at 0, so the first click
        // always passes.
        if (lastClickTime + 1000 < System.currentTimeMillis()) {
            lastClickTime = System.currentTimeMillis();
            callback.onThrottledClick();
        }
    }

    public interface Callback {
        void onThrottledClick();
    }
}
