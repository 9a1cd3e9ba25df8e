/*
 * Immutable snapshot of an embedded player's playback, timing, marker and audio status.
 */
package com.example.ui.player

/**
 * Intro and outro markers default to -1, and buffering starts true before any update.
 */
data class EmbedPlayerState(
    val ready: Boolean = false,
    val playing: Boolean = false,
    val buffering: Boolean = true,
    val positionSec: Long = 0,
    val durationSec: Long = 0,
    val bufferedSec: Long = 0,
    val introStartSec: Long = -1,
    val introEndSec: Long = -1,
    val outroStartSec: Long = -1,
    val outroEndSec: Long = -1,
    val muted: Boolean = false,
    val volume: Float = 1.0f,
    val detectedSource: String? = null,
    val drmOrMse: Boolean = false
)
