package core;

/** State of the device's text field: its text, shown or hidden. */
public class TextInputStatus {
    public enum Visibility { VISIBLE, HIDDEN }

    private String text;
    private Visibility status = Visibility.HIDDEN;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Nothing reads whether the field is secure. */
    public void setSecure(boolean secure) {
    }

    public Visibility getStatus() {
        return status;
    }

    public void setStatus(Visibility status) {
        this.status = status;
    }
}
