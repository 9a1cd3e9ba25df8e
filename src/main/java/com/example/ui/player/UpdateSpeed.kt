/*
 * Saves speed as defaultPlaybackSpeed through the settings manager, other settings kept as they were.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateSpeed(repository: AnimeRepository, speed: Float) {
    repository.settingsManager.update { it.copy(defaultPlaybackSpeed = speed) }
}
