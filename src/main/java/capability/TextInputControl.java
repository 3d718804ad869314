/*
 * Declares only a status listener type and a level that stays NOT_SUPPORTED unless a service
 * overrides it.
 */
package capability;

import core.TextInputStatus;
import listeners.ResponseListener;

/** The device's text field. */
public interface TextInputControl extends Capability {
    interface TextInputListener extends ResponseListener<TextInputStatus> {
    }

    default CapabilityLevel getTextInputControlCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
