package crypto;

import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ChaCha20-Poly1305 with the nonce 0x00000000 followed by an 8-byte label (such as "PS-Msg05"),
 * no associated data; the output is ciphertext followed by the 16-byte tag.
 */
public class AuthTagCipher {
    private final byte[] nonce;
    private final byte[] key;

    public AuthTagCipher(byte[] label, byte[] key) {
        this.nonce = nonce(label);
        this.key = key;
    }

    public byte[] encrypt(byte[] plaintext) {
        return process(true, key, nonce, plaintext);
    }

    static byte[] nonce(byte[] label) {
        byte[] nonce = new byte[12];
        System.arraycopy(label, 0, nonce, 12 - label.length, label.length);
        return nonce;
    }

    /** Null when the tag does not match. */
    static byte[] process(boolean encrypt, byte[] key, byte[] nonce, byte[] data) {
        try {
            ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
            cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            cipher.doFinal(out, n);
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
