/*
 * Saves colorName as subtitleTextColor, copying settings with only that field replaced.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateSubtitleColor(repository: AnimeRepository, colorName: String) {
    repository.settingsManager.update { it.copy(subtitleTextColor = colorName) }
}
