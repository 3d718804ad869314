// Stand-in for the Unity ad adapter's signal callback listener (obfuscated z9.d_2; not served):
// stores a signal or the error in the result, then leaves the dispatch group.
package z9;

import com.unity3d.scar.adapter.common.a_2;

public class d_2<T> implements z9.a_2<T> {
    private final a_2 group;
    private final f_2 result;

    public d_2(a_2 group, f_2 result) {
        this.group = group;
        this.result = result;
    }

    @Override
    public void a(String placementId, String signal, T info) {
        result.put(placementId, signal);
        group.leave();
    }

    @Override
    public void onFailure(String error) {
        result.setError(error);
        group.leave();
    }
}
