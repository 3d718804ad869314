/*
 * Home-screen widget provider whose update builds one layout with three buttons. Each button opens
 * NavigationActivity with an action naming a streaming app. The RemoteViews are built on this
 * instance's first update and then pushed to every widget id the manager passes in.
 */
package com.zallevex.chromecast.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zallevex.chromecast.R;
import com.zallevex.chromecast.ui.NavigationActivity;

import app.styleable.DeviceSelectionListener;

public class ChannelsWidgetProvider3x1 extends AppWidgetProvider {

    public RemoteViews remoteViews = null;


    /**
     * Creates Pending Intent to Open App on desired Channel
     * @param context
     * @param type
     * @return {PendingIntent}
     */
    public PendingIntent createPendingIntent(Context context, String type) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setAction(type);

        // All three intents share request code 1001 but differ in action, so the system keeps a
        // distinct PendingIntent for each button; FLAG_IMMUTABLE stops holders from altering the
        // intent.
        return PendingIntent.getActivity(context, 1001, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Overriding onUpdate Method to add RemoteViews for 3x1 Widget
     * @param context
     * @param appWidgetManager
     * @param widgetIds
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        super.onUpdate(context, appWidgetManager, widgetIds);

        // Later updates on the same instance reuse the cached views without rebuilding the click
        // handlers.
        if (null == remoteViews) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_3_1);
            remoteViews.setOnClickPendingIntent(
                    R.id.btn_netflix,
                    createPendingIntent(context, DeviceSelectionListener.StreamingApp.APP_NETFLIX.name()));
            remoteViews.setOnClickPendingIntent(
                    R.id.btn_youtube,
                    createPendingIntent(context, DeviceSelectionListener.StreamingApp.APP_YOUTUBE.name()));
            remoteViews.setOnClickPendingIntent(
                    R.id.btn_amazon,
                    createPendingIntent(context, DeviceSelectionListener.StreamingApp.APP_AMAZON.name()));
        }

        for (int widId : widgetIds) {
            appWidgetManager.updateAppWidget(widId, remoteViews);
        }

    }
}
