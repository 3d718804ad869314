/*
 * Wraps one TLV8 type byte, masked to 0-255 so that (byte) 0x85 and 0x85 compare equal and hash
 * alike.
 */
package tlv;

/** The type byte of one TLV8 item. */
public final class TlvType {
    private final int tag;

    public TlvType(int tag) {
        this.tag = tag & 0xFF;
    }

    public int getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TlvType && ((TlvType) other).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }
}
