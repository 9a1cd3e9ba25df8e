/*
 * Passes a count of seconds to formatTime and returns its display string.
 */
package com.example.ui.player

internal object FormatTimeFunction : (Long) -> String {
    override fun invoke(sec: Long): String = formatTime(sec)
}
