package app.rating;

/**
 * Listener for the rating dialog's buttons; which is the DialogInterface button constant.
 */
public interface MediaControl {
    void onButtonClick(int which);
}
