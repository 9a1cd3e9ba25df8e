/*
 * Saves newLang through the settings manager, copying settings with only defaultLanguage replaced.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateLanguage(repository: AnimeRepository, newLang: String) {
    repository.settingsManager.update { it.copy(defaultLanguage = newLang) }
}
