package capability;

import command.ServiceError;
import core.ResponseUtil;
import listeners.ResponseListener;

/** Remote-control keys. */
public interface KeyControl extends Capability {
    void up(ResponseListener<Object> listener);

    void down(ResponseListener<Object> listener);

    void left(ResponseListener<Object> listener);

    void right(ResponseListener<Object> listener);

    void ok(ResponseListener<Object> listener);

    void back(ResponseListener<Object> listener);

    void home(ResponseListener<Object> listener);

    void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener);

    void powerOff(ResponseListener<Object> listener);

    default void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void info(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default KeyControl getKeyControl() {
        return this;
    }

    default CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
