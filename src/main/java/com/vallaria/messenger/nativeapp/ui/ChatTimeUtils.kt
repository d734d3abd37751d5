package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.parseMessageEpoch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Day keys, day labels and times of the chat timeline, read from the messages' ISO timestamps in
 * the device's time zone. An unreadable timestamp counts as the epoch.
 */
object ChatTimeUtils {
    private fun localDate(ts: String?): LocalDate =
        Instant.ofEpochMilli(parseMessageEpoch(ts)).atZone(ZoneId.systemDefault()).toLocalDate()

    /** The local calendar day as yyyy-MM-dd, so messages of one day share a key. */
    fun dayKey(ts: String?): String = localDate(ts).toString()

    /** "Today", "Yesterday", else the date, e.g. "3 May 2024". */
    fun formatDayLabel(ts: String?): String {
        val day = localDate(ts)
        val today = LocalDate.now(ZoneId.systemDefault())
        return when (day) {
            today -> "Today / اليوم"
            today.minusDays(1) -> "Yesterday / أمس"
            else -> day.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
        }
    }

    /** Hours and minutes, e.g. "09:41"; empty for a missing timestamp. */
    fun formatTime(createdAt: String?): String {
        if (createdAt.isNullOrBlank()) return ""
        return Instant.ofEpochMilli(parseMessageEpoch(createdAt))
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()))
    }
}
