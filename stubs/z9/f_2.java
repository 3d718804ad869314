// Stand-in for the Unity ad adapter's signals result (obfuscated z9.f_2; not served): the signals
// by placement id, and the last error.
package z9;

import java.util.HashMap;
import java.util.Map;

public class f_2 {
    private final Map<String, String> signals = new HashMap<>();
    private String error;

    public synchronized void put(String placementId, String signal) {
        signals.put(placementId, signal);
    }

    public synchronized Map<String, String> getSignals() {
        return new HashMap<>(signals);
    }

    public synchronized void setError(String error) {
        this.error = error;
    }

    public synchronized String getError() {
        return error;
    }
}
