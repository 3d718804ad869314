/*
 * Builds an ACTION_VIEW intent on the Amazon store URI for the given context's own package name.
 */
package app.rating;

import android.content.Context;
import android.content.Intent;

final class PlayStoreIntents {
    static Intent buildStoreIntent(Context context) {
        String pkg = context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW, AmazonStoreUri.buildAmazonUri(pkg));//amazon


        return intent;
    }
}
