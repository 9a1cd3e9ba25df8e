/*
 * Stores a new background name in the saved settings, copying every other field unchanged.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateBackgroundSettings(
    repository: AnimeRepository,
    bgName: String
) {
    repository.settingsManager.update { it.copy(subtitleBackgroundColor = bgName) }
}
