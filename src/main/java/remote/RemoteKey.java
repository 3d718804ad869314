/*
 * Maps each remote key constant to the key name posted to the TV's input endpoint, and getValue
 * returns that name unchanged. Some constants share a name, so the mapping cannot be reversed by
 * value.
 */
package remote;

/** JointSpace key names, as posted to /6/input/key. */
public enum RemoteKey {
    /**
     * POWER_ON and POWER both send Standby, and MENU sends the same name as HOME, so the TV
     * receives the same key for each of these pairs.
     */
    POWER_ON("Standby"), POWER("Standby"), MENU("Home"),
    NUMBER_0("Digit0"), NUMBER_1("Digit1"), NUMBER_2("Digit2"), NUMBER_3("Digit3"), NUMBER_4("Digit4"),
    NUMBER_5("Digit5"), NUMBER_6("Digit6"), NUMBER_7("Digit7"), NUMBER_8("Digit8"), NUMBER_9("Digit9"),
    DOT("Dot"), GUIDE("Guide"), INFO("Info"), CH_LIST("List"), VIEWMODE("Viewmode"),
    KEY_LEFT("CursorLeft"), KEY_RIGHT("CursorRight"), KEY_UP("CursorUp"), KEY_DOWN("CursorDown"),
    HOME("Home"), SEARCH("Find"), ADJUST("Adjust"), AMBILIGHTONOFF("AmbilightOnOff"),
    WATCHTV("WatchTV"), ONLINE("Online"), BACK("Back"), EXIT("Exit"), SOURCE("Source"),
    SUBTITLE("Subtitle"), PLAY("Play"), PAUSE("Pause"), STOP("Stop"), FAST_FORWARD("FastForward"),
    REWIND("Rewind"), SKIP_FORWARD("Next"), SKIP_BACKWARD("Previous"), RECORD("Record"),
    VOLUME_UP("VolumeUp"), VOLUME_DOWN("VolumeDown"), MUTE("Mute"),
    CHANNEL_UP("ChannelStepUp"), CHANNEL_DOWN("ChannelStepDown"),
    BLUE("BlueColour"), GREEN("GreenColour"), RED("RedColour"), YELLOW("YellowColour"),
    OPTIONS("Options"), CONFIRM("Confirm"), TELE_TEXT("Teletext");

    private final String value;

    RemoteKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
