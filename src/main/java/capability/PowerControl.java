/*
 * Power commands, with state reported as a PowerStatus value. powerOff has no default, so every
 * implementer supplies it. powerOn and powerStatus report not-supported unless overridden.
 */
package capability;

import command.ServiceError;
import core.ResponseUtil;
import listeners.ResponseListener;

/** Power on, off and state. */
public interface PowerControl extends Capability {
    enum PowerStatus { ActivePowerStatus, OffPowerStatus, StandByPowerStatus, Unknown }

    void powerOff(ResponseListener<Object> listener);

    default void powerOn(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void powerStatus(ResponseListener<PowerStatus> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default PowerControl getPowerControl() {
        return this;
    }

    default CapabilityLevel getPowerControlCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
