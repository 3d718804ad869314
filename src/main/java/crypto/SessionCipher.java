package crypto;

/**
 * The encrypted session: ChaCha20-Poly1305 per frame, nonce 0x00000000 followed by a
 * little-endian 64-bit frame counter, one counter per direction starting at 0.
 */
public class SessionCipher {
    private final byte[] writeKey;
    private final byte[] readKey;
    private long writeCount;
    private long readCount;

    public SessionCipher(byte[] writeKey, byte[] readKey) {
        this.writeKey = writeKey;
        this.readKey = readKey;
    }

    public synchronized byte[] encrypt(byte[] plaintext) {
        return AuthTagCipher.process(true, writeKey, nonce(writeCount++), plaintext);
    }

    /** Null when the frame does not decrypt; the read counter then stays where it was. */
    public synchronized byte[] decrypt(byte[] frame) {
        byte[] plain = AuthTagCipher.process(false, readKey, nonce(readCount), frame);
        if (plain != null) {
            readCount++;
        }
        return plain;
    }

    private static byte[] nonce(long counter) {
        byte[] nonce = new byte[12];
        for (int i = 0; i < 8; i++) {
            nonce[4 + i] = (byte) (counter >>> (8 * i));
        }
        return nonce;
    }
}
