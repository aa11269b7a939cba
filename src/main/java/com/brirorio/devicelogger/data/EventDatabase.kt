/*
 * Stores DeviceEvent rows in one SQLite table and reads them back ordered by timestamp, then id,
 * both descending. insert maps each field to a column, writing the type as its code and isSimple
 * as 1 or 0. query turns whichever EventFilter fields are set into AND-joined conditions with
 * bound arguments, then rebuilds events by column position in COLUMNS. prune uses the same
 * NEWEST_FIRST ordering, so what it keeps is exactly what query would list first.
 */
package com.brirorio.devicelogger.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite store behind EventRepository: one events table, read back newest first.
 */
class EventDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, " +
                "type TEXT NOT NULL, source TEXT NOT NULL, title TEXT NOT NULL, details TEXT NOT NULL, " +
                "simple INTEGER NOT NULL)",
        )
        // Both the time filter and the newest-first sort use this indexed column.
        db.execSQL("CREATE INDEX events_timestamp ON $TABLE (timestamp)")
    }

    /**
     * VERSION is 1, so no older schema exists yet; raising VERSION would run this, and it leaves
     * the table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** The event's id is never written; the returned row id is the stored event's id. */
    fun insert(event: DeviceEvent): Long {
        // These column names must match the CREATE TABLE in onCreate and the COLUMNS positions
        // that query reads.
        val values = ContentValues().apply {
            put("timestamp", event.timestampMillis)
            // The type is stored by its code and read back through EventType.fromCode.
            put("type", event.type.code)
            put("source", event.source)
            put("title", event.title)
            put("details", event.details)
            // The column is INTEGER, so the flag is stored as 1 or 0; query reads any nonzero
            // value as true, and the simpleOnly filter matches only 1.
            put("simple", if (event.isSimple) 1 else 0)
        }
        return writableDatabase.insert(TABLE, null, values)
    }

    /**
     * where and args grow together: every ? added to where gets its argument appended in the same
     * order.
     */
    fun query(filter: EventFilter, limit: Int): List<DeviceEvent> {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        filter.type?.let {
            where += "type = ?"
            args += it.code
        }
        // A null or blank query adds no condition. For "50% p" the pattern becomes "%50\% p%", so
        // the percent sign must appear literally. SQLite's LIKE ignores ASCII case, so "lock
        // screen" matches "Lock screen".
        filter.query?.takeIf { it.isNotBlank() }?.let { text ->
            // The text is matched literally: LIKE's wildcards in it are escaped.
            val pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            where += "(title LIKE ? ESCAPE '\\' OR details LIKE ? ESCAPE '\\' OR source LIKE ? ESCAPE '\\')"
            // Three arguments are added, one for each LIKE.
            args += listOf(pattern, pattern, pattern)
        }
        // The bound is inclusive, so an event exactly at fromTimestampMillis is kept.
        filter.fromTimestampMillis?.let {
            where += "timestamp >= ?"
            args += it.toString()
        }
        // Only true filters; false and null both list every event.
        if (filter.simpleOnly == true) where += "simple = 1"

        // With no conditions, the selection is null and args is empty, so no WHERE clause is used.
        // The limit is passed as text, and Int.MAX_VALUE works as an effectively unlimited limit.
        val cursor = readableDatabase.query(
            TABLE,
            COLUMNS,
            where.joinToString(" AND ").ifEmpty { null },
            args.toTypedArray(),
            null,
            null,
            NEWEST_FIRST,
            limit.toString(),
        )
        // use closes the cursor even if building an event throws; getLong(0) to getInt(6) follow
        // the order of COLUMNS.
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    add(
                        DeviceEvent(
                            id = it.getLong(0),
                            timestampMillis = it.getLong(1),
                            type = EventType.fromCode(it.getString(2)),
                            source = it.getString(3),
                            title = it.getString(4),
                            details = it.getString(5),
                            isSimple = it.getInt(6) != 0,
                        ),
                    )
                }
            }
        }
    }

    /**
     * queryNumEntries returns a Long, which is narrowed to Int here.
     */
    fun count(): Int = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()

    /** Keeps the newest max rows and deletes the rest. */
    fun prune(max: Int) {
        // The subquery selects the ids of the newest max rows, and every other row is deleted.
        // With 10,001 rows and max 10,000, only the row that sorts last is removed; with max 0,
        // LIMIT 0 selects nothing, so every row is deleted.
        writableDatabase.delete(
            TABLE,
            "id NOT IN (SELECT id FROM $TABLE ORDER BY $NEWEST_FIRST LIMIT ?)",
            arrayOf(max.toString()),
        )
    }

    private companion object {
        const val DATABASE_NAME = "device_events.db"
        const val VERSION = 1
        const val TABLE = "events"
        /**
         * id breaks ties between events in the same millisecond, so the later insert comes first.
         */
        const val NEWEST_FIRST = "timestamp DESC, id DESC"
        /**
         * query reads cursor fields by these positions.
         */
        val COLUMNS = arrayOf("id", "timestamp", "type", "source", "title", "details", "simple")
    }
}
