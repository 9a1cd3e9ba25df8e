/*
 * Passes a millisecond count to formatTime and returns its display string.
 */
package com.example.ui.player

internal object FormatTimeFunction : (Long) -> String {
    override fun invoke(ms: Long): String = formatTime(ms)
}
