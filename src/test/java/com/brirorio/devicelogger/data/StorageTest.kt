/*
 * Checks EventRepository storage and filtering, and EventFormatter's CSV and JSON import and
 * export, under Robolectric. Every test starts from a repository obtained through freshRepository.
 * The tests cover ordering, each filter, field truncation, the import cap and pruning, and how
 * parsing handles malformed input.
 */
package com.brirorio.devicelogger.data

import com.brirorio.devicelogger.freshRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var repository: EventRepository

    @Before
    fun setUp() {
        repository = freshRepository()
    }

    @Test
    fun loggedEventsComeBackFilteredNewestFirst() {
        // The arguments are type, source, title, then details.
        repository.log(EventType.DEVICE_UNLOCK, "Lock screen", "Unlocked", "by user")
        repository.log(EventType.POWER_EVENT, "Charger", "Power connected", "AC 50% plug")
        repository.log(EventType.NETWORK_CHANGE, "Wifi", "Network", "interface=wlan0")

        // The three events may share a millisecond; the id tie-break still lists them newest
        // first.
        assertEquals(listOf("Network", "Power connected", "Unlocked"), repository.query().map { it.title })
        assertEquals(3, repository.count())
        assertEquals(listOf("Charger"), repository.query(EventFilter(type = EventType.POWER_EVENT)).map { it.source })
        // The % in the query must match a literal percent sign, so "50% p" finds "AC 50% plug".
        assertEquals(listOf("Power connected"), repository.query(EventFilter(query = "50% p")).map { it.title })
        // This matches on source and ignores case.
        assertEquals(listOf("Unlocked"), repository.query(EventFilter(query = "lock screen")).map { it.title })
        // A blank query applies no text filter.
        assertEquals(3, repository.query(EventFilter(query = " ")).size)
        // Two of the three logged events are expected to be stored as simple.
        assertEquals(2, repository.query(EventFilter(simpleOnly = true)).size)
        val now = System.currentTimeMillis()
        // A window starting a minute ago keeps all three events, and one starting a minute ahead
        // keeps none.
        assertEquals(3, repository.query(EventFilter(fromTimestampMillis = now - 60_000)).size)
        assertEquals(0, repository.query(EventFilter(fromTimestampMillis = now + 60_000)).size)
    }

    @Test
    fun csvAndJsonRoundTripQuotedFields() {
        // These fields carry a comma, quotes, a newline and an empty string, which the formats
        // must quote or escape to round-trip.
        val events = listOf(
            DeviceEvent(timestampMillis = 1_700_000_000_123, type = EventType.APP_EVENT, source = "a,b",
                title = "say \"hi\"", details = "line1\nline2", isSimple = true),
            DeviceEvent(timestampMillis = 1_600_000_000_000, type = EventType.POWER_EVENT, source = "s",
                title = "t", details = "", isSimple = false),
        )
        assertEquals(events, EventFormatter.parseImported(EventFormatter.toCsv(events)))
        assertEquals(events, EventFormatter.parseImported(EventFormatter.toJson(events)))
    }

    @Test
    fun csvParsingHandlesBomCrlfHeaderUnknownTypeAndBadTime() {
        // The input starts with a byte-order mark, uses CRLF line endings, and has a header naming
        // only three columns. It also has an unknown type, a timestamp that cannot be parsed, and
        // a two-field row.
        val text = "\uFEFFid,timestamp,type\r\n" +
            "1,2024-01-02T03:04:05.006+0000,NO_SUCH_TYPE,x,src,title,details,false\r\n" +
            "2,not a time,POWER_EVENT\r\n" +
            "short,row\r\n"
        val before = System.currentTimeMillis()
        val parsed = EventFormatter.parseImported(text)

        // The two-field row is expected to be skipped.
        assertEquals(2, parsed.size)
        assertEquals(EventType.SYSTEM_EVENT, parsed[0].type)
        // 2024-01-02T03:04:05.006+0000 is 1,704,164,645,006 ms since the epoch.
        assertEquals(1_704_164_645_006, parsed[0].timestampMillis)
        assertEquals("title", parsed[0].title)
        // A timestamp that cannot be parsed is expected to fall back to the import time.
        assertTrue(parsed[1].timestampMillis >= before)
        assertEquals("Imported", parsed[1].source)
        assertEquals("Power", parsed[1].title)
    }

    @Test
    fun jsonParsingTakesOneObjectAndFallsBackOnTime() {
        val parsed = EventFormatter.parseImported(
            """{"type":"DEVICE_UNLOCK","timestamp":"2024-01-02T03:04:05.006+0000","isSimple":false}""",
        )
        assertEquals(1, parsed.size)
        assertEquals(EventType.DEVICE_UNLOCK, parsed[0].type)
        assertEquals(1_704_164_645_006, parsed[0].timestampMillis)
        assertEquals(false, parsed[0].isSimple)
        // With no title in the input, the title "Device unlock" is expected.
        assertEquals("Device unlock", parsed[0].title)
    }

    @Test
    fun repositoryTruncatesLongFields() {
        repository.log(EventType.APP_EVENT, "s".repeat(200), "t".repeat(200), "d".repeat(2_000))
        val stored = repository.query().single()
        // The expected limits are 160 characters for source and title, and 1,500 for details.
        assertEquals(listOf(160, 160, 1_500), listOf(stored.source.length, stored.title.length, stored.details.length))
    }

    @Test
    fun repositoryCapsImportsPrunesOldestAndClampsLimit() {
        // The events carry timestamps 1 through 10,001, with an empty source.
        val old = (1..10_001).map {
            DeviceEvent(timestampMillis = it.toLong(), type = EventType.APP_EVENT, source = "", title = "", details = "")
        }
        assertEquals(10_000, repository.importEvents(old))
        repository.log(EventType.SYSTEM_EVENT, "src", "newest", "")

        // After the import and one further log, the table is expected to be held at 10,000 rows.
        assertEquals(10_000, repository.count())
        // A limit of 0 is expected to be raised to 1, returning only the newest event.
        assertEquals("newest", repository.query(limit = 0).single().title)
        val all = repository.query(limit = Int.MAX_VALUE)
        assertEquals(10_000, all.size)
        // The oldest remaining event is expected to have timestamp 2, and its empty source is
        // expected to come back as "Imported".
        assertEquals(2L, all.last().timestampMillis)
        assertEquals("Imported", all.last().source)
    }
}
