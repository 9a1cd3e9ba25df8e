/*
 * Stores the chosen language in the saved settings, copying every other field unchanged.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateLanguageSettings(
    repository: AnimeRepository,
    lang: String
) {
    repository.settingsManager.update { it.copy(subtitleLanguage = lang) }
}
