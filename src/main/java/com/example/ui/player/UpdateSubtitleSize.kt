/*
 * Saves sizeSp as subtitleFontSizeSp through the settings manager, keeping all other settings.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateSubtitleSize(repository: AnimeRepository, sizeSp: Int) {
    repository.settingsManager.update { it.copy(subtitleFontSizeSp = sizeSp) }
}
