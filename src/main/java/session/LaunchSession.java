package session;

/** A handle on an app or media launched on a device. */
public class LaunchSession {
}
