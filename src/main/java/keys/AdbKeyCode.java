/*
 * Maps named remote keys to the Android key event numbers that a shell "input keyevent" command
 * takes. Each constant keeps its number already turned into a decimal string, so a caller can
 * append getCode() to a command without formatting it.
 */
package keys;

/**
 * Android key event codes, as sent by "input keyevent" over an ADB shell.
 */
public enum AdbKeyCode {
    POWER(26), POWER_ON(224),
    NUMBER_0(7), NUMBER_1(8), NUMBER_2(9), NUMBER_3(10), NUMBER_4(11),
    NUMBER_5(12), NUMBER_6(13), NUMBER_7(14), NUMBER_8(15), NUMBER_9(16),
    KEY_UP(19), KEY_DOWN(20), KEY_LEFT(21), KEY_RIGHT(22), OK(23),
    HOME(3), BACK(4), MENU(82), SEARCH(84), EXIT(111),
    SOURCE(178), TV_ANTENNA_CABLE(242), SETTINGS(176), TV_ZOOM_MODE(255), THREED(206),
    GUIDE(172), SUBTITLE(175),
    PLAY(126), PAUSE(127), PLAY_PAUSE(85), STOP(86), FAST_FORWARD(90), REWIND(89),
    VOLUME_UP(24), VOLUME_DOWN(25), MUTE(164),
    CHANNEL_UP(166), CHANNEL_DOWN(167), PREVIOUS_CHANNEL(229), INFO(165),
    RED(183), GREEN(184), YELLOW(185), BLUE(186);

    private final String code;

    AdbKeyCode(int code) {
        // The string is built once here, so VOLUME_UP(24) gives "24" on every call to getCode.
        this.code = String.valueOf(code);
    }

    public String getCode() {
        return code;
    }
}
