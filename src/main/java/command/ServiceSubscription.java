package command;

/** A subscription to a stream of device events, delivered to listeners of type T. */
public interface ServiceSubscription<T> {
}
