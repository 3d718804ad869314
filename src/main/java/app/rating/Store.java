package app.rating;

/**
 * Selects the positive-button action: GOOGLEPLAY runs in-app review, any other value opens the
 * Amazon store link.
 */
public enum Store {

    /**
     * Google Play store.
     */
    GOOGLEPLAY,

    /**
     * Amazon app store.
     */
    AMAZON

}
