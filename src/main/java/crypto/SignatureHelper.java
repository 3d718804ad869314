/*
 * Derives the Ed25519 public key from the seed once, in the constructor, and signs messages with
 * that seed. verify is static, so a peer's signature can be checked against any 32-byte key
 * without an instance.
 */
package crypto;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/** Ed25519 signing from a 32-byte seed, and verification against a 32-byte public key. */
public class SignatureHelper {
    private final byte[] seed;
    private final byte[] publicKey = new byte[Ed25519.PUBLIC_KEY_SIZE];

    public SignatureHelper(byte[] seed) {
        this.seed = seed;
        Ed25519.generatePublicKey(seed, 0, publicKey, 0);
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] sign(byte[] message) {
        byte[] signature = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(seed, 0, message, 0, message.length, signature, 0);
        return signature;
    }

    public static boolean verify(byte[] message, byte[] signature, byte[] publicKey) {
        try {
            // A signature or key of the wrong length returns false before the library is called.
            // Any runtime exception thrown during verification also returns false.
            return signature.length == Ed25519.SIGNATURE_SIZE && publicKey.length == Ed25519.PUBLIC_KEY_SIZE
                    && Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.length);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
