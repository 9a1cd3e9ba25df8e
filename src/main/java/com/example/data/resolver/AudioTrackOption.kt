/*
 * Describes one selectable audio rendition, either an HLS EXT-X-MEDIA entry or a track ExoPlayer
 * reports for the playing stream.
 */
package com.example.data.resolver

data class AudioTrackOption(
    val id: String,
    val label: String,
    val language: String,
    val isDub: Boolean = false,
    val isDefault: Boolean = false,
    val isSelected: Boolean = false,
    /** Absolute URI of the rendition's playlist, for HLS entries. */
    val playlistUrl: String? = null,
    /** Position in ExoPlayer's Tracks, for player-reported entries; -1 otherwise. */
    val groupIndex: Int = -1,
    val trackIndex: Int = -1
)
