/*
 * Turns a RatingDialogConfig into an AlertDialog for RatingManager.showDialog. Title, button
 * labels, cancelability and the optional custom view come from the config; each button's click
 * handler updates MediaPlayer state and then reports the button to the config's listener, if it
 * still exists.
 */
package app.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

final class RatingDialogBuilder {

    static Dialog buildDialog(Activity activity, RatingDialogConfig config) {
        final Context context = activity;

        AlertDialog.Builder builder = DialogCompat
                .createDialogBuilder(activity);

        // Read once at build time; the config holds it weakly, so this is null when none was set
        // or it was collected, and each click handler checks for that.
        final MediaControl listener = config.getListener();

        builder.setMessage(config.getMessage(context));
        if (config.isShowTitle()) {
            builder.setTitle(config.getTitle(context));
        }

        builder.setCancelable(config.isCancelable());

        View customView = config.getCustomView();
        if (customView != null) {
            builder.setView(customView);
        }

        builder.setPositiveButton(config.getPositiveText(context), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // GOOGLEPLAY, the config default, opens the in-app review; any other store, here
                // AMAZON, starts an activity with the Amazon store intent.
                if (config.getStore() == Store.GOOGLEPLAY) {
                    InAppReviewHelper.startInAppReviewFlow(activity);
                } else {
                    Intent intent = PlayStoreIntents.buildStoreIntent(activity);
                    activity.startActivity(intent);
                }
                // Accepting calls MediaPlayer.setEnabled with false; RatingManager.shouldShow
                // checks MediaPlayer.isEnabled before anything else.
                MediaPlayer.setEnabled(activity, false);

                if (listener != null) {
                    // which is the DialogInterface button constant, BUTTON_POSITIVE (-1) in this
                    // handler.
                    listener.onButtonClick(which);
                }
            }
        });

        if (config.isShowNeutralButton()) {
            builder.setNeutralButton(config.getNeutralText(context), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unlike the other two buttons, this leaves the enabled flag alone and calls
                    // setRemindLater instead.
                    MediaPlayer.setRemindLater(activity);

                    if (listener != null) {
                        listener.onButtonClick(which);
                    }
                }
            });
        }

        if (config.isShowNegativeButton()) {
            builder.setNegativeButton(config.getNegativeText(context), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MediaPlayer.setEnabled(activity, false);

                    if (listener != null) {
                        listener.onButtonClick(which);
                    }
                }
            });
        }

        return builder.create();
    }
}
