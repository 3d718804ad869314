package crypto;

/** Opens what {@link AuthTagCipher} seals with the same label and key. */
public class AuthTagDecipher {
    private final byte[] nonce;
    private final byte[] key;

    public AuthTagDecipher(byte[] label, byte[] key) {
        this.nonce = AuthTagCipher.nonce(label);
        this.key = key;
    }

    /** Null when the data is too short or the tag does not match. */
    public byte[] decrypt(byte[] ciphertextAndTag) {
        return AuthTagCipher.process(false, key, nonce, ciphertextAndTag);
    }
}
