/*
 * Closing the device's input picker. The default reports not-supported to the listener, so only a
 * service that overrides it acts.
 */
package capability;

import command.ServiceError;
import core.ResponseUtil;
import listeners.ResponseListener;
import session.LaunchSession;

/** The device's input picker. */
public interface ExternalInputControl extends Capability {
    default void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }
}
