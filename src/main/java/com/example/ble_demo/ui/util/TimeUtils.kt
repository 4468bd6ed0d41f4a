/*
 * Formats epoch-millisecond timestamps as text in the device's default time zone or in UTC, and
 * builds a label for the default zone's standard offset. Each call creates its own
 * SimpleDateFormat, so no formatter state is shared between calls.
 */
package com.example.ble_demo.ui.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object TimeUtils {

    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    fun formatLocal(timestampMs: Long, pattern: String = DEFAULT_PATTERN): String {
        // Zero or negative timestamps return the literal "0" instead of a date.
        if (timestampMs <= 0L) return "0"
        val formatter = SimpleDateFormat(pattern, Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }
        return formatter.format(Date(timestampMs))
    }

    fun formatUtc(timestampMs: Long, pattern: String = DEFAULT_PATTERN): String {
        if (timestampMs <= 0L) return "0"
        // The quoted 'UTC' is literal text added to the pattern, so the output always ends with "
        // UTC".
        val formatter = SimpleDateFormat("$pattern 'UTC'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(timestampMs))
    }

    fun currentTimezoneLabel(): String {
        val tz = TimeZone.getDefault()
        // rawOffset leaves out daylight saving, so the label shows the standard offset all year.
        val offset = tz.rawOffset
        val hours = offset / 3_600_000
        // Example: an offset of -19,800,000 ms gives hours -5 (integer division truncates toward
        // zero) and minutes abs(-330 % 60) = 30, so the label is "UTC-05:30".
        val minutes = abs((offset / 60_000) % 60)
        val sign = if (hours >= 0) "+" else "-"
        val hoursAbs = abs(hours)
        return String.format("UTC$sign%02d:%02d (${tz.id})", hoursAbs, minutes)
    }
}
