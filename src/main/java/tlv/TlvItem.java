package tlv;

/** One TLV8 item; a value longer than 255 bytes is the joined fragments. */
public final class TlvItem {
    private final TlvType type;
    private final byte[] value;

    public TlvItem(TlvType type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public TlvType getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public int getLength() {
        return value.length;
    }
}
