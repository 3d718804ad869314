package app.rating;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

final class DialogCompat {

    /**
     * Creates the AlertDialog.Builder, with the dialog theme from
     * {@link #getThemeResId()} unless the plain constructor is used.
     */
    @SuppressLint("NewApi")
    static AlertDialog.Builder createDialogBuilder(Context context) {
        // Both flags return false, so the else branch runs with theme id 0. AlertDialog.Builder
        // resolves 0 to the context's alertDialogTheme.
        if (usePlainDialogBuilder()) {
            return new AlertDialog.Builder(context);
        } else {
            return new AlertDialog.Builder(context, getThemeResId());
        }
    }

    static int getThemeResId() {
        return useCustomTheme() ? DialogConstants.dialogThemeRes : 0;
    }

    static boolean useCustomTheme() {
        return  false;
    }

    static boolean usePlainDialogBuilder() {
        return false;
    }

}
