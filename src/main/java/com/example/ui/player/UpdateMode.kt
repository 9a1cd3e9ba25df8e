/*
 * Saves mode as videoFitMode, copying settings and leaving every other field unchanged.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateMode(repository: AnimeRepository, mode: String) {
    repository.settingsManager.update { it.copy(videoFitMode = mode) }
}
