package app.styleable;

/**
 * Constants shared by the device screens: the support address and the streaming apps a widget
 * button or deep link can launch on the TV.
 */
public interface DeviceSelectionListener {
    String[] SUPPORT_EMAIL = {"support@app-maker.example"};

    enum StreamingApp {
        APP_AMAZON, APP_NETFLIX, APP_YOUTUBE
    }
}
