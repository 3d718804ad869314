/*
 * Holds the rating dialog's settings, read by RatingDialogBuilder and changed through
 * RatingManager's chainable setters. Each label has a string resource default and an optional
 * explicit string, and the getters resolve them against a Context at build time. Defaults show the
 * title and the neutral and negative buttons, make the dialog non-cancelable and target
 * GOOGLEPLAY.
 */
package app.rating;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class RatingDialogConfig {

    /**
     * Weak so the config, kept as long as the RatingManager singleton lives, does not keep the
     * listener alive.
     */
    private Reference<MediaControl> listenerRef;

    private boolean showNeutralButton = true;

    private boolean showNegativeButton = true;

    private boolean showTitle = true;

    private boolean cancelable = false;

    private Store store = Store.GOOGLEPLAY;

    private int titleRes = DialogStrings.title;

    private int messageRes = DialogStrings.message;

    private int positiveRes = DialogStrings.positive;

    private int neutralRes = DialogStrings.neutral;

    private int negativeRes = DialogStrings.negative;

    private String title = null;

    private String message = null;

    private String positiveText = null;

    private String neutralText = null;

    private String negativeText = null;

    private View customView;

    public boolean isCancelable() {
        return cancelable;
    }

    public MediaControl getListener() {
        // Null both before setListener is called and after the referent is collected.
        return listenerRef != null ? listenerRef.get() : null;
    }

    public String getMessage(Context context) {
        // An explicit string, when non-null, wins; otherwise the resource id is looked up through
        // the given context on each call.
        return message == null ? context.getString(messageRes) : message;
    }

    public String getNegativeText(Context context) {
        return negativeText == null
                ? context.getString(negativeRes)
                : negativeText;
    }

    public String getNeutralText(Context context) {
        return neutralText == null
                ? context.getString(neutralRes)
                : neutralText;
    }

    public String getPositiveText(Context context) {
        return positiveText == null
                ? context.getString(positiveRes)
                : positiveText;
    }

    public Store getStore() {
        return store;
    }

    public String getTitle(Context context) {
        return title == null ? context.getString(titleRes) : title;
    }

    public View getCustomView() {
        return customView;
    }

    public void setListener(MediaControl listener) {
        // Each call replaces the old reference; passing null yields a reference whose get()
        // returns null.
        listenerRef = new WeakReference<>(listener);
    }

    public void setShowNeutralButton(boolean showNeutralButton) {
        this.showNeutralButton = showNeutralButton;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public boolean isShowNegativeButton() {
        return showNegativeButton;
    }

    public boolean isShowNeutralButton() {
        return showNeutralButton;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

}
