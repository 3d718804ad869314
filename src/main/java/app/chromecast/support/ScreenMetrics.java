/*
 * Classifies the current screen for layout choices by converting pixels to dp with the system
 * density and comparing the result against fixed dp thresholds. Size checks use the app window
 * from getMetrics, while getRealMetrics gives the full display. Comparing the two lets
 * hasNavigationBar and isNavigationHidden detect when the window is more than 15% smaller than the
 * display in some dimension. isTablet, isLargeTablet and isXLargeTablet choose a threshold by
 * orientation and narrowness, and isXLargeTablet also requires hasNavigationBar. Each call reads
 * the metrics again, so results follow rotation and window resizing.
 */
package app.chromecast.support;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenMetrics {

    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * A portrait window under 300 dp wide is tested against 560 dp of height, a wider portrait
     * window against 385 dp, and a landscape window by width under 500 dp. Example: a 360x640 dp
     * portrait window is not narrow, and 640 is not below 385, so the result is false.
     */
    public static boolean isTablet(Activity activity) {
        if(isPortrait(activity)) {
            if(isNarrowScreen(activity)) {
                return isHeightBelow(activity, 560);
            } else {
                return isHeightBelow(activity, 385);
            }
        } else {
            return isWidthBelow(activity, 500);
        }
    }

    /**
     * Follows the same pattern with 700 and 600 dp in portrait, but landscape tests height under
     * 445 dp rather than width.
     */
    public static boolean isLargeTablet(Activity activity) {
        if(isPortrait(activity)) {
            if(isNarrowScreen(activity)) {
                return isHeightBelow(activity, 700);
            } else {
                return isHeightBelow(activity, 600);
            }
        } else {
            return isHeightBelow(activity, 445);
        }
    }

    /**
     * Returns false at once unless the window is more than 15% narrower or shorter than the full
     * display.
     */
    public static boolean isXLargeTablet(Activity activity) {
        if(!hasNavigationBar(activity)) {
            return false;
        }

        if(isPortrait(activity)) {
            if(isNarrowScreen(activity)) {
                return isHeightBelow(activity, 850);
            } else {
                return isHeightBelow(activity, 725);
            }
        } else {
            return isHeightBelow(activity, 540);
        }
    }

    public static boolean isSmallPhone(Activity activity) {
        return isWidthBelow(activity, 300);
    }

    public static boolean isWidthBelow(Activity activity, int minDp) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        // The conversion truncates: 1079 px at density 3 gives 359 dp.
        int widthDp = pxToDp(metrics.widthPixels);

        return widthDp < minDp;
    }

    public static boolean isHeightBelow(Activity activity, int minDp) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        int heightDp = pxToDp(metrics.heightPixels);

        return heightDp < minDp;
    }

    public static int pxToDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Uses the system density, like dpToPx, and truncates: 1080 px at density 2.75 gives 392
        // dp.
        return (int) (px / density);
    }

    public static boolean isNarrowScreen(Activity activity) {
        DisplayMetrics metricsPhysical = new DisplayMetrics();
        DisplayMetrics metricsRaw = new DisplayMetrics();

        activity.getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(metricsPhysical);

        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metricsRaw);


        // Only the window width decides the result; both sets of metrics are read, but only
        // metricsRaw is used. A width of 299 dp or less counts as narrow.
        int widthDp = pxToDp(metricsRaw.widthPixels);
        return widthDp < 300;
    }

    public static boolean isMediumScreen(Activity activity) {
        DisplayMetrics metricsPhysical = new DisplayMetrics();
        DisplayMetrics metricsRaw = new DisplayMetrics();

        activity.getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(metricsPhysical);

        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metricsRaw);


        // The window must be under 400 dp wide, so every narrow screen is also medium.
        int widthDp = pxToDp(metricsRaw.widthPixels);
        return widthDp < 400;
    }

    /**
     * Compares raw pixels, since the ratio is the same in dp, and uses the app window's size
     * rather than the full display. True for a window taller than wide (portrait), as isTablet
     * and the fragments' layoutId() read it.
     */
    public static boolean isPortrait(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        return heightPixels > widthPixels;
    }

    /**
     * Like isPortrait, but based on the full display size instead of the app window.
     */
    public static boolean isPortraitReal(Activity activity) {
        DisplayMetrics metricsPhysical = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(metricsPhysical);

        int widthPixels = metricsPhysical.widthPixels;
        int heightPixels = metricsPhysical.heightPixels;

        return heightPixels > widthPixels;
    }

    public static boolean hasNavigationBar(Activity activity) {
        DisplayMetrics metricsPhysical = new DisplayMetrics();
        DisplayMetrics metricsRaw = new DisplayMetrics();

        activity.getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(metricsPhysical);

        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metricsRaw);


        int widthDpPhysical = pxToDp(metricsPhysical.widthPixels);
        int heightDpPhysical = pxToDp(metricsPhysical.heightPixels);

        int widthDpRaw = pxToDp(metricsRaw.widthPixels);
        int heightDpRaw = pxToDp(metricsRaw.heightPixels);

        // Example: a 1080x2400 px display at density 3 is 360x800 dp. A 360x700 dp window gives a
        // height ratio of 0.875, which is not below 0.85, so false; a 360x660 dp window gives
        // 0.825, so true.
        return (float) widthDpRaw / (float) widthDpPhysical < 0.85f
                || (float) heightDpRaw / (float) heightDpPhysical < 0.85f;
    }

    public static boolean isNavigationHidden(Activity activity) {
        DisplayMetrics metricsPhysical = new DisplayMetrics();
        DisplayMetrics metricsRaw = new DisplayMetrics();

        activity.getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(metricsPhysical);

        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metricsRaw);


        int widthDpPhysical = pxToDp(metricsPhysical.widthPixels);
        int heightDpPhysical = pxToDp(metricsPhysical.heightPixels);

        int widthDpRaw = pxToDp(metricsRaw.widthPixels);
        int heightDpRaw = pxToDp(metricsRaw.heightPixels);

        boolean isPortrait = isPortraitReal(activity);

        // Only the width ratio is checked in landscape and only the height ratio in portrait, with
        // the orientation taken from the full display.
        if(!isPortrait) {
            return (float) widthDpRaw / (float) widthDpPhysical < 0.85f;
        } else {
            return (float) heightDpRaw / (float) heightDpPhysical < 0.85f;
        }

    }

    /**
     * Uses the activity's resource density and the smaller side of the full display; exactly 600
     * dp returns false because the test is strictly greater. Example: 1600x2560 px at density 2
     * gives 800 dp, so true.
     */
    public static boolean isSw600dp(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;

        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;

        if (widthPixels < heightPixels) {
            return widthPixels/density > 600;
        } else {
            return heightPixels/density > 600;
        }
    }

}
