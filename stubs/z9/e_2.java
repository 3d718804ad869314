// Stand-in for the Unity ad adapter's signals collector base (obfuscated z9.e_2; not served).
package z9;

import android.content.Context;

public abstract class e_2 {
    public abstract void b(Context context, String placementId, boolean isInterstitial,
            com.unity3d.scar.adapter.common.a_2 group, f_2 result);
}
