/*
 * Checks QueryInfoSignalProvider.b through collect, which enters the group once, calls b and then
 * requires whenDone to run its callback before collect returns. On success, the result holds a
 * URL-safe Base64 string under the ad unit whose decoded text names the format. With a null
 * context, there must be no signals and an error beginning with Internal error.
 */
package ads.query;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueryInfoSignalProviderTest {

    private final QueryInfoSignalProvider provider = new QueryInfoSignalProvider(new ka.a_2());

    private z9.f_2 collect(android.content.Context context, String unit, boolean interstitial) {
        com.unity3d.scar.adapter.common.a_2 group = new com.unity3d.scar.adapter.common.a_2();
        z9.f_2 result = new z9.f_2();
        // An array, so the lambda can set a value the method then reads.
        boolean[] done = new boolean[1];
        group.enter();
        provider.b(context, unit, interstitial, group, result);
        group.whenDone(() -> done[0] = true);
        // Fails if whenDone did not run its callback during the call, meaning b had not yet left
        // the group it was given.
        assertTrue(done[0]);
        return result;
    }

    @Test
    public void reportsQueryForAdUnitAndFormat() {
        // Both formats run against the same provider, each through its own collect call.
        for (boolean interstitial : new boolean[] {true, false}) {
            z9.f_2 result = collect(RuntimeEnvironment.getApplication(), "unit-7", interstitial);
            assertNull(result.getError());
            String query = new String(Base64.getUrlDecoder().decode(result.getSignals().get("unit-7")),
                    StandardCharsets.UTF_8);
            assertTrue(query, query.contains(interstitial ? "\"INTERSTITIAL\"" : "\"REWARDED\""));
        }
    }

    @Test
    public void failureReachesResult() {
        z9.f_2 result = collect(null, "unit-7", true);
        // A failure must leave signals empty and still complete the group.
        assertTrue(result.getSignals().isEmpty());
        assertTrue(result.getError().startsWith("Internal error"));
    }
}
