/*
 * Turns events into display, CSV and JSON text, and parses imported CSV or JSON back into events.
 * Export writes timestamps with a fixed US-locale pattern that carries a zone offset. Import reads
 * them back with the same pattern. Import strips a byte order mark and picks JSON or CSV by the
 * first character. Rebuilt events always get id 0, and blank fields are filled from the event
 * type. The object holds no state, and each time operation builds its own SimpleDateFormat, so no
 * formatter instance is shared between callers.
 */
package com.brirorio.devicelogger.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object EventFormatter {
    private const val DISPLAY_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val EXPORT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    /**
     * Uses the device's default locale and time zone, so the same timestamp can render differently
     * across devices.
     */
    fun displayTime(timestampMillis: Long): String {
        return SimpleDateFormat(DISPLAY_PATTERN, Locale.getDefault()).format(Date(timestampMillis))
    }

    fun toCsv(events: List<DeviceEvent>): String {
        // Column positions here match the indices parseCsv reads: 1 timestamp, 2 type code, 4
        // source, 5 title, 6 details, 7 simple. id and type_label are written but ignored on
        // import.
        val header = "id,timestamp,type,type_label,source,title,details,simple"
        return buildString {
            appendLine(header)
            events.forEach { event ->
                val row = listOf(
                    event.id.toString(),
                    exportTime(event.timestampMillis),
                    event.type.code,
                    event.type.label,
                    event.source,
                    event.title,
                    event.details,
                    event.isSimple.toString(),
                )
                // Every field is quoted, ids and booleans included, so commas and line breaks
                // inside details survive a round trip.
                appendLine(row.joinToString(",") { csvEscape(it) })
            }
        }
    }

    fun toJson(events: List<DeviceEvent>): String {
        val array = JSONArray()
        events.forEach { event ->
            array.put(
                JSONObject()
                    .put("id", event.id)
                    .put("timestampMillis", event.timestampMillis)
                    .put("timestamp", exportTime(event.timestampMillis))
                    .put("type", event.type.code)
                    .put("typeLabel", event.type.label)
                    .put("source", event.source)
                    .put("title", event.title)
                    .put("details", event.details)
                    .put("simple", event.isSimple),
            )
        }
        // Wraps the array with exportedAt and count and pretty-prints with a two-space indent;
        // parseJson reads this shape back through its events key.
        return JSONObject()
            .put("exportedAt", exportTime(System.currentTimeMillis()))
            .put("count", events.size)
            .put("events", array)
            .toString(2)
    }

    fun parseImported(content: String): List<DeviceEvent> {
        // The BOM is not whitespace to trim, so whitespace is trimmed, the BOM removed, then
        // whitespace trimmed again.
        val trimmed = content.trim().removePrefix("\uFEFF").trim()
        if (trimmed.isEmpty()) return emptyList()
        // Anything not starting with a brace or bracket goes to CSV, including toCsv output, which
        // starts with a quote.
        return if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            parseJson(trimmed)
        } else {
            parseCsv(trimmed)
        }
    }

    private fun parseJson(content: String): List<DeviceEvent> {
        val array = when {
            content.startsWith("[") -> JSONArray(content)
            else -> {
                val root = JSONObject(content)
                // An object without an events array is treated as a single event, giving a
                // one-element array.
                root.optJSONArray("events") ?: JSONArray().put(root)
            }
        }
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped. Malformed JSON instead throws from the
                // JSONArray or JSONObject constructor and is not caught here.
                array.optJSONObject(index)?.let { add(it.toDeviceEvent()) }
            }
        }
    }

    private fun JSONObject.toDeviceEvent(): DeviceEvent {
        val type = EventType.fromCode(optString("type", EventType.SYSTEM_EVENT.code))
        // Chooses a positive timestampMillis first, then the formatted timestamp string, then the
        // current time. So a zero or missing millis value with an unparsable string becomes now.
        val timestampMillis = optLong("timestampMillis", 0L).takeIf { it > 0 }
            ?: parseExportTime(optString("timestamp"))
            ?: System.currentTimeMillis()
        // Accepts both this formatter's "simple" key and "isSimple". optBoolean falls back to the
        // type default for values it cannot read as a boolean.
        val simple = when {
            has("simple") -> optBoolean("simple", type.simpleByDefault)
            has("isSimple") -> optBoolean("isSimple", type.simpleByDefault)
            else -> type.simpleByDefault
        }
        return DeviceEvent(
            id = 0,
            timestampMillis = timestampMillis,
            type = type,
            source = optString("source").ifBlank { "Imported" },
            title = optString("title").ifBlank { type.label },
            details = optString("details"),
            isSimple = simple,
        )
    }

    private fun parseCsv(content: String): List<DeviceEvent> {
        val rows = parseCsvRows(content)
        // Skip a single header row if present
        val dataRows = if (rows.firstOrNull()?.firstOrNull()?.equals("id", ignoreCase = true) == true) {
            rows.drop(1)
        } else {
            rows
        }
        return dataRows.mapNotNull { row ->
            if (row.size < 3) return@mapNotNull null
            val type = EventType.fromCode(row.valueAt(2, EventType.SYSTEM_EVENT.code))
            // Only "true" or "false", in any case, are honored; values such as "1" fall back to
            // the type default.
            val simple = when (row.getOrNull(7)?.lowercase()) {
                "true" -> true
                "false" -> false
                else -> type.simpleByDefault
            }
            // CSV carries no millis column, so an unparsable timestamp becomes the current time.
            val timestampMillis = parseExportTime(row.getOrNull(1).orEmpty())
                ?: System.currentTimeMillis()
            DeviceEvent(
                timestampMillis = timestampMillis,
                type = type,
                source = row.valueAt(4, "Imported"),
                title = row.valueAt(5, type.label),
                details = row.getOrNull(6).orEmpty(),
                isSimple = simple,
            )
        }
    }

    /**
     * Character-by-character parser tracking the current field, the current row, and whether it is
     * inside quotes; line breaks inside quotes stay part of the field.
     */
    private fun parseCsvRows(content: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var field = StringBuilder()
        var row = mutableListOf<String>()
        var inQuotes = false
        var index = 0
        while (index < content.length) {
            val char = content[index]
            when {
                // A doubled quote inside a quoted field yields one literal quote, and the second
                // quote is skipped.
                char == '"' && inQuotes && content.getOrNull(index + 1) == '"' -> {
                    field.append('"')
                    index++
                }

                // Any other quote only toggles quoting and is never added to the field.
                char == '"' -> inQuotes = !inQuotes

                char == ',' && !inQuotes -> {
                    row.add(field.toString())
                    field = StringBuilder()
                }

                (char == '\n' || char == '\r') && !inQuotes -> {
                    // Ends the row. Rows whose cells are all empty, such as blank lines, are
                    // dropped.
                    row.add(field.toString())
                    field = StringBuilder()
                    if (row.any { it.isNotEmpty() }) rows.add(row.toList())
                    row = mutableListOf()
                    // Treats CR LF as one break, so Windows line endings do not produce an extra
                    // empty row.
                    if (char == '\r' && content.getOrNull(index + 1) == '\n') index++
                }

                else -> field.append(char)
            }
            index++
        }
        // Flushes the last row when the content has no trailing line break.
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row.add(field.toString())
            if (row.any { it.isNotEmpty() }) rows.add(row.toList())
        }
        return rows
    }

    /**
     * Missing or blank cells take the default.
     */
    private fun List<String>.valueAt(index: Int, default: String): String =
        getOrNull(index)?.takeIf { it.isNotBlank() } ?: default

    private fun csvEscape(value: String): String {
        val escaped = value.replace("\"", "\"\"")
        return "\"$escaped\""
    }

    private fun exportTime(timestampMillis: Long): String {
        // The Z pattern writes an offset such as +0200, which lets parseExportTime recover the
        // exact instant in any zone.
        return SimpleDateFormat(EXPORT_PATTERN, Locale.US).format(Date(timestampMillis))
    }

    private fun parseExportTime(value: String): Long? {
        // Blank input returns null without parsing; parse failures are caught by runCatching and
        // also give null.
        if (value.isBlank()) return null
        return runCatching {
            SimpleDateFormat(EXPORT_PATTERN, Locale.US).parse(value)?.time
        }.getOrNull()
    }
}
