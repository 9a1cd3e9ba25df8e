/*
 * Describes one subtitle file offered with a stream.
 */
package com.example.data.resolver

data class SubtitleTrack(
    val url: String,
    val label: String,
    val language: String,
    val isDefault: Boolean = false,
)
