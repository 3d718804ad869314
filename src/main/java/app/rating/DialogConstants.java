package app.rating;

/**
 * Read only by DialogCompat.getThemeResId, and only when useCustomTheme returns true.
 */
public final class DialogConstants {

    // Theme resource used for the rating dialog.
    public static final int dialogThemeRes = 2132017472;
}
