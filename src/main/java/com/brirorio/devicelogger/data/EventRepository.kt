/*
 * Keeps one process-wide store of device events on top of EventDatabase. Text fields are cut to
 * fixed lengths before each insert, and the table is pruned back to 10,000 rows. log and
 * importEvents are synchronized writers that share an in-memory insert counter, which drives
 * periodic pruning. Reads clamp their limit, and CSV/JSON export and text import go through
 * EventFormatter. Callers reach the instance only through getInstance.
 */
package com.brirorio.devicelogger.data

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

class EventRepository private constructor(context: Context) {
    private val database = EventDatabase(context.applicationContext)
    /**
     * Counts inserts since the process started and is not persisted, so the every-50th prune
     * cadence starts over at each launch.
     */
    private val insertCounter = AtomicInteger(0)

    @Synchronized
    fun log(
        type: EventType,
        source: String,
        title: String,
        details: String,
        isSimple: Boolean = type.simpleByDefault,
    ): Long {
        val insertedId = database.insert(
            DeviceEvent(
                type = type,
                source = source.take(MAX_FIELD_LENGTH),
                title = title.take(MAX_FIELD_LENGTH),
                details = details.take(MAX_DETAILS_LENGTH),
                isSimple = isSimple,
            ),
        )

        val count = insertCounter.incrementAndGet()
        // Pruning runs when the counter reaches 50, 100, 150 and so on, or whenever the table
        // already holds more than MAX_EVENTS rows; the row count is queried on every call that is
        // not a multiple of 50.
        if (count % PRUNE_INTERVAL == 0 || database.count() > MAX_EVENTS) {
            database.prune(MAX_EVENTS)
        }
        return insertedId
    }

    fun query(filter: EventFilter = EventFilter(), limit: Int = DEFAULT_QUERY_LIMIT): List<DeviceEvent> {
        // A limit of 0 or less becomes 1, and 20,000 becomes 10,000.
        return database.query(filter, limit.coerceIn(1, MAX_EVENTS))
    }

    fun exportCsv(filter: EventFilter = EventFilter()): String {
        return EventFormatter.toCsv(query(filter, limit = MAX_EXPORT_LIMIT))
    }

    fun exportJson(filter: EventFilter = EventFilter()): String {
        return EventFormatter.toJson(query(filter, limit = MAX_EXPORT_LIMIT))
    }

    @Synchronized
    fun importFromText(content: String): Int {
        return importEvents(EventFormatter.parseImported(content))
    }

    @Synchronized
    fun importEvents(events: List<DeviceEvent>): Int {
        // Events past the first 10,000 are dropped and are not included in the returned count.
        val toImport = events.take(MAX_EVENTS)
        toImport.forEach { event ->
            database.insert(
                event.copy(
                    source = event.source.ifBlank { "Imported" }.take(MAX_FIELD_LENGTH),
                    title = event.title.ifBlank { event.type.label }.take(MAX_FIELD_LENGTH),
                    details = event.details.take(MAX_DETAILS_LENGTH),
                ),
            )
        }
        if (toImport.isNotEmpty()) {
            // The counter jumps by the whole batch, so it can step over a multiple of 50; pruning
            // after an import depends only on the row-count check below.
            insertCounter.addAndGet(toImport.size)
            if (database.count() > MAX_EVENTS) {
                database.prune(MAX_EVENTS)
            }
        }
        return toImport.size
    }

    fun count(): Int = database.count()

    companion object {
        private const val MAX_EVENTS = 10_000
        private const val DEFAULT_QUERY_LIMIT = 500
        private const val MAX_EXPORT_LIMIT = 10_000
        private const val MAX_FIELD_LENGTH = 160
        private const val MAX_DETAILS_LENGTH = 1_500
        private const val PRUNE_INTERVAL = 50

        @Volatile
        private var instance: EventRepository? = null

        fun getInstance(context: Context): EventRepository {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // check inside the lock stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: EventRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
