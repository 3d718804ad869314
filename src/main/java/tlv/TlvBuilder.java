/*
 * Appends TLV8 items to an in-memory stream; build returns all bytes written so far.
 */
package tlv;

import java.io.ByteArrayOutputStream;

/** Writes TLV8: type, length (0-255), value; longer values go out as consecutive fragments. */
public class TlvBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TlvBuilder addByte(TlvType type, byte value) {
        return addBytes(type, new byte[]{value});
    }

    public TlvBuilder addBytes(TlvType type, byte[] value) {
        int offset = 0;
        // Runs at least once, so an empty value writes one zero-length item; a 300-byte value goes
        // out as 255 bytes and then 45 under the same tag.
        do {
            int length = Math.min(255, value.length - offset);
            out.write(type.getTag());
            out.write(length);
            out.write(value, offset, length);
            offset += length;
        } while (offset < value.length);
        return this;
    }

    public byte[] build() {
        return out.toByteArray();
    }
}
