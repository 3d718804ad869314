// Stand-in for Appodeal's StackAnalyticsService logging (not served): writes to the Android log.
package com.appodeal.ads.services.stack_analytics

import android.util.Log

object StackAnalyticsService {
    private const val TAG = "StackAnalytics"

    fun log(tag: String, action: String, message: String?) {
        Log.d(TAG, "[$tag] $action: ${message.orEmpty()}")
    }

    fun track(event: String) {
        Log.v(TAG, "track $event")
    }

    fun error(t: Throwable) {
        Log.e(TAG, "error", t)
    }
}
