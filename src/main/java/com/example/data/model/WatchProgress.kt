/*
 * Records where playback of one episode stopped and derives a progress fraction and minute-second
 * text from its seconds.
 */
package com.example.data.model

import java.util.Locale

data class WatchProgress(
    val id: String,
    val animeId: String,
    val episodeNumber: Int,
    val episodeTitle: String,
    val animeTitle: String,
    val coverImage: String,
    val currentTimeSec: Long,
    val durationSec: Long = 1440L,
    val language: String = "sub",
    val completed: Boolean = false,
    val lastWatchedAt: Long = System.currentTimeMillis()
) {
    fun getProgressFraction(): Float {
        // Zero or negative duration gives 0 rather than dividing by it; positions past the end
        // clamp to 1.
        if (durationSec <= 0) return 0f
        val fraction = currentTimeSec.toFloat() / durationSec.toFloat()
        return fraction.coerceIn(0f, 1f)
    }

    fun formattedCurrentTime(): String {
        // Minutes are not wrapped into hours: 3725 seconds prints "62:05".
        val min = currentTimeSec / 60
        val sec = currentTimeSec % 60
        return String.format(Locale.US, "%02d:%02d", min, sec)
    }

    fun formattedDuration(): String {
        val min = durationSec / 60
        val sec = durationSec % 60
        return String.format(Locale.US, "%02d:%02d", min, sec)
    }
}
