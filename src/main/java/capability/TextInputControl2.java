package capability;

/** Text input of the services that type into the device's field themselves. */
public interface TextInputControl2 extends TextInputControl {
    default void sendText(String text) {
    }
}
