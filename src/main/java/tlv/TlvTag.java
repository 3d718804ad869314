/*
 * Numbers the TLV8 item types used by pair-setup and pair-verify; getValue gives the byte written
 * as an item's type.
 */
package tlv;

/** TLV8 item types of pair-setup and pair-verify. */
public enum TlvTag {
    PairingMethod(0x00),
    Username(0x01),
    Salt(0x02),
    PublicKey(0x03),
    Proof(0x04),
    EncryptedData(0x05),
    Sequence(0x06),
    ErrorCode(0x07),
    BackOff(0x08),
    Signature(0x0A);

    private final int value;

    TlvTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
