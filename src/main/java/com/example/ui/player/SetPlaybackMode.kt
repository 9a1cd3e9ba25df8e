/*
 * Updates stored settings through a copy that changes only the mode.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun setPlaybackMode(repository: AnimeRepository, mode: String) {
    repository.settingsManager.update { it.copy(videoFitMode = mode) }
}
