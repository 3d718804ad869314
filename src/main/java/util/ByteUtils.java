package util;

/**
 * Byte-array helpers for length-prefixed protocol frames (unsigned LEB128 varints).
 */
public final class ByteUtils {

    private ByteUtils() {}

    /** Number of bytes the varint encoding of the value takes (1 to 5; 5 for negatives). */
    public static int varintSize(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    /** Reads the varint at the start of the buffer; -1 while its bytes are incomplete. */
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
