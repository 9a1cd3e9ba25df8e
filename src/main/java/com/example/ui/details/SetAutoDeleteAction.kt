/*
 * Writes the downloadAutoDeleteWatched flag through the repository's settings manager, copying the current
 * settings with only that field changed, then toasts the chosen state.
 */
package com.example.ui.details

import com.example.data.repository.AnimeRepository

internal suspend fun setAutoDelete(repository: AnimeRepository, context: android.content.Context, enabled: Boolean) {
    repository.settingsManager.update { it.copy(downloadAutoDeleteWatched = enabled) }
    android.widget.Toast.makeText(context, if (enabled) "Auto-delete after watching enabled" else "Auto-delete disabled", android.widget.Toast.LENGTH_SHORT).show()
}
