/*
 * Stores the outline flag in the saved settings, copying every other field unchanged.
 */
package com.example.ui.player

import com.example.data.repository.AnimeRepository

internal fun updateOutlineSettings(
    repository: AnimeRepository,
    outline: Boolean
) {
    repository.settingsManager.update { it.copy(subtitleOutline = outline) }
}
