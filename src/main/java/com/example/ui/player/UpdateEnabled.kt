/*
 * Saves whether auto-next is on, copying settings with only autoNextEpisode replaced.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateEnabled(repository: AnimeRepository, enabled: Boolean) {
    repository.settingsManager.update { it.copy(autoNextEpisode = enabled) }
}
