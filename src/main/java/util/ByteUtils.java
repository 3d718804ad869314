package util;

/**
 * Byte-array helpers for framed protocols: base-128 varints (protobuf style) and concatenation.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Number of bytes the base-128 varint of {@code value} takes (5 for negative values). */
    public static int varintSize(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    /** Decodes the varint at the start of {@code buf}; -1 when the bytes end before it does. */
    public static int readVarint(byte[] buf) {
        int value = 0;
        for (int i = 0; i < buf.length && i < 5; i++) {
            value |= (buf[i] & 0x7F) << (7 * i);
            if ((buf[i] & 0x80) == 0) {
                return value;
            }
        }
        return -1;
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
