package app.styleable;

import com.zallevex.chromecast.R;

/**
 * Attribute sets of the app's custom views.
 */
public final class StyleableIds {
    /** ViewFinderView: index 0 framing height, index 1 framing width. */
    public static final int[] viewFinderAttrs = R.styleable.ViewFinderView;

    private StyleableIds() {
    }
}
