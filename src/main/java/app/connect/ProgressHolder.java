/*
 * One process-wide slot holding one ProgressListener, created lazily on the first getInstance.
 * setListener replaces any earlier listener, and notifyProgress passes the value to it, or drops
 * the value if no listener is set.
 */
package app.connect;

public class ProgressHolder {

    public interface ProgressListener
    {
        void onProgress(float value);
    }

    public ProgressListener listener;
    private static ProgressHolder instance;
    private ProgressHolder() {
    }

    public static ProgressHolder getInstance() {
        if (instance == null) {
            instance = new ProgressHolder();
        }
        return instance;
    }

    public void setListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    public void notifyProgress(float progress) {
        if (listener!=null) {
            listener.onProgress(progress);
        }
    }

}
