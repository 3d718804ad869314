/*
 * Keeps event payloads in an SQLite events table with id and data columns, and opens the database
 * on an IO coroutine when the store is built. Until the database is open, add keeps payloads in an
 * in-memory list and size reports that list's length. Once it is open, add, size and
 * getRequestEvents first write out that list. Rows are read back newest first, decoded and wrapped
 * with their row id, which remove later uses to delete the events that were sent.
 */
package com.appodeal.ads.services.stack_analytics.event_service

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.appodeal.ads.services.stack_analytics.StackAnalyticsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val COLUMN_ID = "id"
private const val COLUMN_DATA = "data"
private const val TABLE_EVENTS = "events"

internal class SQLiteEventStore(context: Context) : EventStore {

    /**
     * Both stay null until the init coroutine runs, so every database call checks isDatabaseOpen
     * and falls back.
     */
    private var helper: DatabaseHelper? = null
    private var database: SQLiteDatabase? = null
    private val columns = arrayOf(COLUMN_ID, COLUMN_DATA)
    // Payloads added before the database is open; written out once it is.
    private val pendingPayloads = ArrayList<Payload>()

    /**
     * The constructor returns before the database is open, so early calls take the pending-list
     * path.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            helper = DatabaseHelper(context)
            openDatabase()
        }
    }

    private fun openDatabase() {
        if (isDatabaseOpen().not()) {
            // Write-ahead logging lets reads run while another connection writes.
            database = helper?.writableDatabase?.apply {
                enableWriteAheadLogging()
                StackAnalyticsService.log("Event", "SQLiteEventStore", "create - database: $path")
            }
        }
    }

    /**
     * Returns true only when every id was deleted. With ids 4, 5 and 6 and only two of them still
     * in the table, the result is false.
     */
    override fun remove(ids: ArrayList<Long>): Boolean {
        if (ids.isEmpty()) return false
        val affectedCount = database?.run {
            if (isDatabaseOpen()) {
                // Builds a literal clause such as "id in (4,5,6)".
                delete(TABLE_EVENTS, "$COLUMN_ID in (${ids.joinToString(",")})", null)
            } else -1
        } ?: -1
        StackAnalyticsService.log("Event", "SQLiteEventStore", "remove - counts: $affectedCount")
        return affectedCount == ids.size
    }

    override fun add(payload: Payload) {
        if (isDatabaseOpen().not()) {
            synchronized(this) {
                pendingPayloads.add(payload)
            }
        } else {
            // Pending payloads are written before this one, so they keep their order of arrival.
            flushPending()
            insert(payload)
        }
    }

    fun flushPending() {
        // The unlocked check is an early exit; the lock keeps add from changing the list while it
        // is copied and cleared.
        if (!isDatabaseOpen() || pendingPayloads.isEmpty()) return
        synchronized(this) {
            pendingPayloads.forEach { insert(it) }
            pendingPayloads.clear()
        }
    }

    fun insert(payload: Payload) {
        // SQLiteDatabase.insert returns the new row id or -1 on error, and the closed-database
        // branch also yields -1.
        val id: Long = database?.run {
            if (isDatabaseOpen()) {
                val data = payload.encode()
                val values = ContentValues(1).apply { put(COLUMN_DATA, data) }
                insert(TABLE_EVENTS, null, values)
            } else -1L
        } ?: -1L
        StackAnalyticsService.log("Event", "SQLiteEventStore", "insert - id: $id")
    }

    fun isDatabaseOpen(): Boolean = database?.isOpen ?: false

    /**
     * If the database is not open, this falls back to the pending count, so 3 payloads added
     * before opening report a size of 3.
     */
    override fun size(): Long = database?.run {
        if (isDatabaseOpen()) {
            flushPending()
            DatabaseUtils.queryNumEntries(database, TABLE_EVENTS)
        } else null
    } ?: pendingPayloads.size.toLong()

    override fun getRequestEvents(limit: Long): List<StoredEvent> {
        // Returns nothing while the database is closed, even when payloads are pending.
        if (isDatabaseOpen().not()) return emptyList()
        flushPending()
        val events: ArrayList<StoredEvent> = ArrayList()
        // With limit 50, this returns the 50 rows with the highest ids in descending order.
        val orderBy = "$COLUMN_ID DESC LIMIT $limit"
        val rows: ArrayList<HashMap<String, Any?>> = ArrayList()
        database?.run {
            try {
                if (isDatabaseOpen()) {
                    query(TABLE_EVENTS, columns, null, null, null, null, orderBy)?.run {
                        moveToFirst()
                        while (isAfterLast.not()) {
                            rows.add(HashMap<String, Any?>().apply {
                                put(COLUMN_ID, getLong(0))
                                put(COLUMN_DATA, getBlob(1).decode())
                                // The cursor advances inside each row's map; the loop relies on
                                // this call to end.
                                moveToNext()
                            })
                        }
                        close()
                    }
                }
            } catch (t: Throwable) {
                StackAnalyticsService.error(t)
            }
        }
        rows.forEach {
            val id = it[COLUMN_ID] as Long?
            if (id == null) {
                StackAnalyticsService.log("Event", "SQLiteEventStore", "getRequestEvents - unable to get ID of an event extracted from the database.")
            } else {
                // A row whose data does not decode to a Map is left out. It stays in the table,
                // because only returned ids are ever removed.
                val data = it[COLUMN_DATA] as? Map<*, *>
                if (data != null) {
                    events += StoredEvent(id, EventPayload(data))
                }
            }
        }
        return events
    }
}
