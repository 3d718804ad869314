/*
 * The event queue contract and its encoding. A payload map is written as UTF-8 JSON bytes, and
 * decode turns those bytes back into nested maps and lists.
 */
package com.appodeal.ads.services.stack_analytics.event_service

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal interface EventStore {
    fun add(payload: Payload)
    fun remove(ids: ArrayList<Long>): Boolean
    fun size(): Long
    fun getRequestEvents(limit: Long): List<StoredEvent>
}

internal interface Payload {
    fun encode(): ByteArray
}

/** One analytics event; stored as its JSON text. */
internal class EventPayload(val data: Map<*, *>) : Payload {
    override fun encode(): ByteArray = JSONObject(data).toString().toByteArray(Charsets.UTF_8)
}

internal class StoredEvent(val id: Long, val payload: EventPayload)

/** The inverse of [Payload.encode]: a Map for a stored JSON object, else null. */
internal fun ByteArray.decode(): Any? = try {
    /**
     * Bytes that do not parse as a JSON object yield null instead of throwing; a top-level JSON
     * array, for example, gives null.
     */
    fromJson(JSONObject(toString(Charsets.UTF_8)))
} catch (e: JSONException) {
    null
}

/**
 * Converts recursively: objects become insertion-ordered maps and arrays become lists.
 * JSONObject.NULL becomes null, and strings, numbers and booleans pass through as parsed.
 */
private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> LinkedHashMap<String, Any?>().also { map ->
        value.keys().forEach { map[it] = fromJson(value.get(it)) }
    }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
