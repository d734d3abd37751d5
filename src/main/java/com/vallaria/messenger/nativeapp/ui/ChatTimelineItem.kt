/*
 * Timeline rows are either day headers or entries wrapping data of type M.
 */
package com.vallaria.messenger.nativeapp.ui

sealed interface ChatTimelineItem<out M> {
    /**
     * Using Nothing with covariant M lets headers join any ChatTimelineItem<M> list.
     */
    data class DayHeader(val label: String, val dayKey: String) : ChatTimelineItem<Nothing>
    data class Entry<out M>(val data: M) : ChatTimelineItem<M>
}
