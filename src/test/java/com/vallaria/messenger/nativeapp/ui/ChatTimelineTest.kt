/*
 * Checks that groupMessagesByDay puts each calendar day's messages after a single DayHeader,
 * keeping their input order. The timestamps are built in the system time zone, so the test expects
 * the split to fall on local days.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ChatTimelineTest {
    /**
     * Builds an ISO-8601 UTC instant string for a whole local hour on the given day. For example,
     * 2024-05-01 at hour 23 in a UTC+2 zone gives 2024-05-01T21:00:00Z.
     */
    private fun at(day: LocalDate, hour: Int): String =
        day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toString()

    @Test fun messagesOfTwoDaysComeUnderTwoDayHeadersInOrder() {
        val first = LocalDate.of(2024, 5, 1)
        val second = first.plusDays(1)
        // Hours 23 and 0 lie one hour apart on either side of local midnight, so they must still
        // land under different days.
        val messages = listOf(
            ChatMessage(id = 1, fromId = 7, toId = 8, body = "morning", createdAt = at(first, 9)),
            ChatMessage(id = 2, fromId = 8, toId = 7, body = "evening", createdAt = at(first, 23)),
            ChatMessage(id = 3, fromId = 7, toId = 8, body = "next day", createdAt = at(second, 0)),
        )

        val timeline = groupMessagesByDay(messages, ChatScreenTimelineKey)

        val headers = timeline.filterIsInstance<ChatTimelineItem.DayHeader>()
        assertEquals(listOf("2024-05-01", "2024-05-02"), headers.map { it.dayKey })
        // The labels must differ as well as the keys, so two days never show the same heading.
        assertNotEquals(headers[0].label, headers[1].label)
        // Flattening the timeline to strings lets one assertion check both where the headers sit
        // and the order of the messages.
        assertEquals(
            listOf("day 2024-05-01", "msg 1", "msg 2", "day 2024-05-02", "msg 3"),
            timeline.map {
                when (it) {
                    is ChatTimelineItem.DayHeader -> "day ${it.dayKey}"
                    is ChatTimelineItem.Entry -> "msg ${it.data.id}"
                }
            },
        )
    }
}
