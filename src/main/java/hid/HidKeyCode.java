package hid;

import org.bouncycastle.util.encoders.Hex;

/**
 * Keys sent as HID events: each is a (usage page, usage) pair of the USB HID tables, encoded into
 * the fixed 60-byte event record the device reads.
 */
public enum HidKeyCode {
    POWER(1, 0x82),
    KEY_LEFT(1, 0x8B),
    KEY_RIGHT(1, 0x8A),
    KEY_UP(1, 0x8C),
    KEY_DOWN(1, 0x8D),
    MENU(1, 0x86),
    PLAY(12, 0xB0),
    PAUSE(12, 0xB1),
    FAST_FORWARD(12, 0xB3),
    REWIND(12, 0xB4),
    SKIP_FORWARD(12, 0xB5),
    SKIP_BACKWARD(12, 0xB6),
    WAKE_UP(1, 0x83),
    SELECT(1, 0x89),
    VOLUME_DOWN(12, 0xEA),
    VOLUME_UP(12, 0xE9),
    MUTE(12, 0xE2),
    HOME(12, 0x40),
    PLAY_PAUSE(12, 0xCD);

    private static final String HEAD = "438922cf08020000"
            + "0000000000000000010000000000000002000000200000000300000001000000000000";
    private static final String TAIL = "0000000000000001000000";

    private final int usagePage;
    private final int usage;

    HidKeyCode(int usagePage, int usage) {
        this.usagePage = usagePage;
        this.usage = usage;
    }

    /** Timestamp and fixed header, then usage page, usage and down flag (2 bytes each, big-endian). */
    public byte[] encode(boolean pressed) {
        return Hex.decode(HEAD + String.format("%04x%04x%04x", usagePage, usage, pressed ? 1 : 0) + TAIL);
    }
}
