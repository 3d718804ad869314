// Stand-in for Appodeal's analytics DataProvider (not served): whether the device is online.
package com.appodeal.ads.services.stack_analytics

import android.content.Context
import android.net.ConnectivityManager

class DataProvider(private val context: Context) {
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isConnected == true
}
