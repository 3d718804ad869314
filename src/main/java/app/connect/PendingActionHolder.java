/*
 * One process-wide slot holding an optional Action, created lazily on the first getInstance.
 * setAction replaces the stored action, clearAction empties the slot, and runAction runs the
 * action if one is set without clearing it.
 */
package app.connect;

public class PendingActionHolder {

    public interface Action
    {
        void run();
    }

    public Action action;
    private static PendingActionHolder instance;
    private PendingActionHolder() {
    }

    public static PendingActionHolder getInstance() {
        if (instance == null) {
            instance = new PendingActionHolder();
        }
        return instance;
    }

    public void setAction(Action action)
    {
        this.action = action;
    }

    public void clearAction() {
        this.action = null;
    }

    public void runAction() {
        if (action!=null) {
            action.run();
        }
    }

}
