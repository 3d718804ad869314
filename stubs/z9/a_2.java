// Stand-in for the Unity ad adapter's signal callback interface (obfuscated z9.a_2; not served).
package z9;

public interface a_2<T> {
    void a(String placementId, String signal, T info);

    void onFailure(String error);
}
