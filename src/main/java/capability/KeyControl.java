/*
 * Remote-control key commands: the direction keys, ok, back, home, info, and key codes sent whole
 * or as separate press and release. Each default hands ServiceError.notSupported() to the listener
 * through ResponseUtil.postError, so a service overrides only the keys it has. powerOff has no
 * default; DeviceService supplies one that also answers not-supported.
 */
package capability;

import command.ServiceError;
import core.ResponseUtil;
import listeners.ResponseListener;

/** Remote-control keys. */
public interface KeyControl extends Capability {
    default void up(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void down(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void left(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void right(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void ok(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void back(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void home(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * Abstract, with the same signature as PowerControl.powerOff, so a class implementing both
     * interfaces satisfies both with one method.
     */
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

    /**
     * Returns the object itself, typed as this capability.
     */
    default KeyControl getKeyControl() {
        return this;
    }

    /**
     * Separate from the command defaults: overriding commands alone leaves the level at
     * NOT_SUPPORTED until this is overridden too.
     */
    default CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
