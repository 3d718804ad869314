package capability;

/** A group of commands a device service may support. */
public interface Capability {
    enum CapabilityLevel { NOT_SUPPORTED, HIGH }
}
