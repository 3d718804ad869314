// Stand-in for Appodeal's analytics EventSender (not served): posts a batch of stored events as a
// JSON array to the URL.
package com.appodeal.ads.services.stack_analytics

import android.content.Context
import com.appodeal.ads.services.stack_analytics.event_service.StoredEvent
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal object EventSender {
    class Request(private val url: String, private val dataProvider: DataProvider) {
        fun send(context: Context, events: List<StoredEvent>): Result<Int> = runCatching {
            if (!dataProvider.isOnline()) throw IOException("offline")
            val body = JSONArray(events.map { JSONObject(it.payload.data) }).toString()
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                code
            } finally {
                connection.disconnect()
            }
        }
    }
}
