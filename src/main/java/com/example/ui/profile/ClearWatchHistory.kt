/*
 * Clears the watch history through the repository, then shows a short toast confirming it.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import com.example.data.repository.AnimeRepository

/**
 * ClearWatchHistory — helper to clear the watch history from the profile screen.
 */
suspend fun clearWatchHistory(
    repository: AnimeRepository,
    context: Context
) {
    repository.clearHistory()
    // Shown only after clearHistory returns; if that call throws, no toast appears.
    Toast.makeText(context, "Watch history cleared", Toast.LENGTH_SHORT).show()
}
