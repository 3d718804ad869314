package capability;

/** A pointer on the device's screen. */
public interface MouseControl extends Capability {
    default void connectMouse() {
    }

    default void move(double dx, double dy) {
    }

    default CapabilityLevel getMouseControlCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
