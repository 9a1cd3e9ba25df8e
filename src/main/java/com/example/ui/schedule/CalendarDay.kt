/*
 * Holds display text, a today flag and second-based bounds for one day.
 */
package com.example.ui.schedule

data class CalendarDay(
    val dayName: String,
    val dayNumber: String,
    val fullDateStr: String,
    val isToday: Boolean,
    val startOfDaySec: Long,
    val endOfDaySec: Long
)
