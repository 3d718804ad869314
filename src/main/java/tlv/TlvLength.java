package tlv;

import java.nio.ByteBuffer;

/** Writes a frame length as a base-128 varint. */
public final class TlvLength {

    private TlvLength() {
    }

    public static void write(ByteBuffer buffer, int length) {
        while ((length & ~0x7F) != 0) {
            buffer.put((byte) ((length & 0x7F) | 0x80));
            length >>>= 7;
        }
        buffer.put((byte) length);
    }
}
