// Stand-in for the Unity ad adapter's ad request factory (obfuscated ka.a_2; not served).
package ka;

import com.google.android.gms.ads.AdRequest;

public class a_2 {
    public AdRequest a() {
        return new AdRequest.Builder().build();
    }
}
