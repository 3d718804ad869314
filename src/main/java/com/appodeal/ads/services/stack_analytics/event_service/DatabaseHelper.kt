/*
 * Creates the events database at schema version 1, with a single table. Its AUTOINCREMENT ids rise
 * with each insert and are not reused after deletes.
 */
package com.appodeal.ads.services.stack_analytics.event_service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The events table SQLiteEventStore reads and writes: id and the encoded payload. */
internal class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, "stack_analytics_events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table with every stored event, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }
}
