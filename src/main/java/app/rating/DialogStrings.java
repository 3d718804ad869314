/*
 * Holds the rating dialog's string resource ids by role: title, message, and the positive, neutral
 * and negative button labels.
 */
package app.rating;

import com.zallevex.chromecast.R;

/**
 * String resources of the rating dialog.
 */
final class DialogStrings {
    static final int title = R.string.rate_dialog_title;
    static final int message = R.string.rate_dialog_message;
    static final int positive = R.string.rate_dialog_ok;
    static final int neutral = R.string.rate_dialog_later;
    static final int negative = R.string.rate_dialog_no;
}
