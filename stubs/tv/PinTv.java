// Shared part of the stand-in TVs that pair with a PIN shown on their screen: what they received
// and the PINs they showed.
package tv;

import java.io.Closeable;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class PinTv implements Closeable {
    public final List<String> received = new CopyOnWriteArrayList<>();
    protected final BlockingQueue<String> shownPins = new LinkedBlockingQueue<>();
    protected final SecureRandom random = new SecureRandom();

    /** The PIN on the TV's screen, as its user reads it. */
    public String awaitPin() throws InterruptedException {
        return shownPins.poll(10, TimeUnit.SECONDS);
    }
}
