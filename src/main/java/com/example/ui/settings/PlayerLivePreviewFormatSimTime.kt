/*
 * Formats the simulated playback clock of the layout playground's live player preview.
 */
package com.example.ui.settings

import java.util.Locale

/**
 * The live preview's simulated clock as the player prints it: "m:ss" under an hour, "h:mm:ss"
 * from an hour on; 252_000 ms gives "4:12" and 3_725_000 ms gives "1:02:05".
 */
internal fun formatSimTime(ms: Long): String {
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}
