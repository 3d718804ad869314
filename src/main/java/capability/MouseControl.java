package capability;

/** A pointer on the device's screen. */
public interface MouseControl extends Capability {
    default CapabilityLevel getMouseControlCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
