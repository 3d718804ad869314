package core;

/** State of the device's text field: its text, whether it is secure, shown or hidden. */
public class TextInputStatus {
    public enum Visibility { VISIBLE, HIDDEN }

    private String text;
    private boolean secure;
    private Visibility status = Visibility.HIDDEN;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public Visibility getStatus() {
        return status;
    }

    public void setStatus(Visibility status) {
        this.status = status;
    }
}
