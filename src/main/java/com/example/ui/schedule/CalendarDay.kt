/*
 * Holds display text, a today flag and second-based bounds for one day.
 */
package com.example.ui.schedule

data class CalendarDay(
    val dayName: String,
    val dayNumber: String,
    val fullDate: String,
    val isToday: Boolean,
    val startOfDaySec: Long,
    val endOfDaySec: Long
) {
    /** Saturday and Sunday chips are tinted in the day strip. */
    val isWeekend: Boolean get() = dayName == "Sat" || dayName == "Sun"
}
