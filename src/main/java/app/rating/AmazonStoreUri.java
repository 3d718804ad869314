/*
 * Builds an Amazon app store URI for a package, passing null through as null.
 */
package app.rating;

import android.net.Uri;

final class AmazonStoreUri {
    static Uri buildAmazonUri(String pkg) {
        if (pkg == null) {
            return null;
        } else {
            return Uri.parse("amzn://apps/android?p=" + pkg);
        }
    }
}
