package samsung;

/** The connection remote keys travel on. connect() returns at once and reports to the listener. */
public abstract class RemoteSocket {
    /** Turns a key name into the message the socket sends. */
    public interface MessageBuilder {
        Object build(String keyCode);
    }

    protected volatile SmartViewListener listener;

    public void setListener(SmartViewListener listener) {
        this.listener = listener;
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract MessageBuilder getMessageBuilder();

    public abstract void send(Object payload);
}
